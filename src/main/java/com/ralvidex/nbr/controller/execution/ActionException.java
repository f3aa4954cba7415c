/*
 * Defines a checked exception that tags each failure with a reason from a fixed catalogue, where
 * each reason has a default criticality flag and a default text, and that carries optional
 * per-failure data for handlers to read back. A constructor picks a FailureReason and copies its
 * flag into the instance. Fluent setters then attach the event holder, hint, disposition,
 * retransfer and keep-objects requests, transporter details and error endpoint. Each setter
 * returns the same exception, so calls can be chained on the throw expression. The reason enum
 * answers two grouping questions, one by declaration position and one by set membership, and a
 * static helper walks a cause chain to recover the first non-empty transporter details stored on
 * any nested instance.
 */
package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.EnumSet;
import java.util.Set;

/**
 * Extends Exception, so callers must catch or declare it. Every constructor sets reason and
 * critical. All other state starts at Java defaults (null or false), except disposition, and is
 * filled in afterwards through the setters.
 */
public class ActionException extends Exception {

    /**
     * Exception is Serializable, and a fixed identifier keeps it from being derived from the class
     * shape; changing fields leaves compatibility to Java's default serialization rules.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Upper bound on how many links findTransporterDetails follows. It ends the walk on very deep
     * chains, and on a chain whose causes loop back, which following getCause alone would never
     * leave.
     */
    private static final int MAX_CAUSE_DEPTH   = 32;

    /**
     * Each constant pairs a default criticality flag with a message that becomes the exception
     * text when no explicit message is given. Messages are not unique:
     * TRANSPORTER_SOURCE_OBJECT_IS_FULL and TRANSPORTER_TARGET_OBJECT_IS_FULL share one text, as
     * do DRIVE_ITEM_LOCKED and NOT_ALLOWED. Code that must tell failures apart has to compare
     * constants, not strings. Declaration order matters to isTapeIssue.
     */
    public enum FailureReason {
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
        TRANSPORTER_JTR_INVALID_JAR_NAME(false, "Invalid JAR name"),
        TRANSPORTER_JTR_MISSING_JAR(false, "Missing JAR"),
        TRANSPORTER_JTR_INVALID_OPTIONS(false, "Invalid JAR options"),
        TRANSPORTER_JTR_PROHIBIT_OPTION(false, "Prohibit JAR option"),
        TRANSPORTER_DATA_TRANSFER_ERROR(false, "Data transfer size error"),
        TRANSPORTER_SOURCE_OBJECT_GENERIC(false, "Generic source disk failure"),
        TRANSPORTER_SOURCE_OBJECT_OPEN(false, "Failed to open source object"),
        TRANSPORTER_SOURCE_OBJECT_NOT_FOUND(false, "Source object not found"),
        TRANSPORTER_SOURCE_EXTERNAL_OBJECT_NOT_FOUND(true, "External object not found"),
        TRANSPORTER_SOURCE_OBJECT_IS_BUSY(false, "Source object is busy"),
        TRANSPORTER_SOURCE_OBJECT_IO(false, "Source object i/o failure"),
        TRANSPORTER_SOURCE_OBJECT_LISTING(true, "Source folder listing failed"),
        TRANSPORTER_SOURCE_OBJECT_UNREADABLE(false, "Source file or folder is corrupted or unreadable"),
        TRANSPORTER_SOURCE_OBJECT_IS_FULL(true, "Transporter host resources are insufficient"),
        TRANSPORTER_SOURCE_OBJECT_WRONG_MODE(true, "Source object invalid mode"),
        TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED(true, "Corrupted object differential base"),
        TRANSPORTER_SNAPSHOT_OPERATION_FAILED(true, "Snapshot operation failed"),
        TRANSPORTER_TARGET_OBJECT_GENERIC(false, "Generic target object failure"),
        TRANSPORTER_TARGET_OBJECT_OPEN(false, "Failed to open target object"),
        TRANSPORTER_TARGET_OBJECT_NOT_FOUND(false, "Target object not found"),
        TRANSPORTER_TARGET_OBJECT_IS_BUSY(false, "Target object is busy"),
        TRANSPORTER_TARGET_OBJECT_IS_FULL(true, "Transporter host resources are insufficient"),
        TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST(true, "Target object already exists"),
        TRANSPORTER_TARGET_OBJECT_WRONG_MODE(true, "Target object invalid mode"),
        TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE(true, "Data decompression failure"),

