// Stand-in for the vSphere SDK managed object VirtualMachine (answers from and works on the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.ws.XmlGen;
import com.vmware.vim25.ws.XmlGenDom;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VirtualMachine extends ManagedEntity {
    public VirtualMachine(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public VirtualMachineConfigInfo getConfig() {
        return (VirtualMachineConfigInfo) getCurrentProperty("config");
    }

    public VirtualMachineRuntimeInfo getRuntime() {
        return (VirtualMachineRuntimeInfo) getCurrentProperty("runtime");
    }

    public GuestInfo getGuest() {
        return (GuestInfo) getCurrentProperty("guest");
    }

    public VirtualMachineSnapshotInfo getSnapshot() {
        return (VirtualMachineSnapshotInfo) getCurrentProperty("snapshot");
    }

    /** A copy of a configuration, so that a snapshot keeps what the VM had when it was taken. */
    static VirtualMachineConfigInfo copyOf(VirtualMachineConfigInfo config) {
        try {
            return (VirtualMachineConfigInfo) new XmlGenDom().fromXML(VirtualMachineConfigInfo.class.getSimpleName(),
                    new ByteArrayInputStream(XmlGen.toXML(config).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public Task createSnapshot_Task(String name, String description, boolean memory, boolean quiesce) {
        return runTask("CreateSnapshot_Task", () -> {
            VirtualMachineSnapshotInfo info = getSnapshot();
            if (null == info) {
                info = new VirtualMachineSnapshotInfo();
                setCurrentProperty("snapshot", info);
            }
            Map<String, Object> props = new HashMap<>();
            props.put("config", copyOf(getConfig()));
            props.put("vm", getMOR());
            ManagedObjectReference snapshot = inventory().create("VirtualMachineSnapshot", props);
            VirtualMachineSnapshotTree node = new VirtualMachineSnapshotTree();
            node.setSnapshot(snapshot);
            node.setVm(getMOR());
            node.setName(name);
            node.setDescription(description);
            node.setId(Integer.valueOf(snapshot.getValue().substring(snapshot.getValue().lastIndexOf('-') + 1)));
            node.setCreateTime(Calendar.getInstance());
            node.setState(getRuntime().getPowerState());
            node.setQuiesced(quiesce);
            VirtualMachineSnapshotTree parent = VirtualMachineSnapshot.find(info.getRootSnapshotList(), info.getCurrentSnapshot());
            if (null == parent) {
                info.setRootSnapshotList(VirtualMachineSnapshot.append(info.getRootSnapshotList(), node));
            } else {
                parent.setChildSnapshotList(VirtualMachineSnapshot.append(parent.getChildSnapshotList(), node));
            }
            info.setCurrentSnapshot(snapshot);
            return snapshot;
        });
    }

    public Task powerOnVM_Task(HostSystem host) {
        return runTask("PowerOnVM_Task", () -> {
            if (VirtualMachinePowerState.POWERED_ON == getRuntime().getPowerState()) {
                throw new InvalidState("The VM is powered on.");
            }
            if (null != host) {
                getRuntime().setHost(host.getMOR());
            }
            getRuntime().setPowerState(VirtualMachinePowerState.POWERED_ON);
            return null;
        });
    }

    public Task powerOffVM_Task() {
        return runTask("PowerOffVM_Task", () -> {
            if (VirtualMachinePowerState.POWERED_OFF == getRuntime().getPowerState()) {
                throw new InvalidState("The VM is powered off.");
            }
            getRuntime().setPowerState(VirtualMachinePowerState.POWERED_OFF);
            return null;
        });
    }

    public void markAsTemplate() throws RemoteException {
        if (VirtualMachinePowerState.POWERED_OFF != getRuntime().getPowerState()) {
            throw new InvalidState("The VM must be powered off.");
        }
        getConfig().setTemplate(true);
    }

    public Task upgradeVM_Task(String version) {
        return runTask("UpgradeVM_Task", () -> {
            getConfig().setVersion(version);
            return null;
        });
    }

    public Task reconfigVM_Task(VirtualMachineConfigSpec spec) {
        return runTask("ReconfigVM_Task", () -> {
            apply(getConfig(), spec);
            placeDisks(inventory(), getConfig(), spec);
            return null;
        });
    }

    /**
     * Gives each disk that the spec creates its file in the datastore (a disk named by its datastore
     * alone, "[DS]", or not at all goes into the VM's folder as NAME.vmdk, NAME_1.vmdk, ...) and removes
     * the file of each disk that it destroys. A disk file's backing names the datastore that holds it.
     */
    static void placeDisks(InMemoryInventory inventory, VirtualMachineConfigInfo config, VirtualMachineConfigSpec spec) {
        for (VirtualDeviceConfigSpec change : null == spec.getDeviceChange() ? new VirtualDeviceConfigSpec[0] : spec.getDeviceChange()) {
            if (!(change.getDevice() instanceof VirtualDisk) || !(change.getDevice().getBacking() instanceof VirtualDeviceFileBackingInfo backing)) {
                continue;
            }
            if (VirtualDeviceConfigSpecFileOperation.DESTROY == change.getFileOperation()) {
                inventory.removeFile(backing.getFileName());
                continue;
            }
            if (null != change.getFileOperation()) {
                placeDisk(inventory, config, backing);
            }
            String file = null == backing.getFileName() ? "" : backing.getFileName();
            if (null == backing.getDatastore() && file.startsWith("[") && file.contains("]")) {
                backing.setDatastore(inventory.findByName("Datastore", file.substring(1, file.indexOf(']'))));
            }
        }
    }

    private static void placeDisk(InMemoryInventory inventory, VirtualMachineConfigInfo config, VirtualDeviceFileBackingInfo backing) {
        String name = null == backing.getFileName() ? "" : backing.getFileName().trim();
        if (name.isEmpty() || name.endsWith("]")) {
            String vmx = null == config.getFiles() || null == config.getFiles().getVmPathName() ? "" : config.getFiles().getVmPathName();
            String folder = vmx.contains("/") ? vmx.substring(0, vmx.lastIndexOf('/') + 1)
                    : (name.isEmpty() ? vmx.trim() : name) + " " + config.getName() + "/";
            name = folder + config.getName() + ".vmdk";
            for (int i = 1; null != inventory.getFile(name); i++) {
                name = folder + config.getName() + "_" + i + ".vmdk";
            }
            backing.setFileName(name);
        }
        if (null == inventory.getFile(name)) {
            inventory.putFile(name, new byte[0]);
        }
    }

    /** Applies the fields that a spec sets to a configuration, devices and extra options included. */
    static void apply(VirtualMachineConfigInfo config, VirtualMachineConfigSpec spec) {
        if (null == config.getHardware()) {
            config.setHardware(new VirtualHardware());
        }
        VirtualHardware hardware = config.getHardware();
        if (null != spec.getName()) config.setName(spec.getName());
        if (null != spec.getVersion()) config.setVersion(spec.getVersion());
        if (null != spec.getUuid()) config.setUuid(spec.getUuid());
        if (null != spec.getInstanceUuid()) config.setInstanceUuid(spec.getInstanceUuid());
        if (null != spec.getGuestId()) config.setGuestId(spec.getGuestId());
        if (null != spec.getAnnotation()) config.setAnnotation(spec.getAnnotation());
        if (null != spec.getFiles()) config.setFiles(spec.getFiles());
        if (null != spec.getFirmware()) config.setFirmware(spec.getFirmware());
        if (null != spec.getBootOptions()) config.setBootOptions(spec.getBootOptions());
        if (null != spec.isChangeTrackingEnabled()) config.setChangeTrackingEnabled(spec.isChangeTrackingEnabled());
        if (null != spec.getNumCPUs()) hardware.setNumCPU(spec.getNumCPUs());
        if (null != spec.getNumCoresPerSocket()) hardware.setNumCoresPerSocket(spec.getNumCoresPerSocket());
        if (null != spec.getMemoryMB()) hardware.setMemoryMB(spec.getMemoryMB().intValue());
        if (null != spec.getMotherboardLayout()) hardware.setMotherboardLayout(spec.getMotherboardLayout());
        if (null != spec.getSimultaneousThreads()) hardware.setSimultaneousThreads(spec.getSimultaneousThreads());
        if (null != spec.getExtraConfig()) {
            Map<String, OptionValue> options = new LinkedHashMap<>();
            for (OptionValue option : null == config.getExtraConfig() ? new OptionValue[0] : config.getExtraConfig()) {
                options.put(option.getKey(), option);
            }
            for (OptionValue option : spec.getExtraConfig()) {
                if (null == option.getValue() || "".equals(option.getValue())) {
                    options.remove(option.getKey());
                } else {
                    options.put(option.getKey(), option);
                }
            }
            config.setExtraConfig(options.values().toArray(new OptionValue[0]));
        }
        if (null != spec.getDeviceChange()) {
            List<VirtualDevice> devices = new ArrayList<>(List.of(null == hardware.getDevice() ? new VirtualDevice[0] : hardware.getDevice()));
            int nextKey = -1;
            for (VirtualDevice device : devices) {
                nextKey = Math.max(nextKey, device.getKey());
            }
            for (VirtualDeviceConfigSpec change : spec.getDeviceChange()) {
                VirtualDevice device = change.getDevice();
                if (VirtualDeviceConfigSpecOperation.ADD == change.getOperation()) {
                    if (device.getKey() < 0 || containsKey(devices, device.getKey())) {
                        device.setKey(Math.max(nextKey + 1, 2000));
                    }
                    nextKey = Math.max(nextKey, device.getKey());
                    devices.add(device);
                } else {
                    devices.removeIf(item -> item.getKey() == device.getKey());
                    if (VirtualDeviceConfigSpecOperation.EDIT == change.getOperation()) {
                        devices.add(device);
                    }
                }
            }
            hardware.setDevice(devices.toArray(new VirtualDevice[0]));
        }
    }

    private static boolean containsKey(List<VirtualDevice> devices, int key) {
        for (VirtualDevice device : devices) {
            if (device.getKey() == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers from the changed areas the inventory holds for the disk and change id (property
     * "changedAreas:KEY:CHANGEID"); with "*" or no record the whole disk from the offset counts as
     * changed.
     */
    public DiskChangeInfo queryChangedDiskAreas(VirtualMachineSnapshot snapshot, int deviceKey, long startOffset, String changeId) throws RemoteException {
        VirtualDisk disk = null;
        VirtualMachineConfigInfo config = null != snapshot ? snapshot.getConfig() : getConfig();
        for (VirtualDevice device : config.getHardware().getDevice()) {
            if (device.getKey() == deviceKey && device instanceof VirtualDisk) {
                disk = (VirtualDisk) device;
            }
        }
        if (null == disk) {
            throw new com.vmware.vim25.InvalidArgument("deviceKey");
        }
        long capacity = null != disk.getCapacityInBytes() ? disk.getCapacityInBytes() : disk.getCapacityInKB() * 1024;
        Object recorded = "*".equals(changeId) ? null : getCurrentProperty("changedAreas:" + deviceKey + ":" + changeId);
        if (recorded instanceof DiskChangeInfo) {
            return (DiskChangeInfo) recorded;
        }
        DiskChangeInfo info = new DiskChangeInfo();
        info.setStartOffset(startOffset);
        info.setLength(capacity - startOffset);
        DiskChangeExtent extent = new DiskChangeExtent();
        extent.setStart(startOffset);
        extent.setLength(capacity - startOffset);
        info.setChangedArea(capacity > startOffset ? new DiskChangeExtent[] { extent } : new DiskChangeExtent[0]);
        return info;
    }
}
