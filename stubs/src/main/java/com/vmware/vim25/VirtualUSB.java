// Stand-in for the vSphere SDK data object VirtualUSB (a plain class).
package com.vmware.vim25;

public class VirtualUSB extends VirtualDevice {
    public boolean connected;

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Integer vendor;

    public Integer getVendor() {
        return this.vendor;
    }

    public void setVendor(Integer vendor) {
        this.vendor = vendor;
    }

    public Integer product;

    public Integer getProduct() {
        return this.product;
    }

    public void setProduct(Integer product) {
        this.product = product;
    }

    public String[] family;

    public String[] getFamily() {
        return this.family;
    }

    public void setFamily(String[] family) {
        this.family = family;
    }

    public String[] speed;

    public String[] getSpeed() {
        return this.speed;
    }

    public void setSpeed(String[] speed) {
        this.speed = speed;
    }
}
