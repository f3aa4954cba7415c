// Stands in for the Nutanix v2 tasks API, answering from the in-memory inventory.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoErgonTaskDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class TasksApi {

    private final ApiClient2 apiClient;

    public TasksApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    public GetDtoErgonTaskDTO getTask(String uuid, Boolean includeSubtasksInfo) throws ApiException {
        GetDtoErgonTaskDTO task = Clusters.of(apiClient).tasks.get(uuid);
        if (null == task) {
            throw Clusters.notFound("Task " + uuid);
        }
        return Inventory.copy(task, GetDtoErgonTaskDTO.class);
    }
}