        TRANSPORTER_SOURCE_HOST_CONNECTION(false, "Source host connection problem"),
        TRANSPORTER_SOURCE_HOST_AUTHENTICATION(true, "Source host authentication problem"),
        TRANSPORTER_SOURCE_HOST_TIMEOUT(false, "Source host operation timeout"),
        TRANSPORTER_SOURCE_HOST_LOST(false, "Source host connection lost"),
        TRANSPORTER_SOURCE_HOST_NOT_FOUND(true, "Source host not found"),
        TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND(true,"Secondary source host not found"),
        TRANSPORTER_SOURCE_SECONDARY_HOST_SSL_ERROR(true, "Secondary source host SSL error"),
        TRANSPORTER_SOURCE_NOT_LICENSED(true, "Source host not licensed"),
        TRANSPORTER_SOURCE_HOST_NO_VSS_SERVICE(false, "Source host no VSS service"),
        TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT(false, "Source host no free space for snapshot"),

        TRANSPORTER_TARGET_HOST_CONNECTION(false, "Target host connection problem"),
        TRANSPORTER_TARGET_HOST_AUTHENTICATION(true, "Target host authentication problem"),
        TRANSPORTER_TARGET_HOST_TIMEOUT(false, "Target host operation timeout"),
        TRANSPORTER_TARGET_HOST_LOST(false, "Target host connection lost"),
        TRANSPORTER_TARGET_HOST_NOT_FOUND(true, "Target host not found"),
        TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND(true,"Secondary target host not found"),
        TRANSPORTER_TARGET_SECONDARY_HOST_SSL_ERROR(true, "Secondary target host SSL error"),
        TRANSPORTER_TARGET_NOT_LICENSED(true, "Target host not licensed"),

        TRANSPORTER_PROXY_HOST_CONNECTION(false, "Proxy transporter connection problem"),
        TRANSPORTER_PROXY_HOST_TIMEOUT(false, "Proxy transporter operation timeout"),
        TRANSPORTER_PROXY_PROTOCOL_ERROR(false, "Proxy transporter protocol error"),
        TRANSPORTER_PROXY_HOST_AUTHENTICATION(true, "Proxy transporter authentication problem"),

        TRANSPORTER_BACKUP_REPOSITORY_INVALID(true, "Invalid backup repository"),
        TRANSPORTER_BACKUP_REPOSITORY_MISSING(true, "Missing backup repository"),
        TRANSPORTER_BACKUP_REPOSITORY_PERM(false, "Backup repository permissions problem"),
        TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED(true, ("The selected recovery point contains corrupted metadata and should be deleted." +
                                                       " Please select another recovery point and try again later.")),
        TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT(true, "Backup repository hit storage API limit"),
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
        TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT(true, "Backup repository network share is already connected with different credentials"),
        TRANSPORTER_BACKUP_REPOSITORY_DEFAULT_RETENTION(true, "Backup repository bucket has default object lock retention enabled"),
        TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT(true, "Backup repository is inconsistent"),
        TRANSPORTER_BACKUP_REPOSITORY_CONSOLIDATION(true, "Backup repository consolidation is in progress"),
        TRANSPORTER_BACKUP_REPOSITORY_LOCKED(false, "Backup repository is locked"),
        TRANSPORTER_BACKUP_REPOSITORY_SHIFTED(true, "Backup repository .shifts file exists"),
        TRANSPORTER_BACKUP_REPOSITORY_METADATA_BACKUP_EXISTS(true, "Backup repository metadata backup exists"),
        TRANSPORTER_BACKUP_REPOSITORY_OBJECT_TOO_LARGE(true, "Backup repository object too large"),

