package com.brasafen;

/**
 * One part of a multipart MMS body: its data and the part headers that describe it.
 */
public class PduPart {

    private byte[] data;
    private byte[] contentType;
    /** MIBenum of the text's charset; 0 when the part has none. */
    private int charset;
    private byte[] name;
    private byte[] contentLocation;
    private byte[] contentId;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getContentType() {
        return contentType;
    }

    public void setContentType(byte[] contentType) {
        this.contentType = contentType;
    }

    public int getCharset() {
        return charset;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }

    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public byte[] getContentLocation() {
        return contentLocation;
    }

    public void setContentLocation(byte[] contentLocation) {
        this.contentLocation = contentLocation;
    }

    public byte[] getContentId() {
        return contentId;
    }

    public void setContentId(byte[] contentId) {
        this.contentId = contentId;
    }
}
