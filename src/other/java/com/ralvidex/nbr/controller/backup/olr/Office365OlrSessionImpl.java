/*
 * Opens and serves an Office 365 item-restore session on top of the Exchange session logic. When
 * setOlr has installed an Office365Olr strategy, open, list, search, collectExtendedInfo, download
 * and recover are passed to it with this session and a transporter. Otherwise the inherited
 * Exchange implementation runs. Every request sent through sendRequest first gets repository
 * endpoint data. Recovery requests carry Office 365 tenant credentials built from an
 * Office365OlrRecoveryRequest.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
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
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.Objects;
import java.util.UUID;

public class Office365OlrSessionImpl extends AbstractExchangeSession implements OlrSession {

    /**
     * Null selects the inherited Exchange path in every delegating method; set it with setOlr
     * before the calls it should affect.
     */
    private Office365Olr<?> olr;

    public Office365OlrSessionImpl(TransporterHostInfo destination, PluginBackupRepository repository,
                                   String backupUuid, String savepointUuid, String localDbPath,
                                   AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
        // The destination host info is wrapped in a new Transporter and handed to the superclass
        // together with the repository and backup identifiers.
        super(new Transporter(destination), repository, backupUuid, savepointUuid, localDbPath, sourceType);
    }

    @Override
    protected ExtendedIoHandler sendRequest(Transporter source, String id, PrimaryProtocol.Request.Builder requestBuilder, Request request, ExtendedIoHandler ioHandler, boolean sendCancel) throws ActionException {
        // The endpoint data is added before delegating, so every request leaving this session
        // carries it, including the recovery requests from sendRecoveryRequest.
        addRepositoryEndpointData(requestBuilder);
        return super.sendRequest(source, id, requestBuilder, request, ioHandler, sendCancel);
    }

    @Override
    protected PrimaryProtocol.Request.Builder prepareOpenExchangeRequest(String requestId) {
        // Only the id and the OPEN_EXCHANGE command code are set here; anything else is left for
        // later steps to fill in.
        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.OPEN_EXCHANGE.getCode());
    }

    @Override
    protected OlrOpenResult executeOpen(String requestId, OlrOpenRequest olrOpenRequest) throws ActionException {
        // The prepare-backup request is sent before either open path, so it runs whether or not a
        // strategy is set.
        sendPrepareBackupRequest(olrOpenRequest);
        if (Objects.isNull(olr)) {
            return getOpenExchangeRequestResult(requestId, olrOpenRequest);
        } else {
            return olr.open(this, source, requestId, olrOpenRequest);
        }
    }

    @Override
    public OlrListResult list(ListRequest request) throws GenericException {
        if (Objects.isNull(olr)) {
            return super.list(request);
        } else {
            return olr.list(this, source, request);
        }
    }

    @Override
    public <T extends SessionRecoveryRequest> void recover(T request) throws GenericException {
        if (Objects.isNull(olr)) {
            super.recover(request);
        } else {
            olr.recover(this, request);
        }
    }

    @Override
    public void download(OlrDownloadRequest request) throws GenericException {
        if (Objects.isNull(olr)) {
            super.download(request);
        } else {
            // Unlike the other delegated calls, download gives the strategy the destination
            // transporter rather than source.
            olr.download(this, destination, request);
        }
    }

    /**
     * Sends a recovery request with the caller's request id and entry type through the shared
     * sendRequest path, with sendCancel set to true. An ActionException is rethrown as
     * GenericException, and PluginInfoService.removeService runs on every exit, success or
     * failure.
     */
    public <T extends SessionRecoveryRequest> void sendRecoveryRequest(T request,
                                                                       String requestId,
                                                                       int entryType,
                                                                       ExtendedIoHandler ioHandler) throws GenericException {
        // helper holds a fresh random UUID only while the recovery request is prepared and is
        // reset to null right after, so the value does not carry over into later calls.
        helper = UUID.randomUUID().toString();
        PrimaryProtocol.Request.Builder requestBuilder = prepareExchangeRecoveryRequest(request);
        requestBuilder.setId(requestId);
        helper = null;

        // Protobuf messages are immutable, so the Java sub-message is copied to a builder, given
        // the entry type and set back. The rest of its fields are kept.
        requestBuilder.setJava(requestBuilder.getJava().toBuilder().setEntryType(entryType));
        try {
            // This setup is paired with removeService in the finally block, so the services do not
            // outlive the call.
            setInfoServiceLogServiceMetadataService();
            sendRequest(source, requestBuilder.getId(), requestBuilder, request, ioHandler, true);
        } catch (ActionException ex) {
            throw new GenericException(ex);
        } finally {
            PluginInfoService.removeService();
        }
    }

    @Override
    public OlrSearchResult search(OlrSearchRequest request) throws GenericException {
        if (Objects.isNull(olr)) {
            return super.search(request);
        } else {
            return olr.search(this, source, request);
        }
    }

    @Override
    protected <T extends SessionRecoveryRequest> void addExchangeRecoveryCredentials(T request, PrimaryProtocol.Request.Builder requestBuilder) {
        // The cast requires every recovery request reaching this session to be an
        // Office365OlrRecoveryRequest; any other type throws ClassCastException.
        addOffice365AccountInfoToRequestBuilder(requestBuilder, (Office365OlrRecoveryRequest) request);
    }

    private void addOffice365AccountInfoToRequestBuilder(PrimaryProtocol.Request.Builder requestBuilder,
                                                         Office365OlrRecoveryRequest request) {
        // Two credential forms are sent. With a client certificate, its bytes (copied by
        // ByteString.copyFrom) and its password are included. Otherwise the client secret is used.
        // Username and password go through getValueOrEmpty in both branches. Tenant id, client id,
        // secret and certificate password are passed as is, and protobuf setters throw
        // NullPointerException on null.
        if (request.isUseClientCertificate()) {
            requestBuilder.setTarget(PrimaryProtocol.Request.Endpoint.newBuilder().setOffice365(PrimaryProtocol.Request.Office365Endpoint.newBuilder()
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setUsername(StringUtils.getValueOrEmpty(request.getUsername()))
                    .setPassword(StringUtils.getValueOrEmpty(request.getPassword()))
                    .setClientCertificate(ByteString.copyFrom(request.getClientCertificate()))
                    .setClientCertificatePassword(request.getClientCertificatePassword())));
        } else {
            requestBuilder.setTarget(PrimaryProtocol.Request.Endpoint.newBuilder().setOffice365(PrimaryProtocol.Request.Office365Endpoint.newBuilder()
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setUsername(StringUtils.getValueOrEmpty(request.getUsername()))
                    .setPassword(StringUtils.getValueOrEmpty(request.getPassword()))));
        }
    }

    @Override
    public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException {
        if (Objects.isNull(olr)) {
            return super.collectExtendedInfo(request);
        } else {
            return olr.detail(this, source, request);
        }
    }

    /**
     * Passing null switches the session back to the inherited Exchange behaviour.
     */
    public void setOlr(Office365Olr<?> olr) {
        this.olr = olr;
    }
}
