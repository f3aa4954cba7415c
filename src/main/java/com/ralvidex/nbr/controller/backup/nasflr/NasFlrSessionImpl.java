/*
 * Runs a file-level restore session over a file-based NAS backup by sending protocol requests to a
 * remote source and transporter. open sends a prepare request, keeps the returned portal handle
 * and indexes the returned target hints by label. list, search, download and recover then turn a
 * caller path such as "/label/sub/path" into a target id plus subpath and send requests that carry
 * that portal. Search, download and recover refuse to run until open has set the portal. The
 * pending map and the shouldStop flag, both guarded by locking on pending, let close stop running
 * requests, wait for them and then release the portal remotely.
 */
package com.ralvidex.nbr.controller.backup.nasflr;

import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.flr.AbstractBackupSession;
import com.ralvidex.nbr.controller.backup.nasflr.remote.NasFlrListHandler;
import com.ralvidex.nbr.controller.backup.nasflr.remote.NasFlrSearchHandler;
import com.ralvidex.nbr.controller.backup.nasflr.remote.NasFlrSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.MountActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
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
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;

/**
 * A session holds at most one portal. After a failed open the portal is null again, so open can be
 * retried. Once close has run, open aborts through activeRequest and returns an empty result.
 */
public class NasFlrSessionImpl extends AbstractBackupSession implements NasFlrSession {

    /**
     * Remote handle returned by the prepare step. Null means the session is not open, which open,
     * validateOpenedSession and executeClose all test.
     */
    protected String portal;
    /**
     * Prepare reply kept for open, which turns each of its target hints into a top-level folder.
     */
    private FlrProtocol.FilebasedResult filebasedResult;
    /**
     * Target hints keyed by label, so the first segment of a caller path can be looked up
     * directly. A later hint with the same label replaces an earlier one.
     */
    private Map<String, FlrProtocol.FilebasedResult.TargetHint> targetMap = new HashMap<>();

    /** Idle timeout for remote operations, in seconds. */
    private int operationTimeout = DEFAULT_OPERATION_TIMEOUT;

    private final static String MSG_SESSION_ALREADY_OPEN = "Session already open";
    private final static String MSG_ABORTED = "Aborted";
    private final static String MSG_FAILURE = "Failure";

    /**
     * Seconds passed as the write timeout of each RemoteConnection this class opens directly for
     * prepare, list and release.
     */
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * Fifteen minutes, or 900 seconds, kept unless open receives an operation timeout of at least
     * 300 seconds.
     */
    private static final int DEFAULT_OPERATION_TIMEOUT = 15 * 60;

    /**
     * Also used as a regular expression by split and replaceFirst, where "/" has no special
     * meaning.
     */
    public static final String PATH_SEPARATOR = "/";
    private static final String MSG_SESSION_IS_NOT_OPEN = "Session is not open";
    private static final String MSG_EXCEPTION = "Exception";

    // Set when the session is closing; new requests are rejected afterwards
    private boolean shouldStop;

    /**
     * Active (registered) requests
     */
    protected final HashMap<String, Request> pending = new HashMap<String, Request>();

    /**
     * Constructor
     *  @param destination host info object
     * @param repository backup repository object
     * @param backupUuid uuid of backup
     * @param savepointUuid uuid of savepoint
     */
    public NasFlrSessionImpl(TransporterHostInfo destination, PluginBackupRepository repository,
            String backupUuid, String savepointUuid) {
        // The base class keeps these values; destination, repository, backupUuid and savepointUuid
        // are read back whenever requests are built here.
        super(destination, repository, backupUuid, savepointUuid);
    }

    @Override
    protected ExtendedIoHandler sendRequest(
            Transporter transporter, String requestId, PrimaryProtocol.Request.Builder requestBuilder,
            Request request, ExtendedIoHandler extendedIoHandler, boolean sendCancel) throws ActionException {

        // Every request sent through this override (search, download and recovery) gets file-based
        // repository endpoint data before the base class sends it. Prepare, list and release use
        // RemoteConnection directly and bypass this step.
        addRepositoryEndpointDataForFileBase(requestBuilder);
        return super.sendRequest(transporter, requestId, requestBuilder, request, extendedIoHandler, sendCancel);
    }

