/*
 * Adapts a generic job ticket to the Amazon EC2 job kinds (backup, backup recovery, tape backup
 * recovery, replication and instance recovery) by testing the concrete class of the inherited job
 * field and reading the matching setting from it. The narrowing getters and EC2-only settings
 * throw ActionException when the job is of another kind, while overrides of inherited settings
 * fall back to the superclass instead. Source and target Ec2Service connections are created lazily
 * under the ticket's own lock and kept until cleanup shuts them down, so cleanup belongs after the
 * last use of either connection. Transporter lookups prefer a transporter held by an already open
 * Ec2Service, then a cached one built from the job's transporter host info. The target
 * availability zone comes from the first network interface or, failing that, from an EC2 subnet
 * lookup.
 */
package com.ralvidex.nbr.controller.aws.job;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.ec2.model.DescribeSubnetsRequest;
import com.amazonaws.services.ec2.model.DescribeSubnetsResult;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.List;

public class AwsJobTicket extends JobTicket {
    /**
     * Lazily built by getEc2Source and released by cleanup; both touch it only while holding the
     * lock on this ticket.
     */
    private Ec2Service source = null;
    /**
     * Lazily built by getEc2Target and released by cleanup under the same lock as source.
     */
    private Ec2Service target = null;

    /**
     * Set only through withQuiescingSerivce; stays null until then, and getQuiescingService hands
     * back whatever was set.
     */
    private QuiescingService quiescing = null;

    public AwsJobTicket(final StatefulJob job, JobStopListener stop) {
        super(job, stop);
    }

    /**
     * Shuts down both EC2 connections and nulls the fields, so a later getEc2Source or
     * getEc2Target call builds a fresh connection instead of returning a closed one. Calling it
     * twice is harmless because each field is checked for null first.
     */
    public void cleanup() {
        synchronized (this) {
            if (null != this.source) {
                this.source.shutdown();
                this.source = null;
            }
            if (null != this.target) {
                this.target.shutdown();
                this.target = null;
            }
        }
    }


    /**
     * Returns this ticket so the call can be chained right after construction.
     */
    public AwsJobTicket withQuiescingSerivce(final QuiescingService quiescing) {
        this.quiescing = quiescing;

        return this;
    }

    public QuiescingService getQuiescingService() {
        return this.quiescing;
    }

    /**
     * Each narrowing getter below casts the job to one concrete kind and throws INTERNAL_ERROR on
     * any other kind, so callers must know the job kind before asking.
     */
    public AwsEc2BackupJob getBackupJob() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return (AwsEc2BackupJob) this.job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public AwsEc2BackupRecoveryJob getBackupRecoveryJob() throws ActionException {
        if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return (AwsEc2BackupRecoveryJob) this.job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public AwsEc2TapeBackupRecoveryJob getTapeBackupRecoveryJob() throws ActionException {
        if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return (AwsEc2TapeBackupRecoveryJob) this.job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public AwsEc2ReplicationJob getReplicationJob() throws ActionException {
        if (this.job instanceof AwsEc2ReplicationJob) {
            return (AwsEc2ReplicationJob) this.job;
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public AwsEc2InstanceRecoveryJob getInstanceRecoveryJob() throws ActionException {
        if (this.job instanceof AwsEc2InstanceRecoveryJob) {
            return (AwsEc2InstanceRecoveryJob) this.job;
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    @Override
    public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(final ExecutionState<?> state) {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getDiffTrackingMode();
        }

        return super.changesTrackingMode(state);
    }

    @Override
    public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getNetworkAccelerationMode();
        } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return ((AwsEc2BackupRecoveryJob) this.job).getNetworkAccelerationMode();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return ((AwsEc2TapeBackupRecoveryJob) this.job).getNetworkAccelerationMode();
        }

        return super.getDataCompression();
    }

    @Override
    public boolean useDataEncryption() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isEncryptData();
        } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return ((AwsEc2BackupRecoveryJob) this.job).isEncryptData();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return ((AwsEc2TapeBackupRecoveryJob) this.job).isEncryptData();
        }

