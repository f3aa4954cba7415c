// Stand-in for the maker's variant of the SSH library's connection, which can be closed by try-with-resources.
package ch.ethz.ssh2;

import ch.ethz.ssh2.auth.AuthenticationManager;
import ch.ethz.ssh2.channel.ChannelManager;
import ch.ethz.ssh2.crypto.CryptoWishList;
import ch.ethz.ssh2.transport.ClientTransportManager;
import ch.ethz.ssh2.transport.HTTPProxyClientTransportManager;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * An SSH-2 client connection, direct or through an HTTP proxy. It is built on the served
 * library's transport, authentication and channel managers; unlike the served class it is
 * AutoCloseable. The members are those that the controller and the library's SCP client call.
 */
public class Connection implements AutoCloseable {
    private static final String SOFTWARE_VERSION = "Ganymed_262";

    private final String hostname;
    private final int port;
    private final HTTPProxyData proxy;
    private SecureRandom generator;
    private ClientTransportManager tm;
    private AuthenticationManager am;
    private ChannelManager cm;
    private boolean authenticated;

    public Connection(String hostname, int port) {
        this(hostname, port, null);
    }

    public Connection(String hostname, int port, HTTPProxyData proxy) {
        this.hostname = hostname;
        this.port = port;
        this.proxy = proxy;
    }

    public synchronized ConnectionInfo connect() throws IOException {
        return connect(null, 0, 0);
    }

    /**
     * Opens the transport and runs the first key exchange. connectTimeout bounds the TCP connect
     * (0: none); the key exchange waits as long as the transport does.
     */
    public synchronized ConnectionInfo connect(ServerHostKeyVerifier verifier, int connectTimeout, int kexTimeout)
        throws IOException {
        if (null != tm) {
            throw new IOException("Connection to " + hostname + " is already in connected state");
        }
        tm = (null == proxy) ? new ClientTransportManager() : new HTTPProxyClientTransportManager(proxy);
        try {
            tm.connect(hostname, port, SOFTWARE_VERSION, new CryptoWishList(), verifier, new DHGexParameters(),
                connectTimeout, getOrCreateSecureRND());
            return tm.getConnectionInfo(1);
        } catch (IOException ex) {
            close();
            throw new IOException("There was a problem while connecting to " + hostname + ":" + port, ex);
        }
    }

    private void prepareAuthentication() {
        if (null == tm) {
            throw new IllegalStateException("Connection is not established");
        }
        if (authenticated) {
            throw new IllegalStateException("Connection is already authenticated");
        }
        if (null == am) {
            am = new AuthenticationManager(tm);
        }
        if (null == cm) {
            cm = new ChannelManager(tm);
        }
    }

    public synchronized boolean authenticateWithPassword(String user, String password) throws IOException {
        prepareAuthentication();
        authenticated = am.authenticatePassword(user, password);
        return authenticated;
    }

    public synchronized boolean authenticateWithPublicKey(String user, char[] pemPrivateKey, String password)
        throws IOException {
        prepareAuthentication();
        authenticated = am.authenticatePublicKey(user, pemPrivateKey, password, getOrCreateSecureRND());
        return authenticated;
    }

    public synchronized boolean authenticateWithKeyboardInteractive(String user, InteractiveCallback callback)
        throws IOException {
        prepareAuthentication();
        authenticated = am.authenticateInteractive(user, null, callback);
        return authenticated;
    }

    public synchronized String[] getRemainingAuthMethods(String user) throws IOException {
        prepareAuthentication();
        return am.getRemainingMethods(user);
    }

    public synchronized Session openSession() throws IOException {
        if (null == tm || !authenticated) {
            throw new IllegalStateException("Connection is not authenticated");
        }
        return new Session(cm, getOrCreateSecureRND());
    }

    public synchronized String getHostname() {
        return hostname;
    }

    public synchronized int getPort() {
        return port;
    }

    /** Closes every channel and the transport; closing twice does nothing. */
    @Override
    public synchronized void close() {
        if (null != cm) {
            cm.closeAllChannels();
        }
        if (null != tm) {
            tm.close(new Throwable("Closed due to user request."), false);
        }
        tm = null;
        am = null;
        cm = null;
        authenticated = false;
    }

    private SecureRandom getOrCreateSecureRND() {
        if (null == generator) {
            generator = new SecureRandom();
        }
        return generator;
    }
}
