// Stand-in for the vSphere SDK data object VirtualDeviceConnectInfo (a plain class).
package com.vmware.vim25;

public class VirtualDeviceConnectInfo extends DynamicData {
    public String migrateConnect;

    public String getMigrateConnect() {
        return this.migrateConnect;
    }

    public void setMigrateConnect(String migrateConnect) {
        this.migrateConnect = migrateConnect;
    }

    public boolean startConnected;

    public boolean isStartConnected() {
        return this.startConnected;
    }

    public void setStartConnected(boolean startConnected) {
        this.startConnected = startConnected;
    }

    public boolean allowGuestControl;

    public boolean isAllowGuestControl() {
        return this.allowGuestControl;
    }

    public void setAllowGuestControl(boolean allowGuestControl) {
        this.allowGuestControl = allowGuestControl;
    }

    public boolean connected;

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String status;

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
