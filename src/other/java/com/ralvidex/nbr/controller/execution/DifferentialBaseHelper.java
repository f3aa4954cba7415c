/*
 * Keeps differential base files in step between local storage and a remote transporter for
 * disk-level change tracking. SyncUp and SyncUpFolder choose which bases the current disks may
 * reuse and pass them to SyncDisks, which asks the remote side which ones it already holds and
 * uploads only the rest. SyncDown fetches bases back after a run, and SyncFinalize then commits or
 * discards the temporary copies that SyncDownNoCommit left. The Cleanup overloads delete base
 * files locally and remotely. The handleBaseAction methods decide each disk's base action before
 * any of this runs.
 */
package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.FileTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Stateless static helper. The sync methods rely on the base action already stored on each
 * DiskState by the handleBaseAction methods.
 */
public class DifferentialBaseHelper {

    /**
     * Shared write and idle timeout for every RemoteConnection opened here.
     */
    private static final int FILE_TRANSFER_REQUEST_TIMEOUT = 300;

    // region Syncing
    public static void SyncUpFolder(JobTicket ticket, ExecutionState<?> state, Transporter transporter, List<PrimaryProtocol.Request.FoldersPair> folders) throws ActionException {
        // Each of the following gates ends the method without contacting the transporter: tracking
        // off, a first run whose mapping is not complete, a full backup with active backup, a
        // forced full active backup, or no known disk states.
        if (JobConstants.DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state)) {
            return;
        }

        if (state.isFirstRun() && !state.isMappingCompleted()) {
            return;
        }

        if (ticket.isFullWithActiveBackup()) {
            return;
        }

        if (ticket.forceFullActiveBackup(state)) {
            return;
        }

        if (state.getCurrentDisksState().isEmpty()) {
            return;
        }

        ArrayList<String> filteredFolders = new ArrayList<>();
        for (PrimaryProtocol.Request.FoldersPair folder : folders) {
            // Looks up the first disk state with the folder's tag. When none matches, the action
            // is NONE and the folder is left out.
            DiskState.DiffBaseAction diffBaseAction = state.getCurrentDisksState().values()
                    .stream()
                    .filter(disk -> disk.getTag() == folder.getTag())
                    .map(DiskState::getBaseAction)
                    .findFirst()
                    .orElse(DiskState.DiffBaseAction.NONE);

            if (DiskState.DiffBaseAction.USE == diffBaseAction) {
                filteredFolders.add(getBaseFile(ticket, folder.getId()));
            }
        }

        if (filteredFolders.isEmpty()) {
            return;
        }

