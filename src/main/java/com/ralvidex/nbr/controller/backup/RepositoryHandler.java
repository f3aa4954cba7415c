/*
 * Classifies a backup data storage once, in the constructor, as a backup repository, a standalone
 * tape drive location or a tape library location. It caches the transporter host and a uuid, which
 * comes from the repository itself or, for tape, from the cartridge. The getters return those
 * cached fields. The tape-specific getters cast the storage according to the flags, so they depend
 * on the classification made at construction.
 */
package com.ralvidex.nbr.controller.backup;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

/**
 *
 * {@link RepositoryHandler} wraps a backup data storage and exposes its host, uuid and kind.
 *
 */
public class RepositoryHandler {

    // Unified backup data storage.
    private PluginBackupDataStorage storage;
    private TransporterHostInfo transporter;
    private String repositoryUuid;
    private boolean isBackupRepository;
    private boolean isStandaloneDrive;
    private boolean isMedialibraryDrive;

    /**
     * The three storage kinds are checked in order. A storage that matches none of them leaves
     * transporter and repositoryUuid null and all three flags false.
     */
    public RepositoryHandler(PluginBackupDataStorage repo) {
        storage = repo;

        if (storage instanceof PluginBackupRepository) {

            PluginBackupRepository temp = (PluginBackupRepository) storage;
            transporter = temp.getHostInfo();
            repositoryUuid = temp.getUuid();
            isBackupRepository = true;
            isStandaloneDrive = false;
            isMedialibraryDrive = false;

        } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {

            PluginTapeStandaloneDriveBackupLocation temp = (PluginTapeStandaloneDriveBackupLocation) storage;
            transporter = temp.getHostInfo();
            // For both tape kinds the uuid is taken from the cartridge rather than the location,
            // so getUuid returns the cartridge uuid.
            repositoryUuid = temp.getCartridge().getUuid();
            isBackupRepository = false;
            isStandaloneDrive = true;
            isMedialibraryDrive = false;

        } else if (storage instanceof PluginTapeLibraryBackupLocation) {

            PluginTapeLibraryBackupLocation temp = (PluginTapeLibraryBackupLocation) storage;
            transporter = temp.getHostInfo();
            repositoryUuid = temp.getCartridge().getUuid();
            isBackupRepository = false;
            isStandaloneDrive = false;
            isMedialibraryDrive = true;
        }
    }

    public TransporterHostInfo getHostInfo() {
        return transporter;
    }

    public String getUuid() {
        return repositoryUuid;
    }

    public PluginBackupDataStorage getBackupDataStorage() {
        return storage;
    }

    public NotificationService.JOB_ROLE getRole() {
        return storage.getRole();
    }

    public boolean isBackupRepository() {
        return isBackupRepository;
    }

    /**
     * True only for a backup repository that is a remote CIFS or NFS share. Tape locations and
     * unmatched storage return false.
     */
    public boolean isNetworkShareRepository() {
        if (isBackupRepository) {
            return ((PluginBackupRepository) storage).isRemoteCifsShare()
                    || ((PluginBackupRepository) storage).isRemoteNfsShare();
        }
        return false;
    }

    public boolean isStandaloneDrive() {
        return isStandaloneDrive;
    }
    
    public boolean isMediachangerDrive() {
        return isMedialibraryDrive;
    }
    
    public String getMediachangerUuid() {
        return isMedialibraryDrive ? ((PluginTapeLibraryBackupLocation) storage)
                .getLibrary().getUuid() : null;
    }
    
    /**
     * Precondition: the storage is a tape location. Anything that is not a library location is
     * cast to the standalone drive type, so callers should check isStandaloneDrive or
     * isMediachangerDrive first.
     */
    public String getDriveUuid() {
        return isMedialibraryDrive ? ((PluginTapeLibraryBackupLocation) storage)
                .getDrive().getUuid() : ((PluginTapeStandaloneDriveBackupLocation) storage).getDrive().getUuid();
    }
}
