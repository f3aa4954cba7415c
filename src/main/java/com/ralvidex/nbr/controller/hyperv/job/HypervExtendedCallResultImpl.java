/*
 * Builds a call result either from a plain success flag or from an action failure, then refines
 * the retry flag and reason the base class set so that Hyper-V failures report a more specific
 * cause.
 */
package com.ralvidex.nbr.controller.hyperv.job;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;

public class HypervExtendedCallResultImpl extends ExtendedCallResultImpl {

    public HypervExtendedCallResultImpl(boolean success) {
        super(success);
    }

    public HypervExtendedCallResultImpl(ActionException exception) {
        super(exception);
        // A null exception keeps whatever the base constructor set. The CBT_REQUIRES_RESET and
        // CBT_FAILED reasons become a retryable differential error, and SNAPSHOT_MISSING becomes a
        // retryable missing-savepoint reason. Any other Hyper-V reason keeps the base values.
        if (null == exception) {return;}
        if (exception instanceof HypervActionException) {
            HypervActionException hypervEx = (HypervActionException) exception;
            if (hypervEx.getHypervReason().equals(HypervActionException.HypervFailureReason.CBT_REQUIRES_RESET) ||
                    hypervEx.getHypervReason().equals(HypervActionException.HypervFailureReason.CBT_FAILED)) {
                canRetry = true;
                reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
            } else if (hypervEx.getHypervReason().equals(HypervActionException.HypervFailureReason.SNAPSHOT_MISSING)) {
                canRetry = true;
                reason = ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING;
            }
        } else if (exception.getReason() == ActionException.FailureReason.EMPTY_DISKS_SET) {
            reason = ExtendedCallResult.REASON.SOURCE_DISK_MISSING;
        }
    }

}
