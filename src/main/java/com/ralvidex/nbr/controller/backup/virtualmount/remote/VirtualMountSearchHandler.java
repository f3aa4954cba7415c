/*
 * Turns the FLR objects of a completed search status into folder and file entries whose names are
 * made relative to a prefix and split into parent path and last name. Entries are added in message
 * order until the limit is reached, and hasMore records that objects were left unread.
 */
package com.ralvidex.nbr.controller.backup.virtualmount.remote;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;

public class VirtualMountSearchHandler extends ExtendedIoHandler {

    /**
     * Zero or negative means no limit.
     */
    private int limit;
    private String prefix;

    /**
     * Becomes true only when the limit is reached while objects remain; it stays false if the
     * status holds exactly limit objects.
     */
    private boolean hasMore = false;

    private ArrayList<VirtualMountFsObject> result = new ArrayList<VirtualMountFsObject>();

    public VirtualMountSearchHandler(String sessionId, String prefix, int limit) {
        super(sessionId);
        this.prefix = prefix;
        this.limit = limit;
    }

    public ArrayList<VirtualMountFsObject> getResult() {
        return result;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {

        super.completed(status);

        if (status.hasFlr()) {
            for (int i = 0; i < status.getFlr().getObjectsCount(); i++) {
                // response size is limited
                if (limit > 0) {
                    // Checked before reading object i, so with limit 2 and three objects, two
                    // entries are added and the third turns hasMore on.
                    if (result.size() >= limit) {
                        hasMore = true;
                        return;
                    }
                }

                FlrProtocol.FsObject object = status.getFlr().getObjects(i);
                String name = object.getName();

                // remove prefix
                if (null != prefix && false == prefix.isEmpty()) {
                    // A one-char prefix such as "/" is removed alone; a longer one also drops the
                    // following char, so prefix "/data" turns "/data/a/b.txt" into "a/b.txt". A
                    // name shorter than that throws StringIndexOutOfBoundsException.
                    if (prefix.length() == 1) {
                        name = name.substring(prefix.length());
                    } else {
                        name = name.substring(prefix.length() + 1);
                    }
                }

                // separate path and file name
                String path = null;
                // "a/b.txt" splits into path "a" and name "b.txt"; a name without "/" keeps path
                // null.
                int pos = name.lastIndexOf("/");
                if (pos != -1) {
                    path = name.substring(0, pos);
                    name = name.substring(pos + 1);
                }

                if (0 != (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                    result.add(new VirtualMountFolder(name, path, object.getSize(), object.getModified(), null));
                } else {
                    result.add(new VirtualMountFile(name, Long.valueOf(object.getSize()), path,
                            Long.valueOf(object.getModified())));
                }
            }
        }
    }
}
