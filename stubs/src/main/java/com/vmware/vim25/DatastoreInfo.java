// Stand-in for the vSphere SDK data object DatastoreInfo (a plain class).
package com.vmware.vim25;

public class DatastoreInfo extends DynamicData {
    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String url;

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
