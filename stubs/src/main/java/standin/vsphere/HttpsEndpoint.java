// Stands in for a vCenter's or ESX host's HTTPS port: a loopback TLS listener whose certificate gives the host's thumbprint.
package standin.vsphere;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import standin.proxy.RunKeys;

/**
 * Listens with TLS at the given loopback address and port and completes the handshake of each
 * connection, presenting the run's self-signed certificate ({@link RunKeys}). The
 * controller opens such a connection to read the SHA-1 thumbprint of the host's certificate, which it
 * hands to the Transporter for the host's disks; the vSphere calls themselves go to the in-memory
 * inventory of that address ({@link com.vmware.vim25.mo.InMemoryInventory#of(String)}).
 */
public class HttpsEndpoint implements AutoCloseable {

    private final ServerSocket server;

    public HttpsEndpoint(String address) throws Exception {
        this(address, 0);
    }

    /** Listens at the given port of the address (0: a free one). */
    public HttpsEndpoint(String address, int port) throws Exception {
        server = RunKeys.serverContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address));
        Thread acceptor = new Thread(this::accept, "https-endpoint-" + address);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                ((SSLSocket) socket).startHandshake();
            } catch (IOException ignored) {
                // a client that leaves mid-handshake, or the listener closed
            }
        }
    }
}
