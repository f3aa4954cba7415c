/*
 * Prepares the per-run state for a Hyper-V VM backup from the source snapshot named in the state.
 * execute casts its arguments and calls doExecute, which rebuilds the current disk list from the
 * previous run's disks and the job's disk mapping. doExecute then calls prepareBackup, which
 * records the VM configuration, the NICs and a configuration hint. Hyper-V errors are translated
 * to HypervActionException, and execute attaches notification events for some failure reasons.
 * commit and cleanup both delete the configuration file stored during preparation.
 */
package com.ralvidex.nbr.controller.hyperv.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.hyperv.backup.state.BackupState;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.HashMap;
import java.util.UUID;

public class PrepareBackupStateAction extends ActionBase implements IAction {
    /**
     * Looks up the live VM by the source VM identifier. When backupConfig is set, it backs up the
     * configuration and saves it to a file if it changed; otherwise it only enumerates NICs from
     * the snapshot. In both cases it ends by writing the NIC states and the built ConfigHint into
     * the state.
     */
    protected static void prepareBackup (
            Msvm_VirtualSystemSettingData snapshot,
            Vm.OperationTicket backupTicket,
            HypervJobTicket ticket,
            BackupState state,
            boolean backupConfig,
            HypervService service
    ) throws ActionException {
        // If the lookup fails, the exception is rethrown, so the code below only runs with the
        // lookup result assigned.
        Msvm_ComputerSystem vm = null;
        try {
            vm = service.getHypervVirtualMachineService().getVm(
                    InstanceId.fromInstanceId(ticket.getSourceVm().getIdentifier())
            );
        }
        catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }

        if (backupConfig) {
            try {
                Vm.backup(vm.getVirtualSystemSettingData(), snapshot, backupTicket, service);
            }
            catch (HypervException ex) {
                throw HypervActionException.translateHypervException(ex);
            }

            // A new config file is written when the hash differs from the stored one or the backup
            // is full. It is also written when no hash could be computed, and in that case the
            // stored hash is left unchanged. For example, an incremental run with an unchanged
            // hash writes no file.
            boolean needConfig = false;
            byte[] hash = HashUtils.hash(backupTicket.getVmConfig());
            if (null != hash) {
                if (
                        !HashUtils.test(hash, state.getConfigHash()) ||
                                ticket.isFullBackup()
                ) {
                    state.setConfigHash(hash);
                    needConfig = true;
                }
            }
            else
                needConfig = true;

            if (needConfig) {
                // The file gets a fresh random UUID name, and flushFiles deletes that file on
                // commit or cleanup.
                state.setConfig(UUID.randomUUID().toString());
                FileUtils.store(state.getConfig(), backupTicket.getVmConfig());
            }
        }
        else
            Vm.enumNics(snapshot, backupTicket);

        BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
        try
        {
            String version = snapshot.getVersion();
            // Falls back to the live VM's settings when the snapshot has no version; if both are
            // null, no version is set on the hint.
            if (null == version) version = vm.getVirtualSystemSettingData().getVersion();
            hint.setCpus(snapshot.getSummaryInformation().getSummaryInformation().getNumberOfProcessors())
                    .setMemory((int)snapshot.getMemorySettingData().getVirtualQuantity().longValue());
            if (null != version)
                hint.setVersion(version);
            if (null != snapshot.getElementName())
                hint.setName(vm.getElementName());
            if (null != snapshot.getBIOSGUID())
                hint.setBiosUuid(snapshot.getBIOSGUID());
            if (null != snapshot.getVirtualSystemSubType())
                hint.setVmGeneration(snapshot.getVirtualSystemSubType());
        }
        catch (HypervException ex) { throw HypervActionException.translateHypervException(ex); }
        catch (ArithmeticException ex) { throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex); }

        // Adds one NicState per NIC ticket, carrying its label and MAC.
        for (Vm.NicTicket nic : backupTicket.getNicsTickets())
            state.addNicState(new NicState(nic.getLabel()).setMac(nic.getMac()));

        // The hint carries metadata only when the ticket provides it, copied as raw bytes.
        if (null != ticket.getSourceVmMetadata())
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));

        state.setBackupHint(hint.build());
    }

    /**
     * Builds the disk tickets, resolves them against the snapshot and turns each one into a
     * current DiskState before preparing the config and hint.
     */
    private void doExecute (
            HypervJobTicket ticket,
            BackupState state
    ) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();

        // Current disks are rebuilt from scratch on each run, so entries from an earlier attempt
        // must not stay.
        state.getCurrentDisksState().clear();

        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();
        // One ticket per previously backed-up disk, keyed by its lowercased source base file name
        // and carrying the UUIDs and base names from the last run.
        for (DiskState disk : state.getDisksState().values())
            disksTickets.put(disk.getSourceBase().toLowerCase(), new Vm.DiskTicket()
                .setUuid(disk.getUuid())
                .setBaseFileName(disk.getSourceBase())
                .setBaseFileUuid(disk.getSourceDiskUuid())
                .setTargetBaseFileName(disk.getTargetBase())
            );

        HashMap<String, String> disksMap = new HashMap<>();
        // Only disks whose mapping flag is true are included, each mapped to itself.
        for (String disk : backup.getVmMappingInfo().getVdiskMapping().keySet())
            if (backup.getVmMappingInfo().getVdiskMapping().get(disk))
                disksMap.put(disk, disk);

        HypervService service = ticket.getCurrentHypervSource();
        Msvm_VirtualSystemSettingData snapshot = null;
        // The configuration is captured when the version changed, when there are no previous disks
        // (a first run) or when the backup is full.
        boolean backupConfig = (state.isVersionChanged() || state.getDisksState().isEmpty() || ticket.isFullBackup());
        Vm.OperationTicket backupTicket = new Vm.OperationTicket()
                .setDisksMap(disksMap)
                .setDisksTickets(disksTickets)
        ;

        try
        {
            snapshot = service.getVirtualSystemSnapshotService().getSnapshot(
                        InstanceId.fromInstanceId(state.getSourceSnapshotId())
            );
            Vm.resolveDisks(snapshot, backupTicket, service);

            JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
            for (Vm.DiskTicket disk : backupTicket.getDisksTickets().values()) {
                DiskState active = state.newDisk();
                // A null latest file name after resolving means the disk is no longer in the VM.
                // It is marked to be skipped, keeps the previous base id, and its base is
                // discarded.
                if (null == disk.getLatestFileName()) {
                    PluginInfoService.getService().debug(
                            PluginInfoService.Component.GENERAL,
                            "Disk \"{0}\" is removed from VM",
                            disk.getBaseFileName()
                    );
                    active.setUuid(disk.getUuid())
                            .setShouldSkip(true)
                            .setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
                            .setBaseAction(DiffBaseAction.DISCARD);
                    state.addCurrentDisk(active);

                    continue;
                }
                else
                    active.setSourceDiskUuid(disk.getBaseFileUuid())
                            .setUuid(disk.getUuid())
                            .setSourceBase(disk.getBaseFileName())
                            .setSourceCurrent(disk.getLatestFileName())
                            .setTargetBase(disk.getTargetBaseFileName())
                            .setTargetCurrent(UUID.randomUUID().toString())
                            .setCapacity(disk.getCapacity())
                            .setLabel(disk.getLabel())
                    ;

                // For a known disk, the change id and the CBT reset flag carry over from the
                // previous run, and DifferentialBaseHelper chooses the base action.
                if (state.getDisksState().containsKey(disk.getUuid())) {
                    DiskState prev = state.getDisksState().get(disk.getUuid());
                    active.setChangeId(prev.getChangeId())
                            .setCbtRequiresReset(prev.isCbtRequiresReset());
                    DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(ticket, state, active, dtMode, prev);
                }
                else if (
                        JobConstants.DIFF_TRACKING_MODE.NONE != dtMode &&
                                JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode
                )
                    active.setBaseAction(DiffBaseAction.USE);

                state.addCurrentDisk(active);
            }
        }
        catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }

        // Runs after the disks are resolved, with the same snapshot and service.
        prepareBackup(
                snapshot,
                backupTicket,
                ticket,
                state,
                backupConfig,
                service
        );
    }

    /**
     * Attaches a notification event to selected Hyper-V failures, then rethrows the same
     * exception; any other exception passes through untouched.
     */
    public void execute (JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try { doExecute((HypervJobTicket)ticket, (BackupState)state); }
        catch (HypervActionException ex) {
            switch (ex.getHypervReason()) {
                // A missing resource produces an event only when the source VM is clustered.
                case RESOURCE_NOT_FOUND :
                    if (((HypervJobTicket)ticket).sourceVmIsClustered())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error73, ex));
                    break;
                // Connection and timeout failures are both reported as error15, attributed to the
                // source role.
                case CONNECTION :
                case TIMEOUT : {
                    final HypervActionException sourceEx = ex;
                    sourceEx.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error15,
                            sourceEx,
                            RoleHint.source()
                    ));
                } break;
                default: {}
            }
            // Rethrown in every case, whether or not an event was attached.
            throw ex;
        }
    }

    /**
     * Deletes the config file only when prepareBackup or an earlier run set a name in the state.
     */
    private void flushFiles(JobTicket ticket, BackupState state) {
        if (null != state.getConfig())
            FileUtils.delete(state.getConfig());
    }

    /**
     * Commit and cleanup run the same deletion, so the temporary config file is removed whether
     * the action succeeds or is rolled back.
     */
    public void commit (JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles(ticket, (BackupState)state);
    }

    public void cleanup (JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles(ticket, (BackupState)state);
    }

    
}
