package com.brasafen;

import static com.brasafen.TestApplication.events;
import static com.brasafen.TestApplication.reactContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.SmsManager;

import com.facebook.react.bridge.ReadableMap;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: bulk SMS through SmsForegroundServiceModule and SmsService. */
@RunWith(RobolectricTestRunner.class)
public class BulkSmsTest {

    private Application app;
    private SmsForegroundServiceModule module;
    private ServiceController<SmsForegroundServiceModule.SmsService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        module = reactContext().getNativeModule(SmsForegroundServiceModule.class);
        shadowOf(app).clearStartedServices();
        sms().clearLastSentMultipartTextMessageParams();
        TestApplication.smsService();
    }

    /** Hands the intent the module sent to the service, as Android would. */
    private void deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(SmsForegroundServiceModule.SmsService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private static String lastProgress() {
        return ((ReadableMap) events("SmsForegroundServiceModuleProgress").get(events("SmsForegroundServiceModuleProgress").size() - 1)).getString("message");
    }

    @Test
    public void sendsEachNumberInE164WithTheDelayThenCompletes() {
        String text = "hi " + "x".repeat(200);
        module.startService("(555) 123-4567, +44 20 7946 0958", text, 2);
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(SmsForegroundServiceModule.SmsService.ACTION_START_FOREGROUND, start.getAction());
        deliver();

        assertEquals("+15551234567", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Longer than one SMS, so it goes out in parts that together hold the whole text.
        assertEquals(2, sms().getLastSentMultipartTextMessageParams().getParts().size());
        assertEquals(text, String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
        assertEquals("Sending message 1 of 2", lastProgress());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("+15551234567", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("+442079460958", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Sending message 2 of 2", lastProgress());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, events("SmsForegroundServiceModuleCompleted").size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The completion notice outlives the service that posted it.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        assertEquals("Message Sending Complete", done.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pauseHoldsTheQueueUntilResumeAndStopStops() {
        module.startService("+15550000001,+15550000002,+15550000003", "hi", 1);
        deliver();
        module.pauseService();
        deliver();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("+15550000001", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());

        module.resumeService();
        deliver();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("+15550000002", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());

        module.pauseService();
        deliver();
        module.stopService();
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("+15550000002", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(events("SmsForegroundServiceModuleCompleted").isEmpty());

        // A run stopped while paused leaves nothing behind: the next start sends at once.
        service = null;
        module.startService("abc", "again", 0);
        deliver();
        assertEquals("abc", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        ShadowLooper.idleMainLooper();
        service.destroy();
    }

    @Test
    public void withoutPermissionOrNumbersNothingIsSentAndTheServiceStops() {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        module.startService("+15550000001", "hi", 0);
        deliver();
        assertNull(sms().getLastSentMultipartTextMessageParams());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(events("SmsForegroundServiceModuleCompleted").isEmpty());

        service = null;
        module.startService("", "hi", 0);
        deliver();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void aStickyRestartBeforeAnyModuleExistsStopsQuietly() {
        ReflectionHelpers.setStaticField(SmsForegroundServiceModule.class, "reactContextStatic", null);
        ServiceController<SmsForegroundServiceModule.SmsService> restarted =
                Robolectric.buildService(SmsForegroundServiceModule.SmsService.class, null).create().startCommand(0, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        restarted.destroy();
    }
}
