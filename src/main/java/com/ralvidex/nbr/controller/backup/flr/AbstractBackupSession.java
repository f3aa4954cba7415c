/*
 * Base for sessions that build PrimaryProtocol requests against a backup repository and send them
 * to a transporter host. The constructor fixes two hosts: the destination for ordinary requests
 * and the source, which is the repository's own host. Fluent setters then supply the services and
 * the session id, which later requests read. Every sendRequest overload ends in one method that
 * opens an Office365RemoteConnection and returns the handler that receives the replies. The
 * prepare-backup path builds flags, session info, the repository endpoint and encryption
 * parameters, then sends the request to the source.
 */
package com.ralvidex.nbr.controller.backup.flr;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.ralvidex.nbr.controller.backup.flr.execution.FlrStopToken;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.Office365RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.Objects;
import java.util.UUID;

public abstract class AbstractBackupSession {

    /**
     * Seconds; sendRequest uses it as the connection's write timeout.
     */
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * Seconds; the default idle timeout, 900 s = 15 minutes.
     */
    private static final int DEFAULT_OPERATION_TIMEOUT = 900;

    protected String logName;
    protected LogService logService;
    protected ProductMetadataService metadataService;
    protected SettingsService settingsService;
    protected JvmArgumentsProvider jvmArgumentsProvider;

    /**
     * Package-private, so same-package code can change it; sendRequest reads it each time it opens
     * a connection.
     */
    int operationTimeout = DEFAULT_OPERATION_TIMEOUT;

    /**
     * Host that ordinary requests go to; chosen in the constructor and can differ from the
     * repository host.
     */
    protected Transporter destination;
    /**
     * Always the repository's host; prepare-backup requests are sent here.
     */
    protected Transporter source;
    protected PluginBackupRepository repository;

    protected String backupUuid;
    protected String savepointUuid;
    /**
     * Null until setSessionUuid is called; while it is null, requests carry no session info.
     */
    private String sessionUuid;

    /**
     * repository must be non-null, because its host info is read in every case. A null
     * transporterHostInfo gives the repository host. A proxy transporter is swapped for the
     * repository host when that host is not itself a proxy. Otherwise the given host is used.
     * Example: repository host is not a proxy and the given host is a proxy, so destination is the
     * repository host; if both are proxies, destination is the given host.
     */
    public AbstractBackupSession(final TransporterHostInfo transporterHostInfo, final PluginBackupRepository repository, final String backupUuid, final String savepointUuid) {
        this.destination = new Transporter(
                null != transporterHostInfo ?
                        !repository.getHostInfo().isProxyTransporter() && transporterHostInfo.isProxyTransporter() ?
                                repository.getHostInfo() : transporterHostInfo : repository.getHostInfo());
        this.repository = repository;
        this.backupUuid = backupUuid;
        this.savepointUuid = savepointUuid;

        this.source = new Transporter(repository.getHostInfo());
    }

    /**
     * Each setter returns this so calls can be chained; the JVM arguments provider set later is
     * passed to every connection that sendRequest opens.
     */
    public AbstractBackupSession setLogService(LogService logService, String logName) {
        this.logService = logService;
        this.logName = logName;
        return this;
    }

    public AbstractBackupSession setProductMetadataService(final ProductMetadataService pmService) {
        this.metadataService = pmService;
        return this;
    }

    public AbstractBackupSession setSettingsService(final SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }

