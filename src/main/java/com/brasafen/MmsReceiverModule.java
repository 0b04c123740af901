package com.brasafen;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Parses the MMS PDUs that MmsInterceptorService hands over and tells JavaScript of each received
 * message, in the shape MessageInterceptorService gives an SMS.
 */
public class MmsReceiverModule extends ReactContextBaseJavaModule {

    private static final String TAG = "MmsReceiverModule";

    public MmsReceiverModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Emits an IncomingMessage of type "mms" for an m-notification-ind, with its Content-Location
     * (the media URL) as its text, and for an m-retrieve-conf, with the text/plain parts, or else
     * the subject, as its text. Anything else is logged and dropped.
     */
    public void handleParsedPdu(Context context, byte[] pdu) {
        BaseEntity entity = new PduParser(pdu, true).parse();
        boolean notification = entity != null && entity.getMessageType() == 0x82;
        if (!notification && !(entity instanceof RetrieveResponsePdu)) {
            Log.w(TAG, "Dropping MMS PDU that is neither an m-notification-ind nor an m-retrieve-conf: " + entity);
            return;
        }

        StringBuilder text = new StringBuilder();
        if (notification && entity.getContentLocation() != null) {
            text.append(new String(entity.getContentLocation(), StandardCharsets.US_ASCII));
        }
        PduBody body = entity.getBody();
        for (int i = 0; body != null && i < body.getPartCount(); i++) {
            PduPart part = body.getPart(i);
            if (part.getContentType() != null && part.getData() != null
                    && "text/plain".equalsIgnoreCase(new String(part.getContentType(), StandardCharsets.US_ASCII))) {
                EncodedStringValue partText = new EncodedStringValue(
                        part.getCharset() == 0 ? EncodedStringValue.UTF_8 : part.getCharset(), part.getData());
                text.append(partText.getString());
            }
        }
        if (text.length() == 0 && entity.getSubject() != null) {
            text.append(entity.getSubject().getString());
        }

        // A PLMN address carries a "/TYPE=PLMN" suffix that is not part of the number.
        String sender = entity.getFrom() != null ? entity.getFrom().getString().replaceFirst("/TYPE=.*$", "") : "";
        long date = entity.getDate();

        WritableMap map = Arguments.createMap();
        map.putString("id", UUID.randomUUID().toString());
        map.putString("contactName", sender);
        map.putString("contactId", sender);
        map.putString("text", text.toString());
        map.putDouble("timestamp", date != -1 ? date * 1000 : System.currentTimeMillis());
        map.putString("type", "mms");

        ReactApplicationContext reactContext = getReactApplicationContext();
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("IncomingMessage", map);
        } else {
            Log.w(TAG, "No active CatalystInstance for IncomingMessage from " + sender);
        }
    }
}
