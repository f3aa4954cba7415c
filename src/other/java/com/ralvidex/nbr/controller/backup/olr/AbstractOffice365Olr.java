/*
 * Shared implementation of the OLR operations open, list, search, detail, download and recover for
 * one entry type. Each operation builds a PrimaryProtocol request that carries the entry type id
 * and sends it through the session. The handler comes from getHandler, except in download, which
 * uses a DownloadSessionHandler. After the send, the handler's collected data is turned into
 * results with getResult, getTotal or getDetailResult. list, search, detail and download install a
 * per-call service with setInfoServiceLogServiceMetadataService, remove it in finally even when a
 * call fails, and wrap ActionException in GenericException. search depends on getCriterion, whose
 * base version throws, so a subclass that supports search must override it.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.call.search.SearchCriterion;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractOffice365Olr<T extends ExtendedIoHandler> implements  Office365Olr<T> {
    protected static final String PATH_SEPARATOR = "/";

    private final JavaProtocolExtender.EntryType entryType;

    public AbstractOffice365Olr(JavaProtocolExtender.EntryType entryType) {
        this.entryType = entryType;
    }

    @Override
    public JavaProtocolExtender.EntryType getEntryType() {
        return entryType;
    }

    @Override
    public OlrOpenResult open(Office365OlrSessionImpl session, Transporter source, String id, final OlrOpenRequest request) throws ActionException  {

        // The session supplies the base open request. The entry type is merged into its existing
        // Java part through toBuilder, so other fields already set there are kept.
        final PrimaryProtocol.Request.Builder builder = session.prepareOpenExchangeRequest(id);

        builder.setJava(
                builder.getJava().toBuilder()
                        .setEntryType(getEntryType().getId())
        );

        T handler = getHandler(id);
        session.sendRequest(source, id, builder, request, handler, false);

        // open returns every item with the ALL filter; the caller's filter is not applied.
        List<ApplicationItem> items = getResult(ListRequest.FILTER.ALL, handler, OlrAction.OPEN);
        return new OlrOpenResult(items.toArray(new ApplicationItem[0]));
    }

    @Override
    public OlrListResult list(Office365OlrSessionImpl session, Transporter source, ListRequest request) throws GenericException {
        // When validation yields no paths, the method returns an empty result without sending
        // anything.
        final String[] paths = session.getAndValidateListPaths(request);
        if (paths.length == 0) return new OlrListResult(new ApplicationItem[0]);

        // A null start becomes 0. The folder is the full request path, and the mailbox is the
        // second element of the validated paths.
        final OlrProtocol.ExchangeList.Builder exchangeList = OlrProtocol.ExchangeList.newBuilder()
                .setStart(null == request.getStart() ? 0 : request.getStart())
                .setLimit(request.getCount())
                .setFolder(request.getPath())
                .setMailbox(paths[1]);


        final PrimaryProtocol.Request.Builder builder = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.LIST_EXCHANGE.getCode())
                .setJava(
                        PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(getEntryType().getId())
                )
                .setOlr(
                        PrimaryProtocol.Request.OlrRequest.newBuilder().setExchangeList(exchangeList)
                );

        T handler = getHandler(builder.getId());

        try {
            // Installed right before sending and removed in finally, so the service does not
            // outlive this call even when sendRequest throws.
            session.setInfoServiceLogServiceMetadataService();
            session.sendRequest(source, builder.getId(), builder, request, handler, false);
        } catch (ActionException ex) {
            throw new GenericException(ex);
        } finally {
            PluginInfoService.removeService();
        }

        List<ApplicationItem> items = getResult(request.getFilter(), handler, OlrAction.LIST);

        int total = getTotal(handler);

        // The reported total is never smaller than the number of items returned: with 20 items and
        // a total of 0 it is 20, and with a total of 350 it is 350.
        return new OlrListResult(items.toArray(new ApplicationItem[0]), Integer.valueOf(Math.max(items.size(), total)));
    }

    @Override
    public OlrSearchResult search(Office365OlrSessionImpl session, Transporter source, final OlrSearchRequest request) throws GenericException {
        try {
            session.setInfoServiceLogServiceMetadataService();
            final String[] paths = session.getAndValidateSearchPaths(request);

            if (paths.length == 0) {
                return new OlrSearchResult(false, new ApplicationItem[0]);
            }

            final BasicCriterion criterion = getCriterion(session, request);

            // The mailbox is the second path element. The folder joins only the elements that
            // contain ':' with "/"; for example ["", "mbx", "A:1", "B:2"] gives "A:1/B:2". With
            // only two elements the folder stays empty.
            final String rootId = paths[1];
            String lastId = "";
            if (paths.length > 2) {
                lastId = Stream.of(paths).filter(p -> p.contains(":")).collect(Collectors.joining("/"));
            }

            // The criterion value is cast to String, so a criterion whose value is not a String
            // fails with ClassCastException here.
            PrimaryProtocol.Request.Builder builder = session.prepareSearchExchangeRequest(
                            UUID.randomUUID().toString(),
                            UUID.randomUUID().toString(),
                            OlrProtocol.ExchangeSearch.newBuilder()
                                    .setMailbox(rootId)
                                    .setFolder(lastId)
                                    .setLimit(request.getLimit())
                                    .addMessages(
                                            OlrProtocol.ExchangeSearch.StringFilter
                                                    .newBuilder()
                                                    .setKey("name")
                                                    .setPattern((String) criterion.getValue())
                                                    .setExact(criterion.getMode() == SearchCriterion.MODE.EXACT)
                                                    .setIgnoreCase(!criterion.isCaseSensitive())
                                    )
                    )
                    .setJava(
                            PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(getEntryType().getId())
                    );

            T handler = getHandler(builder.getId());
            session.sendRequest(source, builder.getId(), builder, request, handler, false);

            final List<ApplicationItem> items = getResult(ListRequest.FILTER.ALL, handler, OlrAction.SEARCH);

            // The "more" flag is set when the item count reaches the limit; with a limit of 100,
            // getting 100 items reports true.
            return new OlrSearchResult(items.size() >= request.getLimit(), items.toArray(new ApplicationItem[0]));
        } catch (ActionException ex) {
            throw new GenericException(ex);
        } finally {
            PluginInfoService.removeService();
        }
    }

    /**
     * Base version always throws, so search fails unless a subclass overrides this method.
     */
    protected BasicCriterion getCriterion(Office365OlrSessionImpl session, final OlrSearchRequest request) throws ActionException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public OlrCollectExtendedInfoResult detail(Office365OlrSessionImpl session, Transporter source, final OlrCollectExtendedInfoRequest request) throws GenericException {
        try {
            session.setInfoServiceLogServiceMetadataService();

            // Example: "/mbx/F:1/M:2" splits into ["", "mbx", "F:1", "M:2"], giving mailbox "mbx"
            // and last id "M:2". A path with no "/" gives an empty mailbox and the whole path as
            // last id.
            final String[] paths = request.getPath().split("/");

            final String lastId = paths[paths.length - 1];
            final String requestId = UUID.randomUUID().toString();
            final String helper = UUID.randomUUID().toString();

            // The last id is passed for two arguments, and a fresh helper UUID is generated for
            // each call.
            PrimaryProtocol.Request.Builder builder = session.prepareDetailedObjectsExchangeRequest(
                    requestId, paths.length > 1 ? paths[1] : "", lastId, lastId, helper);

            builder.setJava(
                    PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(getEntryType().getId())
            );

            T handler = getHandler(builder.getId());
            session.sendRequest(source, builder.getId(), builder, request, handler, false);

            return new OlrCollectExtendedInfoResult(getDetailResult(handler));
        } catch (ActionException ex) {
            throw new GenericException(ex);
        } finally {
            PluginInfoService.removeService();
        }
    }

    @Override
    public void download(Office365OlrSessionImpl session, Transporter destination, final OlrDownloadRequest request) throws GenericException {
        try {
            session.setInfoServiceLogServiceMetadataService();
            // Only the first requested path is exported, and it needs at least three segments.
            // "/mbx/M:2" is accepted, while "/mbx" is rejected. The GenericException thrown here
            // passes through unwrapped, and finally still removes the service.
            final String[] paths = request.getPaths()[0].split("/");
            if (paths.length < 3) throw new GenericException("Invalid path");
            
            final String rootId = paths[1];
            final String lastId = paths[paths.length - 1];

            final PrimaryProtocol.Request.Builder builder = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setCommand(PrimaryProtocolExtender.Command.EXPORT_OBJECT_EXCHANGE.getCode())
                    .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                            .addExchangeExport(
                                    OlrProtocol.ExchangeExport.newBuilder()
                                            .setMailbox(rootId)
                                            .addObjects(lastId)
                            ))
                    .setJava(
                            PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(getEntryType().getId())
                    );

            // This handler takes the request's stream and listener instead of one from getHandler.
            DownloadSessionHandler handler = new DownloadSessionHandler(builder.getId(), request.getStream(), request.getListener());
            session.sendRequest(destination, builder.getId(), builder, request, handler, false);
        } catch (ActionException ex) {
            throw new GenericException(ex);
        } finally {
            PluginInfoService.removeService();
        }
    }

    @Override
    public <S extends SessionRecoveryRequest> void recover(Office365OlrSessionImpl session, final S request) throws GenericException {
        final String id = UUID.randomUUID().toString();

        // The handler receives the request's progress listener; no per-call service is installed
        // around recovery.
        session.sendRecoveryRequest(request, id, getEntryType().getId(), getHandler(id, request.getProgressListener()));
    }
}
