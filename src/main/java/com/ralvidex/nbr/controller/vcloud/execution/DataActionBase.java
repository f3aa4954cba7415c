/*
 * Builds disk transfer requests and, under hypervisor or double-check change tracking, maintains
 * one local change-base file per disk, named from the disk's base id. transferRequest queries
 * changed disk areas through the vim25 API and writes them to that file: a fixed header, then
 * 16-byte records of sector offset and sector count. It attaches the file name to the disk pair.
 * syncCbt later uploads those files with WRITE_BASE commands, and cleanupCbt deletes them. The
 * per-disk DiskState fields set here, such as tag, processed flag, base action and change id, are
 * read by the later steps.
 */
package com.ralvidex.nbr.controller.vcloud.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vcloud.utils.Snapshot;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.rmi.RemoteException;
import java.util.List;
import java.util.stream.Collectors;

public abstract class DataActionBase extends com.ralvidex.nbr.controller.execution.DataActionBase {

    /**
     * Number of tries for each changed-areas query and for each base file upload.
     */
    private static final int CBT_RETRY_ATTEMPTS             = 3;
    /**
     * Milliseconds slept between failed queries. With three attempts there are at most two sleeps,
     * 120000 ms in total, before the third failure is rethrown.
     */
    private static final int CBT_RETRY_INTERVAL             = 60000;
    /**
     * Used as both the write timeout and the idle timeout of each upload connection.
     */
    private static final int CBT_TRANSFER_REQUEST_TIMEOUT   = 120;
    /**
     * Sector size used to turn the byte extents returned by the query into sector ranges.
     */
    private static final long BLOCK_SIZE = 0x200; // 512 bytes
    /**
     * Written once at the start of each change-base file, before the first record. It is 5 bytes,
     * so it fits the 16-byte buffer used in transferRequest.
     */
    private static final byte[] CT_BASE_HEADER = new byte[] {
        67, 84, 68, 66,
        0x01
    };

    /**
     * Creation, upload and deletion all rely on this one mapping, so the names match. For example,
     * base id "abc" gives "abc.cbt".
     */
    protected static String generateCbtBaseName(String base) {
        return base + ".cbt";
    }

