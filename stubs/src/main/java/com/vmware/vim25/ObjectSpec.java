// Stand-in for the vSphere SDK data object ObjectSpec (a plain class).
package com.vmware.vim25;

public class ObjectSpec extends DynamicData {
    public ManagedObjectReference obj;

    public ManagedObjectReference getObj() {
        return this.obj;
    }

    public void setObj(ManagedObjectReference obj) {
        this.obj = obj;
    }

    public Boolean skip;

    public Boolean isSkip() {
        return this.skip;
    }

    public void setSkip(Boolean skip) {
        this.skip = skip;
    }

    public SelectionSpec[] selectSet;

    public SelectionSpec[] getSelectSet() {
        return this.selectSet;
    }

    public void setSelectSet(SelectionSpec[] selectSet) {
        this.selectSet = selectSet;
    }
}
