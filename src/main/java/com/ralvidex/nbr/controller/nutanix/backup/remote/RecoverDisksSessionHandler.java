/*
 * Keeps a transporter connection error from being lost when a later failure status carries no
 * error code of its own. resetResult stores a TRANSPORTER_CONNECTION error before the base handler
 * resets. Any progress status clears that stored error. failed lets the base handler record the
 * failure first, then puts the stored error back when neither the status nor any of its disks
 * reports a nonzero error code.
 */
package com.ralvidex.nbr.controller.nutanix.backup.remote;

import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class RecoverDisksSessionHandler extends DataTransferSessionHandler {
    // the last error if we lost the connection
    private volatile ActionException lostConnection;

    public RecoverDisksSessionHandler(String id, JobProgressListener progress, ExecutionState<?> state) {
        super(id, progress, state);
    }

    @Override
    public synchronized void resetResult() {
        // Read before delegating, because the error is only examined here and the base reset comes
        // after.
        if (null != error && ActionException.FailureReason.TRANSPORTER_CONNECTION == error.getReason())
            lostConnection = error;
        super.resetResult();
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        lostConnection = null;  // progress arrived, so the connection is alive again
        super.progress(status);
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        // The base handler runs first so it sets error from the status; the lines below may then
        // overwrite it.
        super.failed(status);

        // Copied to a local so a concurrent progress call that nulls the field cannot change the
        // value between the check and the assignment.
        ActionException lost = lostConnection;
        if (null != lost && false == hasErrorCode(status)) {
            // no explicit error? then just keep the last exception due to a lost connection
            PluginInfoService
                .getService()
                .debug(PluginInfoService.Component.TRANSPORTER, "Job {0} failed without an error code after the connection was lost, keeping: {1}", status.getId(), lost.getMessage());
            error = lost;
        }
    }

    /**
     * A code of zero counts as no error. Returns true on the first nonzero code, either on the
     * status itself or on any disk in its execution stats.
     */
    private static boolean hasErrorCode(PrimaryProtocol.Status status) {
        if (status.hasError() && 0 != PrimaryProtocolExtender.extractErrorCode(status.getError()))
            return true;

        for (PrimaryProtocol.Status.ExecutionStats.DisksProgress disk : status.getExecution().getDisksList())
            if (disk.hasError() && 0 != PrimaryProtocolExtender.extractErrorCode(disk.getError()))
                return true;

        return false;
    }
}
