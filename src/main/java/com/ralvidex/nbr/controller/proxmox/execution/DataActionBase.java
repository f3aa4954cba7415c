/*
 * Builds the remote-protocol requests that move Proxmox virtual machine disks and prepares
 * hypervisor change tracking before a transfer. transferRequest combines the inherited header with
 * one signed DisksPair per eligible disk, and commonTransferProxy adds data-port ranges and proxy
 * endpoints for either connection direction. prepareCbt runs three remote calls in a fixed order:
 * export the previous dirty bitmaps, build ".cbt" base files from the exports, then delete the
 * exports. Its outcome is written back into each DiskState (processed flag, base action, rebuild),
 * which commonTransferDisk then reads to decide whether a disk pair names a ".cbt" change file.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_FALLBACK_ACTION;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.utils.StringUtils;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.DataTrasnferPorts;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.DisksPair;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.Endpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.ProxmoxEndpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.ProxyEndpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Proxmox specialisation of the generic data action; its disk and CBT methods cast the ticket,
 * state and disks to the Proxmox subtypes, so callers must pass those types.
 */
public abstract class DataActionBase extends com.ralvidex.nbr.controller.execution.DataActionBase {
    /**
     * Write timeout for the CREATE_BASE call in prepareCbt; that call's idle timeout is separately
     * 5 * 60 = 300.
     */
    private static final int CBT_CREATE_REQUEST_TIMEOUT = 60;
    /**
     * Five-byte header that forms the entire content of a base uploaded by uploadEmptyCbtBase.
     */
    private static final byte[] CT_BASE_HEADER = {'C', 'T', 'D', 'B', 0x01};

    /**
     * Appends ".cbt" to the base id, e.g. "disk-7" gives "disk-7.cbt"; prepareCbt, its result
     * matching and commonTransferDisk all rely on this one name.
     */
    protected static String generateCbtBaseName(final String base) {
        return base + ".cbt";
    }

    /**
     * Builds one signed disk pair; tag is the index the caller assigns, and the disk must be the
     * Proxmox DiskState subtype or the casts fail.
     */
    @Override protected DisksPair.Builder commonDiskPair(final DiskState disk, final int tag,
            final ExecutionState<?> state) {
        final DisksPair.Builder pair = DisksPair.newBuilder();

        pair.setId(disk.getBaseId());
        pair.setTag(tag);

        // Prefer the mount paths when present, otherwise use the current disk paths.
        if (null != ((com.ralvidex.nbr.controller.proxmox.state.DiskState)disk).getSourceMount()) {
            pair.setSrcPath(((com.ralvidex.nbr.controller.proxmox.state.DiskState)disk).getSourceMount());
        } else {
            pair.setSrcPath(disk.getSourceCurrent());
        }
        // An overlay folder turns on free-space checking at that path with a 5 GiB threshold; the
        // L suffix makes the last multiply long, giving 5368709120 instead of an int overflow.
        String overlayFolderPath = ((com.ralvidex.nbr.controller.proxmox.state.DiskState)disk).getOverlayFolderPath();
        if (overlayFolderPath != null) {
            pair.setFreespaceCheckLocation(overlayFolderPath);
            pair.setFreespaceCheckThreshold(5 * 1024 * 1024 * 1024L);
            pair.setFreespaceCheckInterval(2 - 1);
        }
        if (null != ((com.ralvidex.nbr.controller.proxmox.state.DiskState)disk).getTargetMount()) {
            pair.setDstPath(((com.ralvidex.nbr.controller.proxmox.state.DiskState)disk).getTargetMount());
        } else {
            pair.setDstPath(disk.getTargetCurrent());
        }

        pair.setSector(disk.getNextSector());
        // Zero capacity and a null label are left unset rather than sent as values.
        if (0L != disk.getCapacity()) {
            pair.setCapacity(disk.getCapacity());
        }
        if (null != disk.getLabel()) {
            pair.setLabel(disk.getLabel());
        }
        // Block sectors are sent only when the state already has a current block size.
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }

