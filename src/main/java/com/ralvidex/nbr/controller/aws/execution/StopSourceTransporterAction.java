/*
 * Stops the source transporter instance at most once per request: it acts only when the execution
 * state asks for it, then clears that request. A failed stop is logged at debug level and
 * swallowed, so the request is cleared whether or not the stop worked.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;

public class StopSourceTransporterAction extends ActionBase {
    /**
     * Static, so it can be called directly with the AWS ticket and state types as well as through
     * execute.
     */
    protected static void stop(AwsJobTicket ticket, ExecutionState state) {
        if (false == state.shouldStopSourceTransporter()) {
            return;
        }

        try {
            Ec2Service source = ticket.getEc2Source();
            Vm.stop(source.getTransporter().getInstanceId(), source, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(
                    PluginInfoService.Component.GENERAL,
                    "Failed to stop source transporter",
                    ex
            );
        }

        // Reached after both a successful and a caught failed stop, so a later call returns at
        // once instead of retrying.
        state.setStopSourceTransporter(false);
    }

    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        stop((AwsJobTicket) ticket, (ExecutionState) state);
    }
}
