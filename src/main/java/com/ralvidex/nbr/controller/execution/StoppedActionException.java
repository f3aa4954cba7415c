/*
 * ActionException with reason STOPPED, which ExecutionStack throws when the ticket's stop flag is
 * set and answers with cleanup.
 */
package com.ralvidex.nbr.controller.execution;

public class StoppedActionException extends ActionException {
    private static final long serialVersionUID = 1L;
    public StoppedActionException() {
        this(FailureReason.STOPPED.getMessage());
    }
    public StoppedActionException(String message) {
        super(FailureReason.STOPPED, message);
    }
}
