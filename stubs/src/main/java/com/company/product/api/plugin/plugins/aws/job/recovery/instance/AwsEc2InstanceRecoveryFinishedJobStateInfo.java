// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/** Outcome of an instance recovery from a replica: the recovered instance. */
public interface AwsEc2InstanceRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
    String getRecoveredInstanceId();
}
