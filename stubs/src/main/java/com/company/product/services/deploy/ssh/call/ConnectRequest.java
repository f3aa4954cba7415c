// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.ssh.call;

import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

/** A request to open an SSH connection. */
public class ConnectRequest {
    private final SshConnectionInfo connectionInfo;

    public ConnectRequest(SshConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public SshConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
