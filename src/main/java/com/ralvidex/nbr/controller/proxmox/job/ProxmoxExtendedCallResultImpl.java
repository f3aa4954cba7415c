package com.ralvidex.nbr.controller.proxmox.job;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;

/**
 * Proxmox result that marks change-tracking and missing-snapshot failures as retryable and maps
 * them to a generic result reason.
 */
public class ProxmoxExtendedCallResultImpl extends ExtendedCallResultImpl {

    public ProxmoxExtendedCallResultImpl(boolean success) {
        super(success);
    }

    public ProxmoxExtendedCallResultImpl(ActionException exception) {
        super(exception);
        // A null exception leaves only what the superclass constructor set.
        if (null == exception) {return;}
        if (exception instanceof ProxmoxActionException) {
            ProxmoxActionException proxmoxEx = (ProxmoxActionException) exception;
            if (ProxmoxActionException.ProxmoxFailureReason.CBT_FAILED.equals(proxmoxEx.getProxmoxReason())) {
                canRetry = true;
                reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
            } else if (ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_MISSING.equals(proxmoxEx.getProxmoxReason())) {
                canRetry = true;
                reason = ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING;
            }
        } else if (exception.getReason() == ActionException.FailureReason.EMPTY_DISKS_SET) {
            reason = ExtendedCallResult.REASON.SOURCE_DISK_MISSING;
        }
    }
}
