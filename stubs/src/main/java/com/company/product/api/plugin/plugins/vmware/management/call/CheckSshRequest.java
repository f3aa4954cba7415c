// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;

/** Asks whether a host accepts SSH logins, through a Transporter proxy when one is given. */
public class CheckSshRequest {
    private String host;
    private Integer sshPort;
    private String username;
    private String password;
    private TransporterHostProxyInfo transporterHostProxyInfo;

    public String getHost() {
        return host;
    }

    public CheckSshRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public CheckSshRequest setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CheckSshRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CheckSshRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public TransporterHostProxyInfo getTransporterHostProxyInfo() {
        return transporterHostProxyInfo;
    }

    public CheckSshRequest setTransporterHostProxyInfo(TransporterHostProxyInfo transporterHostProxyInfo) {
        this.transporterHostProxyInfo = transporterHostProxyInfo;
        return this;
    }
}
