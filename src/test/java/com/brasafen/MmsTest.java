package com.brasafen;

import static com.brasafen.TestApplication.events;
import static com.brasafen.TestApplication.reactContext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import mmsc.StandInMmsc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

/** Jobs 8, 9, 10 and 16: MMS settings, sending one MMS and many, receiving one. */
@RunWith(RobolectricTestRunner.class)
public class MmsTest {

    /** Serves the picked image as a gallery would. */
    public static class ImageProvider extends ContentProvider {
        static byte[] image;

        @Override
        public ParcelFileDescriptor openFile(android.net.Uri uri, String mode) {
            try {
                File file = File.createTempFile("image", ".png");
                Files.write(file.toPath(), image);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public String getType(android.net.Uri uri) { return "image/png"; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String IMAGE = "content://com.brasafen.test.images/pic.png";

    private Application app;
    private MMSModule module;
    private StandInMmsc mmsc;
    private final List<Object[]> callbackResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        module = reactContext().getNativeModule(MMSModule.class);
        mmsc = new StandInMmsc();
        Robolectric.setupContentProvider(ImageProvider.class, "com.brasafen.test.images");
        ImageProvider.image = png(8);
    }

    @After
    public void tearDown() {
        mmsc.close();
        MMSModule.MMSForegroundService.setPaused(false);
    }

    private static byte[] png(int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void configure(String sender) {
        module.setAPNSettings("Test", "test.apn", mmsc.url(), "", "", "310", "260", "mms", "IPV4", "", "", sender,
                args -> callbackResults.add(args));
    }

    private ShadowConnectivityManager connectivity() {
        return shadowOf(app.getSystemService(ConnectivityManager.class));
    }

    /** Android grants the MMS network the app requested. */
    private void grantNetwork() {
        connectivity().getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MMSModule").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void settingsAndSenderAreStoredAndReadBack() {
        configure("+15550000000");
        module.getAPNSettings(args -> callbackResults.add(args));
        ReadableMap settings = (ReadableMap) callbackResults.get(1)[1];
        assertEquals(mmsc.url(), settings.getString("mmsc"));
        assertEquals("260", settings.getString("mnc"));
        assertEquals("+15550000000", settings.getString("senderNumber"));

        module.setSenderNumber(" +15551234567 ");
        module.setSenderNumber("  ");
        module.getSenderNumber(args -> callbackResults.add(args));
        assertEquals("+15551234567", callbackResults.get(2)[1]);

        app.getSharedPreferences("MMSSettings", Context.MODE_PRIVATE).edit().clear().commit();
        module.getSenderNumber(args -> callbackResults.add(args));
        assertEquals("Sender's phone number is not set.", callbackResults.get(3)[0]);
    }

    @Test
    public void apnSettingsAreDetectedFromTheBundledList() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("30272");
        module.initializeApnSettings();
        assertTrue(app.getSharedPreferences("MMSSettings", Context.MODE_PRIVATE).getAll().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        module.initializeApnSettings();
        assertTrue(app.getSharedPreferences("MMSSettings", Context.MODE_PRIVATE).getAll().isEmpty());

        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("30272");
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("302720");
        module.initializeApnSettings();
        android.content.SharedPreferences prefs = app.getSharedPreferences("MMSSettings", Context.MODE_PRIVATE);
        assertEquals("http://mms.gprs.rogers.com", prefs.getString("mmsc", ""));
        assertEquals("mmsproxy.rogers.com", prefs.getString("proxy", ""));
        assertEquals("302", prefs.getString("mcc", ""));
        assertEquals("720", prefs.getString("mnc", ""));
        assertEquals("ltemobile.apn", prefs.getString("apn", ""));
    }

    @Test
    public void oneMmsIsComposedPostedToTheMmscAndConfirmed() throws Exception {
        configure("+15551234567");
        module.sendMMS("+15557654321", "Hi", "Hello there", IMAGE);
        assertEquals(1, connectivity().getNetworkCallbacks().size());
        grantNetwork();
        await(() -> logged("MMS sent successfully.") && connectivity().getNetworkCallbacks().isEmpty());

        StandInMmsc.Message received = mmsc.received().get(0);
        assertEquals("+15551234567/TYPE=PLMN", received.from);
        assertEquals(List.of("+15557654321/TYPE=PLMN"), received.to);
        assertEquals("Hi", received.subject);
        assertEquals("Hello there", new String(received.partData.get(0), StandardCharsets.UTF_8));
        assertArrayEquals(ImageProvider.image, received.partData.get(1));
    }

    @Test
    public void anMmscErrorIsLoggedAsFailedAndTheNetworkReleased() throws Exception {
        configure("+15551234567");
        module.sendMMS("not a number", "Hi", "Hello there", null);
        grantNetwork();
        await(() -> logged("sendMMSMessage: MMS failed with status: MMS Send Failed with status: 0x81")
                && connectivity().getNetworkCallbacks().isEmpty());
        assertTrue(mmsc.received().isEmpty());
    }

    @Test
    public void aResponseThatBreaksOffStillReleasesTheNetwork() throws Exception {
        HttpServer breaksOff = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        breaksOff.createContext("/mms", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[]{(byte) 0x8C, (byte) 0x81});
            exchange.close();
        });
        breaksOff.start();
        try {
            module.setAPNSettings("Test", "test.apn", "http://127.0.0.1:" + breaksOff.getAddress().getPort() + "/mms",
                    "", "", "310", "260", "mms", "IPV4", "", "", "+15551234567", args -> callbackResults.add(args));
            module.sendMMS("+15557654321", "Hi", "Hello there", null);
            grantNetwork();
            await(() -> connectivity().getNetworkCallbacks().isEmpty());
            assertFalse(logged("MMS sent successfully."));
        } finally {
            breaksOff.stop(0);
        }
    }

    @Test
    public void incompleteRequestsRequestNoNetwork() {
        module.sendMMS("+15557654321", "Hi", "Hello there", null);
        configure("+15551234567");
        module.sendMMS(" ", "Hi", "Hello there", null);
        module.sendMMS("+15557654321", "Hi", " ", "");
        assertTrue(connectivity().getNetworkCallbacks().isEmpty());
    }

    @Test
    public void anImageOverOneMegabyteIsSentAsJpeg() throws Exception {
        ImageProvider.image = png(700);
        assertTrue(ImageProvider.image.length > 1024 * 1024);
        configure("+15551234567");
        module.sendMMS("+15557654321", "Hi", null, IMAGE);
        grantNetwork();
        await(() -> !mmsc.received().isEmpty());

        StandInMmsc.Message received = mmsc.received().get(0);
        assertEquals(List.of("0x1e"), received.partTypes);
        assertNotEquals(ImageProvider.image.length, received.partData.get(0).length);
        assertTrue(received.partData.get(0).length <= 1024 * 1024);
    }

    @Test
    public void manyRecipientsAreSentOneMmsEachWithTheDelay() throws Exception {
        configure("+15551234567");
        WritableArray recipients = Arguments.createArray();
        recipients.pushString("+15550000001");
        recipients.pushString("+15550000002");
        module.startMMSService(recipients, "Hi", "Hello", null, 1);
        ServiceController<MMSModule.MMSForegroundService> service = Robolectric.buildService(
                MMSModule.MMSForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("Preparing to send 2 MMS messages...", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));

        grantNetwork();
        await(() -> mmsc.received().size() == 1 && connectivity().getNetworkCallbacks().isEmpty());
        assertEquals("Sending MMS 1 of 2", notificationText(1));

        module.pauseMMSService();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(connectivity().getNetworkCallbacks().isEmpty());
        module.resumeMMSService();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        grantNetwork();
        await(() -> mmsc.received().size() == 2);
        assertEquals(List.of("+15550000002/TYPE=PLMN"), mmsc.received().get(1).to);
        assertEquals("Sending MMS 2 of 2", notificationText(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Completed sending 2 MMS messages.", notificationText(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSecondStartReplacesTheBatchAndAStopEndsIt() {
        configure("+15551234567");
        ServiceController<MMSModule.MMSForegroundService> service = null;
        for (String[] batch : new String[][]{{"+15550000001", "+15550000002"}, {"+15550000003", "+15550000004", "+15550000005"}}) {
            WritableArray recipients = Arguments.createArray();
            for (String recipient : batch) {
                recipients.pushString(recipient);
            }
            module.startMMSService(recipients, "Hi", "Hello", null, 1);
            Intent start = shadowOf(app).getNextStartedService();
            service = service != null ? service : Robolectric.buildService(MMSModule.MMSForegroundService.class, start).create();
            service.withIntent(start).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        service.destroy();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(List.of("+15550000001", "+15550000003", "+15550000004"), ShadowLog.getLogsForTag("MMSModule").stream()
                .filter(item -> item.msg.startsWith("Preparing to send MMS message to "))
                .map(item -> item.msg.substring("Preparing to send MMS message to ".length())).collect(Collectors.toList()));
    }

    private String notificationText(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id)
                .extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void anEmptyRecipientListStopsTheService() {
        module.startMMSService(Arguments.createArray(), "Hi", "Hello", null, 1);
        MMSModule.MMSForegroundService service = Robolectric.buildService(MMSModule.MMSForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** An m-retrieve-conf from +15551234567 with a subject and one text/plain part. */
    private static byte[] retrieveConf() {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] from = "+15551234567/TYPE=PLMN\0".getBytes(StandardCharsets.US_ASCII);
        byte[] text = "See you at noon".getBytes(StandardCharsets.US_ASCII);
        pdu.writeBytes(new byte[]{(byte) 0x8C, (byte) 0x84, (byte) 0x8D, (byte) 0x92,
                (byte) 0x85, 4, 0x65, 0x53, (byte) 0xF1, 0x00, (byte) 0x89, (byte) (from.length + 1), (byte) 0x80});
        pdu.writeBytes(from);
        pdu.writeBytes("\u0096Lunch\0".getBytes(StandardCharsets.ISO_8859_1));
        pdu.writeBytes(new byte[]{(byte) 0x84, (byte) 0xB3, 1, 1, (byte) text.length, (byte) 0x83});
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    /** An m-notification-ind as a carrier pushes it: no Date, the message waits at its Content-Location. */
    private static byte[] notificationInd() {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] from = "+15551234567/TYPE=PLMN\0".getBytes(StandardCharsets.US_ASCII);
        pdu.writeBytes("\u008C\u0082\u0098T42\0\u008D\u0092".getBytes(StandardCharsets.ISO_8859_1));
        pdu.writeBytes(new byte[]{(byte) 0x89, (byte) (from.length + 1), (byte) 0x80});
        pdu.writeBytes(from);
        // Subject, Message-Class personal, Message-Size 2048, Expiry relative 7 days
        pdu.writeBytes("\u0096Photo\0\u008A\u0080\u008E\u0002\u0008\u0000\u0088\u0005\u0081\u0003\u0009\u003A\u0080"
                .getBytes(StandardCharsets.ISO_8859_1));
        pdu.writeBytes("\u0083http://127.0.0.1/mms/T42\0".getBytes(StandardCharsets.ISO_8859_1));
        return pdu.toByteArray();
    }

    /** Android delivers the WAP push; the service runs with the intent the receiver sent. */
    private void push(Intent wapPush) {
        assertEquals(MmsBroadcastReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(
                new Intent(wapPush).setType("application/vnd.wap.mms-message"), 0).get(0).activityInfo.name);
        // Robolectric registers manifest receivers by their actions alone, so the broadcast goes
        // without the MIME type that the manifest's filter (checked above) asks for.
        app.sendBroadcast(wapPush);
        ShadowLooper.idleMainLooper();
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("com.brasafen.HANDLE_MMS", forwarded.getAction());
        Robolectric.buildService(MmsInterceptorService.class, forwarded).create().startCommand(0, 1);
    }

    @Test
    public void receivedMmsReachesJavaScript() {
        long before = System.currentTimeMillis();
        push(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).putExtra("data", notificationInd()));

        ReadableMap message = (ReadableMap) events("IncomingMessage").get(0);
        assertEquals("+15551234567", message.getString("contactName"));
        assertEquals("+15551234567", message.getString("contactId"));
        assertEquals("http://127.0.0.1/mms/T42", message.getString("text"));
        assertEquals("mms", message.getString("type"));
        assertTrue(message.getDouble("timestamp") >= before && message.getDouble("timestamp") <= System.currentTimeMillis());
        assertNotNull(message.getString("id"));
    }

    @Test
    public void aRetrievedMmsGivesItsTextPartAndDate() {
        push(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).putExtra("data", retrieveConf()));

        ReadableMap message = (ReadableMap) events("IncomingMessage").get(0);
        assertEquals("+15551234567", message.getString("contactId"));
        assertEquals("See you at noon", message.getString("text"));
        assertEquals("mms", message.getString("type"));
        assertEquals(1700000000000.0, message.getDouble("timestamp"), 0);
    }

    @Test
    public void pushesWithoutAPduAreDropped() {
        push(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).putExtra("data", new byte[]{1, 2, 3}));
        push(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).putExtra("pduType", 6));
        // An m-delivery-ind: a report on a sent message, not a message
        push(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).putExtra("data",
                "\u008C\u0086\u008D\u0092\u008BM1\0\u0097+15551234567/TYPE=PLMN\0\u0095\u0081".getBytes(StandardCharsets.ISO_8859_1)));
        assertTrue(events("IncomingMessage").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MmsInterceptorService").stream().anyMatch(i -> i.msg.equals("MMS PDU data is null")));
    }
}
