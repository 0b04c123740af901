package com.brasafen;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Bridges native message events to JS and reads SMS history. The context is static, so whichever
 * module instance was created last owns it.
 */
public class MessageInterceptorModule extends ReactContextBaseJavaModule {

    private static final String TAG = "MessageInterceptor";
    private static ReactApplicationContext reactContext;
    /**
     * Shared by sendEvent and emitMessageSent: an emission within 500 ms of the last one is dropped
     * only when it repeats it, the same event name, or for MessageSent the same message id. For
     * example, "A" at t=1000 and "A" at t=1300 emit only the first; "A" then "B" emit both.
     */
    private long lastEmissionTime = 0;
    private String lastEmissionKey;
    private static final long EMISSION_DEBOUNCE_MS = 500;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MessageInterceptorModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        Log.d(TAG, "MessageInterceptorModule initialized");
    }

    @Override
    public String getName() {
        return "MessageInterceptor";
    }

    @ReactMethod
    public void sendEvent(String eventName, ReadableMap params) {
        long now = System.currentTimeMillis();
        if (now - lastEmissionTime < EMISSION_DEBOUNCE_MS && eventName.equals(lastEmissionKey)) {
            Log.d(TAG, "Debouncing event: " + eventName);
            return;
        }
        lastEmissionTime = now;
        lastEmissionKey = eventName;
        // A map from JavaScript cannot be re-emitted as it is, so the event carries a copy.
        WritableMap copy = Arguments.createMap();
        copy.merge(params);
        
        // Bridge methods run on a background thread, so emission is posted to the main looper. The
        // context check happens at run time because it may be torn down in between.
        mainHandler.post(() -> {
            if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, copy);
                Log.d(TAG, "Emitted event: " + eventName);
            } else {
                Log.w(TAG, "Cannot emit event '" + eventName + "': No active CatalystInstance");
            }
        });
    }

    @ReactMethod
    public void checkInitialIntent() {
        // Assumes the current activity is MainActivity; any other activity would make the cast
        // throw.
        MainActivity activity = (MainActivity) getCurrentActivity();
        if (activity != null) {
            activity.handleIntent(activity.getIntent());
            Log.d(TAG, "checkInitialIntent called, triggering handleIntent in MainActivity");
        } else {
            Log.w(TAG, "checkInitialIntent: MainActivity is null");
        }
    }

    /**
     * Needed as no-op methods so NativeEventEmitter on the JS side does not warn.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // Required for RN's NativeEventEmitter
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Required for RN's NativeEventEmitter
    }

    @ReactMethod
    public void emitMessageSent(ReadableMap message) {
        long now = System.currentTimeMillis();
        String key = "MessageSent " + (message.hasKey("id") ? message.getString("id") : null);
        if (now - lastEmissionTime < EMISSION_DEBOUNCE_MS && key.equals(lastEmissionKey)) {
            Log.d(TAG, "Debouncing MessageSent event");
            return;
        }
        lastEmissionTime = now;
        lastEmissionKey = key;

        // ReadableMap cannot be re-emitted directly, so the fields are copied into a WritableMap.
        // Keys that are absent stay absent, and only type and uri survive on attachments.
        WritableMap map = Arguments.createMap();
        if (message.hasKey("id")) map.putString("id", message.getString("id"));
        if (message.hasKey("contactId")) map.putString("contactId", message.getString("contactId"));
        if (message.hasKey("contactName")) map.putString("contactName", message.getString("contactName"));
        if (message.hasKey("text")) map.putString("text", message.getString("text"));
        if (message.hasKey("timestamp")) map.putDouble("timestamp", message.getDouble("timestamp"));
        if (message.hasKey("type")) map.putString("type", message.getString("type"));
        if (message.hasKey("isSent")) map.putBoolean("isSent", message.getBoolean("isSent"));
        if (message.hasKey("fileUri")) map.putString("fileUri", message.getString("fileUri"));
        if (message.hasKey("attachments")) {
            ReadableArray attachments = message.getArray("attachments");
            WritableArray attachmentArray = Arguments.createArray();
            if (attachments != null) {
                for (int i = 0; i < attachments.size(); i++) {
                    ReadableMap attachment = attachments.getMap(i);
                    WritableMap attachmentMap = Arguments.createMap();
                    if (attachment.hasKey("type")) attachmentMap.putString("type", attachment.getString("type"));
                    if (attachment.hasKey("uri")) attachmentMap.putString("uri", attachment.getString("uri"));
                    attachmentArray.pushMap(attachmentMap);
                }
            }
            map.putArray("attachments", attachmentArray);
        }

        mainHandler.post(() -> {
            if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("MessageSent", map);
                Log.d(TAG, "Emitted MessageSent event with converted WritableMap");
            } else {
                Log.w(TAG, "Cannot emit MessageSent event: No active CatalystInstance");
            }
        });
    }

    @ReactMethod
    public void fetchHistoricalMessages(Callback successCallback, Callback errorCallback) {
        try {
            WritableArray messages = Arguments.createArray();
            // Needs SMS read permission; a SecurityException ends up in errorCallback. The whole
            // inbox is read, newest first, with no limit.
            Cursor cursor = reactContext.getContentResolver().query(
                    Uri.parse("content://sms/"),
                    new String[]{"_id", "address", "body", "date", "type"},
                    null,
                    null,
                    "date DESC"
            );

            if (cursor == null) {
                Log.e(TAG, "Failed to query SMS: Cursor is null");
                errorCallback.invoke("Failed to query SMS: Cursor is null");
                return;
            }

            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                    String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                    long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                    String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));

                    WritableMap map = Arguments.createMap();
                    map.putString("id", id);
                    // There is no contact lookup here: the raw address is used as both id and
                    // name, and an empty string when it is null.
                    map.putString("contactId", address != null ? address : "");
                    map.putString("contactName", address != null ? address : "");
                    map.putString("text", body != null ? body : "");
                    map.putDouble("timestamp", date);
                    map.putString("type", "sms");
                    // A null type column would throw here and fail the whole fetch through the
                    // outer catch.
                    map.putBoolean("isSent", type.equals("2")); // 2 = sent
                    messages.pushMap(map);
                }
            } finally {
                // Closed in finally so an exception while reading a row does not leak the cursor.
                cursor.close();
            }

            successCallback.invoke(messages);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching historical messages: " + e.getMessage(), e);
            errorCallback.invoke("Error fetching historical messages: " + e.getMessage());
        }
    }
}
