/*
 * Runs a file-level restore session against one backup recovery point: open sends a prepare
 * command, which yields a portal handle and the list of backed-up targets. list, search, download
 * and recover then send protocol requests that name that portal, and close sends a release
 * command. User paths such as "/vm/a.txt" are resolved to a target hint plus a subpath through
 * targetMap, which open fills. Each operation except list registers its request in pending, so
 * close can flag the requests to stop and wait for them to finish before releasing the portal. A
 * null portal means no session is open.
 */
package com.ralvidex.nbr.controller.backup.filelevelflr;

import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.filelevel.call.FileLevelOpenResult;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.filelevelflr.remote.FileLevelFlrListHandler;
import com.ralvidex.nbr.controller.backup.filelevelflr.remote.FileLevelFlrSearchHandler;
import com.ralvidex.nbr.controller.backup.filelevelflr.remote.FileLevelFlrSessionHandler;
import com.ralvidex.nbr.controller.backup.flr.AbstractBackupSession;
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
 * Holds per-session state; the repository, backup and savepoint ids, source, destination and the
 * service references are kept by the base class.
 */
public class FileLevelFlrSessionImpl extends AbstractBackupSession implements FileLevelFlrSession {

    /**
     * Prepare result returned by the remote side; open builds its folder list from its targets
     * after executePrepare has set it.
     */
    private FlrProtocol.FilebasedResult filebasedResult;
    /**
     * Target hints keyed by their raw label, which may keep a trailing separator such as "vm/".
     */
    private final Map<String, FlrProtocol.FilebasedResult.TargetHint> targetMap = new HashMap<>();
    /**
     * Portal handle from the prepare step; it is sent with every list, search, download and
     * release request and is cleared by executeClose.
     */
    protected String portal;
    /**
     * Idle timeout given to every connection; open replaces it only with a requested value of 300
     * or more, so 120 keeps 900 while 600 becomes 600.
     */
    private int operationTimeout = DEFAULT_OPERATION_TIMEOUT;

    private static final String MSG_SESSION_ALREADY_OPEN = "Session already open";
    private static final String MSG_ABORTED = "Aborted";
    private static final String MSG_FAILURE = "Failure";
    /**
     * Used as the write timeout of each connection.
     */
    private static final int CONNECT_TIMEOUT = 60;
    private static final int DEFAULT_OPERATION_TIMEOUT = 900;
    public static final String PATH_SEPARATOR = "/";
    private static final String MSG_SESSION_IS_NOT_OPEN = "Session is not open";
    private static final String MSG_EXCEPTION = "Exception";
    /**
     * Host given for the proxy endpoint when the transporter reports itself as a proxy
     * transporter.
     */
    private final String LOCALHOST = "127.0.0.1";

    /**
     * Set to true only by close and never cleared, so once close has run activeRequest rejects
     * every later request.
     */
    private boolean shouldStop;

    // pending requests by id; also the lock guarding them and shouldStop
    protected final HashMap<String, Request> pending = new HashMap<>();

    public FileLevelFlrSessionImpl(TransporterHostInfo destination, PluginBackupRepository repository,
            String backupId, String savepoint) {
        super(destination, repository, backupId, savepoint);
    }

    /**
     * Adds the repository endpoint data to each request it forwards, and logs the session uuid for
     * recovery requests, before handing over to the base implementation.
     */
    @Override
    protected ExtendedIoHandler sendRequest(Transporter transporter, String connectionId, PrimaryProtocol.Request.Builder request, Request jobRequest,
                                            ExtendedIoHandler handler, boolean enableCancel) throws ActionException {
        addRepositoryEndpointData(request);
        if (jobRequest instanceof SessionRecoveryRequest) {
            PluginInfoService.getService()
                .debug(PluginInfoService.Component.FLR, "{0} [{1}]: Request with id \"{2}\"", getClass().getSimpleName(),
                    ((SessionRecoveryRequest) jobRequest).getSessionUuid(), request.getId());
        }
        return super.sendRequest(transporter, connectionId, request, jobRequest, handler, enableCancel);
    }

