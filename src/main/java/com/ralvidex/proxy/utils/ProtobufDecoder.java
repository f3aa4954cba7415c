package com.ralvidex.proxy.utils;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufDecoder extends CumulativeProtocolDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufDecoder.class);

    private static final String PAYLOAD_ATTRIBUTE = "payloadSize";
    private static final String CLIENT_TYPE_KEY = "client_type";
    private static final int FAKE_DATA_LENGTH = 5;

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        Integer payloadSize = (Integer) session.getAttribute(PAYLOAD_ATTRIBUTE);
        String clientType = (String) session.getAttribute(CLIENT_TYPE_KEY);
        if (payloadSize == null) {
            if (in.remaining() < FAKE_DATA_LENGTH) {
                return false;
            }
            int candidateSize = 0;
            try {
                candidateSize = CodedInputStream.newInstance(in.array(), in.position(), FAKE_DATA_LENGTH)
                        .readRawVarint32();
                if (candidateSize < 0) {
                    throw new ProtocolDecoderException("Invalid protobuf payload size: " + candidateSize);
                }
                in.position(in.position() + CodedOutputStream.computeInt32SizeNoTag(candidateSize));
            } catch (IOException e) {
                LOGGER.warn("Failed to read protobuf size prefix", e);
                return false;
            }
            session.setAttribute(PAYLOAD_ATTRIBUTE, candidateSize);
            payloadSize = candidateSize;
        }
        if (in.remaining() >= payloadSize && clientType == null) {
            emitStatus(session, in, out, payloadSize, false);
            return true;
        }
        if (in.remaining() - FAKE_DATA_LENGTH >= payloadSize && clientType != null) {
            emitStatus(session, in, out, payloadSize, true);
            return true;
        }
        return false;
    }

    /**
     * Translate the accumulated bytes into a {@link PrimaryProtocol.Status}
     * and hand it off to the downstream handler. When {@code includeTrailingData}
     * is {@code true}, any bytes remaining beyond {@code payloadSize} are
     * copied into the {@code responseDetailsBytes} field; otherwise the payload
     * itself is used when the status carries no response details of its own.
     *
     * Only the {@code payloadSize} bytes of this Status message are consumed
     * from the buffer. Any leftover bytes beyond {@code payloadSize} stay in
     * the buffer for MINA's cumulative decoder to handle.
     */
    private static void emitStatus(IoSession session, IoBuffer in,
                                   ProtocolDecoderOutput out,
                                   int payloadSize,
                                   boolean includeTrailingData) throws IOException {
        byte[] payload = new byte[payloadSize];
        System.arraycopy(in.array(), in.position(), payload, 0, payloadSize);
        CodedInputStream stream = CodedInputStream.newInstance(payload);
        PrimaryProtocol.Status.Builder builder = PrimaryProtocol.Status.newBuilder();
        builder.mergeFrom(stream);
        if (includeTrailingData) {
            int detailsSize = in.remaining() - payloadSize;
            byte[] details = new byte[detailsSize];
            System.arraycopy(in.array(), in.position() + payloadSize, details, 0, detailsSize);
            builder.setResponseDetailsBytes(ByteString.copyFrom(details));
        } else if (!builder.hasResponseDetails()) {
            builder.setResponseDetailsBytes(ByteString.copyFrom(payload));
        }
        out.write(builder.build());
        in.position(in.position() + payloadSize);
        session.removeAttribute(PAYLOAD_ATTRIBUTE);
    }
}
