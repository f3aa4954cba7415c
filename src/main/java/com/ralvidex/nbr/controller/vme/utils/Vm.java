package com.ralvidex.nbr.controller.vme.utils;

import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.model.ContainerDetailDto;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.NetworkInterfaceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.VolumeDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.libs.vme.util.JsonUtils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vme.backup.remote.protocol.VmeBackup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A VME VM as the manager holds it: its configuration captured for a backup (as JSON in the
 * recovery point) and a VM recreated from that configuration on the recovery target.
 */
public final class Vm {

    static final long PROVISION_POLL_MS = 5000;
    static final long PROVISION_TIMEOUT_MS = 30L * 60 * 1000;

    private Vm() {
    }

    /** One disk asked of the manager for the recovered VM, with the backed-up disk it comes from. */
    public static final class RequestedDisk {
        private final String sourceId;
        private final String sourceDevice;
        private final String name;
        private final boolean rootVolume;
        private final Long capacity;
        private final Long datastoreId;

        RequestedDisk(String sourceId, String sourceDevice, String name, boolean rootVolume, Long capacity, Long datastoreId) {
            this.sourceId = sourceId;
            this.sourceDevice = sourceDevice;
            this.name = name;
            this.rootVolume = rootVolume;
            this.capacity = capacity;
            this.datastoreId = datastoreId;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getSourceDevice() {
            return sourceDevice;
        }

        public String getName() {
            return name;
        }

        public Long getCapacity() {
            return capacity;
        }

        /** The disk for messages: its name, else its source device, else its source id. */
        public String describe() {
            return null != name ? name : null != sourceDevice ? sourceDevice : sourceId;
        }
    }

    /**
     * Where and how the recovered VM is created; createVm adds what it asked of the manager: the
     * disks, the network adapters and the ports.
     */
    public static final class RecoveryTarget {
        private String name;
        private Long zoneId;
        private Long hostId;
        private boolean generateMac;
        private Long groupId;
        private Long layoutId;
        private RecoveryDiskSelection.Selection diskSelection;
        private Map<String, String> networksByNicMac;
        private List<RequestedDisk> requestedDisks = new ArrayList<>();
        private List<NicIpSettings.RequestedNic> requestedNics = new ArrayList<>();
        private List<Map<String, Object>> requestedPorts;
        private boolean portsDropped;

        public RecoveryTarget setName(String name) {
            this.name = name;
            return this;
        }

        public RecoveryTarget setZoneId(Long zoneId) {
            this.zoneId = zoneId;
            return this;
        }

        public Long getZoneId() {
            return zoneId;
        }

        public RecoveryTarget setHostId(Long hostId) {
            this.hostId = hostId;
            return this;
        }

        public RecoveryTarget setGenerateMac(boolean generateMac) {
            this.generateMac = generateMac;
            return this;
        }

        public RecoveryTarget setGroupId(Long groupId) {
            this.groupId = groupId;
            return this;
        }

        public RecoveryTarget setLayoutId(Long layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public RecoveryTarget setDiskSelection(RecoveryDiskSelection.Selection diskSelection) {
            this.diskSelection = diskSelection;
            return this;
        }

        public RecoveryTarget setNetworksByNicMac(Map<String, String> networksByNicMac) {
            this.networksByNicMac = networksByNicMac;
            return this;
        }

        public List<RequestedDisk> getRequestedDisks() {
            return requestedDisks;
        }

        public List<NicIpSettings.RequestedNic> getRequestedNics() {
            return requestedNics;
        }

        public List<Map<String, Object>> getRequestedPorts() {
            return requestedPorts;
        }

        public boolean isPortsDropped() {
            return portsDropped;
        }
    }

    // ---------------------------------------------------------------------------------------------
    /** The server behind the instance: the first container's server. */
    public static ServerDto backingServer(InstanceDto instance) {
        if (null == instance || null == instance.getContainerDetails()) {
            return null;
        }
        for (ContainerDetailDto detail : instance.getContainerDetails()) {
            if (null != detail && null != detail.getServer()) {
                return detail.getServer();
            }
        }
        return null;
    }

