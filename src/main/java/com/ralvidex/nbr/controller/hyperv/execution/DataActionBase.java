/*
 * Builds Hyper-V disk transfer requests and, before a differential run, asks the source
 * transporter to build CBT bases from each disk's change id. prepareCbt sends a CREATE_BASE
 * request and sorts the returned files into empty and generated. It then, per disk, uploads a
 * header-only base, marks the disk processed, sets DISCARD, or drops the change id and rebuilds
 * the base. transferRequest pairs the inherited header with commonTransferDisk, which tags
 * eligible disks and points them at their ".cbt" base when CBT applies; transfer sends the
 * request, and commonTransferProxy fills ports and proxy endpoints by connection direction. Disk
 * tags, processed flags and change ids live on the shared DiskState objects, so when prepareCbt
 * runs first its results decide what commonTransferDisk includes.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_FALLBACK_ACTION;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.Builder;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

import static com.ralvidex.nbr.controller.utils.ProtobufRequestUtils.hasUsableKey;
import static com.ralvidex.nbr.controller.utils.ProtobufRequestUtils.signedProxy;

/**
 * Hyper-V specialisation of the generic data action, adding CBT base preparation and Hyper-V
 * specific disk pairing and proxy setup.
 */
public abstract class DataActionBase extends com.ralvidex.nbr.controller.execution.DataActionBase {

    /**
     * Write timeout for the CREATE_BASE request in prepareCbt; the transfer and empty-base uploads
     * use their own values.
     */
    private static final int CBT_CREATE_REQUEST_TIMEOUT = 60;
    /**
     * Complete content written as an empty CBT base by uploadEmptyCbtBase; its length also becomes
     * the declared file size.
     */
    private static final byte[] CT_BASE_HEADER = new byte[] { 67, 84, 68, 66, 1 };

    /**
     * For example "disk7" gives "disk7.cbt"; the same name is the CREATE_BASE destination, the key
     * looked up in the returned file ids, and the srcChanges of the transfer, so all three must
     * agree.
     */
    protected static String generateCbtBaseName(String diskId) {
        return diskId + ".cbt";
    }

