/*
 * Builds a folder listing from the FLR objects in remote status messages. Each progress and
 * completed status goes through collect, which adds folders to the result at once and buffers
 * files. Completed then optionally sorts the buffered files by name ignoring case, appends them
 * after the folders and clears the buffer. The result holds folders in arrival order followed by
 * files, and getResult returns that same list.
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
import java.util.Comparator;

public class VirtualMountListHandler extends ExtendedIoHandler {

    /**
     * Set only by the constructor; it orders files only, never folders.
     */
    private boolean sort = false;

    private ArrayList<VirtualMountFsObject> result = new ArrayList<VirtualMountFsObject>();

    /**
     * Buffered files from progress and completed messages; emptied at the end of completed().
     */
    private ArrayList<FlrProtocol.FsObject> objects = new ArrayList<FlrProtocol.FsObject>();

    public VirtualMountListHandler(String sessionId, boolean sort) {
        super(sessionId);
        this.sort = sort;
    }

    public ArrayList<VirtualMountFsObject> getResult() {
        return result;
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        // Folders go to the result at once; files are held back until completed().
        collect(status);
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        // If the base handler throws here, the final status is not collected and buffered files
        // never reach the result.
        super.completed(status);

        collect(status);
        if (sort) {
            objects.sort(new Comparator<FlrProtocol.FsObject>() {
                @Override
                public int compare(FlrProtocol.FsObject file1, FlrProtocol.FsObject file2) {
                    // Case-insensitive order, so "B.txt" comes after "a.txt" and before "c.txt".
                    return file1.getName().compareToIgnoreCase(file2.getName());
                }
            });
        }
        for (FlrProtocol.FsObject object : objects) {
            result.add(
                    new VirtualMountFile(object.getName(), Long.valueOf(object.getSize()),
                            Long.valueOf(object.getModified())));
        }
        // Clearing stops a later completed call from appending the same files again.
        objects.clear();
    }

    private String byteToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte bt : data) {
            // Maps each byte to a char from 0 to 255, e.g. byte -1 becomes 256 + -1 = 255.
            sb.append((char) (bt < 0 ? 256 + ((int) bt) : (int) bt));
        }
        return sb.toString();
    }

    /** Adds a status's folders to the result and buffers its files. */
    private void collect(PrimaryProtocol.Status status) {
        if (status.hasFlr()) {
            if (status.getFlr().getObjectsCount() > 0) {
                for (FlrProtocol.FsObject object : status.getFlr().getObjectsList()) {
                    // A zero result of masking the flags with the folder bit marks a plain file.
                    if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                        objects.add(object);
                    } else {
                        result.add(new VirtualMountFolder(object.getName(), null, object.getSize(),
                                object.getModified(), null));
                    }
                }
            }
        }
    }
}
