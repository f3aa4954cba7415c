// Stand-in for the maker's variant of the SSH library's HTTP proxy settings, which also carry the Transporter proxy.
package ch.ethz.ssh2;

/**
 * HTTP proxy settings of a connection. Besides the plain HTTP proxy fields that the library's
 * transport reads, it keeps the Transporter proxy identity (key, fingerprint, uuid, direct connect
 * mode) that the controller hands in.
 */
public class HTTPProxyData implements ProxyData {
    public final String proxyHost;
    public final int proxyPort;
    public final String proxyUser;
    public final String proxyPass;
    public final String[] requestHeaderLines;
    public final byte[] key;
    public final byte[] fingerprint;
    public final String uuid;
    public final boolean activeDirectConnect;

    public HTTPProxyData(String proxyHost, int proxyPort) {
        this(proxyHost, proxyPort, null, null);
    }

    public HTTPProxyData(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
        this(proxyHost, proxyPort, proxyUser, proxyPass, null);
    }

    public HTTPProxyData(String proxyHost, int proxyPort, String proxyUser, String proxyPass,
            String[] requestHeaderLines) {
        this(proxyHost, proxyPort, proxyUser, proxyPass, requestHeaderLines, null, null, null, false);
    }

    public HTTPProxyData(String proxyHost, int proxyPort, String proxyUser, String proxyPass,
            String[] requestHeaderLines, byte[] key, byte[] fingerprint) {
        this(proxyHost, proxyPort, proxyUser, proxyPass, requestHeaderLines, key, fingerprint, null, false);
    }

    public HTTPProxyData(String proxyHost, int proxyPort, String proxyUser, String proxyPass,
            String[] requestHeaderLines, byte[] key, byte[] fingerprint, String uuid, boolean activeDirectConnect) {
        if (null == proxyHost) {
            throw new IllegalArgumentException("proxyHost must be non-null");
        }
        if (proxyPort < 0 || proxyPort > 65535) {
            throw new IllegalArgumentException("proxyPort out of range");
        }
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
        this.requestHeaderLines = requestHeaderLines;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
    }
}
