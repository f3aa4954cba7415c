// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.model;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.transporter.TransporterConstants;

public class TransporterHostInfo extends HostInfo {
    private String uuid;
    private String name;
    private byte[] key;
    private byte[] fingerprint;
    private String keyPassword;
    private char[] privateKey;
    private Integer sshPort;
    private String internalIp;
    private Integer internalPort;
    private String publicIP;
    private Integer publicPort;
    private String routerIp;
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private TransporterConstants.LOGGING_LEVEL loggingLevel;
    private NotificationService.JOB_ROLE role;
    private TransporterHostProxyInfo transporterHostProxyInfo;
    private String workstationDetectionSkipIndicators;
    private boolean activeDirectConnect;
    private boolean passiveDirectConnect;
    private boolean supportsBottleneckDetection;
    private boolean linuxTransporter;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public char[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(char[] privateKey) {
        this.privateKey = privateKey;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public void setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
    }

    public String getInternalIp() {
        return internalIp;
    }

    public void setInternalIp(String internalIp) {
        this.internalIp = internalIp;
    }

    public Integer getInternalPort() {
        return internalPort;
    }

    public void setInternalPort(Integer internalPort) {
        this.internalPort = internalPort;
    }

    public String getPublicIP() {
        return publicIP;
    }

    public void setPublicIP(String publicIP) {
        this.publicIP = publicIP;
    }

    public Integer getPublicPort() {
        return publicPort;
    }

    public void setPublicPort(Integer publicPort) {
        this.publicPort = publicPort;
    }

    public String getRouterIp() {
        return routerIp;
    }

    public void setRouterIp(String routerIp) {
        this.routerIp = routerIp;
    }

    public Integer getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public void setDataPortRangeStart(Integer dataPortRangeStart) {
        this.dataPortRangeStart = dataPortRangeStart;
    }

    public Integer getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public void setDataPortRangeEnd(Integer dataPortRangeEnd) {
        this.dataPortRangeEnd = dataPortRangeEnd;
    }

    public TransporterConstants.LOGGING_LEVEL getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(TransporterConstants.LOGGING_LEVEL loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    public NotificationService.JOB_ROLE getRole() {
        return role;
    }

    public void setRole(NotificationService.JOB_ROLE role) {
        this.role = role;
    }

    public TransporterHostProxyInfo getTransporterHostProxyInfo() {
        return transporterHostProxyInfo;
    }

    public void setTransporterHostProxyInfo(TransporterHostProxyInfo transporterHostProxyInfo) {
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }

    public String getWorkstationDetectionSkipIndicators() {
        return workstationDetectionSkipIndicators;
    }

    public void setWorkstationDetectionSkipIndicators(String workstationDetectionSkipIndicators) {
        this.workstationDetectionSkipIndicators = workstationDetectionSkipIndicators;
    }

    public boolean isActiveDirectConnect() {
        return activeDirectConnect;
    }

    public void setActiveDirectConnect(boolean activeDirectConnect) {
        this.activeDirectConnect = activeDirectConnect;
    }

    public boolean isPassiveDirectConnect() {
        return passiveDirectConnect;
    }

    public void setPassiveDirectConnect(boolean passiveDirectConnect) {
        this.passiveDirectConnect = passiveDirectConnect;
    }

    public boolean isSupportsBottleneckDetection() {
        return supportsBottleneckDetection;
    }

    public void setSupportsBottleneckDetection(boolean supportsBottleneckDetection) {
        this.supportsBottleneckDetection = supportsBottleneckDetection;
    }

    public boolean isLinuxTransporter() {
        return linuxTransporter;
    }

    public void setLinuxTransporter(boolean linuxTransporter) {
        this.linuxTransporter = linuxTransporter;
    }

    public String toShortString() {
        return "TransporterHostInfo[uuid=" + uuid + ", host=" + getHost() + ", port=" + getPort() + "]";
    }
}