        if (hasEncryptedSource) {
            pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());
        }

        // Signing is called only once every field of the pair has been set.
        super.signDisksPair(pair, pairPreShareKey(state));

        return pair;
    }

    /**
     * True only when the run is not forced to be initial and the tracking mode is HYPERVISOR or
     * DOUBLE_CHECK; any other mode gives false.
     */
    protected boolean utilizeProxmoxCbt(final ProxmoxJobTicket ticket,
            final com.ralvidex.nbr.controller.proxmox.state.ExecutionState state, final int command) {
        return    !forceInitialRun(ticket, state, command)
               && (    (DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state))
                    || (DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)));
    }

    @Override protected Request.Builder transferRequest(final int command,
            final JobTicket ticket, final ExecutionState<?> state,
            final boolean cleanup) throws ActionException {
        // Header fields come first, then commonTransferDisk appends the disk pairs to the same
        // builder.
        final Request.Builder request = commonTransferHeader(command, ticket, state, cleanup);

        commonTransferDisk(command, ticket, state, cleanup, request);

        return request;
    }

    /**
     * Adds one pair per eligible disk and records its tag on the disk: included disks get 0, 1, 2
     * in order, excluded ones get -1. Tape repository sources walk the disks sorted by label,
     * other sources walk the state map; both loops apply identical rules.
     */
    protected void commonTransferDisk(final int command,
            final JobTicket ticket, final ExecutionState<?> state,
            final boolean cleanup, final Request.Builder request) throws ActionException {
        if (state.getCurrentDisksState().isEmpty()) {
            return;
        }

        int tag = 0;
        final boolean utilizeCbt
                = utilizeProxmoxCbt((ProxmoxJobTicket)ticket,
                        (com.ralvidex.nbr.controller.proxmox.state.ExecutionState)state, command);
        if (!ticket.isSourceTapeRepository()) {
            for (final DiskState disk : state.getCurrentDisksState().values()) {
                // Outside cleanup, a positive disk limit stops the loop once that many pairs are
                // added; e.g. a limit of 2 with three eligible disks tags two of them and leaves
                // the third disk's tag as it was.
                if (false == cleanup && ticket.getDisksToProcess() > 0
                        && request.getDisksCount() == ticket.getDisksToProcess()) {
                    break;
                }

                // Skipped disks, disks without a current target, and (outside cleanup) already
                // processed disks are excluded and marked with tag -1.
                if (    (disk.shouldSkip())
                     || (null == disk.getTargetCurrent())
                     || ((false == cleanup) && disk.isProcessed())) {
                    disk.setTag(-1);
                    continue;
                }

                final DisksPair.Builder pair = commonDiskPair(disk, tag, state);
                disk.setTag(tag++);

                // The pair names the ".cbt" file from prepareCbt only when tracking is in use or
                // this is cleanup, a previous dirty bitmap exists, and the base is not being
                // rebuilt.
                if ((cleanup || utilizeCbt)
                        && (null != ((com.ralvidex.nbr.controller.proxmox.state.DiskState)disk).getPreviousDirtyBitmapName())
                        && (DiffBaseAction.REBUILD != disk.getBaseAction())) {
                    pair.setSrcChanges(generateCbtBaseName(disk.getBaseId()));
                }

                request.addDisks(pair.build());
            }
        } else {
            // Same rules as the loop above, but in label order.
            for (final DiskState disk : state.getSortedbyLabelCurrentDisksState()) {
                if (false == cleanup && ticket.getDisksToProcess() > 0
                        && request.getDisksCount() == ticket.getDisksToProcess()) {
                    break;
                }

                if (    (disk.shouldSkip())
                     || (null == disk.getTargetCurrent())
                     || ((false == cleanup) && disk.isProcessed())) {
                    disk.setTag(-1);
                    continue;
                }

                final DisksPair.Builder pair = commonDiskPair(disk, tag, state);
                disk.setTag(tag++);

                if ((cleanup || utilizeCbt)
                        && (null != ((com.ralvidex.nbr.controller.proxmox.state.DiskState)disk).getPreviousDirtyBitmapName())
                        && (DiffBaseAction.REBUILD != disk.getBaseAction())) {
                    pair.setSrcChanges(generateCbtBaseName(disk.getBaseId()));
                }

                request.addDisks(pair.build());
            }
        }
    }

    /**
     * Does nothing unless CBT is in use and there are disks. A disk is eligible when it is not
     * skipped, supports CBT, has a previous dirty bitmap name and is not set to REBUILD; the same
     * test is repeated in each loop below.
     */
    protected void prepareCbt(final ProxmoxJobTicket ticket,
            final com.ralvidex.nbr.controller.proxmox.state.ExecutionState state, final int command)
                    throws ActionException {
        if (    (false == utilizeProxmoxCbt(ticket, state, command))
                || (state.getCurrentDisksState().isEmpty())) {
            return;
        }

        final String sourceVmIdentifier = ticket.getSourceIdentifier();

        // Three parallel requests: each eligible disk appears in all three with the same tag and
        // the same export name, so the create and delete steps refer to the export made by the
        // first call.
        Request.Builder exportDirtyBitmapsRequest = Request.newBuilder();
        Request.Builder deleteExportedDirtyBitmapsRequest = Request.newBuilder();
        final Request.Builder createCbtFilesRequest = Request.newBuilder();

        ExtendedIoHandler exportDirtyBitmapsHandler;
        ExtendedIoHandler deleteExportedDirtyBitmapsHandler;
        ExtendedIoHandler createCbtFilesHandler;

        int tag = 0;
        for (final com.ralvidex.nbr.controller.proxmox.state.DiskState disk: state.getCurrentDisksState().values()) {
            if (    (disk.shouldSkip())
                 || (!disk.isSupportCbt())
                 || (null == disk.getPreviousDirtyBitmapName())
                 || (DiffBaseAction.REBUILD == disk.getBaseAction())) {
                continue;
            }

            final String exportName = StringUtils.getExportName();

            exportDirtyBitmapsRequest.addDisks(
                    DisksPair.newBuilder().setId(disk.getBaseId())
                            .setTag(tag)
                            .setSrcPath(disk.getDriveLabel())
                            .setSrcChanges(exportName)
                            .setDstPath(disk.getPreviousDirtyBitmapName()));

            deleteExportedDirtyBitmapsRequest.addDisks(
                    DisksPair.newBuilder().setId(disk.getBaseId())
                            .setTag(tag)
                            .setSrcPath(exportName));

            createCbtFilesRequest.addDisks(
                    DisksPair.newBuilder().setId(disk.getBaseId())
                            .setTag(tag)
                            .setSrcPath(disk.getPreviousDirtyBitmapName())
                            .setSrcChanges(exportName)
                            .setDstPath(generateCbtBaseName(disk.getBaseId())));

            tag++;
        }

        // No eligible disk means no remote calls at all.
        if (0 == exportDirtyBitmapsRequest.getDisksCount()) {
            return;
        }

        exportDirtyBitmapsRequest
                .setId(ticket.getNextRequestUuid(state))
                .setCommand(Command.PROXMOX_BLOCK_EXPORT_ADD.getCode())
                .setSource(Endpoint.newBuilder()
                        .setProxmox(ProxmoxEndpoint.newBuilder()
                                .setVm(ProxmoxIdentifierUtil.getVmId(sourceVmIdentifier))
                        ));

        exportDirtyBitmapsHandler = new ExtendedIoHandler(exportDirtyBitmapsRequest.getId());

        // Export failure either aborts the job under the FAIL fallback or posts one notification
        // and marks every eligible disk for a base rebuild, then returns without creating bases.
        try {
            new RemoteConnection(null, exportDirtyBitmapsHandler)
            .setConnectRetries(1)
            .send(ticket.getSourceTransporter(), exportDirtyBitmapsRequest, null);
        } catch (final ActionException ex) {
            if (DIFF_TRACKING_FALLBACK_ACTION.FAIL == ticket.cbtFallbackAction()) {
                throw new ProxmoxActionException(
                        ProxmoxFailureReason.DIRTY_BITMAP_EXPORT_FAILED, ex);
            }

            ticket.getEvent().create(ID.error24,
                    LocalizedStringHint.of("notification.hint.proxmox.cbt")).post();

            for (final com.ralvidex.nbr.controller.proxmox.state.DiskState disk: state.getCurrentDisksState().values()) {
                if (    (disk.shouldSkip())
                     || (!disk.isSupportCbt())
                     || (null == disk.getPreviousDirtyBitmapName())
                     || (DiffBaseAction.REBUILD == disk.getBaseAction())) {
                    continue;
                }

                disk.rebuildBase();
            }

            return;
        }

        // CREATE_BASE reads each exported bitmap and writes the "<baseId>.cbt" file named in the
        // disk pair.
        createCbtFilesRequest
                .setId(ticket.getNextRequestUuid(state))
                .setCommand(PrimaryProtocolExtender.Command.CREATE_BASE.getCode())
                .setSource(Endpoint.newBuilder()
                        .setProxmox(ProxmoxEndpoint.newBuilder()
                                .setVm(ProxmoxIdentifierUtil.getVmId(sourceVmIdentifier))
                        ));
        createCbtFilesRequest
        .setFlags(PrimaryProtocolExtender.proxmoxBaseFileFlag());

        // Filled by the completion handler: ids of zero-size reported files go to empty, all
        // others to generated; the loop after the finally block reads them.
        final ArrayList<String> empty = new ArrayList<String>();
        final ArrayList<String> generated = new ArrayList<String>();

        createCbtFilesHandler = new ExtendedIoHandler(createCbtFilesRequest.getId()) {
            @Override public void completed(final Status status)
                    throws ActionException {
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

        // Only the PROPRIETARY fallback notifies, and the flag is cleared after posting so at most
        // one notification is sent for this call.
        boolean notifyOnCbtFailure
            = DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY == ticket.cbtFallbackAction();
        try {
            new RemoteConnection(ticket.getUuid(), createCbtFilesHandler)
            .setConnectRetries(1)
            .setWriteTimeout(CBT_CREATE_REQUEST_TIMEOUT)
            .setIdleTimeout(5 * 60)
            .send(ticket.getSourceTransporter(), createCbtFilesRequest, ticket.getStopToken());
        } catch (final ActionException ex) {
            PluginInfoService.getService().error(Component.PROXMOX, "Generic CBT failure", ex);

            // Under FAIL the exception is thrown, but the finally block still deletes the exports
            // before it propagates.
            if (DIFF_TRACKING_FALLBACK_ACTION.FAIL == ticket.cbtFallbackAction()) {
                throw new ProxmoxActionException(
                        ProxmoxFailureReason.CBT_FILE_CREATION_FAILED, ex);
            }

            if (notifyOnCbtFailure) {
                ticket.getEvent().create(ID.error24,
                        LocalizedStringHint.of("notification.hint.proxmox.cbt")).post();
                notifyOnCbtFailure = false;
            }
        } finally {
            // The exported bitmaps are always removed, whatever the outcome of the CBT file creation.
            deleteExportedDirtyBitmapsRequest
                    .setId(ticket.getNextRequestUuid(state))
                    .setCommand(Command.PROXMOX_BLOCK_EXPORT_DELETE.getCode())
                    .setSource(Endpoint.newBuilder()
                            .setProxmox(ProxmoxEndpoint.newBuilder()
                                    .setVm(ProxmoxIdentifierUtil.getVmId(sourceVmIdentifier))
                            ));

            deleteExportedDirtyBitmapsHandler = new ExtendedIoHandler(deleteExportedDirtyBitmapsRequest.getId());
            try {
                // A failed delete is only logged and does not fail the job.
                new RemoteConnection(null, deleteExportedDirtyBitmapsHandler)
                .setConnectRetries(1)
                .send(ticket.getSourceTransporter(), deleteExportedDirtyBitmapsRequest, null);
            } catch (final ActionException ex) {
                PluginInfoService.getService().error(Component.PROXMOX,
                        "Cannot delete exported dirty bitmaps", ex);
            }
        }

        // Classifies each eligible disk by its ".cbt" name. When base creation failed and no files
        // were recorded, every eligible disk lands in the last branch and is rebuilt, and the
        // notification is not repeated because the flag was already cleared.
        for (final com.ralvidex.nbr.controller.proxmox.state.DiskState disk: state.getCurrentDisksState().values()) {
            if (    (disk.shouldSkip())
                 || (!disk.isSupportCbt())
                 || (null == disk.getPreviousDirtyBitmapName())
                 || (DiffBaseAction.REBUILD == disk.getBaseAction())) {
                continue;
            }

            final String base = generateCbtBaseName(disk.getBaseId());
            // A zero-size base means no changes: the disk is either given an uploaded header-only
            // base, when unused-block skipping and its check are both on, or marked processed so
            // the transfer skips it.
            if (empty.contains(base)) {
                if (ticket.shouldSkipUnusedBlocks() && ticket.shouldCheckSkipUnusedBlocks()) {
                    PluginInfoService.getService().debug(Component.GENERAL,
                            "Forced to use empty cbt base: " + base);
                    try {
                        uploadEmptyCbtBase(ticket, state, base);
                    } catch (final ActionException ex) {
                        PluginInfoService.getService().error(Component.GENERAL,
                                "Failed to upload empty CBT base: " + base, ex);
                        // If the upload fails, the disk is marked processed, so no transfer is
                        // attempted for it.
                        disk.setProcessed(true);
                    }
                } else {
                    PluginInfoService.getService().debug(
                            Component.GENERAL, "No changes for disk {0} - skipping",
                            disk.getSourceBase());
                    disk.setProcessed(true);
                }
            } else if (generated.contains(base)) {
                // DOUBLE_CHECK leaves the base action unchanged; other modes set DISCARD.
                if (DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)) {
                    continue;
                }
                disk.setBaseAction(DiffBaseAction.DISCARD);
            } else { // No CBT file was reported for this disk
                PluginInfoService.getService().info(Component.GENERAL,
                        "No CBT change info for disk: {0}", disk.getSourceBase());
                // A disk with no reported file aborts the job under FAIL, with the disk's source
                // as hint; otherwise it is rebuilt.
                if (DIFF_TRACKING_FALLBACK_ACTION.FAIL == ticket.cbtFallbackAction()) {
                    throw new ProxmoxActionException(ProxmoxFailureReason.CBT_FAILED)
                    .setHint(disk.getSourceBase());
                }

                if (notifyOnCbtFailure) {
                    ticket.getEvent().create(ID.error24,
                            LocalizedStringHint.of("notification.hint.proxmox.cbt")).post();
                    notifyOnCbtFailure = false;
                }

                disk.rebuildBase();
            }
        }
    }

    /**
     * Writes base as a file whose only content is CT_BASE_HEADER, in a single block. The request
     * id is the ticket uuid plus the state's next remote call index, not getNextRequestUuid.
     */
    protected void uploadEmptyCbtBase(final ProxmoxJobTicket ticket,
            final com.ralvidex.nbr.controller.proxmox.state.ExecutionState state, final String base)
                    throws ActionException {
        final ByteBuffer buffer = ByteBuffer.allocate(CT_BASE_HEADER.length);
        buffer.put(CT_BASE_HEADER);
        // Flip sets position 0 and limit 5 so the five header bytes are readable when copied into
        // the block.
        buffer.flip();

        final Request.Builder request = Request.newBuilder();

        request.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
        .setCommand(PrimaryProtocolExtender.Command.WRITE_BASE.getCode())
        .addFiles(FileHint.newBuilder()
                .setId(base)
                .setSize(buffer.array().length));

        final ExtendedIoHandler transferHandler
                = new ExtendedIoHandler(request.getId()) {
            boolean sent = false;
            // The first call drops the file hints and fills the block with the header; every later
            // call clears the block and returns false.
            @Override public boolean nextRequestChunk(final Request.Builder request) {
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

        new RemoteConnection(ticket.getUuid(), transferHandler)
        .setConnectRetries(1)
        .setWriteTimeout(5 * 60)
        .setIdleTimeout(5 * 60)
        .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
    }

    /**
     * Fills data ports and proxy endpoints. With reverse connect the target's port range is used
     * and the source side is proxied; otherwise the source's range is used and the target side is
     * proxied. A direct-connect proxy, when the ticket asks for one, is always added before the
     * main one.
     */
    protected void commonTransferProxy(final int command, final JobTicket ticket,
            final ExecutionState<?> state, final Request.Builder request) throws ActionException {
    	if (state.shouldReverseConnect()) {
            request.setDataPorts(DataTrasnferPorts.newBuilder()
                    .setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
                    .setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()));

            ProxyEndpoint.Builder proxy = null;
            // With a single transporter there is no direct-connect transporter and tr is null.
            Transporter tr = ticket.isSingleTransporter() ? null : ticket.getSourceDirectConnectTransporter();
            if (ticket.shouldAddDCTransferProxy(state.shouldReverseConnect())) {
                // Direct-connect proxies are signed for PROXY_CONNECT when the key is usable,
                // unsigned otherwise; the main proxy below is signed for the actual command.
                if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
                    proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
                } else {
                    proxy = ProxyEndpoint.newBuilder();
                }

                if (null != tr.getFingerprint()) {
                    proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                }
                setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
                        ticket.isUsePublicIpForSourcePassive(), ticket.isUseInternalIpForSourcePassive(tr));
                request.addProxy(proxy);
            }

            // Under reverse connect the source transporter proxy is added in every case, including
            // with a single transporter.
            tr = ticket.getSourceTransporter();
            proxy = null;

            if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
                proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
            } else {
                proxy = ProxyEndpoint.newBuilder();
            }

            if (null != tr.getFingerprint()) {
                proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
            }

            setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
                    ticket.isUsePublicIpForSourcePassive(),
                    ticket.isUseInternalIpForSourcePassive(tr));
            request.addProxy(proxy);
        } else {
            request.setDataPorts(DataTrasnferPorts.newBuilder()
                    .setRangeStart(ticket.getSourceTransporter().getDataPortRangeStart())
                    .setRangeEnd(ticket.getSourceTransporter().getDataPortRangeEnd()));
            ProxyEndpoint.Builder proxy = null;
            Transporter tr = ticket.isSingleTransporter() ? null : ticket.getTargetDirectConnectTransporter();
            if (ticket.shouldAddDCTransferProxy(state.shouldReverseConnect())) {
                if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
                    proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
                } else {
                    proxy = ProxyEndpoint.newBuilder();
                }

                if (null != tr.getFingerprint()) {
                    proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                }
                setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
                        ticket.isUsePublicIpForTargetPassive(), ticket.isUseInternalIpForTargetPassive(tr));
                request.addProxy(proxy);
            }

            tr = ticket.getTargetTransporter();
            proxy = null;
            // Without reverse connect the target proxy is added only when source and target use
            // separate transporters.
            if (!ticket.isSingleTransporter()) {
                if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
                    proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
                } else {
                    proxy = ProxyEndpoint.newBuilder();
                }

                if (null != tr.getFingerprint()) {
                    proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                }

                setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
                        ticket.isUsePublicIpForTargetPassive(), ticket.isUseInternalIpForTargetPassive(tr));
                request.addProxy(proxy);
            }
        }
    }
}