    public static Long serverId(InstanceDto instance) {
        ServerDto server = backingServer(instance);
        return null == server ? null : server.getId();
    }

    public static List<VolumeDto> serverVolumes(InstanceDto instance) {
        return null == instance || null == instance.getVolumes() ? Collections.<VolumeDto>emptyList() : instance.getVolumes();
    }

    /** The path of the volume's image on the host. */
    public static String imagePath(VolumeDto volume) {
        return null == volume ? null : volume.getVolumePath();
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * The configuration of the instance for its recovery point: a VM message whose JSON holds the
     * name, layout, OS type, placement strategy, disks, network adapters (with their IP settings)
     * and ports.
     */
    public static byte[] backup(InstanceDto instance, Long serverId) {
        ServerDto server = null;
        if (null != instance.getContainerDetails()) {
            for (ContainerDetailDto detail : instance.getContainerDetails()) {
                if (null != detail && null != detail.getServer()
                        && (null == serverId || serverId.equals(detail.getServer().getId()))) {
                    server = detail.getServer();
                    break;
                }
            }
        }

        Map<String, Object> config = new LinkedHashMap<>();
        config.put("name", instance.getName());
        config.put("layoutId", instance.getLayoutId());
        config.put("osTypeId", null != server && null != server.getServerOsId() ? server.getServerOsId() : instance.getOsTypeId());
        if (null != server && null != server.getPlacementStrategy()) {
            config.put(PlacementStrategy.KEY, server.getPlacementStrategy());
        }

        List<Map<String, Object>> disks = new ArrayList<>();
        for (VolumeDto volume : serverVolumes(instance)) {
            Map<String, Object> disk = new LinkedHashMap<>();
            disk.put("id", null != volume.getId() ? String.valueOf(volume.getId()) : null);
            disk.put("name", volume.getName());
            disk.put("deviceName", volume.getDeviceName());
            disk.put("rootVolume", Boolean.TRUE.equals(volume.getRootVolume()));
            disk.put("maxStorage", volume.getMaxStorage());
            disk.put("datastoreId", null != volume.getDatastore() ? volume.getDatastore().getId() : null);
            disks.add(disk);
        }
        config.put("disks", disks);

        List<Map<String, Object>> nics = new ArrayList<>();
        if (null != server && null != server.getInterfaces()) {
            for (NetworkInterfaceDto nic : server.getInterfaces()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", nic.getName());
                entry.put("mac", nic.getMacAddress());
                entry.put("networkId", null != nic.getNetwork() ? nic.getNetwork().getId() : null);
                NicIpSettings.capture(entry, nic);
                nics.add(entry);
            }
        }
        config.put("nics", nics);

        List<Map<String, Object>> ports = PortSettings.capture(instance);
        if (null != ports) {
            config.put(PortSettings.KEY, ports);
        }

        return VmeBackup.Vm.newBuilder()
                .setConfig(VmeBackup.Vm.Config.newBuilder().setJsonData(JsonUtils.toJson(config)))
                .build()
                .toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Creates the recovered VM from the backed-up configuration: the selected disks on their
     * datastores, the network adapters on their mapped networks with the IP settings that pass the
     * checks, and the ports. A create request the manager rejects is sent again without the ports,
     * then without the IP settings. Answers the instance id.
     */
    @SuppressWarnings("unchecked")
    public static long createVm(VmeService service, String jsonData, RecoveryTarget target) throws Exception {
        Map<String, Object> source = JsonUtils.fromJson(jsonData, Map.class);
        if (null == source) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
                    "The recovery point carries no VM configuration");
        }

        target.requestedDisks = new ArrayList<>();
        List<Map<String, Object>> volumes = new ArrayList<>();
        if (source.get("disks") instanceof List) {
            for (Object element : (List<Object>) source.get("disks")) {
                if (!(element instanceof Map)) {
                    continue;
                }
                Map<String, Object> disk = (Map<String, Object>) element;
                String id = RecoveryDiskSelection.identifierKey(disk.get("id"));
                String device = null != disk.get("deviceName") ? String.valueOf(disk.get("deviceName")) : null;
                if (null == target.diskSelection || !target.diskSelection.isSelected(id, device)) {
                    continue;
                }
                String name = null != disk.get("name") ? String.valueOf(disk.get("name")) : device;
                Long datastoreId = toLong(null != target.diskSelection.datastoreFor(id, device)
                        ? target.diskSelection.datastoreFor(id, device) : disk.get("datastoreId"));
                RequestedDisk requested = new RequestedDisk(id, device, name, Boolean.TRUE.equals(disk.get("rootVolume")),
                        toLong(disk.get("maxStorage")), datastoreId);
                target.requestedDisks.add(requested);

                Map<String, Object> volume = new LinkedHashMap<>();
                volume.put("name", requested.name);
                volume.put("rootVolume", requested.rootVolume);
                volume.put("maxStorage", requested.capacity);
                volume.put("datastoreId", requested.datastoreId);
                volumes.add(volume);
            }
        }

        target.requestedNics = new ArrayList<>();
        List<Map<String, Object>> interfaces = new ArrayList<>();
        if (source.get("nics") instanceof List) {
            Map<Long, NetworkDto> networks = NicIpSettings.needsTargetNetworks(source)
                    ? NicIpSettings.targetNetworks(service) : new HashMap<Long, NetworkDto>();
            int position = 0;
            for (Object element : (List<Object>) source.get("nics")) {
                if (!(element instanceof Map)) {
                    continue;
                }
                Map<String, Object> nic = (Map<String, Object>) element;
                String sourceMac = null != nic.get("mac") ? String.valueOf(nic.get("mac")) : null;
                // The job maps each source adapter, by its MAC, to a target network; an adapter
                // left out of the mapping stays on the network it had.
                Long networkId = toLong(null != target.networksByNicMac && null != sourceMac
                        && target.networksByNicMac.containsKey(sourceMac)
                        ? target.networksByNicMac.get(sourceMac) : nic.get("networkId"));
                String mac = target.generateMac ? null : sourceMac;
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("networkId", networkId);
                if (null != mac) {
                    entry.put("macAddress", mac);
                }
                target.requestedNics.add(NicIpSettings.request(nic, position++, entry, mac, networkId, networks));
                interfaces.add(entry);
            }
        }

        target.requestedPorts = PortSettings.request(source);
        target.portsDropped = false;

        Map<String, Object> instance = new LinkedHashMap<>();
        instance.put("name", target.name);
        instance.put("layoutId", target.layoutId);
        instance.put("groupId", target.groupId);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("zoneId", target.zoneId);
        request.put("hostId", target.hostId);
        request.put("instance", instance);
        request.put("volumes", volumes);
        request.put("networkInterfaces", interfaces);
        if (null != target.requestedPorts) {
            request.put(PortSettings.KEY, target.requestedPorts);
        }

        while (true) {
            try {
                InstanceDto created = service.createInstance(JsonUtils.toJson(request));
                return created.getId();
            } catch (HttpException ex) {
                if (400 != ex.getStatus()) {
                    throw ex;
                }
                if (null != request.remove(PortSettings.KEY)) {
                    // A target that cannot take port mappings gets the VM without them.
                    target.portsDropped = true;
                    PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                            "The manager rejected the VM with its ports; it is created again without them: " + ex.getManagerMessage());
                } else if (NicIpSettings.withoutIpSettings(interfaces, target.requestedNics)) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                            "The manager rejected the VM with the IP settings of its network adapters; it is created again without them: "
                                    + ex.getManagerMessage());
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Waits until the manager reports the recovered VM with all the requested disks, each at least
     * minCapacityBytes large; answers the instance as then reported.
     */
    public static InstanceDto awaitProvisionedDisks(VmeService service, long instanceId, List<RequestedDisk> requested,
            long minCapacityBytes, IStopToken stopToken) throws Exception {
        long deadline = System.currentTimeMillis() + PROVISION_TIMEOUT_MS;
        while (true) {
            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            InstanceDto instance = service.getInstance(instanceId);
            if (null == instance) {
                throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
                        "The recovered VM " + instanceId + " is not known to the manager");
            }
            List<VolumeDto> volumes = serverVolumes(instance);
            boolean provisioned = volumes.size() >= requested.size();
            for (VolumeDto volume : volumes) {
                provisioned &= null != volume.getMaxStorage() && volume.getMaxStorage() >= minCapacityBytes;
            }
            if (provisioned) {
                return instance;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
                        "The disks of the recovered VM \"" + instance.getName() + "\" were not provisioned in time");
            }
            Thread.sleep(PROVISION_POLL_MS);
        }
    }

