package com.ralvidex.nbr.controller.vme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.service.VmeInventory;
import com.company.product.libs.vme.service.VmeService;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vcloud.JobRecorder;
import com.ralvidex.nbr.controller.vme.backup.state.BackupState;
import com.ralvidex.nbr.controller.vme.state.RecoveryState;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.tape.BlankCartridge;
import standin.transporter.Savepoints;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One job of each type that the VME plug-in dispatches, run against the in-memory manager and the Transporter stand-in. */
class PluginImplTest {

    private static final Gson GSON = new Gson();
    private static final AtomicLong IDS = new AtomicLong(700000);

    @TempDir
    File root;

    private final String manager = "vme-" + UUID.randomUUID() + ".test";
    private JobRecorder director;
    private PluginImpl plugin;

    @BeforeEach
    void start() throws Exception {
        VmeInventory.addManager(manager);
        VmeInventory.addDatastore(GSON.fromJson("{id: 1, name: 'ds1', zoneId: 1, externalPath: '/vme/ds1'}", DataStoreDto.class));
        VmeInventory.addServer(GSON.fromJson("{id: 2, name: 'kvm1', powerState: 'on'}", ServerDto.class));
        director = new JobRecorder(root);
        plugin = director.start(new PluginImpl(), root);
    }

    @AfterEach
    void stop() {
        director.close();
    }

    private String managerJson() {
        return "{host: '" + manager + "', port: 443, username: 'admin', password: 'secret'}";
    }

    private String transporterJson() {
        return GSON.toJson(director.transporterInfo());
    }

    /** An instance of the manager whose server is in the given power state, its volume a file under the root. */
    private long instance(String powerState) throws Exception {
        long id = IDS.incrementAndGet();
        String name = "web-" + id;
        VmeInventory.addInstance(GSON.fromJson("{id: " + id + ", name: '" + name + "', layoutId: 1,"
                + " volumes: [{id: " + (id + 100000) + ", name: 'root', rootVolume: true, maxStorage: 1048576,"
                + " deviceName: 'vda', volumePath: '/vme/ds1/" + name + "/root.qcow2'}],"
                + " containerDetails: [{server: {id: " + (id + 200000) + ", name: '" + name + "', powerState: '" + powerState + "'}}]}", InstanceDto.class));
        File volume = new File(root, "vme/ds1/" + name + "/root.qcow2");
        volume.getParentFile().mkdirs();
        Files.writeString(volume.toPath(), "the root volume of " + name);
        return id;
    }

    private VmBackupJob backupJob(long vmId) {
        VmBackupJob job = GSON.fromJson("{managerInfo: " + managerJson() + ", domainName: 'web-" + vmId + "', sourceVmId: " + vmId
                + ", checkpointName: 'nbr-" + vmId + "', diffTrackingMode: 'HYPERVISOR', timestampFormat: 'yyyy-MM-dd_HH-mm-ss', vmMappingInfo: {vdiskMapping: {'vda': true}},"
                + " sourceDisks: [{uuid: 'vda', deviceName: 'vda', capacityBytes: 1048576}]}", VmBackupJob.class);
        JobRecorder.job(job);
        VmeHypervisorHostInfo host = GSON.fromJson("{host: 'kvm1', vmDomainName: 'web-" + vmId + "', managerInfo: " + managerJson()
                + ", transporterHostInfo: " + transporterJson() + "}", VmeHypervisorHostInfo.class);
        job.setSourceHostInfo(host);
        JobObjectInfo vm = new JobObjectInfo();
        vm.setIdentifier(String.valueOf(vmId));
        vm.setName("web-" + vmId);
        job.setSourceVm(vm);
        job.setSourceTransporter(director.transporterInfo());
        job.setTargetTransporter(director.transporterInfo());
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setTargetBackupRepository(director.repository(plugin.getBackupRepositoryService(), "backups"));
        return job;
    }

