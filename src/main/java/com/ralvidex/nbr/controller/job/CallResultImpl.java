/*
 * Empty implementation of the call result interface, with no state.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.misc.call.CallResult;

public class CallResultImpl implements CallResult {
}
