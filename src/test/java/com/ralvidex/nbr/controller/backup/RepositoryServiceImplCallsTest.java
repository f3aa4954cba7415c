package com.ralvidex.nbr.controller.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.call.BackupObjectResumeVerificationRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectStartVerificationRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResumeMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.GenericException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * The repository calls other than create/open/stats: the Transporter stand-in refuses every data
 * command with NOT_SUPPORTED, so each call shows how the service maps that refusal.
 */
class RepositoryServiceImplCallsTest {

    private static final Gson GSON = new Gson();

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private final RepositoryServiceImpl service = new RepositoryServiceImpl();

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 10);
        settings.addProperty("transporterMinConnectTimeout", 5);
        settings.addProperty("transporterBackupReadResendCount", 0);
        service.setLogService(Start.logService());
        service.setSettingsService(Start.settings(settings));
        service.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    /** A repository of the given JSON fields on top of a plain local one. */
    private JsonObject repositoryJson(String extra) {
        JsonObject json = GSON.fromJson("{uuid: 'repo-1', type: 'LOCAL', local: true, path: 'repo', dataStorageType: 'FOREVER_INCREMENTAL',"
                + " compression: 'FAST', useEncryption: false, useDeduplication: false, backupImmutabilitySupport: false,"
                + " enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false,"
                + " hostInfo: {host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1'}}", JsonObject.class);
        GSON.fromJson(extra, JsonObject.class).entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        return json;
    }

    private PluginBackupRepository repository(String extra) {
        return GSON.fromJson(repositoryJson(extra), PluginBackupRepository.class);
    }

    /** A request of the given type whose backupRepository is the plain local repository. */
    private <T> T request(Class<T> type, String fields) {
        JsonObject json = GSON.fromJson(fields, JsonObject.class);
        json.add("backupRepository", repositoryJson("{}"));
        return GSON.fromJson(json, type);
    }

    @Test
    void refusedCommandsOnAPlainRepositoryAreReportedAsOther() {
        PluginBackupRepository br = repository("{}");

        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.destroy(br).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.detach(br).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.destroyBackup(br, "backup-1", SOURCE_TYPE.VM_BACKUP).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.getBackupObject(br, "backup-1", false).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.getBackupObjectResendingUnwritten(br, "backup-1", false, null).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.getBackupObjects(br, true).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.getSubFolders(br).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.createSubFolder(br, "folder-1").getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.deleteSubFolder(br, "folder-1").getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.revertRepositoryMetadata(br).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.removeRepositoryMetadataBackup(br).getError());
    }

    @Test
    void refusedRequestCallsAreReportedAsOther() {
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.repairRepository(request(RepositoryRepairRequest.class,
                "{backupObjectUuid: 'backup-1', overwriteRepositoryMetadata: true, deleteNonRecoverableObject: true}")).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER,
                service.repairSpaceReclaim(request(RepositoryRepairSpaceReclaimRequest.class, "{}")).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.updateSavepointMetadata(request(UpdateSavepointMetadataRequest.class,
                "{backupObjectId: 'backup-1', savepointId: 'point-1', metadata: [1, 2]}")).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.releaseBackup(request(ReleaseBackupRequest.class,
                "{backupUuid: 'backup-1', savepointUuid: 'point-1'}")).getError());
    }

    @Test
    void refusalOnAnEncryptedLocalRepositoryMeansEncryptionIsNotSupported() {
        PluginBackupRepository br = repository("{useEncryption: true, encryptionPassword: 'secret'}");

        assertEquals(REPOSITORY_CALL_ERROR.ENCRYPTION_NOT_SUPPORTED, service.destroy(br).getError());
    }

    @Test
    void refusedLockIsReportedPerApplianceVendor() {
        SetObjectLockRequest lock = request(SetObjectLockRequest.class, "{backupObjectUuid: 'backup-1', savepointUuid: 'point-1', retentionTimestamp: 1700000000}");
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.lockSavepointObject(lock).getError());

        lock.setBackupRepository(repository("{type: 'DEDUPLICATION_APPLIANCE', local: false, deduplicationAppliance: true, deviceType: 'NEC_HYDRASTOR'}"));
        assertEquals(REPOSITORY_CALL_ERROR.WORM_NOT_SUPPORTED, service.lockSavepointObject(lock).getError());

        lock.setBackupRepository(repository("{type: 'DEDUPLICATION_APPLIANCE', local: false, deduplicationAppliance: true, deviceType: 'DELL_EMC'}"));
        assertEquals(REPOSITORY_CALL_ERROR.RETENTION_LOCK_NOT_SUPPORTED, service.lockSavepointObject(lock).getError());
    }

    @Test
    void failedMaintenanceIsTranslatedAndAFailedResumeCannotResume() throws GenericException {
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.startMaintenance(request(RepositoryStartMaintenanceRequest.class,
                "{checkAndRepair: true, consolidate: true, verify: true}")).getError());

        assertEquals(REPOSITORY_CALL_ERROR.CALL_CANNOT_RESUME,
                service.startMaintenance(request(RepositoryResumeMaintenanceRequest.class, "{}")).getError());
        assertEquals(REPOSITORY_CALL_ERROR.CALL_CANNOT_RESUME, service.startBackupObjectMaintenance(
                request(BackupObjectResumeVerificationRequest.class, "{backupObjectUuid: 'backup-1'}")).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.startBackupObjectMaintenance(
                request(BackupObjectStartVerificationRequest.class, "{backupObjectUuid: 'backup-1'}")).getError());
    }

    @Test
    void backupObjectMaintenanceOfASaasRepositoryIsRejectedBeforeSending() {
        BackupObjectStartVerificationRequest verify = request(BackupObjectStartVerificationRequest.class, "{backupObjectUuid: 'backup-1'}");
        verify.setBackupRepository(repository("{dataStorageType: 'SAAS_REPOSITORY'}"));

        assertThrows(GenericException.class, () -> service.startBackupObjectMaintenance(verify));
    }

    @Test
    void destroyingNoSavepointsSendsNothingAndDestroyingSomeReportsTheRefusal() {
        assertNull(service.destroyBackupSavepoints(request(DestroyBackupSavepointsRequest.class,
                "{backupUuid: 'backup-1', spDestroyList: []}"), SOURCE_TYPE.VM_BACKUP).getError());

        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.destroyBackupSavepoints(request(DestroyBackupSavepointsRequest.class,
                "{backupUuid: 'backup-1', spDestroyList: [{uuid: 'point-1', state: 'CORRUPTED'}, {uuid: 'point-2'}]}"),
                SOURCE_TYPE.OUTLOOK).getError());
    }

    @Test
    void selfBackupUploadAndReadAreRefusedAndNoTargetFileIsWritten() throws IOException {
        File source = new File(root, "self.bin");
        Files.write(source.toPath(), new byte[40000]);
        CreateSelfBackupRequest create = request(CreateSelfBackupRequest.class, "{backupUuid: 'self-1', metadata: [1],"
                + " timestamp: '1700000000', timestampDisplay: '2023-11-14 22:13'}");
        create.setFilePath(source.getPath());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.createSelfBackup(create).getError());

        File target = new File(root, "restored.bin");
        GetSelfBackupRequest get = new GetSelfBackupRequest().setBackupUuid("self-1").setRecoveryPointUuid("point-1").setTargetFile(target);
        get.setBackupRepository(create.getBackupRepository());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.getSelfBackup(get).getError());
        assertFalse(target.exists());
    }
}
