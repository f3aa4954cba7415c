/*
 * ActionException with reason STOPPED, thrown by ExecutionStack when the ticket's stop flag is
 * set.
 */
package com.ralvidex.nbr.controller.execution;

	public class StoppedActionException extends ActionException {

		private static final long serialVersionUID = 1L;

		public StoppedActionException() {
			super(FailureReason.STOPPED);
		}

	}
