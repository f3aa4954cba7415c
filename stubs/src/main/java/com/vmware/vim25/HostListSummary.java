// Stand-in for the vSphere SDK data object HostListSummary (a plain class).
package com.vmware.vim25;

public class HostListSummary extends DynamicData {
    public ManagedObjectReference host;

    public ManagedObjectReference getHost() {
        return this.host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public HostConfigSummary config;

    public HostConfigSummary getConfig() {
        return this.config;
    }

    public void setConfig(HostConfigSummary config) {
        this.config = config;
    }
}
