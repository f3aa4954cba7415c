// Stand-in for the vSphere SDK helper that adds and removes the devices of a VM.
package com.vmware.vim25.mox;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import java.rmi.RemoteException;
import java.util.List;

public class VirtualMachineDeviceManager {
    private final VirtualMachine vm;

    public VirtualMachineDeviceManager(VirtualMachine vm) {
        this.vm = vm;
    }

    public Task removeDevices(List<VirtualDevice> devices, boolean destroyDeviceFiles) {
        VirtualDeviceConfigSpec[] changes = new VirtualDeviceConfigSpec[devices.size()];
        for (int i = 0; i < changes.length; i++) {
            changes[i] = new VirtualDeviceConfigSpec();
            changes[i].setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
            changes[i].setDevice(devices.get(i));
            if (destroyDeviceFiles) {
                changes[i].setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
            }
        }
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        spec.setDeviceChange(changes);
        return this.vm.reconfigVM_Task(spec);
    }

    /** Attaches an existing disk file on the first SCSI controller, at its first free unit. */
    public void addHardDisk(String diskFilePath, VirtualDiskMode diskMode) throws RemoteException {
        VirtualSCSIController controller = null;
        for (VirtualDevice device : this.vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualSCSIController && null == controller) {
                controller = (VirtualSCSIController) device;
            }
        }
        if (null == controller) {
            throw new com.vmware.vim25.NotSupported("The VM has no SCSI controller.");
        }
        int unit = 0;
        for (VirtualDevice device : this.vm.getConfig().getHardware().getDevice()) {
            if (null != device.getControllerKey() && device.getControllerKey() == controller.getKey() && null != device.getUnitNumber()) {
                unit = Math.max(unit, device.getUnitNumber() + 1);
            }
        }
        if (unit == 7) {
            unit++;
        }
        VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
        backing.setFileName(diskFilePath);
        backing.setDiskMode(diskMode.toString());
        VirtualDisk disk = new VirtualDisk();
        disk.setKey(-1);
        disk.setControllerKey(controller.getKey());
        disk.setUnitNumber(unit);
        disk.setBacking(backing);
        VirtualDeviceConfigSpec change = new VirtualDeviceConfigSpec();
        change.setOperation(VirtualDeviceConfigSpecOperation.ADD);
        change.setDevice(disk);
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        spec.setDeviceChange(new VirtualDeviceConfigSpec[] { change });
        Task task = this.vm.reconfigVM_Task(spec);
        if (!Task.SUCCESS.equals(task.waitForTask())) {
            throw new RemoteException(task.getTaskInfo().getError().getLocalizedMessage());
        }
    }
}
