// Stands in for the Nutanix v2 snapshots API, on the same in-memory snapshots as the v3 API.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoAcropolisSnapshotCreateDTO;
import io.swagger.client.model.CreateDtoAcropolisSnapshotSpecDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetDtoAcropolisSnapshotInfoDTO;
import io.swagger.client.model.VmSnapshot;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.UUID;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class SnapshotsApi {

    private final ApiClient2 apiClient;

    public SnapshotsApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    public GetDtoAcropolisSnapshotInfoDTO getSnapshot(String uuid) throws ApiException {
        VmSnapshotIntentResponse snapshot = Clusters.of(apiClient).snapshots.get(uuid);
        if (null == snapshot) {
            throw Clusters.notFound("Snapshot " + uuid);
        }
        GetDtoAcropolisSnapshotInfoDTO info = new GetDtoAcropolisSnapshotInfoDTO();
        info.setUuid(uuid);
        info.setVmUuid(snapshot.getSpec().getResources().getEntityUuid());
        return info;
    }

    public CreateDtoAcropolisReturnValueDTOTaskIdDTO createSnapshot(CreateDtoAcropolisSnapshotCreateDTO request) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        String error = null;
        String entity = null;
        for (CreateDtoAcropolisSnapshotSpecDTO spec : request.getSnapshotSpecs()) {
            String uuid = null == spec.getUuid() ? UUID.randomUUID().toString() : spec.getUuid();
            if (cluster.snapshots.containsKey(uuid)) {
                error = "EXISTS: snapshot " + uuid;
                break;
            }
            if (null == VmSnapshotApi.take(cluster, spec.getVmUuid(), uuid, VmSnapshot.SnapshotTypeEnum.CRASH_CONSISTENT)) {
                error = "NOT_FOUND: VM " + spec.getVmUuid();
                break;
            }
            entity = uuid;
        }
        CreateDtoAcropolisReturnValueDTOTaskIdDTO response = new CreateDtoAcropolisReturnValueDTOTaskIdDTO();
        response.setTaskUuid(cluster.task(null == error, entity, error));
        return response;
    }

    public DeleteDtoAcropolisReturnValueDTOTaskIdDTO deleteSnapshot(String uuid, Long logicalTimestamp) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        VmSnapshotIntentResponse snapshot = cluster.snapshots.remove(uuid);
        if (null == snapshot) {
            throw Clusters.notFound("Snapshot " + uuid);
        }
        cluster.snapshotGenerations.remove(uuid);
        for (VmSnapshotDefStatusSnapshotFileList file : snapshot.getStatus().getSnapshotFileList()) {
            cluster.files.remove(file.getSnapshotFilePath());
        }
        DeleteDtoAcropolisReturnValueDTOTaskIdDTO response = new DeleteDtoAcropolisReturnValueDTOTaskIdDTO();
        response.setTaskUuid(cluster.task(true, uuid, null));
        return response;
    }
}
