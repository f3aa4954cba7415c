package com.ralvidex.nbr.controller.vcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupMappingInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.ralvidex.nbr.controller.vmware.VmwareFixture;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException.VcloudFailureReason;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.InMemoryInventory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.transporter.Savepoints;
import standin.vsphere.HttpsEndpoint;

/** One job of each type that the vCloud plug-in dispatches, run against the vCenter stand-in behind the vCloud. */
class PluginImplTest {

    @TempDir
    File root;

    private static final AtomicInteger ADDRESSES = new AtomicInteger();

    private VmwareFixture vcenter;
    private HttpsEndpoint https;
    private InMemoryInventory loopback;
    private JobRecorder director;
    private PluginImpl plugin;

    @BeforeEach
    void start() throws Exception {
        vcenter = new VmwareFixture(new File(root, "vcenter"));
        director = new JobRecorder(root);
        plugin = director.start(new PluginImpl(), root);
    }

    @AfterEach
    void stop() throws Exception {
        director.close();
        vcenter.close();
        if (null != https) {
            https.close();
        }
    }

    private VcloudHypervisorHostInfo host() {
        return new VcloudHypervisorHostInfo(vcenter.hostInfo());
    }

    private static JobObjectInfo object(String identifier, String name) {
        JobObjectInfo info = new JobObjectInfo();
        info.setIdentifier(identifier);
        info.setName(name);
        return info;
    }

