package com.ralvidex.nbr.controller.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.JobListeners;

import java.io.File;
import java.io.IOException;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * The AWS jobs whose first step, the check of the repository, runs before any EC2 call: each is given a
 * repository that the Transporter stand-in does not hold, so the job ends there and never reaches AWS.
 */
class PluginImplTest {

    private static final Gson GSON = new Gson();

    @TempDir
    File root;

    @TempDir
    File localStorage;

    private TransporterStandIn transporter;
    private final PluginImpl plugin = new PluginImpl();
    private final JobListeners director = new JobListeners();

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 10);
        settings.addProperty("transporterMinConnectTimeout", 5);
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(settings));
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setPluginLocalStorage(localStorage)));
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private String transporterJson() {
        return "{host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1', instanceId: 'i-0transporter',"
                + " dataPortRangeStart: 0, dataPortRangeEnd: 0}";
    }

    private static final String ACCOUNT = "{region: 'eu-west-1', accessKey: 'AKIAEXAMPLE', secretKey: 'secret'}";

    private PluginBackupRepository missingRepository() {
        return GSON.fromJson("{uuid: 'repo-missing', type: 'LOCAL', local: true, path: 'missing', dataStorageType: 'FOREVER_INCREMENTAL',"
                + " compression: 'FAST', useEncryption: false, useDeduplication: false, backupImmutabilitySupport: false,"
                + " enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false, hostInfo: " + transporterJson() + "}",
                PluginBackupRepository.class);
    }

    private static AwsPluginBackupObject backupObject() {
        AwsPluginBackupObject backup = new AwsPluginBackupObject();
        backup.setIdentifier("backup-1");
        return backup;
    }

    /** Runs the job and returns the reason it failed with, after checking the state it reported. */
    private ActionException.FailureReason failedVerification(Job job) {
        ExtendedCallResult result = plugin.execute(director.execute(job));
        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(Job.JobState.FAILED, director.finished.get(director.finished.size() - 1).getState());
        return ((ActionException) result.getReasonInfo().getException()).getReason();
    }

    @Test
    void backupEndsAtTheRepositoryCheckAndKeepsNoState() {
        AwsEc2BackupJob job = GSON.fromJson("{uuid: 'backup-job', name: 'backup', sourceHostInfo: " + ACCOUNT
                + ", sourceVm: {instanceId: 'i-0source'}, sourceTransporter: " + transporterJson()
                + ", temporaryVolumeType: 'GP3_SSD', networkAccelerationMode: 'NONE', timestampFormat: 'yyyy-MM-dd'}", AwsEc2BackupJob.class);
        job.setJobStartDate(new DateTime());
        job.setTargetBackupRepository(missingRepository());

        assertEquals(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING, failedVerification(job));
        assertNull(director.customStates.get(0), "a failed first run leaves nothing to resume");
    }

    @Test
    void backupRecoveryEndsAtTheRepositoryCheck() {
        AwsEc2BackupRecoveryJob job = GSON.fromJson("{uuid: 'recovery-job', name: 'recovery', targetHostInfo: " + ACCOUNT
                + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceSavepointIdentifier: 'sp-1', recoveryType: 'PRODUCTION', networkAccelerationMode: 'NONE'}", AwsEc2BackupRecoveryJob.class);
        job.setSourceBackupRepository(missingRepository());
        job.setSourceBackupObject(backupObject());

        assertEquals(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING, failedVerification(job));
    }

    @Test
    void tapeBackupRecoveryEndsAtTheRepositoryCheck() {
        AwsEc2TapeBackupRecoveryJob job = GSON.fromJson("{uuid: 'tape-job', name: 'tape', targetHostInfo: " + ACCOUNT
                + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceSavepointIdentifier: 'sp-1', recoveryType: 'PRODUCTION', singleRecoveryPoint: true, lastRecoveryPoint: true,"
                + " networkAccelerationMode: 'NONE'}", AwsEc2TapeBackupRecoveryJob.class);
        job.setSourceBackupDataStorage(missingRepository());
        job.setSourceBackupObject(backupObject());

        assertEquals(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING, failedVerification(job));
    }

    @Test
    void backupCopyEndsAtTheRepositoryCheck() {
        BackupCopyJob job = GSON.fromJson("{uuid: 'copy-job', name: 'copy', sourceTransporter: " + transporterJson()
                + ", sourceBackupObject: {identifier: 'backup-1', name: 'web'}, sourceSavepointIdentifier: 'sp-1',"
                + " networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        job.setJobStartDate(new DateTime());
        job.setSourceBackupDataStorage(missingRepository());
        job.setTargetBackupDataStorage(missingRepository());

        assertEquals(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING, failedVerification(job));
    }

    @Test
    void aJobOfAnotherPlatformIsRefused() {
        VmBackupJob job = new VmBackupJob();
        job.setUuid("other-job");

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(0, director.finished.size());
    }
}
