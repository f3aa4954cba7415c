// Stand-in for the vSphere SDK data object AboutInfo (a plain class).
package com.vmware.vim25;

public class AboutInfo extends DynamicData {
    public String apiType;

    public String getApiType() {
        return this.apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String apiVersion;

    public String getApiVersion() {
        return this.apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String build;

    public String getBuild() {
        return this.build;
    }

    public void setBuild(String build) {
        this.build = build;
    }
}
