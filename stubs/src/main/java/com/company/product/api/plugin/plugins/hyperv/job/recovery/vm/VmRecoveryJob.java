// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.VmMappingInfo;

/** Fails over to a replica VM: reverts it to a savepoint and makes it the production VM. */
public class VmRecoveryJob extends StatefulJob {
    private HypervHypervisorHostInfo sourceHostInfo;
    private JobObjectInfo sourceVm;
    private String sourceSavepointIdentifier;
    private String targetVmName;
    private VmMappingInfo mappingInfo;
    private boolean generateMac;
    private boolean powerVmOn;

    public HypervHypervisorHostInfo getSourceHostInfo() {
        return sourceHostInfo;
    }

    public void setSourceHostInfo(HypervHypervisorHostInfo sourceHostInfo) {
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

    public String getTargetVmName() {
        return targetVmName;
    }

    public void setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
    }

    public VmMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public void setMappingInfo(VmMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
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
