/*
 * Translates a failed action into the generic call result's reason and retry flag, adding cases
 * for vCloud-specific failures. It first lets the base class fill in its defaults from the
 * exception. It then overrides the reason and sometimes the retry flag for a few failure kinds.
 */
package com.ralvidex.nbr.controller.vcloud.job;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;

public class VcloudExtendedCallResultImpl extends ExtendedCallResultImpl {

    public VcloudExtendedCallResultImpl(boolean success) {
        super(success);
    }

    public VcloudExtendedCallResultImpl(ActionException exception) {
        super(exception);
        // A null exception keeps the superclass defaults untouched.
        if (null != exception) {
            if (exception instanceof VcloudActionException) {
                VcloudActionException vmwareEx = (VcloudActionException) exception;
                // VM_STATE counts only when the hint is exactly "power". Any other hint, or none,
                // falls through every branch and keeps the superclass reason.
                if (vmwareEx.getVcloudReason().equals(VcloudActionException.VcloudFailureReason.CBT_FAILED) ||
                        vmwareEx.getVcloudReason().equals(VcloudActionException.VcloudFailureReason.CBT_REQUIRES_RESET) ||
                        (vmwareEx.getVcloudReason().equals(VcloudActionException.VcloudFailureReason.VM_STATE) &&
                                null != vmwareEx.getHint() && vmwareEx.getHint().equals("power"))) {
                    reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
                    canRetry = true;
                } else if (vmwareEx.getVcloudReason().equals(VcloudActionException.VcloudFailureReason.CBT_RESET_FAILED)) {
                    reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
                } else if (vmwareEx.getVcloudReason().equals(VcloudActionException.VcloudFailureReason.SNAPSHOT_MISSING)) {
                    reason = ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING;
                    canRetry = true;
                }
            } else if (exception.getReason() == ActionException.FailureReason.EMPTY_DISKS_SET) {
                reason = ExtendedCallResult.REASON.SOURCE_DISK_MISSING;
            }
        }

    }

}
