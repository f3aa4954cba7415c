/*
 * Restores a virtual machine from one tape recovery point into a VM on the virtualization manager.
 * doExecute asks the source transporter for the backup's disk hints and configuration file name,
 * downloads and parses that configuration, and picks the disks to restore from the job's disk
 * mapping. On the first run of a sequence it creates the VM, waits for its volumes and records one
 * DiskState per retained disk in the RecoveryState. Later runs reuse the VM id held in that state,
 * check that the disk selection matches and rebuild the disk states from the recorded target
 * paths. execute maps failures to notification events, and cleanup deletes a VM whose id is still
 * recorded.
 */
package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.VolumeDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.libs.vme.util.JsonUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.vme.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vme.backup.remote.protocol.VmeBackup;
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

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recovers a virtual machine from a tape backup into a newly created VM.
 */
public class TapeRestoreVmAction extends ActionBase implements IAction {

    // Timeouts used while reading from tape, in seconds.
    private static final int DOWNLOAD_CONNECT_TIMEOUT = 60;
    /**
     * Used as seconds by setIdleTimeout and multiplied by 1000 for the millisecond retry interval,
     * so 300 becomes 300000 ms.
     */
    private static final int DOWNLOAD_IDLE_TIMEOUT = 300;

    /**
     * Reads the recovery point's metadata, then creates or reuses the target VM and fills state
     * with the disks to stream. Checked failures surface as ActionException; anything else thrown
     * here is turned by execute into a VmeActionException.
     */
    private void doExecute(VmeJobTicket ticket, RecoveryState state) throws Exception {
        TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();
        // The request targets the source savepoint of the tape backup object, and its id ties the
        // session handler below to this request.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket,
                state,
                ticket.getSourceTransporter(),
                recover.getSourceBackupDataStorage(),
                recover.getSourceBackupObject().getIdentifier(),
                ticket.getSourceSavepoint());

