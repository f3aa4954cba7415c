/*
 * Builds or updates a VMware replica VM from a backup savepoint and records per-disk state for the
 * steps that follow. execute opens a remote session to the source transporter, and a
 * RecoverVmSessionHandler collects the backup VM descriptor, its hint, disk and file hints, and
 * block size. Those results, plus the job's recovery mapping and target placement, go into a
 * Vm.OperationTicket that creates or updates the replica. Changed auxiliary files are then
 * uploaded and a current DiskState is added per disk. ReplicationState links the phases: execute
 * sets the target VM reference, file tokens and disks, which commit and cleanup later read.
 */
package com.ralvidex.nbr.controller.vmware.replication.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.vmware.vim25.ManagedObjectReference;

import java.util.HashMap;
import java.util.UUID;

public class RecoverVmAction extends ActionBase {
    /**
     * Steps run in a fixed order: read the backup, build the replica, upload changed files, then
     * build current disks. The replica reference is stored in state as soon as it exists, so
     * cleanup can act on it if a later step throws.
     */
    private void doExecute(VmwareJobTicket ticket,
                           ReplicationState state)
            throws ActionException {
        BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();
        // The request names the source repository, the backup object's identifier and the job's
        // last backup savepoint UUID, so the session reads that savepoint. Its id is given to the
        // handler to match the session's replies.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils
                .readBackupRequest(ticket,
                        state,
                        ticket.getSourceTransporter(),
                        replicateFromBackup.getSourceBackupRepository(),
                        replicateFromBackup.getSourceBackupObject().getIdentifier(),
                        replicateFromBackup.getLastBackupSavepointUuid());
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());

