/*
 * Copies replica-related files onto the replica VM. Each file token in the replication state whose
 * file exists is read into an upload ticket keyed by the token key, and all tickets are then
 * uploaded to the target VM in one call.
 */
package com.ralvidex.nbr.controller.vmware.replication.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

import java.util.HashMap;

public class SynchronizeFilesAction extends ActionBase
{

    private void doExecute(VmwareJobTicket ticket, ReplicationState state) throws ActionException
    {
        // A target VM reference is required before anything is read; without it the action fails
        // with an internal error.
        if (null == state.getTargetVmMor())
        {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        HashMap<String, Vm.FileTicket> fileTickets = new HashMap<>();
        for (FileToken file : state.getFileTokens().values())
        {
            // Tokens without a file, or whose file does not exist, are skipped; a later token with
            // the same key replaces an earlier ticket.
            if (null != file.getFile() && false != FileUtils.exists(file.getFile()))
            {
                try
                {
                    fileTickets.put(file.getKey(), (
                        new Vm.FileTicket(file.getKey()))
                            .setLabel(file.getLabel())
                            .setContent(FileUtils.read(file.getFile())
                    ));
                }
                catch (ActionException ex)
                {
                    // A read failure is logged with the file path and rethrown, so one unreadable
                    // file fails the whole action before any upload.
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to read replica related file \"" + file.getFile() + "\"");
                    throw ex;
                }
            }
        }

        // With no readable files nothing is uploaded and no VM object is created.
        if (false == fileTickets.isEmpty())
        {
            final VmwareService service = ticket.getVmwareTarget();
            try
            {
                Vm.uploadFiles(Vm.newObject(state.getTargetVmMor(), service), fileTickets, service);
            }
            catch (ActionException ex)
            {
                // Upload failures are only logged, so the action still succeeds when the files
                // could not be placed on the VM.
                PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            }
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        doExecute((VmwareJobTicket)ticket, (ReplicationState)state);
    }

}
