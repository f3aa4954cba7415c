package com.ralvidex.nbr.controller.hyperv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.VmMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.backup.state.BackupState;
import com.ralvidex.nbr.controller.hyperv.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.tape.BlankCartridge;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanInventory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.SavepointMetadataListener;
import standin.director.Start;
import standin.transporter.BaseHandler;
import standin.transporter.HypervHandler;
import standin.transporter.Savepoints;
import standin.transporter.TransporterStandIn;

class PluginImplTest {

    private static final String DISK = "C:\\VMs\\vm1.vhdx";
    private static final String TIMESTAMP = "yyyyMMdd-HHmmss-SSS";
    private static final String VM_ID = "6f1c2a9e-1111-4a2b-9c3d-0123456789ab";

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private WsmanInventory.Host host;
    private final PluginImpl plugin = new PluginImpl();
    /** The repository that {@link #backup()} writes to. */
    private PluginBackupRepository backups;
    /** Every call the plug-in made on a listener: method name, then its arguments. */
    private final List<Object[]> reports = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        transporter = new TransporterStandIn(0, root);
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 30);
        settings.addProperty("transporterMinConnectTimeout", 5);
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(settings));
        File storage = new File(root, "local");
        storage.mkdirs();
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setPluginLocalStorage(storage)));

        WsmanInventory.clear();
        host = WsmanInventory.addHost("hv1", HypervJavaConstants.HYPERV_VERSION.V2019, null, null);
        host.addVm(VM_ID, "vm1", 2, 1024, 1L << 30, DISK);
        // the disk file that the VM names, under the Transporter stand-in's root
        File file = HypervHandler.disk(transporter, DISK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "disk of vm1");
    }

    @AfterEach
    void stop() {
        transporter.close();
        WsmanInventory.clear();
    }

    private String transporterJson() {
        return "{host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1', dataPortRangeStart: 2500, dataPortRangeEnd: 2510}";
    }

    private TransporterHostInfo transporterInfo() {
        return new Gson().fromJson(transporterJson(), TransporterHostInfo.class);
    }

    private static HypervHypervisorHostInfo hostInfo() {
        return hostInfo("hv1");
    }

    private static HypervHypervisorHostInfo hostInfo(String name) {
        return new Gson().fromJson("{host: '" + name + "', port: 5985, username: 'admin', password: 'secret', type: 'HOST', version: 'virtualization/v2'}",
                HypervHypervisorHostInfo.class);
    }

    private static JobObjectInfo vm() {
        return new Gson().fromJson("{identifier: '" + VM_ID + "', name: 'vm1'}", JobObjectInfo.class);
    }

    /** A local repository in the Transporter stand-in's root, created through the service the plug-in hands out. */
    private PluginBackupRepository repository(String path) {
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-" + path + "', type: 'LOCAL', local: true, path: '" + path + "',"
                + " dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', useEncryption: false, useDeduplication: false,"
                + " backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false,"
                + " hostInfo: " + transporterJson() + "}", PluginBackupRepository.class);
        assertNull(plugin.getBackupRepositoryService().create(repository).getError());
        return repository;
    }

    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? type.getSimpleName() : method.invoke(this, args);
            }
            reports.add(new Object[] { method.getName(), null == args ? null : args.length == 1 ? args[0] : args });
            Class<?> result = method.getReturnType();
            if (boolean.class == result) {
                return !method.getName().startsWith("is");
            }
            if (PluginEventHolder.class == result) {
                // the event that the plug-in creates carries the notification it names
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { result },
                        (holder, call, none) -> "getId".equals(call.getName()) ? args[0] : null);
            }
            return result.isInterface() ? listener(result) : null;
        }));
    }

    private ExtendedCallResult execute(StatefulJob job) {
        return execute(job, listener(JobStopListener.class));
    }

    private ExtendedCallResult execute(StatefulJob job, JobStopListener stop) {
        job.setJobStartDate(DateTime.now());
        ExecuteJobRequest request = new ExecuteJobRequest();
        request.setJob(job);
        request.setJobStopListener(stop);
        request.setJobProgressListener(listener(JobProgressListener.class));
        request.setJobVolatileObjectListener(listener(JobVolatileObjectListener.class));
        request.setJobEventListener(listener(PluginEventListener.class));
        request.setCustomStateListener(listener(JobCustomStateListener.class));
        // the director keeps the savepoint's metadata as the plug-in hands it over
        request.setJobSavepointMetadataListener(new SavepointMetadataListener());
        return plugin.execute(request);
    }

    private void close(StatefulJob job) throws Exception {
        CloseJobRequest request = new CloseJobRequest();
        request.setJob(job);
        request.setStopListener(listener(JobStopListener.class));
        request.setJobVolatileObjectListener(listener(JobVolatileObjectListener.class));
        request.setJobEventListener(listener(PluginEventListener.class));
        request.setCustomStateListener(listener(JobCustomStateListener.class));
        plugin.close(request);
    }

    /** The last finished state the plug-in reported. */
    private FinishedJobStateInfo finished() {
        FinishedJobStateInfo last = null;
        for (Object[] report : reports) {
            if (report[1] instanceof FinishedJobStateInfo info) {
                last = info;
            }
        }
        return last;
    }

    /** The last custom state the plug-in saved (null when it cleared it). */
    private byte[] savedState() {
        byte[] last = null;
        for (Object[] report : reports) {
            if ("report".equals(report[0]) && (null == report[1] || report[1] instanceof byte[])) {
                last = (byte[]) report[1];
            }
        }
        return last;
    }

    private static ActionException.FailureReason reason(ExtendedCallResult result) {
        return ((ActionException) result.getReasonInfo().getException()).getReason();
    }

    /** The identifiers of the objects of that type that the plug-in reported to the watchdog through that call. */
    private List<String> volatiles(String call, Constants.TYPE type) throws Exception {
        List<String> identifiers = new ArrayList<>();
        for (Object[] report : reports) {
            if (call.equals(report[0]) && type == report[1].getClass().getMethod("getObjectType").invoke(report[1])) {
                identifiers.add((String) report[1].getClass().getMethod("getIdentifier").invoke(report[1]));
            }
        }
        return identifiers;
    }

    private static HypervPluginBackupObject backupObject() {
        return (HypervPluginBackupObject) new HypervPluginBackupObject().setIdentifier("backup-1").setUuid("backup-1");
    }

    private VmMappingInfo mapping() {
        VmMappingInfo mapping = new VmMappingInfo();
        mapping.setConfigurationFilePath("D:\\Restored");
        mapping.getVdiskMapping().put("Hard disk 1", "D:\\Restored");
        return mapping;
    }

    /** A VM made on hv1 from the backup holds the backed-up bytes in the file that its disk names. */
    private Msvm_ComputerSystem assertRecovered(String name) throws Exception {
        Msvm_ComputerSystem recovered = host.getVms().values().stream().filter(vm -> name.equals(vm.getElementName())).findFirst().orElseThrow();
        String disk = recovered.getVirtualSystemSettingData().getStorageAllocationSettingData().get(0).getHostResource()[0];
        assertTrue(disk.startsWith("D:\\Restored\\"), disk);
        assertEquals("disk of vm1", Files.readString(HypervHandler.disk(transporter, disk).toPath()));
        return recovered;
    }

    @Test
    void backupRecoveryMakesTheVmWithTheBackedUpDisk() throws Exception {
        backup();
        reports.clear();
        BackupRecoveryJob job = new BackupRecoveryJob();
        job.setUuid("job-recovery");
        job.setSourceBackupRepository(backups);
        job.setSourceTransporter(transporterInfo());
        job.setTargetTransporter(transporterInfo());
        job.setTargetHostInfo(hostInfo());
        job.setTargetVmName("restored");
        job.setSourceBackupObject(backupObject());
        job.setSourceSavepointIdentifier(savepoints("backups", "backup-1").get(0).getName());
        job.setMappingInfo(mapping());
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setPowerVmOn(true);

        ExtendedCallResult result = execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        assertEquals(2, assertRecovered("restored").getEnabledState());
        assertNull(savedState());
    }

    @Test
    void backupCopyWritesTheSavepointIntoTheTargetRepository() throws Exception {
        backup();
        reports.clear();
        String savepoint = savepoints("backups", "backup-1").get(0).getName();
        BackupCopyJob job = new BackupCopyJob();
        job.setUuid("job-copy");
        job.setSourceTransporter(transporterInfo());
        job.setTargetTransporter(transporterInfo());
        job.setSourceBackupDataStorage(backups);
        job.setTargetBackupDataStorage(repository("copies"));
        job.setSourceBackupObject(new Gson().fromJson("{identifier: 'backup-1', name: 'vm1'}", JobObjectInfo.class));
        job.setCustomTargetBackupUuid("copy-1");
        job.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        job.setSourceSavepointIdentifier(savepoint);
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);

        ExtendedCallResult result = execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        List<File> copies = savepoints("copies", "copy-1");
        assertEquals(List.of(savepoint), copies.stream().map(File::getName).toList());
        BackupProtocol.RecoveryPoint point = Savepoints.read(copies.get(0));
        assertEquals("disk of vm1", Files.readString(new File(copies.get(0), point.getDisks(0).getDisk()).toPath()));
        assertNotNull(savedState());
    }

    @Test
    void flashBootRunsTheVmOnTheSavepointsDisksThroughTheProxyAndItsDestroyRunRemovesIt() throws Exception {
        backup();
        reports.clear();
        VmBootJob job = new VmBootJob();
        job.setUuid("job-boot");
        job.setSourceBackupRepository(backups);
        job.setSourceTransporter(transporterInfo());
        job.setTargetTransporter(transporterInfo());
        job.setProxyTransporter(transporterInfo());
        job.setTargetHostInfo(hostInfo());
        job.setBackupObject("backup-1");
        job.setSavepointIdentifier(savepoints("backups", "backup-1").get(0).getName());
        job.setTargetVmName("booted");
        job.setMappingInfo(new FlashBootMappingInfo());
        job.getMappingInfo().setConfigurationFilePath("D:\\Booted");
        job.getMappingInfo().setVdiskList(Set.of(com.ralvidex.nbr.controller.hyperv.utils.StringUtils.normalizeDiskLabel("Hard disk 1")));
        job.setPowerVmOn(true);

        ExtendedCallResult result = execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        Msvm_ComputerSystem booted = host.getVms().values().stream().filter(vm -> "booted".equals(vm.getElementName())).findFirst().orElseThrow();
        assertEquals(2, booted.getEnabledState());
        // its drive is the host's disk of the iSCSI target that the proxy serves for the savepoint's disk
        assertEquals(1, host.getSessions().size());
        assertTrue(booted.getVirtualSystemSettingData().getResourceAllocationSettingData().stream()
                .anyMatch(device -> null != device.getHostResource() && device.getHostResource()[0].startsWith("\\\\.\\PHYSICALDRIVE")));
        job.setCustomState(savedState());

        reports.clear();
        job.setDestroy(true);
        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult());
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        assertTrue(host.getVms().values().stream().noneMatch(vm -> "booted".equals(vm.getElementName())));
        assertTrue(host.getSessions().isEmpty());
    }

    @Test
    void replicationMakesTheReplicaWithTheSourceDisksBytes() throws Exception {
        WsmanInventory.Host target = WsmanInventory.addHost("hv2", HypervJavaConstants.HYPERV_VERSION.V2019, null, null);
        VmReplicationJob job = new VmReplicationJob();
        job.setUuid("job-replication");
        job.setSourceHostInfo(hostInfo());
        job.setSourceVm(vm());
        job.setSourceTransporter(transporterInfo());
        job.setTargetTransporter(transporterInfo());
        job.setTargetHostInfo(hostInfo("hv2"));
        job.setTargetVmName("vm1-replica");
        job.setVmMappingInfo(mapping());
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.NONE);

        ExtendedCallResult result = execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        Msvm_ComputerSystem replica = target.getVms().values().iterator().next();
        assertEquals("vm1-replica", replica.getElementName());
        String disk = replica.getVirtualSystemSettingData().getStorageAllocationSettingData().get(0).getHostResource()[0];
        assertEquals("disk of vm1", Files.readString(HypervHandler.disk(transporter, disk).toPath()));
        // the source snapshot is gone, the replica keeps the savepoint of this run
        assertTrue(host.getSnapshots().isEmpty());
        assertEquals(1, target.getSnapshots().size());
        assertNotNull(savedState());
    }

    @Test
    void aFirstReplicationOntoAnExistingReplicaRebuildsItsBasesAndUpdatesIt() throws Exception {
        replicationMakesTheReplicaWithTheSourceDisksBytes();
        WsmanInventory.Host target = WsmanInventory.find("hv2");
        Msvm_ComputerSystem replica = target.getVms().values().iterator().next();
        Files.writeString(HypervHandler.disk(transporter, DISK).toPath(), "disk of vm1, changed");
        reports.clear();
        VmReplicationJob job = new VmReplicationJob();
        job.setUuid("job-remapped");
        job.setSourceHostInfo(hostInfo());
        job.setSourceVm(vm());
        job.setSourceTransporter(transporterInfo());
        job.setTargetTransporter(transporterInfo());
        job.setTargetHostInfo(hostInfo("hv2"));
        job.setTargetVm(new Gson().fromJson("{identifier: '" + replica.getInstanceId().getInstanceId() + "', name: 'vm1-replica'}", JobObjectInfo.class));
        job.setVmMappingInfo(mapping());
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.PROPRIETARY);

        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult());

        // the same replica, its disk now the source's, and the disk's differential base that the rebuild made
        assertEquals(1, target.getVms().size());
        String disk = replica.getVirtualSystemSettingData().getStorageAllocationSettingData().get(0).getHostResource()[0];
        assertEquals("disk of vm1, changed", Files.readString(HypervHandler.disk(transporter, disk).toPath()));
        assertEquals(1, BaseHandler.base(transporter, "").listFiles().length);
    }

    @Test
    void aReplicationStoppedOnItsFirstRunLeavesNoStateBehind() throws Exception {
        VmReplicationJob job = new VmReplicationJob();
        job.setUuid("job-stopped");
        job.setSourceHostInfo(hostInfo());
        job.setSourceVm(vm());
        job.setTargetHostInfo(hostInfo());
        job.setTargetVmName("vm1-replica");

        ExtendedCallResult result = execute(job, () -> true);

        assertEquals(ExtendedCallResult.RESULT.STOPPED, result.getResult());
        assertEquals(Job.JobState.STOPPED, finished().getState());
        // a kept state would make the next run a later one, which reverts instead of keeping a rollback point
        assertNull(savedState());
    }

    @Test
    void replicationFromBackupMakesTheReplicaWithTheBackedUpDisk() throws Exception {
        backup();
        reports.clear();
        WsmanInventory.Host target = WsmanInventory.addHost("hv2", HypervJavaConstants.HYPERV_VERSION.V2019, null, null);
        BackupReplicationJob job = new BackupReplicationJob();
        job.setUuid("job-from-backup");
        job.setSourceBackupRepository(backups);
        job.setSourceTransporter(transporterInfo());
        job.setTargetTransporter(transporterInfo());
        job.setTargetHostInfo(hostInfo("hv2"));
        job.setTargetVmName("vm1-replica");
        job.setSourceBackupObject(backupObject());
        job.setLastBackupSavepointUuid(savepoints("backups", "backup-1").get(0).getName());
        job.setMappingInfo(mapping());
        job.setTimestampFormat(TIMESTAMP);

        ExtendedCallResult result = execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        Msvm_ComputerSystem replica = target.getVms().values().iterator().next();
        assertEquals("vm1-replica", replica.getElementName());
        String disk = replica.getVirtualSystemSettingData().getStorageAllocationSettingData().get(0).getHostResource()[0];
        assertEquals("disk of vm1", Files.readString(HypervHandler.disk(transporter, disk).toPath()));
        // the replica keeps the savepoint of this run, and the state for the next run
        assertEquals(1, target.getSnapshots().size());
        assertNotNull(savedState());
    }

    @Test
    void tapeRecoveryMakesTheVmWithTheDiskOfTheSavepointCopiedToTape() throws Exception {
        backup();
        File cartridge = new File(root, BlankCartridge.FOLDER);
        PluginTapeStandaloneDriveBackupLocation tape = BlankCartridge.inStandaloneDrive(cartridge, transporterInfo());
        BackupCopyJob copy = new BackupCopyJob();
        copy.setUuid("job-copy-to-tape");
        copy.setSourceTransporter(transporterInfo());
        copy.setTargetTransporter(transporterInfo());
        copy.setSourceBackupDataStorage(backups);
        copy.setTargetBackupDataStorage(tape);
        copy.setSourceBackupObject(new Gson().fromJson("{identifier: 'backup-1', name: 'vm1'}", JobObjectInfo.class));
        copy.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        copy.setSourceSavepointIdentifier(savepoints("backups", "backup-1").get(0).getName());
        copy.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        assertEquals(ExtendedCallResult.RESULT.OK, execute(copy).getResult());
        File onTape = Savepoints.savepoints(cartridge.listFiles(File::isDirectory)[0]).get(0);
        reports.clear();
        TapeBackupRecoveryJob job = new TapeBackupRecoveryJob();
        job.setUuid("job-tape");
        job.setSourceBackupDataStorage(tape);
        job.setSourceBackupObject((HypervPluginBackupObject) new HypervPluginBackupObject()
                .setIdentifier(onTape.getParentFile().getName()).setUuid(onTape.getParentFile().getName()));
        job.setSourceSavepointIdentifier(StringUtils.extractSavepointId(onTape.getName()));
        job.setInternalSourceIdentifier(StringUtils.extractUniqueId(onTape.getName()));
        job.setSourceTransporter(transporterInfo());
        job.setTargetTransporter(transporterInfo());
        job.setTargetHostInfo(hostInfo());
        job.setTargetVmName("from tape");
        job.setSingleRecoveryPoint(true);
        job.setLastRecoveryPoint(true);
        job.setMappingInfo(mapping());
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);

        ExtendedCallResult result = execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        assertRecovered("from tape");
        assertNull(savedState());
    }

    @Test
    void aCompletedFlashBootIsJudgedByWhetherItsVmStillExists() throws Exception {
        FlashBootState state = new FlashBootState();
        state.setStep(-1);
        state.setRecoveredVm(VM_ID);
        VmBootJob job = new VmBootJob();
        job.setUuid("job-booted");
        job.setCustomState(state.toBytes());
        job.setTargetHostInfo(hostInfo());

        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult());
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());

        // the host cannot be asked: a connection failure, never "VM removed"
        job.setTargetHostInfo(hostInfo("unreachable"));
        ExtendedCallResult unknown = execute(job);
        assertEquals(ActionException.FailureReason.NESTED, reason(unknown));
        assertEquals(HypervActionException.HypervFailureReason.CONNECTION,
                ((HypervActionException) unknown.getReasonInfo().getException()).getHypervReason());

        host.getVms().clear();
        job.setTargetHostInfo(hostInfo());
        ExtendedCallResult absent = execute(job);
        assertEquals(ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_NOT_FOUND, reason(absent));
        assertEquals(Job.JobState.FAILED, finished().getState());
    }

    @Test
    void replicaRecoveryRevertsRenamesAndStartsTheReplica() throws Exception {
        String savepoint = new Msvm_VirtualSystemSnapshotService(new WsmanConnection("hv1", 5985, "admin", "secret"))
                .createSnapshot(InstanceId.fromInstanceId(VM_ID), 2).getInstanceID();
        VmRecoveryJob job = new VmRecoveryJob();
        job.setUuid("job-replica");
        job.setSourceHostInfo(hostInfo());
        job.setSourceVm(vm());
        job.setSourceSavepointIdentifier(savepoint);
        job.setTargetVmName("vm1-failover");
        job.setMappingInfo(mapping());
        job.setPowerVmOn(true);

        ExtendedCallResult result = execute(job);

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        Msvm_ComputerSystem replica = host.getVms().get(VM_ID);
        assertEquals("vm1-failover", replica.getElementName());
        assertEquals(savepoint, replica.getVirtualSystemSettingData().getParent());
        assertEquals(2, replica.getEnabledState());
        assertNull(savedState());
    }

    @Test
    void closeRemovesTheSnapshotOfAnUnfinishedReplication() throws Exception {
        String snapshot = new Msvm_VirtualSystemSnapshotService(new WsmanConnection("hv1", 5985, "admin", "secret"))
                .createSnapshot(InstanceId.fromInstanceId(VM_ID), 2).getInstanceID();
        ReplicationState state = new ReplicationState();
        state.setStep(0);
        state.setSourceSnapshotId(snapshot);
        VmReplicationJob job = new VmReplicationJob();
        job.setUuid("job-close");
        job.setSourceHostInfo(hostInfo());
        job.setSourceVm(vm());
        job.setTargetHostInfo(hostInfo());
        job.setCustomState(state.toBytes());

        close(job);

        assertTrue(host.getSnapshots().isEmpty());
        assertEquals(List.of(snapshot), volatiles("reportRemoval", Constants.TYPE.SNAPSHOT));
        // not a first run: the state is kept for the next run, without the removed snapshot
        assertNotNull(savedState());
        assertNull(ReplicationState.fromBytes(new ReplicationState(), savedState()).getSourceSnapshotId());
    }

    @Test
    void cleanupOfABackupStateDeletesItsDifferentialBases() throws Exception {
        // differential bases are files of the plug-in's local storage, named by their id
        File base = new File(root, "local/base-1");
        assertTrue(base.createNewFile());
        BackupState state = new BackupState();
        DiskState disk = state.newDisk();
        disk.setUuid("disk-1").setBaseId("base-1").setBaseAction(DiffBaseAction.USE);
        state.addDiskState(disk);
        CleanupJobRequest request = new CleanupJobRequest();
        request.setJobType(CleanupJobRequest.JOB_TYPE.BACKUP);
        request.setCustomState(state.toBytes());

        plugin.cleanup(request);

        assertFalse(base.exists());
    }

    @Test
    void removeDeletesTheVolatileObjectsTheDirectorNames() throws Exception {
        String snapshot = new Msvm_VirtualSystemSnapshotService(new WsmanConnection("hv1", 5985, "admin", "secret"))
                .createSnapshot(InstanceId.fromInstanceId(VM_ID), 2).getInstanceID();
        plugin.remove(removal(Constants.TYPE.SNAPSHOT, snapshot, Constants.TYPE.VM, VM_ID));
        assertTrue(host.getSnapshots().isEmpty());

        plugin.remove(removal(Constants.TYPE.VDISK, DISK, Constants.TYPE.VM, VM_ID));
        assertTrue(host.getDisks().isEmpty());
        assertTrue(host.getVms().get(VM_ID).getVirtualSystemSettingData().getStorageAllocationSettingData().isEmpty());

        plugin.remove(removal(Constants.TYPE.VM, VM_ID, null, null));
        assertTrue(host.getVms().isEmpty());
    }

    private static RemoveVolatileObjectRequest removal(Constants.TYPE type, String identifier, Constants.TYPE parentType, String parent) {
        RemoveVolatileObjectRequest request = new RemoveVolatileObjectRequest();
        request.setEndpointInfo(hostInfo());
        request.setObjectType(type);
        request.setObjectIdentifier(identifier);
        request.setParentType(parentType);
        request.setParentIdentifier(parent);
        return request;
    }

    @Test
    void handedOutServicesReachTheTransporterWithThePluginSettings() throws Exception {
        ProbeTransporterResponse probe = plugin.getTransporterService().probeTransporter(new Gson().fromJson("{transporter: " + transporterJson()
                + ", retries: 0, retryIntervalInMilliseconds: 100, timeoutInMilliseconds: 5000, writeTimeoutInMilliseconds: 5000}",
                ProbeTransporterRequest.class));
        assertTrue(probe.isAvailable());

        RepositoryQueryResponse opened = plugin.getBackupRepositoryService().open(repository("handed-out"));
        assertNull(opened.getError());
        assertEquals("repo-handed-out", opened.getRepository());
    }

    /** Backs vm1 up into a new backup object "backup-1" of the repository "backups" and returns the job. */
    private VmBackupJob backup() {
        return backup(JobConstants.DIFF_TRACKING_MODE.NONE);
    }

    private VmBackupJob backup(JobConstants.DIFF_TRACKING_MODE tracking) {
        VmBackupJob job = new VmBackupJob();
        job.setUuid("job-backup");
        job.setSourceHostInfo(hostInfo());
        job.setSourceVm(vm());
        job.setSourceTransporter(transporterInfo());
        backups = repository("backups");
        job.setTargetBackupRepository(backups);
        job.setCustomTargetBackupUuid("backup-1");
        job.setTimestampFormat(TIMESTAMP);
        job.setVmMappingInfo(new VmBackupMappingInfo());
        job.getVmMappingInfo().getVdiskMapping().put(DISK, true);
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setDiffTrackingMode(tracking);
        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult());
        return job;
    }

    /** The savepoint folders of the backup object. */
    private List<File> savepoints(String repository, String backup) {
        return Savepoints.savepoints(new File(root, repository + "/" + backup));
    }

    @Test
    void backupWritesTheDiskIntoASavepointAndRemovesItsSnapshot() throws Exception {
        backup();

        assertEquals(Job.JobState.SUCCEEDED, finished().getState());
        List<File> savepoints = savepoints("backups", "backup-1");
        assertEquals(1, savepoints.size());
        BackupProtocol.RecoveryPoint point = Savepoints.read(savepoints.get(0));
        assertEquals("Hard disk 1", point.getDisks(0).getLabel());
        assertEquals("disk of vm1", Files.readString(new File(savepoints.get(0), point.getDisks(0).getDisk()).toPath()));
        List<String> snapshots = volatiles("reportCreation", Constants.TYPE.SNAPSHOT);
        assertEquals(1, snapshots.size());
        assertEquals(snapshots, volatiles("reportRemoval", Constants.TYPE.SNAPSHOT));
        assertTrue(host.getSnapshots().isEmpty());
        assertEquals(point.getId(), StringUtils.extractSavepointId(BackupState.fromBytes(new BackupState(), savedState()).getPreviousRecoveryPoint()));
    }

    @Test
    void aBackupOfAVmTheHostLacksFailsBeforeAnyTransfer() throws Exception {
        VmBackupJob job = new VmBackupJob();
        job.setUuid("job-missing");
        job.setSourceHostInfo(hostInfo());
        job.setSourceVm(new Gson().fromJson("{identifier: '00000000-0000-0000-0000-000000000000', name: 'gone'}", JobObjectInfo.class));
        job.setSourceTransporter(transporterInfo());
        job.setTargetBackupRepository(repository("backups"));
        job.setVmMappingInfo(new VmBackupMappingInfo());
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.NONE);

        ExtendedCallResult result = execute(job);

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND,
                ((HypervActionException) result.getReasonInfo().getException()).getHypervReason());
        assertEquals(Job.JobState.FAILED, finished().getState());
        assertEquals(0, new File(root, "backups").listFiles(File::isDirectory).length);
        assertNull(savedState());
    }

    @Test
    void aLaterBackupWithChangeTrackingAddsASavepointWithTheChangedDisk() throws Exception {
        VmBackupJob job = backup(JobConstants.DIFF_TRACKING_MODE.HYPERVISOR);
        job.setCustomState(savedState());
        Files.writeString(HypervHandler.disk(transporter, DISK).toPath(), "disk of vm1, changed");
        reports.clear();

        assertEquals(ExtendedCallResult.RESULT.OK, execute(job).getResult());

        List<File> savepoints = savepoints("backups", "backup-1");
        assertEquals(2, savepoints.size());
        BackupProtocol.RecoveryPoint point = Savepoints.read(savepoints.get(1));
        assertEquals("disk of vm1, changed", Files.readString(new File(savepoints.get(1), point.getDisks(0).getDisk()).toPath()));
        // the disk's change-tracking base since the reference point of the first run
        assertEquals(1, BaseHandler.base(transporter, "").listFiles((dir, name) -> name.endsWith(".cbt")).length);
    }
}
