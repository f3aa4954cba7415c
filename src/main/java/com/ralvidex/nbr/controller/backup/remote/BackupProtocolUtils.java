/*
 * Turns plugin repository, tape and folder models into PrimaryProtocol request builders for a
 * transporter, and packs or reads the int flag word those requests carry. buildRepository does
 * most of the work: it builds the flags from compression, storage layout, immutability and
 * operation type, then sets path, credentials and an options string chosen by repository type,
 * with the S3 helpers supplying region, pinned-key and tuning options. buildRepositoryEndpoint
 * wraps a disk repository or a tape location into an endpoint, and the read, download and verify
 * request builders reuse it. The session helpers send a read request through a RemoteConnection,
 * then query the handler it filled; request ids built from a ticket advance the ExecutionState
 * call counter. The buildFolder overloads give folders stable ids, each a name-based UUID of a
 * string that starts with the product name.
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.INTERNAL_ERROR;
import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.NOT_SUPPORTED;
import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED;

/**
 * Static helpers only; the flag constants below define the bit layout that the builders write and
 * the is* readers test.
 */
public class BackupProtocolUtils {
    /**
     * Bits of the one int flag word on repository endpoints: 0x1 marks compression and the 0xf00
     * nibble holds its level, the 0xe bits hold the storage layout read by isChunked and
     * isDeduplicated, 0x1000 to 0x80000 carry operation and WORM options, and the inconsistent and
     * two high runtime bits are only tested in this class, never set.
     */
    public static int COMPRESSED_FLAG = 0x1;
    public static int INCONSISTENT_FLAG = 0x80;
    public static int METADATA_BACKUP_RUNTIME_FLAG = 0x20000000;
    public static int SHIFTED_RUNTIME_FLAG = 0x40000000;
    /**
     * Private flags set only by buildRepository: the three operation flags come from
     * OperationType, 0x8000 is set when explicit file-system sync is not enforced, and 0x10000
     * when the repository asks for elevated privileges.
     */
    private static int CREATE_REPOSITORY_FLAG = 0x1000;
    private static int READ_ONLY_REPOSITORY_FLAG = 0x2000;
    private static int SAFE_CLEANUP_FLAG = 0x4000;
    private static int DISABLE_STORAGE_FSYNC_FLAG = 0x8000;
    private static int RUN_UNDER_ELEVATED_PRIVILEGES_FLAG = 0x10000;
    /**
     * Set by buildRepository for a DELL_EMC deduplication appliance with immutability support;
     * isWormProtected tests only this bit.
     */
    public static int DELL_WORM_FLAG = 0x20000;
    public static final int FORCE_LOCK_OVERRIDE_FLAG = 0x40000;
    public static int WORM_VERDICT_FLAG = 0x80000;
    /**
     * Folder endpoints store these negative values as the whole flag word instead of OR-ing bits;
     * buildFolder picks -1 for universal and -2 for read-only access.
     */
    private static int FOLDER_ENDPOINT_UNIVERSAL = -1;
    private static int FOLDER_ENDPOINT_READ_ONLY = -2;

    /**
     * Encodes the level as COMPRESSED_FLAG plus a level code in 0xf00, the inverse of
     * getCompression: FAST gives 0x1, MEDIUM 0x101, BEST 0x201 and DISABLED 0. Any constant not
     * listed falls to FAST through the default label, and a null argument makes the switch throw
     * NullPointerException.
     */
    public static int compressionFlags(final RepositoryConstants.COMPRESSION compression) {
        int result = 0;
        switch (compression) {
            case DISABLED:
                break;
            case MEDIUM:
                result |= COMPRESSED_FLAG|0x100;
                break;
            case BEST:
                result |= COMPRESSED_FLAG|0x200;
                break;
            case FAST: default:
                result |= COMPRESSED_FLAG;
        }

        return result;
    }

    /**
     * Picks the source by storage kind: a disk repository uses its COMPRESSION setting, while tape
     * locations map their cartridge compression. Anything that is neither a PluginBackupRepository
     * nor a tape library is cast to a standalone drive location, so any other type fails with
     * ClassCastException.
     */
    public static int compressionFlags(final PluginBackupDataStorage repository) {
        int result = 0;

        if (repository instanceof PluginBackupRepository) {
            result = compressionFlags(((PluginBackupRepository) repository).getCompression());
        } else {
            final TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression;
            if (repository instanceof PluginTapeLibraryBackupLocation) {
                compression = ((PluginTapeLibraryBackupLocation) repository).getCartridgeCompression();
            } else {
                compression = ((PluginTapeStandaloneDriveBackupLocation) repository).getCartridgeCompression();
            }
            // Only software-based modes set bits, using the same codes as the disk levels.
            // Hardware compression yields 0 here because buildRepositoryEndpoint turns compression
            // on for the tape device instead.
            switch (compression) {
                case SOFTWARE_BASED_FAST:
                    result |= COMPRESSED_FLAG;
                    break;
                case SOFTWARE_BASED_MEDIUM:
                    result |= COMPRESSED_FLAG|0x100;
                    break;
                case SOFTWARE_BASED_BEST:
                    result |= COMPRESSED_FLAG|0x200;
                    break;
                default: // Compression disabled or Hardware based compression
            }
        }

        return result;
    }

    /**
     * Each value except REGULAR adds exactly one operation flag in buildRepository; REGULAR adds
     * none.
     */
    public enum OperationType {
        REGULAR,
        CREATE_REPOSITORY,
        READ_ONLY_REPOSITORY,
        SAFE_OBJECTS_CLEANUP
    }

