/*
 * Commits a finished backup's recovery point to the target transporter and uploads the backup's
 * configuration and related files beside it. execute orders the work by target kind: a tape target
 * commits first and uploads after, while any other target first registers an UNCOMMITTED_SAVEPOINT
 * marker with the ticket's watchdog, uploads, and commits last. On success it records the config
 * hash, previous recovery point and block size on the state, reports the state to the custom
 * listener, and only then removes the marker. On an ActionException it attaches a notification
 * event chosen by the failure reason and applies a commit-failure policy that sets flags on the
 * exception before rethrowing. The finally block reports a leftover marker as unknown or obsolete,
 * depending on whether the commit may have reached the transporter.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.UncommittedSavepointVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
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
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;

/**
 * Declares no instance fields; all per-run data comes from the JobTicket and ExecutionState passed
 * in, and the backup hint on BackupState is rewritten in place while the commit request is built.
 */
public class CommitBackupAction extends ActionBase {

    /**
     * Chunk size for file uploads; each streamed block carries at most this many bytes, so a
     * 10,000-byte file goes out as blocks of 4096, 4096 and 1808.
     */
    static final int BUFFER_SIZE = 4096;
    /**
     * 10 * 60 = 600 seconds; both upload timeouts apply only to uploadFile, while the commit
     * connection sets its own idle timeout of 300.
     */
    private static final int UPLOAD_OBJECT_WRITE_TIMEOUT_IN_SECOND = 10 * 60;
    private static final int UPLOAD_OBJECT_IDLE_TIMEOUT_IN_SECOND   = 10 * 60;

    /**
     * Builds the commit payload from a BackupState: the recovery point with its hint,
     * full/previous markers, disk or folder hints, NICs and other files. It throws INTERNAL_ERROR
     * unless the state is a BackupState with a backup hint. It also changes shared data as it
     * goes: it may replace the backup hint stored on the state and it refills the ticket's
     * encryption disk token list.
     */
    private PrimaryProtocol.Request.BackupInfo.Builder commitBackupRequest(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        final BackupState backupState;
        // Any other ExecutionState type cannot provide the backup id, hint, NICs or file tokens
        // read below.
        if (state instanceof BackupState) {
            backupState = (BackupState)state;
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Invalid state");
        }
        // The hint is both copied into the point and parsed as JSON metadata below, so a missing
        // hint would fail later with a less clear error.
        if (null == backupState.getBackupHint()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Backup not ready");
        }
        // The timestamp prefers the snapshot creation time and falls back to the job start date
        // when no snapshot time was recorded.
        final BackupProtocol.RecoveryPoint.Builder point = BackupProtocol.RecoveryPoint.newBuilder()
            .setId(state.getRecoveryPoint())
            .setTimestamp((null != state.getCreatedSnapshotTime()) ? state.getCreatedSnapshotTime().toString()
                        : ticket.getJob().getJobStartDate().toString())
            .setType(backupState.getBackupType())
            .setHint(backupState.getBackupHint());
        if (null != state.getCreatedSnapshotTime()) {
            // Offset of the snapshot from the job start, in milliseconds; for example, a snapshot
            // taken 90,000 ms after the start passes 90000 to updateExpiredDate.
            final long extendedExpiredDate = state.getCreatedSnapshotTime().getMillis() - ticket.getJob().getJobStartDate().getMillis();
            final String jsonStr = backupState.getBackupHint().getMetadata().toString(StandardCharsets.UTF_8);
            final byte[] updatedMetadata = ticket.getJobSavepointMetadataListener().updateExpiredDate(jsonStr, extendedExpiredDate);
            // The rewritten hint is stored back on the state so later metadata rewrites in this
            // class start from it; the point is set again because it still holds the earlier hint.
            backupState.setBackupHint(backupState.getBackupHint().toBuilder().setMetadata(ByteString.copyFrom(updatedMetadata)).build());
            point.setHint(backupState.getBackupHint());
        }

        // Mark the recovery point as a full backup
        if (   (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository())
            && (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)
                || ticket.isFullWithBackupMerge() || (state.isFirstRun() && (null == ticket.getTargetBackup())))
           ) {
           // Only stream and tape targets are marked; other targets never get FULL here whatever
           // the job's full-backup settings.
           point.setState(BackupProtocol.RecoveryPoint.Quality.FULL);
        }
        // Tape targets take the previous id from the ticket. A federated repository member uses
        // the state's previous recovery point, or the rollback point when there is none. All other
        // targets leave the previous id unset.
        if (ticket.isTargetTapeRepository() && (null != ticket.getTargetPreviousSavepoint())) {
            point.setPreviousId(ticket.getTargetPreviousSavepoint());
        } else if (   ticket.isTargetRepository()
                   && ticket.getTargetRepository().isFederatedRepositoryMember()
                   && ((null != state.getPreviousRecoveryPoint()) || (null != state.getRollbackPoint()))) {

            point.setPreviousId((null != state.getPreviousRecoveryPoint()) ? state.getPreviousRecoveryPoint()
                                                                           : state.getRollbackPoint());
        }

