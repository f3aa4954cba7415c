/*
 * Handles group mailbox entries by turning a finished handler's status into list items, detail
 * info, totals and a search criterion. Listing merges two sources from the same status: the
 * OneDrive drive list, converted by Office365OneDriveOlr.getListResult, and the group's Exchange
 * messages, events, contacts plus task, group, folder and OneNote entries. Detail output prefers
 * Exchange message info when messages exist. Search tries a BaseItem criterion first and falls
 * back to a DriveItem criterion.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.backup.olr.remote.OlrOffice365GroupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Office365OlrGroup extends AbstractOffice365Olr<OlrOffice365GroupSessionHandler> {
    public Office365OlrGroup() {
        super(JavaProtocolExtender.EntryType.GROUP_MAILBOX);
    }

    @Override
    public OlrOffice365GroupSessionHandler getHandler(String requestId, ItemProgressListener itemProgressListener) {
        return new OlrOffice365GroupSessionHandler(requestId, itemProgressListener);
    }

    @Override
    public List<ApplicationItem> getResult(ListRequest.FILTER filter, OlrOffice365GroupSessionHandler sessionHandler, OlrAction openExchange) {
        List<ApplicationItem> items = new ArrayList<>();

        // Every part of the listing comes from the handler's current status, read once here for
        // the Office 365 info and again below for the OLR lists.
        JavaProtocol.Office365Info office365 = sessionHandler.getStatus().getJava().getOffice365();
        // Each drive entry goes through the OneDrive conversion with the caller's unexpanded
        // filter, so drive items always come first in the result and ALL uses the OneDrive
        // all-items path.
        for (JavaProtocol.Office365Info.DriveItem driveItem : office365.getOnedriveInfo().getDriveList()) {
            items.addAll(Office365OneDriveOlr.getListResult(filter, Collections.singletonList(driveItem)));
        }
        JavaProtocol.Office365Info.GroupInfo groupInfo = office365.getGroupInfo();
        List<ListRequest.FILTER> filters = Collections.singletonList(filter);
        // ALL is expanded into containers first, then non-containers. For ALL the result is
        // therefore drive items, then tasks, groups, folders and container notes, then messages,
        // events, contacts and the remaining notes. Filter values other than these three fall into
        // the default branch and add only the drive items.
        if (Objects.equals(ListRequest.FILTER.ALL, filter)) {
            filters = new ArrayList<>();
            filters.add(ListRequest.FILTER.CONTAINERS_ONLY);
            filters.add(ListRequest.FILTER.NON_CONTAINERS_ONLY);
        }
        for (ListRequest.FILTER f : filters) {
            switch (f) {
                case NON_CONTAINERS_ONLY:
                    // Messages, events and contacts are appended in place to items through the
                    // shared helpers rather than returned.
                    AbstractExchangeSession.addEmails(sessionHandler.getStatus().getOlr().getExchangeMessagesList(), 0, items);
                    AbstractExchangeSession.addCalendars(sessionHandler.getStatus().getOlr().getExchangeEventsList(), 0, items);
                    AbstractExchangeSession.addContacts(sessionHandler.getStatus().getOlr().getExchangeContactsList(), 0, items);
                    // OneNote entries are split on flag bit 0x4000. Set means non-container here,
                    // clear means container at the matching line below. Each note therefore lands
                    // in exactly one list: flags 0x4001 is listed here, and 0x0001 under
                    // containers.
                    items.addAll(AbstractExchangeSession.parseItems(groupInfo.getOneNoteList(), BaseItem.TYPE.ONE_NOTE).stream().filter(n -> (n.getFlags() & 0x4000) != 0).collect(Collectors.toList()));
                    break;
                case CONTAINERS_ONLY:
                    items.addAll(AbstractExchangeSession.parseItems(groupInfo.getTaskList(), BaseItem.TYPE.TASK));
                    items.addAll(AbstractExchangeSession.parseItems(groupInfo.getGroupList(), BaseItem.TYPE.GROUP));
                    items.addAll(AbstractExchangeSession.parseItems(groupInfo.getFolderList(), BaseItem.TYPE.FOLDER));
                    items.addAll(AbstractExchangeSession.parseItems(groupInfo.getOneNoteList(), BaseItem.TYPE.ONE_NOTE).stream().filter(n -> (n.getFlags() & 0x4000) == 0).collect(Collectors.toList()));
                    break;
                default:
                    break;
            }
        }
        return items;
    }

    @Override
    public ApplicationItemExtendedInfo getDetailResult(OlrOffice365GroupSessionHandler sessionHandler) {
        // When the status holds at least one Exchange message, the detail is built from the
        // message list. Otherwise the inherited AbstractOffice365Olr behaviour applies.
        if (sessionHandler.getStatus().getOlr().getExchangeMessagesCount() > 0) {
            return AbstractExchangeSession.getMessageExtendedInfo(sessionHandler.getStatus().getOlr().getExchangeMessagesList());
        } else {
            return super.getDetailResult(sessionHandler);
        }
    }

    @Override
    protected BasicCriterion getCriterion(Office365OlrSessionImpl session, OlrSearchRequest request) throws ActionException {
        // A null BaseItem criterion is the signal to retry with the DriveItem type, so a request
        // matching either model still yields a criterion.
        BasicCriterion criterion = session.getSearchBasicCriterion(request, BaseItem.class);
        if (Objects.isNull(criterion)) { // Search on OneDrive
            criterion = session.getSearchBasicCriterion(request, DriveItem.class);
        }
        return criterion;
    }

    @Override
    public int getTotal(OlrOffice365GroupSessionHandler sessionHandler) {
        // The status total is narrowed to int by a plain cast.
        return (int) sessionHandler.getStatus().getOlr().getTotal();
    }
}
