package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * One step run by ExecutionStack: execute runs in list order, commit in reverse order after every
 * execute succeeded, and cleanup in reverse from the current step on failure or stop.
 */
public interface IAction {

    void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException;

    void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException;
    void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException;

    /**
     * ExecutionStack treats the first action returning true as the transfer step.
     */
    boolean doesDataTransfer();
    
    String label();

    /**
     * Prepares the action to transfer the data again after a later step failed.
     *
     * @return true if the action can run again, false if it cannot be retried
     */
    default boolean prepareRetransfer(JobTicket ticket, ExecutionState<?> state) {
        return false;
    }
}
