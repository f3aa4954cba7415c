package com.ralvidex.proxy.connection;

public class ProxyEndpointInfo {
    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;

    private final String uuid;

    private final boolean isActiveDirectConnect;

    public ProxyEndpointInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid, boolean isActiveDirectConnect) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.isActiveDirectConnect = isActiveDirectConnect;
    }

    /**
     * An endpoint known only by address, key and fingerprint: no uuid, passive direct connect.
     */
    public ProxyEndpointInfo(String host, Integer port, byte[] key, byte[] fingerprint) {
        this(host, port, key, fingerprint, null, false);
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

    public String getUuid() {
        return uuid;
    }

    public boolean isActiveDirectConnect() {
        return isActiveDirectConnect;
    }

    @Override
    public String toString() {
        return "ProxyEndpointInfo{" +
                "uuid='" + uuid + "'" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", isActiveDirectConnect=" + isActiveDirectConnect +
                ", key=" + (key == null ? "" : "******") +
                ", fingerprint=" + (fingerprint == null ? "" : "******") +
                '}';
    }
}
