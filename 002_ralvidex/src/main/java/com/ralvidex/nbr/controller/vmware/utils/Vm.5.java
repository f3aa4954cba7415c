package com.ralvidex.nbr.controller.vmware.utils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromRemotePassthroughBackingInfo;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualFloppyRemoteDeviceBackingInfo;
import com.vmware.vim25.VirtualKeyboard;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.VirtualNVMEController;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualPCIPassthrough;
import com.vmware.vim25.VirtualPS2Controller;
import com.vmware.vim25.VirtualParallelPort;
import com.vmware.vim25.VirtualParallelPortDeviceBackingInfo;
import com.vmware.vim25.VirtualPointingDevice;
import com.vmware.vim25.VirtualPrecisionClock;
import com.vmware.vim25.VirtualPrecisionClockSystemClockBackingInfo;
import com.vmware.vim25.VirtualSCSIPassthrough;
import com.vmware.vim25.VirtualSIOController;
import com.vmware.vim25.VirtualSerialPort;
import com.vmware.vim25.VirtualSerialPortDeviceBackingInfo;
import com.vmware.vim25.VirtualSoundCard;
import com.vmware.vim25.VirtualUSB;
import com.vmware.vim25.VirtualUSBRemoteHostBackingInfo;
import com.vmware.vim25.VirtualUSBUSBBackingInfo;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;
import java.util.ArrayList;
import java.util.Map;

public class Vm {

    // region Other methods

