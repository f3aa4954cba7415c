/*
 * Implements a file-level restore session over a NAS backup by sending protocol requests to a
 * remote agent. open prepares one backup savepoint and stores the returned portal and target
 * hints. list, search, download and recover then use them to turn caller paths such as
 * "/label/sub/file" into a target id plus subpath. A non-null portal marks the session as open,
 * and open refuses a second call while it is set. Requests run through activeRequest and
 * completedRequest are tracked in pending under its own lock, so close can mark them stopped, wait
 * for them to drain, and then release the portal.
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

public class NasFlrSessionImpl extends AbstractBackupSession implements NasFlrSession  {

    /**
     * Handle returned by the prepare step and sent with every later request; null means no session
     * is open, and executeClose resets it to null.
     */
    protected String portal;

    /**
     * Prepare result whose target list is turned into the root folders that open returns.
     */
    private FlrProtocol.FilebasedResult filebasedResult;
    /**
     * Target hints keyed by their label, filled by executePrepare; if two hints share a label, the
     * later one replaces the earlier.
     */
    private Map<String, FlrProtocol.FilebasedResult.TargetHint> targetMap = new HashMap<>();

    /**
     * Idle timeout handed to every RemoteConnection; open replaces it only with a request value of
     * 300 or more.
     */
    private int operationTimeout = 900;

    private static final String MSG_SESSION_ALREADY_OPEN = "Session already open";
    private static final String MSG_ABORTED = "Aborted";
    private static final String MSG_FAILURE = "Failure";
    private static final int CONNECT_TIMEOUT = 60;
    private static final int DEFAULT_OPERATION_TIMEOUT = 900;
    public static final String PATH_SEPARATOR = "/";
    private static final String MSG_SESSION_IS_NOT_OPEN = "Session is not open";
    private static final String MSG_EXCEPTION = "Exception";
    /**
     * Set by close and read by activeRequest, always under the pending lock, so that no new
     * tracked request starts once closing has begun.
     */
    private boolean shouldStop;


    public NasFlrSessionImpl(TransporterHostInfo destination, PluginBackupRepository repository, String backupUuid, String savepointUuid) {
        super(destination, repository, backupUuid, savepointUuid);
    }
    /**
     * Tracked requests by id; every read and write happens inside synchronized (pending), and
     * close polls it until it is empty.
     */
    protected final HashMap<String, Request> pending = new HashMap<>();

    @Override
    protected ExtendedIoHandler sendRequest(Transporter remote, String rid, PrimaryProtocol.Request.Builder request,
                                            Request req, ExtendedIoHandler handler, boolean reverse) throws ActionException {
        // Adds the repository endpoint to each request sent through this override before the base
        // class sends it.
        addRepositoryEndpointData(request);
        return super.sendRequest(remote, rid, request, req, handler, reverse);
    }

    @Override
    public NasOpenResult open(FlrOpenRequest request) throws GenericException {
        // A non-null portal means a prepared session already exists, so a second open fails
        // instead of leaking the first portal.
        if (null != portal) {
            throw new GenericException(MSG_SESSION_ALREADY_OPEN);
        }
        // Timeouts below 300 are ignored and the current value (900 by default) stays; for example
        // a request of 120 keeps 900, and 1200 replaces it.
        if (request.getOperationTimeout() >= 300) {
            this.operationTimeout = request.getOperationTimeout();
        }
        String id = UUID.randomUUID().toString();
        setInfoServiceLogServiceMetadataService();

        try {
            activeRequest(id, request);
            // The prepare request uses a derived id (the random id plus "-1"), while the random id
            // itself is the key registered in pending.
            executePrepare(id + "-1");
            List<FlrFolder> folders = new ArrayList<>();
            for(FlrProtocol.FilebasedResult.TargetHint targetHint: this.filebasedResult.getTargetsList()) {
                String uuid = targetHint.getLabel();
                // The "." label is shown to the caller as "root", but the raw label stays as the
                // custom uuid, so later paths still start with the label itself.
                String name = targetHint.getLabel().equals(".") ? "root" : targetHint.getLabel();
                folders.add(new FlrFolder(name, 0, 0, null).setCustomUuid(uuid));
            }
            return new NasOpenResult(folders.toArray(new FlrFolder[0]));
        } catch (StoppedActionException ex) {
            // Releases any portal that the prepare step managed to set before the stop, then
            // returns an empty result rather than an error.
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            return new NasOpenResult();
        } catch (ActionException ex) {
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            // Only mount failures pass their own message to the caller; any other ActionException
            // becomes the fixed "Failure" message, with details only in the log.
            if (ex instanceof MountActionException) {
                throw new GenericException(ex.getMessage(), ex);
            } else {
                throw new GenericException(MSG_FAILURE);
            }
        } finally {
            // Runs on every exit path so that close, which waits for pending to empty, is not
            // blocked by this id.
            completedRequest(id);
            PluginInfoService.removeService();
        }
    }

    /**
     * Sends PREPARE_BACKUP for the one backup and savepoint of this session, then stores the
     * portal and target hints that the handler collected.
     */
    private void executePrepare(String id) throws ActionException {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(id)
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
                .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(repository))
                        .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                                .setId(backupUuid)
                                .addPoints(savepointUuid)));

        NasFlrSessionHandler handler = new NasFlrSessionHandler(request.getId());
        // Allows one connect retry and a 60 write timeout; the idle timeout follows
        // operationTimeout, so long prepares need the larger value.
        new RemoteConnection(UUID.randomUUID().toString(), handler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(operationTimeout)
                .send(source, request, null);

        this.portal = handler.getPortal();
        this.filebasedResult = handler.getFileBased();
        // Rebuilds the label lookup used by getTargetHint; labels that are already present are
        // overwritten.
        for(FlrProtocol.FilebasedResult.TargetHint targetHint : this.filebasedResult.getTargetsList()) {
            this.targetMap.put(targetHint.getLabel(), targetHint);
        }
    }

    @Override
    public FlrListResult list(ListRequest request) throws GenericException {
        // Unlike open, search and download, list neither checks the portal nor registers its id in
        // pending, so close does not wait for it; completedRequest then removes an id that was
        // never added.
        String id = UUID.randomUUID().toString();
        setInfoServiceLogServiceMetadataService();

        try {
            // Strips the leading "/", then resolves the target; for "/vol1/dir/a" with label
            // "vol1" this gives target vol1 and subpath "dir/a".
            String path = getPathForTargetHint(request.getPath());
            FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(path);
            FlrProtocol.ListRequest list = FlrProtocol.ListRequest.newBuilder()
                    .setPortal(portal)
                    .setTarget(targetHint.getId())
                    .setSubpath(getSubPath(targetHint, path))
                    .build();
            PrimaryProtocol.Request.Builder listRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(id)
                    .setCommand(PrimaryProtocolExtender.Command.LIST_FLR.getCode())
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setRepository(BackupProtocolUtils.buildRepository(repository)))
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setList(list));
            NasFlrListHandler handler = new NasFlrListHandler(listRequest.getId(), true);
            new RemoteConnection(UUID.randomUUID().toString(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(operationTimeout)
                    .send(source, listRequest, null);
            // The file count reported is the size of the list that the handler collected, not a
            // total from the agent.
            return new FlrListResult(handler.getFiles().toArray(new FlrFile[0]), handler.getFiles().size());
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            // A stopped list yields a null array with a count of 0 instead of an exception.
            return new FlrListResult(null, 0);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            if (ex instanceof MountActionException) {
                throw new GenericException(ex.getMessage(), ex);
            } else {
                throw new GenericException(MSG_FAILURE);
            }
        } finally {
            completedRequest(id);
            PluginInfoService.removeService();
        }
    }

    /**
     * Drops the label and the separator after it; label "vol1" with path "vol1/dir/f" gives
     * "dir/f", while "vol1" or "vol1/" gives "", meaning the target root.
     */
    private String getSubPath(FlrProtocol.FilebasedResult.TargetHint targetHint, String path) {
        String subPath = "";
        if (path.length() > targetHint.getLabel().length() + 1) {
            subPath = path.substring(targetHint.getLabel().length() + 1);
        }
        return subPath;
    }

    private String getPathForTargetHint( String path ) {
        // Removes only the first "/" wherever it occurs, so "/vol1/dir" becomes "vol1/dir"; the
        // result is not anchored to the start of the string.
        return path.replaceFirst( PATH_SEPARATOR, "");
    }

    /**
     * Tries an exact match on the first path segment, then any label the path starts with, which
     * covers labels that contain "/". For example, label "a/b" and path "a/b/c" fail the lookup on
     * "a" but match by prefix. Which label wins among several prefix matches depends on HashMap
     * iteration order. When nothing matches, it throws INVALID_ARGUMENT.
     */
    private FlrProtocol.FilebasedResult.TargetHint getTargetHint(String path) throws ActionException {
        String[] pathParts = path.split( PATH_SEPARATOR);
        FlrProtocol.FilebasedResult.TargetHint targetHint = targetMap.get(pathParts[0]);
        if (targetHint == null) {
            for (Map.Entry< String, FlrProtocol.FilebasedResult.TargetHint> entry : targetMap.entrySet()) {
                if (path.startsWith(entry.getKey())) {
                    targetHint = entry.getValue();
                    break;
                }
            }
        }
        if (targetHint == null) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Cannot get targetHint from sub path");
        }
        return targetHint;
    }

    @Override
    public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
        // Fails with "Session is not open" before any request is registered when open has not
        // succeeded or close has already run.
        validateOpenedSession();

        String id = UUID.randomUUID().toString();
        try {
            setInfoServiceLogServiceMetadataService();
            activeRequest(id, request);
            return executeSearch(id, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            // A stopped search returns "no more results" with a null file array.
            return new FlrSearchResult(false, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            // Any other failure reaches the caller only as "Exception"; the cause is logged and
            // not attached.
            throw new GenericException(MSG_EXCEPTION);
        } finally {
            completedRequest(id);
            PluginInfoService.removeService();
        }
    }

    @Override
    public void download(NasDownloadRequest request) throws GenericException {
        validateOpenedSession();

        String id = UUID.randomUUID().toString();
        try {
            setInfoServiceLogServiceMetadataService();
            activeRequest(id, request);
            executeDownload(id, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            // Unlike search, a stopped download is reported to the caller as an exception that
            // wraps the stop.
            throw new GenericException(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_EXCEPTION, ex);
        } finally {
            completedRequest(id);
            PluginInfoService.removeService();
        }
    }

    /**
     * Restores the requested items to a CIFS or NFS share named in the request, rather than
     * streaming them back to the caller.
     */
    public <T extends SessionRecoveryRequest> void recover(T request) throws GenericException{
        validateOpenedSession();

        String id = UUID.randomUUID().toString();
        try {
            setInfoServiceLogServiceMetadataService();
            activeRequest(id, request);
            executeRecover(id, request);
        } catch (StoppedActionException ex) {
            // A stop is only logged, so the caller returns normally without knowing that the
            // recovery ended early.
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            // The cause is converted by ExceptionConvertUtils before it is attached to the
            // "Failure" exception.
            throw new GenericException(MSG_FAILURE, ExceptionConvertUtils.convertToExportBackupException(ex));
        } finally {
            completedRequest(id);
            PluginInfoService.removeService();
        }
    }

    private void executeRecover(String id , SessionRecoveryRequest recoveryRequest) throws ActionException {
        // Groups the requested paths by target id, so that each target becomes one download
        // location carrying all of its subpaths.
        Map<String, FlrProtocol.DownloadRequest.Location.Builder> locationMap = new HashMap<>();
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder()
                .setPortal(portal);
        for(String path : recoveryRequest.getItems()) {
            path = getPathForTargetHint(path);
            FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(path);
            if (!locationMap.containsKey(targetHint.getId())) {
                FlrProtocol.DownloadRequest.Location.Builder location = FlrProtocol.DownloadRequest.Location.newBuilder()
                        .setTarget(FlrProtocol.LabeledItem.newBuilder()
                                .setItem(targetHint.getId())
                                .setLabel(targetHint.getLabel()))
                        .addSubpaths(getSubPath(targetHint, path));
                locationMap.put(targetHint.getId(), location);
            } else {
                locationMap.get(targetHint.getId()).addSubpaths(getSubPath(targetHint, path));
            }
        }
        // With a single target, trim is the number of segments in the label plus the number of
        // leading folder segments that all subpaths share. Example: label "vol1" (1) with
        // "a/b/x.txt" and "a/b/y.txt" gives the prefix [a,b] and a trim of 3. Any subpath that
        // sits directly under the target empties the prefix, giving a trim of 1.
        if (1 == locationMap.size()) {
            FlrProtocol.DownloadRequest.Location.Builder location = locationMap.values().iterator().next();
            String locationFolderName = location.getTarget().getLabel();
            int separatorCountInLocationFolderName = locationFolderName.split( PATH_SEPARATOR).length;
            List<String> prefix = null;
            for (String object: location.getSubpathsList()) {
                String[] path = object.split( PATH_SEPARATOR);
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
                    // Counts how many leading folders match the prefix so far; the file name (last
                    // element) is never compared.
                    for (i = 0; i < path.length - 1 && i < prefix.size() && path[i].equals(prefix.get(i)); i++) {
                    }
                    // Cuts the prefix back to the matched length, so it only shrinks as more
                    // subpaths are seen.
                    while (i < prefix.size()) {
                        prefix.remove(prefix.size() - 1);
                    }
                }
                // Stops early because an empty common prefix cannot grow again.
                if (prefix.isEmpty()) {
                    break;
                }
            }
            int trim = ( null == prefix ? 0 : prefix.size());
            location.setTrim( trim + separatorCountInLocationFolderName);
            download.addLocations(location);
        } else {
            // With several targets, trim is set to 0 on each location only when the scan below
            // leaves this iterator exhausted; otherwise trim is left unset.
            Iterator<FlrProtocol.DownloadRequest.Location.Builder> iterator = locationMap.values().iterator();
            String firstTarget = iterator.next().getTarget().getItem();
            while (iterator.hasNext() && firstTarget.equals(iterator.next().getTarget().getItem()));
            for (FlrProtocol.DownloadRequest.Location.Builder location : locationMap.values()) {
                if (!iterator.hasNext()) {
                    location.setTrim(0);
                }
                download.addLocations(location);
            }

        }
        // An empty or null username selects NFS and a non-empty one selects CIFS; the request
        // path, user and password describe the destination share.
        PrimaryProtocol.Request.Endpoint target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildFolder(new FileShareHostInfo("", recoveryRequest.getUsername(),
                        recoveryRequest.getPassword(), recoveryRequest.getPath(),
                        recoveryRequest.getUsername() != null && !recoveryRequest.getUsername().isEmpty() ?
                                FileShareHostInfo.CONNECTION_TYPE.CIFS : FileShareHostInfo.CONNECTION_TYPE.NFS, null), false))
                .build();
        Transporter transporter = destination;
        PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
        // With a transporter key, the proxy endpoint is signed for DOWNLOAD_FLR with this request
        // id; without one, an unsigned endpoint is built.
        if (null != transporter.getKey()) {
            PluginInfoService.getService().getProductName().getBytes();
            proxy = ProtobufRequestUtils.signedProxy(id, PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode(), transporter.getKey());
        } else {
            proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
        }
        // The fingerprint, when present, travels as the proxy thumbprint next to the host, port
        // and data port range set below.
        if (null != transporter.getFingerprint()) {
            proxy.setThumbprint(ByteString.copyFrom(transporter.getFingerprint()));
        }
        proxy.setHost(transporter.getHost())
                .setPort(transporter.getPort())
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(transporter.getDataPortRangeStart())
                        .setRangeEnd(transporter.getDataPortRangeEnd()));

        // Names the file that the recovery produces on the target share.
        PrimaryProtocol.FileHint.Builder fileResultOnTarget = PrimaryProtocol.FileHint.newBuilder()
                .setId(recoveryRequest.getResultingFilename());
        // Unlike executeDownload, this adds the reverse-connect flag and sets a target share and
        // proxy in place of a caller stream.
        PrimaryProtocol.Request.Builder request =  PrimaryProtocol.Request.newBuilder()
                .setId(id)
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag() | PrimaryProtocolExtender.flrSortFlag() | PrimaryProtocolExtender.reverseConnectFlag())
                .setTarget(target)
                .addProxy(proxy)
                .addFiles(fileResultOnTarget)
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setDownload(download));
        // Each override only delegates to ExtendedIoHandler, so progress, errors and completion
        // are handled exactly as the base class does.
        ExtendedIoHandler recoverSessionHandler = new ExtendedIoHandler(id) {

            @Override
            public void progress(PrimaryProtocol.Status status) throws ActionException {
                super.progress(status);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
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
        sendRequest(UUID.randomUUID().toString(), request, recoveryRequest, recoverSessionHandler);
    }

    private FlrSearchResult executeSearch(String id, FlrSearchRequest searchRequest) throws ActionException {
        // Asks for one more entry than the caller's limit, while the handler gets the original
        // limit, from which hasMore is then read.
        FlrProtocol.SearchRequest.Builder search = FlrProtocol.SearchRequest.newBuilder()
                .setPortal(portal)
                .setFilter(searchRequest.getToken())
                .setLimit(searchRequest.getLimit() + 1);
        String path = getPathForTargetHint(searchRequest.getPath());
        // An empty path, such as "/", searches every known target from its root; otherwise only
        // the one resolved target and its subpath are searched.
        if(path.isEmpty()) {
            for (FlrProtocol.FilebasedResult.TargetHint targetHint : targetMap.values()) {
                search.addLocations(FlrProtocol.SearchRequest.Location.newBuilder()
                        .setTarget(FlrProtocol.LabeledItem.newBuilder()
                                .setItem(targetHint.getId())
                                .setLabel(targetHint.getLabel()))
                        .setSubpath(""));
            }
        } else {
            FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(path);
            search.addLocations(FlrProtocol.SearchRequest.Location.newBuilder()
                    .setTarget(FlrProtocol.LabeledItem.newBuilder()
                            .setItem(targetHint.getId())
                            .setLabel(targetHint.getLabel()))
                    .setSubpath(getSubPath(targetHint, path)));
        }

        // No locations happens only when targetMap is empty, which is reported as
        // INVALID_ARGUMENT.
        if (0 == search.getLocationsCount()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(id)
                .setCommand(PrimaryProtocolExtender.Command.SEARCH_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setSearch(search));

        NasFlrSearchHandler handler = new NasFlrSearchHandler(id, path, searchRequest.getLimit());
        sendRequest(UUID.randomUUID().toString(), request, searchRequest, handler);
        return new FlrSearchResult(handler.hasMore(), handler.getFiles().toArray(new FlrFile[0]));
    }

    /**
     * Guards the calls that depend on a prepared portal; list does not call it.
     */
    private void validateOpenedSession() throws GenericException {
        if (Objects.isNull(portal)) {
            throw new GenericException(MSG_SESSION_IS_NOT_OPEN);
        }
    }

    /**
     * Waits for tracked requests and then releases the portal; it blocks the calling thread until
     * pending is empty.
     */
    public void close() {
        boolean close;
        synchronized (pending) {
            // Setting the flag and reading pending under one lock means any request registered
            // later is rejected by activeRequest, so the wait below can end.
            shouldStop = true;
            close = pending.isEmpty();
            for(Request request: pending.values()) {
                // Only flags each request as stopped; the request's own code must notice the flag
                // and finish, which then removes it from pending.
                request.setStop(true);
            }
        }
        while (!close) {
            try {
                // Polls every 500 ms; an interrupt is swallowed and the loop keeps waiting.
                Thread.sleep(500);
            } catch (InterruptedException ignore) {}
            synchronized (pending) {
                close = pending.isEmpty();
            }
        }
        // Services are installed for this thread just for the release call and removed right after
        // it.
        setInfoServiceLogServiceMetadataService();
        executeClose();
        PluginInfoService.removeService();
    }

    /**
     * Builds the same per-target locations and trim as executeRecover, but streams the result to
     * the caller's stream and listener, and carries the request comment.
     */
    private void executeDownload(String id , NasDownloadRequest downloadRequest) throws ActionException {
        Map<String, FlrProtocol.DownloadRequest.Location.Builder> locationMap = new HashMap<>();
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder()
                .setPortal(portal)
                .setComment(downloadRequest.getComment());
        for(String path : downloadRequest.getPaths()) {
            path = getPathForTargetHint(path);
            FlrProtocol.FilebasedResult.TargetHint targetHint = getTargetHint(path);
            if (!locationMap.containsKey(targetHint.getId())) {
                FlrProtocol.DownloadRequest.Location.Builder location = FlrProtocol.DownloadRequest.Location.newBuilder()
                        .setTarget(FlrProtocol.LabeledItem.newBuilder()
                                .setItem(targetHint.getId())
                                .setLabel(targetHint.getLabel()))
                        .addSubpaths(getSubPath(targetHint, path));
                locationMap.put(targetHint.getId(), location);
            } else {
                locationMap.get(targetHint.getId()).addSubpaths(getSubPath(targetHint, path));
            }
        }
        if (1 == locationMap.size()) {
            FlrProtocol.DownloadRequest.Location.Builder location = locationMap.values().iterator().next();
            String locationFolderName = location.getTarget().getLabel();
            // Counts the label's segments, so for example "." or "vol1" adds 1 and "a/b" adds 2 to
            // the trim.
            int separatorCountInLocationFolderName = locationFolderName.split( PATH_SEPARATOR).length;
            List<String> prefix = null;
            for (String object: location.getSubpathsList()) {
                String[] path = object.split( PATH_SEPARATOR);
                // A subpath with no folder part, such as "f.txt" or "" for the target root, forces
                // a common prefix of zero.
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
                    for (i = 0; i < path.length - 1 && i < prefix.size() && path[i].equals(prefix.get(i)); i++) {
                    }
                    while (i < prefix.size()) {
                        prefix.remove(prefix.size() - 1);
                    }
                }
                if (prefix.isEmpty()) {
                    break;
                }
            }
            // When no subpath was seen the prefix stays null, which is treated like an empty
            // prefix.
            int trim = ( null == prefix ? 0 : prefix.size());
            location.setTrim( trim + separatorCountInLocationFolderName);
            download.addLocations(location);
        } else {
            Iterator<FlrProtocol.DownloadRequest.Location.Builder> iterator = locationMap.values().iterator();
            String firstTarget = iterator.next().getTarget().getItem();
            while (iterator.hasNext() && firstTarget.equals(iterator.next().getTarget().getItem()));
            for (FlrProtocol.DownloadRequest.Location.Builder location : locationMap.values()) {
                if (!iterator.hasNext()) {
                    location.setTrim(0);
                }
                download.addLocations(location);
            }

        }
        // Sort and file-based flags only; no reverse connect, target or proxy is sent, unlike in
        // recovery.
        PrimaryProtocol.Request.Builder request =  PrimaryProtocol.Request.newBuilder()
                .setId(id)
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_FLR.getCode())
                .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag() | PrimaryProtocolExtender.flrSortFlag())
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setDownload(download));
        DownloadSessionHandler downloadSessionHandler = new DownloadSessionHandler(id, downloadRequest.getStream(), downloadRequest.getListener());
        sendRequest(UUID.randomUUID().toString(), request, downloadRequest, downloadSessionHandler);
    }

    /**
     * Registers the id so that close waits for it; once close has started, this throws
     * StoppedActionException and nothing is added.
     */
    private void activeRequest(String id, Request request) throws StoppedActionException {
        synchronized (pending) {
            if (shouldStop) {
                throw new StoppedActionException();
            }
            pending.put(id, request);
        }
    }

    /**
     * Installs this session's log, metadata and settings services on the thread's
     * PluginInfoService; every public entry point pairs it with removeService.
     */
    private void setInfoServiceLogServiceMetadataService() {
        PluginInfoService.getService().setLogService(logService, logName)
                .setMetadataService(metadataService)
                .setSettingsService(settingsService);
    }

    /**
     * Sends RELEASE_BACKUP for the current portal; it does nothing when no portal is set, so
     * repeated closes are harmless.
     */
    private void executeClose() {
        if (portal == null) {
            return;
        }
        try {
            PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                    .setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setRepository(BackupProtocolUtils.buildRepository(repository)))
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setFilebased(portal));

            NasFlrSessionHandler handler = new NasFlrSessionHandler(request.getId());
            new RemoteConnection(UUID.randomUUID().toString(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(operationTimeout)
                    .send(source, request, null);
        } catch (ActionException ex) {
            // A failed release is only logged, so close and the error paths of open never throw
            // from here.
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", ex);
        }
        // Cleared even when the release failed, so validateOpenedSession rejects later calls and
        // open can prepare a new session.
        portal = null;
    }

    /**
     * Removing an unknown id has no effect, so this is safe in finally blocks even when
     * activeRequest threw before registering.
     */
    private void completedRequest(String id) {
        synchronized (pending) {
            pending.remove(id);
        }
    }
}
