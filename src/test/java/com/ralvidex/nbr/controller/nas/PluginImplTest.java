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
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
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

import standin.transporter.Savepoints;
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
                + " sourceFolders: ['docs', 'mail'], excludedItems: ['/docs/tmp'], sourceTransporter: " + transporterInfo + ", targetTransporter: " + transporterInfo + ","
                + " targetBackupRepository: " + repository("nas") + ", diffTrackingMode: 'PROPRIETARY', networkAccelerationMode: 'NONE',"
                + " blockSize: 1048576}", NasBackupJob.class);
    }

    private static ActionException.FailureReason reason(ExtendedCallResult result) {
        return ((ActionException) result.getReasonInfo().getException()).getReason();
    }

    private void share(String path, String content) throws IOException {
        File file = new File(root, "filer/share1/" + path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), content);
    }

    /** The files of the repository's savepoints, by path under the savepoint's folder of each backed-up folder. */
    private List<String> savepointFiles(String repository) throws IOException {
        try (var paths = Files.walk(new File(root, repository).toPath())) {
            return paths.filter(Files::isRegularFile).map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".txt") || name.endsWith(".eml")).sorted().toList();
        }
    }

    /** The repository's one backup object. */
    private File object(String repository) {
        return new File(root, repository).listFiles(File::isDirectory)[0];
    }

    @Test
    void fileShareBackupStoresTheSharesFoldersInASavepointAndTheNextRunAddsOne() throws Exception {
        share("docs/a/one.txt", "first file");
        share("mail/inbox.eml", "hello");
        share("other/skipped.txt", "not chosen");
        share("docs/tmp/excluded.txt", "excluded");
        NasBackupJob job = backupJob();

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        assertEquals(List.of("inbox.eml", "one.txt"), savepointFiles("nas"));
        assertFalse(BackupState.fromBytes(new BackupState(), director.states.get(director.states.size() - 1)).isFirstRun());

        share("docs/a/two.txt", "second file");
        job.setCustomState(director.states.get(director.states.size() - 1));
        job.setJobStartDate(org.joda.time.DateTime.now().plusHours(1));
        job.setTargetBackupObject(Director.GSON.fromJson("{identifier: '" + object("nas").getName() + "', name: 'share1'}", NasPluginBackupObject.class));
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(job)).getResult());

        assertEquals(2, Savepoints.savepoints(object("nas")).size());
        assertEquals(List.of("inbox.eml", "inbox.eml", "one.txt", "one.txt", "two.txt"), savepointFiles("nas"));
    }

    @Test
    void fileShareBackupOfAFolderThatTheShareLacksFails() throws Exception {
        share("docs/a/one.txt", "first file");

        ExtendedCallResult result = plugin.execute(director.execute(backupJob()));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND, reason(result));
        assertEquals(Job.JobState.FAILED, director.lastState());
    }

    @Test
    void backupCopyCopiesTheSavepointIntoTheSecondRepository() throws Exception {
        share("docs/a/one.txt", "first file");
        share("mail/inbox.eml", "hello");
        NasBackupJob backup = backupJob();
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backup)).getResult());
        File object = object("nas");
        String transporterInfo = Director.transporter(transporter.getPort());
        BackupCopyJob job = Director.GSON.fromJson("{uuid: 'job-nas-copy', sourceTransporter: " + transporterInfo + ","
                + " targetTransporter: " + transporterInfo + ", sourceBackupObject: {identifier: '" + object.getName() + "', name: 'share1'},"
                + " sourceType: 'VM_BACKUP', sourceSavepointIdentifier: '" + Savepoints.savepoints(object).get(0).getName() + "',"
                + " networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        job.setSourceBackupDataStorage(backup.getTargetBackupRepository());
        job.setTargetBackupDataStorage(Director.GSON.fromJson(repository("nas-target"), PluginBackupRepository.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(List.of("inbox.eml", "one.txt"), savepointFiles("nas-target"));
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
