// Stand-in for the vSphere SDK data object ServiceContent (a plain class).
package com.vmware.vim25;

public class ServiceContent extends DynamicData {
    public AboutInfo about;

    public AboutInfo getAbout() {
        return this.about;
    }

    public void setAbout(AboutInfo about) {
        this.about = about;
    }

    public ManagedObjectReference storageResourceManager;

    public ManagedObjectReference getStorageResourceManager() {
        return this.storageResourceManager;
    }

    public void setStorageResourceManager(ManagedObjectReference storageResourceManager) {
        this.storageResourceManager = storageResourceManager;
    }
}
