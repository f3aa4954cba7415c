/*
 * Takes snapshots of an EC2 instance's source volumes for a backup or replication run and records
 * the results in the execution state. execute builds a volume ticket for each disk in state that
 * has a source base and snapshots those volumes, quiescing only when that is enabled and possible.
 * From the result it creates this run's disk entries with their differential base actions, stores
 * the instance configuration when it has changed, and builds a display hint. Failures get a
 * notification event chosen by reason and are rethrown. commit and cleanup run the same teardown,
 * which deletes the stored config file and each source snapshot; errors there are only logged.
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

public class SnapshotSourceAction extends ActionBase {
    /**
     * Returns true when the volume is missing from the job's volume mapping or mapped to false.
     * For example, with mapping {a: true, b: false}, volume a is kept, while b and an unmapped c
     * are both skipped. Job types other than the two EC2 job types fail with INTERNAL_ERROR.
     */
    private boolean skipSourceVolume(StatefulJob job, String volume) throws ActionException {
        if (job instanceof AwsEc2BackupJob) {
            return false == ((AwsEc2BackupJob)job).getVolumeMapping().containsKey(volume) ||
                    false == ((AwsEc2BackupJob)job).getVolumeMapping().get(volume);
        } else if (job instanceof AwsEc2ReplicationJob) {
            return false == ((AwsEc2ReplicationJob)job).getVolumeMapping().containsKey(volume) ||
                    false == ((AwsEc2ReplicationJob)job).getVolumeMapping().get(volume);
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Decides which snapshot failures qualify for the unquiesced retry in doExecute. It covers the
     * OS quiescing and VSS reasons, all four SSH reasons and the AWS-specific missing quiescing
     * script.
     */
    private boolean isQuiescingError(ActionException ex) {
        return ex.getReason() == ActionException.FailureReason.OS_QUIESCING_FAILED ||
                ex.getReason() == ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED ||
                ex.getReason() == ActionException.FailureReason.OS_QUIESCING_CREDENTIALS ||
                ex.getReason() == ActionException.FailureReason.VSS_SERVICE_UNAVAILABLE ||
                ex.getReason() == ActionException.FailureReason.SSH_CONNECTION ||
                ex.getReason() == ActionException.FailureReason.SSH_AUTHENTICATION ||
                ex.getReason() == ActionException.FailureReason.SSH_COMMAND_TIMEOUT ||
                ex.getReason() == ActionException.FailureReason.SSH_COMMAND_FAILURE ||
                ex instanceof AwsActionException && ((AwsActionException)ex).getAwsReason() ==
                        AwsActionException.AwsFailureReason.QUIESCING_SCRIPT_MISSING;
    }

    /**
     * Runs the snapshot in several steps: volume tickets, quiescing decision, snapshot with
     * optional retry, new disk entries, NIC hints, config storage and display hint. Each step
     * feeds the next through the shared volumes map and the execution state.
     */
    private void doExecute(AwsJobTicket ticket, ExecutionState state) throws ActionException {
        final HashMap<String, Vm.VolumeTicket> volumes = new HashMap<>();
        for (DiskState volume: state.getDisksState().values()) {
            // Disks without a source base get no ticket, so they are not snapshotted and get no
            // entry for this run.
            if (null == volume.getSourceBase()) {
                continue;
            }

            // Capacity is held in bytes in state but in whole GB on the ticket. Integer division
            // truncates: 8589934592 bytes gives 8, and 1.5 GiB gives 1. The value is multiplied
            // back to bytes when the new disk entry is built.
            volumes.put(volume.getLabel(), new Vm.VolumeTicket()
                    .setUuid(volume.getUuid())
                    .setDevice(volume.getLabel())
                    .setOrigin(volume.getSourceBase())
                    .setCapacityGb(volume.getCapacity() / (1024L * 1024L * 1024L)));
        }

        final Ec2Service service = ticket.getEc2Source();

        final Ec2Backup.Instance.Builder config = Vm.backup(ticket.getSourceInstance().getInstanceId(), volumes, service);

        // Presence flags are read only after Vm.backup has been given the map. The skip decision
        // is made only for present volumes and is looked up by the volume's origin.
        for (Vm.VolumeTicket volume: volumes.values()) {
            if (volume.isPresent()) {
                volume.setShouldSkip(skipSourceVolume(ticket.getJob(), volume.getOrigin()));
            }
        }

        // Quiescing needs both the ticket option and an instance in RUNNING state. A stopped
        // instance is snapshotted unquiesced without any warning.
        boolean quiesced = ticket.useQuiescing() && Ec2Service.Ec2State.RUNNING.equals(Vm.newObject(
                ticket.getSourceInstance().getInstanceId(), service).getState().getName());

        // Without a credential or its hosts, quiescing cannot run. This throws
        // OS_QUIESCING_NOT_SUPPORTED unless quiescing failures are ignored; in that case it posts
        // an error160 configuration notice and goes on unquiesced.
        if (quiesced && (null == ticket.getSourceCredential() || null == ticket.getSourceCredential().getHosts())) {
            final ActionException ex = new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);

            if (false == ticket.ignoreQuiescingFailure()) {
                throw ex;
            }

            ticket.getEvent().create(NotificationService.ID.error160, ex,
                    LocalizedStringHint.of("notification.error160.text.configuration")).post();

            quiesced = false;
        }

        // With no timestamp format this stays null, so MessageFormat writes "null" into the
        // snapshot description and no creation time or recovery point is set.
        String timestamp = null;

        if (ticket.getTimestampFormat() != null) {
            // One instant is used for the description, the stored creation time and the recovery
            // point name, so all three agree.
            DateTime snapshotCreationTime = DateTime.now();
            timestamp = StringUtils.convertDatetimeToStringEnglish(snapshotCreationTime, ticket.getTimestampFormat());

            state.setCreatedSnapshotTime(snapshotCreationTime);
            // set custom recovery point name
            state.setRecoveryPoint(
                    StringUtils.generateRecoveryPointName(snapshotCreationTime, ticket.getTimestampFormat())
            );
        }

        // The operation holds the same volumes map, so its tickets are the ones read back after
        // the snapshot. A quiescing service is passed only when quiesced is true.
        final Snapshot.OperationTicket operation = new Snapshot.OperationTicket()
                .setSource(ticket.getSourceInstance())
                .setCredential(ticket.getSourceCredential())
                .setSnapshotName(StringUtils.tempSnapshotName(ticket.getUuid()))
                .setSnapshotDescription(MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.",
                        PluginInfoService.getService().getProductName(), timestamp))
                .setVolumes(volumes)
                .setQuiesced(quiesced, quiesced ? ticket.getQuiescingService() : null)
                .setWatchdog(ticket.getWatchdog())
                .setProgress(ticket.getProgress(), state.getStateInfo());

        try {
            Snapshot.create(operation, service, ticket.getStopToken());
        } catch (ActionException ex) {
            // The failure propagates unless three things hold: the attempt was quiesced, quiescing
            // failures may be ignored, and the reason is a quiescing error. Otherwise a warning is
            // posted and the snapshot is retried once.
            if (false == quiesced || false == ticket.ignoreQuiescingFailure() || false == isQuiescingError(ex)) {
                throw ex;
            }

            // The warning text depends on the reason: connection for SSH connect and timeout,
            // credentials for auth failures, configuration for everything else.
            if (ex.getReason() == ActionException.FailureReason.SSH_CONNECTION ||
                    ex.getReason() == ActionException.FailureReason.SSH_COMMAND_TIMEOUT) {
                ticket.getEvent().create(NotificationService.ID.error160, ex,
                        LocalizedStringHint.of("notification.error160.text.connection")).post();
            } else if (ex.getReason() == ActionException.FailureReason.OS_QUIESCING_CREDENTIALS ||
                    ex.getReason() == ActionException.FailureReason.SSH_AUTHENTICATION) {
                ticket.getEvent().create(NotificationService.ID.error160, ex,
                        LocalizedStringHint.of("notification.error160.text.credentials")).post();
            } else {
                ticket.getEvent().create(NotificationService.ID.error160, ex,
                        LocalizedStringHint.of("notification.error160.text.configuration")).post();
            }

            // retry the snapshot without quiescing
            operation.setQuiesced(false, null);

            // A failure on this unquiesced retry is not caught here and reaches execute's mapping.
            Snapshot.create(operation, service, ticket.getStopToken());
        }

        // The tracking mode is read once and used for every disk below.
        final JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);

        for (Vm.VolumeTicket volume: operation.getVolumes().values()) {
            DiskState prev = null;

            // Disks with no entry from an earlier run leave prev null, so no target base or base
            // id is carried over.
            if (state.getDisksState().containsKey(volume.getUuid())) {
                prev = state.getDisksState().get(volume.getUuid());
            }

            // A present volume gets a new disk entry with its snapshot, geometry and skip flag.
            // The target base is inherited from the earlier disk of the same uuid.
            if (volume.isPresent()) {
                final DiskState active = state.newDisk();
                active.setSourceSnapshot(volume.getSnapshot())
                        .setType(volume.getType())
                        .setIops(volume.getIops())
                        .setUuid(volume.getUuid())
                        .setLabel(volume.getDevice())
                        .setSourceBase(volume.getOrigin())
                        .setCapacity(volume.getCapacityGb() * 1024L * 1024L * 1024L)
                        .setShouldSkip(volume.shouldSkip())
                        .setTargetBase(null != prev ? prev.getTargetBase() : null);

                // A volume that needs a rebuild gets REBUILD, keeping the earlier base id if one
                // exists, unless the run is a full active backup or one is forced. Otherwise a
                // known disk defers to the helper. A new disk gets USE only when tracking is
                // neither NONE nor HYPERVISOR; in every other case its base action stays unset.
                if (volume.getNeedsRebuild() && !ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
                    if (prev != null) {
                        active.setBaseId(prev.getBaseId());
                    }

                    active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
                } else if (prev != null) {
                    DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(ticket, state, active, dtMode, prev);
                } else if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode &&
                        JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
                    active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                }

                state.addCurrentDisk(active);
            } else if (null != prev && false == state.isFirstRun()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Volume \"{0}\" is removed from VM", volume.getOrigin());

                final DiskState disk = state.newDisk();

                disk.setUuid(volume.getUuid())
                        .setShouldSkip(true)
                        .setBaseId(prev.getBaseId())
                        .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);

                state.addCurrentDisk(disk);
            }
        }

        boolean needConfig = false;

        // This cast fails with ClassCastException if the state does not implement ISnapshotState.
        final ISnapshotState snapshotState = (ISnapshotState)state;

        if (!config.getNetworkInterfacesList().isEmpty()) {
            for (Ec2Backup.Instance.NetworkInterface nic: config.getNetworkInterfacesList()) {
                final NicState nicHint = new NicState(nic.getId());

                if (null != nic.getMacAddress()) {
                    nicHint.setMac(nic.getMacAddress());
                }

                // Only the first primary address supplies the private and public IPs. A NIC with
                // no primary address keeps them unset.
                for (Ec2Backup.Instance.NetworkInterface.Address addr: nic.getAddressesList()) {
                    if (addr.getIsPrimary()) {
                        nicHint.setPrivateIp(addr.getPrivateIp());
                        nicHint.setPublicIp(addr.getPublicIp());
                        break;
                    }
                }

                snapshotState.addNicState(nicHint);
            }
        }

        // The serialized instance config is hashed. When the hash matches the stored one and this
        // is not a full backup, no file is written and the earlier config reference stays.
        final ByteString blob = config.build().toByteString();
        final byte[] hash = HashUtils.hash(blob);

        if (null != hash) {
            if (false == HashUtils.test(hash, snapshotState.getConfigHash()) || ticket.isFullBackup()) {
                snapshotState.setConfigHash(hash);
                needConfig = true;
            }
        } else {
            // When hashing yields null, the config is stored every time and the stored hash is
            // left unchanged.
            needConfig = true;
        }

        if (needConfig) {
            // Each stored config gets a fresh random UUID as its name, so earlier config files are
            // never overwritten.
            snapshotState.setConfig(UUID.randomUUID().toString());
            FileUtils.store(snapshotState.getConfig(), blob);
        }

        final BackupProtocol.ConfigHint.Builder hint =
                BackupProtocol.ConfigHint.newBuilder();

        // The display name adds the first "Name" tag to the instance id. For example, instance i-1
        // tagged Name=web gives "i-1 (web)", and without that tag it gives just "i-1".
        final String name = config.getTagsList().stream()
                .filter(val -> val.getKey().equals("Name"))
                .map(Ec2Backup.Instance.Tag::getValue)
                .findFirst()
                .orElse(null);

        if (null != name) {
            hint.setName(config.getConfig().getInstanceId() + " (" + name + ")");
        } else {
            hint.setName(config.getConfig().getInstanceId());
        }

        if (null != config.getConfig().getInstanceType()) {
            hint.setInstanceType(config.getConfig().getInstanceType());
        }

        if (null != config.getConfig().getVirtualizationType()) {
            hint.setVirtualizationType(config.getConfig().getVirtualizationType());
        }

        if (null != ticket.getSourceVmMetadata()) {
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
        }

        snapshotState.setBackupHint(hint.build());
    }

    /**
     * Casts the generic ticket and state to their AWS types, then attaches a notification event
     * chosen by failure reason before rethrowing. AWS-specific failures are caught first. ERROR
     * and unlisted reasons are marked non-critical.
     */
    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket)ticket, (ExecutionState)state);
        } catch (AwsActionException ex) {
            switch (ex.getAwsReason()) {
                case QUIESCING_SCRIPT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error161, ex,
                            LocalizedStringHint.of("notification.error161.text.configuration")));
                    break;
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex,
                            RoleHint.source(), StringHint.of(ex.getMessage())));
                    break;
                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error162, ex,
                            LocalizedStringHint.of("notification.error162.text.timeout")));
                    break;
                case CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error162, ex,
                            LocalizedStringHint.of("notification.error162.text.permission")));
                    break;
                case ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error162, ex));
                    ex.setCritical(false);
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex,
                            RoleHint.source(), StringHint.of(ex.getMessage())));
                    ex.setCritical(false);
                    break;
            }

            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Quiescing and SSH reasons map to error161 with a connection, credentials or
            // configuration text. Any other reason becomes a non-critical error169 for the source
            // role.
            switch (ex.getReason()) {
                case OS_QUIESCING_FAILED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error161, ex));
                    break;
                case SSH_CONNECTION:
                case SSH_COMMAND_TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error161, ex,
                            LocalizedStringHint.of("notification.error161.text.connection")));
                    break;
                case OS_QUIESCING_CREDENTIALS:
                case SSH_AUTHENTICATION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error161, ex,
                            LocalizedStringHint.of("notification.error161.text.credentials")));
                    break;
                case OS_QUIESCING_NOT_SUPPORTED:
                case VSS_SERVICE_UNAVAILABLE:
                case SSH_COMMAND_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error161, ex,
                            LocalizedStringHint.of("notification.error161.text.configuration")));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex,
                            RoleHint.source()));
                    ex.setCritical(false);
                    break;
            }

            throw ex;
        }
    }

    /**
     * Deletes the stored config file, then each source snapshot recorded on the current disks.
     * Each snapshot reference is cleared after deletion, so a second call does not try to delete
     * it again. A failed deletion stops the loop and leaves the remaining snapshots recorded.
     */
    private void doCleanup(AwsJobTicket ticket, ExecutionState state) throws ActionException {
        final Ec2Service service = ticket.getEc2Source();

        if (null != ((ISnapshotState)state).getConfig()) {
            FileUtils.delete(((ISnapshotState)state).getConfig());
        }

        for (DiskState volume: state.getCurrentDisksState().values()) {
            if (null != volume.getSourceSnapshot()) {
                Snapshot.delete(volume.getSourceSnapshot(), service, ticket.getWatchdog());

                volume.setSourceSnapshot(null);
            }
        }
    }

    /**
     * Commit runs the same teardown as cleanup, so source snapshots and the config file never
     * outlive the run. Failures are logged under the AWS component and not propagated.
     */
    @Override
    public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            doCleanup((AwsJobTicket) ticket, (ExecutionState) state);
        } catch (ActionException ignore) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
        }
    }

    /**
     * Cleanup swallows teardown failures the same way, so a failed snapshot deletion does not fail
     * the cleanup step itself.
     */
    @Override
    public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            doCleanup((AwsJobTicket)ticket, (ExecutionState)state);
        } catch (ActionException ignore) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
        }
    }
}
