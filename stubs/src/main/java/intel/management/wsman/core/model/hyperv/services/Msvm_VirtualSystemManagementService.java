// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Defines, changes and removes the VMs of a host. */
public class Msvm_VirtualSystemManagementService {
    private final WsmanConnection connection;

    public Msvm_VirtualSystemManagementService(WsmanConnection connection) {
        this.connection = connection;
    }

    private static Msvm_ComputerSystem vm(WsmanInventory.Host host, InstanceId id) throws HypervException {
        final Msvm_ComputerSystem vm = host.getVms().get(String.valueOf(id.getInstanceId()).toLowerCase());
        if (null == vm) {
            throw WsmanConnection.notFound("Virtual machine " + id);
        }
        return vm;
    }

    /** Stores the changed settings of a VM or of a snapshot. */
    public void modifySystemSettings(Msvm_VirtualSystemSettingData settings) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final String id = String.valueOf(settings.getInstanceID()).toLowerCase();
        if (host.getSnapshots().containsKey(id)) {
            host.getSnapshots().put(id, WsmanInventory.copy(settings));
            return;
        }
        for (Msvm_ComputerSystem vm : host.getVms().values()) {
            if (id.equalsIgnoreCase(vm.getVirtualSystemSettingData().getInstanceID())) {
                vm.setVirtualSystemSettingData(WsmanInventory.copy(settings));
                return;
            }
        }
        throw WsmanConnection.notFound("Virtual system setting " + settings.getInstanceID());
    }

    /** Creates a VM, turned off, from the settings and devices given. */
    public Msvm_ComputerSystem defineSystem(Msvm_VirtualSystemSettingData settings, List<CIM_ResourceAllocationSettingData> resources) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        for (Msvm_ComputerSystem vm : host.getVms().values()) {
            if (null != settings.getElementName() && settings.getElementName().equals(vm.getElementName())) {
                throw new HypervException(32768, "A virtual machine named " + settings.getElementName() + " exists");
            }
        }
        final String id = UUID.randomUUID().toString().toUpperCase();
        final Msvm_ComputerSystem vm = new Msvm_ComputerSystem(InstanceId.fromInstanceId(id));
        final Msvm_VirtualSystemSettingData defined = WsmanInventory.copy(settings);
        defined.setInstanceID("Microsoft:" + id);
        defined.setVirtualSystemType("Microsoft:Hyper-V:System:Realized");
        defined.setVirtualSystemIdentifier(id);
        defined.setParent(null);
        defined.getResourceAllocationSettingData().clear();
        vm.setElementName(settings.getElementName());
        vm.setVirtualSystemSettingData(defined);
        host.getVms().put(id.toLowerCase(), vm);
        addResourceSettings(vm.getInstanceId(), resources);
        return vm;
    }

    /** Removes a VM with its snapshots and reference points; the VM must not run. */
    public void destroySystem(InstanceId vmId) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final Msvm_ComputerSystem vm = vm(host, vmId);
        if (2 == vm.getEnabledState()) {
            throw new HypervException(32775, "The virtual machine is running");
        }
        host.getSnapshots().values().removeIf(val -> vm.getInstanceId().getInstanceId().equalsIgnoreCase(val.getVirtualSystemIdentifier()));
        host.getReferencePoints().values().removeIf(val -> vm.getInstanceId().getInstanceId().equalsIgnoreCase(val.getVirtualSystemIdentifier()));
        host.getVms().remove(vm.getInstanceId().getInstanceId().toLowerCase());
    }

    /** Adds devices to a VM; each gets an InstanceID under the VM's id. Returns the added devices. */
    public List<CIM_ResourceAllocationSettingData> addResourceSettings(InstanceId vmId, List<CIM_ResourceAllocationSettingData> resources) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final Msvm_ComputerSystem vm = vm(host, vmId);
        final List<CIM_ResourceAllocationSettingData> result = new ArrayList<>();
        for (CIM_ResourceAllocationSettingData resource : resources) {
            final CIM_ResourceAllocationSettingData added = WsmanInventory.copy(resource);
            added.setInstanceID("Microsoft:" + vm.getInstanceId().getInstanceId() + "\\" + UUID.randomUUID().toString().toUpperCase() + "\\" + host.nextSequence() + "\\D");
            vm.getVirtualSystemSettingData().getResourceAllocationSettingData().add(added);
            result.add(added);
        }
        vm.configurationChanged();
        return result;
    }

    /** Replaces the devices with the same InstanceID. */
    public void modifyResourceSettings(InstanceId vmId, List<CIM_ResourceAllocationSettingData> resources) throws HypervException {
        final Msvm_ComputerSystem vm = vm(connection.open(), vmId);
        final List<CIM_ResourceAllocationSettingData> current = vm.getVirtualSystemSettingData().getResourceAllocationSettingData();
        for (CIM_ResourceAllocationSettingData resource : resources) {
            boolean found = false;
            for (int idx = 0; idx < current.size(); idx++) {
                if (current.get(idx).getInstanceID().equalsIgnoreCase(resource.getInstanceID())) {
                    current.set(idx, WsmanInventory.copy(resource));
                    found = true;
                }
            }
            if (!found) {
                throw WsmanConnection.notFound("Resource " + resource.getInstanceID());
            }
        }
        vm.configurationChanged();
    }

    public void removeResourceSettings(InstanceId vmId, List<String> instanceIds) throws HypervException {
        final Msvm_ComputerSystem vm = vm(connection.open(), vmId);
        final List<CIM_ResourceAllocationSettingData> current = vm.getVirtualSystemSettingData().getResourceAllocationSettingData();
        for (String id : instanceIds) {
            if (!current.removeIf(val -> val.getInstanceID().equalsIgnoreCase(id))) {
                throw WsmanConnection.notFound("Resource " + id);
            }
        }
        vm.configurationChanged();
    }
}
