// Stands in for the Nutanix v3 VM snapshots API: snapshots of the in-memory VMs, one snapshot file per vmdisk.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.VmSnapshot;
import io.swagger.client.model.VmSnapshotDefStatus;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentInput;
import io.swagger.client.model.VmSnapshotIntentResponse;
import io.swagger.client.model.VmSnapshotMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nutanix.v3.ApiClient3;
import nutanix.v3.ApiException;

public class VmSnapshotApi {

    private final ApiClient3 apiClient;

    public VmSnapshotApi(ApiClient3 apiClient) {
        this.apiClient = apiClient;
    }

    public VmSnapshotIntentResponse vmSnapshotsPost(VmSnapshotIntentInput input) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        String vmUuid = null == input.getSpec() || null == input.getSpec().getResources() ? null : input.getSpec().getResources().getEntityUuid();
        String uuid = null == input.getMetadata() || null == input.getMetadata().getUuid() ? UUID.randomUUID().toString() : input.getMetadata().getUuid();
        if (cluster.snapshots.containsKey(uuid)) {
            throw new ApiException(409, "Snapshot " + uuid + " already exists");
        }
        VmSnapshotIntentResponse snapshot = take(cluster, vmUuid, uuid, input.getSpec().getSnapshotType());
        if (null == snapshot) {
            throw Clusters.notFound3("VM " + vmUuid);
        }
        return Inventory.copy(snapshot, VmSnapshotIntentResponse.class);
    }

    public VmSnapshotIntentResponse vmSnapshotsUuidGet(String uuid) throws ApiException {
        VmSnapshotIntentResponse snapshot = Clusters.of(apiClient).snapshots.get(uuid);
        if (null == snapshot) {
            throw Clusters.notFound3("Snapshot " + uuid);
        }
        return Inventory.copy(snapshot, VmSnapshotIntentResponse.class);
    }

    public void vmSnapshotsUuidDelete(String uuid) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        VmSnapshotIntentResponse snapshot = cluster.snapshots.remove(uuid);
        if (null == snapshot) {
            throw Clusters.notFound3("Snapshot " + uuid);
        }
        cluster.snapshotGenerations.remove(uuid);
        for (VmSnapshotDefStatusSnapshotFileList file : snapshot.getStatus().getSnapshotFileList()) {
            cluster.files.remove(file.getSnapshotFilePath());
        }
    }

    /**
     * Takes a snapshot of the VM's vmdisks: one snapshot file per disk, named by the vmdisk uuid.
     * An application-consistent snapshot needs enabled guest tools with the VSS snapshot
     * application; otherwise the snapshot is crash-consistent. Returns null for a missing VM.
     */
    static VmSnapshotIntentResponse take(Inventory.Cluster cluster, String vmUuid, String uuid, VmSnapshot.SnapshotTypeEnum type) {
        GetDtoUhuraVmConfigDTO vm = null == vmUuid ? null : cluster.getVm(vmUuid);
        if (null == vm) {
            return null;
        }
        if (VmSnapshot.SnapshotTypeEnum.APPLICATION_CONSISTENT == type) {
            ManageGuestToolConfigDTO tools = cluster.guestTools.get(vmUuid);
            if (null == tools || !Boolean.TRUE.equals(tools.getEnabled()) || null == tools.getApplications()
                    || !Boolean.TRUE.equals(tools.getApplications().get("vss_snapshot"))) {
                type = VmSnapshot.SnapshotTypeEnum.CRASH_CONSISTENT;
            }
        }
        List<VmSnapshotDefStatusSnapshotFileList> files = new ArrayList<>();
        synchronized (vm) {
            for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
                if (disk.isIsCdrom()) {
                    continue;
                }
                String path = disk.getDiskAddress().getNdfsFilepath();
                VmSnapshotDefStatusSnapshotFileList file = new VmSnapshotDefStatusSnapshotFileList();
                file.setFileToSnapshotPath(path);
                file.setSnapshotFilePath(path.substring(0, path.indexOf('/', 1)) + "/.snapshot/" + uuid + "/" + disk.getDiskAddress().getVmdiskUuid());
                cluster.files.put(file.getSnapshotFilePath(), null == disk.getSize() ? 0L : disk.getSize());
                files.add(file);
            }
        }
        VmSnapshotDefStatus status = new VmSnapshotDefStatus();
        status.setState("COMPLETE");
        status.setSnapshotFileList(files);
        VmSnapshotMetadata metadata = new VmSnapshotMetadata();
        metadata.setUuid(uuid);
        VmSnapshotIntentResponse snapshot = new VmSnapshotIntentResponse();
        snapshot.setSpec(new VmSnapshot().snapshotType(type).resources(new io.swagger.client.model.SnapshotResources().entityUuid(vmUuid)));
        snapshot.setMetadata(metadata);
        snapshot.setStatus(status);
        cluster.snapshotGenerations.put(uuid, cluster.generation());
        cluster.snapshots.put(uuid, snapshot);
        return snapshot;
    }
}