        // Connection settings are 3 connect retries, retry intervals of 60 * 1000 = 60000 and 5 *
        // 60 * 1000 = 300000, and an idle timeout of 5 * 60 = 300. The handler is only read after
        // send returns.
        new RemoteConnection(replicateFromBackup.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60 * 1000, 5 * 60 * 1000)
                .setIdleTimeout(5 * 60)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        // Without both the VM descriptor and the hint there is nothing to build from. This reason
        // is mapped to notification error72 in execute.
        if (null == handler.getBackup() || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        state.setCurrentBlockSize(handler.getBlockSize());
        // Tickets are keyed by disk UUID, and the base file name is also the UUID. So the later
        // lookup in handler.getDisksMap() by base file name is in effect a lookup by disk UUID.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();
        for (DiskState disk : state.getDisksState().values()) {
            disksTickets.put(disk.getUuid(), new Vm.DiskTicket()
                    .setUuid(disk.getUuid())
                    .setBaseFileName(disk.getUuid())
                    .setTargetBaseFileName(disk.getTargetBase())
                    .setBaseFileUuid(disk.getSourceDiskUuid()));
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                    "{0} : Disk state:  base file name: {1}, target base: {2}, baseId: {3}",
                    ticket.getUuid(), disk.getUuid(), disk.getTargetBase(), disk.getBaseId());
        }
        HashMap<String, Vm.FileTicket> fileTickets = new HashMap<>();
        // One file ticket per file hint from the session, keyed by the hint's key. The content may
        // be null; that case is handled in the upload loop.
        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
            fileTickets.put(file.getKey(), new Vm.FileTicket(file.getKey())
                    .setLabel(file.getLabel())
                    .setContent(file.getContent()));
        }
        Vm.OperationTicket replicateTicket = new Vm.OperationTicket()
                .setName(replicateFromBackup.getTargetVmName())
                .setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
                .setDisksMap(ticket.getRecoveryMapping().getVdiskMapping())
                .setVmFolder(ticket.getRecoveryMapping().getVmFolder())
                .setDisksTickets(disksTickets)
                .setFiles(fileTickets)
                .setDatastore(replicateFromBackup.getMappingInfo().getDatastoreUuid())
                .setDatacenter(replicateFromBackup.getTargetHostInfo().getDatacenterUuid())
                .setStopToken(ticket.getStopToken())
                .setForceThinDisks(replicateFromBackup.isConvertToThinDisk())
                .setEventListener(ticket.getEvent());

        // With a target VM already set on the job, the operation works on that VM. This non-null
        // VM is also what marks a first run as needing a REBUILD of disk bases below.
        if (null != replicateFromBackup.getTargetVm()) {
            replicateTicket.setVm(Vm.newObject(replicateFromBackup.getTargetVm().getIdentifier(), ticket.getVmwareTarget()));
        }
        // Exactly one placement is set from the target host type: cluster, resource pool or ESX
        // host. Any other type fails with NOT_SUPPORTED before any VM work is done.
        if (replicateFromBackup.getTargetHostInfo().getType() == Constants.TYPE.CLUSTER) {
            replicateTicket.setCluster(replicateFromBackup.getTargetHostInfo().getUuid());
        }
        else if (replicateFromBackup.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
            replicateTicket.setResourcePool(replicateFromBackup.getTargetHostInfo().getUuid());
        }
        else if (replicateFromBackup.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
            replicateTicket.setHost(replicateFromBackup.getTargetHostInfo().getUuid());
        }
        else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }
        VmwareBackup.Vm vm = handler.getBackup();
        // The hint's version is passed with the descriptor. A null reference means no replica
        // exists, which is reported as error21 in execute.
        ManagedObjectReference replicaMor = Vm.replicateFromBackup(handler.getHint().getVersion(), vm, replicateTicket, ticket.getVmwareTarget());
        if (replicaMor == null) {
            throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED);
        }
        state.setTargetVmMor(replicaMor.getValue());
        // Only files that are new or whose content hash changed since the last run are uploaded
        HashMap<String, Vm.FileTicket> updatedFiles = new HashMap<>();
        // A file is uploaded only if it has no token or its hash differs from the hash stored at
        // the last commit. Example: on a first run no token exists, so a token is created under a
        // random UUID name and the file is uploaded. On a later run with identical content,
        // HashUtils.test matches the stored last hash, so only the current hash is refreshed and
        // nothing is uploaded.
        for (Vm.FileTicket file : replicateTicket.getFiles().values()) {
            FileToken token = null;
            if(state.getFileTokens().containsKey(file.getKey())){
                token = state.getFileToken(file.getKey());
            }
            // Files with no content are skipped here, so no new token is created for them and no
            // current hash is set.
            if (null == file.getContent()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing content for backup related file " + file.getKey());
                continue;
            }
            byte[] bytes = HashUtils.hash(file.getContent());
            if (null == token || false == HashUtils.test(bytes, token.getHashLast())) {
                // An existing token keeps its stored file name; only new tokens get a fresh random
                // UUID name.
                String name = null != token ? token.getFile() : UUID.randomUUID().toString();
                updatedFiles.put(file.getKey(), file);
                if (null != token) {
                    token.setLabel(file.getLabel());
                }
                else {
                    // New tokens are created here; their current hash is recorded below so doCommit
                    // keeps them.
                    state.addFileToken(file.getKey(), file.getLabel(), name);
                }
                // Setting the current hash for both updated and new tokens is what makes doCommit
                // keep them and promote this hash.
                state.getFileToken(file.getKey()).setHashCurrent(bytes);
            } else {
                if (null != token) {
                    token.setHashCurrent(bytes);
                }
            }
        }
        // Upload failures are logged and not rethrown, so the disk state below is still built and
        // execute can still succeed.
        if (false == updatedFiles.isEmpty()) {
            try {
                Vm.uploadFiles(Vm.newObject(replicaMor.getValue(),
                        ticket.getVmwareTarget()), updatedFiles, ticket.getVmwareTarget());
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            }
        }
        for (Vm.DiskTicket disk : disksTickets.values()) {
            // A new current DiskState is built for every disk ticket, including disks that are now
            // skipped, so each previous disk appears in the current set.
            DiskState active = state.newDisk();
            BackupSessionHandler.DiskHint diskMap = handler.getDisksMap().get(disk.getBaseFileName());
            // A disk that is missing from the backup's disk map is kept as skipped with a DISCARD
            // base action. Its previous baseId is carried over; the previous state always exists
            // here because the tickets came from that map.
            if (null == diskMap) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                        "Disk \"{0}\" is removed from VM", disk.getBaseFileName());
                active.setUuid(disk.getUuid())
                        .setShouldSkip(true)
                        .setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
                        .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                state.addCurrentDisk(active);
                continue;
            }
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                    "{0} : Backup disk: latest file name: {1}, label: {2}",
                                ticket.getUuid(),
                                diskMap.getDisk(),
                                diskMap.getLabel());
            String latestFileName = diskMap.getDisk();
            // The source current file comes from the backup's disk hint. The target fields,
            // capacity, skip flags, device key and label come from the disk ticket after the
            // replica operation.
            active.setUuid(disk.getUuid())
                    .setSourceCurrent(latestFileName)
                    .setTargetBase(disk.getTargetBaseFileName())
                    .setTargetCurrent(disk.getTargetLatestFileName())
                    .setCapacity(disk.getCapacity())
                    .setShouldSkip(disk.shouldSkip())
                    .setShouldSkipInitialCbt(disk.shouldSkipInitialCbt());
            active.setDeviceKey(disk.getDeviceKey())
                    .setSourceDiskUuid(disk.getBaseFileUuid())
                    .setLabel(disk.getLabel());
            // Base action choice. A skipped disk gets DISCARD. On a first run against an existing
            // target VM, the disk gets REBUILD and keeps its prior baseId if one is known.
            // Otherwise a disk with previous state copies its base when canUseBaseFile allows; if
            // not, it gets REBUILD but keeps the baseId and target base. A disk with no previous
            // state gets USE.
            if(false == disk.shouldSkip()) {
                // A first run without an existing target VM falls through to the else branch and
                // follows the rules based on previous state.
                if (state.isFirstRun() && null != replicateTicket.getVm()) {
                    if (state.getDisksState().containsKey(disk.getUuid())) {
                        active.setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId());
                    }
                    active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
                } else {
                    if (state.getDisksState().containsKey(disk.getUuid())) {
                        DiskState prev = state.getDisksState().get(disk.getUuid());
                        if (state.canUseBaseFile()) {
                            active.setBaseId(prev.getBaseId())
                                    .setBaseAction(prev.getBaseAction())
                                    .setSourceBase(prev.getSourceBase())
                                    .setTargetBase(prev.getTargetBase());
                        } else {
                            active.setBaseId(prev.getBaseId())
                                    .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD)
                                    .setTargetBase(prev.getTargetBase());
                        }
                    } else {
                        active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                    }
                }
            } else {
                active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
            }
            // Logs the resolved base and current names, base action and baseId for each disk.
            PluginInfoService.getService().info(PluginInfoService.Component.WSDK,
                    "{0} : Active disk, source base: {1}, source current: {2}, target base: {3}, target current {4}, action base: {5}, baseId: {6}",
                                                    ticket.getUuid(),
                                                    active.getSourceBase(),
                                                    active.getSourceCurrent(),
                                                    active.getTargetBase(),
                                                    active.getTargetCurrent(),
                                                    active.getBaseAction().name(),
                                                    active.getBaseId());
            state.addCurrentDisk(active);
        }
    }
	
    /**
     * The tickets are cast to the VMware and replication types, so other types fail with
     * ClassCastException. A caught exception always gets its event set for the listed reasons and
     * is then rethrown. For reasons not listed, the exception is rethrown without an event.
     */
    @Override
    public void execute(JobTicket jobTicket, ExecutionState<?> executionState)
            throws ActionException {
        try {
            doExecute((VmwareJobTicket) jobTicket, (ReplicationState) executionState);
        } catch (VmwareActionException ex) {
            // VMware-side failures are mapped by their own reason before the general handler
            // below.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    // Timeout and connection failures are attributed to the target role.
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
                    break;
                case INSUFFICIENT_RESOURCES:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error233, ex));
                    break;
                case NO_DISK_SPACE:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error28, ex));
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error29, ex));
                    break;
                case FILE_NAME_TOO_LONG:
                case INVALID_NAME:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error35, ex));
                    break;
                case FILE_TOO_LARGE:
                    // For FILE_TOO_LARGE the hint is cast to a String, and the datastore name
                    // extracted from it is added to the event.
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error37, ex, StringHint.of(StringUtils.extractDatastoreName((String) ex.getHint()))));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.target()));
                    break;
                case VERSION_UPGRADE:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error90, ex));
                    break;
                case RELOCATED_VM:
                    // For RELOCATED_VM the hint is cast to a String array, and its first two
                    // elements are passed as string hints, so it must hold at least two.
                    String[] hint = (String[])ex.getHint();
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.ict24, ex, StringHint.of(hint[0]), StringHint.of(hint[1])));
                    break;
            }
            throw ex;
        } catch (ActionException ex) {

            // Transporter and repository failures are mostly attributed to the source role.
            // Corrupted or missing restore data, IO and decompression failures, and target
            // creation failures carry no role hint.
            switch (ex.getReason())
            {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection failures produce a different event, novpn2, when the job uses a
                    // direct-connect transporter.
                    if (jobTicket.hasDirectConnectTransporter()) {
                        ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                    }
                    else {
                        ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error71, ex));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                case TARGET_OBJECT_CANNOT_BE_CREATED:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error21, ex));
                    break;
            }
            throw ex;
        }
    }
	
    /**
     * Passes the file name of every token to FileUtils.delete, whether or not that file was
     * uploaded on this run. The tokens themselves stay in state.
     */
    private void flushFiles(VmwareJobTicket ticket, ReplicationState state) {
        state.getFileTokens().values().stream()
                        .map(FileToken::getFile)
                        .forEach(file -> FileUtils.delete(file));
    }	

    /**
     * Rebuilds the token map keeping only tokens with a current hash, and copies the current hash
     * to the last hash. The next execute then compares new content against what this run recorded.
     * An empty token map is left untouched.
     */
    private void doCommit(VmwareJobTicket ticket,
                          ReplicationState state)
            throws ActionException {
        if (false == state.getFileTokens().isEmpty()) {
            HashMap<String, FileToken> tokens = new HashMap<>();
            for (FileToken file : state.getFileTokens().values()) {
                if (null == file.getHashCurrent()) {
                    continue;
                }
                file.setHashLast(file.getHashCurrent());
                tokens.put(file.getKey(), file);
            }
            state.setFileTokens(tokens);
        }
    }
    
    /**
     * Files are flushed before the tokens are committed. Both steps read the same token map, and
     * the tokens survive the flush.
     */
    public void commit(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
        flushFiles((VmwareJobTicket) jobTicket, (ReplicationState) executionState);
        doCommit((VmwareJobTicket) jobTicket, (ReplicationState) executionState);
    }

    /**
     * The recovery choice goes in order. With a restore point reference, the replica is reverted
     * to the rollback point. With no target VM on the job, the replica was created by this run and
     * is destroyed. With a last savepoint UUID, it is reverted to that savepoint. Otherwise a
     * warning is logged and the replica is left as is.
     */
    private void doCleanup(VmwareJobTicket ticket,
                           ReplicationState state)
            throws ActionException {
        BackupReplicationJob replicate = ticket.getReplicateFromBackupJob();
        if (null != state.getRestorePointMor()) {
            Vm.revert(state.getTargetVmMor(), state.getRollbackPoint(), ticket.getVmwareTarget(), null);
        }
        else if (null == replicate.getTargetVm()){
            Vm.destroy(state.getTargetVmMor(), ticket.getVmwareTarget(), null);
        }
        else if (null != replicate.getLastSavepointUuid()) {
            Vm.revert(state.getTargetVmMor(), replicate.getLastSavepointUuid(), ticket.getVmwareTarget(), null);
        }
        else {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped...");
        }
        // The reference is cleared after any of these outcomes, so a repeated cleanup call skips
        // doCleanup.
        state.setTargetVmMor(null);
    }

    @Override
    public void cleanup(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
        flushFiles((VmwareJobTicket) jobTicket, (ReplicationState) executionState);
        // doCleanup runs only when execute got far enough to record the replica reference. File
        // tokens are flushed in either case.
        if (null != ((ReplicationState) executionState).getTargetVmMor()) {
            doCleanup((VmwareJobTicket) jobTicket, (ReplicationState) executionState);
        }
    }

}
