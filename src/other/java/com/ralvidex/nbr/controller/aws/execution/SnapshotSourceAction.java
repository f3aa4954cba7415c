/*
 * Takes EBS snapshots of a source EC2 instance's volumes for a backup or replication job and
 * records the results in the execution state. doExecute builds one volume ticket per disk that has
 * a source base, collects the instance configuration through Vm.backup, flags volumes dropped from
 * the job's mapping as skipped, decides whether to quiesce the OS, and runs Snapshot.create,
 * retrying once without quiescing when that failure may be ignored. It then rebuilds the current
 * disk list with differential base actions, stores NIC data, saves the configuration blob when it
 * changed, and sets a naming hint. execute turns failures into notification events, and commit and
 * cleanup both delete the snapshots and the configuration file, logging any error.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.state.ISnapshotState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Snapshot;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Keeps no fields; data passes from doExecute to doCleanup only through the execution state's
 * current disks and config name.
 */
public class SnapshotSourceAction extends ActionBase {
    /**
     * Returns true when the job's volume mapping has no entry for the volume id or maps it to
     * false, so only ids mapped to true stay in use; e.g. a mapping {vol-a: true} skips vol-b. Job
     * types other than the two EC2 ones fail with INTERNAL_ERROR.
     */
    private boolean skipSourceVolume( StatefulJob job, final String volume ) throws ActionException {
        if ( job instanceof AwsEc2BackupJob ) {
            return false == ((AwsEc2BackupJob) job).getVolumeMapping().containsKey(volume)
                    || false == ((AwsEc2BackupJob) job).getVolumeMapping().get(volume);
        } else if ( job instanceof AwsEc2ReplicationJob ) {
            return false == ((AwsEc2ReplicationJob) job).getVolumeMapping().containsKey(volume)
                    || false == ((AwsEc2ReplicationJob) job).getVolumeMapping().get(volume);
        } else throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Lists the reasons treated as quiescing failures, which doExecute may ignore by retrying
     * without quiescing: the OS quiescing, VSS and SSH reasons, plus the AWS missing-script
     * reason.
     */
    private boolean isQuiescingError( ActionException ex ) {
        return ex.getReason() == ActionException.FailureReason.OS_QUIESCING_FAILED ||
                ex.getReason() == ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED ||
                ex.getReason() == ActionException.FailureReason.OS_QUIESCING_CREDENTIALS ||
                ex.getReason() == ActionException.FailureReason.VSS_SERVICE_UNAVAILABLE ||
                ex.getReason() == ActionException.FailureReason.SSH_CONNECTION ||
                ex.getReason() == ActionException.FailureReason.SSH_AUTHENTICATION ||
                ex.getReason() == ActionException.FailureReason.SSH_COMMAND_TIMEOUT ||
                ex.getReason() == ActionException.FailureReason.SSH_COMMAND_FAILURE ||
                ( ex instanceof AwsActionException &&
                        ((AwsActionException) ex).getAwsReason() ==
                                AwsActionException.AwsFailureReason.QUIESCING_SCRIPT_MISSING );
    }

    private void doExecute( AwsJobTicket ticket, ExecutionState state ) throws ActionException {
        // Keyed by device label and handed to both Vm.backup and the snapshot operation.
        HashMap<String, Vm.VolumeTicket> volumes = new HashMap<>();
        for ( DiskState volume : state.getDisksState().values() ) {
            // Skip volumes without a source base
            if ( null == volume.getSourceBase() ) continue;
            // State capacity is in bytes and the ticket's is in GiB: 10737418240 / 1073741824 =
            // 10; integer division drops any remainder, so 1.5 GiB becomes 1.
            volumes.put(volume.getLabel(), new Vm.VolumeTicket()
                    .setUuid(volume.getUuid())
                    .setDevice(volume.getLabel())
                    .setOrigin(volume.getSourceBase())
                    .setCapacityGb(volume.getCapacity() / ( (long) 1024 * 1024 * 1024 )));
        }
        Ec2Service service = ticket.getEc2Source();
        // Returns the instance configuration builder that is used at the end for NICs, the config
        // blob and the name hint.
        Ec2Backup.Instance.Builder config = Vm.backup(
                ticket.getSourceInstance().getInstanceId(), volumes, service);
        // Check if we should use disk from selection at all or it has been removed from selection
        for ( Vm.VolumeTicket volume : volumes.values() ) {
            // Tickets not marked present are left alone; only present ones get a skip flag, taken
            // from the job's mapping of their origin volume id.
            if ( false == volume.isPresent() ) continue;
            volume.setShouldSkip(skipSourceVolume(
                    ticket.getJob(), volume.getOrigin()));
        }
        // Quiescing is used only for a running instance
        boolean quiesced = ticket.useQuiescing() && Ec2Service.Ec2State.RUNNING.equals(
                Vm.newObject(ticket.getSourceInstance().getInstanceId(), service).state().nameAsString());
        // Quiescing needs a credential with hosts. Without one, the job fails with
        // OS_QUIESCING_NOT_SUPPORTED unless quiescing failures may be ignored; in that case an
        // error160 event is posted and the snapshot goes ahead unquiesced.
        if ( quiesced && ( null == ticket.getSourceCredential() ||
                null == ticket.getSourceCredential().getHosts() ) ) {
            ActionException ex = new ActionException(
                    ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
            if ( false == ticket.ignoreQuiescingFailure() )
                throw ex; // It is not allowed to ignore this error
            ticket.getEvent().create(NotificationService.ID.error160, ex,
                    LocalizedStringHint.of("notification.error160.text.configuration")).post();
            quiesced = false;
        }
        // With no timestamp format, no creation time or recovery point is set in state and
        // timestamp stays null for the description.
        String timestamp = null;
        if (ticket.getTimestampFormat() != null) {
            // One time value feeds the description, the stored creation time and the recovery
            // point name, so all three agree.
            DateTime snapshotCreationTime = DateTime.now();
            timestamp = StringUtils.convertDatetimeToStringEnglish(snapshotCreationTime, ticket.getTimestampFormat());
            state.setCreatedSnapshotTime(snapshotCreationTime);
            state.setRecoveryPoint(StringUtils.generateRecoveryPointName(snapshotCreationTime, ticket.getTimestampFormat()));
        }
        // Configure and perform snapshot creation task
        String snapshotDescription = MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.",
                PluginInfoService.getService().getCreatedByName(), timestamp);
        // The snapshot name comes from the ticket uuid, and the quiescing service is attached only
        // when quiescing is on.
        Snapshot.OperationTicket operation = new Snapshot.OperationTicket()
                .setSource(ticket.getSourceInstance())
                .setCredential(ticket.getSourceCredential())
                .setSnapshotName(StringUtils.tempSnapshotName(ticket.getUuid()))
                .setSnapshotDescription(snapshotDescription)
                .setVolumes(volumes)
                .setQuiesced(quiesced, quiesced ? ticket.getQuiescingService() : null)
                .setWatchdog(ticket.getWatchdog())
                .setProgress(ticket.getProgress(), state.getStateInfo());
        try {
            // A failure is rethrown unless quiescing was on, the ticket allows ignoring its
            // failure, and the reason is a quiescing one; only then is an error160 event posted,
            // with a connection, credentials or configuration text, and the snapshot retried.
            Snapshot.create(operation, service, ticket.getStopToken());
        } catch ( ActionException ex ) {
            // Check if it's a ignorable quiescing exception
            if ( false == quiesced || false == ticket.ignoreQuiescingFailure() ||
                    false == isQuiescingError(ex) ) throw ex; // Not allowed to ignore
            // Log error event
            if ( ex.getReason() == ActionException.FailureReason.SSH_CONNECTION ||
                    ex.getReason() == ActionException.FailureReason.SSH_COMMAND_TIMEOUT )
                ticket.getEvent().create(NotificationService.ID.error160, ex,
                        LocalizedStringHint.of("notification.error160.text.connection")).post();
            else if ( ex.getReason() == ActionException.FailureReason.OS_QUIESCING_CREDENTIALS ||
                    ex.getReason() == ActionException.FailureReason.SSH_AUTHENTICATION )
                ticket.getEvent().create(NotificationService.ID.error160, ex,
                        LocalizedStringHint.of("notification.error160.text.credentials")).post();
            else ticket.getEvent().create(NotificationService.ID.error160, ex,
                        LocalizedStringHint.of("notification.error160.text.configuration")).post();
            // Re-run snapshot creation again without quiescing
            operation.setQuiesced(false, null);
            // The second attempt runs with no quiescing and no catch, so any failure here
            // propagates to execute.
            Snapshot.create(operation, service, ticket.getStopToken());
        }
        // Computed once from the state and used for every volume's base action below.
        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        for ( Vm.VolumeTicket volume : operation.getVolumes().values() ) {
            // Process volumes related to active VM
            DiskState prev = null;
            // The previous run's disk is looked up by uuid in getDisksState; it is null for a
            // volume new to this run.
            if ( state.getDisksState().containsKey(volume.getUuid()) )
                prev = state.getDisksState().get(volume.getUuid());
            if ( volume.isPresent() ) { // Volume from VM config is successfully snapshotted
                // The new current disk copies the snapshot id, type, IOPS, label, origin and skip
                // flag. Capacity goes back to bytes (10 GiB gives 10737418240), and the target
                // base carries over from the previous disk when there is one.
                DiskState active = state.newDisk();
                active.setSourceSnapshot(volume.getSnapshot())
                        .setType(volume.getType())
                        .setIops(volume.getIops())
                        .setUuid(volume.getUuid())
                        .setLabel(volume.getDevice())
                        .setSourceBase(volume.getOrigin())
                        .setCapacity(volume.getCapacityGb() * 1024L * 1024L * 1024L)
                        .setShouldSkip(volume.shouldSkip())
                        .setTargetBase(null != prev ? prev.getTargetBase() : null);
                // Check for difference tracker reset request
                if (volume.getNeedsRebuild()) {
                    // A rebuild request wins only when the run is not isFullWithActiveBackup and
                    // no forceFullActiveBackup applies: the disk keeps the previous base id, if
                    // any, and is marked REBUILD. Otherwise the request is handled exactly like a
                    // volume without one.
                    if ( false == ticket.isFullWithActiveBackup() && false == ticket.forceFullActiveBackup(state) ) {
                        // Reset request is dominant for any tracking mode
                        if ( null != prev ) // Reset will be started for source disks
                            active.setBaseId(prev.getBaseId() );
                        active.setBaseAction( com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
                    } else {
                        // We should act differently depending on differential base mode
                        if ( null != prev )
                            DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup
                                    (ticket, state, active, dtMode, prev);
                        else if ( JobConstants.DIFF_TRACKING_MODE.NONE != dtMode &&
                                JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode ) // We are anchored
                            active.setBaseAction( com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                    }
                } else {
                    // A disk seen in the previous run takes its base action from
                    // DifferentialBaseHelper. A new disk gets USE unless the mode is NONE or
                    // HYPERVISOR, in which case no base action is set here.
                    if ( null != prev )
                        DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup
                                (ticket, state, active, dtMode, prev);
                    else if ( JobConstants.DIFF_TRACKING_MODE.NONE != dtMode &&
                            JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode ) // We are anchored
                        active.setBaseAction( com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                }
                // Only present volumes reach this add; an absent volume adds an entry only through
                // the branch below, and adds nothing when it has no previous disk or this is the
                // first run.
                state.addCurrentDisk(active);
            } else if ( null != prev && false == state.isFirstRun() ) {
                // Volume is removed from VM
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Volume \"{0}\" is removed from VM",
                        volume.getOrigin());
                // The entry for a removed volume has no snapshot; it is marked skipped and keeps
                // its old base id with DISCARD as the base action.
                DiskState disk = state.newDisk();
                disk.setUuid(volume.getUuid())
                        .setShouldSkip(true)
                        .setBaseId(prev.getBaseId())
                        .setBaseAction( com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                state.addCurrentDisk(disk);
            }
        }
        // Process result
        boolean needConfig = false;
        // The state must also implement ISnapshotState, or this cast throws ClassCastException.
        ISnapshotState snapshotState = (ISnapshotState) state;
        // Process network interfaces
        if ( false == config.getNetworkInterfacesList().isEmpty() ) {
            // Each interface gets one NicState. Only the first primary address supplies the
            // private and public IP, and an interface with no primary address keeps neither.
            for ( Ec2Backup.Instance.NetworkInterface nic : config.getNetworkInterfacesList() ) {
                NicState nicHint = new NicState(nic.getId());
                if ( null != nic.getMacAddress() ) nicHint.setMac(nic.getMacAddress());
                for ( Ec2Backup.Instance.NetworkInterface.Address addr : nic.getAddressesList() ) {
                    if ( addr.getIsPrimary() ) {
                        nicHint.setPrivateIp(addr.getPrivateIp());
                        nicHint.setPublicIp(addr.getPublicIp());
                        break;
                    }
                }
                // Add NIC entry to state
                snapshotState.addNicState(nicHint);
            }
        }
        // Processing VM configuration
        ByteString blob = config.build().toByteString();
        // A null hash forces the config to be stored; otherwise it is stored when the hash differs
        // from the saved one or the run is a full backup.
        byte[] hash = HashUtils.hash(blob);
        if ( null != hash ) { // Actual comparison
            if ( false == HashUtils.test(hash, snapshotState.getConfigHash()) ||
                    ticket.isFullBackup() ) needConfig = true;
        } else needConfig = true; // Assume that we need VM config
        // The saved hash is cleared here and is not recomputed in this method.
        if ( needConfig ) {
            // Updating VM configuration data, reset any previous hash
            snapshotState.setConfigHash(null);
            // Update and store configuration
            snapshotState.setConfig(UUID.randomUUID().toString());
            // Writes the blob under the new random UUID name; doCleanup later deletes the file by
            // that same name.
            FileUtils.store(snapshotState.getConfig(), blob);
        }
        BackupProtocol.ConfigHint.Builder hint =
                BackupProtocol.ConfigHint.newBuilder();
        // The first Name tag, if any, is appended to the instance id, e.g. id i-0a1 with Name web
        // gives "i-0a1 (web)"; without one the hint is the bare id.
        String name = config.getTagsList().stream()
                .filter(val -> val.getKey().equals("Name"))
                    .map(Ec2Backup.Instance.Tag::getValue).findFirst().orElse(null);
        if ( null != name )
            hint.setName(config.getConfig().getInstanceId() +
                    " (" + name + ")");
        else
            hint.setName(config.getConfig().getInstanceId());
        if ( null != config.getConfig().getInstanceType() )
            hint.setInstanceType(config.getConfig().getInstanceType());
        if ( null != config.getConfig().getVirtualizationType() )
            hint.setVirtualizationType(config.getConfig().getVirtualizationType());
        // Metadata bytes are copied into the hint only when the ticket has them.
        if ( null != ticket.getSourceVmMetadata() )
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
        snapshotState.setBackupHint(hint.build());
    }

    /**
     * AWS failures are mapped first: a missing quiescing script gives error161, CONNECTION gives
     * error170 with the source role and message, and TIMEOUT and CREDENTIALS give error162 with
     * localized text. ERROR gives error162 alone and any other reason error169; both of those are
     * marked non-critical. Each caught exception is rethrown once its event is set.
     */
    @Override
    public void execute( JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state ) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (ExecutionState) state);
        } catch ( AwsActionException ex ) {
            switch ( ex.getAwsReason() ) {
                case QUIESCING_SCRIPT_MISSING: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error161, ex,
                            LocalizedStringHint.of("notification.error161.text.configuration")));
                    break;
                }
                case CONNECTION: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex,
                            RoleHint.source(), StringHint.of(ex.getMessage())));
                    break;
                }
                case TIMEOUT: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error162, ex,
                            LocalizedStringHint.of("notification.error162.text.timeout")));
                    break;
                }
                case CREDENTIALS: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error162, ex,
                            LocalizedStringHint.of("notification.error162.text.permission")));
                    break;
                }
                case ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error162, ex));
                    ex.setCritical(false);
                    break;
                }
                default: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex,
                            RoleHint.source(), StringHint.of(ex.getMessage())));
                    ex.setCritical(false);
                    break;
                }
            }
            throw ex;
        } catch ( StoppedActionException ex ) {
            // A stop is rethrown before the general handler below, so it gets no event and keeps
            // its critical flag.
            throw ex;
        } catch ( ActionException ex ) {
            // Quiescing and SSH reasons map to error161, with a connection, credentials or
            // configuration text, and a plain OS_QUIESCING_FAILED maps to error161 alone. Anything
            // else gets error169 with the source role and is marked non-critical.
            switch ( ex.getReason() ) {
                case OS_QUIESCING_FAILED: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error161, ex));
                    break;
                }
                case SSH_CONNECTION:
                case SSH_COMMAND_TIMEOUT: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error161, ex, LocalizedStringHint.of(
                                    "notification.error161.text.connection")));
                    break;
                }
                case OS_QUIESCING_CREDENTIALS:
                case SSH_AUTHENTICATION:{
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error161, ex, LocalizedStringHint.of(
                                    "notification.error161.text.credentials")));
                    break;
                }
                case SSH_COMMAND_FAILURE:
                case OS_QUIESCING_NOT_SUPPORTED:
                case VSS_SERVICE_UNAVAILABLE: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error161, ex, LocalizedStringHint.of(
                                    "notification.error161.text.configuration")));
                    break;
                }
                default: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169, ex, RoleHint.source()));
                    ex.setCritical(false);
                    break;
                }
            }
            throw ex;
        }
    }

    /**
     * Cleanup own snapshots and configuration
     */
    private void doCleanup( AwsJobTicket ticket, ExecutionState state )
            throws ActionException {
        // Deletes the stored config file, then each current disk's source snapshot. The first
        // exception stops the loop and reaches the caller.
        Ec2Service service = ticket.getEc2Source();
        // Delete VM config
        if ( null != ((ISnapshotState) state).getConfig() )
            FileUtils.delete(((ISnapshotState) state).getConfig());
        // Cleanup every created snapshot
        for ( DiskState volume : state.getCurrentDisksState().values() ) {
            if ( null != volume.getSourceSnapshot() ) {
                Snapshot.delete(volume.getSourceSnapshot(), service, ticket.getWatchdog());
                // Clearing the field means a later call skips snapshots already deleted.
                volume.setSourceSnapshot(null);
            }
        }
    }

    /**
     * Both commit and cleanup remove the snapshots and the config file. A failure is logged and
     * not rethrown.
     */
    @Override
    public void commit( JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state )
            throws ActionException {
        try {
            doCleanup((AwsJobTicket) ticket, (ExecutionState) state);
        } catch ( ActionException ignore ) { // IGNORE
            PluginInfoService.getService().error(
                    PluginInfoService.Component.AWS, ignore);
        }
    }

    @Override
    public void cleanup( JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state )
            throws ActionException {
        try {
            doCleanup((AwsJobTicket) ticket, (ExecutionState) state);
        } catch ( ActionException ignore ) { // IGNORE
            PluginInfoService.getService().error(
                    PluginInfoService.Component.AWS, ignore);
        }
    }
}
