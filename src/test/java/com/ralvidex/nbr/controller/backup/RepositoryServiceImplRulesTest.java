package com.ralvidex.nbr.controller.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.api.plugin.features.repository.RepositoryConstants.IMMUTABILITY_CHECK;
import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.RepositorySessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.director.Start;

class RepositoryServiceImplRulesTest {

    @BeforeEach
    void service() {
        PluginInfoService.getService().setLogService(Start.logService(), "test");
    }

    @AfterEach
    void cleanup() {
        PluginInfoService.removeService();
    }

    private static PluginBackupRepository repository(String json) {
        return new Gson().fromJson(json, PluginBackupRepository.class);
    }

    private static REPOSITORY_CALL_ERROR translate(PluginBackupRepository br, FailureReason reason) {
        return RepositoryServiceImpl.translateException(br, new ActionException(reason));
    }

    @Test
    void reasonsDependOnTheKindOfRepository() {
        PluginBackupRepository local = repository("{type: 'LOCAL', local: true, useEncryption: false}");
        PluginBackupRepository hpe = repository("{type: 'DEDUPLICATION_APPLIANCE', hpeDevice: true, deduplicationAppliance: true, deviceType: 'HPE', useEncryption: false}");
        PluginBackupRepository encrypted = repository("{type: 'LOCAL', local: true, useEncryption: true}");
        PluginBackupRepository cloud = repository("{type: 'AMAZON_S3', cloudStorage: true, amazonS3: true, useEncryption: false}");
        PluginBackupRepository cifs = repository("{type: 'SHARE', remoteCifsShare: true, useEncryption: false}");

        assertEquals(REPOSITORY_CALL_ERROR.PATH_NOT_EXIST, translate(local, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING));
        assertEquals(REPOSITORY_CALL_ERROR.HPE_CATALYST_STORE_NOT_EXIST, translate(hpe, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING));
        assertEquals(REPOSITORY_CALL_ERROR.SHARE_UNREACHABLE, translate(local, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_NETWORK));
        assertEquals(REPOSITORY_CALL_ERROR.HPE_CONNECTION_UNAVAILABLE, translate(hpe, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_NETWORK));
        assertEquals(REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS, translate(local, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS));
        assertEquals(REPOSITORY_CALL_ERROR.INCORRECT_ENCRYPTION_PASSWORD, translate(encrypted, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS));
        assertEquals(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION, translate(local, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PERM));
        assertEquals(REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS, translate(cloud, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PERM));
        assertEquals(REPOSITORY_CALL_ERROR.SHARE_UNREACHABLE, translate(cifs, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO));
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, translate(local, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO));
    }

    @Test
    void connectionReasonsMeanTheTransporterIsUnavailableAndAnUnsetEncryptionIsNoEncryption() {
        PluginBackupRepository local = repository("{type: 'LOCAL', local: true}");

        assertEquals(REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE, translate(local, FailureReason.TRANSPORTER_CONNECTION_REFUSED));
        assertEquals(REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE, translate(local, FailureReason.INVALID_ADDRESS));
        assertEquals(REPOSITORY_CALL_ERROR.REPO_IN_USE, translate(local, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_LOCKED));
        assertEquals(REPOSITORY_CALL_ERROR.CALL_STOPPED, translate(local, FailureReason.STOPPED));
        assertEquals(REPOSITORY_CALL_ERROR.OTHER, translate(local, FailureReason.NOT_SUPPORTED));
    }

    @Test
    void forcedLockOverrideAddsItsBitAndKeepsTheOthers() {
        var request = PrimaryProtocol.Request.newBuilder().setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(PrimaryProtocol.Request.BackupRepository.newBuilder().setId("r").setFlags(0x1005)));

        RepositoryServiceImpl.applyForceLockOverride(request, repository("{forceLockOverride: false}"));
        assertEquals(0x1005, request.getSource().getRepository().getFlags());

        RepositoryServiceImpl.applyForceLockOverride(request, repository("{forceLockOverride: true}"));
        assertEquals(0x1005 | BackupProtocolUtils.FORCE_LOCK_OVERRIDE_FLAG, request.getSource().getRepository().getFlags());
        assertEquals("r", request.getSource().getRepository().getId());
    }

    private static RepositorySessionHandler opened(int flags, String details) throws ActionException {
        RepositorySessionHandler handler = new RepositorySessionHandler("request-1", (String) null);
        Status.Builder status = Status.newBuilder().setId("request-1").setState(Status.State.COMPLETED)
                .setRepository(Status.RepositoryContent.newBuilder().setId("repo-1").setFlags(flags));
        if (!details.isEmpty()) {
            status.setResponseDetails(details);
        }
        handler.completed(status.build());
        return handler;
    }

    @Test
    void immutabilityIsJudgedOnlyForDellWithAVerdict() throws ActionException {
        PluginBackupRepository dell = repository("{type: 'DEDUPLICATION_APPLIANCE', deduplicationAppliance: true, deviceType: 'DELL_EMC', backupImmutabilitySupport: true}");
        PluginBackupRepository nec = repository("{type: 'DEDUPLICATION_APPLIANCE', deduplicationAppliance: true, deviceType: 'NEC_HYDRASTOR', backupImmutabilitySupport: true}");
        int worm = BackupProtocolUtils.DELL_WORM_FLAG;
        int verdict = BackupProtocolUtils.WORM_VERDICT_FLAG;

        assertEquals(IMMUTABILITY_CHECK.ENABLED, RepositoryServiceImpl.resolveImmutabilityCheck(dell, opened(worm | verdict, "")));
        assertEquals(IMMUTABILITY_CHECK.UNDETERMINED, RepositoryServiceImpl.resolveImmutabilityCheck(dell, opened(worm | verdict, "probe failed")));
        assertEquals(IMMUTABILITY_CHECK.DISABLED, RepositoryServiceImpl.resolveImmutabilityCheck(dell, opened(verdict, "retention lock off")));
        assertEquals(IMMUTABILITY_CHECK.UNDETERMINED, RepositoryServiceImpl.resolveImmutabilityCheck(dell, opened(verdict, "")));
        assertEquals(IMMUTABILITY_CHECK.NOT_REPORTED, RepositoryServiceImpl.resolveImmutabilityCheck(dell, opened(worm, "")));
        assertEquals(IMMUTABILITY_CHECK.NOT_REPORTED, RepositoryServiceImpl.resolveImmutabilityCheck(nec, opened(worm | verdict, "")));
    }
}
