package com.brasafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start. Robolectric is its Android: it creates MainApplication, launches MainActivity
 * (create, start, resume), runs the services the app starts, and this prints what the app did.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().start().resume().get();
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        ReactContext context = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();

        System.out.println("React modules registered:");
        for (NativeModule module : context.getNativeModules()) {
            System.out.println("  " + module.getName());
        }
        System.out.println("Services started:");
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("  " + serviceClass.getSimpleName() + " (" + intent.getAction() + "), in the foreground: "
                    + (notification == null ? "no" : notification.extras.getString(Notification.EXTRA_TITLE)));
        }
        System.out.println("Toasts:");
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("  " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        System.out.println("Activities asked for:");
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            System.out.println("  " + started.intent.getAction() + " (request code " + started.requestCode + ")");
        }
        System.out.println("Events emitted to JavaScript: " + context.getEmittedEvents());
    }
}
