// Stand-in for the vSphere SDK data object PropertyChange (a plain class).
package com.vmware.vim25;

public class PropertyChange extends DynamicData {
    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object val;

    public Object getVal() {
        return this.val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}
