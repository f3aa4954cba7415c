/*
 * Gathers every filesystem entry from the progress and completed statuses of one transfer and
 * converts them only in completed(). Conversion optionally sorts by full path ignoring case,
 * normalises separators to "/", and takes the display name from the last path segment. Folders and
 * files are collected separately and appended to the result with all folders first. Unlike a flat
 * listing, each result keeps its full path as well as its name.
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

public class NasFlrListHandler extends ExtendedIoHandler {

    private boolean sort;
    private ArrayList<FlrFile> files = new ArrayList<>();
    private ArrayList<FlrProtocol.FsObject> objects = new ArrayList<>();

    public NasFlrListHandler(final String transferId, final boolean sort) {
        super(transferId);
        this.sort = sort;
    }

    public ArrayList<FlrFile> getFiles() {
        return files;
    }

    @Override
    public void progress(final PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);

        if (status.hasFlr() && (0 < status.getFlr().getObjectsCount())) {
            objects.addAll(status.getFlr().getObjectsList());
        }
    }

    @Override
    public void completed(final PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);

        if (status.hasFlr() && (0 < status.getFlr().getObjectsCount())) {
            objects.addAll(status.getFlr().getObjectsList());
        }

        // Sorting uses the whole path text, so entries are ordered by folder first and then by
        // name.
        if (sort) objects.sort((file1, file2) -> file1.getName().compareToIgnoreCase(file2.getName()));

        final ArrayList<FlrFile> folders = new ArrayList<>();
        // This local list hides the field of the same name; the field is reached through
        // this.files below.
        final ArrayList<FlrFile> files = new ArrayList<>();

        for (final FlrProtocol.FsObject object : objects) {
            // Example: "dir\sub\a.txt" becomes "dir/sub/a.txt", splits into ["dir", "sub",
            // "a.txt"] and yields the name "a.txt". split drops trailing empty strings, so "dir/"
            // yields "dir".
            final String path = object.getName().replace("\\", "/");
            final String[] pathParts = path.split("/");
            final String name = pathParts[pathParts.length - 1];
            if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                files.add(new FlrFile(name, path, object.getSize(), object.getModified()));
            } else {
                folders.add(new FlrFolder(name, path, object.getSize(), object.getModified(), null));
            }
        }

        this.files.addAll(folders);
        this.files.addAll(files);

        // The buffer is emptied so a repeated completed() call does not convert the same entries
        // again.
        objects.clear();
    }
}
