package com.ralvidex.nbr.controller.office365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.Director;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.transporter.TransporterStandIn;

/** One run of each job type that the Office 365 plug-in dispatches, against the Transporter stand-in. */
class PluginImplTest {

    @TempDir
    File root;

    @TempDir
    File storage;

    private TransporterStandIn transporter;
    private PluginImpl plugin;
    private final Director director = new Director();

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        plugin = Director.start(new PluginImpl(), storage);
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private String repository(String path) {
        String json = Director.repository(transporter.getPort(), path);
        assertNull(plugin.getBackupRepositoryService().create(Director.GSON.fromJson(json, PluginBackupRepository.class)).getError());
        return json;
    }

    private static ActionException.FailureReason reason(ExtendedCallResult result) {
        return ((ActionException) result.getReasonInfo().getException()).getReason();
    }

    @Test
    void mailboxBackupStoresTheItemConfigThenFailsAtTheTransfer() throws Exception {
        Office365BackupJob job = Director.GSON.fromJson("{uuid: 'job-o365', sourceItem: {identifier: 'user@tenant.test', name: 'User'},"
                + " type: 1, targetTransporter: " + Director.transporter(transporter.getPort()) + ", targetBackupRepository: " + repository("o365") + ","
                + " differentialTrackingMode: 'PROPRIETARY', networkAccelerationMode: 'NONE', credential: {username: 'client-1', keyPassword: 'tenant-1', privateKey: ['s']},"
                + " accountCredential: {username: 'admin@tenant.test'},"
                + " blockSize: 1048576}", Office365BackupJob.class);

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(ActionException.FailureReason.NOT_SUPPORTED, reason(result));
        assertEquals(Job.JobState.FAILED, director.lastState());
        assertNull(director.states.get(director.states.size() - 1));
        File[] stored = storage.listFiles();
        assertEquals(1, stored.length);
        assertEquals("user@tenant.test", Files.readString(stored[0].toPath()));
    }

    @Test
    void backupCopyOfAMailboxBackupFailsReadingTheSource() {
        String transporterInfo = Director.transporter(transporter.getPort());
        BackupCopyJob job = Director.GSON.fromJson("{uuid: 'job-o365-copy', sourceTransporter: " + transporterInfo + ","
                + " targetTransporter: " + transporterInfo + ", sourceBackupObject: {identifier: 'backup-1', name: 'User'},"
                + " sourceType: 'VM_BACKUP', sourceSavepointIdentifier: 'sp-1'}", BackupCopyJob.class);
        job.setSourceBackupDataStorage(Director.GSON.fromJson(repository("o365-source"), PluginBackupRepository.class));
        job.setTargetBackupDataStorage(Director.GSON.fromJson(repository("o365-target"), PluginBackupRepository.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(Job.JobState.FAILED, director.lastState());
        assertNull(director.states.get(director.states.size() - 1));
    }
}