    /**
     * Pairs each requested disk with the volume the manager provisioned for it: by name, else by
     * position when the manager provisioned as many volumes as were requested.
     */
    public static Map<RequestedDisk, VolumeDto> matchProvisioned(List<RequestedDisk> requested, List<VolumeDto> volumes) {
        Map<RequestedDisk, VolumeDto> pairs = new LinkedHashMap<>();
        for (int index = 0; index < requested.size(); index++) {
            RequestedDisk disk = requested.get(index);
            VolumeDto match = null;
            for (VolumeDto volume : volumes) {
                if (null != disk.name && disk.name.equals(volume.getName()) && !pairs.containsValue(volume)) {
                    match = volume;
                    break;
                }
            }
            if (null == match && requested.size() == volumes.size() && !pairs.containsValue(volumes.get(index))) {
                match = volumes.get(index);
            }
            if (null != match) {
                pairs.put(disk, match);
            }
        }
        return pairs;
    }

    /** Sets the OS type of the recovered VM's server; nothing when the backup carries none. */
    public static void setServerOs(VmeService service, InstanceDto created, Long osTypeId) throws Exception {
        Long serverId = serverId(created);
        if (null == osTypeId || null == serverId) {
            return;
        }
        service.apiPut("/api/servers/" + serverId,
                JsonUtils.toJson(Map.of("server", Map.of("serverOs", Map.of("id", osTypeId)))));
    }

