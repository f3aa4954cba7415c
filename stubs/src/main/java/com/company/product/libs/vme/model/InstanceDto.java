// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

import java.util.List;

/** An instance (VM) of the manager: its layout, OS type, volumes and containers. */
public class InstanceDto {
    private Long id;
    private String name;
    private Long zoneId;
    private Long layoutId;
    private Long osTypeId;
    private String status;
    private List<VolumeDto> volumes;
    private List<ContainerDetailDto> containerDetails;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public Long getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(Long layoutId) {
        this.layoutId = layoutId;
    }

    public Long getOsTypeId() {
        return osTypeId;
    }

    public void setOsTypeId(Long osTypeId) {
        this.osTypeId = osTypeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<VolumeDto> getVolumes() {
        return volumes;
    }

    public void setVolumes(List<VolumeDto> volumes) {
        this.volumes = volumes;
    }

    public List<ContainerDetailDto> getContainerDetails() {
        return containerDetails;
    }

    public void setContainerDetails(List<ContainerDetailDto> containerDetails) {
        this.containerDetails = containerDetails;
    }
}
