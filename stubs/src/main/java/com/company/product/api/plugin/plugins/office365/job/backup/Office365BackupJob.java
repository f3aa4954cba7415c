// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.office365.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import org.joda.time.DateTime;

import java.util.function.Function;

public class Office365BackupJob extends StatefulJob implements SupportsProfiling, BlockSizeAware {
    private Integer blockSize;
    private Credential credential;
    private Credential accountCredential;
    private JobObjectInfo sourceItem;
    private Integer type;
    private SharePointSitesDescriptor sharePointSitesDescriptor;
    private byte[] sourceVmMetadata;
    private TransporterHostInfo targetTransporter;
    private PluginBackupRepository targetBackupRepository;
    private AbstractPluginBackupObject targetBackupObject;
    private String customTargetBackupUuid;
    private JobConstants.DIFF_TRACKING_MODE differentialTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private Function<DateTime, String> formattedDateFunc;
    private Boolean backupGroupMailboxesFiles;
    private Boolean backupEmailMessages;
    private Boolean backupCalendarEvents;
    private Boolean backupContacts;
    private Boolean backupOneNotes;
    private Boolean backupPublicFolders;
    private Boolean backupInPlaceArchive;
    private Boolean backupInPlaceHold;
    private Boolean backupLitigationHold;
    private boolean fullBackup;
    private boolean profilingEnabled;

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public Credential getAccountCredential() {
        return accountCredential;
    }

    public void setAccountCredential(Credential accountCredential) {
        this.accountCredential = accountCredential;
    }

    public JobObjectInfo getSourceItem() {
        return sourceItem;
    }

    public void setSourceItem(JobObjectInfo sourceItem) {
        this.sourceItem = sourceItem;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public SharePointSitesDescriptor getSharePointSitesDescriptor() {
        return sharePointSitesDescriptor;
    }

    public void setSharePointSitesDescriptor(SharePointSitesDescriptor sharePointSitesDescriptor) {
        this.sharePointSitesDescriptor = sharePointSitesDescriptor;
    }

    public byte[] getSourceVmMetadata() {
        return sourceVmMetadata;
    }

    public void setSourceVmMetadata(byte[] sourceVmMetadata) {
        this.sourceVmMetadata = sourceVmMetadata;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public void setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
    }

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public void setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
    }

    public AbstractPluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public void setTargetBackupObject(AbstractPluginBackupObject targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
    }

    public String getCustomTargetBackupUuid() {
        return customTargetBackupUuid;
    }

    public void setCustomTargetBackupUuid(String customTargetBackupUuid) {
        this.customTargetBackupUuid = customTargetBackupUuid;
    }

    public JobConstants.DIFF_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public void setDifferentialTrackingMode(JobConstants.DIFF_TRACKING_MODE differentialTrackingMode) {
        this.differentialTrackingMode = differentialTrackingMode;
    }

    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION getDifferentialTrackingFallbackAction() {
        return differentialTrackingFallbackAction;
    }

    public void setDifferentialTrackingFallbackAction(JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction) {
        this.differentialTrackingFallbackAction = differentialTrackingFallbackAction;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public void setFullBackupMode(JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public void setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
    }

    public Function<DateTime, String> getFormattedDateFunc() {
        return formattedDateFunc;
    }

    public void setFormattedDateFunc(Function<DateTime, String> formattedDateFunc) {
        this.formattedDateFunc = formattedDateFunc;
    }

    public Boolean getBackupGroupMailboxesFiles() {
        return backupGroupMailboxesFiles;
    }

    public void setBackupGroupMailboxesFiles(Boolean backupGroupMailboxesFiles) {
        this.backupGroupMailboxesFiles = backupGroupMailboxesFiles;
    }

    public Boolean getBackupEmailMessages() {
        return backupEmailMessages;
    }

    public void setBackupEmailMessages(Boolean backupEmailMessages) {
        this.backupEmailMessages = backupEmailMessages;
    }

    public Boolean getBackupCalendarEvents() {
        return backupCalendarEvents;
    }

    public void setBackupCalendarEvents(Boolean backupCalendarEvents) {
        this.backupCalendarEvents = backupCalendarEvents;
    }

    public Boolean getBackupContacts() {
        return backupContacts;
    }

    public void setBackupContacts(Boolean backupContacts) {
        this.backupContacts = backupContacts;
    }

    public Boolean getBackupOneNotes() {
        return backupOneNotes;
    }

    public void setBackupOneNotes(Boolean backupOneNotes) {
        this.backupOneNotes = backupOneNotes;
    }

    public Boolean getBackupPublicFolders() {
        return backupPublicFolders;
    }

    public void setBackupPublicFolders(Boolean backupPublicFolders) {
        this.backupPublicFolders = backupPublicFolders;
    }

    public Boolean getBackupInPlaceArchive() {
        return backupInPlaceArchive;
    }

    public void setBackupInPlaceArchive(Boolean backupInPlaceArchive) {
        this.backupInPlaceArchive = backupInPlaceArchive;
    }

    public Boolean getBackupInPlaceHold() {
        return backupInPlaceHold;
    }

    public void setBackupInPlaceHold(Boolean backupInPlaceHold) {
        this.backupInPlaceHold = backupInPlaceHold;
    }

    public Boolean getBackupLitigationHold() {
        return backupLitigationHold;
    }

    public void setBackupLitigationHold(Boolean backupLitigationHold) {
        this.backupLitigationHold = backupLitigationHold;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public void setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
    }

    @Override
    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public void setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }
}
