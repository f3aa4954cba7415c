// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners;

import java.util.List;
import java.util.Set;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.progress.BottleneckStageStats;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;

public interface JobProgressListener {
    void report(UnfinishedJobStateInfo info);

    void report(FinishedJobStateInfo info);

    void reportLogicalSteps(List<LogicalStepInfo> steps);

    void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> modes, boolean updated);

    void reportBottleneckStageStats(BottleneckStageStats stats);

    void reportLiveBottleneckStageStats(BottleneckStageStats stats);

    void markBottleneckUnsupported();
}
