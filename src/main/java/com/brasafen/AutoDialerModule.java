package com.brasafen;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * React Native bridge module that sends start, stop, pause and resume commands to
 * AutoDialerService as intents carrying action strings; the service must match these exact action
 * strings.
 */
public class AutoDialerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "AutoDialerModule";
    private final ReactApplicationContext reactContext;

    /**
     * Static copy of the context so code outside this module can reach it; it is overwritten each
     * time a new module instance is constructed.
     */
    public static ReactApplicationContext reactAppContext;

    public AutoDialerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        AutoDialerModule.reactAppContext = reactContext;
        // Registers for host lifecycle callbacks; the three handlers below do nothing.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "AutoDialerModule";
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }


    @ReactMethod
    public void startAutoDialer(String phoneNumber, String dialDelay, Promise promise) {
        try {
            // Rejects null, empty or whitespace-only numbers before any service is touched.
            if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                promise.reject("InvalidPhoneNumber", "Phone number is empty.");
                return;
            }

            Context ctx = getReactApplicationContext();
            Intent serviceIntent = new Intent(ctx, AutoDialerService.class);
            serviceIntent.setAction("com.brasafen.ACTION_START_AUTODIAL");
            serviceIntent.putExtra("phoneNumber", phoneNumber);
            // dialDelay is passed through as an unvalidated string, so the service must handle
            // null or non-numeric values.
            serviceIntent.putExtra("dialDelay", dialDelay);

            // Only the start command uses startForegroundService, since it may create the service;
            // the service must then call startForeground promptly.
            ctx.startForegroundService(serviceIntent);

            // Resolving means the intent was handed off, not that dialing began.
            promise.resolve("Auto-dialer service started for " + phoneNumber);
        } catch (Exception e) {
            Log.e(TAG, "startAutoDialer error:", e);
            promise.reject("AutoDialerError", e.getMessage());
        }
    }

    @ReactMethod
    public void stopAutoDialer(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            Intent stopIntent = new Intent(ctx, AutoDialerService.class);
            stopIntent.setAction("com.brasafen.ACTION_STOP_AUTODIAL");
            // Uses startService, not startForegroundService, so this command can fail if the
            // service is not already running and the app is in the background.
            ctx.startService(stopIntent);

            promise.resolve("Auto-dialer stop command sent.");
        } catch (Exception e) {
            Log.e(TAG, "stopAutoDialer error:", e);
            promise.reject("AutoDialerError", e.getMessage());
        }
    }

    @ReactMethod
    public void pauseService(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            Intent pauseIntent = new Intent(ctx, AutoDialerService.class);
            pauseIntent.setAction("com.brasafen.ACTION_PAUSE_AUTODIAL");
            ctx.startService(pauseIntent);

            promise.resolve("Auto-dialer pause command sent.");
        } catch (Exception e) {
            Log.e(TAG, "pauseService error:", e);
            promise.reject("AutoDialerError", e.getMessage());
        }
    }

    @ReactMethod
    public void resumeService(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            Intent resumeIntent = new Intent(ctx, AutoDialerService.class);
            resumeIntent.setAction("com.brasafen.ACTION_RESUME_AUTODIAL");
            ctx.startService(resumeIntent);

            promise.resolve("Auto-dialer resume command sent.");
        } catch (Exception e) {
            Log.e(TAG, "resumeService error:", e);
            promise.reject("AutoDialerError", e.getMessage());
        }
    }

}