        // Rebuild the disk tokens for this backup session
        if (ticket.useBackupEncryption()) {
            // Clearing first makes the token list match exactly the disks added in this call, so
            // building the request more than once for the same ticket does not pile up stale
            // tokens.
            ticket.getBackupEncryptionInfo().getDisks().clear();
        }

        // Folder-based and disk-based backups use different hint messages; the two loops differ
        // mainly in the id used and in where tags start.
        if (ticket.isFolderBased()) {
            // Folder tags start at 1, disk tags at 0; skipped entries use no tag, so three kept
            // folders get tags 1, 2 and 3.
            int tag = 1;
            for (DiskState disk: state.getCurrentDisksState().values()) {
                if (disk.shouldSkip()) {
                    continue; // skip
                }
                // Folders are identified by the disk's base id, and they carry full capacity and
                // count in addition to the current ones.
                final BackupProtocol.FolderHint.Builder hint = BackupProtocol.FolderHint.newBuilder()
                    .setId(disk.getBaseId())
                    .setLabel(disk.getLabel())
                    .setCapacity(disk.getCapacity())
                    .setCount(disk.getCount())
                    .setFullCapacity(disk.getFullCapacity())
                    .setFullCount(disk.getFullCount());
                if (null != disk.getTargetCurrent()) {
                    hint.setFolder(disk.getTargetCurrent());
                }
                // A disk's own sector size wins; otherwise the state-wide size is used, and if
                // both are null the field stays unset.
                Integer sectorSize = disk.getSectorSize();
                if (null == sectorSize) {
                    sectorSize = state.getCurrentSectorSize();
                }
                if (null != sectorSize) {
                    hint.setSectorSize(sectorSize);
                }
                if (null != state.getCurrentBlockSize()) {
                    // Block sectors depend on the resolved sector size, which can still be null at
                    // this point.
                    hint.setBlockSectors(state.getCurrentMaxBlockSectors(sectorSize));
                }

                // Write updated disk tag into the protobuf and save it in the savepoint metadata
                if (ticket.useBackupEncryption()) {
                    // The token pairs the tag with the disk uuid even in folder mode, where the
                    // hint id is the base id.
                    final BackupEncryptionInfo.DiskToken diskToken = new BackupEncryptionInfo.DiskToken(tag, disk.getUuid());
                    ticket.getBackupEncryptionInfo().getDisks().add(diskToken);
                    hint.setTag(tag);
                    tag++;
                    hint.setFlags(PrimaryProtocolExtender.encryptedContentFlag());
                }
                point.addFolders(hint);
            }
        } else {
            // Disk-mode tags start at 0, so the first kept disk is tag 0.
            int tag = 0;
            for (DiskState disk: state.getCurrentDisksState().values()) {
                if (disk.shouldSkip()) {
                    continue; // skip
                }
                // Disk hints are keyed by the disk uuid, which is also the uuid recorded in the
                // encryption token.
                final BackupProtocol.DiskHint.Builder hint = BackupProtocol.DiskHint.newBuilder()
                    .setId(disk.getUuid())
                    .setLabel(disk.getLabel())
                    .setCapacity(disk.getCapacity());
                // Without a current target value the hint names no target disk.
                if (null != disk.getTargetCurrent()) {
                    hint.setDisk(disk.getTargetCurrent());
                }
                Integer sectorSize = disk.getSectorSize();
                if (null == sectorSize) {
                    sectorSize = state.getCurrentSectorSize();
                }
                if (null != sectorSize) {
                    hint.setSectorSize(sectorSize);
                }
                if (null != state.getCurrentBlockSize()) {
                    hint.setBlockSectors(state.getCurrentMaxBlockSectors(sectorSize));
                }

                // Write updated disk tag into the protobuf and save it in the savepoint metadata
                if (ticket.useBackupEncryption()) {
                    final BackupEncryptionInfo.DiskToken diskToken = new BackupEncryptionInfo.DiskToken(tag, disk.getUuid());
                    ticket.getBackupEncryptionInfo().getDisks().add(diskToken);
                    hint.setTag(tag);
                    tag++;
                    hint.setFlags(PrimaryProtocolExtender.encryptedContentFlag());
                }
                point.addDisks(hint);
            }
        }
        // Optional NIC fields are set only when present because generated protobuf setters reject
        // null.
        for (NicState nic: backupState.getNicsState()) {
            final BackupProtocol.NicHint.Builder hint = BackupProtocol.NicHint.newBuilder()
                .setLabel(nic.getName());
            if (null != nic.getMac()) {
                hint.setMac(nic.getMac());
            }
            if (null != nic.getPrivateIp()) {
                hint.setPrivateIp(nic.getPrivateIp());
            }
            if (null != nic.getPublicIp()) {
                hint.setPublicIp(nic.getPublicIp());
            }
            point.addNics(hint);
        }
        // Files are added in label-sorted order; storeConfigAndRelatedFiles uploads the same list.
        for (FileToken file: backupState.getSortedbyLabelFileTokens()) {
            final BackupProtocol.FileHint.Builder hint = BackupProtocol.FileHint.newBuilder()
                .setId(file.getFile());
            if (null != file.getKey()) {
                hint.setKey(file.getKey());
            }
            if (null != file.getLabel()) {
                hint.setLabel(file.getLabel());
            }
            point.addOther(hint);
        }

