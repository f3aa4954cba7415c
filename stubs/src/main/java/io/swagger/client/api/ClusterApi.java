// Stands in for the Nutanix v2 cluster API, answering from the in-memory inventory.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoClusterInfoDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class ClusterApi {

    private final ApiClient2 apiClient;

    public ClusterApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    public GetDtoClusterInfoDTO getClusterInfo() throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        GetDtoClusterInfoDTO info = new GetDtoClusterInfoDTO();
        info.setName(cluster.getName());
        info.setVersion(cluster.getVersion());
        return info;
    }
}
