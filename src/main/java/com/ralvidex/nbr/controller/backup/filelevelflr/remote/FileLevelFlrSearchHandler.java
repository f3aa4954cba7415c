/*
 * Turns the entries of one final search response into FlrFile or FlrFolder items, up to limit
 * items. Each name has the request prefix removed and is then split at its last slash into a
 * parent path and a base name. Entries are read only in completed, so entries that arrive with
 * progress statuses are not collected here. hasMore reports whether entries were left out because
 * of the limit.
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

public class FileLevelFlrSearchHandler extends ExtendedIoHandler {
	private int limit;
	private String prefix;
	private boolean hasMore = false;
	private ArrayList<FlrFile> files = new ArrayList<>();

	public FileLevelFlrSearchHandler(String token, String prefix, int limit) {
		super(token);
		this.prefix = prefix;
		this.limit = limit;
	}

	public ArrayList<FlrFile> getFiles() {
		return files;
	}
	
	public boolean hasMore() {
		return this.hasMore;
	}

	@Override
	public void completed(PrimaryProtocol.Status status) throws ActionException {
		super.completed(status);
		
		if (status.hasFlr()) {
			for (int i = 0; i < status.getFlr().getObjectsCount(); ++i) {
				// A limit of zero or less means no limit. hasMore is set only when an entry
				// remains past the limit. With limit 2 and three entries, the third pass sees size
				// 2 and stops. With exactly two entries, the loop ends and hasMore stays false.
				if (limit > 0 && files.size() >= limit) {
					hasMore = true;
					break;
				}
				
				FlrProtocol.FsObject object = status.getFlr().getObjects(i);
				
				String name = object.getName();
				if (null != prefix && !prefix.isEmpty()) {

					// removing prefix from the relative path to get the relative folder path
					if (prefix.length() == 1) {
						// in case if prefix is '/'
						name = name.substring(prefix.length());
					} else {
						// A longer prefix is followed by a separator, so one more character is
						// dropped. For example, prefix "/home" on "/home/a/b.txt" leaves
						// "a/b.txt". The name must be longer than the prefix, or substring throws.
						name = name.substring(prefix.length() + 1);
					}
				}
				
				// path stays null for entries directly under the prefix. For example, "b.txt"
				// gives a null path, while "a/b.txt" gives path "a" and name "b.txt".
				String path = null;
				int pos = name.lastIndexOf("/");
				if (-1 != pos) {
					path = name.substring(0, pos);
					name = name.substring(pos + 1);
				}
				
				// An entry with the folder bit set becomes an FlrFolder. Every other entry becomes
				// a plain FlrFile.
				if (0 != (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
					files.add(new FlrFolder(name, path, object.getSize(), object.getModified(), null));
				} else {
					files.add(new FlrFile(name, path, object.getSize(), object.getModified()));
				}
			}
		}
	}

	@Override
	public void failed(PrimaryProtocol.Status status) throws ActionException {
		super.failed(status);
	}
}
