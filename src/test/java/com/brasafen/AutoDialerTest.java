package com.brasafen;

import static com.brasafen.TestApplication.events;
import static com.brasafen.TestApplication.reactContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Job 4: the auto-dialer places a call, follows its state and reports its end. */
@RunWith(RobolectricTestRunner.class)
public class AutoDialerTest {

    private Application app;
    private AutoDialerModule module;
    private ServiceController<AutoDialerService> service;
    private final List<Object> answers = new ArrayList<>();
    private final Promise promise = TestApplication.recording(answers);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        module = reactContext().getNativeModule(AutoDialerModule.class);
    }

    private ShadowTelephonyManager telephony() {
        return shadowOf(app.getSystemService(TelephonyManager.class));
    }

    /** Hands the intent the module sent to the service, as Android would. */
    private void deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(AutoDialerService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private void dial(String delay) {
        module.startAutoDialer("+15551234567", delay, promise);
        deliver();
    }

    private boolean stopped() {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    @Test
    public void placesTheCallAndReportsItsEnd() {
        dial("5");
        assertEquals("Auto-dialer service started for +15551234567", answers.get(0));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15551234567", call.getDataString());

        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse(stopped());
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(List.of("Call ended for number: +15551234567"), events("CallEnded"));
        assertTrue(stopped());
    }

    @Test
    public void withoutStateChangeTheFallbackEndsItAfterTheDelay() {
        dial("5");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(events("CallEnded").isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, events("CallEnded").size());
        assertTrue(stopped());
    }

    @Test
    public void anUnreadableDelayKeepsTenSecondsAndRingingTimesOutAfterThirty() {
        dial("abc");
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(events("CallEnded").isEmpty());
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(events("CallEnded").isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, events("CallEnded").size());
        assertTrue(stopped());
    }

    @Test
    public void whilePausedNoTimeoutEndsItAndResumeOnAnIdleLineStopsIt() {
        dial("5");
        module.pauseService(promise);
        deliver();
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(events("CallEnded").isEmpty());

        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(stopped());
        assertEquals(1, events("CallEnded").size());
        module.resumeService(promise);
        deliver();
        assertEquals(1, events("CallEnded").size());
        assertTrue(stopped());
    }

    @Test
    public void resumedBeforeTheCallBeginsTheFallbackStillEndsIt() {
        dial("5");
        module.pauseService(promise);
        deliver();
        module.resumeService(promise);
        deliver();
        assertTrue(events("CallEnded").isEmpty());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, events("CallEnded").size());
        assertTrue(stopped());
    }

    @Test
    public void aBlankNumberIsRejectedAndNoPermissionPlacesNoCall() {
        module.startAutoDialer(" ", "5", promise);
        assertEquals("InvalidPhoneNumber", answers.get(0));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        dial("5");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(stopped());
    }
}
