// Stand-in for the vSphere SDK data object ManagedByInfo (a plain class).
package com.vmware.vim25;

public class ManagedByInfo extends DynamicData {
    public String extensionKey;

    public String getExtensionKey() {
        return this.extensionKey;
    }

    public void setExtensionKey(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    public String type;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
