/*
 * Runs an online-restore session over an Active Directory database by turning each session call
 * into a protocol request that is sent to a remote transporter and read back through a session
 * handler. open sends the database location and stores the helper handle that comes back, and
 * list, search, collectExtendedInfo and download all refuse to run until that handle is set and
 * send it with their request. Each public call registers its request in the shared pending map
 * before it starts and removes it in a finally block. close uses that map to signal stop to
 * running requests, waits until the map is empty, and then releases the helper on the remote side.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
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
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.msad.MsAdConstants;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem.TYPE;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.api.plugin.features.olr.msad.model.UserRecoveryOption;
import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.flr.execution.FlrStopToken;
import com.ralvidex.nbr.controller.backup.olr.remote.OlrMsAdSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.ADExportParams;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.ADFilter;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.ADListParams;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.ADNamedProperty;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.ADNode;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.ADObjCategory;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.ADSearchParams;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.DBOpen;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol.OlrOptionPair;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Instances are set up through the constructor and the chained setters before open is called,
 * because every public call hands the log name, log service and settings service to
 * PluginInfoService.
 */
public class MsAdOlrSessionImpl implements OlrSession {
    private static final String PATH_SEPARATOR = "/";
    
    /**
     * Passed as the write timeout of each remote connection, while the operation timeout below is
     * used as its idle timeout.
     */
    private static final int CONNECT_TIMEOUT = 60; 
    private static final int DEFAULT_OPERATION_TIMEOUT = 900;
    
    private String logName;
    private LogService logService;
    private ProductMetadataService metadataService;
    private SettingsService settingsService; 
    private int operationTimeout = DEFAULT_OPERATION_TIMEOUT;
    
    private Transporter host;
    private String portal;
    private String target;
    private String device;
    private String path;
    
    /**
     * Handle returned by the remote side on open; non-null means the session is open, and
     * executeClose sets it back to null.
     */
    private String helper;
    private List<ADNode> adDomains;
    
    /**
     * Set once by close and read only while holding the pending monitor, so a request cannot
     * register after close has taken its snapshot of pending requests.
     */
    private boolean shouldStop;
    /**
     * Requests that are in progress, keyed by a random request id; it doubles as the lock for
     * shouldStop, and close waits until it is empty.
     */
    private HashMap<String, Request> pending;

    /**
     * Stores the transporter and the four database location strings that executeOpen copies into
     * the DBOpen message.
     */
    public MsAdOlrSessionImpl(Transporter host, String portal, String target, String device, String path) {
        this.host = host;
        this.portal = portal;
        this.target = target;
        this.device = device;
        this.path = path;        
        pending = new HashMap<>();
    }
    
    /**
     * Setters return this so they can be chained.
     */
    public MsAdOlrSessionImpl setLogService(LogService logService, String logName) {
        this.logService = logService;
        this.logName = logName; 
        return this;
    }
    
