/*
 * Base for sessions that send primary-protocol requests about a backup held in a repository to
 * transporters. The constructor fixes the source transporter (the repository host) and the
 * destination transporter, and chainable setters supply the services that requests need. Every
 * sendRequest overload ends in the six-argument one, which opens a remote connection with fixed
 * connect and write settings, the operation timeout, and a stop token taken from the item-restore
 * request when one is given. sendPrepareBackupRequest builds a PREPARE_BACKUP request for the
 * repository and sends it to the source. Subclasses may override getEntryTypeId to change the
 * entry type passed on each send.
 */
package com.ralvidex.nbr.controller.backup.flr;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.itemrestore.call.Request;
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
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;
import java.util.UUID;

public abstract class AbstractBackupSession {

    private static final int CONNECT_TIMEOUT = 60;
    private static final int DEFAULT_OPERATION_TIMEOUT = 900;

    /**
     * These services start as null and are set through the chainable setters below; only
     * jvmArgumentsProvider is passed on to each connection.
     */
    protected LogService logService;
    protected String logName;
    protected ProductMetadataService metadataService;
    protected SettingsService settingsService;
    protected JvmArgumentsProvider jvmArgumentsProvider;

    /**
     * Package-private and mutable; it is used as the idle timeout of every connection this class
     * opens.
     */
    int operationTimeout = DEFAULT_OPERATION_TIMEOUT;

    protected Transporter destination;
    protected Transporter source;
    protected PluginBackupRepository repository;
    protected String backupUuid;
    protected String savepointUuid;

    public AbstractBackupSession(final TransporterHostInfo transporterHostInfo,
                                 final PluginBackupRepository pluginBackupRepository, final String backupUuid,
                                 final String savepointUuid) {

        // With null host info the repository host is used. If the given host is a proxy
        // transporter and the repository host is not, the repository host is used. Otherwise the
        // given host is used, so a proxy given with a proxy repository host stays the destination.
        TransporterHostInfo destinationTransporterHostInfo = null != transporterHostInfo ?
                !pluginBackupRepository.getHostInfo().isProxyTransporter() && transporterHostInfo.isProxyTransporter() ?
                        pluginBackupRepository.getHostInfo() : transporterHostInfo
                : pluginBackupRepository.getHostInfo();
        destination = new Transporter(destinationTransporterHostInfo);
        repository = pluginBackupRepository;
        this.backupUuid = backupUuid;
        this.savepointUuid = savepointUuid;
        // The source is always the repository's host, whatever destination was chosen.
        source = new Transporter(pluginBackupRepository.getHostInfo());
    }

    /**
     * Each setter returns this so calls can be chained while the session is configured.
     */
    public AbstractBackupSession setLogService(LogService logService, String logName) {
        this.logService = logService;
        this.logName = logName;
        return this;
    }

    public AbstractBackupSession setProductMetadataService(
            ProductMetadataService pmService) {
        this.metadataService = pmService;
        return this;
    }

    public AbstractBackupSession setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }

    public AbstractBackupSession setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    /**
     * Sends to the destination transporter without a cancel request.
     */
    protected ExtendedIoHandler sendRequest(final String rcvId,
                                            final PrimaryProtocol.Request.Builder request, final Request flrRequest,
                                            ExtendedIoHandler handler) throws ActionException {
        return sendRequest(rcvId, request, flrRequest, handler, false);
    }

    protected ExtendedIoHandler sendRequest(final String rcvId,
                                            final PrimaryProtocol.Request.Builder request, final Request flrRequest,
                                            ExtendedIoHandler handler, boolean sendCancel) throws ActionException {
        return sendRequest(destination, rcvId, request, flrRequest, handler, sendCancel);
    }

    protected ExtendedIoHandler sendRequest(final Transporter transporter, final String rcvId,
                                            final PrimaryProtocol.Request.Builder request,
                                            final Request flrRequest, final ExtendedIoHandler handler,
                                            final boolean sendCancel) throws ActionException {
        // With no handler passed in, a new one keyed by the request id is created; it is returned
        // so the caller can read the response.
        ExtendedIoHandler usedHandler = Objects.nonNull(handler) ? handler
                : new ExtendedIoHandler(
                request.getId());

        Office365RemoteConnection remoteConnection = new Office365RemoteConnection(rcvId, repository,
                jvmArgumentsProvider, usedHandler);
        remoteConnection.setConnectRetries(1);
        remoteConnection.setWriteTimeout(CONNECT_TIMEOUT);
        remoteConnection.setIdleTimeout(operationTimeout);
        remoteConnection.setSendCancel(sendCancel);

        // A stop token exists only when an item-restore request is given; otherwise null is
        // passed.
        remoteConnection.send(transporter, request, Objects.nonNull(flrRequest) ?
                        new FlrStopToken(flrRequest) : null,
                getEntryTypeId());

        return usedHandler;
    }

    /**
     * Returns 0 unless a subclass overrides it; the value goes to every send.
     */
    protected int getEntryTypeId() {
        return 0;
    }

    /**
     * Always lets the six-argument overload create a new handler.
     */
    protected ExtendedIoHandler sendRequest(final Transporter transporter, final String receivePath,
                                            final PrimaryProtocol.Request.Builder request,
                                            final Request flrRequest, final boolean sendCancel) throws ActionException {
        return sendRequest(transporter, receivePath, request, flrRequest, null, sendCancel);
    }

    /**
     * Uses a fresh random UUID as the receive id and sends to the source transporter, not the
     * destination.
     */
    protected ExtendedIoHandler sendPrepareBackupRequest(final Request flrRequest) throws ActionException {
        PrimaryProtocol.Request.Builder request = preparePrepareBackupRequest();

        return sendRequest(source, UUID.randomUUID().toString(), request, flrRequest, false);
    }

    PrimaryProtocol.Request.Builder preparePrepareBackupRequest() throws
            ActionException {

        // The debug bit is set only at DEBUG logging level; the custom-access and disk-id patch
        // flags are always OR-ed in.
        int flags = (source.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ? PrimaryProtocolExtender.debugLogFlag() : 0)
                | PrimaryProtocolExtender.flrRemoteCustomAccessFlag() | PrimaryProtocolExtender.flrPatchDiskIdsFlag();

        // The request id is a second random UUID, separate from the receive id in
        // sendPrepareBackupRequest.
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
                .setFlags(flags)
                .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                        .setRangeStart(source.getDataPortRangeStart())
                        .setRangeEnd(source.getDataPortRangeEnd()))
                .setJava(PrimaryProtocol.Request.JavaRequest.newBuilder()
                        .setEntryType(JavaProtocolExtender.EntryType.REPOSITORY.getId()));

        addRepositoryEndpointData(request);

        return request;
    }

    protected void addRepositoryEndpointData(PrimaryProtocol.Request.Builder request) throws ActionException {
        // A null or blank backup UUID leaves the request without a source endpoint. For backup "b"
        // with savepoint " ", the endpoint holds backup "b" with no point.
        if (Objects.nonNull(backupUuid) && !backupUuid.trim().isEmpty()) {
            PrimaryProtocol.Request.BackupInfo.Builder backupInfoBuilder = PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backupUuid);
            if (Objects.nonNull(savepointUuid) && !savepointUuid.trim().isEmpty()) {
                // The savepoint is written twice, as the recovery point and as an entry in the
                // points list.
                backupInfoBuilder.setPoint(BackupProtocol.RecoveryPoint.newBuilder().setId(savepointUuid)).addPoints(savepointUuid);
            }

            request.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(repository))
                    .setBackup(backupInfoBuilder));
        }
    }
}