        // Write updated backup encryption info to the savepoint metadata for target tape
        if (ticket.isTargetTapeRepository() && ticket.useBackupEncryption()) {
            // On tape with encryption, the backup id is set on the encryption info before it is
            // written into the hint's metadata JSON, and the rewritten hint replaces the one on
            // the state and on the point.
            ticket.getBackupEncryptionInfo().setBackupId(backupState.getBackupId());
            final String jsonResult = PluginInfoService.getService().updateRecoveryPointBackupEncryptionInfo(
                    backupState.getBackupHint().getMetadata().toString(StandardCharsets.UTF_8), ticket.getBackupEncryptionInfo());
            final BackupProtocol.ConfigHint.Builder hint = backupState.getBackupHint().toBuilder();
            hint.setMetadata(ByteString.copyFrom(jsonResult.getBytes(StandardCharsets.UTF_8)));
            backupState.setBackupHint(hint.build());
            point.setHint(backupState.getBackupHint());
        }

        // The outer message is keyed by the backup id; the recovery point is attached when
        // returning.
        final PrimaryProtocol.Request.BackupInfo.Builder info = PrimaryProtocol.Request.BackupInfo.newBuilder()
            .setId(backupState.getBackupId());
        // Config and statistics are optional; statistics travel as UTF-8 bytes.
        if (null != backupState.getConfig()) {
            point.setConfig(backupState.getConfig());
        }
        if (null != backupState.getStatistics()) {
            point.setStatistics(ByteString.copyFromUtf8(backupState.getStatistics()));
        }

