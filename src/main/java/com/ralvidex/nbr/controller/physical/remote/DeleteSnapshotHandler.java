/*
 * Follows a remote snapshot-deletion request by its id. Progress and failure go straight to the
 * base handler, and a completed status also leaves its volume hints here for the caller.
 */
package com.ralvidex.nbr.controller.physical.remote;

import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;

public class DeleteSnapshotHandler extends ExtendedIoHandler {

	private JobProgressListener listener;
	private List<PrimaryProtocol.VolumeHint> snapshots;
	
	public DeleteSnapshotHandler(String id, JobProgressListener listener) {
		super(id);
		this.listener = listener;
	}

	/**
	 * Null before completion, and still null if the base completion call threw before the list was
	 * stored.
	 */
	public List<PrimaryProtocol.VolumeHint> getSnapshots() {
		return snapshots;
	}

	@Override
	public void progress(PrimaryProtocol.Status status) throws ActionException {
		super.progress(status);
	}

	@Override
	public void completed(PrimaryProtocol.Status status) throws ActionException {
		super.completed(status);
		this.snapshots = status.getSnapshotsList();
	}

	@Override
	public void failed(PrimaryProtocol.Status status) throws ActionException {
		super.failed(status);
	}

}
