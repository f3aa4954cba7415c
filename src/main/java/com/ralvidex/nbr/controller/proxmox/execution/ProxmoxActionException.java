/*
 * Proxmox failure exception layered on ActionException: the base reason is always NESTED, and the
 * specific cause is carried as a ProxmoxFailureReason. Each constructor copies the reason's
 * critical flag into the inherited critical field; the message is either the reason's default text
 * or one supplied by the caller. translateProxmoxException turns any Throwable into this type,
 * returning existing instances unchanged and wrapping everything else as GENERIC.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

public class ProxmoxActionException extends ActionException {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant pairs a critical flag with a default message. Every constant listed passes
     * true, so every exception built from this enum is marked critical; a new non-critical reason
     * would pass false.
     */
    public enum ProxmoxFailureReason {
        GENERIC(true, "Generic Proxmox failure"),
        PROXMOX_SERVICE(true, "Proxmox Service failure"),
        VM_CREATION_FAILED(true, "Proxmox VM creation failure"),
        CBT_FAILED(true, "Proxmox CBT failure"),
        GUEST_AGENT_NOT_INSTALLED(true, "Proxmox guest agent is not installed"),
        GUEST_AGENT_NOT_RUNNING(true, "Proxmox guest agent is not running"),
        GUEST_AGENT_NOT_ENABLED(true, "Proxmox guest agent is disabled"),
        INVALID_THAW_STATUS(true, "Proxmox thaw status is invalid"),
        QUIESCING_SCRIPT_MISSING(true, "Quiescing script not installed"),
        QUIESCING_SCRIPT_PERMISSION_MISSING(true, "Quiescing script permission missing"),
        QUIESCING_THAW_SCRIPT_MISSING(true, "Quiescing thaw script not installed"),
        QUIESCING_THAW_SCRIPT_PERMISSION_MISSING(true, "Quiescing thaw script permission missing"),
        QUIESCING_THAW_FINALLY(true, "Quiescing thaw finally failed"),
        DIRTY_BITMAP_CREATION_FAILED(true, "Proxmox dirty bitmap creation failure"),
        DIRTY_BITMAP_DELETION_FAILED(true, "Proxmox dirty bitmap deletion failure"),
        DIRTY_BITMAP_EXPORT_FAILED(true, "Proxmox dirty bitmap export failure"),
        CBT_FILE_CREATION_FAILED(true, "Proxmox CBT file creation failure"),
        SNAPSHOT_CREATION_FAILED(true, "Proxmox Snapshot creation failure"),
        OVERLAY_CREATION_FAILED(true, "Proxmox overlay file creation failure"),
        SNAPSHOT_DELETION_FAILED(true, "Proxmox Snapshot deletion failure"),
        OVERLAY_DELETION_FAILED(true, "Proxmox overlay file deletion failure"),
        PRE_FREEZE_FAILED(true, "Proxmox pre-freeze failure"),
        POST_THAW_FAILED(true, "Proxmox post-thaw failure"),
        TRANSPORTER_LOCK(true, "Proxmox transporter lock"),
        NO_AVAILABLE_NBD_DEVICES(true, "Proxmox available NBD devices are less than source disks"),
        MOUNT_NBD_FAILED(true, "Proxmox mounting NBD failure"),
        GET_DISK_PATH_FAILED(true, "Proxmox getting disk path failure"),
        FREEZE_FAILED(true, "Proxmox freeze failure"),
        START_FAILED(true, "Proxmox start failure"),
        VM_LOCK_FAILED(true, "Proxmox lock failure"),
        VM_LOCKED(true, "Proxmox VM already locked"),
        VM_UUID_MISMATCH(true, "Proxmox VM UUID mismatch"),
        RESOURCE_NOT_FOUND(true, "The specified resource is not found."),
        VM_TEMPLATE_CREATION_FAILED(true, "Proxmox VM template creation failure"),
        VM_STATE(true, "Incompatible VM state"),
        SNAPSHOT_MISSING(true, "Snapshot is missing"),
        SNAPSHOT_REVERT_FAILED(true, "Proxmox VM snapshot revert failure"),
        VM_UPDATE_FAILED(true, "Proxmox VM update failure"),
        ISCSI_FAILURE(true, "iSCSI operation failed"),
        STORAGE_IS_NOT_SUPPORTED_SNAPSHOT(true, "Storage is not supported snapshot");

        /**
         * There is no getter; the outer class reads this directly in its constructors.
         */
        private final boolean critical;
        private final String message;

        ProxmoxFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * A null reason cannot be stored: every constructor dereferences reason.critical, so
     * construction fails with NullPointerException.
     */
    private ProxmoxFailureReason ProxmoxReason;

    public ProxmoxActionException(ProxmoxFailureReason reason) {
        // Because the base reason is always NESTED, callers that need the real cause must check
        // getProxmoxReason.
        super(FailureReason.NESTED, reason.getMessage());
        ProxmoxReason = reason;
        critical = reason.critical;
    }

    /**
     * The caller's message replaces the reason's default text entirely; the default is not
     * appended.
     */
    public ProxmoxActionException(ProxmoxFailureReason reason, String message) {
        super(FailureReason.NESTED, message);
        ProxmoxReason = reason;
        critical = reason.critical;
    }

    /**
     * Keeps the original throwable as the cause alongside the reason's default message.
     */
    public ProxmoxActionException(ProxmoxFailureReason reason, Throwable cause) {
        super(FailureReason.NESTED, reason.getMessage(), cause);
        ProxmoxReason = reason;
        critical = reason.critical;
    }

    public ProxmoxFailureReason getProxmoxReason() {
        return ProxmoxReason;
    }

    /**
     * For example, an IOException comes back as GENERIC with message "Generic Proxmox failure" and
     * the IOException as cause, while a ProxmoxActionException is returned as the same instance. A
     * null argument fails the instanceof test and yields GENERIC with a null cause.
     */
    public static ProxmoxActionException translateProxmoxException(Throwable ex) {
        if (ex instanceof ProxmoxActionException) {
            return (ProxmoxActionException) ex;
        } else {
            return new ProxmoxActionException(ProxmoxFailureReason.GENERIC, ex);
        }
    }

}
