package com.ralvidex.nbr.controller.aws.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * Starts the recovered instance, which the recovery leaves stopped, when the recovery job asks
 * for it. A failure to start is reported but does not fail the recovery.
 */
public class LaunchInstanceAction extends ActionBase {

    private static boolean shouldLaunch(AwsJobTicket ticket) throws ActionException {
        if (ticket.getJob() instanceof AwsEc2BackupRecoveryJob) {
            return ticket.getBackupRecoveryJob().isPowerVmOn();
        } else if (ticket.getJob() instanceof AwsEc2TapeBackupRecoveryJob) {
            return ticket.getTapeBackupRecoveryJob().isPowerVmOn();
        }
        throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
    }

    private void doExecute(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        if (null == state.getRecoveredInstance() || false == shouldLaunch(ticket)) {
            return;
        }

        try {
            if (null == Vm.startAndInit(state.getRecoveredInstance(), ticket.getEc2Target(), ticket.getStopToken())) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Instance start failed");
            }
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.AWS, "Failed to launch recovered instance", ex);
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doExecute((AwsJobTicket) ticket, (RecoveryState) state);
    }
}
