// Stands in for the Nutanix v2 physical disks API; the controller only builds it.
package io.swagger.client.api;

import nutanix.v2.ApiClient2;

public class DisksApi {

    private final ApiClient2 apiClient;

    public DisksApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }
}
