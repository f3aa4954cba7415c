// Stand-in for the vSphere SDK data object KeyProviderId (a plain class).
package com.vmware.vim25;

public class KeyProviderId extends DynamicData {
    public String id;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
