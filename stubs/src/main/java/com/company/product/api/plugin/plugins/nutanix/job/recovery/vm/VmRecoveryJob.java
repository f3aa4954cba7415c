// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

/** Recovery of an AHV VM from a replica savepoint on its cluster. */
public class VmRecoveryJob extends StatefulJob {
    private NutanixHypervisorHostInfo sourceHostInfo;
    private String sourceSavepointIdentifier;

    public NutanixHypervisorHostInfo getSourceHostInfo() {
        return sourceHostInfo;
    }

    public void setSourceHostInfo(NutanixHypervisorHostInfo sourceHostInfo) {
        this.sourceHostInfo = sourceHostInfo;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public void setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
    }
}
