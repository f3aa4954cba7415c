/*
 * Turns an outgoing request into one framed buffer: the request's JSON is UTF-8 encoded, its byte
 * length is written as the five-digit prefix the decoder expects, and the payload follows. An
 * optional log line shows the prefix together with the request's toJson(true) output.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote.protocol;

import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.misc.GenericException;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class JsonEncoder extends ProtocolEncoderAdapter {

    private boolean enableRequestLogging;

    public JsonEncoder(boolean enableRequestLogging) {
        this.enableRequestLogging = enableRequestLogging;
    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws GenericException {
        // Any message that is not an AbstractJsonRequest makes this cast throw ClassCastException.
        AbstractJsonRequest request = (AbstractJsonRequest) message;
        String payload = request.toJson(false);
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        // The size counts UTF-8 bytes, not characters, because the decoder reads the payload by
        // byte count.
        int payloadSize = payloadBytes.length;
        // The prefix is five zero-padded decimal digits, so 42 bytes becomes "00042"; a payload
        // whose size needs more digits than the decoder reads is refused.
        String payloadSizeStr = String.format("%05d", payloadSize);
        if (payloadSizeStr.length() > JsonUtils.PAYLOAD_SIZE_BYTES) {
            throw new IllegalArgumentException("JsonEncoder: payload size " + payloadSize + " does not fit in the size prefix");
        }

        IoBuffer buffer = IoBuffer.allocate(JsonUtils.PAYLOAD_SIZE_BYTES + payloadSize);
        buffer.setAutoExpand(true);
        buffer.put(payloadSizeStr.getBytes());
        buffer.put(payloadBytes);

        final String requestDumpForLogging = payloadSizeStr + request.toJson(true);
        if (enableRequestLogging) {
            JsonUtils.logMessage("JsonEncoder: The request was encoded, result: " + requestDumpForLogging);
        }
        // Flipping sets the limit to the bytes written and the position to zero, so the output
        // reads the frame from its start.
        buffer.flip();
        out.write(buffer);
    }

}
