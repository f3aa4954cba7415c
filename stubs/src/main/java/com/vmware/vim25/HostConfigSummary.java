// Stand-in for the vSphere SDK data object HostConfigSummary (a plain class).
package com.vmware.vim25;

public class HostConfigSummary extends DynamicData {
    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AboutInfo product;

    public AboutInfo getProduct() {
        return this.product;
    }

    public void setProduct(AboutInfo product) {
        this.product = product;
    }
}
