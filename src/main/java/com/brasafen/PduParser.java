package com.brasafen;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decodes a binary MMS PDU (OMA MMS encapsulation, WSP encodings of WAP-230): the header fields
 * into a PduHeaders and, for a multipart message, the body into a PduBody of PduParts.
 */
public class PduParser {

    /** WSP well-known media types, indexed by their short-integer value. */
    private static final String[] CONTENT_TYPES = {
            "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
            "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
            "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
            "multipart/byterantes", "multipart/alternative", "application/*",
            "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
            "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
            "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
            "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
            "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
            "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
            "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
            "text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related"};

    private final byte[] data;
    private int pos;

    /**
     * Content-Disposition part headers are skipped whether or not parseContentDisposition is set:
     * a PduPart keeps no disposition.
     */
    public PduParser(byte[] pdu, boolean parseContentDisposition) {
        data = pdu;
    }

    /** The short-integer value of a well-known media type, or -1. */
    static int wellKnownContentType(String type) {
        return Arrays.asList(CONTENT_TYPES).indexOf(type);
    }

    /**
     * Returns ResponseEntity for an m-send-conf, RetrieveResponsePdu for an m-retrieve-conf,
     * SendRequestPdu for an m-send-req, a BaseEntity for another type; null for bytes that are no
     * PDU: empty, truncated, without Message-Type, or with an octet value its field rejects.
     */
    public BaseEntity parse() {
        try {
            PduHeaders headers = new PduHeaders();
            PduBody body = null;
            while (pos < data.length && body == null) {
                int field = readByte();
                switch (field) {
                    case 0x8D: // MMS-Version, a short integer
                        headers.setOctetHeader(readByte() & 0x7F, field);
                        break;
                    case 0x86: case 0x8C: case 0x8F: case 0x90: case 0x91: case 0x92: case 0x94:
                    case 0x95: case 0x99: case 0x9B:
                        headers.setOctetHeader(readByte(), field);
                        break;
                    case 0x89: { // From: value-length, address-present (0x80) or insert-address
                        int end = readValueLength() + pos;
                        if (readByte() == 0x80) {
                            headers.setHeaderValue(readEncodedString(), field);
                        }
                        pos = end;
                        break;
                    }
                    case 0x81: case 0x82: case 0x97: // Bcc, Cc, To
                        headers.addHeaderValue(readEncodedString(), field);
                        break;
                    case 0x93: case 0x96: case 0x9A: // Response-Text, Subject, Retrieve-Text
                        headers.setHeaderValue(readEncodedString(), field);
                        break;
                    case 0x85: case 0x8E: // Date, Message-Size
                        headers.setLongHeader(readLong(), field);
                        break;
                    case 0x83: case 0x8B: case 0x98: // Content-Location, Message-ID, Transaction-Id
                        headers.setBytesHeader(readText(), field);
                        break;
                    case 0x84: { // Content-Type is the last header; the body follows
                        byte[] type = readContentType(null);
                        headers.setBytesHeader(type, field);
                        if (new String(type, StandardCharsets.US_ASCII).startsWith("application/vnd.wap.multipart")) {
                            body = readMultipart();
                        } else {
                            pos = data.length;
                        }
                        break;
                    }
                    default:
                        if (field < 0x80) { // application header: name and value as text
                            pos--;
                            readText();
                            readText();
                        } else {
                            skipValue();
                        }
                }
            }
            if (pos > data.length) {
                return null;
            }
            BaseEntity entity;
            switch (headers.getIntHeader(140)) {
                case 0:
                    return null;
                case 0x80:
                    entity = new SendRequestPdu(headers);
                    break;
                case 0x81:
                    entity = new ResponseEntity(headers);
                    break;
                case 0x84:
                    entity = new RetrieveResponsePdu(headers);
                    break;
                default:
                    entity = new BaseEntity(headers);
            }
            entity.setBody(body);
            return entity;
        } catch (InvalidHeaderValueException | RuntimeException e) {
            return null;
        }
    }

