// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.management.call;

import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import java.util.List;

/** Removes savepoints (snapshots) of one instance. */
public class DestroySavepointsRequest {
    private AwsAccountInfo awsAccountInfo;
    private String instanceId;
    private List<String> savepointIds;

    public AwsAccountInfo getAwsAccountInfo() {
        return awsAccountInfo;
    }

    public DestroySavepointsRequest setAwsAccountInfo(AwsAccountInfo awsAccountInfo) {
        this.awsAccountInfo = awsAccountInfo;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public DestroySavepointsRequest setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public List<String> getSavepointIds() {
        return savepointIds;
    }

    public DestroySavepointsRequest setSavepointIds(List<String> savepointIds) {
        this.savepointIds = savepointIds;
        return this;
    }
}
