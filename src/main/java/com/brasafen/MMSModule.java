package com.brasafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * React Native module that stores MMS network settings in SharedPreferences, builds MMS messages
 * and posts them to the MMSC over a cellular network that has the MMS capability. Batch sending
 * runs in the nested foreground service, which calls sendMMS once per recipient.
 */
public class MMSModule extends ReactContextBaseJavaModule {

    private static final String TAG = "MMSModule";
    /**
     * Every constructor call overwrites this static field, so getStaticContext returns the context
     * of the most recently built module. The foreground service depends on it being set before it
     * runs.
     */
    private static ReactApplicationContext reactContextStatic;
    private ApnUtils apnUtils;

    // SharedPreferences Keys
    private static final String PREFS_NAME = "MMSSettings";
    private static final String KEY_APN_NAME = "apnName";
    private static final String KEY_APN = "apn";
    private static final String KEY_MMSC = "mmsc";
    private static final String KEY_PROXY = "proxy";
    private static final String KEY_PORT = "port";
    private static final String KEY_MCC = "mcc";
    private static final String KEY_MNC = "mnc";
    private static final String KEY_APN_TYPE = "apnType";
    private static final String KEY_APN_PROTOCOL = "apnProtocol";
    private static final String KEY_MVNO_TYPE = "mvnoType";
    private static final String KEY_MVNO_MATCH_DATA = "mvnoMatchData";
    private static final String KEY_SENDER_NUMBER = "senderNumber"; // User's phone number

