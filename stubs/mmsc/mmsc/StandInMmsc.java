/*
 * Stand-in for a carrier's MMSC, which can't be had here: an HTTP server on 127.0.0.1 that takes
 * POSTed m-send-req PDUs (application/vnd.wap.mms-message) and answers each with an m-send-conf
 * carrying the request's Transaction-Id and a Response-Status. It decodes the few fields it needs
 * itself and keeps every request it accepted, so a run can read what reached it.
 */
package mmsc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInMmsc implements AutoCloseable {

    /** Response-Status values of OMA MMS. */
    static final int OK = 0x80, ERROR_UNSPECIFIED = 0x81, ERROR_MESSAGE_FORMAT_CORRUPT = 0x83;

    /** What one accepted m-send-req held. */
    public static final class Message {
        public byte[] transactionId = new byte[0];
        public String from;
        public String subject;
        public final List<String> to = new ArrayList<>();
        public final List<String> partTypes = new ArrayList<>();
        public final List<byte[]> partData = new ArrayList<>();
    }

    private final HttpServer server;
    private final List<Message> received = new CopyOnWriteArrayList<>();

    public StandInMmsc() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mms", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mms";
    }

    public List<Message> received() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        Message message = new Message();
        int status;
        try {
            status = decode(request, message);
        } catch (RuntimeException e) {
            status = ERROR_MESSAGE_FORMAT_CORRUPT;
        }
        if (status == OK) {
            received.add(message);
        }
        ByteArrayOutputStream conf = new ByteArrayOutputStream();
        conf.write(0x8C);
        conf.write(0x81); // m-send-conf
        conf.write(0x98);
        conf.writeBytes(message.transactionId);
        conf.write(0);
        conf.write(0x8D);
        conf.write(0x92); // MMS 1.2
        conf.write(0x92);
        conf.write(status);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
        exchange.sendResponseHeaders(200, conf.size());
        try (OutputStream out = exchange.getResponseBody()) {
            conf.writeTo(out);
        }
    }

    /**
     * Reads the headers up to Content-Type, then the multipart body. A request that is no
     * m-send-req is corrupt; one without a recipient, or with a recipient that is neither a
     * phone number nor an e-mail address, can't be delivered.
     */
    private static int decode(byte[] pdu, Message message) {
        Reader in = new Reader(pdu);
        if (in.next() != 0x8C || in.next() != 0x80) {
            return ERROR_MESSAGE_FORMAT_CORRUPT;
        }
        for (int field = in.next(); field != 0x84; field = in.next()) {
            if (field == 0x98) {
                message.transactionId = in.text();
            } else if (field == 0x89) {
                int end = in.valueLength() + in.pos;
                if (in.next() == 0x80) {
                    message.from = in.encodedString();
                }
                in.pos = end;
            } else if (field == 0x97) {
                message.to.add(in.encodedString());
            } else if (field == 0x96) {
                message.subject = in.encodedString();
            } else {
                in.skip();
            }
        }
        in.skip(); // the message's content type
        for (int parts = in.uintvar(); parts > 0; parts--) {
            int headersLength = in.uintvar();
            int dataLength = in.uintvar();
            int dataStart = in.pos + headersLength;
            int first = in.data[in.pos] & 0xFF;
            if (first <= 0x1F) {
                in.valueLength();
            }
            message.partTypes.add((in.data[in.pos] & 0xFF) >= 0x80 ? "0x" + Integer.toHexString(in.next() & 0x7F)
                    : new String(in.text(), StandardCharsets.US_ASCII));
            message.partData.add(Arrays.copyOfRange(pdu, dataStart, dataStart + dataLength));
            in.pos = dataStart + dataLength;
        }
        if (message.to.isEmpty()) {
            return ERROR_UNSPECIFIED;
        }
        for (String to : message.to) {
            if (!to.matches("\\+?[0-9]+/TYPE=PLMN") && !to.contains("@")) {
                return ERROR_UNSPECIFIED;
            }
        }
        return OK;
    }

    /** The WSP primitives the decoder needs. */
    private static final class Reader {
        final byte[] data;
        int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        int next() {
            return data[pos++] & 0xFF;
        }

        byte[] text() {
            if (data[pos] == 0x7F || data[pos] == '"') {
                pos++;
            }
            int start = pos;
            while (data[pos] != 0) {
                pos++;
            }
            return Arrays.copyOfRange(data, start, pos++);
        }

        int valueLength() {
            int first = next();
            return first == 31 ? uintvar() : first;
        }

        int uintvar() {
            int value = 0;
            int octet;
            do {
                octet = next();
                value = (value << 7) | (octet & 0x7F);
            } while ((octet & 0x80) != 0);
            return value;
        }

        /** Text, or value-length, charset and text; the charset is taken as UTF-8's. */
        String encodedString() {
            int end = -1;
            if ((data[pos] & 0xFF) <= 0x1F) {
                end = valueLength() + pos;
                skip();
            }
            String text = new String(text(), StandardCharsets.UTF_8);
            if (end >= 0) {
                pos = end;
            }
            return text;
        }

        void skip() {
            int first = data[pos] & 0xFF;
            if (first <= 0x1F) {
                int length = valueLength();
                pos += length;
            } else if (first < 0x80) {
                text();
            } else {
                pos++;
            }
        }
    }
}
