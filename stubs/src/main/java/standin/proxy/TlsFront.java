// Stands in for the TLS port of a Transporter agent that the director reaches on another host: TLS on a loopback address, the plain Transporter stand-in behind it.
package standin.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

import com.ralvidex.proxy.connection.ProxyConnectionSocket;

/**
 * Listens with TLS 1.2 and the run's certificate at a loopback address (e.g. 127.0.0.2, which the
 * controller does not treat as local, so it speaks TLS to it) and relays each connection's plain
 * bytes to the Transporter stand-in's port on 127.0.0.1.
 */
public class TlsFront implements AutoCloseable {

    private final ServerSocket server;

    public TlsFront(String host, int port, int transporterPort) throws Exception {
        SSLServerSocket tls = (SSLServerSocket) RunKeys.serverContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName(host));
        tls.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);
        server = tls;
        Thread accepting = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Pipe.join(client, new Socket(InetAddress.getLoopbackAddress(), transporterPort));
                } catch (IOException e) {
                    // closed
                }
            }
        }, "tls front " + host + ":" + port);
        accepting.setDaemon(true);
        accepting.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
