// Stand-in for the vSphere SDK data object OptionValue (a plain class).
package com.vmware.vim25;

public class OptionValue extends DynamicData {
    public String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object value;

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
