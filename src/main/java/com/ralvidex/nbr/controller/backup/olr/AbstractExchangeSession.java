/*
 * Serves item-level restore from a backup: it opens a remote helper over the backup's mailbox
 * data, then lists, searches, downloads, inspects and recovers items by building protocol requests
 * and sending them through the inherited sendRequest. A successful open must come first, because
 * it stores the helper handle and the mailbox folder tree that every later call checks and walks.
 * Callers name items with slash-separated paths of the form "/mailboxId/folderId/.../objectId",
 * and the code resolves them against the cached tree. Each public operation registers its request
 * in the pending map for its duration, so close can flag running requests to stop, wait until they
 * have all unregistered, and only then send the close command. Subclasses build the open request
 * and may add recovery options and credentials.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.PathRequest;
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
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.features.olr.call.search.SearchCriterion;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.CalendarExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.ContactExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.ContactProperty;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;
import com.company.product.api.plugin.features.olr.exchange.model.EmailExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.exchange.model.InfoType;
import com.company.product.api.plugin.features.olr.exchange.model.RecipientInfo;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.flr.AbstractBackupSession;
import com.ralvidex.nbr.controller.backup.olr.remote.OlrExchangeSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class AbstractExchangeSession extends AbstractBackupSession implements OlrSession {
    private static final String MSG_SESSION_ALREADY_OPEN = "Session already open";
    private static final String MSG_ABORTED = "Aborted";
    protected static final String MSG_INVALID_PATH = "Invalid path";
    private static final String MSG_IGNORING_EXCEPTION = "Ignoring exception";
    private static final String MSG_INVALID_MAILBOX_ID_IN_PATH = "Invalid mailbox id in path";
    private static final String MSG_FAILURE = "Failure";
    private static final String MSG_SESSION_IS_NOT_OPEN = "Session is not open";
    /**
     * When the third path segment contains this marker, list skips the walk through the cached
     * folder tree and goes straight to a remote listing. The cached tree holds no folder with this
     * id, so the walk would otherwise fail with an invalid path.
     */
    public static final String FAKE_ONE_NOTES_FOLDER_ID = "one_notes_folder_id";
    /**
     * Valid paths start with the separator, so splitting "/mb1/f2" gives ["", "mb1", "f2"]: index
     * 0 is empty, index 1 is the mailbox id, and later indexes are folder or object ids.
     */
    protected static final String PATH_SEPARATOR = "/";


    /**
     * The starting value of operationTimeout. setOperationTimeout can only raise it above this
     * value.
     */
    private static final int DEFAULT_OPERATION_TIMEOUT = 15 * 60;
    /**
     * Mailbox name given to a recovery export entry whose item path splits into fewer than two
     * parts, because the protocol entry always carries a mailbox.
     */
    private static final String MAILBOX_STUB = "mailboxStub";

    /**
     * These two labels are compared exactly, including case, against top-level mailbox subfolders
     * only, and only while skipContactsAndCalendars is set.
     */
    private static final String CONTACTS = "Contacts";
    private static final String CALENDAR = "Calendar";

    private int operationTimeout = DEFAULT_OPERATION_TIMEOUT;

    protected String path;

    /**
     * A non-null helper is what marks the session as open. It comes from the open response, goes
     * into every later request to address the remote session, and executeClose clears it.
     */
    protected String helper;
    /**
     * Maps each mailbox id to its root folder, with nested subfolders. It is filled during open,
     * is read by every path lookup, and is set back to null by executeClose.
     */
    private HashMap<String, OlrProtocol.ExchangeFolder> mailboxes;
    /**
     * Read and written only while holding the pending lock. Close sets it and nothing in this
     * class resets it, so any operation that tries to register afterwards gets
     * StoppedActionException.
     */
    private boolean shouldStop;
    /**
     * Maps request id to request for every operation in progress. It is also the lock that guards
     * shouldStop, so registering a request and stopping cannot interleave.
     */
    protected final HashMap<String, Request> pending = new HashMap<>();
    /**
     * These three maps turn search attribute enum names into the filter keys used in the search
     * message. addToSearch drops any attribute that has no entry here, without raising an error.
     */
    private static final HashMap<String, String> MESSAGE_CRITERION_MAP = new HashMap<>();
    private static final HashMap<String, String> CONTACT_CRITERION_MAP = new HashMap<>();
    private static final HashMap<String, String> CALENDAR_CRITERION_MAP = new HashMap<>();

    static {
        MESSAGE_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_SUBJECT.name(), "subject");
        MESSAGE_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_TO.name(), "to");
        MESSAGE_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_FROM.name(), "from");
        MESSAGE_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_CC.name(), "cc");
        MESSAGE_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_BCC.name(), "bcc");
        MESSAGE_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_BODY.name(), "body");

        CONTACT_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.CONTACT_NAME.name(), "name");
        CONTACT_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.CONTACT_EMAIL.name(), "email");

        CALENDAR_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.CALENDAR_SUBJECT.name(), "subject");
        CALENDAR_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.CALENDAR_EMAIL_ATTENDEE.name(), "email");
        CALENDAR_CRITERION_MAP.put(ExchangeConstants.SEARCH_ATTRIBUTE.CALENDAR_BODY.name(), "body");
    }

    /**
     * When set, getMailboxSubfolders leaves out top-level folders labelled CONTACTS or CALENDAR.
     * Nothing in this class sets it, so it stays false unless other code changes it.
     */
    protected boolean skipContactsAndCalendars = false;
    private  AbstractPluginBackupObject.SOURCE_TYPE sourceType;

    /**
     * The source type chosen here drives getEntryTypeId, getMailboxType and the isSource checks.
     * localDbPath is kept in the path field.
     */
    public AbstractExchangeSession(Transporter destination, PluginBackupRepository repository, String backupUuid, String savepointUuid,
                                   String localDbPath, AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
        super(destination.getInfo(), repository, backupUuid, savepointUuid);
        this.path = localDbPath;
        this.sourceType = sourceType;
    }

    @Override
    protected int getEntryTypeId() {
        // OUTLOOK and OUTLOOK_OTHER both map to the other-mailbox entry type. Any source type not
        // listed falls through to the superclass value.
        switch (sourceType){
            case OUTLOOK_USER:
                return JavaProtocolExtender.EntryType.USER_MAILBOX.getId();
            case OUTLOOK_OTHER:
            case OUTLOOK:
                return JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId();
            case ONE_DRIVE:
                return JavaProtocolExtender.EntryType.USER_ONE_DRIVE.getId();
            case O365_GROUP:
                return JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId();
            case SHARE_POINT:
                return JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId();
            case SHARE_POINT_PERSONAL:
                return JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL.getId();
            case SHARE_POINT_GROUP:
                return JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId();
            case O365_TEAMS:
                return JavaProtocolExtender.EntryType.TEAMS.getId();
            default:
                return super.getEntryTypeId();
        }
    }

    /**
     * Subclasses build the command that opens the backup data under the given request id.
     * sendOpenExchangeRequest then adds encryption and session details before sending it.
     */
    protected abstract PrimaryProtocol.Request.Builder prepareOpenExchangeRequest(String requestId) throws ActionException;

    /**
     * This overload asks for no cancel and passes no progress listener. Callers read the parsed
     * response from the returned handler once sendRequest returns.
     */
    protected OlrExchangeSessionHandler sendOlrExchangeRequest(String requestId,
                                                               PrimaryProtocol.Request.Builder requestBuilder,
                                                               Request request) throws ActionException {
        return sendOlrExchangeRequest(requestId, requestBuilder, request, false, null);
    }

    protected OlrExchangeSessionHandler sendOlrExchangeRequest(String requestId,
                                                               PrimaryProtocol.Request.Builder requestBuilder,
                                                               Request request,
                                                               boolean sendCancel,
                                                               ItemProgressListener progressListener) throws ActionException {
        // The handler is keyed by the builder's own id, while requestId goes separately to
        // sendRequest. The handler collects the helper, mailboxes, items and totals that the
        // callers read afterwards.
        OlrExchangeSessionHandler olrExchangeSessionHandler = new OlrExchangeSessionHandler(requestBuilder.getId(), progressListener);
        sendRequest(requestId, requestBuilder, request, olrExchangeSessionHandler, sendCancel);
        return olrExchangeSessionHandler;
    }

    private OlrExchangeSessionHandler sendOlrExchangeRequest(String requestId,
                                                             PrimaryProtocol.Request.Builder requestBuilder) throws ActionException {
        return sendOlrExchangeRequest(requestId, requestBuilder, null);
    }

    /**
     * Used only for the close command, which is sent under a fresh random id. Its handler and
     * response are thrown away.
     */
    private void sendOlrExchangeRequest(PrimaryProtocol.Request.Builder requestBuilder) throws ActionException {
        sendOlrExchangeRequest(UUID.randomUUID().toString(), requestBuilder);
    }

    /**
     * The timeout can only grow. With the default of 900, a call with 600 is ignored and a call
     * with 1800 is kept, so a smaller later value never cuts a larger one.
     */
    public void setOperationTimeout(int operationTimeout) {
        if (operationTimeout > this.operationTimeout) {
            this.operationTimeout = operationTimeout;
        }
    }

    @Override
    public OlrOpenResult open(OlrOpenRequest request) throws GenericException {
        // A second open on an open session throws at once. It does not replace the helper or the
        // mailbox cache.
        validateNotOpenedSession();
        OlrOpenResult olrOpenResult;
        String requestId = UUID.randomUUID().toString();
        try {
            // The info service is set up before the request is registered, so the debug and error
            // calls below have a log target. If close has already begun, registration throws
            // StoppedActionException here.
            setInfoServiceLogServiceAndActiveRequest(requestId, request);
            olrOpenResult = executeOpen(requestId, request);
        } catch (StoppedActionException ex) {
            // This releases any helper that a partly completed open may have set, so a stopped
            // open leaves the session closed and it can be opened again.
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            olrOpenResult = new OlrOpenResult(OlrOpenResult.ERROR.STOPPED);
        } catch (ActionException ex) {
            executeClose();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            OlrOpenResult.ERROR error;
            // Only the two database failure reasons get their own result codes. Every other
            // failure, including the missing-helper INTERNAL_ERROR, becomes OTHER.
            if (ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_OLR_DB_UNSUPPORTED)) {
                error = OlrOpenResult.ERROR.INCORRECT_VERSION;
            } else if (ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_OLR_DB_OPEN)) {
                error = OlrOpenResult.ERROR.INCORRECT_FORMAT;
            } else {
                error = OlrOpenResult.ERROR.OTHER;
            }
            olrOpenResult = new OlrOpenResult(error);
        } finally {
            // This runs on every path, so the request always leaves pending and close is never
            // left waiting for an open that has already ended.
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
        return olrOpenResult;
    }

    private void validateNotOpenedSession() throws GenericException {
        if (Objects.nonNull(helper)) {
            throw new GenericException(MSG_SESSION_ALREADY_OPEN);
        }
    }

    /**
     * The order matters: the info service is configured first, and registration may then throw
     * StoppedActionException once close has set shouldStop.
     */
    private void setInfoServiceLogServiceAndActiveRequest(String requestId, Request request) throws StoppedActionException {
        setInfoServiceLogServiceMetadataService();
        ActiveRequest(requestId, request);
    }

    /**
     * Binds the inherited log, metadata and settings services into PluginInfoService. Each public
     * operation pairs this with PluginInfoService.removeService in its finally block.
     */
    protected void setInfoServiceLogServiceMetadataService() {
        PluginInfoService.getService()
                .setLogService(logService, logName)
                .setMetadataService(metadataService)
                .setSettingsService(settingsService);
    }


    /**
     * The stop check and the put happen under one lock. Either close sees this request and flags
     * it, or this call sees shouldStop and refuses, so no request can slip in unnoticed after
     * close has started.
     */
    private void ActiveRequest(String requestId, Request request) throws StoppedActionException {
        synchronized (pending) {
            if (shouldStop) {
                throw new StoppedActionException();
            }
            pending.put(requestId, request);
        }
    }

    /**
     * A hook that subclasses can override. By default it sends the open command and returns the
     * mailbox list.
     */
    protected OlrOpenResult executeOpen(String requestId, OlrOpenRequest olrOpenRequest) throws ActionException {
        return getOpenExchangeRequestResult(requestId, olrOpenRequest);
    }

    protected OlrOpenResult getOpenExchangeRequestResult(String requestId, OlrOpenRequest olrOpenRequest) throws ActionException {
        OlrExchangeSessionHandler olrExchangeSessionHandler = sendOpenExchangeRequest(requestId, olrOpenRequest);
        // This also caches the mailbox tree, which every later list, search, download and info
        // call relies on.
        List<ApplicationItem> items = getMailboxes(olrExchangeSessionHandler);
        return new OlrOpenResult(items.toArray(new ApplicationItem[0]));
    }

    private OlrExchangeSessionHandler sendOpenExchangeRequest(String requestId, OlrOpenRequest olrOpenRequest) throws ActionException {
        // The request is built in a fixed order: command, then encryption details, then session
        // info, then send. The helper is read from the handler only after the send.
        final PrimaryProtocol.Request.Builder requestBuilder = prepareOpenExchangeRequest(requestId);
        final OlrExchangeSessionHandler olrExchangeSessionHandler;
        prepareBackupEncryptionRequest(olrOpenRequest, requestBuilder);
        addSessionInfoBuilder(requestBuilder, getSessionUuid());
        olrExchangeSessionHandler = sendOlrExchangeRequest(requestId, requestBuilder, olrOpenRequest);
        helper = olrExchangeSessionHandler.getHelper();
        // A response without a helper is treated as a failure. Because helper is still null,
        // executeClose in open then skips sending a close command.
        if (Objects.isNull(helper)) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        return olrExchangeSessionHandler;
    }

    /**
     * The list order follows the key order of the HashMap, so callers should not expect mailboxes
     * in any particular order.
     */
    private List<ApplicationItem> getMailboxes(OlrExchangeSessionHandler olrExchangeSessionHandler) {
        mailboxes = olrExchangeSessionHandler.getMailboxes();
        List<ApplicationItem> items = new ArrayList<>(mailboxes.size());
        for (String mailbox : mailboxes.keySet()) {
            // At open, mailboxes are typed by source type. getMailboxList later returns the same
            // roots typed as plain FOLDER with their flags.
            items.add(new Folder(mailbox, mailboxes.get(mailbox).getLabel(), getMailboxType()));
        }
        return items;
    }

    /**
     * Only the two user/other sources get a specific mailbox type. Every other source, including
     * groups and teams, gets the generic MAILBOX type.
     */
    private Folder.TYPE getMailboxType() {
        switch (sourceType) {
            case OUTLOOK_USER:
                return Folder.TYPE.USER_MAILBOX;
            case OUTLOOK_OTHER:
                return Folder.TYPE.OTHER_MAILBOX;
            default:
                return Folder.TYPE.MAILBOX;
        }
    }

    protected boolean isSourceTeam() {
        return AbstractPluginBackupObject.SOURCE_TYPE.O365_TEAMS.equals(sourceType);
    }

    /**
     * Group sources count as mailboxes here, next to the user and other mailbox types.
     */
    protected boolean isSourceMailbox() {
        return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_USER.equals(sourceType)
                || AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_OTHER.equals(sourceType)
                || AbstractPluginBackupObject.SOURCE_TYPE.O365_GROUP.equals(sourceType);
    }

    /**
     * A failed close command is only logged. The helper and mailbox cache are cleared either way,
     * so validateOpenedSession rejects later calls and open can be called again.
     */
    private void executeClose() {
        if (Objects.nonNull(helper)) {
            try {
                sendOlrExchangeRequest(prepareCloseRequest());
            } catch (ActionException e) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, MSG_IGNORING_EXCEPTION, e);
            }
            helper = null;
            mailboxes = null;
        }
    }

    /**
     * The close command carries the current helper, so it must be built before executeClose sets
     * helper to null.
     */
    private PrimaryProtocol.Request.Builder prepareCloseRequest() {
        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.CLOSE_EXCHANGE.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                        .setHelper(helper));
        addSessionInfoBuilder(requestBuilder, getSessionUuid());
        return requestBuilder;

    }


    /**
     * Must run in a finally block: close keeps polling until pending is empty, so a request left
     * behind would keep close waiting forever.
     */
    private void CompletedRequest(String requestUuid) {
        synchronized (pending) {
            pending.remove(requestUuid);
        }
    }

    /**
     * The result depends on path depth. The empty path lists the mailboxes, "/mb" lists the
     * mailbox's top folders, and deeper paths list a folder's subfolders and/or items fetched from
     * the remote side.
     */
    @Override
    public OlrListResult list(ListRequest request) throws GenericException {
        validateOpenedSession();

        final String[] paths = getAndValidateListPaths(request);
        final ListRequest.FILTER filter = request.getFilter();
        // CONTAINERS_ONLY and ALL return folders. NON_CONTAINERS_ONLY skips folders and, at the
        // two shallow levels, gives an empty result.
        final boolean filterIsContainersOnlyOrAll = filter == ListRequest.FILTER.CONTAINERS_ONLY || filter == ListRequest.FILTER.ALL;

        OlrListResult olrListResult = null;
        // Only the empty path reaches this branch: "".split gives one empty element, while "/"
        // splits into no elements and is rejected as an invalid path.
        if (paths.length <= 1) {
            if (filterIsContainersOnlyOrAll) {
                List<ApplicationItem> items = getMailboxList();
                olrListResult = new OlrListResult(items.toArray(new ApplicationItem[0]), items.size());
            } else {
                olrListResult = new OlrListResult(null, 0);
            }
        } else {
            // An unknown mailbox id causes an exception instead of an empty list, so callers can
            // tell a bad path from an empty folder.
            final OlrProtocol.ExchangeFolder mailbox = getMailbox(paths);
            if (Objects.isNull(mailbox)) {
                throw new GenericException(MSG_INVALID_MAILBOX_ID_IN_PATH);
            }
            // At mailbox depth, folders come from the cached tree without any remote call.
            // skipContactsAndCalendars applies only at this level.
            if (paths.length == 2) {
                if (filterIsContainersOnlyOrAll) {
                    List<ApplicationItem> items = getMailboxSubfolders(mailbox);
                    olrListResult = new OlrListResult(items.toArray(new ApplicationItem[0]), items.size());
                } else {
                    olrListResult = new OlrListResult(null, 0);
                }
            } else {
                // Any subfolders go into items first. executeList then appends remote items after
                // them, so folders come before items in the page.
                List<ApplicationItem> items = new ArrayList<>();
                // The marker is checked at index 2 only, so a folder marked this way is reached
                // only as a direct child of the mailbox.
                if (!paths[2].contains(FAKE_ONE_NOTES_FOLDER_ID)) {
                    OlrProtocol.ExchangeFolder folder = getTailFolder(paths, mailbox);
                    if (filterIsContainersOnlyOrAll) {
                        // Subfolders are added only for the first page (start null or 0), so later
                        // pages of the same folder do not repeat them.
                        final boolean isFirstRequestForViewCurrentFolder = request.getStart() == null || request.getStart() == 0;
                        if (isFirstRequestForViewCurrentFolder) {
                            addFolderSubfolders(folder, items);
                        }
                        // CONTAINERS_ONLY ends here without any remote call. ALL falls through so
                        // the remote items are appended to the folders.
                        if (filter == ListRequest.FILTER.CONTAINERS_ONLY) {
                            olrListResult = new OlrListResult(items.toArray(new ApplicationItem[0]), items.size());
                        }
                    }
                }
                // A remote listing runs for ALL, for NON_CONTAINERS_ONLY, and for marked folders,
                // because in those cases no result has been built yet.
                if (Objects.isNull(olrListResult)) {
                    String requestId = UUID.randomUUID().toString();
                    try {
                        setInfoServiceLogServiceAndActiveRequest(requestId, request);
                        // The mailbox id and the last path segment are sent as the folder. Middle
                        // segments only served to check the path against the cached tree.
                        olrListResult = executeList(requestId, request, paths[1], paths[paths.length - 1], items);
                    } catch (StoppedActionException ex) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
                        olrListResult = new OlrListResult(null, 0);
                    } catch (ActionException ex) {
                        PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                        throw new GenericException(MSG_FAILURE);
                    } finally {
                        CompletedRequest(requestId);
                        PluginInfoService.removeService();
                    }
                }
            }
        }
        return olrListResult;
    }

    private void validateOpenedSession() throws GenericException {
        if (Objects.isNull(helper)) {
            throw new GenericException(MSG_SESSION_IS_NOT_OPEN);
        }
    }

    /**
     * Subclasses can reuse the same path rules for any request that carries a path.
     */
    protected String[] getAndValidateListPaths(PathRequest request) throws GenericException {
        return getAndValidateListPaths(request.getPath());
    }

    private String[] getAndValidateListPaths(String path) throws GenericException {
        final String[] paths = (Objects.nonNull(path)) ? path.split(PATH_SEPARATOR) : null;
        // The path must split into at least one element with an empty first element. So "" and
        // "/mb/f" pass, while "mb/f", "/" and null fail.
        if (Objects.isNull(paths) || paths.length == 0 || !paths[0].isEmpty()) {
            throw new GenericException(MSG_INVALID_PATH);
        }
        return paths;
    }

    /**
     * Mailboxes are listed here as FOLDER items with their flags, unlike the mailbox-typed items
     * that open returns.
     */
    private List<ApplicationItem> getMailboxList() {
        List<ApplicationItem> items = new ArrayList<>(mailboxes.size());
        for (OlrProtocol.ExchangeFolder root : mailboxes.values()) {
            items.add(new Folder(root.getId(), root.getLabel(), Folder.TYPE.FOLDER, root.getFlags()));
        }
        return items;
    }

    /**
     * Assumes the caller has already checked that paths has at least two elements. An unknown id
     * gives null.
     */
    protected OlrProtocol.ExchangeFolder getMailbox(String[] paths) {
        return mailboxes.get(paths[1]);
    }

    /**
     * Each folder is created with its id, label, FOLDER type and flags. The skipped labels are
     * matched exactly against the folder label.
     */
    private List<ApplicationItem> getMailboxSubfolders(OlrProtocol.ExchangeFolder mailbox) {
        List<ApplicationItem> items = new ArrayList<>(mailbox.getSubfoldersCount());
        for (OlrProtocol.ExchangeFolder folder : mailbox.getSubfoldersList()) {
            if (skipContactsAndCalendars && (CONTACTS.equals(folder.getLabel()) || CALENDAR.equals(folder.getLabel()))) {
                continue;
            }
            items.add(new Folder(folder.getId(), folder.getLabel(), Folder.TYPE.FOLDER, folder.getFlags()));
        }
        return items;
    }

    /**
     * Unlike the mailbox level, deeper subfolders also carry their well-known name, and no label
     * is skipped.
     */
    private void addFolderSubfolders(OlrProtocol.ExchangeFolder folder, List<ApplicationItem> items) {
        for (OlrProtocol.ExchangeFolder subfolder : folder.getSubfoldersList()) {
            items.add(new Folder(subfolder.getId(), subfolder.getLabel(), Folder.TYPE.FOLDER, subfolder.getFlags(), subfolder.getWellKnownName()));
        }
    }

    /**
     * Walks one id per level from the mailbox's subfolders down. For ["", "mb", "a", "b"] it finds
     * child "a" under the mailbox root, then child "b" under "a". The first id that is missing
     * raises an invalid path error.
     */
    private OlrProtocol.ExchangeFolder getTailFolder(String[] paths, OlrProtocol.ExchangeFolder mailbox) throws GenericException {
        OlrProtocol.ExchangeFolder folder = null;
        List<OlrProtocol.ExchangeFolder> folders = mailbox.getSubfoldersList();
        for (int i = 2; i < paths.length; i++) {
            folder = null;
            for (OlrProtocol.ExchangeFolder child : folders) {
                if (child.getId().equals(paths[i])) {
                    folder = child;
                    break;
                }
            }
            if (null == folder) {
                throw new GenericException(MSG_INVALID_PATH);
            }
            folders = folder.getSubfoldersList();
        }
        return folder;
    }

    /**
     * The result count reports the handler's total and not items.size(), so with prepended
     * subfolders the array can be longer than the reported total.
     */
    private OlrListResult executeList(String requestId, ListRequest listRequest,
                                      String mailbox, String folder, List<ApplicationItem> items) throws ActionException {
        OlrExchangeSessionHandler olrExchangeSessionHandler = sendListExchangeRequest(requestId, listRequest, mailbox, folder);
        // A limit of 0 turns off the shared cap in the add helpers, so every returned message,
        // contact and event is appended.
        addEmails(olrExchangeSessionHandler.getMessages(), 0, items);
        addContacts(olrExchangeSessionHandler.getContacts(), 0, items);
        addCalendars(olrExchangeSessionHandler.getEvents(), 0, items);
        // Items typed ONE_NOTE come from the status section of the response, are wrapped by
        // parseItems and pass through the request's filter. Messages, contacts and events above
        // are not filtered.
        items.addAll(parseItems(olrExchangeSessionHandler.getStatus().getJava().getOffice365().getGroupInfo().getOneNoteList(),
                            BaseItem.TYPE.ONE_NOTE).stream()
                            .map(n -> (BaseItem) n)
                            .filter(getFilter(listRequest.getFilter()))
                            .collect(Collectors.toList()));
        return new OlrListResult(items.toArray(new ApplicationItem[0]), (int) olrExchangeSessionHandler.getTotal());
    }

    /**
     * The filter tests only bit 14 (value 16384) of the item flags. CONTAINERS_ONLY keeps items
     * with that bit clear, NON_CONTAINERS_ONLY keeps items with it set, and ALL keeps every item.
     */
    private Predicate<BaseItem> getFilter(ListRequest.FILTER filter) {
        switch (filter) {
            case CONTAINERS_ONLY:
                return n -> (n.getFlags() & (1 << 14)) == 0;
            case NON_CONTAINERS_ONLY:
                return n -> (n.getFlags() & (1 << 14)) != 0;
            case ALL:
            default:
                return n -> true;
        }
    }

    private OlrExchangeSessionHandler sendListExchangeRequest(String requestId, ListRequest listRequest,
                                                              String mailbox, String folder) throws ActionException {
        final PrimaryProtocol.Request.Builder requestBuilder = prepareListExchangeRequest(requestId, listRequest, mailbox, folder);
        addSessionInfoBuilder(requestBuilder, getSessionUuid());
        return sendOlrExchangeRequest(requestId, requestBuilder, listRequest);
    }

    /**
     * Start and count are copied only when present. When they are absent, the message fields stay
     * at their defaults and the remote side picks the paging.
     */
    private PrimaryProtocol.Request.Builder prepareListExchangeRequest(String requestId, ListRequest listRequest,
                                                                       String mailbox, String folder) {
        OlrProtocol.ExchangeList.Builder exchangeList = OlrProtocol.ExchangeList.newBuilder()
                .setMailbox(mailbox)
                .setFolder(folder);
        Integer start = listRequest.getStart();
        if (Objects.nonNull(start)) {
            exchangeList.setStart(start);
        }
        Integer count = listRequest.getCount();
        if (Objects.nonNull(count)) {
            exchangeList.setLimit(count);
        }
        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.LIST_EXCHANGE.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                        .setHelper(helper)
                        .setExchangeList(exchangeList));
    }

    /**
     * A limit of 0 or less means no cap. The cap is checked against the total size of items,
     * including earlier folders and emails, so the types share one budget. With limit 10, eight
     * existing items and five contacts, two contacts are added and true is returned.
     */
    public static boolean addContacts(List<OlrProtocol.ExchangeContact> contacts, int limit, List<ApplicationItem> items) {
        boolean hasMore = false;
        if (Objects.nonNull(contacts)) {
            for (OlrProtocol.ExchangeContact contact : contacts) {
                if (limit > 0) {
                    if (items.size() >= limit) {
                        hasMore = true;
                        break;
                    }
                }
                addContact(contact, items);
            }
        }
        return hasMore;
    }

    private static void addContact(OlrProtocol.ExchangeContact contact, List<ApplicationItem> items) {
        // The last constructor argument is always passed as an empty string.
        items.add(new Contact(contact.getId(), contact.getCellPhone(), contact.getBusinessPhone(), contact.getEmail(), contact.getName(), ""));
    }

    /**
     * Uses the same shared budget as addContacts: true means at least one event was left out
     * because items had already reached the limit.
     */
    public static boolean addCalendars(List<OlrProtocol.ExchangeScheduleItem> calendars, int limit, List<ApplicationItem> items) {
        boolean hasMore = false;
        if (Objects.nonNull(calendars)) {
            for (OlrProtocol.ExchangeScheduleItem calendar : calendars) {
                if (limit > 0) {
                    if (items.size() >= limit) {
                        hasMore = true;
                        break;
                    }
                }
                addCalendar(calendar, items);
            }
        }
        return hasMore;
    }

    private static void addCalendar(OlrProtocol.ExchangeScheduleItem calendar, List<ApplicationItem> items) {
        // The attachment, flagged and reminder booleans and the importance all come from the
        // item's flag bits. Attendees and categories are joined into single strings with ", ".
        items.add(new
                Calendar(calendar.getId(), calendar.getOrganizer(), calendar.getSubject(),
                calendar.getScheduled(), 0 != (calendar.getFlags() & OlrExchangeSessionHandler.MSGFLAG_HASATTACH),
                getMessageImportance(calendar.getFlags()), 0 != (calendar.getFlags() & OlrExchangeSessionHandler.MSGFLAG_FLAGGED),
                0 != (calendar.getFlags() & OlrExchangeSessionHandler.MSGFLAG_REMINDER), calendar.getSize(), "",
                calendar.getStarDate(), calendar.getEndDate(), calendar.getLocation(), String.join(", ", calendar.getAttendeesList()),
                String.join(", ", calendar.getCategoryList()), calendar.getFlags()));
    }

    /**
     * Copies id, name and flags into BaseItem objects of the given type, keeping the order of the
     * input.
     */
    public static List<ApplicationItem> parseItems(List<JavaProtocol.BaseItem> baseItems, BaseItem.TYPE type) {
        List<ApplicationItem> items = new ArrayList<>();
        for (JavaProtocol.BaseItem item : baseItems) {
            items.add(new BaseItem(item.getId(), item.getName(), type, item.getFlags()));
        }
        return items;
    }

    /**
     * This is the first of the add helpers that search calls, so emails get first claim on the
     * shared limit, then contacts, then calendar events.
     */
    public static boolean addEmails(List<OlrProtocol.ExchangeMessage> messages, final int limit, List<ApplicationItem> items) {
        boolean hasMore = false;
        if (Objects.nonNull(messages)) {
            for (OlrProtocol.ExchangeMessage message : messages) {
                if (limit > 0) {
                    if (items.size() >= limit) {
                        hasMore = true;
                        break;
                    }
                }
                addEmail(message, items);
            }
        }
        return hasMore;
    }

    private static void addEmail(OlrProtocol.ExchangeMessage message, List<ApplicationItem> items) {
        // The recipient string is split on a semicolon and any whitespace before it, so "a ;b"
        // gives ["a", "b"] while "a; b" keeps the leading space in " b".
        items.add(new Email(message.getId(), 0 != (message.getFlags() & OlrExchangeSessionHandler.MSGFLAG_READ), 0 != (message.getFlags() & OlrExchangeSessionHandler.MSGFLAG_HASATTACH),
                0 != (message.getFlags() & OlrExchangeSessionHandler.MSGFLAG_SUBMIT), getMessageImportance(message.getFlags()), message.getReceived(),
                message.getTo().split("\\s*;"), message.getFrom(), message.getSubject(), message.getSize(), 0 != (message.getFlags() & OlrExchangeSessionHandler.MSGFLAG_FLAGGED)));
    }


    /**
     * Only the importance bits are kept. Exact matches to the low or high value map to LOW or
     * HIGH, and every other combination, including none, maps to NORMAL.
     */
    private static ExchangeConstants.IMPORTANCE getMessageImportance(final int flags) {
        final int importanceFlags = flags & OlrExchangeSessionHandler.MSGFLAG_IMPORTANCE_MASK;
        return (OlrExchangeSessionHandler.MSGFLAG_IMPORTANCE_LOW == importanceFlags) ? ExchangeConstants.IMPORTANCE.LOW : (OlrExchangeSessionHandler.MSGFLAG_IMPORTANCE_HIGH == importanceFlags) ?
                ExchangeConstants.IMPORTANCE.HIGH : ExchangeConstants.IMPORTANCE.NORMAL;
    }

    /**
     * A stopped search returns an empty, not-more result, while any other failure becomes a
     * GenericException after logging.
     */
    @Override
    public OlrSearchResult search(OlrSearchRequest request) throws GenericException {
        validateOpenedSession();
        OlrSearchResult olrSearchResult;
        String requestId = UUID.randomUUID().toString();
        try {
            setInfoServiceLogServiceAndActiveRequest(requestId, request);
            olrSearchResult = executeSearch(requestId, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            olrSearchResult = new OlrSearchResult(false, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_FAILURE);
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
        return olrSearchResult;
    }

    /**
     * Folder matches are collected locally first, then item criteria are sent remotely and their
     * results appended, and everything stays under the single limit taken from the request.
     */
    private OlrSearchResult executeSearch(String requestId, OlrSearchRequest olrSearchRequest) throws ActionException {
        String[] paths = getAndValidateSearchPaths(olrSearchRequest);

        BasicCriterion folderByName = getSearchBasicCriterion(olrSearchRequest, Folder.class);

        // The limit also sizes the list, so a negative limit makes the ArrayList constructor throw
        // IllegalArgumentException.
        List<ApplicationItem> items = new ArrayList<>(olrSearchRequest.getLimit());
        OlrProtocol.ExchangeSearch.Builder olr = getSearchBuilderOlr(olrSearchRequest, paths, folderByName, items);

        // When the folder matches alone exceed the limit, the result is cut to the limit and
        // returned as "has more" without sending any remote search.
        if (trimFolderOverflow(items, olrSearchRequest.getLimit())) {
            return new OlrSearchResult(true, items.toArray(new ApplicationItem[0]));
        }
        // A null builder means the search was at root level, or there were no item criteria, so
        // only folder matches are returned.
        if (Objects.isNull(olr)) {
            return new OlrSearchResult(false, items.toArray(new ApplicationItem[0]));
        }

        OlrExchangeSessionHandler olrExchangeSessionHandler = sendSearchExchangeRequest(requestId, olrSearchRequest, items, olr);

        // All three calls pass the same limit against the same list, so a full page of emails
        // leaves no room for contacts or events.
        boolean hasMoreEmails = addEmails(olrExchangeSessionHandler.getMessages(), olrSearchRequest.getLimit(), items);
        boolean hasMoreContacts = addContacts(olrExchangeSessionHandler.getContacts(), olrSearchRequest.getLimit(), items);
        boolean hasMoreCalendars = addCalendars(olrExchangeSessionHandler.getEvents(), olrSearchRequest.getLimit(), items);
        boolean hasMore = hasMoreEmails || hasMoreContacts || hasMoreCalendars;
        return new OlrSearchResult(hasMore, items.toArray(new ApplicationItem[0]));
    }

    /* package */
    static boolean trimFolderOverflow(List<ApplicationItem> items, int limit) {
        /* First call appends all detected folders without checking input list size. Trim returned list here. */
        if (items.size() <= limit) {
            // With limit 3 and five items, items 3 and 4 are cleared and true is returned. With
            // three or fewer items the list is left as it is.
            return false;
        }
        items.subList(limit, items.size()).clear();
        return true;
    }

    /**
     * Criteria are looked up by the fully qualified class name. The first FOLDER_NAME criterion
     * found is returned, a non-basic one is rejected, and null means no folder-name search was
     * asked for.
     */
    protected BasicCriterion getSearchBasicCriterion(OlrSearchRequest olrSearchRequest, Class<?> clazz) throws ActionException {
        BasicCriterion basicCriterion = null;
        SearchCriteria folderFilter = olrSearchRequest.getCriteriaMap().get(clazz.getName());
        if (null != folderFilter) {
            for (SearchCriterion criterion : folderFilter.getCriteria()) {
                if (criterion.getAttribute().equals(ExchangeConstants.SEARCH_ATTRIBUTE.FOLDER_NAME.name())) {
                    if (!(criterion instanceof BasicCriterion)) {
                        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                    }
                    basicCriterion = (BasicCriterion) criterion;
                    break;
                }
            }
        }
        return basicCriterion;
    }

    private OlrProtocol.ExchangeSearch.Builder getSearchBuilderOlr(OlrSearchRequest olrSearchRequest,
                                                                   String[] paths, BasicCriterion folderByName,
                                                                   List<ApplicationItem> items) throws ActionException {
        OlrProtocol.ExchangeSearch.Builder olr = null;
        // A root-level search can only match mailbox labels, so it needs a folder-name criterion
        // and throws without one.
        if (paths.length <= 1) {
            if (null == folderByName) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            // The criterion value must be a String, or the cast throws ClassCastException. In
            // non-exact modes the match is a case-insensitive substring test.
            String originalFolderValue = (String) folderByName.getValue();
            String lowerCaseFolderValue = originalFolderValue.toLowerCase();
            for (String id : mailboxes.keySet()) {
                String label = mailboxes.get(id).getLabel();
                if (folderByName.getMode() == SearchCriterion.MODE.EXACT) {
                    if (label.equals(originalFolderValue)) {
                        items.add(new Folder(id, label, getMailboxType()));
                    }
                } else {
                    if (label.toLowerCase().contains(lowerCaseFolderValue)) {
                        items.add(new Folder(id, label, getMailboxType()));
                    }
                }
                // Matching stops once items holds one more than the limit. That extra entry is
                // what lets trimFolderOverflow report that there are more results.
                if (items.size() > olrSearchRequest.getLimit()) {
                    break;
                }
            }
        } else {
            olr = searchMailbox(olrSearchRequest, paths, items, folderByName);
        }
        return olr;
    }

    /**
     * Folder matches found locally are reported to the handler and the listener before sending, so
     * progress counts include them.
     */
    private OlrExchangeSessionHandler sendSearchExchangeRequest(String requestId, OlrSearchRequest olrSearchRequest,
                                                                List<ApplicationItem> items,
                                                                OlrProtocol.ExchangeSearch.Builder olr) throws ActionException {
        final PrimaryProtocol.Request.Builder requestBuilder = prepareSearchExchangeRequest(requestId, helper, olr);
        addSessionInfoBuilder(requestBuilder, getSessionUuid());
        OlrExchangeSessionHandler olrExchangeSessionHandler = new OlrExchangeSessionHandler(requestId, olrSearchRequest.getListener());

        if (!items.isEmpty()) {
            olrExchangeSessionHandler.setExternalItemsCount(items.size());
            olrSearchRequest.getListener().update(items.size(), 0);
        }
        sendRequest(requestId, requestBuilder, olrSearchRequest, olrExchangeSessionHandler);
        return olrExchangeSessionHandler;
    }

    /**
     * Protected so subclasses can reuse the same search command layout with another helper or
     * builder.
     */
    protected PrimaryProtocol.Request.Builder prepareSearchExchangeRequest(String requestId, String helper, OlrProtocol.ExchangeSearch.Builder olr) {
        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.SEARCH_EXCHANGE.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                        .setHelper(helper)
                        .setExchangeSearch(olr));
    }

    protected String[] getAndValidateSearchPaths(OlrSearchRequest olrSearchRequest) throws ActionException {
        // "/" splits into no elements and "" into one empty element, and both pass as root-level
        // searches. A path whose first segment is not empty, such as "mb/f", is rejected.
        String[] paths = olrSearchRequest.getPath().split(PATH_SEPARATOR);
        if (paths.length < 1 || paths[0].isEmpty()) {
            if (paths.length != 1 || olrSearchRequest.getPath().length() <= 1) {
                return paths;
            }
        }
        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    /**
     * Every segment after the mailbox id must name an existing child folder. Folder-name matches
     * are then gathered from the tree under the final folder.
     */
    private OlrProtocol.ExchangeSearch.Builder searchMailbox(OlrSearchRequest search, String[] path,
                                                             List<ApplicationItem> folders, BasicCriterion folderByName) throws ActionException {
        OlrProtocol.ExchangeFolder root = mailboxes.get(path[1]);
        if (null == root) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        for (int i = 2; i < path.length; ++i) {
            boolean found = false;
            for (OlrProtocol.ExchangeFolder child : root.getSubfoldersList()) {
                if (child.getId().equals(path[i])) {
                    root = child;
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
        }
        addFolderItems(search, folderByName, root, folders, null);
        // The remote limit subtracts folder matches already found and adds one for detecting more
        // results: limit 20 with 5 folders gives 16.
        OlrProtocol.ExchangeSearch.Builder request = OlrProtocol.ExchangeSearch.newBuilder()
                .setMailbox(path[1])
                .setFolder(root.getId())
                .setLimit(search.getLimit() - folders.size() + 1);
        addToSearch(search, request, Email.class, MESSAGE_CRITERION_MAP);
        addToSearch(search, request, Contact.class, CONTACT_CRITERION_MAP);
        addToSearch(search, request, Calendar.class, CALENDAR_CRITERION_MAP);
        // With no item filters, null is returned, so no remote request is sent and only folder
        // matches come back.
        if (0 == request.getMessagesCount() && 0 == request.getContactsCount() && 0 == request.getEventsCount()) {
            request = null;
        }
        return request;
    }

    private void addFolderItems(OlrSearchRequest search, BasicCriterion folderByName, OlrProtocol.ExchangeFolder root, List<ApplicationItem> folders, String path) {
        // Nothing is collected without a folder-name criterion, or for a folder whose message
        // serializes to zero bytes.
        if (null == folderByName || 0 >= root.getSerializedSize()) {
            return;
        }
        for (OlrProtocol.ExchangeFolder child : root.getSubfoldersList()) {
            String originalFolderValue = (String) folderByName.getValue();
            String lowerCaseFolderValue = originalFolderValue.toLowerCase();
            String id = child.getId();
            // Ids are built as paths relative to the search folder: a top-level child "b" stays
            // "b", and its child "c" becomes "b/c".
            if (Objects.nonNull(path)) {
                id = String.join(PATH_SEPARATOR, path, id);
            }
            if (folderByName.getMode() == SearchCriterion.MODE.EXACT) {
                if (child.getLabel().equals(originalFolderValue)) {
                    folders.add(new Folder(id, child.getLabel(), Folder.TYPE.FOLDER));
                }
            } else {
                if (child.getLabel().toLowerCase().contains(lowerCaseFolderValue)) {
                    folders.add(new Folder(id, child.getLabel(), Folder.TYPE.FOLDER));
                }
            }
            // The check runs in each level's loop, so a deep recursion can push past the limit by
            // a few entries. executeSearch trims the surplus afterwards.
            if (folders.size() > search.getLimit()) {
                break;
            }
            addFolderItems(search, folderByName, child, folders, id);
        }
    }

    private void addToSearch(OlrSearchRequest search, OlrProtocol.ExchangeSearch.Builder request,
                             Class<?> clazz, Map<String, String> map) throws ActionException {
        // A class that has no criteria adds nothing, and its match-all flag is left unset.
        SearchCriteria criteria = search.getCriteriaMap().get(clazz.getName());
        if (Objects.isNull(criteria)) {
            return;
        }
        List<OlrProtocol.ExchangeSearch.StringFilter> filter = new ArrayList<>();
        for (SearchCriterion criterion : criteria.getCriteria()) {
            // Every criterion for a type must be basic, or the whole search fails. Attributes
            // missing from the map are then skipped silently.
            if (!(criterion instanceof BasicCriterion)) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            String key = map.get(criterion.getAttribute());
            if (!Objects.isNull(key)) {
                // Exact mode and case sensitivity come from each criterion, and the pattern value
                // must be a String.
                filter.add(OlrProtocol.ExchangeSearch.StringFilter.newBuilder()
                        .setKey(key)
                        .setPattern((String) ((BasicCriterion) criterion).getValue())
                        .setExact(criterion.getMode() == SearchCriterion.MODE.EXACT)
                        .setIgnoreCase(!criterion.isCaseSensitive())
                        .build());
            }
        }
        // CONJUNCTION means every filter of that type must match. Any other mode lets one match be
        // enough.
        final boolean matchAll = criteria.getMode() == SearchCriteria.MODE.CONJUNCTION;
        if (Objects.equals(Email.class, clazz)) {
            request.addAllMessages(filter);
            request.setMessagesMatchAll(matchAll);
        } else if (Objects.equals(Contact.class, clazz)) {
            request.addAllContacts(filter);
            request.setContactsMatchAll(matchAll);
        } else if (Objects.equals(Calendar.class, clazz)) {
            request.addAllEvents(filter);
            request.setEventsMatchAll(matchAll);
        } else {
            // Only reached for a class other than the three that searchMailbox passes.
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Unknown class " + clazz.getName());
        }
    }

    @Override
    public void download(OlrDownloadRequest olrDownloadRequest) throws GenericException {
        // Registration uses the request's own id, so two downloads that share an id would
        // overwrite each other's pending entry.
        validateOpenedSession();

        try {
            setInfoServiceLogServiceAndActiveRequest(olrDownloadRequest.getRequestId(), olrDownloadRequest);
            // FILE_RAW exports one object as it is. Every other output type builds an archive from
            // one or more paths.
            if (olrDownloadRequest.getOutputType() == DownloadRequest.OUTPUT_TYPE.FILE_RAW) {
                downloadObject(olrDownloadRequest.getRequestId(), olrDownloadRequest);
            } else {
                downloadArchive(olrDownloadRequest.getRequestId(), olrDownloadRequest);
            }
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
            throw new GenericException(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(MSG_FAILURE);
        } finally {
            CompletedRequest(olrDownloadRequest.getRequestId());
            PluginInfoService.removeService();
        }
    }

    private void downloadObject(String requestId, OlrDownloadRequest olrDownloadRequest) throws ActionException {
        String[] paths = getAndValidateDownloadPaths(olrDownloadRequest);
        OlrProtocol.ExchangeFolder downloadRoot = getAndValidateDownloadRoot(olrDownloadRequest, paths);
        sendExportObjectExchangeRequest(requestId, olrDownloadRequest, paths, downloadRoot);
    }

    /**
     * Exactly one path is accepted, with at least a mailbox and an object id: "/mb/obj" is the
     * shortest valid form.
     */
    private String[] getAndValidateDownloadPaths(OlrDownloadRequest olrDownloadRequest) throws ActionException {
        if (olrDownloadRequest.getPaths().length != 1) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        String[] paths = olrDownloadRequest.getPaths()[0].split(PATH_SEPARATOR);
        if (paths.length < 3 || !paths[0].isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        return paths;
    }

    /**
     * Walks the middle segments from the mailbox root. The last segment is the object id and takes
     * no part in the walk.
     */
    private OlrProtocol.ExchangeFolder getAndValidateDownloadRoot(OlrDownloadRequest download, String[] paths) throws ActionException {
        OlrProtocol.ExchangeFolder root = mailboxes.get(paths[1]);
        if (Objects.isNull(root)) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        for (int i = 2; i < paths.length - 1; ++i) {
            for (OlrProtocol.ExchangeFolder child : root.getSubfoldersList()) {
                if (child.getId().equals(paths[i])) {
                    root = child;
                    break;
                }
            }
        }
        return root;
    }

    private void sendExportObjectExchangeRequest(String requestId, OlrDownloadRequest olrDownloadRequest, String[] paths, OlrProtocol.ExchangeFolder downloadRoot) throws ActionException {
        final PrimaryProtocol.Request.Builder requestBuilder = prepareExportObjectExchangeRequest(requestId, olrDownloadRequest, paths, downloadRoot);
        addSessionInfoBuilder(requestBuilder, getSessionUuid());
        // The handler writes the response into the request's stream, while sendRequest gets a
        // separate random id.
        final DownloadSessionHandler downloadSessionHandler = new DownloadSessionHandler(requestId, olrDownloadRequest.getStream(), olrDownloadRequest.getListener());
        sendRequest(UUID.randomUUID().toString(), requestBuilder, olrDownloadRequest, downloadSessionHandler);
    }

    private PrimaryProtocol.Request.Builder prepareExportObjectExchangeRequest(String requestId, OlrDownloadRequest olrDownloadRequest, String[] paths, OlrProtocol.ExchangeFolder downloadRoot) {
        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.EXPORT_OBJECT_EXCHANGE.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                        .setHelper(helper)
                        .addExchangeExport(OlrProtocol.ExchangeExport.newBuilder()
                                .setMailbox(paths[1])
                                .setFolder(downloadRoot.getId())
                                .addObjects(paths[paths.length - 1])
                                .setTextEncoding(getExchangeExportEncoding(olrDownloadRequest.getEncoding()))));
    }

    /**
     * DEFAULT maps to DEFAULT, and every other encoding maps to ALTERNATIVE.
     */
    private OlrProtocol.ExchangeExport.Encoding getExchangeExportEncoding(OlrDownloadRequest.ENCODING downloadEncoding) {
        return (downloadEncoding == OlrDownloadRequest.ENCODING.DEFAULT) ?
                OlrProtocol.ExchangeExport.Encoding.DEFAULT : OlrProtocol.ExchangeExport.Encoding.ALTERNATIVE;
    }

    /**
     * The steps run in this order: collect the export sources, work out how many leading label
     * characters they share, then strip those and send the archive command.
     */
    private void downloadArchive(String requestId, OlrDownloadRequest olrDownloadRequest) throws ActionException {
        List<OlrProtocol.ExchangeExport.Builder> sources = new ArrayList<>();
        boolean skipTrim = validateAndAppendMailboxes(olrDownloadRequest, sources);
        int trim = calculateDownloadArchiveTrim(sources, skipTrim);
        sendArchiveObjectsExchangeRequest(requestId, olrDownloadRequest, sources, trim);
    }

    /**
     * Finds the longest common run of label segments. The trim is one separator per segment plus
     * their lengths. "Box/Inbox/A" and "Box/Inbox/B" share [Box, Inbox], so trim = 2+3+5 = 10 and
     * the labels become "A" and "B".
     */
    private int calculateDownloadArchiveTrim(List<OlrProtocol.ExchangeExport.Builder> sources, boolean skipTrim) {
        int trim = 0;
        if (!skipTrim) {
            List<String> prefix = null;
            for (OlrProtocol.ExchangeExport.Builder source : sources) {
                String[] label = source.getLabel().split(PATH_SEPARATOR);
                if (null == prefix) {
                    prefix = new ArrayList<>(label.length);
                    Collections.addAll(prefix, label);
                } else {
                    int i;
                    for (i = 0; i < label.length && i < prefix.size() && label[i].equals(prefix.get(i)); ++i) {
                    }
                    while (i < prefix.size()) {
                        prefix.remove(prefix.size() - 1);
                    }
                }
                // Once no prefix is shared, later sources cannot bring one back, so the loop ends
                // and the trim stays 0.
                if (prefix.isEmpty()) {
                    break;
                }
            }
            // A lone source shares its whole label. "Box/Inbox" gives a trim of 2+3+5 = 10, which
            // is longer than the label, so the label is cleared later.
            if (Objects.nonNull(prefix) && !prefix.isEmpty()) {
                trim = prefix.size();
                for (String part : prefix) {
                    trim += part.length();
                }
            }
        }
        return trim;
    }

    private boolean validateAndAppendMailboxes(OlrDownloadRequest olrDownloadRequest, List<OlrProtocol.ExchangeExport.Builder> sources) throws ActionException {
        boolean skipTrim = false;
        for (String object : olrDownloadRequest.getPaths()) {
            String[] path = object.split(PATH_SEPARATOR);
            // The empty path is accepted only when it is the sole requested path, while "/" splits
            // into no elements and passes in either case. Paths that do not begin with the
            // separator are rejected.
            if ((path.length < 1 || path[0].isEmpty()) && (path.length != 1 || olrDownloadRequest.getPaths().length <= 1)) {
                // A root path exports every mailbox. skipTrim keeps the mailbox labels, so entries
                // from different mailboxes stay apart in the archive.
                if (path.length <= 1) {
                    path = new String[2];
                    path[0] = "";
                    for (String mailbox : mailboxes.keySet()) {
                        path[1] = mailbox;
                        appendMailbox(path, sources);
                    }
                    skipTrim = true;
                } else {
                    appendMailbox(path, sources);
                }
            } else {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
        }
        // At least one export source is required, so an empty path array is rejected.
        if (sources.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        return skipTrim;
    }

    /**
     * Builds a label from the safe labels along the way. A final segment that matches no folder is
     * taken as an object id in the current folder, while a path made only of folders exports the
     * whole subtree.
     */
    private void appendMailbox(String[] path, List<OlrProtocol.ExchangeExport.Builder> sources) throws ActionException {
        OlrProtocol.ExchangeFolder root = mailboxes.get(path[1]);
        if (null == root) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        StringBuilder label = new StringBuilder(safeLabel(root.getLabel()));
        for (int i = 2; i < path.length; ++i) {
            boolean found = false;
            for (OlrProtocol.ExchangeFolder child : root.getSubfoldersList()) {
                if (!child.getId().equals(path[i])) {
                    continue;
                }
                label.append(PATH_SEPARATOR);
                label.append(safeLabel(child.getLabel()));
                root = child;
                found = true;
                break;
            }
            if (!found) {
                // Only the last segment may miss the folder tree. A missing middle segment makes
                // the path invalid.
                if (i != path.length - 1) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                String prefix = label.toString();
                for (OlrProtocol.ExchangeExport.Builder source : sources) {
                    // Objects with the same mailbox and label share one export entry: "/mb/f/o1"
                    // and "/mb/f/o2" give one entry with objects [o1, o2].
                    if (source.getMailbox().equals(path[1]) && source.getLabel().equals(prefix)) {
                        source.addObjects(path[i]);
                        return;
                    }
                }
                sources.add(OlrProtocol.ExchangeExport.newBuilder()
                        .setMailbox(path[1])
                        .setFolder(root.getId())
                        .addObjects(path[i])
                        .setLabel(prefix)
                );
                return;
            }
        }
        appendFolder(root, path[1], label.toString(), sources);
    }

    /**
     * Adds subfolders before their parent, depth first. Each entry has no objects and carries its
     * full label path, so the archive keeps the folder structure.
     */
    private void appendFolder(OlrProtocol.ExchangeFolder folder, String mailbox, String label, List<OlrProtocol.ExchangeExport.Builder> sources) {
        for (int i = 0; i < folder.getSubfoldersCount(); ++i) {
            appendFolder(folder.getSubfolders(i), mailbox,
                    label + PATH_SEPARATOR + safeLabel(folder.getSubfolders(i).getLabel()), sources);
        }
        sources.add(OlrProtocol.ExchangeExport.newBuilder()
                .setMailbox(mailbox)
                .setFolder(folder.getId())
                .setLabel(label)
        );
    }

    /**
     * Replaces slashes and backslashes with "-", so "A/B" becomes "A-B". A label can then never
     * add extra segments to the split in calculateDownloadArchiveTrim.
     */
    private String safeLabel(String label) {
        return label.replace(PATH_SEPARATOR, "-").replace("\\", "-");
    }

    private void sendArchiveObjectsExchangeRequest(String requestId, OlrDownloadRequest olrDownloadRequest, List<OlrProtocol.ExchangeExport.Builder> sources, int trim) throws ActionException {
        final PrimaryProtocol.Request.Builder requestBuilder = prepareArchiveObjectsExchangeRequest(requestId, olrDownloadRequest, sources, trim);
        final DownloadSessionHandler downloadSessionHandler = new DownloadSessionHandler(requestId, olrDownloadRequest.getStream(), olrDownloadRequest.getListener());
        sendRequest(UUID.randomUUID().toString(), requestBuilder, olrDownloadRequest, downloadSessionHandler);
    }

    /**
     * The archive comment is made from the product metadata name and version, so metadataService
     * must be set before this is called.
     */
    private PrimaryProtocol.Request.Builder prepareArchiveObjectsExchangeRequest(String requestId, OlrDownloadRequest olrDownloadRequest, List<OlrProtocol.ExchangeExport.Builder> sources, int trim) {
        PrimaryProtocol.Request.OlrRequest.Builder olr = PrimaryProtocol.Request.OlrRequest.newBuilder()
                .setHelper(helper)
                .setComment("Created by " + metadataService.getProductMetadata().getCreatedByName()
                        + " v" + metadataService.getProductMetadata().getVersion());
        for (OlrProtocol.ExchangeExport.Builder source : sources) {
            // The stripping happens on the shared builders in place. A label no longer than the
            // trim is cleared instead of being cut to an empty or negative range.
            if (trim > 0) {
                if (source.getLabel().length() <= trim) {
                    source.clearLabel();
                } else {
                    source.setLabel(source.getLabel().substring(trim));
                }
            }
            source.setTextEncoding(getExchangeExportEncoding(olrDownloadRequest.getEncoding()));
            olr.addExchangeExport(source);
        }
        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.ARCHIVE_OBJECTS_EXCHANGE.getCode())
                .setOlr(olr);
    }

    /**
     * The path needs a known mailbox and at least an object: "/mb/obj" uses the mailbox root id as
     * the folder, while "/mb/f/g/obj" uses "g", the segment just before the object.
     */
    public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException {
        validateOpenedSession();
        OlrCollectExtendedInfoResult olrCollectExtendedInfoResult;
        String[] path = request.getPath().split(PATH_SEPARATOR);
        if (path.length >= 3 && path[0].isEmpty() && null != mailboxes.get(path[1])) {
            String requestId = UUID.randomUUID().toString();
            try {
                setInfoServiceLogServiceAndActiveRequest(requestId, request);
                String folder = (path.length == 3) ? mailboxes.get(path[1]).getId() : path[path.length - 2];
                olrCollectExtendedInfoResult = executeCollectInfo(requestId, request, path[1], folder, path[path.length - 1]);
            } catch (StoppedActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, MSG_ABORTED);
                olrCollectExtendedInfoResult = new OlrCollectExtendedInfoResult(null);
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                throw new GenericException(MSG_FAILURE);
            } finally {
                CompletedRequest(requestId);
                PluginInfoService.removeService();
            }
        } else {
            throw new GenericException(MSG_INVALID_PATH);
        }
        return olrCollectExtendedInfoResult;
    }

    /**
     * The first non-null list among messages, contacts and events decides the result type. When
     * all three are null the request fails as NOT_SUPPORTED.
     */
    private OlrCollectExtendedInfoResult executeCollectInfo(String requestId, OlrCollectExtendedInfoRequest olrCollectExtendedInfoRequest, String mailbox, final String folder, final String object) throws ActionException {
        OlrCollectExtendedInfoResult olrCollectExtendedInfoResult = null;
        OlrExchangeSessionHandler olrExchangeSessionHandler = sendDetailedObjectsExchangeRequest(requestId, olrCollectExtendedInfoRequest, mailbox, folder, object);
        List<OlrProtocol.ExchangeMessage> messages = olrExchangeSessionHandler.getMessages();
        List<OlrProtocol.ExchangeContact> contacts = olrExchangeSessionHandler.getContacts();
        List<OlrProtocol.ExchangeScheduleItem> events = olrExchangeSessionHandler.getEvents();

        if (Objects.nonNull(messages)) {
            olrCollectExtendedInfoResult = new OlrCollectExtendedInfoResult(getMessageExtendedInfo(messages));
        } else if (Objects.nonNull(contacts)) {
            olrCollectExtendedInfoResult = getContactExtendedInfo(contacts);
        } else if (Objects.nonNull(events)) {
            olrCollectExtendedInfoResult = getCalendarExtendedInfo(events);
        }

        if (Objects.isNull(olrCollectExtendedInfoResult)) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        }
        return olrCollectExtendedInfoResult;
    }

    private OlrExchangeSessionHandler sendDetailedObjectsExchangeRequest(String requestId, OlrCollectExtendedInfoRequest
            olrCollectExtendedInfoRequest, String mailbox, String folder, String object) throws ActionException {
        final PrimaryProtocol.Request.Builder requestBuilder = prepareDetailedObjectsExchangeRequest(requestId, mailbox, folder, object, helper);
        addSessionInfoBuilder(requestBuilder, getSessionUuid());
        return sendOlrExchangeRequest(requestId, requestBuilder, olrCollectExtendedInfoRequest);
    }

    /**
     * The helper is passed in explicitly, so subclasses can build the same command for another
     * session.
     */
    protected PrimaryProtocol.Request.Builder prepareDetailedObjectsExchangeRequest(String requestId, String mailbox,
                                                                                    String folder, String object, String helper) {
        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.DETAILED_OBJECTS_EXCHANGE.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                        .setHelper(helper)
                        .addExchangeExport(OlrProtocol.ExchangeExport.newBuilder()
                                .setMailbox(mailbox)
                                .setFolder(folder)
                                .addObjects(object)));
    }

    /**
     * Reads only the first message and assumes the list is not empty. The body preference is HTML,
     * then text with its alternative text, then RTF, and with none of them the type stays OTHER
     * and the body null.
     */
    public static EmailExtendedInfo getMessageExtendedInfo(List<OlrProtocol.ExchangeMessage> messages) {
        OlrProtocol.ExchangeMessage exchangeMessage = messages.get(0);
        List<EmailAttachment> attachments = getExchangeMessageAttachments(exchangeMessage.getAttachmentsList());
        List<RecipientInfo> recipients = getExchangeMessageRecipients(exchangeMessage.getRecipientsList());
        List<String> cc = getExchangeMessageCc(exchangeMessage);
        List<String> bcc = getExchangeMessageBcc(exchangeMessage);
        InfoType type = InfoType.OTHER;
        byte[] body = null;
        byte[] bodyAlternative = null;
        if (!exchangeMessage.getHtml().isEmpty()) {
            type = InfoType.HTML;
            // String.getBytes here uses the platform default charset.
            body = exchangeMessage.getHtml().getBytes();
        } else if (!exchangeMessage.getText().isEmpty()) {
            type = InfoType.PLAIN;
            body = exchangeMessage.getText().getBytes();
            bodyAlternative = exchangeMessage.getTextAlternative().getBytes();
        } else if (!exchangeMessage.getRtf().isEmpty()) {
            type = InfoType.RTF;
            body = exchangeMessage.getRtf().toByteArray();
        }
        EmailExtendedInfo info = new EmailExtendedInfo(exchangeMessage.getSubject(), attachments.toArray(new EmailAttachment[0]), type, body, bodyAlternative, cc.toArray(new String[0]), recipients);
        info.setBcc(bcc.toArray(new String[0]));
        return info;
    }

    /**
     * Uses the first event only and, like messages, prefers HTML, then text, then RTF. Start, end,
     * location and attendees go to the constructor, while categories and calendar are set
     * afterwards.
     */
    private OlrCollectExtendedInfoResult getCalendarExtendedInfo(List<OlrProtocol.ExchangeScheduleItem> events) {
        OlrProtocol.ExchangeScheduleItem exchangeEvent = events.get(0);
        List<EmailAttachment> attachments = getExchangeMessageAttachments(exchangeEvent.getAttachmentsList());
        List<RecipientInfo> recipients = getExchangeMessageRecipients(exchangeEvent.getRecipientsList());
        InfoType type = InfoType.OTHER;
        byte[] body = null;
        byte[] bodyAlternative = null;
        if (!exchangeEvent.getHtml().isEmpty()) {
            type = InfoType.HTML;
            body = exchangeEvent.getHtml().getBytes();
        } else if (!exchangeEvent.getText().isEmpty()) {
            type = InfoType.PLAIN;
            body = exchangeEvent.getText().getBytes();
            bodyAlternative = exchangeEvent.getHtml().getBytes();
        } else if (!exchangeEvent.getRtf().isEmpty()) {
            type = InfoType.RTF;
            body = exchangeEvent.getRtf().toByteArray();
        }

        CalendarExtendedInfo extendedInfo = new CalendarExtendedInfo(exchangeEvent.getStarDate(), exchangeEvent.getEndDate(), exchangeEvent.getLocation(),
                                     exchangeEvent.getAttendeesList().toArray(new String[0]),
                                     attachments.toArray(new EmailAttachment[0]),
                                     type, body, bodyAlternative, recipients)
                                 .setCategories(exchangeEvent.getCategoryList())
                                 .setCalendar(exchangeEvent.getCalendar());
        // The reminder is optional and is copied only when the message carries one.
        if (exchangeEvent.hasRemindMe()) {
            extendedInfo.setRemindMe(exchangeEvent.getRemindMe());
        }
        return new OlrCollectExtendedInfoResult(extendedInfo);
    }


    /**
     * The recipient type is passed on as its enum name, not as the enum value.
     */
    private static List<RecipientInfo> getExchangeMessageRecipients(List<OlrProtocol.ExchangeRecipient> recipientsList) {
        return recipientsList.stream().map(r -> new RecipientInfo()
                .setType(r.getType().name())
                .setAddress(r.getAddress())
                .setName(r.getName())).collect(Collectors.toList());
    }

    /**
     * Content, content type and content id are copied only for attachments that have a content id,
     * and those are marked inline. Others carry only id, name and size.
     */
    private static List<EmailAttachment> getExchangeMessageAttachments(List<OlrProtocol.ExchangeAttachment> attachmentList) {
        List<EmailAttachment> attachments = new ArrayList<>();

        for (OlrProtocol.ExchangeAttachment attachment : attachmentList) {
            EmailAttachment emailAttachment = new EmailAttachment(attachment.getId(), attachment.getName(), attachment.getSize());
            if (attachment.hasContentId()) {
                emailAttachment.setContent(attachment.getContent().toByteArray());
                emailAttachment.setContentType(attachment.getContentType());
                emailAttachment.setContentId(attachment.getContentId());
                emailAttachment.setInline(true);
            }
            attachments.add(emailAttachment);
        }
        return attachments;
    }

    private static List<String> getExchangeMessageCc(OlrProtocol.ExchangeMessage exchangeMessage) {
        return splitAddresses(exchangeMessage.getCc());
    }

    private static List<String> getExchangeMessageBcc(OlrProtocol.ExchangeMessage exchangeMessage) {
        return splitAddresses(exchangeMessage.getBcc());
    }

    /**
     * Splits on semicolons or commas and drops blank parts: "a@x; b@y,,c" gives ["a@x", "b@y",
     * "c"]. Null or empty input gives an empty list.
     */
    private static List<String> splitAddresses(String raw) {
        if (raw == null || raw.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (String part : raw.split("[;,]")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Reads only the first contact and assumes the list is not empty. Every field is copied across
     * without change.
     */
    private OlrCollectExtendedInfoResult getContactExtendedInfo(List<OlrProtocol.ExchangeContact> contacts) {
        OlrProtocol.ExchangeContact contact = contacts.get(0);
        List<RecipientInfo> recipients = getExchangeMessageRecipients(contact.getRecipientsList());
        List<ContactProperty> addresses = getAddresses(contact.getAddressesList());
        List<ContactProperty> webSites = getWebSites(contact.getWebSitesList());
        List<ContactProperty> phones = getPhones(contact.getPhonesList());
        return new OlrCollectExtendedInfoResult(new ContactExtendedInfo(contact.getPosition(), contact.getCompany(), contact.getWebsite(),
                contact.getIm(), contact.getHomePhone(), contact.getBusinessAddress(), contact.getNotes(), contact.getPhoto(),
                recipients).setName(contact.getName())
                .setAddresses(addresses)
                .setWebSites(webSites)
                .setPhones(phones)
                .setOther(contact.getOther())
                .setNickname(contact.getNickname())
                .setYomiCompany(contact.getYomiCompany())
                .setYomiName(contact.getYomiName())
                .setSignificantOther(contact.getSignificantOther())
                .setBirthday(contact.getBirthday())
                .setAnniversary(contact.getAnniversary())
                .setFirstName(contact.getFirstName())
                .setLastName(contact.getLastName())
                .setMiddleName(contact.getMiddleName())
                .setSuffix(contact.getSuffix())
                .setTitle(contact.getTitle())
                .setManager(contact.getManager())
                .setAssistant(contact.getAssistant())
                .setDescription(contact.getDesc()));
    }

    /**
     * Each property keeps its type and value as they are. Addresses and phones below are converted
     * the same way.
     */
    private List<ContactProperty> getWebSites(List<OlrProtocol.ExchangeContactProperty> webSitesList) {
        return webSitesList.stream().map(r -> new
                ContactProperty().setType(r.getType()).setValue(r.getValue()))
                .collect(Collectors.toList());
    }

    private List<ContactProperty> getAddresses(List<OlrProtocol.ExchangeContactProperty> addressesList) {
        return addressesList.stream().map(r -> new ContactProperty().setType(r.getType()).setValue(r.getValue()))
                .collect(Collectors.toList());
    }

    private List<ContactProperty> getPhones(List<OlrProtocol.ExchangeContactProperty> phoneList) {
        return phoneList.stream().map(r -> new ContactProperty().setType(r.getType()).setValue(r.getValue()))
                .collect(Collectors.toList());
    }


    /**
     * Recovery neither checks that a session is open nor registers in pending, so close does not
     * flag it or wait for it. Every Throwable is wrapped in GenericException.
     */
    public<T extends SessionRecoveryRequest> void recover(T request) throws GenericException {
        try {
            setInfoServiceLogServiceMetadataService();
            sendExchangeRecoveryRequest(request);
        } catch (Throwable th) {
            throw new GenericException(th);
        } finally {
            PluginInfoService.removeService();
        }
    }


    private<T extends SessionRecoveryRequest> void sendExchangeRecoveryRequest(T request) throws Throwable {
        final PrimaryProtocol.Request.Builder requestBuilder = prepareExchangeRecoveryRequest(request);
        // Recovery is the one caller that asks for a cancel to be sent and passes the request's
        // own progress listener.
        sendOlrExchangeRequest(UUID.randomUUID().toString(), requestBuilder, request, true, request.getProgressListener());
    }

    protected<T extends SessionRecoveryRequest> PrimaryProtocol.Request.Builder prepareExchangeRecoveryRequest(T request) {
        PrimaryProtocol.Request.OlrRequest.Builder olrRequestBuilder = prepareExchangeItemsOlrRequestBuilder(request);
        JavaProtocol.RecoveryOptions.Builder recoveryOptionsBuilder = prepareRecoveryOptionsBuilder(request);
        String requestUuid = UUID.randomUUID().toString();
        // The fresh id is also written back into the request, so the caller can match the sent
        // command to it.
        request.setRequestUuid(requestUuid);
        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(requestUuid)
                .setCommand(PrimaryProtocolExtender.Command.RECOVER.getCode())
                .setOlr(olrRequestBuilder);
        // The Java section is rebuilt with its current entry type and action copied back and the
        // recovery options added. Session info and credentials are applied after that.
        requestBuilder.setJava(requestBuilder.getJava().toBuilder()
                .setEntryType(requestBuilder.getJava().getEntryType())
                .setAction(requestBuilder.getJava().getAction())
                .setRecoveryOptions(recoveryOptionsBuilder).build());

        addSessionInfoBuilder(requestBuilder, getSessionUuid());
        addExchangeRecoveryCredentials(request, requestBuilder);
        return requestBuilder;
    }

    /**
     * Each item yields its own export entry. The mailbox comes from the second path segment, or
     * MAILBOX_STUB for shorter paths, and the full item path is sent as the object.
     */
    private<T extends SessionRecoveryRequest> PrimaryProtocol.Request.OlrRequest.Builder prepareExchangeItemsOlrRequestBuilder(T request) {
        PrimaryProtocol.Request.OlrRequest.Builder olrRequestBuilder = PrimaryProtocol.Request.OlrRequest.newBuilder()
                .setHelper(helper);
        for (String item : request.getItems()) {
            String[] itemParts = item.split(PATH_SEPARATOR);
            olrRequestBuilder.addExchangeExport(OlrProtocol.ExchangeExport.newBuilder()
                    .setMailbox((itemParts.length >= 2) ? itemParts[1] : MAILBOX_STUB)
                    .addObjects(item));
        }
        return olrRequestBuilder;
    }

    /**
     * Recovery type and overwrite behaviour are sent as enum names. The target is optional, and
     * subclasses can add more options through the hook.
     */
    private<T extends SessionRecoveryRequest> JavaProtocol.RecoveryOptions.Builder prepareRecoveryOptionsBuilder(T request) {
        JavaProtocol.RecoveryOptions.Builder recoveryOptionsBuilder = JavaProtocol.RecoveryOptions.newBuilder()
                .setRecoveryType(request.getRecoveryType().name())
                .setOverwriteBehavior(request.getOverwriteBehaviour().name());
        final String targetLocation = request.getTargetLocation();
        if (Objects.nonNull(targetLocation)) {
            recoveryOptionsBuilder.setTarget(targetLocation);
        }
        addAdditionalRecoveryOptions(request, recoveryOptionsBuilder);
        return recoveryOptionsBuilder;
    }

    /**
     * Empty by default. Subclasses can add source-specific recovery options here.
     */
    protected<T extends SessionRecoveryRequest> void addAdditionalRecoveryOptions(T request,
                                                     JavaProtocol.RecoveryOptions.Builder recoveryOptionsBuilder) {}

    /**
     * Empty by default. Subclasses add credentials here after the session info has been set.
     */
    protected <T extends SessionRecoveryRequest> void addExchangeRecoveryCredentials(T request,
                                                                                     PrimaryProtocol.Request.Builder requestBuilder) {
    }


    public void close() {
        boolean dontWait;
        // Setting shouldStop and flagging each pending request happen under the lock, so no new
        // request can register between the two steps.
        synchronized (pending) {
            shouldStop = true;
            dontWait = pending.isEmpty();
            for (Request request : pending.values()) {
                request.setStop(true);
            }
        }
        // Polls every 500 ms until every in-flight operation has unregistered in its finally
        // block. An interrupt does not end the wait.
        while (!dontWait) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
            }
            synchronized (pending) {
                dontWait = pending.isEmpty();
            }
        }
        // The info service is set before executeClose so that a close-command failure can still be
        // logged as a warning.
        setInfoServiceLogServiceMetadataService();
        executeClose();
        PluginInfoService.removeService();
    }
}
