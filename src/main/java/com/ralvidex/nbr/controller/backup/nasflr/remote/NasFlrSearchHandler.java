/*
 * Converts the objects in a completed search status into folder and file entries, stopping once a
 * positive limit is reached and recording that more results exist. Each object name has the search
 * prefix removed and is then split at its last slash into a parent path and a final name. Only the
 * completed status is read here; progress statuses are left to the base handler.
 */
package com.ralvidex.nbr.controller.backup.nasflr.remote;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;

public class NasFlrSearchHandler extends ExtendedIoHandler {

    private String prefix;
    private int limit;
    private boolean hasMore = false;
    private ArrayList<FlrFile> files = new ArrayList<FlrFile>();

    public NasFlrSearchHandler(String id, String prefix, int limit) {
        super(id);
        this.prefix = prefix;
        this.limit = limit;
    }

    public ArrayList<FlrFile> getFiles() {
        return files;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        if (status.hasFlr()) {
            for (int i = 0; i < status.getFlr().getObjectsCount(); i++) {
                // The check runs before each object is read, so with limit 2 and five objects two
                // entries are added and hasMore turns true on the third; with exactly two objects
                // the loop ends and hasMore stays false. A limit of 0 or less means no cap.
                if (limit > 0 && files.size() >= limit) {
                    hasMore = true;
                    return;
                }
                FlrProtocol.FsObject object = status.getFlr().getObjects(i);
                String name = object.getName();
                if (null != prefix && false == prefix.isEmpty()) {
                    // A one-character prefix such as "/" is cut as is; a longer prefix also drops
                    // the separator after it, so prefix "/vol" on "/vol/docs/a.txt" leaves
                    // "docs/a.txt".
                    if (prefix.length() == 1) {
                        name = name.substring(prefix.length());
                    } else {
                        name = name.substring(prefix.length() + 1);
                    }
                }
                String path = null;
                // For "docs/a.txt" the path becomes "docs" and the name "a.txt"; with no slash the
                // path stays null.
                int pos = name.lastIndexOf("/");
                if (pos != -1) {
                    path = name.substring(0, pos);
                    name = name.substring(pos + 1);
                }
                // Here a set folder flag bit selects FlrFolder, with null as its last argument.
                if (0 != (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                    files.add(new FlrFolder(name, path, object.getSize(), object.getModified(), null));
                } else {
                    files.add(new FlrFile(name, path, object.getSize(), object.getModified()));
                }
            }
        }
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
    }
}
