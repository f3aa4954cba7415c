/*
 * Writes each outgoing message as its varint32 length followed by its serialized bytes, the
 * framing the decoders expect. The message must implement MessageLite or the cast throws.
 */
package com.ralvidex.proxy.active.protobuf;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ActiveProxyProtobufEncoder extends ProtocolEncoderAdapter {

	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {

		// writes the message prefixed with its varint32 length
		MessageLite msg = (MessageLite) message;
		int messageSize = msg.getSerializedSize();
		// Sized exactly: a 300-byte message takes a 2-byte prefix, 302 bytes in total.
		IoBuffer buffer = IoBuffer.allocate(CodedOutputStream
				.computeUInt32SizeNoTag(messageSize) + messageSize);
		CodedOutputStream cos = CodedOutputStream.newInstance(buffer
				.asOutputStream());
		cos.writeUInt32NoTag(messageSize);
		msg.writeTo(cos);
		cos.flush();
		// Flipping sets the limit to the bytes written so only they are sent.
		buffer.flip();

		out.write(buffer);
	}
}
