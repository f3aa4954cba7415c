package com.ralvidex.nbr.controller.physical;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.FileLevelBackup;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.backup.state.PhysicalToVmwareFlashBootState;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.InMemoryInventory;
import com.ralvidex.nbr.controller.vmware.VmwareFixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.transporter.Savepoints;
import standin.vsphere.HttpsEndpoint;
import standin.transporter.TransporterStandIn;

/** One run of each job type that the physical plug-in dispatches, against the Transporter and vSphere stand-ins. */
class PluginImplTest {

    @TempDir
    File root;

    @TempDir
    File storage;

    private TransporterStandIn transporter;
    private PluginImpl plugin;
    private String pmRepository;
    private final Director director = new Director();
    // a loopback address of its own for each test's vCenter, whose HTTPS port gives the host's thumbprint
    private static final AtomicInteger HOSTS = new AtomicInteger(2);
    private final String vcenter = "127.0.0." + HOSTS.getAndIncrement();
    private HttpsEndpoint https;
    private final InMemoryInventory inventory = InMemoryInventory.of(vcenter);

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        plugin = Director.start(new PluginImpl(), storage);
        ServiceContent content = new ServiceContent();
        content.setAbout(new AboutInfo());
        content.getAbout().setApiType("VirtualCenter");
        content.getAbout().setApiVersion("7.0.3");
        inventory.put("ServiceInstance", "ServiceInstance", Map.of("content", content));
    }

    @AfterEach
    void stop() throws IOException {
        transporter.close();
        if (null != https) {
            https.close();
        }
    }

    private String transporter() {
        return Director.transporter(transporter.getPort());
    }

    private String repository(String path) {
        String json = Director.repository(transporter.getPort(), path);
        assertNull(plugin.getBackupRepositoryService().create(Director.GSON.fromJson(json, PluginBackupRepository.class)).getError());
        return json;
    }

    private static String hostInfo() {
        return "{hostName: 'pm1', osType: 'LINUX', biosId: 'bios-1', coreCount: 2, memorySize: 4096,"
                + " disks: [{id: 'sda', name: '/dev/sda', size: 1048576, controllerType: 'SCSI'}], volumes: [], nics: []}";
    }

    private String target(boolean freeEsx) {
        return "{host: '" + vcenter + "', port: " + (null == https ? 443 : https.getPort()) + ", username: 'root', password: 'secret', freeEsx: " + freeEsx
                + ", type: 'ESX', uuid: 'host-1', datacenterUuid: 'datacenter-1'}";
    }

    private String recovery(String source, String savepoint) {
        return "{uuid: 'job-recover', " + source + " sourceBackupObject: {identifier: 'backup-1'},"
                + " sourceSavepointIdentifier: '" + savepoint + "', sourceTransporter: " + transporter() + ", targetTransporter: " + transporter() + ","
                + " targetVmName: 'restored', recoveryType: 'PRODUCTION', transportMode: 'AUTO', numberOfCpus: 2, numberOfCores: 1, memorySize: 4096,"
                + " mappingInfo: {datastoreUuid: 'datastore-1', vdiskMapping: [{diskIdentifier: '/dev/sda', targetStorage: 'datastore-1', diskControllerType: 'SCSI_LSI_LOGIC_SAS'}], vnicMapping: {}}}";
    }

    private static FailureReason reason(ExtendedCallResult result) {
        return ((com.ralvidex.nbr.controller.execution.ActionException) result.getReasonInfo().getException()).getReason();
    }

    private byte[] lastState() {
        return director.states.get(director.states.size() - 1);
    }

    /** The machine's disk sda with its volume sda1, as files under the stand-in's root. */
    private byte[] machine() throws IOException {
        pmRepository = repository("pm");
        byte[] disk = "the bytes of the machine's disk sda".getBytes();
        new File(root, "dev").mkdirs();
        Files.write(new File(root, "dev/sda").toPath(), disk);
        Files.write(new File(root, "dev/sda1").toPath(), "the bytes of its volume sda1".getBytes());
        return disk;
    }

    private PhysicalBackupJob backupJob(String volume) {
        return Director.GSON.fromJson("{uuid: 'job-pm', sourcePm: {identifier: 'pm1', name: 'pm1'},"
                + " sourceTransporter: " + transporter() + ", targetTransporter: " + transporter() + ","
                + " targetBackupRepository: " + pmRepository + ", hostInfoResponse: " + hostInfo() + ","
                + " diskMapping: {sda: true}, volumeMapping: {vol1: {path: '" + volume + "', process: true, createSnapshot: true,"
                + " onClusterDisk: false, disks: ['sda']}}, diffTrackingMode: 'NONE', networkAccelerationMode: 'NONE', timestampFormat: 'yyyy-MM-dd_HH-mm-ss',"
                + " customTargetBackupUuid: 'backup-1', blockSize: 1048576}", PhysicalBackupJob.class);
    }

    @Test
    void physicalBackupStoresTheMachinesDiskInANewSavepointAndDropsItsSnapshot() throws Exception {
        byte[] disk = machine();

        ExtendedCallResult result = plugin.execute(director.execute(backupJob("/dev/sda1")));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        File savepoint = Savepoints.savepoints(new File(root, "pm/backup-1")).get(0);
        RecoveryPoint point = Savepoints.read(savepoint);
        assertEquals("sda", point.getDisks(0).getId());
        assertArrayEquals(disk, Files.readAllBytes(new File(savepoint, point.getDisks(0).getDisk()).toPath()));
        BackupState saved = BackupState.fromBytes(new BackupState(), lastState());
        assertEquals(point.getId(), saved.getPreviousRecoveryPoint());
        // the volume's snapshot is gone again
        assertEquals(List.of("sda", "sda1"), List.of(new File(root, "dev").list()).stream().sorted().toList());
    }

    @Test
    void physicalBackupOfAVolumeTheMachineLacksFailsAtTheSnapshotAndClearsItsFirstState() throws Exception {
        machine();

        ExtendedCallResult result = plugin.execute(director.execute(backupJob("/dev/sdz1")));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(FailureReason.TRANSPORTER_SNAPSHOT_OPERATION_FAILED, reason(result));
        assertEquals(Job.JobState.FAILED, director.lastState());
        assertNull(lastState());
        assertFalse(new File(root, "pm/backup-1").exists());
    }

    @Test
    void fileLevelBackupStoresTheChosenFolderTreesAndTheirConfigInANewSavepoint() throws Exception {
        new File(root, "etc/ssh").mkdirs();
        Files.write(new File(root, "etc/ssh/sshd_config").toPath(), "Port 22".getBytes());
        new File(root, "home/user").mkdirs();
        Files.write(new File(root, "home/user/notes.txt").toPath(), "notes".getBytes());
        FileLevelBackupJob job = Director.GSON.fromJson("{uuid: 'job-fl', sourcePm: {identifier: 'pm1', name: 'pm1'},"
                + " sourceTransporter: " + transporter() + ", targetTransporter: " + transporter() + ","
                + " targetBackupRepository: " + repository("fl") + ", hostInfoResponse: " + hostInfo() + ","
                + " sourceFolders: ['/etc', '/home'], volumeMapping: {}, networkAccelerationMode: 'NONE', diffTrackingMode: 'NONE', blockSize: 1048576, sectorSize: 512}",
                FileLevelBackupJob.class);

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        File object = new File(root, "fl").listFiles(File::isDirectory)[0];
        File savepoint = Savepoints.savepoints(object).get(0);
        RecoveryPoint point = Savepoints.read(savepoint);
        assertEquals(List.of("/etc", "/home"), point.getFoldersList().stream().map(folder -> folder.getLabel()).sorted().toList());
        for (var folder : point.getFoldersList()) {
            File tree = new File(savepoint, folder.getFolder());
            assertTrue(new File(tree, "/etc".equals(folder.getLabel()) ? "ssh/sshd_config" : "user/notes.txt").isFile());
        }
        FileLevelBackup.Host.Config config = FileLevelBackup.Host.Config.parseFrom(Files.readAllBytes(Savepoints.objectFile(object, point.getConfig()).toPath()));
        assertEquals(List.of("/etc", "/home"), config.getFoldersList());
    }

    @Test
    void fileLevelBackupOfAFolderTheMachineLacksFailsAtTheTransfer() {
        FileLevelBackupJob job = Director.GSON.fromJson("{uuid: 'job-fl', sourcePm: {identifier: 'pm1', name: 'pm1'},"
                + " sourceTransporter: " + transporter() + ", targetTransporter: " + transporter() + ","
                + " targetBackupRepository: " + repository("fl") + ", hostInfoResponse: " + hostInfo() + ","
                + " sourceFolders: ['/srv'], volumeMapping: {}, networkAccelerationMode: 'NONE', diffTrackingMode: 'NONE', blockSize: 1048576, sectorSize: 512}",
                FileLevelBackupJob.class);

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND, reason(result));
        assertEquals(Job.JobState.FAILED, director.lastState());
    }

    /** Backs the machine up into repository "pm" as the image-level backup job does and returns the savepoint's id. */
    private String backedUp() throws IOException {
        machine();
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backupJob("/dev/sda1"))).getResult());
        return Savepoints.savepoints(new File(root, "pm/backup-1")).get(0).getName();
    }

    @Test
    void bareMetalRecoveryWritesTheSavepointsDiskBackOntoTheMachinesDevice() throws Exception {
        String savepoint = backedUp();
        byte[] disk = Files.readAllBytes(new File(root, "dev/sda").toPath());
        Files.write(new File(root, "dev/sda").toPath(), "a broken disk".getBytes());
        BareMetalRecoveryJob job = Director.GSON.fromJson("{uuid: 'job-bmr', sourceBackupRepository: " + pmRepository + ","
                + " sourceBackupObject: {identifier: 'backup-1'}, sourceSavepointIdentifier: '" + savepoint + "',"
                + " sourceTransporter: " + transporter() + ", targetTransporter: " + transporter() + "}", BareMetalRecoveryJob.class);

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        assertArrayEquals(disk, Files.readAllBytes(new File(root, "dev/sda").toPath()));
        assertNull(lastState());
    }

    /** The vCenter's datacenter with its VM folder, an ESX host with its resource pool, and the datastore ds1. */
    private void vsphere() throws Exception {
        https = new HttpsEndpoint(vcenter);
        inventory.setDatastores(new File(root, "datastores").getPath());
        VmwareFixture.layOutHost(inventory);
    }

    @Test
    void recoveryToVmwareMakesAVmWhoseDiskHoldsTheMachinesDiskAndRefusesFreeEsx() throws Exception {
        String savepoint = backedUp();
        vsphere();
        PhysicalToVmwareBackupRecoveryJob job = Director.GSON.fromJson(recovery("sourceBackupRepository: " + pmRepository + ",", savepoint),
                PhysicalToVmwareBackupRecoveryJob.class);
        job.setTargetHostInfo(Director.GSON.fromJson(target(false), com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        ManagedObjectReference vm = inventory.find("VirtualMachine").get(0);
        assertEquals("restored", inventory.get(vm, "name"));
        assertArrayEquals(Files.readAllBytes(new File(root, "dev/sda").toPath()), Files.readAllBytes(new File(root, "datastores/ds1/restored/restored.vmdk").toPath()));

        job.setTargetHostInfo(Director.GSON.fromJson(target(true), com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo.class));
        ExtendedCallResult freeEsx = plugin.execute(director.execute(job));
        assertEquals(FailureReason.NOT_SUPPORTED, reason(freeEsx));
        assertEquals("Free Esx is not supported", freeEsx.getReasonInfo().getException().getMessage());
    }

    @Test
    void tapeRecoveryToVmwareMakesAVmWhoseDiskHoldsTheMachinesDiskCopiedToTape() throws Exception {
        String savepoint = backedUp();
        vsphere();
        File cartridge = new File(root, "tapes/drive-0/BC0001");
        assertTrue(cartridge.mkdirs());
        Files.writeString(new File(cartridge, "repository.properties").toPath(), "id=cartridge-1\nflags=0\n");
        String tape = "{drive: {uuid: 'drive-1', path: 'tapes/drive-0'}, cartridge: {uuid: 'cartridge-1'}, blockSize: 65536,"
                + " hostInfo: " + transporter() + ", cartridgeCompression: 'SOFTWARE_BASED_FAST'}";
        BackupCopyJob copy = Director.GSON.fromJson("{uuid: 'job-copy', sourceTransporter: " + transporter() + ", targetTransporter: " + transporter() + ","
                + " sourceBackupObject: {identifier: 'backup-1', name: 'pm1'}, sourceType: 'VM_BACKUP', sourceSavepointIdentifier: '" + savepoint + "',"
                + " networkAccelerationMode: 'NONE', blockSize: 1048576}", BackupCopyJob.class);
        copy.setSourceBackupDataStorage(Director.GSON.fromJson(pmRepository, PluginBackupRepository.class));
        copy.setTargetBackupDataStorage(Director.GSON.fromJson(tape, PluginTapeStandaloneDriveBackupLocation.class));
        ExtendedCallResult copied = plugin.execute(director.execute(copy));
        assertEquals(ExtendedCallResult.RESULT.OK, copied.getResult(), String.valueOf(copied.getReasonInfo()));
        File onTape = Savepoints.savepoints(cartridge.listFiles(File::isDirectory)[0]).get(0);
        PhysicalToVmwareTapeBackupRecoveryJob job = Director.GSON.fromJson(recovery("", com.ralvidex.nbr.controller.utils.StringUtils.extractSavepointId(onTape.getName())),
                PhysicalToVmwareTapeBackupRecoveryJob.class);
        job.setSourceBackupObject(Director.GSON.fromJson("{identifier: '" + onTape.getParentFile().getName() + "'}",
                com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject.class));
        job.setInternalSourceIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractUniqueId(onTape.getName()));
        job.setSourceBackupDataStorage(Director.GSON.fromJson(tape, PluginTapeStandaloneDriveBackupLocation.class));
        job.setSingleRecoveryPoint(true);
        job.setLastRecoveryPoint(true);
        job.setTargetHostInfo(Director.GSON.fromJson(target(false), com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        assertEquals("restored", inventory.get(inventory.find("VirtualMachine").get(0), "name"));
        assertArrayEquals(Files.readAllBytes(new File(root, "dev/sda").toPath()), Files.readAllBytes(new File(root, "datastores/ds1/restored/restored.vmdk").toPath()));
    }

    @Test
    void flashBootRunsAVmOnTheSavepointsDiskServedOverIscsiAndDestroyRemovesIt() throws Exception {
        String savepoint = backedUp();
        vsphere();
        PhysicalToVmwareBootJob job = Director.GSON.fromJson("{uuid: 'job-flash', sourceBackupRepository: " + pmRepository + ","
                + " sourceTransporter: " + transporter() + ", backupObject: 'backup-1', savepointIdentifier: '" + savepoint + "', targetVmName: 'booted',"
                + " recoveryType: 'PRODUCTION', numberOfCpus: 2, numberOfCores: 1, memorySize: 4096, powerVmOn: true,"
                + " mappingInfo: {datastoreUuid: 'datastore-1', vdiskMapping: [{diskIdentifier: '/dev/sda', targetStorage: 'datastore-1',"
                + " diskControllerType: 'SCSI_LSI_LOGIC_SAS'}], vnicMapping: {}}}", PhysicalToVmwareBootJob.class);
        job.setTargetHostInfo(Director.GSON.fromJson(target(false), com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        ManagedObjectReference vm = inventory.find("VirtualMachine").get(0);
        assertEquals("booted", inventory.get(vm, "name"));
        assertEquals(VirtualMachinePowerState.POWERED_ON, ((VirtualMachineRuntimeInfo) inventory.get(vm, "runtime")).getPowerState());
        VirtualDisk disk = (VirtualDisk) Arrays.stream(((VirtualMachineConfigInfo) inventory.get(vm, "config")).getHardware().getDevice())
                .filter(VirtualDisk.class::isInstance).findFirst().orElseThrow();
        assertTrue(disk.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo, "the disk is the savepoint's disk served as an iSCSI LUN");
        assertEquals(vm.getValue(), PhysicalToVmwareFlashBootState.fromBytes(new PhysicalToVmwareFlashBootState(), lastState()).getRecoveredVmMor());

        job.setDestroy(true);
        job.setCustomState(lastState());
        plugin.execute(director.execute(job));

        assertFalse(inventory.contains(vm));
        assertNull(lastState());
    }

    @Test
    void backupCopyCopiesTheSavepointsDiskIntoTheTargetRepository() throws Exception {
        String savepoint = backedUp();
        BackupCopyJob job = Director.GSON.fromJson("{uuid: 'job-copy', sourceTransporter: " + transporter() + ","
                + " targetTransporter: " + transporter() + ","
                + " sourceBackupObject: {identifier: 'backup-1', name: 'pm1'}, sourceType: 'VM_BACKUP', sourceSavepointIdentifier: '" + savepoint + "',"
                + " customTargetBackupUuid: 'copy-1', networkAccelerationMode: 'NONE', blockSize: 1048576}", BackupCopyJob.class);
        job.setTargetBackupDataStorage(Director.GSON.fromJson(repository("copy"), PluginBackupRepository.class));
        job.setSourceBackupDataStorage(Director.GSON.fromJson(pmRepository, PluginBackupRepository.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        File copied = Savepoints.savepoints(new File(root, "copy/copy-1")).get(0);
        RecoveryPoint point = Savepoints.read(copied);
        assertEquals(savepoint, point.getId());
        assertArrayEquals(Files.readAllBytes(new File(root, "dev/sda").toPath()), Files.readAllBytes(new File(copied, point.getDisks(0).getDisk()).toPath()));
    }

    @Test
    void closeKeepsALaterRunsStateAndCleanupDeletesItsDifferentialBases() throws Exception {
        BackupState earlier = new BackupState();
        earlier.setBackupId("backup-1");
        earlier.setConfigHash(new byte[] { 4 });
        var disk = earlier.newDisk();
        disk.setUuid("sda").setBaseId("base-sda").setBaseAction(DiffBaseAction.USE);
        earlier.addDiskState(disk);
        PhysicalBackupJob job = Director.GSON.fromJson("{uuid: 'job-close', sourcePm: {identifier: 'pm1', name: 'pm1'},"
                + " sourceTransporter: " + transporter() + ", targetTransporter: " + transporter() + ","
                + " targetBackupRepository: " + repository("close") + "}", PhysicalBackupJob.class);
        job.setCustomState(earlier.toBytes());

        plugin.close(director.close(job));

        BackupState kept = BackupState.fromBytes(new BackupState(), lastState());
        assertFalse(kept.isFirstRun());
        assertArrayEquals(new byte[] { 4 }, kept.getConfigHash());

        File base = new File(storage, "base-sda");
        for (CleanupJobRequest.JOB_TYPE type : CleanupJobRequest.JOB_TYPE.values()) {
            Files.write(base.toPath(), new byte[] { 1 });
            CleanupJobRequest cleanup = Director.GSON.fromJson("{jobType: '" + type + "', sourceType: 'VM_BACKUP'}", CleanupJobRequest.class);
            cleanup.setCustomState(earlier.toBytes());
            plugin.cleanup(cleanup);
            assertEquals(CleanupJobRequest.JOB_TYPE.REPLICATION == type, base.exists(), type.name());
        }
    }

    @Test
    void removingALeftSnapshotDeletesItOnTheMachineAndOtherObjectsAreRefused() throws Exception {
        new File(root, "dev").mkdirs();
        File left = new File(root, "dev/sda1.snapshot-1");
        Files.write(left.toPath(), new byte[] { 1 });
        PhysicalTransporterHostInfo machine = Director.GSON.fromJson(transporter(), PhysicalTransporterHostInfo.class);

        plugin.remove(new RemoveVolatileObjectRequest().setEndpointInfo(machine)
                .setObjectType(Constants.TYPE.VOLUME_SNAPSHOT).setObjectIdentifier("/dev/sda1.snapshot-1").setParentIdentifier("vol1"));

        assertFalse(left.exists());
        GenericException kept = assertThrows(GenericException.class, () -> plugin.remove(new RemoveVolatileObjectRequest().setEndpointInfo(machine)
                .setObjectType(Constants.TYPE.VOLUME_SNAPSHOT).setObjectIdentifier("/dev/sda1").setParentIdentifier("vol1")));
        assertEquals("No snapshot was deleted", kept.getMessage());
        assertThrows(IllegalArgumentException.class, () -> plugin.remove(new RemoveVolatileObjectRequest().setEndpointInfo(machine)
                .setObjectType(Constants.TYPE.VOLUME).setObjectIdentifier("volume-1")));
    }
}
