package com.ralvidex.nbr.controller.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.aws.backup.Ec2BackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.backup.Ec2InstanceBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.backup.Ec2TapeBackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.replication.Ec2InstanceRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.tape.BlankCartridge;

import java.io.File;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ec2.Ec2Inventory;
import standin.transporter.Savepoints;

/** The AWS jobs run through the EC2 and Transporter stand-ins, checked by what they made, wrote and removed. */
class PluginImplTest {

    @TempDir
    File root;

    @TempDir
    File localStorage;

    private Ec2Fixture aws;

    @BeforeEach
    void start() throws Exception {
        aws = new Ec2Fixture(root, localStorage);
    }

    @AfterEach
    void stop() throws Exception {
        aws.close();
    }

    private ExtendedCallResult run(Job job) throws InterruptedException {
        return aws.execute(job);
    }

    private FinishedJobStateInfo finished() {
        return aws.director.finished.get(aws.director.finished.size() - 1);
    }

    private AwsEc2BackupJob backupJob(PluginBackupRepository repository) {
        return backupJob(repository, "i-0web");
    }

    private AwsEc2BackupJob backupJob(PluginBackupRepository repository, String instance) {
        AwsEc2BackupJob job = Ec2Fixture.GSON.fromJson("{uuid: 'backup-job', name: 'backup', sourceHostInfo: " + Ec2Fixture.ACCOUNT
                + ", sourceVm: {instanceId: '" + instance + "'}, sourceTransporter: " + aws.transporterJson()
                + ", volumeMapping: {'vol-0root': true, 'vol-0data': true}, temporaryVolumeType: 'GP3_SSD', networkAccelerationMode: 'NONE',"
                + " timestampFormat: 'yyyy-MM-dd HH-mm-ss'}", AwsEc2BackupJob.class);
        job.setJobStartDate(new DateTime());
        job.setTargetBackupRepository(repository);
        return job;
    }

