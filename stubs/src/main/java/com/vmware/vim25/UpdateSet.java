// Stand-in for the vSphere SDK data object UpdateSet (a plain class).
package com.vmware.vim25;

public class UpdateSet extends DynamicData {
    public String version;

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public PropertyFilterUpdate[] filterSet;

    public PropertyFilterUpdate[] getFilterSet() {
        return this.filterSet;
    }

    public void setFilterSet(PropertyFilterUpdate[] filterSet) {
        this.filterSet = filterSet;
    }
}
