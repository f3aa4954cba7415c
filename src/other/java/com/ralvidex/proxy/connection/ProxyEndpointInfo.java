/*
 * Holds a proxy endpoint's host, port, key and fingerprint; the constructor stores each argument
 * as given, with no null checks, and each getter returns it.
 */
package com.ralvidex.proxy.connection;

@SuppressWarnings("unused")
public class ProxyEndpointInfo {
    private final String host;
    private final Integer port;
    /**
     * The caller's array itself is stored, not a copy, so later changes to that array show through
     * getKey.
     */
    private final byte[] key;
    private final byte[] fingerprint;

    public ProxyEndpointInfo(
            final String host,
            final Integer port,
            final byte[] key,
            final byte[] fingerprint) {

        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }
}
