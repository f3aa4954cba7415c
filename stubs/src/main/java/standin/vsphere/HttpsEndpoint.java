// Stands in for a vCenter's or ESX host's HTTPS port: a loopback TLS listener whose certificate gives the host's thumbprint.
package standin.vsphere;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Listens with TLS at the given loopback address (a free port) and completes the handshake of each
 * connection, presenting a self-signed certificate made with the JDK's keytool for that address. The
 * controller opens such a connection to read the SHA-1 thumbprint of the host's certificate, which it
 * hands to the Transporter for the host's disks; the vSphere calls themselves go to the in-memory
 * inventory of that address ({@link com.vmware.vim25.mo.InMemoryInventory#of(String)}).
 */
public class HttpsEndpoint implements AutoCloseable {

    private final ServerSocket server;

    public HttpsEndpoint(String address) throws Exception {
        server = selfSigned(address).getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(address));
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

    private static SSLContext selfSigned(String address) throws Exception {
        File store = File.createTempFile("https-endpoint", ".p12");
        store.delete();
        char[] password = Long.toHexString(System.nanoTime()).toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + address, "-ext", "SAN=ip:" + address,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (0 != keytool.waitFor()) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, password);
        } finally {
            store.delete();
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
