/*
 * Item-level restore session for Office 365 sources that hands open, list, recover, download,
 * search and detail calls to an attached Office365Olr when setOlr has supplied one, and otherwise
 * falls back to the inherited Exchange behaviour. executeOpen sends the prepare-backup request,
 * draws a new helper UUID and stores the backup encryption info before opening. Every request sent
 * through sendRequest then carries repository endpoint data and cipher parameters built from that
 * stored info. Recovery requests get Office 365 tenant credentials and source-specific extra
 * parameters, and sendRecoveryRequest lets the attached Office365Olr send a recovery with its own
 * id and entry type.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.office365.call.Office365OlrRecoveryRequest;
import com.company.product.api.plugin.features.olr.office365.call.Office365TeamsRecoveryParameters;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.Objects;
import java.util.UUID;

public class Office365OlrSessionImpl extends AbstractExchangeSession implements OlrSession {

    /**
     * Strategy for the current source type; while it is null every overridden operation uses the
     * superclass implementation.
     */
    private Office365Olr<?> olr;
    /**
     * Stored by executeOpen and reused for every later request so the cipher parameters stay the
     * same for the whole session.
     */
    private BackupEncryptionInfo backupEncryptionInfo;

    public Office365OlrSessionImpl(final TransporterHostInfo destination,
                                   final PluginBackupRepository repository,
                                   final String backupUuid,
                                   final String savepointUuid, 
                                   final String localDbPath,
                                   final AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
        super(new Transporter(destination), repository, backupUuid, savepointUuid, localDbPath, sourceType);
    }

    @Override
    protected ExtendedIoHandler sendRequest(final Transporter transporter,
                                            final String requestId,
                                            final PrimaryProtocol.Request.Builder requestBuilder,
                                            final Request request,
                                            final ExtendedIoHandler extendedIoHandler,
                                            final boolean sendCancel)
            throws ActionException {
        addRepositoryEndpointData(requestBuilder);
        // Before an open has stored encryption info, the request itself must be an OlrOpenRequest,
        // because the fallback casts it to read its encryption info.
        ProtobufRequestUtils.setupRecoverySessionCipherParams(
                requestBuilder,
                backupEncryptionInfo != null ? backupEncryptionInfo : ((OlrOpenRequest) request).getBackupEncryptionInfo());
        return super.sendRequest(
                transporter,
                requestId,
                requestBuilder,
                request,
                extendedIoHandler,
                sendCancel
        );
    }

    @Override
    protected PrimaryProtocol.Request.Builder prepareOpenExchangeRequest(final String requestId) {
        // The debug log flag is set only when the source's logging level is DEBUG; every other
        // level sends flags 0.
        final int flags = source.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG
                ? PrimaryProtocolExtender.debugLogFlag()
                : 0;
        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setFlags(flags)
                .setCommand(PrimaryProtocolExtender.Command.OPEN_EXCHANGE.getCode());
    }

    @Override
    protected OlrOpenResult executeOpen(final String requestId, final OlrOpenRequest olrOpenRequest) throws ActionException {
        // The prepare-backup request goes out first, and the encryption info is stored before
        // either open path runs, so requests sent during the open already use the stored cipher
        // info.
        sendPrepareBackupRequest(olrOpenRequest);
        // Each open replaces the inherited helper value with a fresh random UUID.
        helper = UUID.randomUUID().toString();
        backupEncryptionInfo = olrOpenRequest.getBackupEncryptionInfo();
        // With no strategy attached, the plain Exchange open request is used.
        if (Objects.isNull(olr)) {
            return getOpenExchangeRequestResult(requestId, olrOpenRequest);
        }
        return olr.open(this, source, requestId, olrOpenRequest);
    }

    @Override
    public OlrListResult list(final ListRequest request) throws GenericException {
        if (Objects.isNull(olr)) {
            return super.list(request);
        }
        return olr.list(this, source, request);
    }

    @Override
    public <T extends SessionRecoveryRequest> void recover(final T request) throws GenericException {
        if (Objects.isNull(olr)) {
            super.recover(request);
            return;
        }
        olr.recover(this, request);
    }

    @Override
    public void download(final OlrDownloadRequest request) throws GenericException {
        if (Objects.isNull(olr)) {
            super.download(request);
            return;
        }
        olr.download(this, destination, request);
    }

    /**
     * Builds a full Exchange recovery request, then overrides its id and entry type so the caller
     * can pick them. The send asks for cancellation support by passing true. Both checked
     * ActionException and runtime failures are rethrown as GenericException.
     */
    public <T extends SessionRecoveryRequest> void sendRecoveryRequest(final T request,
                                                                       final String id,
                                                                       final int entryType,
                                                                       final ExtendedIoHandler handler)
            throws GenericException {
        try {
            PrimaryProtocol.Request.Builder builder = prepareExchangeRecoveryRequest(request);
            builder.setId(id);
            // getJava returns the nested message rather than a builder, so a copy is rebuilt with
            // the new entry type and set back on the outer builder.
            builder.setJava(builder.getJava().toBuilder().setEntryType(entryType));
            // The request carries the same id as the protocol message so the two can be matched.
            request.setRequestUuid(id);
            setInfoServiceLogServiceMetadataService();
            sendRequest(source, builder.getId(), builder, request, handler, true);
        } catch (ActionException | RuntimeException ex) {
            throw new GenericException(ex);
        } finally {
            // Runs on success and failure alike, so the service registered above never outlives
            // this call.
            PluginInfoService.removeService();
        }
    }

    @Override
    public OlrSearchResult search(final OlrSearchRequest request) throws GenericException {
        if (Objects.isNull(olr)) {
            return super.search(request);
        }
        return olr.search(this, source, request);
    }

    @Override
    protected <T extends SessionRecoveryRequest> void addExchangeRecoveryCredentials(
            final T request,
            final PrimaryProtocol.Request.Builder requestBuilder) {
        // The request must be an Office365OlrRecoveryRequest; any other type fails the cast.
        addOffice365AccountInfoToRequestBuilder(requestBuilder, (Office365OlrRecoveryRequest)request);
    }

    @Override
    protected <T extends SessionRecoveryRequest> void addAdditionalRecoveryOptions(
            final T request,
            final JavaProtocol.RecoveryOptions.Builder recoveryOptionsBuilder) {
        // Mailbox sources get the extra JVM-argument parameters, team sources get their Teams
        // parameters only when present, and any other source adds no extra parameters.
        if (isSourceMailbox()) {
            //additional JTR JVM arguments are passed as recovery parameters
            final String additionalParams = jvmArgumentsProvider.getAdditionalJtrRequestParameters();
            recoveryOptionsBuilder.setAdditionalParams(additionalParams);
        } else if (isSourceTeam()){
            Office365TeamsRecoveryParameters office365TeamsRecoveryParameters = ((Office365OlrRecoveryRequest) request)
                    .getOffice365TeamsRecoveryParameters();
            if (Objects.nonNull(office365TeamsRecoveryParameters)) {
                recoveryOptionsBuilder
                        .setAdditionalParams(office365TeamsRecoveryParameters.getParameters());
            }
        }
    }

    private void addOffice365AccountInfoToRequestBuilder(final PrimaryProtocol.Request.Builder requestBuilder,
                                                         final Office365OlrRecoveryRequest request) {
        // Certificate authentication sends the certificate bytes and its password and no client
        // secret; the other branch sends the client secret instead. Both send the tenant and
        // client ids.
        if (request.isUseClientCertificate()) {
            requestBuilder.setTarget(
                    PrimaryProtocol.Request.Endpoint.newBuilder().setOffice365(
                            PrimaryProtocol.Request.Office365Endpoint.newBuilder()
                                    .setTenantId(request.getTenantId())
                                    .setClientId(request.getClientId())
                                    //empty strings are passed when username/password are not set
                                    .setUsername(StringUtils.getValueOrEmpty(request.getUsername()))
                                    .setPassword(StringUtils.getValueOrEmpty(request.getPassword()))
                                    .setClientCertificate(ByteString.copyFrom(request.getClientCertificate()))
                                    .setClientCertificatePassword(request.getClientCertificatePassword())
                    )
            );
        } else {
            requestBuilder.setTarget(
                    PrimaryProtocol.Request.Endpoint.newBuilder().setOffice365(
                            PrimaryProtocol.Request.Office365Endpoint.newBuilder()
                                    .setTenantId(request.getTenantId())
                                    .setClientId(request.getClientId())
                                    .setClientSecret(request.getClientSecret())
                                    //empty strings are passed when username/password are not set
                                    .setUsername(StringUtils.getValueOrEmpty(request.getUsername()))
                                    .setPassword(StringUtils.getValueOrEmpty(request.getPassword()))
                    )
            );
        }
    }

    @Override
    public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request)
            throws GenericException {
        if (Objects.isNull(olr)) {
            return super.collectExtendedInfo(request);
        }
        return olr.detail(this, source, request);
    }

    /**
     * Passing null restores the inherited Exchange behaviour for every delegated operation.
     */
    public void setOlr(Office365Olr<?> olr){
        this.olr = olr;
    }
}
