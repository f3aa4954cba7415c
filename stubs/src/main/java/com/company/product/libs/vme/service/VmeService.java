// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.service;

import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.model.ClusterDto;
import com.company.product.libs.vme.model.ContainerDetailDto;
import com.company.product.libs.vme.model.ContainerPortDto;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.ListNetworksResponse;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.NetworkInterfaceDto;
import com.company.product.libs.vme.model.SelectOptionsResponse;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.VolumeDto;
import com.company.product.libs.vme.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.vme.util.JsonUtils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A session with the VME manager's REST API, answered from VmeInventory. */
public class VmeService implements AutoCloseable {

    private static final String SERVERS_PATH = "/api/servers/";

    public VmeService(String host, Integer port, String username, String password, ProxyTransporterHostInfo proxy) throws Exception {
        if (null == host || !VmeInventory.MANAGERS.contains(host)) {
            throw new ConnectException("Connection refused: " + host + ":" + port);
        }
    }

    @Override
    public void close() {
    }

    public InstanceDto getInstance(Long id) {
        return VmeInventory.INSTANCES.get(id);
    }

    public ServerDto getServer(Long id) {
        return VmeInventory.SERVERS.get(id);
    }

    public ClusterDto getCluster(Long id) {
        return VmeInventory.CLUSTERS.get(id);
    }

    /** The networks of the manager, all of them for a null name, else those of that name. */
    public ListNetworksResponse listNetworks(String name) {
        List<NetworkDto> networks = new ArrayList<>();
        for (NetworkDto network : VmeInventory.NETWORKS) {
            if (null == name || name.equals(network.getName())) {
                networks.add(network);
            }
        }
        ListNetworksResponse response = new ListNetworksResponse();
        response.setNetworks(networks);
        return response;
    }

    public SelectOptionsResponse listPlacementStrategyOptions() {
        SelectOptionsResponse response = new SelectOptionsResponse();
        response.setData(new ArrayList<>(VmeInventory.PLACEMENT_STRATEGIES));
        return response;
    }

    /** The datastores of a zone. */
    public List<DataStoreDto> listDatastores(Long zoneId) {
        List<DataStoreDto> datastores = new ArrayList<>();
        for (DataStoreDto datastore : VmeInventory.DATASTORES.values()) {
            if (null == zoneId || zoneId.equals(datastore.getZoneId())) {
                datastores.add(datastore);
            }
        }
        return datastores;
    }

    /**
     * Updates a server: PUT /api/servers/{id} with {"server": {...}}; the placement strategy and the
     * OS type ("serverOs": {"id": ...}) are kept.
     */
    @SuppressWarnings("unchecked")
    public void apiPut(String path, String json) throws HttpException {
        if (null == path || !path.startsWith(SERVERS_PATH)) {
            throw new HttpException(404, "Unknown resource " + path);
        }
        ServerDto server;
        try {
            server = VmeInventory.SERVERS.get(Long.valueOf(path.substring(SERVERS_PATH.length())));
        } catch (NumberFormatException ex) {
            server = null;
        }
        if (null == server) {
            throw new HttpException(404, "Server not found");
        }
        Map<String, Object> body = JsonUtils.fromJson(json, Map.class);
        Object update = null == body ? null : body.get("server");
        if (!(update instanceof Map)) {
            throw new HttpException(400, "Missing server");
        }
        Map<String, Object> values = (Map<String, Object>) update;
        if (values.get("placementStrategy") instanceof String) {
            server.setPlacementStrategy((String) values.get("placementStrategy"));
        }
        if (values.get("serverOs") instanceof Map && ((Map<String, Object>) values.get("serverOs")).get("id") instanceof Number) {
            server.setServerOsId(((Number) ((Map<String, Object>) values.get("serverOs")).get("id")).longValue());
        }
    }

