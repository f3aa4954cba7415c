// Stands in for the director's and the Transporter agent's certificates: one key pair and self-signed certificate made for the run.
package standin.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A PKCS12 key store that the JDK's keytool makes once per run, and the key and trust managers over it. */
public final class RunKeys {

    private static final char[] PASSWORD = "standin".toCharArray();
    private static KeyStore store;

    private RunKeys() {
    }

    static synchronized KeyStore store() throws IOException, GeneralSecurityException, InterruptedException {
        if (null == store) {
            File file = new File(Files.createTempDirectory("standin-keys").toFile(), "run.p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "run", "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-dname", "CN=standin",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (0 != keytool.waitFor()) {
                throw new IOException("keytool: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, PASSWORD);
            }
            store = keys;
        }
        return store;
    }

    public static KeyManagerFactory keyManagerFactory() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store(), PASSWORD);
        return factory;
    }

    public static TrustManagerFactory trustManagerFactory() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store());
        return factory;
    }

    /** The run's certificate, as a peer shows it. */
    public static X509Certificate certificate() throws Exception {
        return (X509Certificate) store().getCertificate("run");
    }

    /** A TLS 1.2 context with the run's key that trusts the run's certificate. */
    public static SSLContext serverContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagerFactory().getKeyManagers(), trustManagerFactory().getTrustManagers(), null);
        return context;
    }

    /** A TLS 1.2 client context that trusts the run's certificate. */
    public static SSLContext clientContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, trustManagerFactory().getTrustManagers(), null);
        return context;
    }
}
