// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners.volatiles;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;

public interface JobVolatileObjectListener {
    boolean reportCreation(ReportCreationRequest request);

    boolean reportRemoval(ReportRemovalRequest request);

    boolean reportObsolete(ReportObsoleteRequest request);

    void reportUnknown(ReportObsoleteRequest request);
}
