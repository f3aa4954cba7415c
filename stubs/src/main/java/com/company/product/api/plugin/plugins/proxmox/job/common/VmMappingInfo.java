// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.common;

import java.util.HashMap;
import java.util.Map;

/** Which disks of a source VM take part (disk label to included) and the resource pool of its replica. */
public class VmMappingInfo {
    private Map<String, Boolean> vdiskMapping = new HashMap<>();
    private String poolId;

    public Map<String, Boolean> getVdiskMapping() {
        return vdiskMapping;
    }

    public void setVdiskMapping(Map<String, Boolean> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }
}
