/*
 * Gathers folder entries and the repository capacity from the status messages of a remote session.
 * Both progress and completed append one entry per file hint in the repository's folder, so
 * entries accumulate across messages without deduplication. completed then sorts the list by name,
 * ignoring case, and records the capacity only when a repository section is present. With
 * keepItems false nothing is collected, but the capacity is still read.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;

public class CollectFileShareSessionHandler
        extends ExtendedIoHandler {

    private long capacity;
    private final boolean keepItems;
    private ArrayList<FlrFolder> folders = new ArrayList<>();

    /**
     * Returns the live list, which keeps growing while progress messages arrive.
     */
    public ArrayList<FlrFolder> getFolders() {
        return this.folders;
    }

    public CollectFileShareSessionHandler(String id) {
        this(id, true);
    }

    public CollectFileShareSessionHandler(String id, boolean keepItems) {
        super(id);
        this.capacity = 0;
        this.keepItems = keepItems;
    }

    public long getCapacity() {
        return this.capacity;
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        addResults(status);
        // Orders by getName, ignoring case: for example, names Beta, alpha and Gamma end up as
        // alpha, Beta, Gamma.
        folders.sort((folder1, folder2) -> folder1.getName().compareToIgnoreCase(folder2.getName()));
        if (status.hasRepository()) {
            this.capacity = status.getRepository().getCapacity();
        }
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);
        addResults(status);
    }

    private void addResults(PrimaryProtocol.Status status) {
        if (keepItems) {
            if (status.hasRepository()) {
                if (status.getRepository().hasFolder()) {
                    for (PrimaryProtocol.FileHint fh : status.getRepository().getFolder().getFilesList()) {
                        // Each entry takes the hint's id and timestamp, with 0 and null for the
                        // remaining arguments.
                        FlrFolder folder = new FlrFolder(fh.getId(), 0L, fh.getTimestamp(), null);
                        folders.add(folder);
                    }
                }
            }
        }
    }
}
