// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.vss;

public class QuiescingServiceException extends Exception {
    public enum REASON {
        INVALID_CREDENTIAL, FAILED
    }

    private final REASON reason;

    public QuiescingServiceException(REASON reason, String message) {
        super(message);
        this.reason = reason;
    }

    public REASON getReason() {
        return reason;
    }
}
