// Stand-in for the vSphere SDK data object DistributedVirtualSwitchPortConnection (a plain class).
package com.vmware.vim25;

public class DistributedVirtualSwitchPortConnection extends DynamicData {
    public String switchUuid;

    public String getSwitchUuid() {
        return this.switchUuid;
    }

    public void setSwitchUuid(String switchUuid) {
        this.switchUuid = switchUuid;
    }

    public String portgroupKey;

    public String getPortgroupKey() {
        return this.portgroupKey;
    }

    public void setPortgroupKey(String portgroupKey) {
        this.portgroupKey = portgroupKey;
    }

    public String portKey;

    public String getPortKey() {
        return this.portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
    }

    public Integer connectionCookie;

    public Integer getConnectionCookie() {
        return this.connectionCookie;
    }

    public void setConnectionCookie(Integer connectionCookie) {
        this.connectionCookie = connectionCookie;
    }
}
