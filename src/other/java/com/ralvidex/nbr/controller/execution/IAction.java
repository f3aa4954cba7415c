/*
 * One step run by ExecutionStack: execute in list order, commit in reverse after all succeed,
 * cleanup in reverse after a stop or failure.
 */
package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

public interface IAction {

	void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException;

	void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException;
	
	void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException;
	
	boolean doesDataTransfer();
	
	String label();
}
