// Stand-in for the vSphere SDK managed object StorageResourceManager: Storage DRS placement on the in-memory inventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ApplyStorageRecommendationResult;
import com.vmware.vim25.ClusterRecommendation;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.StoragePlacementResult;
import com.vmware.vim25.StoragePlacementSpec;
import com.vmware.vim25.StoragePlacementSpecPlacementType;
import com.vmware.vim25.VirtualMachineFileInfo;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class StorageResourceManager extends ManagedObject {
    public StorageResourceManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** Recommends the datastore of the pod with the most free space. */
    public StoragePlacementResult recommendDatastores(StoragePlacementSpec storageSpec) throws RemoteException {
        ManagedObjectReference pod = storageSpec.getPodSelectionSpec().getStoragePod();
        if (null == pod && null != storageSpec.getPodSelectionSpec().getInitialVmConfig()
                && storageSpec.getPodSelectionSpec().getInitialVmConfig().length > 0) {
            pod = storageSpec.getPodSelectionSpec().getInitialVmConfig()[0].getStoragePod();
        }
        if (null == pod) {
            throw new InvalidArgument("podSelectionSpec");
        }
        ManagedObjectReference best = null;
        long bestFree = -1;
        Object children = inventory().get(pod, "childEntity");
        for (ManagedObjectReference datastore : children instanceof ManagedObjectReference[] ? (ManagedObjectReference[]) children : new ManagedObjectReference[0]) {
            DatastoreSummary summary = (DatastoreSummary) inventory().get(datastore, "summary");
            long free = null == summary ? 0 : summary.getFreeSpace();
            if (free > bestFree) {
                best = datastore;
                bestFree = free;
            }
        }
        StoragePlacementResult result = new StoragePlacementResult();
        if (null == best) {
            result.setRecommendations(new ClusterRecommendation[0]);
            return result;
        }
        Map<String, Object> props = new HashMap<>();
        props.put("spec", storageSpec);
        props.put("datastore", best);
        ManagedObjectReference key = inventory().create("StoragePlacementRecommendation", props);
        ClusterRecommendation recommendation = new ClusterRecommendation();
        recommendation.setKey(key.getValue());
        result.setRecommendations(new ClusterRecommendation[] { recommendation });
        return result;
    }

    /** Carries out recommendations: creates or reconfigures the VM with its files on the chosen datastore. */
    public Task applyStorageDrsRecommendation_Task(String[] key) {
        return runTask("ApplyStorageDrsRecommendation_Task", () -> {
            ApplyStorageRecommendationResult result = new ApplyStorageRecommendationResult();
            for (String value : key) {
                ManagedObjectReference recommendation = InMemoryInventory.reference("StoragePlacementRecommendation", value);
                StoragePlacementSpec spec = (StoragePlacementSpec) inventory().get(recommendation, "spec");
                ManagedObjectReference datastore = (ManagedObjectReference) inventory().get(recommendation, "datastore");
                String datastoreName = (String) inventory().get(datastore, "name");
                if (null != spec.getConfigSpec()) {
                    VirtualMachineFileInfo files = null != spec.getConfigSpec().getFiles() ? spec.getConfigSpec().getFiles() : new VirtualMachineFileInfo();
                    if (null == files.getVmPathName() || files.getVmPathName().startsWith("[]")) {
                        files.setVmPathName("[" + datastoreName + "]");
                    }
                    spec.getConfigSpec().setFiles(files);
                }
                if (StoragePlacementSpecPlacementType.CREATE.value().equals(spec.getType())) {
                    Folder folder = new Folder(getServerConnection(), spec.getFolder());
                    ResourcePool pool = null == spec.getResourcePool() ? null : new ResourcePool(getServerConnection(), spec.getResourcePool());
                    HostSystem host = null == spec.getHost() ? null : new HostSystem(getServerConnection(), spec.getHost());
                    result.setVm(folder.createVm(spec.getConfigSpec(), pool, host));
                } else {
                    VirtualMachine.apply(new VirtualMachine(getServerConnection(), spec.getVm()).getConfig(), spec.getConfigSpec());
                    result.setVm(spec.getVm());
                }
                inventory().remove(recommendation);
            }
            return result;
        });
    }
}
