package com.ralvidex.nbr.controller.vmware.utils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualAHCIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualE1000e;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualKeyboard;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineVMCIDevice;
import com.vmware.vim25.VirtualMachineVMIROM;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.VirtualNVMEController;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualPCIPassthrough;
import com.vmware.vim25.VirtualPCNet32;
import com.vmware.vim25.VirtualPS2Controller;
import com.vmware.vim25.VirtualParallelPort;
import com.vmware.vim25.VirtualPointingDevice;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSIPassthrough;
import com.vmware.vim25.VirtualSIOController;
import com.vmware.vim25.VirtualSerialPort;
import com.vmware.vim25.VirtualSoundCard;
import com.vmware.vim25.VirtualSriovEthernetCard;
import com.vmware.vim25.VirtualUSB;
import com.vmware.vim25.VirtualUSBController;
import com.vmware.vim25.VirtualUSBXHCIController;
import com.vmware.vim25.VirtualVmxnet;
import com.vmware.vim25.VirtualVmxnet2;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.VirtualVmxnet3Vrdma;
import java.util.ArrayList;

public class Vm {
    // Turns a backed-up device description into VMX configuration lines.
    private static void recordDevice(VmwareBackup.Vm.Device backupDevice, 
                                     String deviceBusPrefix, 
                                     String controllerType,
                                     ArrayList<String> recoveries, 
                                     OperationTicket ticket, 
                                     VmwareService service) throws ActionException {
        VirtualDevice device;
        try {
            Class<?> deviceClass = Class.forName(backupDevice.getType(), false, Vm.class.getClassLoader());
            if (!VirtualDevice.class.isAssignableFrom(deviceClass)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported device type");
            }
            device = deviceClass.asSubclass(VirtualDevice.class).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
        }
        
        if (device instanceof VirtualIDEController || device instanceof VirtualPS2Controller
                || device instanceof VirtualPCIController || device instanceof VirtualSIOController
                || device instanceof VirtualKeyboard || device instanceof VirtualPointingDevice
                || device instanceof VirtualPCIPassthrough || device instanceof VirtualSCSIPassthrough
                || device instanceof VirtualMachineVMIROM || device instanceof VirtualUSB
                || device instanceof VirtualSoundCard) {
            // these devices are not written to the configuration
            return;
        }
        else if (device instanceof VirtualDisk) {
            if (deviceBusPrefix.isEmpty()) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Disk without bus prefix");
            }
            
            String label = StringUtils.normalizeDiskLabel(backupDevice.getDeviceInfo().getLabel());
            
            String datastoreUuid = (String) ticket.getDisksMap().get(label);
            if (null == datastoreUuid) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, 
                        "Skipping disk with label \"{0}\"", backupDevice.getDeviceInfo().getLabel());
                return;
            }
            
            DiskTicket disk = ticket.getDiskTicket(backupDevice.getBacking().getDiskUuid());
            disk.setLabel(label);
            if (backupDevice.hasCapacityInBytes() && backupDevice.getCapacityInBytes() > 0) {
                disk.setCapacity(backupDevice.getCapacityInBytes());
            } else {
                disk.setCapacity(backupDevice.getCapacityInKb() * 1024L);
            }
            disk.setDeviceKey(backupDevice.getKey());
            disk.setControllerKey(backupDevice.getControllerKey());
            disk.setUnitNumber(backupDevice.getUnitNumber());
            disk.setAdapterType(controllerType);
            if (backupDevice.getBacking().getThinProvisioned() || ticket.forceThinDisks) {
                disk.setDiskType("thin");
            } else if (backupDevice.getBacking().getEagerlyScrub()) {
                disk.setDiskType("eagerzeroedthick");
            } else {
                disk.setDiskType("zeroedthick");
            }
            
            deviceBusPrefix += (":" + backupDevice.getUnitNumber() + ".");
            recoveries.add(deviceBusPrefix + "present = \"TRUE\"");
            if (datastoreUuid.equals(ticket.getDatastore())) {
                recoveries.add(deviceBusPrefix + "fileName = \"" + disk.getUuid() + ".vmdk\"");
            } else {
                recoveries.add(deviceBusPrefix + "fileName = \"/vmfs/volumes/" + datastoreUuid + "/" + ticket.getFsVmName() + "/" + disk.getUuid() + ".vmdk\"");
            }
            if (controllerType.equals("buslogic") || controllerType.equals("lsilogic")) {
                recoveries.add(deviceBusPrefix + "deviceType = \"scsi-hardDisk\"");
            }
            return;
        }
        else if (device instanceof VirtualCdrom) {
            if (deviceBusPrefix.isEmpty()) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "CD-ROM without bus prefix");
            }
            
            deviceBusPrefix += (":" + backupDevice.getUnitNumber() + ".");
            recoveries.add(deviceBusPrefix + "clientDevice = \"TRUE\"");
            recoveries.add(deviceBusPrefix + "deviceType = \"cdrom-raw\"");
        }
        else if (device instanceof VirtualFloppy) {
            deviceBusPrefix = "floppy" + backupDevice.getUnitNumber() + ".";
            recoveries.add(deviceBusPrefix + "clientDevice = \"TRUE\"");
            recoveries.add(deviceBusPrefix + "fileName = \"\"");
        }
        else if (device instanceof VirtualSCSIController) {
            deviceBusPrefix = "scsi" + backupDevice.getBusNumber() + ".";
            if (device instanceof ParaVirtualSCSIController) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"pvscsi\"");
            } else if (device instanceof VirtualBusLogicController) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"buslogic\"");
            } else if (device instanceof VirtualLsiLogicController) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"lsilogic\"");
            } else if (device instanceof VirtualLsiLogicSASController) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"lsisas1068\"");
            } else {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported SCSI controller");
            }
            if (backupDevice.hasSharedBus()) {
                switch(backupDevice.getSharedBus()) {
                    default:
                        recoveries.add(deviceBusPrefix + "sharedBus = \"none\"");
                        break;
                    case PhysicalSharing:
                        recoveries.add(deviceBusPrefix + "sharedBus = \"physical\"");
                        break;
                    case VirtualSharing:
                        recoveries.add(deviceBusPrefix + "sharedBus = \"virtual\"");
                        break;
                }
            }
        }
        else if (device instanceof VirtualUSBController) {
            deviceBusPrefix = "usb.";
            if (backupDevice.hasEhciEnabled()) {
                recoveries.add("ehci.present = \"" + backupDevice.getEhciEnabled() + "\"");
            }
            if (backupDevice.hasSlotInfo() && backupDevice.getSlotInfo().hasEhciPciSlotNumber()) {
                recoveries.add("ehci.pciSlotNumber = \"" + backupDevice.getSlotInfo().getEhciPciSlotNumber() + "\"");
            }
        }
        else if (device instanceof VirtualUSBXHCIController) {
            deviceBusPrefix = "usb_xhci.";
        }
        else if (device instanceof VirtualEthernetCard) {
            deviceBusPrefix = "ethernet" + (backupDevice.getKey() % 100) + ".";
            if (device instanceof VirtualE1000) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"e1000\"");
            } else if (device instanceof VirtualE1000e) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"e1000e\"");
            } else if (device instanceof VirtualPCNet32) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vlance\"");
            } else if (device instanceof VirtualVmxnet3) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vmxnet3\"");
            } else if (device instanceof VirtualVmxnet2) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vmxnet\"");
                recoveries.add(deviceBusPrefix + "features = \"15\"");
            } else if (device instanceof VirtualVmxnet) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vmxnet\"");
            } else if (device instanceof VirtualSriovEthernetCard){
                recoveries.add(deviceBusPrefix + "virtualDev = \"e1000\"");
            } else if (device instanceof VirtualVmxnet3Vrdma) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vmxnet3vrdma\"");
            } else {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported network adapter");
            }
            if (ticket.shouldGenerateMac()) {
                recoveries.add(deviceBusPrefix + "addressType = \"generated\"");
                recoveries.add(deviceBusPrefix + "generatedAddress = \"\"");
            } else if (backupDevice.hasMacAddress()) {
                recoveries.add(deviceBusPrefix + "addressType = \"static\"");
                recoveries.add(deviceBusPrefix + "address = \"" + backupDevice.getMacAddress() + "\"");
                recoveries.add(deviceBusPrefix + "checkMACAddress" + " = \"false\"");
            } else if (backupDevice.hasAddressType()) {
                if (backupDevice.getAddressType().equals("generated")) {
                    recoveries.add(deviceBusPrefix + "addressType = \"generated\"");
                    if (backupDevice.hasMacAddress()) {
                        recoveries.add(deviceBusPrefix + "generatedAddress = \"" + backupDevice.getMacAddress() + "\"");
                    }
                } else if (backupDevice.getAddressType().equals("assigned")) {
                    recoveries.add(deviceBusPrefix + "addressType = \"vpx\"");
                    if (backupDevice.hasMacAddress()) {
                        recoveries.add(deviceBusPrefix + "generatedAddress = \"" + backupDevice.getMacAddress() + "\"");
                    }
                } else if (backupDevice.getAddressType().equals("manual")) {
                    recoveries.add(deviceBusPrefix + "addressType = \"static\"");
                    if (backupDevice.hasMacAddress()) {
                        recoveries.add(deviceBusPrefix + "address = \"" + backupDevice.getMacAddress() + "\"");
                    }
                } else {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported network adapter address type");
                }
            }
            NetworkHolder network = null;
            if (ticket.getNicsMap().containsKey(backupDevice.getMacAddress())) {
                network = new NetworkHolder((String) ticket.getNicsMap().get(backupDevice.getMacAddress()), service.getServerConnection());
                if (null == network.getNetwork()) {
                    network = null;
                }
            }
            if (null != network) {
                recoveries.add(deviceBusPrefix + "networkName = \"" + network.getNetwork().getName() + "\"");
            } else {
                if (ticket.getNicsMap().containsKey(backupDevice.getMacAddress())) {
                    if (null != ticket.getNicsMap().get(backupDevice.getMacAddress())) {
                        recoveries.add(deviceBusPrefix + "networkName = \"" + (String) ticket.getNicsMap().get(backupDevice.getMacAddress()) + "\"");
                    } else {
                        recoveries.add(deviceBusPrefix + "networkName = \"" + "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5" + "\"");
                    }
                } else {
                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Failed to get Network object for MOR/Network...");
                    recoveries.add(deviceBusPrefix + "networkName = \"" + "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5" + "\"");
                }
            }
        }
        else if (device instanceof VirtualMachineVideoCard) {
            deviceBusPrefix = "svga.";
            if (backupDevice.getUseAutoDetect()) {
                recoveries.add(deviceBusPrefix + "autodetect = \"TRUE\"");
                recoveries.add(deviceBusPrefix + "vramSize = \"" + 4194304L + "\"");
                if (backupDevice.hasDisplays()) {
                    recoveries.add(deviceBusPrefix + "numDisplays = \"1\"");
                }
            } else {
                recoveries.add(deviceBusPrefix + "autodetect = \"FALSE\"");
                recoveries.add(deviceBusPrefix + "vramSize = \"" +
                        ((backupDevice.getRamSize() > 0 ? backupDevice.getRamSize() : 4096L) * 1024L) +
                        "\"");
                if (backupDevice.hasDisplays()) {
                    recoveries.add(deviceBusPrefix + "numDisplays = \"" + backupDevice.getDisplays() + "\"");
                }
            }
        }
        else if (device instanceof VirtualMachineVMCIDevice) {
            deviceBusPrefix = "vmci0.";
            if (backupDevice.hasId()) {
                recoveries.add(deviceBusPrefix + "id = \"" + backupDevice.getId() + "\"");
            }
        }
        else if (device instanceof VirtualParallelPort) {
            deviceBusPrefix = "parallel" + backupDevice.getUnitNumber() + ".";
            if (backupDevice.getBacking().getType().contains("ParallelPortFile")) {
                recoveries.add(deviceBusPrefix + "fileType = \"file\"");
                recoveries.add(deviceBusPrefix + "fileName = \"-1\"");
            } else if (backupDevice.getBacking().getType().contains("ParallelPortDevice")) {
                recoveries.add(deviceBusPrefix + "fileType = \"device\"");
                recoveries.add(deviceBusPrefix + "fileName = \"" + backupDevice.getBacking().getDeviceName() + "\"");
            }
        }
        else if (device instanceof VirtualSerialPort) {
            deviceBusPrefix = "serial" + backupDevice.getUnitNumber() + ".";
            if (backupDevice.hasYieldOnPoll()) {
                recoveries.add(deviceBusPrefix + "yieldOnMsrRead = \"" + (backupDevice.getYieldOnPoll()? "TRUE" : "FALSE") + "\"");
            }
            if (backupDevice.getBacking().getType().contains("SerialPortURI")) {
                recoveries.add(deviceBusPrefix + "fileType = \"uri\"");
                if (backupDevice.getBacking().hasDirection()) {
                    recoveries.add(deviceBusPrefix + "direction = \"" + backupDevice.getBacking().getDirection() + "\"");
                }
                if (backupDevice.getBacking().hasProxyUri()) {
                    recoveries.add(deviceBusPrefix + "proxyUri = \"" + backupDevice.getBacking().getProxyUri() + "\"");
                }
                if (backupDevice.getBacking().hasServiceUri()) {
                    recoveries.add(deviceBusPrefix + "serviceUri = \"" + backupDevice.getBacking().getServiceUri() + "\"");
                }
            } else if (backupDevice.getBacking().getType().contains("SerialPortPipe")) {
                recoveries.add(deviceBusPrefix + "fileType = \"pipe\"");
                recoveries.add(deviceBusPrefix + "fileName = \"" + backupDevice.getBacking().getPipeName() + "\"");
                if (backupDevice.getBacking().hasEndpoint()) {
                    recoveries.add(deviceBusPrefix + "pipe.endPoint = \"" + backupDevice.getBacking().getEndpoint() + "\"");
                }
            } else if (backupDevice.getBacking().getType().contains("SerialPortFile")) {
                recoveries.add(deviceBusPrefix + "fileType = \"file\"");
                recoveries.add(deviceBusPrefix + "fileName = \"\"");
            } else if (backupDevice.getBacking().getType().contains("SerialPortDevice")) {
                recoveries.add(deviceBusPrefix + "fileType = \"device\"");
                recoveries.add(deviceBusPrefix + "fileName = \"" + backupDevice.getBacking().getDeviceName() + "\"");
            } else if (backupDevice.getBacking().getType().contains("SerialPortThinPrint")) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported serial port");
            }
            if (backupDevice.hasBacking()) {
                if (backupDevice.getBacking().hasNoRxLoss()) {
                    recoveries.add(deviceBusPrefix + "tryNoRxLos = \"" + (backupDevice.getBacking().getNoRxLoss() ? "TRUE" : "FALSE") + "\"");
                }
            }
        }
        else if (device instanceof VirtualSATAController) {
            deviceBusPrefix = "sata" + backupDevice.getBusNumber() + ".";
            recoveries.add(deviceBusPrefix + "present = \"TRUE\"");
            if (backupDevice.hasSlotInfo()) {
                if (backupDevice.getSlotInfo().hasPciSlotNumber()) {
                    recoveries.add(deviceBusPrefix + "pciSlotNumber = \"" + backupDevice.getSlotInfo().getPciSlotNumber() + "\"");
                }
            }
        }
        else if (device instanceof VirtualAHCIController) {
            deviceBusPrefix = "sata" + backupDevice.getBusNumber() + ".";
            recoveries.add(deviceBusPrefix + "present = \"TRUE\"");
            if (backupDevice.hasSlotInfo()) {
                if (backupDevice.getSlotInfo().hasPciSlotNumber()) {
                    recoveries.add(deviceBusPrefix + "pciSlotNumber = \"" + backupDevice.getSlotInfo().getPciSlotNumber() + "\"");
                }
            }
        } else if (device instanceof VirtualNVMEController) {
            deviceBusPrefix = "nvme" + backupDevice.getBusNumber() + ".";
        }
        
        recoveries.add(deviceBusPrefix + "present = \"TRUE\"");
        if (backupDevice.hasConnectable()) {
            if (backupDevice.getConnectable().hasStartConnected()) {
                recoveries.add(deviceBusPrefix + "startConnected = \"" + (backupDevice.getConnectable().getStartConnected()? "TRUE" : "FALSE") + "\"");
            }
            if (backupDevice.getConnectable().hasAllowGuest()) {
                recoveries.add(deviceBusPrefix + "allowGuestConnectionControl = \"" + (backupDevice.getConnectable().getAllowGuest()? "TRUE" : "FALSE") + "\"");
            }
        }
        if (backupDevice.hasSlotInfo()) {
            if (backupDevice.getSlotInfo().hasPciSlotNumber()) {
                recoveries.add(deviceBusPrefix + "pciSlotNumber = \"" + backupDevice.getSlotInfo().getPciSlotNumber() + "\"");
            }
        }
        if (backupDevice.getBacking().hasUseAutoDetect()) {
            recoveries.add(deviceBusPrefix + "autodetect = \"" + (backupDevice.getBacking().getUseAutoDetect()? "TRUE" : "FALSE") + "\"");
        }
        if (backupDevice.getBacking().hasExclusive()) {
            recoveries.add(deviceBusPrefix + "exclusive = \"" + (backupDevice.getBacking().getExclusive()? "TRUE" : "FALSE") + "\"");
        }
    }
}
