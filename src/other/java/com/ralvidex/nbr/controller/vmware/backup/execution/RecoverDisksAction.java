/*
 * Restores a VM's disks from a backup save point into an already recovered target VM by sending
 * RECOVER requests to a transporter, repeating until the recovery state reports no disks left.
 * execute casts the ticket and state to their VMware types, runs doExecute, and turns failure
 * reasons into user-facing events before rethrowing. doExecute sets the encryption and fresh-disk
 * fields that buildRequest reads, so those must be settled before the transfer loop starts. When
 * hot-add is used, disks attached to the target transporter are reported to the watchdog on each
 * cycle. After the transfer, doExecute waits for the transporter to release them, and commit and
 * cleanup both detach them and report their removal.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants.TRANSPORT_MODE;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vmware.common.Constants.TYPE;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.Endpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A single instance keeps per-run state in freshTargetDisks and the inherited hasEncryptedSource,
 * both written by doExecute and read by buildRequest.
 */
public class RecoverDisksAction extends DataActionBase {
    /**
     * Set once per doExecute before the transfer loop and read by every buildRequest call. It is
     * true only when the VM was created in this run and all of its disks have flat backing.
     */
    private boolean freshTargetDisks = false;

    /**
     * Opens the recovered VM on the target and returns true only when its config and hardware are
     * readable, the VM is not encrypted, and every VirtualDisk device has a
     * VirtualDiskFlatVer2BackingInfo backing. For example, one flat disk plus one disk with any
     * other backing returns false at the second disk.
     */
    private boolean hasOnlyFreshPlainDisks(VmwareJobTicket ticket, RecoveryState recoveryState) {
        try {
            VirtualMachine targetObject = Vm.newObject(recoveryState.getRecoveredVmMor(), ticket.getVmwareTarget());
            VirtualMachineConfigInfo cfg = targetObject.getConfig();
            // A missing config or hardware section falls through to the final false rather than
            // failing the action.
            if (null != cfg && null != cfg.getHardware()) {
                // An encrypted VM is never treated as having fresh disks, whatever its backings
                // are.
                if (false == Vm.isEncrypted(targetObject)) {
                    for(VirtualDevice vd : cfg.getHardware().getDevice()) {  // every target disk must have a flat (plain) backing
                        if (vd instanceof VirtualDisk && false == (((VirtualDisk)vd).getBacking() instanceof VirtualDiskFlatVer2BackingInfo)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        } catch (ActionException | RuntimeException e) {
            // Lookup errors are only logged, so a failed check just leaves the fresh-disks flag
            // off instead of failing the recovery.
            PluginInfoService.getService().debug(Component.GENERAL, "Cannot check the recovered VM disks, " +
                "all-zero blocks will be written: " + e.getMessage());
        }

        return false;
    }

    /**
     * Builds one RECOVER request, called once per loop iteration. The source endpoint names the
     * repository, the backup and exactly one save point. The target endpoint names the recovered
     * VM with connection details and a flags word, and the disk list comes from transferRequest on
     * the current state.
     */
    private Request.Builder buildRequest(VmwareJobTicket ticket, RecoveryState recoveryState) throws ActionException  {
        BackupRecoveryJob job = ticket.getBackupRecoveryJob();

        Request.Endpoint.Builder source = Request.Endpoint.newBuilder()
            .setRepository(BackupProtocolUtils.buildRepository(job.getSourceBackupRepository()))
            .setBackup(Request.BackupInfo.newBuilder()
                .setId(job.getSourceBackupObject().getIdentifier())
                .addPoints(job.getSourceSavepointIdentifier()))
            .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        // Flags start at 0 when isVc() is true, otherwise with the skip-vMotion flag.
        int flags = ticket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();

        // Hot-add needs permission from both the ticket and the recovery state. A job that demands
        // HOT_ADD transport also gets the force-limit-mode flag, and if hot-add is not permitted
        // such a job fails with INVALID_ARGUMENT, which execute maps to error87.
        if (ticket.utilizeTargetHotAdd() && recoveryState.allowHotAdd()) {
            flags |= PrimaryProtocolExtender.allowHotAddFlag();
            if (TRANSPORT_MODE.HOT_ADD == job.getTransportMode()) {
                flags |= PrimaryProtocolExtender.forceLimitModeFlag();
            }
        } else if (TRANSPORT_MODE.HOT_ADD == job.getTransportMode()) {
            throw new ActionException(FailureReason.INVALID_ARGUMENT);
        }

        // The VDDK version flag for the target host is ORed in for every request. For example, a
        // target where isVc() is false, with hot-add allowed, mode HOT_ADD and fresh disks,
        // carries skipVMotion | allowHotAdd | forceLimitMode | vddk | freshTargetDisks.
        flags |= ticket.getVmwareTarget().getVddkVersionFlag(job.getTargetHostInfo());

        // Reads the field set by doExecute; if buildRequest were called before that assignment,
        // the flag would be missing.
        if (freshTargetDisks) {
            flags |= PrimaryProtocolExtender.freshTargetDisksFlag();
        }

        String thumbprint = ticket.getVmwareTarget().getThumbprint();
        // Without a thumbprint the target cannot be addressed, so this is reported as a CONNECTION
        // failure hinted with the target host. execute maps it to error15 with the target role.
        if (null == thumbprint) {
            throw new VmwareActionException(VmwareFailureReason.CONNECTION)
                .setHint(job.getTargetHostInfo().getHost());
        }

        Request.Endpoint.Builder target = Request.Endpoint.newBuilder()
            .setVmware(Request.VMwareEndpoint.newBuilder()
                .setHost(job.getTargetHostInfo().getHost())
                .setPort(job.getTargetHostInfo().getPort())
                .setUser(job.getTargetHostInfo().getUsername())
                .setPassword(job.getTargetHostInfo().getPassword())
                .setThumbprint(null != thumbprint ? thumbprint : "")
                .setVm(recoveryState.getRecoveredVmMor())
                .setFlags(flags))
            .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        // Creates the base request with the RECOVER command code; the disk list checked by
        // doExecute comes from here.
        Request.Builder request = transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, recoveryState, false);

        // hasEncryptedSource is set by doExecute from the ticket's backup-encryption setting. With
        // reverse connect, the cipher parameters go through setupRecoveryCipherParams on the
        // target and request. Otherwise they are built from the source backup, target-side
        // encryption is prepared from them, and the target endpoint's own cipher is cleared.
        if (hasEncryptedSource) {
            if (recoveryState.shouldReverseConnect()) {
                setupRecoveryCipherParams(ticket, recoveryState, target, request, source.getBackup());
            } else {
                Endpoint.CipherParams.Builder cipherParams = ProtobufRequestUtils.setupCipherParams(ticket, recoveryState, source.getBackup());
                prepareTargetSideEncryption(ticket, recoveryState, cipherParams);
                target.clearCipher();
            }
        }

        // Source and target are attached last, so the cipher changes made to the target builder
        // above are included in the request.
        return request.setSource(source).setTarget(target);
    }

    /**
     * Drives the whole recovery for one run: validation, cycle bookkeeping, the transfer loop,
     * then waiting for hot-added disks to be released.
     */
    private void doExecute(VmwareJobTicket ticket, RecoveryState recoveryState) throws ActionException {
        // An empty disk set fails before any connection or transfer, with the "empty" event
        // attached.
        if (recoveryState.getCurrentDisksState().isEmpty()) {
            throw new ActionException(FailureReason.EMPTY_DISKS_SET)
                .setEvent(ticket.getEvent().create(ID.empty));
        }
        if (ticket.useBackupEncryption()) {
            hasEncryptedSource = true;
        }

        // The cycle count is stored only when more than one cycle is needed, so a single-cycle run
        // leaves the state info unchanged.
        int transferCycles = calculateTransferCycles(ticket, recoveryState);
        if (transferCycles > 1) {
            recoveryState.getStateInfo().setDataTransferCycles(transferCycles);
        }
        // Must be computed before the loop because every buildRequest call reads it; && skips the
        // VM inspection for VMs that existed before this run.
        freshTargetDisks = recoveryState.isVmCreatedInThisRun() && hasOnlyFreshPlainDisks(ticket, recoveryState);

        // Each pass builds a fresh request from the current state. A request with zero disks ends
        // the loop even if the state still reports disks, so the loop cannot spin on a state from
        // which transferRequest selects nothing.
        while (recoveryState.hasCurrentDisksToProcess()) {
            Request.Builder request = buildRequest(ticket, recoveryState);
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }

            // Tests the allowHotAdd bit in the flags actually built. Each destination disk path is
            // reported to the watchdog as a VDISK created on the target transporter VM, so that
            // cleanupHotAdd's removal reports have matching creations.
            if (0 != (request.getTarget().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag())) {
                String transporterMor = ticket.getTargetVmwareTransporter().getVmMorId();
                request.getDisksList().stream()
                    .forEach(pair -> ticket.getWatchdog().reportCreation(new ReportCreationRequest(TYPE.VM, transporterMor,
                        TYPE.VDISK, pair.getDstPath(), RoleHint.targetTransporter())));
            }

            transfer(ticket, request, recoveryState);
        }

        // Reached only when the loop exits normally; any exception from buildRequest or transfer
        // skips marking the transfer as finished.
        recoveryState.getStateInfo().finishedDataTransfer();

        // Uses the same hot-add condition as buildRequest. It collects the current target paths of
        // disks that are not skipped and have such a path, and this is the same list cleanupHotAdd
        // builds.
        if (ticket.utilizeTargetHotAdd() && recoveryState.allowHotAdd()) {
            List<String> disks = recoveryState.getCurrentDisksState().values().stream()
                .filter(disk -> !disk.shouldSkip() && null != disk.getTargetCurrent())
                .map(DiskState::getTargetCurrent).collect(Collectors.toList());

            if (!disks.isEmpty()) {
                VmwareService transporterConnection = null;
                try {
                    VmwareTransporterHostInfo transporter = ticket.getTargetVmwareTransporter();
                    transporterConnection = new VmwareService(transporter.getHostInfo());
                    // wait while the transporter still has the hot-added disks attached
                    for (int cnt = 0; cnt <= 6; cnt++) {
                        if (cnt > 0) try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) { /* no op */
                        }
                        if (6 == cnt || !Vm.testHotAdd(transporter.getVmMorId(), disks, transporterConnection)) {
                            break;
                        }
                    }
                } catch (ActionException e) {
                } finally {
                    if (null != transporterConnection) {
                        transporterConnection.close();
                    }
                }
            }
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket)ticket, (RecoveryState)state);
        } catch (VmwareActionException e) {
            // VMware-level TIMEOUT and CONNECTION both map to error15 with the target role,
            // including the missing-thumbprint case from buildRequest.
            switch (e.getVmwareReason()) {
                case TIMEOUT:     // fall thru
                case CONNECTION: {
                    e.setEvent(ticket.getEvent().create(ID.error15, e, RoleHint.target()));
                    break;
                }
            }
            throw e;
        } catch (ActionException e) {
            // Maps each generic failure reason to an event id, usually with a role hint that marks
            // whether the source or the target side is at fault.
            switch (e.getReason()) {
                case INVALID_ARGUMENT: {
                    e.setEvent(ticket.getEvent().create(ID.error87, e, RoleHint.target()));
                    break;
                }
                case INVALID_ADDRESS: // fall thru
                case TRANSPORTER_CONNECTION_REFUSED:     // fall thru
                case TRANSPORTER_CONNECTION_TIMEDOUT:    // fall thru
                case TRANSPORTER_CONNECTION: {
                    // The event id depends on whether the transporter is direct-connect. The
                    // starting role is target under reverse connect and source otherwise, and
                    // detectTransporterRoleHint refines it using the exception.
                    if (ticket.hasDirectConnectTransporter()) {
                        e.setEvent(ticket.getEvent().create(ID.novpn2, e,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), e)));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error13, e,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), e)));
                    }
                    break;
                }
                case TRANSPORTER_PROXY_HOST_CONNECTION: {
                    // Same event ids as the group above, but the starting roles are swapped:
                    // source under reverse connect, target otherwise.
                    if (ticket.hasDirectConnectTransporter()) {
                        e.setEvent(ticket.getEvent().create(ID.novpn2, e,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), e)));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error13, e,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), e)));
                    }
                    break;
                }
                case TRANSPORTER_SOURCE_OBJECT_IS_FULL:   // fall thru
                case TRANSPORTER_TARGET_OBJECT_IS_FULL: {
                    e.setEvent(ticket.getEvent().create(ID.error28, e));
                    break;
                }
                case TRANSPORTER_TARGET_HOST_CONNECTION:         // fall thru
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:     // fall thru
                case TRANSPORTER_TARGET_HOST_TIMEOUT:            // fall thru
                case TRANSPORTER_TARGET_HOST_LOST: {
                    e.setEvent(ticket.getEvent().create(ID.error11, e, RoleHint.target(), ConnectionHint.transporterToHost()));
                    break;
                }
                case TRANSPORTER_TARGET_HOST_NOT_FOUND: {
                    e.setEvent(ticket.getEvent().create(ID.error81, e, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND: {
                    e.setEvent(ticket.getEvent().create(ID.error82, e, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_TARGET_NOT_LICENSED: {
                    e.setEvent(ticket.getEvent().create(ID.error91, e, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_PROXY_HOST_TIMEOUT:       // fall thru
                case TRANSPORTER_PROXY_PROTOCOL_ERROR: {
                    // Proxy timeout and protocol errors pick the id the same way, but always with
                    // the target role.
                    if (ticket.hasDirectConnectTransporter()) {
                        e.setEvent(ticket.getEvent().create(ID.novpn2, e, RoleHint.target()));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error13, e, RoleHint.target()));
                    }
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:      // fall thru
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:    // fall thru
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA: {
                    e.setEvent(ticket.getEvent().create(ID.error52, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING: {
                    e.setEvent(ticket.getEvent().create(ID.error99, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING: {
                    e.setEvent(ticket.getEvent().create(ID.error100, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT: // fall thru
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: {
                    e.setEvent(ticket.getEvent().create(ID.error5, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:         // fall thru
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY: {
                    e.setEvent(ticket.getEvent().create(ID.error6, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT: {
                    e.setEvent(ticket.getEvent().create(ID.error85, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK: {
                    e.setEvent(ticket.getEvent().create(ID.error8, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED: {
                    e.setEvent(ticket.getEvent().create(ID.error98, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED: {
                    e.setEvent(ticket.getEvent().create(ID.joex141, e));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_MISSING: {
                    e.setEvent(ticket.getEvent().create(ID.error4, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING: // fall thru
                case TRANSPORTER_BACKUP_DISK_CORRUPTED: {
                    e.setEvent(ticket.getEvent().create(ID.error71, e));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_IO: {
                    e.setEvent(ticket.getEvent().create(ID.error6, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_INTERNAL_ERROR: // fall thru
                case TRANSPORTER_RESOURCES_ERROR: // fall thru
                case TRANSPORTER_PROTOCOL_ERROR: {
                    e.setEvent(ticket.getEvent().create(ID.error16, e, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_DATA_TRANSFER_ERROR: {
                    // The same transfer failure gets a separate event when backup encryption is in
                    // use.
                    if (ticket.useBackupEncryption()) {
                        e.setEvent(ticket.getEvent().create(ID.becr002, e));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error324, e));
                    }
                    break;
                }
                case TRANSPORTER_DISKLIB_ERROR:            // fall thru
                case TRANSPORTER_PROXY_DISKLIB_ERROR: {
                    // Disk library errors are the only case here explicitly marked non-critical.
                    e.setEvent(ticket.getEvent().create(ID.error113, e, RoleHint.target())).setCritical(false);
                    break;
                }
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY: {
                    e.setEvent(ticket.getEvent().create(ID.error130, e, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_TARGET_OBJECT_GENERIC:         // fall thru
                case TRANSPORTER_TARGET_OBJECT_OPEN: {
                    // With HOT_ADD transporter mode, an open or generic target object failure is
                    // reported as error87 and marked critical; in other modes it is error17.
                    if (TRANSPORT_MODE.HOT_ADD == ((VmwareJobTicket)ticket).getTransporterMode()) {
                        e.setEvent(ticket.getEvent().create(ID.error87, e, RoleHint.target())).setCritical(true);
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error17, e));
                    }
                    break;
                }
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND: {
                    e.setEvent(ticket.getEvent().create(ID.error17, e));
                    break;
                }
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE: {
                    e.setEvent(ticket.getEvent().create(ID.error17, e));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT: {
                    e.setEvent(ticket.getEvent().create(ID.error320, e, RoleHint.source()));
                    break;
                }
            }
            // The exception is always rethrown, so callers see the failure with whatever event was
            // attached above.
            throw e;
        }
    }

    /**
     * Detaches the hot-added target disks from the transporter VM. It reports each removal to the
     * watchdog only when Vm.cleanupHotAdd returns true, which pairs with the creation reports made
     * in doExecute.
     */
    private void cleanupHotAdd(VmwareJobTicket ticket, RecoveryState recoveryState) {
        if (ticket.utilizeTargetHotAdd() && recoveryState.allowHotAdd()) {
            List<String> disks = recoveryState.getCurrentDisksState().values().stream()
                .filter(disk -> !disk.shouldSkip() && null != disk.getTargetCurrent())
                .map(DiskState::getTargetCurrent).collect(Collectors.toList());
            if (!disks.isEmpty()) {
                VmwareService transporterConnection = null;
                try {
                    VmwareTransporterHostInfo transporter = ticket.getTargetVmwareTransporter();
                    transporterConnection = new VmwareService(transporter.getHostInfo());
                    if (Vm.cleanupHotAdd(transporter.getVmMorId(), disks, transporterConnection)) {
                        disks.stream().forEach(disk ->
                            ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(TYPE.VM, transporter.getVmMorId(),
                                TYPE.VDISK, disk)));
                    }
                } catch (ActionException e) {
                } finally {
                    if (null != transporterConnection) {
                        transporterConnection.close();
                    }
                }
            }
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        cleanupHotAdd((VmwareJobTicket)ticket, (RecoveryState)state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        cleanupHotAdd((VmwareJobTicket)ticket, (RecoveryState)state);
    }
}
