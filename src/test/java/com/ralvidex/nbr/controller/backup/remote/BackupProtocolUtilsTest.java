package com.ralvidex.nbr.controller.backup.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.repository.RepositoryConstants.COMPRESSION;
import com.company.product.api.plugin.features.repository.RepositoryConstants.S3_VENDOR;
import com.company.product.api.plugin.features.repository.RepositoryConstants.TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import org.junit.jupiter.api.Test;

class BackupProtocolUtilsTest {

    private static PrimaryProtocol.Request.BackupRepository.Builder build(String json, BackupProtocolUtils.OperationType type) throws ActionException {
        return BackupProtocolUtils.buildRepository(new Gson().fromJson("{uuid: 'repo-1', useEncryption: false, useDeduplication: false,"
                + " backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false, " + json + "}",
                PluginBackupRepository.class), type);
    }

    @Test
    void compressionFlagsReadBackAsTheirLevel() {
        for (COMPRESSION compression : COMPRESSION.values()) {
            assertEquals(compression, BackupProtocolUtils.getCompression(BackupProtocolUtils.compressionFlags(compression)));
        }
        assertEquals(COMPRESSION.DISABLED, BackupProtocolUtils.getCompression(0x100));
        assertEquals(COMPRESSION.DISABLED, BackupProtocolUtils.getCompression(0x301));
    }

    @Test
    void layoutBitsTellChunkedFromDeduplicated() {
        assertTrue(BackupProtocolUtils.isChunked(0x0));
        assertTrue(BackupProtocolUtils.isChunked(0x2));
        assertFalse(BackupProtocolUtils.isChunked(0x4));
        assertTrue(BackupProtocolUtils.isDeduplicated(0x2 | 0x1));
        assertFalse(BackupProtocolUtils.isDeduplicated(0x6));
        assertFalse(BackupProtocolUtils.isConsistent(BackupProtocolUtils.INCONSISTENT_FLAG));
        assertTrue(BackupProtocolUtils.isShifted(BackupProtocolUtils.SHIFTED_RUNTIME_FLAG));
        assertTrue(BackupProtocolUtils.hasMetadataBackup(BackupProtocolUtils.METADATA_BACKUP_RUNTIME_FLAG));
    }

    @Test
    void repositoryFlagsAndPathFollowItsSettings() throws ActionException {
        var created = build("type: 'LOCAL', path: '/backups', dataStorageType: 'INCREMENTAL_WITH_FULL_BACKUPS', compression: 'BEST'",
                BackupProtocolUtils.OperationType.CREATE_REPOSITORY);
        assertTrue(BackupProtocolUtils.isCreateRepository(created.getFlags()));
        assertFalse(BackupProtocolUtils.isChunked(created.getFlags()));
        assertEquals(COMPRESSION.BEST, BackupProtocolUtils.getCompression(created.getFlags()));
        assertEquals(0x8000, created.getFlags() & 0x8000);
        assertEquals("/backups", created.getPath());

        var share = build("type: 'SHARE', path: '//nas/share', username: 'user', dataStorageType: 'FOREVER_INCREMENTAL', useDeduplication: true,"
                + " compression: 'DISABLED', enforceExplicitFileSystemSync: true", BackupProtocolUtils.OperationType.REGULAR);
        assertEquals("cifs://nas/share", share.getPath());
        assertEquals("user", share.getUser());
        assertTrue(BackupProtocolUtils.isDeduplicated(share.getFlags()));
        assertEquals(0, share.getFlags() & 0x8000);
        assertFalse(BackupProtocolUtils.isCreateRepository(share.getFlags()));

        var worm = build("type: 'DEDUPLICATION_APPLIANCE', deviceType: 'DELL_EMC', path: 'dd/store', dataStorageType: 'FOREVER_INCREMENTAL',"
                + " compression: 'FAST', backupImmutabilitySupport: true", BackupProtocolUtils.OperationType.REGULAR);
        assertTrue(BackupProtocolUtils.isWormProtected(worm.getFlags()));
        assertEquals("nfs:dd/store", worm.getPath());
        assertEquals("ddboost", worm.getOptions());
    }

    @Test
    void s3CompatibleOptionsCarryRegionAndDefaults() throws ActionException {
        var s3 = build("type: 'S3_COMPATIBLE', path: 's3://eu.synologyc2.net/bucket;eu-002', s3Vendor: 'DATACORE_SWARM', pinnedKey: '',"
                + " dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', s3MinRetryDelayInSecond: 5", BackupProtocolUtils.OperationType.REGULAR);
        assertEquals("s3://eu.synologyc2.net/bucket", s3.getPath());
        assertEquals("region=eu-002,uploadchunk=104857600,firstretry=5000,readparallel=100", s3.getOptions());

        assertThrows(IllegalArgumentException.class, () -> build("type: 'S3_COMPATIBLE', path: 's3://host/bucket',"
                + " dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST'", BackupProtocolUtils.OperationType.REGULAR));
        assertEquals(",readparallel=128,readchunk=8,readahead=64", BackupProtocolUtils.readOptions(TYPE.AMAZON_S3, "s3.eu-west-1.amazonaws.com", null, 8, null));
        assertEquals("", BackupProtocolUtils.uploadChunkOption(TYPE.S3_COMPATIBLE, S3_VENDOR.SYNOLOGY_C2, null));
        assertFalse(BackupProtocolUtils.isSynologyC2Host("s3://xsynologyc2.net/bucket"));
    }
}
