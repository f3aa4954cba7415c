package com.ralvidex.nbr.controller.vme.job;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;

/**
 * {@link VmeExtendedCallResultImpl} holds extended info about
 * {@link ExtendedCallResult.REASON} and
 * marks whether the call may be retried.
 *
 */
public class VmeExtendedCallResultImpl extends ExtendedCallResultImpl {

	public VmeExtendedCallResultImpl(boolean success) {
		super(success);
	}

	public VmeExtendedCallResultImpl(ActionException exception) {
		super(exception);
		if (null != exception) {
			// CBT loss is the only VME reason, besides manager connection problems, that marks the
			// call retryable, and it is mapped to a differential error.
			if (exception instanceof VmeActionException && VmeActionException.VmeFailureReason.CBT_UNAVAILABLE
					== ((VmeActionException) exception).getVmeReason()) {
				this.canRetry = true;
				reason = ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR;
			} else if (exception instanceof VmeActionException
					&& VmeActionException.VmeFailureReason.MEMBER_CONFIG_AMBIGUOUS
					== ((VmeActionException) exception).getVmeReason()) {
				// The source VM cannot be told apart from the other guest
				// servers of its instance.
				reason = ExtendedCallResult.REASON.SOURCE_MEMBER_CONFIG_AMBIGUOUS;
				// Clearing the event drops whatever event the base constructor derived from the
				// exception, so only the specific reason reaches the result.
				event = null;
			} else if (exception instanceof VmeActionException
					&& VmeActionException.VmeFailureReason.IOTHREAD_DISK_NOT_SUPPORTED
					== ((VmeActionException) exception).getVmeReason()) {
				// The source disk is served by a QEMU I/O thread.
				reason = ExtendedCallResult.REASON.SOURCE_IOTHREAD_DISK_NOT_SUPPORTED;
				event = null;
			} else if (exception instanceof VmeActionException
					&& (VmeActionException.VmeFailureReason.MANAGER_UNAVAILABLE
					== ((VmeActionException) exception).getVmeReason()
					|| VmeActionException.VmeFailureReason.MANAGER_CONNECTION_LOST
					== ((VmeActionException) exception).getVmeReason())) {
				// Manager connection issues or loss are retryable.
				this.canRetry = true;
				// MANAGER_CONNECTION_LOST maps to CONNECTION_LOST and MANAGER_UNAVAILABLE maps to
				// CONNECTION_ERROR; both can be retried.
				reason = VmeActionException.VmeFailureReason.MANAGER_CONNECTION_LOST
						== ((VmeActionException) exception).getVmeReason()
						? ExtendedCallResult.REASON.HYPERVISOR_CONNECTION_LOST
						: ExtendedCallResult.REASON.HYPERVISOR_CONNECTION_ERROR;
				event = null;
			} else if (exception.getReason() == ActionException.FailureReason.EMPTY_DISKS_SET) {
				reason = ExtendedCallResult.REASON.SOURCE_DISK_MISSING;
			}
		}
	}

}
