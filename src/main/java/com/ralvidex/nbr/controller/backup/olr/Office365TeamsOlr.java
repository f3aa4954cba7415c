/*
 * Turns the Teams part of a session handler's status into a flat list of ApplicationItem objects,
 * and answers search criterion and total requests for that session. A handler is created for an id
 * and progress listener. getResult then reads teams, channels, channel folders, tabs and chat
 * messages from that handler's status and appends drive items from the OneDrive part of the same
 * status. getCriterion asks the session for a Folder-based search criterion before trying a
 * DriveItem one, and getTotal reports the count held in the status.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChannelTabItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChatMessageItem;
import com.company.product.api.plugin.features.olr.o365team.TeamItem;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.backup.olr.remote.OlrOffice365TeamsSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Binds AbstractOffice365Olr to OlrOffice365TeamsSessionHandler, so getResult and getTotal receive
 * that handler type.
 */
public class Office365TeamsOlr extends AbstractOffice365Olr<OlrOffice365TeamsSessionHandler> {
    public Office365TeamsOlr() {
        // The TEAMS entry type is handed to the superclass, which decides what it selects.
        super(JavaProtocolExtender.EntryType.TEAMS);
    }

    @Override
    public OlrOffice365TeamsSessionHandler getHandler(String id, ItemProgressListener progress) {
        // A new handler is built on each call and nothing is cached here, so the caller must keep
        // the instance whose status getResult and getTotal later read.
        return new OlrOffice365TeamsSessionHandler(id, progress);
    }

    /**
     * Action and start are not used; the list is built from the whole current status.
     */
    @Override
    public List<ApplicationItem> getResult(ListRequest.FILTER filter, OlrOffice365TeamsSessionHandler handler,
                                           OlrAction action, int start) {
        List<ApplicationItem> items = new ArrayList<>();
        // The team info below and the OneDrive info used for drive items both come from this one
        // Office365Info object.
        JavaProtocol.Office365Info office365 = handler.getStatus().getJava().getOffice365();
        JavaProtocol.Office365Info.TeamInfo teamInfo = office365.getTeamInfo();
        // Teams, channels and channel folders are always added, whatever the filter, and keep this
        // order ahead of tabs, messages and drive items.
        items.addAll(convertBaseItems(teamInfo.getTeamList(), TeamItem.TYPE.TEAM));
        items.addAll(convertBaseItems(teamInfo.getChannelList(), TeamItem.TYPE.CHANNEL));
        items.addAll(convertBaseItems(teamInfo.getChannelFolderList(), TeamItem.TYPE.FOLDER));
        // Tabs and chat messages are dropped only for CONTAINERS_ONLY.
        if (!ListRequest.FILTER.CONTAINERS_ONLY.equals(filter)) {
            items.addAll(convertTabItems(teamInfo.getTabList()));
            items.addAll(convertMessageItems(teamInfo.getMessageList()));
        }
        // Drive items come from the OneDrive part of the status, not from the team info, and are
        // filtered by the OneDrive conversion.
        items.addAll(Office365OneDriveOlr.getListResult(filter, office365.getOnedriveInfo().getDriveList()));
        return items;
    }

    /**
     * Each BaseItem becomes a TeamItem with the given type, in input order; an empty list gives an
     * empty collection.
     */
    private Collection<? extends ApplicationItem> convertBaseItems(List<JavaProtocol.BaseItem> baseItems, TeamItem.TYPE type) {
        List<ApplicationItem> items = new ArrayList<>();
        for (JavaProtocol.BaseItem item : baseItems) {
            items.add(new TeamItem(item.getId(), item.getName(), type));
        }
        return items;
    }

    /**
     * Each tab maps to one TeamChannelTabItem that carries its id, name, tab type and URL, in
     * input order.
     */
    private Collection<? extends ApplicationItem> convertTabItems(List<JavaProtocol.Office365Info.ChannelTabItem> baseItems) {
        List<ApplicationItem> items = new ArrayList<>();
        for (JavaProtocol.Office365Info.ChannelTabItem item : baseItems) {
            items.add(new TeamChannelTabItem(item.getId(), item.getName(), item.getType(), item.getUrl()));
        }
        return items;
    }

    /**
     * Each message maps to one TeamChatMessageItem built from its id, subject, author and created
     * and modified values, in input order; for example, two messages add two items after all tab
     * items.
     */
    private Collection<? extends ApplicationItem> convertMessageItems(List<JavaProtocol.Office365Info.ChatMessageItem> baseItems) {
        List<ApplicationItem> items = new ArrayList<>();
        for (JavaProtocol.Office365Info.ChatMessageItem item : baseItems) {
            items.add(new TeamChatMessageItem(item.getId(), item.getSubject(), item.getAuthor(), item.getCreated(),
                    item.getModified()));
        }
        return items;
    }

    /**
     * Folder criterion first, DriveItem only when the first is null; the result can still be null.
     */
    @Override
    protected BasicCriterion getCriterion(Office365OlrSessionImpl session,
            OlrSearchRequest request)
            throws ActionException {
        BasicCriterion criterion = session.getSearchBasicCriterion(request,
                Folder.class);
        // If the Folder lookup throws ActionException, the exception propagates and the DriveItem
        // lookup is never tried.
        if (Objects.isNull(criterion)) {
            criterion = session.getSearchBasicCriterion(request,
                    DriveItem.class);
        }
        return criterion;
    }

    /**
     * The count comes from the OLR section of the status, not from the lists that getResult
     * converts.
     */
    @Override
    public int getTotal(OlrOffice365TeamsSessionHandler handler) {
        // The cast to int wraps totals above Integer.MAX_VALUE.
        return (int) handler.getStatus().getOlr().getTotal();
    }
}