    /**
     * Extract the region name from the repository server path: the region is the
     * second dot-separated label; a path without it is malformed.
     */
    static String s3RegionFromPath(final String path) {
        // Example: "a.b.c" splits into three labels and returns "b"; a host without a dot gives
        // one label and throws. Labels after the second are ignored.
        String[] split = path.split("\\.");
        if (split.length < 2) {
            throw new IllegalArgumentException(
                "Cannot read the region from repository path \"" + path + "\": the endpoint host has no dot-separated region label");
        }

        return split[1];
    }

    // path format is <server-path>;<region-id>
    static String[] splitS3CompatiblePath(final String path) {
        // Example: "host/bucket;r1" gives ["host/bucket", "r1"]; "x;y;z" gives three parts, and
        // buildRepository uses only the first two. "host;" also throws, because String.split drops
        // trailing empty strings, and buildRepository does not catch the IllegalArgumentException.
        final String[] s3Properties = path.split(";");
        if (s3Properties.length < 2) {
            throw new IllegalArgumentException(
                "Cannot read the region from repository path \"" + path + "\": expected \"<path>;<region>\"");
        }

        return s3Properties;
    }

    /**
     * Builds the read-performance options for an S3 path, appending only the
     * tunables that are set or have a default for the repository type. Same as
     * the vendor overload with no vendor given.
     */
    static String readOptions(final RepositoryConstants.TYPE type, final String path,
                              final Integer parallelism, final Integer chunkMiB,
                              final Integer readAheadMiB) {
        // With vendor null, only the host check can select the S3_COMPATIBLE parallelism default.
        return readOptions(type, path, null, parallelism, chunkMiB, readAheadMiB);
    }

    /**
     * Builds the read-performance options. Explicit values win; otherwise Amazon S3
     * gets its read defaults and S3-compatible Synology C2 (by vendor or host) gets
     * its parallelism default.
     */
    static String readOptions(final RepositoryConstants.TYPE type, final String path,
                              final RepositoryConstants.S3_VENDOR vendor,
                              final Integer parallelism, final Integer chunkMiB,
                              final Integer readAheadMiB) {
        // Defaults stay null unless the type has one, and each option is resolved on its own, so
        // explicit values apply to any type. Example: AMAZON_S3 with no explicit values gives
        // ",readparallel=128,readchunk=64,readahead=64"; S3_COMPATIBLE with vendor SYNOLOGY_C2
        // gives ",readparallel=100"; any other type with all nulls gives an empty string.
        Integer parallelismDefault = null;
        Integer chunkDefault = null;
        Integer readAheadDefault = null;
        if (RepositoryConstants.TYPE.AMAZON_S3.equals(type)) {
            parallelismDefault = AMAZON_S3_READ_PARALLELISM;
            chunkDefault = AMAZON_S3_READ_CHUNK_MIB;
            readAheadDefault = AMAZON_S3_READ_AHEAD_MIB;
        } else if (RepositoryConstants.TYPE.S3_COMPATIBLE.equals(type)) {
            if (RepositoryConstants.S3_VENDOR.SYNOLOGY_C2 == vendor || isSynologyC2Host(path)) {
                parallelismDefault = SYNOLOGY_C2_READ_PARALLELISM;
            }
        }
        // Every piece starts with a comma because buildRepository appends the result after the
        // region option; the order is always parallel, chunk, then read-ahead.
        return readOption(",readparallel=", parallelism, parallelismDefault)
            + readOption(",readchunk=", chunkMiB, chunkDefault)
            + readOption(",readahead=", readAheadMiB, readAheadDefault);
    }

    /**
     * An explicit value, including 0, always wins over the default; the option is left out only
     * when both are null.
     */
    private static String readOption(final String option, final Integer value, final Integer defaultValue) {
        Integer effective = value != null ? value : defaultValue;
        return effective == null ? "" : option + effective;
    }

    /**
     * Upload part-size option. An explicit value is used as is; otherwise S3_COMPATIBLE
     * repositories with vendor DATACORE_SWARM get a 100 MiB default, and everything
     * else gets no option.
     */
    static String uploadChunkOption(final RepositoryConstants.TYPE type,
                                    final RepositoryConstants.S3_VENDOR vendor,
                                    final Integer chunkMiB) {
        // Example: an explicit 8 gives ",uploadchunk=8388608" bytes, and a null on S3_COMPATIBLE
        // with vendor DATACORE_SWARM gives ",uploadchunk=104857600". The long factors keep the
        // byte count from overflowing int for large MiB values.
        Integer effective = chunkMiB;
        if (effective == null && RepositoryConstants.TYPE.S3_COMPATIBLE.equals(type)
                && RepositoryConstants.S3_VENDOR.DATACORE_SWARM == vendor) {
            effective = DATACORE_SWARM_UPLOAD_CHUNK_MIB;
        }
        return effective == null ? "" : ",uploadchunk=" + (effective * 1024L * 1024L);
    }

    /**
     * Defaults read by readOptions and uploadChunkOption, in the units their names state;
     * parallelism is a plain count.
     */
    static final int SYNOLOGY_C2_READ_PARALLELISM = 100;
    static final int AMAZON_S3_READ_PARALLELISM = 128;
    static final int AMAZON_S3_READ_CHUNK_MIB = 64;
    static final int AMAZON_S3_READ_AHEAD_MIB = 64;
    private static final String SYNOLOGY_C2_DOMAIN = "synologyc2.net";
    static final int DATACORE_SWARM_UPLOAD_CHUNK_MIB = 100;

