package com.brasafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the app starts as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchCreatesReactContextAndStartsForegroundServices() {
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        ReactContext context = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        for (Class<?> module : new Class<?>[]{SmsForegroundServiceModule.class, SmsForegroundServiceModule2.class,
                MMSModule.class, MmsReceiverModule.class, AutoDialerModule.class, ContactPickerModule.class,
                EmailPickerModule.class, MessageInterceptorModule.class, KeyboardVisibilityModule.class}) {
            assertNotNull(module.getSimpleName(), context.getNativeModule(module.asSubclass(com.facebook.react.bridge.NativeModule.class)));
        }

        assertForeground(shadowOf(app).getNextStartedService(), MessageInterceptorService.class,
                "com.brasafen.START_SMS_SERVICE", "SMS Service");
        assertForeground(shadowOf(app).getNextStartedService(), MmsInterceptorService.class,
                "com.brasafen.START_MMS_SERVICE", "MMS Service");
    }

    private static void assertForeground(Intent started, Class<? extends Service> serviceClass, String action, String title) {
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        Service service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
