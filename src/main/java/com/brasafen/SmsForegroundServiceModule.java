package com.brasafen;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bridge module that forwards start, pause, resume and stop requests from JavaScript to SmsService
 * as intents.
 */
public class SmsForegroundServiceModule extends ReactContextBaseJavaModule {
  /**
   * Kept static so SmsService, which has no reference to the module, can emit events to
   * JavaScript; it is overwritten each time a module instance is constructed.
   */
  private static ReactApplicationContext reactContextStatic;

  public SmsForegroundServiceModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContextStatic = reactContext;
  }

  static ReactApplicationContext getReactContextStatic() {
    return reactContextStatic;
  }

  @Override
  public String getName() {
    return "SmsForegroundServiceModule";
  }

  @ReactMethod
  public void pauseService() {
    Intent pauseIntent = new Intent(getReactApplicationContext(), SmsService.class);
    pauseIntent.setAction(SmsService.ACTION_PAUSE);
    getReactApplicationContext().startService(pauseIntent);
  }

  @ReactMethod
  public void resumeService() {
    Intent resumeIntent = new Intent(getReactApplicationContext(), SmsService.class);
    resumeIntent.setAction(SmsService.ACTION_RESUME);
    getReactApplicationContext().startService(resumeIntent);
  }

  @ReactMethod
  public void startService(String phoneNumbers, String message, int delaySeconds) {
    Log.d("SmsForegroundService", "startService called with phoneNumbers: " + phoneNumbers);
    Intent serviceIntent = new Intent(getReactApplicationContext(), SmsService.class);
    serviceIntent.putExtra("phoneNumbers", phoneNumbers);
    serviceIntent.putExtra("message", message);
    serviceIntent.putExtra("delay", delaySeconds);
    serviceIntent.setAction(SmsService.ACTION_START_FOREGROUND);
    // Started as a foreground service, so onStartCommand must reach startForeground for this
    // action; it does so after queuing the numbers.
    ContextCompat.startForegroundService(getReactApplicationContext(), serviceIntent);
  }

  @ReactMethod
  public void stopService() {
    Log.d("SmsForegroundService", "stopService called");
    Intent stopIntent = new Intent(getReactApplicationContext(), SmsService.class);
    stopIntent.setAction(SmsService.ACTION_STOP_FOREGROUND);
    // Delivered through startService so it reaches the running instance's onStartCommand, which
    // then stops the foreground state and the service.
    getReactApplicationContext().startService(stopIntent);
  }

  // SmsService as a Static Nested Class
  public static class SmsService extends Service {

    // Class-level Constants
    private static final String NOTIFICATION_CHANNEL_ID = "com.brasafen.CHANNEL_ID";
    private static final int NOTIFICATION_ID = 101;
    public static final String ACTION_START_FOREGROUND = "com.brasafen.START_FOREGROUND";
    public static final String ACTION_STOP_FOREGROUND = "com.brasafen.STOP_FOREGROUND";
    public static final String ACTION_PAUSE = "com.brasafen.PAUSE";
    public static final String ACTION_RESUME = "com.brasafen.RESUME";

    // Queue to hold pending SMS requests
    private static final Queue<PendingSms> pendingMessages = new LinkedList<>();

    // Counters for tracking message progress
    private static final AtomicInteger totalMessages = new AtomicInteger(0);
    /**
     * Counts only messages handed to SmsManager without an exception; failed or unpermitted sends
     * never increment it.
     */
    private static final AtomicInteger sentMessages = new AtomicInteger(0);

    // Handler for scheduling tasks
    private Handler handler;

    // Manage paused state
    private static final AtomicBoolean paused = new AtomicBoolean(false);

    // Synchronization lock
    private static final Object lock = new Object();

    // To manage the sending loop
    private static boolean sending = false;

    /**
     * The service is only driven through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null; // We don't provide binding, so return null
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SmsService", "Service created");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY can make the system restart the service with a null intent; that case stops
        // the service instead of resuming a queue.
        if (intent == null || intent.getAction() == null) {
            Log.e("SmsService", "Received null intent or action.");
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d("SmsService", "onStartCommand called with action: " + action);

        switch (action) {
            case ACTION_START_FOREGROUND:
                String phoneNumbers = intent.getStringExtra("phoneNumbers");
                String message = intent.getStringExtra("message");
                int delaySeconds = intent.getIntExtra("delay", 0);

                // An empty or missing list stops the service, after the startForeground that a
                // start through startForegroundService requires.
                if (phoneNumbers == null || phoneNumbers.isEmpty()) {
                    Log.e("SmsService", "No phone numbers provided.");
                    createNotificationChannel();
                    startForeground(NOTIFICATION_ID, buildProgressNotification());
                    stopSelf();
                    return START_NOT_STICKY;
                }

                // Split the phoneNumbers string into individual numbers and sanitize
                String[] numbersArray = sanitizePhoneNumbers(phoneNumbers.split(","));
                Log.d("SmsService", "Sanitized phone numbers: " + String.join(", ", numbersArray));

                // Queue and total are updated under one lock so processQueue never sees queued
                // items missing from the total.
                synchronized (lock) {
                    for (String number : numbersArray) {
                        pendingMessages.add(new PendingSms(number, message, delaySeconds));
                    }
                    // Totals accumulate across start commands, so a second batch sent mid-run is
                    // appended and shown as part of the same count.
                    totalMessages.addAndGet(numbersArray.length);
                }

                Log.d("SmsService", "Total Messages To Send: " + totalMessages.get());
                createNotificationChannel();
                startForeground(NOTIFICATION_ID, buildProgressNotification());

                // Initialize handler if not already
                if (handler == null) {
                    // All scheduled processQueue calls run on the main thread.
                    handler = new Handler(Looper.getMainLooper());
                }

                // Start sending loop if not already sending
                if (!sending) {
                    sending = true;
                    processQueue();
                }
                break;

            case ACTION_PAUSE:
                pauseSending();
                break;

            case ACTION_RESUME:
                resumeSending();
                break;

            case ACTION_STOP_FOREGROUND:
                Log.d("SmsService", "Stopping foreground service");
                stopForeground(true);
                stopSelf();
                break;

            default:
                break;
        }

        // Every handled action asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SmsService", "Service destroyed");
        if (handler != null) {
            // Drops any delayed processQueue posts so no send runs after destruction.
            handler.removeCallbacksAndMessages(null); // Remove all callbacks and messages
        }
        // Only a run whose messages were all sent, and whose finish has not reported it yet, is
        // reported here. A stop with messages still queued, or a sticky restart with no run (when
        // no module may have set the React context yet), emits nothing.
        if (totalMessages.get() > 0 && sentMessages.get() >= totalMessages.get()) {
            emitCompletionEvent();
        }
        // The queue, counters and pause flag are static: a stop mid-run or while paused must not
        // leave them for the next start.
        resetCounters();
        paused.set(false);
    }

    // Helper class to encapsulate a pending SMS
    private static class PendingSms {
        String phoneNumber;
        String message;
        int delaySeconds;

        PendingSms(String phoneNumber, String message, int delaySeconds) {
            this.phoneNumber = phoneNumber;
            this.message = message;
            this.delaySeconds = delaySeconds;
        }
    }

    // Sanitize phone numbers using libphonenumber
    private String[] sanitizePhoneNumbers(String[] phoneNumbers) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String[] sanitizedNumbers = new String[phoneNumbers.length];

        for (int i = 0; i < phoneNumbers.length; i++) {
            String number = phoneNumbers[i].trim();
            try {
                // Numbers without a leading plus are read as US numbers, e.g. "(555) 123-4567"
                // becomes "+15551234567".
                PhoneNumber phoneNumber = phoneUtil.parse(number, "US"); // Default region is US
                String sanitized = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                sanitizedNumbers[i] = sanitized;
            } catch (NumberParseException e) {
                Log.e("SmsService", "NumberParseException was thrown: " + e.toString());
                // If parsing fails, keep the original number to attempt sending
                sanitizedNumbers[i] = phoneNumbers[i].trim();
            }
        }

        return sanitizedNumbers;
    }

    /**
     * Sends at most one message per call; the next call is scheduled by sendMessage or by the
     * pause wait, so the loop advances one message at a time.
     */
    private void processQueue() {
        synchronized (lock) {
            if (pendingMessages.isEmpty()) {
                // The finishing path runs only when every queued message was counted as sent;
                // otherwise the run still ends, without the all-sent notice, and onDestroy resets
                // the counters.
                if (sentMessages.get() >= totalMessages.get()) {
                    notifyAllSent();
                    resetCounters();
                    // Detaching keeps the completion notification, which took the foreground id,
                    // after the service is destroyed.
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
                    stopSelf();
                } else {
                    sending = false;
                    stopSelf();
                }
                return;
            }

            // While paused the sending flag stays true and the queue is rechecked every second, so
            // a resume does not start a second loop.
            if (paused.get()) {
                Log.d("SmsService", "Sending is paused. Waiting to resume...");
                handler.postDelayed(this::processQueue, 1000);
                return;
            }

            PendingSms pendingSms = pendingMessages.poll();
            if (pendingSms != null) {
                // Runs while still holding the lock; on a failure sendMessage calls processQueue
                // again directly, so a run of consecutive failures nests those calls on the stack.
                sendMessage(pendingSms);
            }
        }
    }

    private void sendMessage(PendingSms pendingSms) {
        // Double-check SEND_SMS permission before sending
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.e("SmsService", "SEND_SMS permission not granted.");
            processQueue();
            return;
        }

        try {
            SmsManager smsManager = SmsManager.getDefault();
            // Sent in parts, so a message longer than one SMS goes out whole.
            smsManager.sendMultipartTextMessage(pendingSms.phoneNumber, null, smsManager.divideMessage(pendingSms.message), null, null);
            Log.d("SmsService", "SMS sent to " + pendingSms.phoneNumber);

            sentMessages.incrementAndGet();
            emitProgress();

            // Schedule the next message after the specified delay
            handler.postDelayed(this::processQueue, pendingSms.delaySeconds * 1000);
        } catch (Exception e) {
            Log.e("SmsService", "Failed to send SMS to " + pendingSms.phoneNumber + ": " + e.getMessage());
            // Continue processing the next message
            processQueue();
        }
    }

    /**
     * Reports completion to JavaScript with the same event name and text as notifyAllSent.
     */
    private void emitCompletionEvent() {
        WritableMap params = Arguments.createMap();
        params.putString("message", "All messages have been successfully sent.");
        SmsForegroundServiceModule.getReactContextStatic()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("SmsForegroundServiceModuleCompleted", params);
        Log.d("SmsService", "Emit completion event to React Native");
    }

    private void notifyAllSent() {
        // Build the completion notification
        Notification completionNotification = buildCompletionNotification();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Uses the same id as the foreground notification, so it replaces the progress
        // notification in place.
        notificationManager.notify(NOTIFICATION_ID, completionNotification);

        // Emit completion event without progress information
        WritableMap params = Arguments.createMap();
        params.putString("message", "All messages have been successfully sent.");
        // Completion event for JavaScript; the resetCounters call that follows in processQueue keeps
        // onDestroy from emitting it again.
        SmsForegroundServiceModule.getReactContextStatic()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("SmsForegroundServiceModuleCompleted", params);
        Log.d("SmsService", "All messages have been successfully sent.");
    }

    private void emitProgress() {
        // Update the notification
        Notification progressNotification = buildProgressNotification();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Reposting under NOTIFICATION_ID updates the ongoing foreground notification rather than
        // adding a new one.
        notificationManager.notify(NOTIFICATION_ID, progressNotification);

        // Emit progress to React Native
        String progressMessage = "Sending message " + sentMessages.get() + " of " + totalMessages.get();
        WritableMap params = Arguments.createMap();
        params.putString("message", progressMessage);
        SmsForegroundServiceModule.getReactContextStatic()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("SmsForegroundServiceModuleProgress", params);
        Log.d("SmsService", progressMessage);
    }

    private void pauseSending() {
        // Takes effect at the next processQueue run; a send already in progress is not
        // interrupted.
        paused.set(true);
        Log.d("SmsService", "SMS sending has been paused.");
    }

    private void resumeSending() {
        paused.set(false);
        Log.d("SmsService", "Resuming SMS sending service.");
        synchronized (lock) {
            // Restarts the loop only if it had ended; a loop waiting in the pause check picks up
            // the change on its next one-second tick.
            if (!sending) {
                sending = true;
                processQueue();
            }
        }
    }

    /**
     * Clears the static state so a later start command begins counting from zero.
     */
    private void resetCounters() {
        synchronized (lock) {
            totalMessages.set(0);
            sentMessages.set(0);
            pendingMessages.clear();
            sending = false;
        }
        Log.d("SmsService", "Counters have been reset.");
    }

    /**
     * Creates the Notification Channel used for SMS sending notifications.
     */
    private void createNotificationChannel() {
        CharSequence name = "SMS Sending Channel";
        String description = "Notifications for SMS sending progress and completion.";
        // Low importance keeps progress updates silent; creating a channel that already exists
        // with this id is allowed, so this can run on every start.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds a progress notification while SMS messages are being sent.
     *
     * @return Notification object for ongoing SMS sending.
     */
    private Notification buildProgressNotification() {
        @DrawableRes int smallIconRes = R.drawable.ic_stat_chat;

        String contentText = "Sending message " + sentMessages.get() + " of " + totalMessages.get();

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Sending SMS Messages")
                .setContentText(contentText)
                .setSmallIcon(smallIconRes)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW) // Lower priority
                .build();
    }

    /**
     * Builds a completion notification once all SMS messages have been sent.
     *
     * @return Notification object indicating completion.
     */
    private Notification buildCompletionNotification() {
        @DrawableRes int smallIconRes = R.drawable.ic_stat_chat;

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Message Sending Complete")
                .setContentText("All messages have been successfully sent.")
                .setSmallIcon(smallIconRes)
                .setAutoCancel(true) // Dismissed when the user taps it
                .setPriority(Notification.PRIORITY_HIGH) // High priority to ensure visibility
                .build();
    }
  }
}
