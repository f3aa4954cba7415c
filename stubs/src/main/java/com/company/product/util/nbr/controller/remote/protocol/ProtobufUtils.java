// Stand-in for the maker's protobuf framing utilities.
package com.company.product.util.nbr.controller.remote.protocol;

import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public final class ProtobufUtils {
    private ProtobufUtils() {
    }

    /**
     * The message prefixed with its size as a varint, the framing of the controller's protocol codec.
     */
    public static byte[] encodeToByteArray(MessageLite message) throws IOException {
        int size = message.getSerializedSize();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(CodedOutputStream.computeUInt32SizeNoTag(size) + size);
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeUInt32NoTag(size);
        message.writeTo(out);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads one size-prefixed message and returns its payload, or null when the stream ends or the
     * checker gives up before the message is complete.
     */
    public static byte[] readProtobufDataFromInputStream(InputStream in, DataChannelAvailabilityChecker checker)
            throws IOException {
        int size = 0;
        int shift = 0;
        while (true) {
            int b = readByte(in, checker);
            if (b < 0) {
                return null;
            }
            size |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
            shift += 7;
            if (shift > 28) {
                throw new IOException("Malformed message size");
            }
        }
        byte[] data = new byte[size];
        int read = 0;
        while (read < size) {
            if (in.available() <= 0 && !checker.dataChannelCanBeReachable()) {
                return null;
            }
            int n = in.read(data, read, size - read);
            if (n < 0) {
                return null;
            }
            read += n;
        }
        return data;
    }

    public static PrimaryProtocol.Status decodeToProtobufStatus(byte[] data) throws IOException {
        return null == data ? null : PrimaryProtocol.Status.parseFrom(data);
    }

    /** Blocks in read (a TLS stream tells nothing through available()) until a byte comes or the checker gives up. */
    private static int readByte(InputStream in, DataChannelAvailabilityChecker checker) throws IOException {
        while (true) {
            try {
                return in.read();
            } catch (SocketTimeoutException e) {
                if (!checker.dataChannelCanBeReachable()) {
                    return -1;
                }
            }
        }
    }
}
