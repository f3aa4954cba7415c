// Stands in for the Transporter agent: speaks the controller's framing and PrimaryProtocol on loopback and does each handled command's work on local files.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.ralvidex.proxy.utils.ProtobufEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Listens on 127.0.0.1 at the given port and answers each request with the Status messages that
 * the controller's session handlers read. A repository is a folder under the root folder; its
 * metadata is the file {@value #METADATA} and each backup object is a sub-folder. A command that
 * is not handled here is answered FAILED with {@link ErrorCode#NOT_SUPPORTED}.
 */
public class TransporterStandIn implements AutoCloseable {

    static final String METADATA = "repository.properties";
    static final String VERSION = "standin-1.0";
    // compression level, compressed, and the storage layout bits the repository keeps
    private static final int LAYOUT_FLAGS = 0xf00 | 0x1 | 0xe;
    private static final int CREATE_FLAG = 0x1000;

    private final File root;
    private final String uuid = UUID.randomUUID().toString();
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    public TransporterStandIn(int port, File root) throws IOException {
        this.root = root;
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ProtocolCodecFactory() {
            private final ProtocolEncoder encoder = new ProtobufEncoder();
            private final ProtocolDecoder decoder = new RequestDecoder();

            @Override
            public ProtocolEncoder getEncoder(IoSession session) {
                return encoder;
            }

            @Override
            public ProtocolDecoder getDecoder(IoSession session) {
                return decoder;
            }
        }));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                for (Status status : answer((Request) message)) {
                    session.write(status);
                }
            }
        });
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
    }

    public int getPort() {
        return ((InetSocketAddress) acceptor.getLocalAddress()).getPort();
    }

    @Override
    public void close() {
        acceptor.unbind();
        acceptor.dispose(true);
    }

    /** The statuses sent back for one request: ACCEPTED, then COMPLETED or FAILED. */
    Status[] answer(Request request) {
        Status accepted = Status.newBuilder().setId(request.getId()).setState(Status.State.ACCEPTED).build();
        Status.Builder result = Status.newBuilder().setId(request.getId());
        try {
            if (Command.PING.getCode() == request.getCommand()) {
                result.setVersion(VERSION).setUuid(uuid).setBiosUuid(uuid)
                        .addCapabilities(Status.Capability.LINUX_OS)
                        .addCapabilities(Status.Capability.LOCAL_REPOSITORY);
            } else if (Command.INIT_ENDPOINT.getCode() == request.getCommand() && request.getSource().hasRepository() && !request.getSource().hasTape()) {
                result.setRepository(initRepository(request.getSource().getRepository()));
            } else {
                throw new CommandError(ErrorCode.NOT_SUPPORTED);
            }
            result.setState(Status.State.COMPLETED);
        } catch (CommandError e) {
            result.setState(Status.State.FAILED).setError(e.code.getCode());
        }
        return new Status[] { accepted, result.build() };
    }

    /** Creates the repository folder when the create flag is set, else opens it, and reports its content. */
    private Status.RepositoryContent initRepository(Request.BackupRepository repository) throws CommandError {
        File folder = new File(root, repository.getPath().replaceFirst("^[a-z0-9]+:", ""));
        File metadata = new File(folder, METADATA);
        Properties properties = new Properties();
        if (0 != (repository.getFlags() & CREATE_FLAG)) {
            if (metadata.exists()) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PATH_EXISTS);
            }
            properties.setProperty("id", repository.getId());
            properties.setProperty("flags", Integer.toString(repository.getFlags() & LAYOUT_FLAGS));
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(metadata)) {
                properties.store(out, "repository");
            } catch (IOException e) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PERM);
            }
        } else {
            if (!folder.isDirectory()) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PATH_MISSING);
            }
            if (!metadata.isFile()) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_MISSING);
            }
            try (InputStream in = new FileInputStream(metadata)) {
                properties.load(in);
            } catch (IOException e) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
            }
        }
        long allocated = size(folder.toPath());
        Status.RepositoryContent.Builder content = Status.RepositoryContent.newBuilder()
                .setId(properties.getProperty("id"))
                .setFlags(Integer.parseInt(properties.getProperty("flags")))
                .setCapacity(folder.getTotalSpace())
                .setFree(folder.getUsableSpace())
                .setAllocated(allocated)
                .setConsumed(allocated);
        File[] objects = folder.listFiles(File::isDirectory);
        for (File object : objects) {
            content.addBackups(Status.RepositoryContent.BackupSummary.newBuilder().setId(object.getName()));
        }
        return content.build();
    }

    private static long size(Path folder) throws CommandError {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
        }
    }

    private static class CommandError extends Exception {
        final ErrorCode code;

        CommandError(ErrorCode code) {
            super(code.name());
            this.code = code;
        }
    }

    /** Reads a request as the controller's encoder writes it: a varint size, then the message. */
    private static class RequestDecoder extends CumulativeProtocolDecoder {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws IOException {
            in.mark();
            int size = 0;
            for (int shift = 0; ; shift += 7) {
                if (!in.hasRemaining()) {
                    in.reset();
                    return false;
                }
                byte b = in.get();
                size |= (b & 0x7f) << shift;
                if (0 == (b & 0x80)) {
                    break;
                }
            }
            if (in.remaining() < size) {
                in.reset();
                return false;
            }
            byte[] payload = new byte[size];
            in.get(payload);
            out.write(Request.parseFrom(payload));
            return true;
        }
    }
}