        // Return commit backup info builder
        return info.setPoint(point);
    }

    /**
     * Runs the commit sequence described above. The tape branch never creates a marker, so the
     * finally block has nothing to report for it. A StoppedActionException is rethrown without an
     * event or policy, and any other ActionException always leaves with its event (if its reason
     * is mapped) and policy flags set.
     */
    @Override
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {

        // True only once the watchdog has accounted the marker; the finally block uses it to
        // decide whether marker cleanup is still owed.
        boolean hasUncommittedVolatileObject = false;

        // Whether the commit request has been attempted
        boolean commitAttempted = false;

        // Outcome of attempted commit can be unknown; marker should stay.
        boolean commitOutcomeUnknown = false;

        // Each step can throw ActionException, so the catch blocks must know how far the sequence
        // got through the flags above.
        try {

            // Tape commits before uploading and skips marker accounting altogether.
            if (ticket.isTargetTapeRepository()) {

                // Commit backup
                commitAttempted = true;
                // commitOutcomeUnknown is not set in this branch; the catch blocks still derive it
                // from commitAttempted.
                commitBackup(ticket, state);

                // Store backup config and related files
                storeConfigAndRelatedFiles(ticket, state);

            } else {

                // Report UNCOMMITTED_SAVEPOINT
                hasUncommittedVolatileObject = reportCreateUnCommittedSavepoint(ticket, state);

                // Store backup config and related files
                storeConfigAndRelatedFiles(ticket, state);

                // Commit backup
                commitAttempted = true;
                // Set before the call because an exception out of commitBackup may come after the
                // request reached the transporter; the catch blocks then refine it from the
                // exception's disposition.
                commitOutcomeUnknown = true;
                commitBackup(ticket, state);
            }

            // Record the stored configuration hash
            recordConfigHash((BackupState)state);

            // Keep track of last recovery point
            state.setPreviousRecoveryPoint(StringUtils.extractSavepointId(state.getRecoveryPoint()));

           // Keep track of last block size
            state.setPreviousBlockSize(state.getCurrentBlockSize());

            // The state is reported only after a successful commit so the listener sees the
            // updated previous recovery point and block size.
            if (ticket.getCustomStateListener() != null) {
                ticket.getCustomStateListener().report(state.toBytesNoIntermediate());
            }

            // The removal result does not fail the action: the commit already succeeded, so a
            // failed removal is only logged.
            if (hasUncommittedVolatileObject) {
                // Delete UNCOMMITTED_SAVEPOINT marker only after the savepoint state is reported.
                if (!reportRemoveUnCommittedSavepoint(ticket, state)) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                            "Recovery point {0} is committed but its UNCOMMITTED_SAVEPOINT marker could not be removed; the marker is kept",
                            state.getRecoveryPoint());
                }
                // Reset so the finally block does not also report the marker as obsolete or
                // unknown after a successful commit.
                hasUncommittedVolatileObject = false;
            }

        } catch (final StoppedActionException ex) {
            // StoppedActionException is an ActionException subtype caught first, so a stop skips
            // event mapping and the failure policy and is only rethrown.
            commitOutcomeUnknown = isCommitOutcomeUnknown(commitAttempted, ex);
            throw ex;
        } catch (final ActionException ex) {
            // The event is attached first, then the failure policy may set critical or retransfer
            // flags, and the same exception is rethrown.
            commitOutcomeUnknown = isCommitOutcomeUnknown(commitAttempted, ex);
            // Maps the failure reason to a notification event; reasons not listed leave the
            // exception without an event.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection failures are handed to TapeUtils with two candidate notification
                    // ids instead of building the event here.
                    TapeUtils.setExceptionIDToTarget(
                            ticket,
                            ex,
                            NotificationService.ID.error12,
                            NotificationService.ID.error184);
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    // Repository-level failures carry a target role hint so the event points at
                    // the target side.
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    // Object corruption and repository I/O failures create events without a role
                    // hint.
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;

                case TAPE_IS_FULL:
                    // A full cartridge is the only reason marked critical here, which later makes
                    // the policy return RESEND_COMMIT.
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error228, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.cartridge.full")))
                      .setCritical(true);
                    break;

                case TAPE_CARTRIDGE_PROTECTED:
                    // The tape cases share one notification id and differ only in the localized
                    // reason key.
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error228, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                    break;

                case DEVICE_REQUIRES_CLEANING:
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error228, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                    break;

                case TAPE_DRIVE_EMPTY:
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error228, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.drive.empty")));
                    break;

                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY:
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error228, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;

                case TAPE_DEVICE_IO_ERROR:
                    // The device I/O error uses a different notification id from the other tape
                    // reasons.
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error252, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                    break;

                case TAPE_DEVICE_HARDWARE_ERROR:
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error228, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.device.hardware.error")));
                    break;

                case TAPE_MEDIUM_ERROR:
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error228, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.medium.error")));
                    break;

                case TAPE_DEVICE_INTERFACE_ERROR:
                    ex.setEvent(
                                ticket.getEvent().create(NotificationService.ID.error228, ex,
                                                  RoleHint.target(),
                                                  TapeUtils.buildTargetTapeHint(ticket),
                                                  LocalizedStringHint.of("services.tape.reason.device.interface.error")));
                    break;

                // Unlisted reasons keep whatever event the exception already had.
                default:
                    break;
            }

            // Runs for every ActionException that is not a stop, including those thrown before any
            // commit was attempted.
            applyCommitFailurePolicy(ticket, state, commitAttempted, ex);
            throw ex;
        } finally {
            // Runs after success too, but the flag was cleared there. After a failure it keeps the
            // marker as unknown when the commit may have been applied, and otherwise reports it
            // obsolete.
            if (hasUncommittedVolatileObject) {
                if (commitOutcomeUnknown) {
                    reportUnknownUnCommittedSavepoint(ticket, state);
                } else {
                    reportObsoleteUnCommittedSavepoint(ticket, state);
                }
            }
        }
    }

    /**
     * Result of commitFailurePolicy; RESEND_COMMIT leaves the exception unchanged apart from the
     * keep-objects flag.
     */
    enum CommitFailurePolicy {
        RESEND_COMMIT,
        TRANSFER_AGAIN,
        FAIL_RUN
    }

    /**
     * Returns false when commitBackup never ran. Otherwise only NOT_SENT counts as known, so
     * REJECTED and UNKNOWN both return true. For example, a tape run that fails during the upload
     * after its commit returns true unless the disposition is NOT_SENT.
     */
    static boolean isCommitOutcomeUnknown(final boolean commitAttempted, final ActionException ex) {
        if (!commitAttempted) {
            return false;
        }
        return ActionException.Disposition.NOT_SENT != ex.getDisposition();
    }

    /**
     * Decides how a commit failure is handled.
     *
     * <ul>
     *   <li>{@link CommitFailurePolicy#RESEND_COMMIT} -- no commit was attempted, the target is a tape,
     *       the failure is critical, or the disposition is neither REJECTED nor UNKNOWN.</li>
     *   <li>{@link CommitFailurePolicy#TRANSFER_AGAIN} -- REJECTED without skip-transit; the next
     *       attempt transfers the data again.</li>
     *   <li>{@link CommitFailurePolicy#FAIL_RUN} -- REJECTED with skip-transit, or UNKNOWN.</li>
     * </ul>
     *
     * @param commitAttempted whether commitBackup ran for the failing iteration
     */
    static CommitFailurePolicy commitFailurePolicy(final boolean commitAttempted,
                                                   final boolean tapeTarget,
                                                   final boolean skipTransit,
                                                   final ActionException ex) {
        // These checks come before the disposition switch, so a tape target or a critical
        // exception gets RESEND_COMMIT even when the commit was REJECTED.
        if (!commitAttempted || tapeTarget || ex.isCritical()) {
            return CommitFailurePolicy.RESEND_COMMIT;
        }
        // For example, an attempted non-tape, non-critical REJECTED commit returns TRANSFER_AGAIN
        // without skip-transit and FAIL_RUN with it.
        switch (ex.getDisposition()) {
            case REJECTED:
                return skipTransit ? CommitFailurePolicy.FAIL_RUN
                                   : CommitFailurePolicy.TRANSFER_AGAIN;
            case UNKNOWN:
                return CommitFailurePolicy.FAIL_RUN;
            default:
                return CommitFailurePolicy.RESEND_COMMIT;
        }
    }

    /**
     * Whether the target backup objects must be kept after a commit failure: only for attempted
     * commits on a non-tape skip-transit target with a REJECTED or UNKNOWN disposition.
     */
    static boolean keepsTargetObjects(final boolean commitAttempted,
                                      final boolean tapeTarget,
                                      final boolean skipTransit,
                                      final ActionException ex) {
        // For example, an attempted commit on a non-tape skip-transit target that fails with
        // UNKNOWN returns true; the same failure on a tape target or without skip-transit returns
        // false.
        return commitAttempted && !tapeTarget && skipTransit
                && (ActionException.Disposition.REJECTED == ex.getDisposition()
                        || ActionException.Disposition.UNKNOWN == ex.getDisposition());
    }

    /**
     * Always sets the keep-target-objects flag, true or false, and then turns the chosen policy
     * into exception flags plus a warning.
     */
    private static void applyCommitFailurePolicy(final JobTicket ticket,
                                                 final ExecutionState<?> state,
                                                 final boolean commitAttempted,
                                                 final ActionException ex) {
        final boolean tapeTarget = ticket.isTargetTapeRepository();
        final boolean skipTransit = ticket.isSkipTransitTargetRepository();

        ex.setKeepTargetObjects(keepsTargetObjects(commitAttempted, tapeTarget, skipTransit, ex));

        final CommitFailurePolicy policy = commitFailurePolicy(commitAttempted, tapeTarget, skipTransit, ex);
        // Asks the caller to move the data again on the next attempt instead of only resending the
        // commit.
        if (CommitFailurePolicy.TRANSFER_AGAIN == policy) {
            ex.setDataRetransferRequired(true);
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "The commit of recovery point {0} was rejected by the transporter ({1}, {2});"
                            + " the next attempt transfers the data again",
                    state.getRecoveryPoint(), ex.getReason(), ex.getDisposition());
        } else if (CommitFailurePolicy.FAIL_RUN == policy) {
            // Marking the exception critical ends the run instead of allowing another attempt.
            ex.setCritical(true);
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "The commit of recovery point {0} failed ({1}, {2}) and is not safe to repeat;"
                            + " the run fails",
                    state.getRecoveryPoint(), ex.getReason(), ex.getDisposition());
        }
    }

    /**
     * Sends the commit of the recovery point to the target transporter over a single-dispatch connection.
     */
    void commitBackup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        // Builds the payload first; that call may also rewrite the backup hint stored on the
        // state.
        final PrimaryProtocol.Request.BackupInfo.Builder backupBuilder = commitBackupRequest(ticket, state);
        // Ids are the ticket uuid plus the state's next call index, such as "uuid-7", so the
        // commit and each upload in a run get distinct ids.
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setCommand(PrimaryProtocolExtender.Command.STORE_OBJECT.getCode())
            .setSource(BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage())
                .setBackup(backupBuilder));
        if (ticket.isTargetTapeRepository()) {
            // This is the first flag assignment, so later flags are ORed onto it.
            request.setFlags(BackupProtocolUtils.tapeBackupStartMark());
        }
        // This condition differs from the FULL quality test: a forced full backup sets the flag on
        // any target, and full-with-backup-merge alone does not set it.
        if (   ticket.forceFullActiveBackup(state)
               || ((ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository())
                   && (ticket.isFullWithActiveBackup() || (state.isFirstRun() && (null == ticket.getTargetBackup()))))) {
            request.setFlags(request.getFlags() | BackupProtocolUtils.fullWithActiveBackupFlag());
        }
        // Encryption adds the source-side flag and records the backup id and compression flags on
        // the ticket's encryption info before the metadata is rewritten.
        if (ticket.useBackupEncryption()) {
            int flags = request.getFlags();
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();
            request.setFlags(flags);
            ticket.getBackupEncryptionInfo().setBackupId(((BackupState)state).getBackupId());
            final int compressionFlags = DataActionBase.encryptedPayloadCompressionFlags(ticket, ticket.isBackupCopyJob());
            ticket.getBackupEncryptionInfo().setCompressionFlag(compressionFlags);
            // The point is copied into a new builder, its hint metadata rewritten, and put back
            // into the backup builder.
            final BackupProtocol.RecoveryPoint.Builder point = backupBuilder.getPoint().toBuilder();
            updateBackupEncryptionInfoInSavepointMetadata(ticket, state, point);
            backupBuilder.setPoint(point);
            // setSource with a builder copies it when called, so the earlier source does not see
            // the updated point and must be replaced.
            request.setSource(request.getSource().toBuilder().setBackup(backupBuilder));
        }

        // No stop token is passed, unlike uploadFile, so the commit send is not tied to the
        // ticket's stop token.
        commitConnection(ticket.getUuid(), request.getId())
            .send(ticket.getTargetTransporter(), request, null);
    }

    /**
     * Builds the single-dispatch connection used to send the commit.
     */
    static RemoteConnection commitConnection(final String ticketId, final String requestId) {
        // Three connect retries with a retry interval bounded by 60,000 and 300,000 ms (one to
        // five minutes) and a 300-second idle timeout.
        return new RemoteConnection(ticketId, new ExtendedIoHandler(requestId))
                .setConnectRetries(3)
                .setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L)
                .setIdleTimeout(300)
                .setSingleDispatch(true);
    }

    /**
     * Lets the job's savepoint metadata listener rewrite the hint metadata with encryption info,
     * stores the new hint on the state and sets it on the given point.
     */
    private static void updateBackupEncryptionInfoInSavepointMetadata(final JobTicket ticket,
                                                                      final ExecutionState<?> state,
                                                                      final BackupProtocol.RecoveryPoint.Builder point) {
        final BackupState backupState = (BackupState) state;
        // commitBackup already checks this; the guard keeps the method harmless if called without
        // encryption.
        if (ticket.useBackupEncryption()) {
            final String jsonStr = backupState.getBackupHint().getMetadata().toString(StandardCharsets.UTF_8);
            final byte[] updatedMetadata = ticket.getJobSavepointMetadataListener().updateBackupEncryptionInfo(ticket.getJob(), jsonStr);
            backupState.setBackupHint(backupState.getBackupHint().toBuilder().setMetadata(ByteString.copyFrom(updatedMetadata)).build());
            point.setHint(backupState.getBackupHint());
        }
    }

    /**
     * Uploads the config file, then each related file in label order; files that do not exist are
     * skipped, and the first failed upload stops the rest and propagates.
     */
    void storeConfigAndRelatedFiles(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        final String configFileName = ((BackupState)state).getConfig();
        if (FileUtils.exists(configFileName)) {
            uploadFile(ticket, state, configFileName);
        }
        // Logged even when the config file was missing and not uploaded.
        logInfo(PluginInfoService.Component.GENERAL, "{0} Stored config: {1}", getClass().getSimpleName(),configFileName);

        for (final FileToken file: ((BackupState)state).getSortedbyLabelFileTokens()) {
            if (FileUtils.exists(file.getFile())) {
                uploadFile(ticket, state, file.getFile());
            }
        }
        logInfo(PluginInfoService.Component.GENERAL, "{0} Stored related files: {1}", getClass().getSimpleName(), StringUtils.toStringInline(((BackupState)state).getSortedbyLabelFileTokens()));
    }

    /**
     * Records the hash of the stored configuration file on the state. The hash is null when the
     * file does not exist or cannot be read; nothing is recorded when the state has no configuration.
     */
    public static void recordConfigHash(final BackupState state) {
        // A state without a configuration keeps any hash it already has.
        final String config = state.getConfig();
        if (null == config) {
            return;
        }
        // Stays null when the file is missing or unreadable, and that null overwrites any earlier
        // hash on the state.
        byte[] hash = null;
        if (FileUtils.exists(config)) {
            try {
                hash = HashUtils.hash(FileUtils.read(config));
            } catch (ActionException ex) {
                // A read failure is only logged; recording the hash never fails the action.
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to read the stored configuration " + config, ex);
            }
        }
        state.setConfigHash(hash);
    }

    /**
     * Sends one file as an UPLOAD_OBJECT_FILE request under the backup id and streams its bytes in
     * blocks through the handler below. The connection honours the ticket's stop token and allows
     * one connect retry.
     */
    private void uploadFile(final JobTicket ticket, final ExecutionState<?> state, String fileName) throws ActionException {
        final PrimaryProtocol.Request.BackupInfo.Builder backupBuilder = PrimaryProtocol.Request.BackupInfo.newBuilder()
            .setId(((BackupState)state).getBackupId());
        final String path = FileUtils.localStorageFilePath(fileName);
        // The size comes from the local storage path; java.io.File.length returns 0 for a file
        // that does not exist.
        final long size = new File(path).length();
        // Overwrite lets a repeated upload replace a file already stored on the target.
        int uploadFlags = PrimaryProtocolExtender.overwriteFileFlag();
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setCommand(PrimaryProtocolExtender.Command.UPLOAD_OBJECT_FILE.getCode())
            .setSource(BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage())
                .setBackup(backupBuilder))
            .setFlags(uploadFlags)
            .addFiles(PrimaryProtocol.FileHint.newBuilder()
                .setId(fileName)
                .setSize(size));
        try (final ReadableByteChannel stream = FileUtils.readChannel(fileName, false)) {
            final ExtendedIoHandler streamHandler = new ExtendedIoHandler(request.getId()) {
                private ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

                @Override
                public boolean nextRequestChunk(final PrimaryProtocol.Request.Builder request) throws ActionException {
                    // Chunk requests drop the file hints and carry only the data block.
                    request.clearFiles();
                    final int read;
                    try {
                        // The read fills the buffer from its current position, which is 0 because
                        // the buffer is cleared after each chunk.
                        read = stream.read(buffer);
                    } catch (final IOException ex) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                    }
                    // End of stream (-1) and a zero-byte read both end the upload; clearing the
                    // block keeps the final message from carrying stale data.
                    if (read <= 0) {
                        request.clearBlock();
                        return false;
                    }
                    // copyFrom copies the bytes, so clearing and reusing the buffer does not
                    // change blocks already handed over.
                    request.setBlock(ByteString.copyFrom(buffer.array(), 0, read));
                    buffer.clear();
                    return true;
                }
            };
            new RemoteConnection(ticket.getUuid(), streamHandler)
                .setConnectRetries(1)
                .setWriteTimeout(UPLOAD_OBJECT_WRITE_TIMEOUT_IN_SECOND)
                .setIdleTimeout(UPLOAD_OBJECT_IDLE_TIMEOUT_IN_SECOND)
                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
        } catch (final Throwable ex) {
            if (ex instanceof StoppedActionException) {
                throw (StoppedActionException)ex;
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to upload file \"" + fileName + "\"");
                if (ex instanceof ActionException) {
                    throw (ActionException)ex;
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                }
            }
        }
    }


    /**
     * Returns false, and creates no marker, when there is no watchdog, the state is not a
     * BackupState, or the backup id, type or recovery point is missing. A refused or failed
     * accounting throws, so uploads and the commit never run without their marker.
     */
    private boolean reportCreateUnCommittedSavepoint(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            if (ticket.getWatchdog() == null) {
                return false;
            }
            if (!(state instanceof BackupState)) {
                return false;
            }
            final BackupState backupState = (BackupState) state;
            if (backupState.getBackupId() == null || backupState.getBackupType() == null || state.getRecoveryPoint() == null) {
                return false;
            }

            // Needs the backup type, which the check above guarantees is not null.
            final AbstractPluginBackupObject.SOURCE_TYPE backupObjectSourceType = getSourceBackupType(backupState);
            final PluginBackupRepository targetRepository = ticket.getTargetRepository();
            final String storageUuid = targetRepository.getUuid();
            final Long storageId = targetRepository.getId();

            final boolean accounted = ticket.getWatchdog()
                .reportCreation(new ReportCreationRequest(
                        PluginConstants.TYPE.UNCOMMITTED_BACKUP_OBJECT,
                        backupState.getBackupId(),
                        PluginConstants.TYPE.UNCOMMITTED_SAVEPOINT,
                        state.getRecoveryPoint(), RoleHint.target())
                    .setCustomInfo(new UncommittedSavepointVolatileObjectCustomInfo(backupObjectSourceType.toString(), storageUuid, storageId)));
            if (!accounted) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                        "UNCOMMITTED_SAVEPOINT marker for recovery point " + state.getRecoveryPoint()
                                + " could not be accounted; the savepoint is not committed");
            }
            return true;
        } catch (final ActionException e) {
            throw e;
        } catch (final Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    "UNCOMMITTED_SAVEPOINT marker for recovery point " + state.getRecoveryPoint()
                            + " could not be accounted; the savepoint is not committed", t);
        }
    }

    /**
     * Removes the UNCOMMITTED_SAVEPOINT marker once the commit is complete.
     * @return true if the marker is removed or no removal is needed, otherwise false
     */
    private boolean reportRemoveUnCommittedSavepoint(final JobTicket ticket, final ExecutionState<?> state) {
        // Returns true whenever there is nothing to remove, so execute logs only a real failure;
        // exceptions are logged and turned into false instead of failing the committed run.
        try {
            if (ticket.getWatchdog() == null) {
                return true;  // no accounting is configured
            }
            if (!(state instanceof BackupState)) {
                return true;
            }

            final BackupState backupState = (BackupState) state;
            // Unlike creation, removal does not require a backup type.
            if (backupState.getBackupId() == null || state.getRecoveryPoint() == null) {
                return true;
            }

            return ticket.getWatchdog()
                .reportRemoval(new ReportRemovalRequest(
                        PluginConstants.TYPE.UNCOMMITTED_BACKUP_OBJECT,
                        backupState.getBackupId(),
                        PluginConstants.TYPE.UNCOMMITTED_SAVEPOINT,
                        state.getRecoveryPoint()));
        } catch (final Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
            return false;
        }
    }

    /**
     * Reports the UNCOMMITTED_SAVEPOINT marker as obsolete when the commit is known not to have
     * been applied.
     */
    private void reportObsoleteUnCommittedSavepoint(final JobTicket ticket, final ExecutionState<?> state) {
        // Called only from execute's finally block; errors are logged and swallowed so they cannot
        // replace the exception already in flight.
        try {
            if (ticket.getWatchdog() == null) {
                return;
            }
            if (!(state instanceof BackupState)) {
                return;
            }

            final BackupState backupState = (BackupState) state;
            if (backupState.getBackupId() == null || backupState.getBackupType() == null || state.getRecoveryPoint() == null) {
                return;
            }

            ticket.getWatchdog()
                .reportObsolete(new ReportObsoleteRequest(
                        PluginConstants.TYPE.UNCOMMITTED_BACKUP_OBJECT,
                        backupState.getBackupId(),
                        PluginConstants.TYPE.UNCOMMITTED_SAVEPOINT,
                        state.getRecoveryPoint()));
        } catch (final Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
        }
    }

    /**
     * Records the UNCOMMITTED_SAVEPOINT marker as UNKNOWN when the commit outcome is not known (a
     * failure after the commit may have been applied).
     */
    private void reportUnknownUnCommittedSavepoint(final JobTicket ticket, final ExecutionState<?> state) {
        // Same preconditions as creation; the error is logged before reporting so the unknown
        // outcome is recorded even if the watchdog call throws.
        try {
            if (ticket.getWatchdog() == null) {
                return;
            }
            if (!(state instanceof BackupState)) {
                return;
            }

            final BackupState backupState = (BackupState) state;
            if (backupState.getBackupId() == null || backupState.getBackupType() == null || state.getRecoveryPoint() == null) {
                return;
            }

            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "The commit of recovery point {0} may have been applied but its outcome is unknown;"
                    + " the UNCOMMITTED_SAVEPOINT marker is kept for reconciliation", state.getRecoveryPoint());

            // The unknown report reuses the obsolete request type with the same identifiers as
            // creation.
            ticket.getWatchdog()
                .reportUnknown(new ReportObsoleteRequest(
                        PluginConstants.TYPE.UNCOMMITTED_BACKUP_OBJECT,
                        backupState.getBackupId(),
                        PluginConstants.TYPE.UNCOMMITTED_SAVEPOINT,
                        state.getRecoveryPoint()));
        } catch (final Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
        }
    }

    /**
     * Maps the two vCloud backup types to their own source types; every other type counts as
     * VM_BACKUP. A null type would make the switch throw, which creation avoids by checking it
     * first.
     */
    private AbstractPluginBackupObject.SOURCE_TYPE getSourceBackupType(BackupState backupState) {
        final AbstractPluginBackupObject.SOURCE_TYPE sourceType;
        switch (backupState.getBackupType()) {
            case VCLOUD_VM:
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM;
                break;
            case VCLOUD_VAPP:
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP;
                break;
            default:
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
                break;
        }
        return sourceType;
    }

}
