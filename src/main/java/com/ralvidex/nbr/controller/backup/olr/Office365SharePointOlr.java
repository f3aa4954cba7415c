/*
 * Turns the SharePointInfo section of a session status into browse items, item details, search
 * criteria and totals. The entry type given at construction is kept by the base class, and
 * getSiteType maps it to the kind of site. getResult and getDetailResult both read SharePointInfo
 * from the status stored on the handler. Listing appends sites, lists, list items and drive items
 * in that order, each filtered by the request's filter. Detail uses only the first list item.
 * Drive items that are not document libraries are converted by Office365OneDriveOlr.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;
import com.company.product.api.plugin.features.olr.sharepoint.model.SharePointListItemExtendedInfo;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.backup.olr.remote.OlrSharePointSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class Office365SharePointOlr
        extends AbstractOffice365Olr<OlrSharePointSessionHandler> {
    /**
     * Message of the RuntimeException thrown when a detail request finds no list item in the
     * status.
     */
    private static final String MSG_NO_SHARE_POINT_ITEM_INFORMATION
            = "No SharePoint item information!";

    public Office365SharePointOlr(JavaProtocolExtender.EntryType entryType) {
        super(entryType);
    }

    /**
     * Creates a new handler for each session id and passes the progress listener through as given.
     */
    @Override
    public OlrSharePointSessionHandler getHandler(
            String id,
            ItemProgressListener progress) {
        return new OlrSharePointSessionHandler(id, progress);
    }

    /**
     * Walks from the handler status through Java and Office365 to SharePointInfo, then builds the
     * listing from that message.
     */
    @Override
    public List<ApplicationItem> getResult(
            ListRequest.FILTER filter,
            OlrSharePointSessionHandler handler,
            OlrAction action,
            int start) {
        JavaProtocol.Office365Info.SharePointInfo sharePointInfo = handler.getStatus()
                .getJava()
                .getOffice365()
                .getSharePointInfo();
        return getSharePointListResult(filter, sharePointInfo);
    }

    private List<ApplicationItem> getSharePointListResult(
            ListRequest.FILTER filter,
            JavaProtocol.Office365Info.SharePointInfo sharePointInfo) {
        // Items are appended in a fixed order: sites, lists, list items, then drive items.
        List<ApplicationItem> items = new ArrayList<>();
        // Sites and lists are treated as containers, so they are left out only for
        // NON_CONTAINERS_ONLY; ALL and CONTAINERS_ONLY both include them.
        if (filter != ListRequest.FILTER.NON_CONTAINERS_ONLY) {
            getSharePointSites(sharePointInfo, items);
            getSharePointLists(sharePointInfo, items);
        }
        // List items and drive items apply the filter themselves, item by item.
        getSharePointListItems(sharePointInfo, filter, items);
        getSharePointDriveItems(sharePointInfo, filter, items);
        return items;
    }

    private void getSharePointSites(
            JavaProtocol.Office365Info.SharePointInfo sharePointInfo,
            List<ApplicationItem> items) {
        // Sites carry no field map (null), and their type comes from the entry type rather than
        // from the site data.
        sharePointInfo.getSiteList().forEach(s ->
                items.add(new SharePointItem(s.getId(),
                        s.getName(),
                        s.getPath(),
                        s.getSize(),
                        null,
                        getSiteType())));
    }

    /**
     * Example: the entry type SHARE_POINT_PERSONAL yields PERSONAL_SITE; any entry type other than
     * the group and personal cases yields plain SITE.
     */
    private SharePointItem.TYPE getSiteType() {
        switch (getEntryType()){
            case SHARE_POINT_GROUP:
                return SharePointItem.TYPE.GROUP_SITE;
            case SHARE_POINT_PERSONAL:
                return SharePointItem.TYPE.PERSONAL_SITE;
            default:
                return SharePointItem.TYPE.SITE;
        }
    }

    private void getSharePointLists(
            JavaProtocol.Office365Info.SharePointInfo sharePointInfo,
            List<ApplicationItem> items) {
        // Lists always get TYPE.LIST and no field map, whatever the entry type.
        sharePointInfo.getListList().forEach(l ->
                items.add(new SharePointItem(l.getId(),
                        l.getName(),
                        l.getPath(),
                        l.getSize(),
                        null,
                        SharePointItem.TYPE.LIST)));
    }

    private void getSharePointListItems(
            JavaProtocol.Office365Info.SharePointInfo sharePointInfo,
            ListRequest.FILTER filter,
            List<ApplicationItem> items) {
        // The predicate never looks at the item, so either every list item is kept (ALL,
        // NON_CONTAINERS_ONLY) or none is (CONTAINERS_ONLY or any other filter value).
        sharePointInfo.getListItemList().stream()
                .filter(i -> filter == ListRequest.FILTER.ALL
                        || filter == ListRequest.FILTER.NON_CONTAINERS_ONLY)
                .forEach(i -> items.add(getSharePointListItem(i)));
    }

    /**
     * Flattens the repeated name/value fields into a map; if a name appears twice, the later value
     * replaces the earlier one.
     */
    private HashMap<String, String> getFields(JavaProtocol.Office365Info.SharePointSiteListItemFields fields) {
        HashMap<String, String> result = new HashMap<>();
        fields.getFieldList().forEach(f -> result.put(f.getName(), f.getValue()));
        return result;
    }

    private void getSharePointDriveItems(
            JavaProtocol.Office365Info.SharePointInfo sharePointInfo,
            ListRequest.FILTER filter,
            List<ApplicationItem> items) {
        // Because && binds tighter than ||, an item passes when the filter is ALL, or when it is
        // CONTAINERS_ONLY and the flags mark a container, or when it is NON_CONTAINERS_ONLY and
        // the flags mark an element. Example: under CONTAINERS_ONLY, an item whose flags satisfy
        // only isElement is dropped.
        sharePointInfo.getDriveItemList().stream()
                .filter(i -> filter == ListRequest.FILTER.ALL
                   || filter == ListRequest.FILTER.CONTAINERS_ONLY
                        && JavaProtocolExtender.isContainer(i.getFlags())
                   || filter == ListRequest.FILTER.NON_CONTAINERS_ONLY
                        && JavaProtocolExtender.isElement(i.getFlags()))
                .forEach(i -> {
                    // A document library becomes a single DOCUMENT_LIBRARY item. Every other drive
                    // item is converted one at a time by the OneDrive converter with the same
                    // filter, and that call may add any number of items.
                    if (JavaProtocolExtender.isDocumentLibrary(i.getFlags())) {
                        items.add(new SharePointItem(i.getId(),
                                i.getName(),
                                i.getPath(),
                                i.getSize(),
                                null,
                                SharePointItem.TYPE.DOCUMENT_LIBRARY));
                    } else {
                        items.addAll(Office365OneDriveOlr.getListResult(
                                filter,
                                Collections.singletonList(i)));
                    }
                });
    }

    @Override
    public ApplicationItemExtendedInfo getDetailResult(
            OlrSharePointSessionHandler handler) {
        // Detail is built from the first list item of the stored status and wrapped as extended
        // info.
        return new SharePointListItemExtendedInfo(getSharePointListItemExtendedInfo(
                handler.getStatus()
                        .getJava()
                        .getOffice365()
                        .getSharePointInfo()));
    }

    private SharePointItem getSharePointListItemExtendedInfo(
            JavaProtocol.Office365Info.SharePointInfo sharePointInfo) {
        JavaProtocol.Office365Info.SharePointSiteListItem sharePointSiteListItem = sharePointInfo.getListItemList()
                .stream()
                .findFirst()
                .orElse(null);
        // An empty list-item list means the status carried no detail, which is reported as an
        // unchecked exception instead of a null result.
        if (Objects.isNull(sharePointSiteListItem)) {
            throw new RuntimeException(MSG_NO_SHARE_POINT_ITEM_INFORMATION);
        }
        return getSharePointListItem(sharePointSiteListItem);
    }

    /**
     * Listing and detail both use this method, so list items are built the same way in both. The
     * last argument is whether bit 0 of the item flags is set: flags 5 gives true and flags 4
     * gives false.
     */
    private SharePointItem getSharePointListItem(JavaProtocol.Office365Info.SharePointSiteListItem i) {
        return new SharePointItem(i.getId(),
                i.getName(),
                i.getPath(),
                i.getSize(),
                getFields(i.getFields()),
                SharePointItem.TYPE.LIST_ITEM,
                (i.getFlags() & 0b1) != 0);
    }

    @Override
    protected BasicCriterion getCriterion(Office365OlrSessionImpl session,
            OlrSearchRequest request)
            throws ActionException {
        // Asks the session for a criterion typed for Folder first, and retries with DriveItem only
        // when that returns null; the result can still be null if neither applies.
        BasicCriterion criterion = session.getSearchBasicCriterion(request,
                Folder.class);
        if (Objects.isNull(criterion)) {
            criterion = session.getSearchBasicCriterion(request,
                    DriveItem.class);
        }
        return criterion;
    }

    @Override
    public int getTotal(OlrSharePointSessionHandler handler) {
        // The long total from the results is narrowed with a plain int cast, so only its low 32
        // bits are kept.
        return (int)handler.getStatus().getOlr().getTotal();
    }
}
