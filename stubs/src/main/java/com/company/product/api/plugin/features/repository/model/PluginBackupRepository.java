// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.misc.progress.ProgressListener;

public class PluginBackupRepository extends PluginBackupDataStorage {
    private Long id;
    private RepositoryConstants.TYPE type;
    private RepositoryConstants.DATA_STORAGE_TYPE dataStorageType;
    private RepositoryConstants.DEVICE_TYPE deviceType;
    private RepositoryConstants.COMPRESSION compression;
    private String path;
    private String username;
    private String password;
    private String encryptionPassword;
    private String advancedMountOptions;
    private String pinnedKey;
    private String tenantId;
    private Boolean useEncryption;
    private Boolean useDeduplication;
    private Boolean backupImmutabilitySupport;
    private Boolean enforceExplicitFileSystemSync;
    private Boolean runUnderElevatedPrivileges;
    private Boolean isBlockBlobType;
    private boolean local;
    private boolean remoteCifsShare;
    private boolean remoteNfsShare;
    private boolean amazonS3;
    private boolean cloudStorage;
    private boolean deduplicationAppliance;
    private boolean hpeDevice;
    private boolean saasRepository;
    private boolean federatedRepositoryMember;
    private boolean forceLockOverride;
    private boolean useCaCertificate;
    private ProgressListener progressListener;
    private RepositoryConstants.S3_VENDOR s3Vendor;
    private RepositoryConstants.S3_STORAGE_CLASS s3StorageClass;
    private Integer s3UploadChunkSizeInMb;
    private Integer s3DownloadChunkSizeInKb;
    private Integer s3MinRetryDelayInSecond;
    private Integer s3MaxRetryCount;
    private Integer s3CopyRangeSizeInMb;
    private Integer s3ReadParallelism;
    private Integer s3ReadChunkSizeInMb;
    private Integer s3ReadAheadSizeInMb;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public RepositoryConstants.TYPE getType() {
        return type;
    }

    public void setType(RepositoryConstants.TYPE type) {
        this.type = type;
    }

    public RepositoryConstants.DATA_STORAGE_TYPE getDataStorageType() {
        return dataStorageType;
    }

    public void setDataStorageType(RepositoryConstants.DATA_STORAGE_TYPE dataStorageType) {
        this.dataStorageType = dataStorageType;
    }

    public RepositoryConstants.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(RepositoryConstants.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
    }

    public RepositoryConstants.COMPRESSION getCompression() {
        return compression;
    }