        RecoverVmSessionHandler stream = new RecoverVmSessionHandler(request.getId());
        // Three connect attempts with retry interval values of 60 * 1000 = 60000 ms and 300 * 1000
        // = 300000 ms. The handler's backup, disks and config name are read right after send
        // returns.
        new RemoteConnection(recover.getUuid(), stream)
                .setConnectRetries(3)
                .setConnectRetryInterval(
                        DOWNLOAD_CONNECT_TIMEOUT * 1000L,
                        DOWNLOAD_IDLE_TIMEOUT * 1000L)
                .setIdleTimeout(DOWNLOAD_IDLE_TIMEOUT)
                .send(
                        ticket.getSourceTransporter(),
                        request,
                        ticket.getStopToken());
        // A session that produced no backup means the recovery point could not be read, which is
        // reported as a corrupted backup object.
        if (null == stream.getBackup()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        // The parsed configuration's JSON drives target building, OS type and placement; point is
        // also kept for the firmware restore at the end.
        VmeBackup.Vm point = readConfig(ticket, state, stream);
        String jsonData = point.getConfig().getJsonData();

        // The disks are sorted before selection so that the selection, its report and the pairing
        // below all see the same order.
        List<Map.Entry<String, BackupSessionHandler.DiskHint>> recoveryPointDisks = sortedDisks(stream);
        RecoveryDiskSelection.Selection selection = RecoveryDiskSelection.select(
                recoveryPointDisks,
                recover.getMappingInfo().getVdiskMapping());
        RecoveryDiskLog.reportSelection(recoveryPointDisks, selection, jsonData);
        // An empty selection is rejected before any VM is created, so nothing needs cleaning up on
        // this path.
        if (0 == selection.size()) {
            throw new ActionException(
                    ActionException.FailureReason.EMPTY_DISKS_SET,
                    "The recovery job selected no disk of \"" + recover.getSourceBackupObject().getName()
                            + "\" for recovery");
        }
        // Only retained disks get a DiskState; excluded disks are neither paired nor streamed.
        List<Map.Entry<String, BackupSessionHandler.DiskHint>> backupDisks = selection.getRetained();

        // Only the first recovery point of a sequence creates the VM; later savepoints resolve the
        // existing one recorded in the state and target it again.
        if (state.isFirstRun()) {
            // Try-with-resources closes the manager service after the first-run work; a null
            // service means no manager is reachable.
            try (VmeService vme = ticket.getVmeService()) {
                if (null == vme) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
                // The target is built from the backed-up JSON plus the job's name, zone, host, MAC
                // and network mapping.
                Vm.RecoveryTarget target = buildTarget(recover, jsonData, selection);
                long vmId = Vm.createVm(vme, jsonData, target);
                // The id is stored right after creation so that cleanup, which acts only on a
                // non-null id, can delete the VM if any later step fails.
                state.setRecoveredVm(String.valueOf(vmId));
                // When a listener is present, it receives the serialized recovered-VM state, so
                // the id is reported outside the job as well.
                JobCustomStateListener listener = ticket.getCustomStateListener();
                if (null != listener) {
                    listener.report(state.toRecoveredVmBytes());
                }
                RestoreVmAction.reportInstanceCreated(ticket, state.getRecoveredVm());
                // Wait for the server to report its disk layout before resolving per-disk target paths.
                long minVolumeBytes = backupDisks.stream()
                        .map(disk -> disk.getValue().getCapacity())
                        .filter(capacity -> null != capacity && capacity > 0)
                        .mapToLong(Long::longValue)
                        .min()
                        .orElse(0);
                // minVolumeBytes is the smallest positive capacity of the retained disks. For
                // example, capacities 10737418240, null, 0 and 4294967296 give 4294967296; with no
                // positive capacity it is 0. This call waits with the requested disks and the stop
                // token and returns the instance used for all later steps.
                InstanceDto instance = Vm.awaitProvisionedDisks(
                        vme,
                        vmId,
                        target.getRequestedDisks(),
                        minVolumeBytes,
                        ticket.getStopToken());
                // The name recorded here is the one the manager gave the new VM, not necessarily
                // the requested target name.
                state.setRecoveredVmName(instance.getName());
                // A failure to set the OS type is only warned about and does not fail the
                // recovery; osTypeId may pass null when the JSON has no usable value.
                try {
                    Vm.setServerOs(vme, instance, osTypeId(jsonData));
                } catch (Exception ex) {
                    PluginInfoService.getService().warn(
                            PluginInfoService.Component.VME,
                            "Failed to set OS type on recovered VM \"" + instance.getName() + "\"",
                            ex);
                }
                // Placement strategy applies only to the last savepoint of a sequence.
                if (recover.isLastSavepoint()) {
                    // On first runs the freshly read instance is used directly; later runs go
                    // through applyPlacementStrategy instead.
                    PlacementStrategy.apply(
                            vme,
                            instance,
                            jsonData,
                            recover.getHostId(),
                            ticket.getEvent());
                }
                // Report NIC, port and other settings that could not be applied.
                NicIpSettings.report(instance, target.getRequestedNics(), ticket.getEvent());
                // Ports the manager dropped or did not apply are reported rather than failing the
                // job.
                PortSettings.report(instance, target.getRequestedPorts(), target.isPortsDropped());
                Vm.reportUnappliedSettings(instance, jsonData);
                // Datastores are looked up once for the target zone and then reused by the mount
                // check of each disk.
                Map<Long, DataStoreDto> datastoresById = Vm.targetDatastoresById(vme, target.getZoneId());
                // This may throw for an undersized volume, a missing image path or a datastore
                // check failure; the selection below is then never stored, but the VM id already
                // is.
                populateDiskStates(
                        ticket, state,
                        backupDisks,
                        instance,
                        target.getRequestedDisks(),
                        datastoresById);
                // Persist the selection so later recovery points can verify they reference the
                // same disks; pre-selection states (null version) naturally fail that check.
                state.setDiskSelection(selection.getSelectedIds());
            }
        } else {
            // Later runs do not create a VM; they report the existing id again so the instance is
            // tracked on this run too.
            RestoreVmAction.reportInstanceCreated(ticket, state.getRecoveredVm());
            // The selection is checked before refreshDiskStates, because the refresh clears the
            // disk maps and relies on the same disk keys as the earlier run.
            requireMatchingSelection(state, selection);
            refreshDiskStates(state, backupDisks);
            if (recover.isLastSavepoint()) {
                applyPlacementStrategy(ticket, state, recover, jsonData);
            }
        }
        // Firmware state is restored on both paths, after disk states exist, and only when the
        // point carries it.
        restoreFirmwareState(ticket, state, point);
    }

