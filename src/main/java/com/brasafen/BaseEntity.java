package com.brasafen;

/**
 * Base of every MMS PDU: its PduHeaders, keyed by field number, and the multipart
 * body of the types that carry one.
 */
public class BaseEntity {

    protected final PduHeaders headers;
    private PduBody body;

    BaseEntity(PduHeaders headers) {
        this.headers = headers;
    }

    /** X-Mms-Message-Type (0x8C), e.g. 0x80 m-send-req, 0x81 m-send-conf, 0x84 m-retrieve-conf. */
    public int getMessageType() {
        return headers.getIntHeader(140);
    }

    /** X-Mms-MMS-Version (0x8D): major version in the high nibble, e.g. 0x12 for 1.2. */
    public int getMmsVersion() {
        return headers.getIntHeader(141);
    }

    public byte[] getTransactionId() {
        return headers.getBytesHeader(152);
    }

    public EncodedStringValue getFrom() {
        return headers.getHeaderValue(137);
    }

    public EncodedStringValue[] getTo() {
        return headers.getHeaderValues(151);
    }

    public EncodedStringValue getSubject() {
        return headers.getHeaderValue(150);
    }

    /** Date (0x85) in seconds since the epoch, or -1 when absent. */
    public long getDate() {
        return headers.getLongHeader(133);
    }

    /** Content-Location (0x83): in an m-notification-ind, the URL the message is fetched from. */
    public byte[] getContentLocation() {
        return headers.getBytesHeader(131);
    }

    public byte[] getContentType() {
        return headers.getBytesHeader(132);
    }

    public PduBody getBody() {
        return body;
    }

    public void setBody(PduBody body) {
        this.body = body;
    }
}
