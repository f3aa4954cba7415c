/*
 * Lists, details, searches and counts group mailbox items for item-level restore, reading
 * everything from the Office 365 and restore status that an OlrOffice365GroupSessionHandler holds.
 * getResult merges OneDrive drive entries (through Office365OneDriveOlr.getListResult) with
 * Exchange mail, calendar and contact entries and the group's task, group, folder and OneNote
 * lists, choosing among them by the list filter and by whether this is the first page.
 * getDetailResult uses message info when the status has messages, and getCriterion tries a
 * BaseItem criterion before falling back to a DriveItem one.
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
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol.Office365Info;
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
    public OlrOffice365GroupSessionHandler getHandler(final String id,
                                                      final ItemProgressListener progress) {
        return new OlrOffice365GroupSessionHandler(id, progress);
    }

    @Override
    public List<ApplicationItem> getResult(final ListRequest.FILTER filter, 
                                           final OlrOffice365GroupSessionHandler handler, 
                                           final OlrAction action,
                                           final int start) {
        List<ApplicationItem> items = new ArrayList<>();
        final Office365Info office365 = handler.getStatus().getJava().getOffice365();
        // Any start of zero or below counts as the first page, so drive entries and container
        // lists are added once and never repeated on later pages.
        final boolean isFirstPage = start <= 0;
        if (isFirstPage) {
            // Each drive entry goes through the OneDrive listing alone with the same filter, so
            // CONTAINERS_ONLY yields drives and folders and NON_CONTAINERS_ONLY yields files.
            for (final Office365Info.DriveItem driveItem : office365.getOnedriveInfo().getDriveList()) {
                items.addAll(Office365OneDriveOlr.getListResult(filter, Collections.singletonList(driveItem)));
            }
        }
        final Office365Info.GroupInfo groupInfo = office365.getGroupInfo();
        List<ListRequest.FILTER> filters = Collections.singletonList(filter);
        // ALL is split into CONTAINERS_ONLY followed by NON_CONTAINERS_ONLY, so containers come
        // before non-containers in the result; any other single filter falls to the default case
        // and adds only the drive entries.
        if (Objects.equals(ListRequest.FILTER.ALL, filter)) {
            filters = new ArrayList<>();
            filters.add(ListRequest.FILTER.CONTAINERS_ONLY);
            filters.add(ListRequest.FILTER.NON_CONTAINERS_ONLY);
        }
        for (final ListRequest.FILTER f : filters) {
            switch (f) {
                case NON_CONTAINERS_ONLY:
                    // Non-container entries are added on every page, unlike the first-page-only
                    // container lists below.
                    AbstractExchangeSession.addEmails(handler.getStatus().getOlr().getExchangeMessagesList(), 0, items);
                    AbstractExchangeSession.addCalendars(handler.getStatus().getOlr().getExchangeEventsList(), 0, items);
                    AbstractExchangeSession.addContacts(handler.getStatus().getOlr().getExchangeContactsList(), 0, items);
                    // OneNote entries whose flags have the 0x4000 bit set are treated as
                    // non-containers; the container case keeps the rest, so each OneNote entry
                    // appears under exactly one filter.
                    items.addAll(AbstractExchangeSession.parseItems(groupInfo.getOneNoteList(), BaseItem.TYPE.ONE_NOTE).stream().map(n -> (BaseItem) n).filter(n -> (n.getFlags() & 0x4000) != 0).collect(Collectors.toList()));
                    break;
                case CONTAINERS_ONLY:
                    if (isFirstPage) {
                        items.addAll(AbstractExchangeSession.parseItems(groupInfo.getTaskList(), BaseItem.TYPE.TASK));
                        items.addAll(AbstractExchangeSession.parseItems(groupInfo.getGroupList(), BaseItem.TYPE.GROUP));
                        items.addAll(AbstractExchangeSession.parseItems(groupInfo.getFolderList(), BaseItem.TYPE.FOLDER));
                        items.addAll(AbstractExchangeSession.parseItems(groupInfo.getOneNoteList(), BaseItem.TYPE.ONE_NOTE).stream().map(n -> (BaseItem) n).filter(n -> (n.getFlags() & 0x4000) == 0).collect(Collectors.toList()));
                    }
                    break;
                default: break;
            }
        }
        return items;
    }

    @Override
    public ApplicationItemExtendedInfo getDetailResult(final OlrOffice365GroupSessionHandler handler) {
        // Message extended info is returned whenever the status holds at least one message;
        // otherwise the superclass decides.
        if (handler.getStatus().getOlr().getExchangeMessagesCount() > 0) {
            return AbstractExchangeSession.getMessageExtendedInfo(handler.getStatus().getOlr().getExchangeMessagesList());
        }
        return super.getDetailResult(handler);
    }

    @Override
    protected BasicCriterion getCriterion(final Office365OlrSessionImpl session,
                                          final OlrSearchRequest request) throws ActionException {
        BasicCriterion criterion = session.getSearchBasicCriterion(request, BaseItem.class);
        // A null BaseItem criterion means the request did not match that type, so the DriveItem
        // type is tried next and its result, possibly null too, is returned.
        if (Objects.isNull(criterion)) {
            criterion = session.getSearchBasicCriterion(request, DriveItem.class);
        }
        return criterion;
    }

    @Override
    public int getTotal(final OlrOffice365GroupSessionHandler olrSessionHandler) {
        // The status total is narrowed to int by the cast to fit this method's return type.
        return (int) olrSessionHandler.getStatus().getOlr().getTotal();
    }
}
