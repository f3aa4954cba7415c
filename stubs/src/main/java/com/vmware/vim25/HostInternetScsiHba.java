// Stand-in for the vSphere SDK data object HostInternetScsiHba (a plain class).
package com.vmware.vim25;

public class HostInternetScsiHba extends HostHostBusAdapter {
    public String iScsiName;

    public String getIScsiName() {
        return this.iScsiName;
    }

    public void setIScsiName(String iScsiName) {
        this.iScsiName = iScsiName;
    }
}
