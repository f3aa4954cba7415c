// Stands in for the director's active-proxy service: starts the server socket to which Transporters behind a firewall log in, and accepts each valid login.
package standin.director;

import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;

import java.util.logging.Logger;

import standin.proxy.RunKeys;

/**
 * {@link #start(int, byte[])} opens the active-proxy port with key and trust managers made for the
 * run, as the director does; the login callback prints the client that the code let in and accepts
 * it with the Transporter's key, the disconnect callback prints the client. {@link #close()} stops
 * the server.
 */
public class ActiveProxy implements AutoCloseable {

    private final ActiveProxyServerSocket server;

    private ActiveProxy(ActiveProxyServerSocket server) {
        this.server = server;
    }

    public static ActiveProxy start(int port, byte[] transporterKey) throws Exception {
        Logger logger = Logger.getLogger("active-proxy");
        ProxyConnectionSocket.setDebugMode(logger);
        return new ActiveProxy(ActiveProxyServerSocket.start(port, "TLSv1.2", RunKeys.keyManagerFactory(), RunKeys.trustManagerFactory(),
                logger, false, client -> {
                    System.out.println("<LoginCallback.login> " + client);
                    accept(client, transporterKey);
                }, client -> System.out.println("<DisconnectedCallback.onDisconnected> " + client)));
    }

    private static void accept(ActiveProxyClient client, byte[] transporterKey) {
        try {
            client.doAuthenticated();
            client.doAcceptConnection(transporterKey);
        } catch (Exception e) {
            System.out.println("<LoginCallback.login> accepting failed: " + e);
        }
    }

    /** The client that logged in under that id, or null. */
    public static ActiveProxyClient client(String clientId) throws Exception {
        return ActiveProxyServerSocket.getClient(clientId);
    }

    @Override
    public void close() throws Exception {
        server.stopServer();
    }
}
