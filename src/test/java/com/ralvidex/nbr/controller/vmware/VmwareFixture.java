package com.ralvidex.nbr.controller.vmware;

import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.EventRecorder;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostFirewallInfo;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.InMemoryInventory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.director.SavepointMetadataListener;
import standin.director.Start;
import standin.transporter.TransporterStandIn;

/** The director's side of a VMware job: the plug-in, a vCenter inventory, a Transporter and recording listeners. */
public final class VmwareFixture implements AutoCloseable {
    final TransporterStandIn transporter;
    public final String host = "vc-" + UUID.randomUUID() + ".test";
    public final InMemoryInventory inventory = InMemoryInventory.of(host);
    final PluginImpl plugin = new PluginImpl();

    final List<FinishedJobStateInfo> finished = new ArrayList<>();
    final List<byte[]> customStates = new ArrayList<>();
    final List<String> volatiles = new ArrayList<>();
    /** The requests behind volatiles, in the same order. */
    final List<Object> volatileRequests = new ArrayList<>();
    final EventRecorder events = new EventRecorder();
    final List<String> snapshotInfo = new ArrayList<>();
    final List<String> sessionIds = new ArrayList<>();

    public VmwareFixture(File root) throws IOException {
        transporter = new TransporterStandIn(0, root);
        inventory.setDatastores(new File(root, "datastores").getPath());
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 5);
        settings.addProperty("transporterMinConnectTimeout", 5);
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(settings));
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director").setPluginLocalStorage(root)));
        plugin.setLocalizationService(new LocalizationService() { });

        ServiceContent content = new ServiceContent();
        content.setAbout(new AboutInfo());
        content.getAbout().setApiType("VirtualCenter");
        content.getAbout().setApiVersion("7.0.3");
        inventory.put("ServiceInstance", "ServiceInstance", Map.of("content", content));
        layOutHost(inventory);
    }

    /** The datacenter with its VM folder, an ESX host with its resource pool, and the datastore ds1. */
    public static void layOutHost(InMemoryInventory inventory) {
        HostListSummary summary = new HostListSummary();
        summary.setConfig(new HostConfigSummary());
        summary.getConfig().setProduct(new AboutInfo());
        summary.getConfig().getProduct().setApiVersion("7.0.3");
        summary.getConfig().getProduct().setBuild("20036589");
        ManagedObjectReference folder = inventory.put("Folder", "group-v1", Map.of("name", "vm"));
        inventory.put("Datacenter", "datacenter-1", Map.of("name", "dc1", "vmFolder", folder));
        ManagedObjectReference pool = inventory.put("ResourcePool", "resgroup-1", Map.of("name", "Resources"));
        ManagedObjectReference compute = inventory.put("ComputeResource", "domain-s1", Map.of("name", "esx1", "resourcePool", pool));
        HostFirewallRuleset iscsi = new HostFirewallRuleset();
        iscsi.setKey("iSCSI");
        HostFirewallInfo firewall = new HostFirewallInfo();
        firewall.setRuleset(new HostFirewallRuleset[] { iscsi });
        inventory.put("HostSystem", "host-1", Map.of("name", "esx1", "summary", summary, "parent", compute, "firewallInfo", firewall));
        inventory.put("Datastore", "datastore-1", Map.of("name", "ds1"));
    }

    public VmwareHypervisorHostInfo hostInfo() {
        VmwareHypervisorHostInfo info = new VmwareHypervisorHostInfo();
        info.setHost(host);
        info.setPort(443);
        info.setUsername("root");
        info.setPassword("secret");
        return info;
    }

    TransporterHostInfo transporterInfo() {
        TransporterHostInfo info = new TransporterHostInfo();
        info.setHost("127.0.0.1");
        info.setPort(transporter.getPort());
        info.setUuid("transporter-1");
        info.setDataPortRangeStart(0);
        info.setDataPortRangeEnd(0);
        return info;
    }

    /** A repository made by the plug-in's own repository service in a folder of the Transporter's root. */
    PluginBackupRepository repository(String path) {
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-" + path + "', type: 'LOCAL', local: true, path: '" + path
                + "', dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', useEncryption: false, useDeduplication: false, backupImmutabilitySupport: false,"
                + " enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false,"
                + " hostInfo: {host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1'}}", PluginBackupRepository.class);
        plugin.getBackupRepositoryService().create(repository);
        return repository;
    }

    public ManagedObjectReference vm(String name, VirtualMachineConfigInfo config) {
        config.setName(name);
        if (null == config.getVersion()) {
            config.setVersion("vmx-19");
        }
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setPowerState(VirtualMachinePowerState.POWERED_ON);
        runtime.setHost(InMemoryInventory.reference("HostSystem", "host-1"));
        return inventory.create("VirtualMachine", Map.of("name", name, "config", config, "runtime", runtime));
    }

    /** Writes the bytes of a disk file of the datastores, "[ds1] NAME/NAME.vmdk", and returns them. */
    public byte[] writeDisk(String datastorePath, String content) {
        inventory.putFile(datastorePath, content.getBytes(StandardCharsets.UTF_8));
        return inventory.getFile(datastorePath);
    }

    /** What the ESX host of the VMs tells about its version. */
    public AboutInfo hostProduct() {
        return ((HostListSummary) inventory.get(InMemoryInventory.reference("HostSystem", "host-1"), "summary")).getConfig().getProduct();
    }

    /** A VM config with one thin disk of 1 GB on datastore ds1, file "[ds1] NAME/NAME.vmdk". */
    public static VirtualMachineConfigInfo config(String name) {
        VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
        backing.setFileName(disk(name));
        backing.setDiskMode("persistent");
        backing.setThinProvisioned(true);
        backing.setUuid("6000C291-0000-0000-0000-000000000001");
        backing.setDatastore(InMemoryInventory.reference("Datastore", "datastore-1"));
        VirtualDisk disk = new VirtualDisk();
        disk.setKey(2000);
        disk.setControllerKey(1000);
        disk.setUnitNumber(0);
        disk.setCapacityInKB(1024 * 1024);
        disk.setCapacityInBytes(1024L * 1024 * 1024);
        disk.setBacking(backing);
        disk.setDeviceInfo(new Description());
        disk.getDeviceInfo().setLabel("Hard disk 1");
        VirtualLsiLogicController controller = new VirtualLsiLogicController();
        controller.setKey(1000);
        controller.setBusNumber(0);
        VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
        config.setHardware(new VirtualHardware());
        config.getHardware().setNumCPU(1);
        config.getHardware().setMemoryMB(512);
        config.getHardware().setDevice(new VirtualDevice[] { controller, disk });
        config.setUuid("4200-" + name);
        config.setChangeVersion("1");
        OptionValue option = new OptionValue();
        option.setKey("guestinfo.owner");
        option.setValue("tests");
        config.setExtraConfig(new OptionValue[] { option });
        config.setTemplate(false);
        config.setFiles(new VirtualMachineFileInfo());
        config.getFiles().setVmPathName("[ds1] " + name + "/" + name + ".vmx");
        return config;
    }

    public static String disk(String name) {
        return "[ds1] " + name + "/" + name + ".vmdk";
    }

    public static JobObjectInfo object(ManagedObjectReference mor, String name) {
        JobObjectInfo info = new JobObjectInfo();
        info.setIdentifier(mor.getValue());
        info.setName(name);
        return info;
    }

    /** The ESX host of the inventory as a job's target. */
    TargetHostInfo target() {
        TargetHostInfo target = new TargetHostInfo().setType(Constants.TYPE.ESX).setUuid("host-1").setName("esx1")
                .setDatacenterUuid("datacenter-1");
        target.setHost(host);
        target.setPort(443);
        target.setUsername("root");
        target.setPassword("secret");
        return target;
    }

    /** A replication of vm1's disk into "vm1_replica" on the ESX host, over the Transporter. */
    <J extends VmReplicationJob> J replicationJob(J job, ManagedObjectReference vm) {
        job(job);
        job.setSourceHostInfo(hostInfo());
        job.setSourceVm(object(vm, "vm1"));
        job.setSourceTransporter(transporterInfo());
        job.setTargetTransporter(transporterInfo());
        job.setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.NONE);
        job.setTransporterMode(JobConstants.TRANSPORTER_MODE.LAN);
        job.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
        job.setTimestampFormat("yyyy-MM-dd_HH-mm-ss");
        job.setTargetHostInfo(target());
        job.setTargetVmName("vm1_replica");
        job.setVmMappingInfo(new VmReplicationMappingInfo().setDatastoreUuid("datastore-1").setVmFolder("group-v1")
                .setForceThinDisk(false)
                .setVdiskMapping(Map.of(disk("vm1"), true)));
        job.setVdiskMapping(Map.of(disk("vm1"), "datastore-1"));
        job.setVnicMapping(Map.of());
        return job;
    }

    <J extends Job> J job(J job) {
        job.setUuid(UUID.randomUUID().toString());
        job.setName("job");
        job.setJobStartDate(org.joda.time.DateTime.now());
        return job;
    }

    ExtendedCallResult execute(Job job) {
        return plugin.execute(new ExecuteJobRequest()
                .setJob(job)
                .setJobStopListener(() -> false)
                .setJobProgressListener(recorder(JobProgressListener.class, args -> {
                    if (args[0] instanceof FinishedJobStateInfo info) {
                        finished.add(info);
                    }
                }))
                .setJobVolatileObjectListener(recorder(JobVolatileObjectListener.class, null))
                .setJobEventListener(events)
                .setCustomStateListener(customStates::add)
                .setJobStorageSnapshotListener((mor, name) -> snapshotInfo.add(mor + "/" + name))
                .setJobSessionListener(sessionIds::add)
                .setJobSavepointMetadataListener(new SavepointMetadataListener()));
    }

    void close(Job job) throws Exception {
        plugin.close(new CloseJobRequest()
                .setJob(job)
                .setStopListener(() -> false)
                .setJobVolatileObjectListener(recorder(JobVolatileObjectListener.class, null))
                .setJobEventListener(events)
                .setCustomStateListener(customStates::add));
    }

    Job.JobState lastState() {
        return finished.get(finished.size() - 1).getState();
    }

    /** A listener that records volatile object reports as "method:type:identifier" and hands the rest to onCall. */
    private <T> T recorder(Class<T> type, java.util.function.Consumer<Object[]> onCall) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? type.getSimpleName() : null;
            }
            if (type == JobVolatileObjectListener.class) {
                Object request = args[0];
                volatileRequests.add(request);
                volatiles.add(method.getName() + ":" + request.getClass().getMethod("getObjectType").invoke(request) + ":"
                        + request.getClass().getMethod("getIdentifier").invoke(request));
            } else if (null != onCall) {
                onCall.accept(args);
            }
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
    }

    @Override
    public void close() {
        transporter.close();
    }
}
