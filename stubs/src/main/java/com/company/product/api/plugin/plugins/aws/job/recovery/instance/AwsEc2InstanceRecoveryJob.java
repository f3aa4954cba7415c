// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import java.util.List;
import java.util.Map;

/** Recovery of an EC2 instance from a replica AMI. */
public class AwsEc2InstanceRecoveryJob extends StatefulJob {
    private AwsAccountInfo sourceHostInfo;
    private String sourceAmiId;
    private String lastSavepointUuid;
    private String targetInstanceName;
    private String targetInstanceType;
    private String targetKeyPairName;
    private List<NicInfo> networkInterfaces;
    private Map<String, Integer> volumeMapping;
    private boolean convertToMagneticEbsVolume;
    private boolean powerVmOn;

    public AwsAccountInfo getSourceHostInfo() {
        return sourceHostInfo;
    }

    public AwsEc2InstanceRecoveryJob setSourceHostInfo(AwsAccountInfo sourceHostInfo) {
        this.sourceHostInfo = sourceHostInfo;
        return this;
    }

    public String getSourceAmiId() {
        return sourceAmiId;
    }

    public AwsEc2InstanceRecoveryJob setSourceAmiId(String sourceAmiId) {
        this.sourceAmiId = sourceAmiId;
        return this;
    }

    public String getLastSavepointUuid() {
        return lastSavepointUuid;
    }

    public AwsEc2InstanceRecoveryJob setLastSavepointUuid(String lastSavepointUuid) {
        this.lastSavepointUuid = lastSavepointUuid;
        return this;
    }

    public String getTargetInstanceName() {
        return targetInstanceName;
    }

    public AwsEc2InstanceRecoveryJob setTargetInstanceName(String targetInstanceName) {
        this.targetInstanceName = targetInstanceName;
        return this;
    }

    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    public AwsEc2InstanceRecoveryJob setTargetInstanceType(String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    public String getTargetKeyPairName() {
        return targetKeyPairName;
    }

    public AwsEc2InstanceRecoveryJob setTargetKeyPairName(String targetKeyPairName) {
        this.targetKeyPairName = targetKeyPairName;
        return this;
    }

    public List<NicInfo> getNetworkInterfaces() {
        return networkInterfaces;
    }

    public AwsEc2InstanceRecoveryJob setNetworkInterfaces(List<NicInfo> networkInterfaces) {
        this.networkInterfaces = networkInterfaces;
        return this;
    }

    public Map<String, Integer> getVolumeMapping() {
        return volumeMapping;
    }

    public AwsEc2InstanceRecoveryJob setVolumeMapping(Map<String, Integer> volumeMapping) {
        this.volumeMapping = volumeMapping;
        return this;
    }

    public boolean isConvertToMagneticEbsVolume() {
        return convertToMagneticEbsVolume;
    }

    public AwsEc2InstanceRecoveryJob setConvertToMagneticEbsVolume(boolean convertToMagneticEbsVolume) {
        this.convertToMagneticEbsVolume = convertToMagneticEbsVolume;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public AwsEc2InstanceRecoveryJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }
}
