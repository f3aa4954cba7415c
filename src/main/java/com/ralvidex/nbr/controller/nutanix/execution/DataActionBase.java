/*
 * Builds the disk list of a Nutanix transfer request and, when hypervisor change tracking applies,
 * writes a per-disk ".cbt" changes file from the changed regions between the current and the
 * reference snapshot. transferRequest gives each disk to transfer a consecutive tag from 0 and
 * sets -1 on the rest, and puts the changes file path on the disk pair as its source changes.
 * syncCbt later uploads the files named by a group of pairs in chunks with WRITE_BASE requests,
 * and cleanupCbt deletes the files by the same naming. Each file is a 5-byte header followed by
 * 16-byte little-endian entries of block offset and block count.
 */
package com.ralvidex.nbr.controller.nutanix.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.backup.state.BackupState;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.state.ExecutionState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.FileUtils;

import io.swagger.client.model.ChangedRegions;
import io.swagger.client.model.ChangedRegionsQuery;
import io.swagger.client.model.Region;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * States:
 * disk.tag is set to an index of 0 to n on disks which are going to be transferred
 * disk.tag is set to -1 on disks to skip and on processed disks
 */
public abstract class DataActionBase extends com.ralvidex.nbr.controller.execution.DataActionBase {
    /**
     * Used by syncCbt as both the write timeout and the idle timeout of each upload connection.
     */
    private final static int CBT_TRANSFER_REQUEST_TIMEOUT = 120;
    /**
     * Byte offsets and lengths returned by the changed regions API are converted into counts of
     * blocks of this size.
     */
    private final static long BLOCK_SIZE = 512;

    // changes base header
    private final static byte[] CT_BASE_HEADER =
        {
            //"CTDB" - 4 bytes (HEADER / MAGIC)
            0x43, 0x54, 0x44, 0x42,
            0x01 // Version
        };

    /**
     * transferRequest and cleanupCbt both derive the path from the disk base id here, so they find
     * the same file.
     */
    private static String generateCbtBaseName(String base) {
        return base + ".cbt";
    }

