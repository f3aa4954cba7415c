// Stand-in for the vSphere SDK data object VirtualMachineBootOptions (a plain class).
package com.vmware.vim25;

public class VirtualMachineBootOptions extends DynamicData {
    public Long bootDelay;

    public Long getBootDelay() {
        return this.bootDelay;
    }

    public void setBootDelay(Long bootDelay) {
        this.bootDelay = bootDelay;
    }

    public Boolean enterBIOSSetup;

    public Boolean isEnterBIOSSetup() {
        return this.enterBIOSSetup;
    }

    public void setEnterBIOSSetup(Boolean enterBIOSSetup) {
        this.enterBIOSSetup = enterBIOSSetup;
    }

    public Boolean efiSecureBootEnabled;

    public Boolean isEfiSecureBootEnabled() {
        return this.efiSecureBootEnabled;
    }

    public void setEfiSecureBootEnabled(Boolean efiSecureBootEnabled) {
        this.efiSecureBootEnabled = efiSecureBootEnabled;
    }

    public Boolean bootRetryEnabled;

    public Boolean isBootRetryEnabled() {
        return this.bootRetryEnabled;
    }

    public void setBootRetryEnabled(Boolean bootRetryEnabled) {
        this.bootRetryEnabled = bootRetryEnabled;
    }

    public Long bootRetryDelay;

    public Long getBootRetryDelay() {
        return this.bootRetryDelay;
    }

    public void setBootRetryDelay(Long bootRetryDelay) {
        this.bootRetryDelay = bootRetryDelay;
    }

    public VirtualMachineBootOptionsBootableDevice[] bootOrder;

    public VirtualMachineBootOptionsBootableDevice[] getBootOrder() {
        return this.bootOrder;
    }

    public void setBootOrder(VirtualMachineBootOptionsBootableDevice[] bootOrder) {
        this.bootOrder = bootOrder;
    }

    public String networkBootProtocol;

    public String getNetworkBootProtocol() {
        return this.networkBootProtocol;
    }

    public void setNetworkBootProtocol(String networkBootProtocol) {
        this.networkBootProtocol = networkBootProtocol;
    }
}
