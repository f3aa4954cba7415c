package com.ralvidex.nbr.controller.hyperv.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.state.RecoveryState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.HashMap;

/**
 * Creates the VM of a tape recovery from the backup's configuration on the tape. A multi-point
 * recovery creates the VM on its first run only; later runs keep it and its disks.
 */
public class TapeRestoreVmAction extends ActionBase implements IAction {

    /*
     * restore VM
     */
    private void doExecute(HypervJobTicket ticket, RecoveryState state) throws ActionException {
        TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();
        // the VM of an earlier run of this recovery is kept
        if (null != state.getRecoveredVm()) {
            return;
        }
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
            ticket,
            state,
            ticket.getSourceTransporter(),
            recover.getSourceBackupDataStorage(),
            recover.getSourceBackupObject().getIdentifier(),
            ticket.getSourceSavepoint()
        );
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // The transporter connection allows 3 connect retries. The retry interval is set with
        // 60000 and 5 * 60000 = 300000.
        new RemoteConnection(recover.getUuid(), handler)
            .setConnectRetries(3)
            .setConnectRetryInterval(60000, 5 * 60000)
            .setIdleTimeout(300)
            .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        // The session handler fills in the backup and hint while send runs. If either is still
        // null after send returns, the backup object is treated as corrupted rather than failing
        // later on a null.
        if (null == handler.getBackup() || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>(handler.getDisksMap().size());
        // Only disks whose label appears in the virtual disk mapping get a ticket. Unmapped disks
        // are left out of the restore and get no DiskState below.
        for (String id : handler.getDisksMap().keySet()) {
            if (recover.getMappingInfo().getVdiskMapping()
                    .containsKey(handler.getDisksMap().get(id).getLabel())) {
                disksTickets.put(id,
                    new Vm.DiskTicket()
                        .setUuid(id)
                        .setLatestFileName(handler.getDisksMap().get(id).getDisk())
                        .setCapacity(handler.getDisksMap().get(id).getCapacity())
                );
            }
        }
        // This check runs before Vm.restore so that an unsupported Gen2 target fails before
        // anything is created on the host and cleanup has nothing to remove.
        if (Vm.isGen2(handler.getBackup().getConfig().getVirtualSystemSubType())
            && ! Vm.isHostSupportedGen2(recover.getTargetHostInfo().getVersion())) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.INVALID_VERSION_SUPPORTED_GEN2);
        }
        Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
            .setName(recover.getTargetVmName())
            .setHost(recover.getTargetHostInfo().getHost())
            .setNicsMap(recover.getMappingInfo().getVnicMapping())
            .setDisksMap(recover.getMappingInfo().getVdiskMapping())
            .setDisksTickets(disksTickets)
            .setConfigPath(recover.getMappingInfo().getConfigurationFilePath())
            .setGenerateMac(recover.isGenerateMac())
            .setForceThinDisks(recover.isConvertToThinDisk())
            .setStopToken(ticket.getStopToken())
            .setEventListener(ticket.getEvent());
        // Only production recovery sets the full restore flag. Other recovery types restore
        // without it.
        restoreTicket.setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION);
        HypervService service = ticket.getHypervTarget();
        Msvm_ComputerSystem vm = Vm.restore(handler.getBackup(), restoreTicket, service);
        // The VM id is recorded right after creation, before anything else can fail. That way
        // doCleanup can delete a half-finished recovery.
        state.setRecoveredVm(vm.getInstanceId().getInstanceId());
        // A VM reported here as created by this job stays tracked until commit or cleanup reports
        // its removal.
        ticket.getWatchdog().reportCreation(
            new ReportCreationRequest()
                .setObjectType(Constants.TYPE.VM)
                .setIdentifier(state.getRecoveredVm())
                .setRoleHint(RoleHint.target())
        );
        // The state has one DiskState for each mapped disk. Its target file name comes from the
        // ticket, which the restore is expected to fill in.
        for (Vm.DiskTicket disk : disksTickets.values()) {
            DiskState recovered = state.newDisk();
            recovered
                .setUuid(disk.getUuid())
                .setTargetCurrent(disk.getTargetLatestFileName())
                .setCapacity(disk.getCapacity());
            String latest = disk.getLatestFileName();
            // A disk with a null or empty source file name has no data to copy, so it is flagged
            // to be skipped instead of given a source.
            if (null != latest && false == latest.isEmpty()) {
                recovered.setSourceCurrent(latest);
            } else {
                recovered.setShouldSkip(true);
            }
            state.addCurrentDisk(recovered);
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // The casts assume this action only runs with a Hyper-V job ticket and a recovery
            // state. Any other type throws ClassCastException, which none of the handlers below
            // catch.
            doExecute((HypervJobTicket) ticket, (RecoveryState) state);
        } catch (HypervActionException ex) {
            switch (ex.getHypervReason()) {
                case CONNECTION:
                case TIMEOUT:
                    // Connection and timeout failures here concern the Hyper-V target, so the
                    // event carries the target role hint.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[]{RoleHint.target()}));
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex, new Hint[0]));
                    break;
                case NAME_TOO_LONG:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex, new Hint[0]));
                    break;
                case NO_DISK_SPACE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex, new Hint[0]));
                    break;
                case INVALID_VERSION_SUPPORTED_GEN2:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex122, ex, new Hint[0]));
                    break;
                default:
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Transporter failures come from the source side reading the backup. Most events carry
            // the source role hint. Corrupted or missing backup data is reported without hints.
            switch (ex.getReason()) {
                case TRANSPORTER_CONNECTION:
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                    // When a direct connect transporter is in use, the connection failure is
                    // reported with a different notification than the usual transporter connection
                    // error.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, new Hint[]{RoleHint.source()}));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, new Hint[]{RoleHint.source()}));
                    }
                    break;
                case TRANSPORTER_PROTOCOL_ERROR:
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex, new Hint[0]));
                    break;
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex, new Hint[0]));
                    break;
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex, new Hint[0]));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, new Hint[]{RoleHint.source()}));
                    break;
                default:
            }
            throw ex;
        }
    }

    /**
     * On commit the recovered VM stays on the host. It is only reported as removed to the
     * watchdog, so it is no longer tracked as an object this job created.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        ticket.getWatchdog().reportRemoval(
            new ReportRemovalRequest()
                .setObjectType(Constants.TYPE.VM)
                .setIdentifier(((RecoveryState) state).getRecoveredVm())
        );
    }

    /*
     * cleanup
     */
    private void doCleanup(HypervJobTicket ticket, RecoveryState state) {
        // A null id means no VM was created, or it was already cleaned up. In both cases there is
        // nothing to delete.
        if (null == state.getRecoveredVm()) {
            return;
        }
        try {
            Vm.delete(state.getRecoveredVm(), null, ticket.getHypervTarget());
            // The removal is reported only after the delete succeeds. If the delete fails, the
            // watchdog keeps tracking the VM.
            ticket.getWatchdog().reportRemoval(
                new ReportRemovalRequest()
                    .setObjectType(Constants.TYPE.VM)
                    .setIdentifier(state.getRecoveredVm())
            );
        } catch (ActionException ex) {
            // A failed delete is logged, not rethrown, so cleanup itself never fails on it.
            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ex);
        }
        // The id is cleared even when the delete failed. A repeated cleanup then returns at once
        // and never tries to delete the VM again.
        state.setRecoveredVm(null);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((HypervJobTicket) ticket, (RecoveryState) state);
    }

}
