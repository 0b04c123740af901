/*
 * Drives the contact picker, the e-mail picker and the keyboard module against a live MainActivity
 * in Robolectric. A fake ContactsContract provider answers every query. Two static flags let a
 * test blank out the phone numbers or drop the e-mail rows. setUp registers the provider, resets
 * the flags and marks the SMS role as held before it brings MainActivity up. Each picker test
 * takes the intent the module started, checks its action, URI and request code, and then feeds a
 * result back through the activity. The shared promise records every resolved value or error code
 * in order in answers, and the tests assert on that list.
 */
package com.brasafen;

import static com.brasafen.TestApplication.reactContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.inputmethod.InputMethodManager;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.widget.EditText;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6 and 7: the contact and e-mail pickers and the keyboard, with MainActivity current. */
@RunWith(RobolectricTestRunner.class)
public class PickerAndKeyboardTest {

    /** The phone's contacts: phone rows of the picked contact, its contact row and its e-mails. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the value carries over between tests; setUp sets both flags back to true.
         */
        static boolean withNumber = true;
        static boolean withEmail = true;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone rows: the first has the number only while withNumber is set, and the second
            // always has a blank number. A picker that keeps only non-blank numbers therefore
            // finds one contact, or none when withNumber is false.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{"data1", "display_name"});
                phones.addRow(new Object[]{withNumber ? "+15551234567" : " ", "Ana"});
                phones.addRow(new Object[]{" ", "Ana"});
                return phones;
            }
            if (uri.getPath().startsWith("/data/emails")) {
                MatrixCursor emails = new MatrixCursor(new String[]{"data1"});
                // E-mails are returned only for contact id "5", the _id of the contact row below,
                // and only while withEmail is set. Without either, the cursor is empty.
                if (withEmail && "5".equals(args[0])) {
                    emails.addRow(new Object[]{"ana@example.com"});
                }
                return emails;
            }
            // Any other path, such as the contact URI itself, gets a single contact row with id
            // "5" and name "Ana".
            MatrixCursor contact = new MatrixCursor(new String[]{"_id", "display_name"});
            contact.addRow(new Object[]{"5", "Ana"});
            return contact;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final List<Object> answers = new ArrayList<>();
    private final Promise promise = TestApplication.recording(answers);

    @Before
    public void setUp() {
        // Registers the fake under the contacts authority so the modules' resolver queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.withNumber = true;
        Contacts.withEmail = true;
        // Marks the SMS role as held before MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        // setup() takes the activity through create, start and resume, so it is the current
        // activity for the modules.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        reactContext();
    }

    private ShadowActivity.IntentForResult picked() {
        // Returns the most recent startActivityForResult intent together with its request code.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void contactPickerResolvesThePickedContactsNumbers() {
        ContactPickerModule picker = reactContext().getNativeModule(ContactPickerModule.class);
        picker.openContactPicker(promise);
        ShadowActivity.IntentForResult pick = picked();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        // The request code the module used is 1; the result below has to come back with that code.
        assertEquals(1, pick.requestCode);

        // A result carrying request code 2 is not the contact picker's, so the promise stays
        // unanswered.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent());
        assertTrue(answers.isEmpty());
        // receiveResult delivers the result with the request code the matching intent was started
        // with.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "9")));
        ReadableArray contacts = (ReadableArray) answers.get(0);
        // Only one entry, because the blank-number row is left out.
        assertEquals(1, contacts.size());
        assertEquals("+15551234567", contacts.getMap(0).getString("phoneNumber"));
        assertEquals("Ana", contacts.getMap(0).getString("name"));
    }

    @Test
    public void contactPickerRejectsCancelEmptyContactsAndNoActivity() {
        ContactPickerModule picker = reactContext().getNativeModule(ContactPickerModule.class);
        picker.openContactPicker(promise);
        // A cancelled pick rejects with ERR_ACTIVITY_RESULT.
        shadowOf(activity).receiveResult(picked().intent, Activity.RESULT_CANCELED, null);
        // Both phone rows are now blank, so the next pick finds no usable number and rejects with
        // ERR_NO_CONTACTS.
        Contacts.withNumber = false;
        picker.openContactPicker(promise);
        shadowOf(activity).receiveResult(picked().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "9")));
        // Once MainActivity is destroyed there is no current activity, and opening the picker
        // rejects straight away with ERR_ACTIVITY.
        controller.pause().stop().destroy();
        picker.openContactPicker(promise);

        assertEquals(List.of("ERR_ACTIVITY_RESULT", "ERR_NO_CONTACTS", "ERR_ACTIVITY"), answers);
    }

    @Test
    public void emailPickerResolvesThePickedContactsAddresses() {
        EmailPickerModule picker = reactContext().getNativeModule(EmailPickerModule.class);
        picker.openEmailPicker(promise);
        ShadowActivity.IntentForResult pick = picked();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // The e-mail picker uses request code 4, which keeps its results apart from the contact
        // picker's 1.
        assertEquals(4, pick.requestCode);
        // Id "5" matches the e-mail rows the fake returns.
        Intent contact = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, contact);
        // MainActivity sees the result too, and must not take it for its SMS-role request.
        assertNull(ShadowToast.getLatestToast());

        ReadableArray emails = (ReadableArray) answers.get(0);
        assertEquals("ana@example.com", emails.getMap(0).getString("email"));
        assertEquals("Ana", emails.getMap(0).getString("name"));

        // With the e-mail rows gone, the same contact resolves to an ERR_NO_EMAILS rejection, the
        // second answer.
        Contacts.withEmail = false;
        picker.openEmailPicker(promise);
        shadowOf(activity).receiveResult(picked().intent, Activity.RESULT_OK, contact);
        assertEquals("ERR_NO_EMAILS", answers.get(1));
    }

    @Test
    public void keyboardIsShownAndHiddenForTheFocusedViewOnly() {
        KeyboardVisibilityModule keyboard = reactContext().getNativeModule(KeyboardVisibilityModule.class);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText input = new EditText(activity);
        activity.setContentView(input);
        // Gives the window focus, so that the only thing missing for the first attempt is a
        // focused view.
        controller.windowFocusChanged(true);
        keyboard.showKeyboardWithAnimation();
        // Runs whatever was queued on the main looper before the visibility check.
        ShadowLooper.idleMainLooper();
        // With no focused view, the show request leaves the soft input hidden.
        assertFalse(shadowOf(imm).isSoftInputVisible());

        input.requestFocus();
        // Robolectric keeps the activity's focused view in its shadow.
        shadowOf(activity).setCurrentFocus(input);
        keyboard.showKeyboardWithAnimation();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Android tells the window that the IME is now showing; Robolectric has no IME to do so.
        InsetsController insets = (InsetsController) input.getWindowInsetsController();
        insets.setRequestedVisibleTypes(WindowInsets.Type.ime(), WindowInsets.Type.ime());
        keyboard.hideKeyboardWithAnimation();
        ShadowLooper.idleMainLooper();
        // Hiding clears the IME bit from the requested visible types that was set just above.
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.ime());
    }
}