    @Override
    public FileLevelOpenResult open(FlrOpenRequest filebasedOpenRequest) throws GenericException {
        // A non-null portal means a session is already prepared, and a second open is rejected
        // instead of replacing it.
        if (null != portal) {
            throw new GenericException(MSG_SESSION_ALREADY_OPEN);
        }

        if (filebasedOpenRequest.getOperationTimeout() >= 300) {
            operationTimeout = filebasedOpenRequest.getOperationTimeout();
        }

        // The id registers the open in pending; the prepare request itself is sent under id +
        // "-1".
        String id = UUID.randomUUID().toString();
        setInfoServiceLogServiceMetadataService();

        try {
            // Registering first makes a session that is already closing fail with
            // StoppedActionException before anything is sent.
            activeRequest(id, filebasedOpenRequest);
            executePrepare(id + "-1", filebasedOpenRequest);

            List<FlrFolder> result = new ArrayList<>();
            // filebasedResult has been filled by executePrepare at this point; each target becomes
            // one top-level folder without sizes.
            for (FlrProtocol.FilebasedResult.TargetHint targetHint: filebasedResult.getTargetsList()) {
                String uuid = targetHint.getLabel();
                String label = targetHint.getLabel();

                // strip a trailing separator from the label and use the result as uuid as well
                if(label.endsWith(PATH_SEPARATOR)){
                    label = label.substring(0, label.length()-1);
                    uuid = label;
                }

                // uuid and label start out equal and stay equal, so the custom uuid is always the
                // displayed label, for example "vm" for the target "vm/"; findTargetHint later
                // matches such a label by appending the separator.
                result.add(new FlrFolder(label, 0L, 0L, null).setCustomUuid(uuid));
            }
            return new FileLevelOpenResult(result.toArray(new FlrFolder[0]));
        } catch (StoppedActionException ex) {
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            return new FileLevelOpenResult();
        } catch (ActionException ex) {
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            // Mount failures keep their message for the caller; every other failure is reduced to
            // "Failure".
            if (ex instanceof MountActionException) {
                throw new GenericException(ex.getMessage(), ex);
            }
            throw new GenericException(MSG_FAILURE);
        } finally {
            // Runs on every exit; removing an id that activeRequest never stored has no effect.
            completedRequest(id);
            PluginInfoService.removeService();
        }
    }

