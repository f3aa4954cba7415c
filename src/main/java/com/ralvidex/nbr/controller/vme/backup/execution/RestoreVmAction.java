/*
 * Restores a backed-up VM as a new instance. It reads the recovery point's configuration and disk
 * hints from the source transporter over a remote session, keeps the disks the job's mapping
 * selects, creates the instance through the `VmeService`, waits for its disks and applies OS type
 * and placement. It then records one source/target disk entry per kept disk in the `RecoveryState`
 * and restores saved firmware state. The recovered instance id stored in `RecoveryState` ties the
 * run together: `execute` uses it to describe failures, `cleanup` deletes the instance it names,
 * and `commit` keeps the instance and only drops its volatile accounting.
 */
package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vme.common.Constants;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.VolumeDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.libs.vme.util.JsonUtils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vme.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vme.execution.DatastoreMountCheck;
import com.ralvidex.nbr.controller.vme.execution.FirmwareStateFiles;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.DiskState;
import com.ralvidex.nbr.controller.vme.state.RecoveryState;
import com.ralvidex.nbr.controller.vme.utils.NicIpSettings;
import com.ralvidex.nbr.controller.vme.utils.PlacementStrategy;
import com.ralvidex.nbr.controller.vme.utils.PortSettings;
import com.ralvidex.nbr.controller.vme.utils.RecoveryDiskSelection;
import com.ralvidex.nbr.controller.vme.utils.Vm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields; all per-run data comes from the ticket and the `RecoveryState` passed to each
 * call.
 */
public class RestoreVmAction extends ActionBase implements IAction {

    /**
     * Steps run in a fixed order. Everything before `createVm` can fail without leaving anything
     * behind. Any failure after it leaves the new instance id in `state`, which is what lets
     * `cleanup` find and delete the half-built VM.
     */
    private void doExecute(VmeJobTicket ticket, RecoveryState state) throws Exception {
        BackupRecoveryJob recover = ticket.getBackupRecoveryJob();

        // The request names the source backup object and the savepoint to read, so the session
        // returns that recovery point's configuration and disk map.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
            ticket, /* state */ state, ticket.getSourceTransporter(),
            recover.getSourceBackupRepository(),
            recover.getSourceBackupObject().getIdentifier(), recover.getSourceSavepointIdentifier()
        );

