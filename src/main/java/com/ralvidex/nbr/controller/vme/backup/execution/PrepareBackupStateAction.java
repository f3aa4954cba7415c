/*
 * Prepares the backup state for a VM backup run and captures the VM's configuration. The current
 * disk list is rebuilt from the job's mapped source disks: disks from the previous run carry their
 * base target forward, and disks that are no longer present become skipped entries with a DISCARD
 * base action. finalizeBackupState then rebuilds NIC state, fails if nothing is left to process,
 * names the recovery point once, and calls prepareBackup. prepareBackup stores the serialized
 * configuration (with firmware state) in a file and sets a config hint. The calls run in order
 * execute, doExecute, finalizeBackupState, prepareBackup, captureConfig, withFirmwareState, all
 * mutating the same BackupState; commit and cleanup delete the stored config file.
 */
package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupDiskInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupNicInfo;
import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.exception.VmeFailures;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.service.VmeService;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vme.backup.remote.protocol.VmeBackup;
import com.ralvidex.nbr.controller.vme.backup.state.BackupState;
import com.ralvidex.nbr.controller.vme.execution.FirmwareStateFiles;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.DiskState;
import com.ralvidex.nbr.controller.vme.utils.Vm;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;

public class PrepareBackupStateAction
        extends ActionBase
        implements IAction {
    
    /**
     * Captures the configuration first, then builds the ConfigHint from the job's source VM fields
     * and stores it on the state.
     */
    protected static void prepareBackup(
            VmeJobTicket ticket,
            BackupState state
    ) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();
        byte[] metadata =
                backup.getSourceVmMetadata();

        // If captureConfig throws, the method exits before the hint is built, so a failed capture
        // never leaves a new hint on the state.
        captureConfig(
                ticket,
                state);
        BackupProtocol.ConfigHint.Builder hint =
                BackupProtocol.ConfigHint.newBuilder();
        // A null core count or memory size is sent as 0 rather than left unset; for example, a
        // null getSourceVmMemoryMb gives memory 0.
        hint.setCpus(backup.getSourceVmCoreCount() != null
                        ? backup.getSourceVmCoreCount().intValue()
                        : 0)
                .setMemory(backup.getSourceVmMemoryMb() != null
                        ? backup.getSourceVmMemoryMb().intValue()
                        : 0)
                .setBiosUuid(backup.getSourceVm().getIdentifier())
                .setName(backup.getSourceVm().getName());
        // Metadata is optional; when the job has none, the hint's metadata field stays unset.
        if (null != metadata) {
            hint.setMetadata(
                    ByteString.copyFrom(metadata));
        }
        state.setBackupHint(
                hint.build());
    }

    /**
     * Fetches the source instance from the manager, serializes it with Vm.backup, adds firmware
     * state, and writes the bytes to a new randomly named file unless an incremental run sees an
     * unchanged hash.
     */
    private static void captureConfig(
            VmeJobTicket ticket,
            BackupState state
    ) throws ActionException {
        Long vmId = ticket.getSourceVmId();
        // Without a source VM id there is nothing to look up, so this fails as INVALID_ARGUMENT
        // before any manager connection is opened.
        if (null == vmId) {
            throw new ActionException(
                    ActionException.FailureReason.INVALID_ARGUMENT,
                    "Source VM id is not available; cannot capture VM configuration"
            );
        }
        // try-with-resources closes the service on every exit path, including the early return for
        // an unchanged config.
        try (VmeService service = ticket.getVmeService()) {
            if (null == service) {
                throw new ActionException(
                        ActionException.FailureReason.INTERNAL_ERROR,
                        "No manager connection; cannot capture VM configuration"
                );
            }
            InstanceDto instance = service.getInstance(
                    vmId);
            if (null == instance) {
                throw new ActionException(
                        ActionException.FailureReason.INTERNAL_ERROR,
                        "Source VM not found on the manager; cannot capture VM configuration"
                );
            }
            byte[] config = withFirmwareState(
                    ticket, state,
                    Vm.backup(
                            instance,
                            ticket.getSourceServerId()));
            byte[] hash = HashUtils.hash(
                    config);
            // The store is skipped only when the hash matches the state's stored hash and the run
            // is not a full backup; the state then keeps its previous config file name. A full
            // backup always writes a new file.
            if (HashUtils.test(hash, state.getConfigHash())
                    && !ticket.isFullBackup()) {
                return;
            }
            // Each stored config gets a fresh random file name, so the file from an earlier run is
            // not overwritten. The stored hash is set to null here.
            state.setConfigHash(null);
            state.setConfig(
                    UUID.randomUUID().toString());
            FileUtils.store(
                    state.getConfig(),
                    ByteString.copyFrom(config));
        } catch (ActionException ex) {
            // Rethrows this method's own ActionExceptions unchanged so the generic catch below
            // does not wrap them a second time.
            throw ex;
        } catch (Exception ex) {
            // Manager-unavailable failures go through VmeActionException.fromManagerCall with
            // false. HttpExceptions keep the manager's message in the text. Every other exception,
            // including parse errors from withFirmwareState, becomes a generic INTERNAL_ERROR with
            // the cause attached.
            if (VmeFailures.isManagerUnavailable(ex)) {
                throw VmeActionException.fromManagerCall(
                        ex, false);
            } else if (ex instanceof HttpException) {
                String managerMessage =
                        ((HttpException) ex)
                                .getManagerMessage();
                throw new ActionException(
                        ActionException.FailureReason.INTERNAL_ERROR,
                        "Failed to capture VM configuration from manager: "
                                + managerMessage,
                        ex
                );
            } else {
                throw new ActionException(
                        ActionException.FailureReason.INTERNAL_ERROR,
                        "Failed to capture VM configuration from manager",
                        ex
                );
            }
        }
    }

    /**
     * Adds the captured firmware state, if there is one, to the serialized
     * VM configuration; otherwise returns the configuration unchanged.
     */
    private static byte[] withFirmwareState(
            VmeJobTicket ticket,
            BackupState state,
            byte[] config
    ) throws Exception {
        Optional<VmeBackup.Vm.FirmwareState> firmware =
                FirmwareStateFiles.capture(
                        ticket, state,
                        ticket.getBackupJob().getDomainName());
        if (!firmware.isPresent()) {
            return config;
        }
        // When firmware state exists, the config bytes must parse as a VmeBackup.Vm message. A
        // parse failure propagates as an Exception and is wrapped by captureConfig.
        return VmeBackup.Vm.parseFrom(config)
                .toBuilder()
                .setFirmware(firmware.get())
                .build()
                .toByteArray();
    }
    
    /**
     * Rebuilds the current disk set for this run from the job's source disks and the previous
     * run's disk state, then hands off to finalizeBackupState.
     */
    static void doExecute(
            VmeJobTicket ticket,
            BackupState state
    ) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();
        
        // Clears the current disks first so that entries from an earlier call on the same state do
        // not carry over.
        state.getCurrentDisksState().clear();
        
        // A null or empty source disk list fails with EMPTY_DISKS_SET before any disk state is
        // created.
        if (null == backup.getSourceDisks() ||
                backup.getSourceDisks().isEmpty()) {
            throw new ActionException(
                    ActionException.FailureReason.EMPTY_DISKS_SET
            );
        }
        
        Map<String, Boolean> diskMapping =
                backup.getVmMappingInfo()
                        .getVdiskMapping();
        
        JobConstants.DIFF_TRACKING_MODE dtMode =
                ticket.changesTrackingMode(state);
        
        for (VmBackupDiskInfo disk :
                backup.getSourceDisks()) {
            // Only disks whose uuid maps to TRUE are backed up; a missing entry or FALSE skips the
            // disk. For example, the mapping {"a": true, "b": false} keeps only disk "a".
            if (!Boolean.TRUE.equals(
                    diskMapping.get(disk.getUuid()))) {
                continue;
            }
            
            DiskState active =
                    state.newDisk();

            active.setDeviceName(disk.getDeviceName());
            // Each run writes the current data to a new random target name.
            active.setUuid(disk.getUuid())
                    .setTargetCurrent(
                            UUID.randomUUID().toString())
                    .setCapacity(disk.getCapacityBytes())
                    .setLabel(disk.getDeviceName());
            
            // A disk found in the previous run's state keeps that run's base target.
            // DifferentialBaseHelper then chooses the base action from the previous disk and the
            // tracking mode.
            if (state.getDisksState().containsKey(
                    disk.getUuid())) {
                DiskState prev =
                        state.getDisksState().get(
                                disk.getUuid());

                active.setTargetBase(
                        prev.getTargetBase());
                
                DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(
                        ticket,
                        state,
                        active,
                        dtMode,
                        prev);
            } else if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode &&
                    JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
                active.setBaseAction(
                        com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
            }
            
            state.addCurrentDisk(
                    active);
        }
        
        // Any previous-run disk that is not in the current set was removed from the VM. It is
        // added back as a skipped entry that keeps its old base id and gets the DISCARD base
        // action.
        for (DiskState prev :
                state.getDisksState().values()) {
            if (state.getCurrentDisksState()
                    .containsKey(prev.getUuid())) {
                continue;
            }
            PluginInfoService.getService().debug(
                    PluginInfoService.Component.VME,
                    "Disk \"{0}\" is removed from VM",
                    prev.getUuid());
            
            DiskState active =
                    state.newDisk();

            active.setUuid(prev.getUuid())
                    .setShouldSkip(true)
                    .setBaseId(prev.getBaseId())
                    .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
            
            state.addCurrentDisk(
                    active);
        }

        // This runs only after both loops, so the emptiness check inside sees the removed-disk
        // entries too.
        finalizeBackupState(
                ticket,
                state);
    }
    
    static void finalizeBackupState(
            VmeJobTicket ticket,
            BackupState state
    ) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();
        
        // NIC state is rebuilt from the job on each call. A null NIC list leaves it empty.
        state.getNicsState().clear();
        if (null != backup.getSourceNics()) {
            for (VmBackupNicInfo nic :
                    backup.getSourceNics()) {
                state.addNicState(
                        new NicState(
                                nic.getName())
                                .setMac(nic.getIdentifier()));
            }
        }
        // Fails when the disks built by doExecute leave nothing to process.
        if (0 == state.countCurrentDisksToProcess()) {
            throw new ActionException(
                    ActionException.FailureReason.EMPTY_DISKS_SET
            );
        }
        // The recovery point is named only once; a name that is already set is kept, along with
        // its snapshot time.
        if (null == state.getRecoveryPoint()) {
            DateTime recoveryPointTime =
                    DateTime.now();
            String timestampFormat =
                    ticket.getTimestampFormat();
            
            // With a timestamp format, the name is derived from the current time, and that time is
            // also recorded as the snapshot time. Without one, a random UUID is used and no
            // snapshot time is set.
            if (null != timestampFormat) {
                state.setCreatedSnapshotTime(
                        recoveryPointTime);
                state.setRecoveryPoint(
                        StringUtils.generateRecoveryPointName(
                                recoveryPointTime,
                                timestampFormat
                        ));
            } else {
                state.setRecoveryPoint(
                        UUID.randomUUID().toString()
                );
            }
        }
        state.setCheckpointName(
                backup.getCheckpointName());
        // Configuration capture runs last, after the disk, NIC and recovery point state is in
        // place.
        prepareBackup(
                ticket,
                state);
    }

    /**
     * Casts to the VM-specific ticket and state; any other types fail with ClassCastException.
     */
    @Override
    public void execute(
            JobTicket ticket,
            ExecutionState<?> state
    ) throws ActionException {
        doExecute(
                (VmeJobTicket) ticket,
                (BackupState) state);
    }

    /**
     * Deletes the stored configuration file named in the state, if there is one.
     */
    private void flushFiles(
            BackupState state
    ) {
        if (null != state.getConfig()) {
            FileUtils.delete(
                    state.getConfig());
        }
    }

    /**
     * On commit, the stored config file is deleted in the same way as on cleanup.
     */
    @Override
    public void commit(
            JobTicket ticket, 
            ExecutionState<?> state
    ) throws ActionException {
        flushFiles(
                (BackupState) state);
    }

    @Override
    public void cleanup(
            JobTicket ticket, 
            ExecutionState<?> state
    ) throws ActionException {
        flushFiles(
                (BackupState) state);
    }
}
