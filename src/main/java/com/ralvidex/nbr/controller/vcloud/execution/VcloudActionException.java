/*
 * Carries a VcloudFailureReason alongside the base ActionException, whose own reason is always
 * NESTED. Each enum constant holds a default message and a default criticality. Every constructor
 * copies that flag into the inherited critical field. Callers such as SnapshotSourceAction switch
 * on getVcloudReason to pick events and may override the criticality afterwards.
 */
package com.ralvidex.nbr.controller.vcloud.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

public class VcloudActionException extends ActionException
{
private static final long serialVersionUID = 1L;
private VcloudFailureReason vcloudReason;

/**
 * The boolean is the default criticality. It is false for RESOURCE_BUSY, VCPUS_EXCEED_LIMIT,
 * CBT_FAILED, TIMEOUT, CONNECTION and UPDATE_VM_FOLDER, and true for every other constant.
 */
public enum VcloudFailureReason
{
    RESOURCE_BUSY(false, "Resource is busy"),
    TOOLS_NOT_INSTALLED(true, "VMware Tools are not installed"),
    TOOLS_NOT_RUNNING(true, "VMware Tools are not running"),
    TOOLS_OUT_UPDATE(true, "VMware Tools are out of date"),
    ALREADY_EXISTS(true, "Object with given attribute(s) already exists"),
    FILE_NAME_TOO_LONG(true, "VM name is too long"),
    FILE_TOO_LARGE(true, "File too large"),
    VCPUS_EXCEED_LIMIT(false,
            "Total number of virtual CPUs present or requested in virtual machines configuration has exceeded the limit on the host"),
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
    NO_DEFAULT_KMIP_SERVER(true, "Cannot apply encryption policy. You must set the default KMS cluster"),
    INDEPENDENT_DISK_FAILURE(true, "The VM is configured with independent disks");

    /**
     * Read directly by the enclosing exception's constructors; no getter exists for it.
     */
    private final boolean critical;
    private final String message;

    VcloudFailureReason(boolean critical, String message)
    {
        this.critical = critical;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/**
 * Uses the reason's default message as the exception text.
 */
public VcloudActionException(VcloudFailureReason reason)
{
    // With the base reason fixed to NESTED, code switching on getReason must consult
    // getVcloudReason for detail, as doExecute does.
    super(FailureReason.NESTED, reason.getMessage());
    vcloudReason = reason;
    critical = reason.critical;
}

/**
 * Replaces the text but still takes criticality from the reason.
 */
public VcloudActionException(VcloudFailureReason reason, String message)
{
    super(FailureReason.NESTED, message);
    vcloudReason = reason;
    critical = reason.critical;
}

/**
 * Keeps the given throwable as the cause, together with the reason's default message.
 */
public VcloudActionException(VcloudFailureReason reason, Throwable th)
{
    super(FailureReason.NESTED, reason.getMessage(), th);
    vcloudReason = reason;
    critical = reason.critical;
}

public VcloudFailureReason getVcloudReason() {
    return vcloudReason;
}
}
