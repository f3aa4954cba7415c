package com.ralvidex.nbr.controller.nutanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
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
import com.ralvidex.nbr.controller.backup.RepositoryServiceImpl;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.backup.state.BackupState;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Snapshot;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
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
        job.setTargetBackupRepository(repository("backups"));
        return job;
    }

    @Test
    void backupSnapshotsTheVmAndRemovesTheSnapshotWhenTheDataTransferFails() throws Exception {
        cluster.addVm(vm("vm-1"));
        VmBackupJob job = backupJob();

        ActionException failure = failure(plugin.execute(director.execute(job)));

        // the Transporter stand-in refuses the data transfer, so the job ends after the snapshot was taken
        assertEquals(ActionException.FailureReason.NOT_SUPPORTED, failure.getReason());
        assertEquals(Job.JobState.FAILED, lastState());
        assertEquals(Constants.TYPE.SNAPSHOT, director.created.get(0).getObjectType());
        String snapshot = director.created.get(0).getIdentifier();
        assertEquals(snapshot, director.removed.get(0).getIdentifier());
        assertTrue(cluster.snapshots.isEmpty(), "the snapshot is deleted again");
    }

    /** A snapshot taken on the cluster through the part's own snapshot rules. */
    private String snapshot(VmBackupJob job, String uuid) throws ActionException {
        NutanixService service = new NutanixService(job.getSourceHostInfo());
        return Snapshot.create(service.getVm("vm-1"), uuid, service, false).getMetadata().getUuid();
    }

    @Test
    void closeOfAnInterruptedBackupDeletesTheSnapshotItLeft() throws Exception {
        cluster.addVm(vm("vm-1"));
        VmBackupJob job = backupJob();
        BackupState state = new BackupState();
        state.setStep(1);
        state.setSourceSnapshotId(snapshot(job, "snap-1"));
        job.setCustomState(state.toBytes());

        plugin.close(director.close(job));

        assertTrue(cluster.snapshots.isEmpty());
        assertEquals("snap-1", director.removed.get(0).getIdentifier());
    }

    @Test
    void cleanupOfABackupStateDeletesItsReferenceSnapshot() throws Exception {
        cluster.addVm(vm("vm-1"));
        VmBackupJob job = backupJob();
        BackupState state = new BackupState();
        state.setReferenceSnapshotId(snapshot(job, "reference-1"));

        plugin.cleanup(new CleanupJobRequest().setJobType(CleanupJobRequest.JOB_TYPE.BACKUP)
                .setCustomState(state.toBytesNoIntemediate()).setEndpointInfo(job.getSourceHostInfo()));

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

    @Test
    void backupRecoveryFailsToReadTheBackupAndCreatesNoVm() {
        BackupRecoveryJob job = GSON.fromJson("{uuid: 'recovery-job', name: 'recovery', targetHostInfo: " + clusterJson()
                + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceSavepointIdentifier: 'sp-1', targetVmName: 'restored', recoveryType: 'PRODUCTION',"
                + " mappingInfo: {vdiskMapping: {'scsi.0': 'container-1'}, vnicMapping: {}}}", BackupRecoveryJob.class);
        job.setSourceBackupRepository(repository("recovery"));
        NutanixPluginBackupObject backup = new NutanixPluginBackupObject();
        backup.setIdentifier("backup-1");
        job.setSourceBackupObject(backup);

        ActionException failure = failure(plugin.execute(director.execute(job)));

        assertEquals(ActionException.FailureReason.NOT_SUPPORTED, failure.getReason());
        assertEquals(Job.JobState.FAILED, lastState());
        assertTrue(cluster.vms.isEmpty());
        assertTrue(director.created.isEmpty());
    }

    private TapeBackupRecoveryJob tapeJob() {
        TapeBackupRecoveryJob job = GSON.fromJson("{uuid: 'tape-job', name: 'tape', targetHostInfo: " + clusterJson()
                + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceSavepointIdentifier: 'sp-1', targetVmName: 'restored', recoveryType: 'PRODUCTION',"
                + " singleRecoveryPoint: true, lastRecoveryPoint: true,"
                + " mappingInfo: {vdiskMapping: {'scsi.0': 'container-1'}, vnicMapping: {}}}", TapeBackupRecoveryJob.class);
        job.setSourceBackupDataStorage(repository("tape"));
        NutanixPluginBackupObject backup = new NutanixPluginBackupObject();
        backup.setIdentifier("backup-1");
        job.setSourceBackupObject(backup);
        return job;
    }

    @Test
    void tapeBackupRecoveryFailsToReadTheBackupAndCreatesNoVm() {
        ActionException failure = failure(plugin.execute(director.execute(tapeJob())));

        assertEquals(ActionException.FailureReason.NOT_SUPPORTED, failure.getReason());
        assertEquals(Job.JobState.FAILED, lastState());
        assertTrue(cluster.vms.isEmpty());
    }

    @Test
    void aLaterTapeRecoveryPointNeedsTheVmOfTheFirst() throws Exception {
        TapeBackupRecoveryJob job = tapeJob();
        job.setCustomState(new RecoveryState().toTapeBackupBytes(false));

        ActionException failure = failure(plugin.execute(director.execute(job)));

        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT, failure.getReason());
        assertTrue(director.finished.isEmpty(), "no action ran");
    }

    @Test
    void quiescingFailuresFailTheBackupUnlessTheJobIgnoresThem() {
        cluster.addVm(vm("vm-1"));
        VmBackupJob job = backupJob();
        job.setUseAppAwareProcessing(true);

        ActionException failure = failure(plugin.execute(director.execute(job)));
        assertEquals(NutanixActionException.NutanixFailureReason.NGT_NOT_ENABLED, ((NutanixActionException) failure).getNutanixReason());
        assertEquals(NotificationService.ID.error139, failure.getEvent().getId());
        assertTrue(cluster.snapshots.isEmpty());

        job.setIgnoreAppAwareProcessingFailure(true);
        failure = failure(plugin.execute(director.execute(job)));
        // the snapshot is taken again without quiescing and the job goes on up to the data transfer
        assertEquals(ActionException.FailureReason.NOT_SUPPORTED, failure.getReason());
        assertTrue(director.posted.contains(NotificationService.ID.error26), "a warning is posted");
    }

    @Test
    void backupCopyVerifiesBothRepositoriesAndFailsOnTheCopy() {
        BackupCopyJob job = GSON.fromJson("{uuid: 'copy-job', name: 'copy', sourceTransporter: " + transporterJson()
                + ", sourceBackupObject: {identifier: 'backup-1', name: 'web'}, sourceSavepointIdentifier: 'sp-1',"
                + " networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        job.setJobStartDate(new DateTime());
        job.setSourceBackupDataStorage(repository("copy-source"));
        job.setTargetBackupDataStorage(repository("copy-target"));

        ActionException failure = failure(plugin.execute(director.execute(job)));

        assertEquals(ActionException.FailureReason.NOT_SUPPORTED, failure.getReason());
        assertEquals(Job.JobState.FAILED, lastState());
    }
}
