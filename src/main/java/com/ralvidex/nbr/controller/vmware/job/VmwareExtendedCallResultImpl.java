/*
 * Turns the outcome of an action into a call result and, for a few known failures, overrides the
 * inherited retry flag and result reason. The superclass constructor runs first, so it sets the
 * defaults. This constructor then changes `canRetry` and `reason` only for the VMware and
 * empty-disk cases it recognises, and keeps the defaults for everything else.
 */
package com.ralvidex.nbr.controller.vmware.job;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;

public class VmwareExtendedCallResultImpl extends ExtendedCallResultImpl {

    public VmwareExtendedCallResultImpl(boolean success) {
        super(success);
    }

    /**
     * A null exception skips all mapping, so the result keeps only what `super(exception)` set.
     */
    public VmwareExtendedCallResultImpl(ActionException exception) {
        super(exception);

        if (null != exception) {
            if (exception instanceof VmwareActionException) {
                VmwareActionException vmwareEx = (VmwareActionException)exception;
                // Retryable differential error when the reason is CBT_FAILED or
                // CBT_REQUIRES_RESET, or when it is VM_STATE with a hint of exactly "power". A
                // null hint is checked first, so it never reaches `equals`.
                if (vmwareEx.getVmwareReason().equals(VmwareActionException.VmwareFailureReason.CBT_FAILED) ||
                    vmwareEx.getVmwareReason().equals(VmwareActionException.VmwareFailureReason.CBT_REQUIRES_RESET) ||
                    (vmwareEx.getVmwareReason().equals(VmwareActionException.VmwareFailureReason.VM_STATE) && null != vmwareEx.getHint() && vmwareEx.getHint().equals("power"))) {
                    canRetry = true;
                    reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
                } else
                if (vmwareEx.getVmwareReason().equals(VmwareActionException.VmwareFailureReason.CBT_RESET_FAILED)) {
                    // CBT_RESET_FAILED gets the same reason, but `canRetry` is left as the
                    // superclass set it.
                    reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
                } else
                if (vmwareEx.getVmwareReason().equals(VmwareActionException.VmwareFailureReason.SNAPSHOT_MISSING)) {
                    canRetry = true;
                    reason = ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING;
                }
            } else
            if (exception.getReason() == ActionException.FailureReason.EMPTY_DISKS_SET) {
                reason = ExtendedCallResult.REASON.SOURCE_DISK_MISSING;
            }
        }
    }
}
