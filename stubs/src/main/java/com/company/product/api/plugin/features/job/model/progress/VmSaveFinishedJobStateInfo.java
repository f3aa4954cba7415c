// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.progress;

public interface VmSaveFinishedJobStateInfo extends FinishedJobStateInfo {
    String[] getSavepointUuid();
}
