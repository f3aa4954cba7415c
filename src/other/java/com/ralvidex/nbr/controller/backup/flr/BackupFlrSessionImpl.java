/*
 * Runs a file-level restore session over one backup savepoint. open asks the source transporter to
 * prepare the backup as iSCSI targets, mounts the non-zero targets through the destination, and
 * reports disks, partitions and, on request, application databases found on them. list, search,
 * download and exportToShare address contents by paths of the form
 * /targetUuid/partitionUuid/subpath, resolve them against the mounted targets and send protobuf
 * requests tagged with fresh UUIDs. The portal field marks an open session: the prepare step sets
 * it, list, search, download and export check it, and executeClose clears it after unmounting and
 * releasing. Each public operation registers its request in pending while it runs, and close flags
 * all of them to stop, waits for the map to drain and then tears down.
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
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Relies on inherited state and helpers: the source and destination transporters, repository,
 * backup and savepoint ids, the log, metadata and settings services, operationTimeout and the
 * sendRequest overloads. Prepare and release go to source and unmount goes to destination
 * explicitly.
 */
public class BackupFlrSessionImpl extends AbstractBackupSession implements FlrSession {

    /**
     * Compared against the lowercased extension in createOlrSession and used with a leading dot as
     * search filters in the database scan. EDB_EXT drives the EXCHANGE case, DIT_EXT the MS_AD
     * case and MDF_EXT the MS_SQL case.
     */
    private static final String EDB_EXT = "edb";

    private static final String DIT_EXT = "dit";

    private static final String MDF_EXT = "mdf";

    /**
     * Messages for GenericException. MSG_SESSION_ALREADY_OPEN and MSG_SESSION_IS_NOT_OPEN follow
     * the state of portal rather than a separate flag.
     */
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
     * Prefix of volume paths whose GUID sits between the first '{' and the first '}'.
     * prepareDisksAndTargetsMounted cuts that GUID out to translate between original and patched
     * volume ids.
     */
    private static final String WINDOWS_VOLUME_PATH_PREFIX = "\\\\?\\Volume{";

    /**
     * Targets whose name begins with this prefix are recorded as prepared and released on close.
     * They never enter the mount hint, a search location or a download location.
     */
    public static final String ZERO_TARGET_PREFIX = "iqn.2011-09.com.ralvidex:zero:";

    /**
     * Targets with this prefix are reported as LDM disks. The label is the text after the prefix,
     * or the original value that a mapping translates it back to.
     */
    public static final String LDM_TARGET_PREFIX = "iqn.2011-09.com.ralvidex:ldm:";

    /**
     * Targets with this prefix are reported as LVM disks with no label. Targets matching neither
     * this prefix nor LDM_TARGET_PREFIX become PHY disks.
     */
    public static final String LVM_TARGET_PREFIX = "iqn.2011-09.com.ralvidex:devmapper:";

    /**
     * Separator of the session paths, shaped as /targetUuid/partitionUuid/subpath. Splitting such
     * a path gives an empty first element, and every parser here requires it.
     */
    public static final String PATH_SEPARATOR = "/";

    /**
     * Upper bound on databases collected by one open. Each search during the scan is built with
     * only the remaining budget, so with 970 found the next FlrSearchRequest gets a limit of 30.
     */
    public static final int DB_LOOKUP_LIMIT = 1000;

    /**
     * Database files skipped when scanning for application databases
     *
     */
    public static final String[] DB_SKIP_LIST = {"IpFiltering.edb", // Exchange related

            "tmp.edb", "master.mdf", // MSSQL related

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

            "DWQueue.mdf"};

    /**
     * iSCSI portal the prepare step reports for the source host. A non-null value marks the
     * session as open: open refuses to run while it is set, and executeClose resets it to null.
     */
    protected String portal;

    /**
     * Every target the prepare step returned, zero targets included. executeClose names them all
     * in the RELEASE_BACKUP request and then empties the list.
     */
    private ArrayList<IscsiTarget> targetsPrepared = new ArrayList<>();

    /**
     * Targets after mounting, with their partitions and mappings. Every path lookup through
     * getMountedTarget searches only this list, and executeClose unmounts these before releasing
     * the prepared ones.
     */
    private ArrayList<IscsiTarget> targetsMounted = new ArrayList<>();

    /**
     * Public operations in progress, keyed by request id. The map is also the lock that guards
     * shouldStop, so close can mark each entry stopped and then wait until the map drains.
     */
    protected final HashMap<String, Request> pending = new HashMap<>();

    private boolean localAccess;

    /**
     * Set by close under the pending lock. Once true, ActiveRequest rejects every new operation
     * with StoppedActionException, and nothing here resets it.
     */
    private boolean shouldStop;

    /**
     * Only hands the identifiers to the superclass; no remote work happens until open.
     */
    public BackupFlrSessionImpl(TransporterHostInfo transporterHostInfo, PluginBackupRepository pluginBackupRepository,
                                String backupUuid, String savepointUuid) {
        super(transporterHostInfo, pluginBackupRepository, backupUuid, savepointUuid);
    }

    /**
     * Asks the source transporter, under a fresh request id, to prepare the backup. The portal it
     * reports is recorded before the handler holding the prepared targets is returned to
     * executeOpen.
     */
    @Override
    protected FlrSessionHandler sendPrepareBackupRequest(Request request) throws ActionException {
        PrimaryProtocol.Request.Builder requestBuilder = preparePrepareBackupRequest();
        FlrSessionHandler flrSessionHandler = sendFlrRequest(source, UUID.randomUUID().toString(), requestBuilder,
                request);
        setPortalFromFlrSessionHandler(flrSessionHandler);
        return flrSessionHandler;
    }

    /**
     * The handler picks the portal for the source host name. This is the only assignment of a
     * reported portal, so it is what turns the session into an open one.
     */
    private void setPortalFromFlrSessionHandler(FlrSessionHandler flrSessionHandler) {
        portal = flrSessionHandler.getPortal(source.getHost());
    }