    @Test
    void backupWritesEachVolumeIntoANewSavepoint() throws Exception {
        ExtendedCallResult result = run(backupJob(aws.repository("repo")));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), () -> String.valueOf(result.getReasonInfo()));
        AwsPluginBackupObject backup = ((Ec2InstanceBackupFinishedJobStateInfoImpl) finished()).getBackupObject();
        File object = new File(root, "repo/" + backup.getUuid());
        assertEquals(1, Savepoints.savepoints(object).size());
        assertEquals(Set.of("root disk of web", "data disk of web"), Ec2Fixture.disks(object));
        assertTrue(aws.inventory.snapshots().isEmpty(), "the temporary snapshots are deleted");
        assertEquals(Set.of("vol-0root", "vol-0data", "vol-0transporter"), aws.inventory.volumes().keySet(), "the temporary volumes are deleted");
    }

    @Test
    void backupOfAnInstanceTheAccountLacksFailsAndItsCloseLeavesNoState() throws Exception {
        AwsEc2BackupJob job = backupJob(aws.repository("repo"), "i-0gone");

        ExtendedCallResult result = run(job);

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(AwsActionException.AwsFailureReason.INVALID_OBJECT, ((AwsActionException) result.getReasonInfo().getException()).getAwsReason());
        assertEquals(Job.JobState.FAILED, finished().getState());
        byte[] saved = aws.director.customStates.get(aws.director.customStates.size() - 1);
        assertNotNull(saved, "a failure that may pass is kept for the next run");

        job.setCustomState(saved);
        aws.plugin.close(aws.director.close(job));

        assertNull(aws.director.customStates.get(aws.director.customStates.size() - 1), "the closed first run leaves nothing to resume");
        assertTrue(aws.inventory.snapshots().isEmpty());
        assertEquals(Set.of("vol-0root", "vol-0data", "vol-0transporter"), aws.inventory.volumes().keySet());
    }

    @Test
    void everySdkCallGoesToTheLoopbackStandIn() {
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals(Integer.toString(aws.ec2.getPort()), System.getProperty("https.proxyPort"));
        assertEquals("210987654321", new Ec2Service(Ec2Fixture.GSON.fromJson(Ec2Fixture.ACCOUNT, AwsAccountInfo.class), null).getAccountId(),
                "IAM answers with the stand-in's account");
    }

    /** Backs up i-0web into a new repository and returns the backup object that the director keeps. */
    private AwsPluginBackupObject backup(PluginBackupRepository repository) throws Exception {
        ExtendedCallResult result = run(backupJob(repository));
        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), () -> String.valueOf(result.getReasonInfo()));
        AwsPluginBackupObject backup = ((Ec2InstanceBackupFinishedJobStateInfoImpl) finished()).getBackupObject();
        backup.setIdentifier(backup.getUuid());
        return backup;
    }

    @Test
    void backupRecoveryMakesAnInstanceWithTheSavepointVolumes() throws Exception {
        PluginBackupRepository repository = aws.repository("repo");
        AwsPluginBackupObject backup = backup(repository);
        File savepoint = Savepoints.savepoints(new File(root, "repo/" + backup.getUuid())).get(0);
        AwsEc2BackupRecoveryJob job = Ec2Fixture.GSON.fromJson("{uuid: 'recovery-job', name: 'recovery', targetHostInfo: " + Ec2Fixture.ACCOUNT
                + ", sourceTransporter: " + aws.transporterJson() + ", targetTransporter: " + aws.transporterJson()
                + ", sourceSavepointIdentifier: '" + savepoint.getName() + "', targetInstanceName: 'web recovered', targetInstanceType: 't3.micro',"
                + " networkInterfaces: [{subnetId: 'subnet-0a'}], volumeMapping: {'/dev/xvda': true, '/dev/sdb': true}, powerVmOn: true,"
                + " recoveryType: 'PRODUCTION', networkAccelerationMode: 'NONE'}", AwsEc2BackupRecoveryJob.class);
        job.setSourceBackupRepository(repository);
        job.setSourceBackupObject(backup);

        ExtendedCallResult result = run(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), () -> String.valueOf(result.getReasonInfo()));
        Ec2Inventory.Instance recovered = aws.inventory.instances().get(((Ec2BackupRecoveryFinishedJobStateInfoImpl) finished()).getRecoveredInstanceId());
        assertEquals("running", recovered.state);
        assertEquals("root disk of web", Ec2Fixture.text(aws.inventory.volumeFile(recovered.devices.get("/dev/xvda"))));
        assertEquals("data disk of web", Ec2Fixture.text(aws.inventory.volumeFile(recovered.devices.get("/dev/sdb"))));
    }

    @Test
    void backupCopyCopiesTheSavepointIntoAnotherRepository() throws Exception {
        PluginBackupRepository repository = aws.repository("repo");
        AwsPluginBackupObject backup = backup(repository);
        File savepoint = Savepoints.savepoints(new File(root, "repo/" + backup.getUuid())).get(0);
        BackupCopyJob job = Ec2Fixture.GSON.fromJson("{uuid: 'copy-job', name: 'copy', sourceTransporter: " + aws.transporterJson()
                + ", targetTransporter: " + aws.transporterJson() + ", sourceBackupObject: {identifier: '" + backup.getUuid() + "', name: 'web'},"
                + " sourceSavepointIdentifier: '" + savepoint.getName() + "', networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        job.setJobStartDate(new DateTime());
        job.setSourceBackupDataStorage(repository);
        job.setTargetBackupDataStorage(aws.repository("copies"));

        ExtendedCallResult result = run(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), () -> String.valueOf(result.getReasonInfo()));
        File[] copies = new File(root, "copies").listFiles(File::isDirectory);
        assertEquals(1, copies.length);
        assertEquals(Set.of("root disk of web", "data disk of web"), Ec2Fixture.disks(copies[0]));
    }

    /**
     * Passes once the Physical handler leaves a RECOVER whose source is a tape to the Tape handler (its RECOVER
     * condition gains {@code && !request.getSource().hasTape()}): the AWS recovery writes its volumes through a
     * block-device endpoint, whose RECOVER the Physical handler takes first and reads from the tape endpoint's
     * empty repository path (BACKUP_REPOSITORY_MISSING) instead of the cartridge in the drive.
     */
    @Test
    void tapeRecoveryMakesAnInstanceWithTheVolumesOfTheSavepointCopiedToTape() throws Exception {
        PluginBackupRepository repository = aws.repository("repo");
        AwsPluginBackupObject backup = backup(repository);
        File savepoint = Savepoints.savepoints(new File(root, "repo/" + backup.getUuid())).get(0);
        File cartridge = new File(root, BlankCartridge.FOLDER);
        PluginTapeStandaloneDriveBackupLocation tape = BlankCartridge.inStandaloneDrive(cartridge, Ec2Fixture.GSON.fromJson(aws.transporterJson(), AwsTransporterHostInfo.class));
        BackupCopyJob copy = Ec2Fixture.GSON.fromJson("{uuid: 'copy-job', name: 'copy', sourceTransporter: " + aws.transporterJson()
                + ", targetTransporter: " + aws.transporterJson() + ", sourceBackupObject: {identifier: '" + backup.getUuid() + "', name: 'web'},"
                + " sourceSavepointIdentifier: '" + savepoint.getName() + "', networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        copy.setJobStartDate(new DateTime());
        copy.setSourceBackupDataStorage(repository);
        copy.setTargetBackupDataStorage(tape);
        ExtendedCallResult copied = run(copy);
        assertEquals(ExtendedCallResult.RESULT.OK, copied.getResult(), () -> String.valueOf(copied.getReasonInfo()));
        File onTape = Savepoints.savepoints(cartridge.listFiles(File::isDirectory)[0]).get(0);
        AwsEc2TapeBackupRecoveryJob job = Ec2Fixture.GSON.fromJson("{uuid: 'tape-recovery-job', name: 'tape recovery', targetHostInfo: " + Ec2Fixture.ACCOUNT
                + ", sourceTransporter: " + aws.transporterJson() + ", targetTransporter: " + aws.transporterJson()
                + ", targetInstanceName: 'web from tape', targetInstanceType: 't3.micro', networkInterfaces: [{subnetId: 'subnet-0a'}],"
                + " volumeMapping: {'/dev/xvda': true, '/dev/sdb': true}, powerVmOn: true, recoveryType: 'PRODUCTION', networkAccelerationMode: 'NONE',"
                + " singleRecoveryPoint: true, lastRecoveryPoint: true}", AwsEc2TapeBackupRecoveryJob.class);
        job.setSourceBackupDataStorage(tape);
        backup.setUuid(onTape.getParentFile().getName());
        backup.setIdentifier(onTape.getParentFile().getName());
        job.setSourceBackupObject(backup);
        job.setSourceSavepointIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractSavepointId(onTape.getName()));
        job.setInternalSourceIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractUniqueId(onTape.getName()));

        ExtendedCallResult result = run(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), () -> String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        Ec2Inventory.Instance recovered = aws.inventory.instances().get(((Ec2TapeBackupRecoveryFinishedJobStateInfoImpl) finished()).getRecoveredInstanceId());
        assertEquals("root disk of web", Ec2Fixture.text(aws.inventory.volumeFile(recovered.devices.get("/dev/xvda"))));
        assertEquals("data disk of web", Ec2Fixture.text(aws.inventory.volumeFile(recovered.devices.get("/dev/sdb"))));
    }

    @Test
    void replicationRegistersAnImageOfTheInstanceVolumes() throws Exception {
        Ec2Inventory.Image image = aws.replicate();

        assertEquals("web replica", image.tags.get("Name"));
        assertEquals(2, image.snapshots.size());
        assertEquals("root disk of web", Ec2Fixture.text(aws.inventory.snapshotFile(image.snapshots.get("/dev/xvda"))));
        assertEquals("data disk of web", Ec2Fixture.text(aws.inventory.snapshotFile(image.snapshots.get("/dev/sdb"))));
        assertNotNull(aws.director.customStates.get(aws.director.customStates.size() - 1), "the replica's state is kept for the next run");
    }

    @Test
    void aReplicationStoppedOnItsFirstRunLeavesNoStateToResume() {
        aws.plugin.execute(aws.director.execute(aws.replicationJob()).setJobStopListener(() -> !aws.inventory.snapshots().isEmpty()));

        assertEquals(Job.JobState.STOPPED, finished().getState());
        assertNull(aws.director.customStates.get(aws.director.customStates.size() - 1), "the stopped first run is not resumed");
    }

    @Test
    void instanceRecoveryLaunchesTheReplicaWithItsVolumes() throws Exception {
        Ec2Inventory.Image image = aws.replicate();
        AwsEc2InstanceRecoveryJob job = Ec2Fixture.GSON.fromJson("{uuid: 'recovery-job', name: 'recovery', sourceHostInfo: " + Ec2Fixture.ACCOUNT
                + ", sourceAmiId: '" + image.imageId + "', lastSavepointUuid: '" + image.tags.get("Ralvidex.RecoveryPoint") + "',"
                + " targetInstanceName: 'web recovered', targetInstanceType: 't3.micro', networkInterfaces: [{subnetId: 'subnet-0a'}],"
                + " volumeMapping: {'/dev/xvda': 8, '/dev/sdb': 4}, powerVmOn: true}", AwsEc2InstanceRecoveryJob.class);

        ExtendedCallResult result = run(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), () -> String.valueOf(result.getReasonInfo()));
        Ec2Inventory.Instance recovered = aws.inventory.instances().get(((Ec2InstanceRecoveryFinishedJobStateInfoImpl) finished()).getRecoveredInstanceId());
        assertEquals("running", recovered.state);
        assertEquals("subnet-0a", recovered.subnetId);
        assertEquals("root disk of web", Ec2Fixture.text(aws.inventory.volumeFile(recovered.devices.get("/dev/xvda"))));
        assertEquals("data disk of web", Ec2Fixture.text(aws.inventory.volumeFile(recovered.devices.get("/dev/sdb"))));
    }

    @Test
    void aJobOfAnotherPlatformIsRefused() throws Exception {
        VmBackupJob job = new VmBackupJob();
        job.setUuid("other-job");

        ExtendedCallResult result = run(job);

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(0, aws.director.finished.size());
    }
}
