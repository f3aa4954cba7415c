/*
 * Builds Hyper-V transfer requests and prepares change-tracking bases for them. transferRequest
 * adds one disk pair per eligible disk to the common transfer header, tags each pair, and names a
 * ".cbt" change base when change tracking applies. Before the transfer, prepareCbt asks the source
 * transporter to create those bases from each disk's change id. It then sorts the disks by the
 * returned file sizes. An empty base means skip the disk or upload a header-only base, a generated
 * base means use it, and no result means fall back to a full rebuild. The two methods must produce
 * the same base name for a disk so that the transfer finds what prepareCbt created.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class DataActionBase extends com.ralvidex.nbr.controller.execution.DataActionBase {
    /**
     * This write timeout is used only for the CREATE_BASE request. The empty-base upload uses 300.
     */
    private static final int CBT_CREATE_REQUEST_TIMEOUT = 60;
    /**
     * Fixed header bytes that make up the entire content of an uploaded empty change base. The
     * upload's declared file size comes from this array's length.
     */
    private static final byte[] CT_BASE_HEADER = new byte[] { 0x43, 0x54, 0x44, 0x42, 0x01 };

    /**
     * Base names are the base id plus ".cbt", so base id "d1" gives "d1.cbt". prepareCbt matches
     * returned file ids against this name.
     */
    protected static String generateCbtBaseName(String base) {
        return base + ".cbt";
    }

    /**
     * Both paths prefer the attach path when one is set and fall back to the disk's current path
     * otherwise. Alternates are added only when present. The next sector is always sent so that a
     * transfer can resume where it stopped.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(DiskState disk, int tag, byte[] preShareKey, ExecutionState<?> state) {
        PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();
        pair
            .setId(disk.getBaseId())
            .setTag(tag);

        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachPath()) {
            pair.setSrcPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachPath());
        } else {
            pair.setSrcPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceCurrent());
        }

        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachAlternate()) {
            pair.setSrcAlternate(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachAlternate());
        }

        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachPath()) {
            pair.setDstPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachPath());
        } else {
            pair.setDstPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetCurrent());
        }

        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachAlternate()) {
            pair.setDstAlternate(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachAlternate());
        }

        pair.setSector(disk.getNextSector());

        // A capacity of 0 is treated as unknown and left out of the pair.
        if (0 != disk.getCapacity()) {
            pair.setCapacity(disk.getCapacity());
        }

        if (null != disk.getLabel()) {
            pair.setLabel(disk.getLabel());
        }

        // Block sectors are sent only when the state has a current block size.
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }

        return pair;
    }

    /**
     * Hyper-V change tracking is used only when the ticket supports it, forceInitialRun does not
     * force an initial run for this command, and the tracking mode is HYPERVISOR or DOUBLE_CHECK.
     * If any check throws an ActionException, the answer is false.
     */
    private boolean utilizeHypervCbt(final HypervJobTicket ticket, final com.ralvidex.nbr.controller.hyperv.state.ExecutionState state, final int command) {
        try {
            return
                ticket.isCbtSupported() &&
                false == forceInitialRun(ticket, state, command) &&
                (JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) ||
                    JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state));
        } catch (ActionException ignore) { }

        return false;
    }

    protected PrimaryProtocol.Request.Builder transferRequest(
            final int command,
            final JobTicket ticket,
            final ExecutionState<?> state,
            final boolean cleanup) throws ActionException {
        final PrimaryProtocol.Request.Builder request = commonTransferHeader(command, ticket, state, cleanup);
        if (state.getCurrentDisksState().isEmpty()) {
            return request;
        }

        // Tags are given in order only to disks that are added to the request. Excluded disks get
        // -1. For disks A (skipped), B and C, B gets 0 and C gets 1.
        int tag = 0;
        final boolean utilizeCbt = utilizeHypervCbt((HypervJobTicket) ticket, (com.ralvidex.nbr.controller.hyperv.state.ExecutionState) state, command);

        // Tape-repository sources walk disks in label order. Other sources walk the disk map in
        // its own order. The per-disk rules are the same in both branches.
        if (ticket.isSourceTapeRepository()) {
            for (DiskState disk: state.getSortedbyLabelCurrentDisksState()) {
                // Outside cleanup, a positive disks-to-process limit caps the request. With a
                // limit of 2, the loop stops as soon as two pairs have been added. Cleanup ignores
                // the limit and the processed flag.
                if (false == cleanup &&
                    0 < ticket.getDisksToProcess() &&
                    request.getDisksCount() == ticket.getDisksToProcess()) {
                    return request;
                }

                // Disks that are skipped, have no target path, or (outside cleanup) are already
                // processed get tag -1 and no pair.
                if (disk.shouldSkip() || (null == disk.getTargetCurrent()) || (false == cleanup && disk.isProcessed())) {
                    disk.setTag(-1);
                    continue;
                }

                final PrimaryProtocol.Request.DisksPair.Builder pair = commonDiskPair(disk, tag, getDirectConnectTransporterKey(ticket, state), state);
                disk.setTag(tag++);

                // The change base is named only for disks that have a change id and are not
                // rebuilding their base. This is the same set for which prepareCbt requests a
                // base.
                if ((cleanup || utilizeCbt) &&
                    (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getChangeId()) &&
                    (disk.getBaseAction() != DiskState.DiffBaseAction.REBUILD)) {
                    pair.setSrcChanges(generateCbtBaseName(disk.getBaseId()));
                }

                request.addDisks(pair.build());
            }
        } else {
            for (final DiskState disk: state.getCurrentDisksState().values()) {
                if (false == cleanup &&
                    0 < ticket.getDisksToProcess() &&
                    request.getDisksCount() == ticket.getDisksToProcess()) {
                    break;
                }

                if (disk.shouldSkip() || (null == disk.getTargetCurrent()) || (false == cleanup && disk.isProcessed())) {
                    disk.setTag(-1);
                    continue;
                }

                final PrimaryProtocol.Request.DisksPair.Builder pair = commonDiskPair(disk , tag , getDirectConnectTransporterKey(ticket, state) , state);
                disk.setTag(tag++);

                if ((cleanup || utilizeCbt) &&
                    (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getChangeId()) &&
                    (disk.getBaseAction() != DiskState.DiffBaseAction.REBUILD)) {
					pair.setSrcChanges(generateCbtBaseName(disk.getBaseId()));
                }

                request.addDisks(pair.build());
            }
        }

        return request;
    }

    /**
     * Does nothing unless Hyper-V change tracking applies and there are disks. Each eligible disk
     * is sent with its current source path and change id, and the base name is the destination.
     * Tags are counted only over eligible disks.
     */
    protected void prepareCbt(final HypervJobTicket ticket, final com.ralvidex.nbr.controller.hyperv.state.ExecutionState state, int command) throws ActionException {
        if ((false == utilizeHypervCbt(ticket, state, command)) ||
            state.getCurrentDisksState().isEmpty()) {
            return;
        }

        int tag = 0;
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();

        for (final com.ralvidex.nbr.controller.hyperv.state.DiskState disk: state.getCurrentDisksState().values()) {
            if (disk.shouldSkip() || null == disk.getChangeId() || (disk.getBaseAction() == DiskState.DiffBaseAction.REBUILD)) {
                continue;
            }

            request.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder()
                .setId(disk.getBaseId())
                .setTag(tag++)
                .setSrcPath(disk.getSourceCurrent())
                .setSrcChanges(disk.getChangeId())
                .setDstPath(generateCbtBaseName(disk.getBaseId())));
        }
        // If every disk was skipped, has no change id, or is rebuilding, no remote call is made.
        if (0 == request.getDisksCount()) {
            return;
        }

        // Request ids are the ticket uuid, a dash and the next call index from the state, so each
        // remote call in the job gets a distinct id.
        request
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setCommand(PrimaryProtocolExtender.Command.CREATE_BASE.getCode());

        final ArrayList<String> empty = new ArrayList<>();
        final ArrayList<String> generated = new ArrayList<>();

        // The completion handler sorts returned files by size. A zero-size base goes to the empty
        // list and any other size goes to the generated list. These lists decide each disk's
        // outcome below.
        ExtendedIoHandler handler = new ExtendedIoHandler(request.getId()) {
            @Override
            public void completed(PrimaryProtocol.Status status) throws ActionException {
                super.completed(status);

                for (int i = 0; i < status.getFilesCount(); ++i) {
                    if (0L == status.getFiles(i).getSize()) {
						empty.add(status.getFiles(i).getId());
                    } else {
                        generated.add(status.getFiles(i).getId());
                    }
                }
            }
        };

        // The failure notification is posted at most once per call, and only when the fallback
        // action is PROPRIETARY. Both posting sites clear this flag.
        boolean notifyOnCbtFailure = ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
        try {
            RemoteConnection connection = new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(1).setWriteTimeout(CBT_CREATE_REQUEST_TIMEOUT).setIdleTimeout(300);
            // A send failure is logged rather than thrown. Both lists then stay empty, so every
            // eligible disk below falls through to the no-change-info path.
            connection.send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, "Generic CBT failure", ex);
            if (notifyOnCbtFailure) {
                ticket.getEvent().create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint.hyperv.rct")).post();
                notifyOnCbtFailure = false;
            }
        }

        // The same eligibility filter as above is reused, so each disk that was sent is classified
        // exactly once.
        for (final com.ralvidex.nbr.controller.hyperv.state.DiskState disk: state.getCurrentDisksState().values()) {
            if (disk.shouldSkip() || null == disk.getChangeId() || (disk.getBaseAction() == DiskState.DiffBaseAction.REBUILD)) {
                continue;
            }

            final String base = generateCbtBaseName(disk.getBaseId());
            // An empty base means no changes were seen. The disk gets a header-only base when the
            // ticket both skips and checks unused blocks. Otherwise, or if that upload fails, the
            // disk is marked processed so that transferRequest leaves it out.
            if (empty.contains(base)) {
                if (ticket.shouldSkipUnusedBlocks() && ticket.shouldCheckSkipUnusedBlocks()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Forced to use empty cbt base: " + base);
                    try {
                        uploadEmptyCbtBase(ticket, state, base);
                    } catch (ActionException ae) {
                        PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to upload empty CBT base: " + base, ae);
                        disk.setProcessed(true);
                    }
                } else {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "No changes for disk {0} - skipping", disk.getSourceBase());
                    disk.setProcessed(true);
                }
                continue;
            } else if (generated.contains(base)) {
                if (JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state)) {
                    disk.setBaseAction(DiskState.DiffBaseAction.DISCARD);
                }
                continue;
            }

            // A disk with no returned base either fails the action with CBT_FAILED naming that
            // disk when the fallback is FAIL, or it triggers the one-time notification.
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "No CBT change info for disk: {0}", disk.getSourceBase());
            if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                throw new HypervActionException(HypervActionException.HypervFailureReason.CBT_FAILED).setHint(disk.getSourceBase());
            } else if (notifyOnCbtFailure) {
                ticket.getEvent().create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint.hyperv.rct")).post();
                notifyOnCbtFailure = false;
            }

            // Clearing the change id and rebuilding the base means transferRequest will not
            // reference a change base for this disk.
            disk.setChangeId(null);
            disk.setCbtRequiresReset(false);
            disk.rebuildBase();
        }
    }

    /**
     * Writes a one-chunk base file holding only the header to the source transporter. The file
     * hint declares the header's length as its size.
     */
    private void uploadEmptyCbtBase(final HypervJobTicket ticket, final com.ralvidex.nbr.controller.hyperv.state.ExecutionState state, final String base) throws ActionException {
        final ByteBuffer buffer = ByteBuffer.allocate(CT_BASE_HEADER.length);
        buffer.put(CT_BASE_HEADER);
        // The flip sets the position back to 0 and the limit to the header length, so copyFrom
        // reads exactly the header.
        buffer.flip();

        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        request
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setCommand(PrimaryProtocolExtender.Command.WRITE_BASE.getCode())
            .addFiles(PrimaryProtocol.FileHint.newBuilder().setId(base).setSize(buffer.array().length));

        ExtendedIoHandler transferHandler = new ExtendedIoHandler(request.getId()) {
            boolean sent = false;

            @Override
            public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request) {
                // On the first call the file hints are removed and the header is sent as the
                // block. On the second call the block is cleared and false ends the transfer, so
                // exactly one data chunk goes out.
                if (sent) {
                    request.clearBlock();
                    return false;
                }

                request.clearFiles();
                request.setBlock(ByteString.copyFrom(buffer));
                sent = true;
                return true;
            }
        };

        RemoteConnection connection = new RemoteConnection(ticket.getUuid(), transferHandler)
                .setConnectRetries(1)
                .setWriteTimeout(300)
                .setIdleTimeout(300);
        connection.send(ticket.getSourceTransporter(), request, ticket.getStopToken());
    }
}
