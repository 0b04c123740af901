/*
 * Round-trips MMS PDUs through PduComposer and PduParser and pins the codec behaviour that sending
 * and receiving depend on. composeSendReq builds one send request with a text part and a 300-byte
 * image part. Several tests reuse its bytes: read back whole, cut short, or handed to
 * MMSModule.decodeResponsePDU as a response of the wrong type. retrieveConfWithBase64Part
 * assembles a retrieve response by hand. This puts unknown and skippable header fields in front of
 * the Subject and gives the single part a base64 Content-Transfer-Encoding.
 */
package com.brasafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MMS codec's rules that sending and receiving rest on. */
@RunWith(RobolectricTestRunner.class)
public class PduCodecTest {

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] composeSendReq() {
        SendRequestPdu req = new SendRequestPdu();
        // The addresses are set without any suffix; the round-trip test expects "/TYPE=PLMN" to be
        // appended after reading back.
        req.setFrom(new EncodedStringValue("+15551234567"));
        req.setTo(new EncodedStringValue[]{new EncodedStringValue("+15557654321")});
        req.setTransactionId(bytes("tx-1"));
        // A non-ASCII subject checks that the encoded-string charset survives the round trip.
        req.setSubject(new EncodedStringValue("Grüße"));
        req.setDate(1700000000L);
        PduBody body = new PduBody();
        PduPart text = new PduPart();
        text.setCharset(EncodedStringValue.UTF_8);
        text.setContentType(bytes("text/plain"));
        text.setContentLocation(bytes("text.txt"));
        text.setContentId(bytes("<text>"));
        text.setData(bytes("Hello there"));
        body.appendPart(text);
        PduPart image = new PduPart();
        image.setContentType(bytes("image/png"));
        image.setName(bytes("pic.png"));
        image.setContentLocation(bytes("pic.png"));
        image.setContentId(bytes("<pic.png>"));
        // 300 bytes keeps the image part larger than the text part, so cutting the last 10 bytes
        // of the PDU lands inside the image data.
        byte[] pixels = new byte[300];
        Arrays.fill(pixels, (byte) 0x89);
        image.setData(pixels);
        body.appendPart(image);
        req.setBody(body);
        req.setContentType(bytes("application/vnd.wap.multipart.related"));
        // Returns null instead of bytes when the composer rejects the request, as
        // composerRefusesRequestWithoutRecipient shows.
        return new PduComposer(RuntimeEnvironment.getApplication(), req).compose();
    }

    @Test
    public void composedSendRequestReadsBackWithItsHeadersAndParts() {
        BaseEntity parsed = new PduParser(composeSendReq(), false).parse();

        assertTrue(parsed instanceof SendRequestPdu);
        assertEquals(0x80, parsed.getMessageType());
        assertEquals(0x12, parsed.getMmsVersion());
        assertArrayEquals(bytes("tx-1"), parsed.getTransactionId());
        assertEquals("+15551234567/TYPE=PLMN", parsed.getFrom().getString());
        assertEquals("+15557654321/TYPE=PLMN", parsed.getTo()[0].getString());
        assertEquals("Grüße", parsed.getSubject().getString());
        assertEquals(1700000000L, parsed.getDate());
        assertEquals("application/vnd.wap.multipart.related", new String(parsed.getContentType()));
        PduBody body = parsed.getBody();
        assertEquals(2, body.getPartCount());
        PduPart text = body.getPart(0);
        assertEquals("text/plain", new String(text.getContentType()));
        // The charset set as EncodedStringValue.UTF_8 reads back as the number 0x6A.
        assertEquals(0x6A, text.getCharset());
        assertEquals("text.txt", new String(text.getContentLocation()));
        assertEquals("<text>", new String(text.getContentId()));
        assertEquals("Hello there", new String(text.getData()));
        PduPart image = body.getPart(1);
        assertEquals("image/png", new String(image.getContentType()));
        assertEquals("pic.png", new String(image.getName()));
        assertEquals(300, image.getData().length);
    }

    @Test
    public void composerRefusesRequestWithoutRecipient() {
        SendRequestPdu req = new SendRequestPdu();
        req.setTransactionId(bytes("tx"));
        req.setContentType(bytes("application/vnd.wap.multipart.related"));
        // Without a To address, compose() gives null rather than a partial PDU.
        assertNull(new PduComposer(RuntimeEnvironment.getApplication(), req).compose());
    }

    @Test
    public void sendConfStatusDecodesToOkOrFailure() {
        MMSModule module = new MMSModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // The last byte, index 8, is the status; the failure message below echoes whatever value
        // is placed there.
        byte[] ok = {(byte) 0x8C, (byte) 0x81, (byte) 0x98, 't', 0, (byte) 0x8D, (byte) 0x92, (byte) 0x92, (byte) 0x80};
        assertEquals("OK", module.decodeResponsePDU(ok));
        byte[] denied = ok.clone();
        denied[8] = (byte) 0x82;
        assertEquals("MMS Send Failed with status: 0x82", module.decodeResponsePDU(denied));
        // A send request's message type is 0x80, which is 128 in decimal; the response decoder
        // rejects anything that is not a send confirmation.
        assertEquals("Unexpected response type: 128", module.decodeResponsePDU(composeSendReq()));
        // One byte is too short to parse, so decoding fails rather than reporting a status.
        assertEquals("Failed to parse response PDU.", module.decodeResponsePDU(new byte[]{(byte) 0x8C}));
    }

    @Test
    public void parserReturnsNullForBytesThatAreNoPdu() {
        byte[] pdu = composeSendReq();
        assertNull(new PduParser(new byte[0], false).parse());
        // Dropping 10 bytes leaves the image data shorter than its declared length, and the parser
        // returns null rather than a truncated part.
        assertNull(new PduParser(Arrays.copyOf(pdu, pdu.length - 10), false).parse());
        assertNull(new PduParser(Arrays.copyOf(pdu, 12), false).parse());
        // No Message-Type: only a Transaction-Id.
        assertNull(new PduParser(new byte[]{(byte) 0x98, 't', 0}, false).parse());
        // A Message-Type PduHeaders rejects.
        assertNull(new PduParser(new byte[]{(byte) 0x8C, (byte) 0xA0}, false).parse());
    }

    @Test
    public void unknownFieldsAreSkippedByTheirEncodingAndBase64PartsDecoded() {
        BaseEntity parsed = retrieveConfWithBase64Part("SGVs\r\nbG8=");

        assertTrue(parsed instanceof RetrieveResponsePdu);
        assertEquals("Lunch", parsed.getSubject().getString());
        assertEquals("Hello", new String(parsed.getBody().getPart(0).getData()));
        // Without padding, the incomplete last group is ignored and adds no bytes.
        assertEquals("Hello MMS", new String(retrieveConfWithBase64Part("SGVsbG8gTU1TIQ").getBody().getPart(0).getData()));
    }

    private static BaseEntity retrieveConfWithBase64Part(String text) {
        // Part headers: the content type byte, then a textual header name and value, each
        // NUL-terminated.
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(0x83); // text/plain
        headers.writeBytes(bytes("Content-Transfer-Encoding\0base64\0"));
        byte[] data = bytes(text);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The Expiry and Message-Class fields come before the Subject, so the parser must step
        // over them by their encoding to reach it.
        pdu.writeBytes(new byte[]{(byte) 0x8C, (byte) 0x84, (byte) 0x8D, (byte) 0x92,
                (byte) 0x88, 6, (byte) 0x80, 4, 0x65, 0x53, (byte) 0xF1, 0x00, // Expiry: value-length form
                (byte) 0x8A, (byte) 0x80}); // Message-Class: a short integer
        // An unknown textual header, name then value, each ending in NUL, which the parser has to
        // skip as a whole.
        pdu.writeBytes("X-Note\0kept apart\0\u0096Lunch\0".getBytes(StandardCharsets.ISO_8859_1)); // then Subject
        // The header and data lengths are each cast to a single byte, so this helper only suits
        // short headers and short text.
        pdu.writeBytes(new byte[]{(byte) 0x84, (byte) 0xB3, 1, (byte) headers.size(), (byte) data.length});
        pdu.writeBytes(headers.toByteArray());
        pdu.writeBytes(data);
        // Passing true as the second argument lets the parser read this retrieve response.
        return new PduParser(pdu.toByteArray(), true).parse();
    }
}
