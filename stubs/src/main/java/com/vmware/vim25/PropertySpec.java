// Stand-in for the vSphere SDK data object PropertySpec (a plain class).
package com.vmware.vim25;

public class PropertySpec extends DynamicData {
    public String type;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean all;

    public Boolean isAll() {
        return this.all;
    }

    public void setAll(Boolean all) {
        this.all = all;
    }

    public String[] pathSet;

    public String[] getPathSet() {
        return this.pathSet;
    }

    public void setPathSet(String[] pathSet) {
        this.pathSet = pathSet;
    }
}
