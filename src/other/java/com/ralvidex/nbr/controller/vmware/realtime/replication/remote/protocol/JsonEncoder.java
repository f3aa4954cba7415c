package com.ralvidex.nbr.controller.vmware.realtime.replication.remote.protocol;

import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.misc.GenericException;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * This class gets raw request data and produces the result that is written to the session.
 * The request consists of two parts:
 *   - payload length - 6 bytes (formatted as %06d)
 *   - payload itself - eq to a length
 */
public class JsonEncoder extends ProtocolEncoderAdapter {

    private boolean enableRequestLogging;

    public JsonEncoder(boolean enableRequestLogging) {
        this.enableRequestLogging = enableRequestLogging;
    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws GenericException {
        AbstractJsonRequest request = (AbstractJsonRequest) message;
        String payload = request.toJson(false);
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        int payloadSize = payloadBytes.length;
        // The six-digit field holds at most 999999 bytes; a larger payload is rejected here
        // because its longer header would be misread by the decoder.
        if (payloadSize > 999999) {
            throw new IllegalArgumentException("Request payload too large: " + payloadSize + " bytes");
        }
        String payloadSizeStr = String.format("%06d", payloadSize);

        // Auto-expand is a backstop, since the size already covers the header and body exactly.
        IoBuffer buffer = IoBuffer.allocate(payloadSize + JsonUtils.PAYLOAD_SIZE_BYTES);
        buffer.setAutoExpand(true);
        // The header uses the default charset, which is fine because it holds only ASCII digits.
        buffer.put(payloadSizeStr.getBytes());
        buffer.put(payloadBytes);


        // The pretty-printed form is built even when logging is off, and its length can differ
        // from the header shown.
        String requestDumpForLogging = payloadSizeStr + request.toJson(true);
        if (enableRequestLogging) {
            JsonUtils.logMessage("JsonEncoder: The request was encoded, result: " + requestDumpForLogging);
        }
        // The flip sets the limit to the written bytes, so the written buffer sends exactly the
        // header and payload.
        buffer.flip();
        out.write(buffer);
    }
}