    private VmBackupJob backupJob(String source) {
        VmBackupJob job = JobRecorder.job(new VmBackupJob());
        job.setSourceHostInfo(host());
        job.setSourceVm(object(source, "vm1"));
        job.setSourceTransporter(director.transporterInfo());
        job.setTargetTransporter(director.transporterInfo());
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.NONE);
        job.setTransporterMode(JobConstants.TRANSPORTER_MODE.LAN);
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setTimestampFormat("yyyy-MM-dd_HH-mm-ss");
        job.setTransportMode(JobConstants.TRANSPORT_MODE.LAN);
        job.setTargetBackupRepository(director.repository(plugin.getBackupRepositoryService(), "backups"));
        job.setVmMappingInfo(new VmBackupMappingInfo().setVdiskMapping(Map.of(VmwareFixture.disk("vm1"), true)));
        return job;
    }

    /**
     * The vCenter of a VM backup answers at "localhost": the backup asks the vCenter for its TLS
     * thumbprint, which only a name that resolves to the loopback address can answer (here refused).
     */
    private static InMemoryInventory localVcenter() {
        return vcenterAt("localhost");
    }

    /** A vCenter at the address with its datacenter, an ESX host with its resource pool, and the datastore ds1. */
    private static InMemoryInventory vcenterAt(String address) {
        InMemoryInventory inventory = InMemoryInventory.of(address);
        ServiceContent content = new ServiceContent();
        content.setAbout(new AboutInfo());
        content.getAbout().setApiType("VirtualCenter");
        content.getAbout().setApiVersion("7.0.3");
        inventory.put("ServiceInstance", "ServiceInstance", Map.of("content", content));
        HostListSummary summary = new HostListSummary();
        summary.setConfig(new HostConfigSummary());
        summary.getConfig().setProduct(new AboutInfo());
        summary.getConfig().getProduct().setApiVersion("7.0.3");
        ManagedObjectReference folder = inventory.put("Folder", "group-v1", Map.of("name", "vm"));
        inventory.put("Datacenter", "datacenter-1", Map.of("name", "dc1", "vmFolder", folder));
        ManagedObjectReference pool = inventory.put("ResourcePool", "resgroup-1", Map.of("name", "Resources"));
        ManagedObjectReference compute = inventory.put("ComputeResource", "domain-s1", Map.of("name", "esx1", "resourcePool", pool));
        ManagedObjectReference host = inventory.put("HostSystem", "host-1", Map.of("name", "esx1", "summary", summary, "parent", compute));
        inventory.set(pool, "owner", compute);
        inventory.set(compute, "host", new ManagedObjectReference[] { host });
        inventory.put("Datastore", "datastore-1", Map.of("name", "ds1"));
        return inventory;
    }

    /** A vCenter on a loopback address whose HTTPS port gives its thumbprint, with vm1 and its disk file under the root. */
    private VmBackupJob vmBackupOnLoopbackVcenter() throws Exception {
        String address = "127.0.0." + (20 + ADDRESSES.getAndIncrement());
        https = new HttpsEndpoint(address);
        loopback = vcenterAt(address);
        loopback.setDatastores(new File(root, "datastores").getPath());
        loopback.putFile(VmwareFixture.disk("vm1"), "the disk of vm1".getBytes(StandardCharsets.UTF_8));
        VirtualMachineConfigInfo config = VmwareFixture.config("vm1");
        config.setName("vm1");
        config.setVersion("vmx-19");
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setPowerState(VirtualMachinePowerState.POWERED_ON);
        runtime.setHost(InMemoryInventory.reference("HostSystem", "host-1"));
        ManagedObjectReference vm = loopback.create("VirtualMachine", Map.of("name", "vm1", "config", config, "runtime", runtime));
        VmBackupJob job = backupJob(vm.getValue());
        job.getSourceHostInfo().setHost(address);
        job.getSourceHostInfo().setPort(https.getPort());
        return job;
    }

    @Test
    void vmBackupWritesTheSnapshotsDiskIntoASavepointAndRemovesTheSnapshot() throws Exception {
        VmBackupJob job = vmBackupOnLoopbackVcenter();

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        File object = new File(root, "backups").listFiles(File::isDirectory)[0];
        File savepoint = Savepoints.savepoints(object).get(0);
        assertEquals("the disk of vm1", Files.readString(new File(savepoint, Savepoints.read(savepoint).getDisks(0).getDisk()).toPath()));
        assertTrue(loopback.find("VirtualMachineSnapshot").isEmpty());
    }

    @Test
    void vmBackupKeepsItsSnapshotForTheNextRunWhenTheVcenterThumbprintCannotBeRead() throws Exception {
        InMemoryInventory inventory = localVcenter();
        VirtualMachineConfigInfo config = VmwareFixture.config("vm1");
        config.setName("vm1");
        config.setVersion("vmx-19");
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setPowerState(VirtualMachinePowerState.POWERED_ON);
        runtime.setHost(InMemoryInventory.reference("HostSystem", "host-1"));
        ManagedObjectReference vm = inventory.create("VirtualMachine", Map.of("name", "vm1", "config", config, "runtime", runtime));
        VmBackupJob job = backupJob(vm.getValue());
        job.getSourceHostInfo().setHost("localhost");
        job.getSourceHostInfo().setPort(1);
        try {
            ExtendedCallResult result = plugin.execute(director.execute(job));

            assertEquals(VcloudFailureReason.CONNECTION, ((VcloudActionException) result.getReasonInfo().getException()).getVcloudReason());
            assertEquals(Job.JobState.FAILED, director.lastState());
            assertEquals(List.of(NotificationService.ID.error15), director.events);
            // a connection failure is not critical: the snapshot and the full state are kept for the next run
            assertEquals(1, inventory.find("VirtualMachineSnapshot").size());
            assertTrue(director.volatiles.stream().anyMatch(v -> v.startsWith("reportCreation:SNAPSHOT:")), director.volatiles.toString());
            assertTrue(director.volatiles.stream().noneMatch(v -> v.startsWith("reportRemoval:")), director.volatiles.toString());
            BackupState state = BackupState.fromBytes(new BackupState(), director.customStates.get(0));
            assertEquals(inventory.find("VirtualMachineSnapshot").get(0).getValue(), state.getSourceSnapshotMor());
        } finally {
            inventory.remove(vm);
            inventory.find("VirtualMachineSnapshot").forEach(inventory::remove);
        }
    }

    @Test
    void vappBackupTakesNoSnapshotAndCommitsASavepointOfTheVappsConfiguration() throws Exception {
        vcenter.vm("vm1", VmwareFixture.config("vm1"));

        ExtendedCallResult result = plugin.execute(director.execute(backupJob("VAPP-1")));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        File object = new File(root, "backups").listFiles(File::isDirectory)[0];
        assertEquals(1, Savepoints.savepoints(object).size());
        assertTrue(vcenter.inventory.find("VirtualMachineSnapshot").isEmpty());
        assertTrue(director.volatiles.stream().noneMatch(v -> v.contains(":SNAPSHOT:")), director.volatiles.toString());
    }

    @Test
    void backupRecoveryCreatesTheVmInTheVdcWithTheBackedUpDisk() throws Exception {
        VmBackupJob backup = vmBackupOnLoopbackVcenter();
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backup)).getResult());
        File object = new File(root, "backups").listFiles(File::isDirectory)[0];
        TargetHostInfo target = new TargetHostInfo("esx1", backup.getSourceHostInfo().getHost(), backup.getSourceHostInfo().getPort(),
                "root", "secret", Constants.TYPE.VDC, "resgroup-1");
        VcloudPluginBackupObject source = new VcloudPluginBackupObject();
        source.setIdentifier(object.getName());
        BackupRecoveryJob job = JobRecorder.job(new BackupRecoveryJob())
                .setSourceBackupRepository(backup.getTargetBackupRepository())
                .setSourceBackupObject(source)
                .setSourceSavepointIdentifier(Savepoints.savepoints(object).get(0).getName())
                .setSourceTransporter(director.transporterInfo())
                .setTargetTransporter(director.transporterInfo())
                .setTargetHostInfo(target)
                .setTargetVmName("restored")
                .setTransportMode(JobConstants.TRANSPORT_MODE.LAN)
                .setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE)
                .setMappingInfo(new BackupRecoveryMappingInfo().setDatastoreUuid("datastore-1").setVmFolder("group-v1")
                        .setVdiskMapping(Map.of(com.ralvidex.nbr.controller.vcloud.utils.StringUtils.normalizeDiskLabel("Hard disk 1"), "datastore-1")).setVnicMapping(Map.of()));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        ManagedObjectReference restored = loopback.findByName("VirtualMachine", "restored");
        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) loopback.get(restored, "config");
        String disk = java.util.Arrays.stream(config.getHardware().getDevice()).filter(d -> d instanceof com.vmware.vim25.VirtualDisk)
                .map(d -> ((com.vmware.vim25.VirtualDeviceFileBackingInfo) d.getBacking()).getFileName()).findFirst().orElseThrow();
        assertEquals("the disk of vm1", new String(loopback.getFile(disk), StandardCharsets.UTF_8));
    }

    @Test
    void backupRecoveryOfABackupThatTheRepositoryLacksFailsAndCreatesNoVm() {
        TargetHostInfo target = new TargetHostInfo("esx1", vcenter.host, 443, "root", "secret", Constants.TYPE.VDC, "resgroup-1");
        VcloudPluginBackupObject backup = new VcloudPluginBackupObject();
        backup.setIdentifier("backup-1");
        BackupRecoveryJob job = JobRecorder.job(new BackupRecoveryJob())
                .setSourceBackupRepository(director.repository(plugin.getBackupRepositoryService(), "backups"))
                .setSourceBackupObject(backup)
                .setSourceSavepointIdentifier("sp-1")
                .setSourceTransporter(director.transporterInfo())
                .setTargetTransporter(director.transporterInfo())
                .setTargetHostInfo(target)
                .setTargetVmName("restored")
                .setTransportMode(JobConstants.TRANSPORT_MODE.LAN)
                .setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE)
                .setMappingInfo(new BackupRecoveryMappingInfo().setDatastoreUuid("datastore-1")
                        .setVdiskMapping(Map.of(VmwareFixture.disk("vm1"), "datastore-1")).setVnicMapping(Map.of()));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_MISSING, ((ActionException) result.getReasonInfo().getException()).getReason());
        assertTrue(vcenter.inventory.find("VirtualMachine").isEmpty());
        assertNull(director.customStates.get(0));
    }

    /** Backs up vApp VAPP-1 and returns a copy job of its savepoint into the repository "copies". */
    private BackupCopyJob vappCopyJob() throws Exception {
        vcenter.vm("vm1", VmwareFixture.config("vm1"));
        VmBackupJob backupJob = backupJob("VAPP-1");
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backupJob)).getResult());
        File object = new File(root, "backups").listFiles(File::isDirectory)[0];
        BackupCopyJob job = JobRecorder.job(new BackupCopyJob());
        job.setSourceTransporter(director.transporterInfo());
        job.setTargetTransporter(director.transporterInfo());
        job.setSourceBackupDataStorage(backupJob.getTargetBackupRepository());
        job.setTargetBackupDataStorage(director.repository(plugin.getBackupRepositoryService(), "copies"));
        job.setSourceBackupObject(object(object.getName(), "vapp1"));
        job.setSourceSavepointIdentifier(Savepoints.savepoints(object).get(0).getName());
        job.setSourceType(SOURCE_TYPE.VCLOUD_VAPP);
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        return job;
    }

    @Test
    void backupCopyOfAVappWritesItsSavepointIntoTheTargetRepository() throws Exception {
        BackupCopyJob job = vappCopyJob();
        File object = new File(root, "backups").listFiles(File::isDirectory)[0];

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        File copy = new File(root, "copies").listFiles(File::isDirectory)[0];
        // the vApp's configuration comes along
        assertEquals(Files.readString(Savepoints.objectFile(object, Savepoints.read(Savepoints.savepoints(object).get(0)).getConfig()).toPath()),
                Files.readString(Savepoints.objectFile(copy, Savepoints.read(Savepoints.savepoints(copy).get(0)).getConfig()).toPath()));
    }

    @Test
    void closeOfABackupCopyHandsItsStateBack() throws Exception {
        BackupCopyJob job = vappCopyJob();
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(job)).getResult());
        int reported = director.customStates.size();
        BackupState copied = BackupState.fromBytes(new BackupState(), director.customStates.get(reported - 1));
        job.setCustomState(director.customStates.get(reported - 1));

        plugin.close(director.close(job));

        assertEquals(reported + 1, director.customStates.size(), "the close hands the copy's state back");
        BackupState closed = BackupState.fromBytes(new BackupState(), director.customStates.get(reported));
        assertFalse(closed.isFirstRun());
        assertEquals(copied.getBackupId(), closed.getBackupId());
    }

    @Test
    void closeOfAnInterruptedBackupRemovesTheSnapshotItLeft() throws Exception {
        ManagedObjectReference vm = vcenter.vm("vm1", VmwareFixture.config("vm1"));
        assertTrue(plugin.getEsxManagementService().createVmSnapshot(new CreateVmSnapshotRequest()
                .setHost(host()).setVmMorId(vm.getValue()).setSnapshotName("left")).isSuccess());
        BackupState state = new BackupState();
        state.setStep(1);
        state.setSourceSnapshotMor(vcenter.inventory.find("VirtualMachineSnapshot").get(0).getValue());
        state.setSourceSnapshotName("left");
        VmBackupJob job = backupJob(vm.getValue());
        job.setCustomState(state.toBytes());

        plugin.close(director.close(job));

        assertTrue(vcenter.inventory.find("VirtualMachineSnapshot").isEmpty());
        assertEquals(List.of("reportRemoval:SNAPSHOT:left"), director.volatiles);
        assertNull(BackupState.fromBytes(new BackupState(), director.customStates.get(0)).getSourceSnapshotMor());
    }

    @Test
    void stateCleanupDeletesTheDifferentialBasesOfBackupAndCopyStatesOnly() throws Exception {
        DiskState disk = new DiskState();
        disk.setUuid("disk-1");
        disk.setBaseId("base-1");
        disk.setBaseAction(DiskState.DiffBaseAction.USE);
        BackupState state = new BackupState();
        state.addDiskState(disk);
        File base = new File(root, "base-1");
        assertTrue(base.createNewFile());

        plugin.cleanup(new CleanupJobRequest().setJobType(CleanupJobRequest.JOB_TYPE.REPLICATION).setCustomState(state.toBytes()));
        assertTrue(base.exists(), "the vCloud plug-in cleans no replication state");

        plugin.cleanup(new CleanupJobRequest().setJobType(CleanupJobRequest.JOB_TYPE.BACKUP_COPY).setCustomState(state.toBytes()));
        assertFalse(base.exists());
    }
}
