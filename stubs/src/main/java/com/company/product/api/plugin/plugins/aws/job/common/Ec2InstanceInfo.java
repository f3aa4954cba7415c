// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.common;

/** The EC2 instance a job works on. */
public class Ec2InstanceInfo {
    private String instanceId;

    public String getInstanceId() {
        return instanceId;
    }

    public Ec2InstanceInfo setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }
}
