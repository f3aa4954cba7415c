// Stand-in for the vSphere SDK data object HostInternetScsiTargetTransport (a plain class).
package com.vmware.vim25;

public class HostInternetScsiTargetTransport extends HostTargetTransport {
    public String iScsiName;

    public String getIScsiName() {
        return this.iScsiName;
    }

    public void setIScsiName(String iScsiName) {
        this.iScsiName = iScsiName;
    }
}