    /**
     * Sends through an explicitly chosen transporter, unlike the four-argument sendRequest used
     * elsewhere. The handler is keyed by the builder's id, and executeClose passes null for
     * request here.
     */
    private FlrSessionHandler sendFlrRequest(Transporter transporter, String requestId,
                                             PrimaryProtocol.Request.Builder requestBuilder, Request request) throws ActionException {
        FlrSessionHandler flrSessionHandler = new FlrSessionHandler(requestBuilder.getId());
        sendRequest(transporter, requestId, requestBuilder, request, flrSessionHandler, false);
        return flrSessionHandler;
    }

    /**
     * Two phases: the prepare request yields the targets and the portal, then prepareFlrOpenResult
     * mounts them and builds the result under the caller's request id.
     */
    private FlrOpenResult executeOpen(String requestId, FlrOpenRequest flrOpenRequest) throws ActionException {
        FlrSessionHandler flrSessionHandler = sendPrepareBackupRequest(flrOpenRequest);
        return prepareFlrOpenResult(requestId, flrOpenRequest, flrSessionHandler);
    }

    /**
     * Three outcomes. No targets gives an empty disk array. Targets that are all zero targets give
     * bare disks with uuid and capacity and nothing is mounted. Otherwise the targets are mounted
     * and reported with partitions and, if asked, databases.
     */
    private FlrOpenResult prepareFlrOpenResult(String requestId, FlrOpenRequest flrOpenRequest,
                                               FlrSessionHandler flrSessionHandler) throws ActionException {
        ArrayList<IscsiTarget> prepareBackupTargets = flrSessionHandler.getTargets();
        FlrOpenResult flrOpenResult;
        // An empty prepare result still leaves portal set, so executeClose later sends a release
        // naming no targets.
        if (prepareBackupTargets.isEmpty()) {
            flrOpenResult = new FlrOpenResult(new FlrDisk[0], null);
        } else {
            FlrProtocol.IscsiHint.Builder iscsi = prepareIscsi(prepareBackupTargets);
            // A zero count means every prepared target carried ZERO_TARGET_PREFIX. No mount
            // request is sent and targetsMounted stays empty, so later list, search and download
            // paths find no target.
            if (iscsi.getTargetsCount() == 0) {
                ArrayList<FlrDisk> disks = new ArrayList<>(prepareBackupTargets.size());
                for (IscsiTarget target : prepareBackupTargets) {
                    disks.add(new FlrDisk(target.getUuid(), target.getCapacity(), null));
                }
                flrOpenResult = new FlrOpenResult(disks.toArray(new FlrDisk[0]), null);
            } else {
                // The mount handler starts out holding the prepared targets, and its getTargets is
                // read back afterwards. mountTargets therefore comes from that handler rather than
                // from the prepare list itself.
                FlrSessionHandler mountRequestHandler = sendMountTargetsRequest(requestId, flrOpenRequest,
                        prepareBackupTargets, iscsi);
                ArrayList<IscsiTarget> mountTargets = mountRequestHandler.getTargets();
                ArrayList<FlrDisk> disks = prepareDisksAndTargetsMounted(mountTargets,
                        flrOpenRequest.getOriginalDriveUuids());
                ArrayList<FlrFile> databases = prepareDatabases(flrOpenRequest, mountTargets);
                flrOpenResult = new FlrOpenResult(disks.toArray(new FlrDisk[0]), databases.toArray(new FlrFile[0]));
            }
        }
        return flrOpenResult;
    }

    /**
     * Each prepared target is appended to targetsPrepared here, before any mount, so a later
     * failure still lets executeClose release them. Only names without ZERO_TARGET_PREFIX enter
     * the hint.
     */
    private FlrProtocol.IscsiHint.Builder prepareIscsi(ArrayList<IscsiTarget> prepareBackupTargets) {
        FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
        iscsi.setPortal(portal);
        for (IscsiTarget target : prepareBackupTargets) {
            targetsPrepared.add(target);
            if (!target.getName().startsWith(ZERO_TARGET_PREFIX)) {
                iscsi.addTargets(target.getName());
            }
        }
        return iscsi;
    }

