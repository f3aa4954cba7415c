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

public class ProtobufDecoder extends CumulativeProtocolDecoder
{
    private static final String PAYLOAD_ATTRIBUTE = "payloadSize";
    private static final String CLIENT_TYPE_KEY = "client_type";
    private static final int FAKE_DATA_LENGTH = 5;

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception
    {
        Integer payloadSize = (Integer) session.getAttribute(PAYLOAD_ATTRIBUTE);
        String clientType = (String)session.getAttribute(CLIENT_TYPE_KEY);
        if (payloadSize == null)
        {
            if (in.remaining() >= FAKE_DATA_LENGTH)
            {
                int candidateSize = 0;
                try
                {
                    candidateSize = CodedInputStream.newInstance(in.array(), in.position(), FAKE_DATA_LENGTH).readRawVarint32();
                    in.position(in.position() + CodedOutputStream.computeInt32SizeNoTag(candidateSize));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return false;
                }
                if (candidateSize < 0)
                {
                    throw new ProtocolDecoderException("Invalid payload size: " + candidateSize);
                }
                // successfully read the payload size
                payloadSize = candidateSize;
                session.setAttribute(PAYLOAD_ATTRIBUTE, payloadSize);
            }
            else
            {
                return false;
            }
        }

        if (in.remaining() >= payloadSize && clientType == null)
        {
            CodedInputStream stream = CodedInputStream.newInstance(in.array(), in.position(), payloadSize);
            PrimaryProtocol.Status.Builder builder = PrimaryProtocol.Status.newBuilder();
            builder.mergeFrom(stream);
            builder.setResponseDetailsBytes(ByteString.copyFrom(in.array(), in.position(), payloadSize));
            out.write(builder.build());
            in.position(in.position() + payloadSize);
            session.removeAttribute(PAYLOAD_ATTRIBUTE);
            return true;
        }
        else
        {
            if (in.remaining() - FAKE_DATA_LENGTH >= payloadSize && clientType != null)
            {
                CodedInputStream stream = CodedInputStream.newInstance(in.array(), in.position(), payloadSize);
                PrimaryProtocol.Status.Builder builder = PrimaryProtocol.Status.newBuilder();
                builder.mergeFrom(stream);
                builder.setResponseDetailsBytes(ByteString.copyFrom(in.array(), in.position() + payloadSize, in.remaining() - payloadSize));
                out.write(builder.build());
                in.position(in.position() + payloadSize);
                session.removeAttribute(PAYLOAD_ATTRIBUTE);
                return true;
            }
            else
            {
                return false;
            }
        }
    }
}
