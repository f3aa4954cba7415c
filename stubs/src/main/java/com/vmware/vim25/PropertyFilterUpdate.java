// Stand-in for the vSphere SDK data object PropertyFilterUpdate (a plain class).
package com.vmware.vim25;

public class PropertyFilterUpdate extends DynamicData {
    public ManagedObjectReference filter;

    public ManagedObjectReference getFilter() {
        return this.filter;
    }

    public void setFilter(ManagedObjectReference filter) {
        this.filter = filter;
    }

    public ObjectUpdate[] objectSet;

    public ObjectUpdate[] getObjectSet() {
        return this.objectSet;
    }

    public void setObjectSet(ObjectUpdate[] objectSet) {
        this.objectSet = objectSet;
    }
}
