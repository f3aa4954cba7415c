// Stand-in for the vSphere SDK data object HostScsiTopologyInterface (a plain class).
package com.vmware.vim25;

public class HostScsiTopologyInterface extends DynamicData {
    public String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String adapter;

    public String getAdapter() {
        return this.adapter;
    }

    public void setAdapter(String adapter) {
        this.adapter = adapter;
    }

    public HostScsiTopologyTarget[] target;

    public HostScsiTopologyTarget[] getTarget() {
        return this.target;
    }

    public void setTarget(HostScsiTopologyTarget[] target) {
        this.target = target;
    }
}
