/*
 * Copies one source savepoint into a new backup state. doExecute asks the source transporter to
 * read the backup and waits for the session handler to collect the config, disks or folders, NICs
 * and related files. It then saves changed items under new random local names and builds the
 * current disk set from the previous one. execute maps failures to notification events. commit and
 * cleanup both delete the local config and file-token files. commit then keeps the hashes seen in
 * this run, while cleanup rolls the tokens back. Both depend on the current and last hashes that
 * prepareRelatedFiles records on each FileToken.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Action whose execute step fills the BackupState from the source savepoint, and whose commit and
 * cleanup steps settle or undo the related-file tokens recorded during that step.
 */
public class PrepareCopyStateAction extends ActionBase {

    /**
     * Used as the write timeout, not a connect timeout, for the single-file download connection.
     */
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * Idle timeout for the download connection; doExecute passes its own literal 300 instead of
     * this constant.
     */
    private static final int IDLE_TIMEOUT = 300;

    /**
     * Deletes every local file this action may have produced: the config file named by the state,
     * if set, and the current file of each token. The ticket argument is unused.
     */
    public static void flushFiles(JobTicket ticket, BackupState state) {
        if (null != state.getConfig()) {
            FileUtils.delete(state.getConfig());
        }
        // Reads the token map in place, so it must run before updateRelatedFiles or
        // revertRelatedFiles replace that map.
        state.getFileTokens().values()
                .stream()
                .map(FileToken::getFile)
                .forEach(file -> FileUtils.delete(file));
    }

    /**
     * Promotes this run's hashes: each token with a current hash gets it copied into its last hash
     * and is kept. Tokens with no current hash are dropped from the new map.
     */
    public static void updateRelatedFiles(JobTicket ticket, BackupState state) {
        if (state.getFileTokens().isEmpty()) {
            return;
        }

        // A fresh map replaces the old one, so tokens filtered out below vanish from the state
        // rather than lingering.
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

    /**
     * Undoes a failed run: tokens that never had a committed last hash are dropped, and every
     * other token has popFile called on it before being kept.
     */
    public static void revertRelatedFiles(JobTicket ticket, BackupState state) {
        if (state.getFileTokens().isEmpty()) {
            return;
        }

        HashMap<String, FileToken> tokens = new HashMap<>();
        for (FileToken file : state.getFileTokens().values()) {
            if (null == file.getHashLast()) {
                continue;
            }

            file.popFile();
            tokens.put(file.getKey(), file);
        }

        state.setFileTokens(tokens);
    }

    /**
     * Fetches one named file from the source savepoint into a local file of the same name. Callers
     * learn of a non-stop failure only by checking that the file exists afterwards.
     */
    @SuppressWarnings({"squid:S1141"})
    protected static void downloadFile(JobTicket ticket, ExecutionState<?> state, final String fileName) throws ActionException {
        // The channel is closed by try-with-resources before either catch block runs, so the
        // delete in the catch acts on a closed file.
        try (WritableByteChannel stream = FileUtils.writeChannel(fileName, false);) {
            final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.fileDownloadRequest(ticket, state,
                    ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(),
                    ticket.getSourceBackup(), ticket.getSourceSavepoint(), fileName);

            // The handler streams the response payload for this request id into the open channel.
            final DownloadSessionHandler fileRetrievingHandler = new DownloadSessionHandler(request.getId(), stream, null);
            // Only one connect retry is allowed here, unlike the three used for the main read
            // request.
            final RemoteConnection remoteConnection = new RemoteConnection(ticket.getUuid(), fileRetrievingHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(IDLE_TIMEOUT);

            remoteConnection.send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            FileUtils.delete(fileName);
            // A stop is passed on; any other failure leaves no file, which the callers check.
            if (ex instanceof StoppedActionException) {
                throw ex;
            }
        } catch (IOException ex) {
            // An IOException comes from opening or closing the local channel, so it is reported as
            // an internal error and always rethrown.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "Failed to create/save file \"" + fileName + "\"");
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }

    }

    /**
     * For each related-file hint, obtains the content (inline or downloaded) and hashes it. It
     * stores a new local copy when the content is new or changed, or when the target is tape or
     * the run is full. It also records the current hash on the token.
     */
    protected static void prepareRelatedFiles(Map<String, BackupSessionHandler.FileHint> files, JobTicket ticket,
            ExecutionState<?> state) throws ActionException {

        final BackupState backupState = (BackupState) state;
        for (BackupSessionHandler.FileHint file : files.values()) {

            FileToken token = null;
            // Token stays null when this key has never been seen, which forces the store branch
            // below.
            if (backupState.getFileTokens().containsKey(file.getKey())) {
                token = backupState.getFileToken(file.getKey());
            }
            String fileName = file.getId();
            ByteString fileContent = file.getContent();
            // A tape source always downloads, even when the hint already carries inline content.
            if (null == fileContent || ticket.isSourceTapeRepository()) {
                downloadFile(ticket, state, fileName);
                if (false == FileUtils.exists(fileName)) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                            "Missing content for backup related file " + file.getKey());
                    // Skipping leaves this token's current hash as it was, so commit treats it
                    // from that earlier value.
                    continue;
                }

                // After this point fileContent is non-null in both paths, so the hash below always
                // has input.
                fileContent = FileUtils.read(fileName);
            }

            byte[] hash = HashUtils.hash(fileContent);
            // Example: the token exists with last hash H, the new content also hashes to H, and
            // the target is not tape and the run is not full, so no file is written and only the
            // current hash is set.
            if (null == token
                    || !HashUtils.test(hash, token.getHashLast())
                    || ticket.isTargetTapeRepository() || ticket.isFullBackup()) {
                String newFileName = UUID.randomUUID().toString();
                // A downloaded file is renamed rather than copied. Inline content is written out
                // under the new name.
                if (FileUtils.exists(fileName)) {
                    FileUtils.rename(fileName, newFileName);
                } else {
                    FileUtils.store(newFileName, fileContent);
                }
                // The content is dropped from the hint once it has been persisted locally.
                file.setContent(null);

                // An existing token gets the new file pushed onto it, which cleanup later pops; a
                // new key creates a token.
                if (null != token) {
                    token.pushFile(newFileName).setLabel(file.getLabel());
                } else {
                    token = backupState.addFileToken(file.getKey(), file.getLabel(), newFileName);
                }
            }

            // Don't remove this line!
            token.setHashCurrent(hash);
        }
    }

