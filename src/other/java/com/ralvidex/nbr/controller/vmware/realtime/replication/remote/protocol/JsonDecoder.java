/*
 * Splits the incoming byte stream into JSON replies and passes each one on as a String. Every
 * reply is framed by a six-digit ASCII length header followed by that many UTF-8 bytes.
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

    /**
     * Returns false to wait for more bytes and true after a whole payload, which makes Mina call
     * again while bytes remain.
     */
    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
        // Obtain a payload size from a cumulative buffer
        Integer payloadSize = (Integer) session.getAttribute(PAYLOAD_SIZE_ATTRIBUTE);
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
            }
            catch(Exception ex) {
                JsonUtils.logMessage("JsonDecoder: Error while receiving payload size " + JsonUtils.PAYLOAD_SIZE_BYTES);
                ex.printStackTrace();
                return false;
            }
            // The header bytes are already consumed, so the parsed size is kept in the session and
            // the next call skips straight to the length check. For example, header "000042" waits
            // until 42 bytes remain.
            session.setAttribute(PAYLOAD_SIZE_ATTRIBUTE, payloadSize);
        }
        if (in.remaining() >= payloadSize) {
            byte[] payload = new byte[payloadSize];
            in.get(payload, 0, payloadSize);
            String response = new String(payload, StandardCharsets.UTF_8);
            if (enableResponseLogging) {
                JsonUtils.logMessage("JsonDecoder: decoded response: " + response);
            }
            out.write(response);

            // Removing the size makes the next call read a fresh header for the following reply.
            session.removeAttribute(PAYLOAD_SIZE_ATTRIBUTE);
            return true;
        }
        else {
            return false;
        }
    }
}
