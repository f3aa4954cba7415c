// Stands in for the Nutanix v3 VMs API, answering from the in-memory inventory.
package io.swagger.client.api;

import io.swagger.client.model.VmIntentResponse;

import nutanix.v3.ApiClient3;
import nutanix.v3.ApiException;

public class VmsApiV3 {

    private final ApiClient3 apiClient;

    public VmsApiV3(ApiClient3 apiClient) {
        this.apiClient = apiClient;
    }

    public VmIntentResponse vmsUuidGet(String uuid) throws ApiException {
        if (null == Clusters.of(apiClient).getVm(uuid)) {
            throw Clusters.notFound3("VM " + uuid);
        }
        VmIntentResponse response = new VmIntentResponse();
        response.setUuid(uuid);
        return response;
    }
}
