/*
 * Prepares the backup state for a Nutanix VM backup. execute casts the ticket and state, and
 * doExecute rebuilds the current disk list from the previous run's disk states and the source
 * snapshot, choosing per disk whether to skip it and how to treat its differential base. It then
 * calls prepareBackup, which runs Vm.backup, writes the VM config to a file when its hash changed
 * or a full backup is requested, and records NIC states and a config hint. commit and cleanup both
 * delete that config file.
 */
package com.ralvidex.nbr.controller.nutanix.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.backup.state.BackupState;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.HashMap;
import java.util.UUID;

public class PrepareBackupStateAction extends ActionBase implements IAction {

    /**
     * Fetches the source VM and lets Vm.backup work on the operation ticket, then reads the
     * ticket's VM config and NIC tickets into state. Any Vm.backup failure is rethrown as a
     * translated Nutanix action exception.
     */
    protected static void prepareBackup(Vm.OperationTicket backupTicket, NutanixJobTicket ticket, BackupState state) throws ActionException {

        NutanixService service = ticket.getNutanixSource();
        GetDtoUhuraVmConfigDTO vm = service.getVm(ticket.getSourceVm().getIdentifier(), true, true);
        try {
            Vm.backup(vm, backupTicket, service);
        } catch (Throwable ex) {
            throw NutanixActionException.translateNutanixException(ex);
        }

        // VM configuration serialize
        boolean needConfig = false;
        // A null hash forces the config to be written. Otherwise it is written only when the hash
        // differs from the stored one or the job is a full backup; for example, an unchanged
        // config on an incremental run leaves the stored hash and config reference as they were.
        byte[] hash = HashUtils.hash(backupTicket.getVmConfig());
        if (null != hash) {
            if (!HashUtils.test(hash, state.getConfigHash()) || ticket.isFullBackup()) {
                state.setConfigHash(hash);
                needConfig = true;
            }
        } else {
            needConfig = true;
        }

        if (needConfig) {
            // A random UUID gives each written config a fresh file name; flushFiles deletes the
            // file by this name on commit or cleanup.
            state.setConfig(UUID.randomUUID().toString());
            FileUtils.store(state.getConfig(), backupTicket.getVmConfig());
        }

        final BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
        hint.setCpus(vm.getNumVcpus());
        hint.setMemory(vm.getMemoryMb().intValue());
        if (vm.getName() != null) {
            hint.setName(vm.getName());
        }
        hint.setBiosUuid(vm.getUuid());
        // The cluster version is optional for the hint: if the lookup fails, the error is printed
        // and the hint is built without a version.
        try {
            hint.setVersion(service.getClusterVersion());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Each NIC ticket's label and MAC are appended to state as a NicState; no NIC tickets
        // means none are added.
        if (backupTicket.getNicsTickets() != null) {
            for (Vm.NicTicket nic : backupTicket.getNicsTickets()) {
                state.addNicState(new NicState(nic.getLabel()).setMac(nic.getMac()));
            }
        }

        // Metadata is copied into the hint only when the job ticket has any.
        if (null != ticket.getSourceVmMetadata()) {
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
        }
        state.setBackupHint(hint.build());
    }

    /**
     * Disk resolution must come before prepareBackup, because prepareBackup runs Vm.backup on the
     * same operation ticket that doExecute fills with disk tickets here.
     */
    private void doExecute(NutanixJobTicket ticket, BackupState state) throws ActionException {

        VmBackupJob backup = ticket.getBackupJob();

        // The current disk list is rebuilt on each run, so entries left by an earlier execution
        // are dropped first.
        state.getCurrentDisksState().clear();

        // Tickets are keyed by source base file name and seeded from the previous run's disk
        // states, giving Vm.resolveDisks the disks already known; two states with the same source
        // base keep only the later one.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();
        for (DiskState disk : state.getDisksState().values()) {
                disksTickets.put(disk.getSourceBase(), new Vm.DiskTicket()
                                                               .setUuid(disk.getUuid())
                                                               .setBaseFileName(disk.getSourceBase())
                                                               .setBaseFileUuid(disk.getSourceDiskUuid())
                                                               .setTargetBaseFileName(disk.getTargetBase()));

        }

        // Only vdisks whose mapping value is true are kept, each mapped to itself; for example,
        // {a: true, b: false} yields {a: a}.
        HashMap<String, String> disksMap = new HashMap<>();
        for(String disk : backup.getVmMappingInfo().getVdiskMapping().keySet()) {
        	if (backup.getVmMappingInfo().getVdiskMapping().get(disk)) {
                disksMap.put(disk, disk);
            }
        }

        NutanixService service = ticket.getNutanixSource();

        Vm.OperationTicket backupTicket = new Vm.OperationTicket().setDisksMap(disksMap)
                                                            .setDisksTickets(disksTickets);

        try {
            // Disks are resolved against the snapshot whose id the state holds.
            VmSnapshotIntentResponse snapshot = service.getSnapshotV3(state.getSourceSnapshotId());
            Vm.resolveDisks(snapshot, backupTicket, service);

            // The tracking mode decides below whether a disk without a previous state uses the
            // registered base.
            JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
            for (Vm.DiskTicket disk : backupTicket.getDisksTickets().values()) {
                DiskState active = state.newDisk();
                // A null latest file name makes a skip entry that keeps only the UUID and the
                // previous run's base id, with its base discarded; the lookup by UUID expects that
                // disk to have a previous state.
                if (null == disk.getLatestFileName()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Disk \"{0}\" is removed from VM" , disk.getBaseFileName());

                    // A disk was removed from VM configuration.
                    // It is necessary to decrease scope of the disk description to skip it only.
                    active.setUuid(disk.getUuid())
                          .setShouldSkip(true)
                          .setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
                          .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                    state.addCurrentDisk(active);
                    continue;
                } else {
                    // The target current file gets a fresh random name on every run, while the
                    // target base comes from the ticket seeded with the previous state.
                    active.setSourceDiskUuid(disk.getBaseFileUuid())
                          .setUuid(disk.getUuid())
                          .setSourceBase(disk.getBaseFileName())
                          .setSourceCurrent(disk.getLatestFileName())
                          .setTargetBase(disk.getTargetBaseFileName())
                          .setTargetCurrent(UUID.randomUUID().toString())
                          .setCapacity(disk.getCapacity())
                          .setLabel(disk.getLabel());

                    // A disk seen in the previous run keeps its CBT reset flag, and
                    // DifferentialBaseHelper picks its base action from the previous state and the
                    // tracking mode.
                    if (state.getDisksState().containsKey(disk.getUuid())) {
                        DiskState prev = state.getDisksState().get(disk.getUuid());
                        active.setCbtRequiresReset(prev.isCbtRequiresReset());
                        DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(ticket, state, active, dtMode, prev);
                    } else {
                        // With mode NONE or HYPERVISOR no base action is set for a new disk; any
                        // other mode makes it use the registered base.
                        if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
                            // Corresponding previous disk description was not found. So, it is a new disk and registered base should be used.
                            active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                        }
                    }
                    state.addCurrentDisk(active);
                }
            }
        } catch (Throwable ex) {
            // Any failure while reading the snapshot or building disk states leaves as a
            // translated Nutanix action exception.
            throw NutanixActionException.translateNutanixException(ex);
        }

        prepareBackup(backupTicket, ticket, state);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {

            // Both casts require the Nutanix ticket and backup state types; any other type fails
            // with ClassCastException.
            doExecute((NutanixJobTicket) ticket,
                      (BackupState) state);

        } catch (NutanixActionException ex) {
            // Only CONNECTION and TIMEOUT failures get an error15 event with the source role hint
            // attached; every caught exception is rethrown either way, and other ActionExceptions
            // pass through untouched.
            switch (ex.getNutanixReason()) {
                case CONNECTION:
                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[]{RoleHint.source()}));
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }

    /**
     * Deletes the config file named in state, if one is set; called from both commit and cleanup.
     */
    private void flushFiles(JobTicket ticket, BackupState state) {
        if (null != state.getConfig()) {
            FileUtils.delete(state.getConfig());
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles(ticket, (BackupState)state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles(ticket, (BackupState)state);
    }
}
