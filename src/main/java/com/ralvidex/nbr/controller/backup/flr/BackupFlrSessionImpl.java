/*
 * Runs a file-level restore session over one backup savepoint. Opening it asks the source
 * transporter to prepare the backup as iSCSI targets and asks the destination to mount them. It
 * then returns the disks, their partitions and, if requested, the application database files it
 * finds. After that, list, search, download, export and createOlrSession resolve paths of the form
 * /diskUuid/partitionUuid/subpath against the mounted targets. These calls share the portal, which
 * marks the session as open, the prepared and mounted target lists, the leased export folders and
 * the pending map. close() uses the pending map to stop the calls in flight and wait for them
 * before it unmounts, releases and detaches.
 */
package com.ralvidex.nbr.controller.backup.flr;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.flr.remote.FlrListHandler;
import com.ralvidex.nbr.controller.backup.flr.remote.FlrSearchHandler;
import com.ralvidex.nbr.controller.backup.flr.remote.FlrSessionHandler;
import com.ralvidex.nbr.controller.backup.flr.remote.IscsiTarget;
import com.ralvidex.nbr.controller.backup.flr.remote.Partition;
import com.ralvidex.nbr.controller.backup.olr.ExchangeOlrSessionImpl;
import com.ralvidex.nbr.controller.backup.olr.MsAdOlrSessionImpl;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.FolderEndpointLeases;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.ExceptionConvertUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * It relies on the inherited source and destination transporters, repository, backup and savepoint
 * ids, services and sendRequest overloads. sendPrepareBackupRequest overrides the inherited hook
 * so that the portal and prepared targets are captured here.
 */
public class BackupFlrSessionImpl extends AbstractBackupSession implements FlrSession {

    /**
     * These extensions carry no dot. The database scan adds a dot to use them as a search filter,
     * and createOlrSession compares them with the lower-cased extension of the requested path.
     */
    private static final String EDB_EXT = "edb";
    private static final String DIT_EXT = "dit";
    private static final String MDF_EXT = "mdf";
    private static final String MSG_UNSUPPORTED = "Unsupported";
    private static final String MSG_INVALID_PATH = "Invalid path";
    private static final String MSG_SESSION_ALREADY_OPEN = "Session already open";
    private static final String MSG_ABORTED = "Aborted";
    private static final String MSG_FAILURE = "Failure";
    private static final String MSG_IGNORING_EXCEPTION = "Ignoring exception";
    private static final String MSG_INVALID_REQUEST = "Invalid request";
    private static final String MSG_EXCEPTION = "Exception";
    private static final String MSG_SESSION_IS_NOT_OPEN = "Session is not open";
    /**
     * This is the prefix of a volume-style mount path. The text between the first opening brace
     * and the first closing brace is used as the volume id that is looked up in the target
     * mappings.
     */
    private static final String WINDOWS_VOLUME_PATH_PREFIX = "\\\\?\\Volume{";
    /**
     * This is the package-visible limit on RELEASE_BACKUP tries while the source reports busy.
     * With the 2000 ms pause below, a release that stays busy waits two pauses, about four
     * seconds, before the third try gives up.
     */
    static final int RELEASE_BUSY_ATTEMPTS = 3;
    private static final long RELEASE_BUSY_RETRY_DELAY_MS = 2000L;

    /**
     * These prefixes classify targets by name. Zero-prefixed targets are never mounted, searched
     * or downloaded. The LDM and LVM prefixes choose the reported disk type, and any other target
     * is reported as PHY.
     */
    public static final String ZERO_TARGET_PREFIX = "iqn.2011-09.com.ralvidex:zero:";
    public static final String LDM_TARGET_PREFIX = "iqn.2011-09.com.ralvidex:ldm:";
    public static final String LVM_TARGET_PREFIX = "iqn.2011-09.com.ralvidex:devmapper:";
    /**
     * Session paths are split on this separator. A valid path starts with it, so the first element
     * after splitting is empty.
     */
    public static final String PATH_SEPARATOR = "/";

    /**
     * This caps the database files gathered over all partitions in one open. Each search asks only
     * for the amount still left under the cap.
     */
    public static final int DB_LOOKUP_LIMIT = 1000;
    /**
     * These file names are dropped from scan results. A name matches if it equals the object's
     * name exactly or equals its last path segment.
     */
    public static final String[] DB_SKIP_LIST = {
            "IpFiltering.edb",
            "tmp.edb",
            "master.mdf",
            "model.mdf",
            "MSDBData.mdf",
            "mssqlsystemresource.mdf",
            "tempdb.mdf",
            "ReportServer$SQLEXPRESS.mdf",
            "ReportServer.mdf",
            "ReportServer$SQLEXPRESSTempDB.mdf",
            "ReportServerTempDB.mdf",
            "ReportServer$CTSQLSERVER.mdf",
            "ReportServer$CTSQLSERVERTempDB.mdf",
            "DWDiagnostics.mdf",
            "DWConfiguration.mdf",
            "DWQueue.mdf",
            "model_msdbdata.mdf",
            "model_replicatedmaster.mdf"
    };

    /**
     * This host is given to the export proxy endpoint when the destination is a proxy transporter.
     */
    private final String LOCALHOST = "127.0.0.1";

    /**
     * The portal is non-null only between a successful prepare and executeClose. open and
     * validateOpenedSession treat it as the open-session marker, and every iSCSI hint sent carries
     * it.
     */
    protected String portal;
    /**
     * sendPrepareBackupRequest fills this list and executeClose releases it on the source,
     * including targets that were never mounted.
     */
    private ArrayList<IscsiTarget> targetsPrepared = new ArrayList<>(); // targets prepared on source
    /**
     * prepareDisksAndTargetsMounted fills this list. Every path lookup resolves disk uuids only
     * here, so nothing can be reached before mounting or after close.
     */
    private ArrayList<IscsiTarget> targetsMounted = new ArrayList<>();  // targets mounted on destination

    /**
     * Export folders are keyed by folder endpoint id, and each holds a lease taken on first use.
     * executeClose detaches them, releases their leases and clears the map.
     */
    private final LinkedHashMap<String, PluginFolder> destinationFolders = new LinkedHashMap<>();
    /**
     * These are the requests in flight, by id. The map's monitor also guards shouldStop, so
     * registration and close() always see a consistent state.
     */
    protected final HashMap<String, Request> pending = new HashMap<>();

    private boolean localAccess;
    /**
     * close() sets this once and nothing clears it. Any later ActiveRequest then fails with
     * StoppedActionException.
     */
    private boolean shouldStop;

    public BackupFlrSessionImpl(TransporterHostInfo destination, PluginBackupRepository repository, String backupUuid, String savepointUuid) {
        super(destination, repository, backupUuid, savepointUuid);
    }

