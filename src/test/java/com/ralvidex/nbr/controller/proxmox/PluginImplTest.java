package com.ralvidex.nbr.controller.proxmox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.libs.proxmox.service.ProxmoxInventory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.backup.state.BackupState;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.tape.BlankCartridge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.director.SavepointMetadataListener;
import standin.director.Start;
import standin.ssh.SshStandIn;
import standin.transporter.Savepoints;
import standin.transporter.TransporterStandIn;

class PluginImplTest {

    private static final String API_HOST = "127.0.0.1";
    private static final String UUID_101 = "6a1c1f0e-0000-4000-8000-000000000101";

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private SshStandIn ssh;
    private final PluginImpl plugin = new PluginImpl();
    /** What the code reported through the listeners, one line a call ("Listener.method arg"). */
    private final List<String> calls = new ArrayList<>();
    private final List<FinishedJobStateInfo> finished = new ArrayList<>();
    private final List<byte[]> customStates = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        ssh = new SshStandIn(0, "root", "secret");
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 10);
        settings.addProperty("transporterMinConnectTimeout", 2);
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(settings));
        File localStorage = new File(root, "plugin");
        localStorage.mkdirs();
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setPluginLocalStorage(localStorage)));
        ProxmoxInventory.clear();
        ProxmoxInventory.addHost(API_HOST);
    }

    @AfterEach
    void stop() throws IOException {
        transporter.close();
        ssh.close();
        ProxmoxInventory.clear();
    }

    private String transporterJson() {
        return "{host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1', dataPortRangeStart: 40000,"
                + " dataPortRangeEnd: 40010}";
    }

    /** The node's API and SSH answer from the inventory. */
    private String hostJson() {
        return "{host: '" + API_HOST + "', port: 8006, username: 'root@pam', password: 'secret', nodeId: 'pve1', sshPort: " + ssh.getPort()
                + ", transporterHostInfo: " + transporterJson() + "}";
    }

    private final Map<String, PluginBackupRepository> repositories = new HashMap<>();

    /** The repository of the given folder, created on first use. */
    private PluginBackupRepository repository(String path) {
        return repositories.computeIfAbsent(path, this::createRepository);
    }

    private PluginBackupRepository createRepository(String path) {
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-" + path + "', type: 'LOCAL', local: true, path: '" + path
                + "', dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', useEncryption: false,"
                + " useDeduplication: false, backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false,"
                + " runUnderElevatedPrivileges: false, hostInfo: " + transporterJson() + "}",
                PluginBackupRepository.class);
        assertNull(plugin.getBackupRepositoryService().create(repository).getError());
        return repository;
    }

    private <T extends StatefulJob> T job(String json, Class<T> type) {
        // the Transporters of a Proxmox job are the Proxmox kind, as the director hands them
        T job = new GsonBuilder().registerTypeAdapter(TransporterHostInfo.class,
                (JsonDeserializer<TransporterHostInfo>) (value, kind, context) -> new Gson().fromJson(value, ProxmoxTransporterHostInfo.class))
                .create().fromJson(json, type);
        job.setUuid("job-1");
        job.setName("proxmox job");
        job.setJobStartDate(new DateTime());
        return job;
    }

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? type.getSimpleName() : 0;
            }
            Object arg = null == args || 0 == args.length ? null : args[0];
            calls.add(type.getSimpleName() + "." + method.getName() + " " + arg);
            if (arg instanceof FinishedJobStateInfo info) {
                finished.add(info);
            }
            if (type == JobCustomStateListener.class) {
                customStates.add((byte[]) arg);
            }
            Class<?> returned = method.getReturnType();
            if (boolean.class == returned) {
                return type != JobStopListener.class;
            }
            if (PluginEventHolder.class == returned) {
                return holder((NotificationService.ID) arg);
            }
            return null;
        }));
    }

    private PluginEventHolder holder(NotificationService.ID id) {
        return (PluginEventHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PluginEventHolder.class },
                (proxy, method, args) -> {
                    calls.add("event." + method.getName() + " " + id);
                    return "getId".equals(method.getName()) ? id : null;
                });
    }

    private ExtendedCallResult execute(Job job) {
        return execute(job, recorder(JobStopListener.class));
    }

    private ExtendedCallResult execute(Job job, JobStopListener stop) {
        return plugin.execute(new ExecuteJobRequest().setJob(job)
                .setJobSavepointMetadataListener(new SavepointMetadataListener())
                .setJobStopListener(stop)
                .setJobProgressListener(recorder(JobProgressListener.class))
                .setJobVolatileObjectListener(recorder(JobVolatileObjectListener.class))
                .setJobEventListener(recorder(PluginEventListener.class))
                .setCustomStateListener(recorder(JobCustomStateListener.class)));
    }

    private void close(Job job) throws Exception {
        plugin.close(new CloseJobRequest().setJob(job)
                .setStopListener(recorder(JobStopListener.class))
                .setJobVolatileObjectListener(recorder(JobVolatileObjectListener.class))
                .setJobEventListener(recorder(PluginEventListener.class))
                .setCustomStateListener(recorder(JobCustomStateListener.class)));
    }

    private Job.JobState lastState() {
        return finished.get(finished.size() - 1).getState();
    }

    /** The bytes of the source VM's disk, the volume file local:vm-101-disk-0. */
    private static final byte[] DISK = "web disk 0 ".repeat(6000).getBytes(StandardCharsets.UTF_8);

    private ProxmoxInventory.VmRecord sourceVm() throws IOException {
        File storage = new File(root, "local");
        storage.mkdirs();
        Files.write(new File(storage, "vm-101-disk-0").toPath(), DISK);
        ProxmoxInventory.addStorage("local", "dir", storage.getPath());
        return ProxmoxInventory.addVm("pve1", 101, UUID_101, Map.of("name", "web", "scsi0", "local:vm-101-disk-0,size=" + DISK.length,
                "cores", "1", "memory", "512", "net0", "virtio=BC:24:11:00:00:01,bridge=vmbr0"));
    }

    private String sourceVmJson() {
        return "{identifier: '101:" + UUID_101 + "', name: 'web'}";
    }

    private String recoveryJson(String backupId, String pointId) {
        return "{targetHostInfo: " + hostJson() + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceSavepointIdentifier: '" + pointId + "', targetVmName: 'restored', mappingInfo: {vdiskMapping: {scsi0: 'local'},"
                + " vnicMapping: {}}, driverAndToolEnabled: false, networkAccelerationMode: 'NONE', backupObject: '" + backupId + "', savepointIdentifier: '" + pointId + "'}";
    }

    /** Backs the source VM up into the "backups" repository; returns the backup object's and the savepoint's ids. */
    private String[] backup() throws Exception {
        sourceVm();
        VmBackupJobImpl job = backupJob("NORMAL");
        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult());
        close(job);
        try (Stream<Path> files = Files.walk(new File(root, "backups").toPath())) {
            Path savepoint = files.filter(path -> path.endsWith("point.bin")).findFirst().orElseThrow().getParent();
            return new String[] { savepoint.getParent().getFileName().toString(), savepoint.getFileName().toString() };
        }
    }

    /** The bytes of a VM's volume that its configuration entry names. */
    private byte[] volume(ProxmoxInventory.VmRecord vm, String disk) throws IOException {
        String volid = vm.config.get(disk).split(",")[0];
        return Files.readAllBytes(new File(ProxmoxInventory.getStorage(volid.split(":")[0]).path, volid.split(":")[1]).toPath());
    }

    /** A failed job reports FAILED with the given event and creates no VM on the node; returns its failure. */
    private ActionException assertFailedWithoutNewVm(ExtendedCallResult result, String event) {
        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(Job.JobState.FAILED, lastState());
        assertTrue(calls.contains("PluginEventListener.create " + event), calls::toString);
        // a new VM would take the first free id, 100
        assertNull(ProxmoxInventory.getVm(100));
        return (ActionException) result.getReasonInfo().getException();
    }

    private VmBackupJobImpl backupJob(String apiBehavior) {
        VmBackupJobImpl job = job("{sourceHostInfo: " + hostJson() + ", sourceVm: " + sourceVmJson() + ", sourceTransporter: "
                + transporterJson() + ", targetTransporter: " + transporterJson() + ", vmMappingInfo: {vdiskMapping: {scsi0: true}},"
                + " blockSize: 1048576, networkAccelerationMode: 'NONE', timestampFormat: 'yyyy-MM-dd_HH-mm-ss', apiBehavior: '" + apiBehavior + "'}", VmBackupJobImpl.class);
        job.setTargetBackupRepository(repository("backups"));
        job.setSourceVmMetadata("{\"expiredDate\": 0}".getBytes(StandardCharsets.UTF_8));
        return job;
    }

    /** The bytes of the one disk of the one savepoint in a repository (a folder holding the point and the disk). */
    private byte[] savepointDisk(String repository) throws IOException {
        try (Stream<Path> files = Files.walk(new File(root, repository).toPath())) {
            List<Path> points = files.filter(path -> path.endsWith("point.bin")).toList();
            assertEquals(1, points.size(), points::toString);
            try (Stream<Path> disks = Files.list(points.get(0).getParent())) {
                return Files.readAllBytes(disks.filter(path -> !path.endsWith("point.bin")).findFirst().orElseThrow());
            }
        }
    }

    /** The VM is locked for the backup through the API, or with "qm set --lock" over the node's SSH. */
    @ParameterizedTest
    @ValueSource(strings = { "NORMAL", "RUN_COMMAND_VIA_SSH" })
    void backupWritesTheVmDiskIntoANewSavepoint(String apiBehavior) throws Exception {
        ProxmoxInventory.VmRecord vm = sourceVm();
        VmBackupJobImpl job = backupJob(apiBehavior);

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), calls::toString);
        assertEquals(Job.JobState.SUCCEEDED, lastState());
        assertArrayEquals(DISK, savepointDisk("backups"));
        // the VM is as the job found it: stopped, unlocked, with no overlay left in its storage
        assertEquals("stopped", vm.status);
        assertFalse(vm.config.containsKey("lock"));
        assertEquals(List.of("vm-101-disk-0"), List.of(new File(root, "local").list()));
    }

    /** A later run reads the changes since the previous run from the dirty bitmap that that run left. */
    @Test
    void aSecondBackupWithHypervisorTrackingAddsASavepointWithTheChangedDisk() throws Exception {
        sourceVm();
        VmBackupJobImpl job = backupJob("NORMAL");
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.HYPERVISOR);
        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult(), calls::toString);
        close(job);
        File object = new File(root, "backups").listFiles(File::isDirectory)[0];
        byte[] changed = "web disk 1 ".repeat(6000).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, "local/vm-101-disk-0").toPath(), changed);
        // the director hands back the state and the backup object of the previous run
        job.setCustomState(customStates.stream().filter(Objects::nonNull).reduce((first, second) -> second).orElseThrow());
        job.setTargetBackupObject(new ProxmoxPluginBackupObject().setUuid(object.getName()).setIdentifier(object.getName()));

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), calls::toString);
        File[] savepoints = object.listFiles(folder -> new File(folder, "point.bin").isFile());
        assertEquals(2, savepoints.length);
        List<byte[]> disks = new ArrayList<>();
        for (File savepoint : savepoints) {
            for (File disk : savepoint.listFiles(file -> !file.getName().equals("point.bin"))) {
                disks.add(Files.readAllBytes(disk.toPath()));
            }
        }
        assertTrue(disks.stream().anyMatch(disk -> Arrays.equals(DISK, disk)));
        assertTrue(disks.stream().anyMatch(disk -> Arrays.equals(changed, disk)));
    }

    @Test
    void backupOfAVmLockedByAnotherTaskFailsAndLeavesTheVmAlone() throws Exception {
        ProxmoxInventory.VmRecord vm = sourceVm();
        vm.config.put("lock", "backup");
        VmBackupJobImpl job = job("{sourceHostInfo: " + hostJson() + ", sourceVm: " + sourceVmJson() + ", sourceTransporter: "
                + transporterJson() + ", targetTransporter: " + transporterJson() + ", vmMappingInfo: {vdiskMapping: {scsi0: true}},"
                + " blockSize: 1048576, apiBehavior: 'NORMAL'}", VmBackupJobImpl.class);
        job.setTargetBackupRepository(repository("backups"));

        ExtendedCallResult result = execute(job);

        assertEquals(ProxmoxActionException.ProxmoxFailureReason.VM_LOCKED,
                ((ProxmoxActionException) assertFailedWithoutNewVm(result, "error18")).getProxmoxReason());
        // a non-critical failure keeps the state for the next run
        assertTrue(null != customStates.get(customStates.size() - 1));
        close(job);
        assertEquals("backup", vm.config.get("lock"));
        assertEquals("stopped", vm.status);
        assertTrue(vm.snapshots.isEmpty());
    }

    private VmReplicationJobImpl replicationJob(String apiBehavior) {
        return job("{sourceHostInfo: " + hostJson() + ", targetHostInfo: " + hostJson() + ", sourceVm: " + sourceVmJson()
                + ", sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson() + ", targetVmName: 'web-replica',"
                + " vmMappingInfo: {vdiskMapping: {scsi0: true}}, vdiskMapping: {scsi0: 'local'}, blockSize: 1048576,"
                + " networkAccelerationMode: 'NONE', timestampFormat: 'yyyy-MM-dd_HH-mm-ss', apiBehavior: '" + apiBehavior + "'}",
                VmReplicationJobImpl.class);
    }

    /** The VM is locked for the replication through the API, or with "qm set --lock" over the node's SSH. */
    @ParameterizedTest
    @ValueSource(strings = { "NORMAL", "RUN_COMMAND_VIA_SSH" })
    void replicationCreatesAReplicaWithTheVmDiskAndASavepoint(String apiBehavior) throws Exception {
        ProxmoxInventory.VmRecord vm = sourceVm();
        VmReplicationJobImpl job = replicationJob(apiBehavior);

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), calls::toString);
        ProxmoxInventory.VmRecord replica = ProxmoxInventory.getVm(100);
        assertEquals("web-replica", replica.config.get("name"));
        assertArrayEquals(DISK, volume(replica, "scsi0"));
        assertEquals(1, replica.snapshots.size());
        // the source is as the job found it
        assertEquals("stopped", vm.status);
        assertFalse(vm.config.containsKey("lock"));
    }

    @Test
    void aReplicationStoppedOnItsFirstRunLeavesNoStateToResume() throws Exception {
        sourceVm();
        VmReplicationJobImpl job = replicationJob("NORMAL");

        // the user stops the job once the replica has been made
        ExtendedCallResult result = execute(job, () -> null != ProxmoxInventory.getVm(100));

        assertEquals(Job.JobState.STOPPED, lastState(), String.valueOf(result.getReasonInfo()));
        assertFalse(customStates.isEmpty());
        assertNull(customStates.get(customStates.size() - 1), "the next run starts afresh");
    }

    @Test
    void replicationOfAVmLockedByAnotherTaskFailsAndLeavesTheVmAlone() throws Exception {
        ProxmoxInventory.VmRecord vm = sourceVm();
        vm.config.put("lock", "backup");
        VmReplicationJobImpl job = replicationJob("NORMAL");

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ProxmoxActionException.ProxmoxFailureReason.VM_LOCKED,
                ((ProxmoxActionException) assertFailedWithoutNewVm(result, "error18")).getProxmoxReason());
        assertEquals("backup", vm.config.get("lock"));
        assertEquals("stopped", vm.status);
    }

    @Test
    void backupRecoveryCreatesAVmWithTheBackedUpDisk() throws Exception {
        String[] backup = backup();
        BackupRecoveryJobImpl job = job(recoveryJson(backup[0], backup[1]), BackupRecoveryJobImpl.class);
        job.setSourceBackupObject(new ProxmoxPluginBackupObject().setUuid(backup[0]).setIdentifier(backup[0]));
        job.setSourceBackupRepository(repository("backups"));

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), calls::toString);
        ProxmoxInventory.VmRecord restored = ProxmoxInventory.getVm(100);
        assertEquals("restored", restored.config.get("name"));
        assertArrayEquals(DISK, volume(restored, "scsi0"));
    }

    @Test
    void tapeRecoveryCreatesAVmWithTheDiskOfTheSavepointCopiedToTape() throws Exception {
        String[] backup = backup();
        File cartridge = new File(root, BlankCartridge.FOLDER);
        PluginTapeStandaloneDriveBackupLocation tape = BlankCartridge.inStandaloneDrive(cartridge, new Gson().fromJson(transporterJson(), ProxmoxTransporterHostInfo.class));
        BackupCopyJob copy = job("{sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceBackupObject: {identifier: '" + backup[0] + "', name: 'web'}, sourceSavepointIdentifier: '" + backup[1] + "',"
                + " sourceType: 'PROXMOX', blockSize: 1048576, networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        copy.setSourceBackupDataStorage(repository("backups"));
        copy.setTargetBackupDataStorage(tape);
        assertEquals(ExtendedCallResult.RESULT.OK, execute(copy).getResult(), calls::toString);
        close(copy);
        File onTape = Savepoints.savepoints(cartridge.listFiles(File::isDirectory)[0]).get(0);
        String tapeObject = onTape.getParentFile().getName();
        TapeBackupRecoveryJobImpl job = job(recoveryJson(tapeObject, backup[1]), TapeBackupRecoveryJobImpl.class);
        job.setSourceBackupObject(new ProxmoxPluginBackupObject().setUuid(tapeObject).setIdentifier(tapeObject));
        job.setSourceBackupDataStorage(tape);
        job.setInternalSourceIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractUniqueId(onTape.getName()));
        job.setSingleRecoveryPoint(true);
        job.setLastRecoveryPoint(true);

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), calls::toString);
        assertEquals(Job.JobState.SUCCEEDED, lastState());
        ProxmoxInventory.VmRecord restored = ProxmoxInventory.getVm(100);
        assertEquals("restored", restored.config.get("name"));
        assertArrayEquals(DISK, volume(restored, "scsi0"));
    }

    @Test
    void flashBootRunsAVmOnTheSavepointsDisksAndItsDestroyRemovesIt() throws Exception {
        String[] backup = backup();
        VmBootJob job = job(recoveryJson(backup[0], backup[1]), VmBootJob.class);
        job.setSourceBackupRepository(repository("backups"));

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), calls::toString);
        ProxmoxInventory.VmRecord booted = ProxmoxInventory.getVm(100);
        assertEquals("restored", booted.config.get("name"));
        // its disk is the LUN of an iSCSI storage on the target that the Transporter exports for the savepoint's disk
        ProxmoxInventory.StorageRecord lun = ProxmoxInventory.getStorage(booted.config.get("scsi0").split(":")[0]);
        assertEquals("iscsi", lun.type);
        assertTrue(lun.target.contains(backup[0]), lun.target);

        job.setDestroy(true);
        job.setCustomState(customStates.get(customStates.size() - 1));
        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult(), calls::toString);
        close(job);

        assertNull(ProxmoxInventory.getVm(100));
        assertNull(ProxmoxInventory.getStorage(lun.id));
    }

    @Test
    void replicationFromBackupCreatesAReplicaWithTheBackedUpDiskAndASavepoint() throws Exception {
        String[] backup = backup();
        BackupReplicationJob job = job(recoveryJson(backup[0], backup[1]), BackupReplicationJob.class);
        job.setSourceBackupObject(new ProxmoxPluginBackupObject().setUuid(backup[0]).setIdentifier(backup[0]));
        job.setLastBackupSavepointUuid(backup[1]);
        job.setTimestampFormat("yyyy-MM-dd_HH-mm-ss");
        job.setSourceBackupRepository(repository("backups"));

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), calls::toString);
        ProxmoxInventory.VmRecord replica = ProxmoxInventory.getVm(100);
        assertEquals("restored", replica.config.get("name"));
        assertArrayEquals(DISK, volume(replica, "scsi0"));
        assertEquals(1, replica.snapshots.size());
    }

    @Test
    void replicaRecoveryRevertsTheReplicaToItsSavepointAndPowersItOn() throws Exception {
        ProxmoxInventory.VmRecord vm = sourceVm();
        vm.snapshots.put("sp-1", new LinkedHashMap<>(Map.of("name", "web", "memory", "256")));
        VmRecoveryJob job = job("{sourceHostInfo: " + hostJson() + ", sourceVm: " + sourceVmJson() + ", sourceSavepointIdentifier: 'sp-1',"
                + " targetVmName: 'web', mappingInfo: {vdiskMapping: {}, vnicMapping: {}}, powerVmOn: true}", VmRecoveryJob.class);

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, lastState());
        assertEquals("256", vm.config.get("memory"));
        assertEquals("running", vm.status);
        assertNull(customStates.get(customStates.size() - 1));
    }

    private RemoveVolatileObjectRequest removal(Constants.TYPE type, String identifier, String parent) {
        return new RemoveVolatileObjectRequest().setEndpointInfo(new Gson().fromJson(hostJson(), ProxmoxHypervisorHostInfo.class))
                .setObjectType(type).setObjectIdentifier(identifier).setParentIdentifier(parent)
                .setPluginEventListener(recorder(PluginEventListener.class));
    }

    @Test
    void removalRevertsOnlyWhatStillBelongsToTheTrackedVm() throws Exception {
        ProxmoxInventory.VmRecord vm = sourceVm();
        vm.config.put("lock", "backup");
        vm.snapshots.put("nbr-1", new LinkedHashMap<>());

        plugin.remove(removal(Constants.TYPE.VM_STATE_LOCKED, Constants.TYPE.VM_STATE_LOCKED.name(), "101:" + UUID_101));
        assertFalse(vm.config.containsKey("lock"));
        // a node registered with an API token is unlocked with "qm unlock" over its SSH
        vm.config.put("lock", "backup");
        RemoveVolatileObjectRequest unlock = removal(Constants.TYPE.VM_STATE_LOCKED, Constants.TYPE.VM_STATE_LOCKED.name(), "101:" + UUID_101);
        ((ProxmoxHypervisorHostInfo) unlock.getEndpointInfo()).setApiToken("root@pam!director=token");
        plugin.remove(unlock);
        assertFalse(vm.config.containsKey("lock"));

        // the VM id now belongs to another VM: its snapshot is left alone
        plugin.remove(removal(Constants.TYPE.SNAPSHOT, "nbr-1", "101:6a1c1f0e-0000-4000-8000-000000000999"));
        assertTrue(vm.snapshots.containsKey("nbr-1"));
        plugin.remove(removal(Constants.TYPE.SNAPSHOT, "nbr-1", "101:" + UUID_101));
        assertTrue(vm.snapshots.isEmpty());

        // a VM that is gone counts as removed
        plugin.remove(removal(Constants.TYPE.VM, "102:" + UUID_101, null));
    }

    @Test
    void backupCopyCopiesTheSavepointIntoTheTargetRepository() throws Exception {
        String[] backup = backup();
        BackupCopyJob job = job("{sourceTransporter: " + transporterJson() + ", targetTransporter: " + transporterJson()
                + ", sourceBackupObject: {identifier: '" + backup[0] + "', name: 'web'}, sourceSavepointIdentifier: '" + backup[1] + "',"
                + " sourceType: 'PROXMOX', blockSize: 1048576, networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        job.setSourceBackupDataStorage(repository("backups"));
        job.setTargetBackupDataStorage(repository("copies"));

        ExtendedCallResult result = execute(job);
        close(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), calls::toString);
        assertArrayEquals(DISK, savepointDisk("copies"));
    }

    @Test
    void cleanupOfABackupStateRemovesItsDirtyBitmapWithTheVmHaltedAndStopsItAgain() throws Exception {
        ProxmoxInventory.VmRecord vm = sourceVm();
        VmBackupJobImpl job = backupJob("NORMAL");
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.HYPERVISOR);
        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult(), calls::toString);
        close(job);
        byte[] state = customStates.stream().filter(Objects::nonNull).reduce((first, second) -> second).orElseThrow();
        CleanupJobRequest request = new CleanupJobRequest().setJobType(CleanupJobRequest.JOB_TYPE.BACKUP)
                .setCustomState(state).setEndpointInfo(new Gson().fromJson(hostJson(), ProxmoxHypervisorHostInfo.class));

        plugin.cleanup(request);
        // the VM was started halted for the removal and is stopped again
        assertEquals("stopped", vm.status);
        assertEquals("stopped", vm.qmpStatus);
        // the bitmap is gone: a second cleanup cannot remove it
        assertThrows(GenericException.class, () -> plugin.cleanup(request));
        assertEquals("stopped", vm.status);
    }
}
