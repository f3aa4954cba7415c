// Stand-in for the vSphere SDK data object ArrayOfHostDatastoreBrowserSearchResults (a plain class).
package com.vmware.vim25;

public class ArrayOfHostDatastoreBrowserSearchResults extends DynamicData {
    public HostDatastoreBrowserSearchResults[] HostDatastoreBrowserSearchResults;

    public HostDatastoreBrowserSearchResults[] getHostDatastoreBrowserSearchResults() {
        return this.HostDatastoreBrowserSearchResults;
    }

    public void setHostDatastoreBrowserSearchResults(HostDatastoreBrowserSearchResults[] HostDatastoreBrowserSearchResults) {
        this.HostDatastoreBrowserSearchResults = HostDatastoreBrowserSearchResults;
    }
}
