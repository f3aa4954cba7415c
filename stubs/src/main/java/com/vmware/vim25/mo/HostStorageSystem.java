// Stand-in for the vSphere SDK managed object HostStorageSystem (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.NotFound;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import com.vmware.vim25.ManagedObjectReference;

public class HostStorageSystem extends ExtensibleManagedObject {
    public HostStorageSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    private ManagedObjectReference host() {
        return InMemoryInventory.reference("HostSystem", getMOR().getValue());
    }

    public HostStorageDeviceInfo getStorageDeviceInfo() {
        return (HostStorageDeviceInfo) inventory().get(host(), "storageDeviceInfo");
    }

    @SuppressWarnings("unchecked")
    private List<HostInternetScsiHbaStaticTarget> targets(String iScsiHbaDevice) throws RemoteException {
        if (null == inventory().get(host(), "hba:" + iScsiHbaDevice)) {
            throw new NotFound(iScsiHbaDevice);
        }
        List<HostInternetScsiHbaStaticTarget> targets = (List<HostInternetScsiHbaStaticTarget>) inventory().get(host(), "staticTargets:" + iScsiHbaDevice);
        if (null == targets) {
            targets = new ArrayList<>();
            inventory().set(host(), "staticTargets:" + iScsiHbaDevice, targets);
        }
        return targets;
    }

    public void addInternetScsiStaticTargets(String iScsiHbaDevice, HostInternetScsiHbaStaticTarget[] targets) throws RemoteException {
        targets(iScsiHbaDevice).addAll(List.of(targets));
    }

    public void removeInternetScsiStaticTargets(String iScsiHbaDevice, HostInternetScsiHbaStaticTarget[] targets) throws RemoteException {
        List<HostInternetScsiHbaStaticTarget> known = targets(iScsiHbaDevice);
        for (HostInternetScsiHbaStaticTarget target : targets) {
            known.removeIf(item -> item.getAddress().equals(target.getAddress()) && item.getIScsiName().equals(target.getIScsiName()));
        }
    }

    /** The inventory holds the devices the host sees; a rescan only checks that the adapter exists. */
    public void rescanHba(String hbaDevice) throws RemoteException {
        targets(hbaDevice);
    }

    public void updateSoftwareInternetScsiEnabled(boolean enabled) throws RemoteException {
        inventory().set(host(), "softwareInternetScsiEnabled", enabled);
    }
}
