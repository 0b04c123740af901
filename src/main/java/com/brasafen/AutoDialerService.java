package com.brasafen;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that places one outgoing call per start intent. It watches call state and
 * stops itself when the call ends, or when no state change arrives within the dial delay, or when
 * ringing lasts RINGING_TIMEOUT_MS. Each ending emits "CallEnded" to JavaScript.
 */
public class AutoDialerService extends Service {
    private static final String TAG = "AutoDialerService";

    // Number to dial, passed in the start intent
    private String phoneNumber;

    // Delay (ms) before the dial fallback fires
    private long dialDelayMs = 10000L; // default 10 sec

    // Detection & timing
    private boolean callConnected = false;
    /**
     * Starts at IDLE so the first IDLE callback the listener gets on registration is not taken as
     * a call ending.
     */
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set on each start command but not read anywhere in this class.
     */
    private long dialStartTime = 0L;

    // Handlers & state
    private Handler handler;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    // Pause flag & lock
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Guards only writes to dialing; the other state fields are reached from the main looper
     * without this lock.
     */
    private final Object lock = new Object();

    // Timeout for ringing (if it never connects)
    private static final long RINGING_TIMEOUT_MS = 30_000L;

    // A flag to indicate if we're currently in the process of dialing a number
    private boolean dialing = false;

    // Ends the session if no call state change arrives within the dial delay
    private final Runnable dialFallbackTask = () -> {
        // A pause removes this task, but it may already be queued; the check keeps a pause from
        // ending the session.
        if (paused.get()) {
            Log.d(TAG, "Dial fallback triggered but dialer is paused; skipping fallback.");
            return;
        }
        Log.d(TAG, "Dial fallback triggered. No call state change detected.");
        endCallAndStop();
    };

    // If ringing but never pick up within RINGING_TIMEOUT_MS
    private final Runnable ringingTimeoutTask = () -> {
        // Same guard as the dial fallback: a pause that races with an already queued timeout must
        // win.
        if (paused.get()) {
            Log.d(TAG, "Ringing timeout triggered but dialer is paused; skipping timeout.");
            return;
        }
        Log.d(TAG, "Ringing timeout reached.");
        endCallAndStop();
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; it does not support binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "AutoDialerService onCreate");
        createNotificationChannel();

        // Run as a foreground service
        Notification notification = new androidx.core.app.NotificationCompat.Builder(this, "AutoDialerChannel")
                .setContentTitle("Auto Dialer Running")
                .setContentText("Dialing one number...")
                .setSmallIcon(android.R.drawable.sym_call_outgoing)
                .build();
        // Must run in onCreate, before any early stopSelf in onStartCommand, so the service is
        // promoted to the foreground in time.
        startForeground(1, notification);

        // Main looper so the timeout tasks and the telephony callbacks run on one thread.
        handler = new Handler(Looper.getMainLooper());
        registerPhoneStateListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can redeliver a null intent; with no action there is nothing to resume,
        // so the service stops.
        if (intent == null || intent.getAction() == null) {
            Log.e(TAG, "Null intent or action. Stopping service.");
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if ("com.brasafen.ACTION_START_AUTODIAL".equals(action)) {
            // parse intent extras
            phoneNumber = intent.getStringExtra("phoneNumber");

            if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                Log.e(TAG, "No valid phone number provided. Stopping service.");
                stopSelf();
                return START_NOT_STICKY;
            }

            String dialDelayStr = intent.getStringExtra("dialDelay");
            // Reset on every start so a bad or missing value never carries over a delay from an
            // earlier start. Example: "5" gives 5000 ms, "abc" keeps 10000 ms.
            dialDelayMs = 10000L; // reset default
            if (dialDelayStr != null && !dialDelayStr.trim().isEmpty()) {
                try {
                    long sec = Long.parseLong(dialDelayStr);
                    // Seconds are not range-checked; zero or a negative value makes the fallback
                    // fire at once.
                    dialDelayMs = sec * 1000L;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid dialDelay value: " + dialDelayStr + ", using default.");
                }
            }

            // Reset states
            paused.set(false);
            synchronized (lock) {
                // Set before dialing so a call-end callback from this call can clear it.
                dialing = true;
            }

            // track time
            dialStartTime = System.currentTimeMillis();

            Log.d(TAG, "Dialing phone number: " + phoneNumber
                    + " with delay " + dialDelayMs + " ms");
            dialNumber(phoneNumber);

        } else if ("com.brasafen.ACTION_STOP_AUTODIAL".equals(action)) {
            Log.d(TAG, "Stop action received. Stopping service.");
            stopSelf();
        } else if ("com.brasafen.ACTION_PAUSE_AUTODIAL".equals(action)) {
            pauseDialing();
        } else if ("com.brasafen.ACTION_RESUME_AUTODIAL".equals(action)) {
            resumeDialing();
        }

