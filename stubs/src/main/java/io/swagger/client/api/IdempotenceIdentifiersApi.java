// Stands in for the Nutanix v3 idempotence identifiers API: issues fresh UUIDs.
package io.swagger.client.api;

import io.swagger.client.model.IdempotenceIdentifiersInput;
import io.swagger.client.model.IdempotenceIdentifiersResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nutanix.v3.ApiClient3;
import nutanix.v3.ApiException;

public class IdempotenceIdentifiersApi {

    private final ApiClient3 apiClient;

    public IdempotenceIdentifiersApi(ApiClient3 apiClient) {
        this.apiClient = apiClient;
    }

    public IdempotenceIdentifiersResponse idempotenceIdentifiersPost(IdempotenceIdentifiersInput input) throws ApiException {
        Clusters.of(apiClient);
        if (null == input.getClientIdentifier() || null == input.getCount() || input.getCount() < 1) {
            throw new ApiException(422, "Invalid idempotence identifiers request");
        }
        List<String> uuids = new ArrayList<>(input.getCount());
        for (int i = 0; i < input.getCount(); i++) {
            uuids.add(UUID.randomUUID().toString());
        }
        IdempotenceIdentifiersResponse response = new IdempotenceIdentifiersResponse();
        response.setUuidList(uuids);
        return response;
    }
}
