// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class HostInfo {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private boolean proxyTransporter;
    private boolean remoteResolution;
    private TransporterHostInfo proxyHostInfo;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isProxyTransporter() {
        return proxyTransporter;
    }

    public void setProxyTransporter(boolean proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
    }

    public boolean isRemoteResolution() {
        return remoteResolution;
    }

    public void setRemoteResolution(boolean remoteResolution) {
        this.remoteResolution = remoteResolution;
    }

    public TransporterHostInfo getProxyHostInfo() {
        return proxyHostInfo;
    }

    public void setProxyHostInfo(TransporterHostInfo proxyHostInfo) {
        this.proxyHostInfo = proxyHostInfo;
    }
}
