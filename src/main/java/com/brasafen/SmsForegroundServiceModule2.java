package com.brasafen;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsForegroundServiceModule2 extends ReactContextBaseJavaModule {
    private static final String TAG = "SmsForegroundService2";
    private static final String PREFS_NAME = "ScheduledMessagesPrefs";
    private static final String KEY_MESSAGES = "scheduledMessages";

    /**
     * The last constructed module overwrites this field. The private alarm helpers and sendEvent
     * depend on it being set.
     */
    private static ReactApplicationContext reactContextStatic;

    public SmsForegroundServiceModule2(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContextStatic = reactContext;
    }

    @Override
    public String getName() {
        return "SmsForegroundServiceModule2";
    }

    @ReactMethod
    public void startService2(String phoneNumbers, String message, int intervalMillis) {
        Log.d(TAG, "startService2 called with phoneNumbers: " + phoneNumbers);

        Intent serviceIntent = new Intent(getReactApplicationContext(), SmsService2.class);
        serviceIntent.putExtra("phoneNumbers", phoneNumbers);
        serviceIntent.putExtra("message", message);
        serviceIntent.setAction("com.brasafen.START_FOREGROUND_2"); // Start the foreground service

        ContextCompat.startForegroundService(getReactApplicationContext(), serviceIntent);
    }

    @ReactMethod
    public void pauseService2() {
        Log.d(TAG, "pauseService2 called");
        Intent pauseIntent = new Intent(getReactApplicationContext(), SmsService2.class);
        pauseIntent.setAction("com.brasafen.PAUSE_ACTION_2"); // Pause sending but keep service running

        getReactApplicationContext().startService(pauseIntent);
    }

    @ReactMethod
    public void resumeService2() {
        Log.d(TAG, "resumeService2 called");
        Intent resumeIntent = new Intent(getReactApplicationContext(), SmsService2.class);
        resumeIntent.setAction("com.brasafen.RESUME_ACTION_2"); // Resume sending

        getReactApplicationContext().startService(resumeIntent);
    }

    @ReactMethod
    public void stopService2() {
        Log.d(TAG, "stopService2 called");
        Intent stopIntent = new Intent(getReactApplicationContext(), SmsService2.class);
        stopIntent.setAction("com.brasafen.STOP_FOREGROUND_ACTION_2"); // Stop the service entirely

        getReactApplicationContext().startService(stopIntent);
    }

    /**
     * Schedule a single message using AlarmManager.
     * It saves (id, number, message, scheduledDate) to SharedPreferences.
     */
    @ReactMethod
    public void scheduleMessage(String id, String recipientNumber, String message, String scheduledDateStr) {
        Log.d(TAG, "scheduleMessage called with ID: " + id + ", Recipient: " + recipientNumber + ", Message: " + message + ", ScheduledDate: " + scheduledDateStr);

        // Parse ISO 8601 date to milliseconds
        long scheduledDateMillis = parseIso8601Date(scheduledDateStr);
        if (scheduledDateMillis == -1) {
            Log.e(TAG, "Failed to parse scheduledDate: " + scheduledDateStr);
            sendEvent("SmsScheduleError", "Failed to parse scheduledDate.");
            return;
        }

        // Check if the scheduled time is in the past
        long currentTimeMillis = System.currentTimeMillis();
        // The check uses strictly less-than, so a time equal to now is accepted, and the alarm
        // fires at once.
        if (scheduledDateMillis < currentTimeMillis) {
            Log.e(TAG, "Scheduled time is in the past. Cannot schedule message ID: " + id);
            sendEvent("SmsScheduleError", "Scheduled time is in the past.");
            return;
        }

        // Check SEND_SMS permission
        if (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "SEND_SMS permission not granted. Cannot schedule message ID: " + id);
            sendEvent("SmsScheduleError", "SEND_SMS permission not granted.");
            return;
        }

        // Save to SharedPreferences
        try {
            SharedPreferences prefs = reactContextStatic.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key yields an empty array, so the first schedule starts a new list. The id
            // is not checked for duplicates before it is appended.
            String existingJson = prefs.getString(KEY_MESSAGES, "[]"); // Retrieve existing messages
            JSONArray jsonArray = new JSONArray(existingJson);

            JSONObject messageObj = new JSONObject();
            messageObj.put("id", id);
            messageObj.put("recipientNumber", recipientNumber);
            messageObj.put("message", message);
            messageObj.put("scheduledDate", scheduledDateMillis); // Store as a timestamp

            jsonArray.put(messageObj); // Add the new message to the array

            // apply() writes asynchronously, and the alarm is set right after. Both happen in one
            // process, so later reads in this process see the new value.
            prefs.edit().putString(KEY_MESSAGES, jsonArray.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException while scheduling message: " + e.getMessage());
            sendEvent("SmsScheduleError", "Failed to schedule message due to JSON error.");
            return;
        }

        // Schedule the alarm
        scheduleAlarm(id, recipientNumber, message, scheduledDateMillis);
    }

    /**
     * Cancel a scheduled message + remove it from SharedPreferences.
     */
    @ReactMethod
    public void cancelScheduledMessage(String id) {
        Log.d(TAG, "cancelScheduledMessage called with ID: " + id);

        try {
            SharedPreferences prefs = reactContextStatic.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String raw = prefs.getString(KEY_MESSAGES, "[]");
            JSONArray arr = new JSONArray(raw);
            JSONArray newArr = new JSONArray();
            boolean found = false;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String msgId = obj.getString("id");
                if (!msgId.equals(id)) {
                    newArr.put(obj);
                } else {
                    found = true;
                    // Found the message; cancel its alarm
                    cancelAlarm(id, obj.getString("recipientNumber"), obj.getString("message"), obj.getLong("scheduledDate"));
                }
            }

            if (!found) {
                Log.e(TAG, "No message found with ID: " + id);
                sendEvent("SmsCancelError", "No message found with the given ID.");
                return;
            }

            // Update SharedPreferences with the new array excluding the canceled message
            prefs.edit().putString(KEY_MESSAGES, newArr.toString()).apply();
            sendEvent("SmsCancelSuccess", "Message canceled successfully.");
        } catch (JSONException e) {
            Log.e(TAG, "JSONException while canceling message: " + e.getMessage());
            sendEvent("SmsCancelError", "Failed to cancel message due to JSON error.");
        }
    }

    /**
     * Update an existing scheduled message.
     */
    @ReactMethod
    public void updateScheduledMessage(String id, String newRecipientNumber, String newMessage, String newScheduledDateStr) {
        Log.d(TAG, "updateScheduledMessage called with ID: " + id + ", Recipient: " + newRecipientNumber + ", Message: " + newMessage + ", ScheduledDate: " + newScheduledDateStr);

        // Parse ISO 8601 date to milliseconds
        long scheduledDateMillis = parseIso8601Date(newScheduledDateStr);
        if (scheduledDateMillis == -1) {
            Log.e(TAG, "Failed to parse scheduledDate: " + newScheduledDateStr);
            sendEvent("SmsUpdateError", "Failed to parse scheduledDate.");
            return;
        }

        // Check if the scheduled time is in the past
        long currentTimeMillis = System.currentTimeMillis();
        if (scheduledDateMillis < currentTimeMillis) {
            Log.e(TAG, "Scheduled time is in the past. Cannot update message ID: " + id);
            sendEvent("SmsUpdateError", "Scheduled time is in the past.");
            return;
        }

        // Check SEND_SMS permission
        if (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "SEND_SMS permission not granted. Cannot update message ID: " + id);
            sendEvent("SmsUpdateError", "SEND_SMS permission not granted.");
            return;
        }

        try {
            SharedPreferences prefs = reactContextStatic.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String raw = prefs.getString(KEY_MESSAGES, "[]");
            JSONArray arr = new JSONArray(raw);
            JSONArray newArr = new JSONArray();
            boolean found = false;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String msgId = obj.getString("id");
                if (msgId.equals(id)) {
                    found = true;
                    // Update the message details
                    JSONObject updatedObj = new JSONObject();
                    updatedObj.put("id", id);
                    updatedObj.put("recipientNumber", newRecipientNumber);
                    updatedObj.put("message", newMessage);
                    updatedObj.put("scheduledDate", scheduledDateMillis); // Store as timestamp
                    newArr.put(updatedObj);

                    // Cancel the old alarm
                    cancelAlarm(id, obj.getString("recipientNumber"), obj.getString("message"), obj.getLong("scheduledDate"));

                    // Schedule the new alarm
                    scheduleAlarm(id, newRecipientNumber, newMessage, scheduledDateMillis);
                } else {
                    newArr.put(obj);
                }
            }

            if (!found) {
                Log.e(TAG, "No message found with ID: " + id);
                sendEvent("SmsUpdateError", "No message found with the given ID.");
                return;
            }

            // Update SharedPreferences with the new array
            prefs.edit().putString(KEY_MESSAGES, newArr.toString()).apply();
            sendEvent("SmsUpdateSuccess", "Message updated successfully.");
        } catch (JSONException e) {
            Log.e(TAG, "JSONException while updating message: " + e.getMessage());
            sendEvent("SmsUpdateError", "Failed to update message due to JSON error.");
        }
    }

    /**
     * Check if the app has permission to schedule exact alarms.
     */
    @ReactMethod
    public void checkExactAlarmPermission(Promise promise) {
        try {
            AlarmManager alarmManager = (AlarmManager) getReactApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // canScheduleExactAlarms exists only from API 31; below that, exact alarms need no
                // permission.
                boolean canScheduleExactAlarms = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || alarmManager.canScheduleExactAlarms();
                promise.resolve(canScheduleExactAlarms);
            } else {
                // No AlarmManager available; report as allowed
                promise.resolve(true);
            }
        } catch (Exception e) {
            promise.reject("PERMISSION_CHECK_FAILED", e);
        }
    }

    /**
     * Schedule an alarm for a message.
     */
    private void scheduleAlarm(String id, String recipientNumber, String message, long scheduledDateMillis) {
        Context context = reactContextStatic.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "AlarmManager is null. Cannot schedule alarm.");
            // The entry was already saved before this point. When AlarmManager is missing, it
            // stays stored with no alarm until rescheduleAllMessages or a send-all picks it up.
            sendEvent("SmsScheduleError", "AlarmManager is not available.");
            return;
        }

        // No action, as in scheduleAlarmStatic and cancelAlarm: the action is part of PendingIntent
        // matching, so all three build the same PendingIntent for an id and cancelAlarm finds it.
        Intent alarmIntent = new Intent(context, SmsAlarmReceiver.class);
        alarmIntent.putExtra("id", id);
        alarmIntent.putExtra("recipientNumber", recipientNumber);
        alarmIntent.putExtra("message", message);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // id's new recipient and message. FLAG_IMMUTABLE is needed because nothing downstream
        // fills in the intent.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The request code is id.hashCode(), so two different ids whose hashes collide share one
        // PendingIntent slot, and the later schedule replaces the earlier alarm. Intent extras
        // take no part in PendingIntent matching, so they never tell entries apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(), // Use unique request code based on message ID
                alarmIntent,
                pendingIntentFlags
        );

        // Schedule the alarm
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                scheduledDateMillis,
                pendingIntent
        );

        Log.d(TAG, "Alarm scheduled for message ID: " + id + " at " + scheduledDateMillis);
    }

    /**
     * Public static method to schedule alarms with a given context.
     */
    public static void scheduleAlarmStatic(Context context, String id, String recipientNumber, String message, long scheduledDateMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "AlarmManager is null. Cannot schedule alarm.");
            return;
        }

        Intent alarmIntent = new Intent(context, SmsAlarmReceiver.class);
        alarmIntent.putExtra("id", id);
        alarmIntent.putExtra("recipientNumber", recipientNumber);
        alarmIntent.putExtra("message", message);

        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                alarmIntent,
                pendingIntentFlags
        );

        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                scheduledDateMillis,
                pendingIntent
        );
        Log.d(TAG, "Alarm scheduled (static) for message ID: " + id + " at " + scheduledDateMillis);
    }

    /**
     * Cancel an existing alarm.
     */
    private void cancelAlarm(String id, String recipientNumber, String message, long scheduledDateMillis) {
        Context context = reactContextStatic.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "AlarmManager is null. Cannot cancel alarm.");
            return;
        }

        // This Intent carries no action, so it matches the PendingIntents of scheduleAlarm and
        // scheduleAlarmStatic.
        Intent alarmIntent = new Intent(context, SmsAlarmReceiver.class);
        alarmIntent.putExtra("id", id);
        alarmIntent.putExtra("recipientNumber", recipientNumber);
        alarmIntent.putExtra("message", message);

        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                alarmIntent,
                pendingIntentFlags
        );

        // The alarm is removed from AlarmManager first, and then the PendingIntent token itself is
        // cancelled. After that, a later getBroadcast with the same request code makes a fresh
        // token.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        Log.d(TAG, "Alarm canceled for message ID: " + id);
    }

    /**
     * Reschedule all stored messages whose time has not yet passed.
     */
    public static void rescheduleAllMessages(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String messagesJson = prefs.getString(KEY_MESSAGES, "[]");
            JSONArray jsonArray = new JSONArray(messagesJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String recipientNumber = jsonObject.getString("recipientNumber");
                String message = jsonObject.getString("message");
                long scheduledDateMillis = jsonObject.getLong("scheduledDate");

                // Only schedule future messages
                if (scheduledDateMillis > System.currentTimeMillis()) {
                    scheduleAlarmStatic(context, id, recipientNumber, message, scheduledDateMillis);
                } else {
                    Log.d(TAG, "Skipping message ID: " + id + " as its scheduled time has passed.");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException while rescheduling messages: " + e.getMessage());
        }
    }

    /**
     * Parse ISO 8601 date string to milliseconds since epoch.
     */
    private long parseIso8601Date(String dateStr) {
        try {
            // Only the exact form with milliseconds and a literal Z is accepted, for example
            // "2024-01-02T03:04:05.000Z". An input without milliseconds or with a "+02:00" offset
            // fails and returns -1.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // The trailing Z is matched as a literal, not as a zone, so the zone has to be set to
            // UTC by hand. Otherwise the time would be read in the device's default zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(dateStr);
            // -1 is the failure sentinel. Callers compare against it, and any real date maps to a
            // positive value after 1970.
            return date != null ? date.getTime() : -1;
        } catch (ParseException e) {
            Log.e(TAG, "ParseException while parsing date: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Send an event to JavaScript via DeviceEventEmitter.
     */
    private void sendEvent(String eventName, String message) {
        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        // This goes through the static context, so events reach the JS runtime of the most
        // recently built module instance.
        reactContextStatic.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    // ------------------------------------------------------------------------
    // Foreground service code for sending messages immediately
    // ------------------------------------------------------------------------

    /**
     * The foreground service class that handles immediate sending of messages
     * (either all persisted messages or a single message by ID) and stops
     * as soon as sending is complete.
     */
    public static class SmsService2 extends Service {
        private Handler handler;
        /**
         * This flag is static, so it is shared across service instances and outlives stopSelf
         * while the process lives. The send paths here never read it.
         */
        private static boolean paused = false;
        // Keep track of whether we have already started foreground
        private boolean foregroundActive;
        // Prevent overlapping message-send operations
        private boolean sendInProgress;

        public SmsService2() {
            foregroundActive = false;
            sendInProgress = false;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            Log.d("SmsService2", "Service created");
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null; // Not binding to the activity
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // A null intent arrives when the system restarts a sticky service. That restart
            // returns START_NOT_STICKY and does nothing.
            if (intent == null || intent.getAction() == null) {
                Log.e("SmsService2", "Received null intent or action.");
                return START_NOT_STICKY;
            }

            String action = intent.getAction();
            Log.d("SmsService2", "onStartCommand called with action: " + action);

            if (handler == null) {
                // The handler is created once on the main looper, and onDestroy clears its pending
                // callbacks.
                handler = new Handler(Looper.getMainLooper());
            }

            // If this start has an ID extra => means alarm triggered for a single message
            boolean hasIdExtra = intent.hasExtra("id");
            String msgId = hasIdExtra ? intent.getStringExtra("id") : null;

            // If foreground not active yet, and we got START without an ID => means "normal start".
            // We interpret that as "send to the given numbers now", or without numbers "send all now."
            if (!foregroundActive && !hasIdExtra && "com.brasafen.START_FOREGROUND_2".equals(action)) {
                Log.d("SmsService2", "Normal start: sending the given numbers, or all persisted messages.");
                // start foreground with a notification
                ensureForegroundStarted();

                // The numbers and text given to startService2 are sent now, and stored messages
                // wait for their alarms; a start without numbers sends all persisted messages now.
                // The service stops afterwards.
                String phoneNumbers = intent.getStringExtra("phoneNumbers");
                if (phoneNumbers != null && !phoneNumbers.trim().isEmpty()) {
                    for (String number : phoneNumbers.split(",")) {
                        sendSms(number.trim(), intent.getStringExtra("message"));
                    }
                    stopForegroundService();
                } else {
                    sendAllPersistedMessages();
                }

                // The service has already called stopSelf synchronously in
                // stopForegroundService or sendAllPersistedMessages, so it stops even though
                // START_STICKY is returned.
                return START_STICKY;
            }

            // Otherwise, handle the action as usual
            switch (action) {
                case "com.brasafen.START_FOREGROUND_2":
                    // An alarm triggered this start (with an ID)
                    if (hasIdExtra && msgId != null) {
                        Log.d("SmsService2", "Alarm-triggered start: sending only message ID " + msgId);
                        ensureForegroundStarted();
                        // sendInProgress drops a second alarm-triggered start that arrives while a
                        // send is still running. That message stays in storage, and its alarm has
                        // already fired, so it is not sent in this run.
                        if (!sendInProgress) {
                            sendInProgress = true;
                            sendMessageById(msgId);
                        }
                    } else {
                        Log.d("SmsService2", "No specific logic for action: " + action);
                    }
                    break;

                case "com.brasafen.PAUSE_ACTION_2":
                    pauseSending();
                    break;

                case "com.brasafen.RESUME_ACTION_2":
                    resumeSending();
                    break;

                case "com.brasafen.STOP_FOREGROUND_ACTION_2":
                    stopForegroundService();
                    break;

                default:
                    Log.d("SmsService2", "No specific logic for action: " + action);
                    break;
            }

            // Return START_STICKY so system recreates us if the process is killed
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d("SmsService2", "Service destroyed");
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * Start this service as a foreground service if not already running.
         */
        private void ensureForegroundStarted() {
            if (!foregroundActive) {
                createChannel();
                Notification notification = buildNotification();
                // Notification id 102 is fixed, so repeated foreground starts reuse one
                // notification. The channel must already exist, which is why createChannel runs
                // first.
                startForeground(102, notification);
                foregroundActive = true;
            }
        }

        // ------------------------------------------------------------------------
        // Send logic; the service stops after sending
        // ------------------------------------------------------------------------
        private void sendAllPersistedMessages() {
            JSONArray messages = loadPersistedMessages();
            for (int i = 0; i < messages.length(); i++) {
                try {
                    JSONObject obj = messages.getJSONObject(i);
                    String msgId = obj.getString("id");
                    String recipient = obj.getString("recipientNumber");
                    String message = obj.getString("message");
                    // Entries without a scheduled date are rejected as malformed
                    obj.getLong("scheduledDate");

                    // Send now, and remove from storage only once sent
                    if (sendSms(recipient, message)) {
                        removePersistedMessage(msgId);
                    }
                } catch (JSONException e) {
                    Log.e("SmsService2", "Error sending persisted messages: " + e.getMessage());
                }
            }
            // Done sending all. Stop the service:
            Log.d("SmsService2", "All persisted messages sent. Stopping.");
            // This runs after the whole loop on the main thread, even if every entry failed. A
            // malformed entry, or one whose send failed, is logged and left stored, and it will be
            // tried again on the next send-all.
            stopForeground(true);
            foregroundActive = false;
            sendInProgress = false;
            stopSelf();
        }

        private void sendMessageById(String targetId) {
            JSONArray messages = loadPersistedMessages();
            boolean found = false;

            for (int i = 0; i < messages.length(); i++) {
                try {
                    JSONObject obj = messages.getJSONObject(i);
                    String msgId = obj.getString("id");
                    if (msgId.equals(targetId)) {
                        found = true;
                        String recipient = obj.getString("recipientNumber");
                        String message = obj.getString("message");
                        // Remove from storage only once sent; a failed send stays stored
                        if (sendSms(recipient, message)) {
                            removePersistedMessage(msgId);
                        }
                        // Only the first entry with the matching id is sent and removed.
                        // removePersistedMessage drops every entry with that id, so duplicates are
                        // removed without being sent.
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("SmsService2", "Error sending single message: " + e.getMessage());
                }
            }

            if (!found) {
                Log.e("SmsService2", "No message found with ID: " + targetId);
            }

            // Stop service after sending
            sendInProgress = false;
            stopForeground(true);
            foregroundActive = false;
            stopSelf();
        }
        // ------------------------------------------------------------------------

        private void pauseSending() {
            paused = true;
            Log.d("SmsService2", "SMS sending has been paused.");
        }

        private void resumeSending() {
            paused = false;
            Log.d("SmsService2", "Resuming SMS sending service.");
        }

        private void stopForegroundService() {
            Log.d("SmsService2", "Stopping foreground service");
            // sendInProgress is not reset here. Stopping the service destroys this instance, and
            // the next instance starts with the flag false.
            stopForeground(true);
            foregroundActive = false;
            stopSelf();
        }

        /**
         * Returns whether the message was handed to SmsManager.
         */
        private boolean sendSms(String phoneNumber, String message) {
            // Check permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.e("SmsService2", "SEND_SMS permission not granted.");
                return false;
            }

            try {
                SmsManager smsManager = SmsManager.getDefault();
                // Passing null sent and delivery intents means no result is reported back.
                // Delivery failures go unseen, and only thrown exceptions are logged.
                // Sent in parts, so a message longer than one SMS goes out whole.
                smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(message), null, null);
                Log.d("SmsService2", "SMS sent to " + phoneNumber);
                return true;

            } catch (Exception e) {
                Log.e("SmsService2", "Failed to send SMS to " + phoneNumber + ": " + e.getMessage());
                return false;
            }
        }

        private void removePersistedMessage(String id) {
            JSONArray messages = loadPersistedMessages();
            JSONArray newArr = new JSONArray();

            for (int i = 0; i < messages.length(); i++) {
                try {
                    JSONObject obj = messages.getJSONObject(i);
                    String msgId = obj.getString("id");
                    if (!msgId.equals(id)) {
                        newArr.put(obj);
                    }
                } catch (JSONException e) {
                    Log.e("SmsService2", "Error removing message by ID: " + e.getMessage());
                }
            }
            savePersistedMessages(newArr);
            Log.d("SmsService2", "Removed message with ID: " + id + " from persistence.");
        }

        private JSONArray loadPersistedMessages() {
            String jsonStr = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getString(KEY_MESSAGES, "[]");
            try {
                return new JSONArray(jsonStr);
            } catch (JSONException e) {
                Log.e("SmsService2", "Failed to parse persisted messages: " + e.getMessage());
                return new JSONArray();
            }
        }

        private void savePersistedMessages(JSONArray array) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_MESSAGES, array.toString())
                    .apply();
        }

        private Notification buildNotification() {
            return new androidx.core.app.NotificationCompat.Builder(this, "com.brasafen.CHANNEL_ID_2")
                    .setContentTitle("Sending SMS Messages")
                    .setContentText("Sending messages...")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setOngoing(true)   // Can't be removed by user
                    .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
                    .build();
        }

        private void createChannel() {
            // Creating a channel that already exists with the same id is allowed, so this can run
            // on every foreground start.
            NotificationChannel channel = new NotificationChannel(
                    "com.brasafen.CHANNEL_ID_2",
                    "SMS Sending Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Notifications for SMS sending progress and completion.");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