    /**
     * Fills one disk pair: attach paths win over current paths, alternates and the label are set
     * only when present, a zero capacity is left out, and block sectors are sent only when a block
     * size is known. The pair is signed last so the signature covers every field set above.
     */
    protected Request.DisksPair.Builder commonDiskPair(DiskState disk, int tag, ExecutionState<?> state) {
        Request.DisksPair.Builder m = Request.DisksPair.newBuilder();
        m.setId(disk.getBaseId()).setTag(tag);
        // The casts require a Hyper-V DiskState; any other subtype fails here with a
        // ClassCastException.
        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachPath()) {
            m.setSrcPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachPath());
        } else {
            m.setSrcPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceCurrent());
        }
        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachAlternate()) {
            m.setSrcAlternate(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachAlternate());
        }
        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachPath()) {
            m.setDstPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachPath());
        } else {
            m.setDstPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetCurrent());
        }
        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachAlternate()) {
            m.setDstAlternate(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachAlternate());
        }
        m.setSector(disk.getNextSector());
        if (0L != disk.getCapacity()) {
            m.setCapacity(disk.getCapacity());
        }
        if (null != disk.getLabel()) {
            m.setLabel(disk.getLabel());
        }
        if (state.getCurrentBlockSize() != null) {
            m.setBlockSectors((state.getCurrentMaxBlockSectors()));
        }
        if (hasEncryptedSource) {
            m.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());
        }
        signDisksPair(m, pairPreShareKey(state));
        return m;
    }

    /**
     * True only when the ticket supports CBT, no initial run is forced, and the tracking mode is
     * HYPERVISOR or DOUBLE_CHECK. An ActionException from any of these checks is swallowed and
     * yields false, so the job then runs without CBT instead of failing.
     */
    private boolean utilizeHypervCbt(HypervJobTicket ticket, com.ralvidex.nbr.controller.hyperv.state.ExecutionState state, int command) {
        try {
            return ticket.isCbtSupported() &&
                   !forceInitialRun(ticket, state, command) &&
                   (DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) || DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state));
        } catch (ActionException ignore) {}
        return false;
    }

    /**
     * Header first, then disks, because commonTransferDisk appends to the same builder and counts
     * its disks.
     */
    protected Request.Builder transferRequest(int command, JobTicket ticket, ExecutionState<?> state,
            boolean isBaseTransfer) throws ActionException {
        Request.Builder r = commonTransferHeader(command, ticket, state, isBaseTransfer);

        commonTransferDisk(command, ticket, state, isBaseTransfer, r);

        return r;
    }

    @Override
    protected void commonTransferDisk(int command, JobTicket ticket,
            ExecutionState<?> state, boolean isBaseTransfer, Builder r) throws ActionException {

        // With no disks the request keeps no disk pairs and no tags are touched.
        if (!state.getCurrentDisksState().isEmpty()) {

            int tag = 0;

            boolean utilizeCbt = utilizeHypervCbt((HypervJobTicket) ticket, (com.ralvidex.nbr.controller.hyperv.state.ExecutionState) state, command);

            // Tape sources walk disks in label order so tags follow labels; other sources use the
            // map's iteration order.
            if (ticket.isSourceTapeRepository()) {
                for (DiskState disk : state.getSortedbyLabelCurrentDisksState()) {
                    // Limits a non-base transfer to disksToProcess pairs when that is positive.
                    // For example with a limit of 2, the third eligible disk causes a return, and
                    // it and later disks keep their old tags instead of getting -1.
                    if (false == isBaseTransfer && ticket.getDisksToProcess() > 0
                            && r.getDisksCount() == ticket.getDisksToProcess()) {
                        return;
                    }
                    // A disk is included if it is not skipped, has a target, and is either part of
                    // a base transfer or not yet processed; others get tag -1.
                    if (!disk.shouldSkip() && null != disk.getTargetCurrent()
                            && (false != isBaseTransfer || !disk.isProcessed())) {
                        Request.DisksPair.Builder m = commonDiskPair(disk, tag, state);
                        // The tag stored on the disk equals the one in its pair, so included disks
                        // are numbered 0, 1, 2 in loop order with gaps never used.
                        disk.setTag(tag++);
                        // The pair reads changes from the prepared ".cbt" base only for base
                        // transfers or CBT runs, when a change id exists and the base is not being
                        // rebuilt.
                        if ((isBaseTransfer || utilizeCbt) && null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getChangeId() && DiffBaseAction.REBUILD != disk.getBaseAction()) {
                            m.setSrcChanges(generateCbtBaseName(disk.getBaseId()));
                        }

                        r.addDisks(m.build());
                    } else {
                        disk.setTag(-1);
                    }
                }
            } else {

                for (DiskState disk : state.getCurrentDisksState().values()) {
                    if (false == isBaseTransfer && ticket.getDisksToProcess() > 0
                            && r.getDisksCount() == ticket.getDisksToProcess()) {
                        return;
                    }
                    if (!disk.shouldSkip() && null != disk.getTargetCurrent()
                            && (false != isBaseTransfer || !disk.isProcessed())) {
                        Request.DisksPair.Builder m = commonDiskPair(disk, tag, state);
                        disk.setTag(tag++);
                        if ((isBaseTransfer || utilizeCbt) && null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getChangeId() && DiffBaseAction.REBUILD != disk.getBaseAction()) {
                            m.setSrcChanges(generateCbtBaseName(disk.getBaseId()));
                        }

                        r.addDisks(m.build());
                    } else {
                        disk.setTag(-1);
                    }
                }
            }
        }
    }


    /**
     * Does nothing unless CBT is used for this command and there are disks; ActionException
     * escapes only from the FAIL fallback below.
     */
    protected void prepareCbt(HypervJobTicket ticket, com.ralvidex.nbr.controller.hyperv.state.ExecutionState state, int command) throws ActionException {

        if (false == utilizeHypervCbt(ticket, state, command) || state.getCurrentDisksState().isEmpty()) {
            return;
        }

        int tag = 0;

        Request.Builder r = Request.newBuilder();
        for (com.ralvidex.nbr.controller.hyperv.state.DiskState disk : state.getCurrentDisksState().values()) {
            // Same filter as the result loop below, so every disk asked for here is later checked
            // against the returned files. Tags here are local to this request.
            if (!disk.shouldSkip() && null != disk.getChangeId() && DiffBaseAction.REBUILD != disk.getBaseAction()) {
                r.addDisks(Request.DisksPair.newBuilder().setId(disk.getBaseId()).setTag(tag++)
                        .setSrcPath(disk.getSourceCurrent()).setSrcChanges(disk.getChangeId())
                        .setDstPath(generateCbtBaseName(disk.getBaseId())));
            }
        }
        // No disk has a usable change id, so no remote call is made.
        if (0 == r.getDisksCount()) {
            return;
        }

        // The id combines the job uuid with the next call index and is handed to the handler, so
        // each remote call has its own id.
        r.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex()).setCommand(PrimaryProtocolExtender.Command.CREATE_BASE.getCode());
        final ArrayList<String> empty = new ArrayList<>();
        final ArrayList<String> generated = new ArrayList<>();
        final ExtendedIoHandler handler = new ExtendedIoHandler(r.getId()) {

            @Override
            public void completed(Status status) throws ActionException {
                super.completed(status);
                // A zero-size file means the base holds no changes; any other size counts as
                // generated. Files missing from the status appear in neither list.
                for (int i = 0; i < status.getFilesCount(); i++) {
                    if (0L == status.getFiles(i).getSize()) {
                        empty.add(status.getFiles(i).getId());
                    } else {
                        generated.add(status.getFiles(i).getId());
                    }
                }
            }
        };

        // Only the PROPRIETARY fallback posts the RCT notification, and the flag drops to false
        // after posting, so at most one notification is posted per call.
        boolean notifyOnCbtFailure = ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
        // A failed request is only logged; the lists may then lack entries, and those disks fall
        // through to the no-change-info branch below.
        try {
            new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(1)
                    .setWriteTimeout(CBT_CREATE_REQUEST_TIMEOUT).setIdleTimeout(300).send(ticket.getSourceTransporter(),
                            r, ticket.getStopToken());
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, "Generic CBT failure", ex);
            if (notifyOnCbtFailure) {
                ticket.getEvent()
                        .create(ID.error24, LocalizedStringHint.of("notification.hint.hyperv.rct"))
                        .post();
                notifyOnCbtFailure = false;
            }
        }

        for (com.ralvidex.nbr.controller.hyperv.state.DiskState disk : state.getCurrentDisksState().values()) {
            if (!disk.shouldSkip() && null != disk.getChangeId() && DiffBaseAction.REBUILD != disk.getBaseAction()) {
                final String base = generateCbtBaseName(disk.getBaseId());
                // With both skip-unused-blocks checks on, an empty base is replaced by a
                // header-only upload and the disk stays in the transfer; if the upload fails the
                // disk is marked processed instead. Otherwise the disk is marked processed, which
                // keeps it out of a later non-base transfer.
                if (empty.contains(base)) {
                    if (ticket.shouldSkipUnusedBlocks() && ticket.shouldCheckSkipUnusedBlocks()) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                            "Forced to use empty cbt base: " + base);
                        try {
                            uploadEmptyCbtBase(ticket, state, base);
                            continue;
                        } catch (ActionException ex) {
                            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                                "Failed to upload empty CBT base: " + base, ex);
                            disk.setProcessed(true);
                            continue;
                        }
                    }

                    // fallthrough
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "No changes for disk {0} - skipping", disk.getSourceBase());
                    disk.setProcessed(true);
                    continue;
                }
                if (generated.contains(base)) {
                    // DOUBLE_CHECK keeps the current base action; every other mode discards the
                    // base.
                    if (DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state)) {
                        disk.setBaseAction(DiffBaseAction.DISCARD);
                    }
                    continue;
                }

                // Reached when the base is in neither list, whether the request failed or the
                // status left it out.
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "No CBT change info for disk: {0}", disk.getSourceBase());

                // FAIL aborts on the first such disk, leaving the disks after it unchecked.
                if (ticket.cbtFallbackAction() == DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                    throw new HypervActionException(HypervActionException.HypervFailureReason.CBT_FAILED).setHint(disk.getSourceBase());
                }
                if (notifyOnCbtFailure) {
                    ticket.getEvent()
                            .create(ID.error24, LocalizedStringHint.of("notification.hint.hyperv.rct"))
                            .post();
                    notifyOnCbtFailure = false;
                }
                // Without a change id, commonTransferDisk sets no srcChanges for this disk, and
                // rebuildBase changes how its base is handled.
                disk.setChangeId(null);
                disk.setCbtRequiresReset(false);
                disk.rebuildBase();
            }
        }
    }

    /**
     * Sends one WRITE_BASE request whose file hint names the base with the header's length, then
     * streams the header as a single block.
     */
    private void uploadEmptyCbtBase(HypervJobTicket ticket, com.ralvidex.nbr.controller.hyperv.state.ExecutionState state, String base) throws ActionException {
        final ByteBuffer buffer = ByteBuffer.allocate(CT_BASE_HEADER.length);
        buffer.put(CT_BASE_HEADER);
        // Flip sets the limit to the header length and the position to zero so copyFrom reads
        // exactly the header bytes.
        buffer.flip();
        Request.Builder r = Request.newBuilder();
        r.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex()).setCommand
            (PrimaryProtocolExtender.Command.WRITE_BASE.getCode()).addFiles(PrimaryProtocol.FileHint.newBuilder().setId
            (base).setSize(buffer.array().length));
        ExtendedIoHandler transferHandler = new ExtendedIoHandler(r.getId()) {

            boolean sent = false;

            // First call swaps the file hints for the header block and returns true; every later
            // call clears the block and returns false, ending the stream after one chunk.
            @Override
            public boolean nextRequestChunk(Builder request) {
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

        new RemoteConnection(ticket.getUuid(), transferHandler).setConnectRetries(1).setWriteTimeout(300)
            .setIdleTimeout(300).send(ticket.getSourceTransporter(), r, ticket.getStopToken());
    }

    /**
     * Sends the prepared request and records a completed transfer cycle.
     */
    @Override
    protected void transfer(JobTicket ticket, Request.Builder r, ExecutionState<?> state) throws ActionException {

        final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, r, state);

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Data transfer request={2}", ticket.getJob()
                .getUuid(), this.getClass().getSimpleName(), PluginInfoService.getService()
                        .getObjectDump(r));

        try {
            final Transporter transporter = getTransporter(ticket, state);
            // For VM backups in the forward direction, the source transporter's host proxy info,
            // if any, is copied onto the transporter used for this connection.
            if (ticket.getJob() instanceof VmBackupJob && !state.shouldReverseConnect()) {
                final TransporterHostProxyInfo transporterHostProxyInfo = ticket.getSourceTransporter()
                        .getInfo()
                        .getTransporterHostProxyInfo();
                if (Objects.nonNull(transporterHostProxyInfo)) {
                    transporter.getInfo()
                            .setTransporterHostProxyInfo(transporterHostProxyInfo);
                }
            }
            // Up to three connect retries; an ActionException goes to the inherited
            // reverse-connect handler, and the cycle is recorded afterwards unless that handler
            // throws.
            new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                    .setConnectRetryInterval(60000L, 300000L).setIdleTimeout(300).setStallTimeout(1800)
                    .setSendCancel(true).send(transporter, r, ticket.getStopToken());

        } catch (ActionException ex) {
            super.handleReverseConnectByException(ticket, r, state, handler, ex);
        }

        state.getStateInfo()
                .completedDataTransferCycle();
    }


    /**
     * Reverse connect takes data ports from the target transporter and always adds the source
     * endpoint; forward takes them from the source and adds the target endpoint only when two
     * transporters are used. In both, an optional DC proxy signed with PROXY_CONNECT is added
     * first.
     */
    @Override
    protected void commonTransferProxy(int command, JobTicket ticket, ExecutionState<?> state, Builder r)
            throws ActionException {

        if (state.shouldReverseConnect()) {

            r.setDataPorts(Request.DataTrasnferPorts.newBuilder()
                    .setRangeStart(ticket.getTargetTransporter()
                            .getDataPortRangeStart())
                    .setRangeEnd(ticket.getTargetTransporter()
                            .getDataPortRangeEnd()));

            Request.ProxyEndpoint.Builder proxy = null;
            Transporter tr = ticket.isSingleTransporter() ? null : ticket.getSourceDirectConnectTransporter();
            if (ticket.shouldAddDCTransferProxy(state.shouldReverseConnect())) {

                // A usable key yields a signed endpoint, otherwise an unsigned one; the thumbprint
                // is set only when a fingerprint exists.
                if (hasUsableKey(tr.getKey())) {
                    proxy = signedProxy(r.getId(), PROXY_CONNECT, tr.getKey());
                } else {
                    proxy = Request.ProxyEndpoint.newBuilder();
                }
                if (null != tr.getFingerprint()) {
                    proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                }
                setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive(),
                        ticket.isUseInternalIpForSourcePassive(tr));
                r.addProxy(proxy);
            }
            tr = ticket.getSourceTransporter();
            proxy = null;
            // The source endpoint is signed for the request's own command rather than
            // PROXY_CONNECT.
            if (hasUsableKey(tr.getKey())) {
                proxy = signedProxy(r.getId(), command, tr.getKey());
            } else {
                proxy = Request.ProxyEndpoint.newBuilder();
            }
            if (null != tr.getFingerprint()) {
                proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
            }
            setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive(),
                    ticket.isUseInternalIpForSourcePassive(tr));
            r.addProxy(proxy);
        } else {

            r.setDataPorts(Request.DataTrasnferPorts.newBuilder()
                    .setRangeStart(ticket.getSourceTransporter()
                            .getDataPortRangeStart())
                    .setRangeEnd(ticket.getSourceTransporter()
                            .getDataPortRangeEnd()));

            Request.ProxyEndpoint.Builder proxy = null;
            Transporter tr = ticket.isSingleTransporter() ? null : ticket.getTargetDirectConnectTransporter();
            if (ticket.shouldAddDCTransferProxy(state.shouldReverseConnect())) {

                if (hasUsableKey(tr.getKey())) {
                    proxy = signedProxy(r.getId(), PROXY_CONNECT, tr.getKey());
                } else {
                    proxy = Request.ProxyEndpoint.newBuilder();
                }
                if (null != tr.getFingerprint()) {
                    proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                }
                setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForTargetPassive(),
                        ticket.isUseInternalIpForTargetPassive(tr));
                r.addProxy(proxy);
            }
            tr = ticket.getTargetTransporter();
            proxy = null;
            // With a single transporter no separate target endpoint is added.
            if (!ticket.isSingleTransporter()) {
                if (hasUsableKey(tr.getKey())) {
                    proxy = signedProxy(r.getId(), command, tr.getKey());
                } else {
                    proxy = Request.ProxyEndpoint.newBuilder();
                }
                if (null != tr.getFingerprint()) {
                    proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                }
                setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForTargetPassive(),
                        ticket.isUseInternalIpForTargetPassive(tr));
                r.addProxy(proxy);
            }
        }

    }
}
