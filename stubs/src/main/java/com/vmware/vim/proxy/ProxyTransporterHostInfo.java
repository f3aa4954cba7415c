// Stand-in for the maker's vSphere SDK variant: the Transporter proxy that a connection to a host goes through.
package com.vmware.vim.proxy;

public class ProxyTransporterHostInfo {
    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;

    public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint) {
        this(host, port, key, fingerprint, null, false);
    }

    public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid, boolean activeDirectConnect) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
    }

    public String getHost() {
        return this.host;
    }

    public Integer getPort() {
        return this.port;
    }

    public byte[] getKey() {
        return this.key;
    }

    public byte[] getFingerprint() {
        return this.fingerprint;
    }

    public String getUuid() {
        return this.uuid;
    }

    public boolean isActiveDirectConnect() {
        return this.activeDirectConnect;
    }
}
