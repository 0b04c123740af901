/*
 * Runs as a foreground service that takes SMS deliveries handed to it as HANDLE_SMS start intents
 * and joins the PDU segments into one body. It pushes the result to the React Native layer as
 * device events and posts a notification with an inline reply. The body is then checked against a
 * STOP word, a user keyword list, and per-list keyword and auto-reply rules read from JSON files
 * in the app's private files directory, with matches raising further events. Replies typed into a
 * notification come back through a receiver registered in onCreate, which starts another service
 * to send the text and emits an OutgoingMessage event. Events are logged and dropped when no
 * active React context exists.
 */
package com.brasafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageInterceptorService extends Service {

    /**
     * Registered in onCreate and unregistered in onDestroy, so the reply actions handled here are
     * processed only while this service instance is alive.
     */
    private ReplyReceiver replyReceiver;
    /**
     * Static, so ids keep rising across service restarts within one process; it is read and
     * advanced only through nextRequestCode.
     */
    private static int requestCodeCounter = 1000;

    /**
     * Returns 1000, 1001, 1002, … in order, above the fixed notification ids of the app's services
     * (104 is this service's own), so no message notification replaces one of those. The counter
     * restarts at 1000 whenever the process starts again.
     */
    private static int nextRequestCode() {
        return requestCodeCounter++;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MessageInterceptorService", "Service created");
        // Register the dynamic receiver for replies.
        replyReceiver = new ReplyReceiver();
        IntentFilter filterReply = new IntentFilter("com.brasafen.REPLY_ACTION");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; the reply
        // PendingIntent is explicit to this package, so it still arrives here.
        registerReceiver(replyReceiver, filterReply, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (replyReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; catching it keeps teardown from crashing.
                unregisterReceiver(replyReceiver);
            } catch (IllegalArgumentException e) {
                Log.w("MessageInterceptorService", "ReplyHandler not registered or already unregistered at onDestroy", e);
            }
        }
        Log.d("MessageInterceptorService", "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process is killed redelivers a null intent; with no action
        // there is nothing to do, so the service stops and asks not to be recreated.
        if (intent == null || intent.getAction() == null) {
            Log.e("MessageInterceptorService", "Received null intent or action.");
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d("MessageInterceptorService", "onStartCommand called with action: " + action);

        // The channel must exist before startForeground posts on it; creating a channel whose id
        // is already registered updates it rather than adding a second one.
        createSmsNotificationChannel();
        // Called on every start, including HANDLE_SMS, because a service started with
        // startForegroundService must call startForeground promptly or the system stops the app.
        startForeground(104, buildForegroundNotification());

        if ("com.brasafen.START_SMS_SERVICE".equals(action)) {
            Log.d("MessageInterceptorService", "Service started for SMS reception");
        } else if ("com.brasafen.HANDLE_SMS".equals(action)) {
            handleIncomingSms(intent);
        }

        // Asks the system to recreate the service after it is killed; that restart comes with a
        // null intent and ends at the check above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    /**
     * Works in a fixed order: IncomingMessage event, notification, STOP check, then the three
     * keyword checks. All steps share one try block, so an exception in any step skips every step
     * after it, for example a notification failure skips all keyword checks.
     */
    private void handleIncomingSms(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.w("MessageInterceptorService", "SMS bundle is null");
            return;
        }

        try {
            // pdus holds one raw byte array per segment of a multipart message; an extra of
            // another type fails the cast and lands in the catch below.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus == null || pdus.length == 0) {
                return;
            }

            // format names the PDU encoding (3GPP or 3GPP2) and is passed to every segment so all
            // decode the same way.
            String format = bundle.getString("format");

            SmsMessage[] messages = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
            }

            // Segments are appended in array order and a null body is skipped instead of adding
            // the text "null"; parts "Hello " and "world" give "Hello world".
            StringBuilder messageBodyBuilder = new StringBuilder();
            for (SmsMessage msg : messages) {
                String part = msg.getMessageBody();
                if (part != null) {
                    messageBodyBuilder.append(part);
                }
            }

            String messageBody = messageBodyBuilder.toString();
            // Sender and timestamp are taken from the first segment only.
            String senderNumber = messages[0].getDisplayOriginatingAddress();
            long timestamp = messages[0].getTimestampMillis();

            // mediaUrl is null here, so the map carries type "sms" and the joined body as its
            // text.
            WritableMap newSmsMap = buildIncomingMessageMap(senderNumber, messageBody, timestamp, null);
            emitEvent("IncomingMessage", newSmsMap);

            // contactName is passed as null; the notification uses only the address for its title
            // and its conversation extras.
            showIncomingMessageNotification(senderNumber, messageBody, null, timestamp);

            // The \b word boundaries match "STOP" or "stop" on its own or beside punctuation, as
            // in "Please stop.", but not inside "STOPPED" or "nonstop". The pattern is compiled
            // anew for each message.
            if (Pattern.compile("\\bSTOP\\b", Pattern.CASE_INSENSITIVE).matcher(messageBody).find()) {
                emitStopEvent("StopMessageReceived", senderNumber);
            }
            // The three checks run independently, so one message can raise a keyword event,
            // several list events and several auto-reply events.
            checkUserKeywords(messageBody, senderNumber);
            checkContactListKeywords(messageBody, senderNumber);
            checkAutoReplyTriggers(messageBody, senderNumber);

        } catch (Exception e) {
            Log.e("MessageInterceptorService", "Error handling incoming SMS", e);
        }
    }

    /**
     * Returns the current React context only when the application object is a ReactApplication and
     * the JS side has been created; otherwise, or when the lookup throws, it returns null.
     */
    private ReactContext getReactContext() {
        try {
            Context applicationContext = getApplicationContext();
            if (applicationContext instanceof ReactApplication) {
                return ((ReactApplication) applicationContext).getReactNativeHost().getReactInstanceManager()
                        .getCurrentReactContext();
            }
        } catch (Exception e) {
            Log.e("MessageInterceptorService", "Failed to get ReactContext", e);
        }
        return null;
    }

    /**
     * The sender address fills both contactName and contactId, and each call gets a fresh random
     * UUID as id. A non-null mediaUrl replaces the text and switches type to "mms". The timestamp
     * is stored as a double because WritableMap has no long setter.
     */
    private WritableMap buildIncomingMessageMap(String senderNumber, String textBody, long timestamp, String mediaUrl) {
        WritableMap map = Arguments.createMap();
        map.putString("id", UUID.randomUUID().toString());
        map.putString("contactName", senderNumber);
        map.putString("contactId", senderNumber);
        map.putString("text", mediaUrl != null ? mediaUrl : textBody);
        map.putDouble("timestamp", timestamp);
        map.putString("type", (mediaUrl != null ? "mms" : "sms"));
        return map;
    }

    /**
     * Low-priority, silent notification hidden on the lock screen, posted on the
     * SmsInterceptorChannel that onStartCommand creates just before it.
     */
    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, "SmsInterceptorChannel")
                .setContentTitle("SMS Service")
                .setContentText("Running to receive SMS messages.")
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setSound(null)
                .setShowWhen(false)
                .build();
    }

    private void createSmsNotificationChannel() {
        // Minimum importance with no sound, vibration or badge keeps the persistent service
        // notification out of the way; the system applies sound and vibration settings only when
        // the channel is first created.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel =
                new NotificationChannel("SmsInterceptorChannel", "SMS Interceptor Channel", importance);
        channel.setDescription("Notifications for SMS reception service.");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts one notification per message, each under a new id from nextRequestCode, so messages
     * stack instead of replacing each other. The id links the notification, the request code of
     * its open intent and, offset by 1000, the request code of its reply intent, which also
     * carries the id so the reply receiver can cancel this notification.
     */
    private void showIncomingMessageNotification(String contactAddress, String messageText, String contactName, long timestamp) {
        // The message channel is rebuilt on each call; because a registered id is only updated,
        // the sound and vibration below take effect the first time only.
        NotificationChannel channel =
                new NotificationChannel("SmsMessageChannel", "Incoming Messages", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notifications for new incoming messages");
        channel.setSound(
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
                new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        channel.enableVibration(true);
        // No initial delay, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
        channel.setVibrationPattern(new long[]{0, 250, 250, 250});

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        int notificationId = nextRequestCode();
        String displayTitle = "New Message from " + contactAddress;
        String messagePreview = previewMessageText(messageText);

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction("OPEN_CONVERSATION");
        openIntent.putExtra("contactName", contactAddress);
        openIntent.putExtra("contactId", contactAddress);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers this intent to it
        // rather than stacking a new copy.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A distinct request code per notification keeps each PendingIntent separate; with one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extras and every notification would
        // open the latest sender.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                .setLabel("Type your reply")
                .build();

        // setPackage makes the broadcast explicit to this app, so only this app's receivers can
        // get it.
        Intent replyIntent = new Intent("com.brasafen.REPLY_ACTION");
        replyIntent.setPackage(getPackageName());
        replyIntent.putExtra("sender", contactAddress);
        replyIntent.putExtra("notificationId", notificationId);

        // FLAG_MUTABLE is needed because the system writes the typed reply into this intent as
        // RemoteInput results; an immutable intent would arrive without them.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

        // The offset of 1000 keeps reply request codes apart from the open-activity codes, which
        // use the bare notification id. The two would still collide once the id reaches 2000.
        PendingIntent replyPendingIntent =
                PendingIntent.getBroadcast(
                        this,
                        notificationId + 1000,
                        replyIntent,
                        flags);

        // setAllowGeneratedReplies lets the system offer suggested replies, which come back
        // through the same key_text_reply input.
        NotificationCompat.Action replyAction =
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_stat_chat,
                        "Reply",
                        replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();

        // setAutoCancel removes the notification on tap; a sent reply cancels it through the
        // receiver instead.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "SmsMessageChannel")
                        .setSmallIcon(R.drawable.ic_stat_chat)
                        .setContentTitle(displayTitle)
                        .setContentText(messagePreview)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(openPendingIntent)
                        .setAutoCancel(true)
                        .addAction(replyAction);

        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Cuts the text to its first 50 characters plus "..."; a 51-character body shows 50 characters
     * and the dots, while a 50-character body shows unchanged. Null or empty text shows "No
     * content".
     */
    private String previewMessageText(String text) {
        if (text == null || text.isEmpty()) {
            return "No content";
        } else if (text.length() > 50) {
            return text.substring(0, 50) + "...";
        }
        return text;
    }

    /**
     * Nothing is queued: if no React context exists or its catalyst instance is not active, the
     * event is logged and lost, and errors thrown by emit are logged without being rethrown.
     */
    private void emitEvent(String eventName, Object data) {
        ReactContext reactContext = getReactContext();
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            try {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, data);
            } catch (Exception e) {
                Log.e("MessageInterceptorService", "Error sending event " + eventName, e);
            }
        } else {
            Log.w("MessageInterceptorService", "ReactContext not available or catalyst instance not active for event: " + eventName);
        }
    }

    /**
     * A STOP event is raised alongside the IncomingMessage event for the same message, not instead
     * of it.
     */
    private void emitStopEvent(String eventName, String sender) {
        WritableMap params = Arguments.createMap();
        params.putString("sender", sender);
        emitEvent(eventName, params);
    }

    /**
     * Reads keywords.json as a JSON array of strings and emits at most one KeywordMessageReceived
     * event. A missing file means no keywords, and a parse or read error is logged and ends the
     * check.
     */
    private void checkUserKeywords(String messageText, String sender) {
        try {
            File keywordsFile = new File(getFilesDir(), "keywords.json");
            if (!keywordsFile.exists()) return;

            BufferedReader reader = new BufferedReader(new FileReader(keywordsFile));
            StringBuilder jsonContent = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonContent.append(line);
            }
            reader.close();

            JSONArray keywordsArray = new JSONArray(jsonContent.toString());
            WritableArray keywords = Arguments.createArray();

            for (int i = 0; i < keywordsArray.length(); i++) {
                keywords.pushString(keywordsArray.getString(i));
            }

            for (int i = 0; i < keywords.size(); i++) {
                String keyword = keywords.getString(i);
                // Pattern.quote treats the keyword literally, so characters such as "." or "+" are
                // not read as regex syntax.
                // Blank keywords are skipped, as in the contact-list check.
                if (keyword != null && !keyword.trim().isEmpty() &&
                        Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b", Pattern.CASE_INSENSITIVE)
                        .matcher(messageText).find()) {
                    emitKeywordEvent("KeywordMessageReceived", sender, keyword);
                    // Returning stops at the first match, so a message containing two keywords
                    // reports only the one earlier in the file.
                    return;
                }
            }
        } catch (JSONException | IOException e) {
            Log.e("MessageInterceptorService", "Error checking user-defined keywords", e);
        }
    }

    private void emitKeywordEvent(String eventName, String sender, String keyword) {
        WritableMap params = Arguments.createMap();
        params.putString("sender", sender);
        params.putString("keyword", keyword);
        emitEvent(eventName, params);
    }

    /**
     * Reads contactListKeywords.json as an object keyed by list id, each list optionally holding a
     * keywords array. Every match emits AddContactToList, so a list with two matching keywords
     * emits twice for the same sender. A list value that is not an object throws JSONException and
     * ends the scan for all remaining lists.
     */
    private void checkContactListKeywords(String messageText, String sender) {
        try {
            File keywordsFile = new File(getFilesDir(), "contactListKeywords.json");
            if (!keywordsFile.exists()) return;

            BufferedReader reader = new BufferedReader(new FileReader(keywordsFile));
            StringBuilder jsonContent = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonContent.append(line);
            }
            reader.close();

            JSONObject contactListKeywords = new JSONObject(jsonContent.toString());
            Iterator<String> keysIterator = contactListKeywords.keys();
            while (keysIterator.hasNext()) {
                String listId = keysIterator.next();
                JSONObject list = contactListKeywords.getJSONObject(listId);

                // Lists without a keywords entry are passed over.
                if (list.has("keywords")) {
                    JSONArray keywordsArray = list.getJSONArray("keywords");
                    for (int i = 0; i < keywordsArray.length(); i++) {
                        String keyword = keywordsArray.getString(i);
                        if (keyword != null && !keyword.trim().isEmpty() &&
                                Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b", Pattern.CASE_INSENSITIVE)
                                        .matcher(messageText).find()) {
                            emitContactAddedEvent("AddContactToList", sender, listId);
                        }
                    }
                }
            }
        } catch (JSONException | IOException e) {
            Log.e("MessageInterceptorService", "Error checking contact list keywords", e);
        }
    }

    /**
     * Reads contactListKeywords.json, here looking at each list's triggerAutoReplies entries with
     * triggerWord and autoReply fields. Each entry whose trigger appears as a whole word emits
     * AutoReplyMessageReceived with that list's reply text; this method sends nothing itself. An
     * entry missing either field throws JSONException and stops the scan for every remaining entry
     * and list.
     */
    private void checkAutoReplyTriggers(String messageText, String sender) {
        try {
            File autoReplyFile = new File(getFilesDir(), "contactListKeywords.json");
            if (!autoReplyFile.exists()) return;

            BufferedReader reader = new BufferedReader(new FileReader(autoReplyFile));
            StringBuilder jsonContent = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonContent.append(line);
            }
            reader.close();

            JSONObject contactListKeywords = new JSONObject(jsonContent.toString());
            Iterator<String> keysIterator = contactListKeywords.keys();
            while (keysIterator.hasNext()) {
                String listId = keysIterator.next();
                JSONObject list = contactListKeywords.getJSONObject(listId);

                if (list.has("triggerAutoReplies")) {
                    JSONArray autoReplies = list.getJSONArray("triggerAutoReplies");
                    for (int i = 0; i < autoReplies.length(); i++) {
                        JSONObject autoReply = autoReplies.getJSONObject(i);
                        String trigger = autoReply.getString("triggerWord");
                        String replyMessage = autoReply.getString("autoReply");

                        // Both the trigger and the reply must be non-blank, so an entry with an
                        // empty autoReply never fires.
                        if (trigger != null && !trigger.trim().isEmpty() &&
                                replyMessage != null && !replyMessage.trim().isEmpty() &&
                                Pattern.compile("\\b" + Pattern.quote(trigger) + "\\b", Pattern.CASE_INSENSITIVE)
                                        .matcher(messageText).find()) {
                            emitAutoReplyEvent("AutoReplyMessageReceived", sender, listId, replyMessage);
                        }
                    }
                }
            }
        } catch (JSONException | IOException e) {
            Log.e("MessageInterceptorService", "Error checking auto-reply triggers", e);
        }
    }

    private void emitAutoReplyEvent(String eventName, String sender, String listId, String replyMessage) {
        WritableMap params = Arguments.createMap();
        params.putString("sender", sender);
        params.putString("listId", listId);
        params.putString("autoReply", replyMessage);
        emitEvent(eventName, params);
    }

    private void emitContactAddedEvent(String eventName, String sender, String listId) {
        WritableMap params = Arguments.createMap();
        params.putString("sender", sender);
        params.putString("listId", listId);
        emitEvent(eventName, params);
    }

    /**
     * Inner class so it can call emitEvent on the enclosing service. A non-blank reply is sent by
     * starting SmsService3 with the sender as phoneNumbers and no delay, reported to JS as an
     * OutgoingMessage shaped like the incoming map, and then its notification is cancelled.
     */
    private class ReplyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brasafen.REPLY_ACTION".equals(intent.getAction())) {
                String sender = intent.getStringExtra("sender");
                // 0 is the fallback when the extra is absent; message notification ids start at
                // 1000, so cancelling 0 removes none of them.
                int notificationId = intent.getIntExtra("notificationId", 0);
                // Returns the text typed into the notification, stored under key_text_reply by the
                // RemoteInput built in showIncomingMessageNotification.
                Bundle remoteInputBundle = RemoteInput.getResultsFromIntent(intent);
                if (remoteInputBundle != null) {
                    CharSequence replyCharSequence = remoteInputBundle.getCharSequence("key_text_reply");
                    if (replyCharSequence != null) {
                        String replyText = replyCharSequence.toString();
                        if (!replyText.trim().isEmpty()) {
                            Intent smsService3Intent = new Intent(context, SmsForegroundServiceModule3.SmsService3.class);
                            smsService3Intent.setAction("com.brasafen.START_FOREGROUND_3");

                            smsService3Intent.putExtra("phoneNumbers", sender);
                            smsService3Intent.putExtra("message", replyText);
                            smsService3Intent.putExtra("delay", 0);

                            // A service started this way must itself call startForeground
                            // promptly, as this service does in onStartCommand.
                            context.startForegroundService(smsService3Intent);

                            WritableMap params = Arguments.createMap();
                            params.putString("id", UUID.randomUUID().toString());
                            params.putString("contactId", sender);
                            params.putString("contactName", sender);
                            params.putString("text", replyText);
                            // The timestamp is the moment the send is requested, not a delivery or
                            // send confirmation.
                            params.putDouble("timestamp", System.currentTimeMillis());
                            params.putString("type", "sms");
                            emitEvent("OutgoingMessage", params);

                            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                            // Cancelling also clears the progress indicator the system shows on a
                            // notification after an inline reply is submitted.
                            nm.cancel(notificationId);
                            Log.d("MessageInterceptorService", "Reply sent to " + sender + ": " + replyText);
                        } else {
                            Log.w("MessageInterceptorService", "Empty reply text for sender: " + sender);
                        }
                    } else {
                        Log.w("MessageInterceptorService", "Reply text CharSequence is null for sender: " + sender);
                    }
                } else {
                    Log.w("MessageInterceptorService", "No RemoteInput results for reply action");
                }
            }
        }
    }
}