        TRANSPORTER_BACKUP_OBJECT_CORRUPTED(true, "Corrupted backup object"),
        TRANSPORTER_BACKUP_OBJECT_MISSING(true, "Missing backup object"),
        TRANSPORTER_BACKUP_OBJECT_RP_MISSING(true, "Missing backup object recovery point"),
        TRANSPORTER_BACKUP_DISK_CORRUPTED(true, "Corrupted backup object disk"),

        TRANSPORTER_COMMAND_TIMEOUT(true, "Transporter execute command timeout"),
        TRANSPORTER_FLR_NOT_MOUNTED(true, "Disk is not mounted for FLR"),
        TRANSPORTER_FLR_PORTAL_BUSY(true, "iSCSI portal port is already in use"),

        TRANSPORTER_OLR_GENERIC(true, "Generic OLR failure"),
        TRANSPORTER_OLR_DB_OPEN(true, "Open DB failure"),
        TRANSPORTER_OLR_DB_UNSUPPORTED(true, "Unsupported DB version"),
        TRANSPORTER_PROXY_DIRECT_CONNECT_UNSUPPORTED(true, "Unsupported direct connect"),

        TRANSPORTER_CACHE_FOLDER_TMP_NO_SPACE(true, "No free space on Java transporter cache folder"),
        TRANSPORTER_TAPE_DEVICE_INCONSISTENT(true, "Tape device is inconsistent"),

        NESTED(true, "Stub"),

        STOPPED(true, "Stopped"),
        INTERNAL_ERROR(true, "Internal error"),
        INVALID_ADDRESS(true, "Invalid address"),

        MS_GRAPH_GENERIC(true, "MS Graph generic error"),
        MS_GRAPH_TEAMS_CHANNEL_TABS_ALREADY_HAS_MAX(true, "The maximum limit of 50 tabs for the team was exceeded"),
        MS_PATH_IS_TOO_LONG(true, "Some of the items cannot be recovered because path of item(s) is too long"),
        MS_GRAPH_FORBIDDEN(true, "MS Graph Forbidden"),
        MS_GRAPH_INSUFFICIENT_SCOPE(true, "MS Graph insufficient scope"),
        MS_OUTLOOK_INSUFFICIENT_SCOPE(true, "MS Outlook insufficient scope"),
        MS_INSUFFICIENT_PERMISSIONS(true, "MS insufficient permissions"),
        MS_GRAPH_INCOMPLETE_RECOVERY(true, "MS Graph incomplete recovery"),
        MS_GRAPH_CONNECTION(true, "MS Graph connection error"),
        MS_GRAPH_MAILBOX_REST_API_NOT_ENABLED(true, "REST API is not yet supported for this mailbox"),
        MS_GRAPH_RESOURCE_NOT_FOUND(true, "Resource could not be discovered"),
        MS_GRAPH_MAILBOX_NOT_LICENSED(true, "Mailbox is not licensed"),
        MS_GRAPH_MAILBOX_NOT_LICENSED_ICT47(true, "Mailbox is not licensed ICT47"),
        MS_GRAPH_GUEST_MAILBOX(true, "Guest mailbox"),
        MS_GRAPH_ONE_DRIVE_NOT_ENOUGH_PERMISSION(true, "Not enough permission for OneDrive"),
        MS_GRAPH_EXPIRED_CLIENT_SECRET(true, "The provided Azure client secret keys are expired. Create new keys in the Azure Portal to support Microsoft 365 related activities."),

        MS_GRAPH_TOO_MANY_REQUESTS(true, "429 TOO_MANY_REQUESTS"),
        MS_GRAPH_INTERNAL_SERVER_ERROR(true, "500 INTERNAL_SERVER_ERROR"),
        MS_GRAPH_SERVICE_UNAVAILABLE(true, "503 SERVICE_UNAVAILABLE"),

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
        RESOURCE_LOCKED(true, "Office 365 resource locked"),
        DRIVE_ITEM_LOCKED(true, "The file/folder is locked because it has been checked-out by another user and cannot be overwritten"),
        FULL_ACTIVE_BACKUP_REQUIRED(true, "Microsoft 365 API mode changed. Full Active backup is required."),
        MS_GRAPH_TEAMS_NOT_LICENSED(true, "User don't have MS Teams license"),

