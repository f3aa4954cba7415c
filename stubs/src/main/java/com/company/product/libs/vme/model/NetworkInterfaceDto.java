// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

import java.util.Map;

/** A network adapter of a VM: its network, MAC and IP settings. */
public class NetworkInterfaceDto {
    private String name;
    private NetworkDto network;
    private String macAddress;
    private String ipMode;
    private String ipAddress;
    private Boolean dhcp;
    private Boolean primaryInterface;
    private Boolean active;
    private Map<String, Object> networkPool;
    private Map<String, Object> networkGroup;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NetworkDto getNetwork() {
        return network;
    }

    public void setNetwork(NetworkDto network) {
        this.network = network;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIpMode() {
        return ipMode;
    }

    public void setIpMode(String ipMode) {
        this.ipMode = ipMode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Boolean getDhcp() {
        return dhcp;
    }

    public void setDhcp(Boolean dhcp) {
        this.dhcp = dhcp;
    }

    public Boolean getPrimaryInterface() {
        return primaryInterface;
    }

    public void setPrimaryInterface(Boolean primaryInterface) {
        this.primaryInterface = primaryInterface;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Map<String, Object> getNetworkPool() {
        return networkPool;
    }

    public void setNetworkPool(Map<String, Object> networkPool) {
        this.networkPool = networkPool;
    }

    public Map<String, Object> getNetworkGroup() {
        return networkGroup;
    }

    public void setNetworkGroup(Map<String, Object> networkGroup) {
        this.networkGroup = networkGroup;
    }
}
