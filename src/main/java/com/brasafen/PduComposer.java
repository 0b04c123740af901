package com.brasafen;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes an m-send-req in the binary form of the OMA MMS encapsulation, with the WSP encodings of
 * WAP-230: headers first, Content-Type last, then the multipart body.
 */
public class PduComposer {

    private final SendRequestPdu pdu;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public PduComposer(Context context, SendRequestPdu pdu) {
        this.pdu = pdu;
    }

    /**
     * Returns the PDU's bytes, or null when a required header (Transaction-Id, a recipient,
     * Content-Type) is missing.
     */
    public byte[] compose() {
        byte[] transactionId = pdu.getTransactionId();
        EncodedStringValue[] to = pdu.getTo();
        byte[] contentType = pdu.getContentType();
        if (transactionId == null || to == null || to.length == 0 || contentType == null) {
            return null;
        }
        out.reset();
        out.write(0x8C);
        out.write(pdu.getMessageType());
        out.write(0x98);
        writeText(out, transactionId);
        out.write(0x8D);
        out.write(0x80 | pdu.getMmsVersion());
        if (pdu.getDate() != -1) {
            out.write(0x85);
            writeLong(out, pdu.getDate());
        }
        out.write(0x89);
        EncodedStringValue from = pdu.getFrom();
        if (from == null || from.getTextString().length == 0) {
            // Insert-address token: the MMSC fills in the sender.
            out.write(1);
            out.write(0x81);
        } else {
            byte[] address = encodedString(address(from));
            writeValueLength(out, address.length + 1);
            out.write(0x80);
            out.write(address, 0, address.length);
        }
        for (EncodedStringValue recipient : to) {
            out.write(0x97);
            write(out, encodedString(address(recipient)));
        }
        if (pdu.getSubject() != null) {
            out.write(0x96);
            write(out, encodedString(pdu.getSubject()));
        }
        out.write(0x84);
        writeContentType(out, contentType, 0, null);
        writeBody(pdu.getBody());
        return out.toByteArray();
    }

    /** A phone number is marked as a PLMN address; anything else (an e-mail) is sent as it is. */
    private static EncodedStringValue address(EncodedStringValue address) {
        String text = address.getString();
        return text.matches("\\+?[0-9]+") ? new EncodedStringValue(address.getCharacterSet(),
                (text + "/TYPE=PLMN").getBytes(StandardCharsets.UTF_8)) : address;
    }

    /** Value-length, the charset as an integer, then the text. */
    private static byte[] encodedString(EncodedStringValue value) {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        writeInteger(encoded, value.getCharacterSet());
        writeText(encoded, value.getTextString());
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        writeValueLength(result, encoded.size());
        write(result, encoded.toByteArray());
        return result.toByteArray();
    }

    /** Parts count, then for each: header length, data length, content type and headers, data. */
    private void writeBody(PduBody body) {
        int count = body == null ? 0 : body.getPartCount();
        writeUintvar(out, count);
        for (int i = 0; i < count; i++) {
            PduPart part = body.getPart(i);
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            writeContentType(headers, part.getContentType(), part.getCharset(), part.getName());
            if (part.getContentLocation() != null) {
                headers.write(0x8E);
                writeText(headers, part.getContentLocation());
            }
            if (part.getContentId() != null) {
                headers.write(0xC0);
                headers.write('"');
                writeText(headers, part.getContentId());
            }
            byte[] data = part.getData() == null ? new byte[0] : part.getData();
            writeUintvar(out, headers.size());
            writeUintvar(out, data.length);
            write(out, headers.toByteArray());
            write(out, data);
        }
    }

    /**
     * A well-known media type as its short integer, another as text; with a charset or a name the
     * general form: value-length, media type, Charset (0x81) and Name (0x85) parameters.
     */
    private static void writeContentType(ByteArrayOutputStream target, byte[] type, int charset, byte[] name) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        int wellKnown = PduParser.wellKnownContentType(new String(type, StandardCharsets.US_ASCII));
        if (wellKnown >= 0) {
            value.write(0x80 | wellKnown);
        } else {
            writeText(value, type);
        }
        if (charset == 0 && name == null) {
            write(target, value.toByteArray());
            return;
        }
        if (charset != 0) {
            value.write(0x81);
            writeInteger(value, charset);
        }
        if (name != null) {
            value.write(0x85);
            writeText(value, name);
        }
        writeValueLength(target, value.size());
        write(target, value.toByteArray());
    }

    /** ByteArrayOutputStream.writeBytes exists on Android only from API level 33; minSdk is 30. */
    private static void write(ByteArrayOutputStream target, byte[] bytes) {
        target.write(bytes, 0, bytes.length);
    }

    /** A text string ends in NUL; one starting with a byte of 0x80 or more is quoted with 0x7F. */
    private static void writeText(ByteArrayOutputStream target, byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
            target.write(0x7F);
        }
        write(target, text);
        target.write(0);
    }

    /** A short integer (below 128) or a long integer. */
    private static void writeInteger(ByteArrayOutputStream target, long value) {
        if (value < 0x80) {
            target.write((int) (0x80 | value));
        } else {
            writeLong(target, value);
        }
    }

    /** Long-integer: the count of octets, then the value big-endian. */
    private static void writeLong(ByteArrayOutputStream target, long value) {
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        target.write(length);
        for (int i = length - 1; i >= 0; i--) {
            target.write((int) (value >>> (8 * i)));
        }
    }

    /** A short length (below 31) in one octet, a longer one as 31 and a uintvar. */
    private static void writeValueLength(ByteArrayOutputStream target, int length) {
        if (length < 31) {
            target.write(length);
        } else {
            target.write(31);
            writeUintvar(target, length);
        }
    }

    /** Seven bits an octet, most significant first, the high bit set on all but the last. */
    private static void writeUintvar(ByteArrayOutputStream target, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            target.write(0x80 | ((value >>> shift) & 0x7F));
        }
        target.write(value & 0x7F);
    }
}
