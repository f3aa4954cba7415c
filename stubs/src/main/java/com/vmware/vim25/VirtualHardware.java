// Stand-in for the vSphere SDK data object VirtualHardware (a plain class).
package com.vmware.vim25;

public class VirtualHardware extends DynamicData {
    public int numCPU;

    public int getNumCPU() {
        return this.numCPU;
    }

    public void setNumCPU(int numCPU) {
        this.numCPU = numCPU;
    }

    public Integer numCoresPerSocket;

    public Integer getNumCoresPerSocket() {
        return this.numCoresPerSocket;
    }

    public void setNumCoresPerSocket(Integer numCoresPerSocket) {
        this.numCoresPerSocket = numCoresPerSocket;
    }

    public int memoryMB;

    public int getMemoryMB() {
        return this.memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public Boolean virtualICH7MPresent;

    public Boolean isVirtualICH7MPresent() {
        return this.virtualICH7MPresent;
    }

    public void setVirtualICH7MPresent(Boolean virtualICH7MPresent) {
        this.virtualICH7MPresent = virtualICH7MPresent;
    }

    public Boolean virtualSMCPresent;

    public Boolean isVirtualSMCPresent() {
        return this.virtualSMCPresent;
    }

    public void setVirtualSMCPresent(Boolean virtualSMCPresent) {
        this.virtualSMCPresent = virtualSMCPresent;
    }

    public VirtualDevice[] device;

    public VirtualDevice[] getDevice() {
        return this.device;
    }

    public void setDevice(VirtualDevice[] device) {
        this.device = device;
    }

    public String motherboardLayout;

    public String getMotherboardLayout() {
        return this.motherboardLayout;
    }

    public void setMotherboardLayout(String motherboardLayout) {
        this.motherboardLayout = motherboardLayout;
    }

    public Integer simultaneousThreads;

    public Integer getSimultaneousThreads() {
        return this.simultaneousThreads;
    }

    public void setSimultaneousThreads(Integer simultaneousThreads) {
        this.simultaneousThreads = simultaneousThreads;
    }
}
