// Stands in for the Transporter agent: speaks the controller's framing and PrimaryProtocol on loopback and does each handled command's work on local files.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.ralvidex.proxy.utils.ProtobufEncoder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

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
 * the controller's session handlers read: ACCEPTED, then what the {@link CommandHandler} of the
 * request's command family sends, then COMPLETED or FAILED. Everything lives under the root folder
 * (see {@link #file(String)}). A command that no handler takes is answered FAILED with
 * {@link ErrorCode#NOT_SUPPORTED}.
 */
public class TransporterStandIn implements AutoCloseable {

    static final String VERSION = "standin-1.0";
    /** The folder under the root where the stand-in logs each request's outcome (FETCH_ZIP_LOGS zips it). */
    static final String LOGS = "logs";

    private final File root;
    private final String uuid = UUID.randomUUID().toString();
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    // the platforms' own handlers come before the shared families, which take what is left
    private final List<CommandHandler> handlers = List.of(
            new VmwareHandler(this), new HypervHandler(this), new NutanixHandler(this), new ProxmoxHandler(this),
            new PhysicalHandler(this), new NasHandler(this), new Office365Handler(this), new VmeHandler(this),
            new AwsHandler(this), new ProxyHandler(this),
            new HostHandler(this), new BaseHandler(this), new RepositoryHandler(this), new DataHandler(this), new TapeHandler(this),
            new ItemRecoveryHandler(this));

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
                answer((Request) message, session);
            }
        });
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
    }

    public int getPort() {
        return acceptor.getLocalAddress().getPort();
    }

    @Override
    public void close() {
        acceptor.unbind();
        acceptor.dispose(true);
    }

    public File root() {
        return root;
    }

    public String uuid() {
        return uuid;
    }

    /** The file under the root that a path of a request names (a leading "scheme:" and "/" are dropped). */
    public File file(String path) {
        return new File(root, path.replaceFirst("^[a-z0-9]+:", "").replaceFirst("^/+", ""));
    }

    /** The handler of the given class, for a family that works on what another family's command made. */
    <T extends CommandHandler> T handler(Class<T> type) {
        return handlers.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** Hands the request to the handler of its command's family, or fails it with NOT_SUPPORTED when none takes it. */
    public void dispatch(Request request, Status.Builder result, IoSession session) throws CommandError {
        for (CommandHandler handler : handlers) {
            if (handler.handle(request, result, session)) {
                return;
            }
        }
        throw new CommandError(ErrorCode.NOT_SUPPORTED);
    }

    /** Sends ACCEPTED, lets the handler of the command's family do the work, then sends COMPLETED or FAILED. */
    void answer(Request request, IoSession session) {
        // a proxy connect is answered with its result alone
        if (ProxyHandler.PROXY_CONNECT != request.getCommand()) {
            session.write(Status.newBuilder().setId(request.getId()).setState(Status.State.ACCEPTED).build());
        }
        Status.Builder result = Status.newBuilder().setId(request.getId());
        try {
            dispatch(request, result, session);
            if (!result.hasState()) {
                result.setState(Status.State.COMPLETED);
            }
        } catch (CommandError e) {
            result.setState(Status.State.FAILED).setError(e.code);
        } catch (RuntimeException e) {
            // a request that a handler could not read is failed at once rather than left unanswered
            e.printStackTrace();
            result.setState(Status.State.FAILED).setError(ErrorCode.INTERNAL_ERROR.getCode());
        }
        session.write(result.build());
        log(request, result);
    }

    private void log(Request request, Status.Builder result) {
        File log = new File(root, LOGS + "/transporter.log");
        log.getParentFile().mkdirs();
        String line = String.format("%tFT%<tT %s command 0x%x %s%s%n", System.currentTimeMillis(), request.getId(), request.getCommand(),
                result.getState(), result.hasError() ? " error " + result.getError() : "");
        try {
            Files.writeString(log.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // the log is best effort; the answer has gone out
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
