// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class GetDtoApplianceConfigurationVirtualDiskDTO {

    private String uuid;
    private String nutanixNfsfilePath;
    private Long diskCapacityInBytes;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNutanixNfsfilePath() {
        return nutanixNfsfilePath;
    }

    public void setNutanixNfsfilePath(String nutanixNfsfilePath) {
        this.nutanixNfsfilePath = nutanixNfsfilePath;
    }

    public Long getDiskCapacityInBytes() {
        return diskCapacityInBytes;
    }

    public void setDiskCapacityInBytes(Long diskCapacityInBytes) {
        this.diskCapacityInBytes = diskCapacityInBytes;
    }
}
