// Stand-in for the vSphere SDK data object VirtualDeviceConfigSpec (a plain class).
package com.vmware.vim25;

public class VirtualDeviceConfigSpec extends DynamicData {
    public VirtualDeviceConfigSpecOperation operation;

    public VirtualDeviceConfigSpecOperation getOperation() {
        return this.operation;
    }

    public void setOperation(VirtualDeviceConfigSpecOperation operation) {
        this.operation = operation;
    }

    public VirtualDeviceConfigSpecFileOperation fileOperation;

    public VirtualDeviceConfigSpecFileOperation getFileOperation() {
        return this.fileOperation;
    }

    public void setFileOperation(VirtualDeviceConfigSpecFileOperation fileOperation) {
        this.fileOperation = fileOperation;
    }

    public VirtualDevice device;

    public VirtualDevice getDevice() {
        return this.device;
    }

    public void setDevice(VirtualDevice device) {
        this.device = device;
    }

    public VirtualMachineProfileSpec[] profile;

    public VirtualMachineProfileSpec[] getProfile() {
        return this.profile;
    }

    public void setProfile(VirtualMachineProfileSpec[] profile) {
        this.profile = profile;
    }
}
