// Stand-in for the vSphere SDK managed object HostNetworkSystem (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.NotFound;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.vmware.vim25.ManagedObjectReference;

public class HostNetworkSystem extends ExtensibleManagedObject {
    public HostNetworkSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    private ManagedObjectReference host() {
        return InMemoryInventory.reference("HostSystem", getMOR().getValue());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> table(String name) {
        Map<String, Object> table = (Map<String, Object>) inventory().get(host(), name);
        if (null == table) {
            table = new HashMap<>();
            inventory().set(host(), name, table);
        }
        return table;
    }

    public void addVirtualSwitch(String vswitchName, HostVirtualSwitchSpec spec) throws RemoteException {
        if (table("virtualSwitch").containsKey(vswitchName)) {
            AlreadyExists fault = new AlreadyExists(vswitchName);
            fault.setName(vswitchName);
            throw fault;
        }
        table("virtualSwitch").put(vswitchName, spec);
    }

    public void addPortGroup(HostPortGroupSpec portgrp) throws RemoteException {
        if (!table("virtualSwitch").containsKey(portgrp.getVswitchName())) {
            throw new NotFound(portgrp.getVswitchName());
        }
        if (table("portGroup").containsKey(portgrp.getName())) {
            AlreadyExists fault = new AlreadyExists(portgrp.getName());
            fault.setName(portgrp.getName());
            throw fault;
        }
        table("portGroup").put(portgrp.getName(), portgrp);
        // the host's new port group is a network of the host
        List<ManagedObjectReference> networks = new ArrayList<>(List.of(networks()));
        networks.add(inventory().create("Network", Map.of("name", portgrp.getName(), "portGroup", portgrp.getName())));
        inventory().set(host(), "network", networks.toArray(new ManagedObjectReference[0]));
    }

    private ManagedObjectReference[] networks() {
        Object networks = inventory().get(host(), "network");
        return networks instanceof ManagedObjectReference[] ? (ManagedObjectReference[]) networks : new ManagedObjectReference[0];
    }

    public void removeVirtualSwitch(String vswitchName) throws RemoteException {
        if (null == table("virtualSwitch").remove(vswitchName)) {
            throw new NotFound(vswitchName);
        }
    }

    public void removePortGroup(String pgName) throws RemoteException {
        if (null == table("portGroup").remove(pgName)) {
            throw new NotFound(pgName);
        }
        List<ManagedObjectReference> networks = new ArrayList<>();
        for (ManagedObjectReference network : networks()) {
            if (pgName.equals(inventory().get(network, "portGroup"))) {
                inventory().remove(network);
            } else {
                networks.add(network);
            }
        }
        inventory().set(host(), "network", networks.toArray(new ManagedObjectReference[0]));
    }
}
