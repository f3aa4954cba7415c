/*
 * Serializes each outgoing protobuf message into one MINA buffer as a varint length prefix
 * followed by the message bytes, then passes the finished frame to the encoder output.
 */
package com.ralvidex.proxy.utils;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ProtobufEncoder extends ProtocolEncoderAdapter
{
    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
        MessageLite msg = (MessageLite) message;
        int messageSize = msg.getSerializedSize();
        // Sized exactly for the varint prefix plus the body; e.g. a 300-byte message needs a
        // 2-byte varint, so the buffer holds 302 bytes.
        IoBuffer buffer = IoBuffer.allocate(CodedOutputStream.computeUInt32SizeNoTag(messageSize) + messageSize);
        final CodedOutputStream cos = CodedOutputStream.newInstance(buffer.asOutputStream());
        cos.writeUInt32NoTag(messageSize);
        msg.writeTo(cos);
        cos.flush();
        // Flipping sets the limit to the written end and the position to zero, so the output sends
        // the whole frame.
        buffer.flip();
        out.write(buffer);
    }
}
