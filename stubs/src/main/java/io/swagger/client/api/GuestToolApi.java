// Stands in for the Nutanix v1 guest tools API, on the guest tools state of the in-memory VMs.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;

import java.util.HashMap;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class GuestToolApi {

    private final ApiClient2 apiClient;

    public GuestToolApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    public ManageGuestToolConfigDTO getGuestToolInfo(String vmUuid) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        if (null == cluster.getVm(vmUuid)) {
            throw Clusters.notFound("VM " + vmUuid);
        }
        ManageGuestToolConfigDTO tools = cluster.guestTools.get(vmUuid);
        if (null == tools) {
            // A VM without guest tools reports them as disabled and not connected.
            tools = new ManageGuestToolConfigDTO();
            tools.setVmId(vmUuid);
            tools.setEnabled(false);
            tools.setCommunicationLinkActive(false);
            tools.setApplications(new HashMap<>());
            return tools;
        }
        return Inventory.copy(tools, ManageGuestToolConfigDTO.class);
    }

    public ManageGuestToolConfigDTO manageGuestTool(String vmUuid, ManageGuestToolConfigDTO config) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        if (null == cluster.getVm(vmUuid)) {
            throw Clusters.notFound("VM " + vmUuid);
        }
        ManageGuestToolConfigDTO tools = Inventory.copy(config, ManageGuestToolConfigDTO.class);
        tools.setVmId(vmUuid);
        cluster.guestTools.put(vmUuid, tools);
        return Inventory.copy(tools, ManageGuestToolConfigDTO.class);
    }

    /**
     * Mounts the guest tools image in the VM's first empty CD-ROM drive; false when it has none.
     */
    public Map<String, Boolean> mountGuestTool(String vmUuid) throws ApiException {
        GetDtoUhuraVmConfigDTO vm = Clusters.of(apiClient).getVm(vmUuid);
        if (null == vm) {
            throw Clusters.notFound("VM " + vmUuid);
        }
        boolean mounted = false;
        synchronized (vm) {
            for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
                if (disk.isIsCdrom() && disk.isIsEmpty()) {
                    disk.setIsEmpty(false);
                    mounted = true;
                    break;
                }
            }
        }
        Map<String, Boolean> result = new HashMap<>();
        result.put("value", mounted);
        return result;
    }
}
