/*
 * Gathers the entries of a repository folder listing reported by a remote session into a list, and
 * records the repository capacity once the session finishes. Every progress and completed status
 * appends its entries, and the list is sorted by name, ignoring case, only at completion.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;

public class CollectFileShareSessionHandler extends ExtendedIoHandler {

	private long capacity;

	private ArrayList<FlrFolder> folders = new ArrayList<>();
	
	/**
	 * Returns the live list, so entries added by later progress calls also appear in it.
	 */
	public ArrayList<FlrFolder> getFolders(){
		return folders;
	}

	public CollectFileShareSessionHandler(String id) {
		super(id);
		this.capacity = 0;
	}

	public long getCapacity() {
		return capacity;
	}

	@Override
	public void completed(PrimaryProtocol.Status status) throws ActionException {
		super.completed(status);

        addResults(status);
        // Sorting runs after the final batch is added, so it covers entries from every call;
        // repeated entries are kept.
        folders.sort((folder1, folder2) -> folder1.getName().compareToIgnoreCase(folder2.getName()));
        
        // capacity stays 0 when the final status carries no repository.
        if (status.hasRepository()) {
		    capacity = status.getRepository().getCapacity();
	  }
	}

	@Override
	public void progress(PrimaryProtocol.Status status) throws ActionException {
		super.progress(status);
		
		addResults(status);
	}
	
	private void addResults(PrimaryProtocol.Status status) {
		if (status.hasRepository() && status.getRepository().hasFolder()) {
        	for (PrimaryProtocol.FileHint fh: status.getRepository().getFolder().getFilesList()) {
                // Passes the entry id and timestamp, with 0L and null for the other two arguments.
                FlrFolder folder = new FlrFolder(fh.getId(), 0L, fh.getTimestamp(), null);
                folders.add(folder);
        	}
	  }
	}
}
