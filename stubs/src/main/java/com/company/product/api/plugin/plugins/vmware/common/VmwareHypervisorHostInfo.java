// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.common;

import com.company.product.api.plugin.misc.HostInfo;

/** An ESX host or vCenter and the credentials to reach it. */
public class VmwareHypervisorHostInfo extends HostInfo {
    private Integer sshPort;
    private boolean freeEsx;

    public Integer getSshPort() {
        return sshPort;
    }

    public VmwareHypervisorHostInfo setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public boolean isFreeEsx() {
        return freeEsx;
    }

    public VmwareHypervisorHostInfo setFreeEsx(boolean freeEsx) {
        this.freeEsx = freeEsx;
        return this;
    }
}
