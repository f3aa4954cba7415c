// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr;

import com.company.product.api.plugin.misc.GenericException;

public class FlrException extends GenericException {
    public enum FlrFailureReason {
        INTERNAL_ERROR, TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT, TRANSPORTER_SOURCE_UNREADABLE
    }

    private final FlrFailureReason reason;

    public FlrException(String message, Throwable cause, FlrFailureReason reason) {
        super(message, cause);
        this.reason = reason;
    }

    public FlrException(String message) {
        this(message, null, null);
    }

    public FlrException(FlrFailureReason reason) {
        this(null, null, reason);
    }

    public FlrFailureReason getReason() {
        return reason;
    }
}