        // The handler is bound to the request's id and collects the backup object and its disk map
        // while `send` runs. Its getters are read only after `send` returns.
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // Retry intervals are given in milliseconds (60 000 and 300 000). The idle timeout value 5
        // * 60 = 300 carries no millisecond factor. The stop token lets a job stop interrupt the
        // exchange.
        new RemoteConnection(recover.getUuid(), handler)
            .setConnectRetries(3).setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L).setIdleTimeout(5 * 60)
            .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // A session that ended without delivering a backup object is reported as a corrupted
        // backup object rather than a connection failure.
        if (null == handler.getBackup())
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);

        String jsonData = handler.getBackup().getConfig().getJsonData();
        // Sorting by label gives the selection and its log report the same stable disk order, and
        // that order is later used to build the disk states.
        List<Map.Entry<String, BackupSessionHandler.DiskHint>> recoveryPointDisks = sortedDisks(handler);

        RecoveryDiskSelection.Selection selection = RecoveryDiskSelection.select(
            /* all disks */ recoveryPointDisks, /* job selection */ recover.getMappingInfo().getVdiskMapping()
        );
        RecoveryDiskLog.reportSelection(/* all disks */ recoveryPointDisks, /* selection */ selection, /* config */ jsonData);
        // An empty selection fails before any VM is created, so this failure needs no cleanup.
        if (0 == selection.size()) {
            throw new ActionException(
                ActionException.FailureReason.EMPTY_DISKS_SET,
                "The recovery job selected no disk of \"" + recover.getSourceBackupObject().getName() + "\" for recovery"
            );
        }

        List<Map.Entry<String, BackupSessionHandler.DiskHint>> backupDisks = selection.getRetained();

        // Try-with-resources closes the service on every exit, including the exceptions thrown
        // inside this block.
        try (VmeService service = ticket.getVmeService()) {
            if (null == service)
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);

            Vm.RecoveryTarget target = buildTarget(recover, jsonData, selection);

            // The id is stored before any further call so that a later failure still leaves
            // `cleanup` something to delete. It also makes the generic catch in `execute` report
            // that a VM already exists.
            long instanceId = Vm.createVm(service, jsonData, target);
            state.setRecoveredVm(String.valueOf(instanceId));

            JobCustomStateListener customState = ticket.getCustomStateListener();
            // The custom-state listener is optional. When present, it receives the recovered-VM
            // bytes as soon as the instance exists.
            if (null != customState)
                customState.report(state.toRecoveredVmBytes());

            // Account the recovered instance as a volatile object now that it exists;
            // removal is reported on commit or cleanup.
            reportInstanceCreated(ticket, state.getRecoveredVm());

            // Takes the smallest known positive capacity among the kept disks. For example,
            // capacities of 10 GiB, null and 40 GiB give 10 GiB. If every capacity is null or 0,
            // the result is 0.
            long minCapacityBytes = backupDisks.stream()
                .map(entry -> entry.getValue().getCapacity())
                .filter(c -> c != null && c > 0)
                .mapToLong(Long::longValue)
                .min().orElse(0L);
            InstanceDto created = Vm.awaitProvisionedDisks(service, instanceId, target.getRequestedDisks(), minCapacityBytes, ticket.getStopToken());
            // The name is kept in state because the firmware restore at the end of this method
            // reads it back from there.
            state.setRecoveredVmName(created.getName());

            // Set OS type from the backed-up VM configuration if possible
            try {
                // `osTypeId` may return null, and that null is passed on unchanged. Any failure
                // here only logs a warning, so a VM without an OS type still counts as recovered.
                Vm.setServerOs(service, created, osTypeId(jsonData));
            } catch (Exception ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.VME, "Failed to set OS type on recovered VM \"" + created.getName() + "\"", ex);
            }

            // Configure the VM by delegating the placement to VME
            PlacementStrategy.apply(service, created, jsonData, recover.getHostId(), ticket.getEvent());
            // Report the NIC IP settings as applied to the recovered VM
            NicIpSettings.report(created, target.getRequestedNics(), ticket.getEvent());
            // Report the VM port settings as applied to the recovered VM
            PortSettings.report(created, target.getRequestedPorts(), target.isPortsDropped());
            Vm.reportUnappliedSettings(created, jsonData);

            // Datastores of the target zone, used to check where the recovered disks' images lie
            Map<Long, DataStoreDto> datastoresById = Vm.targetDatastoresById(service, target.getZoneId());
            // This can throw on a size or path mismatch. The VM already exists by then, so such a
            // failure ends in `cleanup` deleting it.
            populateDiskStates(ticket, state, backupDisks, created, target.getRequestedDisks(), datastoresById);

            // Restore the recovered VM's saved firmware state, if any, from the backup's recovery point
            FirmwareStateFiles.restore(ticket, state, ticket.getTargetTransporter(), state.getRecoveredVmName(), FirmwareStateFiles.serverUuid(created), handler.getBackup());
        }
    }

    /**
     * Copies the entries so sorting leaves the handler's map untouched. Disks with a null label
     * sort last. Because `List.sort` is stable, entries with equal labels keep the map's iteration
     * order.
     */
    private static List<Map.Entry<String, BackupSessionHandler.DiskHint>> sortedDisks(RecoverVmSessionHandler handler) {
        List<Map.Entry<String, BackupSessionHandler.DiskHint>> disks = new ArrayList<>(handler.getDisksMap().entrySet());
        disks.sort(Comparator.comparing(
            entry -> entry.getValue().getLabel(),
            Comparator.nullsLast(Comparator.naturalOrder()))
        );
        return disks;
    }

    /**
     * Walks the kept backup disks in order. Each one is paired with a provisioned volume by source
     * id or device, its size, image path and datastore are checked, and a `DiskState` is appended.
     * A throw stops the loop, but disk states already added for earlier disks stay in `state`.
     */
    private void populateDiskStates(
        VmeJobTicket ticket,
        RecoveryState state,
        List<Map.Entry<String, BackupSessionHandler.DiskHint>> backupDisks,
        InstanceDto created,
        List<Vm.RequestedDisk> requested,
        Map<Long, DataStoreDto> datastoresById
    ) throws ActionException {
        // Match the recovered VM's provisioned disks to their backed-up sources
        List<VolumeDto> volumes = Vm.serverVolumes(created);
        Map<Vm.RequestedDisk, VolumeDto> provisioned = Vm.matchProvisioned(requested, volumes);
        Map<String, Vm.RequestedDisk> bySourceId = RecoveryDiskPairing.bySourceId(requested);
        Map<String, Vm.RequestedDisk> bySourceDevice = RecoveryDiskPairing.bySourceDevice(requested);
        // `pair` fills this shared set as it matches volumes, so one volume cannot be paired with
        // two backup disks. After the loop, the set shows which volumes stayed unmatched.
        Set<VolumeDto> paired = RecoveryDiskPairing.newPairedSet();
        for (int index = 0; index < backupDisks.size(); index++) {
            BackupSessionHandler.DiskHint backupDisk = backupDisks.get(index).getValue();
            VolumeDto volume = RecoveryDiskPairing.pair(backupDisks.get(index).getKey(), backupDisk, bySourceId, bySourceDevice, provisioned, paired);
            // A recovered VM's disk layout must match the backup, so a volume smaller
            // than the backed-up disk is an error
            Long backupCapacity = backupDisk.getCapacity();
            Long volumeCapacity = volume.getMaxStorage();
            // The sizes are compared only when both are known and positive. A 20 GiB backup disk
            // on a 10 GiB volume throws. A volume reporting null or 0 passes unchecked.
            if (null != backupCapacity && backupCapacity > 0
                && null != volumeCapacity && volumeCapacity > 0
                && volumeCapacity < backupCapacity) {
                throw new ActionException(
                    ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
                    "The recovered VM's volume for disk \"" + backupDisk.getLabel() + "\" (" + volumeCapacity + " B) is smaller than the backed-up disk (" + backupCapacity + " B); its disk layout does not match the backup"
                );
            }
            String targetPath = Vm.imagePath(volume);
            if (null == targetPath) {
                throw new ActionException(
                    ActionException.FailureReason.INTERNAL_ERROR,
                    "Recovered VM disk \"" + backupDisk.getLabel() + "\" has no resolvable image path"
                );
            }
            // Check the target image's datastore before the state entry is written
            DatastoreMountCheck.assertOnDatastore(/* ticket */ ticket, /* state */ state, /* transporter */ ticket.getTargetTransporter(), /* label */ backupDisk.getLabel(), /* volume */ volume, /* imagePath */ targetPath, /* datastores */ datastoresById);
            // The disk entry is created only after every check has passed, so a failed check never
            // leaves a partly filled entry in state.
            DiskState disk = state.newDisk();
            disk.setUuid(backupDisks.get(index).getKey());
            disk.setLabel(backupDisk.getLabel());
            // A disk whose capacity is unknown is recorded with capacity 0.
            disk.setCapacity(backupDisk.getCapacity() != null ? backupDisk.getCapacity() : 0L);
            disk.setTargetCurrent(targetPath);
            // A never-written backed-up disk has no data to restore; skip its data transfer
            // (the provisioned blank disk already matches it).
            String source = backupDisk.getDisk();
            // A null or empty source marks the disk to be skipped and leaves its source path
            // unset. Only disks that have a source get one recorded.
            if (null == source || source.isEmpty()) {
                disk.setShouldSkip(true);
                PluginInfoService.getService().info(
                    PluginInfoService.Component.VME,
                    "Recovery of disk \"" + backupDisk.getLabel() + "\" skipped: the backup carries no data for it (never-written disk); the provisioned blank disk already matches the backup"
                );
            } else {
                disk.setSourceCurrent(source);
            }
            state.addCurrentDisk(disk);
        }
        // Report provisioned disks that paired to no backed-up source
        RecoveryDiskPairing.reportUnpaired(paired, volumes);
    }

    /**
     * Combines job settings (name, zone, host, MAC generation, group, NIC networks) with values
     * from the backed-up configuration (layout id) into the request for creating the VM. Group and
     * layout pass through `toLong`, so a value it cannot read becomes null in the target.
     */
    private Vm.RecoveryTarget buildTarget(BackupRecoveryJob recover, String jsonData, RecoveryDiskSelection.Selection selection) throws ActionException {
        Map<?, ?> config = (Map<?, ?>) JsonUtils.fromJson(jsonData, Map.class);
        // A backup written without VM configuration carries no layout or disks, so the recovered VM cannot be recreated; stop here instead of failing on a null-map lookup below.
        if (null == config) {
            throw new ActionException(
                ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
                "The recovery point of \"" + recover.getSourceBackupObject().getName() + "\" carries no VM configuration; the target VM cannot be recreated"
            );
        }
        // The group id and the NIC-to-network mapping come from the job's mapping. Only the layout
        // id is read from the backup itself.
        BackupRecoveryMappingInfo mapping = recover.getMappingInfo();
        return new Vm.RecoveryTarget()
            .setName(recover.getTargetVmName())
            .setZoneId(recover.getZoneId())
            .setHostId(recover.getHostId())
            .setGenerateMac(recover.isGenerateMac())
            .setGroupId(toLong(mapping.getGroupId()))
            .setLayoutId(toLong(config.get("layoutId")))
            .setDiskSelection(selection)
            .setNetworksByNicMac(mapping.getVnicMapping());
    }

    /**
     * Numbers are narrowed with `longValue`, so 3.9 becomes 3. Strings are accepted only if they
     * are made entirely of ASCII digits: "42" gives 42, while "-1", "" and "4a" give null. A digit
     * string beyond the range of `long` makes `Long.valueOf` throw `NumberFormatException`. Any
     * other type gives null.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String && ((String) value).matches("\\d+")) return Long.valueOf((String) value);
        return null;
    }

    // OS type id from the backed-up VM configuration, or null when the backup carries no config.
    private static Long osTypeId(String jsonData) {
        if (null == jsonData) return null;
        // Parses the configuration a second time, on its own, so a missing OS type affects only
        // this lookup and never `buildTarget`.
        Map<?, ?> source = (Map<?, ?>) JsonUtils.fromJson(jsonData, Map.class);
        return null != source ? toLong(source.get("osTypeId")) : null;
    }

    /**
     * Runs the recovery and attaches a notification event chosen by failure reason before
     * rethrowing. Reasons without a case keep whatever event the exception already had and are
     * rethrown unchanged.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmeJobTicket) ticket, (RecoveryState) state);
        } catch (VmeActionException ex) {
            // Only these two VM-specific reasons get an event here. Every other reason passes
            // through as it was thrown.
            switch (ex.getVmeReason()) {
                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
                    break;
                case TARGET_DATASTORE_UNAVAILABLE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error21, ex));
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection failures ask the ticket for the transporter role hint, with
                    // source as the default, rather than fixing it to source as the repository
                    // cases below do.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(RoleHint.source(), ex)));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                    break;
                // Corrupted-object, corrupted-disk and missing-recovery-point events are created
                // without a role hint.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
            }
            throw ex;
        } catch (Exception ex) {
            // Tell the manager-call mapping whether a recovered VM had already been created.
            throw VmeActionException.fromManagerCall(ex, null != ((RecoveryState) state).getRecoveredVm());
        }
    }

    /**
     * Does nothing when no instance was recorded. Exceptions are logged and never rethrown. If
     * deletion throws, the id stays in state and no removal is reported. If the service is null,
     * the id is still cleared, without any deletion or report.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        RecoveryState recoveryState = (RecoveryState) state;
        if (null == recoveryState.getRecoveredVm()) return;

        // Best-effort: log failures (no exception) and null the id so replays don't re-delete.
        try (VmeService service = ((VmeJobTicket) ticket).getVmeService()) {
            if (null != service) {
                Vm.deleteRecoveredVm(service, recoveryState.getRecoveredVm());
                // The recovered VM no longer exists; report it as removed so the Director stops tracking it.
                reportInstanceRemoved((VmeJobTicket) ticket, recoveryState.getRecoveredVm());
            }
            recoveryState.setRecoveredVm(null);
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.VME, "Failed to remove recovered VM on cleanup", ex);
        }
    }

    /**
     * Keeps the VM. `reportInstanceRemoved` ignores a null id, so committing a run that never
     * created an instance is a no-op.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // The recovered VM is kept, so it is no longer volatile; report it as removed so the Director stops tracking it.
        reportInstanceRemoved((VmeJobTicket) ticket, ((RecoveryState) state).getRecoveredVm());
    }

    // Account the recovered instance as a volatile object now that it has been created, or do nothing
    // when the Director reconcile watchdog is unavailable.
    static void reportInstanceCreated(final VmeJobTicket ticket, final String instanceId) {
        // Without a watchdog the instance is not accounted at all. Unlike `reportInstanceRemoved`,
        // this method does not catch exceptions from `reportCreation`, so they reach `doExecute`
        // after the id is already in state.
        if (null == ticket.getWatchdog()) return;
        boolean accounted = ticket.getWatchdog().reportCreation(new ReportCreationRequest()
            .setObjectType(Constants.TYPE.VM)
            .setIdentifier(instanceId)
            .setRoleHint(RoleHint.target()));
        // A false result only logs a warning, and the recovery continues.
        if (!accounted) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME, "Recovered instance \"" + instanceId + "\" could not be accounted as a volatile object; a failed run that cannot remove it leaves it to the job's next run");
        }
    }

    // Report the recovered instance as no longer volatile once it has been removed or committed, or do
    // nothing when the Director reconcile watchdog is unavailable.
    public static void reportInstanceRemoved(final VmeJobTicket ticket, final String instanceId) {
        // Exceptions from `reportRemoval` are caught and logged, so neither `commit` nor `cleanup`
        // can fail because of this report.
        if (null == instanceId || null == ticket.getWatchdog()) return;
        try {
            boolean unaccounted = ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
                .setObjectType(Constants.TYPE.VM)
                .setIdentifier(instanceId));
            // A false result is logged as an error, while a thrown exception below only warns.
            // Neither one is passed on to the caller.
            if (!unaccounted) {
                PluginInfoService.getService().error(PluginInfoService.Component.VME, "Recovered instance \"" + instanceId + "\" could not be reported as no longer volatile; the Director may remove it later");
            }
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME, "Failed to report recovered instance \"" + instanceId + "\" as removed", ex);
        }
    }
}
