// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.misc.HostInfo;

/** A Proxmox VE node (API endpoint) with its API token, node, SSH access and the transporter that runs on it. */
public class ProxmoxHypervisorHostInfo extends HostInfo implements EndpointInfo {
    private String apiToken;
    private String nodeId;
    private String currentNodeId;
    private TransporterHostInfo transporterHostInfo;
    private Integer sshPort;
    private String sshUsername;
    private String sshPassword;
    private char[] privateKey;
    private String sshKeyPassphrase;
    private String tempFolder;

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /** The node that hosts the VM now; the configured node until a lookup finds another. */
    public String getCurrentNodeId() {
        return null != currentNodeId ? currentNodeId : nodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public TransporterHostInfo getTransporterHostInfo() {
        return transporterHostInfo;
    }

    public void setTransporterHostInfo(TransporterHostInfo transporterHostInfo) {
        this.transporterHostInfo = transporterHostInfo;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public void setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public void setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    public void setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
    }

    public char[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(char[] privateKey) {
        this.privateKey = privateKey;
    }

    public String getSshKeyPassphrase() {
        return sshKeyPassphrase;
    }

    public void setSshKeyPassphrase(String sshKeyPassphrase) {
        this.sshKeyPassphrase = sshKeyPassphrase;
    }

    public String getTempFolder() {
        return tempFolder;
    }

    public void setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder;
    }

    /** The SSH user: the one given for SSH, else the API user without its realm ("root@pam" gives "root"). */
    public String resolveSshUsername() {
        if (null != sshUsername && !sshUsername.isEmpty()) {
            return sshUsername;
        }
        String user = getUsername();
        return (null != user && user.contains("@")) ? user.substring(0, user.indexOf('@')) : user;
    }

    /** The SSH password: the one given for SSH, else the API password. */
    public String resolveSshPassword() {
        return (null != sshPassword && !sshPassword.isEmpty()) ? sshPassword : getPassword();
    }
}
