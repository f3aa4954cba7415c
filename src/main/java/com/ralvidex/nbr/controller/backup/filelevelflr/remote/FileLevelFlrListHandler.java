/*
 * Gathers the filesystem entries sent back for one remote listing call and turns them into model
 * objects. Entries from progress and completed callbacks are buffered in objects and converted
 * only when completed runs. The result puts all folders before all files, and each group keeps the
 * buffered order, which is optionally sorted first.
 */
package com.ralvidex.nbr.controller.backup.filelevelflr.remote;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;

public class FileLevelFlrListHandler extends ExtendedIoHandler {
	private boolean sort;
	/**
	 * Grows with every completed call. getFiles returns this same list rather than a copy.
	 */
	private ArrayList<FlrFile> files = new ArrayList<>();
	/**
	 * Raw entries held between progress calls and the final completed call, then cleared once they
	 * are converted.
	 */
	private ArrayList<FlrProtocol.FsObject> objects = new ArrayList<FlrProtocol.FsObject>();

	public FileLevelFlrListHandler(String token, boolean sort) {
		super(token);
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
			// Compares the whole raw name, including any directory part and before separators are
			// normalised, without regard to case.
			objects.sort((file1, file2) -> file1.getName().compareToIgnoreCase(file2.getName()));
		}
		
		ArrayList<FlrFile> folders = new ArrayList<>();
		ArrayList<FlrFile> files = new ArrayList<>();
		
		for (FlrProtocol.FsObject object : objects) {
			String rawName = object.getName();
			// Backslashes become slashes so that both separator styles split the same way. For
			// example, "docs\a.txt" gives path "docs/a.txt" and name "a.txt".
			String path = rawName.replace("\\", "/");
			
			String[] pathParts = path.split("/");
			// split drops trailing empty strings, so "dir/" gives the name "dir". A name made only
			// of slashes splits to an empty array and falls back to the raw name.
			String name = pathParts.length > 0 ? pathParts[pathParts.length - 1] : rawName;
			
			if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
				files.add(new FlrFile(name, path, object.getSize(), object.getModified()));
			} else {
				folders.add(new FlrFolder(name, path, object.getSize(), object.getModified(), null));
			}
		}
		
		// Folders are appended before files. A second completed call adds its entries after the
		// earlier results.
		this.files.addAll(folders);
		this.files.addAll(files);

		objects.clear();
	}
	
}
