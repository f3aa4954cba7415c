/*
 * Call result for Office365 jobs: when an action fails with MS_GRAPH_CBT_FAILED, the result is
 * marked retryable and reported as a differential-tracking error.
 */
package com.ralvidex.nbr.controller.office365.job;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;

public class Office365ExtendedCallResultImpl extends ExtendedCallResultImpl {
    
    public Office365ExtendedCallResultImpl(boolean success) {
        super(success);
    }
    
    public Office365ExtendedCallResultImpl(ActionException e) {
        super(e);
        
        // With a null exception the result stays as the base class set it, and any other failure
        // reason keeps the base handling.
        if (null != e) {
            if (e.getReason().equals(ActionException.FailureReason.MS_GRAPH_CBT_FAILED)) {
                canRetry = true;
                reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
            }
        }
    }
    
}
