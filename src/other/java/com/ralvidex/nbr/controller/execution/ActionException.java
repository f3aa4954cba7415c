/*
 * Checked exception that tags a failure with a FailureReason from a fixed enum, each reason
 * carrying a default message and a criticality flag. Every constructor copies the reason's flag
 * into the instance, and setCritical can later change it, so isCritical reports the instance's own
 * value, which may differ from the reason's. The message is the reason's text unless one is passed
 * explicitly, and a cause is optional. A PluginEventHolder event and a free-form hint can be
 * attached through setters that return the exception, so they chain onto construction.
 */
package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;

public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

    /**
     * Each constant is (critical, default message); the flag becomes the initial isCritical value
     * of an exception built with it, e.g. SSH_CONNECTION starts critical while SSH_COMMAND_TIMEOUT
     * does not. Constant order matters because isTapeIssue compares ordinals.
     */
    public static enum FailureReason {
        VSS_SERVICE_UNAVAILABLE(true, "VSS service is not available"),
        OS_QUIESCING_FAILED(true, "OS quiescing failed"),
        OS_QUIESCING_NOT_SUPPORTED(true, "OS quiescing is not supported"),
        OS_QUIESCING_CREDENTIALS(true, "Invalid credentials for OS quiescing"),
        SSH_CONNECTION(true, "SSH connection failed"),
        SSH_AUTHENTICATION(true, "SSH authentication failed"),
        SSH_COMMAND_TIMEOUT(false, "SSH command execution timeout"),
        SSH_COMMAND_FAILURE(false, "SSH command execution failed"),
        LOCAL_COMMAND_FAILURE(false, "Local command execution failed"),
        TRANSPORTER_INTERNAL_ERROR(true, "Transporter internal error"),
        TRANSPORTER_RESOURCES_ERROR(false, "Transporter memory allocation error"),
        TRANSPORTER_DISKLIB_ERROR(false, "VDDK library error"),
        TRANSPORTER_PROXY_DISKLIB_ERROR(false, "Proxy VDDK library error"),
        TRANSPORTER_PROTOCOL_ERROR(false, "Communication protocol error"),
        TRANSPORTER_DATA_TRANSFER_ERROR(false, "Data transfer size error"),
        TRANSPORTER_SOURCE_OBJECT_GENERIC(false, "Generic source disk failure"),
        TRANSPORTER_SOURCE_OBJECT_OPEN(false, "Failed to open source object"),
        TRANSPORTER_SOURCE_OBJECT_NOT_FOUND(false, "Source object not found"),
        TRANSPORTER_SOURCE_OBJECT_IS_BUSY(false, "Source object is busy"),
        TRANSPORTER_SOURCE_OBJECT_IS_FULL(true, "Transporter host resources are insufficient"),
        TRANSPORTER_SOURCE_OBJECT_WRONG_MODE(true, "Source object invalid mode"),
        TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED(true, "Corrupted object differential base"),
        TRANSPORTER_SNAPSHOT_OPERATION_FAILED(true, "Snapshot operation failed"),
        TRANSPORTER_TARGET_OBJECT_GENERIC(false, "Generic target object failure"),
        TRANSPORTER_TARGET_OBJECT_OPEN(false, "Failed to open target object"),
        TRANSPORTER_TARGET_OBJECT_NOT_FOUND(false, "Target object not found"),
        TRANSPORTER_TARGET_OBJECT_IS_BUSY(false, "Target object is busy"),
        /**
         * Shares its message text with TRANSPORTER_SOURCE_OBJECT_IS_FULL, so the two can be told
         * apart only through getReason, not the message.
         */
        TRANSPORTER_TARGET_OBJECT_IS_FULL(true, "Transporter host resources are insufficient"),
        TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST(true, "Target object already exists"),
        TRANSPORTER_TARGET_OBJECT_WRONG_MODE(true, "Target object invalid mode"),
        TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE(true, "Data decompression failure"),
        TRANSPORTER_SOURCE_HOST_CONNECTION(false, "Source host connection problem"),
        TRANSPORTER_SOURCE_HOST_AUTHENTICATION(true, "Source host authentication problem"),
        TRANSPORTER_SOURCE_HOST_TIMEOUT(false, "Source host operation timeout"),
        TRANSPORTER_SOURCE_HOST_LOST(false, "Source host connection lost"),
        TRANSPORTER_SOURCE_HOST_NOT_FOUND(true, "Source host not found"),
        TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND(true, "Secondary source host not found"),
        TRANSPORTER_SOURCE_SECONDARY_HOST_SSL_ERROR(true, "Secondary source host SSL error"),
        TRANSPORTER_SOURCE_NOT_LICENSED(true, "Source host not licensed"),
        TRANSPORTER_SOURCE_HOST_NO_VSS_SERVICE(false, "Source host no VSS service"),
        TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT(false, "Source host no free space for snapshot"),
        TRANSPORTER_TARGET_HOST_CONNECTION(false, "Target host connection problem"),
        TRANSPORTER_TARGET_HOST_AUTHENTICATION(true, "Source host authentication problem"),
        TRANSPORTER_TARGET_HOST_TIMEOUT(false, "Source host operation timeout"),
        TRANSPORTER_TARGET_HOST_LOST(false, "Source host connection lost"),
        TRANSPORTER_TARGET_HOST_NOT_FOUND(true, "Target host not found"),
        TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND(true, "Secondary target host not found"),
        TRANSPORTER_TARGET_SECONDARY_HOST_SSL_ERROR(true, "Secondary target host SSL error"),
        TRANSPORTER_TARGET_NOT_LICENSED(true, "Target host not licensed"),
        TRANSPORTER_PROXY_HOST_CONNECTION(false, "Proxy transporter connection problem"),
        TRANSPORTER_PROXY_HOST_TIMEOUT(false, "Proxy transporter operation timeout"),
        TRANSPORTER_PROXY_PROTOCOL_ERROR(false, "Proxy transporter protocol error"),
        TRANSPORTER_PROXY_HOST_AUTHENTICATION(true, "Proxy transporter authentication problem"),
        TRANSPORTER_BACKUP_REPOSITORY_INVALID(true, "Invalid backup repository"),
        TRANSPORTER_BACKUP_REPOSITORY_MISSING(true, "Missing backup repository"),
        TRANSPORTER_BACKUP_REPOSITORY_PERM(false, "Backup repository permissions problem"),
        TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED(true, "Corrupted backup repository"),
        TRANSPORTER_BACKUP_REPOSITORY_METADATA(true, "Corrupted backup repository metadata"),
        TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING(true, "Backup repository path missing"),
        TRANSPORTER_BACKUP_REPOSITORY_PATH_EXISTS(true, "Backup repository path already exists"),
        TRANSPORTER_BACKUP_REPOSITORY_PATH_TOO_LONG(true, "Backup repository path too long"),
        TRANSPORTER_BACKUP_REPOSITORY_IO(false, "Backup repository i/o error"),
        TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE(true, "No free space on backup repository"),
        TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT(true, "Space limit reached on backup repository"),
        TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY(true, "Backup repository is read-only"),
        TRANSPORTER_BACKUP_REPOSITORY_NETWORK(true, "Backup repository network share connection problem"),
        TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS(true, "Backup repository network share credentials problem"),
        TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT(true, "Backup repository is inconsistent"),
        TRANSPORTER_BACKUP_REPOSITORY_CONSOLIDATION(true, "Backup repository consolidation is in progress"),
        TRANSPORTER_BACKUP_REPOSITORY_LOCKED(false, "Backup repository is locked"),
        TRANSPORTER_BACKUP_REPOSITORY_SHIFTED(true, "Backup repository .shifts file exists"),
        TRANSPORTER_BACKUP_REPOSITORY_METADATA_BACKUP_EXISTS(true, "Backup repository metadata backup exists"),
        TRANSPORTER_BACKUP_OBJECT_CORRUPTED(true, "Corrupted backup object"),
        TRANSPORTER_BACKUP_OBJECT_MISSING(true, "Missing backup object"),
        TRANSPORTER_BACKUP_OBJECT_RP_MISSING(true, "Missing backup object recovery point"),
        TRANSPORTER_BACKUP_DISK_CORRUPTED(true, "Corrupted backup object disk"),
        TRANSPORTER_FLR_NOT_MOUNTED(true, "Disk is not mounted for FLR"),
        TRANSPORTER_FLR_PORTAL_BUSY(true, "iSCSI portal port is already in use"),
        TRANSPORTER_OLR_GENERIC(true, "Generic OLR failure"),
        TRANSPORTER_OLR_DB_OPEN(true, "Open DB failure"),
        TRANSPORTER_OLR_DB_UNSUPPORTED(true, "Unsupported DB version"),
        TRANSPORTER_PROXY_DIRECT_CONNECT_UNSUPPORTED(true, "Unsupported direct connect"),
        NESTED(true, "Stub"),
        STOPPED(true, "Stopped"),
        INTERNAL_ERROR(true, "Internal error"),
        INVALID_ADDRESS(true, "Invalid address"),
        MS_GRAPH_GENERIC(true, "MS Graph generic error"),
        MS_GRAPH_FORBIDDEN(true, "MS Graph Forbidden"),
        MS_GRAPH_INSUFFICIENT_SCOPE(true, "MS Graph insufficient scope"),
        MS_OUTLOOK_INSUFFICIENT_SCOPE(true, "MS Outlook insufficient scope"),
        MS_INSUFFICIENT_PERMISSIONS(true, "MS insufficient permissions"),
        MS_GRAPH_INCOMPLETE_RECOVERY(true, "MS Graph incomplete recovery"),
        MS_GRAPH_CONNECTION(true, "MS Graph connection error"),
        MS_GRAPH_MAILBOX_REST_API_NOT_ENABLED(true, "REST API is not yet supported for this mailbox"),
        MS_GRAPH_RESOURCE_NOT_FOUND(true, "Resource could not be discovered"),
        MS_GRAPH_MAILBOX_NOT_LICENSED(true, "Mailbox is not licensed"),
        MS_GRAPH_GUEST_MAILBOX(true, "Guest mailbox"),
        MS_GRAPH_ONE_DRIVE_NOT_ENOUGH_PERMISSION(true, "Not enough permission for OneDrive"),
        MS_GRAPH_EXPIRED_CLIENT_SECRET(true, "Expired client secret"),
        TRANSPORTER_CONNECTION(false, "Transporter connection"),
        TRANSPORTER_CONNECTION_REFUSED(true, "Transporter connection refused"),
        TRANSPORTER_CONNECTION_CLOSED(true, "Transporter connection input closed"),
        TRANSPORTER_CONNECTION_TIMEDOUT(false, "Transporter connection timed out"),
        TRANSPORTER_CONNECTION_EXCEPTION_DURING_READ_OPERATION(false, "Exception during read operation..."),
        NOT_SUPPORTED(true, "Not supported"),
        EMPTY_DISKS_SET(true, "No disks to synchronize"),
        EMPTY_FOLDERS_SET(true, "No folders to synchronize"),
        INVALID_ARGUMENT(true, "Invalid argument"),
        ATTRIBUTE_OPERATION(true, "Invalid attribure operation"),
        SECONDARY_NOT_SUPPORTED_OPERATION(true, "Fault tolerance is not support on a secondary vm"),
        ISCSI_TARGET_MOUNTED(true, "No iSCSI targets mounted"),
        NAS_INSUFFICIENT_RESOURCES(true, "NAS system insufficient resources"),
        TARGET_OBJECT_CANNOT_BE_CREATED(true, "Target object cannot be created"),
        MS_GRAPH_CBT_FAILED(true, "Office 365 CBT failure"),
        MS_GRAPH_TEAMS_NOT_LICENSED(true, "User don't have MS Teams license"),
        MS_GRAPH_PAYMENT_REQUIRED(true, "MS Graph payment required"),
        DISABLED_MAILBOX_PLACE(true, "Disabled mailbox folder"),

        /**
         * The block checked by isTapeIssue starts with TAPE_MEDIA_DEVICE_BUSY; two constants sit
         * on this one line, and inserting, removing or reordering constants up to
         * TAPE_BLOCKSIZE_NOT_SUPPORTED changes which reasons count as tape issues.
         */
        TAPE_MEDIA_DEVICE_BUSY(false, "Media device is busy"),TAPE_DRIVE_BUSY(false, "Tape drive is busy"),
        TAPE_MOVE_CHECK(true, "Cartridge move error"),
        TAPE_BAD_FORMAT(true, "Bad tape format"),
        TAPE_BAD_REPO_ID(true, "The id of inserted cartridge is wrong or repo is broken"),
        TAPE_DEVICE_IO_ERROR(true, "I/O device error"),
        TAPE_DEVICE_NOT_OPENED(true, "Can't open Tape Device"),
        TAPE_DRIVE_EMPTY(true, "Tape Drive is empty"),
        TAPE_DRIVE_FULL(true, "Tape Drive is not empty"),
        TAPE_IS_FULL(false, "The Cartridge is full"),
        ACCESS_DENIED(true, "Access denied"),
        DEVICE_REQUIRES_CLEANING(true, "Drive cleaning is required"),
        NO_DATA_DETECTED(false, "Cartridge is empty"),
        MEDIA_SLOT_EMPTY(true, "Slot is empty"),
        MEDIA_SLOT_FULL(true, "Slot is full"),
        TAPE_CARTRIDGE_PROTECTED(false, "Cartridge is write protected"),
        TAPE_COMPRESSION_NOT_SUPPORTED(true, "Hardware compression is not supported"),
        TAPE_BLOCKSIZE_NOT_SUPPORTED(true, "Block size is not supported"),
        CONNECTION_NOT_SECURE(true, "Pre-shared key is missing"),
        CERTIFICATE_EXPIRED(true, "Certificate has expired"),
        CERTIFICATE_NOT_YET_VALID(true, "Certificate has not been valid yet"),
        CERTIFICATE_CHANGED(true, "Certificate has been changed"),
        CA_CERTIFICATE_ABSENT(true, "CA Certificate is absent"),
        CERTIFICATE_FORGED(true, "Certificate is forged"),
        CERTIFICATE_CHAIN_FORGED(true, "Certificate chain is forged"),
        GENERIC_REASON(true, "Generic reason"),
        REPLICA_EXCLUSIVE_LOCK(false, "The replica is locked"),
        DO_ATTACH(false, "The replica do attach"),
        /**
         * Last constant; appending new constants after this one leaves isTapeIssue unaffected.
         */
        TRANSPORTER_EXCLUSIVE_LOCK(false, "The transporter is locked")
        ;

        /**
         * Default criticality for exceptions built with this reason; the exception keeps its own
         * copy, so setCritical never changes this value.
         */
        private final boolean critical;
        /**
         * Default exception text; constructors that take an explicit message ignore it for
         * getMessage on the exception.
         */
        private final String message;

        private FailureReason(final boolean critical, final String message) {
            this.critical = critical;
            this.message = message;
        }

        /**
         * Returns the reason's default text, which may differ from the exception's getMessage when
         * a custom message was supplied.
         */
        public String getMessage() {
            return message;
        }

        /**
         * Both bounds are strict, so TAPE_MEDIA_DEVICE_BUSY and TAPE_BLOCKSIZE_NOT_SUPPORTED
         * themselves return false, while every constant between them returns true: TAPE_DRIVE_BUSY
         * through TAPE_COMPRESSION_NOT_SUPPORTED, which includes ACCESS_DENIED,
         * DEVICE_REQUIRES_CLEANING, NO_DATA_DETECTED and the media slot reasons.
         */
        public boolean isTapeIssue() {
            return ordinal() > TAPE_MEDIA_DEVICE_BUSY.ordinal() && ordinal() < TAPE_BLOCKSIZE_NOT_SUPPORTED.ordinal();
        }
    }

	/**
	 * Set by every constructor; each constructor reads a field of the reason at once, so passing a
	 * null reason throws NullPointerException.
	 */
	protected FailureReason reason;
    /**
     * Null unless setEvent is called.
     */
    protected PluginEventHolder event;
    /**
     * Untyped extra data for whoever handles the exception; null unless setHint is called.
     */
    protected Object hint;
	/**
	 * Starts as the reason's flag and can be overridden later through setCritical.
	 */
	protected boolean critical;

	/**
	 * Uses the reason's default text, e.g. new ActionException(FailureReason.SSH_CONNECTION) has
	 * the message "SSH connection failed" and is critical.
	 */
	public ActionException(FailureReason reason) {
        super(reason.message);
        this.reason = reason;
        this.critical = reason.critical;
    }

    /**
     * The explicit message replaces the default text, while getReason().getMessage() still returns
     * the reason's own text.
     */
    public ActionException(FailureReason reason, String message) {
        super(message);
        this.reason = reason;
        this.critical = reason.critical;
    }

    /**
     * Keeps the reason's default text as the message; the cause is chained but its message is not
     * used.
     */
    public ActionException(FailureReason reason, Throwable th) {
        super(reason.message, th);
        this.reason = reason;
        this.critical = reason.critical;
    }

    /**
     * Both the custom message and the cause are kept, alongside the reason and its criticality.
     */
    public ActionException(FailureReason reason, String message, Throwable th) {
        super(message, th);
        this.reason = reason;
        this.critical = reason.critical;
    }

    public FailureReason getReason() {
        return this.reason;
    }

    /**
     * Reflects any setCritical call, e.g. an exception for SSH_COMMAND_TIMEOUT starts non-critical
     * and reports true after setCritical(true), while the reason's flag stays false.
     */
    public boolean isCritical() {
        return this.critical;
    }

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

    public PluginEventHolder getEvent() {
        return event;
    }

    /**
     * Returns this, so a call such as new ActionException(reason).setEvent(e).setHint(h) builds
     * and decorates in one expression before throwing.
     */
    public ActionException setEvent(PluginEventHolder event) {
        this.event = event;
        return this;
    }

    public Object getHint() {
        return hint;
    }

    /**
     * Returns this for the same chaining; any object, including null, is stored as given.
     */
    public ActionException setHint(Object hint) {
        this.hint = hint;
        return this;
    }
}