        SyncDisks(ticket, state, transporter, filteredFolders);
    }

    /**
     * Uploads the differential bases of the requested disks, but only for disks whose state,
     * matched by tag, carries the USE action.
     */
    public static void SyncUp(JobTicket ticket, ExecutionState<?> state, Transporter transporter, List<PrimaryProtocol.Request.DisksPair> disks) throws ActionException {
        if (JobConstants.DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state)) {
            return;
        }

        if (state.isFirstRun() && !state.isMappingCompleted()) {
            return;
        }

        if (ticket.isFullWithActiveBackup()) {
            return;
        }

        if (ticket.forceFullActiveBackup(state)) {
            return;
        }

        if (state.getCurrentDisksState().isEmpty()) {
            return;
        }

        ArrayList<String> filteredDisks = new ArrayList<>();
        for (PrimaryProtocol.Request.DisksPair disk : disks) {
            // The first disk state with a matching tag decides the action, and an unmatched tag
            // counts as NONE. For example, a disk with tag 3 whose state says REBUILD is not
            // uploaded.
            DiskState.DiffBaseAction diffBaseAction = state.getCurrentDisksState().values()
                    .stream()
                    .filter(_disk -> _disk.getTag() == disk.getTag())
                    .map(DiskState::getBaseAction)
                    .findFirst()
                    .orElse(DiskState.DiffBaseAction.NONE);

            if (DiskState.DiffBaseAction.USE == diffBaseAction) {
                // Disk ids go to SyncDisks as is and are used there as local file paths.
                filteredDisks.add(disk.getId());
            }
        }

        if (filteredDisks.isEmpty()) {
            return;
        }

        SyncDisks(ticket, state, transporter, filteredDisks);
    }

    /**
     * Two-phase upload. A CHECK_BASES request carries the stored hint of every readable base, and
     * the reply lists the ids the remote already has. Then each remaining base is sent with its
     * own WRITE_BASE request. Read failures on single bases are logged and skipped. A stop request
     * is the only failure that escapes.
     */
    public static void SyncDisks(JobTicket ticket, ExecutionState<?> state, Transporter transporter, ArrayList<String> disks) throws ActionException {
        // Resolves the given paths to existing files. A result shorter than the input means some
        // bases were not found locally.
        File[] diffs = FileUtils.enumerate(disks);
        if (null == diffs || 0 == diffs.length) {
            ticket.getEvent().create(NotificationService.ID.diff1).post();
            return;
        }

        if (diffs.length != disks.size()) { // message that some bases missed
            ticket.getEvent().create(NotificationService.ID.diff1).post();
        }

        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        // Request ids are the ticket uuid plus a per-state call index, for example "uuid-7". Every
        // request below draws a fresh index.
        request.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());
        request.setCommand(PrimaryProtocolExtender.Command.CHECK_BASES.getCode());
        //data files:
        ReadableByteChannel channel = null;
        // One 16000-byte buffer serves for reading hint files and as the chunk size for both
        // upload handlers.
        ByteBuffer buffer = ByteBuffer.allocate(16000);
        PrimaryProtocol.FileHint.Builder file = PrimaryProtocol.FileHint.newBuilder();
        for (int i = 0; i < diffs.length; ++i) {
            try {
                // Each base file holds a serialized FileHint. It is parsed from a single read into
                // the buffer, then its id is replaced with the file name so the remote reply can
                // be matched against diffs[i].getName().
                channel = FileUtils.readChannel(diffs[i].getPath(), true);
                channel.read(buffer);
                buffer.flip();
                file.mergeFrom(CodedInputStream.newInstance(buffer));
                file.setId(diffs[i].getName());
                request.addFiles(file);
                // Clearing the builder and buffer after each file stops fields or bytes from one
                // base leaking into the next.
                file.clear();
                buffer.clear();
            } catch (ActionException | IOException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping differential base: " + diffs[i].getName(), ex);
            } finally {
                if (null != channel) {
                    try {
                        channel.close();
                    } catch (IOException ex) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ex);
                    }
                    channel = null;
                }
            }
        }

        // If no hint could be parsed there is nothing to check, so no connection is made.
        if (0 == request.getFilesCount()) {
            return;
        }

        final ArrayList<String> uptodate = new ArrayList<>();
        // Collects the ids the remote reports in its completion status. These bases are treated as
        // already up to date and skipped in the upload loop.
        ExtendedIoHandler handler = new ExtendedIoHandler(request.getId()) {

            @Override
            public void completed(PrimaryProtocol.Status status) throws ActionException {
                super.completed(status);
                for (int i = 0; i < status.getFilesCount(); ++i) {
                    uptodate.add(status.getFiles(i).getId());
                }
            }

        };
        try {
            // For physical backup jobs, any proxy info is copied onto the transporter before
            // connecting. A null value leaves the transporter info as it is.
            if (ticket.getJob() instanceof PhysicalBackupJob) {
                TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo)ticket.getJob()).getTransporterHostProxyInfo();
                if (Objects.nonNull(transporterHostProxyInfo)) {
                    transporter.getInfo().setTransporterHostProxyInfo(transporterHostProxyInfo);
                }
            }

            new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(3)
                    .setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                    .setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                    .send(transporter, request, ticket.getStopToken());
        } catch (final StoppedActionException ex) {
            // A stop is rethrown so the job ends. Any other failure of the check is logged, and
            // the method returns without uploading anything.
            throw ex;
        } catch (final ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to check differential bases", ex);
            return;
        }
        // Second pass over the same file array. Only bases missing from the reply are uploaded.
        for (int i = 0; i < diffs.length; ++i) {
            if (uptodate.contains(diffs[i].getName())) {
                continue;
            }
            //send only new and modified
            request.clear();
            request.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());
            request.setCommand(PrimaryProtocolExtender.Command.WRITE_BASE.getCode());
            try {
                // The hint file is read again and closed at once. The channel is set to null so
                // the finally block does not close it twice.
                channel = FileUtils.readChannel(diffs[i].getPath(), true);
                channel.read(buffer);
                try {
                    channel.close();
                } catch (IOException ex) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ex);
                } finally {
                    channel = null;
                }
                buffer.flip();
                // The hint goes into the WRITE_BASE request itself. The binary body follows as
                // block chunks from the handler below.
                file.mergeFrom(CodedInputStream.newInstance(buffer));
                file.setId(diffs[i].getName());
                request.addFiles(file);
                try {
                    buffer.clear();
                    // The body comes from the companion binary file whose name is derived from the
                    // hint path.
                    channel = FileUtils.readChannel(StringUtils.generateBaseBinaryName(diffs[i].getPath()), true);
                    final ReadableByteChannel content = channel;
                    // A one-element array lets the anonymous handler pass a read failure out,
                    // since nextRequestChunk cannot throw IOException.
                    final IOException[] readError = new IOException[1];
                    ExtendedIoHandler handler2 = new ExtendedIoHandler(request.getId()) {

                        @Override
                        public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request) {
                            int bytes = 0;
                            try {
                                // A read error ends the stream and is reported after it.
                                bytes = content.read(buffer);
                            } catch (IOException ex) {
                                readError[0] = ex;
                                return false;
                            }
                            if (bytes <= 0) {
                                return false;
                            }
                            request.clearFiles();
                            request.setBlock(ByteString.copyFrom(buffer.array(), 0, bytes));
                            buffer.clear();
                            return true;
                        }

                    };
                    // Streams from an open channel with a single connect attempt.
                    new RemoteConnection(ticket.getUuid(), handler2)
                            .setConnectRetries(1)
                            .setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                            .setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                            .send(transporter, request, ticket.getStopToken());
                    if (null != readError[0]) {
                        // The IOException is not caught by the ActionException handler next to it.
                        // The outer catch logs it, and the base is skipped.
                        throw readError[0];
                    }
                } catch (ActionException ex) {
                    FileInputStream stream = null;
                    try {
                        stream = new FileInputStream(diffs[i]);
                        // The base file holds one plain hint, as FileTransferSessionHandler stores it.
                        file.clear();
                        file.mergeFrom(stream);
                        if (false == file.hasContent()) {
                            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to send differential base: " + diffs[i].getName());
                            // A hint without content cannot be uploaded. The continue still runs
                            // the outer finally, so the builder is cleared and any channel is
                            // closed.
                            continue; //empty or invalid base
                        }
                    } finally {
                        try {
                            if (null != stream) {
                                stream.close();
                            }
                        } catch (IOException ios) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ios);
                        } finally {
                            stream = null;
                        }
                    }
                    final byte[] raw = file.getContent().toByteArray();
                    // Slices the in-memory content into pieces the size of the buffer. For
                    // example, 20000 bytes go out as 16000 and then 4000, after which offset
                    // equals the length and the stream ends.
                    ExtendedIoHandler proc = new ExtendedIoHandler(request.getId()) {

                        private int offset = 0;

                        @Override
                        public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request) {
                            if (offset >= raw.length) {
                                return false;
                            }
                            int size = buffer.capacity();
                            if (offset + size > raw.length) {
                                size = raw.length - offset;
                            }
                            request.clearFiles();
                            request.setBlock(ByteString.copyFrom(raw, offset, size));
                            //increase offset
                            offset += size;
                            return true;
                        }

                    };
                    new RemoteConnection(ticket.getUuid(), proc)
                            .setConnectRetries(3)
                            .setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                            .setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                            .send(transporter, request, ticket.getStopToken());
                }
            } catch (final StoppedActionException ex) {
                // As in the check phase, a stop ends the whole sync, while other failures only
                // skip this base.
                throw ex;
            } catch (ActionException | IOException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to send differential base: " + diffs[i].getName(), ex);
            } finally {
                if (null != channel) {
                    try {
                        channel.close();
                    } catch (IOException ex) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ex);
                    }
                    channel = null;
                }
                // Resets the hint builder so the next base starts from an empty message.
                file.clear();
            }
        }
    }

    /**
     * Downloads bases and commits each one when its transfer succeeds.
     */
    public static void SyncDown(JobTicket ticket, ExecutionState<?> state, Transporter transporter, boolean onlyRebuilt) throws ActionException {
        SyncDown(ticket, state, transporter, onlyRebuilt, true);
    }

    /**
     * Downloads the bases of changed disks marked USE without committing them. SyncFinalize later
     * commits or discards exactly this set.
     */
    public static void SyncDownNoCommit(JobTicket ticket, ExecutionState<?> state, Transporter transporter) throws ActionException {
        SyncDown(ticket, state, transporter, false, false);
    }

    /**
     * With onlyRebuilt set, it fetches every non-skipped disk marked REBUILD. Otherwise it fetches
     * disks that have changes and are marked USE. Each base is downloaded through its own
     * READ_BASE request, which carries no stop token.
     */
    private static void SyncDown(JobTicket ticket, ExecutionState<?> state, Transporter transporter, boolean onlyRebuilt, boolean commitOnSuccess) throws ActionException {
        if (JobConstants.DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state)) {
            return;
        }

        if (state.getCurrentDisksState().isEmpty()) {
            return;
        }

        ArrayList<String> diskNames = new ArrayList<>();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (disk.shouldSkip()) {
                continue;
            }

            if (onlyRebuilt) {
                if (DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                    diskNames.add(getBaseFile(ticket, disk.getBaseId()));
                }
            } else {
                if (disk.hasChanges()
                        && DiskState.DiffBaseAction.USE == disk.getBaseAction()) {
                    diskNames.add(getBaseFile(ticket, disk.getBaseId()));
                }
            }
        }

        if (diskNames.isEmpty()) {
            return;
        }

        // Without plugin local storage there is nowhere to store downloads, so no request is sent.
        if (null == PluginInfoService.getService().getPluginLocalStorage()) {
            return; // no local storage
        }
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        for (int i = 0; i < diskNames.size(); ++i) {
            // clear() resets the reused builder so files from the previous base are not resent.
            request.clear()
                    .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                    .setCommand(PrimaryProtocolExtender.Command.READ_BASE.getCode());
            try {
                request.addFiles(PrimaryProtocol.FileHint.newBuilder()
                        .setId(diskNames.get(i)));
                // FileTransferSessionHandler receives the target base name and the commit flag. A
                // failure is logged, and the loop goes on with the next base.
                new RemoteConnection(ticket.getUuid(), new FileTransferSessionHandler(request.getId(), diskNames.get(i), commitOnSuccess))
                        .setConnectRetries(3)
                        .setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                        .setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                        .send(transporter, request, null);
            } catch (ActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to download differential base : " + diskNames.get(i), ex);
            }
        }
    }

    /**
     * Uses the same filter as the non-rebuilt SyncDown: non-skipped disks with changes and the USE
     * action. Their temporary bases are committed on success and discarded otherwise.
     */
    public static void SyncFinalize(JobTicket ticket, ExecutionState<?> state, boolean withSuccess) throws ActionException {
        if (JobConstants.DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state)) {
            return;
        }

        if (state.getCurrentDisksState().isEmpty()) {
            return;
        }

        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (disk.shouldSkip()) {
                continue;
            }

            if (!disk.hasChanges() || DiskState.DiffBaseAction.USE != disk.getBaseAction()) {
                continue; //has been skipped
            }
            String name = getBaseFile(ticket, disk.getBaseId());
            if (withSuccess) {
                FileTransferSessionHandler.commitTempBase(name);
            } else {
                FileTransferSessionHandler.discardTempBase(name);
            }
        }
    }

    /**
     * Deletes one base's hint file and its binary companion locally. When a transporter is given,
     * it also asks the remote to delete the base, logging any failure.
     */
    public static void Cleanup(String baseId, JobTicket ticket, ExecutionState<?> state, Transporter transporter) {
        String fileName = getBaseFile(ticket, baseId);
        FileUtils.delete(fileName);
        FileUtils.delete(StringUtils.generateBaseBinaryName(fileName));

        if (null != transporter) {
            PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                    .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                    .setCommand(PrimaryProtocolExtender.Command.DELETE_BASES.getCode())
                    .addFiles(PrimaryProtocol.FileHint.newBuilder()
                            .setId(fileName));
            try {
                // A random uuid is used as the connection id when no ticket is present.
                new RemoteConnection(null != ticket ? ticket.getUuid() : UUID.randomUUID().toString(), new ExtendedIoHandler(request.getId()))
                        .setConnectRetries(3)
                        .setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                        .setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                        .send(transporter, request, null);
            } catch (ActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to delete differential base", ex);
            }
        }
    }

    /**
     * Same as the single-id Cleanup, but all bases go into one DELETE_BASES request. An empty list
     * still sends a request with no files.
     */
    public static void Cleanup(List<String> baseIDs, JobTicket ticket, ExecutionState<?> state, Transporter transporter) {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.DELETE_BASES.getCode());
        for (String id : baseIDs) {
            String fileName = getBaseFile(ticket, id);
            FileUtils.delete(fileName);
            FileUtils.delete(StringUtils.generateBaseBinaryName(fileName));
            request.addFiles(PrimaryProtocol.FileHint.newBuilder()
                    .setId(fileName));
        }

        if (null != transporter) {
            try {
                new RemoteConnection(null != ticket ? ticket.getUuid() : UUID.randomUUID().toString(), new ExtendedIoHandler(request.getId()))
                        .setConnectRetries(3)
                        .setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                        .setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
                        .send(transporter, request, null);
            } catch (ActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to delete differential base", ex);
            }
        }
    }

    /**
     * Local-only deletion. The ids are used directly as file paths, and no remote request is made.
     */
    public static void Cleanup(List<String> baseIDs) {
        for (String id : baseIDs) {
            FileUtils.delete(id);
            FileUtils.delete(StringUtils.generateBaseBinaryName(id));
        }
    }
    // endregion

    public static void handleBaseActionForMappingRunDiskForBackup(JobTicket ticket, ExecutionState<?> state, DiskState disk, JobConstants.DIFF_TRACKING_MODE mode) {
        // A disk with a target base under a full or forced full backup has that target cleared. It
        // gets USE unless tracking is NONE or HYPERVISOR, in which case its action is left as it
        // was. Without a full backup it gets REBUILD whenever tracking is on. For example, with
        // DOUBLE_CHECK and no full backup the result is REBUILD.
        if (null != disk.getTargetBase() && !disk.getTargetBase().isEmpty()) {
            if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
                disk.setTargetBase(null);
                if (JobConstants.DIFF_TRACKING_MODE.NONE != mode && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != mode) {
                    disk.setBaseAction(DiskState.DiffBaseAction.USE);
                }
            } else if (JobConstants.DIFF_TRACKING_MODE.NONE != mode) {
                disk.setBaseAction(DiskState.DiffBaseAction.REBUILD);
            }
        } else {
            // With no target base, the disk gets USE for any mode other than NONE and HYPERVISOR.
            // Otherwise the action is left as it was.
            if (JobConstants.DIFF_TRACKING_MODE.NONE != mode && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != mode) {
                disk.setBaseAction(DiskState.DiffBaseAction.USE);
            }
        }
    }

    public static void handleBaseActionForPreviousRunDiskForBackup(JobTicket ticket, ExecutionState<?> state, DiskState disk, JobConstants.DIFF_TRACKING_MODE mode, DiskState oldDisk) {
        // The disk starts from the previous run's action. Every branch below only changes that
        // inherited value.
        disk.setBaseAction(oldDisk.getBaseAction());
        if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
            disk.setTargetBase(null);

            // Under a full backup the target base is cleared. DOUBLE_CHECK or PROPRIETARY with no
            // action becomes USE. NONE or HYPERVISOR with USE keeps the old base id and becomes
            // DISCARD. In this branch the old base id is copied only in that DISCARD case.
            if ((JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == mode || JobConstants.DIFF_TRACKING_MODE.PROPRIETARY == mode)
                    && DiskState.DiffBaseAction.NONE == disk.getBaseAction()) {
                disk.setBaseAction(DiskState.DiffBaseAction.USE);
            } else if ((JobConstants.DIFF_TRACKING_MODE.NONE == mode || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == mode)
                    && DiskState.DiffBaseAction.USE == disk.getBaseAction()) {
                disk.setBaseId(oldDisk.getBaseId())
                        .setBaseAction(DiskState.DiffBaseAction.DISCARD);
            }
        } else {
            // Without a full backup the old base id is always carried over.
            disk.setBaseId(oldDisk.getBaseId());

            // DOUBLE_CHECK or PROPRIETARY becomes REBUILD when there was no action or the base
            // file cannot be used. For example, an inherited USE with canUseBaseFile false turns
            // into REBUILD. NONE or HYPERVISOR with USE turns into DISCARD. Every other
            // combination keeps the inherited action.
            if ((JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == mode || JobConstants.DIFF_TRACKING_MODE.PROPRIETARY == mode)
                    && (DiskState.DiffBaseAction.NONE == disk.getBaseAction() || !state.canUseBaseFile())) {
                disk.setBaseAction(DiskState.DiffBaseAction.REBUILD);
            } else if ((JobConstants.DIFF_TRACKING_MODE.NONE == mode || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == mode)
                    && DiskState.DiffBaseAction.USE == disk.getBaseAction()) {
                disk.setBaseAction(DiskState.DiffBaseAction.DISCARD);
            }
        }
    }

    /**
     * Replication follows the non-full backup rules: it copies the old base id and action, then
     * applies the same REBUILD and DISCARD conditions with no full-backup branch.
     */
    public static void handleBaseActionForPreviousRunDiskForReplication(JobTicket ticket, ExecutionState<?> state, DiskState disk, JobConstants.DIFF_TRACKING_MODE mode, DiskState oldDisk) {
        disk.setBaseId(oldDisk.getBaseId());
        disk.setBaseAction(oldDisk.getBaseAction());
        if ((JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == mode || JobConstants.DIFF_TRACKING_MODE.PROPRIETARY == mode)
                && (DiskState.DiffBaseAction.NONE == disk.getBaseAction() || !state.canUseBaseFile())) {
            disk.setBaseAction(DiskState.DiffBaseAction.REBUILD);
        } else if ((JobConstants.DIFF_TRACKING_MODE.NONE == mode || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == mode)
                && DiskState.DiffBaseAction.USE == disk.getBaseAction()) {
            disk.setBaseAction(DiskState.DiffBaseAction.DISCARD);
        }
    }

    /**
     * Maps a base id to its local base file name. As written, the name is the id itself.
     */
    private static String getBaseFile(JobTicket ticket, String baseId) {
        String name = baseId;
        return name;
    }
}
