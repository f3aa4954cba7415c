/*
 * Builds, patches and sends the protocol requests that move disk or folder data between a source
 * and a target transporter, and manages the differential bases those transfers leave behind. A
 * request is assembled in a fixed order: commonTransferHeader sets the id and flags
 * (commonTransferFlags also refreshes the forward-connect key) and the proxy chain, then
 * commonTransferDisk adds the disk or folder pairs signed with HMAC tokens. transfer sends it, and
 * on an early connection failure handleReverseConnectByException rewrites the request for the
 * opposite direction and sends it once more. Rebuild requests, which read from the target, are
 * built and sent by rebuildBase and rebuildBases. commit, prepareRetransfer and
 * checkAndSetTargetBase decide which bases are discarded, kept or advanced, sharing the base-id
 * sets that commit fills.
 */
package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Abstract action holding the shared request-building, signing, fallback and base-bookkeeping
 * steps; instance fields carry state between calls, so one instance serves one transfer flow at a
 * time.
 */
public abstract class DataActionBase extends ActionBase {
    // Failures meaning that the connection to a transporter could not be established.
    private static final Set<ActionException.FailureReason> FALLBACK_CONNECT_FAILURES =
            EnumSet.of(
                    ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION,
                    ActionException.FailureReason.TRANSPORTER_CONNECTION,
                    ActionException.FailureReason.TRANSPORTER_CONNECTION_REFUSED,
                    ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT,
                    ActionException.FailureReason.INVALID_ADDRESS,
                    ActionException.FailureReason.CONNECTION_NOT_SECURE,
                    ActionException.FailureReason.CERTIFICATE_EXPIRED,
                    ActionException.FailureReason.CERTIFICATE_NOT_YET_VALID,
                    ActionException.FailureReason.CERTIFICATE_CHANGED,
                    ActionException.FailureReason.CA_CERTIFICATE_ABSENT,
                    ActionException.FailureReason.CERTIFICATE_FORGED,
                    ActionException.FailureReason.CERTIFICATE_CHAIN_FORGED
            );

    public static final int CLEANUP_TIMEOUT = 60;
    /**
     * Its bytes are the first input of every pair token in signDisksPair and signFoldersPair, so
     * changing the value changes every token the transporters check.
     */
    private static final String productName = "Example Data Suite";
    /**
     * Command code signed into direct-connect proxy endpoints and, as a 4-byte little-endian
     * integer, appended as the last HMAC input of every pair token.
     */
    protected static final int PROXY_CONNECT = 11;

    //Flag is set if Source is encrypted
    protected boolean hasEncryptedSource = false;
    //Flag is set if Target is encrypted
    protected boolean hasEncryptedTarget = false;

    // Bases the in-step sync down could not install.
    private Set<String> uninstalledBaseIds = Collections.emptySet();
    // Bases the in-step sync down kept instead of replacing them.
    private final Set<String> pinnedBaseIds = new HashSet<>();

    /**
     * Number of batches needed to send the disks still to process when at most getDisksToProcess
     * pairs go in one request; a non-positive batch size means all disks go in one cycle.
     */
    protected int calculateTransferCycles(JobTicket ticket, ExecutionState<?> state) {
        try {
            int transferCycles = 1;
            final int disksToProcess = ticket.getDisksToProcess();
            if (disksToProcess > 0) {
                final int currentToProcess = state.countCurrentDisksToProcess();
                // Ceiling division: for example 7 disks to process with 3 per batch gives 7 / 3 =
                // 2, remainder 1, so 3 cycles; 6 disks give exactly 2.
                transferCycles = currentToProcess / disksToProcess;
                if ((currentToProcess % disksToProcess) != 0) transferCycles++;
            }
            return transferCycles;
        } catch (ActionException ignore) {
        }
        return 1;
    }

    /**
     * Same ceiling division as calculateTransferCycles, but counts the disks whose base must be
     * rebuilt; for example 5 rebuilds with 2 per batch gives 2 + 1 = 3 cycles.
     */
    protected int calculateRebuildCycles(JobTicket ticket, ExecutionState<?> state) {
        try {
            int rebuildCycles = 1;
            final int disksToProcess = ticket.getDisksToProcess();
            if (disksToProcess > 0) {
                final int currentToRebuild = state.countCurrentDisksToRebuild();
                rebuildCycles = currentToRebuild / disksToProcess;
                if ((currentToRebuild  % disksToProcess) != 0) rebuildCycles++;
            }
            return rebuildCycles;
        } catch (ActionException ignore) {
        }
        return 1;
    }

