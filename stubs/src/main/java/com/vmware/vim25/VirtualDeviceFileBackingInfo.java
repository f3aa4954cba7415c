// Stand-in for the vSphere SDK data object VirtualDeviceFileBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualDeviceFileBackingInfo extends VirtualDeviceBackingInfo {
    public String fileName;

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ManagedObjectReference datastore;

    public ManagedObjectReference getDatastore() {
        return this.datastore;
    }

    public void setDatastore(ManagedObjectReference datastore) {
        this.datastore = datastore;
    }
}
