/*
 * Lets JavaScript pick a whole contact from the system picker and settles the returned Promise
 * with an array of {email, name} maps, one for each of that contact's e-mail addresses.
 * openEmailPicker stores the Promise and launches the picker. The listener registered in the
 * constructor filters results by request code and passes the picked URI to
 * processSelectedContacts. That method reads the contact's _ID and name from the picked URI, runs
 * a second query against the e-mail data table filtered by that ID, and collects each non-blank
 * address. Each failure path rejects the stored Promise with its own code.
 */
package com.brasafen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class EmailPickerModule extends ReactContextBaseJavaModule {

    /**
     * Distinct from ContactPicker's code (1) so the two modules do not consume each other's
     * results, and from MainActivity's codes (2 and 3).
     */
    private static final int EMAIL_PICKER_REQUEST = 4;
    /**
     * Holds the caller waiting for a pick; a second openEmailPicker call before the result arrives
     * replaces it, so only the newest caller is settled.
     */
    private Promise promise;

    public EmailPickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Instance field initializers run right after super(), so mActivityEventListener is
        // non-null by the time it is registered.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @NonNull
    @Override
    public String getName() {
        return "EmailPicker";
    }

    @ReactMethod
    public void openEmailPicker(Promise promise) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            promise.reject("ERR_ACTIVITY", "Activity doesn't exist");
            return;
        }

        // Stored only after the activity check, so an early rejection does not replace a pending
        // caller's Promise.
        this.promise = promise;

        try {
            // Fetch all contacts
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // The picker lists contacts rather than e-mail rows, so the result is a contact URI
            // and the addresses must be looked up separately below.
            currentActivity.startActivityForResult(contactPickerIntent, EMAIL_PICKER_REQUEST);
        } catch (Exception e) {
            promise.reject("ERR_CONTACT_PICKER", e.getMessage());
        }
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // All activity results pass through every registered listener; only this module's code
            // is handled, leaving other results alone.
            if (requestCode == EMAIL_PICKER_REQUEST) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    processSelectedContacts(intent);
                } else if (promise != null) {
                    promise.reject("ERR_ACTIVITY_RESULT", "Activity result not OK");
                }
            }
        }
    };

    private void processSelectedContacts(Intent intent) {
        Uri contactData = intent.getData();

        if (contactData == null) {
            if (promise != null) {
                promise.reject("ERR_NO_CONTACTS", "No contact data found");
            }
            return;
        }

        // This first query only turns the picked contact URI into its _ID and DISPLAY_NAME.
        Cursor cursor = getCurrentActivity().getContentResolver().query(
            contactData,
            null,
            null,
            null,
            null
        );

        if (cursor == null) {
            if (promise != null) {
                promise.reject("ERR_NO_CONTACTS", "Failed to retrieve contact data");
            }
            return;
        }

        WritableArray emailsArray = Arguments.createArray();

        try {
            if (cursor.moveToFirst()) {
                int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                // Only the first row is read, since a contact URI identifies one contact.
                String contactId = cursor.getString(contactIdIndex);
                String displayName = cursor.getString(displayNameIndex);

                // Fetch e-mail addresses for this contact
                Cursor emailCursor = getCurrentActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{contactId},
                    null
                );

                // The ID is bound to the CONTACT_ID = ? selection, so a contact with three stored
                // addresses yields three rows here.
                if (emailCursor != null) {
                    try {
                        int emailDataIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        // The cursor starts before the first row, so moveToNext visits every row,
                        // the first included.
                        while (emailCursor.moveToNext()) {
                            String email = emailCursor.getString(emailDataIndex);

                            if (email != null && !email.trim().isEmpty()) {
                                WritableMap emailMap = Arguments.createMap();
                                emailMap.putString("email", email);
                                emailMap.putString("name", displayName);
                                emailsArray.pushMap(emailMap);
                            }
                        }
                    } finally {
                        // Closing the inner cursor in its own finally means an exception while
                        // reading addresses still releases it before the outer catch rejects.
                        emailCursor.close();
                    }
                }
            }
        } catch (Exception e) {
            if (promise != null) {
                promise.reject("ERR_PROCESSING_CONTACTS", e.getMessage());
            }
            // Return after rejecting so the size check below cannot settle the Promise a second
            // time; the outer finally still closes the cursor.
            return;
        } finally {
            cursor.close();
        }

        // A contact with no addresses, or only blank ones, leaves the array empty and is rejected
        // with ERR_NO_EMAILS rather than resolved with an empty array.
        if (emailsArray.size() > 0) {
            if (promise != null) {
                promise.resolve(emailsArray);
            }
        } else {
            if (promise != null) {
                promise.reject("ERR_NO_EMAILS", "No e-mail addresses found for the selected contact");
            }
        }
    }
}
