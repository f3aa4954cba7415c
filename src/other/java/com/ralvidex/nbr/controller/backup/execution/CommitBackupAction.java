/*
 * Finishes a backup run by sending the transporter a description of the new recovery point and
 * uploading the local config and file-token files that go with it. The tape or non-tape target
 * decides the order of the two steps. Each remote request ID is the ticket UUID joined to the next
 * index from the shared execution state, so every call made here takes one index. Only after both
 * steps succeed does the state record this run's savepoint ID and block size as the previous ones.
 * Any ActionException is given a notification event that matches its failure reason, then
 * rethrown.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;

public class CommitBackupAction extends ActionBase {

    /**
     * Upper bound on bytes per uploaded block; for example, a 10000-byte file goes out as 4096,
     * 4096 and 1808 bytes.
     */
    static final int BUFFER_SIZE = 4096;

    /**
     * Builds the BackupInfo for the STORE_OBJECT request. The state must be a BackupState with a
     * backup hint; a non-backup state fails as "Invalid state" and a missing hint fails as "Backup
     * not ready", both as INTERNAL_ERROR.
     */
    private PrimaryProtocol.Request.BackupInfo.Builder commitBackupRequest(JobTicket ticket, ExecutionState<?> state) throws ActionException {

        BackupState backupState = null;
        if (state instanceof BackupState) {
            backupState = (BackupState) state;
            if (null == backupState.getBackupHint()) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Backup not ready");
            }

            // The timestamp falls back to the job start date when no snapshot time was recorded.
            BackupProtocol.RecoveryPoint.Builder point = BackupProtocol.RecoveryPoint.newBuilder()
                    .setId(state.getRecoveryPoint())
                    .setTimestamp(null != state.getCreatedSnapshotTime() ? state.getCreatedSnapshotTime().toString() : ticket.getJob().getJobStartDate().toString())
                    .setType(backupState.getBackupType())
                    .setHint(backupState.getBackupHint());

            // Only stream or tape targets are marked FULL. Because && binds tighter than ||, the
            // first-run case counts only when there is also no target backup.
            if ((ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository())
                    && (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state) || ticket.isFullWithBackupMerge()
                    || state.isFirstRun() && null == ticket.getTargetBackup())) {
                point.setState(BackupProtocol.RecoveryPoint.Quality.FULL);
            }
            // The previous savepoint ID is sent only to tape targets, and only when one is known.
            if (ticket.isTargetTapeRepository() && null != ticket.getTargetPreviousSavepoint()) {
                point.setPreviousId(ticket.getTargetPreviousSavepoint());
            }
            // Folder-based targets identify each entry by base ID; the disk branch below uses the
            // UUID and adds capacity. Skipped disks are left out of both. Block sectors are set
            // only when a current block size exists, and the value sent is the current maximum
            // block sectors.
            if (ticket.isFolderBased()) {
                for (Iterator<DiskState> diskIterator = state.getCurrentDisksState().values().iterator(); diskIterator.hasNext(); ) {
                    DiskState disk = diskIterator.next();
                    if (disk.shouldSkip()) continue;
                    BackupProtocol.FolderHint.Builder hint = BackupProtocol.FolderHint.newBuilder().setId(disk.getBaseId()).setLabel(disk.getLabel());
                    if (null != disk.getTargetCurrent()) hint.setFolder(disk.getTargetCurrent());
                    if (state.getCurrentBlockSize() != null)
                        hint.setBlockSectors(state.getCurrentMaxBlockSectors());
                    point.addFolders(hint);
                }
            } else {
                for (Iterator<DiskState> diskIterator = state.getCurrentDisksState().values().iterator(); diskIterator.hasNext(); ) {
                    DiskState disk = diskIterator.next();
                    if (disk.shouldSkip()) continue;
                    BackupProtocol.DiskHint.Builder hint = BackupProtocol.DiskHint.newBuilder().setId(disk.getUuid()).setLabel(disk.getLabel()).setCapacity(disk.getCapacity());
                    if (null != disk.getTargetCurrent()) hint.setDisk(disk.getTargetCurrent());
                    if (state.getCurrentBlockSize() != null)
                        hint.setBlockSectors(state.getCurrentMaxBlockSectors());
                    point.addDisks(hint);
                }
            }
            // Each NIC field is set only when non-null, because protobuf builder setters reject
            // null.
            for (NicState nic : backupState.getNicsState()) {
                BackupProtocol.NicHint.Builder hint = BackupProtocol.NicHint.newBuilder().setLabel(nic.getName());
                if (null != nic.getMac()) hint.setMac(nic.getMac());
                if (null != nic.getPrivateIp()) hint.setPrivateIp(nic.getPrivateIp());
                if (null != nic.getPublicIp()) hint.setPublicIp(nic.getPublicIp());
                point.addNics(hint);
            }

            // File hints follow the same label-sorted token list that storeConfigAndRelatedFiles
            // uploads, so the point describes the files sent in this run.
            for (FileToken file : backupState.getSortedbyLabelFileTokens()) {
                BackupProtocol.FileHint.Builder hint = BackupProtocol.FileHint.newBuilder()
                        .setId(file.getFile());
                if (null != file.getKey()) hint.setKey(file.getKey());
                if (null != file.getLabel()) hint.setLabel(file.getLabel());
                point.addOther(hint);
            }

            PrimaryProtocol.Request.BackupInfo.Builder info = PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backupState.getBackupId());
            // The config name goes on the recovery point itself, not on the outer BackupInfo.
            if (null != backupState.getConfig()) {
                point.setConfig(backupState.getConfig());
            }
            return info.setPoint(point);
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Invalid state");
    }

    /**
     * Runs the upload and commit steps in target-specific order, then stores the previous-run
     * values. An exception skips that update, so a failed run leaves the previous savepoint and
     * block size as they were.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            if (ticket.isTargetTapeRepository()) { // tape targets commit the backup before uploading its files
                commitBackup(ticket, state);
                storeConfigAndRelatedFiles(ticket, state);
            } else {
                storeConfigAndRelatedFiles(ticket, state);
                commitBackup(ticket, state);
            }
            // The savepoint ID is taken out of the full recovery-point string before it is kept
            // for the next run.
            state.setPreviousRecoveryPoint(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            state.setPreviousBlockSize(state.getCurrentBlockSize());
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Maps the failure reason to a notification event on the exception. Reasons not listed
            // are rethrown with no event. Most events carry the target role; transporter internal,
            // resource and protocol errors carry the source role, and object-corruption and
            // repository-IO events carry no role.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection failures are handed to TapeUtils together with two candidate
                    // event IDs, which it chooses between for the ticket's target.
                    TapeUtils.setExceptionIDToTarget(ticket, ex, NotificationService.ID.error12, NotificationService.ID.error184);
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                case TAPE_IS_FULL:
                    // Of the tape cases, only a full cartridge marks its event as critical; every
                    // tape case adds the target tape hint and a localized reason key.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.target(),
                            TapeUtils.buildTargetTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.cartridge.full")))
                            .setCritical(true);
                    break;
                case TAPE_CARTRIDGE_PROTECTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.target(),
                            TapeUtils.buildTargetTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                    break;
                case DEVICE_REQUIRES_CLEANING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.target(),
                            TapeUtils.buildTargetTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                    break;
                case TAPE_DRIVE_EMPTY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.target(),
                            TapeUtils.buildTargetTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.drive.empty")));
                    break;
                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.target(),
                            TapeUtils.buildTargetTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;
                case TAPE_DEVICE_IO_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error252, ex, RoleHint.target(),
                            TapeUtils.buildTargetTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                    break;
                default:
                    break;
            }
            // Every ActionException is rethrown, whether or not an event was attached.
            throw ex;
        }
    }

    /**
     * Sends a single STORE_OBJECT request carrying the BackupInfo built above, addressed through
     * the target data storage's repository endpoint.
     */
    private void commitBackup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.STORE_OBJECT.getCode())
                .setSource(BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage())
                        .setBackup(commitBackupRequest(ticket, state)));
        if (ticket.isTargetTapeRepository()) {
            // setFlags replaces any earlier value; the later full-backup flag is ORed in, so the
            // tape start mark survives when both apply.
            request.setFlags(BackupProtocolUtils.tapeBackupStartMark());
        }
        // Same full backup test as the FULL quality above, minus the merge case; the flag is
        // added to the tape start mark when both apply.
        if ((ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository())
                && (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state) || state.isFirstRun() && null == ticket.getTargetBackup())) {
            request.setFlags(request.getFlags() | BackupProtocolUtils.fullWithActiveBackupFlag());
        }
        // Up to three connect attempts with a retry interval between 60000 and 300000 ms and a 300
        // idle timeout. Unlike uploads, it passes null where the upload call passes the ticket's
        // stop token.
        new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(request.getId()))
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getTargetTransporter(), request, null);
    }

    /**
     * Uploads the config file and each file token, skipping any name that FileUtils reports as
     * absent. The casts require a BackupState.
     */
    private void storeConfigAndRelatedFiles(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        String configFileName = ((BackupState)state).getConfig();
        if (FileUtils.exists(configFileName)) {
            uploadFile(ticket, state, configFileName);
        }
        for (FileToken file : ((BackupState)state).getSortedbyLabelFileTokens()) {
            if (FileUtils.exists(file.getFile())) {
                uploadFile(ticket, state, file.getFile());
            }
        }
    }

    private void uploadFile(JobTicket ticket, ExecutionState<?> state, String fileName) throws ActionException {
        // The declared size comes from the local storage path. java.io.File.length returns 0 for a
        // file that does not exist there.
        String path = FileUtils.localStorageFilePath(fileName);
        long size = new File(path).length();
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.UPLOAD_OBJECT_FILE.getCode())
                .setSource(BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage()))
                .addFiles(PrimaryProtocol.FileHint.newBuilder().setId(fileName).setSize(size));
        // Try-with-resources closes the channel once send returns or throws, so the reader is not
        // left open after a failure.
        try (ReadableByteChannel stream = FileUtils.readChannel(fileName, false)) {
            ExtendedIoHandler streamHandler = new ExtendedIoHandler(request.getId()) {
                // A single buffer per upload, reused for every chunk.
                private ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

                @Override
                public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request) throws ActionException {
                    // Removes the file hint so that chunk requests carry only the data block.
                    request.clearFiles();
                    int read;
                    try {
                        read = stream.read(buffer);
                    } catch (IOException ex) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                    }
                    // A read of -1 (end of stream) or 0 ends the upload: the block is cleared and
                    // false tells the handler no more chunks follow.
                    if (read <= 0) {
                        request.clearBlock();
                        return false;
                    }
                    // Copies only the bytes just read. clear then resets the buffer for the next
                    // read; without it, the full buffer would make later reads return 0 and end
                    // the upload early.
                    request.setBlock(ByteString.copyFrom(buffer.array(), 0, read));
                    buffer.clear();
                    return true;
                }
            };
            // Uploads get a single connect attempt and 300 write and idle timeouts, and pass the
            // ticket's stop token so a stopped job can interrupt the transfer.
            new RemoteConnection(ticket.getUuid(), streamHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(300)
                    .setIdleTimeout(300)
                    .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
        } catch (Throwable ex) {
            // A stop is rethrown before logging, so stopping a job does not log an upload failure.
            if (ex instanceof StoppedActionException) {
                throw (StoppedActionException)ex;
            }
            // Other failures are logged with the file name. Any Throwable that is not an
            // ActionException, including IOException from closing the channel, is wrapped as
            // INTERNAL_ERROR.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to upload file \"" + fileName + "\"");
            if (ex instanceof ActionException) {
                throw (ActionException)ex;
            } else {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
            }
        }
    }
}
