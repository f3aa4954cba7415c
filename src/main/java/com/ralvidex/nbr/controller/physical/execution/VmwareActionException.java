/*
 * Carries a VMware-specific failure reason inside the shared action exception. Each constructor
 * reports NESTED as the general reason and keeps the VmwareFailureReason for callers that need the
 * detail. It also copies the reason's critical flag onto the inherited field. The reason's text is
 * the message unless one is passed in.
 */
package com.ralvidex.nbr.controller.physical.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

public class VmwareActionException extends ActionException {

	private static final long serialVersionUID = 1L;

	/**
	 * Five reasons are marked non-critical: RESOURCE_BUSY, CBT_FAILED, TIMEOUT, CONNECTION and
	 * UPDATE_VM_FOLDER. Every other constant sets the critical flag to true.
	 */
	public enum VmwareFailureReason {
		
		RESOURCE_BUSY(false, "Resource is busy"),
		
		TOOLS_NOT_INSTALLED(true, "VMware Tools are not installed"),
		TOOLS_NOT_RUNNING(true, "VMware Tools are not running"),
		TOOLS_OUT_UPDATE(true, "VMware Tools are out of date"),
		
		ALREADY_EXISTS(true, "Object with given attribute(s) already exists"),
		
		FILE_NAME_TOO_LONG(true,"VM name is too long"),
		FILE_TOO_LARGE(true,"File too large"),
		
		INSUFFICIENT_RESOURCES(true, "Insufficient resources on host"),
		NO_DISK_SPACE(true, "Insufficient space on storage"),
		TOO_MANY_SNAPSHOT(true, "Too many snapshot levels"),
		
		CBT_FAILED(false, "VMware CBT failure"),
		CBT_REQUIRES_RESET(true, "VMware CBT requires reset"),
		CBT_RESET_FAILED(true, "VMware CBT reset failed"),
		RELOCATED_VM(true, "VMware VM has been relocated"),
		SNAPSHOT_MISSING(true, "Snapshot is missing"),
		DEVICE_OPERATION(true, "Device operation failed"),
		UNSUPPORTED(true, "Unsupported object"),
		
		TIMEOUT(false, "Operation timeout"),
		CONNECTION(false, "Connection error"),
		
		RESTRICTED_TO_MANAGEMENT(true, "Restricted to management server"),
		VERSION_UPGRADE(true, "VM hardware version upgrade not supported"),
		INVALID_NAME(true, "Invalid name"),
		VM_STATE(true, "Incompatible VM state"),
		SDRS_FAILURE(true, "Storage DRS failure"),
		ISCSI_FAILURE(true, "iSCSI operation failed"),
		VM_CONFIG(true, "Generic VM config fault"),
		UPDATE_VM_FOLDER(false, "Update VM folder fault");

		private final boolean critical;
		private final String message;

		VmwareFailureReason(boolean critical, String message) {
			this.critical = critical;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private VmwareFailureReason vmwareReason;

	public VmwareActionException(VmwareFailureReason reason) {
		super(FailureReason.NESTED, reason.getMessage());
		this.vmwareReason = reason;
		this.critical = reason.critical;
	}

	/**
	 * The supplied message replaces the reason's text, but the reason and its flag are kept, so a
	 * TIMEOUT built this way still yields critical false.
	 */
	public VmwareActionException(VmwareFailureReason reason, String message) {
		super(FailureReason.NESTED, message);
		this.vmwareReason = reason;
		this.critical = reason.critical;
	}

	/**
	 * Keeps the reason's own text as the message and passes the cause on to the base class.
	 */
	public VmwareActionException(VmwareFailureReason reason, Throwable th) {
		super(FailureReason.NESTED, reason.getMessage(), th);
		this.vmwareReason = reason;
		this.critical = reason.critical;
	}

	public VmwareFailureReason getVmwareReason() {
		return vmwareReason;
	}
}