    /**
     * The returned handler lets callers read the portal and targets from the reply after
     * sendRequest returns.
     */
    private FlrSessionHandler sendFlrRequest(Transporter transporter, String requestId, PrimaryProtocol.Request.Builder requestBuilder
            , Request request) throws ActionException {
        FlrSessionHandler flrSessionHandler = new FlrSessionHandler(requestBuilder.getId());
        sendRequest(transporter, requestId, requestBuilder, request, flrSessionHandler, false);
        return flrSessionHandler;
    }

    @Override
    protected FlrSessionHandler sendPrepareBackupRequest(Request request) throws ActionException {
        PrimaryProtocol.Request.Builder requestBuilder = preparePrepareBackupRequest(request);
        FlrSessionHandler flrSessionHandler = sendFlrRequest(source, UUID.randomUUID().toString(), requestBuilder, null);
        setPortalFromFlrSessionHandler(flrSessionHandler);
        targetsPrepared.addAll(flrSessionHandler.getTargets());
        return flrSessionHandler;
    }

    private void setPortalFromFlrSessionHandler(FlrSessionHandler flrSessionHandler) {
        portal = flrSessionHandler.getPortal(source.getHost());
    }

    /**
     * Prepares the backup first, then honours a stop that arrived during preparation, and only
     * then mounts the targets and builds the result.
     */
    private FlrOpenResult executeOpen(String requestId, FlrOpenRequest flrOpenRequest) throws ActionException {
        FlrSessionHandler flrSessionHandler = sendPrepareBackupRequest(flrOpenRequest);
        checkOpenStopped(flrOpenRequest);
        return prepareFlrOpenResult(requestId, flrOpenRequest, flrSessionHandler);
    }

    /**
     * close() sets the request's stop flag. This check runs between remote steps, so an abort
     * skips the work that remains.
     */
    private static void checkOpenStopped(FlrOpenRequest flrOpenRequest) throws StoppedActionException {
        if (flrOpenRequest.isStop()) {
            throw new StoppedActionException();
        }
    }

    /**
     * There are three outcomes. With no prepared targets, the disk list is empty. If every
     * prepared target has the zero prefix, each becomes a bare disk with uuid and capacity but no
     * partitions, and nothing is mounted. Otherwise the non-zero targets are mounted on the
     * destination, and disks, partitions and any scanned database files are built from the mount
     * reply.
     */
    private FlrOpenResult prepareFlrOpenResult(String requestId, FlrOpenRequest flrOpenRequest, FlrSessionHandler flrSessionHandler)
            throws ActionException {
        ArrayList<IscsiTarget> prepareBackupTargets = flrSessionHandler.getTargets();

        final FlrOpenResult flrOpenResult;
        if (prepareBackupTargets.isEmpty()) {
            flrOpenResult = new FlrOpenResult(new FlrDisk[0], null);
        } else {
            FlrProtocol.IscsiHint.Builder iscsi = prepareIscsi(prepareBackupTargets);
            // A count of zero means every prepared target carried the zero prefix, so there is
            // nothing to mount.
            if (iscsi.getTargetsCount() == 0) {
                ArrayList<FlrDisk> disks = new ArrayList<>(prepareBackupTargets.size());
                for (IscsiTarget target : prepareBackupTargets) {
                    disks.add(new FlrDisk(target.getUuid(), target.getCapacity(), null));
                }
                flrOpenResult = new FlrOpenResult(disks.toArray(new FlrDisk[0]), null);
            } else {
                FlrSessionHandler mountRequestHandler = sendMountTargetsRequest(requestId, flrOpenRequest, prepareBackupTargets, iscsi);
                ArrayList<IscsiTarget> mountTargets = mountRequestHandler.getTargets();
                ArrayList<FlrDisk> disks = prepareDisksAndTargetsMounted(mountTargets, flrOpenRequest.getOriginalDriveUuids());

                // Stop is checked again after mounting. The targets are already in targetsMounted
                // by then, so the abort path in open unmounts them.
                checkOpenStopped(flrOpenRequest);
                ArrayList<FlrFile> databases = prepareDatabases(flrOpenRequest, mountTargets);

                flrOpenResult = new FlrOpenResult(disks.toArray(new FlrDisk[0]),
                        databases.toArray(new FlrFile[0]));
            }
        }
        return flrOpenResult;
    }

    /**
     * Builds the mount hint from the current portal plus every prepared target name that lacks the
     * zero prefix.
     */
    private FlrProtocol.IscsiHint.Builder prepareIscsi(ArrayList<IscsiTarget> prepareBackupTargets) {
        FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
        iscsi.setPortal(portal);

        for (IscsiTarget target : prepareBackupTargets) {
            if (!target.getName().startsWith(ZERO_TARGET_PREFIX)) {
                iscsi.addTargets(target.getName());
            }
        }
        return iscsi;
    }

