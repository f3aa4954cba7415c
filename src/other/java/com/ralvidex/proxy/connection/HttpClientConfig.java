/*
 * Collects connection settings for HTTP calls (host, port, path, HTTPS and certificate flags,
 * cookie, optional proxy endpoint and timeouts) through chainable setters that reject bad input
 * when it is set. Unset fields keep sentinel defaults: null host and path, port -1, no proxy, and
 * 60000 for both timeouts.
 */
package com.ralvidex.proxy.connection;

public class HttpClientConfig {

    private static final int CONNECT_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;

    private ProxyEndpointInfo proxyTransporter = null;
    private String serverIP = null;
    /**
     * -1 marks the port as unset; setServerPort accepts only positive values, so -1 cannot be
     * restored once a port is set.
     */
    private int serverPort = -1;
    private String path = null;
    private boolean https = false;
    private boolean ignoreCert;
    private String cookie;
    private int readTimeout = READ_TIMEOUT;
    private int connectTimeout = CONNECT_TIMEOUT;

    /**
     * Sets web proxy details, could be null.
     *
     * @param proxyTransporter   - the proxy config details.
     * @return
     */
    public HttpClientConfig setProxyTransporter(ProxyEndpointInfo proxyTransporter) throws IllegalArgumentException, NullPointerException {
        // A null argument returns early without clearing a proxy stored by an earlier call.
        if(null == proxyTransporter) return this;

        // The checks run host, then port, then fingerprint and key, and the field is assigned only
        // after all of them pass, so a rejected endpoint leaves the previous one in place.
        if(null == proxyTransporter.getHost() || proxyTransporter.getHost().isEmpty())
            throw new IllegalArgumentException("Proxy Transporter IP should be properly initialized...");
        // Comparing getPort with null means it returns a boxed value; a missing port and a
        // non-positive one such as 0 or -8080 are both rejected.
        if(null == proxyTransporter.getPort() || 0 >= proxyTransporter.getPort())
            throw new IllegalArgumentException("Proxy Transporter Port should be properly initialized...");
        if(null == proxyTransporter.getFingerprint() || null == proxyTransporter.getKey())
            throw new IllegalArgumentException("Proxy Transporter should be properly initialized...");
        this.proxyTransporter = proxyTransporter;

        return this;
    }

    /**
     * Sets the hostname/IP we want to connect to with all HTTP calls.
     *
     * @param serverIP
     * @return
     */
    public HttpClientConfig setServerIP(String serverIP) throws IllegalArgumentException, NullPointerException {
        // A null host raises NullPointerException, while an empty string raises
        // IllegalArgumentException.
        if(null == serverIP)
            throw new NullPointerException("Server IP shouldn't be null...");
        if(serverIP.isEmpty())
            throw new IllegalArgumentException("Server IP should be properly initialized...");

        this.serverIP = serverIP;
        return this;
    }

    /**
     * Sets if we want to make a HTTPS call.
     *
     * @param isHTTPS
     * @return
     */
    public HttpClientConfig setHttps(boolean isHTTPS) {
        this.https = isHTTPS;
        return this;
    }

    public HttpClientConfig setCookie(final String cookie) {
        this.cookie = cookie;
        return this;
    }

    /**
     * Sets the HTTP port.
     *
     * @param serverPort
     * @return
     */
    public HttpClientConfig setServerPort(int serverPort) throws IllegalArgumentException {
        // Rejects 0 and negatives but has no upper bound, so 70000 is accepted.
        if(0 >= serverPort)
            throw new IllegalArgumentException("Server Port should be properly initialized...");

        this.serverPort = serverPort;
        return this;
    }

    /**
     * Sets the HTTP URL path if any.
     *
     * @param path
     * @return
     */
    public HttpClientConfig setServerPath(String path) throws IllegalArgumentException, NullPointerException {
        if(null == path)
            throw new NullPointerException("Server Path shouldn't be null...");
        // Only the first character is checked: "/api" passes, "api" throws, and an empty string
        // makes charAt(0) throw StringIndexOutOfBoundsException.
        if('/' != path.charAt(0))
            throw new IllegalArgumentException("Server Path should be properly initialized...");

        this.path = path;
        return this;
    }

    /**
     * Sets flag to ignore self-signed HTTPS certificates.
     *
     * @return
     */
    public HttpClientConfig setIgnoreCertificate(boolean ignoreCert) {
        this.ignoreCert = ignoreCert;
        return this;
    }

    public ProxyEndpointInfo getProxyTransporter() {
        return proxyTransporter;
    }

    public String getServerIP() {
        return serverIP;
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean getIsHTTPS() {
        return https;
    }

    public String getServerPath() {
        return path;
    }

    public boolean getIgnoreCertificate() {
        return ignoreCert;
    }

    public String getCookie() {
        return cookie;
    }

    public HttpClientConfig setConnectTimeout(final int connectTimeout) {
        // Only 0 maps to the default: 0 stores 60000, 5000 stores 5000, and a negative value is
        // stored as given.
        this.connectTimeout = connectTimeout == 0 ? CONNECT_TIMEOUT : connectTimeout;
        return this;
    }

    public HttpClientConfig setReadTimeout(final int readTimeout) {
        // Follows the same rule as the connect timeout: 0 falls back to 60000, and every other
        // value is kept.
        this.readTimeout = readTimeout == 0 ? READ_TIMEOUT : readTimeout;
        return this;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }
}
