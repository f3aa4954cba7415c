package com.ralvidex.nbr.controller.backup.flr.execution;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.ralvidex.nbr.controller.job.IStopToken;

/**
 * Stop token that mirrors the stop state of an item restore request.
 */
public class FlrStopToken implements IStopToken {
    private Request request;

    public FlrStopToken(final Request request) {
        this.request = request;
    }

    /**
     * acts as a stop flag for a procedure which uses this stopToken
     */
    @Override
    public Boolean getStopFlag() {
        return request.isStop();
    }
}
