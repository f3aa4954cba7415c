/*
 * Rebuilds a backup job's state from a backup that already exists on the target repository, so the
 * run can continue from it. restoreTargetState asks the target transporter to read the backup at
 * the rollback point, then records the backup's config hash, block size, per-file hashes and one
 * DiskState per backed-up disk, keyed by label. doExecute pairs the job's mapped source disks with
 * those DiskStates by device name and rebuilds the current disk list before finalizing the state.
 * execute turns transporter and repository failures into notification events and rethrows, while
 * commit and cleanup both delete the state's config file.
 */
package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupDiskInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vme.backup.state.BackupState;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.DiskState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RestoreBackupStateAction extends ActionBase implements IAction {

    /**
     * Returns the backed-up disks keyed by label; if two disks share a label, the later one
     * replaces the earlier in the map.
     */
    private static Map<String, DiskState> restoreTargetState(VmeJobTicket ticket, BackupState state) throws ActionException {
        // The request reads the backup at state's rollback point, so doExecute must set that point
        // before calling here.
        PrimaryProtocol.Request.Builder mb = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getTargetTransporter(),
                ticket.getTargetRepository(), ticket.getTargetBackup(), state.getRollbackPoint());
        BackupSessionHandler bsh = new BackupSessionHandler(mb.getId());
        RemoteConnection mc = new RemoteConnection(ticket.getUuid(), bsh).setConnectRetries(3)
                .setConnectRetryInterval(60 * 1000, 5 * 60 * 1000).setIdleTimeout(5 * 60);
        // All the handler's getters below are read only after send returns, since the replies fill
        // the handler during the exchange.
        mc.send(ticket.getTargetTransporter(), mb, ticket.getStopToken());

        // A backup of another type cannot serve as the base for this job, so the run stops here
        // before any state is changed.
        if (bsh.getType() != state.getBackupType()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to non-matching backup type");
        }

        // When the backup carries no config, the previous config hash in state is left as it was.
        if (null != bsh.getConfig()) {
            state.setConfigHash(HashUtils.hash(bsh.getConfig()));
        }

        state.setPreviousBlockSize(bsh.getBlockSize());

        Map<String, DiskState> disks = new HashMap<>();
        for (String uuid : bsh.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint dh = bsh.getDisksMap().get(uuid);
            DiskState ds = state.newDisk();
            // Only the backed-up identity and base are set here; device name, capacity and the new
            // current target come later in doExecute for the disks that get matched.
            ds.setUuid(uuid).setLabel(dh.getLabel()).setTargetBase(dh.getDisk());
            disks.put(dh.getLabel(), ds);
        }

        for (BackupSessionHandler.FileHint fh : bsh.getFiles().values()) {
            // A file without content cannot be hashed, so it is skipped with a warning and no
            // token is recorded for it.
            if (null == fh.getContent()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                        "Missing content for backup related file " + fh.getKey());
                continue;
            }
            state.addFileToken(fh.getKey(), fh.getLabel(), fh.getId()).setHashLast(HashUtils.hash(fh.getContent()));
            // The content is no longer needed once hashed
            fh.setContent(null);
        }

        return disks;
    }

    private void doExecute(VmeJobTicket ticket, BackupState state) throws ActionException {
        VmBackupJob job = ticket.getBackupJob();

        // A null or empty source disk list fails with EMPTY_DISKS_SET before anything is sent to
        // the transporter.
        if (null == job.getSourceDisks() || job.getSourceDisks().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET);
        }

        // A rollback point already in state is kept; only a missing one is filled with the latest
        // recovery point on the target.
        if (null == state.getRollbackPoint()) {
            state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
        }

        // Restore the map of disks to state
        state.getCurrentDisksState().clear();
        // Clearing first means the loop below builds the current disk list afresh instead of
        // adding to entries from an earlier attempt.
        Map<String, DiskState> labeledDisks = restoreTargetState(ticket, state);
        Map<String, Boolean> mapping = job.getVmMappingInfo().getVdiskMapping();
        JobConstants.DIFF_TRACKING_MODE mode = ticket.changesTrackingMode(state);
        for (VmBackupDiskInfo disk : job.getSourceDisks()) {
            // A disk that is missing from the mapping, or mapped to false or null, is skipped; for
            // example, with mapping {a: true, b: false}, only disk a is processed.
            if (!Boolean.TRUE.equals(mapping.get(disk.getUuid()))) {
                continue;
            }

            // The backed-up disk's label is matched against the source disk's device name; a
            // source disk with no backed-up counterpart gets a fresh DiskState instead.
            DiskState ds = labeledDisks.get(disk.getDeviceName());
            if (null == ds) {
                ds = state.newDisk();
            }

            ds.setDeviceName(disk.getDeviceName());
            // The label is overwritten with the device name, so a matched disk keeps the same key
            // while a new one is labeled consistently, and each run writes to a freshly generated
            // current target.
            ds.setUuid(disk.getUuid()).setTargetCurrent(UUID.randomUUID().toString()).setCapacity(disk.getCapacityBytes()).setLabel(disk.getDeviceName());
            // Depends on the tracking mode and on targetBase having been set above for matched
            // disks, since this decides how the disk builds on the earlier backup.
            DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, ds, mode);
            state.addCurrentDisk(ds);
        }

        PrepareBackupStateAction.finalizeBackupState(ticket, state);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmeJobTicket) ticket, (BackupState) state);
        } catch (ActionException ex) {
            // Each reason picks a notification ID and, for most, the role it is reported against;
            // corrupted objects get no role hint, transporter-internal failures are reported
            // against the source, and any other reason leaves the event unset.
            switch (ex.getReason()) {
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
                    break;
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                default:
                    break;
            }
            // The exception is always rethrown, whether or not an event was attached.
            throw ex;
        }
    }

    /**
     * Shared by commit and cleanup, so the config file in state is deleted on either path; nothing
     * happens when state has no config.
     */
    private void flushFiles(BackupState state) {
        if (null != state.getConfig()) {
            FileUtils.delete(state.getConfig());
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles((BackupState) state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles((BackupState) state);
    }
}
