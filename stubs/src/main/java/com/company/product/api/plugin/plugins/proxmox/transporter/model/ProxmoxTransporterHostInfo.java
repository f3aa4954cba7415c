// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A transporter running on or beside a Proxmox node. */
public class ProxmoxTransporterHostInfo extends TransporterHostInfo {
    private ProxmoxHypervisorHostInfo hostInfo;
    private String vmUuid;

    public ProxmoxHypervisorHostInfo getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(ProxmoxHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    public String getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(String vmUuid) {
        this.vmUuid = vmUuid;
    }

    /** One lock per transporter, shared by all jobs that attach devices to it. */
    private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    public Lock getLock() {
        return LOCKS.computeIfAbsent(String.valueOf(getUuid()), key -> new Lock());
    }
}
