// Stand-in for the vSphere SDK data object ManagedObjectReference (a plain class).
package com.vmware.vim25;

public class ManagedObjectReference extends DynamicData {
    public String type;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String value;

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
