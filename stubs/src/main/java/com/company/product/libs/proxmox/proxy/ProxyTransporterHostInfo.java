// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.proxy;

/** The transporter through which the Proxmox API is reached. */
public class ProxyTransporterHostInfo {
    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;
    private final Integer internalPort;

    public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid,
                                    boolean activeDirectConnect, Integer internalPort) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
        this.internalPort = internalPort;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUuid() {
        return uuid;
    }
}
