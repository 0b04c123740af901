package com.brasafen;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An encoded string value of an MMS header: the text's bytes and the MIBenum of their charset.
 */
public class EncodedStringValue {

    /** MIBenum of UTF-8. */
    static final int UTF_8 = 106;

    private final int characterSet;
    private final byte[] text;

    /** Encodes the string as UTF-8. */
    public EncodedStringValue(String string) {
        this(UTF_8, string.getBytes(StandardCharsets.UTF_8));
    }

    public EncodedStringValue(int characterSet, byte[] text) {
        this.characterSet = characterSet;
        this.text = text;
    }

    public int getCharacterSet() {
        return characterSet;
    }

    public byte[] getTextString() {
        return text;
    }

    /** Decodes the text by its charset: US-ASCII (3), ISO-8859-1 (4), otherwise UTF-8. */
    public String getString() {
        Charset charset = characterSet == 3 ? StandardCharsets.US_ASCII
                : characterSet == 4 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
        return new String(text, charset);
    }
}