    /**
     * Builds MOUNT_TARGETS with the caller's request id, and sets the debug log flag only when the
     * destination logs at DEBUG level. The outer message goes out under another fresh UUID through
     * the inherited four-argument sendRequest.
     */
    private FlrSessionHandler sendMountTargetsRequest(String requestId, FlrOpenRequest flrOpenRequest,
                                                      ArrayList<IscsiTarget> targets, FlrProtocol.IscsiHint.Builder iscsi) throws ActionException {
        PrimaryProtocol.Request.Builder mountRequest = PrimaryProtocol.Request.newBuilder().setId(requestId).setCommand(
                        PrimaryProtocolExtender.Command.MOUNT_TARGETS.getCode())
                .setFlags(destination.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG
                        ? PrimaryProtocolExtender.debugLogFlag() : 0)
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi));
        FlrSessionHandler mountRequestHandler = new FlrSessionHandler(requestId);
        mountRequestHandler.setTargets(targets);
        sendRequest(UUID.randomUUID().toString(), mountRequest, flrOpenRequest, mountRequestHandler);
        return mountRequestHandler;
    }

    /**
     * Converts mounted targets into FlrDisk entries. As a side effect it appends each target to
     * targetsMounted, which is the list later path lookups search.
     */
    private ArrayList<FlrDisk> prepareDisksAndTargetsMounted(ArrayList<IscsiTarget> mountTargets,
                                                             List<String> originalDriveUuids) {
        ArrayList<FlrDisk> disks = new ArrayList<>(mountTargets.size());
        for (int i = 0; i < mountTargets.size(); i++) {
            IscsiTarget target = mountTargets.get(i);
            ArrayList<FlrPartition> partitions = new ArrayList<>(mountTargets.size());
            for (int j = 0; j < target.getPartitions().size(); j++) {
                Partition partition = target.getPartitions().get(j);
                String originalVolume = null;
                String patchedVolume = null;
                // Volume translation is tried only for mounted partitions; unmounted ones keep
                // null original and patched volumes.
                if (partition.isMounted()) {
                    // Mount-based lookup: for a mount such as \\?\Volume{P1}\, the GUID P1 is
                    // matched against the patched side of this target's mappings. A mapping from
                    // O1 to P1 yields the original volume \\?\Volume{O1}, and patchedVolume stays
                    // null on this branch.
                    if (partition.getMount().startsWith(WINDOWS_VOLUME_PATH_PREFIX)) {
                        String guid = partition.getMount().substring(partition.getMount().indexOf("{") + 1,
                                partition.getMount().indexOf("}"));
                        originalVolume = target.getMappings().stream().filter(val -> val.getPatched().equals(guid))
                                .map(val -> WINDOWS_VOLUME_PATH_PREFIX + val.getOriginal() + "}").findFirst()
                                .orElse(null);
                    }
                    // Fallback when the mount gave no match. Each caller-supplied original drive
                    // id with the volume prefix is looked up on the original side of the mappings.
                    // Every hit overwrites both values, so the last matching id in the list wins.
                    if (originalVolume == null && originalDriveUuids != null) {
                        for (String originalDriveUuid : originalDriveUuids) {
                            if (originalDriveUuid.startsWith(WINDOWS_VOLUME_PATH_PREFIX)) {
                                String guid = originalDriveUuid.substring(originalDriveUuid.indexOf("{") + 1,
                                        originalDriveUuid.indexOf("}"));
                                String currentPatchedVolume = target.getMappings().stream()
                                        .filter(val -> val.getOriginal().equals(guid))
                                        .map(IscsiTarget.Mapping::getPatched).findFirst().orElse(null);
                                if (currentPatchedVolume != null) {
                                    patchedVolume = currentPatchedVolume;
                                    originalVolume = originalDriveUuid;
                                }
                            }
                        }
                    }
                }
                // Every partition is reported, mounted or not, with its mount, its device and the
                // two translated volumes, which may be null.
                partitions.add(new FlrPartition(partition.getUuid(), partition.getFstype(), partition.isMounted(),
                        partition.getCapacity(), partition.getMount(), originalVolume, patchedVolume,
                        partition.getDevice()));
            }
            // An LDM target named LDM_TARGET_PREFIX followed by X is labelled X, unless some
            // mounted target maps a patched value X back to an original. In that case the first
            // such original becomes the label.
            if (target.getName().startsWith(LDM_TARGET_PREFIX)) {
                String name = target.getName().substring(LDM_TARGET_PREFIX.length());
                String label = name;
                for (IscsiTarget ldmSource : mountTargets) {
                    String original = ldmSource.getMappings().stream().filter(val -> val.getPatched().equals(name))
                            .map(IscsiTarget.Mapping::getOriginal).findFirst().orElse(null);
                    if (null != original) {
                        label = original;
                        break;
                    }
                }
                disks.add(new FlrDisk(target.getUuid(), label, FlrDisk.DISK_TYPE.LDM, target.getCapacity(),
                        partitions.toArray(new FlrPartition[0])));
            } else if (target.getName().startsWith(LVM_TARGET_PREFIX)) {
                disks.add(new FlrDisk(target.getUuid(), null, FlrDisk.DISK_TYPE.LVM, target.getCapacity(),
                        partitions.toArray(new FlrPartition[0])));
            } else {
                disks.add(new FlrDisk(target.getUuid(), null, FlrDisk.DISK_TYPE.PHY, target.getCapacity(),
                        partitions.toArray(new FlrPartition[0])));
            }
            // Added in the order of mountTargets, so getMountedTarget returns the first target
            // with a given uuid.
            targetsMounted.add(target);
        }
        return disks;
    }

    /**
     * Runs only when the open request asks for a database scan. For the application type, it
     * searches fixed install folders on each mounted partition for that type's extension,
     * collecting at most DB_LOOKUP_LIMIT files across all targets.
     */
    private ArrayList<FlrFile> prepareDatabases(FlrOpenRequest flrOpenRequest, ArrayList<IscsiTarget> mountTargets) {
        ArrayList<FlrFile> databases = new ArrayList<>();
        if (flrOpenRequest.isScanForApplicationDatabases()) {
            for (int i = 0; i < mountTargets.size() && databases.size() < DB_LOOKUP_LIMIT; i++) {
                IscsiTarget target = mountTargets.get(i);
                for (int j = 0; j < target.getPartitions().size() && databases.size() < DB_LOOKUP_LIMIT; j++) {
                    if (target.getPartitions().get(j).isMounted()) {
                        StringBuilder prefix = new StringBuilder();
                        // Builds the partition root in session path form,
                        // /targetUuid/partitionUuid. Each candidate folder is appended to it and
                        // passed to executeSearch, which resolves it the same way as a caller's
                        // search path.
                        prefix.append(PATH_SEPARATOR).append(target.getUuid()).append(PATH_SEPARATOR)
                                .append(target.getPartitions().get(j).getUuid());
                        // Each case searches its folders in order and skips the rest once the
                        // limit is reached. An ActionException is logged and ends only this
                        // partition's scan, so the remaining partitions are still searched.
                        // Application types other than these three cases add nothing.
                        switch (flrOpenRequest.getApplicationType()) {
                            case EXCHANGE:
                                String root = prefix.toString() + PATH_SEPARATOR + "Program Files" + PATH_SEPARATOR
                                        + "Microsoft" + PATH_SEPARATOR + "Exchange Server";
                                try {
                                    FlrSearchResult exchangeSearch = executeSearch(UUID.randomUUID().toString(),
                                            new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(),
                                                    flrOpenRequest.getProgressListener(), "." + EDB_EXT));
                                    // A null object list counts as no hits.
                                    if (null != exchangeSearch.getObjects()) {
                                        for (FlrFsObject object : exchangeSearch.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                    if (databases.size() < DB_LOOKUP_LIMIT) {
                                        root = prefix.toString() + PATH_SEPARATOR + "Exchange Server";
                                        exchangeSearch = executeSearch(UUID.randomUUID().toString(),
                                                new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(),
                                                        flrOpenRequest.getProgressListener(), "." + EDB_EXT));
                                        if (null != exchangeSearch.getObjects()) {
                                            for (FlrFsObject object : exchangeSearch.getObjects()) {
                                                testAndAppend(root, object, databases);
                                            }
                                        }
                                    }
                                    if (databases.size() < DB_LOOKUP_LIMIT) {
                                        root = prefix.toString() + PATH_SEPARATOR + "Exchange";
                                        exchangeSearch = executeSearch(UUID.randomUUID().toString(),
                                                new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(),
                                                        flrOpenRequest.getProgressListener(), "." + EDB_EXT));
                                        if (null != exchangeSearch.getObjects()) {
                                            for (FlrFsObject object : exchangeSearch.getObjects()) {
                                                testAndAppend(root, object, databases);
                                            }
                                        }
                                    }
                                } catch (ActionException ex) {
                                    // Logged rather than rethrown, so a failed lookup never makes
                                    // open itself fail.
                                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                                }
                                break;
                            // Only one folder, Windows/NTDS under the partition root, is searched,
                            // for .dit files.
                            case MS_AD:
                                root = prefix.toString() + PATH_SEPARATOR + "Windows" + PATH_SEPARATOR + "NTDS";
                                try {
                                    FlrSearchResult msadSearch = executeSearch(UUID.randomUUID().toString(),
                                            new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(),
                                                    flrOpenRequest.getProgressListener(), "." + DIT_EXT));
                                    if (null != msadSearch.getObjects()) {
                                        for (FlrFsObject object : msadSearch.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                } catch (ActionException ex) {
                                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                                }
                                break;
                            // Three folders are tried in turn for .mdf files. System databases
                            // named in DB_SKIP_LIST are dropped by testAndAppend.
                            case MS_SQL:
                                root = prefix.toString() + PATH_SEPARATOR + "Program Files" + PATH_SEPARATOR
                                        + "Microsoft SQL Server";
                                try {
                                    FlrSearchResult mssqlSearch = executeSearch(UUID.randomUUID().toString(),
                                            new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(),
                                                    flrOpenRequest.getProgressListener(), "." + MDF_EXT));
                                    if (null != mssqlSearch.getObjects()) {
                                        for (FlrFsObject object : mssqlSearch.getObjects()) {
                                            testAndAppend(root, object, databases);
                                        }
                                    }
                                    if (databases.size() < DB_LOOKUP_LIMIT) {
                                        root = prefix.toString() + PATH_SEPARATOR + "Microsoft SQL Server";
                                        mssqlSearch = executeSearch(UUID.randomUUID().toString(),
                                                new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(),
                                                        flrOpenRequest.getProgressListener(), "." + MDF_EXT));
                                        if (null != mssqlSearch.getObjects()) {
                                            for (FlrFsObject object : mssqlSearch.getObjects()) {
                                                testAndAppend(root, object, databases);
                                            }
                                        }
                                    }
                                    if (databases.size() < DB_LOOKUP_LIMIT) {
                                        root = prefix.toString() + PATH_SEPARATOR + "Program Files (x86)" + PATH_SEPARATOR
                                                + "Microsoft SQL Server";
                                        mssqlSearch = executeSearch(UUID.randomUUID().toString(),
                                                new FlrSearchRequest(root, DB_LOOKUP_LIMIT - databases.size(),
                                                        flrOpenRequest.getProgressListener(), "." + MDF_EXT));
                                        if (null != mssqlSearch.getObjects()) {
                                            for (FlrFsObject object : mssqlSearch.getObjects()) {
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
        }
        // Empty when scanning is off, when no partition is mounted, or when every search failed or
        // found nothing.
        return databases;
    }

    /**
     * Accepts only FlrFile results. A file whose name equals a DB_SKIP_LIST entry, or ends with /
     * plus that entry, is dropped. The object's path is rewritten in place to be rooted at the
     * searched folder: a hit at db/a.edb under root R gets the path R/db/a.edb, and a null path
     * becomes R itself.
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
            databases.add((FlrFile) object);
        }
    }

    /**
     * Opens an item-level session on a database reached through this session. The path must be
     * /targetUuid/partitionUuid/file with at least one level below the partition, must end in edb,
     * dit or mdf in any letter case, and must point into a mounted partition of a mounted target.
     * Otherwise GenericException is thrown.
     */
    public OlrSession createOlrSession(FlrOpenApplicationSessionRequest request) throws GenericException {
        String appDbPath = request.getPath();
        String ext = FilenameUtils.getExtension(appDbPath).toLowerCase();
        String[] path = appDbPath.split(PATH_SEPARATOR);
        if (ext == null || ext.isEmpty() || !(ext.equals(EDB_EXT) || ext.equals(DIT_EXT) || ext.equals(MDF_EXT))) {
            throw new GenericException(MSG_UNSUPPORTED);
        }
        // Splitting /T/P/db.edb gives four parts with an empty first one. Anything shorter, or a
        // relative path, cannot name a file inside a partition.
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
        // Drops the leading slash, the target uuid, a slash, the partition uuid and the next
        // slash. For /ab/cd/x/y.edb the offset is 2 + 2 + 3 = 7, so localDbPath is x/y.edb.
        String localDbPath = request.getPath().substring(path[1].length() + path[2].length() + 3);
        // The new session reuses this session's destination, portal, target name and partition
        // device. The EDB case also receives the repository, the backup and savepoint ids and the
        // JVM arguments provider, which the DIT case does not.
        switch (ext) {
            case EDB_EXT:
                ExchangeOlrSessionImpl exchangeOlrSession = new ExchangeOlrSessionImpl(destination, portal,
                        target.getName(), partition.getDevice(), repository, backupUuid, savepointUuid, localDbPath);
                exchangeOlrSession.setLogService(logService, logName);
                exchangeOlrSession.setProductMetadataService(metadataService);
                exchangeOlrSession.setOperationTimeout(operationTimeout);
                exchangeOlrSession.setJvmArgumentsProvider(jvmArgumentsProvider);
                exchangeOlrSession.setSettingsService(settingsService);
                return exchangeOlrSession;
            case DIT_EXT:
                return new MsAdOlrSessionImpl(destination, portal, target.getName(), partition.getDevice(), localDbPath)
                        .setLogService(logService, logName).setProductMetadataService(metadataService)
                        .setOperationTimeout(operationTimeout).setSettingsService(settingsService);
            default:
                return null;
        }
    }

    /**
     * Refused while portal is set, and a timeout below 300 leaves the inherited operationTimeout
     * unchanged. The request stays in pending for the whole run so close can stop it. A stop tears
     * down whatever was prepared or mounted and returns an empty disk list instead of failing.
     * Other failures also tear down, then rethrow with the failure reason as the message.
     */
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
            // Points PluginInfoService at this session's log, metadata and settings services for
            // the length of the call, and finally removes it again. Every public operation and
            // close repeat this pairing.
            PluginInfoService.getService().setLogService(logService, logName)
                    .setMetadataService(metadataService).setSettingsService(settingsService);
            // Once close has run, this throws StoppedActionException, which is handled the same
            // way as a stop during the work.
            ActiveRequest(requestId, open);
            flrOpenResult = executeOpen(requestId, open);
        } catch (StoppedActionException ex) {
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            flrOpenResult = new FlrOpenResult(new FlrDisk[0], null);
        } catch (ActionException ex) {
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(ex.getReason().toString());
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
        return flrOpenResult;
    }

    /**
     * Registers a request under the pending lock. Because shouldStop is checked under the same
     * lock, a request is either rejected here or is seen by close and told to stop; it cannot miss
     * both.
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
     * Tears down in reverse order of setup. Mounted targets are unmounted through the destination,
     * then prepared ones are released through the source together with the repository descriptor.
     * Failures are logged and ignored, both lists are cleared anyway, and portal becomes null, so
     * open can run again unless close has set shouldStop.
     */
    private void executeClose() {
        if (!targetsMounted.isEmpty()) {
            FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
            iscsi.setPortal(portal);
            for (IscsiTarget target : targetsMounted) {
                iscsi.addTargets(target.getName());
            }
            try {
                sendFlrRequest(destination, UUID.randomUUID().toString(), PrimaryProtocol.Request.newBuilder()
                        .setId(UUID.randomUUID().toString()).setCommand(
                                PrimaryProtocolExtender.Command.UNMOUNT_TARGETS.getCode())
                        .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi)), null);
            } catch (ActionException e) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, MSG_IGNORING_EXCEPTION, e);
            }
            targetsMounted.clear();
        }
        // Release happens only when prepare produced a portal. It names every prepared target,
        // zero targets included, unlike the unmount step.
        if (null != portal) {
            FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
            iscsi.setPortal(portal);
            for (IscsiTarget target : targetsPrepared) {
                iscsi.addTargets(target.getName());
            }
            try {
                sendFlrRequest(source, UUID.randomUUID().toString(), PrimaryProtocol.Request.newBuilder()
                        .setId(UUID.randomUUID().toString()).setCommand(
                                PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
                        .setSource(PrimaryProtocol.Request.Endpoint.newBuilder().setRepository(
                                BackupProtocolUtils.buildRepository(repository))).setFlr(
                                PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi)),
                        null);
            } catch (ActionException e) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, MSG_IGNORING_EXCEPTION, e);
            }
            targetsPrepared.clear();
            portal = null;
        }
    }

    /**
     * Called from finally blocks, so a request leaves pending even on failure; close's wait loop
     * depends on that.
     */
    private void CompletedRequest(String id) {
        synchronized (pending) {
            pending.remove(id);
        }
    }

    /**
     * Paths must name at least a target and a partition, as in /T/P, and the target is looked for
     * among mounted ones only. An unmounted partition returns an empty result without any remote
     * call, and so does a stop. Other failures surface as a generic exception.
     */
    @Override
    public FlrListResult list(ListRequest request) throws GenericException {
        validateOpenedSession();
        String[] path = request.getPath().split(PATH_SEPARATOR);
        IscsiTarget target;
        Partition partition;
        // The assignments inside the condition run only while the earlier checks pass, so
        // partition is read only after target is found. Relative paths and /T alone are rejected
        // here.
        if (path.length < 3 || !path[0].isEmpty() || null == (target = getMountedTarget(path[1]))
                || null == (partition = target.getPartition(path[2]))) {
            throw new GenericException(MSG_INVALID_REQUEST);
        }
        if (!partition.isMounted()) {
            return new FlrListResult(null, 0);
        }
        String requestId = UUID.randomUUID().toString();
        try {
            PluginInfoService.getService().setLogService(logService, logName)
                    .setMetadataService(metadataService).setSettingsService(settingsService);
            ActiveRequest(requestId, request);
            String subpath = "";
            // /T/P lists the partition root with an empty subpath. Deeper paths strip /T/P/ using
            // the same length arithmetic as createOlrSession.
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

    /**
     * Open state is read from portal alone.
     */
    private void validateOpenedSession() throws GenericException {
        if (Objects.isNull(portal)) {
            throw new GenericException(MSG_SESSION_IS_NOT_OPEN);
        }
    }

    /**
     * Linear scan of targetsMounted by uuid. It returns null when the uuid is absent, and each
     * caller turns that into an invalid-path, invalid-request or invalid-argument error.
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
     * Sends LIST_FLR for one device of one target with the sort flag. The handler collects the
     * entries, and the result count is simply how many it received.
     */
    private FlrListResult executeList(String requestId, ListRequest listRequest, String targetName, String device,
                                      String subpath) throws ActionException {
        FlrProtocol.ListRequest.Builder list = FlrProtocol.ListRequest.newBuilder().setPortal(portal)
                .setTarget(targetName).setDevice(device).setSubpath(subpath);
        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder().setId(requestId).setCommand(
                        PrimaryProtocolExtender.Command.LIST_FLR.getCode()).setFlags(
                        PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setList(list));
        FlrListHandler flrListHandler = new FlrListHandler(requestId, true);
        sendRequest(UUID.randomUUID().toString(), requestBuilder, listRequest, flrListHandler);
        return new FlrListResult(flrListHandler.getFiles().toArray(new FlrFile[0]), flrListHandler.getFiles().size());
    }

    /**
     * Unlike list, a stop yields an empty result with hasMore false. Invalid paths found by
     * executeSearch come back as a GenericException with the generic message.
     */
    @Override
    public FlrSearchResult search(FlrSearchRequest flrSearchRequest) throws GenericException {
        validateOpenedSession();
        String requestId = UUID.randomUUID().toString();
        try {
            PluginInfoService.getService().setLogService(logService, logName)
                    .setMetadataService(metadataService).setSettingsService(settingsService);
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
     * Builds one SEARCH_FLR request over one or more locations, and the path sets the scope. The
     * root searches every mounted non-zero target, /T only that target, and /T/P only that
     * partition, optionally under a subpath. The remote limit is one more than the caller's, while
     * the handler is built with the caller's own limit and path.
     */
    private FlrSearchResult executeSearch(String requestId, FlrSearchRequest flrSearchRequest) throws ActionException {
        FlrProtocol.SearchRequest.Builder search = FlrProtocol.SearchRequest.newBuilder().setPortal(portal)
                .setFilter(flrSearchRequest.getToken()).setLimit(flrSearchRequest.getLimit() + 1);
        String[] path = flrSearchRequest.getPath().split(PATH_SEPARATOR);
        // A first element that is not empty means the path did not start with the separator.
        if (path.length >= 1 && !path[0].isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        } else if (path.length < 3) {
            IscsiTarget target;
            // A /T path naming an unknown target is rejected before the loop. The loop then
            // selects that target or, for the root, every non-zero target.
            if (path.length > 1 && null == getMountedTarget(path[1])) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            for (IscsiTarget value : targetsMounted) {
                target = value;
                if (!target.getName().startsWith(ZERO_TARGET_PREFIX)
                        && (path.length <= 1 || target.getUuid().equals(path[1]))) {
                    FlrProtocol.SearchRequest.Location.Builder location = FlrProtocol.SearchRequest.Location.newBuilder()
                            .setTarget(
                                    FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(
                                            target.getUuid()));
                    // Only mounted partitions become devices; a selected target with none still
                    // adds a location that carries no device.
                    for (Partition partition : target.getPartitions()) {
                        if (partition.isMounted()) {
                            location.addDevices(
                                    FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(
                                            partition.getUuid()));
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
            // An unmounted partition is not an error for search: it yields an empty result and
            // sends no request.
            if (!partition.isMounted()) {
                return new FlrSearchResult(false, null);
            }
            FlrProtocol.SearchRequest.Location.Builder location = FlrProtocol.SearchRequest.Location.newBuilder()
                    .setTarget(
                            FlrProtocol.LabeledItem.newBuilder().setItem(target.getName()).setLabel(target.getUuid()))
                    .addDevices(
                            FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(
                                    partition.getUuid()));
            if (path.length > 3) {
                location.setSubpath(flrSearchRequest.getPath().substring(path[1].length() + path[2].length() + 3));
            }
            search.addLocations(location);
        }
        // Reached when every selected target was a zero target or no target was mounted; no
        // request is sent.
        if (search.getLocationsCount() == 0) {
            return new FlrSearchResult(false, null);
        }
        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder().setId(requestId).setCommand(
                        PrimaryProtocolExtender.Command.SEARCH_FLR.getCode()).setFlags(
                        PrimaryProtocolExtender.flrSortFlag()).setFlr(
                        PrimaryProtocol.Request.FlrRequest.newBuilder().setSearch(search));
        FlrSearchHandler flrSearchHandler = new FlrSearchHandler(requestId, flrSearchRequest.getPath(),
                flrSearchRequest.getLimit());
        sendRequest(UUID.randomUUID().toString(), requestBuilder, flrSearchRequest, flrSearchHandler);
        return new FlrSearchResult(flrSearchHandler.hasMore(),
                flrSearchHandler.getFiles().toArray(new FlrFile[0]));
    }

    /**
     * Streams the selected files to the request's output stream. A stop is rethrown wrapped. Other
     * failures carry an exception that ExceptionConvertUtils converts for the FLR case.
     */
    @Override
    public void download(FlrDownloadRequest request) throws GenericException {
        validateOpenedSession();
        String requestId = UUID.randomUUID().toString();
        try {
            PluginInfoService.getService().setLogService(logService, logName)
                    .setMetadataService(metadataService).setSettingsService(settingsService);
            ActiveRequest(requestId, request);
            executeDownload(requestId, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            throw new GenericException(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_EXCEPTION, ExceptionConvertUtils.convertToFlrException(ex));
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * Groups the requested paths into one location per target and partition, keyed as
     * targetUuid:partitionUuid, so several files on one partition share a location with one
     * subpath each. A root or /T path adds whole-partition locations for every mounted partition
     * of each matching non-zero target, and fails if none matched. A /T/P path requires that
     * partition to be mounted. Any bad path fails the whole download.
     */
    private void executeDownload(String requestId, FlrDownloadRequest flrDownloadRequest) throws ActionException {
        FlrProtocol.DownloadRequest.Location.Builder location;
        HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> locations = new HashMap<>();
        for (String object : flrDownloadRequest.getPaths()) {
            String[] path = object.split(PATH_SEPARATOR);
            if (path.length >= 1 && !path[0].isEmpty()) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            } else if (path.length < 3) {
                IscsiTarget target;
                if (path.length > 1 && null == getMountedTarget(path[1])) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                int matched = 0;
                for (IscsiTarget iscsiTarget : targetsMounted) {
                    target = iscsiTarget;
                    if (!target.getName().startsWith(ZERO_TARGET_PREFIX)
                            && (path.length <= 1 || target.getUuid().equals(path[1]))) {
                        for (Partition partition : target.getPartitions()) {
                            if (!partition.isMounted()) {
                                continue;
                            }
                            // The key merges this whole-partition entry with any other path on the
                            // same partition. matched counts every mounted partition visited,
                            // including ones already in the map.
                            String key = target.getUuid() + ":" + partition.getUuid();
                            if (!locations.containsKey(key)) {
                                // Labels come from the request's resolver, so the caller's names
                                // are shown for disk and partition, while item carries the real
                                // target name and device.
                                location = FlrProtocol.DownloadRequest.Location.newBuilder().setTarget(
                                                FlrProtocol.LabeledItem.newBuilder().setItem(target.getName())
                                                        .setLabel(flrDownloadRequest.getResolver().diskToName(target.getUuid())))
                                        .setDevice(
                                                FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(
                                                        flrDownloadRequest.getResolver().partitionToName(partition.getUuid())));
                                locations.put(key, location);
                            }
                            matched++;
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
                location = locations.get(key);
                if (null == location) {
                    location = FlrProtocol.DownloadRequest.Location.newBuilder().setTarget(
                                    FlrProtocol.LabeledItem.newBuilder().setItem(target.getName())
                                            .setLabel(flrDownloadRequest.getResolver().diskToName(target.getUuid())))
                            .setDevice(
                                    FlrProtocol.LabeledItem.newBuilder().setItem(partition.getDevice()).setLabel(
                                            flrDownloadRequest.getResolver().partitionToName(partition.getUuid())));
                    locations.put(key, location);
                }
                // A /T/P path alone adds no subpath; /T/P/a/b adds a/b.
                if (path.length > 3) {
                    location.addSubpaths(object.substring(path[1].length() + path[2].length() + 3));
                }
            }
        }
        // Empty only when the list of paths itself was empty, because every accepted path adds or
        // reuses a location.
        if (locations.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder();
        download.setPortal(portal);
        // The archive comment names the product and version from the metadata service.
        download.setComment("Created by " + metadataService.getProductMetadata().getProductName()
                + " v" + metadataService.getProductMetadata().getVersion());
        // With one location, trim depends on its subpaths. No subpaths gives 1. Otherwise the
        // directories common to all subpaths are counted and trim is 2 plus that count. For
        // a/b/c.txt and a/b/d/e.txt the prefix is [a, b] and trim is 4; a top-level file such as
        // x.txt empties the prefix and gives 2.
        if (1 == locations.size()) {
            location = locations.values().iterator().next();
            ArrayList<String> prefix = null;
            // common leading directories of all subpaths, trimmed from the archive entries
            for (String object : location.getSubpathsList()) {
                String[] path = object.split(PATH_SEPARATOR);
                // A subpath without a separator has no directory part, so nothing can be shared
                // and the loop ends with an empty prefix.
                if (path.length <= 1) {
                    if (null == prefix) {
                        prefix = new ArrayList<>(0);
                    } else {
                        prefix.clear();
                    }
                    break;
                } else {
                    if (null == prefix) {
                        prefix = new ArrayList<>(path.length - 1);
                        prefix.addAll(Arrays.asList(path).subList(0, path.length - 1));
                    } else {
                        // Keeps only the leading directories this subpath shares with the current
                        // prefix. The last element, the file name, is never compared.
                        int i = 0;
                        for (; i < path.length - 1 && i < prefix.size() && path[i].equals(
                                prefix.get(i)); i++);
                        while (i < prefix.size()) {
                            prefix.remove(prefix.size() - 1);
                        }
                    }
                    // Once the prefix is empty, no later subpath can extend it, so the scan stops
                    // early.
                    if (prefix.isEmpty()) {
                        break;
                    }
                }
            }
            location.setTrim(null == prefix ? 1 : 2 + prefix.size());
            download.addLocations(location);
        } else {
            // With several locations, trim 1 is set on each only when all of them name the same
            // target item. Locations spanning different targets are added without a trim.
            boolean multiTarget = false;
            Iterator<FlrProtocol.DownloadRequest.Location.Builder> iterator = locations.values().iterator();
            String firstTarget = iterator.next().getTarget().getItem();
            while (!multiTarget && iterator.hasNext()) {
                multiTarget = !firstTarget.equals(iterator.next().getTarget().getItem());
            }
            for (FlrProtocol.DownloadRequest.Location.Builder location1 : locations.values()) {
                if (!multiTarget) {
                    location = location1;
                    location.setTrim(1);
                }
                download.addLocations(location1);
            }
        }
        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder().setId(requestId).setCommand(
                        PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode()).setFlags(
                        PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setDownload(download));
        // The download handler receives the caller's stream and listener.
        DownloadSessionHandler downloadSessionHandler = new DownloadSessionHandler(requestId, flrDownloadRequest
                .getStream(), flrDownloadRequest.getListener());
        sendRequest(UUID.randomUUID().toString(), requestBuilder, flrDownloadRequest,
                downloadSessionHandler);
    }

    /**
     * Follows the same pattern as download, but the data goes to a folder rather than to the
     * caller. Failures are converted for the export case and use the MSG_FAILURE message.
     */
    public void exportToShare(final FlrExportRequest request) throws GenericException {
        validateOpenedSession();
        String requestId = UUID.randomUUID().toString();
        try {
            PluginInfoService.getService().setLogService(logService, logName)
                    .setMetadataService(metadataService).setSettingsService(settingsService);
            ActiveRequest(requestId, request);
            executeExport(requestId, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            throw new GenericException(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_FAILURE, ExceptionConvertUtils.convertToExportBackupException(ex));
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    /**
     * Export sends DOWNLOAD_FLR with the reverse-connect flag. The folder built from the request
     * becomes the target endpoint, the destination transporter is added as a proxy, and the file
     * hint names the resulting file.
     */
    private void executeExport(String requestId, FlrExportRequest flrExportRequest) throws ActionException {
        PrimaryProtocol.Request.Endpoint target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildFolder(flrExportRequest.getFolder())).build();
        PrimaryProtocol.FileHint.Builder fileResultOnTarget = PrimaryProtocol.FileHint.newBuilder()
                .setId(flrExportRequest.getResultingFilename());

        PrimaryProtocol.Request.FlrRequest.Builder flr = PrimaryProtocol.Request.FlrRequest.newBuilder()
                .setDownload(getDownLoadRequest(flrExportRequest));

        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder().setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.reverseConnectFlag())
                .setTarget(target)
                .addProxy(getProxyTransporter(requestId,
                                PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode()))
                .addFiles(fileResultOnTarget)
                .setFlr(flr);

        // The listener gets downloadStarted at most once, on the first progress status that
        // carries a block. The field is then cleared, so later statuses skip the call.
        ExtendedIoHandler exportSessionHandler = new ExtendedIoHandler(requestId) {
            private DownloadProgressListener listener = flrExportRequest.getListener();

            @Override
            public void progress(PrimaryProtocol.Status status) throws ActionException {
                super.progress(status);
                if (null != listener && status.hasBlock() && null != status.getBlock()) {
                    listener.downloadStarted();
                    listener = null;
                }
            }
        };

        sendRequest(UUID.randomUUID().toString(), requestBuilder, flrExportRequest, exportSessionHandler);
    }

    /**
     * When the destination has a key, the proxy is signed with it for this request id and command;
     * otherwise it is built unsigned. A fingerprint, if present, becomes the thumbprint, and host
     * and port always come from the destination.
     */
    private PrimaryProtocol.Request.ProxyEndpoint.Builder getProxyTransporter(final String requestId,
                                                                              final int command) throws ActionException {
        PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
        if (null != destination.getKey()) {
            proxy = ProtobufRequestUtils.signedProxy(requestId, command, destination.getKey());
        } else {
            proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
        }
        if (null != destination.getFingerprint()) {
            proxy.setThumbprint(ByteString.copyFrom(destination.getFingerprint()));
        }
        proxy.setHost(destination.getHost()).setPort(destination.getPort());
        return proxy;
    }

    /**
     * Unlike executeDownload, no common-prefix trimming is done even for one location. Trim 1 is
     * set on every location when all share one target item, which a single location always does.
     * The first next() cannot fail, because getExportLocations throws on an empty map.
     */
    private FlrProtocol.DownloadRequest.Builder getDownLoadRequest(FlrExportRequest flrExportRequest)
            throws ActionException {
        HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> locations = getExportLocations(flrExportRequest);
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder();
        download.setPortal(portal);
        download.setComment("Created by " + metadataService.getProductMetadata().getProductName()
                + " v" + metadataService.getProductMetadata().getVersion());

        boolean multiTarget = false;
        Iterator<FlrProtocol.DownloadRequest.Location.Builder> iter = locations.values().iterator();
        String firstTarget = iter.next().getTarget().getItem();
        while (!multiTarget && iter.hasNext()) {
            multiTarget = !firstTarget.equals(iter.next().getTarget().getItem());
        }
        for (FlrProtocol.DownloadRequest.Location.Builder location1 : locations.values()) {
            if (!multiTarget) {
                location1.setTrim(1);
            }
            download.addLocations(location1);
        }
        return download;
    }

    /**
     * Applies the same path rules and target:partition grouping as executeDownload, labels with
     * the export request's resolver, and throws INVALID_ARGUMENT on an empty result.
     */
    private HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> getExportLocations(
            FlrExportRequest flrExportRequest) throws ActionException {
        HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> locations = new HashMap<>();
        for (String object : flrExportRequest.getPaths()) {
            String[] path = object.split(PATH_SEPARATOR);
            if (path.length >= 1 && !path[0].isEmpty()) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            } else if (path.length < 3) {
                IscsiTarget target;
                if (path.length > 1 && null == getMountedTarget(path[1])) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                int matched = 0;
                for (IscsiTarget iscsiTarget : targetsMounted) {
                    target = iscsiTarget;
                    if (!target.getName().startsWith(ZERO_TARGET_PREFIX)
                            && (path.length <= 1 || target.getUuid().equals(path[1]))) {
                        for (Partition partition : target.getPartitions()) {
                            if (!partition.isMounted()) {
                                continue;
                            }
                            String key = target.getUuid() + ":" + partition.getUuid();
                            if (!locations.containsKey(key)) {
                                FlrProtocol.DownloadRequest.Location.Builder location =
                                        FlrProtocol.DownloadRequest.Location.newBuilder()
                                                .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName())
                                                        .setLabel(flrExportRequest.getResolver().diskToName(target.getUuid())))
                                                .setDevice(FlrProtocol.LabeledItem.newBuilder().setItem(
                                                        partition.getDevice()).setLabel(flrExportRequest.getResolver()
                                                        .partitionToName(partition.getUuid())));
                                locations.put(key, location);
                            }
                            matched++;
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
                            .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(target.getName())
                                    .setLabel(flrExportRequest.getResolver().diskToName(target.getUuid())))
                            .setDevice(FlrProtocol.LabeledItem.newBuilder().setItem(
                                            partition.getDevice())
                                    .setLabel(flrExportRequest.getResolver().partitionToName(partition.getUuid())));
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
     * Under the lock it sets shouldStop and flags each pending request to stop. It then polls
     * every half second until all of them have left pending, and only then unmounts and releases.
     * It blocks while any operation is still running, and every later open, list, search, download
     * or export is refused.
     */
    public void close() {
        boolean dontWait;
        synchronized (pending) {
            shouldStop = true;
            dontWait = pending.isEmpty();
            // setStop is how running work learns of the stop. The request objects are the ones
            // passed to ActiveRequest.
            for (Request request : pending.values()) {
                request.setStop(true);
            }
        }
        while (!dontWait) {
            try {
                // An interrupt does not end the wait; the loop simply checks again.
                Thread.sleep(500L); // 0.5 second
            } catch (InterruptedException e) {

            }
            synchronized (pending) {
                dontWait = pending.isEmpty();
            }
        }
        PluginInfoService.getService().setLogService(logService, logName)
                .setMetadataService(metadataService).setSettingsService(settingsService);
        // Runs after the wait, so no registered operation is still using the targets when they are
        // unmounted and released.
        executeClose();
        PluginInfoService.removeService();
    }

}
