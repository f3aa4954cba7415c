/*
 * Restores a virtual machine on a Hyper-V host from a backup during flash boot, then deletes it
 * again on cleanup unless it has left flash boot. doExecute first asks the source transporter for
 * the backup description over a remote session and collects it in a RecoverVmSessionHandler. It
 * then builds one disk ticket for each disk named in the flash boot mapping, pointing it at the
 * device path kept in the current disk state, as PrepareHostAction records it. execute wraps
 * doExecute and attaches a notification event chosen by failure reason. The recovered VM's
 * instance id in FlashBootState is the only state shared with cleanup.
 */
package com.ralvidex.nbr.controller.hyperv.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.hyperv.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.utils.StringUtils;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.HashMap;

/**
 * Has no fields, so every value moves through the job ticket and the FlashBootState passed to each
 * call.
 */
public class RestoreVmAction extends ActionBase implements IAction {

    /**
     * Needs current disk state to hold an entry under every mapped disk id, because each disk
     * ticket reads its target device path from there.
     */
    private void doExecute(final HypervJobTicket ticket, final FlashBootState state) throws ActionException {
        final VmBootJob boot = ticket.<VmBootJob>getBackupFlashBootJob();
        // Builds a read-backup request that names the source transporter, repository, backup and
        // savepoint taken from the ticket.
        final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
            ticket.getSourceTransporter(), ticket.getSourceRepository(), ticket.getSourceBackup(), ticket.getSourceSavepoint());

        // Created with the request id; after the send, the handler supplies the backup object, the
        // hint and the map of disks by id.
        final RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());

        // The handler's results are read as soon as send returns, so the VM is built only from
        // what arrived during this exchange.
        new RemoteConnection(ticket.getUuid(), handler)
            .setConnectRetries(3).setConnectRetryInterval(60000L, 300000L)
            .setIdleTimeout(300)
            .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // A reply without a backup or without a hint is reported as a corrupted backup object,
        // which execute turns into an event with no role hint.
        if (null == handler.getBackup() || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // Sized for every disk in the backup, though disks skipped below leave it with fewer
        // entries.
        final HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());

        for (String id: handler.getDisksMap().keySet()) {
            // A disk whose normalized label is missing from the mapping's vdisk list gets no
            // ticket, so the restored VM is built without it.
            if (!ticket.getFlashBootMapping().getVdiskList().contains(StringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel()))) {
                continue; // skip disk because not found in flash boot mapping
            }

            // Capacity comes from the backup's disk description, while the file name is the device
            // path found when the disk was attached.
            disksTickets.put(id, new Vm.DiskTicket()
                    .setUuid(id)
                    .setTargetLatestFileName(state.getCurrentDisksState().get(id).getTargetCurrent())
                    .setCapacity(handler.getDisksMap().get(id).getCapacity()));
        }


        final Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
                .setFlashBoot()
                .setName(boot.getTargetVmName())
                .setHost(boot.getTargetHostInfo().getHost())
                .setNicsMap(boot.getMappingInfo().getVnicMapping())
                .setDisksTickets(disksTickets)
                .setConfigPath(boot.getMappingInfo().getConfigurationFilePath())
                .setGenerateMac(boot.isGenerateMac())
                .setStopToken(ticket.getStopToken())
                .setEventListener(ticket.getEvent());

                // Only the PRODUCTION recovery type asks for a full restore; every other type
                // passes false.
                restoreTicket.setFullRestore(boot.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION);

        final Msvm_ComputerSystem vm = Vm.restore(handler.getBackup(), restoreTicket, ticket.getHypervTarget());

        // Recorded only after Vm.restore returns, so a failure before this point leaves no VM for
        // cleanup to delete.
        state.setRecoveredVm(vm.getInstanceId().getInstanceId());
    }

    /**
     * Both catch blocks only attach an event and rethrow. Example: a TIMEOUT Hyper-V reason gets
     * the error15 event with a target role hint, and a repository LOCKED reason gets error98 with
     * a source role hint.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((HypervJobTicket) ticket, (FlashBootState) state);
        } catch (HypervActionException ex) {
            // No default branch: any other Hyper-V reason is rethrown with no event set.
            switch (ex.getHypervReason()) {
                case TIMEOUT:
                case CONNECTION:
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
            }

            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Most transporter and repository reasons carry a source role hint, and the object and
            // disk corruption reasons carry none; reasons not listed leave the event unset.
            switch(ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // The same four connection reasons select a different notice when the ticket
                    // has a direct-connect transporter.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, new Hint[]{RoleHint.source()}));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, new Hint[]{RoleHint.source()}));
                    }
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex, new Hint[0]));
                break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex, new Hint[0]));
                break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, new Hint[]{RoleHint.source()}));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex, new Hint[0]));
                break;
            }

            throw ex;
        }
    }

    /**
     * Does nothing when no VM was recorded.
     */
    private void doCleanup(final HypervJobTicket ticket, final FlashBootState state) {
        if (null != state.getRecoveredVm()) {
            try {
                // A VM that is no longer flash booted is left in place, and only the message is
                // logged.
                if (Vm.isFlashBooted(state.getRecoveredVm(), ticket.getHypervTarget())) {
                    Vm.delete(state.getRecoveredVm(), null, ticket.getHypervTarget());
                } else {
                    // no longer flash booted: the VM was migrated and is left in place
                    PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Flash booted VM \"{0}\" was migrated. Skipping...", ticket.getBackupFlashBootJob().getTargetVmName());
                }

            } catch (ActionException ex) {
                // Failures are logged, not thrown, so cleanup still finishes and clears the state.
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ex);
            }

            // Cleared even when deletion failed, so a second cleanup call does nothing.
            state.setRecoveredVm(null);
        }
    }

    /**
     * Casts like execute, so it needs a HypervJobTicket and a FlashBootState.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((HypervJobTicket) ticket, (FlashBootState) state);
    }
}
