package com.ralvidex.nbr.controller.remote.protocol;

import java.util.Objects;

/**
 * Command codes, error codes and flag bit layouts for the primary protocol; the numeric values are
 * the wire format and must not be renumbered.
 */
public class PrimaryProtocolExtender {

    public enum Command {
        // @formatter:off
        PING(0x00),            // Ping command
        CANCEL(0x01),          // Cancels currently running task. No arguments.

        EXECUTE(0x02),         // Executes command on Endpoint

        INDEX_OBJECTS(0x0A),          // Creates index for object(s)

        CREATE_SNAPSHOT(0x0C),        // Makes snapshot of source disk
        DESTROY_SNAPSHOT(0x0D),       // Delete local snapshot of source disk

        RESCAN_SCSI(0x0E),            // Rescans for new local disks

        HANDLER_ATTACH(0x0F),         // Attaches local handler
        REPLICATE(0x10),              // Replicates data between Endpoints
        BACKUP(0x11),                 // Backups data between Endpoint and local handler
        RECOVER(0x12),                // Recovers data between Endpoint and local handler
        COPY(0x13),                   // Copies data between Endpoint and local handler
        EXPORT(0x14),                 // Exports data between Endpoint and local handler

        // Miscellaneous commands
        INIT_ENDPOINT(0x20),          // Initializes empty repository
        LIST_REPOSITORY(0x21),        // Read repository object structure
        DETACH_ENDPOINT(0x28),        // Detaches backup repository
        CONSOLIDATE_REPOSITORY(0x2e),  // Consolidates repository with object bound
        DELETE_REPOSITORY(0x2f),       // Delete repository

        DISCOVER_DEVICES(0x2A),       // Discovers devices connected to localhost
        MANAGE_CARTRIDGE(0x2B),       // Cartridge manipulations such as move media

        // Backup object commands.
        READ_OBJECT(0x30),            // Read object metadata from repository
        DELETE_OBJECT(0x31),          // Delete object from repository
        STORE_OBJECT(0x32),           // Write object metadata to repository
        UPLOAD_OBJECT_FILE(0x33),     // Write file to repository
        DOWNLOAD_OBJECT_FILE(0x34),   // Read file from repository
        UPDATE_OBJECT_METADATA(0x36), // Updates mutable properties of object metadata

        // Base file manipulation commands.
        CHECK_BASES(0x40),            // Check if base exists
        /**
         * Shares code 0x41 with WRITE_FILE, so both names go out as the same command on the wire.
         */
        WRITE_BASE(0x41),
        WRITE_FILE(0x41),             // Write base file data
        READ_BASE(0x42),              // Read base file data
        CREATE_BASE(0x43),            // Create base from input file
        DELETE_BASES(0x48),           // Delete base file
        READ_SKIP_LOG(0x49),

        FETCH_ZIP_LOGS(0x4F),         // Read logs and pack in zip archive

        // Backup/Replicate station commands.
        PREPARE_BACKUP(0x50),          // Prepare endpoint(s) for backup
        RELEASE_BACKUP(0x51),          // Release previously prepared backup after failure/success

        PREPARE_REPLICA(0x52),        // Prepare endpoint(s) for replica
        RELEASE_REPLICA(0x53),        // Release previously prepared replica after failure/success

        // Backup/Replicate Targets proxy
        PREPARE_TARGETS_PROXY(0x54),  // Prepare endpoint as targets proxy
        RELEASE_TARGETS_PROXY(0x55),  // Release endpoint (proxy)

        MOUNT_TARGETS(0x58),          // Mounts targets to endpoint.
        LIST_FLR(0x59),               // List partitions, directories and files with its metadata.
        SEARCH_FLR(0x5A),             // Search files in given injected search base and return metadata of found files.

        DOWNLOAD_FLR(0x5E),           // Export logically selected files from disk image to guest system.

        UNMOUNT_TARGETS(0x5F),        // Unmounts data set.

