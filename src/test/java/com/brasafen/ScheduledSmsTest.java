/*
 * Covers scheduled SMS through SmsForegroundServiceModule2 and SmsService2: entries stored in
 * SharedPreferences, alarms, sending and rescheduling after boot. Scheduling writes a JSON entry
 * to the "scheduledMessages" preference and sets an RTC_WAKEUP alarm at the message time. Firing
 * the alarm or calling startService2 asks Android to start SmsService2. Robolectric only records
 * that start, so runStartedService builds the service and runs it. Results reach JS as events, and
 * lastMessage reads the message of the most recent event with a given name. The permission tests
 * flip the SEND_SMS grant and the SDK level in turn.
 */
package com.brasafen;

import static com.brasafen.TestApplication.events;
import static com.brasafen.TestApplication.reactContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;

import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: scheduled SMS, their alarms, sending and rescheduling after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSmsTest {

    /**
     * DATE and DATE_MS are the same instant: the ISO text with milliseconds, and its epoch
     * milliseconds.
     */
    private static final String DATE = "2030-01-02T03:04:05.000Z";
    private static final long DATE_MS = 1893553445000L;

    private Application app;
    private SmsForegroundServiceModule2 module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        module = reactContext().getNativeModule(SmsForegroundServiceModule2.class);
        // Clears the record of the last sent message so lastSent() reflects only this test's
        // sends.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        TestApplication.smsService();
    }

    private static ShadowSmsManager.TextMultipartParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private JSONArray stored() throws Exception {
        // Reads the stored entries straight from preferences; "[]" stands in when nothing has been
        // saved, so an empty store gives length 0.
        return new JSONArray(app.getSharedPreferences("ScheduledMessagesPrefs", Context.MODE_PRIVATE)
                .getString("scheduledMessages", "[]"));
    }

    private static String lastMessage(String event) {
        List<Object> payloads = events(event);
        // Takes the last payload sent under this event name, so earlier events from the same test
        // do not count.
        return ((ReadableMap) payloads.get(payloads.size() - 1)).getString("message");
    }

    /** Runs the SmsService2 start the app asked Android for. */
    private void runStartedService() {
        // Robolectric records started services without running them, so the test takes the
        // recorded intent and drives it by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.brasafen.START_FOREGROUND_2", intent.getAction());
        Robolectric.buildService(SmsForegroundServiceModule2.SmsService2.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void scheduledMessageIsStoredAndItsAlarmSendsIt() throws Exception {
        // 16 characters plus 200 makes 216, more than a single SMS can carry.
        String text = "Happy new year! " + "x".repeat(200);
        module.scheduleMessage("m1", "+15551234567", text, DATE);

        assertEquals("m1", stored().getJSONObject(0).getString("id"));
        assertEquals(DATE_MS, stored().getJSONObject(0).getLong("scheduledDate"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(DATE_MS, alarm.getTriggerAtMs());

        // Fires the alarm's PendingIntent; idling the looper delivers the broadcast that requests
        // the service start.
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        runStartedService();

        assertEquals("+15551234567", lastSent().getDestinationAddress());
        // Longer than one SMS, so it goes out in parts that together hold the whole text.
        assertEquals(2, lastSent().getParts().size());
        assertEquals(text, String.join("", lastSent().getParts()));
        // Once the message is sent, its entry is removed from the store.
        assertEquals(0, stored().length());
    }

    @Test
    public void updateAndCancelReplaceOrRemoveTheEntryAndItsAlarm() throws Exception {
        module.scheduleMessage("m1", "+15551234567", "Hi", DATE);
        module.updateScheduledMessage("m1", "+15557654321", "Hello", "2031-01-02T03:04:05.000Z");
        assertEquals("Message updated successfully.", lastMessage("SmsUpdateSuccess"));
        assertEquals("Hello", stored().getJSONObject(0).getString("message"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The update moves the alarm to 2031-01-02, one non-leap year later: 365 × 24 × 3600 ×
        // 1000 ms past DATE_MS. Only one alarm is left, because the old one was replaced.
        assertEquals(DATE_MS + 365L * 24 * 3600 * 1000, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        module.cancelScheduledMessage("m1");
        assertEquals("Message canceled successfully.", lastMessage("SmsCancelSuccess"));
        assertEquals(0, stored().length());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // A second cancel finds no entry and reports an error event rather than succeeding again.
        module.cancelScheduledMessage("m1");
        assertEquals("No message found with the given ID.", lastMessage("SmsCancelError"));
        module.updateScheduledMessage("m1", "+15557654321", "Hello", DATE);
        assertEquals("No message found with the given ID.", lastMessage("SmsUpdateError"));
    }

    @Test
    public void badDatesAndMissingPermissionStoreNothing() throws Exception {
        module.scheduleMessage("m1", "+15551234567", "Hi", "2020-01-02T03:04:05.000Z");
        assertEquals("Scheduled time is in the past.", lastMessage("SmsScheduleError"));
        // Same instant as DATE but without milliseconds; the module's parser rejects it, so it
        // expects the ".000" form.
        module.scheduleMessage("m1", "+15551234567", "Hi", "2030-01-02T03:04:05Z");
        assertEquals("Failed to parse scheduledDate.", lastMessage("SmsScheduleError"));
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        module.scheduleMessage("m1", "+15551234567", "Hi", DATE);
        assertEquals("SEND_SMS permission not granted.", lastMessage("SmsScheduleError"));

        // None of the three rejected calls stored an entry or set an alarm.
        assertEquals(0, stored().length());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void startService2SendsTheGivenMessageOrElseEveryStoredOneNow() throws Exception {
        module.scheduleMessage("m1", "+15550000001", "One", DATE);
        module.scheduleMessage("m2", "+15550000002", "Two", DATE);
        // Two recipients separated by a comma and a space; the second, +15550000004, is the last
        // one sent. A directly given message leaves the two stored entries untouched.
        module.startService2("+15550000003, +15550000004", "Now", 0);
        runStartedService();
        assertEquals("+15550000004", lastSent().getDestinationAddress());
        assertEquals(List.of("Now"), lastSent().getParts());
        assertEquals(2, stored().length());

        // With an empty number and message, the service sends every stored entry now; m2 is the
        // last sent, and the store is emptied.
        module.startService2("", "", 0);
        runStartedService();

        assertEquals("+15550000002", lastSent().getDestinationAddress());
        assertEquals(0, stored().length());
    }

    @Test
    public void afterARebootFutureMessagesAreScheduledAgain() throws Exception {
        // One entry is in the past, 1000 ms after the epoch; the other is at DATE_MS, in the
        // future.
        JSONArray messages = new JSONArray()
                .put(new org.json.JSONObject().put("id", "past").put("recipientNumber", "+1").put("message", "old").put("scheduledDate", 1000L))
                .put(new org.json.JSONObject().put("id", "future").put("recipientNumber", "+2").put("message", "new").put("scheduledDate", DATE_MS));
        app.getSharedPreferences("ScheduledMessagesPrefs", Context.MODE_PRIVATE).edit()
                .putString("scheduledMessages", messages.toString()).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        // Only the future entry gets an alarm, at its stored time.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(DATE_MS, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void exactAlarmPermissionComesFromAlarmManagerFromAndroid12() {
        // From Android 12 the answer is AlarmManager's, so turning the permission off resolves
        // false.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        List<Object> answers = new ArrayList<>();
        module.checkExactAlarmPermission(TestApplication.recording(answers));
        assertEquals(false, answers.get(0));

        // Android 11 has no such permission, nor the AlarmManager method that reads it.
        int sdk = Build.VERSION.SDK_INT;
        // Lowers SDK_INT to Android 11; the finally block puts the real value back so later tests
        // are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            module.checkExactAlarmPermission(TestApplication.recording(answers));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below Android 12 the module resolves true without asking AlarmManager.
        assertEquals(true, answers.get(1));
    }
}