    /** True when the endpoint host is a Synology C2 object-storage host. */
    public static boolean isSynologyC2Host(final String path) {
        if (path == null) {
            return false;
        }

        String stripped = path;
        if (stripped.startsWith("s3://")) {
            stripped = stripped.substring("s3://".length());
        }
        int slash = stripped.indexOf('/');
        if (slash >= 0) {
            stripped = stripped.substring(0, slash);
        }
        int colon = stripped.indexOf(':');
        if (colon >= 0) {
            stripped = stripped.substring(0, colon);
        }

        stripped = stripped.toLowerCase(Locale.ROOT);
        // Matches the domain itself or any subdomain of it. The leading '.' requires a label
        // boundary, so a host whose last label only happens to end with the same characters does
        // not match.
        return stripped.equals(SYNOLOGY_C2_DOMAIN) || stripped.endsWith('.' + SYNOLOGY_C2_DOMAIN);
    }

    /**
     * A regular operation: no operation flag is added.
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder buildRepository(PluginBackupRepository repository)
        throws ActionException {
        return buildRepository(repository, OperationType.REGULAR);
    }

    public static PrimaryProtocol.Request.BackupRepository.Builder buildRepository(PluginBackupRepository repository,
                                                                                   OperationType opType)
            throws ActionException {
        // Flags are collected first. Example: FAST compression, deduplication on, a storage type
        // other than INCREMENTAL_WITH_FULL_BACKUPS, no immutability or elevation, REGULAR and sync
        // not enforced give 0x1 | 0x2 | 0x8000 = 0x8003, which isChunked and isDeduplicated both
        // read as true.
        int flags = compressionFlags(repository);
        // The incremental-with-full layout (0x4) takes precedence and leaves out the deduplication
        // bit, so isChunked reports false for it.
        if (RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(repository.getDataStorageType()))
            flags |= 0x4;
        else flags |= repository.getUseDeduplication()? 0x2 : 0;

        // WORM bits are set only when immutability support is on and the repository is a
        // deduplication appliance of one of the two listed device types; for other types the
        // setting has no effect here.
        if (repository.getBackupImmutabilitySupport()) {
            if (repository.getType() == RepositoryConstants.TYPE.DEDUPLICATION_APPLIANCE &&
                    repository.getDeviceType() == RepositoryConstants.DEVICE_TYPE.NEC_HYDRASTOR) {
                flags |= 0x10; //HYDRASTOR_WORM_FLAG
            }
            if (repository.getType() == RepositoryConstants.TYPE.DEDUPLICATION_APPLIANCE &&
                    repository.getDeviceType() == RepositoryConstants.DEVICE_TYPE.DELL_EMC) {
                flags |= BackupProtocolUtils.DELL_WORM_FLAG;
            }
        }
        if (repository.getRunUnderElevatedPrivileges()) {
            flags |= RUN_UNDER_ELEVATED_PRIVILEGES_FLAG;
        }

        // At most one operation flag is added.
        switch (opType) {
            case CREATE_REPOSITORY: flags |= CREATE_REPOSITORY_FLAG;
                                    break;

            case READ_ONLY_REPOSITORY: flags |= READ_ONLY_REPOSITORY_FLAG;
                                       break;

            case SAFE_OBJECTS_CLEANUP: flags |= SAFE_CLEANUP_FLAG;
                                       break;

            default:
                break;
        }

        // The flag is the reverse of the setting: sync is disabled unless explicit sync is
        // enforced.
        if (!repository.getEnforceExplicitFileSystemSync()) {
            flags |= DISABLE_STORAGE_FSYNC_FLAG;
        }

        // A repository without a UUID gets a new random id on every call, so two builds of it
        // carry different ids; a repository with a UUID keeps a stable id.
        PrimaryProtocol.Request.BackupRepository.Builder builder =
                PrimaryProtocol.Request.BackupRepository.newBuilder()
                        .setId(null != repository.getUuid() ? repository.getUuid() : UUID.randomUUID().toString())
                        .setFlags(flags);

        // Any later setOptions in the type switch replaces this value, so it survives only where
        // no options are set, such as LOCAL, HPE, or a share without mount options.
        if (RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.equals(repository.getDataStorageType()))
            builder.setOptions(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.name());

        // Each type sets a scheme-prefixed or plain path and sends credentials and options only
        // when they are non-empty; an unknown repository type ends with INTERNAL_ERROR.
        switch (repository.getType()) {
            case SHARE:
                if (null != repository.getUsername() && false == repository.getUsername().isEmpty()) {
                    builder.setUser(repository.getUsername());
                }

                if (null != repository.getPassword() && false == repository.getPassword().isEmpty()) {
                    builder.setPassword(repository.getPassword());
                }

                if (null != repository.getAdvancedMountOptions() && false == repository.getAdvancedMountOptions().isEmpty()) {
                    builder.setOptions(repository.getAdvancedMountOptions());
                }

                builder.setPath("cifs:" + repository.getPath());
                break;

            case NFS_SHARE:
                if (null != repository.getAdvancedMountOptions() && false == repository.getAdvancedMountOptions().isEmpty()) {
                    builder.setOptions(repository.getAdvancedMountOptions());
                }

                builder.setPath("nfs:" + repository.getPath());
                break;

            // For LOCAL the password field carries the encryption password, and only when
            // encryption is on and the password is non-empty.
            case LOCAL:
                if (repository.getUseEncryption() &&
                        null != repository.getEncryptionPassword() && false == repository.getEncryptionPassword().isEmpty()) {
                    builder.setPassword(repository.getEncryptionPassword());
                }

                builder.setPath(repository.getPath());
                break;

            case AMAZON_S3:
            case WASABI:
            case BACKBLAZE:
            case S3_COMPATIBLE:
            case QUOBJECT:
                if (null != repository.getUsername() && false == repository.getUsername().isEmpty()) {
                    builder.setUser(repository.getUsername());
                }

                if (null != repository.getPassword() && false == repository.getPassword().isEmpty()) {
                    builder.setPassword(repository.getPassword());
                }

                // Region, pinned key and storage class are filled per provider below; each of the
                // five case labels has a branch that sets the region.
                String path = repository.getPath();
                String pinnedKeyStr = "";
                String region = null;
                String storageClass = "";
                // WASABI changes the path scheme from "s3:" to "wasabi:" for the request, then
                // swaps that for "https:" only to look up the endpoint's pinned key.
                if (repository.getType().equals(RepositoryConstants.TYPE.WASABI)) {
                    region = s3RegionFromPath(path);
                    path = path.replace("s3:", "wasabi:");
                    final String endpoint = path.replace("wasabi:", "https:");
                    pinnedKeyStr = ",pinnedkey=" + EndpointUtils.getPinnedKeyFromEndpoint(endpoint);
                } else if (repository.getType().equals(RepositoryConstants.TYPE.BACKBLAZE)) {
                    region = s3RegionFromPath(path);
                    final String endpoint = repository.getPath().replace("backblaze:", "https:");
                    pinnedKeyStr = ",pinnedkey=" + EndpointUtils.getPinnedKeyFromEndpoint(endpoint);
                } else if (repository.getType().equals(RepositoryConstants.TYPE.S3_COMPATIBLE) ||
                           repository.getType().equals(RepositoryConstants.TYPE.QUOBJECT)) {
                    // S3_COMPATIBLE and QUOBJECT carry the region after a ';', so the request path
                    // is the part before it. With a CA certificate the option is ",pinnedkey="
                    // with an empty value; otherwise the stored pinned-key string is appended as
                    // is, with no prefix added here.
                    String[] s3Properties = splitS3CompatiblePath(repository.getPath());
                    if (repository.isUseCaCertificate()) {
                        pinnedKeyStr = ",pinnedkey=";
                    } else {
                        pinnedKeyStr = repository.getPinnedKey();
                    }
                    path = s3Properties[0];
                    region = s3Properties[1];
                } else if (repository.getType().equals(RepositoryConstants.TYPE.AMAZON_S3)) {
                    // AMAZON_S3 always gets a storageclass option; every class other than the two
                    // infrequent-access ones, null included, maps to STANDARD.
                    region = s3RegionFromPath(path);
                    if (RepositoryConstants.S3_STORAGE_CLASS.STANDARD_INFREQUENT_ACCESS.equals(repository.getS3StorageClass())) {
                        storageClass += ",storageclass=STANDARD_IA";
                    } else if (RepositoryConstants.S3_STORAGE_CLASS.ONE_ZONE_INFREQUENT_ACCESS.equals(repository.getS3StorageClass())) {
                        storageClass += ",storageclass=ONEZONE_IA";
                    } else {
                        storageClass += ",storageclass=STANDARD";
                    }
                }

                // Each tuning option stays empty unless it is set. Sizes are converted to bytes
                // with long arithmetic, and the retry delay goes from seconds to milliseconds: 5
                // seconds gives ",firstretry=5000".
                final String s3UploadChunkSize = uploadChunkOption(
                        repository.getType(), repository.getS3Vendor(), repository.getS3UploadChunkSizeInMb());
                String s3DownloadChunkSize = "";
                String s3MinRetryDelay = "";
                String s3MaxRetryCount = "";

                if (repository.getS3DownloadChunkSizeInKb() != null) {
                    s3DownloadChunkSize = ",downloadchunk=" + (repository.getS3DownloadChunkSizeInKb() * 1024L);
                }
                if (repository.getS3MinRetryDelayInSecond() != null) {
                    s3MinRetryDelay = ",firstretry=" + repository.getS3MinRetryDelayInSecond() * 1000;
                }
                if (repository.getS3MaxRetryCount() != null) {
                    s3MaxRetryCount = ",maxretries=" + repository.getS3MaxRetryCount();
                }

                String s3CopyRangeSize = "";
                if (repository.getS3CopyRangeSizeInMb() != null) {
                    s3CopyRangeSize = ",copyrange=" + (repository.getS3CopyRangeSizeInMb() * 1024L * 1024L);
                }

                // Options begin with region= and every later piece starts with a comma. Example:
                // AMAZON_S3 in region r with the standard class and no tunables gives
                // "region=r,storageclass=STANDARD,readparallel=128,readchunk=64,readahead=64".
                // readOptions receives the rewritten path, so for S3_COMPATIBLE the host check
                // sees only the server part, without the region.
                String options = "region=" + region + pinnedKeyStr + s3UploadChunkSize +
                        s3DownloadChunkSize + s3MinRetryDelay + storageClass +
                        s3MaxRetryCount + s3CopyRangeSize +
                        readOptions(repository.getType(), path, repository.getS3Vendor(),
                                repository.getS3ReadParallelism(), repository.getS3ReadChunkSizeInMb(),
                                repository.getS3ReadAheadSizeInMb());

                builder.setPath(path);
                builder.setOptions(options);
                break;

            case AZURE_BLOB:
                if (null != repository.getUsername() && false == repository.getUsername().isEmpty()) {
                    builder.setUser(repository.getUsername());
                }

                if (null != repository.getPassword() && false == repository.getPassword().isEmpty()) {
                    builder.setPassword(repository.getPassword());
                }

                // Azure options start with pinnedkey= and no leading comma because it is the first
                // option; the tenant id is appended as is, and the blob type is block or page
                // depending on a boolean.
                String endpoint = repository.getPath().replace("azure:", "https:");
                String pinnedKey = "pinnedkey=" + EndpointUtils.getPinnedKeyFromEndpoint(endpoint);
                String tenant = ",tenant=" + repository.getTenantId();
                String blobType = repository.getIsBlockBlobType() ? ",blobtype=block" : ",blobtype=page";

                final String option = pinnedKey + tenant + blobType;
                builder.setOptions(option);
                builder.setPath(repository.getPath());
                break;

            // Appliances choose path scheme and options by device type. DELL_EMC and NEC_HYDRASTOR
            // send no credentials here, and an unknown device type fails with NOT_SUPPORTED rather
            // than INTERNAL_ERROR.
            case DEDUPLICATION_APPLIANCE:
                switch (repository.getDeviceType()) {
                    case HPE:
                        builder.setPath("catalyst://" + repository.getPath());

                        if (null != repository.getUsername() && false == repository.getUsername().isEmpty()) {
                            builder.setUser(repository.getUsername());
                        }

                        if (null != repository.getPassword() && false == repository.getPassword().isEmpty()) {
                            builder.setPassword(repository.getPassword());
                        }
                        break;

                    case DELL_EMC:
                        builder.setPath("nfs:" + repository.getPath());
                        builder.setOptions("ddboost");
                        break;

                    case NEC_HYDRASTOR:
                        builder.setPath("hsfs:" + repository.getPath());
                        builder.setOptions("hsfs");
                        break;

                    default:
                        throw new ActionException(NOT_SUPPORTED);
                }
                break;

            default:
                throw new ActionException(INTERNAL_ERROR);
        }

        return builder;
    }

    /**
     * True only for words built by buildRepository with CREATE_REPOSITORY.
     */
    public static boolean isCreateRepository(int flags) {
        return 0 != (flags & CREATE_REPOSITORY_FLAG);
    }