    private static void replicateOtherDeviceFromBackupIfNeeded(VmwareBackup.Vm.Device backup, VirtualDevice[] targetHardware, OperationTicket ticket, ArrayList<VirtualDeviceConfigSpec> devices, VmwareService service) throws ActionException {
        try {
            Class type = Class.forName(backup.getType());
            // The type name from the backup is loaded reflectively, so any name that is not a
            // no-arg VirtualDevice subclass fails here. Load and instantiation errors become
            // DEVICE_OPERATION failures, and a ClassCastException passes through unwrapped.
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            // Sound cards and SCSI/PCI passthrough devices are never replicated. They yield no
            // spec at all, not even a REMOVE of a mismatching target device.
            if (!(device instanceof VirtualSoundCard) && !(device instanceof VirtualSCSIPassthrough) && !(device instanceof VirtualPCIPassthrough)) {
                VirtualDevice targetDevice = null;
                for (VirtualDevice currentDevice : targetHardware) {
                    if (currentDevice.getKey() == backup.getKey()) {
                        targetDevice = currentDevice;
                        break;
                    }
                }
                // Keyboard, pointing, floppy, CD-ROM, PS/2, PCI, SIO, USB and NVMe devices that
                // already sit at the same key on the target are left untouched. No spec is added
                // for them.
                if ((null != targetDevice) && (targetDevice instanceof VirtualKeyboard || targetDevice instanceof VirtualPointingDevice || targetDevice instanceof VirtualFloppy || targetDevice instanceof VirtualCdrom
                        || targetDevice instanceof VirtualPS2Controller || targetDevice instanceof VirtualPCIController || targetDevice instanceof VirtualSIOController
                        || (targetDevice instanceof VirtualUSB) || (targetDevice instanceof VirtualNVMEController))) {
                    return;
                }
                // A device with the same key but a different class cannot be edited in place, so
                // it is removed and then treated as absent, which leads to an ADD below. This puts
                // REMOVE before ADD for that key in the list.
                if ((null != targetDevice) && (false == targetDevice.getClass().equals(type))) {
                    VirtualDeviceConfigSpec removedSpec = initDeviceConfigSpec(targetDevice, VirtualDeviceConfigSpecOperation.REMOVE, null);
                    devices.add(removedSpec);
                    targetDevice = null;
                }

                boolean isEdit = false;
                if (null != targetDevice) {
                    // A true result means no change spec is needed for this device, so the method
                    // returns without adding anything.
                    if (updateDeviceByBackup(backup, targetDevice, ticket)) {
                        return;
                    }
                    // A controller that differs from the backup is removed and added again rather
                    // than edited. Other device kinds are edited in place.
                    if (device instanceof VirtualController) {
                        VirtualDeviceConfigSpec spec = initDeviceConfigSpec(targetDevice, VirtualDeviceConfigSpecOperation.REMOVE, null);
                        devices.add(spec);
                    } else {
                        isEdit = true;
                    }
                } else {
                    // restoreOthersDevice returns null for sound cards and SCSI/PCI passthrough.
                    // Those types are filtered out above, so this path always builds a device.
                    targetDevice = restoreOthersDevice(backup, ticket);
                }
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setDevice(targetDevice);
                spec.setOperation(isEdit ? VirtualDeviceConfigSpecOperation.EDIT : VirtualDeviceConfigSpecOperation.ADD);
                devices.add(spec);
            }
        } catch (ClassNotFoundException e) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
        } catch (IllegalAccessException e) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
        } catch (InstantiationException e) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
        }
    }

    private static VirtualDevice restoreOthersDevice(VmwareBackup.Vm.Device backup, OperationTicket ticket) throws ActionException {
        try {
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            if ((device instanceof VirtualSoundCard) || (device instanceof VirtualSCSIPassthrough) || (device instanceof VirtualPCIPassthrough)) {
                return null;
            }

            // Device attributes are restored first, and the backing is set afterwards so that it
            // replaces any backing those attributes may have set.
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attribute, backup, device, ticket);
            }

            if (backup.hasBacking()) {
                VirtualDeviceBackingInfo backing = null;
                Class type = Class.forName(backup.getBacking().getType());
                // CD-ROM and floppy drives get a remote-passthrough backing with an empty device
                // name whatever their backed-up backing type was. Only the exclusive and
                // auto-detect flags are carried over.
                if (device instanceof VirtualCdrom) {
                    backing = new VirtualCdromRemotePassthroughBackingInfo();
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setDeviceName("");
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setExclusive(backup.getBacking().getExclusive());
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                } else {
                    if (device instanceof VirtualFloppy) {
                        backing = new VirtualFloppyRemoteDeviceBackingInfo();
                        ((VirtualFloppyRemoteDeviceBackingInfo) backing).setDeviceName("");
                        ((VirtualFloppyRemoteDeviceBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                    } else {
                        // A precision-clock system-clock backing is rebuilt with a null protocol
                        // instead of copying attributes. Every other backing type is instantiated
                        // reflectively and filled from BACKING_ATTRIBUTES.
                        if (type.equals(VirtualPrecisionClockSystemClockBackingInfo.class)) {
                            backing = new VirtualPrecisionClockSystemClockBackingInfo();
                            ((VirtualPrecisionClockSystemClockBackingInfo) backing).setProtocol(null);
                        } else {
                            backing = (VirtualDeviceBackingInfo) type.newInstance();
                            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                                Attribute.restore(attribute, backup.getBacking(), backing, ticket);
                            }
                        }
                    }
                }
                device.setBacking(backing);
            }
            return device;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
        }
    }

    /**
     * This is the live-device counterpart of replicateOtherDeviceFromBackupIfNeeded. It follows
     * the same skip, remove, edit and add rules, but builds a new device by cloning instead of
     * restoring from a backup record.
     */
    private static void replicateOtherDeviceIfNeeded(VirtualDevice device, VirtualDevice[] targetHardware, OperationTicket ticket, ArrayList<VirtualDeviceConfigSpec> devices, VmwareService service) throws ActionException {
        if (!(device instanceof VirtualSoundCard) && !(device instanceof VirtualSCSIPassthrough) && !(device instanceof VirtualPCIPassthrough)) {
            VirtualDevice targetDevice = null;
            for (VirtualDevice currentDevice : targetHardware) {
                if (currentDevice.getKey() == device.getKey()) {
                    targetDevice = currentDevice;
                    break;
                }
            }
            if ((null != targetDevice) && (targetDevice instanceof VirtualKeyboard || targetDevice instanceof VirtualPointingDevice || targetDevice instanceof VirtualFloppy || targetDevice instanceof VirtualCdrom
                    || targetDevice instanceof VirtualPS2Controller || targetDevice instanceof VirtualPCIController || targetDevice instanceof VirtualSIOController
                    || (targetDevice instanceof VirtualUSB) || (targetDevice instanceof VirtualNVMEController))) {
                return;
            }
            if ((null != targetDevice) && (false == targetDevice.getClass().equals(device.getClass()))) {
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setDevice(targetDevice);
                spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                devices.add(spec);
                targetDevice = null;
            }
            boolean isEdit = false;
            if (null != targetDevice) {
                if (updateVirtualDevice(device, targetDevice, ticket)) {
                    return;
                }
                if (device instanceof VirtualController) {
                    VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                    spec.setDevice(targetDevice);
                    spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                    devices.add(spec);
                } else {
                    isEdit = true;
                }
            } else {
                targetDevice = cloneVirtualDevice(device, ticket);
                // Newly added floppy and CD-ROM drives always get a disconnected
                // remote-passthrough backing with auto-detect off, so the source's host media is
                // never carried over.
                if (targetDevice instanceof VirtualFloppy) {
                    VirtualFloppyRemoteDeviceBackingInfo passthroughBacking = new VirtualFloppyRemoteDeviceBackingInfo();
                    passthroughBacking.setDeviceName("");
                    passthroughBacking.setUseAutoDetect(false);
                    targetDevice.setBacking(passthroughBacking);
                } else {
                    if (targetDevice instanceof VirtualCdrom) {
                        VirtualCdromRemotePassthroughBackingInfo passthroughBacking = new VirtualCdromRemotePassthroughBackingInfo();
                        passthroughBacking.setDeviceName("");
                        passthroughBacking.setExclusive(false);
                        passthroughBacking.setUseAutoDetect(false);
                        targetDevice.setBacking(passthroughBacking);
                    } else {
                        if (targetDevice instanceof VirtualMachineVideoCard) {
                            VirtualMachineVideoCard video = (VirtualMachineVideoCard) targetDevice;
                            // An auto-detect video card is reset to 4096 KB of video RAM. The
                            // display count is forced to 1 only when it was already set.
                            if (null != video.isUseAutoDetect() && video.isUseAutoDetect()) {
                                video.setVideoRamSizeInKB(4096L);
                                if (null != video.getNumDisplays()) {
                                    video.setNumDisplays(1);
                                }
                            }
                        } else {
                            if (targetDevice instanceof VirtualSerialPort) {
                                VirtualDeviceBackingInfo backing = null;
                                VirtualSerialPortDeviceBackingInfo info = new VirtualSerialPortDeviceBackingInfo();
                                // Serial and parallel ports keep the source device name only when
                                // the source uses a device backing. Otherwise they get an empty
                                // name with auto-detect on.
                                if (device.getBacking() instanceof VirtualDeviceDeviceBackingInfo) {
                                    info.setDeviceName(((VirtualDeviceDeviceBackingInfo) device.getBacking()).getDeviceName());
                                } else {
                                    info.setDeviceName("");
                                    info.setUseAutoDetect(true);
                                }
                                targetDevice.setBacking(info);
                            } else {
                                if (targetDevice instanceof VirtualParallelPort) {
                                    VirtualDeviceBackingInfo backing = null;
                                    VirtualParallelPortDeviceBackingInfo info = new VirtualParallelPortDeviceBackingInfo();
                                    if (device.getBacking() instanceof VirtualDeviceDeviceBackingInfo) {
                                        info.setDeviceName(((VirtualDeviceDeviceBackingInfo) device.getBacking()).getDeviceName());
                                    } else {
                                        info.setDeviceName("");
                                    }
                                    info.setUseAutoDetect(true);
                                    targetDevice.setBacking(info);
                                } else {
                                    if ((targetDevice instanceof VirtualUSB) && null != device.getBacking() && device.getBacking() instanceof VirtualDeviceDeviceBackingInfo) {
                                        VirtualDeviceDeviceBackingInfo backing = (VirtualDeviceDeviceBackingInfo) device.getBacking();
                                        VirtualDeviceDeviceBackingInfo usbBacking = null;
                                        if (backing instanceof VirtualUSBRemoteHostBackingInfo) {
                                            usbBacking = new VirtualUSBRemoteHostBackingInfo();
                                            if (null != ((VirtualUSBRemoteHostBackingInfo) backing).getHostname()) {
                                                ((VirtualUSBRemoteHostBackingInfo) usbBacking).setHostname(((VirtualUSBRemoteHostBackingInfo) backing).getHostname());
                                            }
                                        } else {
                                            // USB backings other than remote-host and USB-USB are
                                            // rejected with ATTRIBUTE_OPERATION, carrying the
                                            // backing class name.
                                            if (!(backing instanceof VirtualUSBUSBBackingInfo)) {
                                                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, backing.getClass().getName());
                                            }
                                            usbBacking = new VirtualUSBUSBBackingInfo();
                                        }
                                        usbBacking.setDeviceName(backing.getDeviceName());
                                        // A null auto-detect flag counts as false. With that and
                                        // an empty name the device is still added, but a warning
                                        // is logged.
                                        usbBacking.setUseAutoDetect(Boolean.TRUE.equals(backing.isUseAutoDetect()));
                                        if (!usbBacking.isUseAutoDetect() && (null == usbBacking.getDeviceName() || usbBacking.getDeviceName().isEmpty())) {
                                            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Empty USB deviceName while autoDetect=false. Name=" + ticket.getName());
                                        }
                                        targetDevice.setBacking(usbBacking);
                                    } else {
                                        // Other devices keep whatever backing the clone produced,
                                        // except precision clocks, whose system-clock backing is
                                        // rebuilt with a null protocol.
                                        if ((targetDevice instanceof VirtualPrecisionClock) && null != device.getBacking() && device.getBacking() instanceof VirtualPrecisionClockSystemClockBackingInfo) {
                                            VirtualPrecisionClockSystemClockBackingInfo precisionClockBacking = new VirtualPrecisionClockSystemClockBackingInfo();
                                            precisionClockBacking.setProtocol(null);
                                            targetDevice.setBacking(precisionClockBacking);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
            spec.setDevice(targetDevice);
            spec.setOperation(isEdit ? VirtualDeviceConfigSpecOperation.EDIT : VirtualDeviceConfigSpecOperation.ADD);
            devices.add(spec);
        }
    }

    /**
     * This builds a reference to a VirtualMachine from its managed-object id only, without
     * contacting the server.
     */
    public static ManagedObjectReference newMor(String vmMor) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.setValue(vmMor);
        return mor;
    }

    public static VirtualMachine newObject(String vmMor, VmwareService service) throws ActionException {
        return new VirtualMachine(service.getServerConnection(), newMor(vmMor));
    }

    public static void uploadFiles(VirtualMachine vm, Map<String, Vm.FileTicket> files, VmwareService service) throws ActionException {
        ManagedEntity entity;
        // Walk up the inventory to the datacenter that holds the VM
        for (entity = vm.getParent(); null != entity && false == entity.getMOR().getType().equals("Datacenter"); entity = entity.getParent()) {
            ;
        }
        String folder = null;
        String datastore = null;
        String vmPath = vm.getConfig().getFiles().getVmPathName();
        // A datastore path looks like "[datastore] folder/file"
        if (false == vmPath.startsWith("[")) {
            datastore = vmPath;
            folder = vm.getName() + '/';
        } else {
            // A bracketed path such as "[ds1] vm1/vm1.vmx" gives datastore "ds1" and folder
            // "vm1/", since the +2 skips the "] " and lastIndexOf('/') + 1 keeps the trailing
            // slash. A path with no slash after the bracket yields an empty folder.
            datastore = vmPath.substring(1, vmPath.indexOf(']'));
            folder = vmPath.substring(vmPath.indexOf(']') + 2, vmPath.lastIndexOf('/') + 1);
        }
        for (Vm.FileTicket file : files.values()) {
            // Tickets with null content are skipped, so only files that carry data are uploaded,
            // each under folder + label.
            if (null != file.getContent()) {
                service.putFile(entity.getName(), datastore, folder + file.getLabel(), file.getContent());
            }
        }
    }

    // endregion Other methods
}
