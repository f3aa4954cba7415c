/*
 * Handles user OneDrive entries by turning the drive list in a handler's status into Drive and
 * DriveItem objects, filtered by container kind. Each entry is classified by its flags: a drive
 * flag gives a Drive, an element flag gives a FILE item, and anything else a FOLDER item. The
 * static getListResult is also used by Office365OlrGroup for the drives inside group results.
 * Search uses a DriveItem criterion only, and the total comes from the OLR status.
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
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.util.ArrayList;
import java.util.List;

public class Office365OneDriveOlr extends AbstractOffice365Olr<OlrOneDriveSessionHandler> {

    public Office365OneDriveOlr() {
        super(JavaProtocolExtender.EntryType.USER_ONE_DRIVE);
    }

    @Override
    public OlrOneDriveSessionHandler getHandler(String requestId, ItemProgressListener itemProgressListener) {
        return new OlrOneDriveSessionHandler(requestId, itemProgressListener);
    }

    @Override
    public List<ApplicationItem> getResult(ListRequest.FILTER filter, OlrOneDriveSessionHandler sessionHandler, OlrAction openExchange) {
        // Lists the drive entries from the handler's Office 365 status; the open action is not
        // used.
        return getListResult(filter, sessionHandler.getStatus().getJava().getOffice365().getOnedriveInfo().getDriveList());
    }

    public static List<ApplicationItem> getListResult(ListRequest.FILTER filter, List<JavaProtocol.Office365Info.DriveItem> drives) {
        // A null filter throws NullPointerException at this enum switch. ALL and any other value
        // take the all-items branch.
        switch (filter) {
            case CONTAINERS_ONLY:
                return getListContainersOnly(drives);
            case NON_CONTAINERS_ONLY:
                return getListNonContainersOnly(drives);
            default:
                return getListAllItems(drives);
        }
    }

    private static List<ApplicationItem> getListContainersOnly(List<JavaProtocol.Office365Info.DriveItem> drives) {
        List<ApplicationItem> items = new ArrayList<>();
        for (JavaProtocol.Office365Info.DriveItem drive : drives) {
            // Anything that is not an element counts as a container; drive-flagged entries are
            // listed as Drive objects, as in the all-items listing.
            if (JavaProtocolExtender.isDrive(drive.getFlags())) {
                items.add(createDrive(drive));
            } else if (!JavaProtocolExtender.isElement(drive.getFlags())) {
                items.add(createFolder(drive));
            }
        }
        return items;
    }

    /**
     * Only element-flagged entries are returned, as FILE items. An entry flagged as both drive and
     * element is therefore a FILE here but a Drive under CONTAINERS_ONLY and ALL.
     */
    private static List<ApplicationItem> getListNonContainersOnly(List<JavaProtocol.Office365Info.DriveItem> drives) {
        List<ApplicationItem> items = new ArrayList<>();
        for (JavaProtocol.Office365Info.DriveItem drive : drives) {
            if (JavaProtocolExtender.isElement(drive.getFlags())) {
                items.add(createFile(drive));
            }
        }
        return items;
    }

    /**
     * Drive flag is checked before element flag. Every entry yields exactly one item, so the
     * result has the same size and order as the input list.
     */
    private static List<ApplicationItem> getListAllItems(List<JavaProtocol.Office365Info.DriveItem> drives) {
        List<ApplicationItem> items = new ArrayList<>();
        for (JavaProtocol.Office365Info.DriveItem drive : drives) {
            if (JavaProtocolExtender.isDrive(drive.getFlags())) {
                items.add(createDrive(drive));
            } else {
                items.add(JavaProtocolExtender.isElement(drive.getFlags()) ? createFile(drive) : createFolder(drive));
            }
        }
        return items;
    }

    private static DriveItem createFile(JavaProtocol.Office365Info.DriveItem drive) {
        return createItem(drive, DriveItem.TYPE.FILE);
    }

    private static DriveItem createFolder(JavaProtocol.Office365Info.DriveItem drive) {
        return createItem(drive, DriveItem.TYPE.FOLDER);
    }

    private static Drive createDrive(JavaProtocol.Office365Info.DriveItem drive) {
        // A Drive keeps only id and name; the entry's path, modified time and size are dropped.
        return new Drive(drive.getId(), drive.getName());
    }

    private static DriveItem createItem(JavaProtocol.Office365Info.DriveItem drive, DriveItem.TYPE type) {
        // Copies id, path, name, modified time and size unchanged from the protocol entry, with
        // the type chosen by the caller.
        return createItem(drive.getId(), drive.getPath(), drive.getName(), drive.getModified(), drive.getSize(), type);
    }

    private static DriveItem createItem(final String id, final String path, final String name, final long modified, final long size, DriveItem.TYPE type) {
        return new DriveItem(id, path, name, modified, size, type);
    }

    @Override
    protected BasicCriterion getCriterion(Office365OlrSessionImpl session, OlrSearchRequest request) throws ActionException {
        // Unlike the group strategy, there is no BaseItem attempt, so the criterion is whatever
        // the DriveItem lookup returns, null included.
        return session.getSearchBasicCriterion(request, DriveItem.class);
    }

    @Override
    public int getTotal(OlrOneDriveSessionHandler sessionHandler) {
        // The status total is narrowed to int by a plain cast.
        return (int) sessionHandler.getStatus().getOlr().getTotal();
    }
}
