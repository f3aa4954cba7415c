// Stand-in for the vSphere SDK data object HostPortGroupSpec (a plain class).
package com.vmware.vim25;

public class HostPortGroupSpec extends DynamicData {
    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int vlanId;

    public int getVlanId() {
        return this.vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public String vswitchName;

    public String getVswitchName() {
        return this.vswitchName;
    }

    public void setVswitchName(String vswitchName) {
        this.vswitchName = vswitchName;
    }

    public HostNetworkPolicy policy;

    public HostNetworkPolicy getPolicy() {
        return this.policy;
    }

    public void setPolicy(HostNetworkPolicy policy) {
        this.policy = policy;
    }
}
