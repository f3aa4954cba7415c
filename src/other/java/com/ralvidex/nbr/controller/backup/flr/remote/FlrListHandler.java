/*
 * Collects the filesystem entries that one transfer's status messages report and turns them into a
 * list of FlrFile results. Entries with the folder flag bit set are added to the result as
 * FlrFolder as soon as they arrive, in progress() or completed(). Plain entries are held back in a
 * buffer and only converted at the end of completed(), optionally sorted by name. As a result, the
 * folders are listed ahead of the files. getFiles returns the live list, which is complete only
 * after completed() has run.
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
import java.util.Comparator;

public class FlrListHandler extends ExtendedIoHandler {

    /**
     * Sorting applies only to the buffered plain entries; folders keep their arrival order.
     */
    private boolean sort = false;
    private ArrayList<FlrFile> files = new ArrayList<>();
    /**
     * Plain entries waiting for completed(). The list is cleared there, so a later completed()
     * call does not append them a second time.
     */
    private ArrayList<FlrProtocol.FsObject> objects = new ArrayList<>();

    public FlrListHandler(final String transferId, final boolean sort) {
        super(transferId);
        this.sort = sort;
    }

    public ArrayList<FlrFile> getFiles() {
        return files;
    }

    @Override
    public void progress(final PrimaryProtocol.Status status) throws ActionException {
        // Progress updates are split like in completed(): plain entries are buffered, folders go
        // straight into the result.
        if (status.hasFlr() && (0 < status.getFlr().getObjectsCount())) {
            for (final FlrProtocol.FsObject object : status.getFlr().getObjectsList()) {
                // A zero result of the mask means the folder bit is clear, so the entry is a plain
                // file.
                if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                    objects.add(object);
                } else {
                    files.add(new FlrFolder(object.getName(), null, object.getSize(), object.getModified(), null));
                }
            }
        }
    }

    @Override
    public void completed(final PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        if (status.hasFlr() && (0 < status.getFlr().getObjectsCount())) {
            for (final FlrProtocol.FsObject object : status.getFlr().getObjectsList()) {
                if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                    objects.add(object);
                } else {
                    files.add(new FlrFolder(object.getName(), null, object.getSize(), object.getModified(), null));
                }
            }
        }

        // Case-insensitive name order; for example "b.txt", "A.txt" becomes "A.txt", "b.txt".
        if (sort) {
            objects.sort(new Comparator<FlrProtocol.FsObject>() {
                @Override
                public int compare(final FlrProtocol.FsObject file1, final FlrProtocol.FsObject file2) {
                    return file1.getName().compareToIgnoreCase(file2.getName());
                }
            });
        }
        // These are appended after every folder already in the result, so files always follow
        // folders.
        for (FlrProtocol.FsObject object : objects) {
            files.add(new FlrFile(object.getName(), null, object.getSize(), object.getModified()));
        }
        objects.clear();
    }
}
