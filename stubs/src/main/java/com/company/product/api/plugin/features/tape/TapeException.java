// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.misc.GenericException;

public class TapeException extends GenericException {
    private TapeConstants.REASON reason;
    private boolean retry;

    public TapeException(String message) {
        super(message);
    }

    public TapeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeConstants.REASON getReason() {
        return reason;
    }

    public TapeException setReason(TapeConstants.REASON reason) {
        this.reason = reason;
        return this;
    }

    public TapeException setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }
}
