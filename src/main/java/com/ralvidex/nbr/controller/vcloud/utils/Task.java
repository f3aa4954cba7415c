package com.ralvidex.nbr.controller.vcloud.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException.VcloudFailureReason;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

/**
 * A vSphere task of a vCloud VM: the VMware part's task, whose failures the vCloud actions see as
 * VcloudActionExceptions.
 */
public class Task extends com.ralvidex.nbr.controller.vmware.utils.Task
{
    public Task(String description)
    {
        super(description);
    }

    @Override
    public Object execute(VmwareService service, IStopToken stopToken) throws ActionException
    {
        try {
            return super.execute(service, stopToken);
        }
        catch (VmwareActionException ex) {
            throw translateVcloudException(ex);
        }
    }

    /**
     * Convert the specific Vmware server exceptions into generic or vCloud ActionExceptions.
     */
    public static ActionException translateVcloudException(final Throwable th, final String message)
    {
        return translateVcloudException(translateVmwareException(th, message));
    }

    /**
     * A failure of the VMware part's helpers as the vCloud actions know it: a VMware reason becomes
     * the vCloud reason of the same name, with the same message, cause, criticality, hint and
     * event. A reason that vCloud lacks is an internal error with the same cause. Any other
     * exception is returned as it is.
     */
    public static ActionException translateVcloudException(final ActionException ex)
    {
        if (!(ex instanceof VmwareActionException)) {
            return ex;
        }

        final String reason = ((VmwareActionException) ex).getVmwareReason().name();
        for (VcloudFailureReason vcloudReason : VcloudFailureReason.values()) {
            if (vcloudReason.name().equals(reason)) {
                final ActionException translated = new VcloudActionException(vcloudReason, ex.getMessage());
                translated.initCause(ex.getCause());
                translated.setStackTrace(ex.getStackTrace());
                translated.setCritical(ex.isCritical());
                translated.setHint(ex.getHint());
                return translated.setEvent(ex.getEvent());
            }
        }
        return new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex.getCause());
    }
}
