package com.ralvidex.proxy.active.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class ActiveProxyProtobufUtils {

	/**
	 * Reads an input stream and obtain the data related for a protobuf message.
	 * A protobuf message contains at least a variant for the size followed by
	 * the real protobuf message.
	 */
	private static byte[] readInputStream(InputStream inputStream)
			throws IOException {
		// Read first at most 5 bytes for the variant (Protobuf use
		// variable-length encoding
		// see: https://developers.google.com/protocol-buffers/docs/encoding)
		int MAX_VARINT32_SIZE = 5;
		byte[] rawVarint32Data = new byte[MAX_VARINT32_SIZE];
		int varintBytesRead = 0;

		// Stops after five bytes even if the last one still has its continuation bit set.
		while (varintBytesRead < MAX_VARINT32_SIZE) {
			try {
				int b = inputStream.read();

				if (b == -1) {
					// The stream reader reached the end of the stream
					if (varintBytesRead != 0) {
						throw new IOException(
								"Unexpected end of stream while reading varint32");
					}
					// End of stream before any byte means no message, not an error.
					return null;
				}

				rawVarint32Data[varintBytesRead++] = (byte) b;

				if ((b & 0x80) == 0) {
					// Last byte of varint (MSB is 0)
					break;
				}
			} catch (SocketTimeoutException e) {
				// A timeout returns null even if some prefix bytes were already read, and those
				// bytes are lost.
				return null;
			}
		}

		if (varintBytesRead == 0) {
			// Nothing was read
			return null;
		}

		// Putting data into CodedInputStream to read raw data
		CodedInputStream codedInputStream = CodedInputStream.newInstance(
				rawVarint32Data, 0, varintBytesRead);
		int messageSize = codedInputStream.readRawVarint32();

		// A five-byte varint can decode to a negative int, which is not a valid size.
		if (messageSize < 0) {
			throw new IOException("Negative message size: " + messageSize);
		}

		if (messageSize > AbstractActiveProxyProtobufDecoder.MAX_PAYLOAD_SIZE) {
			throw new IOException("Message size exceeds maximum: " + messageSize);
		}

		// Read the actual protobuf message data based on the message size
		// The complete protobuf raw data will be stored in a byte array
		byte[] fullMessage = new byte[varintBytesRead + messageSize];
		System.arraycopy(rawVarint32Data, 0, fullMessage, 0, varintBytesRead);

		int offset = varintBytesRead;
		int bytesRemaining = messageSize;

		// A single read may return fewer bytes than asked, so loop until the payload is filled.
		while (bytesRemaining > 0) {
			int read = inputStream
					.read(fullMessage, offset, bytesRemaining);

			if (read == -1) {
				throw new IOException(
						"Unexpected end of stream while reading protobuf message");
			}

			offset += read;
			bytesRemaining -= read;
		}

		return fullMessage;
	}

	/**
	 * Reads an input stream and obtained the data related for a protobuf
	 * message. A protobuf message contains at least a variant for the size
	 * followed by the real protobuf message.
	 */
	public static PrimaryProtocol.Status readProtobufStatus(
			InputStream inputStream) {
		try {
			// Null data here means there was no message to read.
			byte[] data = readInputStream(inputStream);
			if (data == null) {
				return null;
			}
			final int MAX_RAW_VARIANT_32_SIZE = 5;
			int size = CodedInputStream.newInstance(data, 0,
					MAX_RAW_VARIANT_32_SIZE).readRawVarint32();
			CodedInputStream stream = CodedInputStream.newInstance(data,
					CodedOutputStream.computeInt32SizeNoTag(size), size);
			PrimaryProtocol.Status.Builder builder = PrimaryProtocol.Status
					.newBuilder();
			return builder.mergeFrom(stream).build();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
