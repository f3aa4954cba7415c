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

/**
 * Collects a directory listing. Folders are added to files as they arrive in progress or completed statuses;
 * non-folder objects, including those buffered from progress statuses, are appended after them.
 * When sort is set, only the non-folders are sorted.
 */
public class FlrListHandler extends ExtendedIoHandler {
    private boolean sort = false;
    private ArrayList<FlrFile> files = new ArrayList<>();
    private ArrayList<FlrProtocol.FsObject> objects = new ArrayList<>();

    public FlrListHandler(String id, boolean sort) {
        super(id);

        this.sort = sort;
    }

    public ArrayList<FlrFile> getFiles() {
        return files;
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        // Progress folders are added to files directly; other objects are buffered and become
        // plain FlrFile entries in completed.
        collect(status);
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        collect(status);

        if (sort) {
            // Sorting is case-insensitive by name, so "b.txt" sorts before "C.txt".
            objects.sort(new Comparator<FlrProtocol.FsObject>() {
                @Override
                public int compare(FlrProtocol.FsObject file1, FlrProtocol.FsObject file2) {
                    return file1.getName().compareToIgnoreCase(file2.getName());
                }
            });
        }

        for (FlrProtocol.FsObject object : objects) {
            files.add(new FlrFile(object.getName(), null, object.getSize(), object.getModified()));
        }
        // The buffer is cleared so a later completed call does not add the same objects again.
        objects.clear();
    }

    /** Adds a status's folders to files and buffers its other objects. */
    private void collect(PrimaryProtocol.Status status) {
        if (status.hasFlr() && status.getFlr().getObjectsCount() > 0) {
            for (FlrProtocol.FsObject object : status.getFlr().getObjectsList()) {
                if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                    objects.add(object);
                } else {
                    files.add(new FlrFolder(object.getName(), null, object.getSize(), object.getModified(), null));
                }
            }
        }
    }
}
