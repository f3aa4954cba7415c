// Stand-in for the vSphere SDK managed object Folder (answers from and works on the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Folder extends ManagedEntity {
    public Folder(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    private ManagedObjectReference[] children() {
        Object value = getCurrentProperty("childEntity");
        return value instanceof ManagedObjectReference[] ? (ManagedObjectReference[]) value : new ManagedObjectReference[0];
    }

    private void addChild(ManagedObjectReference child) {
        List<ManagedObjectReference> children = new ArrayList<>(List.of(children()));
        children.add(child);
        setCurrentProperty("childEntity", children.toArray(new ManagedObjectReference[0]));
        inventory().set(child, "parent", getMOR());
    }

    /** Registers a new, powered-off VM built from the spec in this folder. */
    public Task createVM_Task(VirtualMachineConfigSpec config, ResourcePool pool, HostSystem host) {
        return runTask("CreateVM_Task", () -> createVm(config, pool, host));
    }

    ManagedObjectReference createVm(VirtualMachineConfigSpec config, ResourcePool pool, HostSystem host) throws DuplicateName {
        for (ManagedObjectReference child : children()) {
            if ("VirtualMachine".equals(child.getType()) && config.getName().equals(inventory().get(child, "name"))) {
                DuplicateName fault = new DuplicateName(config.getName());
                fault.setName(config.getName());
                throw fault;
            }
        }
        VirtualMachineConfigInfo info = new VirtualMachineConfigInfo();
        info.setUuid(UUID.randomUUID().toString());
        info.setInstanceUuid(UUID.randomUUID().toString());
        VirtualMachine.apply(info, config);
        VirtualMachine.placeDisks(inventory(), info, config);
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setPowerState(VirtualMachinePowerState.POWERED_OFF);
        runtime.setHost(null != host ? host.getMOR() : firstHost(pool));
        Map<String, Object> props = new HashMap<>();
        props.put("name", info.getName());
        props.put("config", info);
        props.put("runtime", runtime);
        props.put("resourcePool", null == pool ? null : pool.getMOR());
        ManagedObjectReference vm = inventory().create("VirtualMachine", props);
        addChild(vm);
        return vm;
    }

    private ManagedObjectReference firstHost(ResourcePool pool) {
        if (null == pool) {
            return null;
        }
        Object owner = pool.getCurrentProperty("owner");
        if (owner instanceof ManagedObjectReference) {
            Object hosts = inventory().get((ManagedObjectReference) owner, "host");
            if (hosts instanceof ManagedObjectReference[] && ((ManagedObjectReference[]) hosts).length > 0) {
                return ((ManagedObjectReference[]) hosts)[0];
            }
        }
        return null;
    }

    public Task moveIntoFolder_Task(ManagedEntity[] list) throws RemoteException {
        return runTask("MoveIntoFolder_Task", () -> {
            for (ManagedEntity entity : list) {
                Object parent = entity.getCurrentProperty("parent");
                if (parent instanceof ManagedObjectReference) {
                    Folder old = new Folder(getServerConnection(), (ManagedObjectReference) parent);
                    List<ManagedObjectReference> rest = new ArrayList<>();
                    for (ManagedObjectReference child : old.children()) {
                        if (!child.getValue().equals(entity.getMOR().getValue())) {
                            rest.add(child);
                        }
                    }
                    old.setCurrentProperty("childEntity", rest.toArray(new ManagedObjectReference[0]));
                }
                addChild(entity.getMOR());
            }
            return null;
        });
    }
}
