/*
 * Exception for JSON remote-call failures that always reports the parent reason NESTED and keeps
 * its own, finer FailureReason alongside it. Every constructor copies that reason's critical flag
 * into the inherited critical field, so callers that read the parent's flag see the value fixed
 * per reason below.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote;

import com.ralvidex.nbr.controller.execution.ActionException;

public class JsonActionException extends ActionException {

    /**
     * Each reason fixes a critical flag and a default message; the three connection reasons are
     * non-critical and the other three are critical.
     */
    public enum FailureReason {

        CONNECTION_TIMEOUT(false, "Connection timeout"),
        CONNECTION_REFUSED(false, "Connection refused"),
        CONNECTION_ERROR(false, "Connection error"),
        INVALID_REQUEST(true, "Invalid request properties"),
        CANNOT_SEND_REQUEST(true, "Cannot send request"),
        READ_TIMED_OUT(true, "Read timed out");

        private final boolean critical;
        private final String message;
        
        private FailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
    
    private static final long serialVersionUID = 1L;

    /**
     * Read through getJsonFailureReason, which JsonIoHandler uses to pick an error code, since the
     * parent reason is always NESTED.
     */
    private FailureReason failureReason;

    public JsonActionException(FailureReason reason) {
        super(ActionException.FailureReason.NESTED, reason.getMessage());
        this.failureReason = reason;
        this.critical = reason.critical;
    }

    /**
     * The given message replaces the reason's default text; the reason still decides the critical
     * flag.
     */
    public JsonActionException(FailureReason reason, String message) {
        super(ActionException.FailureReason.NESTED, message);
        this.failureReason = reason;
        this.critical = reason.critical;
    }

    public JsonActionException(FailureReason reason, Throwable cause) {
        super(ActionException.FailureReason.NESTED, reason.getMessage(), cause);
        this.failureReason = reason;
        this.critical = reason.critical;
    }

    public JsonActionException(FailureReason reason, String message, Throwable cause) {
        super(ActionException.FailureReason.NESTED, message, cause);
        this.failureReason = reason;
        this.critical = reason.critical;
    }

    public FailureReason getJsonFailureReason() {
        return failureReason;
    }

}
