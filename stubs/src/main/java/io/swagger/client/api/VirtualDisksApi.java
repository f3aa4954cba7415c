// Stands in for the Nutanix v2 virtual disks API, answering from the in-memory inventory.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoApplianceConfigurationVirtualDiskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class VirtualDisksApi {

    private final ApiClient2 apiClient;

    public VirtualDisksApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    public GetDtoApplianceConfigurationVirtualDiskDTO getVirtualDisk(String uuid, String projection) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        for (GetDtoUhuraVmConfigDTO vm : cluster.vms.values()) {
            for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
                if (!disk.isIsCdrom() && uuid.equals(disk.getDiskAddress().getVmdiskUuid())) {
                    GetDtoApplianceConfigurationVirtualDiskDTO virtualDisk = new GetDtoApplianceConfigurationVirtualDiskDTO();
                    virtualDisk.setUuid(uuid);
                    virtualDisk.setNutanixNfsfilePath(disk.getDiskAddress().getNdfsFilepath());
                    virtualDisk.setDiskCapacityInBytes(disk.getSize());
                    return virtualDisk;
                }
            }
        }
        throw Clusters.notFound("Virtual disk " + uuid);
    }
}
