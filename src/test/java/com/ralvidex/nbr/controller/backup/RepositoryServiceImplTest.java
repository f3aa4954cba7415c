package com.ralvidex.nbr.controller.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.repository.RepositoryConstants.COMPRESSION;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

class RepositoryServiceImplTest {

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private final RepositoryServiceImpl service = new RepositoryServiceImpl();

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 60);
        settings.addProperty("transporterMinConnectTimeout", 5);
        service.setLogService(Start.logService());
        service.setSettingsService(Start.settings(settings));
        service.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private PluginBackupRepository repository(String path, DATA_STORAGE_TYPE storage, COMPRESSION compression) {
        String json = "{uuid: 'repo-" + path + "', type: 'LOCAL', local: true, path: '" + path + "', dataStorageType: '" + storage
                + "', compression: '" + compression + "', useEncryption: false, useDeduplication: false, backupImmutabilitySupport: false,"
                + " enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false,"
                + " hostInfo: {host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1'}}";
        return new Gson().fromJson(json, PluginBackupRepository.class);
    }

    @Test
    void createdRepositoryOpensWithItsIdLayoutAndSpace() {
        PluginBackupRepository br = repository("chunked", DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, COMPRESSION.BEST);
        assertNull(service.create(br).getError());

        RepositoryQueryResponse opened = service.open(br);
        assertNull(opened.getError());
        assertEquals("repo-chunked", opened.getRepository());
        assertEquals(DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, opened.getDataStorageType());
        assertEquals(COMPRESSION.BEST, opened.getCompression());
        assertTrue(service.getBasicStats(br).getCapacity() > 0);
    }

    @Test
    void incrementalWithFullsRepositoryIsReadBackAsSuch() {
        PluginBackupRepository br = repository("fulls", DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS, COMPRESSION.DISABLED);
        service.create(br);

        RepositoryQueryResponse opened = service.open(br);
        assertEquals(DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS, opened.getDataStorageType());
        assertEquals(COMPRESSION.DISABLED, opened.getCompression());
    }

    @Test
    void failuresAreTranslatedForTheDirector() {
        PluginBackupRepository br = repository("twice", DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, COMPRESSION.FAST);
        service.create(br);
        assertEquals(REPOSITORY_CALL_ERROR.REPO_EXIST, service.create(br).getError());

        assertEquals(REPOSITORY_CALL_ERROR.PATH_NOT_EXIST,
                service.open(repository("missing", DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, COMPRESSION.FAST)).getError());
        new File(root, "empty").mkdirs();
        assertEquals(REPOSITORY_CALL_ERROR.REPO_NOT_EXIST,
                service.open(repository("empty", DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, COMPRESSION.FAST)).getError());
    }
}
