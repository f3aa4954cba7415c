/*
 * Gathers a remote file-level listing into VirtualMountFsObject entries as status messages arrive.
 * progress and completed both walk the FsObjects in each status and test them against the folder
 * flag: folders become VirtualMountFolder entries in result at once, while other entries wait in
 * the objects buffer. Only completed, after super.completed, turns the buffer into
 * VirtualMountFile entries, sorted by name first if requested. Because of this, within one listing
 * every folder comes before every file.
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
	 * Applies only to file entries; folders keep their arrival order whether or not this is set.
	 */
	private boolean sort = false;
	/**
	 * Handed out by getResult as the same list, so a caller that reads it before completed runs
	 * sees folders but no files yet.
	 */
	private ArrayList<VirtualMountFsObject> result = new ArrayList<VirtualMountFsObject>();
	/**
	 * Holds non-folder entries across progress calls until completed converts them; it is cleared
	 * afterwards.
	 */
	private ArrayList<FlrProtocol.FsObject> objects = new ArrayList<FlrProtocol.FsObject>();

	public VirtualMountListHandler(final String uid, boolean sort) {
		super(uid);
		this.sort = sort;
	}
	
	public ArrayList<VirtualMountFsObject> getResult() {
		return this.result;
	}
	
	@Override
	public void progress(PrimaryProtocol.Status status) throws ActionException {
		// Interim updates are split by the folder flag: folders go straight into the result,
		// and other entries join the buffer.
		if (status.hasFlr() && status.getFlr().getObjectsCount() > 0) {
			for (FlrProtocol.FsObject object : status.getFlr().getObjectsList()) {
				// A zero bitwise AND means the folder bit is unset, so the entry is treated as a
				// file; any set bit sends it to the folder branch.
				if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
					objects.add(object);
				}
				else {
					// Only name, size and modified time come from the wire object; the second and
					// fifth constructor arguments are passed as null.
					result.add(new VirtualMountFolder(
							object.getName(), null, object.getSize(), object.getModified(), null));
				}
			}
		}
	}

	@Override
	public void completed(PrimaryProtocol.Status status) throws ActionException {
		// Runs before the final objects are read; if it throws ActionException, nothing from this
		// status is added and the buffered files never reach result.
		super.completed(status);
		
		// The final status is split by the folder flag too: folders go straight into the result,
		// and other entries join the buffer.
		if (status.hasFlr() && status.getFlr().getObjectsCount() > 0) {
			for (FlrProtocol.FsObject object : status.getFlr().getObjectsList()) {
				if (0 == (object.getFlags() & PrimaryProtocolExtender.flrFolderFlag())) {
					objects.add(object);
				}
                else {
                    result.add(new VirtualMountFolder(
                            object.getName(), null, object.getSize(), object.getModified(), null));
                }
			}
		}
		
		if (sort) {
			// Case-insensitive ordering, e.g. "b.txt", "A.txt", "C.txt" become "A.txt", "b.txt",
			// "C.txt"; sort is stable, so names equal ignoring case keep their arrival order.
			objects.sort(new Comparator<FlrProtocol.FsObject>() {
				@Override
				public int compare(FlrProtocol.FsObject o1, FlrProtocol.FsObject o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});
		}

		for (FlrProtocol.FsObject object : objects) {
			result.add(new VirtualMountFile(object.getName(),
					object.getSize(), object.getModified()));
		}
		// Emptying the buffer keeps a repeated completed call from appending the same files to
		// result twice.
		objects.clear();
	}
	
	// Maps each byte, read as unsigned, to one char
	private String byteToString(byte[] p) {
        StringBuilder sb = new StringBuilder();
        // A negative byte is lifted into 0..255, e.g. -1 becomes 255 and so the char U+00FF, while
        // 65 stays 'A'.
        for (byte pp : p) { sb.append((char) (pp < 0 ? 256 + pp : pp)); }

        return sb.toString();
    }

}