    /**
     * Creates a transfer request with the disks block filled.
     *
     * @param state the state of the current backup action
     * @return - corresponding request
     */
    protected PrimaryProtocol.Request.Builder transferRequest(int command, NutanixJobTicket ticket, BackupState state, boolean cleanup)
        throws ActionException {
        // With no disks in the state, the request goes out with only its common header.
        PrimaryProtocol.Request.Builder request = commonTransferHeader(command, ticket, state, cleanup);
        if (state.getCurrentDisksState().isEmpty()) {
            return request;
        }

        NutanixService service = ticket.getNutanixSource();

        // A missing save job is caught and left null, which turns off the changed regions lookup
        // for every disk of this request.
        VmSaveJob<NutanixHypervisorHostInfo> save = null;
        try {
            save = ticket.getSaveJob();
        } catch (ActionException ex) {
            // no save job: changed regions are not requested
        }
        // Changed regions are used only with a save job, when no initial run is forced and the
        // tracking mode is HYPERVISOR or DOUBLE_CHECK.
        boolean attemptToGetCbt = (null != save
                                       && !forceInitialRun(ticket, state, command) &&
                                       (JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) ||
                                       JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)));
        // Counts the disks that get a pair; it is stepped back when a disk turns out to have no
        // changes, so the tags stay consecutive.
        int tag = 0;
        // The change tracking failure notification is posted at most once per request, and never
        // on a first run.
        boolean notifyOnCbtFailure = !state.isFirstRun();
        // one entry: 8-byte offset + 8-byte length
        ByteBuffer buffer = ByteBuffer.allocate(16);

        // Both maps stay null when changed regions are not used, so every per-disk lookup below
        // yields null.
        HashMap<String, VmSnapshotDefStatusSnapshotFileList> snapshotDisksMap = null;
        HashMap<String, VmSnapshotDefStatusSnapshotFileList> referenceSnapshotDisksMap = null;

        if (attemptToGetCbt) {
            VmSnapshotIntentResponse currentSnapshot = service.getSnapshotV3(state.getSourceSnapshotId());
            snapshotDisksMap = getSnapshotDisksMap(currentSnapshot);
            if (state.getReferenceSnapshotId() != null) {
                try {
                    // A failure here is only logged; the reference map stays null, so each disk
                    // takes the no-change-info branch and rebuilds its base.
                    VmSnapshotIntentResponse referenceSnapshot = service.getSnapshotV3(state.getReferenceSnapshotId());
                    referenceSnapshotDisksMap = getSnapshotDisksMap(referenceSnapshot);
                } catch (Exception ex) {
                    PluginInfoService.getService().error(Component.NUTANIX, "Failed to get Nutanix reference snapshot", ex);
                }
            }
        }
        for (DiskState disk: state.getCurrentDisksState().values()) {
            // Outside cleanup, a positive disk limit caps the pairs per request; with a limit of 2
            // the loop stops once two pairs have been added.
            if (!cleanup && ticket.getDisksToProcess() > 0 && request.getDisksCount() == ticket.getDisksToProcess()) {
                break;
            }
            // Skipped disks, disks without a target, and, outside cleanup, already processed disks
            // are tagged -1 and get no pair.
            if (disk.shouldSkip() || null == disk.getTargetCurrent() || (!cleanup && disk.isProcessed())) {
                disk.setTag(-1);
                continue;
            }
            // The pair takes the current tag before it is incremented for the next disk.
            PrimaryProtocol.Request.DisksPair.Builder pair = commonDiskPair(disk, tag, state);

            disk.setTag(tag++);

            String cbtBaseName = generateCbtBaseName(disk.getBaseId());
            // Cleanup, no change tracking or a base marked for rebuild means no new changes file;
            // during cleanup with tracking on, the pair still names the expected file.
            if (cleanup || !attemptToGetCbt || DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                if (cleanup && attemptToGetCbt) {
                    pair.setSrcChanges(cbtBaseName);
                }
                request.addDisks(pair.build());
                continue;
            }
            // A changes file already on disk is reused rather than built again from the API.
            if (FileUtils.exists(cbtBaseName)) {
                pair.setSrcChanges(cbtBaseName);
                request.addDisks(pair.build());
                continue;
            }

            VmSnapshotDefStatusSnapshotFileList sourceSnapshotDisk = (null == snapshotDisksMap ? null : snapshotDisksMap.get(disk.getSourceDiskUuid()));
            VmSnapshotDefStatusSnapshotFileList refSnapshotDisk = (null == referenceSnapshotDisksMap ? null : referenceSnapshotDisksMap.get(disk.getSourceDiskUuid()));
            // Without both snapshot files the changes cannot be computed, so the disk falls back
            // to a full base rebuild.
            if (null == sourceSnapshotDisk || null == refSnapshotDisk) {
                PluginInfoService.getService().info(Component.GENERAL, "No CBT change info for disk: {0}", disk.getSourceBase());
                if (notifyOnCbtFailure) {
                    ticket.getEvent().create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint.nutanix.cbt")).post();
                    notifyOnCbtFailure = false;
                }
                disk.setCbtRequiresReset(false);
                disk.rebuildBase();
                request.addDisks(pair.build());
                continue;
            }

            boolean valid = true;
            WritableByteChannel cbtBase = null;
            try {
                long offsetInfoStartFrom = 0L;
                // Pages through the changed regions; getNextOffset returns -1 once no further page
                // is announced, which ends the loop.
                while (offsetInfoStartFrom >= 0) {
                    // Get changes info from current snapshot to reference snapshot
                    ChangedRegions changedRegions = getChangeRegion(service, sourceSnapshotDisk, refSnapshotDisk, offsetInfoStartFrom);
                    offsetInfoStartFrom = getNextOffset(changedRegions);
                    for (Region region : changedRegions.getRegionList()) {
                        // Example: a region at byte 1000 of length 100 gives block offset 1000/512
                        // = 1 and length 488 + 100 = 588 bytes.
                        long offset = region.getOffset() / BLOCK_SIZE;
                        long length = region.getOffset() % BLOCK_SIZE + region.getLength();
                        // Length is rounded up to whole 512-byte blocks
                        if ((length % BLOCK_SIZE) > 0) {
                            length = (length / BLOCK_SIZE) + 1;
                        } else {
                            length = length / BLOCK_SIZE;
                        }
                        try {
                            // The file is opened on the first region only, so a disk with no
                            // changed regions leaves no file behind.
                            if (null == cbtBase) {
                                pair.setSrcChanges(cbtBaseName);
                                cbtBase = FileUtils.writeChannel(pair.getSrcChanges(), false);
                                // Writing the global header
                                buffer.put(CT_BASE_HEADER);
                                buffer.flip();
                                cbtBase.write(buffer);
                                buffer.clear();
                            }
                            // Writing the entry
                            // 8-byte entry offset
                            for (int i = 0; i < 8; i++) {
                                // The offset is written lowest byte first; the length below uses
                                // the same order.
                                buffer.put((byte) (offset & 0xFF));
                                offset >>= 8;
                            }
                            // 8-byte entry size
                            for (int i = 0; i < 8; i++) {
                                buffer.put((byte) (length & 0xFF));
                                length >>= 8;
                            }
                            buffer.flip();
                            cbtBase.write(buffer);
                            buffer.clear();
                        } catch (ActionException | IOException ex) {
                            // valid is cleared before rethrowing so the finally block deletes the
                            // partial file; the rethrown exception lands in the outer catch.
                            valid = false;
                            PluginInfoService.getService().debug(Component.GENERAL, "Failed to write cbt base: " + cbtBaseName, ex);
                            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                        }
                    }
                }
                // Outside DOUBLE_CHECK mode the disk's base action is set to DISCARD.
                if (JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state)) {
                    disk.setBaseAction(DiskState.DiffBaseAction.DISCARD);
                }
                // No regions at all means nothing changed: the disk is marked processed, untagged,
                // and its tag is reused by the next disk.
                if (null == cbtBase) {
                    PluginInfoService.getService().debug(Component.GENERAL, "No changes for disk {0} - skipping", disk.getSourceBase());
                    disk.setProcessed(true);
                    disk.setTag(-1);
                    tag--;
                } else {
                    request.addDisks(pair.build());
                }
            } catch (Exception ex) {
                valid = false;
                PluginInfoService.getService().error(Component.WSDK, "Failed to get CBT info for disk: {0}", disk.getSourceBase());
                PluginInfoService.getService().error(Component.WSDK, ex);
                if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                    throw new NutanixActionException(NutanixActionException.NutanixFailureReason.CBT_FAILED).setHint(disk.getSourceBase());
                }
                if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.CLEANUP) {
                    throw new NutanixActionException(NutanixActionException.NutanixFailureReason.CBT_REQUIRES_RESET);
                }
                if (notifyOnCbtFailure) {
                    ticket.getEvent().create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint.nutanix.cbt")).post();
                    notifyOnCbtFailure = false;
                }
                disk.rebuildBase();
            } finally {
                // Closing happens on every path; on failure the partial file is deleted and the
                // pair drops its changes reference, so it goes out as a full transfer.
                if (null != cbtBase) {
                    try {
                        cbtBase.close();
                    } catch (IOException ex) {
                        PluginInfoService.getService().warn(Component.GENERAL, "Failed to close file channel", ex);
                    }
                    if (!valid) {
                        FileUtils.delete(cbtBaseName);
                        pair.clearSrcChanges();
                    }
                }
            }
            // the pair is added only after a failed changes file has been dropped
            if (!valid) {
                request.addDisks(pair.build());
            }
        }
        return request;
    }

    /**
     * Keys each snapshot file by the text after the last "/" in its path, which transferRequest
     * matches against the disk's source disk uuid; a null response or status gives an empty map,
     * and a repeated key keeps the later file.
     */
    private HashMap<String, VmSnapshotDefStatusSnapshotFileList> getSnapshotDisksMap(VmSnapshotIntentResponse snapshotIntentResource) {
        HashMap<String, VmSnapshotDefStatusSnapshotFileList> snapshotFilesMap = new HashMap<>();
        if ( snapshotIntentResource == null || snapshotIntentResource.getStatus() == null) {
            return snapshotFilesMap;
        }

        for (VmSnapshotDefStatusSnapshotFileList file : snapshotIntentResource.getStatus().getSnapshotFileList()) {
            String snapshotFilePath = file.getSnapshotFilePath();
            String diskUuid = snapshotFilePath.substring(snapshotFilePath.lastIndexOf("/")+1);
            snapshotFilesMap.put(diskUuid, file);
        }
        return snapshotFilesMap;
    }

    /**
     * Get list changed regions from current snapshot
     * @param startOffset - start offset form which list of changed regions start from
     */
    private ChangedRegions getChangeRegion(NutanixService service,
                                           VmSnapshotDefStatusSnapshotFileList sourceSnapshotDisk,
                                           VmSnapshotDefStatusSnapshotFileList refSnapshotDisk,
                                           Long startOffset
    ) throws ActionException {
        ChangedRegionsQuery regionsQuery = new ChangedRegionsQuery();
        regionsQuery.startOffset(startOffset)
                    .snapshotFilePath(sourceSnapshotDisk.getSnapshotFilePath())
                    .referenceSnapshotFilePath(refSnapshotDisk.getSnapshotFilePath());
        return service.getChangeRegions(regionsQuery);
    }

    /**
     * Get offset from which change regions starts from
     * Return -1 if there is no more regions after this offset
     */
    private long getNextOffset(ChangedRegions changedRegions) {
        // A null response, a missing next offset or one of zero or less all end paging with -1.
        if (changedRegions != null && changedRegions.getNextOffset() != null && changedRegions.getNextOffset() > 0) {
            return changedRegions.getNextOffset();
        }
        return -1;
    }

    /**
     * Uploads, one file at a time, the changes files named by the pairs of a group, so the remote
     * side has each disk's change list.
     */
    protected void syncCbt(JobTicket ticket,
                           ExecutionState state,
                           Transporter transporter,
                           List<PrimaryProtocol.Request.DisksPair> group
    ) throws ActionException {
        // Same tracking mode gate as transferRequest; with any other mode no changes files were
        // made to upload.
        if ((JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != ticket.changesTrackingMode(state) &&
             JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state)) ||
            state.getCurrentDisksState().isEmpty()
        ) {
            return;
        }

        //exclude disks without changes files
        List<String> deltas = group.stream()
            .filter(PrimaryProtocol.Request.DisksPair::hasSrcChanges)
            .map(PrimaryProtocol.Request.DisksPair::getSrcChanges)
            .collect(Collectors.toList());
        if (deltas.isEmpty()) {
            return;
        }
        // A null or empty result from enumerate ends the sync with nothing sent.
        File[] bases = FileUtils.enumerate(deltas);
        if (null == bases || 0 == bases.length) {
            return;
        }

        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        // One 16000-byte buffer is shared by every file and attempt; each chunk refills it from
        // the start.
        ByteBuffer buffer = ByteBuffer.allocate(16000);
        for (File base : bases) {
            // Each file gets up to three tries; attempts is set to 0 after a successful send to
            // leave the loop.
            int attempts = 3;
            do {
                try (ReadableByteChannel content = FileUtils.readChannel(base.getPath(), true)) {
                    // The builder is reset per attempt and takes a fresh remote call index, so
                    // every attempt has its own request id.
                    request.clear();
                    request.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex()).setCommand(PrimaryProtocolExtender.Command.WRITE_BASE.getCode()).addFiles(PrimaryProtocol.FileHint.newBuilder().setId(base.getName()).setSize(base.length()));

                    // Each chunk call reads up to 16000 bytes into the block; a read error is
                    // swallowed and, like end of file, ends the chunk stream.
                    ExtendedIoHandler transferHandler = new ExtendedIoHandler(request.getId()) {
                        @Override
                        public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request) {
                            int read = 0;
                            buffer.clear();
                            try {
                                read = content.read(buffer);
                            } catch (IOException ignored) {
                            }
                            if (read <= 0) {
                                return false;
                            }
                            request.clearFiles();
                            request.setBlock(ByteString.copyFrom(buffer.array(), 0, read));
                            return true;
                        }
                    };

                    new RemoteConnection(ticket.getUuid(), transferHandler).setConnectRetries(1).setWriteTimeout(CBT_TRANSFER_REQUEST_TIMEOUT).setIdleTimeout(CBT_TRANSFER_REQUEST_TIMEOUT).send(transporter, request, ticket.getStopToken());
                    attempts = 0;
                } catch (IOException ex) {
                    // A close failure after a successful send leaves attempts at 0, so the loop
                    // ends after logging.
                    PluginInfoService.getService().warn(Component.GENERAL, "Failed to close file channel", ex);
                } catch (ActionException ex) {
                    // INVALID_ARGUMENT is not retried and is raised again as INTERNAL_ERROR.
                    if (ex.getReason() == ActionException.FailureReason.INVALID_ARGUMENT) {
                        PluginInfoService.getService().error(Component.GENERAL, "Failed to read CBT base: " + base.getName(), ex);
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                    }
                    // Only TRANSPORTER_PROTOCOL_ERROR is retried; with three attempts, the third
                    // such failure is thrown.
                    if (--attempts <= 0 || ex.getReason() != ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR) {
                        throw ex;
                    }
                    PluginInfoService.getService().info(Component.GENERAL, "Retrying transfer of CBT base: " + base.getName(), ex);
                }
            } while (attempts > 0);
        }
    }

    /**
     * Under the same tracking mode gate, deletes the changes file of every disk not marked to
     * skip.
     */
    protected void cleanupCbt(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) {
        if ((JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != ticket.changesTrackingMode(state) &&
             JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state)) || state.getCurrentDisksState().isEmpty()) {
            return;
        }
        state.getCurrentDisksState()
            .values()
            .stream()
            .filter(val -> !val.shouldSkip())
            .forEach(val -> FileUtils.delete(generateCbtBaseName(val.getBaseId())));
    }
}