    /**
     * Looks only at the layout bits 0xe: a backup is chunked when none of them is set or only the
     * deduplication bit is. Example: 0x8003 & 0xe = 0x2 is chunked, a word with 0x4 is not, and
     * 0x6 is neither chunked nor deduplicated.
     */
    public static boolean isChunked(int flags) {
        flags &= 0xe;
        return 0 == flags || 2 == flags;
    }

    /**
     * True only when 0x2 is the single bit set within 0xe, so any other layout bit next to it
     * makes this false.
     */
    public static boolean isDeduplicated(int flags) {
        flags &= 0xe;
        return 2 == flags;
    }

    /**
     * Consistency means INCONSISTENT_FLAG is absent, so a zero word counts as consistent.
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
     * Tests only DELL_WORM_FLAG; the 0x10 bit that buildRepository sets for NEC_HYDRASTOR is not
     * seen here.
     */
    public static boolean isWormProtected(int flags) {
        return 0 != (flags & DELL_WORM_FLAG);
    }

    public static boolean hasWormVerdict(int flags) {
        return 0 != (flags & WORM_VERDICT_FLAG);
    }

    /**
     * Reads the level from the whole 0xf00 nibble, so only 0x000, 0x100 and 0x200 map to a level.
     * Example: 0x201 gives BEST, 0x301 falls out of the switch and yields DISABLED, and 0x200
     * without COMPRESSED_FLAG is also DISABLED.
     */
    public static RepositoryConstants.COMPRESSION getCompression(int flags) {
        if (0 != (flags & COMPRESSED_FLAG)) {
            switch (flags & 0xf00) {
                case 0:
                    return RepositoryConstants.COMPRESSION.FAST;

                case 0x100:
                    return RepositoryConstants.COMPRESSION.MEDIUM;

                case 0x200:
                    return RepositoryConstants.COMPRESSION.BEST;
            }
        }

        return RepositoryConstants.COMPRESSION.DISABLED;
    }