    /**
     * The mount request goes to the destination under the caller's request id. It carries the
     * debug-log flag when the destination logs at DEBUG, plus the encryption settings from the
     * open request. The handler is seeded with the prepared targets, and the caller treats its
     * target list after the reply as the mounted set.
     */
    private FlrSessionHandler sendMountTargetsRequest(String requestId, FlrOpenRequest flrOpenRequest, ArrayList<IscsiTarget> targets, FlrProtocol.IscsiHint.Builder iscsi) throws ActionException {
        PrimaryProtocol.Request.Builder mountRequest = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.MOUNT_TARGETS.getCode())
                .setFlags((destination.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) ? PrimaryProtocolExtender.debugLogFlag() : 0)
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi));
        prepareBackupEncryptionRequest(flrOpenRequest, mountRequest);
        FlrSessionHandler mountRequestHandler = new FlrSessionHandler(requestId);
        mountRequestHandler.setTargets(targets);
        sendRequest(UUID.randomUUID().toString(), mountRequest, null, mountRequestHandler);
        return mountRequestHandler;
    }

    /**
     * Turns the mounted targets into FlrDisk objects and records each one in targetsMounted. For a
     * mounted partition, the original volume is found in one of two ways, tried in order. First,
     * the mount path's volume id is looked up as a patched id. If that finds nothing, each
     * requested original drive id is looked up as an original id. Unmounted partitions keep both
     * volumes null.
     */
    private ArrayList<FlrDisk> prepareDisksAndTargetsMounted(ArrayList<IscsiTarget> mountTargets, List<String> originalDriveUuids) {
        ArrayList<FlrDisk> disks = new ArrayList<>(mountTargets.size());
        for (int i = 0; i < mountTargets.size(); ++i) {
            IscsiTarget target = mountTargets.get(i);
            ArrayList<FlrPartition> partitions = new ArrayList<>(mountTargets.size());
            for (int j = 0; j < target.getPartitions().size(); ++j) {
                Partition partition = target.getPartitions().get(j);
                String originalVolume = null;
                String patchedVolume = null;
                if (partition.isMounted()) {
                    if (partition.getMount().startsWith(WINDOWS_VOLUME_PATH_PREFIX)) {
                        // Takes the text inside the first pair of braces. Example: for a mount of
                        // prefix + X + "}" and a mapping whose original is Y and whose patched id
                        // is X, the original volume becomes prefix + Y + "}".
                        String guid = partition.getMount().substring(partition.getMount().indexOf("{") + 1, partition.getMount().indexOf("}"));
                        originalVolume = target.getMappings().stream().filter(val -> val.getPatched().equals(guid)).map(val -> WINDOWS_VOLUME_PATH_PREFIX + val.getOriginal() + "}").findFirst().orElse(null);
                    }

                    // This fallback loop does not stop at a match. When several requested drives
                    // map into this target, the last match sets both the patched id and the
                    // original drive path.
                    if (originalVolume == null && originalDriveUuids != null) {
                        for (String originalDriveUuid : originalDriveUuids) {
                            if (originalDriveUuid.startsWith(WINDOWS_VOLUME_PATH_PREFIX)) {
                                String guid = originalDriveUuid.substring(originalDriveUuid.indexOf("{") + 1, originalDriveUuid.indexOf("}"));
                                String currentPatchedVolume = target.getMappings().stream().filter(val -> val.getOriginal().equals(guid)).map(IscsiTarget.Mapping::getPatched).findFirst().orElse(null);
                                if (currentPatchedVolume != null) {
                                    patchedVolume = currentPatchedVolume;
                                    originalVolume = originalDriveUuid;
                                }
                            }
                        }
                    }
                }
                // The mount path, device, error and offset are copied from the reply. Only the fs
                // types fat32 and ntfs are upper-cased.
                FlrPartition flrPartition = new FlrPartition(partition.getUuid(),
                        prepareFsType(partition.getFstype()),
                        partition.isMounted(),
                        partition.getCapacity(),
                        partition.getMount(),
                        originalVolume,
                        patchedVolume,
                        partition.getDevice());
                flrPartition.setMountError(partition.getError());
                flrPartition.setOffset(partition.getOffset());
                partitions.add(flrPartition);
            }

            // Holds the target's full original-to-patched map. If an original id appears twice,
            // its last patched value is kept.
            Map<String, String> mappings = new HashMap<>();
            for (IscsiTarget.Mapping map : target.getMappings()) {
                mappings.put(map.getOriginal(), map.getPatched());
            }

            // An LDM disk is labelled with the original id whose patched id equals the name after
            // the prefix, searched across all mounted targets. With no match, the bare name is the
            // label. LVM and PHY disks get no label.
            if (target.getName().startsWith(LDM_TARGET_PREFIX)) {
                String name = target.getName().substring(LDM_TARGET_PREFIX.length());
                String label = name;
                for (IscsiTarget ldmSource :  mountTargets) {
                    String original = ldmSource.getMappings().stream().filter(val -> val.getPatched().equals(name)).map(IscsiTarget.Mapping::getOriginal).findFirst().orElse(null);
                    if (null != original) {
                        label = original;
                        break;
                    }
                }
                disks.add(new FlrDisk(target.getUuid(),
                        label,
                        FlrDisk.DISK_TYPE.LDM,
                        target.getCapacity(),
                        partitions.toArray(new FlrPartition[0]), mappings));
            } else if (target.getName().startsWith(LVM_TARGET_PREFIX)) {
                disks.add(new FlrDisk(target.getUuid(),
                        null,
                        FlrDisk.DISK_TYPE.LVM,
                        target.getCapacity(),
                        partitions.toArray(new FlrPartition[0]), mappings));
            } else {
                disks.add(new FlrDisk(target.getUuid(),
                        null,
                        FlrDisk.DISK_TYPE.PHY,
                        target.getCapacity(),
                        partitions.toArray(new FlrPartition[0]), mappings));
            }
            // Every target in the mount reply is recorded, including any zero-prefixed one. For
            // that reason, search, download and export skip that prefix themselves.
            targetsMounted.add(target);
        }
        return disks;
    }

    /**
     * Only exact lower-case fat32 and ntfs are changed. Other values, and null, are returned as
     * they are.
     */
    private String prepareFsType(String fsType) {
        return ("fat32".equals(fsType) || "ntfs".equals(fsType)) ? fsType.toUpperCase() : fsType;
    }

    /**
     * Runs only when the open request asks for a scan. For each mounted partition, in target then
     * partition order, it searches fixed candidate roots under /diskUuid/partitionUuid for files
     * with the application's extension. The loops, and each further root, stop once
     * DB_LOOKUP_LIMIT files are collected. A stop aborts the whole open. Any other search failure
     * is logged and skips only that partition's remaining roots.
     */
    private ArrayList<FlrFile> prepareDatabases(FlrOpenRequest flrOpenRequest, ArrayList<IscsiTarget> mountTargets) throws StoppedActionException {
        ArrayList<FlrFile> databases = new ArrayList<>();

        if (flrOpenRequest.isScanForApplicationDatabases()) {
            for (int i = 0; i < mountTargets.size() && databases.size() < DB_LOOKUP_LIMIT; ++i) {
                IscsiTarget target = mountTargets.get(i);
                for (int j = 0; j < target.getPartitions().size() && databases.size() < DB_LOOKUP_LIMIT; ++j) {
                    if (target.getPartitions().get(j).isMounted()) {
                        StringBuilder prefix = new StringBuilder();
                        prefix.append(PATH_SEPARATOR)
                                .append(target.getUuid()).append(PATH_SEPARATOR)
                                .append(target.getPartitions().get(j).getUuid());

                        String root;
                        FlrSearchResult exchange, msad, mssql;
                        // An application type other than the three cases below adds nothing,
                        // because the switch has no default.
                        switch (flrOpenRequest.getApplicationType()) {
                            case EXCHANGE:
                                // EXCHANGE tries three roots in order. Each search asks for the
                                // remaining quota, e.g. 1000 minus 40 already found gives 960.
                                root = prefix.toString() + PATH_SEPARATOR + "Program Files"
                                        + PATH_SEPARATOR + "Microsoft" + PATH_SEPARATOR + "Exchange Server";
                                try {
                                    exchange = searchDatabases(flrOpenRequest,
                                            new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(), flrOpenRequest.getProgressListener(), "." + EDB_EXT));
                                    if (null != exchange.getObjects()) {
                                        for (FlrFsObject object : exchange.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }

                                    // Each later root is searched only while the cap has not been
                                    // reached.
                                    if (databases.size() < DB_LOOKUP_LIMIT) {
                                        root = prefix.toString() + PATH_SEPARATOR + "Exchange Server";
                                        exchange = searchDatabases(flrOpenRequest, new FlrSearchRequest(root
                                                , DB_LOOKUP_LIMIT - databases.size(), flrOpenRequest.getProgressListener() ,"." + EDB_EXT));
                                        if (null != exchange.getObjects()) {
                                            for (FlrFsObject object : exchange.getObjects()) {
                                                testAndAppend(root, object, databases);
                                            }
                                        }
                                    }

                                    if (databases.size() < DB_LOOKUP_LIMIT) {
                                        root = prefix.toString() + PATH_SEPARATOR + "Exchange";
                                        exchange = searchDatabases(flrOpenRequest, new FlrSearchRequest(root
                                                , DB_LOOKUP_LIMIT - databases.size(), flrOpenRequest.getProgressListener(), "." + EDB_EXT));
                                        if (null != exchange.getObjects()) {
                                            for (FlrFsObject object : exchange.getObjects()) {
                                                testAndAppend(root, object, databases);
                                            }
                                        }
                                    }

                                } catch (StoppedActionException ex) {
                                    // Rethrown so that a stop ends the open instead of being
                                    // logged like other failures.
                                    throw ex;
                                } catch (ActionException ex) {
                                    // The failure is only logged, and any databases already found
                                    // are kept.
                                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                                }
                                break;

                            // MS_AD searches a single root for the dit extension.
                            case MS_AD:
                                root = prefix.toString() + PATH_SEPARATOR + "Windows"
                                        + PATH_SEPARATOR + "NTDS";
                                try {
                                    msad = searchDatabases(flrOpenRequest,
                                            new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(), flrOpenRequest.getProgressListener(), "." + DIT_EXT));
                                    if (null != msad.getObjects()) {
                                        for (FlrFsObject object : msad.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                } catch (StoppedActionException ex) {
                                    throw ex;
                                } catch (ActionException ex) {
                                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                                }
                                break;

                            // MS_SQL tries three roots in order for the mdf extension and stops
                            // early when the cap is reached.
                            case MS_SQL:
                                root = prefix.toString() + PATH_SEPARATOR + "Program Files" + PATH_SEPARATOR + "Microsoft SQL Server";
                                try {
                                    mssql = searchDatabases(flrOpenRequest,
                                            new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(), flrOpenRequest.getProgressListener(), "." + MDF_EXT));
                                    if (null != mssql.getObjects()) {
                                        for (FlrFsObject object : mssql.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }

                                    if (databases.size() < DB_LOOKUP_LIMIT) {
                                        root = prefix.toString() + PATH_SEPARATOR + "Microsoft SQL Server";
                                        mssql = searchDatabases(flrOpenRequest, new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size()
                                                , flrOpenRequest.getProgressListener(), "." + MDF_EXT));
                                        if (null != mssql.getObjects()) {
                                            for (FlrFsObject object : mssql.getObjects()) {
                                                testAndAppend(root, object, databases);
                                            }
                                        }
                                    }

                                    if (databases.size() < DB_LOOKUP_LIMIT) {
                                        root = prefix.toString() + PATH_SEPARATOR + "Program Files (x86)" + PATH_SEPARATOR + "Microsoft SQL Server";
                                        mssql = searchDatabases(flrOpenRequest, new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size()
                                                , flrOpenRequest.getProgressListener() , "." + MDF_EXT));
                                        if (null != mssql.getObjects()) {
                                            for (FlrFsObject object : mssql.getObjects()) {
                                                testAndAppend(root, object, databases);
                                            }
                                        }
                                    }

                                } catch (StoppedActionException ex) {
                                    throw ex;
                                } catch (ActionException ex) {
                                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Returns an empty list, not null, when scanning is off or nothing qualifies, so the
        // caller can convert the result to an array directly.
        return databases;
    }

    /**
     * Checks for stop before each remote search, so an abort takes effect between roots and
     * between partitions.
     */
    private FlrSearchResult searchDatabases(FlrOpenRequest flrOpenRequest, FlrSearchRequest searchRequest) throws ActionException {
        checkOpenStopped(flrOpenRequest);
        return executeSearch(UUID.randomUUID().toString(), searchRequest);
    }

    /**
     * Keeps only files that are not in DB_SKIP_LIST and rewrites each path to be absolute under
     * the searched root. Example: root R with object path a/b becomes R/a/b, and a null path
     * becomes R. The object itself is modified and added.
     */
    private void testAndAppend(String root, FlrFsObject object, ArrayList<FlrFile> databases) {
        if (object instanceof FlrFile) {
            for (String s : DB_SKIP_LIST) {
                if (object.getName().equals(s) || object.getName().endsWith(PATH_SEPARATOR + s)) {
                    return;
                }
            }
            if (null != object.getPath()) {
                object.setPath(root + PATH_SEPARATOR + object.getPath());
            } else {
                object.setPath(root);
            }
            databases.add((FlrFile)object);
        }
    }

    /**
     * Opens an application-item session for a database file on a mounted partition. The path must
     * be /diskUuid/partitionUuid/... with at least four segments and an edb, dit or mdf extension
     * in any letter case. The disk must resolve among the mounted targets, and the partition must
     * exist and be mounted. The new session reuses this session's portal, the target name and the
     * partition device.
     */
    public OlrSession createOlrSession(FlrOpenApplicationSessionRequest request)
            throws GenericException {
        String appDbPath = request.getPath();
        // FilenameUtils.getExtension gives an empty string when the name has no extension, and an
        // empty extension fails the check below.
        String ext = FilenameUtils.getExtension(appDbPath).toLowerCase();
        String[] path = appDbPath.split(PATH_SEPARATOR);
        if (ext == null || ext.isEmpty() || !(ext.equals(EDB_EXT) || ext.equals(DIT_EXT) || ext.equals(MDF_EXT))) {
            throw new GenericException(MSG_UNSUPPORTED);
        }
        // The four segments are the empty lead, the disk, the partition and at least one more, so
        // the path must point below the partition root.
        if (path.length < 4 || !path[0].isEmpty()) {
            throw new GenericException(MSG_INVALID_PATH);
        }

        IscsiTarget target = getMountedTarget(path[1]);
        if (Objects.isNull(target)) {
            throw new GenericException(MSG_INVALID_PATH);
        }

        Partition partition = target.getPartition(path[2]);
        if (Objects.isNull(partition) || !partition.isMounted()) {
            throw new GenericException(MSG_INVALID_PATH);
        }

        // Strips the leading separator, disk, separator, partition and separator. Example:
        // /d1/p1/db/x.edb gives an offset of 2 + 2 + 3 = 7, leaving db/x.edb.
        String localDbPath = request.getPath().substring(path[1].length() + path[2].length() + 3);
        switch (ext) {
            case EDB_EXT: {
                // The edb session receives the repository and the backup and savepoint ids, plus
                // this session's log, metadata, timeout, JVM argument and settings services.
                ExchangeOlrSessionImpl exchangeOlrSession = new ExchangeOlrSessionImpl(destination, portal, target.getName(), partition.getDevice(),
                        repository, backupUuid, savepointUuid, localDbPath);
                exchangeOlrSession.setLogService(logService, logName);
                exchangeOlrSession.setProductMetadataService(metadataService);
                exchangeOlrSession.setOperationTimeout(operationTimeout);
                exchangeOlrSession.setJvmArgumentsProvider(jvmArgumentsProvider);
                exchangeOlrSession.setSettingsService(settingsService);
                return exchangeOlrSession;
            }
            case DIT_EXT:
                // The dit session is built without repository or backup ids and gets every service
                // except the JVM argument provider.
                return new MsAdOlrSessionImpl(destination, portal, target.getName(), partition.getDevice(), localDbPath)
                        .setLogService(logService, logName)
                        .setProductMetadataService(metadataService)
                        .setOperationTimeout(operationTimeout)
                        .setSettingsService(settingsService);
            // mdf paths reach this branch after passing the extension check and get null instead
            // of a session.
            default:
                return null;
        }
    }

    @Override
    public FlrOpenResult open(FlrOpenRequest open) throws GenericException {
        if (null != portal) {
            throw new GenericException(MSG_SESSION_ALREADY_OPEN);
        }
        if (open.getOperationTimeout() >= 300) {
            operationTimeout = open.getOperationTimeout();
        }
        String requestId = UUID.randomUUID().toString();
        FlrOpenResult flrOpenResult;
        try {
            // PluginInfoService is configured for the length of the call and removed in finally,
            // the same pattern that list, search, download, export and close use.
            PluginInfoService.getService().setLogService(logService, logName).setMetadataService(metadataService).setSettingsService(settingsService);
            // Registering before any remote work lets a concurrent close() flag this request and
            // wait for it. After close() has started, registration throws at once.
            ActiveRequest(requestId, open);
            flrOpenResult = executeOpen(requestId, open);
        } catch (StoppedActionException ex) {
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            flrOpenResult = new FlrOpenResult(new FlrDisk[0], null);
        } catch (ActionException ex) {
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            // The caller receives only the text of the failure reason.
            throw new GenericException(ex.getReason().toString());
        } finally {
            // Unregistering in finally is what lets a waiting close() continue.
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
        return flrOpenResult;
    }

    /**
     * The shouldStop check and the insertion happen under one lock. A request is therefore either
     * seen and flagged by close() or refused, and none slips in after close() starts.
     */
    private void ActiveRequest(String id, Request request) throws StoppedActionException {
        synchronized (pending) {
            if (shouldStop) {
                throw new StoppedActionException();
            }
            pending.put(id, request);
        }
    }

    /**
     * Tears down in three steps: unmount the mounted targets on the destination, release the
     * prepared targets on the source, then detach the leased export folders. Failures are logged
     * and do not stop the later steps. Each collection is cleared, so a second call sends nothing
     * more. The interrupt status, if a retry pause consumed it, is restored only after all steps
     * have run.
     */
    private void executeClose() {
        boolean interrupted = false;
        // This step uses the portal while it is still set, so it must run before the portal is
        // cleared below.
        if (!targetsMounted.isEmpty()) {
            FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
            iscsi.setPortal(portal);
            for (IscsiTarget target : targetsMounted) {
                iscsi.addTargets(target.getName());
            }

            try {
                sendFlrRequest(destination, UUID.randomUUID().toString(), PrimaryProtocol.Request.newBuilder()
                                .setId(UUID.randomUUID().toString())
                                .setCommand(PrimaryProtocolExtender.Command.UNMOUNT_TARGETS.getCode())
                                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi))
                        , null);
            } catch (ActionException e) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, MSG_IGNORING_EXCEPTION, e);
            }
            targetsMounted.clear();
        }

        if (null != portal) {
            FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
            iscsi.setPortal(portal);
            for (IscsiTarget target : targetsPrepared) {
                iscsi.addTargets(target.getName());
            }

            // The release covers all prepared targets, zero-prefixed ones included. The portal is
            // cleared whatever the outcome, so validateOpenedSession then treats the session as
            // closed.
            interrupted = releaseBackup(iscsi);
            targetsPrepared.clear();
            portal = null;
        }

        // FolderEndpointLeases.release receives the detach request as a callback instead of this
        // code sending it directly.
        if (false == destinationFolders.isEmpty()) {
            for (Map.Entry<String, PluginFolder> folder : destinationFolders.entrySet()) {
                try {
                    FolderEndpointLeases.release(FolderEndpointLeases.key(destination.getInfo(), folder.getKey()), () ->
                            sendFlrRequest(destination, UUID.randomUUID().toString(), PrimaryProtocol.Request.newBuilder()
                                    .setId(UUID.randomUUID().toString())
                                    .setCommand(PrimaryProtocolExtender.Command.DETACH_ENDPOINT.getCode())
                                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                            .setRepository(BackupProtocolUtils.buildFolder(folder.getValue())))
                            , null));
                } catch (ActionException e) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, MSG_IGNORING_EXCEPTION, e);
                }
            }
            destinationFolders.clear();
        }

        // Restores the interrupt that pauseBeforeReleaseRetry consumed, after the folder detaches
        // have run.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends RELEASE_BACKUP to the source and retries only on TRANSPORTER_SOURCE_OBJECT_IS_BUSY, up
     * to RELEASE_BUSY_ATTEMPTS tries with a pause between them. It returns true only when a pause
     * was interrupted. Trace with three busy replies: tries 1 and 2 pause and continue, and try 3
     * logs the error with count 3 and returns false. If the first pause is interrupted, it logs
     * count 1 and returns true. Any other failure is logged as a warning and ends the loop.
     */
    private boolean releaseBackup(FlrProtocol.IscsiHint.Builder iscsi) {
        for (int attempt = 1; ; attempt++) {
            try {
                sendFlrRequest(source, UUID.randomUUID().toString(), PrimaryProtocol.Request.newBuilder()
                                .setId(UUID.randomUUID().toString())
                                .setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
                                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                        .setRepository(BackupProtocolUtils.buildRepository(repository)))
                                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi))
                        , null);
                return false;
            } catch (ActionException e) {
                if (ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_BUSY != e.getReason()) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, MSG_IGNORING_EXCEPTION, e);
                    return false;
                }
                // The pause runs only before a further try. On the last try the && skips it, so
                // interrupted stays false.
                boolean interrupted = attempt < RELEASE_BUSY_ATTEMPTS && !pauseBeforeReleaseRetry();
                if (attempt < RELEASE_BUSY_ATTEMPTS && !interrupted) {
                    continue;
                }
                PluginInfoService.getService().error(
                        PluginInfoService.Component.FLR,
                        "Failed to release iSCSI targets {0} on portal {1} after {2} attempt(s): "
                                + "the source is busy. The targets may still be exported on the source transporter.",
                        iscsi.getTargetsList(), iscsi.getPortal(), attempt
                );
                return interrupted;
            }
        }
    }

    /**
     * Package-private and not final, so a subclass in this package can replace the wait. It
     * returns false when interrupted; Thread.sleep has already cleared the interrupt status by
     * then, and releaseBackup passes the loss on to executeClose.
     */
    boolean pauseBeforeReleaseRetry() {
        try {
            Thread.sleep(RELEASE_BUSY_RETRY_DELAY_MS);
            return true;
        } catch (InterruptedException ex) {
            return false;
        }
    }

    /**
     * Runs in finally even for a request that ActiveRequest refused. Removing an id that is not
     * present does nothing.
     */
    private void CompletedRequest(String id) {
        synchronized (pending) {
            pending.remove(id);
        }
    }

    @Override
    public FlrListResult list(ListRequest request) throws GenericException {
        validateOpenedSession();
        String[] path = request.getPath().split(PATH_SEPARATOR);
        IscsiTarget target;
        Partition partition;
        // Evaluation order matters: target and partition are assigned inside the condition, and
        // each lookup runs only when the tests before it passed.
        if (path.length < 3 || !path[0].isEmpty() || null == (target = getMountedTarget(path[1]))
                || null == (partition = target.getPartition(path[2]))
        ) {
            throw new GenericException(MSG_INVALID_REQUEST);
        }
        if (!partition.isMounted()) {
            return new FlrListResult(null, 0);
        }

        String requestId = UUID.randomUUID().toString();
        try {
            PluginInfoService.getService().setLogService(logService, logName).setMetadataService(metadataService).setSettingsService(settingsService);
            ActiveRequest(requestId, request);
            String subpath = "";
            // With exactly three segments the subpath stays empty, which lists the partition root.
            // Otherwise the same lengths + 3 offset strips the prefix, e.g. /d1/p1/docs gives
            // docs.
            if (path.length > 3) {
                subpath = request.getPath().substring(path[1].length() + path[2].length() + 3);
            }
            return executeList(requestId, request, target.getName(), partition.getDevice(), subpath);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            return new FlrListResult(null, 0);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_EXCEPTION);
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    private void validateOpenedSession() throws GenericException {
        if (Objects.isNull(portal)) {
            throw new GenericException(MSG_SESSION_IS_NOT_OPEN);
        }
    }

    /**
     * Scans linearly by disk uuid. It returns null for an unknown uuid, and also before open or
     * after close, when the list is empty.
     */
    protected IscsiTarget getMountedTarget(String uuid) {
        for (IscsiTarget iscsiTarget : targetsMounted) {
            if (iscsiTarget.getUuid().equals(uuid)) {
                return iscsiTarget;
            }
        }
        return null;
    }

    /**
     * The parameter named transporterHostInfo receives the target name. Results are requested
     * sorted, and the reported count is the number of files the handler collected.
     */
    private FlrListResult executeList(String requestId, ListRequest listRequest, String transporterHostInfo, String device,String subpath)
            throws ActionException {
        FlrProtocol.ListRequest.Builder list = FlrProtocol.ListRequest.newBuilder()
                .setPortal(portal)
                .setTarget(transporterHostInfo)
                .setDevice(device)
                .setSubpath(subpath);
        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.LIST_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setList(list));
        FlrListHandler flrListHandler = new FlrListHandler(requestId, true);
        sendRequest(UUID.randomUUID().toString(), requestBuilder, listRequest, flrListHandler);
        return new FlrListResult(flrListHandler.getFiles().toArray(new FlrFile[0]), flrListHandler.getFiles().size());
    }

    @Override
    public FlrSearchResult search(FlrSearchRequest flrSearchRequest) throws GenericException {
        validateOpenedSession();
        String requestId = UUID.randomUUID().toString();
        try {
            PluginInfoService.getService().setLogService(logService, logName).setMetadataService(metadataService).setSettingsService(settingsService);
            ActiveRequest(requestId, flrSearchRequest);
            return executeSearch(requestId, flrSearchRequest);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            return new FlrSearchResult(false, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_EXCEPTION);
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * Builds search locations from the path. A path that does not start with the separator is
     * invalid. With fewer than three segments, the search covers every non-zero target, or just
     * the named disk, with all of its mounted partitions; a target whose partitions are all
     * unmounted still adds a location with no devices. With three or more segments it covers one
     * mounted partition, optionally narrowed by a subpath. The handler gets the path and the
     * original limit, and the more-flag comes from it.
     */
    private FlrSearchResult executeSearch(String requestId, FlrSearchRequest flrSearchRequest) throws ActionException {
        FlrProtocol.SearchRequest.Builder search = FlrProtocol.SearchRequest.newBuilder()
                .setPortal(portal)
                .setFilter(flrSearchRequest.getToken())
                .setLimit(flrSearchRequest.getLimit() + 1 /*to find out if there are more results*/);

        String[] path = flrSearchRequest.getPath().split(PATH_SEPARATOR);
        // An empty first segment means the path began with the separator. "/" splits to zero
        // segments and "" splits to one empty segment, and both mean the whole session.
        if (path.length >= 1 && !path[0].isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        if (path.length < 3) {
            if (path.length > 1 && null == getMountedTarget(path[1])) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            for (IscsiTarget target : targetsMounted) {
                if (target.getName().startsWith(ZERO_TARGET_PREFIX)) {
                    continue;   // skip zero target
                }
                // A length of at most 1 means no disk was named, so every non-zero target is
                // included.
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
        } else {
            IscsiTarget target = getMountedTarget(path[1]);
            Partition partition;
            if (null == target || null == (partition = target.getPartition(path[2]))) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            // An unmounted partition is not an error; the result is simply empty.
            if (!partition.isMounted()) {
                return new FlrSearchResult(false, null);
            }

            FlrProtocol.SearchRequest.Location.Builder location = FlrProtocol.SearchRequest.Location.newBuilder()
                    .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(target.getUuid()))
                    .addDevices(FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(partition.getUuid()));
            // Uses the same offset arithmetic as list: /d1/p1/a/b gives the subpath a/b.
            if (path.length > 3) {
                location.setSubpath(flrSearchRequest.getPath().substring(path[1].length() + path[2].length() + 3));
            }
            search.addLocations(location);
        }

        // No locations means there were only zero targets or nothing mounted. Returning the empty
        // result skips the remote call.
        if (search.getLocationsCount() == 0) {
            return new FlrSearchResult(false, null);
        }

        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.SEARCH_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setSearch(search));
        FlrSearchHandler flrSearchHandler = new FlrSearchHandler(requestId, flrSearchRequest.getPath(), flrSearchRequest.getLimit());
        sendRequest(UUID.randomUUID().toString(), requestBuilder, flrSearchRequest, flrSearchHandler);
        return new FlrSearchResult(flrSearchHandler.hasMore(), flrSearchHandler.getFiles().toArray(new FlrFile[0]));
    }

    @Override
    public void download(FlrDownloadRequest request) throws GenericException {
        validateOpenedSession();
        try {
            PluginInfoService.getService().setLogService(logService, logName).setMetadataService(metadataService).setSettingsService(settingsService);
            ActiveRequest(request.getRequestId(), request);
            executeDownload(request.getRequestId(), request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            // A stop is wrapped and thrown here, whereas list and search return empty results.
            throw new GenericException(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_EXCEPTION, ExceptionConvertUtils.convertToFlrException(ex));
        } finally {
            CompletedRequest(request.getRequestId());
            PluginInfoService.removeService();
        }
    }

    /**
     * Groups the requested paths into locations keyed by diskUuid:partitionUuid, so each partition
     * appears once. A path with fewer than three segments selects every mounted partition of every
     * non-zero target, or of one disk, and adds no subpath; it fails if it matches no mounted
     * partition. A deeper path must name a mounted partition, and whatever follows it becomes a
     * subpath of that location. Labels come from the request's resolver.
     */
    private void executeDownload(String requestId, FlrDownloadRequest flrDownloadRequest) throws ActionException {
        HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> locations = new HashMap<>();
        for (String object : flrDownloadRequest.getPaths()) {
            String[] path = object.split(PATH_SEPARATOR);
            if (path.length >= 1 && !path[0].isEmpty()) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }

            if (path.length < 3) {
                if (path.length > 1 && null == getMountedTarget(path[1])) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                int matched = 0;
                for (IscsiTarget target : targetsMounted) {
                    if (target.getName().startsWith(ZERO_TARGET_PREFIX)) {
                        continue;   // skip zero target
                    }
                    if (path.length <= 1 || target.getUuid().equals(path[1])) {
                        for (Partition partition : target.getPartitions()) {
                            if (!partition.isMounted()) {
                                continue;
                            }
                            // The key skips partitions an earlier path already added, but matched
                            // still counts them. Only a scope with no mounted partition at all is
                            // rejected.
                            String key = target.getUuid() + ":" + partition.getUuid();
                            if (!locations.containsKey(key)) {
                                FlrProtocol.DownloadRequest.Location.Builder location = FlrProtocol.DownloadRequest.Location.newBuilder()
                                        .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(flrDownloadRequest.getResolver().diskToName(target.getUuid())))
                                        .setDevice(FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(flrDownloadRequest.getResolver().partitionToName(partition.getUuid())));
                                locations.put(key, location);
                            }
                            ++matched;
                        }
                    }
                }
                if (0 == matched) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
            } else {
                IscsiTarget target = getMountedTarget(path[1]);
                if (null == target) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                Partition partition = target.getPartition(path[2]);
                if (Objects.isNull(partition) || !partition.isMounted()) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                String key = target.getUuid() + ":" + partition.getUuid();
                FlrProtocol.DownloadRequest.Location.Builder location = locations.get(key);
                if (null == location) {
                    location = FlrProtocol.DownloadRequest.Location.newBuilder()
                            .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(flrDownloadRequest.getResolver().diskToName(target.getUuid())))
                            .setDevice(FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(flrDownloadRequest.getResolver().partitionToName(partition.getUuid())));
                    locations.put(key, location);
                }
                if (path.length > 3) {
                    location.addSubpaths(object.substring(path[1].length() + path[2].length() + 3));
                }
            }
        }

        // This is reached only when the request lists no paths, since every path either throws or
        // adds a location.
        if (locations.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder();
        download.setPortal(portal);
        // The comment records the product name and version from the metadata service, and export
        // sets the same text.
        download.setComment("Created by " + metadataService.getProductMetadata().getCreatedByName() + " v" + metadataService.getProductMetadata().getVersion());

        // With one location, trim comes from the directory prefix that all its subpaths share.
        // Example: a/b/c.txt and a/b/d/e.txt share the prefix [a, b], giving trim 2 + 2 = 4.
        // Adding f.txt, which has no separator, empties the prefix and gives trim 2. With no
        // subpaths the prefix stays null and trim is 1.
        if (1 == locations.size()) {
            FlrProtocol.DownloadRequest.Location.Builder location = locations.values().iterator().next();
            ArrayList<String> prefix = null;
            for (String object : location.getSubpathsList()) {
                String[] path = object.split(PATH_SEPARATOR);
                if (path.length <= 1) {
                    if (null == prefix) {
                        prefix = new ArrayList<>(0);
                    } else {
                        prefix.clear();
                    }
                    break;
                }
                if (null == prefix) {
                    prefix = new ArrayList<>(path.length - 1);
                    prefix.addAll(Arrays.asList(path).subList(0, path.length - 1));
                } else {
                    int i;
                    // Counts the leading directory names shared with the current prefix, then cuts
                    // the prefix to that length. Once the prefix is empty, the scan stops early.
                    for (i = 0; i < path.length - 1 && i < prefix.size() && path[i].equals(prefix.get(i)); ++i) {
                    }
                    while (i < prefix.size()) {
                        prefix.remove(prefix.size() - 1);
                    }
                }
                if (prefix.isEmpty()) {
                    break;
                }
            }
            location.setTrim(null == prefix ? 1 : 2 + prefix.size());
            download.addLocations(location);
        } else {
            // With several locations, the scan stops at the first location whose target differs
            // from the first one. If that leaves the iterator exhausted, every location gets trim
            // 1; otherwise no trim is set.
            Iterator<FlrProtocol.DownloadRequest.Location.Builder> iterator = locations.values().iterator();
            String firstTarget = iterator.next().getTarget().getItem();
            while (iterator.hasNext() && firstTarget.equals(iterator.next().getTarget().getItem())) {
            }
            for (FlrProtocol.DownloadRequest.Location.Builder location : locations.values()) {
                if (!iterator.hasNext()) {
                    location.setTrim(1);
                }
                download.addLocations(location);
            }
        }

        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setDownload(download));
        // The handler receives the request's output stream and progress listener.
        DownloadSessionHandler downloadSessionHandler = new DownloadSessionHandler(requestId, flrDownloadRequest.getStream(), flrDownloadRequest.getListener());
        sendRequest(UUID.randomUUID().toString(), requestBuilder, flrDownloadRequest, downloadSessionHandler);
    }

    /**
     * Writes the selected items as one named file into a folder endpoint on the destination
     * instead of streaming them to the caller. A stop is rethrown wrapped, and other failures are
     * converted for export.
     */
    public void exportToShare(FlrExportRequest request) throws GenericException {
        validateOpenedSession();
        String requestId = UUID.randomUUID().toString();
        try {
            PluginInfoService.getService().setLogService(logService, logName).setMetadataService(metadataService).setSettingsService(settingsService);
            ActiveRequest(requestId, request);
            executeExport(requestId, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            throw new GenericException(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_FAILURE, ExceptionConvertUtils.convertFlrExportToShareException(ex));
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * The DOWNLOAD_FLR request names the folder as target, the resulting file name as the file
     * hint and the destination as proxy. It uses the reverse-connect flag where download uses the
     * sort flag.
     */
    private void executeExport(String requestId, FlrExportRequest flrExportRequest) throws ActionException {
        final PrimaryProtocol.Request.BackupRepository.Builder folderEndpoint = BackupProtocolUtils.buildFolder(flrExportRequest.getFolder());
        PrimaryProtocol.Request.Endpoint target = PrimaryProtocol.Request.Endpoint.newBuilder().setRepository(folderEndpoint).build();

        PrimaryProtocol.FileHint.Builder fileResultOnTarget = PrimaryProtocol.FileHint.newBuilder().setId(flrExportRequest.getResultingFilename());

        PrimaryProtocol.Request.FlrRequest.Builder flr = PrimaryProtocol.Request.FlrRequest.newBuilder().setDownload(getDownLoadRequest(flrExportRequest));

        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.reverseConnectFlag())
                .setTarget(target)
                .addProxy(getProxyTransporter(requestId, PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode()))
                .addFiles(fileResultOnTarget)
                .setFlr(flr);
        // Calls downloadStarted on the first progress status that carries a block, then drops the
        // listener so it fires at most once. A null listener turns this off.
        ExtendedIoHandler exportSessionHandler = new ExtendedIoHandler(requestId) {

            private DownloadProgressListener listener = flrExportRequest.getListener();

            @Override
            public void progress(PrimaryProtocol.Status status) throws ActionException {
                super.progress(status);
                if (null != listener
                        && status.hasBlock()
                        && null != status.getBlock()
                ) {
                    listener.downloadStarted();
                    listener = null;
                }
            }
        };
        // The lease is acquired and marked opened only the first time a folder id is used in this
        // session. Repeated exports to the same folder reuse it, and executeClose releases it
        // once.
        if (null == destinationFolders.putIfAbsent(folderEndpoint.getId(), flrExportRequest.getFolder())) {
            String lease = FolderEndpointLeases.key(destination.getInfo(), folderEndpoint.getId());
            FolderEndpointLeases.acquire(lease);
            FolderEndpointLeases.markOpened(lease);
        }
        sendRequest(UUID.randomUUID().toString(), requestBuilder, flrExportRequest, exportSessionHandler);
    }

    /**
     * Signs the proxy endpoint for this request id and command when the destination key is usable,
     * and otherwise leaves it unsigned. The destination fingerprint, if present, becomes the
     * thumbprint. A proxy-transporter destination is addressed at LOCALHOST. Either proxy mode or
     * active direct connect selects the internal port.
     */
    private PrimaryProtocol.Request.ProxyEndpoint.Builder getProxyTransporter(final String requestId, final int command)
            throws ActionException{
        PrimaryProtocol.Request.ProxyEndpoint.Builder proxy = ProtobufRequestUtils.hasUsableKey(destination.getKey())
                ? ProtobufRequestUtils.signedProxy(requestId, command, destination.getKey())
                : PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
        if (null != destination.getFingerprint()) {
            proxy.setThumbprint(ByteString.copyFrom(destination.getFingerprint()));
        }
        proxy.setHost(destination.getInfo().isProxyTransporter() ? LOCALHOST : destination.getHost())
                .setPort((destination.getInfo().isActiveDirectConnect() || destination.getInfo()
                        .isProxyTransporter()) ? destination.getInternalPort() : destination.getPort());
        return proxy;
    }

    /**
     * Unlike download, this computes no trim from subpaths; the only trim is the same-target
     * check, applied even to a single location. With one location, next() consumes it and leaves
     * the iterator exhausted, so it gets trim 1. Raw mode is set only when requested.
     */
    private FlrProtocol.DownloadRequest.Builder getDownLoadRequest(FlrExportRequest flrExportRequest) throws ActionException{
        HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> locations = getExportLocations(flrExportRequest);
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder();
        download.setPortal(portal);
        download.setComment("Created by " + metadataService.getProductMetadata().getCreatedByName() + " v" + metadataService.getProductMetadata().getVersion());
        if (flrExportRequest.isRawMode()) {
            download.setRawMode(true);
        }
        Iterator<FlrProtocol.DownloadRequest.Location.Builder> iterator = locations.values().iterator();
        // next() cannot fail here because getExportLocations throws on an empty map.
        String firstTarget = iterator.next().getTarget().getItem();
        while (iterator.hasNext() && firstTarget.equals(iterator.next().getTarget().getItem())) {
        }
        for (FlrProtocol.DownloadRequest.Location.Builder location : locations.values()) {
            if (!iterator.hasNext()) {
                location.setTrim(1);
            }
            download.addLocations(location);
        }
        return download;
    }

    /**
     * Applies the same path grouping and validation as executeDownload, taking labels from the
     * export request's resolver.
     */
    private HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> getExportLocations(FlrExportRequest flrExportRequest) throws ActionException{
        HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> locations = new HashMap<>();
        for (String object : flrExportRequest.getPaths()) {
            String[] path = object.split(PATH_SEPARATOR);
            if (path.length >= 1 && !path[0].isEmpty()) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            if (path.length < 3) {
                if (path.length > 1 && null == getMountedTarget(path[1])) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                int matched = 0;
                for (IscsiTarget target : targetsMounted) {
                    if (target.getName().startsWith(ZERO_TARGET_PREFIX)) {
                        continue;   // skip zero target
                    }
                    if (path.length <= 1 || target.getUuid().equals(path[1])) {
                        for (Partition partition : target.getPartitions()) {
                            if (!partition.isMounted()) {
                                continue;
                            }
                            String key = target.getUuid() + ":" + partition.getUuid();
                            if (!locations.containsKey(key)) {
                                FlrProtocol.DownloadRequest.Location.Builder location = FlrProtocol.DownloadRequest.Location.newBuilder()
                                        .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(flrExportRequest.getResolver().diskToName(target.getUuid())))
                                        .setDevice(FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(flrExportRequest.getResolver().partitionToName(partition.getUuid())));
                                locations.put(key, location);
                            }
                            ++matched;
                        }
                    }
                }
                if (0 == matched) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
            } else {
                IscsiTarget target = getMountedTarget(path[1]);
                if (null == target) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                Partition partition = target.getPartition(path[2]);
                if (Objects.isNull(partition) || !partition.isMounted()) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                String key = target.getUuid() + ":" + partition.getUuid();
                FlrProtocol.DownloadRequest.Location.Builder location = locations.get(key);
                if (null == location) {
                    location = FlrProtocol.DownloadRequest.Location.newBuilder()
                            .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(flrExportRequest.getResolver().diskToName(target.getUuid())))
                            .setDevice(FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(flrExportRequest.getResolver().partitionToName(partition.getUuid())));
                    locations.put(key, location);
                }
                if (path.length > 3) {
                    location.addSubpaths(object.substring(path[1].length() + path[2].length() + 3));
                }
            }
        }
        if (locations.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        return locations;
    }

    /**
     * Under the lock, sets shouldStop and flags every pending request to stop. It then polls every
     * 500 ms until all of them have unregistered, and only then tears down. An interrupted sleep
     * just continues the loop. Because shouldStop is never cleared, every later call on this
     * instance is refused.
     */
    public void close() {
        boolean dontWait;
        synchronized (pending) {
            shouldStop = true;
            dontWait = pending.isEmpty();
            for (Request request : pending.values()) {
                request.setStop(true);
            }
        }
        while (!dontWait) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            synchronized (pending) {
                dontWait = pending.isEmpty();
            }
        }

        // The service is set up around executeClose so its warnings and errors have a log target,
        // then removed.
        PluginInfoService.getService().setLogService(logService, logName).setMetadataService(metadataService).setSettingsService(settingsService);
        executeClose();
        PluginInfoService.removeService();
    }
}
