/*
 * Replicates a Hyper-V virtual machine from a backup held on a source transporter. doExecute asks
 * the transporter for the backup's description, creates or updates the target VM from it, and then
 * records, for each disk, how its differencing base is to be handled on this run. execute runs
 * that work, turns each known failure reason into a notification event on the exception, and
 * rethrows it. doExecute and cleanup share the target VM id held in ReplicationState: it is set
 * once the VM has been replicated, cleanup acts only while it is set, and doCleanup clears it
 * after deleting or reverting the VM.
 */
package com.ralvidex.nbr.controller.hyperv.replication.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.HashMap;
import java.util.UUID;

public class RecoverVmAction extends ActionBase implements IAction {

    /**
     * Works in a fixed order: fetch the backup metadata, check Gen2 support, build disk tickets
     * from the stored disk states, replicate the VM, and only then build the new current disk
     * states. Any failure before Vm.replicateVmFromBackup leaves no target VM in the state, so
     * cleanup will do nothing for that run.
     */
    private void doExecute(HypervJobTicket ticket, ReplicationState state) throws ActionException {
        BackupReplicationJob job = ticket.getReplicateFromBackupJob();

        // The request targets the job's last backup savepoint of the source backup object in the
        // source repository. Its id is passed to the session handler so the handler can match the
        // replies it receives to this request.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
                ticket.getSourceTransporter(), job.getSourceBackupRepository(),
                job.getSourceBackupObject().getIdentifier(), job.getLastBackupSavepointUuid());

        RecoverVmSessionHandler sessionHandler = new RecoverVmSessionHandler(request.getId());
        // The stop token lets a stop request end the transfer. The handler's backup, hint, block
        // size and disk map are read right after send returns, so they must be filled in by then.
        new RemoteConnection(job.getUuid(), sessionHandler)
                .setConnectRetries(3)
                .setConnectRetryInterval(
                        60000L,
                        300000L)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // A reply that lacks either the backup or the hint is treated as a corrupted backup
        // object. The else branch at the end throws that reason, and execute maps it to error72.
        if (null != sessionHandler.getBackup() && null != sessionHandler.getHint()) {

            // This check runs before the target host is touched. A Gen2 backup on a host that does
            // not support Gen2 therefore fails with INVALID_VERSION_SUPPORTED_GEN2 (joex122 in
            // execute), and nothing is created that would need cleanup.
            if (Vm.isGen2(sessionHandler.getBackup().getConfig().getVirtualSystemSubType())
                            && !Vm.isHostSupportedGen2(job.getTargetHostInfo().getVersion())) {
                        throw new HypervActionException(
                                HypervActionException.HypervFailureReason.INVALID_VERSION_SUPPORTED_GEN2);
            }

            state.setCurrentBlockSize(sessionHandler.getBlockSize());

            // Keyed by disk uuid. The base file name is set to that same uuid because the loop
            // below uses it as the key into the handler's disk hint map.
            HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>();

            for (DiskState sd : state.getDisksState().values()) {
                disksTickets.put(sd.getUuid(),
                                new Vm.DiskTicket()
                                .setUuid(sd.getUuid())
                                .setBaseFileName(sd.getUuid())
                                .setBaseFileUuid(sd.getSourceDiskUuid())
                                .setTargetBaseFileName(sd.getTargetBase())
                                .setCapacity(sd.getCapacity()));

                PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV, "{0} : " +
                        "Disk state:  base file name: {1}, target base: {2}, baseId: {3}",
                        ticket.getUuid(), sd.getUuid(), sd.getTargetBase(), sd.getBaseId());
            }

            // Bundles everything Vm.replicateVmFromBackup needs: target name and host, NIC and
            // disk mappings, the disk tickets, the config path and the thin-disk flag. The stop
            // token and event listener are passed along so the replication can be stopped and can
            // report progress.
            Vm.OperationTicket replicateTicket = new Vm.OperationTicket()
                    .setName(job.getTargetVmName())
                    .setHost(job.getTargetHostInfo().getHost())
                    .setNicsMap(job.getMappingInfo().getVnicMapping())
                    .setDisksMap(job.getMappingInfo().getVdiskMapping())
                    .setDisksTickets(disksTickets)
                    .setConfigPath(job.getMappingInfo().getConfigurationFilePath())
                    .setForceThinDisks(job.isConvertToThinDisk())
                    .setStopToken(ticket.getStopToken())
                    .setEventListener(ticket.getEvent());

            HypervService service = ticket.getHypervTarget();

