/*
 * Builds a call result from either a success flag or an ActionException, passing each straight to
 * the shared base result.
 */
package com.ralvidex.nbr.controller.physical.job;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;

public class PhysicalExtendedCallResultImpl extends ExtendedCallResultImpl {

	public PhysicalExtendedCallResultImpl(boolean success) {
		super(success);
	}

	public PhysicalExtendedCallResultImpl(ActionException exception) {
		super(exception);
	}

}
