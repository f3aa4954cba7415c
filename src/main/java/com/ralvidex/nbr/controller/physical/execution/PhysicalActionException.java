/*
 * Wraps physical-machine failures in the shared action exception. Each constructor reports the
 * generic NESTED reason to the base class and keeps the specific PhysicalFailureReason beside it.
 * The reason also supplies the default message and the critical flag that is copied onto the
 * inherited field.
 */
package com.ralvidex.nbr.controller.physical.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

public class PhysicalActionException extends ActionException {
	
	/**
	 * Every constant here is marked critical, so any exception built from this enum sets the
	 * inherited critical flag to true.
	 */
	public enum PhysicalFailureReason {
		QUIESCING_SCRIPT_MISSING(true, "Quiescing script not installed"),
		VOLUME_SNAPSHOT_CREATION_FAILED(true, "Volume snapshot creation failed"),
		VSS_SERVICE_NOT_AVAILABLE(true, "VSS service is not available"),
		NO_FREE_SPACE_FOR_SNAPSHOT(true, "There is no free space for snapshot"),
		OS_QUIESCING_FAILED(true, "OS quiescing failed."),
		ERROR(true, "Physical generic error");
		
		private final boolean critical;
		private final String message;
		
		PhysicalFailureReason(boolean critical, String message) {
			this.critical = critical;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}
	
	private PhysicalFailureReason physicalReason;

	public PhysicalActionException(PhysicalFailureReason reason) {
		super(FailureReason.NESTED, reason.getMessage());
		this.physicalReason = reason;
		this.critical = reason.critical;
	}
	
	/**
	 * The caller's message replaces the reason's text, but the reason and its critical flag are
	 * still recorded.
	 */
	public PhysicalActionException(PhysicalFailureReason reason, String message) {
		super(FailureReason.NESTED, message);
		this.physicalReason = reason;
		this.critical = reason.critical;
	}
	
	public PhysicalActionException(PhysicalFailureReason reason, Throwable th) {
		super(FailureReason.NESTED, reason.getMessage(), th);
		this.physicalReason = reason;
		this.critical = reason.critical;
	}

	public PhysicalFailureReason getPhysicalReason() {
		return physicalReason;
	}
}