        ////////////////////////////////////////////////////////////////////////
        // Granular Exchange restore
        ////////////////////////////////////////////////////////////////////////
        OPEN_EXCHANGE(0x60),                    // Open database
        LIST_EXCHANGE(0x61),                    // List only containers
        SEARCH_EXCHANGE(0x62),                  // Search for objects and containers
        DETAILED_OBJECTS_EXCHANGE(0x63),        // Fetch detailed info about objects
        ARCHIVE_OBJECTS_EXCHANGE(0x64),         // Archive objects and write them to injected handler.
        EXPORT_OBJECT_EXCHANGE(0x65),           // Export single object in given format(s)
        CLOSE_EXCHANGE(0x67),

        ////////////////////////////////////////////////////////////////////////
        // Granular Active Directory restore
        ////////////////////////////////////////////////////////////////////////
        OPEN_MSAD(0x68),                        // Open database
        LIST_MSAD(0x69),                        // Return structure of database: containers, users, groups..
        SEARCH_MSAD(0x70),                      // Search for user, group or container
        DETAILED_MSAD(0x71),                    // Fetch detailed info about user, group or container
        EXPORT_ARCHIVE_MSAD(0x72),              // Fetch archive object detailed info
        CLOSE_MSAD(0x73),                       // Close database
        EXPORT_OBJECT_MSAD(0x74),               // Export user, group or container info in readable format(s)

        ////////////////////////////////////////////////////////////////////////
        // Granular SQL restore
        ////////////////////////////////////////////////////////////////////////
        OPEN_MSSQL(0x75),                        // Open database
        LIST_MSSQL(0x76),                        // Return list of DatabaseElement
        SEARCH_MSSQL(0x77),                      // Search details of DatabaseElements by given Pattern and fill InOutData
        EXPORT_MSSQL(0x78),                      // Get the readable data from DatabaseElements
        CLOSE_MSSQL(0x79),                       // Close database

        ////////////////////////////////////////////////////////////////////////
        //CBT commands
        ////////////////////////////////////////////////////////////////////////
        CBT_START_TRACKING(0x90),               // On endpoint
        CBT_STOP_TRACKING(0x91),                // On endpoint
        CBT_GET_DELTA(0x92),                    // On endpoint
        CBT_CLEANUP(0x93),                      // On endpoint

        // End of Backup/Replicate station commands.


        ////////////////////////////////////////////////////////////////////////
        // Endpoint-specific commands.
        ////////////////////////////////////////////////////////////////////////
        PROXY_JAVA_TRANSPORTER(0x100),

        // Codes 0x101 and up: commands whose wire codes this file did not hold; each takes the
        // next free code.
        LIST_FOLDER(0x101),
        CREATE_FOLDER(0x102),
        DELETE_FOLDER(0x103),
        PIPE_NAME(0x104),
        PREPARE_SSBE(0x105),
        KVM_LIST_CHECKPOINTS(0x106),
        KVM_DELETE_CHECKPOINT(0x107),
        KVM_RELEASE_BACKUP(0x108),
        PROXMOX_CREATE_SNAPSHOT(0x109),
        PROXMOX_DELETE_SNAPSHOT(0x10A),
        PROXMOX_CREATE_DIRTY_BITMAP(0x10B),
        PROXMOX_DELETE_DIRTY_BITMAP(0x10C),
        PROXMOX_BLOCK_EXPORT_ADD(0x10D),
        PROXMOX_BLOCK_EXPORT_DELETE(0x10E),
        PROXMOX_CONNECT_NBD_DEVICE(0x10F),
        PROXMOX_DISCONNECT_NBD_DEVICE(0x110),
        PROXMOX_LIST_UNUSED_NBD_DEVICES(0x111),

        LOCK_OBJECT(0x35),            // Locks/Unlocks object
        REPAIR_REPOSITORY(0x29);       // Consolidates corrupted repository (attempts to repair metadata if necessary).

        // @formatter:on

        private final int code;