    /** Logs the settings of the backed-up VM that the recovered VM does not have. */
    @SuppressWarnings("unchecked")
    public static void reportUnappliedSettings(InstanceDto created, String jsonData) {
        Map<String, Object> source = null == jsonData ? null : JsonUtils.fromJson(jsonData, Map.class);
        if (null == source || null == created) {
            return;
        }
        List<String> unapplied = new ArrayList<>();
        Long layoutId = toLong(source.get("layoutId"));
        if (null != layoutId && !layoutId.equals(created.getLayoutId())) {
            unapplied.add("layout " + layoutId);
        }
        ServerDto server = backingServer(created);
        Long osTypeId = toLong(source.get("osTypeId"));
        if (null != osTypeId && (null == server || !osTypeId.equals(server.getServerOsId()))) {
            unapplied.add("OS type " + osTypeId);
        }
        if (!unapplied.isEmpty()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "The recovered VM \"" + created.getName() + "\" does not have these settings of the backed-up VM: " + unapplied);
        }
    }

    /** The datastores of the target zone, by id. */
    public static Map<Long, DataStoreDto> targetDatastoresById(VmeService service, Long zoneId) {
        Map<Long, DataStoreDto> datastores = new HashMap<>();
        for (DataStoreDto datastore : service.listDatastores(zoneId)) {
            if (null != datastore && null != datastore.getId()) {
                datastores.put(datastore.getId(), datastore);
            }
        }
        return datastores;
    }

    /** Deletes the VM a recovery created; one already gone counts as deleted. */
    public static void deleteRecoveredVm(VmeService service, String instanceId) throws Exception {
        try {
            service.deleteInstance(Long.valueOf(instanceId));
        } catch (HttpException ex) {
            if (404 != ex.getStatus()) {
                throw ex;
            }
        }
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d+")) {
            return Long.valueOf((String) value);
        }
        return null;
    }
}
