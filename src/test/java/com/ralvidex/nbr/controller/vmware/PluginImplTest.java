package com.ralvidex.nbr.controller.vmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vmware.job.backup.PrepareSnapshotForVmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vmware.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.InMemoryInventory;
import com.ralvidex.nbr.controller.tape.BlankCartridge;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.transporter.Savepoints;

/** One job of each type that the VMware plug-in dispatches, run as the director runs it. */
class PluginImplTest {

    @TempDir
    File root;

    private VmwareFixture fx;

    @BeforeEach
    void start() throws Exception {
        fx = new VmwareFixture(root);
    }

    @AfterEach
    void stop() {
        fx.close();
    }

    private final Map<String, PluginBackupRepository> repositories = new HashMap<>();

    /** The repository of that folder, made by the plug-in on first use. */
    private PluginBackupRepository repository(String path) {
        return repositories.computeIfAbsent(path, fx::repository);
    }

    private <J extends VmBackupJob> J backupJob(J job, ManagedObjectReference vm) {
        fx.job(job);
        job.setSourceHostInfo(fx.hostInfo());
        job.setSourceVm(VmwareFixture.object(vm, "vm1"));
        job.setSourceTransporter(fx.transporterInfo());
        job.setTargetTransporter(fx.transporterInfo());
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.NONE);
        job.setTransporterMode(JobConstants.TRANSPORTER_MODE.LAN);
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setTimestampFormat("yyyy-MM-dd_HH-mm-ss");
        job.setTargetBackupRepository(repository("backups"));
        job.setVmMappingInfo(new VmBackupMappingInfo().setVdiskMapping(Map.of(VmwareFixture.disk("vm1"), true)));
        return job;
    }

    private BackupRecoveryMappingInfo recoveryMapping() {
        return new BackupRecoveryMappingInfo().setDatastoreUuid("datastore-1")
                .setVdiskMapping(Map.of(StringUtils.normalizeDiskLabel("Hard disk 1"), "datastore-1")).setVnicMapping(Map.of());
    }

    private void powerOff(ManagedObjectReference vm) {
        ((VirtualMachineRuntimeInfo) fx.inventory.get(vm, "runtime")).setPowerState(VirtualMachinePowerState.POWERED_OFF);
    }

    @Test
    void backupWritesEachDiskIntoASavepointAndRemovesItsSnapshot() throws Exception {
        ManagedObjectReference vm = fx.vm("vm1", VmwareFixture.config("vm1"));
        byte[] disk = fx.writeDisk(VmwareFixture.disk("vm1"), "vm1 disk bytes");
        VmBackupJob job = backupJob(new VmBackupJob(), vm);
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.HYPERVISOR);

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        File object = new File(root, "backups").listFiles(File::isDirectory)[0];
        File savepoint = Savepoints.savepoints(object).get(0);
        RecoveryPoint point = Savepoints.read(savepoint);
        assertEquals("vm1", point.getHint().getName());
        assertArrayEquals(disk, Files.readAllBytes(Savepoints.data(object, savepoint, point.getDisks(0).getDisk()).toPath()));
        assertTrue(fx.inventory.find("VirtualMachineSnapshot").isEmpty(), "the backup snapshot is removed again");
        assertTrue(fx.volatiles.stream().anyMatch(v -> v.startsWith("reportRemoval:SNAPSHOT:")));
        assertTrue(((VirtualMachineConfigInfo) fx.inventory.get(vm, "config")).isChangeTrackingEnabled(), "change tracking is on for the next run");
    }

    @Test
    void backupOfADiskWhoseFileIsGoneFailsAndKeepsItsStateForTheNextRun() throws Exception {
        ManagedObjectReference vm = fx.vm("vm1", VmwareFixture.config("vm1"));

        ExtendedCallResult result = fx.execute(backupJob(new VmBackupJob(), vm));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND,
                ((ActionException) result.getReasonInfo().getException()).getReason());
        assertEquals(Job.JobState.FAILED, fx.lastState());
        BackupState state = BackupState.fromBytes(new BackupState(), fx.customStates.get(0));
        assertNotNull(state, "a missing source is not critical: the run can be resumed");
        assertEquals(List.of(InMemoryInventory.reference("VirtualMachineSnapshot", state.getSourceSnapshotMor()).getValue()),
                fx.inventory.find("VirtualMachineSnapshot").stream().map(ManagedObjectReference::getValue).toList(), "its snapshot stays for the resumed run");
        assertTrue(Savepoints.savepoints(new File(root, "backups").listFiles(File::isDirectory)[0]).isEmpty());
    }

    @Test
    void preparedSnapshotIsKeptAndReportedForTheBackupThatReadsIt() {
        ManagedObjectReference vm = fx.vm("vm1", VmwareFixture.config("vm1"));

        ExtendedCallResult result = fx.execute(backupJob(new PrepareSnapshotForVmBackupJob(), vm));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(1, fx.inventory.find("VirtualMachineSnapshot").size());
        String snapshot = fx.inventory.find("VirtualMachineSnapshot").get(0).getValue();
        assertEquals(1, fx.snapshotInfo.size());
        assertTrue(fx.snapshotInfo.get(0).startsWith(snapshot + "/"), fx.snapshotInfo.toString());
    }

    /** Backs vm1 up and returns its backup object, whose savepoint holds the disk bytes. */
    private File backedUp() {
        ManagedObjectReference vm = fx.vm("vm1", VmwareFixture.config("vm1"));
        fx.writeDisk(VmwareFixture.disk("vm1"), "vm1 disk bytes");
        assertEquals(ExtendedCallResult.RESULT.OK, fx.execute(backupJob(new VmBackupJob(), vm)).getResult());
        return new File(root, "backups").listFiles(File::isDirectory)[0];
    }

    private VmwarePluginBackupObject backupObject(File object) {
        VmwarePluginBackupObject backup = new VmwarePluginBackupObject();
        backup.setIdentifier(object.getName());
        return backup;
    }

    /** The VM of that name in the inventory, and its disk files hold the backed-up bytes. */
    private void assertVmHoldsTheDisk(String name) {
        ManagedObjectReference made = fx.inventory.find("VirtualMachine").stream()
                .filter(mor -> name.equals(fx.inventory.get(mor, "name"))).findFirst().orElseThrow();
        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) fx.inventory.get(made, "config");
        VirtualDisk disk = (VirtualDisk) java.util.Arrays.stream(config.getHardware().getDevice()).filter(VirtualDisk.class::isInstance).findFirst().orElseThrow();
        String file = ((VirtualDeviceFileBackingInfo) disk.getBacking()).getFileName();
        assertEquals("vm1 disk bytes", new String(fx.inventory.getFile(file), java.nio.charset.StandardCharsets.UTF_8), file);
    }

    @Test
    void backupRecoveryMakesTheVmWithTheSavepointsDisks() throws Exception {
        File object = backedUp();
        BackupRecoveryJob job = fx.job(new BackupRecoveryJob())
                .setSourceBackupRepository(repository("backups"))
                .setSourceBackupObject(backupObject(object))
                .setSourceSavepointIdentifier(Savepoints.savepoints(object).get(0).getName())
                .setSourceTransporter(fx.transporterInfo())
                .setTargetTransporter(fx.transporterInfo())
                .setTargetHostInfo(fx.target())
                .setTargetVmName("restored")
                .setMappingInfo(recoveryMapping())
                .setTransporterMode(JobConstants.TRANSPORTER_MODE.LAN)
                .setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        assertVmHoldsTheDisk("restored");
    }

    @Test
    void resumedTapeRecoveryWithoutItsVmIsRefusedBeforeAnyStep() {
        TapeBackupRecoveryJob job = fx.job(new TapeBackupRecoveryJob());
        job.setCustomState(new RecoveryState().toTapeBackupBytes(false));

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertTrue(fx.finished.isEmpty());
        assertTrue(fx.customStates.isEmpty());
    }

    @Test
    void flashBootRunsTheVmFromTheSavepointsDisksThroughAProxyTransporter() throws Exception {
        File object = backedUp();
        VmBootJob job = fx.job(new VmBootJob())
                .setSourceBackupRepository(repository("backups"))
                .setSourceTransporter(fx.transporterInfo())
                .setProxyTransporter(fx.transporterInfo())
                .setBackupObject(object.getName())
                .setSavepointIdentifier(Savepoints.savepoints(object).get(0).getName())
                .setTargetHostInfo(fx.target())
                .setTargetVmName("booted")
                .setMappingInfo(recoveryMapping())
                .setPowerVmOn(true);

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        ManagedObjectReference booted = fx.inventory.find("VirtualMachine").stream()
                .filter(mor -> "booted".equals(fx.inventory.get(mor, "name"))).findFirst().orElseThrow();
        VirtualDisk disk = (VirtualDisk) java.util.Arrays.stream(((VirtualMachineConfigInfo) fx.inventory.get(booted, "config")).getHardware().getDevice())
                .filter(VirtualDisk.class::isInstance).findFirst().orElseThrow();
        String lun = ((VirtualDiskRawDiskMappingVer1BackingInfo) disk.getBacking()).getDeviceName();
        HostStorageDeviceInfo storage = (HostStorageDeviceInfo) fx.inventory.get(InMemoryInventory.reference("HostSystem", "host-1"), "storageDeviceInfo");
        String key = java.util.Arrays.stream(storage.getScsiLun()).filter(each -> lun.equals(each.getDeviceName())).findFirst().orElseThrow().getKey();
        HostScsiTopologyTarget target = java.util.Arrays.stream(storage.getScsiTopology().getAdapter()[0].getTarget())
                .filter(each -> key.equals(each.getLun()[0].getScsiLun())).findFirst().orElseThrow();
        String served = ((HostInternetScsiTargetTransport) target.getTransport()).getIScsiName();
        assertTrue(served.endsWith(":" + Savepoints.read(Savepoints.savepoints(object).get(0)).getDisks(0).getDisk()), served);
        assertEquals(1, fx.inventory.find("VirtualMachineSnapshot").size(), "the booted VM writes to its snapshot");
    }

    @Test
    void flashBootDestroyRemovesTheVmOfTheEarlierRun() {
        VirtualMachineConfigInfo config = VmwareFixture.config("booted");
        VirtualDiskRawDiskMappingVer1BackingInfo lun = new VirtualDiskRawDiskMappingVer1BackingInfo();
        lun.setFileName("[ds1] booted/booted-rdm.vmdk");
        ((VirtualDisk) config.getHardware().getDevice()[1]).setBacking(lun);
        ManagedObjectReference booted = fx.vm("booted", config);
        powerOff(booted);
        FlashBootState state = new FlashBootState();
        state.setRecoveredVmMor(booted.getValue());
        VmBootJob job = fx.job(new VmBootJob())
                .setSourceBackupRepository(repository("backups"))
                .setSourceTransporter(fx.transporterInfo())
                .setTargetHostInfo(fx.target())
                .setMappingInfo(recoveryMapping())
                .setDestroy(true);
        job.setCustomState(state.toBytes());

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        assertTrue(fx.inventory.find("VirtualMachine").isEmpty(), "the VM booted from the backup is destroyed");
        assertNull(fx.customStates.get(0));
    }

    @Test
    void replicationMakesTheReplicaWithTheSourceDisksAndASavepoint() {
        ManagedObjectReference vm = fx.vm("vm1", VmwareFixture.config("vm1"));
        fx.writeDisk(VmwareFixture.disk("vm1"), "vm1 disk bytes");
        VmReplicationJob job = fx.replicationJob(new VmReplicationJob(), vm);

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        assertVmHoldsTheDisk("vm1_replica");
        assertEquals(1, fx.inventory.find("VirtualMachineSnapshot").size(), "the replica's savepoint, the source snapshot removed");
    }

    @Test
    void replicationReportsTheReplicaItMadeOnTheTargetSide() {
        ManagedObjectReference vm = fx.vm("vm1", VmwareFixture.config("vm1"));
        fx.writeDisk(VmwareFixture.disk("vm1"), "vm1 disk bytes");

        fx.execute(fx.replicationJob(new VmReplicationJob(), vm));

        String replica = fx.inventory.findByName("VirtualMachine", "vm1_replica").getValue();
        ReportCreationRequest created = fx.volatileRequests.stream()
                .filter(ReportCreationRequest.class::isInstance).map(ReportCreationRequest.class::cast)
                .filter(request -> replica.equals(request.getIdentifier())).findFirst().orElseThrow();
        assertEquals(NotificationService.JOB_ROLE.TARGET, created.getRoleHint().getRole());
    }

    @Test
    void replicaRecoveryRevertsTheReplicaAndRenamesIt() {
        ManagedObjectReference replica = fx.vm("vm1_replica", VmwareFixture.config("vm1_replica"));
        powerOff(replica);
        fx.plugin.getEsxManagementService().createVmSnapshot(new CreateVmSnapshotRequest()
                .setHost(fx.hostInfo()).setVmMorId(replica.getValue()).setSnapshotName("sp-1"));
        ((VirtualMachineConfigInfo) fx.inventory.get(replica, "config")).getHardware().setMemoryMB(2048);
        VmRecoveryJob job = fx.job(new VmRecoveryJob())
                .setSourceHostInfo(fx.hostInfo())
                .setSourceVm(VmwareFixture.object(replica, "vm1_replica"))
                .setSourceSavepointIdentifier("sp-1")
                .setTargetVmName("vm1_recovered")
                .setMappingInfo(recoveryMapping());

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        VirtualMachineConfigInfo recovered = (VirtualMachineConfigInfo) fx.inventory.get(replica, "config");
        assertEquals(512, recovered.getHardware().getMemoryMB(), "reverted to the savepoint");
        assertEquals("vm1_recovered", recovered.getName());
    }

    @Test
    void replicationFromBackupMakesTheReplicaWithTheSavepointsDisks() {
        File object = backedUp();
        BackupReplicationJob job = fx.job(new BackupReplicationJob())
                .setSourceBackupRepository(repository("backups"))
                .setSourceBackupObject(backupObject(object))
                .setSourceTransporter(fx.transporterInfo())
                .setTargetTransporter(fx.transporterInfo())
                .setTargetHostInfo(fx.target())
                .setTargetVmName("vm1_replica")
                .setLastBackupSavepointUuid(Savepoints.savepoints(object).get(0).getName())
                .setMappingInfo(recoveryMapping());
        job.setTimestampFormat("yyyy-MM-dd_HH-mm-ss");

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        assertVmHoldsTheDisk("vm1_replica");
    }

    @Test
    void backupCopyWritesTheSavepointIntoTheSecondRepository() throws Exception {
        File object = backedUp();
        File savepoint = Savepoints.savepoints(object).get(0);
        BackupCopyJob job = fx.job(new BackupCopyJob());
        job.setSourceTransporter(fx.transporterInfo());
        job.setTargetTransporter(fx.transporterInfo());
        job.setSourceBackupDataStorage(repository("backups"));
        job.setTargetBackupDataStorage(repository("copies"));
        job.setSourceBackupObject(VmwareFixture.object(InMemoryInventory.reference("VirtualMachine", object.getName()), "vm1"));
        job.setSourceSavepointIdentifier(savepoint.getName());
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        File copy = new File(root, "copies").listFiles(File::isDirectory)[0];
        File copied = Savepoints.savepoints(copy).get(0);
        assertArrayEquals(Files.readAllBytes(Savepoints.data(object, savepoint, Savepoints.read(savepoint).getDisks(0).getDisk()).toPath()),
                Files.readAllBytes(Savepoints.data(copy, copied, Savepoints.read(copied).getDisks(0).getDisk()).toPath()));
    }

    @Test
    void tapeRecoveryMakesTheVmWithTheDisksOfTheSavepointCopiedToTape() throws Exception {
        File object = backedUp();
        File savepoint = Savepoints.savepoints(object).get(0);
        File cartridge = new File(root, BlankCartridge.FOLDER);
        PluginTapeStandaloneDriveBackupLocation tape = BlankCartridge.inStandaloneDrive(cartridge, fx.transporterInfo());
        BackupCopyJob copy = fx.job(new BackupCopyJob());
        copy.setSourceTransporter(fx.transporterInfo());
        copy.setTargetTransporter(fx.transporterInfo());
        copy.setSourceBackupDataStorage(repository("backups"));
        copy.setTargetBackupDataStorage(tape);
        copy.setSourceBackupObject(VmwareFixture.object(InMemoryInventory.reference("VirtualMachine", object.getName()), "vm1"));
        copy.setSourceSavepointIdentifier(savepoint.getName());
        copy.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        ExtendedCallResult copied = fx.execute(copy);
        assertEquals(ExtendedCallResult.RESULT.OK, copied.getResult(), String.valueOf(copied.getReasonInfo()));
        File onTape = Savepoints.savepoints(cartridge.listFiles(File::isDirectory)[0]).get(0);
        TapeBackupRecoveryJob job = fx.job(new TapeBackupRecoveryJob())
                .setSourceBackupDataStorage(tape)
                .setSourceBackupObject(backupObject(onTape.getParentFile()))
                .setSourceSavepointIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractSavepointId(onTape.getName()))
                .setInternalSourceIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractUniqueId(onTape.getName()))
                .setSourceTransporter(fx.transporterInfo())
                .setTargetTransporter(fx.transporterInfo())
                .setTargetHostInfo(fx.target())
                .setTargetVmName("from tape")
                .setSingleRecoveryPoint(true)
                .setLastRecoveryPoint(true)
                .setMappingInfo(recoveryMapping())
                .setTransporterMode(JobConstants.TRANSPORTER_MODE.LAN)
                .setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
        assertVmHoldsTheDisk("from tape");
    }

    @Test
    void closeOfAnInterruptedBackupRemovesTheSnapshotItLeft() throws Exception {
        ManagedObjectReference vm = fx.vm("vm1", VmwareFixture.config("vm1"));
        fx.plugin.getEsxManagementService().createVmSnapshot(new CreateVmSnapshotRequest()
                .setHost(fx.hostInfo()).setVmMorId(vm.getValue()).setSnapshotName("left"));
        BackupState state = new BackupState();
        state.setStep(1);
        state.setSourceSnapshotMor(fx.inventory.find("VirtualMachineSnapshot").get(0).getValue());
        state.setSourceSnapshotName("left");
        VmBackupJob job = backupJob(new VmBackupJob(), vm);
        job.setCustomState(state.toBytes());

        fx.close(job);

        assertTrue(fx.inventory.find("VirtualMachineSnapshot").isEmpty());
        assertEquals(java.util.List.of("reportRemoval:SNAPSHOT:left"), fx.volatiles);
        assertNull(BackupState.fromBytes(new BackupState(), fx.customStates.get(0)).getSourceSnapshotMor());
    }

    @Test
    void stateCleanupDeletesTheDifferentialBasesOfBackupStatesOnly() throws Exception {
        DiskState disk = new DiskState();
        disk.setUuid("disk-1");
        disk.setBaseId("base-1");
        disk.setBaseAction(DiskState.DiffBaseAction.USE);
        BackupState state = new BackupState();
        state.addDiskState(disk);
        File base = new File(root, "base-1");
        File binary = new File(root, "base-1.bin");
        assertTrue(base.createNewFile() && binary.createNewFile());

        fx.plugin.cleanup(new CleanupJobRequest().setJobType(CleanupJobRequest.JOB_TYPE.FILE_LEVEL).setCustomState(state.toBytes()));
        assertTrue(base.exists(), "a file-level state is not the VMware plug-in's");

        fx.plugin.cleanup(new CleanupJobRequest().setJobType(CleanupJobRequest.JOB_TYPE.BACKUP).setCustomState(state.toBytes()));
        assertFalse(base.exists());
        assertFalse(binary.exists());
    }
}
