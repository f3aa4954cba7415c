// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.common;

import java.util.HashMap;
import java.util.Map;

/** Where a recovered VM goes: the storage of each disk label, the bridge of each NIC, the VLAN tag of each NIC and the resource pool. */
public class RecoveryMappingInfo {
    private Map<String, String> vdiskMapping = new HashMap<>();
    private Map<String, String> vnicMapping = new HashMap<>();
    private Map<String, String> vnicVlanMapping = new HashMap<>();
    private String poolId;

    public Map<String, String> getVdiskMapping() {
        return vdiskMapping;
    }

    public void setVdiskMapping(Map<String, String> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }

    public Map<String, String> getVnicMapping() {
        return vnicMapping;
    }

    public void setVnicMapping(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
    }

    public Map<String, String> getVnicVlanMapping() {
        return vnicVlanMapping;
    }

    public void setVnicVlanMapping(Map<String, String> vnicVlanMapping) {
        this.vnicVlanMapping = vnicVlanMapping;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }
}
