/*
 * Captures the file-based recovery result from a session's final status. The whole result and its
 * portal are kept for the getters, and each target hint is logged with its index, id and label.
 * Both getters return null if completed has not run or the status had no file-based result.
 */
package com.ralvidex.nbr.controller.backup.filelevelflr.remote;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

public class FileLevelFlrSessionHandler extends ExtendedIoHandler {
	private String portal;
	private FlrProtocol.FilebasedResult fileBased;

	public FileLevelFlrSessionHandler(String token) {
		super(token);
	}

	public String getPortal() {
		return portal;
	}

	public FlrProtocol.FilebasedResult getFileBased() {
		return fileBased;
	}

	@Override
	public void completed(PrimaryProtocol.Status status) throws ActionException {
		super.completed(status);

		if (status.hasFlr() && status.getFlr().hasFilebased()) {
			fileBased = status.getFlr().getFilebased();
			portal = fileBased.getPortal();

			// This loop only logs. Targets are not stored on their own, and callers read them
			// through getFileBased.
			for (int i = 0; i < fileBased.getTargetsCount(); ++i) {
				FlrProtocol.FilebasedResult.TargetHint hint = fileBased.getTargets(i);
				PluginInfoService.getService().info(PluginInfoService.Component.FLR,
					"Folder {0} \"{1}\" \"{2}\"",
					i,
					hint.getId(),
					hint.getLabel()
				);
			}

		}
	}

	@Override
	public void failed(PrimaryProtocol.Status status) throws ActionException {
		super.failed(status);
	}
}
