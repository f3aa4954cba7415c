/*
 * Manages a virtual-mount session over one backup savepoint. A "source" transporter prepares the
 * backup and exposes iSCSI targets, and a "destination" transporter mounts those targets so their
 * partitions can be listed and searched. open() runs prepare, mount and an optional database scan
 * in one call, while prepare() and mount() let callers split the first two steps. A non-null
 * portal marks the session as open: list() and search() require it, and open() and prepare()
 * refuse to run while it is set. A synchronized map of pending requests lets close() stop
 * in-flight calls and wait for them before executeClose() unmounts and releases what was set up.
 */
package com.ralvidex.nbr.controller.backup.virtualmount;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.flr.BackupFlrSessionImpl;
import com.ralvidex.nbr.controller.backup.flr.remote.FlrSessionHandler;
import com.ralvidex.nbr.controller.backup.flr.remote.IscsiTarget;
import com.ralvidex.nbr.controller.backup.flr.remote.Partition;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.virtualmount.execution.VirtualMountStopToken;
import com.ralvidex.nbr.controller.backup.virtualmount.remote.VirtualMountListHandler;
import com.ralvidex.nbr.controller.backup.virtualmount.remote.VirtualMountSearchHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.MountActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class VirtualMountSessionImpl implements VirtualMountSession {

    /**
     * Passed to setWriteTimeout for every RemoteConnection built in this class.
     */
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * 60 * 60 = 3600, in the same unit as CONNECT_TIMEOUT, used as the idle timeout of each remote
     * call.
     */
    private static final int DEFAULT_OPERATION_TIMEOUT = 60 * 60;
    /**
     * Only read in this class and never reassigned, so every call uses the default.
     */
    private int operationTimeout = DEFAULT_OPERATION_TIMEOUT;
    /**
     * Mount points or drive ids starting with this prefix carry a volume id between the first '{'
     * and the first '}', which executeMount looks up in the target mappings.
     */
    private static final String WINDOWS_VOLUME_PATH_PREFIX = "\\\\?\\Volume{";
    /**
     * Portal that the mount succeeded through. Only executeMount sets it and only executeClose
     * clears it, so non-null means the session is open.
     */
    private String portal;
    /**
     * Candidate portals from the prepare reply, tried in order by executeMount. executeClose falls
     * back to the first one when no portal was chosen.
     */
    private ArrayList<String> portals;

    /**
     * Targets exposed by prepare. executePrepare appends to this list, only executeClose clears
     * it, and executeClose names all of them in the release request.
     */
    private ArrayList<IscsiTarget> targetsPrepared;
    /**
     * Targets returned by a successful mount. list and search resolve path uuids against this
     * list, and executeClose unmounts these targets.
     */
    private ArrayList<IscsiTarget> targetsMounted;

    /**
     * Original-to-patched id map from the prepare reply, used by resolvePartitions for devmapper
     * partitions and printed by dumpVirtualMountData.
     */
    private Map<String, String> mappings;

    /**
     * Receives prepare and release requests. It is always built from the repository host.
     */
    private Transporter source;
    /**
     * Receives mount, list, search and unmount requests.
     */
    private Transporter destination;

    private PluginBackupRepository repository;
    private String backupUuid;
    private String savepointUuid;

    /**
     * Set by close() while it holds the pending lock. Once it is true, ActiveRequest rejects every
     * new request.
     */
    private boolean shouldStop;
    /**
     * Maps request id to request for calls in progress. It is also the lock that guards
     * shouldStop, so close() can flag each in-flight request and wait until the map drains.
     */
    private final HashMap<String, Request> pending;

    private LogService logService;
    private String logName;
    private ProductMetadataService metadataService;
    private SettingsService settingsService;

    /**
     * A null destination falls back to the repository host, so by default source and destination
     * point at the same host.
     */
    public VirtualMountSessionImpl(TransporterHostInfo destination, PluginBackupRepository repository, String backupUuid, String savepointUuid) {
        this.destination = new Transporter(null != destination ? destination : repository.getHostInfo());
        this.repository = repository;
        this.backupUuid = backupUuid;
        this.savepointUuid = savepointUuid;

        this.source = new Transporter(repository.getHostInfo());

        this.targetsPrepared = new ArrayList<>();
        this.targetsMounted = new ArrayList<>();

        this.pending = new HashMap<>();
    }

    /**
     * Each fluent setter stores a service that every public entry point hands to PluginInfoService
     * before doing work, and returns this for chaining.
     */
    public VirtualMountSessionImpl setLogService(LogService logService, String logName) {
        this.logService = logService;
        this.logName = logName;

        return this;
    }

    public VirtualMountSessionImpl setMetadataService(ProductMetadataService metadataService) {
        this.metadataService = metadataService;

        return this;
    }

    public VirtualMountSessionImpl setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;

        return this;
    }

    /**
     * Checks shouldStop and inserts into the map in one synchronized block. A request is therefore
     * either rejected with StoppedActionException or visible to close(), never both or neither.
     * Entries are keyed by id, so a second request with an id already present replaces the first.
     */
    private void ActiveRequest(String id, Request request) throws StoppedActionException {
        synchronized (this.pending) {
            if (this.shouldStop) {
                throw new StoppedActionException();
            }
            this.pending.put(id, request);
        }
    }

    /**
     * Called from a finally block in every entry point, so close() stops waiting once a call ends,
     * whether it succeeded, failed or was stopped.
     */
    private void CompletedRequest(String id) {
        synchronized (this.pending) {
            this.pending.remove(id);
        }
    }

    /**
     * Scans the mounted targets by uuid and returns null when none matches, which callers treat as
     * an invalid path.
     */
    private IscsiTarget getMountedTarget(String uuid) {
        for (IscsiTarget iscsiTarget : this.targetsMounted) {
            if (iscsiTarget.getUuid().equals(uuid)) {
                return iscsiTarget;
            }
        }

        return null;
    }

    /**
     * Sub-requests share one random id with suffixes: "-1" for prepare, "-2" for mount, and "-3",
     * "-4" and so on for the scan searches. The pending map holds only the bare id.
     */
    @Override
    public VirtualMountOpenResult open(VirtualMountOpenRequest request) throws GenericException {
        if (null != this.portal) {
            throw new GenericException("Session already open");
        }

        String requestId = UUID.randomUUID().toString();

        try {
            // Sets up the shared PluginInfoService for this call, and the finally block removes
            // it. Helpers that log through getService(), such as dumpVirtualMountData, only work
            // inside this window.
            PluginInfoService.getService()
                    .setLogService(logService, logName)
                    .setMetadataService(metadataService)
                    .setSettingsService(settingsService);

            ActiveRequest(requestId, request);

            // When prepare exposes only zero-prefixed targets there is nothing to mount. The empty
            // result leaves portal null, so list and search still reject the session.
            if (!executePrepare(requestId + "-1", request)) {
                return new VirtualMountOpenResult(null, null);
            }

            List<VirtualMountDisk> disks = executeMount(requestId + "-2", request);

            // Search failures inside each application case are caught and logged within
            // lookupDatabases rather than thrown here.
            if (request.isScanForApplicationDatabases()) {
                List<VirtualMountFile> databases = lookupDatabases(requestId, 3, request);

                return new VirtualMountOpenResult(disks.toArray(new VirtualMountDisk[0]), databases.toArray(new VirtualMountFile[0]));
            }

            return new VirtualMountOpenResult(disks.toArray(new VirtualMountDisk[0]), null);
        } catch (StoppedActionException ex) {
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");

            return new VirtualMountOpenResult(null, null);
        } catch (ActionException ex) {
            dumpVirtualMountData(requestId, ex.getMessage());
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            // A MountActionException keeps its message and cause. Any other failure is reported
            // only by the string form of its reason, without the cause.
            if (ex instanceof MountActionException) {
                throw new GenericException(ex.getMessage(), ex);
            }

            throw new GenericException(ex.getReason().toString());
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * Lists one directory of a mounted partition. The path must have the form
     * "/targetUuid/partitionUuid[/sub/path]"; for example, "/a/b/c/d" splits to ["", "a", "b",
     * "c", "d"]. Paths with fewer than three parts, not starting with "/", or naming an unknown
     * target or partition are rejected.
     */
    @Override
    public VirtualMountListResult list(ListRequest request) throws GenericException {
        if (null == this.portal) {
            throw new GenericException("Session is not open");
        }

        String[] path = request.getPath().split("/");

        IscsiTarget target;
        Partition partition;

        // The assignments inside the condition run left to right, so target is set before
        // getPartition is called, and both are non-null after this check.
        if (path.length < 3 || !path[0].isEmpty() || null == (target = getMountedTarget(path[1])) || null == (partition = target.getPartition(path[2]))) {
            throw new GenericException("Invalid request");
        }

        // An unmounted partition yields an empty listing of size 0 without a remote call.
        if (!partition.isMounted()) {
            return new VirtualMountListResult(null, 0);
        }
        String requestId = UUID.randomUUID().toString();

        try {
            PluginInfoService.getService()
                    .setLogService(logService, logName)
                    .setMetadataService(metadataService)
                    .setSettingsService(settingsService);

            ActiveRequest(requestId, request);

            String subpath = "";
            // Skips the leading slash, both uuids and the two slashes after them. For "/a/b/c/d"
            // the offset is 1 + 1 + 3 = 5, giving "c/d". "/a/b" and "/a/b/" both split into three
            // parts, so the subpath stays empty.
            if (path.length > 3) {
                subpath = request.getPath().substring(path[1].length() + path[2].length() + 3);
            }

            return executeList(requestId, request, target.getName(), partition.getDevice(), subpath);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");

            return new VirtualMountListResult(null, 0);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            throw new GenericException("Exception");
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * Searches mounted partitions. Path checks and the remote call live in executeSearch, and a
     * stopped call returns a result with no objects and no more flag.
     */
    @Override
    public VirtualMountSearchResult search(VirtualMountSearchRequest request) throws GenericException {
        if (null == this.portal) {
            throw new GenericException("Session is not open");
        }

        String requestId = UUID.randomUUID().toString();

        try {
            PluginInfoService.getService()
                    .setLogService(logService, logName)
                    .setMetadataService(metadataService)
                    .setSettingsService(settingsService);

            ActiveRequest(requestId, request);

            return executeSearch(requestId, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");

            return new VirtualMountSearchResult(false, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            throw new GenericException("Exception", ex);
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * Flags every pending request under the lock, then polls every 500 ms until all of them have
     * finished before sending unmount and release. Requests started after the flag is set are
     * refused by ActiveRequest.
     */
    @Override
    public void close() {
        boolean dontWait;

        synchronized (this.pending) {
            this.shouldStop = true;
            dontWait = this.pending.isEmpty();

            for (Request request : pending.values()) {
                request.setStop(true);
            }
        }

        while (!dontWait) {
            // An interrupt is swallowed and the loop keeps waiting. Only an empty pending map ends
            // it.
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // nothing
            }

            synchronized (this.pending) {
                dontWait = this.pending.isEmpty();
            }
        }

        // close() does not run inside another entry point's setup, so it sets up PluginInfoService
        // itself for the logging done by executeClose.
        PluginInfoService.getService()
                .setLogService(logService, logName)
                .setMetadataService(metadataService)
                .setSettingsService(settingsService);

        executeClose();

        PluginInfoService.removeService();
    }

    /**
     * Custom-access and patch-disk-ids are always set. Debug logging is added only for a DEBUG
     * source, and parallel commands plus scan reads only when scanMount is true. For example,
     * (false, false) gives just the first two flags ORed together.
     */
    static int prepareFlags(boolean debugLog, boolean scanMount) {
        int flags = debugLog ? PrimaryProtocolExtender.debugLogFlag() : 0;
        flags |= PrimaryProtocolExtender.flrRemoteCustomAccessFlag()
                | PrimaryProtocolExtender.flrPatchDiskIdsFlag();

        if (scanMount) {
            flags |= PrimaryProtocolExtender.flrParallelCommandsFlag()
                    | PrimaryProtocolExtender.flrScanReadsFlag();
        }
        return flags;
    }

    /**
     * Wraps an ActionException as a GenericException carrying the reason's message and the
     * original as cause. prepare() throws this on failure.
     */
    static GenericException prepareFailure(ActionException ex) {
        return new GenericException(ex.getReason().getMessage(), ex);
    }

    /**
     * Sends PREPARE_BACKUP for the single savepoint to the source, with the source's data port
     * range and any cipher parameters. It then stores the reply's mappings and portals and appends
     * every reported target to targetsPrepared. It returns true only if at least one target name
     * lacks the zero prefix, and throws when no target is reported at all.
     */
    private boolean executePrepare(String requestId, VirtualMountOpenRequest open) throws ActionException {
        int flags = prepareFlags(source.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG,
                open.isParallelIscsiCommands());

        PrimaryProtocol.Request.Builder prepareRequest = PrimaryProtocol.Request.newBuilder().setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
                .setFlags(flags)
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(this.repository))
                        .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                                .setId(this.backupUuid)
                                .addPoints(this.savepointUuid)
                        )
                )
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(source.getDataPortRangeStart())
                        .setRangeEnd(source.getDataPortRangeEnd()));

        // Adds cipher settings from the request's backup encryption info before the request is
        // sent.
        ProtobufRequestUtils.setupRecoverySessionCipherParams(prepareRequest, open.getBackupEncryptionInfo());

        // The handler is keyed by the request id. Its targets, portals and mappings are read right
        // after send returns.
        FlrSessionHandler prepare = new FlrSessionHandler(prepareRequest.getId());

        (new RemoteConnection(UUID.randomUUID().toString(), prepare))
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(operationTimeout)
                .send(this.source, prepareRequest, new VirtualMountStopToken(open));

        this.mappings = prepare.getMappings();
        this.portals = prepare.getPortals();

        // An empty target list is an error, unlike a list of only zero-prefixed targets, which
        // makes this method return false.
        if (prepare.getTargets().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    "No iSCSI targets exposed");
        }

        boolean hasRealTargets = false;
        for (int i = 0; i < prepare.getTargets().size(); i++) {
            IscsiTarget target = prepare.getTargets().get(i);
            this.targetsPrepared.add(target);

            // Zero-prefixed targets are still kept in targetsPrepared, and executeClose names them
            // in the release request, but they never count as real and are never mounted.
            if (!target.getName().startsWith("iqn.2011-09.com.ralvidex:zero:")) {
                hasRealTargets = true;
            }
        }

        return hasRealTargets;
    }

    /**
     * A prepare-only variant of open(). It uses the caller's request id, runs executePrepare, and
     * reports each prepared target as a PHY disk with capacity, name and mappings but no
     * partitions. portal stays null, so mount() is the step that opens the session for list and
     * search.
     */
    @Override
    public VirtualMountOpenResult prepare(VirtualMountOpenRequest request) throws GenericException {
        if (null != this.portal) {
            throw new GenericException("Session already open");
        }

        String requestId = request.getRequestId();

        try {
            PluginInfoService.getService()
                    .setLogService(logService, logName)
                    .setMetadataService(metadataService)
                    .setSettingsService(settingsService);

            ActiveRequest(requestId, request);

            // Same early exit as open(): when only zero-prefixed targets exist, an empty result is
            // returned.
            if (!executePrepare(requestId + "-1", request)) {
                return new VirtualMountOpenResult(null, null);
            }

            ArrayList<VirtualMountDisk> disks = new ArrayList<>(this.targetsPrepared.size());

            for (int i = 0; i < this.targetsPrepared.size(); i++) {
                IscsiTarget target = this.targetsPrepared.get(i);

                // Flattens the target's mapping list into original-to-patched pairs. A repeated
                // original keeps the last patched value.
                Map<String, String> mappings = new HashMap<>();

                for (IscsiTarget.Mapping map : target.getMappings()) {
                    mappings.put(map.getOriginal(), map.getPatched());
                }

                disks.add(new VirtualMountDisk(target.getUuid(), null,
                        VirtualMountDisk.DISK_TYPE.PHY, target.getCapacity(),
                        null, null, null, target.getName(), mappings));
            }

            return new VirtualMountOpenResult(disks.toArray(new VirtualMountDisk[0]), null);
        } catch (StoppedActionException ex) {
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");

            return new VirtualMountOpenResult(null, null);
        } catch (ActionException ex) {
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            throw prepareFailure(ex);
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * Mounts the prepared targets on the destination and turns the reply into VirtualMountDisk
     * models. Zero-prefixed targets are skipped. When selected disk uuids are given, only matching
     * targets are sent; otherwise all are. Portals are tried in order until one mount succeeds.
     */
    private List<VirtualMountDisk> executeMount(String requestId, VirtualMountOpenRequest open) throws ActionException {
        FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();

        List<String> selectedDisks = open.getSelectedDisks();

        if (selectedDisks != null && !selectedDisks.isEmpty()) {
            for (IscsiTarget target : this.targetsPrepared) {
                if (!target.getName().startsWith("iqn.2011-09.com.ralvidex:zero:") && selectedDisks.contains(target.getUuid())) {
                    iscsi.addTargets(target.getName());
                }
            }
        } else {
            for (IscsiTarget target : this.targetsPrepared) {
                if (!target.getName().startsWith("iqn.2011-09.com.ralvidex:zero:")) {
                    iscsi.addTargets(target.getName());
                }
            }
        }

        String reason = null;
        FlrSessionHandler mount = null;
        // One stop token is shared by every portal attempt.
        VirtualMountStopToken stopToken = new VirtualMountStopToken(open);

        for (String active : this.portals) {
            // The same IscsiHint builder is reused across attempts. Setting the portal replaces
            // the previous attempt's portal while the target list stays.
            iscsi.setPortal(active);

            PrimaryProtocol.Request.Builder mountRequest = PrimaryProtocol.Request.newBuilder().setId(requestId)
                    .setCommand(PrimaryProtocolExtender.Command.MOUNT_TARGETS.getCode())
                    .setFlags(this.destination.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ? PrimaryProtocolExtender.debugLogFlag() : 0)
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi));

            BackupEncryptionInfo backupEncryptionInfo = open.getBackupEncryptionInfo();
            // With backup encryption, the mount request carries a source endpoint with the master
            // key, the backup uuid as backup token, and one token per disk.
            if (Objects.nonNull(backupEncryptionInfo) && backupEncryptionInfo.isUseBackupEncryption()) {
                int flags = PrimaryProtocolExtender.sourceSideEncryptionFlag();

                PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder = PrimaryProtocol.Request.Endpoint.CipherParams.newBuilder().setMasterkey(backupEncryptionInfo.getHash()).setBackupToken(this.backupUuid);
                for (BackupEncryptionInfo.DiskToken disk : backupEncryptionInfo.getDisks()) {
                    PrimaryProtocol.Request.Endpoint.CipherParams.DiskToken.Builder diskTokenBuilder = commonEncryptionDiskToken(disk.getDiskId(), disk.getTag());
                    cipherBuilder.addDisks(diskTokenBuilder);
                }

                mountRequest.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(this.backupUuid))
                        .setCipher(cipherBuilder)
                );
                // This call replaces the debug flag set above instead of adding to it, so an
                // encrypted mount carries only the source-side encryption flag.
                mountRequest.setFlags(flags);
            }


            mount = new FlrSessionHandler(mountRequest.getId());
            // The handler starts from the prepared target list. The disks built below come from
            // mount.getTargets() once the reply is in.
            mount.setTargets(this.targetsPrepared);

            try {
                (new RemoteConnection(UUID.randomUUID().toString(), mount))
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(operationTimeout)
                        .send(this.destination, mountRequest, stopToken);

                // The portal is recorded only after send returns, so portal is non-null only when
                // a mount succeeded.
                this.portal = active;

                break;
            } catch (StoppedActionException ex) {
                // A stop must not fall through to the next portal, so it is rethrown at once.
                throw ex;
            } catch (ActionException ex) {
                // Each failed portal is dumped separately. "IDLE" is printed when the handler
                // holds no error of its own.
                dumpVirtualMountData(requestId, mount.getError() == null ? "IDLE" : mount.getError().getMessage());
                // Resetting mount marks this attempt as failed for the check after the loop.
                mount = null;

                // Only the last failed portal's reason survives. A connection timeout gets a fixed
                // text; any other reason uses its own message.
                if (ex.getReason() != null) {
                    switch (ex.getReason()) {
                        case TRANSPORTER_CONNECTION_TIMEDOUT:
                            reason = "Connection cannot be established.";
                            break;
                        default:
                            reason = ex.getReason().getMessage();
                    }
                }
            }
        }

        // Reached when no portal succeeded, including when there were no portals. Without any
        // recorded reason a MountActionException is thrown; otherwise INTERNAL_ERROR is thrown
        // with the last reason.
        if (null == mount) {
            if (reason == null) {
                throw new MountActionException();
            }
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, reason);
        }

        List<String> originalDriveUuids = open.getOriginalDriveUuids();
        ArrayList<VirtualMountDisk> disks = new ArrayList<>(mount.getTargets().size());

        for (int i = 0; i < mount.getTargets().size(); i++) {
            IscsiTarget target = mount.getTargets().get(i);
            ArrayList<VirtualMountPartition> partitions = new ArrayList<>(target.getPartitions().size());

            for (int j = 0; j < target.getPartitions().size(); j++) {
                Partition partition = target.getPartitions().get(j);
                String originalVolume = null;
                String patchedVolume = null;

                // Volume ids are resolved only for mounted partitions. Unmounted ones keep null
                // original and patched volumes.
                if (partition.isMounted()) {
                    // The mount point carries the patched id. With the mapping original "X" =>
                    // patched "Y", a mount starting with the prefix followed by "Y}" gets the
                    // original volume prefix + "X}". The id is taken between the first '{' and the
                    // first '}'.
                    if (partition.getMount().startsWith(WINDOWS_VOLUME_PATH_PREFIX)) {
                        String guid = partition.getMount()
                                .substring(partition.getMount().indexOf("{") + 1, partition.getMount().indexOf("}"));

                        originalVolume = target.getMappings()
                                .stream()
                                .filter(val -> val.getPatched().equals(guid))
                                .map(val -> WINDOWS_VOLUME_PATH_PREFIX + val.getOriginal() + "}")
                                .findFirst()
                                .orElse(null);
                    }
                    // Fallback when the mount point gave no match: each caller-supplied original
                    // drive uuid that has the prefix is looked up by its original id. Every hit
                    // overwrites the previous one, so the last matching drive wins, and it sets
                    // both the original and the patched volume.
                    if (originalVolume == null && originalDriveUuids != null) {
                        for (String originalDriveUuid : originalDriveUuids) {
                            if (originalDriveUuid.startsWith(WINDOWS_VOLUME_PATH_PREFIX)) {
                                String guid = originalDriveUuid
                                        .substring(
                                                originalDriveUuid.indexOf("{") + 1,
                                                originalDriveUuid.indexOf("}"));
                                String currentPatchedVolume = target.getMappings()
                                        .stream()
                                        .filter(val -> val.getOriginal().equals(guid))
                                        .map(IscsiTarget.Mapping::getPatched)
                                        .findFirst().orElse(null);
                                if (currentPatchedVolume != null) {
                                    patchedVolume = currentPatchedVolume;
                                    originalVolume = originalDriveUuid;
                                }
                            }
                        }
                    }
                }

                // Filesystem names pass through prepareFsType, so "ntfs" is reported as "NTFS".
                partitions.add(new VirtualMountPartition(partition.getUuid(), prepareFsType(partition.getFstype()), partition.isMounted(), partition.getCapacity(), partition.getMount(), originalVolume, patchedVolume, partition.getDevice()));
            }

            Map<String, String> mappings = new HashMap<>();

            for (IscsiTarget.Mapping map : target.getMappings()) {
                mappings.put(map.getOriginal(), map.getPatched());
            }

            // Targets with the ldm prefix become LDM disks. Their label is the original id of the
            // name after the prefix, found by searching all returned targets' mappings for a
            // matching patched id. The first target with a hit wins; otherwise the bare name is
            // the label.
            if (target.getName().startsWith("iqn.2011-09.com.ralvidex:ldm:")) {
                String name = target.getName().substring("iqn.2011-09.com.ralvidex:ldm:".length());
                String label = name;

                // Lookup Original
                for (IscsiTarget ldmSource : mount.getTargets()) {
                    String original = ldmSource.getMappings().stream().filter(val -> val.getPatched().equals(name)).map(IscsiTarget.Mapping::getOriginal).findFirst().orElse(null);

                    if (null != original) {
                        label = original;
                        break;
                    }
                }

                disks.add(new VirtualMountDisk(target.getUuid(), label,
                        VirtualMountDisk.DISK_TYPE.LDM, target.getCapacity(),
                        partitions.toArray(new VirtualMountPartition[0]),
                        null, null, target.getName(), mappings));
            } else if (target.getName().startsWith("iqn.2011-09.com.ralvidex:devmapper:")) {
                resolvePartitions(partitions);
                disks.add(new VirtualMountDisk(target.getUuid(), null,
                        VirtualMountDisk.DISK_TYPE.LVM, target.getCapacity(),
                        partitions.toArray(new VirtualMountPartition[0]),
                        null, null, target.getName(), mappings));
            } else {
                // Any other target becomes a PHY disk carrying only its first mapping. Note that
                // the constructor receives patched before original here.
                String original = null;
                String patched = null;

                if (!target.getMappings().isEmpty()) {
                    original = target.getMappings().get(0).getOriginal();
                    patched = target.getMappings().get(0).getPatched();
                }
                disks.add(new VirtualMountDisk(target.getUuid(), null,
                        VirtualMountDisk.DISK_TYPE.PHY, target.getCapacity(),
                        partitions.toArray(new VirtualMountPartition[0]),
                        patched, original, target.getName(), mappings));
            }

            // Only targets that reach this point are accepted by list and search, and executeClose
            // unmounts them.
            this.targetsMounted.add(target);
        }

        return disks;
    }

    /**
     * Upper-cases only "fat32" and "ntfs". Anything else, including null, is returned unchanged,
     * because equals is called on the literals.
     */
    private String prepareFsType(String fsType) {
        return !"fat32".equals(fsType) && !"ntfs".equals(fsType)
                ? fsType
                : fsType.toUpperCase();

    }

    /**
     * Logs one error entry with the request id, message, both transporters, backup and savepoint
     * uuids, repository details, portals, mappings and both target lists. It reads session fields,
     * so it must run before executeClose clears them. It logs through PluginInfoService, so it
     * works only inside a call that set that service up.
     */
    private void dumpVirtualMountData(String requestId, String errorMsg) {
        StringBuilder sb = new StringBuilder();

        sb.append("Open Virtual Mount Session Dump.").append("\r\n").append("\r\n")
                .append(" Request ID   : ").append(requestId).append("\r\n")
                .append(" Exception    : ").append(errorMsg).append("\r\n")
                .append(" Destination  : ").append(this.getDestination().getHost()).append(':').append(this.getDestination().getPort()).append(" [").append(this.getDestination().getName()).append(']').append("\r\n")
                .append(" Source       : ").append(this.getSource().getHost()).append(':').append(this.getSource().getPort()).append(" [").append(this.getSource().getName()).append(']').append("\r\n")
                .append(" Backup UUID  : ").append(this.getBackupUuid()).append("\r\n")
                .append(" Save UUID    : ").append(this.getSavepointUuid()).append("\r\n")
                .append(" Repository   : ").append(this.getRepository().getHostInfo().getHost()).append(':').append(this.getRepository().getHostInfo().getPort()).append(" [").append(this.getRepository().getName()).append(']').append("\r\n")
                .append("   Path : ").append(this.getRepository().getPath()).append("\r\n")
                .append("   UUID : ").append(this.getRepository().getUuid()).append("\r\n")
                .append("\r\n");

        if ((null != this.getPortals()) && (this.getPortals().size() > 0)) {
            sb.append(" Portals      : ").append(this.getPortals().size()).append("\r\n");
            int cnt = 1;
            for (String portal : this.getPortals()) {
                // The padding keeps numbers aligned up to 99: three spaces before 1 to 9, two from
                // 10 on.
                sb.append((cnt < 10) ? "   " : "  ").append(cnt++).append(". ").append(portal).append("\r\n");
            }
            sb.append("\r\n");
        } else {
            sb.append(" Portals      : 0").append("\r\n");
        }

        if ((null != this.mappings) && (this.mappings.size() > 0)) {
            sb.append(" Mappings     : ").append(this.mappings.size()).append("\r\n");
            int cnt = 1;
            for (Map.Entry<String, String> entry : this.mappings.entrySet()) {
                sb.append((cnt < 10) ? "   " : "  ").append(cnt++).append(". [").append(entry.getKey()).append(" => ").append(entry.getValue()).append(']').append("\r\n");
            }
            sb.append("\r\n");
        } else {
            sb.append(" Mappings     : 0").append("\r\n");
        }

        if ((null != this.getTargetsPrepared()) && (this.getTargetsPrepared().size() > 0)) {
            sb.append(" T.Prepared   : ").append(this.getTargetsPrepared().size()).append('\'').append("\r\n");
            int cnt = 1;
            for (IscsiTarget target : this.getTargetsPrepared()) {
                sb.append("   Target ").append((cnt < 10) ? " " : "").append(cnt++).append('.').append("\r\n")
                        .append(dumpIscsiTarget(target)).append("\r\n");
            }
        } else {
            sb.append(" T.Prepared   : 0").append("\r\n");
        }

        if ((null != this.getTargetsMounted()) && (this.getTargetsMounted().size() > 0)) {
            sb.append(" T.Mounted    : ").append(this.getTargetsMounted().size()).append('\'').append("\r\n");
            int cnt = 1;
            for (IscsiTarget target : this.getTargetsMounted()) {
                sb.append("   Target ").append((cnt < 10) ? " " : "").append(cnt++).append('.').append("\r\n")
                        .append(dumpIscsiTarget(target)).append("\r\n");
            }
        } else {
            sb.append(" T.Mounted    : 0").append("\r\n");
        }

        PluginInfoService.getService().getLogService().getDefaultLogger().error(sb.toString());
    }

    /**
     * Formats a target's uuid, label and name, then its partitions with uuid, device, mount point
     * and filesystem, and its mappings as "original => patched". A null list prints a zero count
     * instead.
     */
    private String dumpIscsiTarget(IscsiTarget iscsiTarget) {
        StringBuilder sb = new StringBuilder();
        sb.append("    UUID : ").append(iscsiTarget.getUuid()).append("; Label : '").append(iscsiTarget.getLabel()).append("'").append("\r\n")
                .append("    Name : '").append(iscsiTarget.getName()).append("'").append("\r\n");

        if (null != iscsiTarget.getPartitions()) {
            int cnt = 1;
            sb.append("    Partitions : ").append(iscsiTarget.getPartitions().size()).append("\r\n");
            for (Partition partition : iscsiTarget.getPartitions()) {
                sb.append("     Partition ").append((cnt < 10) ? " " : "").append(cnt).append(": ")
                        .append("[UUID").append(partition.getUuid()).append("]")
                        .append("[Device:").append(partition.getDevice()).append("]")
                        .append("[Mount:").append(partition.getMount()).append("]")
                        .append("[FS:").append(partition.getFstype()).append("]").append("\r\n");
            }
        } else {
            sb.append("   Partitions : 0").append("\r\n");
        }
        if (null != iscsiTarget.getMappings()) {
            sb.append("    Mappings : ").append(iscsiTarget.getMappings().size()).append("\r\n");
            int cnt = 1;
            for (IscsiTarget.Mapping map : iscsiTarget.getMappings()) {
                sb.append((cnt < 10) ? "     " : "     ").append(cnt).append(": [").append(map.getOriginal()).append(" => ").append(map.getPatched()).append("]").append("\r\n");
            }
        } else {
            sb.append("   Mappings : 0").append("\r\n");
        }

        return sb.toString();
    }

    /**
     * Fills ids and a label for devmapper partitions. The device's last path segment, with hyphens
     * removed, is matched against mapping values by prefix. With {"orig" => "vg"} and device
     * ".../vg-lv", the name is "vglv", giving mountedId "vg", originalId "orig" and label
     * "orig:lv".
     */
    private void resolvePartitions(ArrayList<VirtualMountPartition> partitions) {
        for (VirtualMountPartition partition : partitions) {
            try {
                String deviceName = extractDeviceName(partition.getDevice());
                Map.Entry<String, String> mapId = this.mappings.entrySet().stream()
                        .filter(val -> deviceName.startsWith(val.getValue())).findFirst().get();

                partition.setMountedId(mapId.getValue());
                partition.setOriginalId(mapId.getKey());
                // replace removes every occurrence of the mapped value, not only the leading one.
                partition.setLabel(mapId.getKey() + ":" + deviceName.replace(mapId.getValue(), ""));
            } catch (Throwable error) {
                // nothing
            }
        }
    }

    /**
     * Keeps the part after the final slash and drops all hyphens, so "/dev/mapper/vg-lv" becomes
     * "vglv".
     */
    private String extractDeviceName(String device) {
        String[] splited = device.split("/");

        return splited[splited.length - 1].replace("-", "");
    }

    /**
     * The mount step after prepare(). It uses the caller's request id and sends the mount as id +
     * "-2", as open() does. It has no open-session check of its own and uses the portals and
     * prepared targets stored by an earlier prepare() on this object.
     */
    @Override
    public VirtualMountOpenResult mount(VirtualMountOpenRequest request) throws GenericException {
        String requestId = null;

        try {
            PluginInfoService.getService()
                    .setLogService(logService, logName)
                    .setMetadataService(metadataService)
                    .setSettingsService(settingsService);

            requestId = request.getRequestId();

            ActiveRequest(requestId, request);

            List<VirtualMountDisk> disks = executeMount(requestId + "-2", request);

            return new VirtualMountOpenResult(disks.toArray(new VirtualMountDisk[0]), null);
        } catch (StoppedActionException ex) {
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");

            return new VirtualMountOpenResult(null, null);
        } catch (ActionException ex) {
            // On failure the prepared state is torn down as well, and only the exception message
            // is passed on.
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            throw new GenericException(ex.getMessage());
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * Adds a file result to databases unless its name matches a skip-list entry. A match is either
     * the whole name, ignoring case, or a case-sensitive "/" + entry suffix. The path is rebased
     * under root: root "/t/p/A" with path "B" gives "/t/p/A/B", and a null path becomes root.
     * Non-file objects are ignored.
     */
    private void testAndAppend(String root, VirtualMountFsObject object, ArrayList<VirtualMountFile> databases) {
        if (object instanceof VirtualMountFile) {
            for (int i = 0; i < BackupFlrSessionImpl.DB_SKIP_LIST.length; i++) {
                if (object.getName().equalsIgnoreCase(BackupFlrSessionImpl.DB_SKIP_LIST[i])
                        || object.getName().endsWith("/" + BackupFlrSessionImpl.DB_SKIP_LIST[i])) {
                    return;
                }
            }

            if (null != object.getPath()) {
                object.setPath(root + "/" + object.getPath());
            } else {
                object.setPath(root);
            }

            databases.add((VirtualMountFile) object);
        }
    }

    /**
     * Looks for application database files on each mounted partition and stops once
     * DB_LOOKUP_LIMIT files are found. Each search is capped at the remaining room; for example, a
     * limit of 10 with 3 found asks for 7. The request index grows by one per search, so in open()
     * the ids run prefix-3, prefix-4 and so on.
     */
    private List<VirtualMountFile> lookupDatabases(String requestPrefix, int requestIndex, VirtualMountOpenRequest open) throws ActionException {
        ArrayList<VirtualMountFile> databases = new ArrayList<>();

        for (int i = 0; (i < this.targetsMounted.size()) && (databases.size() < BackupFlrSessionImpl.DB_LOOKUP_LIMIT); i++) {
            IscsiTarget target = this.targetsMounted.get(i);

            for (int j = 0; (j < target.getPartitions().size()) && (databases.size() < BackupFlrSessionImpl.DB_LOOKUP_LIMIT); j++) {
                Partition partition = target.getPartitions().get(j);

                if (partition.isMounted()) {
                    StringBuilder prefix = new StringBuilder();
                    // "/targetUuid/partitionUuid" is the path form that executeSearch resolves
                    // against the mounted targets.
                    prefix.append("/").append(target.getUuid()).append("/").append(partition.getUuid());

                    // Application types other than these three cases do nothing. An
                    // ActionException inside a case is logged, the remaining roots of that case
                    // are skipped, and the scan moves on to the next partition.
                    switch (open.getApplicationType()) {
                        // Three roots are tried in turn for ".edb" files, each only while the
                        // limit is not yet reached.
                        case EXCHANGE:
                            String root = prefix.toString() + "/Program Files/Microsoft/Exchange Server";
                            try {
                                VirtualMountSearchResult exchange = executeSearch(requestPrefix + "-" + (requestIndex++), new VirtualMountSearchRequest(root, BackupFlrSessionImpl.DB_LOOKUP_LIMIT - databases.size(), open.getProgressListener(), ".edb"));

                                if (null != exchange.getObjects()) {
                                    for (VirtualMountFsObject object : exchange.getObjects()) {
                                        testAndAppend(root, object, databases);
                                    }
                                }

                                if (databases.size() < BackupFlrSessionImpl.DB_LOOKUP_LIMIT) {
                                    root = prefix.toString() + "/Exchange Server";

                                    exchange = executeSearch(requestPrefix + "-" + (requestIndex++), new VirtualMountSearchRequest(root, BackupFlrSessionImpl.DB_LOOKUP_LIMIT - databases.size(), open.getProgressListener(), ".edb"));
                                    if (null != exchange.getObjects()) {
                                        for (VirtualMountFsObject object : exchange.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                }

                                if (databases.size() < BackupFlrSessionImpl.DB_LOOKUP_LIMIT) {
                                    root = prefix.toString() + "/Exchange";

                                    exchange = executeSearch(requestPrefix + "-" + (requestIndex++), new VirtualMountSearchRequest(root, BackupFlrSessionImpl.DB_LOOKUP_LIMIT - databases.size(), open.getProgressListener(), ".edb"));
                                    if (null != exchange.getObjects()) {
                                        for (VirtualMountFsObject object : exchange.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                }
                            } catch (ActionException ex) {
                                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                            }

                            break;
                        // Searches one root for ".dit" files.
                        case MS_AD:
                            root = prefix.toString() + "/Windows/NTDS";

                            try {
                                VirtualMountSearchResult msad = executeSearch(requestPrefix + "-" + (requestIndex++), new VirtualMountSearchRequest(root, BackupFlrSessionImpl.DB_LOOKUP_LIMIT - databases.size(), open.getProgressListener(), ".dit"));

                                if (null != msad.getObjects()) {
                                    for (VirtualMountFsObject object : msad.getObjects()) {
                                        if (object instanceof VirtualMountFile) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                }
                            } catch (ActionException ex) {
                                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                            }
                            break;
                        // Three roots are searched for ".mdf" files. Only the first search drops
                        // results whose path does not end in "/DATA".
                        case MS_SQL:
                            root = prefix.toString() + "/Program Files/Microsoft SQL Server";

                            try {
                                VirtualMountSearchResult mssql = executeSearch(requestPrefix + "-" + (requestIndex++), new VirtualMountSearchRequest(root, BackupFlrSessionImpl.DB_LOOKUP_LIMIT - databases.size(), open.getProgressListener(), ".mdf"));
                                List<VirtualMountFsObject> virtualMountFsObjectList = new ArrayList<>(Arrays.asList(mssql.getObjects()));
                                virtualMountFsObjectList.removeIf(item -> !item.getPath().endsWith("/DATA"));
                                if (null != mssql.getObjects()) {
                                    for (VirtualMountFsObject object : virtualMountFsObjectList) {
                                        testAndAppend(root, object, databases);
                                    }
                                }

                                if (databases.size() < BackupFlrSessionImpl.DB_LOOKUP_LIMIT) {
                                    root = prefix.toString() + "/Microsoft SQL Server";

                                    mssql = executeSearch(requestPrefix + "-" + (requestIndex++), new VirtualMountSearchRequest(root, BackupFlrSessionImpl.DB_LOOKUP_LIMIT - databases.size(), open.getProgressListener(), ".mdf"));
                                    if (null != mssql.getObjects()) {
                                        for (VirtualMountFsObject object : mssql.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                }

                                if (databases.size() < BackupFlrSessionImpl.DB_LOOKUP_LIMIT) {
                                    root = prefix.toString() + "/Program Files (x86)/Microsoft SQL Server";

                                    mssql = executeSearch(requestPrefix + "-" + (requestIndex++), new VirtualMountSearchRequest(root, BackupFlrSessionImpl.DB_LOOKUP_LIMIT - databases.size(), open.getProgressListener(), ".mdf"));
                                    if (null != mssql.getObjects()) {
                                        for (VirtualMountFsObject object : mssql.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                }
                            } catch (ActionException ex) {
                                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                            }

                            break;
                    }

                }
            }
        }

        return databases;
    }

    /**
     * Sends LIST_FLR for one directory of one device on the portal chosen at mount time, asking
     * for sorted output. It returns every entry the handler collected, together with their count.
     */
    private VirtualMountListResult executeList(String requestId, ListRequest request, String target, String device, String subpath) throws ActionException {
        FlrProtocol.ListRequest.Builder list = FlrProtocol.ListRequest.newBuilder()
                .setPortal(this.portal)
                .setTarget(target)
                .setDevice(device)
                .setSubpath(subpath);

        PrimaryProtocol.Request.Builder listRequest = PrimaryProtocol.Request.newBuilder().setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.LIST_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setList(list));

        VirtualMountListHandler handler = new VirtualMountListHandler(requestId, true);

        (new RemoteConnection(UUID.randomUUID().toString(), handler))
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(operationTimeout)
                .send(this.destination, listRequest, new VirtualMountStopToken(request));

        return new VirtualMountListResult(handler.getResult().toArray(new VirtualMountFsObject[0]), handler.getResult().size());
    }

    /**
     * Resolves the search path to locations and sends one sorted SEARCH_FLR request to the
     * destination. A path of three or more parts targets one partition, optionally below a
     * subpath. A shorter path covers every mounted partition of all mounted targets, or of the one
     * named target, always skipping zero-prefixed targets.
     */
    private VirtualMountSearchResult executeSearch(String requestId, VirtualMountSearchRequest request) throws ActionException {
        FlrProtocol.SearchRequest.Builder search = FlrProtocol.SearchRequest.newBuilder()
                .setPortal(this.portal)
                .setFilter(request.getToken())
                .setLimit(request.getLimit() + 1);

        String[] path = request.getPath().split("/");

        // Paths must start with "/": "x/y" splits to ["x", "y"] and is rejected. "/" splits to an
        // empty array and "" to [""], and both mean "search everything".
        if (path.length >= 1 && !path[0].isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        if (path.length >= 3) {
            IscsiTarget target = getMountedTarget(path[1]);

            Partition partition;

            if (null == target || null == (partition = target.getPartition(path[2]))) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }

            if (!partition.isMounted()) {
                return new VirtualMountSearchResult(false, null);
            }

            FlrProtocol.SearchRequest.Location.Builder location = FlrProtocol.SearchRequest.Location.newBuilder()
                    .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(target.getUuid()))
                    .addDevices(FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(partition.getUuid()));

            if (path.length > 3) {
                location.setSubpath(request.getPath().substring(path[1].length() + path[2].length() + 3));
            }

            search.addLocations(location);
        } else {
            // "/a" splits to ["", "a"]. An unknown target uuid there is an invalid argument rather
            // than an empty result.
            if ((path.length > 1) && (null == getMountedTarget(path[1]))) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }

            for (IscsiTarget target : this.targetsMounted) {
                if (target.getName().startsWith("iqn.2011-09.com.ralvidex:zero:")) {
                    continue;
                }

                if (path.length <= 1 || target.getUuid().equals(path[1])) {
                    FlrProtocol.SearchRequest.Location.Builder location = FlrProtocol.SearchRequest.Location.newBuilder()
                            .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(target.getUuid()));

                    for (Partition partition : target.getPartitions()) {
                        if (partition.isMounted()) {
                            location.addDevices(FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(partition.getUuid()));
                        }
                    }

                    search.addLocations(location);
                }
            }
        }

        // No remote call is made when there is nothing to search, for example when only
        // zero-prefixed targets are mounted.
        if (search.getLocationsCount() == 0) {
            return new VirtualMountSearchResult(false, null);
        }

        PrimaryProtocol.Request.Builder searchRequest = PrimaryProtocol.Request.newBuilder().setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.SEARCH_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setSearch(search));

        // The handler receives the request path and the plain limit, and the returned objects are
        // built from its result.
        VirtualMountSearchHandler handler = new VirtualMountSearchHandler(requestId, request.getPath(), request.getLimit());

        (new RemoteConnection(UUID.randomUUID().toString(), handler))
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(operationTimeout)
                .send(this.destination, searchRequest, new VirtualMountStopToken(request));

        return new VirtualMountSearchResult(handler.hasMore(), handler.getResult().toArray(new VirtualMountFsObject[0]));
    }

    /**
     * Tears down in two steps, logging and ignoring failures in each. First it sends
     * UNMOUNT_TARGETS for every mounted target through the destination on the chosen portal. Then
     * it sends RELEASE_BACKUP for every prepared target through the source. Both steps clear their
     * state afterwards, so a second call sends nothing.
     */
    private void executeClose() {
        if (!this.targetsMounted.isEmpty()) {
            FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();

            iscsi.setPortal(this.portal);

            for (IscsiTarget target : this.targetsMounted) {
                iscsi.addTargets(target.getName());
            }

            try {
                PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                        .setId(UUID.randomUUID().toString())
                        .setCommand(PrimaryProtocolExtender.Command.UNMOUNT_TARGETS.getCode())
                        .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi));

                FlrSessionHandler handler = new FlrSessionHandler(request.getId());

                (new RemoteConnection(UUID.randomUUID().toString(), handler))
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(operationTimeout)
                        .send(this.destination, request, null);
            } catch (ActionException ex) {
                // skip exception
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", ex);
            }

            // Cleared even when the unmount failed, so a later close does not repeat it.
            this.targetsMounted.clear();
        }

        // Release runs after any prepare that reported portals, even if no mount succeeded. It
        // uses the chosen portal, or else the first reported one.
        if ((null != this.portal) || ((this.portals != null) && !this.portals.isEmpty())) {
            FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();

            iscsi.setPortal((null != this.portal) ? this.portal : this.portals.get(0));

            for (IscsiTarget target : this.targetsPrepared) {
                iscsi.addTargets(target.getName());
            }

            try {
                PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                        .setId(UUID.randomUUID().toString())
                        .setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
                        .setSource(PrimaryProtocol.Request.Endpoint.newBuilder().setRepository(BackupProtocolUtils.buildRepository(this.repository)))
                        .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi));

                FlrSessionHandler handler = new FlrSessionHandler(request.getId());

                (new RemoteConnection(UUID.randomUUID().toString(), handler))
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(operationTimeout)
                        .send(this.source, request, null);


                PluginInfoService.getService().info(
                        PluginInfoService.Component.GENERAL,
                        "After RELEASE_BACKUP: {0}",
                        iscsi.getTargetsList()
                );
            } catch (ActionException ex) {
                // skip exception
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", ex);
            }

            this.targetsPrepared.clear();
            this.portals.clear();

            // Clearing portal lets open() or prepare() run again on this object.
            this.portal = null;
        }
    }

    /**
     * Builds one cipher disk token from a disk id and tag for the encrypted mount request.
     */
    private PrimaryProtocol.Request.Endpoint.CipherParams.DiskToken.Builder commonEncryptionDiskToken(String diskId, int tag) {
        PrimaryProtocol.Request.Endpoint.CipherParams.DiskToken.Builder diskToken = PrimaryProtocol.Request.Endpoint.CipherParams.DiskToken.newBuilder();
        diskToken.setId(diskId);
        diskToken.setTag(tag);
        return diskToken;
    }

    public ArrayList<IscsiTarget> getTargetsPrepared() {
        return targetsPrepared;
    }

    /**
     * Replacing this list changes which targets executeMount sends and which ones executeClose
     * releases.
     */
    public void setTargetsPrepared(ArrayList<IscsiTarget> targetsPrepared) {
        this.targetsPrepared = targetsPrepared;
    }

    public ArrayList<IscsiTarget> getTargetsMounted() {
        return targetsMounted;
    }

    /**
     * Replacing this list changes which uuids list and search accept and which targets
     * executeClose unmounts.
     */
    public void setTargetsMounted(ArrayList<IscsiTarget> targetsMounted) {
        this.targetsMounted = targetsMounted;
    }

    public String getPortal() {
        return portal;
    }

    /**
     * A non-null portal opens the session for list and search and blocks open and prepare.
     */
    public void setPortal(String portal) {
        this.portal = portal;
    }

    public ArrayList<String> getPortals() {
        return portals;
    }

    public void setPortals(ArrayList<String> portals) {
        this.portals = portals;
    }

    public Transporter getDestination() {
        return destination;
    }

    public void setDestination(Transporter destination) {
        this.destination = destination;
    }

    /**
     * Uses the same fallback as the constructor: null host info means the repository host.
     */
    public void setDestination(TransporterHostInfo destination) {
        this.destination = new Transporter(null != destination ? destination : this.repository.getHostInfo());
    }

    public Transporter getSource() {
        return source;
    }

    public void setSource(Transporter source) {
        this.source = source;
    }

    public PluginBackupRepository getRepository() {
        return repository;
    }

    public void setRepository(PluginBackupRepository repository) {
        this.repository = repository;
    }

    public String getBackupUuid() {
        return backupUuid;
    }

    public void setBackupUuid(String backupUuid) {
        this.backupUuid = backupUuid;
    }

    public String getSavepointUuid() {
        return savepointUuid;
    }

    public void setSavepointUuid(String savepointUuid) {
        this.savepointUuid = savepointUuid;
    }
}
