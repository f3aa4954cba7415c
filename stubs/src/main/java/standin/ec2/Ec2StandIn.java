// Stands in for the AWS EC2 and IAM endpoints (https://ec2.<region>.amazonaws.com/, https://iam.amazonaws.com/) that the AWS SDK calls.
package standin.ec2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A loopback HTTPS proxy that is also the EC2 and IAM endpoint: the SDK, told by the system properties
 * {@code https.proxyHost}/{@code https.proxyPort} to go through it, opens a {@code CONNECT} tunnel, then
 * speaks TLS inside it (with a self-signed certificate made by {@code keytool} at start-up, which the SDK
 * accepts under {@code com.amazonaws.sdk.disableCertChecking}) and sends its Query API requests. Each
 * request is answered by the {@link Ec2Inventory} in the XML that the SDK's unmarshallers read. The
 * inventory is held in memory and filled by the run file's inventory calls; a volume or a snapshot is
 * a file under {@code root/ec2/volumes} or {@code root/ec2/snapshots} named by its id, made when the
 * stand-in creates it (a volume attached to the Transporter's instance is the file of its device,
 * {@code root/dev/<device>}, until it is detached; see {@link Ec2Inventory}).
 */
public class Ec2StandIn implements AutoCloseable {

    private final ServerSocket server;
    private final SSLContext tls;
    private final Ec2Inventory inventory;

    public Ec2StandIn(int port, File root) throws Exception {
        inventory = new Ec2Inventory(root);
        tls = selfSigned(new File(root, "ec2"));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::accept, "ec2-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Ec2Inventory inventory() {
        return inventory;
    }

    /** Sets the system properties that send the SDK's calls here (as the run file's "system" section does). */
    public Ec2StandIn routeSdk() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(getPort()));
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** A key pair and self-signed certificate for the AWS host names, made with the JDK's keytool. */
    private static SSLContext selfSigned(File folder) throws Exception {
        folder.mkdirs();
        File store = File.createTempFile("ec2-standin", ".p12", folder);
        store.delete();
        char[] password = Long.toHexString(System.nanoTime()).toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "ec2", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=amazonaws.com", "-ext", "SAN=dns:amazonaws.com,dns:iam.amazonaws.com,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (0 != keytool.waitFor()) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, password);
        }
        store.delete();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "ec2-standin-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One proxy connection: the CONNECT, then TLS and the requests inside the tunnel. */
    private void serve(Socket plain) {
        try (Socket socket = plain) {
            InputStream in = socket.getInputStream();
            String connect = readHead(in);
            if (null == connect || !connect.startsWith("CONNECT ")) {
                socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String host = connect.split(" ")[1].replaceFirst(":\\d+$", "");
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true)) {
                tunnel.setUseClientMode(false);
                tunnel.startHandshake();
                InputStream requests = tunnel.getInputStream();
                OutputStream answers = tunnel.getOutputStream();
                for (String head; null != (head = readHead(requests)); ) {
                    answer(head, requests, answers);
                }
            }
        } catch (IOException dropped) {
            // the client closed the connection
        }
    }

    private void answer(String head, InputStream in, OutputStream out) throws IOException {
        String[] lines = head.split("\r\n");
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(length);
        Map<String, String> params = new LinkedHashMap<>();
        String query = lines[0].split(" ")[1];
        String form = (query.contains("?") ? query.substring(query.indexOf('?') + 1) + "&" : "") + new String(body, StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Ec2Inventory.Answer answer = inventory.call(headers.getOrDefault("host", ""), params);
        byte[] xml = answer.xml().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + answer.status() + (200 == answer.status() ? " OK" : " Bad Request") + "\r\n"
                + "Content-Type: text/xml;charset=UTF-8\r\nContent-Length: " + xml.length + "\r\n"
                + "x-amzn-RequestId: " + answer.requestId() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(xml);
        out.flush();
    }

    /** The request line and headers up to the empty line, or null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int b; -1 != (b = in.read()); ) {
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : ('\r' == b ? 1 : 0);
            if (4 == matched) {
                return head.toString(StandardCharsets.US_ASCII);
            }
        }
        return null;
    }
}
