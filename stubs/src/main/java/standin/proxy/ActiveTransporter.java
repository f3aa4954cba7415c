// Stands in for a Transporter agent behind a firewall: logs in to the director's active-proxy port and carries the connections that the director asks for.
package standin.proxy;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Speaks the active-proxy protocol as the project's codec and handlers read it: each message is a
 * varint size and a PrimaryProtocol message over TLS. It sends the login (its id and the details
 * "internalIp;internalPort;tenant;passCode;version"), takes the authenticated status, answers the
 * director's signed commands (accept, ping, certificate update, reject) and, for each new-connection
 * request, opens a connection that announces the request id, takes the PROXY_CONNECT that comes on it
 * and relays it to the host and port that it names.
 */
public class ActiveTransporter implements AutoCloseable {

    /** The flags that the director sets on each command it sends on the main connection. */
    private static final int COMMAND_FLAGS = 65536;
    private static final int PROXY_CONNECT = 11;

    private final String host;
    private final int port;
    private final String clientId;
    private final byte[] key;
    private final SSLSocket main;
    private final CountDownLatch accepted = new CountDownLatch(1);

    public ActiveTransporter(String host, int port, String clientId, String details, byte[] key) throws Exception {
        this.host = host;
        this.port = port;
        this.clientId = clientId;
        this.key = key;
        main = connect();
        send(main, Request.newBuilder().setId(clientId).setCommand(ActiveProxyConstants.LOGIN_MSP).setRequestDetails(details).build().toByteArray());
        print("login sent: " + details);
        Thread reader = new Thread(this::serve, "active transporter " + clientId);
        reader.setDaemon(true);
        reader.start();
    }

    /** Whether the director accepted the login within that time. */
    public boolean awaitAccepted(long millis) throws InterruptedException {
        boolean result = accepted.await(millis, TimeUnit.MILLISECONDS);
        print(result ? "accepted" : "not accepted within " + millis + " ms");
        return result;
    }

    private SSLSocket connect() throws Exception {
        SSLSocket socket = (SSLSocket) RunKeys.clientContext().getSocketFactory().createSocket(host, port);
        socket.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);
        return socket;
    }

    private void serve() {
        try {
            InputStream in = main.getInputStream();
            for (byte[] message; null != (message = read(in)); ) {
                Request request = Request.parseFrom(message);
                if (COMMAND_FLAGS != request.getFlags()) {
                    Status status = Status.parseFrom(message);
                    print("status " + status.getState() + " for " + status.getId());
                    continue;
                }
                answer(request);
            }
        } catch (IOException e) {
            // the director or close() ended the main connection
        }
        print("main connection closed");
    }

    private void answer(Request request) throws IOException {
        int command = request.getCommand();
        Status.Builder status = Status.newBuilder().setId(request.getId()).setState(Status.State.COMPLETED);
        if (ActiveProxyConstants.REJECT != command && !MessageDigest.isEqual(token(request.getId(), command), request.getToken().toByteArray())) {
            print("command " + command + " with a token that the key does not sign: refused");
            send(main, status.setState(Status.State.FAILED).setError(ErrorCode.HOST_AUTHENTICATION.getCode()).build().toByteArray());
            return;
        }
        switch (command) {
            case ActiveProxyConstants.ACCEPT -> print("accept");
            case ActiveProxyConstants.PING -> print("ping");
            case ActiveProxyConstants.UPDATE_NEW_CERTIFICATE -> print("certificate update: " + request.getRequestDetails());
            case ActiveProxyConstants.REJECT -> print("rejected");
            case ActiveProxyConstants.CREATE_NEW_CONNECT -> newConnection(request.getId());
            default -> status.setState(Status.State.FAILED).setError(ErrorCode.NOT_SUPPORTED.getCode());
        }
        send(main, status.build().toByteArray());
        if (ActiveProxyConstants.ACCEPT == command) {
            accepted.countDown();
        } else if (ActiveProxyConstants.REJECT == command) {
            main.close();
        }
    }

    /** Opens the connection that the director asked for under that request id and serves its PROXY_CONNECT. */
    private void newConnection(String requestId) throws IOException {
        SSLSocket connection;
        try {
            connection = connect();
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(connection, Request.newBuilder().setId(requestId).setCommand(ActiveProxyConstants.CREATE_NEW_CONNECT).build().toByteArray());
        print("new connection " + requestId);
        Thread thread = new Thread(() -> {
            try {
                byte[] message = read(connection.getInputStream());
                Request request = null == message ? null : Request.parseFrom(message);
                if (null == request || PROXY_CONNECT != request.getCommand() || 0 == request.getProxyCount()) {
                    print("connection " + requestId + " carries no proxy connect");
                    connection.close();
                    return;
                }
                Request.ProxyEndpoint target = request.getProxy(0);
                Status.Builder status = Status.newBuilder().setId(request.getId()).setState(Status.State.COMPLETED);
                Socket socket;
                try {
                    socket = new Socket(target.getHost(), target.getPort());
                } catch (IOException e) {
                    send(connection, status.setState(Status.State.FAILED).setError(ErrorCode.HOST_CONNECTION.getCode()).build().toByteArray());
                    connection.close();
                    return;
                }
                print("connection " + requestId + " relays to " + target.getHost() + ":" + target.getPort());
                send(connection, status.build().toByteArray());
                Pipe.join(connection, socket);
            } catch (IOException e) {
                print("connection " + requestId + " failed: " + e);
            }
        }, "active connection " + requestId);
        thread.setDaemon(true);
        thread.start();
    }

    /** The token that the director signs a command with: HMAC-SHA-512 of the product name, the id and the command's four little-endian bytes. */
    private byte[] token(String id, int command) {
        Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);
        hmac.update("RALVIDEX Backup & Replication".getBytes());
        hmac.update(id.getBytes());
        return hmac.doFinal(new byte[] { (byte) command, (byte) (command >> 8), (byte) (command >> 16), (byte) (command >> 24) });
    }

    private static synchronized void send(Socket socket, byte[] message) throws IOException {
        com.google.protobuf.CodedOutputStream out = com.google.protobuf.CodedOutputStream.newInstance(socket.getOutputStream());
        out.writeUInt32NoTag(message.length);
        out.writeRawBytes(message);
        out.flush();
    }

    /** One message: a varint size, then that many bytes; null at the end of the stream. */
    private static byte[] read(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        int size = com.google.protobuf.CodedInputStream.readRawVarint32(first, in);
        return in.readNBytes(size);
    }

    private void print(String event) {
        System.out.println("<ActiveTransporter " + clientId + "> " + event);
    }

    @Override
    public void close() throws IOException {
        main.close();
    }
}
