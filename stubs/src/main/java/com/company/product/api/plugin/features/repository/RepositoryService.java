// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetFoldersResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

public interface RepositoryService {
    RepositoryQueryResponse getBasicStats(PluginBackupRepository br);

    GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableConsumed);

    GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableConsumed, StopCheckCallback stopCheckCallback);

    GetBackupObjectResponse getBackupObjectResendingUnwritten(PluginBackupRepository br, String uuid, boolean disableConsumed, StopCheckCallback stopCheckCallback);

    GetBackupObjectsResponse getBackupObjects(PluginBackupRepository br, boolean disableConsumed);

    RepositoryResponse destroy(PluginBackupRepository br);

    RepositoryResponse destroyBackup(PluginBackupRepository br, String backupUuid, SOURCE_TYPE type);

    RepositoryResponse detach(PluginBackupRepository br);

    RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest destroyRequest, SOURCE_TYPE type);

    RepositoryResponse releaseBackup(ReleaseBackupRequest releaseBackupRequest);

    RepositoryResponse startMaintenance(RepositoryMaintenanceRequest request) throws GenericException;

    RepositoryResponse startBackupObjectMaintenance(BackupObjectMaintenanceRequest request) throws GenericException;

    RepositoryQueryResponse create(PluginBackupRepository br);

    RepositoryQueryResponse open(PluginBackupRepository br);

    RepositoryQueryResponse attach(PluginBackupRepository br);

    FlrSession createSession(CreateRestoreFromBackupSessionRequest request);

    VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request);

    OlrSession createOffice365Session(CreateRestoreFromBackupSessionRequest request);

    NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    FileLevelFlrSession createFileLevelFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    RepositoryResponse createSelfBackup(CreateSelfBackupRequest request);

    RepositoryResponse getSelfBackup(GetSelfBackupRequest request);

    RepositoryResponse lockSavepointObject(SetObjectLockRequest setImmutableSavepointRequest);

    RepositoryResponse repairRepository(RepositoryRepairRequest request);

    RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request);

    RepositoryResponse revertRepositoryMetadata(PluginBackupRepository br);

    RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository br);

    RepositoryResponse updateSavepointMetadata(UpdateSavepointMetadataRequest request);

    GetFoldersResponse getSubFolders(PluginBackupRepository br);

    RepositoryResponse deleteSubFolder(PluginBackupRepository br, String folderUuid);

    RepositoryResponse createSubFolder(PluginBackupRepository br, String folderUuid);
}