    /**
     * Creates an instance from {"zoneId", "hostId", "instance": {"name", "layoutId", "groupId"},
     * "volumes": [{"name", "rootVolume", "maxStorage", "datastoreId"}], "networkInterfaces":
     * [{"networkId", "macAddress", "ipMode", "ipAddress"}], "ports": [{"name", "port", "lb"}]}:
     * its server is placed on the host, each volume gets an image on its datastore.
     */
    @SuppressWarnings("unchecked")
    public InstanceDto createInstance(String json) throws HttpException {
        Map<String, Object> request = JsonUtils.fromJson(json, Map.class);
        Map<String, Object> instanceRequest = null == request ? null : (Map<String, Object>) request.get("instance");
        if (null == instanceRequest || !(instanceRequest.get("name") instanceof String)) {
            throw new HttpException(400, "An instance name is required");
        }
        String name = (String) instanceRequest.get("name");
        for (InstanceDto existing : VmeInventory.INSTANCES.values()) {
            if (name.equals(existing.getName())) {
                throw new HttpException(400, "An instance named " + name + " already exists");
            }
        }
        Long hostId = longValue(request.get("hostId"));
        ServerDto host = null == hostId ? null : VmeInventory.SERVERS.get(hostId);
        if (null != request.get("hostId") && null == host) {
            throw new HttpException(400, "Host not found");
        }

        InstanceDto instance = new InstanceDto();
        instance.setId(VmeInventory.nextId());
        instance.setName(name);
        instance.setZoneId(longValue(request.get("zoneId")));
        instance.setLayoutId(longValue(instanceRequest.get("layoutId")));
        instance.setStatus("running");

        List<VolumeDto> volumes = new ArrayList<>();
        if (request.get("volumes") instanceof List) {
            for (Object element : (List<Object>) request.get("volumes")) {
                Map<String, Object> volumeRequest = (Map<String, Object>) element;
                DataStoreDto datastore = VmeInventory.DATASTORES.get(longValue(volumeRequest.get("datastoreId")));
                if (null == datastore) {
                    throw new HttpException(400, "Datastore not found");
                }
                VolumeDto volume = new VolumeDto();
                volume.setId(VmeInventory.nextId());
                volume.setName(String.valueOf(volumeRequest.get("name")));
                volume.setRootVolume(Boolean.TRUE.equals(volumeRequest.get("rootVolume")));
                volume.setMaxStorage(longValue(volumeRequest.get("maxStorage")));
                volume.setDatastore(datastore);
                volume.setVolumePath(datastore.getExternalPath() + "/" + name + "/" + volume.getName() + ".qcow2");
                volumes.add(volume);
            }
        }
        instance.setVolumes(volumes);

        ServerDto server = new ServerDto();
        server.setId(VmeInventory.nextId());
        server.setUuid(UUID.randomUUID().toString());
        server.setName(name);
        server.setParentServer(host);
        server.setServerGroup(null != host ? host.getServerGroup() : null);
        server.setPowerState("off");
        List<NetworkInterfaceDto> interfaces = new ArrayList<>();
        if (request.get("networkInterfaces") instanceof List) {
            for (Object element : (List<Object>) request.get("networkInterfaces")) {
                Map<String, Object> nicRequest = (Map<String, Object>) element;
                NetworkInterfaceDto nic = new NetworkInterfaceDto();
                Long networkId = longValue(nicRequest.get("networkId"));
                for (NetworkDto network : VmeInventory.NETWORKS) {
                    if (network.getId().equals(networkId)) {
                        nic.setNetwork(network);
                    }
                }
                nic.setMacAddress(nicRequest.get("macAddress") instanceof String ? (String) nicRequest.get("macAddress")
                        : String.format("52:54:00:%02x:%02x:%02x", (int) (Math.random() * 256), (int) (Math.random() * 256), (int) (Math.random() * 256)));
                nic.setIpMode((String) nicRequest.get("ipMode"));
                nic.setIpAddress((String) nicRequest.get("ipAddress"));
                nic.setPrimaryInterface(interfaces.isEmpty());
                nic.setActive(true);
                interfaces.add(nic);
            }
        }
        server.setInterfaces(interfaces);
        VmeInventory.SERVERS.put(server.getId(), server);

        ContainerDetailDto container = new ContainerDetailDto();
        container.setServer(server);
        List<ContainerPortDto> ports = new ArrayList<>();
        if (request.get("ports") instanceof List) {
            for (Object element : (List<Object>) request.get("ports")) {
                Map<String, Object> portRequest = (Map<String, Object>) element;
                ContainerPortDto port = new ContainerPortDto();
                port.setInternal(String.valueOf(portRequest.get("port")));
                port.setDisplayName((String) portRequest.get("name"));
                port.setLoadBalance(null != portRequest.get("lb"));
                port.setLoadBalanceProtocol((String) portRequest.get("lb"));
                ports.add(port);
            }
        }
        container.setPorts(ports);
        List<ContainerDetailDto> containers = new ArrayList<>();
        containers.add(container);
        instance.setContainerDetails(containers);

        VmeInventory.INSTANCES.put(instance.getId(), instance);
        return instance;
    }

    /** Deletes an instance and the servers behind it. */
    public void deleteInstance(Long id) throws HttpException {
        InstanceDto instance = VmeInventory.INSTANCES.remove(id);
        if (null == instance) {
            throw new HttpException(404, "Instance not found");
        }
        if (null != instance.getContainerDetails()) {
            for (ContainerDetailDto container : instance.getContainerDetails()) {
                if (null != container.getServer()) {
                    VmeInventory.SERVERS.remove(container.getServer().getId());
                }
            }
        }
    }

    private static Long longValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d+")) {
            return Long.valueOf((String) value);
        }
        return null;
    }
}
