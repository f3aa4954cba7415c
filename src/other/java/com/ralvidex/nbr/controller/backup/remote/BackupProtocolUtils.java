/*
 * Turns plugin-side repository, tape and folder settings into builders for the primary remote
 * protocol, and decodes the integer flag words that protocol carries. buildRepository packs
 * compression, storage layout, privilege, operation and fsync choices into one flags int, then
 * turns the repository type into a path, credentials and an options string.
 * buildRepositoryEndpoint wraps that result, or a tape drive or library endpoint, and the read and
 * download request builders attach it as the request source. Request ids are the ticket UUID plus
 * an index taken from the execution state, so the ticket-based builders each advance that counter.
 * latestTargetRecoverypoint sends one read request and returns the last savepoint reported back,
 * while the folder builders derive repeatable ids by hashing a text key into a name-based UUID.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.repository.model.PluginLocalFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.EndpointUtils;

import java.util.UUID;

public class BackupProtocolUtils {

    /**
     * Bit 0 of a flags word is set for every compression level; the level itself sits in the
     * 0x0F00 nibble.
     */
    public static int COMPRESSED_FLAG = 0x01;

    /**
     * Read only by isConsistent, where a clear bit means consistent; none of the builders here set
     * it.
     */
    public static int INCONSISTENT_FLAG = 0x80;

    /**
     * High bits read back by hasMetadataBackup and isShifted; this class only reads them and never
     * sets them.
     */
    public static int METADATA_BACKUP_RUNTIME_FLAG = 0x20000000;
    public static int SHIFTED_RUNTIME_FLAG = 0x40000000;

    /**
     * Set only by buildRepository, at 0x1000 through 0x10000, above the compression level nibble
     * (0x0F00) and the layout bits (0x0E), so they never overlap those fields.
     */
    private static int CREATE_REPOSITORY_FLAG = 0x1000;
    private static int READ_ONLY_REPOSITORY_FLAG = 0x2000;
    private static int SAFE_CLEANUP_FLAG = 0x4000;
    private static int DISABLE_STORAGE_FSYNC_FLAG = 0x8000;
    private static int RUN_UNDER_ELEVATED_PRIVILEGES_FLAG = 0x10000;


    /**
     * Folder flags are whole negative words rather than single bits: -1 has every bit set, and -2
     * has every bit set except bit 0.
     */
    private static int FOLDER_ENDPOINT_UNIVERSAL = -1;
    private static int FOLDER_ENDPOINT_READ_ONLY = -2;

    /**
     * Maps a compression choice onto bit 0 plus a level nibble: DISABLED gives 0, FAST 0x01,
     * MEDIUM 0x101 and BEST 0x201. getCompression reverses this mapping.
     */
    public static int compressionFlags(RepositoryConstants.COMPRESSION compression) {

        int flags = 0;

        // The compression level is kept in bits 8-11, next to the compressed bit
        switch (compression) {
            case DISABLED:
                break;
            case FAST:
                flags |= COMPRESSED_FLAG;
                break;
            case MEDIUM:
                flags |= COMPRESSED_FLAG;
                flags |= 0x0100;
                break;
            case BEST:
                flags |= COMPRESSED_FLAG;
                flags |= 0x0200;
                break;
            // Any other constant counts as compressed at level 0, which getCompression reads back
            // as FAST.
            default:
                flags |= COMPRESSED_FLAG;
                break;
        }

        return flags;
    }

    /**
     * Disk repositories reuse the enum mapping above. For tape locations only the software-based
     * cartridge settings map to bits, so hardware-based and any other settings give 0 here;
     * hardware compression is signalled on the tape endpoint in buildRepositoryEndpoint instead.
     */
    public static int compressionFlags(PluginBackupDataStorage repository) {
        int flags = 0;

        if (repository instanceof PluginBackupRepository) {
            PluginBackupRepository repo = (PluginBackupRepository) repository;
            return compressionFlags(repo.getCompression());
        }
        TapeConstants.TAPE_CARTRIDGE_COMPRESSION compressionType;

        if (repository instanceof PluginTapeLibraryBackupLocation) {
            PluginTapeLibraryBackupLocation tapeRepository = (PluginTapeLibraryBackupLocation) repository;
            compressionType = tapeRepository.getCartridgeCompression();
        } else {
            PluginTapeStandaloneDriveBackupLocation tapeRepository = (PluginTapeStandaloneDriveBackupLocation) repository;
            compressionType = tapeRepository.getCartridgeCompression();
        }

        switch (compressionType) {
            case SOFTWARE_BASED_FAST:
                flags |= COMPRESSED_FLAG;
                break;
            case SOFTWARE_BASED_MEDIUM:
                flags |= COMPRESSED_FLAG;
                flags |= 0x0100;
                break;
            case SOFTWARE_BASED_BEST:
                flags |= COMPRESSED_FLAG;
                flags |= 0x0200;
                break;
            default:
                break;
        }
        return flags;
    }

    /**
     * Selects the extra bit that buildRepository adds: REGULAR adds none, and the other three add
     * CREATE_REPOSITORY_FLAG, READ_ONLY_REPOSITORY_FLAG or SAFE_CLEANUP_FLAG respectively.
     */
    public enum OperationType {
        REGULAR,
        CREATE_REPOSITORY,
        READ_ONLY_REPOSITORY,
        SAFE_OBJECTS_CLEANUP
    }

    /**
     * buildRepositoryEndpoint uses this shorthand, so every disk endpoint built there carries no
     * operation bit.
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder buildRepository(PluginBackupRepository repository)
            throws ActionException {
        return buildRepository(repository, OperationType.REGULAR);
    }

    /**
     * Builds the flags word first, then the id, then the type-specific path, credentials and
     * options. Example: BEST compression, deduplication on, elevated privileges, CREATE_REPOSITORY
     * and fsync not enforced give 0x201 | 0x02 | 0x10000 | 0x1000 | 0x8000 = 0x19203.
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder buildRepository(PluginBackupRepository repository, OperationType opType)
            throws ActionException {

        int flags = compressionFlags(repository);

        // The layout bits are exclusive. Incremental-with-full storage sets 0x04 and ignores the
        // deduplication setting, so isChunked and isDeduplicated both report false for it.
        // Otherwise 0x02 marks deduplication and 0x00 marks a plain chunked store.
        if (RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(repository.getDataStorageType())) {
            flags |= 0x04;
        } else {
            flags |= repository.getUseDeduplication().booleanValue() ? 0x02 : 0x00;
        }

        if (repository.getRunUnderElevatedPrivileges()) {
            flags |= RUN_UNDER_ELEVATED_PRIVILEGES_FLAG;
        }

        switch (opType) {
            case CREATE_REPOSITORY:
                flags |= CREATE_REPOSITORY_FLAG;
                break;
            case READ_ONLY_REPOSITORY:
                flags |= READ_ONLY_REPOSITORY_FLAG;
                break;
            case SAFE_OBJECTS_CLEANUP:
                flags |= SAFE_CLEANUP_FLAG;
                break;
            default:
                break;
        }

        // This bit is inverted: it is set when explicit file system sync is not enforced.
        if (!repository.getEnforceExplicitFileSystemSync()) {
            flags |= DISABLE_STORAGE_FSYNC_FLAG;
        }

        // A repository without a UUID gets a fresh random id on every call, so two builds of the
        // same such repository carry different ids.
        PrimaryProtocol.Request.BackupRepository.Builder result =
                PrimaryProtocol.Request.BackupRepository.newBuilder()
                .setId(null != repository.getUuid() ?
                        repository.getUuid() :
                        UUID.randomUUID().toString())
                .setFlags(flags);

        String password;
        String user = null;
        String path;
        String options;

        // Null or empty credentials and options are left unset rather than sent as empty strings.
        switch (repository.getType()) {
            case SHARE:
                if (null != repository.getUsername() && false == repository.getUsername().isEmpty() ) {
                    result.setUser(repository.getUsername());
                }
                if (null != repository.getPassword() && false == repository.getPassword().isEmpty()) {
                    result.setPassword(repository.getPassword());
                }
                if (null != repository.getAdvancedMountOptions() && false == repository.getAdvancedMountOptions().isEmpty()) {
                    result.setOptions(repository.getAdvancedMountOptions());
                }
                // CIFS and NFS paths get a "cifs:" or "nfs:" scheme prefix, while LOCAL below
                // keeps the bare path.
                result.setPath("cifs:" + repository.getPath());
                break;
            case NFS_SHARE:
                if (null != repository.getAdvancedMountOptions() && false == repository.getAdvancedMountOptions().isEmpty()) {
                    result.setOptions(repository.getAdvancedMountOptions());
                }
                result.setPath("nfs:" + repository.getPath());
                break;
            case LOCAL:
                // For local storage the password field carries the encryption password. It is sent
                // only when encryption is on and the password is non-empty.
                if (repository.getUseEncryption() && null != (password = repository.getEncryptionPassword()) &&
                        false == password.isEmpty()) {
                    result.setPassword(password);
                }
                result.setPath(repository.getPath());
                break;
            case AMAZON_S3:
            case WASABI:
            case BACKBLAZE:
            case S3_COMPATIBLE:
                if (null != repository.getUsername() && false == repository.getUsername().isEmpty() ) {
                    result.setUser(repository.getUsername());
                }

                if (null != repository.getPassword() && false == repository.getPassword().isEmpty()) {
                    result.setPassword(repository.getPassword());
                }

                // Options end up as "region=<region>" plus an optional pinned-key suffix, for
                // example "region=us-east-1,pinnedkey=<key>" for Wasabi. Amazon S3 leaves the
                // suffix empty.
                path = repository.getPath();
                String region;
                String pinnedKey = "";
                // The region is the second dot-separated part of the path. For
                // "s3:bucket.us-east-1.x" the region is "us-east-1". A path with no dot throws
                // ArrayIndexOutOfBoundsException. S3-compatible paths skip this and take the
                // region after ";" below.
                region = repository.getType().equals(RepositoryConstants.TYPE.S3_COMPATIBLE) ?
                        null : path.split("\\.")[1];
                if (repository.getType().equals(RepositoryConstants.TYPE.WASABI)) {
                    // Wasabi paths are stored with an "s3:" scheme. It is rewritten to "wasabi:"
                    // for the request, and that copy is rewritten to "https:" only to look up the
                    // pinned key.
                    path = path.replace("s3:", "wasabi:");
                    String endpoint = path.replace("wasabi:", "https:");
                    String pinnedKeyFromEndpoint = EndpointUtils.getPinnedKeyFromEndpoint(endpoint);
                    pinnedKey = ",pinnedkey=" + pinnedKeyFromEndpoint;
                } else if (repository.getType().equals(RepositoryConstants.TYPE.BACKBLAZE)) {
                    // Backblaze paths keep their stored scheme in the request; only the lookup
                    // copy uses "https:".
                    String endpoint = repository.getPath().replace("backblaze:", "https:");
                    String pinnedKeyFromEndpoint = EndpointUtils.getPinnedKeyFromEndpoint(endpoint);
                    pinnedKey = ",pinnedkey=" + pinnedKeyFromEndpoint;
                } else if (repository.getType().equals(RepositoryConstants.TYPE.S3_COMPATIBLE)) {
                    // S3 compatible path is "<path>;<region>"
                    String[] s3Properties = repository.getPath().split(";");
                    // The stored pinned key is appended unchanged, without the ",pinnedkey="
                    // prefix the other providers add. Example: "s3:host/bucket;eu-1" gives path
                    // "s3:host/bucket" and region "eu-1"; a path without ";" throws
                    // ArrayIndexOutOfBoundsException.
                    pinnedKey = repository.getPinnedKey();
                    path = s3Properties[0];
                    region = s3Properties[1];
                }
                options = "region=" + region + pinnedKey;
                result.setPath(path);
                result.setOptions(options);
                break;
            case AZURE_BLOB:
                if (null != repository.getUsername() && false == repository.getUsername().isEmpty() ) {
                    result.setUser(repository.getUsername());
                }
                if (null != repository.getPassword() && false == repository.getPassword().isEmpty()) {
                    result.setPassword(repository.getPassword());
                }
                // The "azure:" path is sent as it is. The "https:" copy only serves the pinned-key
                // lookup, and the options become "pinnedkey=<key>,tenant=<tenantId>".
                String endpoint = repository.getPath().replace("azure:", "https:");
                String pinnedKeyFromEndpoint = EndpointUtils.getPinnedKeyFromEndpoint(endpoint);
                String option = "pinnedkey=" + pinnedKeyFromEndpoint;
                String tenant = ",tenant=" + repository.getTenantId();
                option += tenant;
                result.setOptions(option);
                result.setPath(repository.getPath());
                break;
            case DEDUPLICATION_APPLIANCE:
                switch (repository.getDeviceType()) {
                    case HPE:
                        result.setPath("catalyst://" + repository.getPath());
                        if (null != (user = repository.getUsername()) && false == user.isEmpty()) {
                            result.setUser(user);
                        }
                        password = repository.getPassword();
                        if (null != password && false == password.isEmpty()) {
                            result.setPassword(password);
                        }
                        break;
                    case DELL_EMC:
                        result.setPath("nfs:" + repository.getPath());
                        result.setOptions("ddboost");
                        break;
                    case NEC_HYDRASTOR:
                        result.setPath("nfs:IGNORE:" + repository.getPath());
                        result.setOptions("hsfs");
                        break;
                    default:
                        throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
                }
                break;
            default:
                // An unhandled repository type fails as INTERNAL_ERROR, which is distinct from the
                // NOT_SUPPORTED failure for an unknown appliance.
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        return result;
    }

    public static boolean isCreateRepository(int flags) {
        // True when buildRepository ran with OperationType.CREATE_REPOSITORY, which sets the
        // 0x1000 bit.
        return 0 != (flags & CREATE_REPOSITORY_FLAG);
    }

    /**
     * Looks only at the layout bits 0x0E. The values 0 and 0x02 (deduplicated) count as chunked,
     * while 0x04 and any other combination do not. Example: flags 0x203 mask to 0x02, so the store
     * is both chunked and deduplicated.
     */
    public static boolean isChunked(int flags) {
        flags &= 0x0E;
        return 0 == flags || 0x02 == flags;
    }

    public static boolean isDeduplicated(int flags) {
        flags &= 0x0E;
        return 0x02 == flags;
    }

    /**
     * INCONSISTENT_FLAG is a negative marker, so its absence means consistent and a flags word of
     * 0 reads as consistent.
     */
    public static boolean isConsistent(int flags) {
        return 0 == (flags & INCONSISTENT_FLAG);
    }

    public static boolean isShifted(int flags) {
        return 0 != (flags & SHIFTED_RUNTIME_FLAG);
    }

    public static boolean hasMetadataBackup(int flags) {
        return 0 != (flags & METADATA_BACKUP_RUNTIME_FLAG);
    }

    /**
     * Reverses compressionFlags. When bit 0 is clear, or the level nibble is not 0, 1 or 2 (for
     * example 0x0301), the result is DISABLED.
     */
    public static RepositoryConstants.COMPRESSION getCompression(int flags) {
        if (0 != (flags & COMPRESSED_FLAG)) {
            switch (flags & 0x0F00) {
                case 0x0000:
                    return RepositoryConstants.COMPRESSION.FAST;
                case 0x0100:
                    return RepositoryConstants.COMPRESSION.MEDIUM;
                case 0x0200:
                    return RepositoryConstants.COMPRESSION.BEST;
                default:
                    break;
            }
        }
        return RepositoryConstants.COMPRESSION.DISABLED;
    }

    public static int tapeReadObjectImmediateFlag() {
        return 0x01;
    }

    /**
     * The start, continue and end marks number the phases of a tape backup as 0, 1 and 2.
     */
    public static int tapeBackupStartMark() {
        return 0x00;
    }

    public static int tapeBackupContinueMark() {
        return 0x01;
    }

    public static int tapeBackupEndMark() {
        return 0x02;
    }

    public static int fullWithActiveBackupFlag() {
        return 0x01;
    }

    /**
     * Builds the request id as "<ticket UUID>-<n>", with n taken from state.nextRemoteCallIndex().
     * Each call therefore advances the state's counter, even if the request is never sent.
     */
    public static PrimaryProtocol.Request.Builder readBackupRequest(
            JobTicket ticket, ExecutionState<?> state, Transporter transporter,
            PluginBackupDataStorage repository, String backup, String point)
            throws ActionException {
        return readBackupRequest(
                ticket.getUuid() + "-" + state.nextRemoteCallIndex(),
                transporter,
                repository,
                backup,
                point);
    }

    /**
     * With a null point the BackupInfo lists no points; otherwise it lists exactly one. When the
     * transporter logs at DEBUG level the protocol's debug flag is set, and otherwise the flags
     * are 0. The source endpoint comes from buildRepositoryEndpoint, so any ActionException it
     * throws propagates to the caller.
     */
    public static PrimaryProtocol.Request.Builder readBackupRequest(
            String requestId, Transporter transporter,
            PluginBackupDataStorage repository, String backup, String point)
            throws ActionException {

        PrimaryProtocol.Request.BackupInfo.Builder object =
                PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backup);
        if (null != point) {
            object.addPoints(point);
        }

        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.READ_OBJECT.getCode())
                .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                        PrimaryProtocolExtender.debugLogFlag() : 0)
                .setSource(buildRepositoryEndpoint(repository).setBackup(object));
    }

    /**
     * Builds the same request as the overload above from an id chosen by the caller.
     */
    public static PrimaryProtocol.Request.Builder readBackupRequest(String requestId, ExecutionState<?> state,
            Transporter transporter, PluginBackupDataStorage repository, String backup, String point)
            throws ActionException {

        PrimaryProtocol.Request.BackupInfo.Builder object =
                PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backup);
        if (null != point) {
            object.addPoints(point);
        }

        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.READ_OBJECT.getCode())
                .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                        PrimaryProtocolExtender.debugLogFlag() : 0)
                .setSource(buildRepositoryEndpoint(repository).setBackup(object));
    }

    /**
     * Chooses the endpoint by storage type. Disk repositories go through buildRepository with no
     * operation bit. Tape locations combine a device endpoint with a repository entry keyed by the
     * cartridge's UUID. Hardware-based cartridge compression is passed to the drive builder and is
     * also set on the endpoint.
     */
    public static PrimaryProtocol.Request.Endpoint.Builder buildRepositoryEndpoint(PluginBackupDataStorage repository)
            throws ActionException {

        if (repository instanceof PluginBackupRepository) {
            return PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRepository(buildRepository((PluginBackupRepository) repository));
        } else if (repository instanceof PluginTapeStandaloneDriveBackupLocation) {
            PluginTapeStandaloneDriveBackupLocation driveBackupLocation = (PluginTapeStandaloneDriveBackupLocation) repository;
            PrimaryProtocol.Request.TapeEndpoint.Builder deviceEndpoint = TapeUtils.tapeDriveEndpointBuilder(
                    driveBackupLocation.getDrive(),
                    driveBackupLocation.getBlockSize().intValue(),
                    driveBackupLocation.getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED);
            if (((PluginTapeStandaloneDriveBackupLocation) repository).getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED) {
                deviceEndpoint.setCompression(true);
            }
            return PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setTape(deviceEndpoint)
                    .setRepository(TapeUtils.repoBuilder(driveBackupLocation.getCartridge().getUuid(), null, 0));
        } else if (repository instanceof PluginTapeLibraryBackupLocation) {
            PluginTapeLibraryBackupLocation libraryBackupLocation = (PluginTapeLibraryBackupLocation) repository;
            PrimaryProtocol.Request.TapeEndpoint.Builder deviceEndpoint = TapeUtils.tapeLibEndpointBuilder(libraryBackupLocation);
            if (((PluginTapeLibraryBackupLocation) repository).getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED) {
                deviceEndpoint.setCompression(true);
            }
            return PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setTape(deviceEndpoint)
                    .setRepository(TapeUtils.repoBuilder(libraryBackupLocation.getCartridge().getUuid(), null, 0));
        } else {
            // Any other storage type fails as an internal error.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Requests one file from a backup, identified by fileUUID in a single FileHint. The id comes
     * from the ticket and the state counter, as in readBackupRequest, and the endpoint is built
     * eagerly, so repository errors surface before the request is assembled.
     */
    public static PrimaryProtocol.Request.Builder fileDownloadRequest(
            JobTicket ticket, ExecutionState<?> state, Transporter transporter, PluginBackupDataStorage repository,
            String backupId, String point, String fileUUID)
            throws ActionException {

        PrimaryProtocol.FileHint fileHint = PrimaryProtocol.FileHint.newBuilder().setId(fileUUID).build();

        PrimaryProtocol.Request.BackupInfo.Builder backupInfo = PrimaryProtocol.Request.BackupInfo.newBuilder()
                .setId(backupId);

        if (null != point) {
            backupInfo.addPoints(point);
        }

        PrimaryProtocol.Request.Endpoint endpoint = buildRepositoryEndpoint(repository).setBackup(backupInfo).build();

        return PrimaryProtocol.Request
                .newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_OBJECT_FILE.getCode())
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                        PrimaryProtocolExtender.debugLogFlag() : 0)
                .setSource(endpoint)
                .addFiles(fileHint);
    }

    /**
     * Unlike the read requests, this sets no flags, so the debug flag is never sent; only the id
     * and the single folder pair go in.
     */
    public static PrimaryProtocol.Request.Builder readSkipLogRequest(
            JobTicket ticket, ExecutionState<?> state, PrimaryProtocol.Request.FoldersPair foldersPair)
            throws ActionException {

        return PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.READ_SKIP_LOG.getCode())
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .addFolders(foldersPair);
    }

    /**
     * Asks the target transporter for the target backup with no point and returns the id of its
     * last savepoint. The handler is keyed by the request id and the repository id, and it is read
     * once send returns. A missing backup hint or savepoint fails as
     * TRANSPORTER_BACKUP_OBJECT_CORRUPTED.
     */
    public static String latestTargetRecoverypoint(JobTicket ticket, ExecutionState<?> state)
            throws ActionException {
        PrimaryProtocol.Request.Builder request = readBackupRequest(ticket,
                state,
                ticket.getTargetTransporter(),
                ticket.getTargetRepository(),
                ticket.getTargetBackup(),
                null);

        RepositorySessionHandler handler = new RepositorySessionHandler(
                request.getId(),
                request.getSource().getRepository().getId());

        // The connection is set to 3 connect retries with retry interval bounds of 60000L and
        // 300000L and an idle timeout of 300, and it passes the ticket's stop token to send.
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        RepositorySessionHandler.SavepointHint last = null;
        RepositorySessionHandler.BackupObjectHint backupObject = handler.getBackupHint(ticket.getTargetBackup());

        if (null != backupObject) {
            last = backupObject.resolveLastSavepoint();
        }

        if (null == last) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        return last.getId();
    }

    /**
     * Folder endpoints take FOLDER_ENDPOINT_UNIVERSAL as their flags and a name-based UUID as
     * their id. The same folder settings therefore always map to the same id, unlike
     * buildRepository's random fallback.
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder buildFolder(PluginFolder folder)
            throws ActionException {
        PrimaryProtocol.Request.BackupRepository.Builder result =
                PrimaryProtocol.Request.BackupRepository.newBuilder().setFlags(FOLDER_ENDPOINT_UNIVERSAL);

        // Drop a trailing separator, but keep drive roots such as "C:\"
        String path = folder.getPath();
        // Example: "/mnt/data/" becomes "/mnt/data", while "/" (length 1) and "C:\" are kept. Only
        // one trailing separator is removed.
        if (path.length() > 1 && false == path.endsWith(":\\")
                && (path.endsWith("\\") || path.endsWith("/"))) {
            path = path.substring(0, path.length() - 1);
        }

        StringBuilder idBuilder;
        if (folder instanceof PluginCifsFolder) {
            PluginCifsFolder cifsFolder = (PluginCifsFolder) folder;
            String username = cifsFolder.getUsername();
            String password = cifsFolder.getPassword();
            String options = cifsFolder.getAdvancedMountOptions();
            // The id key uses the trimmed path without the "cifs:" prefix, so "//srv/share/" and
            // "//srv/share" get the same id.
            idBuilder = createCifsFolderId(username, password, path);
            if (null != username && false == username.isEmpty()) {
                result.setUser(username);
            }
            if (null != password && false == password.isEmpty()) {
                result.setPassword(password);
            }
            if (null != options && false == options.isEmpty()) {
                result.setOptions(options);
            }
            result.setPath("cifs:" + path);
        } else if (folder instanceof PluginNfsFolder) {
            PluginNfsFolder nfsFolder = (PluginNfsFolder) folder;
            String options = nfsFolder.getAdvancedMountOptions();
            idBuilder = createNfsFolderId(path);
            if (null != options && false == options.isEmpty()) {
                result.setOptions(options);
            }
            result.setPath("nfs:" + path);
        } else if (folder instanceof PluginLocalFolder) {
            idBuilder = createLocalFolderId(path);
            result.setPath(path);
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        // UUID.nameUUIDFromBytes hashes the key's bytes, taken in the platform default charset,
        // into a version 3 UUID.
        return result.setId(UUID.nameUUIDFromBytes(idBuilder.toString().getBytes()).toString());
    }


    /**
     * Has the same shape as the PluginFolder overload, with three differences: the flags follow
     * readOnly (-2 or -1), the path is not trimmed, and the CIFS credentials are set without the
     * empty check used above.
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder buildFolder(FileShareHostInfo fileShareHostInfo,
            boolean readOnly) throws ActionException {
        PrimaryProtocol.Request.BackupRepository.Builder result =
                PrimaryProtocol.Request.BackupRepository.newBuilder()
                        .setFlags(readOnly ? FOLDER_ENDPOINT_READ_ONLY : FOLDER_ENDPOINT_UNIVERSAL);

        String path;
        StringBuilder idBuilder;
        switch(fileShareHostInfo.getConnectionType()) {
            case CIFS:
                path = fileShareHostInfo.getPath();
                result.setUser(fileShareHostInfo.getUsername())
                        .setPassword(fileShareHostInfo.getPassword());
                idBuilder = createCifsFolderId(fileShareHostInfo.getUsername(), fileShareHostInfo.getPassword(), path);
                path = "cifs:" + path;
                break;

            case NFS:
                idBuilder = createNfsFolderId(fileShareHostInfo.getPath());
                path = "nfs:" + fileShareHostInfo.getPath();
                break;
            default:
                // An unknown connection type throws an unchecked RuntimeException here, not an
                // ActionException.
                throw new RuntimeException("Invalid connection type: " + fileShareHostInfo.getConnectionType());
        }
        result.setPath(path);

        if (fileShareHostInfo.getAdvancedMountOptions() != null && !fileShareHostInfo.getAdvancedMountOptions().isEmpty()) {
            result.setOptions(fileShareHostInfo.getAdvancedMountOptions());
        }

        result.setId(UUID.nameUUIDFromBytes(idBuilder.toString().getBytes()).toString());
        return result;
    }

        /**
         * Works like the host-info overload, but the flags are always FOLDER_ENDPOINT_READ_ONLY.
         */
        public static PrimaryProtocol.Request.BackupRepository.Builder buildFolder(CollectNasInfoRequest collectFileShareInfoRequest)
            throws ActionException {
        PrimaryProtocol.Request.BackupRepository.Builder result =
                PrimaryProtocol.Request.BackupRepository.newBuilder()
                        .setFlags(FOLDER_ENDPOINT_READ_ONLY);

        String path;
        StringBuilder idBuilder;
        switch(collectFileShareInfoRequest.getConnectionType()) {
            case CIFS:
                path = collectFileShareInfoRequest.getPath();
                result.setUser(collectFileShareInfoRequest.getUsername())
                        .setPassword(collectFileShareInfoRequest.getPassword());
                idBuilder = createCifsFolderId(collectFileShareInfoRequest.getUsername(), collectFileShareInfoRequest.getPassword(), path);
                path = "cifs:" + path;
                break;

            case NFS:
                idBuilder = createNfsFolderId(collectFileShareInfoRequest.getPath());
                path = "nfs:" + collectFileShareInfoRequest.getPath();
                break;
            default:
                throw new RuntimeException("Invalid connection type: " + collectFileShareInfoRequest.getConnectionType());
        }
        result.setPath(path);

        if (collectFileShareInfoRequest.getAdvancedMountOptions() != null && !collectFileShareInfoRequest.getAdvancedMountOptions().isEmpty()) {
            result.setOptions(collectFileShareInfoRequest.getAdvancedMountOptions());
        }

        result.setId(UUID.nameUUIDFromBytes(idBuilder.toString().getBytes()).toString());
        return result;
    }

    /**
     * Every folder id key starts with the product name from PluginInfoService followed by a space,
     * so the ids depend on that name.
     */
    private static StringBuilder createFolderIdPrefix() {
        StringBuilder idBuilder = new StringBuilder();
        idBuilder.append(PluginInfoService.getService().getProductName());
        idBuilder.append(" ");
        return idBuilder;
    }

    /**
     * The key is "<prefix><username>:<password>@<path>". StringBuilder appends a null username or
     * password as the text "null".
     */
    private static StringBuilder createCifsFolderId(String username, String password, String path) {
        StringBuilder idBuilder = createFolderIdPrefix();
        idBuilder.append(username);
        idBuilder.append(":");
        idBuilder.append(password);
        idBuilder.append("@");
        idBuilder.append(path);
        return idBuilder;
    }

    /**
     * NFS and local keys are the prefix followed by the path alone.
     */
    private static StringBuilder createNfsFolderId(String path) {
        StringBuilder idBuilder = createFolderIdPrefix();
        idBuilder.append(path);
        return idBuilder;
    }

    private static StringBuilder createLocalFolderId(String path) {
        StringBuilder idBuilder = createFolderIdPrefix();
        idBuilder.append(path);
        return idBuilder;
    }
}
