// Stands in for the Transporter agent's proxy Transporter commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;

/**
 * PROXY_CONNECT: connects to the host and port that the request's proxy endpoint names (on
 * loopback), answers COMPLETED (with no ACCEPTED before it, as the controller reads one status), and
 * from then on relays the connection's raw bytes both ways past the codec.
 */
public class ProxyHandler implements CommandHandler {

    static final int PROXY_CONNECT = 11;

    private final TransporterStandIn standIn;

    public ProxyHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (PROXY_CONNECT != request.getCommand()) {
            return false;
        }
        if (0 == request.getProxyCount()) {
            throw new CommandError(ErrorCode.PROTOCOL_ERROR);
        }
        Socket target;
        try {
            target = new Socket(request.getProxy(0).getHost(), request.getProxy(0).getPort());
        } catch (IOException e) {
            throw new CommandError(ErrorCode.HOST_CONNECTION);
        }
        System.out.println("<ProxyHandler> relays " + session.getRemoteAddress() + " to " + target.getRemoteSocketAddress());
        // first in the chain, so the relayed bytes pass neither the codec nor the handler
        Relay relay = new Relay(target);
        session.getFilterChain().addFirst("proxy", relay);
        Thread back = new Thread(() -> {
            try (InputStream in = target.getInputStream()) {
                NextFilter toPeer = session.getFilterChain().getNextFilter(relay);
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    toPeer.filterWrite(session, new DefaultWriteRequest(IoBuffer.wrap(buffer.clone(), 0, read)));
                }
            } catch (IOException e) {
                // the target ended the connection
            } finally {
                session.closeOnFlush();
            }
        }, "proxy " + session.getId() + " < " + target.getPort());
        back.setDaemon(true);
        back.start();
        return true;
    }

    /** Passes what the peer sends, once the proxied connection stands, to the target. */
    private static final class Relay extends IoFilterAdapter {
        private final Socket target;
        private volatile boolean relaying;

        Relay(Socket target) {
            this.target = target;
        }

        @Override
        public void messageSent(NextFilter nextFilter, IoSession session, org.apache.mina.core.write.WriteRequest writeRequest) throws Exception {
            // the COMPLETED status is the last message of the protocol; what follows is relayed
            relaying = true;
            nextFilter.messageSent(session, writeRequest);
        }

        @Override
        public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
            if (!relaying) {
                nextFilter.messageReceived(session, message);
                return;
            }
            IoBuffer buffer = (IoBuffer) message;
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            OutputStream out = target.getOutputStream();
            out.write(bytes);
            out.flush();
        }

        @Override
        public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
            target.close();
            nextFilter.sessionClosed(session);
        }
    }
}
