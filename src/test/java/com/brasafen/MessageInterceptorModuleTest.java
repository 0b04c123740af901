/*
 * Tests how MessageInterceptorModule relays events to JavaScript and reads SMS history. SmsStore
 * stands in for the phone's SMS content provider under the sms authority. Its static mode chooses
 * between rows, a null cursor and a SecurityException, and it records the sort order the module
 * asked for. Event assertions come after idling the main looper, because the module posts its
 * emits there.
 */
package com.brasafen;

import static com.brasafen.TestApplication.events;
import static com.brasafen.TestApplication.reactContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 11: events relayed to JavaScript, and the SMS history read from the phone's SMS store. */
@RunWith(RobolectricTestRunner.class)
public class MessageInterceptorModuleTest {

    /** The phone's SMS store: rows newest first, or a null cursor, or a failing query. */
    public static class SmsStore extends ContentProvider {
        /**
         * The mode is static so a test can set it before the module queries. It also carries over
         * between tests in the same JVM, so each test that relies on it sets it.
         */
        static String mode = "rows";
        static String sortOrder;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The sort order is recorded before the mode checks, so null and failing queries
            // capture it too.
            SmsStore.sortOrder = sortOrder;
            if (mode.equals("null")) {
                return null;
            }
            if (mode.equals("fail")) {
                throw new SecurityException("READ_SMS denied");
            }
            // Values line up with the projection the module passes: the test reads the second as
            // contactId, the third as text and the last as the type that decides isSent.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The provider does not sort; rows come already newest first (date 2000 before 1000),
            // and the sort clause the module requests is checked separately.
            cursor.addRow(new Object[]{"2", "+15557654321", "Sent one", 2000L, "2"});
            cursor.addRow(new Object[]{"1", "+15551234567", "Got one", 1000L, "1"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static MessageInterceptorModule module() {
        return reactContext().getNativeModule(MessageInterceptorModule.class);
    }

    @Test
    public void eventsReachJavaScriptOnTheMainThreadAndARepeatWithin500msIsDropped() {
        MessageInterceptorModule module = module();
        List<?> emitted = reactContext().getEmittedEvents();
        WritableMap fromJavaScript = Arguments.createMap();
        fromJavaScript.putString("sender", "+15551234567");
        ReadableMap params = fromJavaScript;
        module.sendEvent("Custom", params);
        // sendEvent posts to the main thread, so nothing is emitted until the looper is idled.
        assertTrue(emitted.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(params, events("Custom").get(0));
        // The emitted map equals the argument but is a separate copy.
        assertNotSame(params, events("Custom").get(0));

        WritableMap message = Arguments.createMap();
        message.putString("id", "m1");
        module.emitMessageSent(message);
        // A second emit with the same id within 500 ms is dropped. m2 differs and passes, so the
        // result is m1 then m2.
        module.emitMessageSent(message);
        WritableMap next = Arguments.createMap();
        next.putString("id", "m2");
        module.emitMessageSent(next);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("m1", "m2"), events("MessageSent").stream()
                .map(sent -> ((ReadableMap) sent).getString("id")).collect(Collectors.toList()));
    }

    @Test
    public void messageSentCopiesThePresentKeysAndAttachmentTypeAndUri() {
        WritableMap message = Arguments.createMap();
        message.putString("id", "m1");
        message.putString("text", "Hi");
        message.putDouble("timestamp", 1700000000000.0);
        message.putBoolean("isSent", true);
        WritableMap attachment = Arguments.createMap();
        attachment.putString("type", "image/png");
        attachment.putString("uri", "content://media/1");
        // size is not among the attachment keys that are copied.
        attachment.putString("size", "12");
        WritableArray attachments = Arguments.createArray();
        attachments.pushMap(attachment);
        message.putArray("attachments", attachments);

        module().emitMessageSent(message);
        ShadowLooper.idleMainLooper();

        ReadableMap sent = (ReadableMap) events("MessageSent").get(0);
        assertEquals("Hi", sent.getString("text"));
        assertTrue(sent.getBoolean("isSent"));
        // Keys missing from the input are not added to the emitted map.
        assertFalse(sent.hasKey("contactId"));
        ReadableMap copied = sent.getArray("attachments").getMap(0);
        assertEquals("content://media/1", copied.getString("uri"));
        assertEquals("image/png", copied.getString("type"));
        assertFalse(copied.hasKey("size"));
    }

    @Test
    public void historyComesBackNewestFirstWithSentFlag() {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        // The mode is reset because the other test can leave it at fail.
        SmsStore.mode = "rows";
        List<Object> result = new ArrayList<>();
        module().fetchHistoricalMessages(args -> result.add(args[0]), args -> result.add("error: " + args[0]));

        // The module asks the store for newest first.
        assertEquals("date DESC", SmsStore.sortOrder);
        ReadableArray messages = (ReadableArray) result.get(0);
        assertEquals(2, messages.size());
        assertEquals("+15557654321", messages.getMap(0).getString("contactId"));
        // The row with type "2" maps to isSent true, and the type "1" row to false.
        assertTrue(messages.getMap(0).getBoolean("isSent"));
        assertFalse(messages.getMap(1).getBoolean("isSent"));
        assertEquals("Got one", messages.getMap(1).getString("text"));
    }

    @Test
    public void nullCursorOrFailingQueryReachesTheErrorCallback() {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        List<Object> errors = new ArrayList<>();
        SmsStore.mode = "null";
        module().fetchHistoricalMessages(args -> errors.add("success"), args -> errors.add(args[0]));
        SmsStore.mode = "fail";
        module().fetchHistoricalMessages(args -> errors.add("success"), args -> errors.add(args[0]));

        // A null cursor and a thrown exception both reach the error callback, each with its own
        // prefix; the second carries the exception's message.
        assertEquals("Failed to query SMS: Cursor is null", errors.get(0));
        assertEquals("Error fetching historical messages: READ_SMS denied", errors.get(1));
    }
}
