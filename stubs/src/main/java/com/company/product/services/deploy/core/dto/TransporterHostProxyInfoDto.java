// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.core.dto;

/** The transporter through which an SSH connection is relayed. */
public class TransporterHostProxyInfoDto {
    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;
    private final Integer internalPort;
    private final boolean supportsBottleneckDetection;

    public TransporterHostProxyInfoDto(String host, Integer port, byte[] key, byte[] fingerprint, String uuid,
                                       boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
        this.internalPort = internalPort;
        this.supportsBottleneckDetection = supportsBottleneckDetection;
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
        return activeDirectConnect;
    }

    public Integer getInternalPort() {
        return internalPort;
    }

    public boolean isSupportsBottleneckDetection() {
        return supportsBottleneckDetection;
    }
}