    public void setCompression(RepositoryConstants.COMPRESSION compression) {
        this.compression = compression;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public void setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
    }

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }

    public void setAdvancedMountOptions(String advancedMountOptions) {
        this.advancedMountOptions = advancedMountOptions;
    }

    public String getPinnedKey() {
        return pinnedKey;
    }

    public void setPinnedKey(String pinnedKey) {
        this.pinnedKey = pinnedKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Boolean getUseEncryption() {
        return useEncryption;
    }

    public void setUseEncryption(Boolean useEncryption) {
        this.useEncryption = useEncryption;
    }

    public Boolean getUseDeduplication() {
        return useDeduplication;
    }

    public void setUseDeduplication(Boolean useDeduplication) {
        this.useDeduplication = useDeduplication;
    }

    public Boolean getBackupImmutabilitySupport() {
        return backupImmutabilitySupport;
    }

    public void setBackupImmutabilitySupport(Boolean backupImmutabilitySupport) {
        this.backupImmutabilitySupport = backupImmutabilitySupport;
    }

    public Boolean getEnforceExplicitFileSystemSync() {
        return enforceExplicitFileSystemSync;
    }

    public void setEnforceExplicitFileSystemSync(Boolean enforceExplicitFileSystemSync) {
        this.enforceExplicitFileSystemSync = enforceExplicitFileSystemSync;
    }

    public Boolean getRunUnderElevatedPrivileges() {
        return runUnderElevatedPrivileges;
    }

    public void setRunUnderElevatedPrivileges(Boolean runUnderElevatedPrivileges) {
        this.runUnderElevatedPrivileges = runUnderElevatedPrivileges;
    }

    public Boolean getIsBlockBlobType() {
        return isBlockBlobType;
    }

    public void setIsBlockBlobType(Boolean isBlockBlobType) {
        this.isBlockBlobType = isBlockBlobType;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isRemoteCifsShare() {
        return remoteCifsShare;
    }

    public void setRemoteCifsShare(boolean remoteCifsShare) {
        this.remoteCifsShare = remoteCifsShare;
    }

    public boolean isRemoteNfsShare() {
        return remoteNfsShare;
    }

    public void setRemoteNfsShare(boolean remoteNfsShare) {
        this.remoteNfsShare = remoteNfsShare;
    }

    public boolean isAmazonS3() {
        return amazonS3;
    }

    public void setAmazonS3(boolean amazonS3) {
        this.amazonS3 = amazonS3;
    }

    public boolean isCloudStorage() {
        return cloudStorage;
    }

    public void setCloudStorage(boolean cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public boolean isDeduplicationAppliance() {
        return deduplicationAppliance;
    }

    public void setDeduplicationAppliance(boolean deduplicationAppliance) {
        this.deduplicationAppliance = deduplicationAppliance;
    }

    public boolean isHpeDevice() {
        return hpeDevice;
    }

    public void setHpeDevice(boolean hpeDevice) {
        this.hpeDevice = hpeDevice;
    }

    public boolean isSaasRepository() {
        return saasRepository;
    }

    public void setSaasRepository(boolean saasRepository) {
        this.saasRepository = saasRepository;
    }

    public boolean isFederatedRepositoryMember() {
        return federatedRepositoryMember;
    }

    public void setFederatedRepositoryMember(boolean federatedRepositoryMember) {
        this.federatedRepositoryMember = federatedRepositoryMember;
    }

    public boolean isForceLockOverride() {
        return forceLockOverride;
    }

    public void setForceLockOverride(boolean forceLockOverride) {
        this.forceLockOverride = forceLockOverride;
    }

    public boolean isUseCaCertificate() {
        return useCaCertificate;
    }

    public void setUseCaCertificate(boolean useCaCertificate) {
        this.useCaCertificate = useCaCertificate;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public RepositoryConstants.S3_VENDOR getS3Vendor() {
        return s3Vendor;
    }

    public void setS3Vendor(RepositoryConstants.S3_VENDOR s3Vendor) {
        this.s3Vendor = s3Vendor;
    }

    public RepositoryConstants.S3_STORAGE_CLASS getS3StorageClass() {
        return s3StorageClass;
    }

    public void setS3StorageClass(RepositoryConstants.S3_STORAGE_CLASS s3StorageClass) {
        this.s3StorageClass = s3StorageClass;
    }

    public Integer getS3UploadChunkSizeInMb() {
        return s3UploadChunkSizeInMb;
    }

    public void setS3UploadChunkSizeInMb(Integer s3UploadChunkSizeInMb) {
        this.s3UploadChunkSizeInMb = s3UploadChunkSizeInMb;
    }

    public Integer getS3DownloadChunkSizeInKb() {
        return s3DownloadChunkSizeInKb;
    }

    public void setS3DownloadChunkSizeInKb(Integer s3DownloadChunkSizeInKb) {
        this.s3DownloadChunkSizeInKb = s3DownloadChunkSizeInKb;
    }

    public Integer getS3MinRetryDelayInSecond() {
        return s3MinRetryDelayInSecond;
    }

    public void setS3MinRetryDelayInSecond(Integer s3MinRetryDelayInSecond) {
        this.s3MinRetryDelayInSecond = s3MinRetryDelayInSecond;
    }

    public Integer getS3MaxRetryCount() {
        return s3MaxRetryCount;
    }

    public void setS3MaxRetryCount(Integer s3MaxRetryCount) {
        this.s3MaxRetryCount = s3MaxRetryCount;
    }

    public Integer getS3CopyRangeSizeInMb() {
        return s3CopyRangeSizeInMb;
    }

    public void setS3CopyRangeSizeInMb(Integer s3CopyRangeSizeInMb) {
        this.s3CopyRangeSizeInMb = s3CopyRangeSizeInMb;
    }

    public Integer getS3ReadParallelism() {
        return s3ReadParallelism;
    }

    public void setS3ReadParallelism(Integer s3ReadParallelism) {
        this.s3ReadParallelism = s3ReadParallelism;
    }

    public Integer getS3ReadChunkSizeInMb() {
        return s3ReadChunkSizeInMb;
    }

    public void setS3ReadChunkSizeInMb(Integer s3ReadChunkSizeInMb) {
        this.s3ReadChunkSizeInMb = s3ReadChunkSizeInMb;
    }

    public Integer getS3ReadAheadSizeInMb() {
        return s3ReadAheadSizeInMb;
    }

    public void setS3ReadAheadSizeInMb(Integer s3ReadAheadSizeInMb) {
        this.s3ReadAheadSizeInMb = s3ReadAheadSizeInMb;
    }
}