        MS_GRAPH_PAYMENT_REQUIRED(true, "MS Graph payment required"),
        DISABLED_MAILBOX_PLACE(true, "Disabled mailbox folder"),
        GROUP_MAILBOX_NO_MEMBERS(true, "Group mailbox does not contain any members"),
        MS_API_QUOTA_EXCEEDED(true, "MS API ErrorQuotaExceeded"),
        MS_EWS_DISABLED(true, "Exchange Web Services (EWS) is disabled for the mailbox"),
        OVER_LIMIT_ITEM(true, "The maximum limit of 50 tabs for the team was exceeded."),
        NEW_SUBSITES_ARE_NOT_AVAILABLE_IN_THIS_SITE(true, "The selected destination site does not allow subsites. " +
                "Please choose a different site that supports subsites."),
        SITE_HAS_THE_MAXIMUM_NUMBER_OF_SUBSITES(true, "The selected destination site has reached the maximum number of allowed subsites. " +
                "Please choose a different site that supports additional subsites."),
        MS_EWS_TRY_AGAIN_LATER(true,
                "Microsoft service is currently unable to handle this request. This may be caused by " +
                        "throttling or temporary unavailability. To mitigate, reduce job concurrency or job size, and try again later."),
        NO_BUFFER_SPACE_AVAILABLE(true, "No buffer space available (maximum connections reached?): recv failed"),
        MS_GRAPH_TEAMS_EXCEED_COUNT_CHANNELS(true, "The total number of channels exceeds the Microsoft limitation of 1000 channels per team."),
        NO_ITEMS_FOR_BACKUP(true, "No types for backup. Messages, Calendars, Contacts, OneNotes, In-Place Archive, In-Place Hold " +
                "and Litigation Hold can be automatically disabled from backup if permissions are not enough."),

        OUT_OF_MEMORY(true, "Not enough available RAM to run operation. Please increase available RAM (max.heap.size.megabyte) for Java Transporter, or decrease count of parallel jobs."),

        /**
         * Lower bound of the span that isTapeIssue tests by ordinal. Inserting, removing or moving
         * constants between here and TAPE_BLOCKSIZE_NOT_SUPPORTED changes which reasons count as
         * tape issues.
         */
        TAPE_MEDIA_DEVICE_BUSY(false, "Media device is busy"),
        TAPE_DRIVE_BUSY(false, "Tape drive is busy"),
        TAPE_MOVE_CHECK(true, "Cartridge move error"),
        TAPE_BAD_FORMAT(true, "Bad tape format"),
        TAPE_BAD_REPO_ID(true, "The id of inserted cartridge is wrong or repo is broken"),
        TAPE_DEVICE_IO_ERROR(true, "I/O device error"),
        TAPE_DEVICE_HARDWARE_ERROR(true, "Tape drive reported a hardware error"),
        TAPE_MEDIUM_ERROR(true, "Tape media error"),
        TAPE_DEVICE_INTERFACE_ERROR(true, "Tape interface error"),
        TAPE_DEVICE_NOT_OPENED(true, "Can't open Tape Device"),
        TAPE_DRIVE_EMPTY(true, "Tape Drive is empty"),
        TAPE_DRIVE_FULL(true, "Tape Drive is not empty"),
        TAPE_UNDER_CALIBRATION(false, "Tape drive is calibrating media"),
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
        TRANSPORTER_EXCLUSIVE_LOCK(false, "The transporter is locked"),
        NOT_ALLOWED(true, "The file/folder is locked because it has been checked-out by another user and cannot be overwritten"),
        HOST_NO_FREE_SPACE_FOR_LOCATION(true, "Host has no free space for overlay files"),
        VM_HAS_ZEROINIT(true, "The VM has a disk containing the zeroinit filter"),
        OVERLAY_FILE_DETACHED(true, "The overlay file is not attached to the VM and was kept in its storage location"),
        TAPE_DRIVE_NOT_REPORTED(true, "Tape drive is not reported by the media changer");

