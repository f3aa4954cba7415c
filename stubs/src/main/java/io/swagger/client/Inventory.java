// Stands in for the Nutanix clusters behind the REST clients: an in-memory inventory of VMs, disks, networks, snapshots and tasks that the start or a test fills.
package io.swagger.client;

import com.google.gson.Gson;

import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoErgonEntityIdDTO;
import io.swagger.client.model.GetDtoErgonMetaResponseDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Inventory {

    private static final Map<String, Cluster> CLUSTERS = new ConcurrentHashMap<>();

    private static final Gson GSON = new Gson();

    private Inventory() {
    }

    /**
     * The cluster answering on host:port, created empty on first use.
     */
    public static Cluster cluster(String host, int port) {
        return CLUSTERS.computeIfAbsent(host.toLowerCase() + ":" + port, key -> new Cluster());
    }

    /**
     * The cluster that a client base path points at, or null when nothing answers there.
     */
    public static Cluster lookup(String basePath) {
        if (null == basePath) {
            return null;
        }
        URI uri = URI.create(basePath);
        return CLUSTERS.get(uri.getHost().toLowerCase() + ":" + uri.getPort());
    }

    /**
     * The cluster whose storage holds the file at this NDFS path (a vmdisk or a snapshot file), or null.
     */
    public static java.util.Collection<Cluster> clusters() {
        return CLUSTERS.values();
    }

    public static Cluster holding(String path) {
        for (Cluster cluster : CLUSTERS.values()) {
            if (cluster.files.containsKey(path)) {
                return cluster;
            }
        }
        return null;
    }

    /**
     * Deep copy through JSON, so callers never change the inventory through a returned object.
     */
    public static <T> T copy(T value, Class<T> type) {
        return null == value ? null : GSON.fromJson(GSON.toJson(value), type);
    }

    public static final class Cluster {

        private String name = "cluster";
        private String version;
        private String username;
        private String password;

        public final Map<String, GetDtoUhuraVmConfigDTO> vms = new ConcurrentHashMap<>();
        public final Map<String, GetDtoAcropolisNetworkConfigDTO> networks = new ConcurrentHashMap<>();
        public final Map<String, String> containers = new ConcurrentHashMap<>();
        public final Map<String, ManageGuestToolConfigDTO> guestTools = new ConcurrentHashMap<>();
        public final Map<String, VmSnapshotIntentResponse> snapshots = new ConcurrentHashMap<>();
        public final Map<String, Long> snapshotGenerations = new ConcurrentHashMap<>();
        public final Map<String, GetDtoErgonTaskDTO> tasks = new ConcurrentHashMap<>();
        /** Capacity in bytes of every file on the storage: vmdisks and snapshot files, by NDFS path. */
        public final Map<String, Long> files = new ConcurrentHashMap<>();
        /** Written regions per vmdisk NDFS path: {offset, length, generation}. */
        public final Map<String, List<long[]>> writes = new ConcurrentHashMap<>();
        private long generation;

        /** The folder whose files hold the vmdisks' bytes by NDFS path (the Transporter stand-in's root), or null: a clone then copies no bytes. */
        public java.io.File storage;

        public Cluster setStorage(java.io.File storage) {
            this.storage = storage;
            return this;
        }

        public String getName() {
            return name;
        }

        public Cluster setName(String name) {
            this.name = name;
            return this;
        }

        public String getVersion() {
            return version;
        }

        public Cluster setVersion(String version) {
            this.version = version;
            return this;
        }

        public Cluster setCredentials(String username, String password) {
            this.username = username;
            this.password = password;
            return this;
        }

        /**
         * True when no credentials were set on the cluster or the given ones match.
         */
        public boolean authenticate(String username, String password) {
            return null == this.username
                    || (this.username.equals(username) && null != this.password && this.password.equals(password));
        }

        public Cluster addNetwork(String uuid, String name) {
            GetDtoAcropolisNetworkConfigDTO network = new GetDtoAcropolisNetworkConfigDTO();
            network.setUuid(uuid);
            network.setName(name);
            networks.put(uuid, network);
            return this;
        }

        public GetDtoAcropolisNetworkConfigDTO getNetwork(String uuid) {
            return networks.get(uuid);
        }

        public Cluster addContainer(String uuid, String name) {
            containers.put(uuid, name);
            return this;
        }

        public String getContainerName(String uuid) {
            return containers.get(uuid);
        }

        /**
         * Adds a VM as it is; disks without a vmdisk uuid or NDFS path get them here.
         */
        public synchronized Cluster addVm(GetDtoUhuraVmConfigDTO vm) {
            if (null == vm.getUuid()) {
                vm.setUuid(UUID.randomUUID().toString());
            }
            if (null == vm.getPowerState()) {
                vm.setPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.OFF);
            }
            if (null == vm.getVmDiskInfo()) {
                vm.setVmDiskInfo(new ArrayList<>());
            }
            if (null == vm.getVmNics()) {
                vm.setVmNics(new ArrayList<>());
            }
            for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
                if (null == disk.isIsCdrom()) {
                    disk.setIsCdrom(false);
                }
                if (null == disk.isIsEmpty()) {
                    disk.setIsEmpty(false);
                }
                if (!disk.isIsCdrom()) {
                    if (null == disk.getDiskAddress().getVmdiskUuid()) {
                        disk.getDiskAddress().setVmdiskUuid(UUID.randomUUID().toString());
                    }
                    if (null == disk.getDiskAddress().getNdfsFilepath()) {
                        disk.getDiskAddress().setNdfsFilepath(vmdiskPath(disk.getStorageContainerUuid(), disk.getDiskAddress().getVmdiskUuid()));
                    }
                    files.put(disk.getDiskAddress().getNdfsFilepath(), null == disk.getSize() ? 0L : disk.getSize());
                }
            }
            vms.put(vm.getUuid(), vm);
            return this;
        }

        public GetDtoUhuraVmConfigDTO getVm(String uuid) {
            return vms.get(uuid);
        }

        public Cluster setGuestTools(String vmUuid, ManageGuestToolConfigDTO tools) {
            guestTools.put(vmUuid, tools);
            return this;
        }

        /**
         * Records a guest write on a vmdisk, so that later snapshots see the region as changed.
         */
        public synchronized Cluster write(String vmdiskPath, long offset, long length) {
            writes.computeIfAbsent(vmdiskPath, key -> Collections.synchronizedList(new ArrayList<>()))
                  .add(new long[] {offset, length, ++generation});
            return this;
        }

        public synchronized long generation() {
            return generation;
        }

        /**
         * NDFS path of a vmdisk in a storage container.
         */
        public String vmdiskPath(String containerUuid, String vmdiskUuid) {
            String container = null == containerUuid ? null : containers.get(containerUuid);
            return "/" + (null == container ? "default" : container) + "/.acropolis/vmdisk/" + vmdiskUuid;
        }

        /**
         * The vmdisk path that a snapshot file was taken of; a vmdisk path is its own source.
         */
        public String source(String path) {
            for (VmSnapshotIntentResponse snapshot : snapshots.values()) {
                for (VmSnapshotDefStatusSnapshotFileList file : snapshot.getStatus().getSnapshotFileList()) {
                    if (path.equals(file.getSnapshotFilePath())) {
                        return file.getFileToSnapshotPath();
                    }
                }
            }
            return path;
        }

        /**
         * Registers a finished task on the entity and returns its uuid.
         */
        public String task(boolean succeeded, String entityId, String errorDetail) {
            GetDtoErgonTaskDTO task = new GetDtoErgonTaskDTO();
            task.setUuid(UUID.randomUUID().toString());
            task.setProgressStatus(succeeded ? GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED : GetDtoErgonTaskDTO.ProgressStatusEnum.FAILED);
            List<GetDtoErgonEntityIdDTO> entities = new ArrayList<>();
            if (null != entityId) {
                GetDtoErgonEntityIdDTO entity = new GetDtoErgonEntityIdDTO();
                entity.setEntityId(entityId);
                entities.add(entity);
            }
            task.setEntityList(entities);
            GetDtoErgonMetaResponseDTO meta = new GetDtoErgonMetaResponseDTO();
            meta.setErrorDetail(errorDetail);
            task.setMetaResponse(meta);
            tasks.put(task.getUuid(), task);
            return task.getUuid();
        }
    }
}