            // When the job names an existing target VM, its live handle is looked up and set on
            // the ticket. When it does not, no VM is set, and doCleanup later treats the VM as
            // created by this run and deletes it. A lookup failure is translated into a
            // HypervActionException, so execute attaches an event to it.
            if (null != job.getTargetVm()) {
                try {
                    InstanceId iid = InstanceId.fromInstanceId(job.getTargetVm().getIdentifier());

                    replicateTicket.setVm(
                            service.getHypervVirtualMachineService().getVm(iid));
                } catch (HypervException ex) {
                    throw HypervActionException.translateHypervException(ex);
                }
            }

            String targetVm = Vm.replicateVmFromBackup(
                    sessionHandler.getBackup(), replicateTicket, service);
            // Recorded right away so that cleanup can delete or revert this VM if any later step
            // fails.
            state.setTargetVm(targetVm);

            ticket.changesTrackingMode(state);

            // Every disk ticket produces exactly one new current DiskState, whether or not the
            // backup still has that disk. The stored states from the previous run supply the base
            // ids that are carried over.
            for (Vm.DiskTicket dt : disksTickets.values()) {
                DiskState active = state.newDisk();

                BackupSessionHandler.DiskHint dh = sessionHandler.getDisksMap().get(dt.getBaseFileName());

                // When the backup has no hint for this disk, the disk no longer exists in the
                // backed-up VM. It is kept as a skipped entry with DISCARD, and it keeps its
                // previous base id, which is read from the stored state under the ticket's uuid.
                if (null == dh) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV,
                            "Disk \"{0}\" is removed from VM", dt.getBaseFileName());
                    active .setUuid(dt.getUuid())
                            .setShouldSkip(true)
                            .setBaseId((state.getDisksState().get(dt.getUuid())).getBaseId())
                            .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);

                    state.addCurrentDisk(active);
                    continue;
                }

                String diskUuid = dh.getDisk();

                PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV,
                        "{0} : Backup disk: latest file name: {1}, label: {2}",
                        ticket.getUuid(), dh.getDisk(), dh.getLabel());

                active .setUuid(dt.getUuid())
                        .setSourceCurrent(diskUuid)
                        .setTargetBase(dt.getTargetBaseFileName())
                        .setTargetCurrent(dt.getTargetLatestFileName())
                        .setCapacity(dt.getCapacity())
                        .setShouldSkip(dt.shouldSkip());

                // A fresh random base id is the default. The branches below replace it with the
                // previous id whenever an existing base is kept or rebuilt in place.
                active .setSourceDiskUuid(dt.getBaseFileUuid())
                        .setLabel(dt.getLabel())
                        .setBaseId(UUID.randomUUID().toString());

                // Chooses the base action. A skipped disk gets DISCARD. A first run against an
                // existing target VM, or a forced rebuild, gets REBUILD and keeps a previous base
                // id if one is known. A disk with previous state copies that state when the base
                // file is usable, and otherwise gets REBUILD with the previous id and target base.
                // A new disk gets USE with the random id. For example, a disk seen before, on a
                // later run where canUseBaseFile is false, gets REBUILD and reuses its prior base
                // id.
                if (false == dt.shouldSkip()) {
                    if ((state.isFirstRun() && null != job.getTargetVm()) || dt.forceRebuild()) {
                        if (state.getDisksState().containsKey(dt.getUuid())) {
                            active.setBaseId(
                                    state.getDisksState().get(dt.getUuid()).getBaseId());
                        }
                        active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
                    } else if (state.getDisksState().containsKey(dt.getUuid())) {
                        DiskState prev = state.getDisksState().get(dt.getUuid());

                        if (state.canUseBaseFile()) {
                            active .setBaseId(prev.getBaseId())
                                    .setBaseAction(prev.getBaseAction())
                                    .setSourceBase(prev.getSourceBase())
                                    .setTargetBase(prev.getTargetBase());
                        } else {
                            active .setBaseId(prev.getBaseId())
                                    .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD)
                                    .setTargetBase(prev.getTargetBase());
                        }
                    } else {
                        active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                    }
                } else {
                    active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                }

                PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV,
                        "{0} : Active disk, source base: {1}, source current: {2}, " +
                        "target base: {3}, target current {4}, action base: {5}, " +
                        "baseId: {6}", ticket.getUuid(), active.getSourceBase(),
                        active.getSourceCurrent(), active.getTargetBase(), active.getTargetCurrent(),
                        active.getBaseAction().name(), active.getBaseId());

                // Added only after its action is decided, so each current disk carries a base
                // action; the debug line above reads that action's name.
                state.addCurrentDisk(active);
            }
        } else {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
    }

    /**
     * The casts expect a HypervJobTicket and a ReplicationState; any other type fails with
     * ClassCastException before any work starts. Each handler only sets an event on the exception
     * and rethrows the same exception, so callers always see the original failure.
     */
    @Override
    public void execute(JobTicket t, ExecutionState<?> s) throws ActionException {
        try {
            doExecute((HypervJobTicket) t, (ReplicationState) s);
        } catch (HypervActionException ex) {
            // Connection and timeout problems point at the target role. The other mapped reasons
            // carry no hint. Reasons not listed fall to default and are rethrown without an event.
            switch (ex.getHypervReason()) {
                case CONNECTION :
                case TIMEOUT : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error15, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case ALREADY_EXISTS : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error29, ex, new Hint[0]));
                    break;
                }
                case NAME_TOO_LONG : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error35, ex, new Hint[0]));
                    break;
                }
                case NO_DISK_SPACE : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error28, ex, new Hint[0]));
                    break;
                }
                case VERSION_UPGRADE : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error90, ex, new Hint[0]));
                    break;
                }
                case INVALID_VERSION_SUPPORTED_GEN2 : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.joex122, ex, new Hint[0]));
                    break;
                }
                default:
                    break;
            }

            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Transporter and repository failures mostly carry a source role hint, since they come
            // from reading the backup. Corrupted objects, missing restore points, corrupted disks,
            // repository I/O errors and decompression failures are reported without a hint.
            switch (ex.getReason()) {
                case INVALID_ADDRESS :
                case TRANSPORTER_CONNECTION_REFUSED :
                case TRANSPORTER_CONNECTION_TIMEDOUT :
                case TRANSPORTER_CONNECTION : {
                    // The same connection failures are reported as novpn2 when the ticket has a
                    // direct-connect transporter, and as error13 otherwise.
                    if (t.hasDirectConnectTransporter()) {
                        ex.setEvent(t.getEvent().create(
                                NotificationService.ID.novpn2, ex, new Hint[]{RoleHint.source()}));
                    } else {
                        ex.setEvent(t.getEvent().create(
                                NotificationService.ID.error13, ex, new Hint[]{RoleHint.source()}));
                    }
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID :
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED :
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error52, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error99, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error100, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error5, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PERM :
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error6, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error85, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error8, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error98, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error72, ex, new Hint[0]));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_MISSING : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error4, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING :
                case TRANSPORTER_BACKUP_DISK_CORRUPTED : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error71, ex, new Hint[0]));
                    break;
                }
                case TRANSPORTER_INTERNAL_ERROR :
                case TRANSPORTER_RESOURCES_ERROR :
                case TRANSPORTER_PROTOCOL_ERROR : {
                    ex.setEvent(t.getEvent().create(
                            NotificationService.ID.error16, ex, new Hint[]{RoleHint.source()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_IO :
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE : {
                    ex.setEvent(t.getEvent().create(NotificationService.ID.error17, ex, new Hint[0]));
                    break;
                }
                default:
                    break;
            }

            throw ex;
        }
    }

    /**
     * Undoes the effect of doExecute on the target host. When the job had no existing target VM,
     * the VM recorded in the state is deleted. Otherwise the existing VM is reverted to a
     * snapshot: the state's rollback point comes first, then the job's last savepoint. If neither
     * is known, a warning is logged and the VM is left as it is.
     */
    private void doCleanup(HypervJobTicket ticket, ReplicationState state) throws ActionException {
        BackupReplicationJob job = ticket.getReplicateFromBackupJob();
        HypervService service = ticket.getHypervTarget();

        if (null == job.getTargetVm()) {
            Vm.delete(state.getTargetVm(), null, service);
        } else {
            String point = null;

            if (null != state.getRollbackPoint()) {
                point = state.getRollbackPoint();
            } else if (null != job.getLastSavepointUuid()) {
                point = job.getLastSavepointUuid();
            }

            if (null != point) {
                try {
                    service.getVirtualSystemSnapshotService().applySnapshot(
                            InstanceId.fromInstanceId(point));
                } catch (HypervException ex) {
                    // A failed revert is translated and thrown before the target VM id is cleared,
                    // so the state still names the VM afterwards.
                    throw HypervActionException.translateHypervException(ex);
                }
            } else {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "Missing replica savepoint UUID, VM revert is skipped...", new Object[0]);
            }
        }

        // Clearing the id makes a second cleanup call do nothing, because cleanup acts only while
        // the id is set.
        state.setTargetVm(null);
    }

    @Override
    public void cleanup(JobTicket t, ExecutionState<?> s) throws ActionException {
        // Acts only when doExecute got far enough to record a target VM. Earlier failures leave
        // nothing on the target host to undo.
        if (null != ((ReplicationState) s).getTargetVm()) {
            doCleanup((HypervJobTicket) t, (ReplicationState) s);
        }
    }
}