    /** Parts count, then for each: header length, data length, content type and headers, data. */
    private PduBody readMultipart() {
        PduBody body = new PduBody();
        int count = readUintvar();
        for (int i = 0; i < count; i++) {
            int headersLength = readUintvar();
            int dataLength = readUintvar();
            int headersEnd = pos + headersLength;
            PduPart part = new PduPart();
            part.setContentType(readContentType(part));
            boolean base64 = false;
            while (pos < headersEnd) {
                int field = readByte();
                if (field == 0x8E) {
                    part.setContentLocation(readText());
                } else if (field == 0xC0) {
                    part.setContentId(readText());
                } else if (field < 0x80) {
                    pos--;
                    String name = new String(readText(), StandardCharsets.US_ASCII);
                    String value = new String(readText(), StandardCharsets.US_ASCII);
                    base64 |= name.equalsIgnoreCase("Content-Transfer-Encoding") && value.equalsIgnoreCase("base64");
                } else {
                    skipValue();
                }
            }
            pos = headersEnd;
            if (dataLength < 0 || pos + dataLength > data.length) {
                throw new IndexOutOfBoundsException("Part data past the end of the PDU");
            }
            byte[] partData = Arrays.copyOfRange(data, pos, pos + dataLength);
            pos += dataLength;
            part.setData(base64 ? Base64.decode(partData) : partData);
            body.appendPart(part);
        }
        return body;
    }

    /** The media type; the Charset and Name parameters go into the part when one is given. */
    private byte[] readContentType(PduPart part) {
        if ((data[pos] & 0xFF) > 0x1F) {
            return readMediaType();
        }
        int end = readValueLength() + pos;
        byte[] type = readMediaType();
        while (pos < end) {
            int parameter = readByte();
            if (parameter == 0x81 && part != null) {
                part.setCharset((int) readInteger());
            } else if ((parameter == 0x85 || parameter == 0x97) && part != null) {
                part.setName(readText());
            } else {
                if (parameter < 0x80) { // untyped parameter: its name as text, then the value
                    pos--;
                    readText();
                }
                skipValue();
            }
        }
        pos = end;
        return type;
    }

    private byte[] readMediaType() {
        int first = data[pos] & 0xFF;
        if (first >= 0x80) {
            pos++;
            int index = first & 0x7F;
            return (index < CONTENT_TYPES.length ? CONTENT_TYPES[index] : "application/octet-stream")
                    .getBytes(StandardCharsets.US_ASCII);
        }
        return readText();
    }

    /** A plain text string, or value-length, charset and text. */
    private EncodedStringValue readEncodedString() {
        if ((data[pos] & 0xFF) > 0x1F) {
            return new EncodedStringValue(EncodedStringValue.UTF_8, readText());
        }
        int end = readValueLength() + pos;
        int charset = (int) readInteger();
        byte[] text = readText();
        pos = end;
        return new EncodedStringValue(charset, text);
    }

    /** Text up to NUL, without the 0x7F quote or the '"' of a quoted string. */
    private byte[] readText() {
        int first = data[pos] & 0xFF;
        if (first == 0x7F || first == '"') {
            pos++;
        }
        int start = pos;
        while (data[pos] != 0) {
            pos++;
        }
        pos++;
        return Arrays.copyOfRange(data, start, pos - 1);
    }

    /** Skips one value by its first octet: a length, a text, or a single short integer. */
    private void skipValue() {
        int first = data[pos] & 0xFF;
        if (first <= 0x1F) {
            int length = readValueLength();
            pos += length;
        } else if (first < 0x80) {
            readText();
        } else {
            pos++;
        }
    }

    private long readInteger() {
        int first = data[pos] & 0xFF;
        if (first >= 0x80) {
            pos++;
            return first & 0x7F;
        }
        return readLong();
    }

    private long readLong() {
        int length = readByte();
        if (length > 8) {
            throw new IllegalArgumentException("Long integer of " + length + " octets");
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | readByte();
        }
        return value;
    }

    private int readValueLength() {
        int first = readByte();
        if (first < 31) {
            return first;
        }
        if (first == 31) {
            return readUintvar();
        }
        throw new IllegalArgumentException("Not a value length: " + first);
    }

    private int readUintvar() {
        int value = 0;
        int octet;
        do {
            octet = readByte();
            value = (value << 7) | (octet & 0x7F);
        } while ((octet & 0x80) != 0);
        return value;
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }
}