        /**
         * Membership list for isTransporterTrustIssue. Besides the certificate and pre-shared key
         * reasons, it includes the proxy connection, plain connection, refused, timed-out and
         * invalid address reasons. A static field in an enum is initialized after all constants
         * exist, so listing them here is valid, and EnumSet gives constant-time contains checks.
         */
        private static final Set<FailureReason> TRANSPORTER_TRUST_ISSUES = EnumSet.of(
                TRANSPORTER_PROXY_HOST_CONNECTION,
                TRANSPORTER_CONNECTION,
                TRANSPORTER_CONNECTION_REFUSED,
                TRANSPORTER_CONNECTION_TIMEDOUT,
                INVALID_ADDRESS,
                CONNECTION_NOT_SECURE,
                CERTIFICATE_EXPIRED,
                CERTIFICATE_NOT_YET_VALID,
                CERTIFICATE_CHANGED,
                CA_CERTIFICATE_ABSENT,
                CERTIFICATE_FORGED,
                CERTIFICATE_CHAIN_FORGED);

        /**
         * Default only: each exception copies it into its own critical field, which setCritical
         * may later change without affecting the constant.
         */
        private final boolean critical;
        private final String message;

        private FailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        /**
         * Returns the catalogue text, which differs from the exception's own getMessage when a
         * constructor was given an explicit message.
         */
        public String getMessage() {
            return message;
        }

        /**
         * True only for constants whose ordinal lies strictly between the two bounds, so both
         * bounding constants return false. For example, TAPE_DRIVE_BUSY and TAPE_IS_FULL return
         * true. ACCESS_DENIED, NO_DATA_DETECTED and MEDIA_SLOT_EMPTY also return true because they
         * sit inside the span. TAPE_MEDIA_DEVICE_BUSY, TAPE_BLOCKSIZE_NOT_SUPPORTED and
         * TRANSPORTER_TAPE_DEVICE_INCONSISTENT return false.
         */
        public boolean isTapeIssue() {
            return (ordinal() > TAPE_MEDIA_DEVICE_BUSY.ordinal()) && (ordinal() < TAPE_BLOCKSIZE_NOT_SUPPORTED.ordinal());
        }

        /**
         * Pure set membership, so adding a reason to this group needs only an edit to
         * TRANSPORTER_TRUST_ISSUES. For example, CERTIFICATE_EXPIRED returns true and
         * TRANSPORTER_CONNECTION_CLOSED returns false.
         */
        public boolean isTransporterTrustIssue() {
            return TRANSPORTER_TRUST_ISSUES.contains(this);
        }
    }

    /**
     * Extra data associated with the failure event
     */
    protected PluginEventHolder event;
    /**
     * Extra data associated with the failure cell
     */
    protected Object hint;
    /**
     * Requested processing strategy for the failure cell
     */
    public enum Disposition { UNDETERMINED, NOT_SENT, REJECTED, UNKNOWN };
    /**
     * Starts as UNDETERMINED on every instance, so getDisposition returns null only if
     * setDisposition was given null.
     */
    protected Disposition disposition = Disposition.UNDETERMINED;
    /**
     * Requests for data retransfer (optional)
     */
    protected boolean dataRetransferRequired;
    /**
     * Requests to keep intermediate objects on retries (optional)
     */
    protected boolean keepTargetObjects;

    /**
     * Set by every constructor and never reassigned in this class, which offers no setter for it.
     */
    protected FailureReason reason;
    /**
     * Initialized from reason.critical and changeable through setCritical, so two exceptions with
     * the same reason can carry different flags.
     */
    protected boolean critical;
    /**
     * Optional text read by findTransporterDetails, which treats null and empty the same, as
     * absent.
     */
    protected String transporterDetails;
    /**
     * Stays null until setErrorEndpoint is called; nothing in this class reads it besides the
     * getter.
     */
    protected PrimaryProtocolExtender.ErrorEndpoint errorEndpoint;

    /**
     * Uses the reason's catalogue text as the exception message and its default flag. The reason
     * must not be null, because reading reason.message throws NullPointerException before the
     * superclass constructor runs.
     */
    public ActionException(FailureReason reason) {
        super(reason.message);
        this.reason = reason;
        this.critical = reason.critical;
    }

