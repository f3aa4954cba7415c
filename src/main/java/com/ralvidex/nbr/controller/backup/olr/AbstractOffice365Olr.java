/*
 * Runs the shared request flow for Office 365 item-level restore of one entry type. Open, list,
 * search, detail and download each build a protocol request tagged with that entry type and, when
 * the session has one, its session UUID, then send it through the session. Open, list, search and
 * detail read their results from a handler supplied by the subclass through getHandler, getResult,
 * getTotal and getDetailResult; download streams through a DownloadSessionHandler instead. List,
 * search, detail and download set up the session's info services before sending, remove the plugin
 * info service in a finally block, and wrap ActionException as GenericException.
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
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractOffice365Olr<T extends ExtendedIoHandler> implements Office365Olr<T> {

    /**
     * Paths are split on this separator and element 1 is read as the mailbox, so "/mbx/folder"
     * splits into ["", "mbx", "folder"].
     */
    protected static final String PATH_SEPARATOR = "/";
    /**
     * Sent as the Java entry type id on every request and named in the interface's
     * unsupported-operation messages.
     */
    private final JavaProtocolExtender.EntryType entryType;

    public AbstractOffice365Olr(JavaProtocolExtender.EntryType entryType) {
        this.entryType = entryType;
    }

    @Override
    public JavaProtocolExtender.EntryType getEntryType() {
        return entryType;
    }

    @Override
    public OlrOpenResult open(Office365OlrSessionImpl session, Transporter source,
                              String requestId, OlrOpenRequest openRequest) throws ActionException {
        PrimaryProtocol.Request.Builder builder = session.prepareOpenExchangeRequest(requestId);
        // toBuilder merges the entry type into whatever Java part the session already built, so
        // its other fields are kept.
        builder.setJava(builder.getJava().toBuilder().setEntryType(getEntryType().getId()));
        addSessionInfoBuilder(builder, session.getSessionUuid());
        T handler = getHandler(requestId);
        session.sendRequest(source, requestId, builder, openRequest, handler, false);
        // Items are read from the handler right after sendRequest returns, using the ALL filter
        // and offset 0.
        List<ApplicationItem> items = getResult(ListRequest.FILTER.ALL, handler, OlrAction.OPEN, 0);
        return new OlrOpenResult(items.toArray(new ApplicationItem[0]));
    }

    /**
     * The Java part is replaced through toBuilder so an entry type set earlier survives. Callers
     * therefore set the entry type first: setting a fresh Java part afterwards would drop the
     * session info.
     */
    protected void addSessionInfoBuilder(PrimaryProtocol.Request.Builder request, String sessionUuid) {
        if (sessionUuid != null) {
            JavaProtocol.SessionInfo.Builder sessionInfoBuilder = JavaProtocol.SessionInfo.newBuilder().setSessionUuid(sessionUuid);
            request.setJava(request.getJava().toBuilder().setSessionInfo(sessionInfoBuilder));
        }
    }

    @Override
    public OlrListResult list(Office365OlrSessionImpl session, Transporter source, ListRequest request) throws GenericException {
        // An empty paths array returns an empty result without sending anything; otherwise
        // paths[1] is read as the mailbox.
        String[] paths = session.getAndValidateListPaths(request);
        if (paths.length == 0) {
            return new OlrListResult(new ApplicationItem[0]);
        }
        OlrProtocol.ExchangeList.Builder exchangeList = OlrProtocol.ExchangeList.newBuilder()
                .setStart(Objects.isNull(request.getStart()) ? 0 : request.getStart())
                .setLimit(request.getCount())
                .setFolder(request.getPath())
                .setMailbox(paths[1]);

        PrimaryProtocol.Request.Builder builder = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.LIST_EXCHANGE.getCode())
                .setJava(PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(getEntryType().getId()))
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder().setExchangeList(exchangeList));
        addSessionInfoBuilder(builder, session.getSessionUuid());
        T handler = getHandler(builder.getId());
        try {
            // The info services exist only around the send and are removed in finally even when
            // sending fails, so getResult and getTotal run after removal.
            session.setInfoServiceLogServiceMetadataService();
            session.sendRequest(source, builder.getId(), builder, request, handler, false);
        } catch (ActionException ex) {
            throw new GenericException(ex);
        } finally {
            PluginInfoService.removeService();
        }
        List<ApplicationItem> items = getResult(request.getFilter(), handler, OlrAction.LIST, Objects.isNull(request.getStart()) ? 0 : request.getStart());
        int total = getTotal(handler);
        // The total is the larger of the handler total and the item count, so 25 items with the
        // default getTotal of 0 report a total of 25.
        return new OlrListResult(items.toArray(new ApplicationItem[0]), Integer.valueOf(Math.max(items.size(), total)));
    }

    @Override
    public OlrSearchResult search(Office365OlrSessionImpl session, Transporter source, OlrSearchRequest request) throws GenericException {
        try {
            session.setInfoServiceLogServiceMetadataService();
            String[] paths = session.getAndValidateSearchPaths(request);
            if (paths.length == 0) {
                return new OlrSearchResult(false, new ApplicationItem[0]);
            }
            BasicCriterion criterion = getCriterion(session, request);
            String rootId = paths[1];
            String lastId = "";
            if (paths.length > 2) {
                // Only segments containing ':' are kept as the folder, e.g. ["", "mbx", "f:1",
                // "plain", "f:2"] gives "f:1/f:2"; with two elements the folder stays empty.
                lastId = Stream.of(paths).filter(p -> p.contains(":")).collect(Collectors.joining("/"));
            }
            PrimaryProtocol.Request.Builder builder = session.prepareSearchExchangeRequest(UUID.randomUUID().toString(),
                    UUID.randomUUID().toString(),
                    OlrProtocol.ExchangeSearch.newBuilder()
                            .setMailbox(rootId)
                            .setFolder(lastId)
                            .setLimit(request.getLimit())
                            .addMessages(OlrProtocol.ExchangeSearch.StringFilter.newBuilder()
                                            .setKey("name")
                                            .setPattern((String) criterion.getValue())
                                            .setExact(criterion.getMode() == SearchCriterion.MODE.EXACT)
                                            .setIgnoreCase(!criterion.isCaseSensitive())
                            )
            ).setJava(PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(getEntryType().getId()));
            addSessionInfoBuilder(builder, session.getSessionUuid());
            T handler = getHandler(builder.getId());
            session.sendRequest(source, builder.getId(), builder, request, handler, false);
            List<ApplicationItem> items = getResult(ListRequest.FILTER.ALL, handler, OlrAction.SEARCH, 0);
            // hasMore is true when the item count reaches the limit, e.g. limit 50 and exactly 50
            // items gives true.
            return new OlrSearchResult(items.size() >= request.getLimit(), items.toArray(new ApplicationItem[0]));
        } catch (ActionException ex) {
            throw new GenericException(ex);
        } finally {
            PluginInfoService.removeService();
        }

    }

    protected BasicCriterion getCriterion(Office365OlrSessionImpl session, OlrSearchRequest request) throws ActionException {
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }

    @Override
    public OlrCollectExtendedInfoResult detail(Office365OlrSessionImpl session, Transporter source,
                                               OlrCollectExtendedInfoRequest request) throws GenericException {
        try {
            session.setInfoServiceLogServiceMetadataService();
            String[] paths = request.getPath().split(AbstractOffice365Olr.PATH_SEPARATOR);
            String lastId = paths[paths.length - 1];
            String requestId = UUID.randomUUID().toString();
            String helper = UUID.randomUUID().toString();
            // The last path segment is passed twice as the object id, and segment 1 as the
            // mailbox, or an empty string for a one-segment path; "/mbx/obj" gives mailbox "mbx"
            // and id "obj".
            PrimaryProtocol.Request.Builder builder = session.prepareDetailedObjectsExchangeRequest(requestId, paths.length > 1 ? paths[1] : "", lastId, lastId, helper)
                    .setJava(PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(getEntryType().getId()));
            addSessionInfoBuilder(builder, session.getSessionUuid());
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
    public void download(Office365OlrSessionImpl session, Transporter destination, OlrDownloadRequest request) throws GenericException {
        try {
            session.setInfoServiceLogServiceMetadataService();
            // Only the first requested path is exported, and fewer than three segments is
            // rejected: "/mbx/obj" passes, "mbx/obj" does not. That GenericException is not caught
            // below, but finally still removes the service.
            String[] paths = request.getPaths()[0].split(PATH_SEPARATOR);
            if (paths.length < 3) {
                throw new GenericException("Invalid path");
            }
            String rootId = paths[1];
            String lastId = paths[paths.length - 1];
            PrimaryProtocol.Request.Builder builder = PrimaryProtocol.Request.newBuilder()
                    .setId(request.getRequestId())
                    .setCommand(PrimaryProtocolExtender.Command.EXPORT_OBJECT_EXCHANGE.getCode())
                    .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                            .addExchangeExport(OlrProtocol.ExchangeExport.newBuilder()
                                    .setMailbox(rootId)
                                    .addObjects(lastId)))
                    .setJava(PrimaryProtocol.Request.JavaRequest.newBuilder().setEntryType(getEntryType().getId()));
            addSessionInfoBuilder(builder, session.getSessionUuid());
            // The download request's own id becomes the protocol request id, and the handler is
            // given the request's stream and listener.
            DownloadSessionHandler handler = new DownloadSessionHandler(builder.getId(), request.getStream(), request.getListener());
            session.sendRequest(destination, builder.getId(), builder, request, handler, false);
        } catch (ActionException ex) {
            throw new GenericException(ex);
        } finally {
            PluginInfoService.removeService();
        }

    }

    @Override
    public <S extends SessionRecoveryRequest> void recover(Office365OlrSessionImpl session, S request) throws GenericException {
        // One fresh id names both the recovery request and the handler. The handler receives the
        // request's progress listener; unless getHandler(String, ItemProgressListener) is
        // overridden, the interface default throws.
        String id = UUID.randomUUID().toString();
        session.sendRecoveryRequest(request, id, getEntryType().getId(), getHandler(id, request.getProgressListener()));
    }

}