    /**
     * Builds the backup hint from the handler's hint, replacing only its metadata field when the
     * ticket carries source VM metadata.
     */
    protected static void prepareSourceMetadata(BackupState backupState, JobTicket ticket, BackupSessionHandler handler) {
        if (null != ticket.getSourceVmMetadata()) {
            BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder(handler.getHint());
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
            backupState.setBackupHint(hint.build());
        } else {
            backupState.setBackupHint(handler.getHint());
        }
    }

    @SuppressWarnings("squid:S1541")
    private void doExecute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        BackupCopyJob copy = ticket.getBackupCopyJob();
        BackupState backupState = (BackupState) state;

        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket.getUuid() + "-" + state.nextRemoteCallIndex(),
                state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(),
                ticket.getSourceBackup(), ticket.getSourceSavepoint());
        BackupSessionHandler handler = new BackupSessionHandler(request.getId());
        // Three connect retries with intervals of 60000 and 5 * 60000 = 300000, plus an idle
        // timeout of 300.
        RemoteConnection remoteConnection = new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 5 * 60000L)
                .setIdleTimeout(300);

        remoteConnection.send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // A missing config name means the read returned no usable backup, so the run fails as a
        // corrupted backup object.
        if (null == handler.getConfigName()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        state.setCurrentBlockSize(handler.getBlockSize());
        ByteString config = handler.getConfig();
        String configFileName = handler.getConfigName();
        // The config is downloaded separately when it was not sent inline, was sent empty, or the
        // source is tape; a failed download is also treated as corruption.
        if (null == config || config.isEmpty() || ticket.isSourceTapeRepository()) {
            downloadFile(ticket, state, configFileName);
            if (false == FileUtils.exists(configFileName)) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
            }

            config = FileUtils.read(configFileName);
        }

        // A tape target always needs the config. Otherwise it is needed only when the hash is
        // missing, differs from the stored hash, or the run is full.
        boolean needConfig = ticket.isTargetTapeRepository();
        byte[] hash = HashUtils.hash(config);
        if (null != hash) {
            // The stored config hash is updated only in this branch; a tape target with an
            // unchanged hash keeps the old value, which is equal anyway.
            if (!HashUtils.test(hash, backupState.getConfigHash()) || ticket.isFullBackup()) {
                backupState.setConfigHash(hash);
                needConfig = true;
            }
        } else {
            needConfig = true;
        }

        if (needConfig) {
            // The config is saved under a new random name recorded in the state, and flushFiles
            // later deletes that name.
            backupState.setConfig(UUID.randomUUID().toString());
            if (FileUtils.exists(configFileName)) {
                FileUtils.rename(configFileName, backupState.getConfig());
            } else {
                FileUtils.store(backupState.getConfig(), config);
            }
        } else {
            // An unchanged config is not kept locally.
            FileUtils.delete(configFileName);
        }


        // The current disk set is rebuilt from scratch on each run; the previous set in
        // getDisksState is only read.
        state.getCurrentDisksState().clear();
        if (ticket.isFolderBased()) {
            // Iterates over a copy of the folder ids, but each folder is keyed and matched by its
            // hint label, not by the id.
            final List<String> nbrDiskIds = new ArrayList<>(handler.getFolders().keySet());
            for (String id : nbrDiskIds) {
                final BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);
                final String uuid = hint.getLabel();
                DiskState prev = null;

                // For an active full backup, no previous entry is looked up, so every disk gets a
                // fresh base id and no base paths.
                if (!ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
                    prev = state.getDisksState().values().stream()
                            .filter(val -> val.getUuid().equals(uuid))
                            .findFirst().orElse(null);
                }

                // A matched previous entry passes on its base id and source and target bases;
                // folders also take their item count from the hint.
                final DiskState disk = state.newDisk()
                        .setUuid(uuid)
                        .setBaseId(null != prev ? prev.getBaseId() : UUID.randomUUID().toString())
                        .setLabel(hint.getLabel())
                        .setSourceBase(null != prev ? prev.getSourceBase() : null)
                        .setSourceCurrent(hint.getFolder())
                        .setTargetBase(null != prev ? prev.getTargetBase() : null)
                        .setCapacity(hint.getCapacity())
                        .setCount(hint.getCount());

                // A non-empty folder equal to the previous source base is marked USE and already
                // processed. Any other non-empty folder gets a new random target and USE. An empty
                // or null folder gets no base action here.
                if (null != hint.getFolder() && !hint.getFolder().isEmpty()) {
                    if (disk.getSourceCurrent().equals(disk.getSourceBase())) {
                        disk.setBaseAction(DiskState.DiffBaseAction.USE).setProcessed(true);
                    } else {
                        disk.setTargetCurrent(UUID.randomUUID().toString()).setBaseAction(DiskState.DiffBaseAction.USE);
                    }
                }
                state.setCurrentDisk(disk.getUuid(), disk);
            }
        } else {
            final List<String> nbrDiskIds = new ArrayList<>(handler.getDisksMap().keySet());
            for (String id : nbrDiskIds) {
                final BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
                DiskState prev = null;

                // Disks are matched by their map key, unlike folders, which are matched by label.
                if (!ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
                    prev = state.getDisksState().values().stream()
                            .filter(val -> val.getUuid().equals(id))
                            .findFirst().orElse(null);
                }

                // Unlike folders, disks carry the previous controller type forward and set no
                // count.
                final DiskState disk = state.newDisk().setUuid(id)
                        .setBaseId(null != prev ? prev.getBaseId() : UUID.randomUUID().toString())
                        .setLabel(hint.getLabel())
                        .setSourceBase(null != prev ? prev.getSourceBase() : null)
                        .setSourceCurrent(hint.getDisk())
                        .setCapacity(hint.getCapacity())
                        .setTargetBase(null != prev ? prev.getTargetBase() : null)
                        .setControllerType(null != prev ? prev.getControllerType() : null);

                if (null != hint.getDisk() && !hint.getDisk().isEmpty()) {
                    if (disk.getSourceCurrent().equals(disk.getSourceBase())) {
                        disk.setBaseAction(DiskState.DiffBaseAction.USE).setProcessed(true);
                    } else {
                        disk.setTargetCurrent(UUID.randomUUID().toString()).setBaseAction(DiskState.DiffBaseAction.USE);
                    }
                }
                state.setCurrentDisk(disk.getUuid(), disk);
            }
        }

        // Any previous disk or folder absent from this run is added as a skipped placeholder that
        // keeps its base id and is marked DISCARD.
        for (DiskState disk : state.getDisksState().values()) {
            if (false == state.getCurrentDisksState().containsKey(disk.getUuid())) {
                if (ticket.isFolderBased()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                            "Folder \"{0}\" is removed from backup", disk.getSourceBase());
                } else {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                            "Disk \"{0}\" is removed from backup", disk.getSourceBase());
                }

                state.setCurrentDisk(disk.getUuid(), state.newDisk().setUuid(disk.getUuid())
                        .setShouldSkip(true).setBaseId(disk.getBaseId()).setBaseAction(DiskState.DiffBaseAction.DISCARD)
                );
            }
        }

        // NICs are added from the handler without any comparison to earlier state.
        for (BackupSessionHandler.NicHint nic : handler.getNicsMap().values()) {
            backupState.addNicState(new NicState(nic.getLabel())
                    .setMac(nic.getMac())
                    .setPrivateIp(nic.getPrivateIp())
                    .setPublicIp(nic.getPublicIp()));
        }

        // Related files and the source metadata are handled after the disks, with the same handler
        // data.
        prepareRelatedFiles(handler.getFiles(), ticket, state);
        prepareSourceMetadata(backupState, ticket, handler);

        backupState.setBackupType(handler.getType());
        // A tape target gets a savepoint id extended with a fresh random uuid; other targets reuse
        // the source savepoint id as is.
        if (ticket.isTargetTapeRepository()) {
            state.setRecoveryPoint(
                    StringUtils.buildExtendedSavepoint(
                            copy.getSourceSavepointIdentifier(),
                            UUID.randomUUID().toString()
                    )
            );
        } else {
            state.setRecoveryPoint(copy.getSourceSavepointIdentifier());
        }
    }

    @SuppressWarnings("squid:S1871")
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Wraps doExecute so that a failure can have a notification event attached before it
        // propagates.
        try {
            doExecute(ticket, state);
        } catch (StoppedActionException ex) {
            // A stop is rethrown before the generic handler, so it never gets an event.
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                // Connection-type failures get their event id set through TapeUtils, which
                // receives two candidate ids.
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    TapeUtils.setExceptionID(ticket, ex, NotificationService.ID.error12, NotificationService.ID.error184);
                    break;

                // Repository failures carry the source role hint, so the event names the source
                // side.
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

                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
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

                // Object-corrupted and missing-point or disk-corrupted events carry no role hint,
                // unlike their neighbours.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                    break;

                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;

                // Tape failures add the source tape hint. Most of them share one event id and
                // differ only in the localized reason key passed with it.
                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            RoleHint.source(),
                            TapeUtils.buildSourceTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;

                // Bad format and bad repository id use their own event id and add no reason
                // string.
                case TAPE_BAD_FORMAT:
                case TAPE_BAD_REPO_ID:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error224, ex,
                            RoleHint.source(),
                            TapeUtils.buildSourceTapeHint(ticket)));
                    break;

                case TAPE_DEVICE_IO_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error252, ex,
                            RoleHint.source(),
                            TapeUtils.buildSourceTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                    break;

                case TAPE_DRIVE_EMPTY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            RoleHint.source(),
                            TapeUtils.buildSourceTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.drive.empty")));
                    break;

                case DEVICE_REQUIRES_CLEANING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            RoleHint.source(),
                            TapeUtils.buildSourceTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                    break;

                case TAPE_CARTRIDGE_PROTECTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            RoleHint.source(),
                            TapeUtils.buildSourceTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                    break;

                case TAPE_DEVICE_NOT_OPENED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            RoleHint.source(),
                            TapeUtils.buildSourceTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
                    break;

                case TAPE_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            RoleHint.source(),
                            TapeUtils.buildSourceTapeHint(ticket),
                            LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;

                // Reasons not listed are rethrown with no event attached.
                default:
                    break;
            }

            // Every ActionException is rethrown after mapping; execute never swallows a failure.
            throw ex;
        }
    }

    /**
     * On success, the local files are deleted first. Only then is the token map replaced by the
     * tokens whose current hash is now promoted.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles(ticket, (BackupState) state);
        updateRelatedFiles(ticket, (BackupState) state);
    }

    /**
     * On failure, the same local files are deleted and the tokens are rolled back with popFile, so
     * tokens without a committed hash are discarded.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles(ticket, (BackupState) state);
        revertRelatedFiles(ticket, (BackupState) state);
    }

}
