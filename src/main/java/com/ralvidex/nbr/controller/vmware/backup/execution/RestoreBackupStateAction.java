/*
 * Rebuilds a VMware backup job's execution state from the backup stored on the target, so the run
 * continues from an existing recovery point, then hands that state to the backup preparation
 * steps. execute calls doExecute, which picks a rollback point if none is set and reads the stored
 * disks and files through restoreTargetState. It then matches the stored disks to the source VM or
 * snapshot by label and registers the mapped ones as current disks. Failures get a notification
 * event chosen by their reason and are rethrown. commit and cleanup both flush tracked files; only
 * commit also updates related files.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.execution.PrepareCopyStateAction;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class RestoreBackupStateAction extends ActionBase {

    /**
     * Reads the target backup at the state's rollback point and returns one new DiskState per
     * stored disk, keyed by disk label. Along the way it stores the config hash, the previous
     * block size and one file token per stored file in state. The rollback point must be set
     * first, as doExecute does. If two stored disks share a label, the one iterated later replaces
     * the earlier in the result, though both were created through state.newDisk.
     */
    protected static HashMap<String, DiskState> restoreTargetState(
            final VmwareJobTicket ticket,
            final BackupState state
    ) throws ActionException {
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket, state,
                ticket.getTargetTransporter(), ticket.getTargetRepository(), ticket.getTargetBackup(),
                state.getRollbackPoint()
        );
        // The handler is bound to the request id and holds the reply's type, config, block size,
        // disks and files that are read below.
        BackupSessionHandler handler = new BackupSessionHandler(request.getId());
        // The request goes to the target transporter with three connect retries, retry interval
        // values of 60000L and 300000L and an idle timeout of 300, and it can be ended through the
        // ticket's stop token.
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
        // A stored backup whose type differs from the state's backup type is rejected as an
        // invalid argument before any field of state is changed.
        if (handler.getType() != state.getBackupType())
            throw new ActionException(
                    ActionException.FailureReason.INVALID_ARGUMENT,
                    "Mapping to non-matching backup type"
            );
        // The config hash is replaced only when the reply carried a config; otherwise the hash
        // already held in state stays.
        if (null != handler.getConfig())
            state.setConfigHash(HashUtils.hash(handler.getConfig()));
        state.setPreviousBlockSize(handler.getBlockSize());
        HashMap<String, DiskState> labeledTargets = new HashMap<String, DiskState>();
        // Each stored disk keeps its stored id as uuid and its stored disk as target base; no
        // source fields are set here, and doExecute reads them only after Vm.resolveLabeledDisks
        // has run.
        for (String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
            DiskState target = state.newDisk();
            target.setUuid(id).setLabel(hint.getLabel()).setTargetBase(hint.getDisk());
            labeledTargets.put(hint.getLabel(), target);
        }
        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
            // A file listed without content is only logged as a warning and gets no file token, so
            // it is also absent from the file tickets built in doExecute.
            if (null == file.getContent()) {
                PluginInfoService.getService().warn(
                        PluginInfoService.Component.GENERAL,
                        "Missing content for backup related file " + file.getKey()
                );
                continue;
            }
            // do not accumulate hint content once it is hashed
            state.addFileToken(file.getKey(), file.getLabel(), file.getId())
                    .setHashLast(HashUtils.hash(file.getContent()));
            file.setContent(null);
        }
        return labeledTargets;
    }

    /**
     * Order matters: the rollback point must exist before restoreTargetState reads from it, and
     * the current disks are cleared first so that only disks mapped in this run are added back.
     */
    private void doExecute(
            final VmwareJobTicket ticket,
            final BackupState state
    ) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();
        // A rollback point that is already set is kept, so a repeated run reads the same recovery
        // point; only when none is set is the latest target recovery point chosen.
        if (null == state.getRollbackPoint() )
            state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
        // reset the current disks, they are filled again below
        state.getCurrentDisksState().clear();
        HashMap<String, DiskState> labeledDisks = restoreTargetState(ticket, state);
        VmwareService service = ticket.getVmwareSource();
        // disksMap, disksTickets and fileTickets are handed to backupTicket by reference, so
        // entries added in the loop below are seen through backupTicket when the prepare steps
        // run.
        HashMap<String, String> disksMap = new HashMap<String, String>();
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>();
        HashMap<String, Vm.FileTicket> fileTickets = new HashMap<String, Vm.FileTicket>();
        // Each file token restored above becomes a file ticket keyed by file key, carrying the
        // hash of the stored content and its label.
        for (FileToken file : state.getFileTokens().values())
            fileTickets.put(file.getKey(), new Vm.FileTicket(file.getKey())
                    .setHash(file.getHashLast()).setLabel(file.getLabel())
            );
        Vm.OperationTicket backupTicket = (new Vm.OperationTicket())
                .setVm(Vm.newObject(backup.getSourceVm().getIdentifier(), service))
                .setDisksMap(disksMap).setDisksTickets(disksTickets)
                .setFiles(fileTickets);
        VirtualMachineSnapshot snapshot = null;
        // Two VM identifiers are in play: backupTicket uses the backup job's source VM, while the
        // template check and disk resolution use the save job's source VM.
        VirtualMachine vm = Vm.newObject(ticket.getSaveJob().getSourceVm().getIdentifier(), service);
        // For a template, disks are resolved from the VM itself and snapshot stays null; otherwise
        // they are resolved from the snapshot recorded in state, together with the job's storage
        // snapshot info.
        if (vm.getConfig().isTemplate())
            Vm.resolveLabeledDisks(vm, labeledDisks);
        else {
            snapshot = Snapshot.newObject(state.getSourceSnapshotMor(), service);
            Vm.resolveLabeledDisks(snapshot, labeledDisks, backup.getStorageSnapshotInfo());
        }
        HashSet<String> datastores = new HashSet<String>();
        // The change tracking mode is computed once and applied to every mapped disk.
        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        for (DiskState disk : labeledDisks.values()) {
            // A disk is used only if resolution gave it a source base and the job's vdisk mapping
            // holds true for that base; a missing entry or false leaves it out of the current
            // disks, the tickets and the datastores.
            if (null != disk.getSourceBase() && backup.getVmMappingInfo().getVdiskMapping().containsKey(disk.getSourceBase()) &&
                    backup.getVmMappingInfo().getVdiskMapping().get(disk.getSourceBase())) {
                // Each mapped disk gets a fresh random UUID string as its target current name, so
                // it never reuses the stored target base name.
                disk.setTargetCurrent(UUID.randomUUID().toString());
                DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, disk, dtMode);
                state.addCurrentDisk(disk);
                // The source base maps to itself and keys the disk ticket, which pairs the stored
                // uuid and target base with that source base.
                disksMap.put(disk.getSourceBase(), disk.getSourceBase());
                disksTickets.put(disk.getSourceBase(), new Vm.DiskTicket().setUuid(disk.getUuid())
                        .setBaseFileName(disk.getSourceBase())
                        .setTargetBaseFileName(disk.getTargetBase())
                );
                // The datastore name is the text after the first character up to the first ']' of
                // the source current path, for example "[ds1] vm/vm.vmdk" gives substring(1, 4),
                // which is "ds1"; the set holds each datastore once.
                datastores.add(disk.getSourceCurrent().substring(1, disk.getSourceCurrent().indexOf(']')));
            }
        }

        // Transfer modes are checked only against the datastores of mapped disks.
        PrepareBackupStateAction.validateTransferModes(ticket, state, datastores);

        // Related files are prepared before the backup itself, from the same object that was used
        // for disk resolution above.
        if (vm.getConfig().isTemplate()) {
            PrepareBackupStateAction.prepareRelatedFiles(vm, ticket, state, backupTicket);
            PrepareBackupStateAction.prepareBackup(vm, ticket, state, backupTicket);
        } else {
            PrepareBackupStateAction.prepareRelatedFiles(snapshot, ticket, state, backupTicket);
            PrepareBackupStateAction.prepareBackup(snapshot, ticket, state, backupTicket);
        }
    }

    /**
     * Attaches a notification event chosen by the failure's reason and rethrows the same
     * exception; reasons with no case are rethrown with no event set here. A VmwareActionException
     * is handled only by the first clause, since a thrown exception goes to the first matching
     * catch.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket)ticket, (BackupState)state);
        } catch (VmwareActionException ex) {
            // VMware-side timeouts, connection failures and the management restriction are
            // reported with the source role.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(ID.error15, ex, RoleHint.source()));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(ID.error36, ex, RoleHint.source()));
                    break;
                default:
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Most transporter and repository failures carry the target role; the missing recovery
            // point, corrupted disk or object, IO and decompression cases carry no role hint.
            switch (ex.getReason()) {
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION:
                {
                    // For connection failures, the event chosen depends on whether the ticket has
                    // a direct connect transporter.
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(
                                ID.novpn2, ex, RoleHint.target()
                        ));
                    else
                        ex.setEvent(ticket.getEvent().create(
                                ID.error13, ex, RoleHint.target()
                        ));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                    ex.setEvent(ticket.getEvent().create(ID.error52, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error99, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error100, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(ID.error5, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(ID.error85, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(ID.error8, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(ID.error98, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error4, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error71, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error72, ex));
                    break;
                case TRANSPORTER_PROTOCOL_ERROR:
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                    ex.setEvent(ticket.getEvent().create(ID.error16, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(ID.error17, ex));
                    break;
                case INVALID_ARGUMENT:
                    // INVALID_ARGUMENT, which includes the backup type mismatch raised in
                    // restoreTargetState, is reported by transporter mode and hint. In SAN mode
                    // the hint selects the text of a single event, and any hint other than vsan or
                    // vvol is reported as an encrypted VM. In other modes only the encrypted hint
                    // gets its own localized reason.
                    if (JobConstants.TRANSPORTER_MODE.SAN == ((VmwareJobTicket) ticket).getTransporterMode()) {
                        if ("vsan".equals(ex.getHint()))
                            ex.setEvent(ticket.getEvent().create(ID.error80, ex, RoleHint.source(), StringHint.of("vSAN datastore(s)")));
                        else if ("vvol".equals(ex.getHint()))
                            ex.setEvent(ticket.getEvent().create(ID.error80, ex, RoleHint.source(), StringHint.of("VVol datastore(s)")));
                        else
                            ex.setEvent(ticket.getEvent().create(ID.error80, ex, RoleHint.source(), StringHint.of("Encrypted VM")));
                    } else if ("encrypted".equals(ex.getHint()))
                        ex.setEvent(ticket.getEvent().create(ID.error87, ex, RoleHint.source(), LocalizedStringHint.of("notification.reason.vmware.transporter.mode.encrypted.vm.cannot.be.processed.with.hot.add.mode.if.the.va.is.not.encrypted")));
                    else
                        ex.setEvent(ticket.getEvent().create(ID.error87, ex, RoleHint.source(), LocalizedStringHint.of("notification.reason.vmware.transporter.mode.transporter.vm.does.not.have.access.to.source.vm.datastore")));
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }

    /**
     * Flushes tracked files before updating related files, both through PrepareCopyStateAction,
     * with the state cast to BackupState.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrepareCopyStateAction.flushFiles(ticket, (BackupState)state);
        PrepareCopyStateAction.updateRelatedFiles(ticket, (BackupState)state);
    }

    /**
     * Only flushes files; unlike commit, related files are not updated here.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrepareCopyStateAction.flushFiles((VmwareJobTicket)ticket, (BackupState)state);
    }
}
