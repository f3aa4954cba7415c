/*
 * Result of a controller call for this plugin, built either from a success flag or from an
 * ActionException; each constructor passes its argument straight to the base result.
 */
package com.ralvidex.nbr.controller.nutanix.job;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;

public class NutanixExtendedCallResultImpl extends ExtendedCallResultImpl {
    public NutanixExtendedCallResultImpl(final boolean success) {
        super(success);
    }

    public NutanixExtendedCallResultImpl(final ActionException exception) {
        super(exception);
    }
}
