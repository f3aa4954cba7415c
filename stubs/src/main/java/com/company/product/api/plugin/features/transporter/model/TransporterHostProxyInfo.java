// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.model;

public class TransporterHostProxyInfo {
    private String proxyHost;
    private Integer proxyPort;
    private byte[] key;
    private byte[] fingerprint;
    private String uuid;
    private boolean activeDirectConnect;
    private Integer internalPort;
    private boolean supportsBottleneckDetection;

    public TransporterHostProxyInfo() {
    }

    public TransporterHostProxyInfo(String proxyHost, Integer proxyPort, byte[] key, byte[] fingerprint) {
        this(proxyHost, proxyPort, key, fingerprint, null, false);
    }

    public TransporterHostProxyInfo(String proxyHost, Integer proxyPort, byte[] key, byte[] fingerprint, String uuid,
            boolean activeDirectConnect) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
    }

    public TransporterHostProxyInfo(String proxyHost, Integer proxyPort, byte[] key, byte[] fingerprint, String uuid,
            boolean activeDirectConnect, Integer internalPort, boolean supportsBottleneckDetection) {
        this(proxyHost, proxyPort, key, fingerprint, uuid, activeDirectConnect);
        this.internalPort = internalPort;
        this.supportsBottleneckDetection = supportsBottleneckDetection;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(byte[] fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isActiveDirectConnect() {
        return activeDirectConnect;
    }

    public void setActiveDirectConnect(boolean activeDirectConnect) {
        this.activeDirectConnect = activeDirectConnect;
    }

    public Integer getInternalPort() {
        return internalPort;
    }

    public void setInternalPort(Integer internalPort) {
        this.internalPort = internalPort;
    }

    public boolean isSupportsBottleneckDetection() {
        return supportsBottleneckDetection;
    }

    public void setSupportsBottleneckDetection(boolean supportsBottleneckDetection) {
        this.supportsBottleneckDetection = supportsBottleneckDetection;
    }
}
