// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

import java.util.List;

/** The server behind an instance (or a host): its host, cluster, power state, placement and adapters. */
public class ServerDto {
    private Long id;
    private String uuid;
    private String name;
    private ServerDto parentServer;
    private ClusterDto serverGroup;
    private String powerState;
    private String placementStrategy;
    private Long serverOsId;
    private List<NetworkInterfaceDto> interfaces;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ServerDto getParentServer() {
        return parentServer;
    }

    public void setParentServer(ServerDto parentServer) {
        this.parentServer = parentServer;
    }

    public ClusterDto getServerGroup() {
        return serverGroup;
    }

    public void setServerGroup(ClusterDto serverGroup) {
        this.serverGroup = serverGroup;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public String getPlacementStrategy() {
        return placementStrategy;
    }

    public void setPlacementStrategy(String placementStrategy) {
        this.placementStrategy = placementStrategy;
    }

    public Long getServerOsId() {
        return serverOsId;
    }

    public void setServerOsId(Long serverOsId) {
        this.serverOsId = serverOsId;
    }

    public List<NetworkInterfaceDto> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<NetworkInterfaceDto> interfaces) {
        this.interfaces = interfaces;
    }
}
