// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A transporter running in a VM on a Nutanix cluster, to which disks can be hot-added. */
public class NutanixTransporterHostInfo extends TransporterHostInfo {
    /** One lock per transporter VM, shared by all jobs that attach disks to it. */
    private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    private NutanixHypervisorHostInfo hostInfo;
    private String vmUuid;

    public NutanixHypervisorHostInfo getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(NutanixHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    public String getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(String vmUuid) {
        this.vmUuid = vmUuid;
    }

    public Lock getLock() {
        return LOCKS.computeIfAbsent(String.valueOf(vmUuid), key -> new Lock());
    }
}
