package com.ralvidex.nbr.controller.nutanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.backup.BackupCopyFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.backup.RepositoryServiceImpl;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.backup.VmBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.nutanix.backup.state.BackupState;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Snapshot;
import com.ralvidex.nbr.controller.tape.BlankCartridge;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.Savepoints;
import standin.transporter.TransporterStandIn;

/** Each job type that the Nutanix plug-in dispatches, run against the in-memory cluster and the Transporter stand-in. */
class PluginImplTest {

    private static final AtomicInteger PORTS = new AtomicInteger(19440);
    private static final Gson GSON = new Gson();

    @TempDir
    File root;

    @TempDir
    File localStorage;

    private TransporterStandIn transporter;
    private final PluginImpl plugin = new PluginImpl();
    private final JobListeners director = new JobListeners();
    private final int port = PORTS.getAndIncrement();
    private Inventory.Cluster cluster;
    private PluginBackupRepository backups;

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 10);
        settings.addProperty("transporterMinConnectTimeout", 5);
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(settings));
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setPluginLocalStorage(localStorage)));
        cluster = Inventory.cluster("127.0.0.1", port).setVersion("6.5").setCredentials("admin", "secret");
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private String transporterJson() {
        return "{host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1', dataPortRangeStart: 0, dataPortRangeEnd: 0}";
    }

    private String clusterJson() {
        return "{host: '127.0.0.1', port: " + port + ", username: 'admin', password: 'secret'}";
    }

    /** A repository that the Transporter stand-in holds, created through the plug-in's own repository service. */
    private PluginBackupRepository repository(String path) {
        PluginBackupRepository repository = GSON.fromJson("{uuid: 'repo-" + path + "', type: 'LOCAL', local: true, path: '" + path
                + "', dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', useEncryption: false,"
                + " useDeduplication: false, backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false,"
                + " runUnderElevatedPrivileges: false, hostInfo: " + transporterJson() + "}",
                PluginBackupRepository.class);
        RepositoryServiceImpl service = (RepositoryServiceImpl) plugin.getBackupRepositoryService();
        assertNull(service.create(repository).getError());
        return repository;
    }

    private GetDtoUhuraVmConfigDTO vm(String uuid) {
        GetDtoAcropolisVMDiskAddressDTO address = new GetDtoAcropolisVMDiskAddressDTO();
        address.setDeviceBus(GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI);
        address.setDeviceIndex(0);
        address.setVmdiskUuid("disk-" + uuid);
        GetDtoUhuraVmDiskInfoDTO disk = new GetDtoUhuraVmDiskInfoDTO();
        disk.setDiskAddress(address);
        disk.setSize(1L << 20);
        GetDtoUhuraVmConfigDTO vm = new GetDtoUhuraVmConfigDTO();
        vm.setUuid(uuid);
        vm.setName("web");
        vm.setNumVcpus(1);
        vm.setMemoryMb(512L);
        vm.setPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.ON);
        vm.setVmDiskInfo(new ArrayList<>(List.of(disk)));
        return vm;
    }

    private static ActionException failure(ExtendedCallResult result) {
        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        return (ActionException) result.getReasonInfo().getException();
    }

    private Job.JobState lastState() {
        assertFalse(director.finished.isEmpty(), "a finished state is reported");
        return director.finished.get(director.finished.size() - 1).getState();
    }

    private VmBackupJob backupJob() {
        VmBackupJob job = GSON.fromJson("{uuid: 'backup-job', name: 'backup', sourceHostInfo: " + clusterJson()
                + ", sourceVm: {identifier: 'vm-1', name: 'web'}, sourceTransporter: " + transporterJson()
                + ", timestampFormat: 'yyyy-MM-dd_HH-mm-ss', networkAccelerationMode: 'NONE', vmMappingInfo: {vdiskMapping: {'disk-vm-1': true}}}", VmBackupJob.class);
        job.setJobStartDate(new DateTime());
        if (null == backups) {
            backups = repository("backups");
        }
        job.setTargetBackupRepository(backups);
        return job;
    }

    /** Lays out the file of vm-1's disk under the stand-in's root with the given bytes. */
    private File vmdisk(String content) throws IOException {
        File disk = new File(root, "default/.acropolis/vmdisk/disk-vm-1");
        disk.getParentFile().mkdirs();
        Files.writeString(disk.toPath(), content);
        return disk;
    }

    /** Backs vm-1 up and returns the backup object that the job reports. */
    private NutanixPluginBackupObject backedUp() throws IOException {
        cluster.addVm(vm("vm-1"));
        vmdisk("the bytes of web's disk");
        VmBackupJob job = backupJob();
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(job)).getResult());
        assertEquals(Job.JobState.SUCCEEDED, lastState());
        NutanixPluginBackupObject backup = ((VmBackupFinishedJobStateInfoImpl) director.finished.get(director.finished.size() - 1)).getBackupObject();
        // the director names a backup object by the id that the repository lists
        backup.setIdentifier(backup.getUuid());
        return backup;
    }

    /** The one savepoint of the backup object, as the repository folder holds it. */
    private File savepoint(NutanixPluginBackupObject backup) {
        File[] points = new File(root, "backups/" + backup.getUuid()).listFiles(folder -> new File(folder, "point.bin").isFile());
        assertEquals(1, points.length);
        return points[0];
    }

    @Test
    void backupWritesTheSnapshotsDiskIntoASavepoint() throws Exception {
        NutanixPluginBackupObject backup = backedUp();

        File folder = savepoint(backup);
        RecoveryPoint point = RecoveryPoint.parseFrom(Files.readAllBytes(new File(folder, "point.bin").toPath()));
        assertEquals("scsi.0", point.getDisks(0).getLabel());
        assertEquals("the bytes of web's disk", Files.readString(new File(folder, point.getDisks(0).getDisk()).toPath()));
        BackupState state = BackupState.fromBytes(new BackupState(), director.customStates.get(director.customStates.size() - 1));
        assertTrue(state.getDisksState().containsKey("disk-vm-1"), "the next run knows the disk");
        assertTrue(cluster.snapshots.isEmpty(), "without the hypervisor's change tracking no snapshot is kept");
    }

    @Test
    void backupOfAVmThatTheClusterLacksFails() {
        ActionException failure = failure(plugin.execute(director.execute(backupJob())));

        assertEquals(Job.JobState.FAILED, lastState());
        assertTrue(cluster.snapshots.isEmpty());
        assertTrue(new File(root, "backups").list((dir, name) -> !name.endsWith(".properties")).length == 0, "no backup object: " + failure);
    }

    @Test
    void aBackupThatFailsOnAMissingDiskFileKeepsItsSnapshotUntilTheClose() throws Exception {
        cluster.addVm(vm("vm-1"));
        VmBackupJob job = backupJob();

        ActionException failure = failure(plugin.execute(director.execute(job)));

        assertEquals(ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND, failure.getReason());
        assertEquals(Job.JobState.FAILED, lastState());
        assertEquals(1, cluster.snapshots.size(), "kept for the next run");

        job.setCustomState(director.customStates.get(director.customStates.size() - 1));
        plugin.close(director.close(job));

        assertTrue(cluster.snapshots.isEmpty(), "the snapshot is deleted");
        String snapshot = director.created.get(0).getIdentifier();
        assertTrue(director.removed.stream().anyMatch(removal -> snapshot.equals(removal.getIdentifier())));
    }

    /** A snapshot taken on the cluster through the part's own snapshot rules. */
    private String snapshot(VmBackupJob job, String uuid) throws ActionException {
        NutanixService service = new NutanixService(job.getSourceHostInfo());
        return Snapshot.create(service.getVm("vm-1"), uuid, service, false).getMetadata().getUuid();
    }

    @Test
    void cleanupOfATrackedBackupsStateDeletesTheReferenceSnapshotItKept() throws Exception {
        cluster.addVm(vm("vm-1"));
        vmdisk("the bytes of web's disk");
        VmBackupJob job = backupJob();
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.HYPERVISOR);
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(job)).getResult());
        assertEquals(1, cluster.snapshots.size(), "kept as the next run's reference");

        plugin.cleanup(new CleanupJobRequest().setJobType(CleanupJobRequest.JOB_TYPE.BACKUP)
                .setCustomState(director.customStates.get(director.customStates.size() - 1)).setEndpointInfo(job.getSourceHostInfo()));

        assertTrue(cluster.snapshots.isEmpty());
    }

    @Test
    void removeDeletesWhatAJobLeftOnTheCluster() throws Exception {
        cluster.addVm(vm("vm-1"));
        VmBackupJob job = backupJob();
        String snapshot = snapshot(job, "left-1");

        plugin.remove(new RemoveVolatileObjectRequest().setEndpointInfo(job.getSourceHostInfo()).setObjectType(Constants.TYPE.SNAPSHOT)
                .setObjectIdentifier(snapshot));
        plugin.remove(new RemoveVolatileObjectRequest().setEndpointInfo(job.getSourceHostInfo()).setObjectType(Constants.TYPE.VM)
                .setObjectIdentifier("vm-1"));

        assertTrue(cluster.snapshots.isEmpty());
        assertTrue(cluster.vms.isEmpty());
        assertThrows(GenericException.class, () -> plugin.remove(new RemoveVolatileObjectRequest().setEndpointInfo(job.getSourceHostInfo())
                .setObjectType(Constants.TYPE.SNAPSHOT).setObjectIdentifier(snapshot)), "a snapshot that is gone");
    }

    private BackupRecoveryJob recoveryJob(NutanixPluginBackupObject backup, String savepoint) {
        BackupRecoveryJob job = GSON.fromJson("{uuid: 'recovery-job', name: 'recovery', targetHostInfo: " + clusterJson()
                + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceSavepointIdentifier: '" + savepoint + "', targetVmName: 'restored', recoveryType: 'PRODUCTION', powerVmOn: true, networkAccelerationMode: 'NONE',"
                + " mappingInfo: {vdiskMapping: {'scsi.0': 'container-1'}, vnicMapping: {}}}", BackupRecoveryJob.class);
        job.setSourceBackupRepository(backups);
        job.setSourceBackupObject(backup);
        return job;
    }

    /** The VM that a recovery made, with the bytes of its disk. */
    private String recoveredDisk(String name) throws IOException {
        GetDtoUhuraVmConfigDTO vm = cluster.vms.values().stream().filter(candidate -> name.equals(candidate.getName())).findFirst().orElseThrow();
        assertEquals(GetDtoUhuraVmConfigDTO.PowerStateEnum.ON, vm.getPowerState());
        return Files.readString(new File(root, vm.getVmDiskInfo().get(0).getDiskAddress().getNdfsFilepath()).toPath());
    }

    @Test
    void backupRecoveryMakesTheVmWithTheBackedUpBytes() throws Exception {
        NutanixPluginBackupObject backup = backedUp();
        vmdisk("changed after the backup");

        assertEquals(ExtendedCallResult.RESULT.OK,
                plugin.execute(director.execute(recoveryJob(backup, savepoint(backup).getName()))).getResult());

        assertEquals(Job.JobState.SUCCEEDED, lastState());
        assertEquals("the bytes of web's disk", recoveredDisk("restored"));
        assertNull(director.customStates.get(director.customStates.size() - 1), "nothing to resume");
    }

    @Test
    void backupRecoveryWithoutATargetTransporterWritesThroughTheSourceOne() throws Exception {
        NutanixPluginBackupObject backup = backedUp();
        vmdisk("changed after the backup");
        BackupRecoveryJob job = recoveryJob(backup, savepoint(backup).getName());
        job.setTargetTransporter(null);

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals("the bytes of web's disk", recoveredDisk("restored"));
    }

    @Test
    void aRecoveryWhoseSavepointLostItsDiskDataRemovesTheVmItMade() throws Exception {
        NutanixPluginBackupObject backup = backedUp();
        File savepoint = savepoint(backup);
        RecoveryPoint point = RecoveryPoint.parseFrom(Files.readAllBytes(new File(savepoint, "point.bin").toPath()));
        Files.delete(new File(savepoint, point.getDisks(0).getDisk()).toPath());

        failure(plugin.execute(director.execute(recoveryJob(backup, savepoint.getName()))));

        assertEquals(Job.JobState.FAILED, lastState());
        assertEquals(java.util.Set.of("vm-1"), cluster.vms.keySet(), "the VM made for the recovery is deleted again");
    }

    @Test
    void backupRecoveryOfASavepointThatIsNotThereCreatesNoVm() throws Exception {
        NutanixPluginBackupObject backup = backedUp();

        ActionException failure = failure(plugin.execute(director.execute(recoveryJob(backup, "sp-missing"))));

        assertEquals(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_RP_MISSING, failure.getReason());
        assertEquals(Job.JobState.FAILED, lastState());
        assertEquals(1, cluster.vms.size(), "only the source VM");
    }

    private TapeBackupRecoveryJob tapeJob(NutanixPluginBackupObject backup, String savepoint) {
        TapeBackupRecoveryJob job = GSON.fromJson("{uuid: 'tape-job', name: 'tape', targetHostInfo: " + clusterJson()
                + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceSavepointIdentifier: '" + savepoint + "', targetVmName: 'from-tape', recoveryType: 'PRODUCTION',"
                + " singleRecoveryPoint: true, lastRecoveryPoint: true, networkAccelerationMode: 'NONE',"
                + " mappingInfo: {vdiskMapping: {'scsi.0': 'container-1'}, vnicMapping: {}}}", TapeBackupRecoveryJob.class);
        job.setSourceBackupDataStorage(backups);
        job.setSourceBackupObject(backup);
        return job;
    }

    @Test
    void tapeRecoveryMakesTheVmWithTheBytesOfTheSavepointCopiedToTape() throws Exception {
        NutanixPluginBackupObject backup = backedUp();
        File cartridge = new File(root, BlankCartridge.FOLDER);
        PluginTapeStandaloneDriveBackupLocation tape = BlankCartridge.inStandaloneDrive(cartridge, GSON.fromJson(transporterJson(), TransporterHostInfo.class));
        BackupCopyJob copy = GSON.fromJson("{uuid: 'copy-job', name: 'copy', sourceTransporter: " + transporterJson()
                + ", targetTransporter: " + transporterJson() + ", sourceBackupObject: {identifier: '" + backup.getUuid() + "', name: 'web'},"
                + " sourceSavepointIdentifier: '" + savepoint(backup).getName() + "', networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        copy.setJobStartDate(new DateTime());
        copy.setSourceBackupDataStorage(backups);
        copy.setTargetBackupDataStorage(tape);
        ExtendedCallResult copied = plugin.execute(director.execute(copy));
        assertEquals(ExtendedCallResult.RESULT.OK, copied.getResult(), String.valueOf(copied.getReasonInfo()));
        File onTape = Savepoints.savepoints(cartridge.listFiles(File::isDirectory)[0]).get(0);
        vmdisk("changed after the backup");
        NutanixPluginBackupObject object = new NutanixPluginBackupObject();
        object.setIdentifier(onTape.getParentFile().getName());
        object.setUuid(onTape.getParentFile().getName());
        object.setName("web");
        TapeBackupRecoveryJob job = tapeJob(object, com.ralvidex.nbr.controller.utils.StringUtils.extractSavepointId(onTape.getName()));
        job.setSourceBackupDataStorage(tape);
        job.setInternalSourceIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractUniqueId(onTape.getName()));
        job.setPowerVmOn(true);
        // the tape recovery writes the disks through a transporter VM of the target cluster that they are attached to
        GetDtoUhuraVmConfigDTO transporterVm = vm("transporter-vm");
        transporterVm.setVmDiskInfo(new ArrayList<>());
        cluster.addVm(transporterVm).setStorage(root);
        job.setTargetTransporter(GSON.fromJson(transporterJson().replace("}", ", vmUuid: 'transporter-vm', hostInfo: " + clusterJson() + "}"),
                com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, lastState());
        assertEquals("the bytes of web's disk", recoveredDisk("from-tape"));
    }

    @Test
    void quiescingFailuresFailTheBackupUnlessTheJobIgnoresThem() throws Exception {
        cluster.addVm(vm("vm-1"));
        vmdisk("the bytes of web's disk");
        VmBackupJob job = backupJob();
        job.setUseAppAwareProcessing(true);

        ActionException failure = failure(plugin.execute(director.execute(job)));
        assertEquals(NutanixActionException.NutanixFailureReason.NGT_NOT_ENABLED, ((NutanixActionException) failure).getNutanixReason());
        assertEquals(NotificationService.ID.error139, failure.getEvent().getId());
        assertTrue(cluster.snapshots.isEmpty());

        job.setIgnoreAppAwareProcessingFailure(true);
        // the snapshot is taken again without quiescing and the backup goes on to its end
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(job)).getResult());
        assertTrue(director.posted.contains(NotificationService.ID.error26), "a warning is posted");
    }

    @Test
    void backupCopyCopiesTheSavepointIntoTheTargetRepository() throws Exception {
        NutanixPluginBackupObject backup = backedUp();
        String savepoint = savepoint(backup).getName();
        BackupCopyJob job = GSON.fromJson("{uuid: 'copy-job', name: 'copy', sourceTransporter: " + transporterJson()
                + ", sourceBackupObject: {identifier: '" + backup.getUuid() + "', name: 'web'}, sourceSavepointIdentifier: '" + savepoint + "',"
                + " networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        job.setJobStartDate(new DateTime());
        job.setSourceBackupDataStorage(backups);
        job.setTargetBackupDataStorage(repository("copies"));

        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(job)).getResult());

        assertEquals(Job.JobState.SUCCEEDED, lastState());
        AbstractPluginBackupObject<?> copied = ((BackupCopyFinishedJobStateInfoImpl) director.finished.get(director.finished.size() - 1)).getBackupObject();
        File copy = new File(root, "copies/" + copied.getUuid() + "/" + savepoint);
        RecoveryPoint point = RecoveryPoint.parseFrom(Files.readAllBytes(new File(copy, "point.bin").toPath()));
        assertEquals("the bytes of web's disk", Files.readString(new File(copy, point.getDisks(0).getDisk()).toPath()));
    }
}
