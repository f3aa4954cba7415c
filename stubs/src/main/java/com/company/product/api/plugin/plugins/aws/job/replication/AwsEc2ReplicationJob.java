// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import java.util.Map;

/** Replication of an EC2 instance into an AMI in a target account and region. */
public class AwsEc2ReplicationJob extends StatefulJob {
    private AwsAccountInfo sourceHostInfo;
    private AwsAccountInfo targetHostInfo;
    private Ec2InstanceInfo sourceVm;
    private Credential credential;
    private Map<String, Boolean> volumeMapping;
    private AmiInfo targetAmi;
    private String targetAmiName;
    private String lastSavepointUuid;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private String timestampFormat;

    public AwsAccountInfo getSourceHostInfo() {
        return sourceHostInfo;
    }

    public AwsEc2ReplicationJob setSourceHostInfo(AwsAccountInfo sourceHostInfo) {
        this.sourceHostInfo = sourceHostInfo;
        return this;
    }

    public AwsAccountInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public AwsEc2ReplicationJob setTargetHostInfo(AwsAccountInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public Ec2InstanceInfo getSourceVm() {
        return sourceVm;
    }

    public AwsEc2ReplicationJob setSourceVm(Ec2InstanceInfo sourceVm) {
        this.sourceVm = sourceVm;
        return this;
    }

    public Credential getCredential() {
        return credential;
    }

    public AwsEc2ReplicationJob setCredential(Credential credential) {
        this.credential = credential;
        return this;
    }

    public Map<String, Boolean> getVolumeMapping() {
        return volumeMapping;
    }

    public AwsEc2ReplicationJob setVolumeMapping(Map<String, Boolean> volumeMapping) {
        this.volumeMapping = volumeMapping;
        return this;
    }

    public AmiInfo getTargetAmi() {
        return targetAmi;
    }

    public AwsEc2ReplicationJob setTargetAmi(AmiInfo targetAmi) {
        this.targetAmi = targetAmi;
        return this;
    }

    public String getTargetAmiName() {
        return targetAmiName;
    }

    public AwsEc2ReplicationJob setTargetAmiName(String targetAmiName) {
        this.targetAmiName = targetAmiName;
        return this;
    }

    public String getLastSavepointUuid() {
        return lastSavepointUuid;
    }

    public AwsEc2ReplicationJob setLastSavepointUuid(String lastSavepointUuid) {
        this.lastSavepointUuid = lastSavepointUuid;
        return this;
    }

    public boolean isUseAppAwareProcessing() {
        return useAppAwareProcessing;
    }

    public AwsEc2ReplicationJob setUseAppAwareProcessing(boolean useAppAwareProcessing) {
        this.useAppAwareProcessing = useAppAwareProcessing;
        return this;
    }

    public boolean isIgnoreAppAwareProcessingFailure() {
        return ignoreAppAwareProcessingFailure;
    }

    public AwsEc2ReplicationJob setIgnoreAppAwareProcessingFailure(boolean ignoreAppAwareProcessingFailure) {
        this.ignoreAppAwareProcessingFailure = ignoreAppAwareProcessingFailure;
        return this;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public AwsEc2ReplicationJob setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
        return this;
    }
}
