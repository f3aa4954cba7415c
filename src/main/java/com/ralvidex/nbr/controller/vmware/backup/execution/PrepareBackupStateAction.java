/*
 * Prepares the state for one VMware backup run before data is copied. execute casts the ticket and
 * state to their VMware backup types and runs doExecute, which rebuilds the current disk list from
 * the previous run's disk states, resolves disks from the source snapshot or, for a template, from
 * the VM itself, decides which transport modes are allowed, and then stores related files and the
 * VM config. Failures get a notification event attached according to their reason before being
 * rethrown. commit and cleanup both flush files first, then call updateRelatedFiles or
 * revertRelatedFiles respectively.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.execution.PrepareCopyStateAction;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class PrepareBackupStateAction extends ActionBase {

    /**
     * Snapshot variant: Vm.resolveRelatedFiles fills the ticket's file entries, and each entry is
     * then reconciled with the file token of the same key in state.
     */
    protected static void prepareRelatedFiles(VirtualMachineSnapshot snapshot, VmwareJobTicket ticket, BackupState state,
            Vm.OperationTicket backupTicket) throws ActionException {
        Vm.resolveRelatedFiles(snapshot, backupTicket, ticket.getVmwareSource(), ticket.isFullBackup());
        for (Vm.FileTicket file : backupTicket.getFiles().values()) {
            FileToken token = null;
            if (state.getFileTokens().containsKey(file.getKey())) {
                token = state.getFileToken(file.getKey());
            }
            // An entry without content only refreshes the current hash of an existing token; an
            // entry with content is written under a fresh random UUID name, its bytes are dropped
            // from the ticket, and the name is pushed onto the existing token or starts a new
            // token with the entry's label.
            if (null == file.getContent()) {
                if (null != token) {
                    token.setHashCurrent(file.getHashNew());
                }

                continue;
            }
            String name = UUID.randomUUID().toString();
            FileUtils.store(name, file.getContent());
            file.setContent(null);
            if (null != token) {
                token.pushFile(name).setLabel(file.getLabel());
            } else {
                token = state.addFileToken(file.getKey(), file.getLabel(), name);
            }
            token.setHashCurrent(file.getHashNew());
        }
    }

    /**
     * Snapshot variant: Vm.backup, given the storage snapshot info, leaves the VM config and NIC
     * tickets in backupTicket, and this method then records the config, NICs and a ConfigHint in
     * state.
     */
    protected static void prepareBackup(VirtualMachineSnapshot snapshot, VmwareJobTicket ticket, BackupState state,
            Vm.OperationTicket backupTicket) throws ActionException {
        Vm.backup(snapshot, backupTicket, ticket.getVmwareSource(), ticket.getBackupJob().getStorageSnapshotInfo());
        // The config is stored again when its hash is null, differs from the stored hash, or the
        // backup is full; for example, an incremental run with an unchanged hash keeps the
        // previously stored config name. The stored hash is replaced only when a new hash exists.
        boolean needConfig = false;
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
            state.setConfig(UUID.randomUUID().toString());
            FileUtils.store(state.getConfig(), backupTicket.getVmConfig());
        }
        // Each NIC ticket becomes a NicState that carries its label and MAC.
        for (Vm.NicTicket nic : backupTicket.getNicsTickets()) {
            state.addNicState(new NicState(nic.getLabel()).setMac(nic.getMac()));
        }
        // Name, version and BIOS UUID are set only when non-null, and the name is URL-unescaped
        // first; CPU count and memory are always set, and source metadata is copied into a
        // ByteString when present.
        BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
        if (null != snapshot.getConfig().getName()) {
            hint.setName(StringUtils.unescapeUrlChars(snapshot.getConfig().getName()));
        }
        if (null != snapshot.getConfig().getVersion()) {
            hint.setVersion(snapshot.getConfig().getVersion());
        }
        if (null != snapshot.getConfig().getUuid()) {
            hint.setBiosUuid(snapshot.getConfig().getUuid());
        }
        hint.setCpus(snapshot.getConfig().getHardware().getNumCPU());
        hint.setMemory(snapshot.getConfig().getHardware().getMemoryMB());
        if (null != ticket.getSourceVmMetadata()) {
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
        }
        state.setBackupHint(hint.build());
    }

    /**
     * Decides whether SAN and hot-add transport may be used by setting allowSan and allowHotAdd on
     * state. limitedMode is true only when the ticket's transporter mode is exactly that mode, and
     * only then does an encrypted-VM conflict throw INVALID_ARGUMENT with hint "encrypted";
     * otherwise the flag is simply not set.
     */
    protected static void validateTransferModes(VmwareJobTicket ticket, BackupState state, HashSet<String> datastores) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();
        VmwareService service = ticket.getVmwareSource();

        boolean limitedMode = JobConstants.TRANSPORTER_MODE.SAN == ticket.getTransporterMode();
        // SAN is checked only when shouldTestSan holds and Vm.requiresSan returns true; an
        // encrypted source VM does not get allowSan set here.
        if (ticket.shouldTestSan() && Vm.requiresSan(backup.getSourceVm().getIdentifier(), datastores, limitedMode, service)) {
            if (Vm.isEncrypted(backup.getSourceVm().getIdentifier(), service)) {
                if (limitedMode) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT).setHint("encrypted");
                }
            } else {
                state.setAllowSan(true);
            }
        }

        limitedMode = JobConstants.TRANSPORTER_MODE.HOT_ADD == ticket.getTransporterMode();
        // Hot-add is tested against the transporter VM's identifier. Once requiresHotAdd returns
        // true, an unencrypted source is allowed, and an encrypted source is allowed only when the
        // transporter VM is encrypted too.
        if (ticket.utilizeSourceHotAdd() && Vm.requiresHotAdd(ticket.getSourceVmwareTransporter().getVmMorId(), datastores, limitedMode, service)) {
            if (Vm.isEncrypted(backup.getSourceVm().getIdentifier(), service)) {
                if (Vm.isEncrypted(ticket.getSourceVmwareTransporter().getVmMorId(), service)) {
                    state.setAllowHotAdd(true);
                } else {
                    if (limitedMode) {
                        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT).setHint("encrypted");
                    }
                }
            } else {
                state.setAllowHotAdd(true);
            }
        }
    }

    /**
     * Works in a fixed order: seed tickets from the previous run's state, resolve disks, validate
     * transport modes, then store related files and config.
     */
    private void doExecute(VmwareJobTicket ticket, BackupState state) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();

        // Emptied so the current-disk set holds only disks resolved in this run, not entries left
        // from an earlier attempt.
        state.getCurrentDisksState().clear();

        // Previous disk states seed the disk tickets, keyed by source base file name, and previous
        // file tokens seed file tickets with their last hash and label.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();
        for (DiskState disk : state.getDisksState().values()) {
            disksTickets.put(disk.getSourceBase(),
                    new Vm.DiskTicket()
                            .setUuid(disk.getUuid())
                            .setBaseFileName(disk.getSourceBase())
                            .setTargetBaseFileName(disk.getTargetBase())
                            .setBaseFileUuid(disk.getSourceDiskUuid()));
        }
        HashMap<String, Vm.FileTicket> fileTickets = new HashMap<>();
        for (FileToken file : state.getFileTokens().values()) {
            fileTickets.put(file.getKey(), new Vm.FileTicket(file.getKey())
                    .setHash(file.getHashLast())
                    .setLabel(file.getLabel()));
        }
        // Only entries whose vdisk mapping flag is true are passed on, each mapped to itself.
        HashMap<String, String> disksMap = new HashMap<>();
        for (String disk : backup.getVmMappingInfo().getVdiskMapping().keySet()) {
            if (backup.getVmMappingInfo().getVdiskMapping().get(disk)) {
                disksMap.put(disk, disk);
            }
        }
        VmwareService service = ticket.getVmwareSource();
        Vm.OperationTicket backupTicket = new Vm.OperationTicket()
                .setVm(Vm.newObject(ticket.getSaveJob().getSourceVm().getIdentifier(), service))
                .setDisksMap(disksMap)
                .setDisksTickets(disksTickets)
                .setFiles(fileTickets);
        VirtualMachineSnapshot snapshot = null;
        VirtualMachine vm = Vm.newObject(ticket.getSaveJob().getSourceVm().getIdentifier(), service);
        // The tracking mode is read once, before the loop, and applies to every new disk below.
        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);

        // A template is resolved from the VM object and snapshot stays null; any other VM is
        // resolved from the snapshot whose identifier state holds. The same test picks the
        // overloads at the end.
        if (vm.getConfig().isTemplate()) {
            Vm.resolveDisks(vm, backupTicket);
        } else {
            snapshot = Snapshot.newObject(state.getSourceSnapshotMor(), service);
            Vm.resolveDisks(snapshot, backupTicket, backup.getStorageSnapshotInfo());
        }
        // Collects the datastore names of present disks for validateTransferModes; for example, in
        // "[ds1] vm/disk.vmdk" the ']' is at index 4, so substring(1, 4) yields "ds1".
        HashSet<String> datastores = new HashSet<>();
        for (Vm.DiskTicket disk : backupTicket.getDisksTickets().values()) {
            DiskState active = state.newDisk();
            // A null latest file name marks the disk as removed from the VM: it stays in the list
            // as a skipped current disk with the previous run's base id, looked up by UUID, and a
            // DISCARD base action, and it adds no datastore.
            if (null == disk.getLatestFileName()) {
                PluginInfoService.getService().debug(
                        PluginInfoService.Component.GENERAL, "Disk \"{0}\" is removed from VM", disk.getBaseFileName()
                );

                active.setUuid(disk.getUuid())
                        .setShouldSkip(true)
                        .setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
                        .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                state.addCurrentDisk(active);
                continue;
            }
            active.setUuid(disk.getUuid())
                    .setSourceBase(disk.getBaseFileName())
                    .setSourceCurrent(disk.getLatestFileName())
                    .setTargetBase(disk.getTargetBaseFileName())
                    .setTargetCurrent(UUID.randomUUID().toString())
                    .setCapacity(disk.getCapacity())
                    .setLabel(disk.getLabel())
                    .setShouldSkipInitialCbt(disk.shouldSkipInitialCbt());
            active.setDeviceKey(disk.getDeviceKey())
                    .setChangeId(disk.getChangeId())
                    .setSourceDiskUuid(disk.getBaseFileUuid());
            // A disk seen in the previous run inherits its cbtRequiresReset flag and lets
            // DifferentialBaseHelper choose the base action. A new disk gets USE unless the
            // tracking mode is NONE or HYPERVISOR, in which case the base action is left as
            // newDisk created it.
            if (state.getDisksState().containsKey(disk.getUuid())) {
                DiskState prev = state.getDisksState().get(disk.getUuid());
                active.setCbtRequiresReset(prev.isCbtRequiresReset());

                DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(ticket, state, active, dtMode, prev);
            } else {
                if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode
                        && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
                    active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                }
            }
            state.addCurrentDisk(active);

            // datastore name is the bracketed prefix of the file path, e.g. "[datastore] vm/disk.vmdk"
            datastores.add(disk.getLatestFileName().substring(1, disk.getLatestFileName().indexOf(']')));
        }
        // Validation runs before any related file or config is stored, so a rejected transport
        // mode leaves no new files from prepareRelatedFiles or prepareBackup.
        validateTransferModes(ticket, state, datastores);

        if (vm.getConfig().isTemplate()) {
            prepareRelatedFiles(vm, ticket, state, backupTicket);
            prepareBackup(vm, ticket, state, backupTicket);
        } else {
            prepareRelatedFiles(snapshot, ticket, state, backupTicket);
            prepareBackup(snapshot, ticket, state, backupTicket);
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket) ticket, (BackupState)state);
        } catch (VmwareActionException ex) {
            // TIMEOUT and CONNECTION share event error15, RESTRICTED_TO_MANAGEMENT gets error36,
            // and other reasons are rethrown with no event set here.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.source()));
                    break;
                default:
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Only INVALID_ARGUMENT gets an event. In SAN transporter mode the hints "vsan" and
            // "vvol" name the datastore kind, and any other hint, including "encrypted", reports
            // an encrypted VM. In other modes "encrypted" reports the unencrypted-transporter
            // case, and anything else reports missing datastore access.
            switch (ex.getReason()) {
                case INVALID_ARGUMENT:
                    if (JobConstants.TRANSPORTER_MODE.SAN == ((VmwareJobTicket)ticket).getTransporterMode()) {
                        if ("vsan".equals(ex.getHint())) {
                            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("vSAN datastore(s)")));
                        } else if ("vvol".equals(ex.getHint())) {
                            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("VVol datastore(s)")));
                        } else {
                            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("Encrypted VM")));
                        }
                    } else {
                        if ("encrypted".equals(ex.getHint())) {
                            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source(), LocalizedStringHint.of("notification.reason.vmware.transporter.mode.encrypted.vm.cannot.be.processed.with.hot.add.mode.if.the.va.is.not.encrypted")));
                        } else {
                            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source(), LocalizedStringHint.of("notification.reason.vmware.transporter.mode.transporter.vm.does.not.have.access.to.source.vm.datastore")));
                        }
                    }
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrepareCopyStateAction.flushFiles(ticket, (BackupState)state);
        PrepareCopyStateAction.updateRelatedFiles(ticket, (BackupState)state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrepareCopyStateAction.flushFiles((VmwareJobTicket)ticket, (BackupState)state);
        PrepareCopyStateAction.revertRelatedFiles(ticket, (BackupState)state);
    }

    /**
     * Template variant of the snapshot overload above: it reads related files from the VM itself
     * and reconciles file tokens the same way.
     */
    protected static void prepareRelatedFiles(VirtualMachine vm, VmwareJobTicket ticket, BackupState state,
            Vm.OperationTicket backupTicket) throws ActionException {
        Vm.resolveRelatedFiles(vm, backupTicket, ticket.getVmwareSource(), ticket.isFullBackup());
        for (Vm.FileTicket file : backupTicket.getFiles().values()) {
            FileToken token = null;
            if (state.getFileTokens().containsKey(file.getKey())) {
                token = state.getFileToken(file.getKey());
            }
            if (null == file.getContent()) {
                if (null != token) {
                    token.setHashCurrent(file.getHashNew());
                }

                continue;
            }
            String name = UUID.randomUUID().toString();
            FileUtils.store(name, file.getContent());
            file.setContent(null);
            if (null != token) {
                token.pushFile(name).setLabel(file.getLabel());
            } else {
                token = state.addFileToken(file.getKey(), file.getLabel(), name);
            }
            token.setHashCurrent(file.getHashNew());
        }
    }

    /**
     * Template variant: Vm.backup is called without storage snapshot info, and the ConfigHint
     * fields come from the VM's own config rather than a snapshot's; the config-hash and NIC
     * handling match the snapshot overload.
     */
    protected static void prepareBackup(VirtualMachine vm, VmwareJobTicket ticket, BackupState state,
            Vm.OperationTicket backupTicket) throws ActionException {
        Vm.backup(vm, backupTicket, ticket.getVmwareSource());
        boolean needConfig = false;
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
            state.setConfig(UUID.randomUUID().toString());
            FileUtils.store(state.getConfig(), backupTicket.getVmConfig());
        }
        for (Vm.NicTicket nic : backupTicket.getNicsTickets()) {
            state.addNicState(new NicState(nic.getLabel()).setMac(nic.getMac()));
        }
        BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
        if (null != vm.getConfig().getName()) {
            hint.setName(StringUtils.unescapeUrlChars(vm.getConfig().getName()));
        }
        if (null != vm.getConfig().getVersion()) {
            hint.setVersion(vm.getConfig().getVersion());
        }
        if (null != vm.getConfig().getUuid()) {
            hint.setBiosUuid(vm.getConfig().getUuid());
        }
        hint.setCpus(vm.getConfig().getHardware().getNumCPU());
        hint.setMemory(vm.getConfig().getHardware().getMemoryMB());
        if (null != ticket.getSourceVmMetadata()) {
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
        }
        state.setBackupHint(hint.build());
    }

}
