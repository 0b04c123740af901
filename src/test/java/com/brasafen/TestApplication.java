package com.brasafen;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainApplication as Robolectric hosts it: Android fills in the native-library folder that
 * SoLoader reads, Robolectric leaves it null, so it is given here before the app starts.
 */
public class TestApplication extends MainApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getFilesDir(), "lib").getPath();
        super.onCreate();
    }

    /**
     * Gives SmsManager the phone's SMS service, which Robolectric lacks: dividing a message into
     * SMS parts asks it for the subscription.
     */
    static void smsService() {
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", ReflectionHelpers.createNullProxy(ISms.class));
    }

    /** Runs the main looper, so the React context the app started creating exists, and returns it. */
    static ReactContext reactContext() {
        ShadowLooper.idleMainLooper();
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** The payloads of the events of that name that reached JavaScript, oldest first. */
    static List<Object> events(String name) {
        return reactContext().getEmittedEvents().stream().filter(e -> e.getKey().equals(name))
                .map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /** A promise as JavaScript holds it: each value it resolves with, or each code it rejects with. */
    static Promise recording(List<Object> answers) {
        return new Promise() {
            @Override public void resolve(Object value) { answers.add(value); }
            @Override public void reject(String code, String message) { answers.add(code); }
            @Override public void reject(String code, Throwable throwable) { answers.add(code); }
        };
    }
}
