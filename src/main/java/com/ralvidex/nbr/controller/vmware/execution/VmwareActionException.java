/*
 * Gives ActionException a VMware-specific reason. Every constructor sets the base reason to
 * NESTED, so handlers test getVmwareReason, and each copies the critical flag from the chosen
 * reason. Handlers such as SnapshotSourceAction.execute may later override that flag with
 * setCritical.
 */
package com.ralvidex.nbr.controller.vmware.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

public class VmwareActionException extends ActionException {

	private static final long serialVersionUID = 1L;

    private VmwareFailureReason vmwareReason;

    /**
     * Each constant pairs a default criticality with a message used when no explicit message is
     * given. Example: TIMEOUT starts non-critical with "Operation timeout".
     */
    public static enum VmwareFailureReason {
        RESOURCE_BUSY(false, "Resource is busy"),
        TOOLS_NOT_INSTALLED(true, "VMware Tools are not installed"),
        TOOLS_NOT_RUNNING(true, "VMware Tools are not running"),
        TOOLS_OUT_UPDATE(true, "VMware Tools are out of date"),
        ALREADY_EXISTS(true, "Object with given attribute(s) already exists"),
        FILE_NAME_TOO_LONG(true, "VM name is too long"),
        FILE_TOO_LARGE(true, "File too large"),
        VCPUS_EXCEED_LIMIT(false, "Total number of virtual CPUs present or requested in virtual machines configuration has exceeded the limit on the host"),
        INSUFFICIENT_RESOURCES(true, "Insufficient resources on host"),
        NO_DISK_SPACE(true, "Insufficient space on storage"),
        TOO_MANY_SNAPSHOT(true, "Too many snapshot levels"),
        CBT_FAILED(false, "VMware CBT failure"),
        CBT_REQUIRES_RESET(true, "VMware CBT requires reset"),
        CBT_RESET_FAILED(true, "VMware CBT reset failed"),
        CBT_CHANGE_TRACKING(true, "VMware CBT change tracking version"),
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
        UPDATE_VM_FOLDER(false, "Update VM folder fault"),
        INDEPENDENT_DISK_FAILURE( true, "The VM is configured with independent disks"),
        RESTRICTED_VERSION(true, "Restricted version"),
        CONVERT_VM_TEMPLATE_FAILURE(true, "Convert VM to VM template fault"),
        CONVERT_TEMPLATE_TO_VM_FAILURE(true, "Convert VM template to VM fault"),
        VM_TYPE_CHANGED( true, "VM type has changed" ),
        MIGRATION_TIMEOUT(true, "Migration timeout");

        private final boolean critical;
        private final String message;

        VmwareFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Uses the reason's own message as the exception message.
     */
    public VmwareActionException(VmwareFailureReason reason) {
        super(ActionException.FailureReason.NESTED, reason.getMessage());
        this.vmwareReason = reason;
        // Sets the critical flag inherited from ActionException; a later setCritical call replaces
        // it.
        this.critical = reason.critical;
    }

    /**
     * The explicit message replaces the reason's text, but criticality still comes from the
     * reason.
     */
    public VmwareActionException(VmwareFailureReason reason, String message, Throwable th) {
        super(ActionException.FailureReason.NESTED, message, th);
        this.vmwareReason = reason;
        this.critical = reason.critical;
    }

    /**
     * Same as above but without a cause.
     */
    public VmwareActionException(VmwareFailureReason reason, String message) {
        super(ActionException.FailureReason.NESTED, message);
        this.vmwareReason = reason;
        this.critical = reason.critical;
    }

    /**
     * Keeps the reason's message and attaches the given cause.
     */
    public VmwareActionException(VmwareFailureReason reason, Throwable th) {
        super(ActionException.FailureReason.NESTED, reason.getMessage(), th);
        this.vmwareReason = reason;
        this.critical = reason.critical;
    }

    public VmwareFailureReason getVmwareReason() {
        return this.vmwareReason;
    }
}
