/*
 * Drives the incoming-SMS path end to end under Robolectric. A hand-built SMS-DELIVER PDU is
 * broadcast as SMS_RECEIVED, and the intent the receiver starts is replayed into
 * MessageInterceptorService. The tests then check the events queued for JavaScript and the
 * notification posted on the message channel. Keyword files written to the app's files directory
 * decide which extra events fire. The reply test fills in that notification's Reply input, sends
 * its pending intent, runs the SMS service that this starts and reads the shadow SmsManager to see
 * what was sent.
 */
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
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 14, receiving an SMS, and job 15, replying from its notification. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        reactContext();
        // The shadow SmsManager keeps the last multipart send, so clearing it here means the reply
        // test's final assertions can only see a send made in that test.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        TestApplication.smsService();
        // Clearing after the setup calls empties the started-service list, so the first
        // getNextStartedService in receive() returns the service the SMS receiver started rather
        // than one started during setup.
        shadowOf(app).clearStartedServices();
    }

    /**
     * A 3GPP SMS-DELIVER PDU as the network delivers it: no SMSC address, from +15551234567
     * (international), GSM 7-bit text, time stamp 2024-01-01 12:00:00 UTC.
     */
    private static byte[] deliverPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed header runs up to the user data. Its last byte is the character count, which
        // the byte cast keeps correct only for texts of at most 255 characters.
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7,
                0x00, 0x00, 0x42, 0x10, 0x10, 0x21, 0x00, 0x00, 0x00, (byte) text.length()});
        // Packs each character's low seven bits back to back, least significant first. For "Hi", H
        // (0x48) fills bits 0-6 and i (0x69) is shifted left 7, giving 0x34C8. One byte 0xC8 is
        // written, leaving 6 bits (0x34) pending.
        int bits = 0;
        int pending = 0;
        for (char c : text.toCharArray()) {
            pending |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(pending & 0xFF);
                pending >>>= 8;
                bits -= 8;
            }
        }
        // Flushes a partly filled last byte: with "Hi" this writes 0x34, giving two data bytes for
        // two characters.
        if (bits > 0) {
            pdu.write(pending);
        }
        return pdu.toByteArray();
    }

    /** Android delivers the SMS broadcast; the service runs with the intent the receiver sent. */
    private MessageInterceptorService receive(String text) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu(text)}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Runs the broadcast receiver, which hands the SMS on by starting a service instead of
        // handling it itself.
        ShadowLooper.idleMainLooper();
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("com.brasafen.HANDLE_SMS", forwarded.getAction());
        // Robolectric only records the start request, so the service is built with the forwarded
        // intent and startCommand is called to run it as Android would.
        return Robolectric.buildService(MessageInterceptorService.class, forwarded).create().startCommand(0, 1).get();
    }

    private Notification messageNotification() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Returns the first notification on the message channel, or null once it has been
            // cancelled.
            if ("SmsMessageChannel".equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }

    private static void write(String name, String content) throws Exception {
        // The files go in the app's files directory, which is where, as the tests below show,
        // message handling picks up keywords.json and contactListKeywords.json.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(),
                content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void incomingSmsReachesJavaScriptAndTheNotification() {
        receive("Please STOP sending");

        ReadableMap message = (ReadableMap) events("IncomingMessage").get(0);
        assertEquals("+15551234567", message.getString("contactId"));
        assertEquals("+15551234567", message.getString("contactName"));
        assertEquals("Please STOP sending", message.getString("text"));
        assertEquals("sms", message.getString("type"));
        // The PDU's time stamp comes back exactly, as epoch milliseconds in a double.
        assertEquals(1704110400000.0, message.getDouble("timestamp"), 0);
        assertNotNull(message.getString("id"));
        // The word STOP in the body raises a separate stop event that carries the sender.
        assertEquals("+15551234567", ((ReadableMap) events("StopMessageReceived").get(0)).getString("sender"));

        Notification notification = messageNotification();
        assertEquals("New Message from +15551234567", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Please STOP sending", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent exposes the intent wrapped in the content PendingIntent, which is what
        // tapping the notification would open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("OPEN_CONVERSATION", open.getAction());
        assertEquals("+15551234567", open.getStringExtra("contactId"));
        assertEquals("Reply", notification.actions[0].title.toString());
        assertEquals("key_text_reply", notification.actions[0].getRemoteInputs()[0].getResultKey());
    }

    @Test
    public void keywordFilesTriggerTheirEventsAndLongBodiesArePreviewed() throws Exception {
        write("keywords.json", "[\"promo\"]");
        write("contactListKeywords.json", "{\"list1\": {\"keywords\": [\"promo\"], \"triggerAutoReplies\": "
                + "[{\"triggerWord\": \"promo\", \"autoReply\": \"Thanks!\"}]}}");
        String body = "Promo codes STOPPED for this week, see you next month, bye now";
        receive(body);

        // Although the body contains STOPPED, no stop event is raised here.
        assertTrue(events("StopMessageReceived").isEmpty());
        assertEquals("promo", ((ReadableMap) events("KeywordMessageReceived").get(0)).getString("keyword"));
        // A list keyword match asks JavaScript to add the sender to that list. A matching trigger
        // word also raises an event with its auto-reply text and the sender.
        assertEquals("list1", ((ReadableMap) events("AddContactToList").get(0)).getString("listId"));
        ReadableMap autoReply = (ReadableMap) events("AutoReplyMessageReceived").get(0);
        assertEquals("Thanks!", autoReply.getString("autoReply"));
        assertEquals("+15551234567", autoReply.getString("sender"));
        // The body has 62 characters, more than 50, so the notification shows its first 50
        // characters followed by three dots.
        assertEquals(body.substring(0, 50) + "...",
                messageNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aMalformedKeywordFileDoesNotStopTheOtherChecks() throws Exception {
        // keywords.json lacks its closing bracket and cannot be parsed. The list file is still
        // read, and the incoming message is still emitted.
        write("keywords.json", "[\"promo\"");
        write("contactListKeywords.json", "{\"list1\": {\"keywords\": [\"promo\"]}}");
        receive("promo");

        assertTrue(events("KeywordMessageReceived").isEmpty());
        assertEquals(1, events("AddContactToList").size());
        assertEquals(1, events("IncomingMessage").size());
    }

    private void reply(Notification notification, String text) throws Exception {
        // The Reply action comes first. Its results go on a fresh fill-in intent under the result
        // key the notification declares, as the system does when the user types a reply.
        Notification.Action action = notification.actions[0];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("key_text_reply", text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        // Sends the action's PendingIntent with the fill-in intent merged in, then idles the main
        // looper so the receiving component runs.
        action.actionIntent.send(app, 0, typed);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void replyFromTheNotificationIsSentAndTheNotificationCancelled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        receive("Where are you?");
        // Forgets the service started by receive(), so the next lookup sees only what the reply
        // starts.
        shadowOf(app).clearStartedServices();
        Notification notification = messageNotification();

        // A blank reply starts no send and leaves the notification in place.
        reply(notification, "   ");
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(messageNotification());

        reply(notification, "On my way");
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals("com.brasafen.START_FOREGROUND_3", send.getAction());
        // Replays the start intent into the SMS service. Its send reaches the shadow SmsManager as
        // one multipart message with a single part.
        Robolectric.buildService(SmsForegroundServiceModule3.SmsService3.class, send).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("+15551234567", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(List.of("On my way"), shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());

        ReadableMap outgoing = (ReadableMap) events("OutgoingMessage").get(0);
        assertEquals("+15551234567", outgoing.getString("contactId"));
        assertEquals("On my way", outgoing.getString("text"));
        assertEquals("sms", outgoing.getString("type"));
        // Once the reply has been sent, the message notification is cancelled.
        assertNull(messageNotification());
    }
}