    /**
     * Storing the context statically lets the nested service, which has no React context of its
     * own, build new module instances later.
     */
    public MMSModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContextStatic = reactContext;
        apnUtils = new ApnUtils(reactContext);
        Log.d(TAG, "ApnUtils instance created within MMSModule.");
    }

    @Override
    public String getName() {
        // The JavaScript side looks the module up by this name, so changing TAG also changes the
        // name the JavaScript code must use.
        return TAG;
    }

    /**
     * Initializes APN settings by retrieving them using ApnUtils.
     * This is exposed to React Native for manual invocation if needed.
     */
    @ReactMethod
    public void initializeApnSettings() {
        Log.d(TAG, "initializeApnSettings() called.");
        // Exceptions are logged and swallowed here. Callers such as sendMMS cannot tell whether
        // this succeeded, so they must read the stored settings again to find out.
        try {
            apnUtils.initializeApnSettings();
            Log.d(TAG, "APN Settings initialized via ApnUtils.");
        } catch (Exception e) {
            Log.e(TAG, "initializeApnSettings: Exception", e);
        }
    }

    /**
     * Retrieves the APN settings stored in SharedPreferences.
     *
     * @param callback A React Native callback to return the APN settings or an error.
     */
    @ReactMethod
    public void getAPNSettings(Callback callback) {
        // Keys that are missing come back as empty strings, never null. The callback follows the
        // error-first convention: the first argument is the error message, or null when the call
        // succeeds.
        try {
            SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String apnName = sharedPref.getString(KEY_APN_NAME, "");
            String apn = sharedPref.getString(KEY_APN, "");
            String mmsc = sharedPref.getString(KEY_MMSC, "");
            String proxy = sharedPref.getString(KEY_PROXY, "");
            String port = sharedPref.getString(KEY_PORT, "");
            String mcc = sharedPref.getString(KEY_MCC, "");
            String mnc = sharedPref.getString(KEY_MNC, "");
            String apnType = sharedPref.getString(KEY_APN_TYPE, "");
            String apnProtocol = sharedPref.getString(KEY_APN_PROTOCOL, "");
            String mvnoType = sharedPref.getString(KEY_MVNO_TYPE, "");
            String mvnoMatchData = sharedPref.getString(KEY_MVNO_MATCH_DATA, "");
            String senderNumber = sharedPref.getString(KEY_SENDER_NUMBER, "");

            Log.d(TAG, "Retrieved APN Settings - "
                    + "APN Name: " + apnName + ", "
                    + "APN: " + apn + ", "
                    + "MMSC: " + mmsc + ", "
                    + "Proxy: " + proxy + ", "
                    + "Port: " + port + ", "
                    + "MCC: " + mcc + ", "
                    + "MNC: " + mnc + ", "
                    + "APN Type: " + apnType + ", "
                    + "APN Protocol: " + apnProtocol + ", "
                    + "MVNO Type: " + mvnoType + ", "
                    + "MVNO Match Data: " + mvnoMatchData + ", "
                    + "Sender Number: " + senderNumber);

            // Create a WritableMap to return the settings
            WritableMap settings = Arguments.createMap();
            settings.putString(KEY_APN_NAME, apnName);
            settings.putString(KEY_APN, apn);
            settings.putString(KEY_MMSC, mmsc);
            settings.putString(KEY_PROXY, proxy);
            settings.putString(KEY_PORT, port);
            settings.putString(KEY_MCC, mcc);
            settings.putString(KEY_MNC, mnc);
            settings.putString(KEY_APN_TYPE, apnType);
            settings.putString(KEY_APN_PROTOCOL, apnProtocol);
            settings.putString(KEY_MVNO_TYPE, mvnoType);
            settings.putString(KEY_MVNO_MATCH_DATA, mvnoMatchData);
            settings.putString(KEY_SENDER_NUMBER, senderNumber);

            // The map keys are the same strings as the SharedPreferences keys, so renaming a KEY_
            // constant also changes the field names the JavaScript side sees.
            callback.invoke(null, settings);

        } catch (Exception e) {
            Log.e(TAG, "getAPNSettings: Exception", e);
            callback.invoke(e.getMessage(), null);
        }
    }

    /**
     * Sends an MMS message to a single recipient.
     *
     * @param recipient   The recipient's phone number.
     * @param subject     The MMS subject line.
     * @param messageBody The MMS message body.
     * @param fileUri     The URI of the attachment.
     */
    @ReactMethod
    public void sendMMS(String recipient, String subject, String messageBody, String fileUri) {
        // The method returns nothing and takes no callback. Every validation failure and exception
        // is only logged, so the caller gets no result.
        try {
            Log.d(TAG, "sendMMS called with recipient: " + recipient + ", subject: " + subject + ", body: " + messageBody + ", fileUri: " + fileUri);

            SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // The sender number is checked before anything else. Without it, no APN lookup or
            // network request is attempted.
            String senderPhoneNumber = sharedPref.getString(KEY_SENDER_NUMBER, "");

            if (senderPhoneNumber == null || senderPhoneNumber.trim().isEmpty()) {
                Log.e(TAG, "sendMMS: Sender's phone number is not set.");
                return;
            }

            if (recipient == null || recipient.trim().isEmpty()) {
                Log.e(TAG, "sendMMS: Recipient's phone number must be provided.");
                return;
            }

            // The message may have a body, an attachment, or both. Only when both are blank (null,
            // empty or whitespace) is it rejected.
            if ((messageBody == null || messageBody.trim().isEmpty()) && (fileUri == null || fileUri.trim().isEmpty())) {
                Log.e(TAG, "sendMMS: Message body or attachment must be provided.");
                return;
            }

            // Check if MMSC and APN settings are available
            String apnName = sharedPref.getString(KEY_APN_NAME, "");
            String apn = sharedPref.getString(KEY_APN, "");
            String mmsc = sharedPref.getString(KEY_MMSC, "");
            String proxy = sharedPref.getString(KEY_PROXY, "");
            String port = sharedPref.getString(KEY_PORT, "");
            String mcc = sharedPref.getString(KEY_MCC, "");
            String mnc = sharedPref.getString(KEY_MNC, "");
            String apnType = sharedPref.getString(KEY_APN_TYPE, "");
            String apnProtocol = sharedPref.getString(KEY_APN_PROTOCOL, "");
            String mvnoType = sharedPref.getString(KEY_MVNO_TYPE, "");
            String mvnoMatchData = sharedPref.getString(KEY_MVNO_MATCH_DATA, "");

            // Proxy, port and the MVNO fields may be empty. Only these seven fields must be
            // non-empty before sending.
            boolean missingSettings = apnName.isEmpty() || apn.isEmpty() || mmsc.isEmpty() || mcc.isEmpty() ||
                    mnc.isEmpty() || apnType.isEmpty() || apnProtocol.isEmpty();

            if (missingSettings) {

                Log.e(TAG, "sendMMS: Incomplete APN settings. Initializing APN settings.");
                // Attempt to initialize APN settings
                try {
                    // initializeApnSettings catches its own exceptions, so this catch block is not
                    // reached in practice. Whether initialization worked is judged only by reading
                    // the preferences again below.
                    initializeApnSettings();
                    Log.d(TAG, "APN Settings initialized successfully.");
                } catch (Exception e) {
                    Log.e(TAG, "sendMMS: Failed to initialize APN settings.", e);
                    return;
                }
                // Every value is read again because ApnUtils may have written new values to the
                // same preferences file.
                apnName = sharedPref.getString(KEY_APN_NAME, "");
                apn = sharedPref.getString(KEY_APN, "");
                mmsc = sharedPref.getString(KEY_MMSC, "");
                proxy = sharedPref.getString(KEY_PROXY, "");
                port = sharedPref.getString(KEY_PORT, "");
                mcc = sharedPref.getString(KEY_MCC, "");
                mnc = sharedPref.getString(KEY_MNC, "");
                apnType = sharedPref.getString(KEY_APN_TYPE, "");
                apnProtocol = sharedPref.getString(KEY_APN_PROTOCOL, "");
                mvnoType = sharedPref.getString(KEY_MVNO_TYPE, "");
                mvnoMatchData = sharedPref.getString(KEY_MVNO_MATCH_DATA, "");

                boolean stillIncomplete = apnName.isEmpty() || apn.isEmpty() || mmsc.isEmpty() || mcc.isEmpty() ||
                        mnc.isEmpty() || apnType.isEmpty() || apnProtocol.isEmpty();

                if (stillIncomplete) {
                    Log.e(TAG, "sendMMS: APN settings are still incomplete after initialization.");
                    return;
                }
            }

            // Proceed to compose and send MMS
            proceedToSendMMS(recipient, subject, messageBody, fileUri, senderPhoneNumber, mmsc, proxy, port);
        } catch (Exception e) {
            Log.e(TAG, "sendMMS: Exception", e);
        }
    }

    /**
     * Retrieves the sender's phone number from SharedPreferences and returns it to React Native.
     *
     * @param callback A React Native callback to return the sender's phone number or an error.
     */
    @ReactMethod
    public void getSenderNumber(Callback callback) {
        try {
            SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String senderPhoneNumber = sharedPref.getString(KEY_SENDER_NUMBER, "");

            Log.d(TAG, "Retrieved Sender Number: " + senderPhoneNumber);

            // An empty stored value is reported to the caller as an error rather than returned as
            // an empty number.
            if (senderPhoneNumber.isEmpty()) {
                Log.e(TAG, "getSenderNumber: Sender's phone number is not set.");
                callback.invoke("Sender's phone number is not set.", null);
                return;
            }

            // Return the sender's phone number
            callback.invoke(null, senderPhoneNumber);
            Log.d(TAG, "Sender's phone number retrieved successfully.");
        } catch (Exception e) {
            Log.e(TAG, "getSenderNumber: Exception", e);
            callback.invoke(e.getMessage(), null);
        }
    }

    /**
     * Sets the APN settings from React Native by storing them in SharedPreferences.
     *
     * @param apnName        APN Name.
     * @param apn            APN URL.
     * @param mmsc           MMSC URL.
     * @param proxy          Proxy server.
     * @param port           Proxy port.
     * @param mcc            Mobile Country Code.
     * @param mnc            Mobile Network Code.
     * @param apnType        APN Type.
     * @param apnProtocol    APN Protocol.
     * @param mvnoType       MVNO Type.
     * @param mvnoMatchData  MVNO Match Data.
     * @param senderNumber   User's phone number.
     * @param callback       A React Native callback to return success or an error message.
     */
    @ReactMethod
    public void setAPNSettings(String apnName, String apn, String mmsc, String proxy, String port,
                               String mcc, String mnc, String apnType, String apnProtocol,
                               String mvnoType, String mvnoMatchData, String senderNumber, Callback callback) {
        // Each argument is stored as given, and null or empty values are not rejected. A later
        // sendMMS may then treat the settings as incomplete and try to initialize them.
        try {

            Log.d(TAG, "setAPNSettings called with: " +
                    "APN Name=" + apnName + ", " +
                    "APN=" + apn + ", " +
                    "MMSC=" + mmsc + ", " +
                    "Proxy=" + proxy + ", " +
                    "Port=" + port + ", " +
                    "MCC=" + mcc + ", " +
                    "MNC=" + mnc + ", " +
                    "APN Type=" + apnType + ", " +
                    "APN Protocol=" + apnProtocol + ", " +
                    "MVNO Type=" + mvnoType + ", " +
                    "MVNO Match Data=" + mvnoMatchData + ", " +
                    "Sender Number=" + senderNumber);

            SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(KEY_APN_NAME, apnName);
            editor.putString(KEY_APN, apn);
            editor.putString(KEY_MMSC, mmsc);
            editor.putString(KEY_PROXY, proxy);
            editor.putString(KEY_PORT, port);
            editor.putString(KEY_MCC, mcc);
            editor.putString(KEY_MNC, mnc);
            editor.putString(KEY_APN_TYPE, apnType);
            editor.putString(KEY_APN_PROTOCOL, apnProtocol);
            editor.putString(KEY_MVNO_TYPE, mvnoType);
            editor.putString(KEY_MVNO_MATCH_DATA, mvnoMatchData);
            editor.putString(KEY_SENDER_NUMBER, senderNumber);

            // commit() writes synchronously and reports whether the write worked, which is why the
            // callback can report a failure to save.
            boolean saved = editor.commit();

            if (saved) {
                Log.d(TAG, "APN Settings saved successfully.");
                callback.invoke(null, "APN Settings saved successfully.");
            } else {
                Log.e(TAG, "Failed to save APN Settings.");
                callback.invoke("Failed to save APN Settings.", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "setAPNSettings: Exception", e);
            callback.invoke(e.getMessage(), null);
        }
    }

    /**
     * Sets the sender's phone number from React Native by storing it in SharedPreferences.
     *
     * @param senderNumber The sender's phone number to save.
     */
    @ReactMethod
    public void setSenderNumber(String senderNumber) {
        try {
            Log.d(TAG, "setSenderNumber called with: " + senderNumber);
            // A null or blank number is ignored, so any stored sender number is kept. A valid
            // number is trimmed before it is saved.
            if (senderNumber == null || senderNumber.trim().isEmpty()) {
                Log.e(TAG, "setSenderNumber: Sender's phone number must be provided.");
                return;
            }

            SharedPreferences sharedPref = getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_SENDER_NUMBER, senderNumber.trim());
            boolean saved = editor.commit();

            if (saved) {
                Log.d(TAG, "Sender's number saved successfully.");
            } else {
                Log.e(TAG, "Failed to save sender's number.");
            }
        } catch (Exception e) {
            Log.e(TAG, "setSenderNumber: Exception", e);
        }
    }

    // ----------------------------
    // Building and Sending MMS
    // ----------------------------

    /**
     * Proceeds to build and send the MMS message.
     *
     * @param recipient      Recipient's number.
     * @param subject        MMS subject.
     * @param messageBody    MMS body.
     * @param fileUri        Attachment URI.
     * @param senderNumber   Sender's number.
     * @param mmsc           MMSC URL.
     * @param proxy          Proxy server.
     * @param portStr        Proxy port as a string.
     */
    private void proceedToSendMMS(String recipient, String subject, String messageBody, String fileUri, String senderNumber, String mmsc, String proxy, String portStr) {
        // Returning from this method means only that the network request was registered. The
        // actual HTTP send happens later in SendNetworkCallback.
        try {
            MMSMessage mmsMessage = buildMMSMessage(senderNumber, recipient, subject, messageBody, fileUri);
            sendMMSMessage(mmsMessage, mmsc, proxy, portStr);
            Log.d(TAG, "MMS send initiated successfully.");
        } catch (Exception e) {
            Log.e(TAG, "proceedToSendMMS: Exception", e);
        }
    }

    /**
     * Encodes the MMS message into a byte array for transmission.
     *
     * @param message The MMS message to encode.
     * @return Encoded MMS PDU as byte array.
     * @throws IOException If encoding fails.
     */
    byte[] buildMMSPDU(MMSMessage message) throws IOException {
        // Builds a send request containing one sender and one recipient. Text and attachment are
        // added as separate parts of a multipart.related body.
        SendRequestPdu sendReq = new SendRequestPdu();

        // Set the sender
        sendReq.setFrom(new EncodedStringValue(message.sender));

        // Set the recipient
        sendReq.setTo(new EncodedStringValue[]{new EncodedStringValue(message.recipient)});

        // Set the transaction ID
        sendReq.setTransactionId(message.transactionId.getBytes());

        // Set the subject if provided
        if (message.subject != null && !message.subject.isEmpty()) {
            sendReq.setSubject(new EncodedStringValue(message.subject));
        }

        // Set the timestamp
        sendReq.setDate(Long.parseLong(message.timestamp));

        // Initialize the PduBody to hold multipart parts
        PduBody body = new PduBody();

        // Add text part if textBody is present
        if (message.textBody != null && !message.textBody.isEmpty()) {
            PduPart textPart = new PduPart();
            // The charset is set only on the text part. Its data is encoded as UTF-8 so that it
            // matches this value.
            textPart.setCharset(EncodedStringValue.UTF_8);
            textPart.setContentType("text/plain".getBytes());
            textPart.setContentLocation("text.txt".getBytes());
            textPart.setContentId("<text>".getBytes());
            textPart.setData(message.textBody.getBytes(StandardCharsets.UTF_8));
            body.appendPart(textPart);
        }

        // Add attachment part if present
        if (message.attachmentBytes != null && message.attachmentBytes.length > 0) {
            PduPart attachmentPart = new PduPart();
            // mimeType, attachmentName and contentLocation are set only when a fileUri was given.
            // This block runs only if attachment bytes exist, so all three are non-null here.
            attachmentPart.setContentType(message.mimeType.getBytes());
            attachmentPart.setName(message.attachmentName.getBytes());
            attachmentPart.setContentLocation(message.contentLocation.getBytes());
            // The Content-ID uses the attachment name wrapped in angle brackets, the same way the
            // text part uses "<text>".
            attachmentPart.setContentId(("<" + message.attachmentName + ">").getBytes());
            attachmentPart.setData(message.attachmentBytes);
            body.appendPart(attachmentPart);
        }

        // Set the body of the SendReq
        sendReq.setBody(body);

        // Set the Content-Type
        sendReq.setContentType("application/vnd.wap.multipart.related".getBytes());

        // Compose the PDU
        PduComposer composer = new PduComposer(getReactApplicationContext(), sendReq);
        byte[] pdu = composer.compose();

        // A null or empty result becomes an exception, so callers never receive an empty PDU.
        if (pdu == null || pdu.length == 0) {
            throw new IOException("Failed to compose MMS PDU.");
        }

        // Log the generated PDU bytes in hexadecimal format for debugging
        StringBuilder hexDump = new StringBuilder();
        // Each byte is formatted as two hex digits and a space, so the log line is about three
        // times the PDU length. A 300 KB attachment gives a string of roughly 900 KB.
        for (byte b : pdu) {
            hexDump.append(String.format("%02X ", b));
        }
        Log.d(TAG, "MMS PDU: " + hexDump.toString());

        return pdu;
    }

    /**
     * Sends the MMS message over the specified network.
     *
     * @param message   The MMS message to send.
     * @param mmscUrl   The MMSC URL.
     * @param proxyHost The proxy host.
     * @param proxyPort The proxy port.
     */
    private void sendMMSMessage(MMSMessage message, String mmscUrl, String proxyHost, String proxyPort) {
        // Request mobile network specifically for MMS
        ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.e(TAG, "sendMMSMessage: ConnectivityManager is unavailable.");
            return;
        }

        // The request asks for a cellular transport with the MMS capability. The system may bring
        // up a separate MMS connection to satisfy it.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_MMS)
                .build();

        // A one-element array lets SendNetworkCallback and SendResponseCallback unregister the
        // same callback instance that was passed to requestNetwork.
        final ConnectivityManager.NetworkCallback[] callbackHolder = new ConnectivityManager.NetworkCallback[1];
        callbackHolder[0] = new SendNetworkCallback(this, connectivityManager, callbackHolder, proxyHost, proxyPort, message, mmscUrl);

        // If no matching network appears within a minute, onUnavailable is called and Android
        // releases the request, so the callback does not stay registered.
        connectivityManager.requestNetwork(request, callbackHolder[0], 60_000);
    }

    /**
     * Builds the MMS message including text and attachments.
     *
     * @param sender       The sender's phone number.
     * @param recipient    The recipient's phone number.
     * @param subject      The subject of the MMS.
     * @param textBody     The text body of the MMS.
     * @param fileUri      The URI of the attachment (e.g., photo, video).
     * @return Constructed MMSMessage object.
     * @throws Exception If building the message fails.
     */
    private MMSMessage buildMMSMessage(String sender, String recipient, String subject, String textBody, String fileUri) throws Exception {
        Log.d(TAG, "Building MMS Message with fileUri: " + fileUri);
        MMSMessage message = new MMSMessage();
        message.messageType = "m-send-req"; // Message type for sending
        message.transactionId = java.util.UUID.randomUUID().toString(); // Unique transaction ID

        message.version = "1.0"; // MMS version

        // Only the sender is validated here. recipient is trimmed without a null check, so callers
        // must validate it first, as sendMMS does.
        if (sender == null || sender.trim().isEmpty()) {
            throw new Exception("Sender's phone number is not provided.");
        }

        message.sender = sender.trim();
        Log.d(TAG, "Sender's phone number set to: " + message.sender);

        message.recipient = recipient.trim();
        // The value is in seconds, as buildMMSPDU expects. For example, 1700000000123 ms becomes
        // "1700000000".
        message.timestamp = String.valueOf(System.currentTimeMillis() / 1000); // Current time in seconds

        message.textBody = textBody != null ? textBody : "";
        message.subject = subject != null ? subject : ""; // Set the subject

        if (fileUri != null && !fileUri.isEmpty()) {
            Uri uri = Uri.parse(fileUri);
            ContentResolver contentResolver = getReactApplicationContext().getContentResolver();

            // Get the file name
            String attachmentName = getFileName(uri);
            // The name falls back to the last path segment in getFileName, and then to
            // "attachment" if that is null too.
            message.attachmentName = attachmentName != null ? attachmentName : "attachment";

            // Get MIME type
            String mimeType = contentResolver.getType(uri);
            if (mimeType == null) {
                // The extension is taken from the URI string, so this fallback only helps when the
                // URI itself ends in a recognizable extension.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (fileExtension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                }
            }
            message.mimeType = mimeType != null ? mimeType : "application/octet-stream";

            // The whole file is read into memory before any size check, so large attachments are
            // fully loaded even when they are later shrunk.
            message.attachmentBytes = getBytesFromUri(uri);
            message.attachmentSize = message.attachmentBytes.length;

            message.contentLocation = message.attachmentName;

            Log.d(TAG, "Attachment MIME type: " + message.mimeType);
            Log.d(TAG, "Attachment size before compression: " + message.attachmentSize + " bytes");

            // Compression
            final long MB = 1024 * 1024; // 1 MB
            if (message.attachmentSize > MB) {
                if (isCompressibleImage(message.mimeType)) {
                    Log.d(TAG, "Attachment is over 1MB. Compressing image.");
                    message.attachmentBytes = compressImage(message.attachmentBytes);
                    message.attachmentSize = message.attachmentBytes.length;
                    // compressImage always re-encodes as JPEG, so the MIME type must change to
                    // match, even for PNG or BMP input. The file name keeps its original
                    // extension.
                    message.mimeType = "image/jpeg"; // Update MIME type after compression
                    message.attachmentName = "compressed_" + message.attachmentName;
                    message.contentLocation = message.attachmentName; // Update content location
                    Log.d(TAG, "Compressed image size: " + message.attachmentSize + " bytes");
                } else if (isCompressibleVideo(message.mimeType)) {
                    Log.d(TAG, "Attachment is over 1MB. Compressing video.");
                    message.attachmentBytes = compressVideo(message.attachmentBytes);
                    message.attachmentSize = message.attachmentBytes.length;
                    // The name is prefixed even though compressVideo and compressAudio return the
                    // data unchanged.
                    message.attachmentName = "compressed_" + message.attachmentName;
                    message.contentLocation = message.attachmentName; // Update content location
                    Log.d(TAG, "Compressed video size: " + message.attachmentSize + " bytes");
                } else if (isCompressibleAudio(message.mimeType)) {
                    Log.d(TAG, "Attachment is over 1MB. Compressing audio.");
                    message.attachmentBytes = compressAudio(message.attachmentBytes);
                    message.attachmentSize = message.attachmentBytes.length;
                    message.attachmentName = "compressed_" + message.attachmentName;
                    message.contentLocation = message.attachmentName; // Update content location
                    Log.d(TAG, "Compressed audio size: " + message.attachmentSize + " bytes");
                } else {
                    Log.d(TAG, "Attachment is over 1MB but not a compressible type. No compression applied.");
                }
            }
        }

        return message;
    }

    /**
     * Utility class to hold MMS message data.
     */
    static class MMSMessage {
        String messageType;
        String transactionId;
        String version;
        String sender;
        String recipient;
        String timestamp;
        String textBody;
        byte[] attachmentBytes;
        String attachmentName;
        String mimeType;
        long attachmentSize;
        String contentLocation;
        String subject; // MMS subject
    }

    /**
     * Checks if the MIME type is compressible image.
     *
     * @param mimeType MIME type string.
     * @return True if it's a compressible image, else false.
     */
    private boolean isCompressibleImage(String mimeType) {
        // Only these three types go through compressImage, and the comparison ignores case. Other
        // image types, such as GIF, are sent at full size.
        return mimeType != null && (mimeType.equalsIgnoreCase("image/jpeg") ||
                mimeType.equalsIgnoreCase("image/png") ||
                mimeType.equalsIgnoreCase("image/bmp"));
    }

    /**
     * Checks if the MIME type is compressible video.
     *
     * @param mimeType MIME type string.
     * @return True if it's a compressible video, else false.
     */
    private boolean isCompressibleVideo(String mimeType) {
        return mimeType != null && (mimeType.equalsIgnoreCase("video/mp4") ||
                mimeType.equalsIgnoreCase("video/3gpp") ||
                mimeType.equalsIgnoreCase("video/avi"));
    }

    /**
     * Checks if the MIME type is compressible audio.
     *
     * @param mimeType MIME type string.
     * @return True if it's a compressible audio, else false.
     */
    private boolean isCompressibleAudio(String mimeType) {
        return mimeType != null && (mimeType.equalsIgnoreCase("audio/mpeg") ||
                mimeType.equalsIgnoreCase("audio/mp4") ||
                mimeType.equalsIgnoreCase("audio/wav"));
    }

    /**
     * Downscales and re-encodes the image as JPEG, aiming for at most 1MB.
     *
     * @param inputBytes Original image bytes.
     * @return Compressed image bytes.
     */
    private byte[] compressImage(byte[] inputBytes) {
        // Any failure, including a failed decode, returns the original bytes. The result is
        // therefore never null, but it may still be over 1 MB.
        try {
            Log.d(TAG, "compressImage: Original image size: " + inputBytes.length + " bytes.");
            final int MAX_DIMENSION = 1024; // Maximum width/height
            final int MAX_BYTES = 1 * 1024 * 1024; // 1MB

            // Decode bounds to determine original dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap
            // is allocated.
            BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.length, options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            Log.d(TAG, "compressImage: Original dimensions: " + originalWidth + "x" + originalHeight);

            // Calculate sample size for downscaling
            options.inSampleSize = calculateInSampleSize(options, MAX_DIMENSION, MAX_DIMENSION);
            options.inJustDecodeBounds = false;
            Bitmap scaledBitmap = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.length, options);

            if (scaledBitmap == null) {
                Log.e(TAG, "compressImage: Failed to decode image for compression.");
                return inputBytes;
            }

            // Compress the bitmap to JPEG format
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The first attempt is at quality 100, which for a small decoded bitmap may already
            // fit under MAX_BYTES.
            int quality = 100;
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            // If still over 1MB, adjust quality and dimensions
            while (baos.size() > MAX_BYTES && quality > 10) {
                baos.reset();
                quality -= 5; // Decrease quality by 5
                // Scale the bitmap down by 10%
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, (int) (scaledBitmap.getWidth() * 0.9), (int) (scaledBitmap.getHeight() * 0.9), true);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                Log.d(TAG, "compressImage: Compressed to " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight() + " at quality " + quality + "%, size: " + baos.size() + " bytes.");
            }

            scaledBitmap.recycle();

            Log.d(TAG, "compressImage: Final compressed image size: " + baos.size() + " bytes.");
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "compressImage: Exception during image compression.", e);
            return inputBytes; // Return original if compression fails
        }
    }

    /**
     * Calculates the appropriate sample size for downscaling the image.
     *
     * @param options    BitmapFactory.Options containing image dimensions.
     * @param reqWidth   Requested width.
     * @param reqHeight  Requested height.
     * @return Sample size.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // The sample size is doubled while both halved dimensions, divided by it, stay at or above
        // the requested size. For a 4000x3000 image and a 1024 limit: 1500/2 = 750 < 1024, so the
        // result is 2 and the decode is about 2000x1500.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Video compression placeholder; returns the original data.
     *
     * @param inputBytes Original video bytes.
     * @return The original video bytes.
     */
    private byte[] compressVideo(byte[] inputBytes) {
        try {
            Log.d(TAG, "compressVideo: Video compression is not implemented. Returning original data.");
            return inputBytes;
        } catch (Exception e) {
            Log.e(TAG, "compressVideo: Exception during video compression.", e);
            return inputBytes; // Return original if compression fails
        }
    }

    /**
     * Audio compression placeholder; returns the original data.
     *
     * @param inputBytes Original audio bytes.
     * @return The original audio bytes.
     */
    private byte[] compressAudio(byte[] inputBytes) {
        try {
            Log.d(TAG, "compressAudio: Audio compression is not implemented. Returning original data.");
            return inputBytes;
        } catch (Exception e) {
            Log.e(TAG, "compressAudio: Exception during audio compression.", e);
            return inputBytes; // Return original if compression fails
        }
    }

    /**
     * Decodes the MMS response PDU.
     *
     * @param responseBytes Response bytes received from MMSC.
     * @return Status message indicating success or failure.
     */
    String decodeResponsePDU(byte[] responseBytes) {
        // Returns "OK" only for a parsed PDU of the expected type with the success status. Every
        // other outcome returns a descriptive string, never null.
        if (responseBytes == null || responseBytes.length == 0) {
            return "Empty response PDU.";
        }

        PduParser parser = new PduParser(responseBytes, false);
        BaseEntity basePdu = parser.parse();
        if (basePdu == null) {
            return "Failed to parse response PDU.";
        }
        int messageType = basePdu.getMessageType();

        if (messageType != 0x81) { // 0x81 is SEND_CONF
            return "Unexpected response type: " + messageType;
        }

        // The cast depends on the parser returning a ResponseEntity for this message type.
        ResponseEntity sendConf = (ResponseEntity) basePdu;
        int status = sendConf.getResponseStatus();

        // 0x80 is treated as success
        return (status == 0x80) ? "OK" : String.format("MMS Send Failed with status: 0x%02X", status);
    }

    /**
     * Converts URI to byte array.
     *
     * @param uri Uri of the file.
     * @return Byte array of the file.
     * @throws IOException If reading the file fails.
     */
    private byte[] getBytesFromUri(Uri uri) throws IOException {
        ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
        // openInputStream may return null, which is turned into an IOException here. The
        // try-with-resources below closes the stream once it has been wrapped.
        InputStream inputStream = contentResolver.openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Unable to open input stream for URI: " + uri.toString());
        }
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Retrieves the file name from URI.
     *
     * @param uri Uri of the file.
     * @return File name.
     */
    private String getFileName(Uri uri) {
        String result = null;
        // The display-name lookup applies only to content URIs. Any other scheme, or a query
        // without the column, falls back to the last path segment, which may itself be null.
        if ("content".equals(uri.getScheme())) {
            ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getFileName: Exception", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    // ---------------------------
    // Foreground Service Methods
    // ---------------------------

    /**
     * Starts the foreground service to send MMS messages to multiple recipients with a specified delay.
     *
     * @param recipients Array of recipient phone numbers.
     * @param subject    MMS subject.
     * @param body       MMS body.
     * @param fileUri    URI of the attachment.
     * @param delaySeconds Delay between each MMS send in seconds.
     */
    @ReactMethod
    public void startMMSService(ReadableArray recipients, String subject, String body, String fileUri, int delaySeconds) {
        // The recipient array is copied without validation. Null or blank entries are rejected
        // later, one at a time, by sendMMS.
        try {
            Log.d(TAG, "Starting MMS Service with delay: " + delaySeconds + " seconds.");
            // Convert ReadableArray to String array
            String[] recipientArray = new String[recipients.size()];
            for (int i = 0; i < recipients.size(); i++) {
                recipientArray[i] = recipients.getString(i);
            }

            Intent serviceIntent = new Intent(getReactApplicationContext(), MMSForegroundService.class);
            serviceIntent.putExtra("recipients", recipientArray); // Recipients as String array
            serviceIntent.putExtra("subject", subject);
            serviceIntent.putExtra("body", body);
            serviceIntent.putExtra("fileUri", fileUri);
            serviceIntent.putExtra("delayInSeconds", delaySeconds); // Delay in seconds
            // startForegroundService requires the service to call startForeground soon after it
            // starts. onStartCommand does this once it has validated the recipients.
            getReactApplicationContext().startForegroundService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error starting MMS Service.", e);
        }
    }

    /**
     * Stops the foreground service that sends MMS messages.
     */
    @ReactMethod
    public void stopMMSService() {
        try {
            Log.d(TAG, "Stopping MMS Service.");
            Intent serviceIntent = new Intent(getReactApplicationContext(), MMSForegroundService.class);
            getReactApplicationContext().stopService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping MMS Service.", e);
        }
    }

    @ReactMethod
    public void pauseMMSService() {
        try {
            Log.d(TAG, "Pausing MMS Service.");
            // The pause flag is static, so it affects any running instance of the service and
            // persists after the service stops until it is cleared again.
            MMSForegroundService.setPaused(true);
        } catch (Exception e) {
            Log.e(TAG, "Error pausing MMS Service.", e);
        }
    }

    @ReactMethod
    public void resumeMMSService() {
        try {
            Log.d(TAG, "Resuming MMS Service.");
            MMSForegroundService.setPaused(false);
        } catch (Exception e) {
            Log.e(TAG, "Error resuming MMS Service.", e);
        }
    }

    /**
     * Foreground Service to send MMS messages to multiple recipients sequentially with a delay.
     */
    public static class MMSForegroundService extends Service {

        private static final String CHANNEL_ID = "MMSForegroundServiceChannel";
        /**
         * The service reads this shared flag each time the runnable runs. A pause takes effect
         * before the next recipient, not during a send already in progress.
         */
        private static AtomicBoolean pausedFlag = new AtomicBoolean(false);
        private String[] recipients;
        private Handler handler;
        private Runnable sendRunnable;
        private int delaySeconds;

        /**
         * sentCount counts send attempts that were started, not confirmed deliveries, because
         * sendMMS reports no result.
         */
        private int sentCount = 0;

        public static void setPaused(boolean paused) {
            pausedFlag.set(paused);
            Log.d(TAG, "MMSForegroundService setPaused: " + paused);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            Log.d(TAG, "MMSForegroundService created.");
            createNotificationChannel();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // A null Intent is handled by stopping the service, since START_NOT_STICKY never asks
            // the system to restart it with a null Intent.
            if (intent == null) {
                Log.e(TAG, "MMSForegroundService onStartCommand: Received null Intent. Stopping service.");
                stopSelf();
                return START_NOT_STICKY;
            }

            Log.d(TAG, "MMSForegroundService onStartCommand.");
            recipients = intent.getStringArrayExtra("recipients");
            String subject = intent.getStringExtra("subject");
            String body = intent.getStringExtra("body");
            String fileUri = intent.getStringExtra("fileUri");
            // If the extra is missing, the delay is 0 and the recipients are sent back to back.
            delaySeconds = intent.getIntExtra("delayInSeconds", 0);

            // An empty list stops the service, after the startForeground that a start through
            // startForegroundService requires.
            if (recipients == null || recipients.length == 0) {
                Log.e(TAG, "MMSForegroundService onStartCommand: Recipients array is null or empty. Stopping service.");
                startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("Sending MMS Messages")
                        .setSmallIcon(R.drawable.ic_stat_chat)
                        .build());
                stopSelf();
                return START_NOT_STICKY;
            }

            // Show ongoing notification
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Sending MMS Messages")
                    .setContentText("Preparing to send " + recipients.length + " MMS messages...")
                    .setSmallIcon(R.drawable.ic_stat_chat) // Ensure this icon exists in your drawable resources
                    .setOngoing(true)
                    .build();

            // ID 1 is the ongoing notification. updateProgress replaces it by posting under the
            // same ID, and the completion notice uses ID 2 so it remains after stopForeground
            // removes ID 1.
            startForeground(1, notification);

            // A later start replaces the batch, so the runnable of the earlier one is removed.
            if (handler != null && sendRunnable != null) {
                handler.removeCallbacks(sendRunnable);
            }
            // Initialize handler for sequential sending with delays
            handler = new Handler(Looper.getMainLooper());
            sendRunnable = new Runnable() {
                // The index is kept in the runnable so that reposting the same runnable continues
                // from the next recipient.
                private int index = 0;

                @Override
                public void run() {
                    if (index >= recipients.length) {
                        // All messages sent
                        showCompletion();
                        stopSelf();
                        return;
                    }

                    // While paused, the runnable reposts itself every second without advancing the
                    // index, so no recipient is skipped.
                    if (pausedFlag.get()) {
                        Log.d(TAG, "MMSForegroundService is paused. Retrying in 1 second.");
                        handler.postDelayed(this, 1000); // Check again after 1 second
                        return;
                    }

                    String recipient = recipients[index++];
                    Log.d(TAG, "Preparing to send MMS message to " + recipient);
                    sendMessageTo(recipient, subject, body, fileUri);
                    sentCount++;
                    updateProgress(sentCount, recipients.length);
                    // The delay is measured from when the send was started, not from when it
                    // finished. For example, 30 seconds becomes 30000 ms. Large values overflow
                    // the int multiplication.
                    handler.postDelayed(this, delaySeconds * 1000);
                }
            };


            // Start sending the first message immediately
            handler.post(sendRunnable);

            // A second startForegroundService call replaces recipients and sendRunnable, and the
            // earlier runnable was removed above.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "MMSForegroundService destroyed.");
            // Remove any pending callbacks
            if (handler != null && sendRunnable != null) {
                // Only the runnable currently stored is removed. Sends already handed to the
                // network callbacks still finish.
                handler.removeCallbacks(sendRunnable);
            }
        }

        /**
         * The channel is created on every onCreate. Creating a channel with an existing ID only
         * updates it.
         */
        private void createNotificationChannel() {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "MMS Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("Channel for MMS Foreground Service");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        /**
         * Updates the ongoing notification with the sending progress.
         *
         * @param current Number of MMS messages sent so far.
         * @param total   Total number of MMS messages to send.
         */
        private void updateProgress(int current, int total) {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Sending MMS Messages")
                    .setContentText("Sending MMS " + current + " of " + total)
                    .setSmallIcon(R.drawable.ic_stat_chat) // Ensure this icon exists in your drawable resources
                    .setOngoing(true)
                    .build();

            // Update the same notification without creating a new one
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(1, notification);
            Log.d(TAG, "Updated notification: Sending MMS " + current + " of " + total);
        }

        private void sendMessageTo(String recipient, String subject, String body, String fileUri) {
            // Instantiate MMSModule and call sendMMS
            MMSModule mmsModule = new MMSModule(MMSModule.getStaticContext());
            try {
                // sendMMS catches its own exceptions, so this log line is reached even when
                // nothing was sent.
                mmsModule.sendMMS(recipient, subject, body, fileUri);
                Log.d(TAG, "MMS sent to " + recipient + " successfully.");
            } catch (Exception e) {
                Log.e(TAG, "Error sending MMS to " + recipient + ": " + e.getMessage());
            }
        }

        private void showCompletion() {
            String completionText = "Completed sending " + sentCount + " MMS messages.";
            Log.d(TAG, completionText);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("MMS Sending Complete")
                    .setContentText(completionText)
                    .setSmallIcon(R.drawable.ic_stat_chat)
                    .setOngoing(false)
                    .build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(2, notification);

            // Remove the completion notification after a delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                notificationManager.cancel(2);
                Log.d(TAG, "Completion notification cancelled after 5 seconds.");
            }, 5000); // 5 seconds

            // Passing true removes the ongoing notification with ID 1 but leaves the completion
            // notification with ID 2.
            stopForeground(true);
        }
    }

    /**
     * Static reference to the React Application Context.
     *
     * @return ReactApplicationContext.
     */
    static ReactApplicationContext getStaticContext() {
        return reactContextStatic;
    }

    /**
     * Unbinds the process from the requested network and unregisters the network callback.
     *
     * @param cm             The connectivity manager.
     * @param callbackHolder Holder of the registered network callback.
     */
    void releaseNetwork(ConnectivityManager cm, ConnectivityManager.NetworkCallback[] callbackHolder) {
        try {
            // The process is unbound before the callback is unregistered, so later traffic from
            // any part of the process stops using the MMS network. Errors, such as a callback that
            // was already unregistered, are only logged.
            cm.bindProcessToNetwork(null);
            cm.unregisterNetworkCallback(callbackHolder[0]);
        } catch (Exception e) {
            Log.e(TAG, "Error releasing network.", e);
        }
    }
}
