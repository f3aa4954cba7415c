/*
 * Runs the journal-disk attach step of a real-time replication job by delegating to
 * RealtimeReplicationUtils.doAttach, and turns any failure into the exception that
 * RealtimeReplicationUtils.handleException returns.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;

public class AttachJournalDisksAction extends ActionBase {
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            PluginInfoService.getService().debug(
                PluginInfoService.Component.REALTIME_REPLICATION, "Enter do attach action");
            // The casts assume a VMware ticket and a ReplicationState. Any other type raises
            // ClassCastException, which the catch below routes through handleException like any
            // other failure.
            RealtimeReplicationUtils.doAttach((VmwareJobTicket)ticket, (ReplicationState)state);
        }
        catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket)ticket, t);
        }
    }
}
