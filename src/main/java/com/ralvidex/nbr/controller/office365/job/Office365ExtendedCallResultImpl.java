/*
 * Turns an action exception into a call result, marking two failure reasons as retryable and
 * mapping each to its own result reason; any other reason keeps whatever the superclass
 * constructor set.
 */
package com.ralvidex.nbr.controller.office365.job;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;

public class Office365ExtendedCallResultImpl extends ExtendedCallResultImpl
{
	public Office365ExtendedCallResultImpl(boolean success)
	{
		super(success);
	}

	public Office365ExtendedCallResultImpl(ActionException exception)
	{
		super(exception);
		if (null != exception)
			if (exception.getReason().equals(ActionException.FailureReason.MS_GRAPH_CBT_FAILED))
			{
				canRetry = true;
				reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
			}
			else if (exception.getReason().equals(ActionException.FailureReason.FULL_ACTIVE_BACKUP_REQUIRED))
			{
				canRetry = true;
				reason = ExtendedCallResult.REASON.FULL_ACTIVE_REQUIRED;
				// The event is cleared only for this reason; the differential case keeps it.
				event = null;
			}
	}
}