        return super.useDataEncryption();
    }

    /**
     * The first call picks the source host from the job and caches the connection, and later calls
     * return the cached one until cleanup. Only a backup job passes its source transporter along;
     * replication and instance recovery connect with a null transporter. Recovery jobs have no
     * source here and get INTERNAL_ERROR.
     */
    public Ec2Service getEc2Source() throws ActionException {
        synchronized (this) {
            if (null == this.source) {
                if (this.job instanceof AwsEc2BackupJob) {
                    this.source = new Ec2Service(((AwsEc2BackupJob) this.job).getSourceHostInfo(), ((AwsEc2BackupJob) this.job).getSourceTransporter());
                } else if (this.job instanceof AwsEc2ReplicationJob) {
                    this.source = new Ec2Service(((AwsEc2ReplicationJob) this.job).getSourceHostInfo(), null);
                } else if (this.job instanceof AwsEc2InstanceRecoveryJob) {
                    this.source = new Ec2Service(((AwsEc2InstanceRecoveryJob) this.job).getSourceHostInfo(), null);
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }

            return this.source;
        }
    }

    /**
     * Mirrors getEc2Source for the target side: the two recovery kinds pass their target
     * transporter, replication passes null, and backup or instance recovery jobs get
     * INTERNAL_ERROR.
     */
    public Ec2Service getEc2Target() throws ActionException {
        synchronized (this) {
            if (null == this.target) {
                if (this.job instanceof AwsEc2BackupRecoveryJob) {
                    this.target = new Ec2Service(((AwsEc2BackupRecoveryJob) this.job).getTargetHostInfo(), ((AwsEc2BackupRecoveryJob) this.job).getTargetTransporter());
                } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
                    this.target = new Ec2Service(((AwsEc2TapeBackupRecoveryJob) this.job).getTargetHostInfo(), ((AwsEc2TapeBackupRecoveryJob) this.job).getTargetTransporter());
                } else if (this.job instanceof AwsEc2ReplicationJob) {
                    this.target = new Ec2Service(((AwsEc2ReplicationJob) this.job).getTargetHostInfo(), null);
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }

            return this.target;
        }
    }

    @Override
    public Transporter getSourceTransporter() throws ActionException {
        // Only looks at a connection already opened by getEc2Source; this method never opens one
        // itself.
        if ((null != this.source) && (null != this.source.getTransporter())) {
            return this.source.getTransporter();
        }

        if (null == this.sourceTransporter) {
            TransporterHostInfo transporter = null;
            if (this.job instanceof AwsEc2BackupJob) {
                transporter = ((AwsEc2BackupJob) this.job).getSourceTransporter();
            } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
                transporter = ((AwsEc2BackupRecoveryJob) this.job).getSourceTransporter();
            } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
                transporter = ((AwsEc2TapeBackupRecoveryJob) this.job).getSourceTransporter();
            }
            if (null == transporter) {
                return super.getSourceTransporter();
            }

            this.sourceTransporter = new Transporter(transporter);
        }

        return this.sourceTransporter;
    }

    @Override
    public Transporter getTargetTransporter() throws ActionException {
        if ((null != this.target) && (null != this.target.getTransporter())) {
            return this.target.getTransporter();
        }

        if (null == this.targetTransporter) {
            TransporterHostInfo transporter = null;
            if (this.job instanceof AwsEc2BackupJob) {
                TransporterHostInfo proxy = ((AwsEc2BackupJob) this.job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((AwsEc2BackupJob) this.job).getSourceTransporter();
            } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
                TransporterHostInfo proxy = ((AwsEc2BackupRecoveryJob) this.job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((AwsEc2BackupRecoveryJob) this.job).getSourceTransporter();
            } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
                TransporterHostInfo proxy = ((AwsEc2TapeBackupRecoveryJob) this.job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((AwsEc2TapeBackupRecoveryJob) this.job).getSourceTransporter();
            }
            if (null == transporter) {
                return super.getTargetTransporter();
            }

            this.targetTransporter = new Transporter(transporter);
        }

        return this.targetTransporter;
    }

    @Override
    public PluginBackupRepository getSourceRepository() throws ActionException {
        if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return ((AwsEc2BackupRecoveryJob) this.job).getSourceBackupRepository();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return (PluginBackupRepository) ((AwsEc2TapeBackupRecoveryJob) this.job).getSourceBackupDataStorage();
        }

        return super.getSourceRepository();
    }

    @Override
    public PluginBackupRepository getTargetRepository() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getTargetBackupRepository();
        }

        return super.getTargetRepository();
    }

    /**
     * Only backup and replication jobs have a source instance; other kinds get INTERNAL_ERROR.
     */
    public Ec2InstanceInfo getSourceInstance() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getSourceVm();
        } else if (this.job instanceof AwsEc2ReplicationJob) {
            return ((AwsEc2ReplicationJob) this.job).getSourceVm();
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Unlike the other narrowing getters, an unsupported job kind here fails with INVALID_ARGUMENT
     * rather than INTERNAL_ERROR.
     */
    public Credential getSourceCredential() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getCredential();
        } else if (this.job instanceof AwsEc2ReplicationJob) {
            return ((AwsEc2ReplicationJob) this.job).getCredential();
        }

        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    @Override
    public String getSourceBackup() throws ActionException {
        if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return ((AwsEc2BackupRecoveryJob) this.job).getSourceBackupObject().getIdentifier();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return ((AwsEc2TapeBackupRecoveryJob) this.job).getSourceBackupObject().getIdentifier();
        }

        return super.getSourceBackup();
    }

    @Override
    public String getTargetBackup() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            if (null == ((AwsEc2BackupJob) this.job).getTargetBackupObject()) {
                return null;
            }

            return ((AwsEc2BackupJob) this.job).getTargetBackupObject().getIdentifier();
        }

        return super.getTargetBackup();
    }

    /**
     * Resolves the availability zone for the recovered instance from the first network interface
     * only. If that interface already names a zone it is returned at once with no EC2 call;
     * otherwise its subnet is looked up through the target connection, or the source connection
     * for instance recovery. Example: first NIC with zone id null and subnet id set leads to a
     * describeSubnets call for that one subnet, and the zone of the first subnet returned is the
     * answer.
     */
    public String extractTargetAvailabilityZone() throws ActionException {
        String subnetId = null;
        Ec2Service service = null;
        if (this.job instanceof AwsEc2BackupRecoveryJob) {
            List<NicInfo> nicList = ((AwsEc2BackupRecoveryJob) this.job).getNetworkInterfaces();
            // An empty interface list leaves subnetId null, which ends in INVALID_ARGUMENT below.
            if (!nicList.isEmpty()) {
                NicInfo firstNic = nicList.get(0);
                if(firstNic.getAvailabilityZoneId() != null) {
                    return firstNic.getAvailabilityZoneId();
                }
                subnetId = firstNic.getSubnetId();
                service = this.getEc2Target();
            }
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            List<NicInfo> nicList = ((AwsEc2TapeBackupRecoveryJob) this.job).getNetworkInterfaces();
            if (!nicList.isEmpty()) {
                NicInfo firstNic = nicList.get(0);
                if(firstNic.getAvailabilityZoneId() != null) {
                    return firstNic.getAvailabilityZoneId();
                }
                subnetId = firstNic.getSubnetId();
                service = this.getEc2Target();
            }
        } else if (this.job instanceof AwsEc2InstanceRecoveryJob) {
            List<NicInfo> nicList = ((AwsEc2InstanceRecoveryJob) this.job).getNetworkInterfaces();
            if (!nicList.isEmpty()) {
                NicInfo firstNic = nicList.get(0);
                if(firstNic.getAvailabilityZoneId() != null) {
                    return firstNic.getAvailabilityZoneId();
                }
                subnetId = firstNic.getSubnetId();
                // Instance recovery has no target connection, so the source connection is used for
                // the lookup.
                service = this.getEc2Source();
            }
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        // Reached when the interface list was empty or the first interface has no subnet id.
        if (null == subnetId) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        try {
            // Opening the connection here may build it through getEc2Target or getEc2Source, which
            // stay cached until cleanup.
            DescribeSubnetsResult result = service.getConnection().describeSubnets(new DescribeSubnetsRequest().withSubnetIds(subnetId));
            // An unknown subnet yields INVALID_ARGUMENT; this ActionException is not an
            // AmazonClientException, so the catch below leaves it unchanged.
            if ((null == result) || (null == result.getSubnets()) || result.getSubnets().isEmpty()) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }

            return result.getSubnets().get(0).getAvailabilityZone();
        } catch (AmazonClientException ex) {
            // SDK client and service errors are wrapped so callers only deal with action
            // exceptions.
            throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, ex);
        }
    }

    @Override
    public int getDisksToProcess() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getDisksToProcess();
        } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return ((AwsEc2BackupRecoveryJob) this.job).getDisksToProcess();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return ((AwsEc2TapeBackupRecoveryJob) this.job).getDisksToProcess();
        }

        return super.getDisksToProcess();
    }

    /**
     * Quiescing applies only to backup and replication jobs, which read it from their
     * application-aware processing flag; other kinds get INTERNAL_ERROR.
     */
    public boolean useQuiescing() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isUseAppAwareProcessing();
        } else if (this.job instanceof AwsEc2ReplicationJob) {
            return ((AwsEc2ReplicationJob) this.job).isUseAppAwareProcessing();
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Same job kinds and failure as useQuiescing, reading whether a failed application-aware step
     * may be ignored.
     */
    public boolean ignoreQuiescingFailure() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isIgnoreAppAwareProcessingFailure();
        } else if (this.job instanceof AwsEc2ReplicationJob) {
            return ((AwsEc2ReplicationJob) this.job).isIgnoreAppAwareProcessingFailure();
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Only the three recovery kinds carry this flag; backup and replication jobs get
     * INTERNAL_ERROR.
     */
    public boolean convertToMagnetic() throws ActionException {
        if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return ((AwsEc2BackupRecoveryJob) this.job).isConvertToMagneticEbsVolume();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return ((AwsEc2TapeBackupRecoveryJob) this.job).isConvertToMagneticEbsVolume();
        } else if (this.job instanceof AwsEc2InstanceRecoveryJob) {
            return ((AwsEc2InstanceRecoveryJob) this.job).isConvertToMagneticEbsVolume();
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }


    /**
     * Maps the backup job's temporary volume type to the volume type names the EC2 API expects:
     * MAGNETIC to standard, GP2_SSD to gp2, GP3_SSD to gp3. Any other enum value, or any job kind
     * other than backup, throws INTERNAL_ERROR.
     */
    public String getTemporaryVolumeType() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            final Constants.EC2_VOLUME_TYPE type = ((AwsEc2BackupJob) this.job).getTemporaryVolumeType();
            switch (type) {
                case MAGNETIC: return "standard";
                case GP2_SSD:  return "gp2";
                case GP3_SSD:  return "gp3";
                default: throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            }
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    @Override
    public boolean isFullWithBackupMerge() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isFullBackup() && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((AwsEc2BackupJob) this.job).getFullBackupMode());
        }

        return super.isFullWithBackupMerge();
    }

    @Override
    public boolean isFullWithActiveBackup() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isFullBackup() && JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((AwsEc2BackupJob) this.job).getFullBackupMode());
        }

        return super.isFullWithActiveBackup();
    }

    @Override
    public boolean isFullBackup() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isFullBackup();
        }

        return super.isFullBackup();
    }

    @Override
    public boolean shouldSkipSwap() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isSkipSwap();
        }

        return super.shouldSkipSwap();
    }

    @Override
    public boolean shouldSkipUnusedBlocks() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isSkipUnusedBlocks();
        }

        return super.shouldSkipUnusedBlocks();
    }

    @Override
    public boolean shouldCheckSkipUnusedBlocks() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isCheckSkipUnusedBlocks();
        }

        return super.shouldCheckSkipUnusedBlocks();
    }

    @Override
    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getTargetBackupRepository();
        }

        return super.getTargetBackupDataStorage();
    }

    @Override
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return ((AwsEc2BackupRecoveryJob) this.job).getSourceBackupRepository();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return ((AwsEc2TapeBackupRecoveryJob) this.job).getSourceBackupDataStorage();
        }

        return super.getSourceBackupDataStorage();
    }

    @Override
    public long getSourceBandwidthLimit() {
        if (!throttleDataReading) {
            return 0;
        }

        Long limit = null;
        if (this.job instanceof AwsEc2BackupJob) {
            limit = ((AwsEc2BackupJob) this.job).getBandwidthLimit();
        } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
            limit = ((AwsEc2BackupRecoveryJob) this.job).getBandwidthLimit();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            limit = ((AwsEc2TapeBackupRecoveryJob) this.job).getBandwidthLimit();
        }

        if (null == limit) {
            return super.getSourceBandwidthLimit();
        }

        // -1 gives the same 0 that is returned when throttling is switched off.
        return (-1L == limit) ? 0 : (limit / 8L);
    }

    @Override
    public long getTargetBandwidthLimit() {
        if (!throttleDataWriting) {
            return 0;
        }

        Long limit = null;
        if (this.job instanceof AwsEc2BackupJob) {
            limit = ((AwsEc2BackupJob) this.job).getBandwidthLimit();
        } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
            limit = ((AwsEc2BackupRecoveryJob) this.job).getBandwidthLimit();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            limit = ((AwsEc2TapeBackupRecoveryJob) this.job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getTargetBandwidthLimit();
        }

        return (-1L == limit) ? 0 : (limit / 8L);
    }

    @Override
    public long getProxyBandwidthLimit() {
        if (!throttleDataTransfer) {
            return 0;
        }

        Long limit = null;
        if (this.job instanceof AwsEc2BackupJob) {
            limit = ((AwsEc2BackupJob) this.job).getBandwidthLimit();
        } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
            limit = ((AwsEc2BackupRecoveryJob) this.job).getBandwidthLimit();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            limit = ((AwsEc2TapeBackupRecoveryJob) this.job).getBandwidthLimit();
        }
        return (null != limit) ? -1L == limit ? 0 : limit / 8L : super.getProxyBandwidthLimit();
    }

    @Override
    public byte[] getSourceVmMetadata() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getSourceVmMetadata();
        }
        return super.getSourceVmMetadata();
    }

    @Override
    public boolean isProfilingEnabled() {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).isProfilingEnabled();
        } else if (this.job instanceof BackupCopyJob) {
            return ((BackupCopyJob)this.job).isProfilingEnabled();
        } else if (this.job instanceof AwsEc2BackupRecoveryJob) {
            return ((AwsEc2BackupRecoveryJob)this.job).profilingEnabled();
        } else if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return ((AwsEc2TapeBackupRecoveryJob)this.job).profilingEnabled();
        }

        return super.isProfilingEnabled();
    }

    @Override
    public boolean isSourceTapeRepository() {
        if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            return true;
        }

        return super.isSourceTapeRepository();
    }

    @Override
    public String getSourceCartridgeUuid() throws ActionException {
        if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            PluginBackupDataStorage storage = ((AwsEc2TapeBackupRecoveryJob) this.job).getSourceBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation) storage ).getCartridge().getUuid();
            } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation) storage ).getCartridge().getUuid();
            }
        }
        return super.getSourceCartridgeUuid();
    }

    /**
     * Reads the job through getJob rather than the field; every kind other than tape backup
     * recovery answers false.
     */
    public boolean isSingleRecoveryPoint() {
        if (this.getJob() instanceof AwsEc2TapeBackupRecoveryJob) {
            AwsEc2TapeBackupRecoveryJob backupRecoveryJob = (AwsEc2TapeBackupRecoveryJob) this.getJob();
            return backupRecoveryJob.isSingleRecoveryPoint();
        }

        return false;
    }

    @Override
    public String getSourceSavepoint() throws ActionException {
        if (this.job instanceof AwsEc2TapeBackupRecoveryJob) {
            AwsEc2TapeBackupRecoveryJob brj = (AwsEc2TapeBackupRecoveryJob) this.job;
            return StringUtils.buildExtendedSavepoint(brj.getSourceSavepointIdentifier(), brj.getInternalSourceIdentifier());
        }

        return super.getSourceSavepoint();
    }

    /**
     * Set only for a backup copy job whose target transporter is a proxy transporter, and then
     * cached. In every other case the field stays null, so the check runs again on each call and
     * null is returned.
     */
    public Transporter getTargetDirectConnectTransporter() throws ActionException {
        if(this.targetDirectConnectTransporter == null) {
            if(this.job instanceof BackupCopyJob) {
                if(getTargetTransporter() != null && getTargetTransporter().getInfo().isProxyTransporter()) {
                    this.targetDirectConnectTransporter = getTargetTransporter();
                }
            }
        }
        return this.targetDirectConnectTransporter;
    }

    /**
     * Only backup and replication jobs define a timestamp format; other kinds get NOT_SUPPORTED.
     */
    public String getTimestampFormat() throws ActionException {
        if (this.job instanceof AwsEc2BackupJob) {
            return ((AwsEc2BackupJob) this.job).getTimestampFormat();
        } else if (this.job instanceof AwsEc2ReplicationJob) {
            return ((AwsEc2ReplicationJob) this.job).getTimestampFormat();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        }
    }

    @Override
    public String toString() {
        return "AwsJobTicket{" +
                "source=" + source +
                ", target=" + target +
                ", quiescing=" + quiescing +
                "} " + super.toString();
    }
}
