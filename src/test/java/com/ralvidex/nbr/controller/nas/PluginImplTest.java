package com.ralvidex.nbr.controller.nas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nas.backup.remote.protocol.NasBackup;
import com.ralvidex.nbr.controller.nas.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.Director;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.transporter.TransporterStandIn;

/** One run of each job type that the NAS plug-in dispatches, against the Transporter stand-in. */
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

    private NasBackupJob backupJob() {
        String transporterInfo = Director.transporter(transporter.getPort());
        return Director.GSON.fromJson("{uuid: 'job-nas', fileShareHostInfo: {name: 'share1', path: '//filer/share1', connectionType: 'CIFS', username: 'backup', password: 'secret'},"
                + " sourceFolders: ['docs', 'mail'], sourceTransporter: " + transporterInfo + ", targetTransporter: " + transporterInfo + ","
                + " targetBackupRepository: " + repository("nas") + ", diffTrackingMode: 'PROPRIETARY', networkAccelerationMode: 'NONE',"
                + " blockSize: 1048576}", NasBackupJob.class);
    }

    private static ActionException.FailureReason reason(ExtendedCallResult result) {
        return ((ActionException) result.getReasonInfo().getException()).getReason();
    }

    @Test
    void fileShareBackupStoresTheShareConfigThenFailsAtTheFolderTransfer() throws Exception {
        ExtendedCallResult result = plugin.execute(director.execute(backupJob()));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(ActionException.FailureReason.NOT_SUPPORTED, reason(result));
        assertEquals(Job.JobState.FAILED, director.lastState());
        assertNull(director.states.get(director.states.size() - 1));
        File[] stored = storage.listFiles();
        assertEquals(1, stored.length);
        NasBackup.Host.Config config = NasBackup.Host.Config.parseFrom(Files.readAllBytes(stored[0].toPath()));
        assertEquals("//filer/share1", config.getPath());
        assertEquals("CIFS", config.getType());
        assertEquals(List.of("docs", "mail"), config.getFoldersList());
    }

    @Test
    void backupCopyOfAFileShareBackupFailsReadingTheSource() {
        String transporterInfo = Director.transporter(transporter.getPort());
        BackupCopyJob job = Director.GSON.fromJson("{uuid: 'job-nas-copy', sourceTransporter: " + transporterInfo + ","
                + " targetTransporter: " + transporterInfo + ", sourceBackupObject: {identifier: 'backup-1', name: 'share1'},"
                + " sourceType: 'VM_BACKUP', sourceSavepointIdentifier: 'sp-1'}", BackupCopyJob.class);
        job.setSourceBackupDataStorage(Director.GSON.fromJson(repository("nas-source"), PluginBackupRepository.class));
        job.setTargetBackupDataStorage(Director.GSON.fromJson(repository("nas-target"), PluginBackupRepository.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(Job.JobState.FAILED, director.lastState());
        assertNull(director.states.get(director.states.size() - 1));
    }

    @Test
    void closeKeepsALaterRunsStateAndCleanupDeletesItsDifferentialBases() throws Exception {
        BackupState earlier = new BackupState();
        earlier.setBackupId("backup-1");
        earlier.setConfigHash(new byte[] { 1, 2, 3 });
        var folder = earlier.newDisk();
        folder.setUuid("docs").setBaseId("base-docs").setBaseAction(DiffBaseAction.USE);
        earlier.addDiskState(folder);
        NasBackupJob job = backupJob();
        job.setCustomState(earlier.toBytes());

        plugin.close(director.close(job));

        BackupState kept = BackupState.fromBytes(new BackupState(), director.states.get(director.states.size() - 1));
        assertFalse(kept.isFirstRun());
        assertArrayEquals(new byte[] { 1, 2, 3 }, kept.getConfigHash());

        File base = new File(storage, "base-docs");
        for (CleanupJobRequest.JOB_TYPE type : CleanupJobRequest.JOB_TYPE.values()) {
            Files.write(base.toPath(), new byte[] { 1 });
            CleanupJobRequest cleanup = Director.GSON.fromJson("{jobType: '" + type + "'}", CleanupJobRequest.class);
            cleanup.setCustomState(earlier.toBytes());
            plugin.cleanup(cleanup);
            boolean hasBackupState = CleanupJobRequest.JOB_TYPE.BACKUP == type || CleanupJobRequest.JOB_TYPE.BACKUP_COPY == type;
            assertEquals(!hasBackupState, base.exists(), type.name());
        }
    }
}