    public static int tapeReadObjectImmediateFlag() {
        return 1 << 0;
    }

    /**
     * The three tape backup marks are distinct fixed codes, 0, 1 and 2, for the start,
     * continuation and end of a backup, returned as plain ints.
     */
    public static int tapeBackupStartMark() {
        return 0;
    }
    public static int tapeBackupContinueMark() {
        return 1;
    }
    public static int tapeBackupEndMark() {
        return 2;
    }

    public static int fullWithActiveBackupFlag() {
        return 1;
    }

    /**
     * The request id is the ticket UUID, '-', then the next remote call index, so each call
     * advances the state's counter; an index of 3 gives "<ticket-uuid>-3".
     */
    public static PrimaryProtocol.Request.Builder readBackupRequest(JobTicket ticket, ExecutionState<?> state, Transporter transporter,
                                                                    PluginBackupDataStorage repository, String backup,
                                                                    String point)
            throws ActionException {
        return readBackupRequest(ticket.getUuid() + "-" + state.nextRemoteCallIndex(), transporter, repository, backup, point);
    }

    public static PrimaryProtocol.Request.Builder readBackupRequest(String requestId, Transporter transporter,
                                                                    PluginBackupDataStorage repository, String backup,
                                                                    String point)
            throws ActionException {
        // A null point leaves the backup without points; otherwise exactly one point is added. The
        // debug flag is set only when the transporter logs at DEBUG; otherwise the flags are 0.
        PrimaryProtocol.Request.BackupInfo.Builder object = PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backup);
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
     * Builds the same request as the overload above, with the id supplied by the caller.
     */
    public static PrimaryProtocol.Request.Builder readBackupRequest(String requestId, ExecutionState<?> state,
                                                                    Transporter transporter,
                                                                    PluginBackupDataStorage repository, String backup,
                                                                    String point)
            throws ActionException {
        PrimaryProtocol.Request.BackupInfo.Builder object = PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backup);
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
     * A disk repository becomes a repository endpoint through buildRepository with REGULAR. A tape
     * location becomes a tape endpoint plus a repository entry keyed by the cartridge UUID through
     * TapeUtils.repoBuilder. The PluginBackupRepository check runs first, and any other storage
     * kind fails with INTERNAL_ERROR.
     */
    public static PrimaryProtocol.Request.Endpoint.Builder buildRepositoryEndpoint(PluginBackupDataStorage repository)
            throws ActionException {
        if (repository instanceof PluginBackupRepository) {
            return PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRepository(buildRepository((PluginBackupRepository) repository));
        } else if (repository instanceof PluginTapeStandaloneDriveBackupLocation) {
            final PluginTapeStandaloneDriveBackupLocation driveBackupLocation = (PluginTapeStandaloneDriveBackupLocation) repository;
            final PrimaryProtocol.Request.TapeEndpoint.Builder deviceEndpoint =
                    TapeUtils.tapeDriveEndpointBuilder(driveBackupLocation.getDrive(),
                                             driveBackupLocation.getBlockSize(),
                                             driveBackupLocation.getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED);

            // Hardware-based cartridge compression is turned on for the tape device itself,
            // matching compressionFlags, which sets no software bits for that mode.
            if (((PluginTapeStandaloneDriveBackupLocation) repository).getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED) {
                deviceEndpoint.setCompression(true);
            }

            return PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setTape(deviceEndpoint).setRepository(TapeUtils.repoBuilder(driveBackupLocation.getCartridge().getUuid(),
                                                                       null, 0));
        } else if (repository instanceof PluginTapeLibraryBackupLocation) {
            final PluginTapeLibraryBackupLocation libraryBackupLocation = (PluginTapeLibraryBackupLocation) repository;
            final PrimaryProtocol.Request.TapeEndpoint.Builder deviceEndpoint =
                    TapeUtils.tapeLibEndpointBuilder(libraryBackupLocation);

            if (((PluginTapeLibraryBackupLocation) repository).getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED) {
                deviceEndpoint.setCompression(true);
            }
            return PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setTape(deviceEndpoint).setRepository(TapeUtils.repoBuilder(libraryBackupLocation.getCartridge().getUuid(),
                                                                       null, 0));
        } else throw new ActionException(INTERNAL_ERROR);
    }

