// Stand-in for the vSphere SDK managed object HostStorageSystem (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.NotFound;
import java.rmi.RemoteException;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.ScsiLun;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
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

    /**
     * The host sees one LUN behind each static target of the adapter: a rescan makes the adapter's
     * topology hold a target per iSCSI name with its LUN, and the host's LUNs the disks behind them
     * (named from the iSCSI name), in place of the ones the last rescan found.
     */
    @SuppressWarnings("unchecked")
    public void rescanHba(String hbaDevice) throws RemoteException {
        Map<String, HostScsiTopologyTarget> found = new LinkedHashMap<>();
        List<ScsiLun> luns = new ArrayList<>();
        for (HostInternetScsiHbaStaticTarget target : targets(hbaDevice)) {
            if (found.containsKey(target.getIScsiName())) {
                continue;
            }
            String canonical = "naa." + UUID.nameUUIDFromBytes(target.getIScsiName().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            ScsiLun lun = new ScsiLun();
            lun.setKey("key-vim.host.ScsiDisk-" + canonical);
            lun.setUuid(canonical);
            lun.setCanonicalName(canonical);
            lun.setDeviceName("/vmfs/devices/disks/" + canonical);
            luns.add(lun);
            HostInternetScsiTargetTransport transport = new HostInternetScsiTargetTransport();
            transport.setIScsiName(target.getIScsiName());
            HostScsiTopologyLun path = new HostScsiTopologyLun();
            path.setKey("key-vim.host.ScsiTopology.Lun-" + canonical);
            path.setLun(0);
            path.setScsiLun(lun.getKey());
            HostScsiTopologyTarget topologyTarget = new HostScsiTopologyTarget();
            topologyTarget.setKey("key-vim.host.ScsiTopology.Target-" + hbaDevice + ":" + found.size());
            topologyTarget.setTransport(transport);
            topologyTarget.setLun(new HostScsiTopologyLun[] { path });
            found.put(target.getIScsiName(), topologyTarget);
        }
        HostStorageDeviceInfo storage = getStorageDeviceInfo();
        List<ScsiLun> all = new ArrayList<>();
        List<String> previous = (List<String>) inventory().get(host(), "luns:" + hbaDevice);
        for (ScsiLun lun : null == storage.getScsiLun() ? new ScsiLun[0] : storage.getScsiLun()) {
            if (null == previous || !previous.contains(lun.getKey())) {
                all.add(lun);
            }
        }
        all.addAll(luns);
        storage.setScsiLun(all.toArray(new ScsiLun[0]));
        inventory().set(host(), "luns:" + hbaDevice, luns.stream().map(ScsiLun::getKey).toList());
        HostScsiTopologyInterface adapter = new HostScsiTopologyInterface();
        adapter.setKey("key-vim.host.ScsiTopology.Interface-" + hbaDevice);
        adapter.setAdapter("key-vim.host.InternetScsiHba-" + hbaDevice);
        adapter.setTarget(found.values().toArray(new HostScsiTopologyTarget[0]));
        List<HostScsiTopologyInterface> adapters = new ArrayList<>();
        for (HostScsiTopologyInterface known : null == storage.getScsiTopology() || null == storage.getScsiTopology().getAdapter()
                ? new HostScsiTopologyInterface[0] : storage.getScsiTopology().getAdapter()) {
            if (!known.getKey().equals(adapter.getKey())) {
                adapters.add(known);
            }
        }
        adapters.add(adapter);
        if (null == storage.getScsiTopology()) {
            storage.setScsiTopology(new HostScsiTopology());
        }
        storage.getScsiTopology().setAdapter(adapters.toArray(new HostScsiTopologyInterface[0]));
    }

    /** Enabling adds the host's software iSCSI adapter (the next free vmhba from vmhba64) when it has none. */
    public void updateSoftwareInternetScsiEnabled(boolean enabled) throws RemoteException {
        inventory().set(host(), "softwareInternetScsiEnabled", enabled);
        HostStorageDeviceInfo storage = getStorageDeviceInfo();
        if (null == storage) {
            storage = new HostStorageDeviceInfo();
            inventory().set(host(), "storageDeviceInfo", storage);
        }
        List<HostHostBusAdapter> adapters = new ArrayList<>(List.of(null == storage.getHostBusAdapter() ? new HostHostBusAdapter[0] : storage.getHostBusAdapter()));
        for (HostHostBusAdapter adapter : adapters) {
            if (adapter instanceof HostInternetScsiHba && "iSCSI Software Adapter".equals(adapter.getModel())) {
                return;
            }
        }
        if (!enabled) {
            return;
        }
        HostInternetScsiHba hba = new HostInternetScsiHba();
        hba.setDevice("vmhba" + (64 + adapters.size()));
        hba.setKey("key-vim.host.InternetScsiHba-" + hba.getDevice());
        hba.setModel("iSCSI Software Adapter");
        hba.setIScsiName("iqn.1998-01.com.vmware:" + inventory().get(host(), "name"));
        adapters.add(hba);
        storage.setHostBusAdapter(adapters.toArray(new HostHostBusAdapter[0]));
        inventory().set(host(), "hba:" + hba.getDevice(), hba);
    }
}
