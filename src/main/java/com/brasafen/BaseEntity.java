package com.brasafen;

/**
 * Base of every MMS PDU: its headers in a NativeHandle, keyed by field number, and the multipart
 * body of the types that carry one.
 */
public class BaseEntity {

    protected final NativeHandle handle;
    private Listener body;

    BaseEntity(NativeHandle handle) {
        this.handle = handle;
    }

    /** X-Mms-Message-Type (0x8C), e.g. 0x80 m-send-req, 0x81 m-send-conf, 0x84 m-retrieve-conf. */
    public int getMessageType() {
        return handle.getIntHeader(140);
    }

    /** X-Mms-MMS-Version (0x8D): major version in the high nibble, e.g. 0x12 for 1.2. */
    public int getMmsVersion() {
        return handle.getIntHeader(141);
    }

    public byte[] getTransactionId() {
        return handle.getBytesHeader(152);
    }

    public Buffer getFrom() {
        return handle.getHeaderValue(137);
    }

    public Buffer[] getTo() {
        return handle.getHeaderValues(151);
    }

    public Buffer getSubject() {
        return handle.getHeaderValue(150);
    }

    /** Date (0x85) in seconds since the epoch, or -1 when absent. */
    public long getDate() {
        return handle.getLongHeader(133);
    }

    /** Content-Location (0x83): in an m-notification-ind, the URL the message is fetched from. */
    public byte[] getContentLocation() {
        return handle.getBytesHeader(131);
    }

    public byte[] getContentType() {
        return handle.getBytesHeader(132);
    }

    public Listener getBody() {
        return body;
    }

    public void setBody(Listener body) {
        this.body = body;
    }
}