    private <J> J recoveryJob(Class<J> type) {
        return recoveryJob(type, "backup-1", "sp-1");
    }

    private <J> J recoveryJob(Class<J> type, String backup, String savepoint) {
        return GSON.fromJson("{uuid: '" + UUID.randomUUID() + "', name: 'recovery', managerInfo: " + managerJson()
                + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceBackupObject: {identifier: '" + backup + "', name: 'web'}, sourceSavepointIdentifier: '" + savepoint + "',"
                + " zoneId: 1, hostId: 2, targetVmName: 'restored-" + IDS.incrementAndGet() + "', networkAccelerationMode: 'NONE', singleRecoveryPoint: true,"
                + " lastRecoveryPoint: true, mappingInfo: {vdiskMapping: {'vda': '1'}, vnicMapping: {}}}", type);
    }

    @Test
    void backupWritesTheVolumeIntoASavepointAndKeepsItsCheckpoint() throws Exception {
        long vm = instance("on");

        ExtendedCallResult result = plugin.execute(director.execute(backupJob(vm)));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        BackupState state = BackupState.fromBytes(new BackupState(), director.customStates.get(director.customStates.size() - 1));
        File object = backupObject();
        List<File> savepoints = Savepoints.savepoints(object);
        assertEquals(1, savepoints.size());
        RecoveryPoint point = Savepoints.read(savepoints.get(0));
        assertEquals("the root volume of web-" + vm, Files.readString(new File(savepoints.get(0), point.getDisks(0).getDisk()).toPath()));
        // the checkpoint that the next run's changes are tracked from stays on the host
        assertEquals("nbr-" + vm, state.getParentCheckpointName());
        assertTrue(new File(root, "var/lib/libvirt/qemu/checkpoint/web-" + vm + "/nbr-" + vm + ".xml").isFile());
    }

    /** The backup object that the repository "backups" holds. */
    private File backupObject() {
        return new File(root, "backups").listFiles(File::isDirectory)[0];
    }

