// Stand-in for the vSphere SDK data object HostScsiTopology (a plain class).
package com.vmware.vim25;

public class HostScsiTopology extends DynamicData {
    public HostScsiTopologyInterface[] adapter;

    public HostScsiTopologyInterface[] getAdapter() {
        return this.adapter;
    }

    public void setAdapter(HostScsiTopologyInterface[] adapter) {
        this.adapter = adapter;
    }
}
