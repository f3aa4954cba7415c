/*
 * Turns the objects in a completed status into FlrFile and FlrFolder entries, up to a limit. Each
 * name first loses its search prefix, then splits into a parent path and a last component.
 */
package com.ralvidex.nbr.controller.backup.flr.remote;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;

/**
 * This handler processes filesystem objects on the assumption that their names carry their path.
 **/
public class FlrSearchHandler extends ExtendedIoHandler {
    /**
     * Zero or negative means no limit.
     */
    private int limit;
    private String prefix;
    /**
     * Set only when files is full and the status still has at least one object left.
     */
    private boolean hasMore = false;
    private ArrayList<FlrFile> files = new ArrayList<>();

    public FlrSearchHandler(String id, String prefix, int limit) {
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
                // The check runs before each object, so hasMore becomes true only when an object
                // beyond the limit exists. Example: limit 2 with 3 objects adds 2 and sets
                // hasMore; with exactly 2 objects, hasMore stays false. Entries from earlier calls
                // count as well.
                if (limit > 0 && files.size() >= limit) {
                    hasMore = true;
                    return;
                }

                FlrProtocol.FsObject object = status.getFlr().getObjects(i);

                String name = object.getName();

                if (null != prefix && false == prefix.isEmpty()) {
                    // A one-character prefix such as "/" is removed on its own; a longer prefix is
                    // removed together with the following separator. Example: prefix "/docs" and
                    // name "/docs/a/b.txt" leave "a/b.txt".
                    if (prefix.length() == 1) {
                        name = name.substring(prefix.length());
                    } else {
                        name = name.substring(prefix.length() + 1);
                    }
                }

                String path = null;
                // "a/b.txt" gives path "a" and name "b.txt"; a name with no slash keeps a null
                // path.
                int pos = name.lastIndexOf("/");
                if (pos != -1) {
                    path = name.substring(0, pos);
                    name = name.substring(pos + 1);
                }
                if( 0 != (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                    files.add(new FlrFolder( name, path, object.getSize(), object.getModified(), null));
                } else {
                    files.add(new FlrFile(name, path, object.getSize(), object.getModified()));
                }
            }
        }
    }
}
