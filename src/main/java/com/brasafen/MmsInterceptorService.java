/*
 * Runs a quiet foreground service that accepts raw MMS push data forwarded as HANDLE_MMS starts
 * and passes it to MmsReceiverModule, the React Native module that processes it. Without a live
 * React application context or a registered module, the data is logged and dropped. Like the SMS
 * service, it posts its own persistent notification, under id 105, on every start.
 */
package com.brasafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class MmsInterceptorService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MmsInterceptorService", "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            Log.e("MmsInterceptorService", "Received null intent or action.");
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d("MmsInterceptorService", "onStartCommand called with action: " + action);

        createMmsNotificationChannel();
        // Called before the action is checked, because a service started through
        // startForegroundService must enter the foreground quickly even when the start carries no
        // work.
        startForeground(105, buildForegroundNotification());

        if ("com.brasafen.START_MMS_SERVICE".equals(action)) {
            Log.d("MmsInterceptorService", "Service started for MMS reception");
        } else if ("com.brasafen.HANDLE_MMS".equals(action)) {
            handleMmsIntent(intent);
        }

        // Sticky restarts arrive with a null intent and are stopped by the check at the top.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MmsInterceptorService", "Service destroyed");
    }

    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, "MmsInterceptorChannel")
                .setContentTitle("MMS Service")
                .setContentText("Running to receive MMS messages.")
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setSound(null)
                .setShowWhen(false)
                .build();
    }

    /**
     * Same silent, minimum-importance settings as the SMS service's channel, under a separate id
     * so each service has its own channel.
     */
    private void createMmsNotificationChannel() {
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel =
                new NotificationChannel("MmsInterceptorChannel", "MMS Interceptor Channel", importance);
        channel.setDescription("Notifications for MMS reception service.");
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
     * Returns the current React context only when it is a ReactApplicationContext, the type
     * getNativeModule is called on below; any other context, a non-React application or a thrown
     * error gives null.
     */
    private ReactApplicationContext getReactApplicationContext() {
        try {
            Context applicationContext = getApplicationContext();
            if (applicationContext instanceof ReactApplication) {
                ReactContext reactContext =
                        ((ReactApplication) applicationContext).getReactNativeHost().getReactInstanceManager()
                                .getCurrentReactContext();
                if (reactContext instanceof ReactApplicationContext) {
                    return (ReactApplicationContext) reactContext;
                }
            }
        } catch (Exception e) {
            Log.e("MmsInterceptorService", "Failed to get ReactApplicationContext", e);
        }
        return null;
    }

    private void handleMmsIntent(Intent intent) {
        try {
            // data is the PDU the WAP push broadcast carried, copied into this intent's extras by
            // MmsBroadcastReceiver.
            byte[] data = intent.getByteArrayExtra("data");
            if (data == null) {
                Log.w("MmsInterceptorService", "MMS PDU data is null");
                return;
            }

            ReactApplicationContext reactContext = getReactApplicationContext();
            if (reactContext == null) {
                Log.w("MmsInterceptorService", "ReactApplicationContext is null, cannot process MMS");
                return;
            }

            // Looks up the module instance in the current React context, so processing needs the
            // JS runtime to have been started.
            MmsReceiverModule mmsModule = reactContext.getNativeModule(MmsReceiverModule.class);
            if (mmsModule == null) {
                Log.e("MmsInterceptorService", "MmsReceiverModule is null");
                return;
            }

            // Hands over this service as the context together with the raw bytes; what becomes of
            // them is decided inside the module.
            mmsModule.handleParsedPdu(this, data);
            Log.d("MmsInterceptorService", "MMS PDU sent to MmsReceiverModule for processing");
        } catch (Exception e) {
            Log.e("MmsInterceptorService", "Error processing MMS broadcast", e);
        }
    }
}
