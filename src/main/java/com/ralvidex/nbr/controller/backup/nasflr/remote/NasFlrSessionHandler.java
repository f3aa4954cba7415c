/*
 * Captures the file-based FLR result from a completed session-start status, keeping both the whole
 * result and its portal value. It also logs each reported target's index, id and label to the FLR
 * component of the plugin info service. If the completed status carries no file-based result, or
 * only failure arrives, both getters keep returning null.
 */
package com.ralvidex.nbr.controller.backup.nasflr.remote;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

public class NasFlrSessionHandler extends ExtendedIoHandler {

    private String portal;
    private FlrProtocol.FilebasedResult fileBased;

    public NasFlrSessionHandler(String id) {
        super(id);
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
            for (int i = 0; i < fileBased.getTargetsCount(); i++) {
                FlrProtocol.FilebasedResult.TargetHint hint = fileBased.getTargets(i);
                PluginInfoService.getService().info(PluginInfoService.Component.FLR, "Folder {0} \"{1}\" \"{2}\"",
                        i, hint.getId(), hint.getLabel());
            }
        }
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
    }
}
