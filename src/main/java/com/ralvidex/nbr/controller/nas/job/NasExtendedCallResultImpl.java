/*
 * Carries the result of a NAS job call, built from a success flag or an ActionException; both
 * constructors pass straight through to ExtendedCallResultImpl.
 */
package com.ralvidex.nbr.controller.nas.job;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;

public class NasExtendedCallResultImpl extends ExtendedCallResultImpl {
	
    public NasExtendedCallResultImpl(boolean success) {
        super(success);
    }

    public NasExtendedCallResultImpl(ActionException exception) {
        super(exception);
    }
}