    /**
     * Replaces the catalogue text with a caller-supplied message but keeps the reason's default
     * flag. getReason().getMessage() still returns the catalogue text.
     */
    public ActionException(FailureReason reason, String message) {
        super(message);
        this.reason = reason;
        this.critical = reason.critical;
    }

    /**
     * Chains source as the cause, which lets findTransporterDetails reach details stored on a
     * nested ActionException. The message is the catalogue text.
     */
    public ActionException(FailureReason reason, Throwable source) {
        super(reason.message, source);
        this.reason = reason;
        this.critical = reason.critical;
    }

    /**
     * Combines a custom message with a cause. The same rule holds as in the other constructors: a
     * null reason fails with NullPointerException.
     */
    public ActionException(FailureReason reason, String message, Throwable source) {
        super(message, source);
        this.reason = reason;
        this.critical = reason.critical;
    }

    public FailureReason getReason() {
        return reason;
    }

    /**
     * Returns the per-instance flag, which may differ from the reason's default after setCritical.
     */
    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public PluginEventHolder getEvent() {
        return event;
    }

    /**
     * Like every setter here, it mutates this instance and returns it, so a handler can write
     * throw new ActionException(r).setHint(h).setDisposition(d). The declared return type is
     * ActionException, so a subclass loses its own static type in such a chain.
     */
    public ActionException setEvent(PluginEventHolder event) {
        this.event = event;
        return this;
    }

    public Object getHint() {
        return hint;
    }

    /**
     * The hint is an untyped Object, so readers must cast it to whatever type the thrower stored.
     */
    public ActionException setHint(Object hint) {
        this.hint = hint;
        return this;
    }

    public Disposition getDisposition() {
        return disposition;
    }

    /**
     * Accepts null, and in that case getDisposition returns null rather than UNDETERMINED.
     */
    public ActionException setDisposition(Disposition disposition) {
        this.disposition = disposition;
        return this;
    }

    public boolean isDataRetransferRequired() {
        return dataRetransferRequired;
    }

    /**
     * Only records the request; nothing in this class acts on it.
     */
    public ActionException setDataRetransferRequired(boolean dataRetransferRequired) {
        this.dataRetransferRequired = dataRetransferRequired;
        return this;
    }

    public boolean isKeepTargetObjects() {
        return keepTargetObjects;
    }

    /**
     * Only records the request; nothing in this class acts on it.
     */
    public ActionException setKeepTargetObjects(boolean keepTargetObjects) {
        this.keepTargetObjects = keepTargetObjects;
        return this;
    }

    public String getTransporterDetails() {
        return transporterDetails;
    }

    /**
     * Stored as given. If the value is null or empty, findTransporterDetails skips this instance
     * and keeps searching deeper causes.
     */
    public ActionException setTransporterDetails(String transporterDetails) {
        this.transporterDetails = transporterDetails;
        return this;
    }

    public PrimaryProtocolExtender.ErrorEndpoint getErrorEndpoint() {
        return errorEndpoint;
    }

    public ActionException setErrorEndpoint(PrimaryProtocolExtender.ErrorEndpoint errorEndpoint) {
        this.errorEndpoint = errorEndpoint;
        return this;
    }

    /**
     * Checks the exception, then its cause, then that cause's cause, for at most MAX_CAUSE_DEPTH
     * links, and returns the details of the first ActionException whose value is non-empty.
     * Example: a RuntimeException wraps an ActionException with empty details, which wraps another
     * ActionException with details "io". The walk returns "io" at the third link. It returns null
     * for a null argument, when no link qualifies, or when the qualifying instance is deeper than
     * 32 links.
     */
    public static String findTransporterDetails(Throwable exception) {
        Throwable current = exception;
        // depth counts links already examined, so indices 0 through 31 are checked. A chain that
        // loops back stops at the cap instead of spinning.
        for (int depth = 0; current != null && depth < MAX_CAUSE_DEPTH; current = current.getCause(), depth++) {
            if (current instanceof ActionException) {
                String details = ((ActionException)current).getTransporterDetails();
                if ((details != null) && !details.isEmpty())
                    return details;
            }
        }
        // Null, not an empty string, signals that no details were found, so callers must
        // null-check the result.
        return null;
    }

};