        // Stop, pause and resume also land here, so those actions all return sticky.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                "AutoDialerChannel",
                "Auto Dialer",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager m = getSystemService(NotificationManager.class);
        if (m != null) {
            m.createNotificationChannel(channel);
        }
    }

    private void dialNumber(String number) {
        // Checked before ACTION_CALL, which throws without CALL_PHONE; a denied permission stops
        // the service with no event to JavaScript.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "CALL_PHONE permission not granted.");
            stopSelf();
            return;
        }

        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + number));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
            Log.d(TAG, "DialNumber called for: " + number);

            // Fallback in case no state change arrives within the dial delay
            if (!paused.get()) {
                // Not posted while paused; resume posts it again while the call has not ended.
                handler.postDelayed(dialFallbackTask, dialDelayMs);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error dialing number: " + e.getMessage());
            // A failed dial ends the session as a timeout does, so JavaScript gets CallEnded.
            endCallAndStop();
        }
    }

    /**
     * Shared end path for both timeouts. It removes both tasks first, so no other ending runs
     * after this one.
     */
    private void endCallAndStop() {
        // Called when the call ends or we time out
        handler.removeCallbacks(dialFallbackTask);
        handler.removeCallbacks(ringingTimeoutTask);
        synchronized (lock) {
            dialing = false;
        }
        Log.d(TAG, "endCallAndStop() called.");

        // Emit event to JavaScript
        sendCallEndedEvent();

        stopSelf();
    }

    private void pauseDialing() {
        paused.set(true);
        // Removing both tasks keeps a paused session alive for as long as the call lasts.
        handler.removeCallbacks(dialFallbackTask);
        handler.removeCallbacks(ringingTimeoutTask);
        Log.d(TAG, "Auto Dialer Paused");
    }

    /**
     * A call that ended while paused left the service running, its end already reported. If the
     * line is idle now, the service stops; if the call has not ended yet, the dial fallback that
     * the pause removed is posted again.
     */
    private void resumeDialing() {
        paused.set(false);
        int currentState = (telephonyManager != null) ? telephonyManager.getCallState() : TelephonyManager.CALL_STATE_IDLE;
        Log.d(TAG, "Auto Dialer Resumed, current call state: " + currentState);

        if (currentState == TelephonyManager.CALL_STATE_IDLE) {
            if (dialing) {
                handler.postDelayed(dialFallbackTask, dialDelayMs);
            } else {
                stopSelf();
            }
        }
    }

    /**
     * The event is dropped and only logged when React is not running; nothing queues it for later.
     */
    private void sendCallEndedEvent() {
        if (AutoDialerModule.reactAppContext != null &&
            AutoDialerModule.reactAppContext.hasActiveCatalystInstance()) {
            // Emit event to JavaScript
            Log.d(TAG, "Sending CallEnded event to React for number: " + phoneNumber);

            // Access getJSModule directly on reactAppContext
            AutoDialerModule.reactAppContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("CallEnded", "Call ended for number: " + phoneNumber);
        } else {
            Log.e(TAG, "ReactApplicationContext is not available.");
        }
    }

    private void registerPhoneStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            Log.e(TAG, "TelephonyManager is null.");
            return;
        }

        // Any state change cancels both timeouts; only RINGING arms a new one.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.d(TAG, "Call state changed from " + lastCallState + " to " + state
                        + "; isPaused=" + paused.get());
                // remove fallback if we got any state change
                handler.removeCallbacks(dialFallbackTask);
                // Cleared before the branch so a repeated RINGING restarts the 30 s window instead
                // of adding a second timer.
                handler.removeCallbacks(ringingTimeoutTask);

                // RINGING is reported for incoming calls; an outgoing call goes from IDLE straight
                // to OFFHOOK, so this timeout does not start for it.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // If ringing but never picks up, time out at RINGING_TIMEOUT_MS
                    if (!paused.get()) {
                        handler.postDelayed(ringingTimeoutTask, RINGING_TIMEOUT_MS);
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // Call is connected
                    callConnected = true;
                } else if (state == TelephonyManager.CALL_STATE_IDLE && lastCallState != TelephonyManager.CALL_STATE_IDLE) {
                    // Call ended
                    Log.d(TAG, "Call ended detected.");
                    // The IDLE branch needs the previous state to be non-IDLE, so the first IDLE
                    // callback sent when the listener registers is ignored.
                    synchronized (lock) {
                        dialing = false;
                    }

                    // Emit event to JavaScript
                    sendCallEndedEvent();

                    // While paused the service keeps running after the call ends; resume stops it
                    // if the line is idle.
                    if (!paused.get()) {
                        stopSelf();
                    }
                }
                // Updated last, after the branch, so the IDLE check above compares against the
                // previous state.
                lastCallState = state;
            }
        };

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            // Without READ_PHONE_STATE no callbacks arrive, so only the dial fallback can end the
            // session.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            Log.e(TAG, "READ_PHONE_STATE permission not granted.");
        }
    }

    private void unregisterPhoneStateListener() {
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AutoDialerService onDestroy");
        // Unregistering stops callbacks from calling stopSelf or emitting events after the service
        // is destroyed.
        unregisterPhoneStateListener();
        if (handler != null) {
            // A null token removes every pending task, including either timeout.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
