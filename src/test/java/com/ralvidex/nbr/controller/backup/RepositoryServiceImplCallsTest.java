package com.ralvidex.nbr.controller.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.call.BackupObjectResumeVerificationRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectStartVerificationRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.GenericException;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.BackupType;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * The repository calls other than create/open/stats, each on a repository folder that the service
 * made through the Transporter stand-in, holding a self-backup that the service stored.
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
        service.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setVersion("1.0")));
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

    private static final String POINT = "Recovery point 2023-11-14 22:13";

    /** A repository made by the service, holding the self-backup "self-1" of a 40000-byte file. */
    private PluginBackupRepository repositoryWithSelfBackup() throws IOException {
        PluginBackupRepository br = repository("{}");
        assertNull(service.create(br).getError());
        File source = new File(root, "self.bin");
        byte[] bytes = new byte[40000];
        Arrays.fill(bytes, (byte) 7);
        Files.write(source.toPath(), bytes);
        CreateSelfBackupRequest create = request(CreateSelfBackupRequest.class, "{backupUuid: 'self-1', metadata: [1],"
                + " timestamp: '2023-11-14T22:13:00.000Z', timestampDisplay: '2023-11-14 22:13'}");
        create.setFilePath(source.getPath());
        assertNull(service.createSelfBackup(create).getError());
        return br;
    }

    private File savepoint() {
        return new File(root, "repo/self-1/" + POINT);
    }

    @Test
    void selfBackupIsStoredListedAndReadBack() throws IOException {
        PluginBackupRepository br = repositoryWithSelfBackup();
        assertEquals(BackupType.GENERIC, RecoveryPoint.parseFrom(Files.readAllBytes(new File(savepoint(), "point.bin").toPath())).getType());

        JsonObject listed = GSON.toJsonTree(service.getBackupObjects(br, false)).getAsJsonObject();
        assertEquals("self-1", listed.getAsJsonArray("backupObjects").get(0).getAsJsonObject().get("uuid").getAsString());
        assertEquals(1, listed.getAsJsonArray("backupObjects").get(0).getAsJsonObject().getAsJsonArray("savepoints").size());

        File target = new File(root, "restored.bin");
        GetSelfBackupRequest get = new GetSelfBackupRequest().setBackupUuid("self-1").setRecoveryPointUuid(POINT).setTargetFile(target);
        get.setBackupRepository(br);
        assertNull(service.getSelfBackup(get).getError());
        assertArrayEquals(Files.readAllBytes(new File(root, "self.bin").toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    void savepointMetadataLockAndVerificationAreKeptInThePoint() throws IOException, GenericException {
        PluginBackupRepository br = repositoryWithSelfBackup();
        assertNull(service.updateSavepointMetadata(request(UpdateSavepointMetadataRequest.class,
                "{backupObjectId: 'self-1', savepointId: '" + POINT + "', metadata: [5, 6]}")).getError());
        assertNull(service.lockSavepointObject(request(SetObjectLockRequest.class,
                "{backupObjectUuid: 'self-1', savepointUuid: '" + POINT + "', retentionTimestamp: 1900000000}")).getError());
        List<String> reports = new ArrayList<>();
        RepositoryStartMaintenanceRequest verify = request(RepositoryStartMaintenanceRequest.class, "{verify: true}");
        verify.setMaintenanceListener((backup, points, states) -> reports.add(backup + " " + points[0] + " " + states[0]));
        assertNull(service.startMaintenance(verify).getError());

        RecoveryPoint point = RecoveryPoint.parseFrom(Files.readAllBytes(new File(savepoint(), "point.bin").toPath()));
        assertArrayEquals(new byte[] { 5, 6 }, point.getHint().getMetadata().toByteArray());
        assertEquals(1900000000L, point.getRetentionTime());
        assertTrue(point.getImmutability().getIsImmutable());
        assertEquals(List.of("self-1 " + POINT + " VERIFIED"), reports);
        assertTrue(GSON.toJsonTree(service.getBackupObjects(br, false)).getAsJsonObject().get("hasImmutableSavePoint").getAsBoolean());
    }

    @Test
    void savepointsBackupsAndTheRepositoryAreDestroyed() throws IOException {
        PluginBackupRepository br = repositoryWithSelfBackup();
        assertNull(service.destroyBackupSavepoints(request(DestroyBackupSavepointsRequest.class,
                "{backupUuid: 'self-1', spDestroyList: [{uuid: '" + POINT + "'}]}"), SOURCE_TYPE.VM_BACKUP).getError());
        assertFalse(savepoint().exists());
        assertNull(service.destroyBackup(br, "self-1", SOURCE_TYPE.VM_BACKUP).getError());
        assertFalse(new File(root, "repo/self-1").exists());
        assertNull(service.detach(br).getError());
        assertNull(service.destroy(br).getError());
        assertFalse(new File(root, "repo").exists());
    }

    @Test
    void subFoldersAreMadeListedAndDeleted() {
        PluginBackupRepository br = repository("{}");
        service.create(br);
        assertNull(service.createSubFolder(br, "folder-1").getError());
        assertTrue(new File(root, "repo/folder-1").isDirectory());
        assertEquals("[\"folder-1\"]", GSON.toJsonTree(service.getSubFolders(br)).getAsJsonObject().get("folders").toString());
        assertNull(service.deleteSubFolder(br, "folder-1").getError());
        assertFalse(new File(root, "repo/folder-1").exists());
    }

    @Test
    void consolidationBacksUpTheMetadataThatARevertRestoresAndARemovalDeletes() throws IOException {
        PluginBackupRepository br = repository("{}");
        service.create(br);
        File metadata = new File(root, "repo/repository.properties");
        byte[] created = Files.readAllBytes(metadata.toPath());
        assertNull(service.repairSpaceReclaim(request(RepositoryRepairSpaceReclaimRequest.class, "{}")).getError());
        assertTrue(GSON.toJsonTree(service.open(br)).getAsJsonObject().get("hasMetadataBackup").getAsBoolean());
        Files.write(metadata.toPath(), "id=repo-1\nflags=0\n".getBytes());

        assertNull(service.revertRepositoryMetadata(br).getError());
        assertArrayEquals(created, Files.readAllBytes(metadata.toPath()));
        assertNull(service.removeRepositoryMetadataBackup(br).getError());
        assertFalse(GSON.toJsonTree(service.open(br)).getAsJsonObject().get("hasMetadataBackup").getAsBoolean());
        assertNull(service.repairRepository(request(RepositoryRepairRequest.class, "{overwriteRepositoryMetadata: true}")).getError());
    }

    @Test
    void missingPathsObjectsAndSavepointsFailTheCall() throws IOException, GenericException {
        PluginBackupRepository br = repositoryWithSelfBackup();
        assertEquals(REPOSITORY_CALL_ERROR.PATH_NOT_EXIST, service.getBackupObjects(repository("{path: 'nowhere'}"), false).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.getBackupObject(br, "backup-9", false).getError());
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, service.updateSavepointMetadata(request(UpdateSavepointMetadataRequest.class,
                "{backupObjectId: 'self-1', savepointId: 'point-9', metadata: [1]}")).getError());
        assertEquals(REPOSITORY_CALL_ERROR.CALL_CANNOT_RESUME, service.startBackupObjectMaintenance(
                request(BackupObjectResumeVerificationRequest.class, "{backupObjectUuid: 'backup-9'}")).getError());
    }

    @Test
    void backupObjectMaintenanceOfASaasRepositoryIsRejectedBeforeSending() {
        BackupObjectStartVerificationRequest verify = request(BackupObjectStartVerificationRequest.class, "{backupObjectUuid: 'backup-1'}");
        verify.setBackupRepository(repository("{dataStorageType: 'SAAS_REPOSITORY'}"));

        assertThrows(GenericException.class, () -> service.startBackupObjectMaintenance(verify));
    }
}
