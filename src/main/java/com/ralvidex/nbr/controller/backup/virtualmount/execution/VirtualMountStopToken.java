/*
 * Exposes the wrapped request's isStop value as a stop token, read anew at each getStopFlag call
 * so a later stop is seen.
 */
package com.ralvidex.nbr.controller.backup.virtualmount.execution;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.ralvidex.nbr.controller.job.IStopToken;

public class VirtualMountStopToken implements IStopToken {
	private Request request;

	public VirtualMountStopToken(Request request) {
		this.request = request;
	}

	@Override
	public Boolean getStopFlag() {
		return request.isStop();
	}
}