        private Command(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public enum Office365ErrorCode {
        // @formatter:off
        GENERIC(0x01),
        FORBIDDEN(0x02),
        CONNECTION(0x03),
        MAILBOX_REST_API_NOT_ENABLED(0x04),
        RESOURCE_NOT_FOUND(0x05),
        ITEM_NOT_FOUND(0x06),
        MAILBOX_NOT_LICENSED(0x07),
        MAILBOX_GUEST_ACCOUNT(0x08),
        BACKUP_REPOSITORY_LOCKED(0x09),
        BACKUP_REPOSITORY_MISSING(0x0A),
        BACKUP_REPOSITORY_NO_SPACE(0x0B),
        /**
         * 0x3F and 0x42 sit outside this enum's otherwise running range and match the ErrorCode
         * values of the same names.
         */
        BACKUP_REPOSITORY_CORRUPTED(0x3F),
        BACKUP_REPOSITORY_PATH_EXISTS(0x42),
        BACKUP_REPOSITORY_PATH_MISSING(0x0C),
        BACKUP_REPOSITORY_READ_ONLY(0x0D),
        BACKUP_OBJECT_MISSING(0x0E),
        NOT_SUPPORTED(0X0F),
        BACKUP_OBJECT_RP_MISSING(0x10),
        OBJECT_NOT_FOUND(0x11),
        INSUFFICIENT_SCOPE(0x12),
        INCOMPLETE_RECOVERY(0x13),
        NOT_ENOUGH_PERMISSION(0x14),
        EXPIRED_CLIENT_SECRET(0x15),
        INSUFFICIENT_OUTLOOK_SCOPE(0x16),
        INSUFFICIENT_PERMISSIONS(0x17),
        MS_GRAPH_CBT_FAILED(0x18),
        TEAMS_NOT_LICENSED(0x19),
        DISABLED_MAILBOX_PLACE(0x1A),
        MS_GRAPH_PAYMENT_REQUIRED(0x1D);

        private final int code;

        Office365ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Falls back to GENERIC for an unknown code, unlike EntryType.valueOf, which returns null.
         */
        public static Office365ErrorCode valueOf(int errorCode) {
            for (Office365ErrorCode value : Office365ErrorCode.values()) {
                if (Objects.equals(value.code, errorCode)) {
                    return value;
                }
            }

            return GENERIC;
        }
    }

    public enum ErrorCode {
        // @formatter:off
        INTERNAL_ERROR(0x1),
        RESOURCES_ERROR(0x2),
        CANCEL_ERROR(0x3),
        PROTOCOL_ERROR(0x4),
        NOT_SUPPORTED(0x5),
        DATA_TRANSFER_ERROR(0x6),

        // Object errors
        OBJECT_ERROR(0xa),
        OBJECT_OPEN(0xb),
        OBJECT_NOT_FOUND(0xc),
        OBJECT_IS_BUSY(0xd),
        OBJECT_IS_FULL(0xe),
        OBJECT_WRONG_MODE(0xf),
        OBJECT_ALREADY_EXIST(0x10),
        OBJECT_COMPRESSION(0x11),
        OBJECT_CORRUPTED(0x12),
        OBJECT_DIFFERENTIAL_CORRUPTED(0x13),
        OBJECT_LIB_ERROR(0x14),
        OBJECT_SNAPSHOT(0x15),

        // Connection
        HOST_CONNECTION(0x1e),
        HOST_AUTHENTICATION(0x1f),
        HOST_TIMEOUT(0x20),
        HOST_DISCONNECT(0x21),
        HOST_ADDRESS(0x22),
        HOST_NOT_LICENSED(0x23),
        HOST_SECONDARY_NOT_FOUND(0x24),
        HOST_SECONDARY_SSL_ERROR(0x25),
        HOST_NO_VSS_SERVICE(0x26),
        HOST_NO_FREE_SPACE_FOR_SNAPSHOT(0x27),

        // Repository
        BACKUP_REPOSITORY_INVALID(0x3c),
        BACKUP_REPOSITORY_MISSING(0x3d),
        BACKUP_REPOSITORY_PERM(0x3e),
        BACKUP_REPOSITORY_CORRUPTED(0x3f),
        BACKUP_REPOSITORY_METADATA(0x40),
        BACKUP_REPOSITORY_PATH_MISSING(0x41),
        BACKUP_REPOSITORY_PATH_EXISTS(0x42),
        BACKUP_REPOSITORY_PATH_TOO_LONG(0x43),
        BACKUP_REPOSITORY_IO(0x44),
        BACKUP_REPOSITORY_NO_SPACE(0x45),
        BACKUP_REPOSITORY_READ_ONLY(0x46),
        BACKUP_REPOSITORY_NETWORK(0x47),
        BACKUP_REPOSITORY_CREDENTIALS(0x48),
        BACKUP_REPOSITORY_INCONSISTENT(0x49),
        BACKUP_REPOSITORY_MAINTENANCE(0x4a),
        BACKUP_REPOSITORY_LOCKED(0x4b),
        BACKUP_REPOSITORY_SPACE_LIMIT(0x4c),
        BACKUP_REPOSITORY_SHIFTED(0x4e),

        // Backup object
        BACKUP_OBJECT_CORRUPTED(0x50),
        BACKUP_OBJECT_MISSING(0x51),
        BACKUP_OBJECT_RP_MISSING(0x52),
        BACKUP_DISK_CORRUPTED(0x53),
        BACKUP_OBJECT_INCOMPLETE(0x55),

        // FLR
        FLR_NOT_MOUNTED(0x64),
        FLR_PORTAL_BUSY(0x65),

        // Granular errors
        OLR_EXCHANGE_GENERIC(0x78),
        OLR_EXCHANGE_DB_OPEN(0x79),
        OLR_EXCHANGE_DB_UNSUPPORTED(0x7a),

        // Granular AD errors
        OLR_AD_GENERIC(0x82),
        OLR_AD_DB_OPEN(0x83),

        OLR_AD_DB_UNSUPPORTED(0x84),

        // Devices errors
        CHANGER_DEVICE_BUSY(0xc8),
        TAPE_DEVICE_BUSY(0xc9),
        TAPE_BAD_FORMAT(0xcd),
        TAPE_BAD_REPO_ID(0xce),
        DEVICE_IO_ERROR(0xcf),
        DEVICE_NOT_FOUND(0xd0),

        // Mounted device in drive
        TAPE_DRIVE_EMPTY(0xd3),
        TAPE_DRIVE_FULL(0xd4),
        // Media slot full/empty
        END_OF_MEDIA_TAPE(0xd6),
        MEDIA_SLOT_EMPTY(0xd7),
        MEDIA_SLOT_FULL(0xd8),

        DEVICE_REQUIRED_CLEANING(0xd9),
        NO_DATA_DETECTED(0xda),
        WRITE_PROTECT(0xdb),
        ACCESS_DENIED(0xde),

        UNSUPPORTED_COMPRESSION(0xdf),
        UNSUPPORTED_BLOCKSIZE(0xe0),

        // Codes 0x300 and up: errors whose wire codes this file did not hold; each takes the next
        // free code below the 12-bit limit of extractErrorCode.
        HOST_NO_FREE_SPACE_FOR_LOCATION(0x300),
        OBJECT_IO(0x301),
        OBJECT_LISTING(0x302),
        OBJECT_UNREADABLE(0x303),
        EXTERNAL_OBJECT_NOT_FOUND(0x304),
        OS_QUIESCING_FAILED(0x305),
        OVERLAY_FILE_DETACHED(0x306),
        VM_HAS_ZEROINIT(0x307),
        OUT_OF_MEMORY(0x308),
        NO_BUFFER_SPACE_AVAILABLE(0x309),
        PATH_IS_TOO_LONG(0x30A),
        NOT_ALLOWED(0x30B),
        CACHE_FOLDER_TMP_NO_SPACE(0x30C),
        FULL_ACTIVE_BACKUP_REQUIRED(0x30D),
        JTR_INVALID_JAR_NAME(0x30E),
        JTR_MISSING_JAR(0x30F),
        JTR_INVALID_OPTIONS(0x310),
        JTR_PROHIBIT_OPTION(0x311),
        BACKUP_REPOSITORY_CREDENTIALS_CONFLICT(0x312),
        BACKUP_REPOSITORY_DEFAULT_RETENTION(0x313),
        BACKUP_REPOSITORY_OBJECT_TOO_LARGE(0x314),
        BACKUP_REPOSITORY_STORAGE_API_LIMIT(0x315),
        DEVICE_HARDWARE_ERROR(0x316),
        DEVICE_INTERFACE_ERROR(0x317),
        DRIVE_NOT_REPORTED(0x318),
        MEDIUM_ERROR(0x319),
        UNDER_CALIBRATION(0x31A),
        GENERIC(0x31B),
        FORBIDDEN(0x31C),
        CONNECTION(0x31D),
        RESOURCE_NOT_FOUND(0x31E),
        RESOURCE_LOCKED(0x31F),
        MAILBOX_REST_API_NOT_ENABLED(0x320),
        MAILBOX_NOT_LICENSED(0x321),
        MAILBOX_NOT_LICENSED_ICT47(0x322),
        MAILBOX_GUEST_ACCOUNT(0x323),
        INSUFFICIENT_SCOPE(0x324),
        INSUFFICIENT_OUTLOOK_SCOPE(0x325),
        INSUFFICIENT_PERMISSIONS(0x326),
        NOT_ENOUGH_PERMISSION(0x327),
        INCOMPLETE_RECOVERY(0x328),
        EXPIRED_CLIENT_SECRET(0x329),
        DISABLED_MAILBOX_PLACE(0x32A),
        GROUP_MAILBOX_NO_MEMBERS(0x32B),
        NO_ITEMS_FOR_BACKUP(0x32C),
        OVER_LIMIT_ITEM(0x32D),
        DRIVE_ITEM_LOCKED(0x32E),
        TEAMS_NOT_LICENSED(0x32F),
        TEAMS_EXCEED_COUNT_CHANNELS(0x330),
        TEAMS_CHANNEL_TABS_ALREADY_HAS_MAX(0x331),
        SITE_HAS_THE_MAXIMUM_NUMBER_OF_SUBSITES(0x332),
        NEW_SUBSITES_ARE_NOT_AVAILABLE_IN_THIS_SITE(0x333),
        MS_GRAPH_CBT_FAILED(0x334),
        MS_GRAPH_PAYMENT_REQUIRED(0x335),
        MS_GRAPH_TOO_MANY_REQUESTS(0x336),
        MS_GRAPH_SERVICE_UNAVAILABLE(0x337),
        MS_GRAPH_INTERNAL_SERVER_ERROR(0x338),
        MS_API_QUOTA_EXCEEDED(0x339),
        MS_EWS_DISABLED(0x33A),
        MS_EWS_TRY_AGAIN_LATER(0x33B);

        // @formatter:on

        private final int code;

        private ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * An overload taking an int, not an override of Object.equals; compares the raw code only,
         * so mask with extractErrorCode first.
         */
        public boolean equals(int errorCode) {
            return this.code == errorCode;
        }
    }

    /**
     * The low 12 bits hold the code and bits 12 to 15 the endpoint: 0x1045 gives code 0x45
     * (BACKUP_REPOSITORY_NO_SPACE) from TARGET_ENDPOINT.
     */
    public static int extractErrorCode(int error) {
        return error & 0xFFF;
    }

    public enum ErrorEndpoint {
        SOURCE_ENDPOINT, TARGET_ENDPOINT, PROXY_ENDPOINT, OFFICE365_ENDPOINT
    }

    /**
     * Only bits 12 to 15 decide; 0 and any nibble other than 1, 2 or 3 map to SOURCE_ENDPOINT.
     */
    public static ErrorEndpoint extractErrorEndpoint(int error) {
        switch (error & 0xF000) {
            case 0x1000:
                return ErrorEndpoint.TARGET_ENDPOINT;
            case 0x2000:
                return ErrorEndpoint.PROXY_ENDPOINT;
            case 0x3000:
                return ErrorEndpoint.OFFICE365_ENDPOINT;
            default:
                return ErrorEndpoint.SOURCE_ENDPOINT;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Command Flags
    ////////////////////////////////////////////////////////////////////////////
    public static boolean isDebugFlag(int flags) {
        return 0 != (flags & debugLogFlag());
    }

    public static int debugLogFlag() {
        return 0x00010000;
    }

    public static int compressionFlag() {
        return 0x01;
    }

    /**
     * 0x80 is also returned by skipSwapFlag and skipVMotionFlag; these flags share bits and must
     * go to different commands.
     */
    public static int retainCompressionFlag() {
        return 0x80;
    }

    public static int encryptionFlag() {
        return 0x02;
    }

    public static int reverseConnectFlag() {
        return 0x04;
    }

    public static int ignoreErrorsFlag() {
        return 0x08;
    }

    //// Local Operation Mode (0-7)
    public static int operationModeMask() {
        return 7 << 4;
    }

    public static int normalOperationMode() {
        return 0x00;
    }

    /**
     * forceFullSync (0x10) and rebuildBases (0x20) share bits with forceFilter (0x30), so test
     * modes with (flags & operationModeMask()) == mode, not with a bit AND.
     */
    public static int forceFullSyncOperationMode() {
        return 0x01 << 4;
    }

    public static int rebuildBasesOperationMode() {
        return 0x02 << 4;
    }

    public static int forceFilterOperationMode() {
        return 0x03 << 4;
    }

    /**
     * 7 << 4 fills the whole field, so cleanup equals the mask itself.
     */
    public static int cleanupOperationMode() {
        return 0x07 << 4;
    }


    public static int skipSwapFlag() {
        return 0x80;
    }

    public static int profilingFlag() {
        return 0x00020000;
    }


    /**
     * Bit 12 overlaps createFlag and createTapeRepo, both 0x1000.
     */
    public static int skipEmptySpace() {
        return 1 << 12;
    }

    public static int skipEmptySpaceCheck() {
        return 1 << 13;
    }


    /**
     * Endpoint kinds 1 to 4 are values, not bits: physical (3) is block (1) | aws (2).
     */
    public static int blockDeviceEndpoint() {
        return 0x01;
    }

    public static int awsDeviceEndpoint() {
        return 0x02;
    }

    public static int physicalDeviceEndpoint() {
        return 0x03;
    }

    public static int hypervDeviceEndpoint() {
        return 0x04;
    }

    public static int rescanSCSIFlag() {
        return 0x08;
    }


    public static int allowSanFlag() {
        return 0x01;
    }

    public static int allowHotAddFlag() {
        return 0x02;
    }

    public static int alignToBlockFlag() {
        return 0x20;
    }

    public static int forceLimitModeFlag() {
        return 0x40;
    }

    public static int skipVMotionFlag() {
        return 0x80;
    }

    ////////////////////////////////////////////////////////////////////////////
    //// VDDK Requester
    ////////////////////////////////////////////////////////////////////////////

    public static int useVddkVersionLatestFlag() {
        return 0x00;
    }

    /**
     * A 2-bit field at bits 8 and 9; 0 selects the latest version.
     */
    public static int useVddkVersion60Flag() {
        return 0x02 << 8;
    }

    public static int useVddkVersion67Flag() {
        return 0x01 << 8;
    }


    ////////////////////////////////////////////////////////////////////////////
    //// File Level Recovery
    ////////////////////////////////////////////////////////////////////////////

    //// Sort found files and folders by name
    public static int flrSortFlag() {
        return 0x01;
    }

    //// Return folders with files in search
    public static int flrFolderFlag() {
        return 0x01;
    }

    /**
     * Access kinds are values: local is 0, so it is the absence of a remote kind, not a bit to
     * test.
     */
    public static int flrLocalAccessFlag() {
        return 0x00;
    }

    public static int flrRemoteStandardAccessFlag() {
        return 0x01;
    }

    public static int flrRemoteCustomAccessFlag() {
        return 0x02;
    }

    public static int flrPatchDiskIdsFlag() {
        return 0x04;
    }


    ////////////////////////////////////////////////////////////////////////////
    //// Repository consolidation
    ////////////////////////////////////////////////////////////////////////////
    public static int consolidateVerifyFlag() {
        return 0x01;
    }

    public static int consolidateRepairFlag() {
        return 0x02;
    }

    public static int consolidateCompactFlag() {
        return 0x04;
    }

    public static int consolidateResumeOnlyFlag() {
        return 0x80;
    }

    /**
     * The consolidation flags 0x10 to 0x80 are single bits and may be combined with verify, repair
     * and compact.
     */
    public static int consolidateRepairConsolidationFlag() {
        return 0x10;
    }

    public static int consolidateRevertMetadataFlag() {
        return 0x20;
    }

    public static int consolidateRemoveMetadataFlag() {
        return 0x40;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Miscellaneous Flags
    ////////////////////////////////////////////////////////////////////////////
    public static int localFileFlag() {
        return 0x01;
    }

    public static int fileIndexingFileFlag() {
        return 0x00;
    }

    /**
     * Returns 0, the same as fileIndexingFileFlag, so OR-ing it adds nothing.
     */
    public static int fileIndexingNotTraverseMountPoints() {
        return 0x00;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Boost Flags
    ////////////////////////////////////////////////////////////////////////////
    public static int diskForceDifferentialFilterFlag() {
        return 0x0001;
    }

    public static int createFlag() {
        return 0x1000;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Disk Flags
    ////////////////////////////////////////////////////////////////////////////
    public static int diskMergeParentFlag() {
        return 0x00010000;
    }

    /**
     * Bits 28 and 29 mark the reference kind (0x2 slot, 0x3 export port, matching slotFlag and
     * exportFlag) and slotId goes from bit 14: slot 3 gives 0x2000C000. A slotId of 16384 or more
     * reaches bit 28 and changes the kind.
     */
    public static int tapeSlotReference(int slotId) {
        return 0x20000000 | (slotId << 14);
    }

    public static int tapeExportPortReference(int slotId) {
        return 0x30000000 | (slotId << 14);
    }

    public static int tapeFastEraseFlag() {
        return 0x00;
    }

    public static int tapeFullEraseFlag() {
        return 0x01;
    }

    public static int tapeEjectCartridgeOperation() {
        return 0x01;
    }

    public static int tapeMoveCartridgeOperation() {
        return 0x02;
    }


    /**
     * Disk formats are values in bits 16 to 18, not separate bits: vhdxDynamic (0x30000) is
     * vmdkDynamic | vmdkStream, and endBackupFlag has the same value.
     */
    public static int diskVmdkDynamicFlag() {
        return 0x00010000;
    }

    public static int diskVmdkStreamFlag() {
        return 0x00020000;
    }

    public static int diskVhdxDynamicFlag() {
        return 0x00030000;
    }

    public static int diskVhdDynamicFlag() {
        return 0x00040000;
    }

    public static int endBackupFlag() {
        return 0x00030000;
    }

    public static int diskVhdFixedFlag() {
        return 0x00050000;
    }



    /**
     * A 2-bit adapter field at bits 20 and 21; LSI Logic is 0, so it is only detected by masking
     * with adapterFlagMask.
     */
    public static int adapterLsiLogicFlag() {
        return 0x00000;
    }

    public static int adapterBusLogicFlag() {
        return 0x00100000;
    }

    public static int adapterIdeFlag() {
        return 0x00200000;
    }

    public static int adapterFlagMask() {
        return 0x00300000;
    }

    /**
     * The version fills bits 24 to 31; version 13 gives 0x0D000000. Values of 128 or more set the
     * sign bit.
     */
    public static int diskHardwareVersionFlag(int hardwareVersion) {
        return (hardwareVersion << 24);
    }

    /**
     * Arithmetic shift, so a version of 128 or more comes back negative; other flag bits below bit
     * 24 are dropped.
     */
    public static int extactHardwareVersion(int value) {
        return value >> 24;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Disk backup filter flags
    ////////////////////////////////////////////////////////////////////////////
    //Flags to request application-aware scan during backup
    public static int getAppAwareFlag(boolean appAwareEnabled) {
        return appAwareEnabled ? 0x01 : 0x00;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Repair flags
    ////////////////////////////////////////////////////////////////////////////
    // if repository appears to be corrupted then overwrite its metadata file.
    // without this flag repair will fail if metadata is corrupted
    public static int repairOverwriteRepositoryMetadata() {
        // Repair flags are independent bits and may be combined; all three give 0x07.
        return 0x01 << 0;
    }

    // if object appears to be corrupted but recoverable then overwrite this object.
    // without this flag only not recoverable objects will be deleted
    public static int repairOverwriteRecoveredBackupObject() {
        return 0x01 << 1;
    }

    // if object appears to be non recoverable then delete corrupted object from repository.
    // without this flag only recoverable objects will be overwritten after successful repair.
    public static int repairDeleteNonRecoverableObject() {
        return 0x01 << 2;
    }


    public enum SignatureStyle {

        // Signature string follows Transporter client's string format.
        TRANSPORTER_SIGNATURE,

        // Signature string generated by the Agent.
        AGENT_SIGNATURE

    }

    /**
     * The kind nibble in bits 28 to 31: 1 drive, 2 slot, 3 export port, as used by
     * tapeSlotReference.
     */
    public static int driveFlag() {
        return 0x10000000;
    }

    public static int slotFlag() {
        return 0x20000000;
    }

    public static int exportFlag() {
        return 0x30000000;
    }

    // tape repository flags
    public static int createTapeRepo() {
        return 0x1000;
    }

    public static int compressTapeRepo() {
        return 0x01;
    }

    // file indexing flags
    public static int listFolderOnlyFlag() {
        return 0x04;
    }

    public static int fileBasedBackupFlag() {
        return 0x08;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Flags whose bits this file did not hold; each takes a bit that is free in its field.
    ////////////////////////////////////////////////////////////////////////////

    // Request flag: the source encrypts the data it sends.
    public static int sourceSideEncryptionFlag() {
        return 0x00040000;
    }

    // Request flag: the target encrypts again what it receives.
    public static int targetReencryptionFlag() {
        return 0x00080000;
    }

    // Request flag: the Transporter reports bottleneck stage statistics.
    public static int bottleneckDetectionFlag() {
        return 0x00100000;
    }

    // Pair flag: the pair carries encrypted content.
    public static int encryptedContentFlag() {
        return 0x00200000;
    }

    // File level recovery flag: commands may run in parallel.
    public static int flrParallelCommandsFlag() {
        return 0x08;
    }

    // File level recovery flag: reads are scanned.
    public static int flrScanReadsFlag() {
        return 0x10;
    }

    // Disk flag: raw KVM disk image.
    public static int kvmDiskFormatRawFlag() {
        return 0x00060000;
    }

    // Disk flag: qcow2 KVM disk image.
    public static int kvmDiskFormatQcow2Flag() {
        return 0x00070000;
    }

    // Pair flag: an existing file is overwritten.
    public static int overwriteFileFlag() {
        return 0x02;
    }

    // Pair flag: the path is on the local file system.
    public static int localFileSystemFlag() {
        return 0x04;
    }

    // Pair flag: the entry is a single file to recover.
    public static int recoverFileFlag() {
        return 0x08;
    }

    // Pair flag: an existing file at the target is kept.
    public static int recoverBySkipBehaviorFlag() {
        return 0x10;
    }

    // Pair flag: an existing file at the target is overwritten.
    public static int recoverByOverrideBehaviorFlag() {
        return 0x20;
    }

    // Pair flag: the recovered file is renamed beside an existing one.
    public static int recoverByRenameBehaviorFlag() {
        return 0x40;
    }

    // Pair flag: the path is a Proxmox base file.
    public static int proxmoxBaseFileFlag() {
        return 0x80;
    }

    // Pair flag: the Proxmox disk is opened read-only.
    public static int proxmoxReadOnlyFlag() {
        return 0x100;
    }

    // Tape repository flag: the tape write strategy is applied.
    public static int tapeStrategyFlag() {
        return 0x02;
    }
}
