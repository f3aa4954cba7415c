// Stand-in for the vSphere SDK data object HostDatastoreBrowserSearchResults (a plain class).
package com.vmware.vim25;

public class HostDatastoreBrowserSearchResults extends DynamicData {
    public FileInfo[] file;

    public FileInfo[] getFile() {
        return this.file;
    }

    public void setFile(FileInfo[] file) {
        this.file = file;
    }

    public ManagedObjectReference datastore;

    public ManagedObjectReference getDatastore() {
        return this.datastore;
    }

    public void setDatastore(ManagedObjectReference datastore) {
        this.datastore = datastore;
    }

    public String folderPath;

    public String getFolderPath() {
        return this.folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }
}
