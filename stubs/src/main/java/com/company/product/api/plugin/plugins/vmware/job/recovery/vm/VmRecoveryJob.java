// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;

/** Recovers a replica VM (fail-over), from a savepoint or a real-time journal point. */
public class VmRecoveryJob extends StatefulJob {
    private VmwareHypervisorHostInfo sourceHostInfo;
    private JobObjectInfo sourceVm;
    private VmwareTransporterHostInfo sourceTransporter;
    private String sourceSavepointIdentifier;
    private String targetVmName;
    private BackupRecoveryMappingInfo mappingInfo;
    private boolean generateMac;
    private boolean powerVmOn;
    private boolean realtimeReplicaFailover;
    private boolean removeJournalDisks;
    private RealtimeReplicationHostInfo journalServiceHostInfo;
    private String journalExtentId;
    private Long journalExtentTime;
    private Long selectedTime;
    private Lock transporterExclusiveLock;

    public VmwareHypervisorHostInfo getSourceHostInfo() {
        return sourceHostInfo;
    }

    public VmRecoveryJob setSourceHostInfo(VmwareHypervisorHostInfo sourceHostInfo) {
        this.sourceHostInfo = sourceHostInfo;
        return this;
    }

    public JobObjectInfo getSourceVm() {
        return sourceVm;
    }

    public VmRecoveryJob setSourceVm(JobObjectInfo sourceVm) {
        this.sourceVm = sourceVm;
        return this;
    }

    public VmwareTransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public VmRecoveryJob setSourceTransporter(VmwareTransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public VmRecoveryJob setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public VmRecoveryJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public BackupRecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public VmRecoveryJob setMappingInfo(BackupRecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
        return this;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public VmRecoveryJob setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public VmRecoveryJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }

    public boolean isRealtimeReplicaFailover() {
        return realtimeReplicaFailover;
    }

    public VmRecoveryJob setRealtimeReplicaFailover(boolean realtimeReplicaFailover) {
        this.realtimeReplicaFailover = realtimeReplicaFailover;
        return this;
    }

    public boolean isRemoveJournalDisks() {
        return removeJournalDisks;
    }

    public VmRecoveryJob setRemoveJournalDisks(boolean removeJournalDisks) {
        this.removeJournalDisks = removeJournalDisks;
        return this;
    }

    public RealtimeReplicationHostInfo getJournalServiceHostInfo() {
        return journalServiceHostInfo;
    }

    public VmRecoveryJob setJournalServiceHostInfo(RealtimeReplicationHostInfo journalServiceHostInfo) {
        this.journalServiceHostInfo = journalServiceHostInfo;
        return this;
    }

    public String getJournalExtentId() {
        return journalExtentId;
    }

    public VmRecoveryJob setJournalExtentId(String journalExtentId) {
        this.journalExtentId = journalExtentId;
        return this;
    }

    public Long getJournalExtentTime() {
        return journalExtentTime;
    }

    public VmRecoveryJob setJournalExtentTime(Long journalExtentTime) {
        this.journalExtentTime = journalExtentTime;
        return this;
    }

    public Long getSelectedTime() {
        return selectedTime;
    }

    public VmRecoveryJob setSelectedTime(Long selectedTime) {
        this.selectedTime = selectedTime;
        return this;
    }

    public Lock getTransporterExclusiveLock() {
        return transporterExclusiveLock;
    }

    public VmRecoveryJob setTransporterExclusiveLock(Lock transporterExclusiveLock) {
        this.transporterExclusiveLock = transporterExclusiveLock;
        return this;
    }
}
