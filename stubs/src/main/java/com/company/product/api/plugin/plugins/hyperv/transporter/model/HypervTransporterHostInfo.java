// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;

/** A Transporter that runs in a VM of a Hyper-V host, so the host can hot-add disks to it. */
public class HypervTransporterHostInfo extends TransporterHostInfo {
    private String vmInstanceId;
    private HypervHypervisorHostInfo hostInfo;
    private Lock lock = new Lock();

    public String getVmInstanceId() {
        return vmInstanceId;
    }

    public void setVmInstanceId(String vmInstanceId) {
        this.vmInstanceId = vmInstanceId;
    }

    public HypervHypervisorHostInfo getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(HypervHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    /** The lock that jobs take while they hot-add disks to this Transporter's VM. */
    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock) {
        this.lock = lock;
    }
}