    /**
     * Returns the request with one pair per transferred disk. Pairs get consecutive tags from 0,
     * and every disk left out ends with tag -1. A disk found to have no changes hands its tag back
     * to the next disk.
     */
    public PrimaryProtocol.Request.Builder transferRequest(
        int command,
        VcloudJobTicket ticket,
        ExecutionState state,
        boolean cleanup
    ) throws ActionException {
        final PrimaryProtocol.Request.Builder request = commonTransferHeader(command, ticket, state, cleanup);
        // With no disks, only the common header is returned.
        if (state.getCurrentDisksState().isEmpty()) {
            return request;
        }
        VirtualMachine vm = null;
        VirtualMachineSnapshot snapshot = null;
        VmSaveJob<VcloudHypervisorHostInfo> save = null;
        // If the save job cannot be obtained, save stays null, which turns off change queries for
        // every disk in this call.
        try {
            save = ticket.getSaveJob();
        } catch (ActionException ex) {
            // NOP
        }
        boolean attemptToGetCbt = null != save && (
            JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) ||
            JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)
        );
        int     tag = 0;
        // Each notification flag lets its notice be posted at most once per call. The failure
        // notice is off on the first run.
        boolean notifyOnCbtReset = true;
        boolean notifyOnCbtFailure = false == state.isFirstRun();
        // Sixteen bytes hold exactly one record of two longs, and also the 5-byte header.
        ByteBuffer buffer = ByteBuffer.allocate(16);

        for (DiskState disk : state.getCurrentDisksState().values()) {
            //
            // Stop once the per-request disk limit is reached
            //
            if (
                false == cleanup &&
                ticket.getDisksToProcess() > 0 &&
                request.getDisksCount() == ticket.getDisksToProcess()
            ) {
                break;
            }
            // Skipped disks and disks without a target are not transferred
            if (disk.shouldSkip() || null == disk.getTargetCurrent()) {
                disk.setTag(-1);
                continue;
            }
            // Already processed disks are only added when cleaning up
            if (false == cleanup && disk.isProcessed()) {
                disk.setTag(-1);
                continue;
            }

            // The tag is read before it is incremented, so the first pair gets tag 0.
            final PrimaryProtocol.Request.DisksPair.Builder pair = commonDiskPair(disk, tag, state);
            disk.setTag(tag++);

            final String cbtBaseName = generateCbtBaseName(disk.getBaseId());
            // Changed areas are only queried outside cleanup, with tracking enabled, and when the
            // base is not being rebuilt.
            if (
                false == cleanup                                &&
                false != attemptToGetCbt                        &&
                com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD != disk.getBaseAction()
            ) {
                //
                // Check for existing base
                //
                if (FileUtils.exists(cbtBaseName)) {
                    pair.setSrcChanges(cbtBaseName);
                    request.addDisks(pair.build());
                    continue;
                }
                // Without a change id the changed areas cannot be queried
                if (null == disk.getChangeId() || disk.getChangeId().isEmpty()) {
                    PluginInfoService.getService().info(
                        PluginInfoService.Component.GENERAL,
                        "No CBT change info for disk: {0}",
                        disk.getSourceBase()
                    );
                    // FAIL aborts with CBT_FAILED and CLEANUP asks for a tracking reset. Any other
                    // fallback action falls through to a full rebuild of this disk.
                    if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                        throw new VcloudActionException(VcloudActionException.VcloudFailureReason.CBT_FAILED)
                            .setHint(disk.getSourceBase());
                    } else if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.CLEANUP) {
                        throw new VcloudActionException(VcloudActionException.VcloudFailureReason.CBT_REQUIRES_RESET);
                    }
                    if (notifyOnCbtFailure) {
                        ticket.getEvent()
                            .create(
                                NotificationService.ID.error24,
                                LocalizedStringHint.of("notification.hint.vmware.cbt")
                            ).post();
                        notifyOnCbtFailure = false;
                    }
                    // The change id is cleared and the base is marked for rebuild, so the disk is
                    // sent whole and without a change file.
                    disk.setChangeId(null);
                    disk.setCbtRequiresReset(false);
                    disk.rebuildBase();
                    request.addDisks(pair.build());
                    continue;
                }

                // The VM and snapshot objects are created lazily, at most once per call, and
                // shared by all later disks.
                if (null == vm) {
                    vm = Vm.newObject(
                        save.getSourceVm().getIdentifier(),
                        ticket.getVcloudSource()
                    );
                }
                if (null == snapshot) {
                    snapshot = Snapshot
                        .newObject(state.getSourceSnapshotMor(), ticket.getVcloudSource());
                }
                String changeId = null;
                // The change id stored from the previous run, looked up by disk uuid, is used
                // unless the run is forced to be initial.
                if (
                    false == forceInitialRun(ticket, state, command) &&
                    state.getDisksState().containsKey(disk.getUuid())
                ) {
                    changeId = state.getDisksState().get(disk.getUuid()).getChangeId();
                    if (
                        null != changeId
                            && -1 != changeId.lastIndexOf('/')
                    ) {
                        // Only the part before the last '/' is compared. For example, a stored
                        // "A/7" and a current "B/9" give the prefixes "A" and "B". They differ, so
                        // the stored id is dropped and the disk is queried from scratch.
                        final String changeUuid = changeId.substring(0, changeId.lastIndexOf('/'));

                        // Compare the parts before the last '/'
                        if (
                            -1 != disk.getChangeId().lastIndexOf("/") &&
                            false == changeUuid.equals(
                                disk.getChangeId().substring(0, disk.getChangeId().lastIndexOf("/"))
                            )
                        ) {
                            if (notifyOnCbtReset) {
                                ticket.getEvent()
                                    .create(
                                        NotificationService.ID.error123,
                                        LocalizedStringHint.of("notification.hint.vmware.cbt")
                                    ).post();
                                notifyOnCbtReset = false;
                            }
                            disk.setCbtRequiresReset(false);
                            changeId = null;
                        }
                    } else if (null != changeId && changeId.isEmpty()) {
                        changeId = null;
                    }
                }
                // With no usable earlier id, a disk that asks to skip the initial query gets a
                // pair without a change file.
                if (null == changeId && disk.shouldSkipInitialCbt()) {
                    request.addDisks(pair.build());
                    continue;
                }

                boolean valid = true;
                WritableByteChannel cbtBase = null;
                try {
                    // Each query covers a range starting at its start offset. The next offset is
                    // the end of that range, and the loop stops once the offset reaches the
                    // capacity.
                    for (long offset = 0; offset < disk.getCapacity(); ) {
                        // Retryable action inside
                        int attempt = 0;
                        DiskChangeInfo result = null;
                        do {
                            ++attempt;
                            try {
                                // "*" is passed when there is no earlier change id, which requests
                                // all allocated areas instead of the changes since an earlier
                                // point.
                                result = vm.queryChangedDiskAreas(
                                    snapshot,
                                    disk.getDeviceKey(),
                                    offset,
                                    (null != changeId && !changeId.isEmpty())
                                        ? changeId
                                        : "*"
                                );
                            } catch (RemoteException ex) {
                                PluginInfoService.getService().error(
                                    PluginInfoService.Component.WSDK,
                                    ex
                                );
                                // The third failure is rethrown as RemoteException and handled by
                                // the outer catch, which applies the fallback action.
                                if (attempt >= CBT_RETRY_ATTEMPTS) {
                                    throw ex;
                                }

                                try {
                                    // The sleep happens only between attempts. An interrupt just
                                    // cuts the wait short.
                                    Thread.sleep(CBT_RETRY_INTERVAL);
                                } catch (InterruptedException _ex) {
                                    // NOP
                                }
                            }
                        } while (null == result && attempt < CBT_RETRY_ATTEMPTS);

                        // Reaching here with null means the call itself returned null, which ends
                        // the scan for this disk.
                        if (null == result) {
                            break;
                        }
                        for (DiskChangeExtent extent : null != result.getChangedArea()
                            ? result.getChangedArea()
                            : new DiskChangeExtent[0]) {
                            // Convert from bytes to sectors
                            long sectorOffset = extent.getStart() / BLOCK_SIZE;
                            // Optimized ceil division
                            long sectorSize = extent.getStart() % BLOCK_SIZE + extent.getLength();
                            if (sectorSize % BLOCK_SIZE > 0) {
                                sectorSize = sectorSize / BLOCK_SIZE + 1;
                            } else {
                                sectorSize = sectorSize / BLOCK_SIZE;
                            }
                            try {
                                // Lazy creation
                                if (null == cbtBase) {
                                    pair.setSrcChanges(cbtBaseName);
                                    cbtBase = FileUtils.writeChannel(pair.getSrcChanges(), false);
                                    // Header
                                    buffer.put(CT_BASE_HEADER);
                                    buffer.flip();
                                    cbtBase.write(buffer);
                                    buffer.clear();
                                }
                                // Little-endian sector offset followed by sector count
                                for (int i = 0; i < Long.BYTES; ++i) {
                                    buffer.put((byte) (sectorOffset & 0xFF));
                                    sectorOffset = sectorOffset >> 8;
                                }
                                for (int i = 0; i < Long.BYTES; ++i) {
                                    buffer.put((byte) (sectorSize & 0xFF));
                                    sectorSize = sectorSize >> 8;
                                }
                                buffer.flip();
                                cbtBase.write(buffer);
                                buffer.clear();
                            } catch (ActionException | IOException ex) {
                                // Marking the scan invalid makes the finally block delete the
                                // partial file and drop the pair's change source before the
                                // exception leaves the method.
                                valid = false;
                                PluginInfoService.getService().debug(
                                    PluginInfoService.Component.GENERAL,
                                    "Failed to write cbt base: " + cbtBaseName,
                                    ex
                                );
                                throw new ActionException(
                                    ActionException.FailureReason.INTERNAL_ERROR,
                                    ex
                                );
                            }
                        }
                        // The next query starts right after the range this result covered. The
                        // loop ends once the offset reaches the capacity, or as soon as a query
                        // returns no result.
                        offset = result.getStartOffset() + result.getLength();
                    }
                    // Outside double-check mode, a completed scan marks the base to be discarded.
                    if (
                        JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state)
                    ) {
                        disk.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                    }
                    // No extents means nothing to send: the disk is marked processed, gets no
                    // pair, and hands its tag back. For example, with disks A, B and C where B is
                    // unchanged, A gets 0, B gets -1, and C reuses 1.
                    if (null == cbtBase) {
                        PluginInfoService.getService().debug(
                            PluginInfoService.Component.GENERAL,
                            "No changes for disk {0} - skipping",
                            disk.getSourceBase()
                        );
                        disk.setProcessed(true);
                        disk.setTag(-1);
                        --tag;
                        continue;
                    }
                } catch (RemoteException ex) {
                    // A query failure applies the same fallback as a missing change id. Unlike
                    // that path, the change id and reset flag are left as they are. Any file
                    // written before the failure is deleted in finally, and the pair is then added
                    // without a change source.
                    valid = false;
                    PluginInfoService.getService().error(
                        PluginInfoService.Component.WSDK,
                        "Failed to get CBT info for disk: {0}",
                        disk.getSourceBase()
                    );
                    PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
                    if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                        throw new VcloudActionException(VcloudActionException.VcloudFailureReason.CBT_FAILED)
                            .setHint(disk.getSourceBase());
                    } else if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.CLEANUP) {
                        throw new VcloudActionException(VcloudActionException.VcloudFailureReason.CBT_REQUIRES_RESET);
                    }
                    if (notifyOnCbtFailure) {
                        ticket.getEvent()
                            .create(
                                NotificationService.ID.error24,
                                LocalizedStringHint.of("notification.hint.vmware.cbt")
                            ).post();
                        notifyOnCbtFailure = false;
                    }
                    disk.rebuildBase();
                } finally {
                    // The channel is closed on every exit path. An invalid file is deleted and the
                    // pair loses its change source, so a rebuilt disk's pair carries no file name.
                    if (null != cbtBase) {
                        try {
                            cbtBase.close();
                        } catch (IOException ex) {
                            PluginInfoService.getService().warn(
                                PluginInfoService.Component.GENERAL,
                                "Failed to close file channel",
                                ex
                            );
                        }
                        cbtBase = null;
                        if (false == valid) {
                            FileUtils.delete(cbtBaseName);
                            pair.clearSrcChanges();
                        }
                    }
                }
            } else if (cleanup && attemptToGetCbt) {
                pair.setSrcChanges(cbtBaseName);
            }
            request.addDisks(pair.build());
        }
        return request;
    }

    /**
     * Collects the change-base names attached to the group's pairs and uploads each file listed by
     * FileUtils.enumerate in its own remote call. Only transport protocol errors are retried.
     */
    protected void syncCbt(
        final JobTicket ticket,
        final ExecutionState state,
        final Transporter transporter,
        final List<PrimaryProtocol.Request.DisksPair> group
    ) throws ActionException {
        if (
            (JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) ||
            JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)) &&
            false == state.getCurrentDisksState().isEmpty()
        ) {
            final List<String> deltas = group.stream()
                .filter(val -> val.hasSrcChanges())
                .map(PrimaryProtocol.Request.DisksPair::getSrcChanges)
                .collect(Collectors.toList());

            // If no pair carries a change file, nothing is sent.
            if (deltas.isEmpty()) {
                return;
            }
            final File[] bases = FileUtils.enumerate(deltas);
            // Nothing to send without base files
            if (null == bases || 0 == bases.length) {
                return;
            }

            final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
            // Shared by every chunk of every upload. Each chunk carries at most 16000 bytes, so a
            // 40000-byte file goes as 16000, 16000 and 8000.
            final ByteBuffer buffer = ByteBuffer.allocate(16000);

            for (int i = 0; i < bases.length; ++i) {
                // Each file gets up to CBT_RETRY_ATTEMPTS sends.
                int attempts = CBT_RETRY_ATTEMPTS;
                do {
                    try (final ReadableByteChannel content = FileUtils.readChannel(
                        bases[i].getPath(),
                        true
                    )) {
                        // The builder is reused, so it is cleared for each file and attempt. Each
                        // attempt gets a fresh id from nextRemoteCallIndex.
                        request.clear();
                        request.setId(
                                ticket.getUuid() + '-' + state.nextRemoteCallIndex()
                            ).setCommand(
                                PrimaryProtocolExtender.Command.WRITE_BASE.getCode()
                            ).addFiles(
                                PrimaryProtocol.FileHint.newBuilder()
                                    .setId(bases[i].getName())
                                    .setSize(bases[i].length())
                            );
                        final ExtendedIoHandler transferHandler = new ExtendedIoHandler(
                            request.getId()
                        ) {
                            @Override
                            public boolean nextRequestChunk(
                                final PrimaryProtocol.Request.Builder request
                            ) {
                                // A read of 0, end of stream (-1), or an IOException, which leaves
                                // read at 0, all end the upload.
                                int read = 0;
                                buffer.clear();
                                try {
                                    read = content.read(buffer);
                                } catch (IOException ex) {
                                    // NOP
                                }
                                if (read <= 0) {
                                    return false;
                                }
                                // The file hint goes only with the first request, so it is removed
                                // from every data chunk.
                                request.clearFiles();
                                // The bytes are copied out, so the shared buffer can be cleared
                                // for the next chunk.
                                request.setBlock(ByteString.copyFrom(buffer.array(), 0, read));
                                return true;
                            }
                        };
                        new RemoteConnection(ticket.getUuid(), transferHandler)
                            .setConnectRetries(1)
                            .setWriteTimeout(CBT_TRANSFER_REQUEST_TIMEOUT)
                            .setIdleTimeout(CBT_TRANSFER_REQUEST_TIMEOUT)
                            .send(transporter, request, ticket.getStopToken());
                        // Success ends the retry loop for this file.
                        attempts = 0;
                    } catch (IOException ex) {
                        PluginInfoService.getService().warn(
                            PluginInfoService.Component.GENERAL,
                            "Failed to close file channel",
                            ex
                        );
                    } catch (ActionException ex) {
                        // INVALID_ARGUMENT is reported as a failure to read the base and rethrown
                        // as INTERNAL_ERROR without a retry.
                        if (ex.getReason() == ActionException.FailureReason.INVALID_ARGUMENT) {
                            PluginInfoService.getService().error(
                                PluginInfoService.Component.GENERAL,
                                "Failed to read CBT base: " + bases[i].getName(),
                                ex
                            );
                            throw new ActionException(
                                ActionException.FailureReason.INTERNAL_ERROR,
                                ex
                            );
                        }
                        // Only TRANSPORTER_PROTOCOL_ERROR is retried. Starting from 3, the first
                        // and second failures leave 2 and 1 attempts and retry, and the third
                        // reaches 0 and is rethrown.
                        if (
                            --attempts <= 0 ||
                            ex.getReason() != ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR
                        ) {
                            throw ex;
                        }
                        PluginInfoService.getService().info(
                            PluginInfoService.Component.GENERAL,
                            "Retrying transfer of CBT base: " + bases[i].getName(),
                            ex
                        );
                    }
                } while (attempts > 0);
            }
        }
    }

    /**
     * Builds a pair that reads from the target base, starting at the disk's next sector. Capacity
     * and label are set only when present, and the encrypted-content flag only when
     * hasEncryptedTarget is true. The pair is signed with the state's pre-shared key. Block
     * sectors are taken from the maximum block sectors, and only when a current block size exists.
     */
    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(
        final com.ralvidex.nbr.controller.state.DiskState disk,
        final int tag,
        final com.ralvidex.nbr.controller.state.ExecutionState<?> state
    ) {
        final PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol
            .Request
            .DisksPair
            .newBuilder();
        pair.setId(disk.getBaseId());
        pair.setTag(tag);
        pair.setSrcPath(disk.getTargetBase());
        pair.setSector(disk.getNextSector());
        if (0 != disk.getCapacity()) {
            pair.setCapacity(disk.getCapacity());
        }
        if (null != disk.getLabel()) {
            pair.setLabel(disk.getLabel());
        }
        if (hasEncryptedTarget) {
            pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());
        }
        signDisksPair(pair, state.getDirectConnectPreShareKey());
        if (null != state.getCurrentBlockSize()) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }
        return pair;
    }

    /**
     * Deletes the change-base file of every non-skipped disk under hypervisor or double-check
     * tracking. It uses the same naming as transferRequest, so the files written there are the
     * ones removed.
     */
    protected void cleanupCbt(
        final JobTicket ticket,
        final com.ralvidex.nbr.controller.state.ExecutionState<?> state
    ) {
        if (
            (JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) ||
            JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)) &&
            false == state.getCurrentDisksState().isEmpty()
        ) {
            state.getCurrentDisksState()
                .values()
                .stream()
                .filter(val -> false == val.shouldSkip())
                .forEach(val -> {
                    FileUtils.delete(generateCbtBaseName(val.getBaseId()));
                });
        }
    }
}
