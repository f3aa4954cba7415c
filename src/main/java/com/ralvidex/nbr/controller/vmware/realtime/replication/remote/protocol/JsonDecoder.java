/*
 * Splits the inbound stream into JSON strings, each framed as a five-digit decimal size prefix
 * followed by that many UTF-8 bytes. The cumulative base class keeps unread bytes between calls,
 * and the parsed size waits in a session attribute until the whole payload has arrived.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote.protocol;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class JsonDecoder extends CumulativeProtocolDecoder {

    private static final String PAYLOAD_SIZE_ATTRIBUTE = "payloadSize";
    private boolean enableResponseLogging;

    public JsonDecoder(boolean enableResponseLogging) {
        this.enableResponseLogging = enableResponseLogging;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {

        // Each message is a fixed-width decimal length prefix followed by the UTF-8 JSON payload
        Integer payloadSize = (Integer) session.getAttribute(PAYLOAD_SIZE_ATTRIBUTE);
        // Null means this message's prefix is still unread; once parsed, the size stays set, so a
        // later call never reads payload bytes as a prefix.
        if (payloadSize == null) {
            if (in.remaining() < JsonUtils.PAYLOAD_SIZE_BYTES) {
                JsonUtils.logMessage("JsonDecoder: Not receive enough payload size");
                return false;
            }
            try {
                byte[] payloadBytes = new byte[JsonUtils.PAYLOAD_SIZE_BYTES];
                in.get(payloadBytes, 0, JsonUtils.PAYLOAD_SIZE_BYTES);
                String payloadSizeStr = new String(payloadBytes);
                payloadSize = Integer.parseInt(payloadSizeStr);
            } catch (Exception ex) {
                JsonUtils.logMessage("JsonDecoder: Error while receiving payload size");
                ex.printStackTrace();
                return false;
            }
            session.setAttribute(PAYLOAD_SIZE_ATTRIBUTE, payloadSize);
        }

        // The prefix is already consumed at this point; for example, with "00042" and 30 payload
        // bytes buffered, this returns false and waits for 12 more.
        if (in.remaining() < payloadSize) {
            return false;
        }

        byte[] payload = new byte[payloadSize];
        in.get(payload, 0, payloadSize);
        String response = new String(payload, StandardCharsets.UTF_8);
        if (enableResponseLogging) {
            JsonUtils.logMessage("JsonDecoder: decoded response: " + response);
        }
        out.write(response);
        // Clearing the size makes the next message start again at its prefix, and returning true
        // lets the base class go on to decode any further messages left in the buffer.
        session.removeAttribute(PAYLOAD_SIZE_ATTRIBUTE);
        return true;
    }

}