    /**
     * Builds the source endpoint in full, then asks for one file, identified by fileUUID, from one
     * backup and an optional point; like readBackupRequest, the id advances the state's call
     * counter.
     */
    public static PrimaryProtocol.Request.Builder fileDownloadRequest(JobTicket ticket, ExecutionState<?> state,
                                                                      Transporter transporter,
                                                                      PluginBackupDataStorage repository,
                                                                      String backupId, String point, String fileUUID)
            throws ActionException {
        PrimaryProtocol.FileHint fileHint = PrimaryProtocol.FileHint.newBuilder().setId(fileUUID).build();
        PrimaryProtocol.Request.BackupInfo.Builder backupInfo = PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backupId);
        if (null != point) {
            backupInfo.addPoints(point);
        }

        PrimaryProtocol.Request.Endpoint endpoint = buildRepositoryEndpoint(repository).setBackup(backupInfo).build();
        return PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_OBJECT_FILE.getCode())
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                        PrimaryProtocolExtender.debugLogFlag() : 0)
                .setSource(endpoint)
                .addFiles(fileHint);
    }

    /**
     * Sets only the command, an id from the call counter and one folders pair; no flags and no
     * source endpoint are set.
     */
    public static PrimaryProtocol.Request.Builder readSkipLogRequest(JobTicket ticket, ExecutionState<?> state,
                                                                     PrimaryProtocol.Request.FoldersPair foldersPair)
            throws ActionException {
        return PrimaryProtocol.Request.newBuilder()
                .setCommand(PrimaryProtocolExtender.Command.READ_SKIP_LOG.getCode())
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .addFolders(foldersPair);
    }

    /**
     * Reads the target backup with no point filter, then takes the last savepoint from the
     * handler; the handler matches this request by the request id and by the repository id from
     * buildRepository.
     */
    public static String latestTargetRecoverypoint(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        final PrimaryProtocol.Request.Builder request = readBackupRequest(ticket, state, ticket.getTargetTransporter(),
                                                                          ticket.getTargetRepository(), ticket.getTargetBackup(),
                                                                          null);
        final RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(),
                request.getSource().getRepository().getId());

        // Connects with up to 3 retries, retry-interval arguments of 60 000 and 300 000, and an
        // idle timeout of 300; the handler is read only after send returns.
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L)
                .setIdleTimeout(300).send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        RepositorySessionHandler.SavepointHint last = null;
        RepositorySessionHandler.BackupObjectHint backupObject = handler.getBackupHint(ticket.getTargetBackup());
        if (null != backupObject) {
          last = backupObject.resolveLastSavepoint();
        }

        // A missing backup object and an object with no last savepoint both count as corruption.
        if (null == last) {
            throw new ActionException(TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        return last.getId();
    }

    /**
     * Unlike latestTargetRecoverypoint, a missing backup object returns null instead of throwing,
     * and an object without savepoints gives an empty map.
     */
    public static Map<String, Set<String>> readRetainedFolderTables(JobTicket ticket, ExecutionState<?> state)
            throws ActionException {
        final PrimaryProtocol.Request.Builder request = readBackupRequest(ticket, state, ticket.getTargetTransporter(),
                                                                          ticket.getTargetRepository(), ticket.getTargetBackup(),
                                                                          null);
        final RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(),
                request.getSource().getRepository().getId());

        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L)
                .setIdleTimeout(300).send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        RepositorySessionHandler.BackupObjectHint backupObject = handler.getBackupHint(ticket.getTargetBackup());
        if (null == backupObject) {
            return null;
        }

        // Collects, for each folder label, the distinct folders seen across every savepoint.
        // Example: savepoints {A: f1} and {A: f2, B: f1} give {A: [f1, f2], B: [f1]}; a folder
        // that repeats is stored once in the set.
        final Map<String, Set<String>> tables = new HashMap<>();
        for (RepositorySessionHandler.SavepointHint point: backupObject.getSavepoints()) {
            for (Map.Entry<String, RepositorySessionHandler.FolderHint> folder
                    : point.getLabeledFolders().entrySet()) {
                tables.computeIfAbsent(folder.getKey(), label -> new HashSet<>())
                        .add(folder.getValue().getFolder());
            }
        }

        return tables;
    }

    /**
     * The point is passed on, so a non-null point limits the read to it; the handler itself is
     * returned, and the caller reads the session data it collected.
     */
    public static BackupSessionHandler readBackupSession(JobTicket ticket, ExecutionState<?> state, String point)
            throws ActionException {
        PrimaryProtocol.Request.Builder request = readBackupRequest(ticket, state, ticket.getTargetTransporter(),
                ticket.getTargetRepository(), ticket.getTargetBackup(), point);
        BackupSessionHandler handler = new BackupSessionHandler(request.getId());

        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L)
                .setIdleTimeout(300).send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        return handler;
    }

    /**
     * Folders use the universal endpoint flag and a deterministic id, so the same folder settings
     * always map to the same id.
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder buildFolder( PluginFolder folder )
            throws ActionException {
        PrimaryProtocol.Request.BackupRepository.Builder result =
            PrimaryProtocol.Request.BackupRepository.newBuilder().setFlags(FOLDER_ENDPOINT_UNIVERSAL);

        String path = folder.getPath();
        // Strips one trailing separator, except from a single-character path or a drive root
        // ending in ":\". Examples: "/mnt/data/" becomes "/mnt/data", "D:\" and "/" stay as they
        // are, and "dir//" loses only its last slash.
        if (path.length() > 1 && !path.endsWith(":\\") && (path.endsWith("\\") || path.endsWith("/"))) {
            // Remove trailing slash from path
            path = path.substring(0, path.length() - 1);
        }

        StringBuilder idBuilder;
        if ( folder instanceof PluginCifsFolder ) {
            String username = ((PluginCifsFolder)folder).getUsername();
            String password = ((PluginCifsFolder)folder).getPassword();
            String options = ((PluginCifsFolder)folder).getAdvancedMountOptions();

            // The CIFS id string includes username and password, so changing either gives a
            // different folder id; a null value appears as "null" in the string.
            idBuilder = createCifsFolderId(username, password, path);

            if ( null != username && !username.isEmpty()) {
                result.setUser(username);
            }

            if ( null != password && !password.isEmpty()) {
                result.setPassword(password);
            }

            if ( null != options && !options.isEmpty()) {
                result.setOptions(options);
            }

            result.setPath("cifs:" + path);
        }
        else if ( folder instanceof PluginNfsFolder ) {
            String options = ((PluginNfsFolder)folder).getAdvancedMountOptions();

            idBuilder = createNfsFolderId(path);

            if ( null != options && !options.isEmpty()) {
                result.setOptions(options);
            }

            result.setPath("nfs:" + path);
        }
        else if ( folder instanceof PluginLocalFolder ) {
            idBuilder = createLocalFolderId(path);

            result.setPath(path);
        }
        else {
            throw new ActionException(INTERNAL_ERROR);
        }

        // A name-based UUID of the id string: the same string gives the same id on every call.
        result.setId( UUID.nameUUIDFromBytes(idBuilder.toString().getBytes()).toString());
        return result;
    }

    /**
     * The flag is FOLDER_ENDPOINT_READ_ONLY or FOLDER_ENDPOINT_UNIVERSAL as requested. Unlike the
     * PluginFolder overload, the path is used as given with no trailing-separator trim, so the
     * same path with and without a trailing slash gives different ids.
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder buildFolder(FileShareHostInfo fileShareHostInfo, boolean useReadOnlyEndpoint) throws ActionException {
        final PrimaryProtocol.Request.BackupRepository.Builder builder = PrimaryProtocol.Request.BackupRepository.newBuilder()
            .setFlags(useReadOnlyEndpoint ? FOLDER_ENDPOINT_READ_ONLY : FOLDER_ENDPOINT_UNIVERSAL);

        String idString = null;
        String path = null;
        switch(fileShareHostInfo.getConnectionType()) {
            case CIFS:
                path = fileShareHostInfo.getPath();
                // CIFS credentials are set here without empty checks, and the id is built from the
                // path before "cifs:" is added.
                builder.setUser(fileShareHostInfo.getUsername())
                    .setPassword(fileShareHostInfo.getPassword());
                idString = createCifsFolderId(fileShareHostInfo.getUsername(), fileShareHostInfo.getPassword(), path).toString();
                path = "cifs:" + path;
                break;

            case NFS:
                idString = createNfsFolderId(fileShareHostInfo.getPath()).toString();
                path = "nfs:" + fileShareHostInfo.getPath();
                break;

            default:
                // An unknown connection type throws a RuntimeException, not an ActionException.
                throw new RuntimeException("Invalid connection type: " + fileShareHostInfo.getConnectionType());
        }

        builder.setPath(path);

        // Mount options apply to both connection types and are set only when non-empty.
        if (fileShareHostInfo.getAdvancedMountOptions() != null && !fileShareHostInfo.getAdvancedMountOptions().isEmpty()) {
            builder.setOptions(fileShareHostInfo.getAdvancedMountOptions());
        }

        builder.setId(UUID.nameUUIDFromBytes(idString.getBytes()).toString());
        return builder;
    }

    /**
     * Built the same way as the FileShareHostInfo overload, except that the endpoint is always
     * read-only.
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder buildFolder(CollectNasInfoRequest collectFileShareInfoRequest)
        throws ActionException {
        final PrimaryProtocol.Request.BackupRepository.Builder builder = PrimaryProtocol.Request.BackupRepository.newBuilder()
            .setFlags(FOLDER_ENDPOINT_READ_ONLY);

        String idString = null;
        String path = null;
        switch(collectFileShareInfoRequest.getConnectionType()) {
            case CIFS:
                path = collectFileShareInfoRequest.getPath();
                builder.setUser(collectFileShareInfoRequest.getUsername())
                    .setPassword(collectFileShareInfoRequest.getPassword());
                idString = createCifsFolderId(collectFileShareInfoRequest.getUsername(), collectFileShareInfoRequest.getPassword(), path).toString();
                path = "cifs:" + path;
                break;

            case NFS:
                idString = createNfsFolderId(collectFileShareInfoRequest.getPath()).toString();
                path = "nfs:" + collectFileShareInfoRequest.getPath();
                break;

            default:
                throw new RuntimeException("Invalid connection type: " + collectFileShareInfoRequest.getConnectionType());
        }

        builder.setPath(path);

        if (collectFileShareInfoRequest.getAdvancedMountOptions() != null && !collectFileShareInfoRequest.getAdvancedMountOptions().isEmpty()) {
            builder.setOptions(collectFileShareInfoRequest.getAdvancedMountOptions());
        }

        builder.setId(UUID.nameUUIDFromBytes(idString.getBytes()).toString());
        return builder;
    }

    /**
     * Requests a verify-only consolidation of one backup: buildRepository with REGULAR supplies
     * the repository, the request id is random, and the only flag is the consolidate-verify flag,
     * since a new builder's flags start at zero.
     */
    public static PrimaryProtocol.Request.Builder verifyBackupObjectRequest(PluginBackupRepository repository,
                                                                            String backupId)
            throws ActionException {
        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(buildRepository(repository))
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backupId));

        PrimaryProtocol.Request.Builder request =  PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY.getCode())
                .setSource(source);

        request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateVerifyFlag());

        return request;
    }

    /**
     * Every folder id string starts with the product name from PluginInfoService and a space, so
     * the ids depend on that name.
     */
    private static StringBuilder createFolderIdPrefix() {
        final StringBuilder idBuilder = new StringBuilder();
        idBuilder.append(PluginInfoService.getService().getProductName());
        idBuilder.append(" ");
        return idBuilder;
    }

    /**
     * The string has the form "<prefix>user:password@path"; with user u, password p and path /s it
     * reads "<product> u:p@/s".
     */
    private static StringBuilder createCifsFolderId(String username, String password, String path) {
        final StringBuilder idBuilder = createFolderIdPrefix();
        idBuilder.append(username);
        idBuilder.append(":");
        idBuilder.append(password);
        idBuilder.append("@");
        idBuilder.append(path);
        return idBuilder;
    }

    /**
     * NFS and local ids use the same "<prefix>path" form, so an NFS folder and a local folder with
     * an identical path string get the same id.
     */
    private static StringBuilder createNfsFolderId(String path) {
        final StringBuilder idBuilder = createFolderIdPrefix();
        idBuilder.append(path);
        return idBuilder;
    }

    private static StringBuilder createLocalFolderId(String path) {
        final StringBuilder idBuilder = createFolderIdPrefix();
        idBuilder.append(path);
        return idBuilder;
    }
}