    public MsAdOlrSessionImpl setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }
    
    public MsAdOlrSessionImpl setProductMetadataService(ProductMetadataService pmService) {
        this.metadataService = pmService;
        return this;
    }
    
    // The timeout can only be raised above its current value, never lowered.
    public MsAdOlrSessionImpl setOperationTimeout(int operationTimeout) {
        if (operationTimeout > this.operationTimeout) {
            this.operationTimeout = operationTimeout;
        }
        
        return this;
    }
    
    /**
     * Registers a request under the pending lock, or throws StoppedActionException when close has
     * already begun, which each caller turns into an empty or stopped result instead of an error.
     */
    private void ActiveRequest(String id, Request request) throws StoppedActionException {
        synchronized (pending) {
            if (shouldStop) {
                throw new StoppedActionException();
            } else {
                pending.put(id, request);
            }
        }
    }
    
    /**
     * Callers run this in their finally block, so pending drains even when a request fails; close
     * depends on that to stop waiting.
     */
    private void CompletedRequest(String id) {
        synchronized (pending) {
            pending.remove(id);
        }
    }
    
    /**
     * Sends the built request over a new RemoteConnection that makes one connect attempt, and
     * returns the handler, which has collected the reply by the time send returns without
     * throwing.
     */
    private OlrMsAdSessionHandler sendRequest(
            String id, PrimaryProtocol.Request.Builder request, IStopToken stop
    ) throws ActionException {
        // The handler is keyed by the id inside the protocol request, while the connection gets
        // the id passed in separately.
        OlrMsAdSessionHandler handler = new OlrMsAdSessionHandler(request.getId());
        
        new RemoteConnection(id, handler)
            .setConnectRetries(1)
            .setWriteTimeout(CONNECT_TIMEOUT)
            .setIdleTimeout(this.operationTimeout)
            .send(host, request, stop);
        
        return handler;
    }

    /**
     * Maps each remote object category to the item type with the same meaning; AD_UNDEFINED and
     * any category missing from the switch fall back to EX_CONTAINER.
     */
    private MsAdItem.TYPE MsAdItemTypeFromCategory(ADObjCategory cat) {
        MsAdItem.TYPE type = MsAdItem.TYPE.EX_CONTAINER;
        
        switch (cat) {
            case AD_UNDEFINED:
                type = TYPE.EX_CONTAINER;
                break;
            case AD_DOMAIN:
                type = TYPE.DOMAIN;
                break;
            case AD_OU:
                type = TYPE.OU;
                break;
            case AD_GROUP:
                type = TYPE.GROUP;
                break;
            case AD_USER:
                type = TYPE.USER;
                break;
            case AD_COMPUTER:
                type = TYPE.COMPUTER;
                break;
            case AD_CONTACT:
                type = TYPE.CONTACT;
                break;
            case AD_SHARED_FOLDER:
                type = TYPE.SHARED_FOLDER;
                break;
            case AD_PRINTER:
                type = TYPE.PRINTER;
                break;
            case AD_SITE_CONTAINER:
                type = TYPE.SITE_CONTAINER;
                break;
            case AD_SITE:
                type = TYPE.SITE;
                break;
            case AD_SUBNET_CONTAINER:
                type = TYPE.SUBNET_CONTAINER;
                break;
            case AD_SUBNET:
                type = TYPE.SUBNET;
                break;
            case AD_SITE_LINK:
                type = TYPE.SITE_LINK;
                break;
            case AD_EX_CONTAINER:
                type = TYPE.EX_CONTAINER;
                break;
            case AD_EX_OBJECT:
                type = TYPE.EX_OBJECT;
                break;
        }
        
        return type;
    }
    
    /**
     * Sends OPEN_MSAD with the database location, keeps the returned helper and turns the
     * top-level nodes of the reply into MsAdItem results.
     */
    private OlrOpenResult executeOpen(String requestId, OlrOpenRequest open) throws ActionException { 
        DBOpen.Builder olr = DBOpen.newBuilder();
        olr.setPortal(this.portal);
        olr.setTarget(this.target);
        olr.setDevice(this.device);
        olr.setDbpath(this.path);
        
        OlrMsAdSessionHandler handler = sendRequest(
            requestId, 
            PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.OPEN_MSAD.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                    .setDbOpen(olr)), 
            new FlrStopToken(open));
        
        // The helper is stored before it is checked, so a session counts as open only when the
        // reply carried one; a null reply ends in INTERNAL_ERROR.
        this.helper = handler.getHelper();
        if (null == this.helper) {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
        
        // Each node keeps its id, type text, label and description, and its category is mapped
        // through MsAdItemTypeFromCategory.
        List<ADNode> adNodes = handler.getNodes();
        ArrayList<ApplicationItem> items = new ArrayList<>();
        for (ADNode node : adNodes) {
            items.add(new MsAdItem(node.getId(), 
                    MsAdItemTypeFromCategory(node.getType()), 
                    node.getTypeText(), 
                    node.getLabel(), 
                    node.getDescription()));
        }
        
        return new OlrOpenResult(items.toArray(new ApplicationItem[0]));
    }

    /**
     * Opens the session once; a second call while a helper is held throws instead of opening
     * again, and failures come back as an error code in the result rather than as an exception.
     */
    @Override
    public OlrOpenResult open(OlrOpenRequest request) throws GenericException {
        if (null != this.helper) {
            throw new GenericException("Session already open");
        }
        
        // A fresh random id per call keys the pending entry and is also the protocol request id.
        String requestId = UUID.randomUUID().toString();        
        try {
            // The shared service gets this session's log and settings before any work and is
            // removed again in finally, so every log call inside the try uses this session's log.
            PluginInfoService.getService()
                              .setLogService(logService, logName)
                              .setSettingsService(settingsService);           
            // Registering before sending lets a concurrent close flag this request to stop.
            ActiveRequest(requestId, request);
            return executeOpen(requestId, request);
        } catch (StoppedActionException ex) {
            // Releases any helper that was already stored, so a failed or stopped open leaves the
            // session closed and open can be retried.
            executeClose();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");
            return new OlrOpenResult(OlrOpenResult.ERROR.STOPPED);
        } catch (ActionException ex) {
            executeClose();            
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            // Two transporter reasons map to specific errors: an unsupported database gives
            // INCORRECT_VERSION, a database that fails to open gives INCORRECT_FORMAT, and every
            // other reason gives OTHER.
            if (ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_OLR_DB_UNSUPPORTED)) 
               return new OlrOpenResult(OlrOpenResult.ERROR.INCORRECT_VERSION);
            else if (ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_OLR_DB_OPEN)) 
               return new OlrOpenResult(OlrOpenResult.ERROR.INCORRECT_FORMAT);
            return new 
               OlrOpenResult(OlrOpenResult.ERROR.OTHER);
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }
    
    /**
     * Converts the list filter to the protocol filter one to one; any value not handled keeps
     * AD_FILTER_ALL.
     */
    private ADFilter requestFilter2OlrFilter(ListRequest.FILTER filter) {
        ADFilter olrFilter = ADFilter.AD_FILTER_ALL;
        switch (filter) {
            case ALL:
                olrFilter = ADFilter.AD_FILTER_ALL;
                break;
            case CONTAINERS_ONLY:
                olrFilter = ADFilter.AD_FILTER_CONTAINERS_ONLY;
                break;
            case NON_CONTAINERS_ONLY:
                olrFilter = ADFilter.AD_FILTER_NON_CONTAINERS_ONLY;
                break;
        }
        
        return olrFilter;
    }
    
    /**
     * Sends LIST_MSAD for the children of the request path, with paging and filter taken from the
     * request.
     */
    private OlrListResult executeList(String requestId, ListRequest list) throws ActionException {
        ADListParams.Builder olr = ADListParams.newBuilder()
                .setAddress(list.getPath());
        // Start and limit are sent only when the request sets them, so a null start or count
        // leaves the field unset in the message.
        if (null != list.getStart()) {
            olr.setStart(list.getStart());
        }
        if (null != list.getCount()) {
            olr.setLimit(list.getCount());
        }
        olr.setFilter(requestFilter2OlrFilter(list.getFilter()));
        
        OlrMsAdSessionHandler handler = sendRequest(
            requestId, 
            PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.LIST_MSAD.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                        .setHelper(this.helper)
                        .setAdList(olr)),
                new FlrStopToken(list));
        
        List<ADNode> adNodes = handler.getNodes();
        // A reply without nodes yields a null item array with a count of zero rather than an empty
        // array.
        if (null == adNodes) {
            return new OlrListResult(null, 0);
        }
        ArrayList<ApplicationItem> items = new ArrayList<>();
        for (ADNode node : adNodes) {
            items.add(new MsAdItem(node.getId(), 
                    MsAdItemTypeFromCategory(node.getType()), 
                    node.getTypeText(), 
                    node.getLabel(), 
                    node.getDescription()));
        }
        
        
        // The count is the number of items in this reply, e.g. a page of 50 nodes reports 50.
        return new OlrListResult(items.toArray(new ApplicationItem[0]), items.size());
    }
    
    /**
     * Lists one level below an absolute path; a stop during the call returns an empty result, and
     * transport failures are logged and rethrown as a generic failure.
     */
    @Override
    public OlrListResult list(ListRequest request) throws GenericException {
        if (null == helper) {
            throw new GenericException("Session not opened");
        }
        
        // The path must begin with the separator: "/DC=x" splits into ["", "DC=x"] and passes,
        // "DC=x" fails because its first part is not empty, and "/" splits into an empty array and
        // fails too.
        String[] path = request.getPath().split(PATH_SEPARATOR);
        if (0 == path.length || !path[0].isEmpty()) {
            throw new GenericException("Invalid path");
        }
        
        String requestId = UUID.randomUUID().toString();        
        try {
            PluginInfoService.getService()
                              .setLogService(logService, logName)
                              .setSettingsService(settingsService);      
            ActiveRequest(requestId, request);
            return executeList(requestId, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");
            return new OlrListResult(null, 0);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException("Failure");
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }
    
    /**
     * Searches under a path by folder name; both the path and a FOLDER_NAME criterion are checked
     * before any request is sent.
     */
    private OlrSearchResult executeSearch(String requestId, OlrSearchRequest search) 
            throws ActionException {
        
        // Rejects any path that does not start with the separator, e.g. "DC=x" splits to ["DC=x"]
        // and throws, while "/" (empty array) and "/DC=x" pass.
        String[] path = search.getPath().split(PATH_SEPARATOR);
        if ((path.length >= 1 && false == path[0].isEmpty()) ||
            (path.length == 1 && search.getPath().length() > 1)) {
            throw new ActionException(FailureReason.INVALID_ARGUMENT);
        }

        BasicCriterion folderByName = null;
        // Criteria are looked up under the MsAdItem class name; with no such entry, folderByName
        // stays null and the call fails below.
        SearchCriteria criteria = (SearchCriteria) search.getCriteriaMap().get(MsAdItem.class.getName());
        if (null != criteria) {                
            for (SearchCriterion criterion : criteria.getCriteria()) {
                if(criterion.getAttribute().equals(
                        MsAdConstants.SEARCH_ATTRIBUTE.FOLDER_NAME.name())) {
                    // The first FOLDER_NAME criterion decides: a BasicCriterion is used as the
                    // name filter, any other criterion type is rejected with INVALID_ARGUMENT.
                    if (criterion instanceof BasicCriterion) {
                        folderByName = (BasicCriterion)criterion;
                        break;
                    } else {
                        throw new ActionException(FailureReason.INVALID_ARGUMENT);
                    }                       
                }
            }
        }
        
        if (null == folderByName) {
            throw new ActionException(FailureReason.INVALID_ARGUMENT);
        }
                        
        // The criterion value is cast to String, so a folder-name criterion has to carry a string
        // value.
        ADSearchParams.Builder olr = ADSearchParams.newBuilder()
                .setAddress(search.getPath())
                .setFilter((String) folderByName.getValue())
                .setLimit(search.getLimit());
        
        PrimaryProtocol.Request.Builder searchRequest = 
                PrimaryProtocol.Request.newBuilder()
                    .setId(requestId)
                    .setCommand(PrimaryProtocolExtender.Command.SEARCH_MSAD.getCode())
                    .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                            .setHelper(this.helper)
                            .setAdSearch(olr));
        
        // Unlike sendRequest, the handler here also gets the request's listener, so results can be
        // passed on to the caller's listener.
        OlrMsAdSessionHandler handler = new OlrMsAdSessionHandler(requestId, search.getListener());
        new RemoteConnection(requestId, handler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(this.operationTimeout)
                .send(host, searchRequest, new FlrStopToken(search));
            
        boolean hasMore = false;
            
        // With no nodes in the reply, the result carries a null array.
        List<ADNode> adNodes = handler.getNodes();
        if (null == adNodes) {
            return new OlrSearchResult(false, null);
        }
        ArrayList<ApplicationItem> items = new ArrayList<>();
        for (ADNode node : adNodes) {
            items.add(new MsAdItem(node.getId(), 
                    MsAdItemTypeFromCategory(node.getType()), 
                    node.getTypeText(), 
                    node.getLabel(), 
                    node.getDescription()));
        }
        
        return new OlrSearchResult(hasMore, items.toArray(new ApplicationItem[0]));
    }
    
    /**
     * Wraps executeSearch like list does; a stop during the search returns a result with no items.
     */
    @Override
    public OlrSearchResult search(OlrSearchRequest request) throws GenericException {
        if (null == helper) {
            throw new GenericException("Session not opened");
        }
                
        OlrSearchResult result = null;
        String requestId = UUID.randomUUID().toString();        
        try {
            PluginInfoService.getService()
                              .setLogService(logService, logName)
                              .setSettingsService(settingsService);      
            ActiveRequest(requestId, request);
            result = executeSearch(requestId, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");
            result = new OlrSearchResult(false, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException("Failure");
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
        
        return result;
    }
    
    /**
     * Sends DETAILED_MSAD for one object and converts its named properties into label and
     * string-value pairs.
     */
    private OlrCollectExtendedInfoResult executeCollectInfo(
            String requestId, OlrCollectExtendedInfoRequest info) throws ActionException {
        
        // Same leading-separator rule as search, e.g. "/DC=x/CN=y" passes and "CN=y" throws
        // INVALID_ARGUMENT.
        String[] path = info.getPath().split(PATH_SEPARATOR);
        if ((path.length >= 1 && false == path[0].isEmpty()) ||
            (path.length == 1 && info.getPath().length() > 1)) {
            throw new ActionException(FailureReason.INVALID_ARGUMENT);
        }
        
        OlrMsAdSessionHandler handler = sendRequest(
            requestId, 
            PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.DETAILED_MSAD.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                        .setHelper(this.helper)
                        .setAdList(ADListParams.newBuilder().setAddress(info.getPath()))),
                new FlrStopToken(info));
        
        // A reply without object details fails with NOT_SUPPORTED, which the caller turns into a
        // generic failure.
        if (null != handler.getObjDetail()) {
            List<ADNamedProperty> atts = handler.getObjDetail();
            List<Property> adObjAtts = new ArrayList<>();
            for (ADNamedProperty att : atts) {
                adObjAtts.add(new Property(att.getLabel(), att.getValueStr()));
            }         
            return new OlrCollectExtendedInfoResult(new ItemExtendedInfo(adObjAtts));
        } else {
            throw new ActionException(FailureReason.NOT_SUPPORTED);
        }
    }

    /**
     * Collects the attributes of one object; besides the helper it needs a path with at least two
     * parts, so "/" and "" are both refused before anything is sent.
     */
    public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request)
            throws GenericException {
        if (null == helper) {
            throw new GenericException("Session not opened");
        }
        
        // "/" splits into an empty array and "" into one empty part, so both fail here, while
        // "/CN=y" gives ["", "CN=y"] and passes.
        String[] path = request.getPath().split(PATH_SEPARATOR);
        if (path.length <= 1) {
            throw new GenericException("Invalid path");
        }
        
        String requestId = UUID.randomUUID().toString();        
        try {
            PluginInfoService.getService()
                              .setLogService(logService, logName)
                              .setSettingsService(settingsService);      
            ActiveRequest(requestId, request);
            return executeCollectInfo(requestId, request);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");
            return new OlrCollectExtendedInfoResult(null);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException("Failure");
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }
    
    /**
     * Turns the first UserRecoveryOption among the download options into three key-value pairs
     * built from its enum names; returns null when the request holds no such option.
     */
    private OlrProtocol.OlrOption.Builder getDownloadOption(
                OlrDownloadRequest download) {
        OlrProtocol.OlrOption.Builder olrOption = null;
        UserRecoveryOption userRecoveryOption = null;
        for (OlrDownloadRequest.DownloadOption option : download.getOptions()) {
            if (option instanceof  UserRecoveryOption) {
                olrOption = OlrProtocol.OlrOption.newBuilder();
                userRecoveryOption = (UserRecoveryOption) option;
                
                olrOption.addPair(OlrOptionPair.newBuilder()
                    .setKey("AdUserAccountState")
                    .setValue(userRecoveryOption.getAccountState().name()));
                olrOption.addPair(OlrOptionPair.newBuilder()
                    .setKey("AdUserPasswordType")
                    .setValue(userRecoveryOption.getPasswordType().name()));
                olrOption.addPair(OlrOptionPair.newBuilder()
                    .setKey("AdUserPasswordChangeOnLogon")
                    .setValue(userRecoveryOption.getPasswordChangeOnLogon().name()));
                
                // Later options are ignored once a UserRecoveryOption has been converted.
                break;
            }
        }
        
        return olrOption;
    }
    
    /**
     * Exports the selected objects as raw output with EXPORT_OBJECT_MSAD and writes the reply into
     * the request's stream.
     */
    private void downloadObject(String requestId, OlrDownloadRequest download) throws ActionException {
        ADExportParams.Builder adExport = ADExportParams.newBuilder();
        // Only paths that split into more than one part are sent, e.g. "/CN=y" is kept while
        // "CN=y" and "/" are skipped without an error.
        for (String objPath : download.getPaths()) {
            String[] path = objPath.split(PATH_SEPARATOR);
            if (path.length > 1) {
                adExport.addAddresses(objPath);
            }
        }
        // Fails only when no path at all survived the filter above.
        if (adExport.getAddressesCount() < 1) {
            throw new ActionException(FailureReason.INVALID_ARGUMENT);
        } 
        
        // When no recovery option was given, an empty option builder is sent in its place.
        OlrProtocol.OlrOption.Builder olrOption = getDownloadOption(download);
        // The comment sent with the export is built from the product metadata name and version, so
        // metadataService has to be set before a download.
        PrimaryProtocol.Request.OlrRequest.Builder olr = 
             PrimaryProtocol.Request.OlrRequest.newBuilder()
                .setHelper(this.helper)
                .setComment("Created by " + metadataService.getProductMetadata().getCreatedByName() + 
                                            " v" + metadataService.getProductMetadata().getVersion())                
                .setAdExport(adExport).setOption(null == olrOption ? OlrProtocol.OlrOption.newBuilder() : olrOption);
        
        PrimaryProtocol.Request.Builder downloadRequest = 
            PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.EXPORT_OBJECT_MSAD.getCode())
                .setOlr(olr);
        
        // DownloadSessionHandler writes the reply into the request's output stream and reports to
        // its listener, so this method returns nothing.
        DownloadSessionHandler handler = new DownloadSessionHandler(requestId, download.getStream(), download.getListener());  
        // The connection is keyed by a second random id, while the protocol request keeps the
        // caller's requestId.
        new RemoteConnection(UUID.randomUUID().toString(), handler)
             .setConnectRetries(1)
             .setWriteTimeout(CONNECT_TIMEOUT)
             .setIdleTimeout(this.operationTimeout)
             .send(host, downloadRequest, new FlrStopToken(download));        
    }
 
    /**
     * Same path filtering, options and comment as downloadObject, but sent as EXPORT_ARCHIVE_MSAD
     * for every output type other than raw files.
     */
    private void downloadArchive(String requestId, OlrDownloadRequest download) throws ActionException {
        ADExportParams.Builder adExport = ADExportParams.newBuilder();
        for (String objPath : download.getPaths()) {
            String[] path = objPath.split(PATH_SEPARATOR);
            if (path.length > 1) {
                adExport.addAddresses(objPath);
            }
        }
        if (adExport.getAddressesCount() < 1) {
            throw new ActionException(FailureReason.INVALID_ARGUMENT);
        }
        
        OlrProtocol.OlrOption.Builder olrOption = getDownloadOption(download);
        PrimaryProtocol.Request.OlrRequest.Builder olr = 
             PrimaryProtocol.Request.OlrRequest.newBuilder()
                .setHelper(this.helper)
                .setComment("Created by " + metadataService.getProductMetadata().getCreatedByName() + 
                                            " v" + metadataService.getProductMetadata().getVersion())
                .setAdExport(adExport).setOption(null == olrOption ? OlrProtocol.OlrOption.newBuilder() : olrOption);
        
        PrimaryProtocol.Request.Builder downloadRequest = 
            PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.EXPORT_ARCHIVE_MSAD.getCode())
                .setOlr(olr);
        
        DownloadSessionHandler handler = new DownloadSessionHandler(requestId, download.getStream(), download.getListener());  
        new RemoteConnection(UUID.randomUUID().toString(), handler)
            .setConnectRetries(1)
            .setWriteTimeout(CONNECT_TIMEOUT)
            .setIdleTimeout(this.operationTimeout)
            .send(host, downloadRequest, new FlrStopToken(download));   
    }
    
    /**
     * Sends raw-file requests to downloadObject and every other output type to downloadArchive; a
     * stop ends quietly with nothing written by this method.
     */
    @Override
    public void download(OlrDownloadRequest request) throws GenericException {
        if (null == helper) {
            throw new GenericException("Session not opened");
        }
        
        String requestId = UUID.randomUUID().toString();
        try {
            PluginInfoService.getService()
                              .setLogService(logService, logName)
                              .setSettingsService(settingsService);
            ActiveRequest(requestId, request);
            if (request.getOutputType()==DownloadRequest.OUTPUT_TYPE.FILE_RAW) {
                downloadObject(requestId, request);
            } else {
                downloadArchive(requestId, request);
            }
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Aborted");
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException("Failure");
        } finally {
            CompletedRequest(requestId);
            PluginInfoService.removeService();
        }
    }
    
    /**
     * Sends CLOSE_MSAD for the current helper and then clears it whether the remote close worked
     * or not; a failure is only logged as a warning, and with no helper nothing is sent.
     */
    private void executeClose() {
        if (null != helper) {
            try {
                // This request is sent with no stop token, so close itself is not tied to any
                // caller's stop flag.
                sendRequest(
                        UUID.randomUUID().toString(),
                        PrimaryProtocol.Request.newBuilder()
                            .setId(UUID.randomUUID().toString())
                            .setCommand(PrimaryProtocolExtender.Command.CLOSE_MSAD.getCode())
                            .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder()
                                    .setHelper(helper)),
                        null);
            } catch (ActionException ignore) {
              PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", ignore);
            }
            helper = null;
        }
    }
    
    /**
     * Stops the session in a fixed order: mark stopping, flag every pending request, wait for
     * pending to drain, then release the helper.
     */
    public void close() {
        boolean dontWait = false;
        
        // Setting shouldStop under the same lock as ActiveRequest means any request either
        // registers before this point and gets flagged here, or is refused later.
        synchronized (pending) {
            shouldStop = true;
            
            // Taken under the lock so the wait below can be skipped when nothing was running.
            dontWait = pending.isEmpty();
            for (Request request : pending.values()) {
                request.setStop(true);
            }
        }
        
        // Wait until all running requests have finished before closing the session.
        while (false == dontWait) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {}
            
            synchronized (pending) {
                dontWait = pending.isEmpty();
            }
        }
        
        // The shared service is set up here because executeClose may log a warning, and it is
        // removed again afterwards.
        PluginInfoService.getService()
                          .setLogService(logService, logName)
                          .setSettingsService(settingsService);
        executeClose();
        PluginInfoService.removeService();
    }

}