    // Re-applies the placement strategy to the VM recovered for an earlier recovery point; when
    // the VM cannot be read, applies it by target name only.
    private static void applyPlacementStrategy(
            VmeJobTicket ticket,
            RecoveryState state,
            TapeBackupRecoveryJob recover,
            String jsonData) {
        // instance stays null when there is no manager or no recorded id. A non-numeric id makes
        // Long.parseLong throw, which leads into the catch.
        InstanceDto instance = null;
        try (VmeService vme = ticket.getVmeService()) {
            if (null != vme && null != state.getRecoveredVm()) {
                instance = vme.getInstance(Long.parseLong(state.getRecoveredVm()));
            }
            if (null != instance) {
                PlacementStrategy.apply(vme, instance, jsonData, recover.getHostId(), ticket.getEvent());
                return;
            }
        } catch (Exception ex) {
            // An exception raised after the instance was read, by the strategy or by closing the
            // service, ends the method without the name-only fallback.
            if (null != instance) {
                return;
            }
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME,
                    "Could not read the recovered VM " + state.getRecoveredVm()
                            + " to apply its placement strategy",
                    ex);
        }
        // The VM could not be read: apply the strategy by target name only.
        InstanceDto unread = new InstanceDto();
        unread.setName(recover.getTargetVmName());
        PlacementStrategy.apply(null, unread, jsonData, recover.getHostId(), ticket.getEvent());
    }

    // Restores the backed-up UEFI variables and vTPM state onto the recovered VM.
    private static void restoreFirmwareState(
            VmeJobTicket ticket,
            RecoveryState state,
            VmeBackup.Vm point) throws ActionException {
        // Returns early when the point has no UEFI or vTPM data or when no VM was recovered, so
        // there is nothing to restore onto.
        if (!FirmwareStateFiles.hasState(point) || null == state.getRecoveredVm()) {
            return;
        }
        InstanceDto instance = null;
        try (VmeService vme = ticket.getVmeService()) {
            // The recorded id is the manager's numeric VM id saved as a string in doExecute.
            instance = (null != vme) ? vme.getInstance(Long.parseLong(state.getRecoveredVm())) : null;
        } catch (Exception ex) {
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME,
                    "Could not read the recovered VM " + state.getRecoveredVm()
                            + " to restore its firmware state",
                    ex);
        }
        // A failed read and an instance without a name both end here with a warning, and the job
        // goes on without firmware state.
        if (null == instance || null == instance.getName()) {
            // The recovered VM could not be read, so its firmware state is not restored.
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME,
                    "Recovered VM " + state.getRecoveredVm()
                            + " does not carry the UEFI variables and vTPM state of the source VM: the"
                            + " manager did not report it",
                    new Object[0]);
            return;
        }
        // The state files are written through the target transporter, addressed by the VM's name
        // and its server UUID.
        FirmwareStateFiles.restore(
                ticket,
                state,
                ticket.getTargetTransporter(),
                instance.getName(),
                FirmwareStateFiles.serverUuid(instance),
                point);
    }

    // Backup disks in stable order by label, unlabeled disks last.
    private static List<Map.Entry<String, BackupSessionHandler.DiskHint>> sortedDisks(
            RecoverVmSessionHandler stream) {
        // The entries are copied into a list because the map's own order is not used. For example,
        // labels "sdb", null and "sda" sort to "sda", "sdb", null.
        List<Map.Entry<String, BackupSessionHandler.DiskHint>> disks =
                new ArrayList<>(stream.getDisksMap().entrySet());
        disks.sort(Comparator.comparing(
                entry -> entry.getValue().getLabel(),
                Comparator.nullsLast(Comparator.naturalOrder())));
        return disks;
    }

    // Record a disk state for each retained backup disk, paired with its provisioned volume.
    private void populateDiskStates(
            VmeJobTicket ticket,
            RecoveryState state,
            List<Map.Entry<String, BackupSessionHandler.DiskHint>> disks,
            InstanceDto instance,
            List<Vm.RequestedDisk> requestedDisks,
            Map<Long, DataStoreDto> datastoresById) throws ActionException {
        // Pair volumes per source disk via the provisioning spec, not by position.
        List<VolumeDto> volumes = Vm.serverVolumes(instance);
        // Each requested disk of the provisioning spec is matched to one of the server's volumes.
        Map<Vm.RequestedDisk, VolumeDto> byRequested = Vm.matchProvisioned(requestedDisks, volumes);
        // Two lookups let pair find a disk's request by its source id or by its source device.
        Map<String, Vm.RequestedDisk> requestByDiskId = RecoveryDiskPairing.bySourceId(requestedDisks);
        Map<String, Vm.RequestedDisk> requestByLabel = RecoveryDiskPairing.bySourceDevice(requestedDisks);
        // The set collects volumes as they are paired; after the loop it is compared with all
        // volumes to report leftovers.
        Set<VolumeDto> matched = RecoveryDiskPairing.newPairedSet();
        for (int i = 0; i < disks.size(); ++i) {
            BackupSessionHandler.DiskHint disk = disks.get(i).getValue();
            // The pairing uses the backup disk key and hint with both lookups and the
            // spec-to-volume map, and adds the chosen volume to matched.
            VolumeDto volume = RecoveryDiskPairing.pair(
                    disks.get(i).getKey(), disk, requestByDiskId, requestByLabel, byRequested, matched);
            // Only a target volume smaller than the backed-up disk is a problem.
            Long sourceBytes = disk.getCapacity();
            Long targetBytes = volume.getMaxStorage();
            // The check is skipped when either size is null or not positive. For example, a source
            // of 21474836480 B against a target of 10737418240 B throws, while a target of
            // 32212254720 B passes.
            if (null != sourceBytes && sourceBytes > 0 && null != targetBytes && targetBytes > 0
                    && targetBytes < sourceBytes) {
                throw new ActionException(
                        ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
                        "The recovered VM's volume for disk \"" + disk.getLabel() + "\" ("
                                + targetBytes + " B) is smaller than the backed-up disk ("
                                + sourceBytes + " B); its disk layout does not match the backup");
            }
            // Without an image path there is nowhere to stream the disk, so the job stops before
            // checking the datastore.
            String target = Vm.imagePath(volume);
            if (null == target) {
                throw new ActionException(
                        ActionException.FailureReason.INTERNAL_ERROR,
                        "Recovered VM disk \"" + disk.getLabel() + "\" has no resolvable image path");
            }
            // Check the volume's datastore before streaming into it.
            DatastoreMountCheck.assertOnDatastore(
                    ticket,
                    state,
                    ticket.getTargetTransporter(),
                    disk.getLabel(),
                    volume,
                    target,
                    datastoresById);
            // The disk is recorded only after its size, path and datastore checks all pass, so a
            // failure leaves the earlier disks recorded and this one absent.
            addDiskState(state, disks.get(i).getKey(), disk, target);
        }
        // Report provisioned volumes that no backup disk was paired with.
        RecoveryDiskPairing.reportUnpaired(matched, volumes);
    }

    // Guard for the non-first runs of a sequence: the VM was recovered for the first recovery
    // point, and reusing it is only correct when this point selects an identical disk set; a
    // mismatch -- or a state created before selections were persisted -- would leave excluded disks
    // on the VM or be unverifiable.
    private static void requireMatchingSelection(
            RecoveryState state, RecoveryDiskSelection.Selection selection) throws ActionException {
        // A null selection version or null id set marks a state written before selections were
        // stored, which cannot be compared.
        if (null == state.getSelectionVersion() || null == state.getSelectedDiskIds()) {
            throw new ActionException(
                    ActionException.FailureReason.INVALID_ARGUMENT,
                    "The VM recovered for an earlier recovery point of this sequence was created before"
                            + " disk selection was applied and may hold disks this job excludes;"
                            + " restart the recovery");
        }
        // The comparison uses equals on the selected id sets, so a first run that selected disks a
        // and b and a current point selecting only a is rejected.
        if (!state.getSelectedDiskIds().equals(selection.getSelectedIds())) {
            throw new ActionException(
                    ActionException.FailureReason.INVALID_ARGUMENT,
                    "This recovery point selects different disks than the VM recovered for an earlier"
                            + " recovery point of this sequence was created for; restart the recovery");
        }
    }

    // Rebuild the retained disks' states from the target paths recorded for the previous
    // recovery point, indexed by the source disk keys.
    private void refreshDiskStates(
            RecoveryState state,
            List<Map.Entry<String, BackupSessionHandler.DiskHint>> disks) throws ActionException {
        // The copy is needed because the live map is cleared next; lookups in the loop would
        // otherwise find nothing.
        Map<String, DiskState> previous = new HashMap<>(state.getCurrentDisksState());
        state.getCurrentDisksState().clear();
        // Replace the whole disk map: only the disks the active recovery point retains are kept.
        state.getDisksState().clear();
        for (Map.Entry<String, BackupSessionHandler.DiskHint> entry : disks) {
            // Each retained key must have a state from the previous point, otherwise there is no
            // known target path to write to.
            DiskState disk = previous.get(entry.getKey());
            if (null == disk) {
                throw new ActionException(
                        ActionException.FailureReason.INTERNAL_ERROR,
                        "Recovery point disk \"" + entry.getValue().getLabel()
                                + "\" has no provisioned target disk from the previous recovery point");
            }
            // The target path comes from the previous point, while the label, capacity and source
            // come from this point's hint.
            addDiskState(state, entry.getKey(), entry.getValue(), disk.getTargetCurrent());
        }
    }

    /**
     * Builds one DiskState and registers it in both the current-disk list and the by-uuid map. A
     * null capacity is stored as 0, and a disk with a null or empty source is marked to be skipped
     * instead of streamed.
     */
    private void addDiskState(
            RecoveryState state,
            String uuid,
            BackupSessionHandler.DiskHint disk,
            String target) {
        DiskState diskState = state.newDisk();
        diskState.setUuid(uuid);
        diskState.setLabel(disk.getLabel());
        diskState.setCapacity((disk.getCapacity() != null) ? disk.getCapacity() : 0);
        diskState.setTargetCurrent(target);
        // A backup disk without source data is skipped.
        String sourceDisk = disk.getDisk();
        if (null != sourceDisk && !sourceDisk.isEmpty()) {
            diskState.setSourceCurrent(sourceDisk);
        } else {
            diskState.setShouldSkip(true);
        }
        state.addCurrentDisk(diskState);
        state.setDiskState(uuid, diskState);
    }

    // Downloads the recovery point's VM configuration file and parses it.
    private static VmeBackup.Vm readConfig(
            VmeJobTicket ticket,
            RecoveryState state,
            RecoverVmSessionHandler stream) throws ActionException {
        // The file name comes from the read session and is also used as the local path for the
        // download.
        String config = stream.getConfigName();
        if (null == config || config.isEmpty()) {
            throw new ActionException(
                    ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
                    "The tape recovery point of \""
                            + ticket.getTapeBackupRecoveryJob().getSourceBackupObject().getName()
                            + "\" names no VM configuration file");
        }
        try {
            // The existence check catches a download that ended without writing the file and
            // reports it with a clear message.
            downloadFile(ticket, state, config);
            // Report a config file the download did not write as a typed error.
            if (!FileUtils.exists(config)) {
                throw new ActionException(
                        ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
                        "The VM configuration file \"" + config + "\" could not be read from the tape");
            }
            // Parsing is done with protobuf; malformed bytes are mapped to a corrupted backup
            // object below.
            return VmeBackup.Vm.parseFrom(FileUtils.read(config));
        } catch (InvalidProtocolBufferException ex) {
            throw new ActionException(
                    ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
                    ex);
        } finally {
            // The local copy is deleted whatever the outcome, including after a successful parse.
            FileUtils.delete(config);
        }
    }

    /**
     * Streams one file of the source savepoint into a local file of the same name over a single
     * connection attempt, with 60 as the write timeout and 300 as the idle timeout.
     */
    private static void downloadFile(JobTicket ticket, ExecutionState<?> state, String file)
            throws ActionException {
        // The channel is closed by try-with-resources before the catch blocks run, so the partial
        // file they delete is no longer open.
        try (WritableByteChannel channel = FileUtils.writeChannel(file, false)) {
            PrimaryProtocol.Request.Builder request = BackupProtocolUtils.fileDownloadRequest(
                    ticket,
                    state,
                    ticket.getSourceTransporter(),
                    ticket.getSourceBackupDataStorage(),
                    ticket.getSourceBackup(),
                    ticket.getSourceSavepoint(),
                    file);
            new RemoteConnection(
                    ticket.getUuid(),
                    new DownloadSessionHandler(request.getId(), channel, null))
                    .setConnectRetries(1)
                    .setWriteTimeout(DOWNLOAD_CONNECT_TIMEOUT)
                    .setIdleTimeout(DOWNLOAD_IDLE_TIMEOUT)
                    .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        } catch (ActionException ex) {
            // A failed download removes the partial file and rethrows the original failure
            // unchanged.
            FileUtils.delete(file);
            throw ex;
        } catch (IOException ex) {
            FileUtils.delete(file);
            // I/O errors from opening or closing the local channel are reported as internal
            // errors.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Builds the VM creation target from the job settings and the parsed configuration map. A
     * configuration that does not parse to a map stops the recovery before any VM is created.
     */
    private Vm.RecoveryTarget buildTarget(
            TapeBackupRecoveryJob recover,
            String jsonData,
            RecoveryDiskSelection.Selection selection) throws ActionException {
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) JsonUtils.fromJson(jsonData, Map.class);
        if (null == config) {
            throw new ActionException(
                    ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
                    "The recovery point of \"" + recover.getSourceBackupObject().getName()
                            + "\" carries no VM configuration; the target VM cannot be recreated");
        }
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
     * A Number is truncated to long, so 3.7 gives 3. A digit-only string such as "42" gives 42.
     * Strings like "-5", "4.0" or "" and any other type give null, and a digit string beyond the
     * long range makes Long.valueOf throw NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d+")) {
            return Long.valueOf((String) value);
        }
        return null;
    }

    // OS type id from the backed-up VM configuration.
    private static Long osTypeId(String jsonData) {
        // Returns null for null JSON, JSON that is not a map, or a missing or unusable osTypeId.
        if (null == jsonData) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) JsonUtils.fromJson(jsonData, Map.class);
        return (null != config) ? toLong(config.get("osTypeId")) : null;
    }

    /**
     * Catch clauses are tried in order. VM-specific and stopped failures are rethrown before the
     * general mapping, and only known reasons get a notification event attached.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmeJobTicket) ticket, (RecoveryState) state);
        } catch (VmeActionException ex) {
            // Only these two VM reasons get an event; any other reason is rethrown without one.
            switch (ex.getVmeReason()) {
                case ALREADY_EXISTS:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error29,
                                    ex));
                    break;
                case TARGET_DATASTORE_UNAVAILABLE:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error21,
                                    ex));
                    break;
                default:
                    break;
            }
            throw ex;
        } catch (StoppedActionException ex) {
            // Job was stopped: throw without any logging
            throw ex;
        } catch (ActionException ex) {
            // Connection failures detect which transporter role failed, while repository failures
            // are attributed to the source. A missing backup object adds a tape hint, and unlisted
            // reasons are rethrown without an event.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error13,
                                    ex,
                                    ticket.detectTransporterRoleHint(RoleHint.source(), ex)));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error52,
                                    ex,
                                    RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error99,
                                    ex,
                                    RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error100,
                                    ex,
                                    RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error5,
                                    ex,
                                    RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error6,
                                    ex,
                                    RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error85,
                                    ex,
                                    RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error8,
                                    ex,
                                    RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error98,
                                    ex,
                                    RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error72,
                                    ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error4,
                                    ex,
                                    RoleHint.source(),
                                    TapeUtils.buildTapeHint(ticket, RoleHint.source())));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error71,
                                    ex));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error16,
                                    ex,
                                    RoleHint.source()));
                    break;
                default:
                    break;
            }
            throw ex;
        } catch (Exception ex) {
            // Other failures come from manager calls; whether the VM was already created is passed on.
            throw VmeActionException.fromManagerCall(
                    ex, null != ((RecoveryState) state).getRecoveredVm());
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Nothing is deleted when no VM id was ever recorded, for example when the failure came
        // before creation.
        RecoveryState recoveryState = (RecoveryState) state;
        if (null == recoveryState.getRecoveredVm()) {
            return;
        }
        // If deleting or reporting throws, the id stays in the state and the error is only logged,
        // not rethrown.
        try (VmeService vme = ((VmeJobTicket) ticket).getVmeService()) {
            if (null != vme) {
                Vm.deleteRecoveredVm(vme, recoveryState.getRecoveredVm());
                RestoreVmAction.reportInstanceRemoved(
                        (VmeJobTicket) ticket,
                        recoveryState.getRecoveredVm());
            }
            // Drop the reference even when the manager is unavailable.
            recoveryState.setRecoveredVm(null);
        } catch (Exception ex) {
            PluginInfoService.getService().error(
                    PluginInfoService.Component.VME,
                    "Failed to remove recovered VM on cleanup",
                    ex);
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Commit reports the recorded id through RestoreVmAction.reportInstanceRemoved; it neither
        // deletes the VM nor clears the id from the state.
        RestoreVmAction.reportInstanceRemoved(
                (VmeJobTicket) ticket,
                ((RecoveryState) state).getRecoveredVm());
    }
}
