// Stand-in for the vSphere SDK data object VirtualMachineProfileRawData (a plain class).
package com.vmware.vim25;

public class VirtualMachineProfileRawData extends DynamicData {
    public String extensionKey;

    public String getExtensionKey() {
        return this.extensionKey;
    }

    public void setExtensionKey(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    public String objectData;

    public String getObjectData() {
        return this.objectData;
    }

    public void setObjectData(String objectData) {
        this.objectData = objectData;
    }
}