    public AbstractBackupSession setJvmArgumentsProvider(final JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    /**
     * Must be called before preparePrepareBackupRequest for the session id to appear in that
     * request.
     */
    public AbstractBackupSession setSessionUuid(final String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    protected ExtendedIoHandler sendRequest(final String requestId,
                                            final PrimaryProtocol.Request.Builder requestBuilder,
                                            final Request request, final ExtendedIoHandler extendedIoHandler) throws ActionException {
        return sendRequest(requestId, requestBuilder, request, extendedIoHandler, false);
    }

    /**
     * Sends to destination; every overload ends in the six-argument form below.
     */
    protected ExtendedIoHandler sendRequest(final String requestId,
                                            final PrimaryProtocol.Request.Builder requestBuilder, final Request request, final ExtendedIoHandler extendedIoHandler, final boolean sendCancel) throws ActionException {
        return sendRequest(destination, requestId, requestBuilder, request, extendedIoHandler, sendCancel);
    }

    /**
     * If extendedIoHandler is null, the connection gets a fresh handler keyed by the request id,
     * and that handler is returned.
     */
    protected ExtendedIoHandler sendRequest(final Transporter transporter, final String requestId,
                                            final PrimaryProtocol.Request.Builder requestBuilder,
                                            final Request request, final ExtendedIoHandler extendedIoHandler,
                                            final boolean sendCancel) throws ActionException {
        // The handler is keyed by the builder's id, while requestId names the connection; in
        // sendPrepareBackupRequest these are two separate random UUIDs.
        final ExtendedIoHandler handler = Objects.nonNull(extendedIoHandler) ? extendedIoHandler : new ExtendedIoHandler(requestBuilder.getId());
        final Office365RemoteConnection remoteClient = new Office365RemoteConnection(requestId, repository, jvmArgumentsProvider, handler);

        // Timeouts are fixed per connection, so a change to operationTimeout affects only
        // connections opened after the change.
        remoteClient.setConnectRetries( 1);
        remoteClient.setWriteTimeout( CONNECT_TIMEOUT); // seconds
        remoteClient.setIdleTimeout( operationTimeout); // seconds

        remoteClient.setSendCancel(sendCancel);
        // With a request, FlrStopToken reports request.isStop() as the stop flag; a null request
        // sends with no stop token. getEntryTypeId lets subclasses pass their own entry type.
        remoteClient.send( transporter, requestBuilder, Objects.nonNull(request) ? new FlrStopToken( request) : null, getEntryTypeId());
        return handler;
    }

    /**
     * Default entry type id is 0; subclasses override this method to send another value.
     */
    protected int getEntryTypeId () {
        return 0;
    }

    protected ExtendedIoHandler sendRequest(final Transporter transporter, final String requestId,
                                            final PrimaryProtocol.Request.Builder requestBuilder,
                                            final Request request, final boolean sendCancel) throws ActionException {
        return sendRequest(transporter, requestId, requestBuilder, request, null, sendCancel);
    }

    /**
     * PREPARE_BACKUP always goes to the source (the repository host) under a new random connection
     * id. No handler is passed, so this returns the one the connection made.
     */
    protected ExtendedIoHandler sendPrepareBackupRequest(final Request request) throws ActionException {
        final PrimaryProtocol.Request.Builder builder = preparePrepareBackupRequest(request);
        return sendRequest(source, UUID.randomUUID().toString(), builder, request, false);
    }

    /**
     * The debug flag is added only when debugLog is true; the remote custom access, disk id patch
     * and parallel commands flags are always ORed in.
     */
    static int prepareFlags (final boolean debugLog) {
        int flags = debugLog ? PrimaryProtocolExtender.debugLogFlag() : 0;
        flags |= PrimaryProtocolExtender.flrRemoteCustomAccessFlag() | PrimaryProtocolExtender.flrPatchDiskIdsFlag();
        flags |= PrimaryProtocolExtender.flrParallelCommandsFlag();
        return flags;
    }

    PrimaryProtocol.Request.Builder preparePrepareBackupRequest(final Request request) throws ActionException {
        // Debug logging follows the source transporter's logging level, since the request goes to
        // the source.
        final boolean isDebugLog =  source.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG;

        int flags = prepareFlags( isDebugLog);

        // The java sub-message with the REPOSITORY entry type must be set before
        // addSessionInfoBuilder, which copies it and adds session info; setting java afterwards
        // would drop that info. The data port range comes from the source host.
        final PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString()).setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode()).setFlags(flags)
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder().setRangeStart(source.getDataPortRangeStart()).setRangeEnd(source.getDataPortRangeEnd()))
                .setJava(PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(JavaProtocolExtender.EntryType.REPOSITORY.getId()));

        addSessionInfoBuilder(requestBuilder, getSessionUuid());
        addRepositoryEndpointData(requestBuilder);
        prepareBackupEncryptionRequest( request, requestBuilder);

        return requestBuilder;
    }

    /**
     * A null sessionUuid leaves the request unchanged; rebuilding from getJava().toBuilder() keeps
     * fields already set, such as the entry type.
     */
    protected void addSessionInfoBuilder(PrimaryProtocol.Request.Builder request,
                                         final String sessionUuid) {
        if (sessionUuid != null) {
            JavaProtocol.SessionInfo.Builder sessionInfoBuilder = JavaProtocol.SessionInfo.newBuilder()
                    .setSessionUuid(sessionUuid);

            PrimaryProtocol.Request.JavaRequest.Builder javaRequestBuilder = request.getJava()
                    .toBuilder().setSessionInfo(sessionInfoBuilder);

            request.setJava(javaRequestBuilder);
        }
    }

    /**
     * Only a backupUuid that is non-blank after trim creates a source endpoint; otherwise the
     * request gets no source. A non-blank savepointUuid is written both as the single recovery
     * point and into the points list. Example: backupUuid "b1" with savepointUuid " " gives backup
     * info with id b1 and no point.
     */
    protected void addRepositoryEndpointData(final PrimaryProtocol.Request.Builder requestBuilder) throws ActionException {
        if( Objects.nonNull( backupUuid) && !backupUuid.trim().isEmpty()) {
            final PrimaryProtocol.Request.BackupInfo.Builder backupInfoBuilder = PrimaryProtocol.Request.BackupInfo
                    .newBuilder()
                    .setId( backupUuid);

            if (Objects.nonNull(savepointUuid) && !savepointUuid.trim().isEmpty()) {
                backupInfoBuilder
                        .setPoint(BackupProtocol.RecoveryPoint
                                .newBuilder()
                                .setId(savepointUuid))
                        .addPoints(savepointUuid);
            }

            requestBuilder.setSource(PrimaryProtocol.Request.Endpoint
                    .newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(repository))
                    .setBackup(backupInfoBuilder));

        }
    }

    /**
     * Sets a source endpoint with the repository only, with no backup info, whatever backupUuid
     * holds.
     */
    protected void addRepositoryEndpointDataForFileBase(final PrimaryProtocol.Request.Builder requestBuilder) throws ActionException {
        requestBuilder.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository( BackupProtocolUtils.buildRepository(repository)));
    }

    /**
     * Only FlrOpenRequest and OlrOpenRequest carry encryption info; any other type, or a null
     * request (instanceof is false for null), passes null to the cipher setup.
     */
    protected void prepareBackupEncryptionRequest( Request request, PrimaryProtocol.Request.Builder requestBuilder) {
        BackupEncryptionInfo backupEncryptionInfo = null;

        if( request instanceof FlrOpenRequest) {
            backupEncryptionInfo = ((FlrOpenRequest) request).getBackupEncryptionInfo();
        } else if( request instanceof OlrOpenRequest) {
            backupEncryptionInfo = ((OlrOpenRequest) request).getBackupEncryptionInfo();
        }

        ProtobufRequestUtils.setupRecoverySessionCipherParams( requestBuilder, backupEncryptionInfo);
    }
}