    @Test
    void backupRecoveryCreatesAnInstanceWhoseVolumeHoldsTheBackedUpBytes() throws Exception {
        long vm = instance("off");
        VmBackupJob backup = backupJob(vm);
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backup)).getResult());
        File object = backupObject();
        BackupRecoveryJob job = recoveryJob(BackupRecoveryJob.class, object.getName(), Savepoints.savepoints(object).get(0).getName());
        JobRecorder.job(job);
        job.setSourceBackupRepository(backup.getTargetBackupRepository());

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        InstanceDto restored = VmeInventory.instances().stream().filter(i -> i.getName().equals(job.getTargetVmName())).findFirst().orElseThrow();
        assertEquals("the root volume of web-" + vm, Files.readString(new File(root, restored.getVolumes().get(0).getVolumePath()).toPath()));
        assertTrue(director.volatiles.contains("reportCreation:VM:" + restored.getId()), director.volatiles.toString());
    }

    @Test
    void tapeRecoveryCreatesAnInstanceWhoseVolumeHoldsTheBytesCopiedToTape() throws Exception {
        long vm = instance("off");
        VmBackupJob backup = backupJob(vm);
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backup)).getResult());
        File object = backupObject();
        File cartridge = new File(root, BlankCartridge.FOLDER);
        PluginTapeStandaloneDriveBackupLocation tape = BlankCartridge.inStandaloneDrive(cartridge, director.transporterInfo());
        BackupCopyJob copy = JobRecorder.job(new BackupCopyJob());
        copy.setSourceTransporter(director.transporterInfo());
        copy.setTargetTransporter(director.transporterInfo());
        copy.setSourceBackupDataStorage(backup.getTargetBackupRepository());
        copy.setTargetBackupDataStorage(tape);
        JobObjectInfo source = new JobObjectInfo();
        source.setIdentifier(object.getName());
        source.setName("web-" + vm);
        copy.setSourceBackupObject(source);
        copy.setSourceSavepointIdentifier(Savepoints.savepoints(object).get(0).getName());
        copy.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        ExtendedCallResult copied = plugin.execute(director.execute(copy));
        assertEquals(ExtendedCallResult.RESULT.OK, copied.getResult(), String.valueOf(copied.getReasonInfo()));
        File onTape = Savepoints.savepoints(cartridge.listFiles(File::isDirectory)[0]).get(0);
        TapeBackupRecoveryJob job = recoveryJob(TapeBackupRecoveryJob.class, onTape.getParentFile().getName(),
                com.ralvidex.nbr.controller.utils.StringUtils.extractSavepointId(onTape.getName()));
        JobRecorder.job(job);
        job.setInternalSourceIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractUniqueId(onTape.getName()));
        job.setSourceBackupDataStorage(tape);

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        InstanceDto restored = VmeInventory.instances().stream().filter(i -> i.getName().equals(job.getTargetVmName())).findFirst().orElseThrow();
        assertEquals("the root volume of web-" + vm, Files.readString(new File(root, restored.getVolumes().get(0).getVolumePath()).toPath()));
    }

    @Test
    void backupCopyWritesTheSavepointIntoTheTargetRepository() throws Exception {
        long vm = instance("off");
        VmBackupJob backupJob = backupJob(vm);
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backupJob)).getResult());
        File object = backupObject();
        BackupCopyJob job = JobRecorder.job(new BackupCopyJob());
        job.setSourceTransporter(director.transporterInfo());
        job.setTargetTransporter(director.transporterInfo());
        job.setSourceBackupDataStorage(backupJob.getTargetBackupRepository());
        job.setTargetBackupDataStorage(director.repository(plugin.getBackupRepositoryService(), "copies"));
        JobObjectInfo backup = new JobObjectInfo();
        backup.setIdentifier(object.getName());
        backup.setName("web-" + vm);
        job.setSourceBackupObject(backup);
        job.setSourceSavepointIdentifier(Savepoints.savepoints(object).get(0).getName());
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        File copy = new File(root, "copies").listFiles(File::isDirectory)[0];
        File savepoint = Savepoints.savepoints(copy).get(0);
        assertEquals("the root volume of web-" + vm,
                Files.readString(Savepoints.data(copy, savepoint, Savepoints.read(savepoint).getDisks(0).getDisk()).toPath()));
    }

    @Test
    void closeOfARecoveryDeletesTheVmItCreated() throws Exception {
        long vm = instance("off");
        RecoveryState state = new RecoveryState();
        state.setRecoveredVm(String.valueOf(vm));
        BackupRecoveryJob job = recoveryJob(BackupRecoveryJob.class);
        JobRecorder.job(job);
        job.setSourceBackupRepository(director.repository(plugin.getBackupRepositoryService(), "backups"));
        job.setCustomState(state.toBytes());

        plugin.close(director.close(job));

        try (VmeService service = new VmeService(manager, 443, "admin", "secret", null)) {
            assertNull(service.getInstance(vm));
        }
        assertEquals(1, director.customStates.size());
        assertNull(director.customStates.get(0), "the state is reset once the VM is gone");
    }

    @Test
    void stateCleanupDeletesTheCheckpointOfTheBackupOnItsHost() throws Exception {
        long vm = instance("on");
        VmBackupJob job = backupJob(vm);
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(job)).getResult());
        byte[] state = director.customStates.get(director.customStates.size() - 1);
        // the host keeps each checkpoint of the domain as a file
        File checkpoints = new File(root, "var/lib/libvirt/qemu/checkpoint/web-" + vm);
        assertEquals(1, checkpoints.list().length);

        plugin.cleanup(new CleanupJobRequest().setJobType(CleanupJobRequest.JOB_TYPE.BACKUP)
                .setCustomState(state).setEndpointInfo(job.getSourceHostInfo()));

        assertEquals(0, checkpoints.list().length);
    }
}
