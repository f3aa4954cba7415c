/*
 * Rebuilds the per-disk state of a Hyper-V backup run from what the target repository already
 * holds, then hands the selected disks to the shared backup preparation. doExecute picks a
 * rollback point if none is set, clears the current disks, and calls restoreTargetState. That
 * method reads the point from the target repository through the target transporter and returns new
 * disk states keyed by label. Those disks are matched to the source snapshot, filtered by the
 * job's disk mapping, registered as current disks and passed to
 * PrepareBackupStateAction.prepareBackup. execute maps failures to notification events and always
 * rethrows them.
 */
package com.ralvidex.nbr.controller.hyperv.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.state.BackupState;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.HashMap;
import java.util.UUID;

public class RestoreBackupStateAction extends ActionBase implements IAction {

    /**
     * Besides returning the disks keyed by label, this writes into the state: the config hash, the
     * previous block size and one file token per backup file that has content.
     */
    protected static HashMap<String, DiskState> restoreTargetState(HypervJobTicket ticket, BackupState state) throws ActionException {

        PrimaryProtocol.Request.Builder request
                = BackupProtocolUtils.readBackupRequest(
                        ticket, state,
                        ticket.getTargetTransporter(),
                        ticket.getTargetRepository(),
                        ticket.getTargetBackup(),
                        state.getRollbackPoint()
                        );

        BackupSessionHandler handler = new BackupSessionHandler(request.getId());

        // The connection allows three connect retries, passes retry-interval arguments of 60000
        // and 300000, and sets an idle timeout of 300. The ticket's stop token is passed to the
        // send.
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        // A backup of a different type at the rollback point is rejected with INVALID_ARGUMENT;
        // that reason has no case in execute, so the exception leaves without a new event.
        if (handler.getType() != state.getBackupType()) {
            throw new ActionException(
                    ActionException.FailureReason.INVALID_ARGUMENT,
                    "Mapping to non-matching backup type"
            );
        }

        // The config hash is updated only when the reply carried a config; otherwise any hash
        // already in the state stays. The block size below is stored in every case.
        if (null != handler.getConfig()) {
            state.setConfigHash(HashUtils.hash(handler.getConfig()));
        }

        state.setPreviousBlockSize(handler.getBlockSize());

        HashMap<String, DiskState> labeledTargets = new HashMap<>();

        // Each disk reported by the handler becomes a new DiskState with its id as uuid, its
        // label, and the repository's disk as target base. The map is keyed by label, so when two
        // disks share a label only one of them stays in the result.
        for (String id : handler.getDisksMap().keySet()) {

            BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);

            DiskState target = state.newDisk();

            target.setUuid(id)
                    .setLabel(hint.getLabel())
                    .setTargetBase(hint.getDisk());

            labeledTargets.put(hint.getLabel(), target);
        }

        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {

            // Files without content are logged and skipped, so no file token is added for them.
            if (null == file.getContent()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "Missing content for backup related file " + file.getKey()
                );

                continue;
            }

            // Only a hash of each file's content is kept in the state; setting the content to null
            // afterwards drops the handler's reference to the data.
            state.addFileToken(file.getKey(), file.getLabel(), file.getId())
                    .setHashLast(HashUtils.hash(file.getContent()));

            file.setContent(null);
        }

        return labeledTargets;
    }

    /**
     * Order matters here: the rollback point must be set before restoreTargetState reads it, and
     * current disks are cleared first so only disks accepted below end up current. The state must
     * already hold a source snapshot id for the lookup.
     */
    private void doExecute(HypervJobTicket ticket, BackupState state) throws ActionException {

        VmBackupJob backup = ticket.getBackupJob();

        // A rollback point that is already set is kept; only a missing one is replaced by the
        // latest recovery point on the target.
        if (null == state.getRollbackPoint()) {
            state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
        }

        state.getCurrentDisksState().clear();

        HashMap<String, DiskState> labeledDisks = restoreTargetState(ticket, state);

        Msvm_VirtualSystemSettingData snapshot = null;

        HypervService service = ticket.getCurrentHypervSource();

        // Hyper-V errors from the snapshot lookup are converted with translateHypervException, so
        // execute can map them by Hyper-V reason.
        try {
            snapshot = service
                    .getVirtualSystemSnapshotService()
                    .getSnapshot(InstanceId.fromInstanceId(state.getSourceSnapshotId()));

        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }

        HashMap<String, String> disksMap = new HashMap<>();
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();

        // With no disks on the target, resolution and filtering are skipped, and prepareBackup
        // still runs with empty disk maps.
        if (false == labeledDisks.isEmpty()) {

            Vm.resolveLabeledDisks(snapshot, labeledDisks);

            JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);

            for (DiskState disk : labeledDisks.values()) {
                //TODO Consider if label != null
                if (null != disk.getSourceBase()
                        && backup.getVmMappingInfo().getVdiskMapping().containsKey(disk.getSourceBase())
                        && backup.getVmMappingInfo().getVdiskMapping().get(disk.getSourceBase())) {

                    // Each accepted disk gets a fresh random id as its current target before the
                    // differential-base helper runs with the tracking mode read once above.
                    disk.setTargetCurrent(UUID.randomUUID().toString());
                    DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, disk, dtMode);
                    state.addCurrentDisk(disk);

                    // disksMap maps each source base to itself. disksTickets carries the disk
                    // uuid, the source base name and uuid, and the target base name for
                    // prepareBackup.
                    disksMap.put(disk.getSourceBase(), disk.getSourceBase());
                    disksTickets.put(disk.getSourceBase(), new Vm.DiskTicket()
                            .setUuid(disk.getUuid())
                            .setBaseFileName(disk.getSourceBase())
                            .setBaseFileUuid(disk.getSourceDiskUuid())
                            .setTargetBaseFileName(disk.getTargetBase()));
                }
            }
        }

        // Runs with the resolved snapshot and the same Hyper-V service used for the lookup; the
        // true flag is passed as given.
        PrepareBackupStateAction.prepareBackup(
                snapshot, new Vm.OperationTicket().setDisksMap(disksMap).setDisksTickets(disksTickets),
                ticket, state, true, service);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((HypervJobTicket) ticket, (BackupState) state);

        } catch (HypervActionException ex) {
            switch (ex.getHypervReason()) {
                case RESOURCE_NOT_FOUND:
                    // A missing resource gets an event only when the source VM is clustered;
                    // otherwise its existing event stands.
                    if (((HypervJobTicket) ticket).sourceVmIsClustered()) {
                        ex.setEvent(ticket.getEvent().create(ID.error73, ex));
                    }
                    break;

                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(ID.error15, ex, RoleHint.source()));
                    break;

                default:
                    break;
            }

            throw ex;
        } catch (StoppedActionException ex) {
            // A stop skips the failure-reason mapping below and keeps whatever event it has.
            throw ex;

        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(ID.novpn2, ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(ID.error13, ex, RoleHint.target()));
                    }
                    break;

                // Repository failures carry the target role here because this action reads the
                // backup from the target repository.
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(ID.error52, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error99, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error100, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(ID.error5, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(ID.error85, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(ID.error8, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(ID.error98, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error72, ex));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error4, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error71, ex));
                    break;

                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(ID.error16, ex, RoleHint.target()));
                    break;

                // Unlike RecoverDisksAction, which gives repository I/O errors the permission
                // event, here they share the role-less decompression-failure event.
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(ID.error17, ex));
                    break;

                default:
                    break;
            }

            throw ex;
        }
    }
}
