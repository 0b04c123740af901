/*
 * Lets JavaScript open the system picker over phone-number rows and settles the returned Promise
 * with an array of {phoneNumber, name} maps. openContactPicker stores the Promise in a field and
 * launches the picker. The listener registered in the constructor receives the activity result
 * and, for this module's request code only, hands the returned URI to processSelectedContacts.
 * That method queries the URI, copies each row that has a non-blank number, and either resolves
 * with the array or rejects with an error code. The stored Promise is the only state linking the
 * launch to the result.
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

public class ContactPickerModule extends ReactContextBaseJavaModule {

    /**
     * Must differ from EmailPickerModule's code (4); both listeners see every activity result.
     */
    private static final int CONTACT_PICKER_REQUEST = 1; // Unique request code
    /**
     * Set by openContactPicker and settled later from the result callback; a second call before
     * the result arrives replaces it, so only the newest caller hears back.
     */
    private Promise promise;

    public ContactPickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Field initializers run after super() returns and before this line, so
        // mActivityEventListener is already built when it is registered here.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @NonNull
    @Override
    public String getName() {
        return "ContactPicker";
    }

    @ReactMethod
    public void openContactPicker(Promise promise) {
        Activity currentActivity = getCurrentActivity();

        // Without a current activity there is nothing to launch the picker from, so the caller is
        // rejected at once and the field keeps any earlier Promise.
        if (currentActivity == null) {
            promise.reject("ERR_ACTIVITY", "Activity doesn't exist");
            return;
        }

        this.promise = promise;

        try {
            // Picking from the phone data table returns a URI for the chosen phone row, so the
            // later query can read NUMBER and DISPLAY_NAME directly.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            currentActivity.startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
        } catch (Exception e) {
            promise.reject("ERR_CONTACT_PICKER", e.getMessage());
        }
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // Every activity result reaches this listener, so results carrying other request codes
            // are ignored and left to their own listeners.
            if (requestCode == CONTACT_PICKER_REQUEST) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // Process selected contacts
                    processSelectedContacts(intent);
                } else if (promise != null) {
                    // A cancelled picker arrives as RESULT_CANCELED and is rejected here.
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

        WritableArray contactsArray = Arguments.createArray();

        try {
            if (cursor.moveToFirst()) {
                int phoneNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int displayNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                // The name is read once from the first row and attached to every number pushed
                // from the cursor.
                String displayName = cursor.getString(displayNameIndex);

                do {
                    String phoneNumber = cursor.getString(phoneNumberIndex);

                    // Null or blank numbers are skipped; if every row is skipped, the empty array
                    // leads to the ERR_NO_CONTACTS rejection below.
                    if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                        WritableMap contactMap = Arguments.createMap();
                        contactMap.putString("phoneNumber", phoneNumber);
                        contactMap.putString("name", displayName);
                        contactsArray.pushMap(contactMap);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            if (promise != null) {
                promise.reject("ERR_PROCESSING_CONTACTS", e.getMessage());
            }
            // Returning here keeps the size check below from settling the Promise a second time;
            // the finally block still closes the cursor.
            return;
        } finally {
            cursor.close();
        }

        if (contactsArray.size() > 0) {
            if (promise != null) {
                promise.resolve(contactsArray);
            }
        } else {
            if (promise != null) {
                promise.reject("ERR_NO_CONTACTS", "No contacts found");
            }
        }
    }
}
