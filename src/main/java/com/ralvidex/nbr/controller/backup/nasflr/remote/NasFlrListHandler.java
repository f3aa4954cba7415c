/*
 * Collects the file-system objects that a remote listing sends across progress statuses and the
 * final completed status, then turns them into one list of folder and file entries. Objects are
 * buffered raw until completion. Only then are they optionally sorted by name, ignoring case, and
 * split into folders and files, with all folders appended ahead of all files. Backslashes in names
 * become forward slashes to form the path, and the last segment becomes the display name.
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

    /**
     * Result list returned by getFiles; it is only filled in completed, so it stays empty while
     * the listing is still running.
     */
    private ArrayList<FlrFile> files = new ArrayList<FlrFile>();
    /**
     * Raw objects buffered from progress and completed statuses; emptied at the end of completed.
     */
    private ArrayList<FlrProtocol.FsObject> objects =
            new ArrayList<FlrProtocol.FsObject>();
    private boolean sort;

    public NasFlrListHandler(String id, boolean sort) {
        super(id);
        this.sort = sort;
    }

    public ArrayList<FlrFile> getFiles() {
        return files;
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);
        if (status.hasFlr() && status.getFlr().getObjectsCount() > 0) {
            objects.addAll(status.getFlr().getObjectsList());
        }
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        if (status.hasFlr() && status.getFlr().getObjectsCount() > 0) {
            objects.addAll(status.getFlr().getObjectsList());
        }
        if (sort) {
            // Sorting before the folder/file split keeps each group in case-insensitive name
            // order, e.g. "beta", folder "Alpha", "gamma" end up as [Alpha] then [beta, gamma].
            objects.sort((file1, file2) ->
                    file1.getName().compareToIgnoreCase(file2.getName()));
        }
        ArrayList<FlrFile> folders = new ArrayList<FlrFile>();
        ArrayList<FlrFile> files = new ArrayList<FlrFile>();
        for (FlrProtocol.FsObject object : objects) {
            String rawName = object.getName();
            // Example: "C:\data\a.txt" gives path "C:/data/a.txt", parts [C:, data, a.txt] and
            // name "a.txt"; a name of "/" splits to an empty array, so the raw name is used
            // instead.
            String path = rawName.replace("\\", "/");
            String[] pathParts = path.split("/");
            String name = pathParts.length > 0 ?
                    pathParts[pathParts.length - 1] : rawName;
            // A clear folder flag bit means a plain file; both kinds receive the full normalized
            // name as path, not the parent folder.
            if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
                files.add(new FlrFile(name, path, object.getSize(), object.getModified()));
            } else {
                folders.add(new FlrFolder(name, path, object.getSize(), object.getModified(), null));
            }
        }
        this.files.addAll(folders);
        this.files.addAll(files);
        // Clearing the buffer means a later completed call adds only its own objects instead of
        // converting earlier ones again.
        objects.clear();
    }
}