    /**
     * Sends the prepare command for this backup and its single savepoint, then stores the portal
     * and target list that the handler collected.
     */
    private void executePrepare(String id, FlrOpenRequest filebasedOpenRequest) throws ActionException {
        final PrimaryProtocol.Request.Builder prepareRequestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(id)
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(repository))
                    .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                        .setId(this.backupUuid)
                        .addPoints(this.savepointUuid)));
        // The file-based flag is set on every command this class sends.
        final int prepareBackupFlags = PrimaryProtocolExtender.fileBasedBackupFlag();
        prepareRequestBuilder.setFlags(prepareBackupFlags);
        // Adds the cipher parameters built from the backup encryption info supplied with the open
        // request.
        ProtobufRequestUtils.setupRecoverySessionCipherParams(prepareRequestBuilder, filebasedOpenRequest.getBackupEncryptionInfo());

        // The handler is tied to the request id so it can pick up the matching reply; portal and
        // result are read from it after send returns.
        final FileLevelFlrSessionHandler sessionHandler = new FileLevelFlrSessionHandler(prepareRequestBuilder.getId());
        new RemoteConnection(UUID.randomUUID().toString(), sessionHandler)
            .setConnectRetries(1)
            .setWriteTimeout(CONNECT_TIMEOUT)
            .setIdleTimeout(operationTimeout)
            .send(source, prepareRequestBuilder, null);

        this.portal = sessionHandler.getPortal();
        this.filebasedResult = sessionHandler.getFileBased();

        // Duplicate labels keep the last hint, because put replaces the earlier entry.
        for (FlrProtocol.FilebasedResult.TargetHint targetHint: filebasedResult.getTargetsList()) {
            targetMap.put(targetHint.getLabel(), targetHint);
        }
    }

    /**
     * Lists one folder level, using the same path resolution as search and download. The request
     * is not added to pending, so close does not wait for it.
     */
    @Override
    public FlrListResult list(ListRequest listRequest) throws GenericException {
        String id = UUID.randomUUID().toString();
        setInfoServiceLogServiceMetadataService();

        try {
            // For example "/vm/disk" resolves to "vm/disk", which then maps to the target "vm/"
            // with the subpath "disk".
            final String targetPath = getPathForTargetHint(listRequest.getPath());

            // Throws INVALID_ARGUMENT when the path is in no backed-up target.
            final FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(targetPath);
            final PrimaryProtocol.Request.Builder listFolderRequestBuilder = PrimaryProtocol.Request.newBuilder()
                    .setId(id)
                    .setCommand(PrimaryProtocolExtender.Command.LIST_FLR.getCode())
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(repository)))
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                        .setList(FlrProtocol.ListRequest.newBuilder()
                            .setPortal(portal)
                            .setTarget(targetHint.getId())
                            .setSubpath(getSubPath(targetHint, targetPath))));

            // The second argument is passed to the list handler as true.
            FileLevelFlrListHandler flrListHandler = new FileLevelFlrListHandler(listFolderRequestBuilder.getId(), true);
            new RemoteConnection(UUID.randomUUID().toString(), flrListHandler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(operationTimeout)
                .send(source, listFolderRequestBuilder, null);

            // The total reported is just the number of files the handler returned.
            return new FlrListResult(flrListHandler.getFiles().toArray(new FlrFile[0]),
                flrListHandler.getFiles().size());
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            return new FlrListResult(null, 0);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            if (ex instanceof MountActionException) {
                throw new GenericException(ex.getMessage(), ex);
            }
            throw new GenericException(MSG_FAILURE);
        } finally {
            completedRequest(id);
            PluginInfoService.removeService();
        }
    }

    /**
     * Returns the part of the path after the target label, without a leading separator. For
     * example label "vm/" with path "vm/disk/a" gives "disk/a", label "vm" with "vm/disk" gives
     * "disk", and a path no longer than the label gives "".
     */
    private String getSubPath(FlrProtocol.FilebasedResult.TargetHint targetHint, String targetPath) {
        String subPath = "";
        // Compares lengths only, so this relies on the caller passing a path that starts with the
        // label.
        if (targetPath.length() > targetHint.getLabel().length()) {
            subPath = targetPath.substring(targetHint.getLabel().length());
            if (subPath.startsWith(PATH_SEPARATOR)) {
                subPath = subPath.substring(1);
            }
        }
        return subPath;
    }

    /**
     * replaceFirst drops the first separator wherever it occurs, so "/vm/a" becomes "vm/a". An
     * empty result, from "/" or "", is returned as is, and search reads it as "all targets".
     */
    private String getPathForTargetHint(String path) {
        // remove first slash (leading slash) from the uiPath
        String uiPath = path.replaceFirst(PATH_SEPARATOR, "");

        // keep the original path when the stripped one matches no target
        if (!uiPath.isEmpty() && findTargetHint(uiPath) == null) {
            // Falls back to the untouched input, so the result still names a target whenever the
            // original form does.
            return path;
        }
        return uiPath;
    }

    /**
     * Same lookup as findTargetHint, but fails with INVALID_ARGUMENT instead of returning null.
     */
    private FlrProtocol.FilebasedResult.TargetHint getTargetHint(String path) throws ActionException {
        // get target (E.g.: [/]vm/disk.vmdk)
        final FlrProtocol.FilebasedResult.TargetHint targetHint = findTargetHint(path);
        if (null == targetHint) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "The path \"" + path
                + "\" is not in a backed up folder of the recovery point");
        }
        return targetHint;
    }

    /**
     * Looks up the target for a path in two stages and returns null when nothing matches.
     */
    private FlrProtocol.FilebasedResult.TargetHint findTargetHint(String inputPath) {
        String[] parts = inputPath.split(PATH_SEPARATOR);
        // The fast path works when a label equals the first segment, for example "vm/a" finds the
        // label "vm"; splitting "/" gives no parts, so that case skips straight to the scan.
        FlrProtocol.FilebasedResult.TargetHint targetHint = (parts.length > 0) ? targetMap.get(parts[0]) : null;
        if (targetHint != null) {
            return targetHint;
        }
        // prefer a label equal to the path plus separator, else the first label the path starts with
        boolean firstMatchFound = false;
        // HashMap order is unspecified, so with several prefix labels, which one counts as the
        // "first" match can vary.
        for (Map.Entry<String, FlrProtocol.FilebasedResult.TargetHint> entry : targetMap.entrySet()) {
            if ((inputPath + PATH_SEPARATOR).equals(entry.getKey())) {
                // it's already exact match for the target, quit immediately
                return entry.getValue();
            } else if (inputPath.startsWith(entry.getKey()) && !firstMatchFound) {
                targetHint = entry.getValue();
                firstMatchFound = true;
            }
        }
        return targetHint;
    }

    /**
     * Searches one target, or all of them, for entries that match the token; it needs an open
     * session and registers in pending so close can stop it.
     */
    @Override
    public FlrSearchResult search(FlrSearchRequest filebasedSearchRequest) throws GenericException {
        validateOpenedSession();
        String id = UUID.randomUUID().toString();
        try {
            setInfoServiceLogServiceMetadataService();

            activeRequest(id, filebasedSearchRequest);
            // Any failure other than a stop is reported as the bare message "Exception", without
            // the cause.
            return executeSearch(id, filebasedSearchRequest);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            return new FlrSearchResult(false, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_EXCEPTION);
        } finally {
            completedRequest(id);
            PluginInfoService.removeService();
        }
    }

    /**
     * Streams the selected paths to the caller's stream. Unlike the other operations it registers
     * under the caller's request id, and it reports a stop as an error instead of an empty result.
     */
    @Override
    public void download(FileLevelDownloadRequest filebasedDownloadRequest) throws GenericException {
        validateOpenedSession();
        try {
            setInfoServiceLogServiceMetadataService();

            // Reusing the caller's id means two concurrent downloads with the same id share one
            // pending entry, and the first to finish removes it.
            activeRequest(filebasedDownloadRequest.getRequestId(), filebasedDownloadRequest);
            executeDownload(filebasedDownloadRequest.getRequestId(), filebasedDownloadRequest);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            throw new GenericException(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_EXCEPTION, ex);
        } finally {
            completedRequest(filebasedDownloadRequest.getRequestId());

            PluginInfoService.removeService();
        }
    }

    /**
     * Restores the listed items to a file share instead of streaming them; a stop ends the call
     * quietly without an exception.
     */
    public <T extends SessionRecoveryRequest> void recover(T filebasedRecoveryRequest) throws GenericException {
        validateOpenedSession();

        String id = UUID.randomUUID().toString();
        try {
            setInfoServiceLogServiceMetadataService();
            activeRequest(id, filebasedRecoveryRequest);
            executeRecover(id, filebasedRecoveryRequest);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            // The cause is converted for export before it is wrapped in the "Failure" exception.
            throw new GenericException(MSG_FAILURE, ExceptionConvertUtils.convertToExportBackupException(ex));
        } finally {
            completedRequest(id);

            PluginInfoService.removeService();
        }
    }

    /**
     * Builds a download that the remote side writes to a file-share target through the proxy
     * transporter, under the requested resulting filename.
     */
    private void executeRecover(String id, final SessionRecoveryRequest filebasedRecoveryRequest) throws ActionException {
        final FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder().setPortal(portal);

        prepareDownloadRequest(download, filebasedRecoveryRequest.getItems());
        // Raw mode is set only when requested; otherwise it is left unset.
        if (filebasedRecoveryRequest.isRawMode()) {
            download.setRawMode(true);
        }

        // A non-empty username selects CIFS and a null or empty one selects NFS; the host argument
        // is an empty string and the share location comes from the request path.
        PrimaryProtocol.Request.Endpoint target = PrimaryProtocol.Request.Endpoint.newBuilder().setRepository(
            BackupProtocolUtils.buildFolder(new FileShareHostInfo("", filebasedRecoveryRequest.getUsername(),
                filebasedRecoveryRequest.getPassword(), filebasedRecoveryRequest.getPath(),
                filebasedRecoveryRequest.getUsername() != null && !filebasedRecoveryRequest.getUsername().isEmpty()
                    ? FileShareHostInfo.CONNECTION_TYPE.CIFS : FileShareHostInfo.CONNECTION_TYPE.NFS, null),
                false)).build();

        PrimaryProtocol.FileHint.Builder fileResultOnTarget =
            PrimaryProtocol.FileHint.newBuilder().setId(filebasedRecoveryRequest.getResultingFilename());
        // Adds the reverse-connect flag and a proxy endpoint, which the stream download in
        // executeDownload does not use.
        final PrimaryProtocol.Request.Builder downloadRequest = PrimaryProtocol.Request.newBuilder()
                .setId(id)
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
                .setFlags(
                        PrimaryProtocolExtender.fileBasedBackupFlag()
                                | PrimaryProtocolExtender.flrSortFlag()
                                | PrimaryProtocolExtender.reverseConnectFlag())
                .setTarget(target)
                .addProxy(getProxyTransporter(id, destination))
                .addFiles(fileResultOnTarget)
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setDownload(download));
        final ExtendedIoHandler downloadFileLevelFlrHandler = new ExtendedIoHandler(id) {

            @Override
            public void progress(PrimaryProtocol.Status protobuf) throws ActionException {
                super.progress(protobuf);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable exception) throws Exception {
                super.exceptionCaught(session, exception);
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
            }

            @Override
            public void completed(PrimaryProtocol.Status protobuf) throws ActionException {
                super.completed(protobuf);
            }

            @Override
            public void failed(PrimaryProtocol.Status protobuf) throws ActionException {
                super.failed(protobuf);
            }
        };
        // The handler overrides only call their super methods, so it behaves like a plain
        // ExtendedIoHandler.
        sendRequest(UUID.randomUUID().toString(), downloadRequest, filebasedRecoveryRequest, downloadFileLevelFlrHandler);
    }

    /**
     * Describes the transporter to the remote side: signed when the key is usable, with a
     * thumbprint when a fingerprint exists.
     */
    private PrimaryProtocol.Request.ProxyEndpoint.Builder getProxyTransporter(String executionId, Transporter transporter)
            throws ActionException {

        PrimaryProtocol.Request.ProxyEndpoint.Builder proxyTransporter;
        if (ProtobufRequestUtils.hasUsableKey(transporter.getKey())) {
            proxyTransporter = ProtobufRequestUtils.signedProxy(executionId,
                    PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode(), transporter.getKey());
        } else {
            proxyTransporter = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
        }
        if (null != transporter.getFingerprint()) {
            proxyTransporter.setThumbprint(ByteString.copyFrom(transporter.getFingerprint()));
        }
        proxyTransporter
                .setHost(transporter.getInfo().isProxyTransporter() ? LOCALHOST : transporter.getHost())
                .setPort(transporter.getInfo().isProxyTransporter() ? transporter.getInternalPort() : transporter.getPort())
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(transporter.getDataPortRangeStart())
                        .setRangeEnd(transporter.getDataPortRangeEnd()));
        return proxyTransporter;
    }

    /**
     * Builds the search locations from the resolved path, sends the search and returns the
     * handler's files together with its more-results flag.
     */
    private FlrSearchResult executeSearch(String id, FlrSearchRequest searchRequest) throws ActionException {
        // Asks for one more entry than the caller's limit, while the handler below is given the
        // unmodified limit.
        final FlrProtocol.SearchRequest.Builder search = FlrProtocol.SearchRequest.newBuilder()
                .setPortal(portal)
                .setFilter(searchRequest.getToken())
                .setLimit(searchRequest.getLimit() + 1);

        // remove first slash (leading slash) from the uiPath
        String path = getPathForTargetHint(searchRequest.getPath());
        // An empty path searches every target from its root.
        if (path.isEmpty()) {
            for (FlrProtocol.FilebasedResult.TargetHint targetHint : targetMap.values()) {
                search.addLocations(FlrProtocol.SearchRequest.Location.newBuilder()
                    .setTarget(
                        FlrProtocol.LabeledItem.newBuilder().setItem(targetHint.getId()).setLabel(targetHint.getLabel()))
                    .setSubpath(""));
            }
        } else {
            // An unknown path fails here with INVALID_ARGUMENT before anything is sent.
            FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(path);
            search.addLocations(FlrProtocol.SearchRequest.Location.newBuilder()
                .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(targetHint.getId()).setLabel(targetHint.getLabel()))
                .setSubpath(getSubPath(targetHint, path)));
        }

        // With an empty path this happens only when targetMap is empty, for example when no
        // session was ever prepared.
        if (0 == search.getLocationsCount()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        final PrimaryProtocol.Request.Builder searchRequestBuilder = PrimaryProtocol.Request.newBuilder()
            .setId(id)
            .setCommand(PrimaryProtocolExtender.Command.SEARCH_FLR.getCode())
            .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
            .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                .setSearch(search));
        FileLevelFlrSearchHandler searchHandler =
            new FileLevelFlrSearchHandler(id, path, searchRequest.getLimit());
        sendRequest(UUID.randomUUID().toString(), searchRequestBuilder, searchRequest, searchHandler);

        return new FlrSearchResult(searchHandler.hasMore(), searchHandler.getFiles().toArray(new FlrFile[0]));
    }

    /**
     * A null portal means open has not succeeded or the session was closed.
     */
    private void validateOpenedSession() throws GenericException {
        if (Objects.isNull(portal)) {
            throw new GenericException(MSG_SESSION_IS_NOT_OPEN);
        }
    }

    /**
     * Blocks until every registered request is gone, then releases the portal; list calls are not
     * registered, so it does not wait for them.
     */
    public void close() {
        // stop all pending requests and wait until they have finished
        boolean canClose = false;
        // Setting shouldStop under the same lock as activeRequest means no request can register
        // after this block and go unflagged.
        synchronized (pending) {
            shouldStop = true;
            canClose = pending.isEmpty();
            for (Request request : pending.values()) {
                request.setStop(true);
            }
        }
        // Polls every 500 ms; an interrupt is ignored and the wait goes on, so close returns only
        // once pending is empty.
        while (!canClose) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException nextException) { }
            synchronized (pending) {
                canClose = pending.isEmpty();
            }
        }

        // Runs outside the lock, after all registered requests have removed themselves.
        setInfoServiceLogServiceMetadataService();
        executeClose();
        PluginInfoService.removeService();
    }

    /**
     * Sends a stream download for the given paths; the DownloadSessionHandler writes the data to
     * the request's stream and reports to its listener.
     */
    private void executeDownload(String id, FileLevelDownloadRequest filebasedDownloadRequest) throws ActionException {
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder()
            .setPortal(portal)
            .setComment(filebasedDownloadRequest.getComment());

        // Every path must resolve to a target, otherwise the whole download fails with
        // INVALID_ARGUMENT.
        prepareDownloadRequest(download, Arrays.asList(filebasedDownloadRequest.getPaths()));

        final PrimaryProtocol.Request.Builder downloadRequestBuilder = PrimaryProtocol.Request.newBuilder()
            .setId(id)
            .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
            .setFlags(
                PrimaryProtocolExtender.fileBasedBackupFlag() | PrimaryProtocolExtender.flrSortFlag())
            .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setDownload(download));
        final DownloadSessionHandler downloadHandler = new DownloadSessionHandler(id,
            filebasedDownloadRequest.getStream(), filebasedDownloadRequest.getListener());
        sendRequest(UUID.randomUUID().toString(), downloadRequestBuilder, filebasedDownloadRequest, downloadHandler);
    }

    /**
     * Groups the paths into one Location per target id, with one subpath per path, and sets how
     * many leading path elements the remote side trims.
     */
    private void prepareDownloadRequest(FlrProtocol.DownloadRequest.Builder download, List<String> paths)
        throws ActionException {
        HashMap<String, FlrProtocol.DownloadRequest.Location.Builder> locationMap = new HashMap<>();
        for (String p : paths) {
            String path = getPathForTargetHint(p);

            FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(path);
            final FlrProtocol.DownloadRequest.Location.Builder location;
            // The label is made into one folder name by turning ':', '/' and '\' into '_', so
            // "C:\data/" becomes "C__data_".
            String targetLabel = targetHint.getLabel().replaceAll(":", "_");
            targetLabel = targetLabel.replaceAll("/|\\\\", "_");
            // Keying by target id merges several paths from one target into a single Location.
            if (!locationMap.containsKey(targetHint.getId())) {
                location = FlrProtocol.DownloadRequest.Location.newBuilder()
                    .setTarget(
                        FlrProtocol.LabeledItem.newBuilder().setItem(targetHint.getId()).setLabel(targetLabel))
                    .addSubpaths(getSubPath(targetHint, path));
                locationMap.put(targetHint.getId(), location);
            } else {
                locationMap.get(targetHint.getId()).addSubpaths(getSubPath(targetHint, path));
            }
        }
        // With a single target the trim is the number of leading directories common to all
        // subpaths, plus the label's count.
        if (1 == locationMap.size()) {
            FlrProtocol.DownloadRequest.Location.Builder location = locationMap.values().iterator().next();
            String locationFolderName = location.getTarget().getLabel();
            // The sanitized label contains no '/', so this count starts at 1.
            int separatorCountInLocationFolderName = locationFolderName.split(PATH_SEPARATOR).length;

            ArrayList<String> commonPrefix = null;
            for (String subpath : location.getSubpathsList()) {
                String[] elements = subpath.split(PATH_SEPARATOR);
                // An empty subpath selects the whole target and removes the label's element from
                // the trim.
                if (subpath.length() == 0) {
                    separatorCountInLocationFolderName--;
                }
                // A subpath with no directory part leaves no common prefix, so the scan stops.
                if (elements.length <= 1) {
                    if (null == commonPrefix) {
                        commonPrefix = new ArrayList<>(0);
                    } else {
                        commonPrefix.clear();
                    }
                    break;
                }
                // The first subpath seeds the prefix with all of its directories; each later
                // subpath cuts the prefix to the elements they share.
                if (null == commonPrefix) {
                    commonPrefix = new ArrayList<>(elements.length - 1);
                    commonPrefix.addAll(Arrays.asList(elements).subList(0, elements.length - 1));
                } else {
                    // m counts matching leading elements; for example "docs/a/x" after a prefix of
                    // [docs, b] gives m = 1, leaving [docs].
                    int m = 0;
                    for (; m < elements.length - 1 && m < commonPrefix.size()
                        && elements[m].equals(commonPrefix.get(m)); ++m) {
                        ;
                    }
                    while (m < commonPrefix.size()) {
                        commonPrefix.remove(commonPrefix.size() - 1);
                    }
                }

                if (commonPrefix.isEmpty()) {
                    break;
                }
            }

            // For example the subpaths "docs/a/x.txt" and "docs/a/y.txt" give a prefix of [docs,
            // a], so the trim is 2 + 1 = 3; the single subpath "" gives 0 + 0 = 0.
            int trim = null == commonPrefix ? 0 : commonPrefix.size();
            trim += separatorCountInLocationFolderName;

            location.setTrim(trim);
            download.addLocations(location);
        } else {
            // An empty path list also ends up here, where it.next() throws NoSuchElementException.
            Iterator<FlrProtocol.DownloadRequest.Location.Builder> it = locationMap.values().iterator();
            String firstTarget = it.next().getTarget().getItem();
            while (it.hasNext() && firstTarget.equals(it.next().getTarget().getItem())) {
            }
            // The trim is set to 0 on every location only when the scan above used up the
            // iterator; otherwise the locations are added without a trim.
            for (FlrProtocol.DownloadRequest.Location.Builder location : locationMap.values()) {
                if (!it.hasNext()) {
                    location.setTrim(0);
                }
                download.addLocations(location);
            }
        }
    }

    /**
     * Registers a request under the lock; a request registered here must be removed with
     * completedRequest, or close waits forever.
     */
    private void activeRequest(String id, Request filebasedRequest) throws StoppedActionException {
        synchronized (pending) {
            if (shouldStop) {
                throw new StoppedActionException();
            }
            pending.put(id, filebasedRequest);
        }
    }

    /**
     * Attaches this session's log, metadata and settings services to PluginInfoService; each
     * public operation calls it and removes the service again in its finally block.
     */
    private void setInfoServiceLogServiceMetadataService() {
        PluginInfoService.getService().setLogService(this.logService, this.logName).setMetadataService(this.metadataService)
            .setSettingsService(this.settingsService);
    }

    /**
     * Sends the release command for the current portal. It does nothing when no portal is set, so
     * calling it more than once has no extra effect.
     */
    private void executeClose() {
        if (portal == null) {
            return;
        }

        try {
            final PrimaryProtocol.Request.Builder closeRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                    .setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setRepository(BackupProtocolUtils.buildRepository(repository)))
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setFilebased(portal));

            // The release reply is read by the same handler type as prepare, but nothing is taken
            // from it.
            FileLevelFlrSessionHandler sessionHandler = new FileLevelFlrSessionHandler(closeRequest.getId());
            new RemoteConnection(UUID.randomUUID().toString(), sessionHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(operationTimeout)
                    .send(source, closeRequest, null);
        } catch (ActionException ex) {
            // A failed release is only logged as a warning, so close and the failure paths of open
            // never throw from here.
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", ex);
        }

        // Cleared even when the release failed, which makes validateOpenedSession reject later
        // calls.
        portal = null;
    }

    /**
     * Safe to call with an id that was never registered.
     */
    private void completedRequest(String id) {
        synchronized (pending) {
            pending.remove(id);
        }
    }
}
