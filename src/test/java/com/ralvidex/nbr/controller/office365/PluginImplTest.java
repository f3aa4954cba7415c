package com.ralvidex.nbr.controller.office365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.transporter.Savepoints;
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

    private Office365BackupJob backupJob(String item, int type) {
        return Director.GSON.fromJson("{uuid: 'job-o365', sourceItem: {identifier: '" + item + "', name: 'User'},"
                + " type: " + type + ", targetTransporter: " + Director.transporter(transporter.getPort()) + ", targetBackupRepository: " + repository("o365") + ","
                + " differentialTrackingMode: 'PROPRIETARY', networkAccelerationMode: 'NONE', credential: {username: 'client-1', keyPassword: 'tenant-1', privateKey: ['s']},"
                + " accountCredential: {username: 'admin@tenant.test'},"
                + " blockSize: 1048576}", Office365BackupJob.class);
    }

    private void organisation(String path, String content) throws IOException {
        File file = new File(root, "office365/tenant-1/" + path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), content);
    }

    /** The names of the files in the repository's savepoints. */
    private List<String> savepointFiles(String repository) throws IOException {
        try (var paths = Files.walk(new File(root, repository).toPath())) {
            return paths.filter(path -> path.toString().contains("@tenant.test")).filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void mailboxBackupStoresTheMailboxInASavepoint() throws Exception {
        organisation("mailboxes/user@tenant.test/Inbox/m1.eml", "hello");
        organisation("mailboxes/user@tenant.test/Sent/m2.eml", "hi there");
        organisation("mailboxes/other@tenant.test/Inbox/m3.eml", "not this mailbox");

        ExtendedCallResult result = plugin.execute(director.execute(backupJob("user@tenant.test", 0x20)));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        assertEquals(List.of("m1.eml", "m2.eml"), savepointFiles("o365"));
        assertNotNull(director.states.get(director.states.size() - 1));
    }

    @Test
    void backupOfAMailboxThatTheOrganisationLacksFails() throws Exception {
        organisation("mailboxes/user@tenant.test/Inbox/m1.eml", "hello");

        ExtendedCallResult result = plugin.execute(director.execute(backupJob("gone@tenant.test", 0x20)));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(ActionException.FailureReason.MS_GRAPH_RESOURCE_NOT_FOUND, reason(result));
        assertEquals(Job.JobState.FAILED, director.lastState());
    }

    @Test
    void backupCopyCopiesTheMailboxSavepointIntoTheSecondRepository() throws Exception {
        organisation("mailboxes/user@tenant.test/Inbox/m1.eml", "hello");
        Office365BackupJob backup = backupJob("user@tenant.test", 0x20);
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backup)).getResult());
        File object = new File(root, "o365").listFiles(File::isDirectory)[0];
        String transporterInfo = Director.transporter(transporter.getPort());
        BackupCopyJob job = Director.GSON.fromJson("{uuid: 'job-o365-copy', sourceTransporter: " + transporterInfo + ","
                + " targetTransporter: " + transporterInfo + ", sourceBackupObject: {identifier: '" + object.getName() + "', name: 'User'},"
                + " sourceType: 'VM_BACKUP', sourceSavepointIdentifier: '" + Savepoints.savepoints(object).get(0).getName() + "',"
                + " networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        job.setSourceBackupDataStorage(backup.getTargetBackupRepository());
        job.setTargetBackupDataStorage(Director.GSON.fromJson(repository("o365-target"), PluginBackupRepository.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(List.of("m1.eml"), savepointFiles("o365-target"));
    }
}