    @Override
    public NasOpenResult open(FlrOpenRequest request) throws GenericException {
        // A non-null portal means open already succeeded and nothing has released it, so a second
        // open is refused.
        if (null != portal) {
            throw new GenericException(MSG_SESSION_ALREADY_OPEN);
        }

        // Only timeouts of 300 seconds or more are adopted. For example, a request timeout of 120
        // leaves the current value, 900 by default, in place.
        if (request.getOperationTimeout() >= 300) {
            operationTimeout = request.getOperationTimeout();
        }

        String requestId = UUID.randomUUID().toString();

        // Binds the log, metadata and settings services onto PluginInfoService for this call; the
        // finally block removes them again.
        setInfoServiceLogServiceMetadataService();

        try {
            // Registering first lets close stop this open. If close has already run, activeRequest
            // throws StoppedActionException and the method returns an empty result.
            activeRequest(requestId, request);
            // The prepare request is sent under requestId plus "-1", not under the id registered
            // in pending.
            executePrepare(requestId + "-1", request);

            List<FlrFolder> folders = new ArrayList<>();
            for (FlrProtocol.FilebasedResult.TargetHint targetHint : filebasedResult.getTargetsList()) {
                String uuid = targetHint.getLabel();
                // The "." label is shown to callers as "root", while the custom uuid keeps the raw
                // label.
                String name = targetHint.getLabel().equals(".") ? "root" : targetHint.getLabel();

                folders.add(new FlrFolder(name, 0L, 0L, null).setCustomUuid(uuid));
            }

            return new NasOpenResult(folders.toArray(new FlrFolder[0]));
        } catch (StoppedActionException e) {
            // A stop still releases any portal that prepare already obtained; executeClose does
            // nothing if none was set.
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");
            return new NasOpenResult();
        } catch (ActionException e) {
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, e);
            // Only mount failures pass their message to the caller; every other ActionException
            // becomes a plain "Failure".
            if (e instanceof MountActionException) {
                throw new GenericException(e.getMessage(), e);
            } else {
                throw new GenericException("Failure");
            }
        } finally {
            // Runs on every exit, including the stopped and failed paths, so pending never keeps
            // this request id.
            completedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    private void executePrepare(String requestId, FlrOpenRequest request) throws ActionException {
        PrimaryProtocol.Request.Builder prepareRequest = PrimaryProtocol.Request.newBuilder().setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(repository))
                        .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backupUuid)
                                .addPoints(savepointUuid)));
        // The file-based flag set here is also set on the list, search, download, recovery and
        // release requests.
        int flags = PrimaryProtocolExtender.fileBasedBackupFlag();
        prepareRequest.setFlags(flags);
        // Copies cipher parameters from the request's backup encryption info onto the prepare
        // request.
        ProtobufRequestUtils.setupRecoverySessionCipherParams(prepareRequest, request.getBackupEncryptionInfo());

        NasFlrSessionHandler prepare = new NasFlrSessionHandler(prepareRequest.getId());

        // Uses one connect retry, a 60-second write timeout and the session's operation timeout as
        // the idle limit. The handler's portal and file-based result are read as soon as send
        // returns.
        new RemoteConnection(UUID.randomUUID().toString(), prepare).setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(operationTimeout).send(source, prepareRequest, null);

        // The portal is set only after send returns without throwing. If send throws, the portal
        // stays null and the session stays closed.
        portal = prepare.getPortal();
        filebasedResult = prepare.getFileBased();
        // Target labels become the keys that getTargetHint uses for later path lookups.
        for (FlrProtocol.FilebasedResult.TargetHint targetHint : filebasedResult.getTargetsList()) {
            targetMap.put(targetHint.getLabel(), targetHint);
        }
    }

    @Override
    public FlrListResult list(ListRequest request) throws GenericException {
        // list builds its request under a fresh id but never registers it through activeRequest,
        // so close neither flags nor waits for a list call.
        String requestId = UUID.randomUUID().toString();

        setInfoServiceLogServiceMetadataService();

        try {
            // Example: "/data/docs/a" becomes "data/docs/a", which resolves to the "data" target
            // with subpath "docs/a".
            String path = getPathForTargetHint(request.getPath());
            FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(path);

            PrimaryProtocol.Request.Builder listFolderRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(requestId)
                    .setCommand(PrimaryProtocolExtender.Command.LIST_FLR.getCode())
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setRepository(BackupProtocolUtils.buildRepository(repository)))
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                            .setList(FlrProtocol.ListRequest.newBuilder()
                                    .setPortal(portal)
                                    .setTarget(targetHint.getId())
                                    .setSubpath(getSubPath(targetHint, path))));

            NasFlrListHandler flrListHandler = new NasFlrListHandler(listFolderRequest.getId(), true);

            new RemoteConnection(UUID.randomUUID().toString(), flrListHandler)
                    .setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT).setIdleTimeout(operationTimeout)
                    .send(source, listFolderRequest, null);

            // The handler collects the listed entries, and their count is passed as the total.
            return new FlrListResult(flrListHandler.getFiles().toArray(new FlrFile[0]), flrListHandler.getFiles().size());
        } catch (StoppedActionException e) {
            //ignore
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            // A stopped list returns a null file array with count 0 instead of failing.
            return new FlrListResult(null, 0);
        } catch (ActionException e) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, e);
            if (e instanceof MountActionException) {
                throw new GenericException(e.getMessage(), e);
            }
            throw new GenericException(MSG_FAILURE);
        } finally {
            completedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    private String getSubPath(FlrProtocol.FilebasedResult.TargetHint targetHint, String path) {
        String subPath = "";
        // The +1 skips the separator after the label. With label "data", the path "data/a/b.txt"
        // yields "a/b.txt", while "data" or "data/" yields an empty subpath, meaning the target
        // root.
        if(path.length() > targetHint.getLabel().length() + 1) {
            subPath = path.substring(targetHint.getLabel().length() + 1);
        }
        return subPath;
    }

    private String getPathForTargetHint(String path) {
        // Removes the first "/" in the string, which for caller paths is the leading one:
        // "/data/a" becomes "data/a".
        return path.replaceFirst(PATH_SEPARATOR, "");
    }

    private FlrProtocol.FilebasedResult.TargetHint getTargetHint(String path) throws ActionException {
        String[] pathParts = path.split(PATH_SEPARATOR);
        // Fast path that looks up the first segment as a label, which covers labels without
        // separators.
        FlrProtocol.FilebasedResult.TargetHint targetHint = targetMap.get(pathParts[0]);

        // Labels that themselves contain "/", such as "vol/share", are missed by the fast path, so
        // every label is tested. An exact match wins at once; otherwise the first label that is a
        // folder prefix of the path, in HashMap iteration order, is kept. Example:
        // "vol/share/docs" misses "vol" but matches "vol/share" as a prefix.
        if (targetHint == null) {
            boolean firstCandidateFound = false;
            // may be multiple destination paths
            for (Map.Entry<String, FlrProtocol.FilebasedResult.TargetHint> entry : targetMap.entrySet()) {
                if (path.equals(entry.getKey())) {
                    // path same as entry upper folder
                    targetHint = entry.getValue();
                    break;
                } else if (path.startsWith(entry.getKey() + PATH_SEPARATOR)) {
                    // path may be sub path of entry key
                    if (!firstCandidateFound) {
                        targetHint = entry.getValue();
                        // keep the first matching upper folder (TargetHint target path)
                        firstCandidateFound = true;
                    }
                }
            }
        }

        if (targetHint == null) {
            // A path under no known label is rejected as an invalid argument, which each public
            // caller turns into its own GenericException.
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT,"Cannot get targetHint from sub path");
        }

        return targetHint;
    }

    @Override
    public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
        // Search, download and recover fail with "Session is not open" before anything is
        // registered when open has not set a portal.
        validateOpenedSession();

        String requestId = UUID.randomUUID().toString();

        try {
            setInfoServiceLogServiceMetadataService();
            activeRequest(requestId, request);
            return executeSearch(requestId, request);
        } catch (StoppedActionException e) {
            //ignore
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            // A stopped search reports no further results and a null file array.
            return new FlrSearchResult(false, null);
        } catch (ActionException e) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, e);
            // Every failure, mount failures included, surfaces only as the plain "Exception"
            // message.
            throw new GenericException(MSG_EXCEPTION);
        } finally {
            completedRequest(requestId);
            PluginInfoService.removeService();
        }

    }

    @Override
    public void download(NasDownloadRequest request) throws GenericException{
        validateOpenedSession();

        try {
            setInfoServiceLogServiceMetadataService();
            // download registers under the caller's request id rather than a generated one, and
            // the same id goes into the download request.
            activeRequest(request.getRequestId(), request);
            executeDownload(request.getRequestId(), request);
        } catch (StoppedActionException e) {
            //ignore
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            // Unlike list and search, a stopped download reaches the caller as an exception.
            throw new GenericException(e);
        } catch (ActionException e) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, e);
            throw new GenericException(MSG_EXCEPTION, e);
        } finally {
            completedRequest(request.getRequestId());
            PluginInfoService.removeService();
        }
    }

    /**
     * Recovers the given items into a file share described by the request. A stop ends the call
     * quietly, while failures are converted to an export-backup exception carried as the cause.
     */
    public <T extends SessionRecoveryRequest> void recover(T request) throws GenericException {
        validateOpenedSession();

        String requestId = UUID.randomUUID().toString();

        try {
            setInfoServiceLogServiceMetadataService();
            activeRequest(requestId, request);
            executeRecover(requestId, request);
        } catch (StoppedActionException e) {
            //ignore
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
        } catch (ActionException e) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, e);
            throw new GenericException(MSG_FAILURE,
                    ExceptionConvertUtils.convertToExportBackupException(e));
        } finally {
            completedRequest(requestId);
            PluginInfoService.removeService();
        }
    }

    private void executeRecover(String requestId, SessionRecoveryRequest recoveryRequest) throws ActionException {
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder()
                .setPortal(portal);

        // Groups the items by target and sets the trim, exactly as for downloads.
        prepareDownloadRequest(download, recoveryRequest.getItems());

        if (recoveryRequest.isRawMode()) {
            download.setRawMode(true);
        }

        // The restore target is a folder on a file share. A non-empty username selects CIFS with
        // the given credentials; otherwise NFS is used.
        PrimaryProtocol.Request.Endpoint target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildFolder(
                        new FileShareHostInfo("", recoveryRequest.getUsername(),
                                recoveryRequest.getPassword(), recoveryRequest.getPath(),
                                (recoveryRequest.getUsername() != null && !recoveryRequest.getUsername().isEmpty())
                                        ? FileShareHostInfo.CONNECTION_TYPE.CIFS
                                        : FileShareHostInfo.CONNECTION_TYPE.NFS,
                                null
                        ), false
                )).build();

        // The destination transporter passed to the constructor becomes the proxy entry of this
        // request.
        Transporter transporter = destination;

        PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;

        // Sign the proxy request only if the transporter has a usable key
        if (ProtobufRequestUtils.hasUsableKey(transporter.getKey())) {
            PluginInfoService.getService().getProductName().getBytes();
            // Signs the proxy for the DOWNLOAD_FLR command with the transporter key and this
            // request id.
            proxy = ProtobufRequestUtils.signedProxy(
                    requestId, PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode(), transporter.getKey());
        } else {
            proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
        }

        // The fingerprint is copied into the proxy as its thumbprint only when present.
        if (null != transporter.getFingerprint()) {
            proxy.setThumbprint(ByteString.copyFrom(transporter.getFingerprint()));
        }

        // Host, control port and data port range tell the remote side where to reach the
        // transporter.
        proxy.setHost(transporter.getHost())
                .setPort(transporter.getPort())
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(transporter.getDataPortRangeStart())
                        .setRangeEnd(transporter.getDataPortRangeEnd()));

        // The resulting file name is sent as the id of the single file hint for the target.
        PrimaryProtocol.FileHint.Builder fileResultOnTarget = PrimaryProtocol.FileHint.newBuilder()
                .setId(recoveryRequest.getResultingFilename());

        // On top of the file-based and sort flags that download also uses, recovery sets the
        // reverse-connect flag.
        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag() | PrimaryProtocolExtender.flrSortFlag()
                        | PrimaryProtocolExtender.reverseConnectFlag())
                .setTarget(target).addProxy(proxy)
                .addFiles(fileResultOnTarget)
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                        .setDownload(download));

        // Each override only delegates to ExtendedIoHandler, so this handler behaves like the base
        // handler.
        ExtendedIoHandler recoverSessionHandler = new ExtendedIoHandler(requestId) {
            @Override
            public void progress(PrimaryProtocol.Status status) throws ActionException {
                super.progress(status);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
            }

            @Override
            public void messageReceived(IoSession session, Object object) throws Exception {
                super.messageReceived(session, object);
            }

            @Override
            public void completed(PrimaryProtocol.Status status) throws ActionException {
                super.completed(status);
            }

            @Override
            public void failed(PrimaryProtocol.Status status) throws ActionException {
                super.failed(status);
            }
        };

        // Goes through this class's sendRequest override, so file-based repository data is added.
        // The message keeps requestId as its id while a fresh random id is passed as the first
        // argument.
        sendRequest(UUID.randomUUID().toString(), requestBuilder, recoveryRequest, recoverSessionHandler);
    }

    private FlrSearchResult executeSearch(String requestId, FlrSearchRequest flrSearchRequest) throws ActionException {
        // One item beyond the caller's limit is requested. The handler gets the limit itself and
        // reports hasMore along with the files.
        FlrProtocol.SearchRequest.Builder search = FlrProtocol.SearchRequest.newBuilder()
                .setPortal(portal)
                .setFilter(flrSearchRequest.getToken())
                .setLimit(flrSearchRequest.getLimit() + 1);

        String path = getPathForTargetHint(flrSearchRequest.getPath());
        // An empty stripped path, for example from "/", searches every target from its root.
        if (path.isEmpty()) {
            for (FlrProtocol.FilebasedResult.TargetHint targetHint : targetMap.values()) {
                search.addLocations( FlrProtocol.SearchRequest.Location.newBuilder()
                        .setTarget(FlrProtocol.LabeledItem.newBuilder()
                                .setItem(targetHint.getId())
                                .setLabel(targetHint.getLabel())).setSubpath(""));
            }
        }
        else {
            FlrProtocol.FilebasedResult.TargetHint targetHint =
                    getTargetHint(path);

            search.addLocations(FlrProtocol.SearchRequest.Location.newBuilder()
                    .setTarget(FlrProtocol.LabeledItem.newBuilder()
                            .setItem(targetHint.getId())
                            .setLabel(targetHint.getLabel())).setSubpath(getSubPath(targetHint, path)));
        }

        // Zero locations happens only when targetMap is empty, because the other branch always
        // adds one location or throws.
        if(0 == search.getLocationsCount()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.SEARCH_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setSearch(search));

        NasFlrSearchHandler flrSearchHandler = new NasFlrSearchHandler(requestId, path, flrSearchRequest.getLimit());
        sendRequest(UUID.randomUUID().toString(), requestBuilder, flrSearchRequest, flrSearchHandler);

        return new FlrSearchResult(flrSearchHandler.hasMore(), flrSearchHandler.getFiles().toArray(new FlrFile[0]));
    }

    private void validateOpenedSession() throws GenericException {
        if (Objects.isNull(portal)) {
            throw new GenericException(MSG_SESSION_IS_NOT_OPEN);
        }
    }

    public void close() {
        boolean dontWait;

        // Setting shouldStop under the lock that activeRequest also takes means no request can
        // register after this point; every request already pending is told to stop.
        synchronized (pending) {
            shouldStop = true;

            dontWait = pending.isEmpty();

            for (Request request : pending.values()) {
                request.setStop(true);
            }
        }

        // Polls every 500 ms until each registered request has called completedRequest. An
        // interrupt is ignored and polling goes on, so close returns only once pending is empty.
        while (!dontWait) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }

            synchronized (pending) {
                dontWait = pending.isEmpty();
            }
        }

        // The release runs only after pending is empty, so no registered request is still using
        // the portal when it is released.
        setInfoServiceLogServiceMetadataService();
        executeClose();
        PluginInfoService.removeService();
    }

    private void executeDownload(String requestId, NasDownloadRequest nasDownloadRequest) throws ActionException {
        // The download carries the caller's comment along with the portal.
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder()
                .setPortal(portal).setComment(nasDownloadRequest.getComment());

        prepareDownloadRequest(download, Arrays.asList( nasDownloadRequest.getPaths()));

        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder().setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag() | PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setDownload(download));

        // The handler is given the caller's stream and listener together with the request id.
        DownloadSessionHandler downloadSessionHandler = new DownloadSessionHandler(
                requestId, nasDownloadRequest.getStream(), nasDownloadRequest.getListener());
        sendRequest(UUID.randomUUID().toString(), requestBuilder, nasDownloadRequest, downloadSessionHandler);

    }

    /**
     * Builds one Location per target id holding every subpath selected in that target, then sets
     * the trim value for the locations it adds.
     */
    private void prepareDownloadRequest(FlrProtocol.DownloadRequest.Builder download, List<String> items) throws ActionException {
        HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> locationMap = new HashMap<>();

        for (String path : items) {
            path = getPathForTargetHint(path);
            FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(path);
            // Colons, slashes and backslashes in the label become "_", so "C:/data" becomes
            // "C__data". The unsanitized label is still used for subpath extraction.
            String newLabel = targetHint.getLabel().replaceAll(":","_");
            newLabel = newLabel.replaceAll("[/\\\\]", "_");
            // Locations are keyed by target id, so several paths in one target share a location
            // and add their subpaths in input order.
            if (!locationMap.containsKey(targetHint.getId())) {
                FlrProtocol.DownloadRequest.Location.Builder location = FlrProtocol.DownloadRequest.Location.newBuilder()
                        .setTarget(FlrProtocol.LabeledItem.newBuilder()
                                .setItem(targetHint.getId())
                                .setLabel(newLabel))
                        .addSubpaths(getSubPath(targetHint, path));
                locationMap.put(targetHint.getId(), location);
            }
            else {
                locationMap.get(targetHint.getId()).addSubpaths(getSubPath(targetHint, path));
            }
        }

        // Calculate uniform parts of paths and remove them
        if (1 == locationMap.size()) {
            // a single location can be trimmed depending on its subpaths
            FlrProtocol.DownloadRequest.Location.Builder location = locationMap.values().iterator().next();
            String locationFolderName = location.getTarget().getLabel();

            // The label is already sanitized and holds no "/", so this count starts at 1 here,
            // including for ".".
            int separatorCountInLocationFolderName = locationFolderName.split(PATH_SEPARATOR).length; // needed count of separators in field trim.
            // if the "." symbol is selected, the label is "." and a relative path is provided in the subpath,
            // so the trim keeps the extra 1 for it.

            ArrayList<String> prefix = null;
            for (String object : location.getSubpathsList()) {
                String[] path = object.split(PATH_SEPARATOR);

                // An empty subpath means the target itself was selected. For labels other than "."
                // this lowers the extra trim from 1 to 0.
                if (!locationFolderName.equals(".") && object.length() == 0) {
                    // if the length of the object string is equal to zero,
                    // then it means the selected folder is on the same level as its internal file.
                    // this check not needed for labels with ".", because this label is similar to subPath.
                    separatorCountInLocationFolderName--;
                }

                // A subpath with no separator, either the target itself or a file directly in it,
                // leaves no common folder, so the prefix is emptied and the scan stops.
                if (path.length <= 1) {
                    // have subPath that equal selected folder
                    if (null == prefix) {
                        prefix = new ArrayList<>(0);
                    }
                    else {
                        prefix.clear();
                    }
                    break;
                }

                if (null == prefix) {
                    // no prefix yet, from directories to file are prefixes
                    prefix = new ArrayList<>(path.length - 1);
                    // The first multi-part subpath seeds the prefix with its folder parts:
                    // "a/b/x.txt" gives [a, b].
                    prefix.addAll(Arrays.asList(path).subList(0, path.length - 1));
                }
                else {
                    // trim existing prefix or empty it
                    int i;
                    // Keeps only the leading folders shared with this subpath: prefix [a, b] and
                    // "a/c/y.txt" stop at i = 1, leaving [a].
                    for (i = 0; (i < (path.length - 1)) && (i < prefix.size()); i++) {
                        if (!path[i].equals(prefix.get(i))) {
                            break;
                        }
                    }
                    while (i < prefix.size()) {
                        prefix.remove(prefix.size() - 1);
                    }
                }

                if (prefix.isEmpty()) {
                    // no common prefix, reset trim
                    break;
                }
            }

            // Worked cases with label "data": subpaths "a/b/x.txt" and "a/b/y.txt" give 2 + 1 = 3,
            // and "a/b/x.txt" with "a/c/y.txt" give 1 + 1 = 2. "x.txt" gives 0 + 1 = 1, and the
            // empty subpath gives 0 + 0 = 0, while with label "." the empty subpath gives 0 + 1 =
            // 1.
            int trim = (null == prefix) ? 0 : prefix.size();
            // additional trim for correct path end from selected folder.
            trim = trim + separatorCountInLocationFolderName;

            location.setTrim(trim);
            download.addLocations(location);
        }
        else {
            // multiple locations

            Iterator<FlrProtocol.DownloadRequest.Location.Builder> iterator = locationMap.values().iterator();

            // skip over locations that share the first location's target item
            String firstTarget = iterator.next()
                    .getTarget()
                    .getItem();
            // Since locations are keyed by target id, no two share an item, so this loop consumes
            // at most one more location. The iterator is then exhausted exactly when there are two
            // locations, and every location gets trim 0; with three or more, trim is not set here.
            // An empty item list also reaches this branch, where iterator.next() throws
            // NoSuchElementException.
            while (iterator.hasNext() && firstTarget.equals(iterator.next()
                    .getTarget()
                    .getItem()))
                ;
            for (FlrProtocol.DownloadRequest.Location.Builder location : locationMap.values()) {
                if (!iterator.hasNext()) {
                    // take care of a special case with trim = 0
                    location.setTrim(0);
                }
                download.addLocations(location);
            }
        }
    }

    /**
     * Register action request to be stopable
     * @param id id of request
     * @param request request to register
     */
    private void activeRequest(String id, Request request) throws StoppedActionException {
        // The shouldStop check and the registration share the lock with close, so a request either
        // registers before close flags it or is rejected with StoppedActionException. A repeated
        // id replaces the earlier entry.
        synchronized (pending) {
            if (shouldStop) {
                throw new StoppedActionException();
            }
            pending.put(id, request);
        }
    }

    private void setInfoServiceLogServiceMetadataService() {
        PluginInfoService.getService().setLogService(logService, logName)
                .setMetadataService(metadataService)
                .setSettingsService(settingsService);
    }

    private void executeClose() {
        //Ignore if session was not open.
        if (portal == null) {
            // Skipped when no portal is held, so a close after a failed or never-run open sends
            // nothing.
            return;
        }

        try {
            // RELEASE_BACKUP identifies the prepared backup by the portal obtained in
            // executePrepare.
            PrimaryProtocol.Request.Builder releaseRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                    .setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setRepository(BackupProtocolUtils.buildRepository(repository)))
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setFilebased(portal));

            NasFlrSessionHandler releaseHandler = new NasFlrSessionHandler(releaseRequest.getId());

            // A release failure is only logged as a warning.
            new RemoteConnection(UUID.randomUUID().toString(), releaseHandler).setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(operationTimeout).send(source, releaseRequest, null);
        } catch (ActionException e) {
            //ignore
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", e);
        }

        // Cleared even when the release failed, so validateOpenedSession rejects later calls and a
        // repeated close sends no second release.
        this.portal = null;
    }

    /**
     * Unregister active request
     * @param id request id
     */
    private void completedRequest(String id) {
        synchronized (pending) {
            // Called from each finally block. Removing an absent id does nothing, and an empty map
            // lets close's wait loop end.
            pending.remove(id);
        }
    }
}
