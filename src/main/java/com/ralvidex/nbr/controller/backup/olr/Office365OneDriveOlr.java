/*
 * Builds OneDrive restore list items from the drive entries in a session handler's Office 365
 * status, choosing for each entry a Drive, a folder or a file from its drive and element flags.
 * getResult feeds the handler's drive list into the static getListResult, which Office365OlrGroup
 * also calls for its drive entries. getCriterion searches only DriveItem objects, and getTotal
 * reads the restore total from the same status.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.onedrive.Drive;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.backup.olr.remote.OlrOneDriveSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol.Office365Info;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.util.ArrayList;
import java.util.List;

public class Office365OneDriveOlr extends AbstractOffice365Olr<OlrOneDriveSessionHandler> {

    public Office365OneDriveOlr() {
        super(JavaProtocolExtender.EntryType.USER_ONE_DRIVE);
    }

    @Override
    public OlrOneDriveSessionHandler getHandler(final String id, final ItemProgressListener progress) {
        return new OlrOneDriveSessionHandler(id, progress);
    }

    @Override
    public List<ApplicationItem> getResult(final ListRequest.FILTER filter, final OlrOneDriveSessionHandler handler, final OlrAction action, final int start) {
        return getListResult(filter, handler.getStatus().getJava().getOffice365().getOnedriveInfo().getDriveList());
    }

    public static List<ApplicationItem> getListResult(final ListRequest.FILTER filter, final List<Office365Info.DriveItem> drivesList) {
        // ALL and any filter other than the two named ones take the default case and list every
        // entry.
        switch (filter) {
            case CONTAINERS_ONLY:
                return Office365OneDriveOlr.getListContainersOnly(drivesList);
            case NON_CONTAINERS_ONLY:
                return Office365OneDriveOlr.getListNonContainersOnly(drivesList);
            default:
                return Office365OneDriveOlr.getListAllItems(drivesList);
        }
    }

    /**
     * The drive flag is checked first, so an entry flagged as both drive and element is still
     * listed as a Drive; entries that are elements only are skipped.
     */
    private static List<ApplicationItem> getListContainersOnly(final List<Office365Info.DriveItem> dirsList) {
        final List<ApplicationItem> items = new ArrayList<>();
        for (final Office365Info.DriveItem driveItem : dirsList) {
            // Non-element entries become folders here; drive-flagged entries are listed as Drive
            // objects, as in the ALL listing.
            if (JavaProtocolExtender.isDrive(driveItem.getFlags())) {
                items.add(createDrive(driveItem));
            } else if (!JavaProtocolExtender.isElement(driveItem.getFlags())) {
                items.add(createFolder(driveItem));
            }
        }
        return items;
    }

    /**
     * Only the element flag is checked here; the drive flag is not consulted.
     */
    private static List<ApplicationItem> getListNonContainersOnly(final List<Office365Info.DriveItem> filesList) {
        final List<ApplicationItem> items = new ArrayList<>();
        for (final Office365Info.DriveItem driveItem : filesList) {
            if (JavaProtocolExtender.isElement(driveItem.getFlags())) {
                items.add(createFile(driveItem));
            }
        }
        return items;
    }

    /**
     * Every entry yields exactly one item: a Drive when drive-flagged, otherwise a file when
     * element-flagged and a folder when not.
     */
    private static List<ApplicationItem> getListAllItems(final List<Office365Info.DriveItem> driveItemList) {
        final List<ApplicationItem> items = new ArrayList<>();
        for (final Office365Info.DriveItem driveItem : driveItemList) {
            if (JavaProtocolExtender.isDrive(driveItem.getFlags())) {
                items.add(createDrive(driveItem));
            } else {
                items.add(JavaProtocolExtender.isElement(driveItem.getFlags()) ? createFile(driveItem) : createFolder(driveItem));
            }
        }
        return items;
    }

    private static DriveItem createFile(final Office365Info.DriveItem driveItem) {
        return createItem(driveItem, DriveItem.TYPE.FILE);
    }

    private static DriveItem createFolder(final Office365Info.DriveItem driveItem) {
        return createItem(driveItem, DriveItem.TYPE.FOLDER);
    }

    /**
     * A Drive keeps only the entry's id and name; its path, modified time and size are not used.
     */
    private static Drive createDrive(final Office365Info.DriveItem driveItem) {
        return new Drive(driveItem.getId(), driveItem.getName());
    }

    /**
     * Copies id, path, name, modified time and size from the protocol entry, with the type set by
     * the caller.
     */
    private static DriveItem createItem(final Office365Info.DriveItem driveItem, final DriveItem.TYPE type) {
        return createItem(driveItem.getId(), driveItem.getPath(), driveItem.getName(), driveItem.getModified(), driveItem.getSize(), type);
    }

    private static DriveItem createItem(final String id, final String path, final String name,
                                        final long modified, final long size, final DriveItem.TYPE type) {
        return new DriveItem(id, path, name, modified, size, type);
    }

    @Override
    protected BasicCriterion getCriterion(final Office365OlrSessionImpl session, final OlrSearchRequest request) throws ActionException {
        // Unlike the group listing, there is no BaseItem fallback, so a null DriveItem criterion
        // is returned as is.
        return session.getSearchBasicCriterion(request, DriveItem.class);
    }

    @Override
    public int getTotal(final OlrOneDriveSessionHandler olrSessionHandler) {
        // The status total is narrowed to int by the cast to fit the return type.
        return (int) olrSessionHandler.getStatus().getOlr().getTotal();
    }
}
