// Stands in for the Nutanix v2 networks API, answering from the in-memory inventory.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class NetworksApi {

    private final ApiClient2 apiClient;

    public NetworksApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    public GetDtoAcropolisNetworkConfigDTO getNetwork(String uuid) throws ApiException {
        GetDtoAcropolisNetworkConfigDTO network = Clusters.of(apiClient).getNetwork(uuid);
        if (null == network) {
            throw Clusters.notFound("Network " + uuid);
        }
        return Inventory.copy(network, GetDtoAcropolisNetworkConfigDTO.class);
    }
}
