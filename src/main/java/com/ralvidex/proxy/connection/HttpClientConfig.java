package com.ralvidex.proxy.connection;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.core5.http.config.Lookup;

public class HttpClientConfig {

    private static final int CONNECT_TIMEOUT = 60 * 1000; // milliseconds
    private static final int READ_TIMEOUT = 60 * 1000; // milliseconds

    private ProxyEndpointInfo proxyTransporter = null;
    private Lookup<AuthSchemeFactory> authProviders = null; // null => use defaults
    private String serverIP = null;
    private int serverPort = -1;
    private String path = null;
    private boolean https = false;
    private boolean ignoreCert;
    private String cookie;
    private int readTimeout = READ_TIMEOUT;
    private int connectTimeout = CONNECT_TIMEOUT;
    private Integer validateAfterInactivity;

    public HttpClientConfig setProxyTransporter(ProxyEndpointInfo proxyTransporter) throws IllegalArgumentException, NullPointerException {
        if (null == proxyTransporter) {
            return this;
        }
        if (null == proxyTransporter.getHost() || proxyTransporter.getHost().isEmpty()) {
            throw new IllegalArgumentException("Proxy Transporter IP should be properly initialized...");
        }
        if (null == proxyTransporter.getPort() || 0 >= proxyTransporter.getPort()) {
            throw new IllegalArgumentException("Proxy Transporter Port should be properly initialized...");
        }
        if (!proxyTransporter.isActiveDirectConnect() && (null == proxyTransporter.getFingerprint() || null == proxyTransporter.getKey())) {
            throw new IllegalArgumentException("Proxy Transporter should be properly initialized...");
        }

        this.proxyTransporter = proxyTransporter;

        return this;
    }

    public HttpClientConfig setServerIP(String serverIP) throws IllegalArgumentException, NullPointerException {
        if (null == serverIP) {
            throw new NullPointerException("Server IP shouldn't be null...");
        }
        if (serverIP.isEmpty()) {
            throw new IllegalArgumentException("Server IP should be properly initialized...");
        }

        this.serverIP = serverIP;

        return this;
    }

    public HttpClientConfig setHttps(boolean isHTTPS) {
        this.https = isHTTPS;

        return this;
    }

    public HttpClientConfig setCookie(String cookie) {
        this.cookie = cookie;

        return this;
    }

    public HttpClientConfig setServerPort(int serverPort) throws IllegalArgumentException {
        if (0 >= serverPort) {
            throw new IllegalArgumentException("Server Port should be properly initialized...");
        }

        this.serverPort = serverPort;

        return this;
    }

    public HttpClientConfig setServerPath(String path) throws IllegalArgumentException, NullPointerException {
        if (null == path) {
            throw new NullPointerException("Server Path shouldn't be null...");
        }
        if (path.charAt(0) != '/') {
            throw new IllegalArgumentException("Server Path should be properly initialized...");
        }

        this.path = path;

        return this;
    }

    public HttpClientConfig setIgnoreCertificate(boolean ignoreCert) {
        this.ignoreCert = ignoreCert;

        return this;
    }

    public ProxyEndpointInfo getProxyTransporter() {
        return this.proxyTransporter;
    }

    public String getServerIP() {
        return this.serverIP;
    }

    public int getServerPort() {
        return this.serverPort;
    }

    public boolean getIsHTTPS() {
        return this.https;
    }

    public String getServerPath() {
        return this.path;
    }

    public boolean getIgnoreCertificate() {
        return ignoreCert;
    }

    public String getCookie() {
        return this.cookie;
    }

    public HttpClientConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;

        return this;
    }

    public HttpClientConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;

        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getValidateAfterInactivity() {
        return validateAfterInactivity;
    }

    public HttpClientConfig setValidateAfterInactivity(Integer validateAfterInactivity) {
        this.validateAfterInactivity = validateAfterInactivity;
        return this;
    }

    public Lookup<AuthSchemeFactory> getAuthProviders() {
        return this.authProviders;
    }

    public HttpClientConfig setAuthProviders(Lookup<AuthSchemeFactory> authProviders) {
        this.authProviders = authProviders;

        return this;
    }
}
