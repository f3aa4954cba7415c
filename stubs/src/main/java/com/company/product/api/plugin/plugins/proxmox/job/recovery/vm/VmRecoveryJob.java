// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.RecoveryMappingInfo;

/** Recovery (failover) of a replica VM to one of its savepoints. */
public class VmRecoveryJob extends StatefulJob {
    private ProxmoxHypervisorHostInfo sourceHostInfo;
    private JobObjectInfo sourceVm;
    private String sourceSavepointIdentifier;
    private RecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private boolean generateMac;
    private boolean powerVmOn;

    public ProxmoxHypervisorHostInfo getSourceHostInfo() {
        return sourceHostInfo;
    }

    public void setSourceHostInfo(ProxmoxHypervisorHostInfo sourceHostInfo) {
        this.sourceHostInfo = sourceHostInfo;
    }

    public JobObjectInfo getSourceVm() {
        return sourceVm;
    }

    public void setSourceVm(JobObjectInfo sourceVm) {
        this.sourceVm = sourceVm;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public void setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
    }

    public RecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public void setMappingInfo(RecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public void setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public void setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public void setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
    }
}
