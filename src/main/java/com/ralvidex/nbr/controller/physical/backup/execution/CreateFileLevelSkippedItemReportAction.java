package com.ralvidex.nbr.controller.physical.backup.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * Last action of the file-level backup stack: once the run is committed, it reports how many
 * items the transporter skipped while synchronizing the folders, so the report covers the whole
 * run.
 */
public class CreateFileLevelSkippedItemReportAction extends ActionBase {

    private void doExecute(FileLevelBackupState state) {
        long skipped = state.getStateInfo().getTotalIgnored();
        // A run that skipped nothing has nothing to report.
        if (0 < skipped) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "File level backup \"{0}\", recovery point \"{1}\": {2} item(s) skipped", state.getBackupId(),
                    state.getRecoveryPoint(), skipped);
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doExecute((FileLevelBackupState) state);
    }
}