    /**
     * Each call takes a new remote call index from the state, so the id is ticket uuid, a dash,
     * and that index, and no two requests of a run share an id.
     */
    protected PrimaryProtocol.Request.Builder commonTransferHeader(int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup)
            throws ActionException {
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex()).setCommand(command);
        // Flags come before the proxy chain, and commonTransferFlags also stores the ticket's
        // forward-connect key that pair signing reads later.
        final int flags = commonTransferFlags(command, ticket, state, cleanup);
        request.setFlags(flags);
        commonTransferProxy(command, ticket, state, request);
        return request;
    }

    /**
     * Adds the data port range and the proxy chain for the current direction. In reverse mode the
     * ports come from the target transporter, and the chain is the source-side direct-connect
     * proxy (if any) followed by the source transporter. In forward mode the ports come from the
     * source transporter, and the chain is the target-side direct-connect proxy followed by the
     * target transporter.
     */
    protected void commonTransferProxy(final int command, JobTicket ticket, ExecutionState<?> state, final PrimaryProtocol.Request.Builder request)
            throws ActionException {
        if (state.shouldReverseConnect()) {
            request.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                    .setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
                    .setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()));
            prepareDirectConnectProxy(ticket, request, true);
            final Transporter tr = ticket.getSourceTransporter();
            //Sign backupProxy request for key-approve (or not sign if there is no key)
            final PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
            // A usable key yields an endpoint signed over the request id and command; without one
            // the endpoint is sent unsigned.
            if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
                proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
            } else {
                proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
            }
            // A null fingerprint leaves the thumbprint unset rather than failing.
            if (null != tr.getFingerprint()) { //if null - maybe it is test run
                proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
            }
            setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive(), ticket.isUseInternalIpForSourcePassive(tr));
            request.addProxy(proxy);
        } else {
            request.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                    .setRangeStart(ticket.getSourceTransporter().getDataPortRangeStart())
                    .setRangeEnd(ticket.getSourceTransporter().getDataPortRangeEnd()));
            prepareDirectConnectProxy(ticket, request, false);
            final Transporter tr = ticket.getTargetTransporter();
            // The target transporter is added as a proxy only when its host or port differ from
            // the source's; when both match, source and target are one transporter and the request
            // carries at most the direct-connect proxy.
            if ((true != tr.getHost().equals(ticket.getSourceTransporter().getHost())) || (!tr.getPort().equals(ticket.getSourceTransporter().getPort()))) {
                //Sign backupProxy request for key-approve (or not sign if there is no key)
                final PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
                if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
                    proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
                } else {
                    proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
                }
                if (null != tr.getFingerprint()) { //if null - maybe it is test run
                    proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                }
                setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForTargetPassive(), ticket.isUseInternalIpForTargetPassive(tr));
                request.addProxy(proxy);
            }
        }
    }

    /**
     * Chooses the address the proxy endpoint advertises. Passive direct connect uses the internal
     * IP and port when asked and both are present, otherwise the public IP (only if non-blank) and
     * public port when asked. If neither is asked it keeps the transporter's own host and port.
     * Active direct connect keeps the host but switches to the internal port. The data port range
     * and bandwidth limit always come from the transporter and the ticket.
     */
    protected void setProxyInfo(final PrimaryProtocol.Request.ProxyEndpoint.Builder proxy, final Transporter tr, long proxyBandwidthLimit, final boolean isUsePublicIp, final boolean isUseInternalIp) throws ActionException {
        String host = tr.getHost();
        int port = tr.getPort();
        TransporterHostInfo dcTransporter = tr.getInfo();

        if (dcTransporter.isPassiveDirectConnect()) {
            String internalIp = dcTransporter.getInternalIp();
            String publicIp = dcTransporter.getPublicIP();
            // A blank internal IP or a missing internal port makes this branch fall through to the
            // public-IP choice.
            if (isUseInternalIp && (null != internalIp) && !internalIp.trim().isEmpty() && (null != dcTransporter.getInternalPort())) {
                host = internalIp;
                port = dcTransporter.getInternalPort();
            } else if (isUsePublicIp) {
                if (null != publicIp && !publicIp.trim().isEmpty()) {
                    host = publicIp;
                }
                // For example, with public IP present and public port null, the host becomes the
                // public IP and the port stays tr.getPort().
                port = Optional.ofNullable(dcTransporter.getPublicPort()).orElse(port);
            }
        } else if (tr.getInfo().isActiveDirectConnect()) {
            // Active direct connect keeps the host but uses the internal port
            port = tr.getInternalPort();
        }

        proxy.setHost(host)
                .setPort(port)
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(tr.getDataPortRangeStart())
                        .setRangeEnd(tr.getDataPortRangeEnd()))
                .setBandwidthLimit(proxyBandwidthLimit);
    }

    /**
     * Set from the ticket by commonTransferFlags and commonTransferDisk and read by
     * pairPreShareKey; it stays null until one of those has run for the ticket.
     */
    private byte[] forwardConnectPreShareKey = null;

    /**
     * Key used for transfer pair tokens. A null state key gives null, so pairs stay unsigned; in
     * reverse mode the state key is used; in forward mode a present state key is swapped for
     * forwardConnectPreShareKey.
     */
    protected byte[] pairPreShareKey(final ExecutionState<?> state) {
        final byte[] key = state.getDirectConnectPreShareKey();
        // In forward mode a present key is replaced by the ticket's forward-connect key
        return (null != key) && !state.shouldReverseConnect() ? forwardConnectPreShareKey : key;
    }

    /**
     * Builds the request flag word. Exactly one operation mode is chosen, in this precedence:
     * cleanup, forced full sync when no change tracking is used, forced filter in double-check
     * mode, or normal mode. Direction, compression, encryption, logging, swap, empty-space,
     * profiling and backup-encryption bits are then ORed in.
     */
    protected int commonTransferFlags(final int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup)
            throws ActionException {
        // Refreshing the key here is what lets pairs built afterwards in the same request use the
        // ticket's current forward-connect key.
        forwardConnectPreShareKey = ticket.getForwardConnectPreShareKey();
        int flags = 0;
        if (cleanup) {
            flags |= PrimaryProtocolExtender.cleanupOperationMode();
        } else if (JobConstants.DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state)) {
            flags |= PrimaryProtocolExtender.forceFullSyncOperationMode();
        } else if (JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)) {
            flags |= PrimaryProtocolExtender.forceFilterOperationMode();
        } else {
            flags |= PrimaryProtocolExtender.normalOperationMode();
        }
        if (state.shouldReverseConnect()) {
            flags |= PrimaryProtocolExtender.reverseConnectFlag();
        }
        flags |= commonCompressionFlags(command, ticket);
        // The compression bits of the target storage are added only when data compression is off,
        // because commonCompressionFlags has already resolved them when it is on; a read failure
        // adds nothing.
        if (ticket.shouldRetainCompression(state)) {
            flags |= PrimaryProtocolExtender.retainCompressionFlag();
            if (!ticket.useDataCompression()) {
                int useCompressionFlags = 0;
                try {
                    useCompressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
                } catch (ActionException e) {
                }
                flags |= useCompressionFlags;
            }
        }
        if (ticket.useDataEncryption()) {
            // Transport encryption is only flagged when data crosses between two transporters.
            if (false == ticket.isSingleTransporter()) {
                flags |= PrimaryProtocolExtender.encryptionFlag();
            }
        }
        if (ticket.enableDebugLogging()) {
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }
        if (ticket.shouldSkipSwap()) {
            flags |= PrimaryProtocolExtender.skipSwapFlag();
        }
        if (ticket.shouldSkipUnusedBlocks()) {
            flags |= PrimaryProtocolExtender.skipEmptySpace();
            if (ticket.shouldCheckSkipUnusedBlocks()) {
                flags |= PrimaryProtocolExtender.skipEmptySpaceCheck();
            }
        }
        // Bottleneck detection is only requested together with profiling, and only if every
        // participant supports it.
        if (ticket.isProfilingEnabled()) {
            flags |= PrimaryProtocolExtender.profilingFlag();
            flags |= bottleneckDetectionFlags(ticket);
        }

        if (ticket.useBackupEncryption()) {
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();
            // Re-encryption on the target is only asked for a backup copy whose source is
            // encrypted and whose target is encrypted too.
            if (ticket.isBackupCopyJob() && ticket.hasEncryptedSource() && ticket.isEncryptedOnTarget()) {
                flags |= PrimaryProtocolExtender.targetReencryptionFlag();
            }
        }
        return flags;
    }

    /**
     * Returns the {@link PrimaryProtocolExtender#bottleneckDetectionFlag()} bit when every transporter
     * taking part in the transfer supports bottleneck detection. Otherwise the job is marked as
     * bottleneck unsupported, a one-time DTC001 event naming the incompatible participants is
     * posted and no bit is returned.
     */
    protected int bottleneckDetectionFlags(JobTicket ticket) throws ActionException {
        // An empty list, including the case where a transporter is missing, means the detection
        // bit is returned.
        final List<String> incompatible = collectBottleneckIncompatibleTransporters(ticket);
        if (incompatible.isEmpty()) {
            return PrimaryProtocolExtender.bottleneckDetectionFlag();
        }

        // The job is marked on every call, the event is posted only once per ticket
        final JobProgressListener progress = ticket.getProgress();
        // The progress listener may be absent, in which case only the event step below runs.
        if (null != progress) {
            progress.markBottleneckUnsupported();
        }
        // The notified flag on the ticket limits the event to the first call; the flag is set
        // before posting.
        if (!ticket.isBottleneckUnsupportedNotified()) {
            ticket.setBottleneckUnsupportedNotified(true);

            // Each incompatible id becomes one string hint of the event, in the order they were
            // collected.
            final Hint[] hints = incompatible.stream().map(StringHint::of).toArray(Hint[]::new);
            ticket.getEvent().create(NotificationService.ID.dtc001, hints).post();
        }
        return 0;
    }

    /**
     * Returns the ids of the transporters and proxy hosts of the transfer that lack bottleneck
     * detection, each distinct object listed once.
     */
    protected List<String> collectBottleneckIncompatibleTransporters(JobTicket ticket) throws ActionException {
        final List<String> incompatible = new ArrayList<>();

        final Transporter source = ticket.getSourceTransporter();
        final Transporter target = ticket.getTargetTransporter();
        // Without both ends there is nothing to check, so the caller treats the transfer as
        // supporting detection.
        if ((null == source) || (null == target)) {
            return incompatible;
        }

        if (!source.getInfo().isSupportsBottleneckDetection()) {
            incompatible.add(bottleneckParticipantId(source));
        }
        // Duplicates are excluded by object identity, not by equality: a single transporter
        // serving as both source and target is listed once.
        if ((target != source) && !target.getInfo().isSupportsBottleneckDetection()) {
            incompatible.add(bottleneckParticipantId(target));
        }

        final TransporterHostProxyInfo sourceProxyInfo = source.getInfo().getTransporterHostProxyInfo();
        if (null != sourceProxyInfo && !sourceProxyInfo.isSupportsBottleneckDetection()) {
            incompatible.add(bottleneckParticipantId(sourceProxyInfo));
        }
        final TransporterHostProxyInfo targetProxyInfo = target.getInfo().getTransporterHostProxyInfo();
        // A proxy info object shared by both ends is listed once, again by identity.
        if ((null != targetProxyInfo) && (targetProxyInfo != sourceProxyInfo) && !targetProxyInfo.isSupportsBottleneckDetection()) {
            incompatible.add(bottleneckParticipantId(targetProxyInfo));
        }

        final Transporter sourceDc = ticket.getSourceDirectConnectTransporter();
        // Direct-connect transporters are listed only when they are distinct objects from the ends
        // already checked.
        if ((null != sourceDc) && (sourceDc != source) && (sourceDc != target) && !sourceDc.getInfo().isSupportsBottleneckDetection()) {
            incompatible.add(bottleneckParticipantId(sourceDc));
        }
        final Transporter targetDc = ticket.getTargetDirectConnectTransporter();
        if ((null != targetDc) && (targetDc != source) && (targetDc != target) && (targetDc != sourceDc)
                && !targetDc.getInfo().isSupportsBottleneckDetection()) {
            incompatible.add(bottleneckParticipantId(targetDc));
        }
        return incompatible;
    }

    /**
     * UUID when present, otherwise {@code Transporter.getName()}.
     */
    private static String bottleneckParticipantId(final Transporter transporter) {
        final String uuid = transporter.getInfo().getUuid();
        // An empty uuid counts as absent, so the name is used instead.
        return ((null != uuid) && !uuid.isEmpty()) ? uuid : transporter.getName();
    }

    private static String bottleneckParticipantId(final TransporterHostProxyInfo proxyInfo) {
        final String uuid = proxyInfo.getUuid();
        // Proxy participants fall back to their proxy host when the uuid is null or empty.
        return ((null != uuid) && !uuid.isEmpty()) ? uuid : proxyInfo.getProxyHost();
    }

    /**
     * Resolves the compression bits of a request. With backup encryption, BACKUP and COPY compute
     * the bits and store them in the ticket's BackupEncryptionInfo, while other commands reuse the
     * stored bits. Without encryption and with data compression on, the target storage bits are
     * used, then the source storage bits, then the default compression flag plus a level bit. With
     * compression off the result is 0.
     */
    protected int commonCompressionFlags(int command, JobTicket ticket) {
        int compressionFlags = 0;
        final boolean isBackupOrBackupCopy = PrimaryProtocolExtender.Command.BACKUP.getCode() == command
                || PrimaryProtocolExtender.Command.COPY.getCode() == command;
        if (ticket.useBackupEncryption()) {
            if (isBackupOrBackupCopy) {
                compressionFlags = encryptedPayloadCompressionFlags(ticket,
                        PrimaryProtocolExtender.Command.COPY.getCode() == command);
                // We need to remember chosen compression for further retransfers
                ticket.getBackupEncryptionInfo().setCompressionFlag(compressionFlags);
            } else {
                // This relies on an earlier BACKUP or COPY call on the same ticket having stored
                // the bits; until then the stored value is whatever the info object holds.
                compressionFlags = ticket.getBackupEncryptionInfo().getCompressionFlag();
            }
        } else {
            if (ticket.useDataCompression()) {
                try {
                    compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
                } catch (ActionException e) {
                }
                if (0 == compressionFlags) {
                    try {
                        compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getSourceBackupDataStorage());
                    } catch (ActionException e) {
                    }
                }
                // Neither storage reported compression bits, so the ticket's own setting decides:
                // for example BEST gives compressionFlag() | 0x200, MEDIUM gives compressionFlag()
                // | 0x100, and any other level gives just compressionFlag().
                if (0 == compressionFlags) {
                    // compression is not enabled for the destination
                    compressionFlags = PrimaryProtocolExtender.compressionFlag();
                    switch (ticket.getDataCompression()) {
                        case BEST:
                            compressionFlags |= 0x200;
                            break;
                        case MEDIUM:
                            compressionFlags |= 0x100;
                            break;
                        default:
                            compressionFlags |= 0;
                            break;
                    }
                }
            }
        }
        return compressionFlags;
    }

    /**
     * Resolves the compression bits of an encrypted transfer. A copy from an encrypted source reuses
     * the bits stored in the {@link BackupEncryptionInfo}; otherwise they are read from the target
     * backup data storage.
     */
    public static int encryptedPayloadCompressionFlags(final JobTicket ticket, final boolean isCopy) {
        final BackupEncryptionInfo info = ticket.getBackupEncryptionInfo();
        // A null info or an unencrypted source falls through to reading the target storage.
        if (isCopy && (null != info) && info.hasEncryptedSource()) {
            return info.getCompressionFlag();
        }
        try {
            return BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
        } catch (ActionException ignore) {
        }
        return 0;
    }

    /**
     * Builds a transfer pair from the disk's current source and target paths, resuming at its next
     * sector. Capacity is sent only when non-zero, the label only when present, and the token is
     * signed with pairPreShareKey. The sector size comes from the disk, or else from the state.
     * Block sectors are set only when the state has a current block size. Pairs from an encrypted
     * source carry the encrypted-content flag.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(final DiskState disk, final int tag, final ExecutionState<?> state) {
        final PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();
        pair.setId(disk.getBaseId()).setTag(tag).setSrcPath(disk.getSourceCurrent()).setDstPath(disk.getTargetCurrent())
                .setSector(disk.getNextSector());
        if (0L != disk.getCapacity()) pair.setCapacity(disk.getCapacity());
        if (null != disk.getLabel()) pair.setLabel(disk.getLabel());
        // The token covers only productName, the pair id and PROXY_CONNECT, so fields set after
        // signing do not change it.
        signDisksPair(pair, pairPreShareKey(state));
        final Integer sectorSize = disk.getSectorSize() == null
                ? state.getCurrentSectorSize()
                : disk.getSectorSize();
        if (sectorSize != null) {
            pair.setSectorSize(sectorSize);
        }
        if (state.getCurrentBlockSize() != null) {
            // sectorSize may still be null here when neither the disk nor the state has one; it is
            // passed on as is.
            pair.setBlockSectors(state.getCurrentMaxBlockSectors(sectorSize));
        }
        if (hasEncryptedSource) {
            pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());
        }
        return pair;
    }

    /**
     * A transfer pair signed with the given key instead of pairPreShareKey; a null key leaves it
     * unsigned.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(final DiskState disk, final int tag, final byte[] preShareKey,
                                    final ExecutionState<?> state) {
        // clearToken drops the pairPreShareKey signature so the pair carries either the given
        // key's token or none.
        final PrimaryProtocol.Request.DisksPair.Builder pair = commonDiskPair(disk, tag, state).clearToken();
        signDisksPair(pair, preShareKey);
        return pair;
    }

    /**
     * Folder pair counterpart of commonDiskPair: it sends the source base rather than the current
     * path, carries the next sector as its last good point, has no destination path, and is signed
     * last with pairPreShareKey.
     */
    protected PrimaryProtocol.Request.FoldersPair.Builder commonFolderPair(final DiskState folder, final int tag, final ExecutionState<?> state,
                                       final JobTicket ticket) {
        final PrimaryProtocol.Request.FoldersPair.Builder pair = PrimaryProtocol.Request.FoldersPair.newBuilder();
        pair.setId(folder.getBaseId()).setTag(tag).setSrcPath(folder.getSourceBase()).setLastGoodPoint(folder.getNextSector());

        final Integer sectorSize = folder.getSectorSize() == null
                ? state.getCurrentSectorSize()
                : folder.getSectorSize();
        if (sectorSize != null) {
            pair.setSectorSize(sectorSize);
        }
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors(sectorSize));
        }
        if (hasEncryptedSource) {
            pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());
        }
        signFoldersPair(pair, pairPreShareKey(state));
        return pair;
    }

    /**
     * Rebuild pairs use the state's direct-connect key directly, so unlike transfer pairs the
     * forward-connect key is never substituted.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(final DiskState disk, final int tag, final ExecutionState<?> state) {
        return rebuildDiskPair(disk, tag, state, state.getDirectConnectPreShareKey());
    }

    /**
     * A rebuild pair signed with the given key; a null key leaves it unsigned.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(final DiskState disk, final int tag, final byte[] preShareKey,
                                    final ExecutionState<?> state) {
        // Reorders the arguments into the private overload; a null key leaves the pair unsigned.
        return rebuildDiskPair(disk, tag, state, preShareKey);
    }

    /**
     * Builds a rebuild pair for a backup copy; its token is left unsigned.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildCopyDiskPair(final DiskState disk, final int tag, final ExecutionState<?> state) {
        // A null key means the private overload skips signing entirely.
        return rebuildDiskPair(disk, tag, state, null);
    }

    /**
     * A rebuild reads from the target side, so the pair's source path is the disk's target base.
     * The encrypted-content flag follows hasEncryptedTarget rather than hasEncryptedSource. Sector
     * and block sizes follow the same fallback as commonDiskPair.
     */
    private PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(final DiskState disk, final int tag, final ExecutionState<?> state,
                                    final byte[] directConnectPreShareKey) {
        final PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();
        pair.setId(disk.getBaseId()).setTag(tag).setSrcPath(disk.getTargetBase())
                .setSector(disk.getNextSector());
        if (0L != disk.getCapacity()) pair.setCapacity(disk.getCapacity());
        if (null != disk.getLabel()) pair.setLabel(disk.getLabel());

        if (hasEncryptedTarget) {
            pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());
        }

        // The explicit null check leaves the pair without a token, same as signDisksPair's own
        // null check.
        if (Objects.nonNull(directConnectPreShareKey)) {
            signDisksPair(pair, directConnectPreShareKey);
        }

        final Integer sectorSize = disk.getSectorSize() == null
                ? state.getCurrentSectorSize()
                : disk.getSectorSize();
        if (sectorSize != null) {
            pair.setSectorSize(sectorSize);
        }
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors(sectorSize));
        }
        return pair;
    }

    /**
     * Uses the state's direct-connect key unchanged, as rebuildDiskPair does.
     */
    protected PrimaryProtocol.Request.FoldersPair.Builder rebuildFolderPair(DiskState folder, int tag, ExecutionState<?> state) {
        return rebuildFolderPair(folder, tag, state, state.getDirectConnectPreShareKey());
    }

    /**
     * Folder rebuild pair from the target base and next sector; a null key leaves it unsigned, and
     * the sector size falls back from folder to state.
     */
    protected PrimaryProtocol.Request.FoldersPair.Builder rebuildFolderPair(DiskState folder, int tag, ExecutionState<?> state, byte[] directConnectPreShareKey) {
        final PrimaryProtocol.Request.FoldersPair.Builder pair = PrimaryProtocol.Request.FoldersPair.newBuilder();
        pair.setId(folder.getBaseId()).setTag(tag).setSrcPath(folder.getTargetBase())
                .setLastGoodPoint(folder.getNextSector());

        if (hasEncryptedTarget) {
            pair.setFlagsPort(PrimaryProtocolExtender.encryptedContentFlag());
        }
        if (Objects.nonNull(directConnectPreShareKey)) {
            signFoldersPair(pair, directConnectPreShareKey);
        }

        final Integer sectorSize = folder.getSectorSize() == null
                ? state.getCurrentSectorSize()
                : folder.getSectorSize();
        if (sectorSize != null) {
            pair.setSectorSize(sectorSize);
        }
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors(sectorSize));
        }
        return pair;
    }

    /**
     * Header and pairs are built on one request, so flags (and the forward-connect key) are in
     * place before any pair is signed.
     */
    protected PrimaryProtocol.Request.Builder transferRequest(int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup)
            throws ActionException {
        final PrimaryProtocol.Request.Builder request = commonTransferHeader(command, ticket, state, cleanup);
        commonTransferDisk(command, ticket, state, cleanup, request);
        return request;
    }

    /**
     * Adds one pair per disk still to send, walking the disks sorted by label. Included pairs get
     * consecutive tags from 0, and skipped, target-less or already processed disks get tag -1. A
     * batch stops at getDisksToProcess pairs unless this is a cleanup request.
     */
    protected void commonTransferDisk(final int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup, final PrimaryProtocol.Request.Builder request)
            throws ActionException {

        // Refreshed here as well, so a direct call (as from resignPairTokensForDirectConnect)
        // signs with the ticket's current forward-connect key.
        forwardConnectPreShareKey = ticket.getForwardConnectPreShareKey();

        int tag = 0;
        for (DiskState disk : state.getSortedbyLabelCurrentDisksState()) {
            // For example with getDisksToProcess 2, the third disk ends the loop once two pairs
            // are in; later disks are not visited, so their tags keep earlier values. Folder jobs
            // count folder pairs instead of disk pairs.
            if ((false == cleanup)
                    && (ticket.getDisksToProcess() > 0)
                    && ((request.getDisksCount() == ticket.getDisksToProcess())
                    || (ticket.isFolderBased() && (request.getFoldersCount() == ticket.getDisksToProcess()))
            )) {
                break;
            }

            if (disk.shouldSkip() || (null == disk.getTargetCurrent())) {
                disk.setTag(-1);
            } else {
                // Cleanup requests include processed disks as well; otherwise only unprocessed
                // ones are added.
                if (false != cleanup || !disk.isProcessed()) {
                    if (ticket.isFolderBased()) {
                        request.addFolders(commonFolderPair(disk, tag, state, ticket).build());
                    } else {
                        final PrimaryProtocol.Request.DisksPair.Builder builder = commonDiskPair(disk, tag, state);
                        // The channel count is set only when multi-channel processing is on and a
                        // per-disk count exists.
                        if (ticket.shouldEnableMultipleChannelsProcessing() && null != ticket.getChannelsPerDisk()) {
                            builder.setChannelsCount(ticket.getChannelsPerDisk());
                        }
                        request.addDisks(builder.build());
                    }
                    disk.setTag(tag++);
                } else {
                    disk.setTag(-1); // already processed
                }
            }
        }
    }

    /**
     * Re-signs the disk pair tokens of the request with the state's current direct-connect key,
     * clearing them when there is no key.
     */
    protected void resignDiskPairTokensForDirectConnect(final PrimaryProtocol.Request.Builder request, final ExecutionState<?> state) {
        final byte[] key = state.getDirectConnectPreShareKey();
        for (int i = 0; i < request.getDisksCount(); i++) {
            // Repeated protobuf messages are immutable, so each pair is copied to a builder,
            // changed and written back at the same index, keeping its tag and order.
            final PrimaryProtocol.Request.DisksPair.Builder pair = request.getDisks(i).toBuilder();
            if (null == key) {
                pair.clearToken(); // no key to sign with
            } else {
                signDisksPair(pair, key);
            }
            request.setDisks(i, pair.build());
        }
    }

    /**
     * Builds the next rebuild batch. The target endpoint becomes the request source, and the
     * command is RECOVER when it names a backup and REPLICATE otherwise. A disk is included only
     * if it has a usable target base, is neither skipped nor processed, and its base action is
     * REBUILD. Included disks get consecutive tags, every other disk visited gets -1.
     */
    protected PrimaryProtocol.Request.Builder rebuildRequest(JobTicket ticket, ExecutionState<?> state, final PrimaryProtocol.Request.Endpoint target)
            throws ActionException {

        int flags = getRebuildRequestFlags(ticket, state);
        // This takes another remote call index, so each batch has its own id.
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(target.hasBackup() ? PrimaryProtocolExtender.Command.RECOVER.getCode() : PrimaryProtocolExtender.Command.REPLICATE.getCode())
                .setFlags(flags)
                .setSource(target);
        
        int tag = 0;
        for (DiskState disk: state.getCurrentDisksState().values()) {
            // For a VMware endpoint, a target base equal to the current target marks a new disk
            // with nothing to rebuild from; a VMware disk with a null base falls to the empty-base
            // check.
            if (target.hasVmware() && (null != disk.getTargetBase())) {
                if (disk.getTargetBase().equals(disk.getTargetCurrent())) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping new disk \"{0}\"", disk.getTargetCurrent());
                    disk.setTag(-1);
                    continue;
                }
            } else if ((null == disk.getTargetBase()) || disk.getTargetBase().isEmpty()) {
                if (ticket.isFolderBased()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping empty folder \"{0}\"", (null != disk.getLabel()) ? disk.getLabel() : disk.getUuid());
                } else {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping empty disk \"{0}\"", (null != disk.getLabel()) ? disk.getLabel() : disk.getUuid());
                }
                disk.setTag(-1);
                continue;
            }

            if (disk.shouldSkip() || disk.isProcessed()) {
                disk.setTag(-1);
                continue;
            }
            if (DiskState.DiffBaseAction.REBUILD != disk.getBaseAction()) {
                disk.setTag(-1);
                continue;
            }

            // Not processed, nor skipped
            if ((ticket.getDisksToProcess() > 0) && (request.getDisksCount() == ticket.getDisksToProcess())) {
                break;
            }

            if (ticket.isFolderBased()) {
                // Backup copy jobs send folder rebuild pairs unsigned; others sign with the
                // state's direct-connect key.
                request.addFolders(rebuildFolderPair(disk, tag, state, ticket.isBackupCopyJob() ? null : state.getDirectConnectPreShareKey()));
            } else if (ticket.isBackupCopyJob()) {
                request.addDisks(rebuildCopyDiskPair(disk, tag, state));
            } else {
                request.addDisks(rebuildDiskPair(disk, tag, state));
            }
            disk.setTag(tag++);
        }

        // Cipher parameters are attached only for an encrypted target, using the target endpoint's
        // backup id.
        if (hasEncryptedTarget) {
            setupBackupCipherParams(ticket, state, target.toBuilder(), null, request,
                    target.getBackup().getId());
        }

        return request;
    }

    /**
     * Rebuild flags always combine rebuild mode with ignore-errors. Debug logging follows the
     * target transporter's log level rather than the ticket, compression bits come from the target
     * storage only when retaining compression (0 if unreadable), and an encrypted target adds the
     * source-side encryption bit.
     */
    protected int getRebuildRequestFlags(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        final Transporter transporter = ticket.getTargetTransporter();
        int flags = PrimaryProtocolExtender.rebuildBasesOperationMode() | PrimaryProtocolExtender.ignoreErrorsFlag();
        if (transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) {
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }
        if (ticket.shouldRetainCompression(state)) {
            flags |= PrimaryProtocolExtender.retainCompressionFlag();
            int compressionFlags = 0;
            try {
                compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
            } catch (ActionException e) {
            }
            flags |= compressionFlags;
        }
        if (hasEncryptedTarget) {
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();
        }
        return flags;
    }

    /**
     * Attributes internal, resource and protocol failures of a rebuild to the target endpoint,
     * unless the failure is already attributed to the proxy endpoint.
     */
    private static void attributeTargetRebuildFailure(final ActionException failure) {
        // A failure already blamed on the proxy keeps that attribution.
        if (PrimaryProtocolExtender.ErrorEndpoint.PROXY_ENDPOINT == failure.getErrorEndpoint()) {
            return;
        }

        switch (failure.getReason()) {
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                failure.setErrorEndpoint(PrimaryProtocolExtender.ErrorEndpoint.TARGET_ENDPOINT);
                break;
            default:
                break;
        }
    }

    /**
     * Any rebuild failure leaves through attributeTargetRebuildFailure, so internal, resource and
     * protocol errors reach the caller blamed on the target endpoint.
     */
    protected void rebuildBase(JobTicket ticket, ExecutionState<?> state, final PrimaryProtocol.Request.Endpoint target, final List<? extends DiskState> disks)
            throws ActionException {
        try {
            rebuildBaseOnTarget(ticket, state, target, disks);
        } catch (ActionException failure) {
            attributeTargetRebuildFailure(failure);
            throw failure;
        }
    }

    /**
     * Rebuilds the bases of the given disks in one request. An active full backup drops the bases
     * instead, without contacting any transporter: base id null, progress reset, action USE.
     */
    private void rebuildBaseOnTarget(JobTicket ticket, ExecutionState<?> state, final PrimaryProtocol.Request.Endpoint target, final List<? extends DiskState> disks)
            throws ActionException {
        // no rebuild for an active full backup: the bases are dropped instead
        if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
            for (DiskState disk: disks) {
                disk.setBaseId(null);
                disk.setNextSector(0L);
                disk.setProcessed(false);
                disk.setHasChanges(false);
                disk.setBaseAction(DiskState.DiffBaseAction.USE);
            }
            return;
        }

        final Transporter transporter = ticket.getTargetTransporter();
        int flags = getRebuildRequestFlags(ticket, state);
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(target.hasBackup() ? PrimaryProtocolExtender.Command.RECOVER.getCode() : PrimaryProtocolExtender.Command.REPLICATE.getCode())
                .setFlags(flags)
                .setSource(target);
        
        // Pairs keep each disk's existing tag rather than new numbering, and
        // DifferentialBaseHelper.Cleanup is called for the disk's base id right after its pair is
        // added.
        for (DiskState disk: disks) {
            if ((null == disk.getTargetBase()) || disk.getTargetBase().isEmpty()) {
                if (ticket.isFolderBased()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping rebuild of empty folder \"{0}\"", (null != disk.getLabel()) ? disk.getLabel() : disk.getUuid());
                } else {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping rebuild of empty disk \"{0}\"", (null != disk.getLabel()) ? disk.getLabel() : disk.getUuid());
                }
                continue;
            }
            if (ticket.isFolderBased()) {
                request.addFolders(rebuildFolderPair(disk, disk.getTag(), state, ticket.isBackupCopyJob() ? null : state.getDirectConnectPreShareKey()));
            } else if (ticket.isBackupCopyJob()) {
                request.addDisks(rebuildCopyDiskPair(disk, disk.getTag(), state));
            } else {
                request.addDisks(rebuildDiskPair(disk, disk.getTag(), state));
            }
            DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, transporter);
        }
        // With no pair to send, progress is reset and the action set to USE, but unlike the
        // active-full path the base ids are kept.
        if (0 == request.getDisksCount() && 0 == request.getFoldersCount()) {
            for (DiskState disk: disks) {
                disk.setNextSector(0L);
                disk.setProcessed(false);
                disk.setHasChanges(false);
                disk.setBaseAction(DiskState.DiffBaseAction.USE);
            }
            return;
        }

        if (hasEncryptedTarget) {
            setupBackupCipherParams(ticket, state, target.toBuilder(), null, request,
                    target.getBackup().getId());
        }

        // Opens a run in the state info before sending; completedDataTransferCycle closes it after
        // the send returns.
        state.getStateInfo().startSpilitRun();

        final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);

        // Three connect retries, a retry interval between 1*60*1000 and 5*60*1000, an idle timeout
        // of 5*60 and a stall timeout of 30*60; send throws ActionException on failure, which
        // skips every step below.
        new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                .setConnectRetryInterval(1 * 60 * 1000, 5 * 60 * 1000)
                .setIdleTimeout(5 * 60)
                .setStallTimeout(30 * 60)
                .setSendCancel(true).send(transporter, request, ticket.getStopToken());

        // Recording must run before the cleanup loop below, because it selects disks whose action
        // is still REBUILD and the loop resets that to USE.
        recordRebuiltFolderParents(ticket, disks, DifferentialBaseHelper.SyncDownRebuilt(ticket, state, transporter));
        state.getStateInfo().completedDataTransferCycle();

        if (!target.hasBackup()) {
            // REPLICATE has just finished transfer full + inc - actualize block size
            state.setPreviousBlockSize(state.getCurrentBlockSize());
        }

        // cleanup
        for (DiskState disk: disks) {
            // Resets progress so the disks are transferred again on top of the rebuilt bases.
            disk.setNextSector(0L);
            disk.setProcessed(false);
            disk.setHasChanges(false);
            disk.setBaseAction(DiskState.DiffBaseAction.USE);
        }
    }

    protected void rebuildBases(JobTicket ticket, ExecutionState<?> state, final PrimaryProtocol.Request.Endpoint target)
            throws ActionException {
        try {
            rebuildBasesOnTarget(ticket, state, target);
        } catch (ActionException failure) {
            attributeTargetRebuildFailure(failure);
            throw failure;
        }
    }

    /**
     * Sends rebuild batches until the state reports no disks left to process or a batch comes out
     * empty. Before each send, DifferentialBaseHelper.Cleanup is called for every base id in the
     * batch. After the loop, stats are reset, rebuilt parents are recorded, and REBUILD disks are
     * reset to USE with tag -1.
     */
    private void rebuildBasesOnTarget(JobTicket ticket, ExecutionState<?> state, final PrimaryProtocol.Request.Endpoint target)
            throws ActionException {
        final Transporter transporter = ticket.getTargetTransporter();
        boolean shouldShowWarningBecr007 = false;
        while (state.hasCurrentDisksToProcess()) {
            final PrimaryProtocol.Request.Builder request = rebuildRequest(ticket, state, target);
            if (ticket.isFolderBased()) {
                if (0 == request.getFoldersCount()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of folders, no more bases to rebuild");
                    break;
                }
                for (PrimaryProtocol.Request.FoldersPair folder : request.getFoldersList()) {
                    DifferentialBaseHelper.Cleanup(folder.getId(), ticket, state, transporter);
                }
            } else {
                if (0 == request.getDisksCount()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more bases to rebuild");
                    break;
                }
                for (PrimaryProtocol.Request.DisksPair disk : request.getDisksList()) {
                    DifferentialBaseHelper.Cleanup(disk.getId(), ticket, state, transporter);
                }
            }

            final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);

            new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                    .setConnectRetryInterval(1 * 60 * 1000, 5 * 60 * 1000)
                    .setIdleTimeout(5 * 60)
                    .setStallTimeout(30 * 60)
                    .setSendCancel(true).send(transporter, request, ticket.getStopToken());

            state.getStateInfo().completedDataTransferCycle();
            // The becr007 warning is armed only after a disk-based batch has actually been sent.
            shouldShowWarningBecr007 = !ticket.isFolderBased();
        }
        // Resetting stats here clears the rebuild byte counts, so they do not count as transferred
        // data; handleReverseConnectByException, for one, reads the copied total.
        state.getStateInfo().resetStats();

        // Must run before the cleanup loop below, which changes the REBUILD actions it looks for.
        recordRebuiltFolderParents(ticket, state.getCurrentDisksState().values(),
                DifferentialBaseHelper.SyncDownRebuilt(ticket, state, transporter));

        if (!target.hasBackup()) {
            // REPLICATE has just finished transfer full + inc - actualize block size
            state.setPreviousBlockSize(state.getCurrentBlockSize());
        }

        // The event is posted once per call, and only for encrypted backups that rebuilt disk
        // bases.
        if (ticket.useBackupEncryption() && shouldShowWarningBecr007) {
            ticket.getEvent().create(NotificationService.ID.becr007).post();
        }

        // cleanup
        for (DiskState disk: state.getCurrentDisksState().values()) {
            // Only disks that were rebuilt are reset; their tag goes to -1 because the pair no
            // longer exists.
            if (DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                disk.setNextSector(0L);
                disk.setProcessed(false);
                disk.setHasChanges(false);
                disk.setBaseAction(DiskState.DiffBaseAction.USE);
                disk.setTag(-1); // pair no longer exists
            }
        }
    }

    /**
     * Turns a forward request into a reverse one. It drops the proxy chain, switches the state to
     * reverse, installs the reverse-connect key and builds the reverse chain. It then re-signs the
     * pairs, and for an encrypted backup copy it copies the source cipher onto the target.
     */
    protected void patchForReverseConnect(final JobTicket ticket, final PrimaryProtocol.Request.Builder request, final ExecutionState<?> state) throws ActionException {
        request.clearProxy();
        state.setReverseConnect(true);
        final Transporter sourceDc = ticket.getSourceDirectConnectTransporter();
        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} patch for reverse data transfer with DC case: {2}",
                ticket.getJob().getUuid(), getClass().getSimpleName(), (null != sourceDc));
        // The key is replaced before the pairs are re-signed below, so the new tokens use it.
        state.setDirectConnectPreShareKey(ticket.getReverseConnectPreShareKey());
        if (ticket.useBackupEncryption()) {
            // encrypted transfers get their own reverse proxy chain
            prepareProxyForReverseConnect(ticket, request);
        } else {
            // assemble reverse data transfer request
            request.setFlags(request.getFlags() | PrimaryProtocolExtender.reverseConnectFlag());
            // With the state now reverse, commonTransferProxy takes its reverse branch and also
            // resets the data ports to the target transporter's range.
            commonTransferProxy(request.getCommand(), ticket, state, request);
        }
        // Re-signing after the key change keeps the pair tokens matching the key of the side now
        // accepting the connection.
        resignPairTokensForDirectConnect(ticket, request, state);
        // for an encrypted backup copy the target cipher is taken from the source cipher
        if (ticket.useBackupEncryption() && ticket.isBackupCopyJob()) {
            final PrimaryProtocol.Request.Endpoint.CipherParams sourceCipher = request.getSource().getCipher();
            final PrimaryProtocol.Request.Endpoint.CipherParams.Builder targetCipherBuilder =
                    sourceCipher.toBuilder();
            // The source backup id, when present, becomes the target cipher's backup token.
            if (request.getSource().hasBackup() && request.getSource().getBackup().hasId()) {
                targetCipherBuilder.setBackupToken(request.getSource().getBackup().getId());
            }
            PrimaryProtocol.Request.Endpoint.Builder target = request.getTarget().toBuilder();
            target.setCipher(targetCipherBuilder.build());
            request.setTarget(target);
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Target cipher has been updated");
        }
        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Data transfer request: {2}",
                ticket.getJob().getUuid(), getClass().getSimpleName(), PluginInfoService.getService().getRequestDump(request));
    }

    /**
     * Reverse proxy chain for encrypted transfers. It sets the reverse flag, takes the target
     * transporter's data ports and clears the request token. Then it adds the source-side
     * direct-connect proxy, signed with PROXY_CONNECT, when the ticket asks for it, and always
     * adds the source transporter, signed with the request's own command.
     */
    protected void prepareProxyForReverseConnect(JobTicket ticket, PrimaryProtocol.Request.Builder request)
            throws ActionException {
        request.setFlags(request.getFlags() | PrimaryProtocolExtender.reverseConnectFlag())
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
                        .setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()))
                // the request token is cleared
                .clearToken();
        PrimaryProtocol.Request.ProxyEndpoint.Builder proxy = null;
        // With a single transporter tr is null; shouldAddDCTransferProxy then decides whether it
        // is dereferenced.
        Transporter tr = ticket.isSingleTransporter() ? null : ticket.getSourceDirectConnectTransporter();
        if (ticket.shouldAddDCTransferProxy(true)) {
            if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
                proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
            } else {
                proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
            }
            if (null != tr.getFingerprint()) {
                proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
            }
            setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive(), ticket.isUseInternalIpForSourcePassive(tr));
            request.addProxy(proxy);
        }

        tr = ticket.getSourceTransporter();
        proxy = null;
        if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
            proxy = ProtobufRequestUtils.signedProxy(request.getId(), request.getCommand(), tr.getKey());
        } else {
            proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
        }
        if (null != tr.getFingerprint()) {
            proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
        }
        setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive(), ticket.isUseInternalIpForSourcePassive(tr));
        request.addProxy(proxy);
    }

    /**
     * Sends a PREPARE_SSBE request carrying the cipher to the source transporter, with one connect
     * attempt and write and idle timeouts of 60; a failure is logged as a warning and does not
     * stop the caller.
     */
    protected void prepareSourceSideEncryption(JobTicket ticket, ExecutionState<?> state,
                                               PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder) {
        try {
            final PrimaryProtocol.Request.Builder prepareSourceCipherRequest =
                    buildPrepareSourceEncryptionRequest(ticket, state, cipherBuilder);
            final RemoteConnection remoteConnection = new RemoteConnection(ticket.getUuid(),
                    new ExtendedIoHandler(prepareSourceCipherRequest.getId()));
            remoteConnection.setConnectRetries(1)
                    .setWriteTimeout(60)
                    .setIdleTimeout(60)
                    .send(ticket.getSourceTransporter(), prepareSourceCipherRequest, ticket.getStopToken());
        } catch (ActionException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Source transporter did not take the backup encryption key", ex);
        }
    }

    /**
     * Same request as the source variant, but sent to the target transporter; a failure is
     * likewise only logged.
     */
    protected void prepareTargetSideEncryption(JobTicket ticket, ExecutionState<?> state,
                                               PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder) {
        try {
            final PrimaryProtocol.Request.Builder prepareTargetCipherRequest =
                    buildPrepareSourceEncryptionRequest(ticket, state, cipherBuilder);
            final RemoteConnection remoteConnection = new RemoteConnection(ticket.getUuid(),
                    new ExtendedIoHandler(prepareTargetCipherRequest.getId()));
            remoteConnection.setConnectRetries(1)
                    .setWriteTimeout(60)
                    .setIdleTimeout(60)
                    .send(ticket.getTargetTransporter(), prepareTargetCipherRequest, ticket.getStopToken());
        } catch (ActionException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Target transporter did not take the backup encryption key", ex);
        }
    }

    /**
     * The prepare request takes its own remote call index and carries only the cipher in its
     * source endpoint. The proxy chain for the current direction is then cut down to its last hop.
     */
    protected PrimaryProtocol.Request.Builder buildPrepareSourceEncryptionRequest(JobTicket ticket,
                                                                                  ExecutionState<?> state,
                                                                                  PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder)
            throws ActionException {
        final PrimaryProtocol.Request.Endpoint.Builder sourcePreCipher =
                PrimaryProtocol.Request.Endpoint.newBuilder().setCipher(cipherBuilder);
        final PrimaryProtocol.Request.Builder prepareRequest =
                PrimaryProtocol.Request.newBuilder()
                        .setFlags(PrimaryProtocolExtender.sourceSideEncryptionFlag())
                        .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                        .setCommand(PrimaryProtocolExtender.Command.PREPARE_SSBE.getCode());
        prepareRequest.setSource(sourcePreCipher)
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
                        .setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()));
        commonTransferProxy(PrimaryProtocolExtender.Command.PREPARE_SSBE.getCode(), ticket, state, prepareRequest);

        final int proxyCount = prepareRequest.getProxyCount();
        if (proxyCount > 1) {
            // For example a reverse chain of [source direct-connect proxy, source transporter]
            // keeps only the source transporter.
            final PrimaryProtocol.Request.ProxyEndpoint receiver = prepareRequest.getProxy(proxyCount - 1);
            prepareRequest.clearProxy().addProxy(receiver);
        }
        return prepareRequest;
    }

    /**
     * Switches an encrypted reverse request back to forward: direction off, flags recomputed
     * (which also refreshes forwardConnectPreShareKey), ciphers cleared, forward proxy chain
     * rebuilt, forward key installed and pairs re-signed.
     */
    protected void patchForAlternativeNormalEncryptionConnect(JobTicket ticket,
                                                              PrimaryProtocol.Request.Builder request,
                                                              ExecutionState<?> state) throws ActionException {
        request.clearProxy();
        state.setReverseConnect(false);

        final int flags = commonTransferFlags(request.getCommand(), ticket, state, false);
        request.setFlags(flags);

        resetCipherForEncryptionConnection(ticket, request);
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Reverse to normal connection");
        commonTransferProxy(request.getCommand(), ticket, state, request);
        // The key is set after commonTransferProxy and before re-signing, so the pair tokens use
        // the forward key.
        state.setDirectConnectPreShareKey(ticket.getForwardConnectPreShareKey());
        resignPairTokensForDirectConnect(ticket, request, state);
    }

    /**
     * Re-signs disk/folder pair tokens after the direct-connect pre-share key was replaced.
     * Folder pairs are rebuilt, disk pairs are re-signed in place.
     */
    protected void resignPairTokensForDirectConnect(final JobTicket ticket, final PrimaryProtocol.Request.Builder request, final ExecutionState<?> state) throws ActionException {
        // Folder pairs are rebuilt through commonTransferDisk, which re-tags them and excludes
        // processed folders and anything beyond the batch limit. Disk pairs keep their tags and
        // only get new tokens.
        if (ticket.isFolderBased()) {
            request.clearFolders();
            commonTransferDisk(request.getCommand(), ticket, state, false, request);
        } else {
            resignDiskPairTokensForDirectConnect(request, state);
        }
    }

    /**
     * Clears the source cipher for BACKUP, or for a backup copy encrypted on the source. It clears
     * the target cipher for RECOVER, or for a backup copy encrypted on the target. Since && binds
     * tighter than ||, a BACKUP command clears the source cipher whatever the copy settings.
     */
    public void resetCipherForEncryptionConnection(final JobTicket ticket, PrimaryProtocol.Request.Builder request) {
        final boolean isBackupJob = PrimaryProtocolExtender.Command.BACKUP.getCode() == request.getCommand();
        final boolean isRecoverJob = PrimaryProtocolExtender.Command.RECOVER.getCode() == request.getCommand();
        if (ticket.useBackupEncryption()) {
            if (isBackupJob || ticket.isBackupCopyJob() && ticket.isEncryptedOnSource()) {
                final PrimaryProtocol.Request.Endpoint.Builder source = request.getSource().toBuilder();
                source.clearCipher();
                request.setSource(source);
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Source cipher was clear");
            }
            if (isRecoverJob || ticket.isBackupCopyJob() && ticket.isEncryptedOnTarget()) {
                final PrimaryProtocol.Request.Endpoint.Builder target = request.getTarget().toBuilder();
                target.clearCipher();
                request.setTarget(target);
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Target cipher was clear");
            }
        }
    }

    /**
     * Sends the request to the transporter for the current direction. Any ActionException is
     * passed to the fallback logic, which either completes the transfer or rethrows. The same
     * handler is passed to the fallback, so its in-progress status carries over.
     */
    protected void transfer(JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?> state)
            throws ActionException {
        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Transfer disk request: {2}",
                ticket.getJob().getUuid(), getClass().getSimpleName(), PluginInfoService.getService().getRequestDump(request));
        final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);
        try {
            final Transporter transporter = getTransporter(ticket, state);
            // For forward physical and file-level backups, the job's proxy info, when present, is
            // written onto the transporter's info object before sending; the cast assumes these
            // job types implement SupportsDirectConnectProxyTransporterInfo.
            if ((ticket.getJob() instanceof PhysicalBackupJob || ticket.getJob() instanceof FileLevelBackupJob) && !state.shouldReverseConnect()) {
                TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();
                if (Objects.nonNull(transporterHostProxyInfo)) {
                    transporter.getInfo().setTransporterHostProxyInfo(transporterHostProxyInfo);
                }
            }
            new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                    .setConnectRetryInterval(1 * 60 * 1000, 5 * 60 * 1000)
                    .setIdleTimeout(5 * 60)
                    .setStallTimeout(30 * 60)
                    .setSendCancel(true).send(transporter, request, ticket.getStopToken());
        } catch (ActionException ex) {
            // Optionally try to use reverse connection
            handleReverseConnectByException(ticket, request, state, handler, ex);
        }
        // Reached only when the first send or the fallback send returned normally.
        state.getStateInfo().completedDataTransferCycle();
    }

    /**
     * Retries once in the opposite direction. The original exception is rethrown unchanged when
     * there is a single transporter, when any data was copied, when the failure is not one of the
     * two connection reasons, or when the handler already saw an in-progress status. The encrypted
     * branch applies the same checks but logs each one first.
     */
    protected void handleReverseConnectByException(JobTicket ticket, PrimaryProtocol.Request.Builder request,
                                                   ExecutionState<?> state, DataTransferSessionHandler handler,
                                                   ActionException exception) throws ActionException {
        // Connection state before the fallback attempt, restored when the fallback fails to connect
        final boolean reverseBeforeRecovery = state.shouldReverseConnect();
        final byte[] keyBeforeRecovery = state.getDirectConnectPreShareKey();
        // Ruling out reverse connection because of some cases
        final boolean isUseBackupEncryption = ticket.useBackupEncryption();
        if (isUseBackupEncryption) {
            final boolean singleTransporter = ticket.isSingleTransporter();
            final boolean someDataWasCopied = 0L != state.getStateInfo().getTotalCopied();
            final boolean notConnectionFailure = !isTransporterConnectionIssue(exception);
            final boolean wasInProgressStatusReceived = handler.wasInProgressStatusReceived();
            if (singleTransporter // single transporter
                    || someDataWasCopied || notConnectionFailure || wasInProgressStatusReceived) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Cannot apply backup encryption: "
                                + "single transporter present=" + singleTransporter + ", "
                                + "some data was copied=" + someDataWasCopied + ", "
                                + "not connection failure=" + notConnectionFailure + ", "
                                + "in-progress status was received=" + wasInProgressStatusReceived + ", "
                                + "detail: " + exception.getMessage());
                throw exception;
            }
        } else if (ticket.isSingleTransporter()
                || 0L != state.getStateInfo().getTotalCopied()
                || !isTransporterConnectionIssue(exception)
                || handler.wasInProgressStatusReceived()) {
            throw exception;
        }

        // A reverse send goes to the target transporter; only the encrypted already-reverse case
        // below switches to the source.
        Transporter transporter = ticket.getTargetTransporter();
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Attempting reverse connection mode");
        try {
            // Unencrypted transfers are always patched to reverse, even if the state is already
            // reverse.
            if (!ticket.useBackupEncryption()) {
                patchForReverseConnect(ticket, request, state);
            } else if (!state.shouldReverseConnect()) {
                patchForReverseConnect(ticket, request, state);
                if (request.getTarget().hasBackup() && request.getTarget().getBackup().hasId()) {
                    // The source transporter is primed with the target's cipher, or the source's
                    // when the target has none, and the source cipher is then removed from the
                    // request.
                    final PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder =
                            request.getTarget().hasCipher() ? request.getTarget().getCipher().toBuilder()
                                    : request.getSource().getCipher().toBuilder();
                    prepareSourceSideEncryption(ticket, state, cipherBuilder);
                    final PrimaryProtocol.Request.Endpoint.Builder source = request.getSource().toBuilder();
                    source.clearCipher();
                    request.setSource(source);
                }
                resetCipherForEncryptionConnection(ticket, request);
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Completed patch");
            } else {
                // An encrypted request that already ran in reverse is switched back to forward and
                // sent to the source transporter instead.
                patchForAlternativeNormalEncryptionConnect(ticket, request, state);
                transporter = ticket.getSourceTransporter();
            }

            new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                    .setConnectRetryInterval(1 * 60 * 1000, 5 * 60 * 1000)
                    .setIdleTimeout(5 * 60)
                    .setStallTimeout(30 * 60)
                    .setSendCancel(true).send(transporter, request, ticket.getStopToken());
        } catch (ActionException secondary) {
            // A cross-tape issue keeps the reverse connection
            if (TapeUtils.isCrossTapeCausedIssue(secondary)) {
                // A cross-tape failure sets reverse before the restore decision below, which can
                // still revert it.
                state.setReverseConnect(true);
            }
            final boolean connectionIssue = isTransporterConnectionIssue(secondary);
            final boolean fallbackMadeProgress = handler.wasInProgressStatusReceived()
                    || (0L != state.getStateInfo().getTotalCopied());
            // For example, state reverse before = false, fallback patched it to true, the fallback
            // failed with TRANSPORTER_CONNECTION_REFUSED and nothing was copied: the state goes
            // back to false and the earlier key is restored.
            final boolean reverseAfterRecovery = reverseStateAfterFailedFallback(
                    reverseBeforeRecovery, state.shouldReverseConnect(),
                    isFallbackConnectFailure(secondary), fallbackMadeProgress);
            // The key is only restored when the direction actually changes, so a kept reverse
            // state keeps the reverse key.
            if (reverseAfterRecovery != state.shouldReverseConnect()) {
                // restore the pre-share key used before the fallback
                state.setDirectConnectPreShareKey(keyBeforeRecovery);
            }
            state.setReverseConnect(reverseAfterRecovery);
            // A connection failure of the fallback keeps the original failure
            if (connectionIssue) {
                PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
                        "Reverse fallback send for request \"" + request.getId()
                                + "\" failed against transporter \"" + transporter.getName() + "\" ("
                                + transporter.getHost() + ":" + transporter.getPort()
                                + "), reason " + secondary.getReason()
                                + "; keeping the original failure reason", secondary);
                throw exception;
            }
            throw secondary;
        }
    }

    /**
     * Whether the failure means the fallback could not connect to a transporter.
     */
    static boolean isFallbackConnectFailure(final ActionException exception) {
        // Membership in FALLBACK_CONNECT_FAILURES, covering connection, address and certificate
        // reasons.
        return FALLBACK_CONNECT_FAILURES.contains(exception.getReason());
    }

    /**
     * The reverse-connect state after a failed fallback: the state before the fallback when the
     * fallback could not connect and made no progress, otherwise the current state.
     */
    static boolean reverseStateAfterFailedFallback(final boolean reverseBeforeRecovery,
                                                   final boolean currentReverse,
                                                   final boolean fallbackConnectFailed,
                                                   final boolean fallbackMadeProgress) {
        // Truth table: a fallback that could not connect and made no progress returns
        // reverseBeforeRecovery; any other combination keeps currentReverse.
        if (fallbackConnectFailed && !fallbackMadeProgress) {
            return reverseBeforeRecovery;
        }
        return currentReverse;
    }

    /**
     * Overridable factory; every send path in this class obtains its handler here, so a subclass
     * can swap the handler for all of them.
     */
    protected DataTransferSessionHandler createDataTransferSessionHandler(JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?> state) {
        return new DataTransferSessionHandler(request.getId(), ticket.getProgress(), state);
    }

    /**
     * Both paths first empty uninstalledBaseIds and pinnedBaseIds, so checkAndSetTargetBase only
     * sees the results of this commit. In-step mode discards bases before SyncDownInStep, which
     * returns the uninstalled ids and fills pinnedBaseIds. Otherwise SyncDown runs first and the
     * bases are discarded after it.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        if (keepsFolderBaseInStep(ticket)) {
            // bases are discarded before the in-step sync down
            uninstalledBaseIds = Collections.emptySet();
            pinnedBaseIds.clear();
            discardBases(ticket, state);
            uninstalledBaseIds = DifferentialBaseHelper.SyncDownInStep(
                    ticket, state, ticket.getSourceTransporter(), pinnedBaseIds);
        } else {
            uninstalledBaseIds = Collections.emptySet();
            pinnedBaseIds.clear();
            DifferentialBaseHelper.SyncDown(ticket, state, ticket.getSourceTransporter(), false);
            discardBases(ticket, state);
        }
    }

    /**
     * Whether folder differential bases are kept in step with their parent recovery points.
     */
    protected boolean keepsFolderBaseInStep(final JobTicket ticket) {
        // Default off; while it returns false every in-step branch in this class is inert and
        // commit takes the plain SyncDown path.
        return false;
    }

    /**
     * Bases marked DISCARD on current disks are cleaned up and their action set to NONE, so a
     * second call skips them. For an active full backup, the bases in use on all disks are removed
     * as well, not just on current disks.
     */
    protected void discardBases(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        for (DiskState disk: state.getCurrentDisksState().values()) {
            if (DiskState.DiffBaseAction.DISCARD == disk.getBaseAction()) {
                invalidateBeforeDiscard(ticket, disk.getOriginalBaseId());
                DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, ticket.getSourceTransporter());
                disk.setBaseAction(DiskState.DiffBaseAction.NONE);
            }
        }

        // for an active full backup the bases in use are removed as well
        if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
            for (DiskState disk: state.getDisksState().values()) {
                if (DiskState.DiffBaseAction.USE == disk.getBaseAction()) {
                    invalidateBeforeDiscard(ticket, disk.getOriginalBaseId());
                    DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, ticket.getSourceTransporter());
                }
            }
        }
    }

    /**
     * Forgets the recorded parent recovery point of a base that is about to be discarded.
     */
    private void invalidateBeforeDiscard(final JobTicket ticket, final String baseId) {
        // Only in-step mode tracks folder parents, so nothing happens otherwise.
        if (keepsFolderBaseInStep(ticket)) {
            DifferentialBaseHelper.InvalidateFolderParent(ticket, baseId);
        }
    }

    /**
     * Rebuilds stale folder bases and puts the folder bases of the request in step with their
     * parent recovery points; fails when some of them could not be put in step.
     */
    protected void syncFolderBasesForMerge(final JobTicket ticket, final ExecutionState<?> state,
            final PrimaryProtocol.Request.Builder request) throws ActionException {
        // Stale bases are rebuilt first, so SyncUpFolderInStep sees them already rebuilt.
        rebuildStaleFolderBases(ticket, state, request);

        final Set<String> unsynced = DifferentialBaseHelper.SyncUpFolderInStep(ticket, state,
                ticket.getSourceTransporter(), request.getFoldersList());

        // Any base left out of step fails the action with INTERNAL_ERROR and names the unsynced
        // ids in the message.
        if (!unsynced.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    "Differential bases " + unsynced + " could not be put in step with their"
                    + " parent recovery point; run an active full backup");
        }
    }

    /**
     * Rebuilds the folder bases whose parent recovery point went stale from that recovery point.
     */
    private void rebuildStaleFolderBases(final JobTicket ticket, final ExecutionState<?> state,
            final PrimaryProtocol.Request.Builder request) throws ActionException {
        // FolderBaseSync picks the current folders whose parents StaleFolderParents reports, based
        // on the request's folder pairs.
        final List<DiskState> stale = FolderBaseSync.foldersToReset(state.getCurrentDisksState().values(),
                DifferentialBaseHelper.StaleFolderParents(ticket, state, request.getFoldersList()));
        if (stale.isEmpty()) {
            return;
        }

        for (DiskState folder: stale) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Differential base \"{0}\" of folder \"{1}\" is not in step with its parent recovery point;"
                            + " it is rebuilt from that recovery point.", folder.getBaseId(), folder.getLabel());
            // Marking REBUILD is what makes rebuildBase and recordRebuiltFolderParents treat these
            // folders as rebuilt.
            folder.setBaseAction(DiskState.DiffBaseAction.REBUILD);
        }

        rebuildBase(ticket, state, request.getTarget(), stale);
    }

    /**
     * Records the parent of each rebuilt base that was installed, and forgets the parent of each
     * rebuilt base that was not.
     */
    private void recordRebuiltFolderParents(final JobTicket ticket, final Collection<? extends DiskState> disks,
            final Set<String> installed) {
        // Parents are only tracked in in-step mode.
        if (!keepsFolderBaseInStep(ticket)) {
            return;
        }

        for (DiskState disk: disks) {
            // Only rebuilt disks with a non-empty target base count; a base id in the installed
            // set gets the target base recorded as its parent, any other loses its record.
            if ((DiskState.DiffBaseAction.REBUILD == disk.getBaseAction())
                    && (null != disk.getTargetBase()) && !disk.getTargetBase().isEmpty()) {
                if (installed.contains(disk.getBaseId())) {
                    DifferentialBaseHelper.RecordFolderParent(ticket, disk.getBaseId(), disk.getTargetBase());
                } else {
                    DifferentialBaseHelper.InvalidateFolderParent(ticket, disk.getBaseId());
                }
            }
        }
    }

    /**
     * For folder-based jobs on a forever-incremental target repository, checks the stored folder
     * bases against the folder tables retained by the target backup and discards the bases no
     * recovery point holds anymore. A failure to read the target backup is logged and skipped.
     */
    protected void reconcileFolderBases(final JobTicket ticket, final ExecutionState<?> state)
            throws StoppedActionException {
        // Reconciliation runs only for folder jobs on a forever-incremental target that hold at
        // least one stored base.
        if (!ticket.isFolderBased() || !ticket.isForeverIncrementalTargetRepository()
                || !FolderBaseReconciler.hasStoredBase(state.getCurrentDisksState().values())) {
            return;
        }

        final Map<String, Set<String>> retainedFolderTables;
        try {
            retainedFolderTables = BackupProtocolUtils.readRetainedFolderTables(ticket, state);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Could not read the target backup to validate folder bases", ex);
            return;
        }
        // A null map means the target reported no backup, so nothing can be checked.
        if (null == retainedFolderTables) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Target backup not reported, skipping folder base reconciliation");
            return;
        }

        final List<FolderBaseReconciler.RepairedFolder> repaired = FolderBaseReconciler.reconcile(
                state.getCurrentDisksState().values(), retainedFolderTables);
        // Each folder the reconciler repaired has its orphaned base deleted; deletion failures
        // only log.
        for (FolderBaseReconciler.RepairedFolder folder: repaired) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Differential base \"{0}\" of folder \"{1}\" is no longer held by any recovery point"
                            + " of the backup; the folder is re-read in full on this run.",
                    folder.getStaleBase(), folder.getLabel());
            discardOrphanedBase(ticket, state, folder.getOrphanedBaseId());
        }
    }

    /**
     * Deletes an orphaned base; a failure is only logged.
     */
    protected void discardOrphanedBase(final JobTicket ticket, final ExecutionState<?> state, final String baseId) {
        // A null or empty id is a no-op, and a failed cleanup is logged rather than thrown.
        if (null != baseId && !baseId.isEmpty()) {
            try {
                DifferentialBaseHelper.Cleanup(baseId, ticket, state, ticket.getSourceTransporter());
            } catch (ActionException ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "Failed to delete the orphaned differential base " + baseId, ex);
            }
            return;
        }
    }

    /**
     * Resets the progress of the disks transferred by this run so their data is transferred again,
     * each differential base under a new id. Returns false, without changing anything, when a
     * transferred disk uses a differential base that has a parent.
     */
    @Override
    public boolean prepareRetransfer(final JobTicket ticket, final ExecutionState<?> state) {
        // A first pass checks every transferred disk before anything changes, so a false result
        // leaves the state untouched.
        for (DiskState disk: state.getCurrentDisksState().values()) {
            if (!isTransferredByThisRun(disk)) {
                continue;
            }
            if (usesDiffBase(disk) && hasParent(disk)) {
                return false;
            }
        }

        // The second pass resets progress of each transferred disk so its data is sent again from
        // sector 0.
        for (DiskState disk: state.getCurrentDisksState().values()) {
            if (!isTransferredByThisRun(disk)) {
                continue;
            }

            disk.setNextSector(0L);
            disk.setProcessed(false);
            disk.setHasChanges(false);

            if (usesDiffBase(disk)) {
                // The old id is captured before setBaseId so it can be logged, forgotten and
                // deleted after the disk gets a fresh random UUID.
                final String packedBaseId = disk.getOriginalBaseId();
                disk.setBaseId(UUID.randomUUID().toString());
                disk.setBaseAction(DiskState.DiffBaseAction.USE);
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                        "Data of \"{0}\" is transferred again under differential base {1} (was {2})",
                        (null != disk.getLabel()) ? disk.getLabel() : disk.getUuid(),
                        disk.getOriginalBaseId(), packedBaseId);

                // the previous base is dropped
                invalidateBeforeDiscard(ticket, packedBaseId);
                discardOrphanedBase(ticket, state, packedBaseId);
            }
        }
        return true;
    }

    /**
     * The disk is not skipped and has a current target.
     */
    private static boolean isTransferredByThisRun(final DiskState disk) {
        // A null or empty current target means the disk is not part of this run's transfer.
        return !disk.shouldSkip() && (null != disk.getTargetCurrent()) && !disk.getTargetCurrent().isEmpty();
    }

    /**
     * The disk uses or rebuilds a differential base.
     */
    private static boolean usesDiffBase(final DiskState disk) {
        return (DiskState.DiffBaseAction.USE == disk.getBaseAction())
                || (DiskState.DiffBaseAction.REBUILD == disk.getBaseAction());
    }

    /**
     * The disk has a target base.
     */
    private static boolean hasParent(final DiskState disk) {
        return (null != disk.getTargetBase()) && !disk.getTargetBase().isEmpty();
    }

    /**
     * When done with differential base creation or usage, check if we have some changes and set
     * target base, or remove it as irrelevant.
     */
    protected void checkAndSetTargetBase(JobTicket ticket, ExecutionState<?> state, DiskState disk) {
        // Branches in order: a pinned base keeps the previous recovery point when one exists,
        // otherwise the folder is reset and its base deleted. An uninstalled base resets the
        // folder. A disk without changes (and, for merge-full jobs, with an empty target delta)
        // gets its base cleared for active full, or advanced for forever-incremental folders or
        // in-step without merge. A disk with changes points at its new base.
        if (keepsFolderBaseInStep(ticket) && FolderBaseSync.canAdvanceParent(disk)
                && pinnedBaseIds.contains(disk.getOriginalBaseId())) {
            // the base was kept instead of being replaced
            if ((null != disk.getTargetBase()) && !disk.getTargetBase().isEmpty()) {
                // the previous recovery point is kept
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                        "Differential base \"{0}\" could not be replaced; the folder keeps its previous recovery point.",
                        disk.getOriginalBaseId());
                // Both pinned branches return early, so the parent is not re-recorded for them.
                return;
            } else {
                // without a previous recovery point the folder is reset
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                        "Differential base \"{0}\" could not be replaced; the folder is re-read in full on the next run.",
                        disk.getOriginalBaseId());
                discardOrphanedBase(ticket, state, FolderBaseSync.resetFolder(disk));
                return;
            }
        } else if (keepsFolderBaseInStep(ticket) && FolderBaseSync.canAdvanceParent(disk)
                && uninstalledBaseIds.contains(disk.getOriginalBaseId())) {
            // the base could not be installed, so the folder is reset
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Differential base \"{0}\" could not be saved; the folder is re-read in full on the next run.",
                    disk.getOriginalBaseId());
            // Unlike the pinned branches this one falls through to the recording step below.
            discardOrphanedBase(ticket, state, FolderBaseSync.resetFolder(disk));
        } else if (!disk.hasChanges() &&
                ((false == ticket.isFullWithBackupMerge()) || isZeroDeltaDisk(ticket, state, disk))) {
            if ((!disk.hasChanges()) && (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state))) {
                // An active full backup drops the reference, so the next run starts without a
                // base.
                disk.setTargetBase(null);
            } else {
                if (ticket.isFolderBased() && ticket.isForeverIncrementalTargetRepository()) {
                    // We need to hold reference to our new base
                    disk.setTargetBase(disk.getTargetCurrent());
                } else if (keepsFolderBaseInStep(ticket) && !ticket.isFullWithBackupMerge()
                        && FolderBaseSync.canAdvanceParent(disk)) {
                    disk.setTargetBase(disk.getTargetCurrent());
                }
            }
        } else {
            // since we have changes we should refer to our new base
            disk.setTargetBase(disk.getTargetCurrent());
        }

        // record the parent recovery point of the base
        if (keepsFolderBaseInStep(ticket) && FolderBaseSync.canAdvanceParent(disk)
                && (DiskState.DiffBaseAction.USE == disk.getBaseAction())) {
            // The recorded parent is the target base just chosen above, and only disks still using
            // their base are recorded.
            DifferentialBaseHelper.RecordFolderParent(ticket, disk.getOriginalBaseId(), disk.getTargetBase());
        }
    }

    @Override
    public boolean doesDataTransfer() {
        return true;
    }

    @Override
    public String label() {
        return "Transferring data";
    }

    // Signs the pair id with an HMAC-SHA512 token derived from the key
    /**
     * The key of the direct-connect transporter on the side the connection goes to, or null with a
     * single transporter.
     */
    public byte[] getDirectConnectTransporterKey(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Returns null when there is a single transporter or when the direct-connect transporter
        // for the direction is missing; reverse mode takes the source side, forward mode the
        // target side.
        Transporter directConnectTransporter = null;

        if (ticket.isSingleTransporter()) {
            return null;
        } else if (state.shouldReverseConnect()) {
            directConnectTransporter = ticket.getSourceDirectConnectTransporter();
        } else {
            directConnectTransporter = ticket.getTargetDirectConnectTransporter();
        }

        return directConnectTransporter == null ? null : directConnectTransporter.getKey();
    }

    /**
     * The token is HMAC-SHA512 over productName's bytes, the pair id's bytes and PROXY_CONNECT as
     * 4 little-endian bytes, giving a 64-byte token. A null key leaves the pair untouched, so any
     * earlier token stays.
     */
    public void signDisksPair(PrimaryProtocol.Request.DisksPair.Builder disksPair, byte[] key) {
        if (null == key) {
            return;
        }
        byte[] token = null;
        byte[] tag = productName.getBytes();

        Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);
        int command = PROXY_CONNECT;
        byte[] uint32LittleEndian = new byte[4]; // uint32 - 4 bytes
        // For example PROXY_CONNECT = 11 yields the bytes 0x0B, 0x00, 0x00, 0x00.
        for (int i = 0; i < uint32LittleEndian.length; i++) {
            uint32LittleEndian[i] = (byte)(command & 0xff);
            command >>= 8;
        }

        hmac.update(tag);
        hmac.update(disksPair.getId().getBytes());

        // doFinal takes the command bytes as the last HMAC input, so the input order is tag, id,
        // command.
        token = hmac.doFinal(uint32LittleEndian);

        try {
            if (null != token) {
                disksPair.setToken(ByteString.copyFrom(token));
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    // Signs the pair id with an HMAC-SHA512 token derived from the key
    public void signFoldersPair(PrimaryProtocol.Request.FoldersPair.Builder foldersPair, byte[] key) {
        // Same computation as signDisksPair, so a folder pair and a disk pair with the same id and
        // key get identical tokens.
        if (null == key) {
            return;
        }
        byte[] token = null;
        byte[] tag = productName.getBytes();

        Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);
        int command = PROXY_CONNECT;
        byte[] uint32LittleEndian = new byte[4]; // uint32 - 4 bytes
        for (int i = 0; i < uint32LittleEndian.length; i++) {
            uint32LittleEndian[i] = (byte)(command & 0xff);
            command >>= 8;
        }

        hmac.update(tag);
        hmac.update(foldersPair.getId().getBytes());

        // The last HMAC input is the same 4 little-endian bytes of PROXY_CONNECT as in
        // signDisksPair.
        token = hmac.doFinal(uint32LittleEndian);
        try {
            if (null != token) {
                foldersPair.setToken(ByteString.copyFrom(token));
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reads the target backup at the state's recovery point and reports whether this disk's or
     * folder's entry is null or empty. A missing target backup, a missing entry or a failed read
     * (logged) all yield false.
     */
    protected boolean isZeroDeltaDisk(JobTicket ticket, ExecutionState<?> state, DiskState disk) {
        try {
            if (null == ticket.getTargetBackup()) {
                return false;
            }
            PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
                    ticket.getTargetTransporter(), ticket.getTargetRepository(), ticket.getTargetBackup(),
                    state.getRecoveryPoint());
            BackupSessionHandler handler = new BackupSessionHandler(request.getId());
            new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                    .setConnectRetryInterval(1 * 60 * 1000, 5 * 60 * 1000)
                    .setIdleTimeout(5 * 60)
                    .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
            if (ticket.isFolderBased()) {
                BackupSessionHandler.FolderHint folderHint = handler.getFolders().get(disk.getUuid());
                if (null != folderHint) {
                    // The lookup is by disk uuid; a folder hint with a null or empty folder counts
                    // as zero delta.
                    return ((null == folderHint.getFolder()) || folderHint.getFolder().isEmpty()) ? true : false;
                }
                return false;
            }
            BackupSessionHandler.DiskHint diskHint = handler.getDisksMap().get(disk.getUuid());
            if (null == diskHint) {
                return false;
            }
            return ((null == diskHint.getDisk()) || diskHint.getDisk().isEmpty()) ? true : false;
        } catch (ActionException ignoreEx) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, ignoreEx);
        }
        return false;
    }

    protected boolean forceInitialRun(JobTicket ticket, ExecutionState<?> state, int command) {
        // Only BACKUP commands of an active full backup, whether configured or forced by the
        // state, run as an initial run.
        return  (command == PrimaryProtocolExtender.Command.BACKUP.getCode())
                && (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state));
    }

    protected void reportPendingRecoveryPointCreation(final JobTicket ticket, final String cleanupRequestId,
                                                    final Transporter transporter, final PrimaryProtocol.Request.Builder request) {
        // Registers the cleanup request id with the watchdog as a pending transporter request,
        // carrying the transporter info and the encoded request.
        final ReportCreationRequest reportCreationRequest = new ReportCreationRequest()
                .setIdentifier(cleanupRequestId)
                .setObjectType(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST)
                .setRoleHint(RoleHint.of(NotificationService.JOB_ROLE.NONE))
                .setCustomInfo(new TransporterVolatileObjectCustomInfo(
                        transporter.getInfo(),
                        ProtobufRequestUtils.encodeRequest(request)));
        ticket.getWatchdog().reportCreation(reportCreationRequest);
    }

    /**
     * The same report for callers that hold the transporter's host info rather than the transporter.
     */
    protected void reportPendingRecoveryPointCreation(final JobTicket ticket, final String cleanupRequestId,
                                                    final TransporterHostInfo transporterHostInfo,
                                                    final PrimaryProtocol.Request.Builder request) {
        // Same record as the Transporter overload, built from the host info directly.
        final ReportCreationRequest reportCreationRequest = new ReportCreationRequest()
                .setIdentifier(cleanupRequestId)
                .setObjectType(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST)
                .setRoleHint(RoleHint.of(NotificationService.JOB_ROLE.NONE))
                .setCustomInfo(new TransporterVolatileObjectCustomInfo(
                        transporterHostInfo,
                        ProtobufRequestUtils.encodeRequest(request)));
        ticket.getWatchdog().reportCreation(reportCreationRequest);
    }

    protected void reportPendingRecoveryPointRemoval(final JobTicket ticket, final String cleanupRequestId) {
        // Removes the pending record by id; unlike reportPendingRecoveryPointObsolete there is no
        // null check on the id.
        ticket.getWatchdog().reportRemoval(
                new ReportRemovalRequest()
                        .setIdentifier(cleanupRequestId)
                        .setObjectType(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST));
    }

    protected void reportPendingRecoveryPointObsolete(final JobTicket ticket, final String cleanupRequestId) {
        // A null id means there is nothing pending to mark obsolete.
        if (null != cleanupRequestId) {
            ticket.getWatchdog().reportObsolete(
                    new ReportObsoleteRequest(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST, cleanupRequestId)
            );
        }
    }

    protected void setupBackupCipherParams(JobTicket ticket, ExecutionState<?> state,
                                           PrimaryProtocol.Request.Endpoint.Builder source,
                                           PrimaryProtocol.Request.Endpoint.Builder target,
                                           PrimaryProtocol.Request.Builder request,
                                           String backupId) {
        // Delegates to ProtobufRequestUtils; overridable so subclasses can change cipher setup,
        // including the one rebuilds use.
        ProtobufRequestUtils.setupBackupCipherParams(ticket, state, source, target, request, backupId);
    }

    protected void setupBackupCopyCipherParams(JobTicket ticket, ExecutionState<?> state,
                                               PrimaryProtocol.Request.Endpoint.Builder source,
                                               PrimaryProtocol.Request.Endpoint.Builder target,
                                               PrimaryProtocol.Request.Builder request,
                                               String backupId) {
        // Backup copy variant, again delegating to ProtobufRequestUtils.
        ProtobufRequestUtils.setupBackupCopyCipherParams(ticket, state, source, target, request, backupId);
    }

    protected void setupRecoveryCipherParams(JobTicket ticket, ExecutionState<?> state,
                                             PrimaryProtocol.Request.Endpoint.Builder target,
                                             PrimaryProtocol.Request.Builder request,
                                             PrimaryProtocol.Request.BackupInfo backupInfo) {
        // Recovery variant, taking the backup info instead of a backup id.
        ProtobufRequestUtils.setupRecoveryCipherParams(ticket, state, target, request, backupInfo);
    }

    protected Transporter getTransporter(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // from source to target (target to source for reverse)
        return (state.shouldReverseConnect() ? ticket.getTargetTransporter() : ticket.getSourceTransporter());
    }

    /**
     * Adds the direct-connect proxy for one side: the source side in reverse mode and the target
     * side otherwise, each with that side's public and internal IP preferences. Whether it is
     * added at all is up to the ticket's shouldAddDCTransferProxy.
     */
    protected void prepareDirectConnectProxy(JobTicket ticket, PrimaryProtocol.Request.Builder request, final boolean useReverseConnection) throws ActionException {
        Transporter tr;
        if (useReverseConnection) {
            tr = ticket.isSingleTransporter() ? null : ticket.getSourceDirectConnectTransporter();
        } else {
            tr = ticket.isSingleTransporter() ? null : ticket.getTargetDirectConnectTransporter();
        }

        if (ticket.shouldAddDCTransferProxy(useReverseConnection)) {
            final PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
            if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
                // Direct-connect hops are signed over PROXY_CONNECT, not over the request's own
                // command.
                proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
            } else {
                proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
            }
            if (null != tr.getFingerprint()) { //if null - maybe it is test run
                proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
            }

            setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
                    useReverseConnection ? ticket.isUsePublicIpForSourcePassive() : ticket.isUsePublicIpForTargetPassive(),
                    useReverseConnection ? ticket.isUseInternalIpForSourcePassive(tr) : ticket.isUseInternalIpForTargetPassive(tr));
            request.addProxy(proxy);
        }
    }

    protected boolean isTransporterConnectionIssue(ActionException exception) {
        // Only proxy-host and plain transporter connection failures qualify, which is narrower
        // than FALLBACK_CONNECT_FAILURES.
        return exception.getReason().equals(ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION)
                || exception.getReason().equals(ActionException.FailureReason.TRANSPORTER_CONNECTION);
    }
}
