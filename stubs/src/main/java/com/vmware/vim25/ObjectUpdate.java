// Stand-in for the vSphere SDK data object ObjectUpdate (a plain class).
package com.vmware.vim25;

public class ObjectUpdate extends DynamicData {
    public ObjectUpdateKind kind;

    public ObjectUpdateKind getKind() {
        return this.kind;
    }

    public void setKind(ObjectUpdateKind kind) {
        this.kind = kind;
    }

    public ManagedObjectReference obj;

    public ManagedObjectReference getObj() {
        return this.obj;
    }

    public void setObj(ManagedObjectReference obj) {
        this.obj = obj;
    }

    public PropertyChange[] changeSet;

    public PropertyChange[] getChangeSet() {
        return this.changeSet;
    }

    public void setChangeSet(PropertyChange[] changeSet) {
        this.changeSet = changeSet;
    }
}
