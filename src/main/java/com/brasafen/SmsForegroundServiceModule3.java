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

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Holds SmsService3, which sends the replies typed into an incoming message's notification.
 */
public class SmsForegroundServiceModule3 {

  /**
   * Sends one message to the numbers in "phoneNumbers" (comma-separated) after "delay" seconds,
   * in the foreground, then stops.
   */
  public static class SmsService3 extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "com.brasafen.CHANNEL_ID_3";
    private static final int NOTIFICATION_ID = 103;
    public static final String ACTION_START_FOREGROUND = "com.brasafen.START_FOREGROUND_3";

    private Handler handler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent == null || !ACTION_START_FOREGROUND.equals(intent.getAction())) {
        Log.e("SmsService3", "Received null intent or unknown action.");
        stopSelf(startId);
        return START_NOT_STICKY;
      }

      createNotificationChannel();
      startForeground(NOTIFICATION_ID, buildNotification());

      String phoneNumbers = intent.getStringExtra("phoneNumbers");
      String message = intent.getStringExtra("message");
      int delaySeconds = intent.getIntExtra("delay", 0);

      if (handler == null) {
        handler = new Handler(Looper.getMainLooper());
      }
      handler.postDelayed(() -> {
        if (phoneNumbers != null) {
          for (String number : phoneNumbers.split(",")) {
            sendSms(number.trim(), message);
          }
        }
        stopForeground(true);
        // Stops only when no later start is still pending.
        stopSelf(startId);
      }, delaySeconds * 1000L);
      return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
      }
    }

    private void sendSms(String phoneNumber, String message) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
        Log.e("SmsService3", "SEND_SMS permission not granted.");
        return;
      }
      try {
        // Sent in parts, so a reply longer than one SMS goes out whole.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(message), null, null);
        Log.d("SmsService3", "SMS sent to " + phoneNumber);
      } catch (Exception e) {
        Log.e("SmsService3", "Failed to send SMS to " + phoneNumber + ": " + e.getMessage());
      }
    }

    private void createNotificationChannel() {
      NotificationChannel channel = new NotificationChannel(
          NOTIFICATION_CHANNEL_ID, "SMS Reply Channel", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("Notifications for sending replies.");
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    }

    private Notification buildNotification() {
      return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
          .setContentTitle("Sending reply")
          .setContentText("Sending message...")
          .setSmallIcon(R.drawable.ic_stat_chat)
          .setPriority(NotificationCompat.PRIORITY_LOW)
          .build();
    }
  }
}
