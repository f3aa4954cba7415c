// Stand-in for the vSphere SDK data object PropertyFilterSpec (a plain class).
package com.vmware.vim25;

public class PropertyFilterSpec extends DynamicData {
    public PropertySpec[] propSet;

    public PropertySpec[] getPropSet() {
        return this.propSet;
    }

    public void setPropSet(PropertySpec[] propSet) {
        this.propSet = propSet;
    }

    public ObjectSpec[] objectSet;

    public ObjectSpec[] getObjectSet() {
        return this.objectSet;
    }

    public void setObjectSet(ObjectSpec[] objectSet) {
        this.objectSet = objectSet;
    }
}
