package com.ralvidex.nbr.controller.vmware.utils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.ApplyStorageRecommendationResult;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.StorageDrsPodSelectionSpec;
import com.vmware.vim25.StoragePlacementResult;
import com.vmware.vim25.StoragePlacementSpec;
import com.vmware.vim25.StoragePlacementSpecPlacementType;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VmPodConfigForPlacement;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StorageResourceManager;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Builds a new VM on the target from a backup description and returns its reference, or null when
 * the task yields no VM.
 */
public class Vm {
    
    /**
     * The ticket supplies name, placement, files and restore mode; vmVersion is only used when the
     * backup carries no hardware version.
     */
    public static ManagedObjectReference restore(
            String vmVersion,
            VmwareBackup.Vm backup,
            OperationTicket ticket,
            VmwareService service
    ) throws ActionException {
        
        // Set first because the extra option naming below and the 5.0 check both read the API
        // version from the ticket.
        ticket.setApiVersion(service.getApiVersion());
        
        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
        
        // Captured before the VM exists because the VM is created with one CPU; this count is
        // applied after creation by assignDesiredCPUs.
        int desiredCPUs = backup.getConfig().getNumCpus();
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES)
            Attribute.restore(attribute, backup.getConfig(), config, ticket);
        
        if (null != backup.getConfig().getVersion() && !backup.getConfig().getVersion().isEmpty()) {
            config.setVersion(backup.getConfig().getVersion());
        } else {
            config.setVersion(vmVersion);
        }
        
        config.setName(StringUtils.escapeUrlChars(ticket.getName()));
        // Always one CPU at creation time; the backed-up count is applied only once the VM
        // reference is known.
        config.setNumCPUs(1);
        
        // Fall back to a default memory size when the backup reports zero.
        long memoryMb = backup.getConfig().getMemoryMb();
        if (memoryMb == 0) {
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.WSDK,
                    "MemoryMB in config is 0, assigning a default value.");
            memoryMb = 2048L;
        }
        config.setMemoryMB(memoryMb);
        
        // String comparison of versions, so "5.0" and "6.7" pass but a two-digit major such as
        // "10.0" sorts below "5.0".
        if (ticket.getApiVersion().compareTo("5.0") >= 0) {
            if (backup.getConfig().hasNumCoresPerSocket())
                config.setNumCoresPerSocket(backup.getConfig().getNumCoresPerSocket());
            if (backup.getConfig().hasVirtualIch7MPresent())
                config.setVirtualICH7MPresent(backup.getConfig().getVirtualIch7MPresent());
            if (backup.getConfig().hasVirtualSmcPresent())
                config.setVirtualSMCPresent(backup.getConfig().getVirtualSmcPresent());
        }
        
        ArrayList<OptionValue> extra = new ArrayList<>();
        HashMap<String, FileTicket> files = new HashMap<>();
        for (int i = 0; i < backup.getExtraOptionCount(); i++) {
            final String key = backup.getExtraOption(i).getName();
            OptionValue option = new OptionValue();
            option.setKey(key);
            option.setValue(backup.getExtraOption(i).getValue());
            
            // The nvram file is renamed to match the new VM name rather than keeping the name from
            // the backup.
            if (key.equals("nvram")) {
                option.setValue(StringUtils.buildVmNvramName(
                        ticket.getName(), ticket.getApiVersion(), service.getApiType()));
            } else if (key.equals("dataSetsMgr.diskStoreFile")) {
                String dsdFileName = StringUtils.buildVmFsName(
                        ticket.getName(),
                        ticket.getApiVersion(),
                        service.getServiceInstance().getAboutInfo().getApiType()) + ".dsd";
                option.setValue(dsdFileName);
            } else if (key.equals("sched.swap.derivedName")
                    || key.startsWith("pciPassthru")
                    || key.startsWith("scsiPassthru")
                    || key.endsWith(".uptCompatibility")
                    || key.equals("encryption.bundle")
                    || (Cbt.testExtraOption(option.getKey()) && false == ticket.isFullRestore())
                    || (ticket.isFullRestore() && key.equals("uuid.action"))
                    || (false == ticket.isFullRestore() && (key.startsWith("hbr_filter")
                    || key.endsWith("hbr_filter.rdid")
                    || key.endsWith("hbr_filter.persistent")
                    || option.getValue().equals("hbr_filter")))) {
                continue;
            }
            
            // Only files the ticket already holds are kept, each labelled with the possibly
            // renamed option value so the upload matches the new config.
            if ((key.equals("nvram") || key.equals("bios440.filename")
                    || key.equals("dataSetsMgr.diskStoreFile") || key.endsWith("bios.filename"))
                    && ticket.getFiles().containsKey(key)) {
                files.put(key, ticket.getFiles().get(key).setLabel((String) option.getValue()));
            }
            
            extra.add(option);
        }
        
        // Every restored VM gets a fresh random identifier, so two restores of the same backup
        // never share it.
        OptionValue ralvidexUuid = new OptionValue();
        ralvidexUuid.setKey("ralvidex.uuid");
        ralvidexUuid.setValue(UUID.randomUUID().toString());
        extra.add(ralvidexUuid);
        
        // A full restore asks the server to generate a new UUID; the backed-up uuid.action was
        // skipped above so only this entry remains.
        if (ticket.isFullRestore()) {
            OptionValue uuidAction = new OptionValue();
            uuidAction.setKey("uuid.action");
            uuidAction.setValue("create");
            extra.add(uuidAction);
        }
        
        // Replaces the ticket's file map with the filtered, relabelled subset; uploadFiles later
        // reads it back from the ticket.
        ticket.setFiles(files);
        
        ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(backup.getDevicesCount());
        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();
        StringBuffer drivesLog = new StringBuffer(MessageFormat.format("Restore \"{0}\" by backup devices:[", backup.getConfig().getName()));
        int count = 0;
        for (int i = 0; i < backup.getDevicesCount(); i++) {
            // restoreDevice may return null to leave a device out, and may add disks to
            // disksToAllocate and options to extra.
            VirtualDeviceConfigSpec spec = restoreDevice(backup.getDevices(i), ticket, disksToAllocate, extra, service);
                    
            if (null != spec) {
                devices.add(spec);
                drivesLog.append("\n\t");
                drivesLog.append(MessageFormat.format("Index = {0}, {1}", count, ReflectionToStringBuilder.toString(spec.getDevice(), new RecursiveToStringStyle())));
                // count indexes only the devices that were kept, so the logged index matches the
                // position in the device change list.
                count++;
            }
        }
        drivesLog.append("\n]");
        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, drivesLog.toString());
        
        config.setExtraConfig(extra.toArray(new OptionValue[0]));
        config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
        
        config.setFiles(new VirtualMachineFileInfo());
        final Folder folder = getVmFolder(ticket.getVmFolder(), ticket.getDatacenter(), service);
        
        final Task task;
        DatastoreHolder datastore = new DatastoreHolder(ticket.getDatastore(), service.getServerConnection());
        // Storage DRS placement is used when the target is a datastore cluster or when any disk
        // must be placed on a datastore cluster.
        if (datastore.isStoragePod() ||  false == disksToAllocate.isEmpty()) {
            StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
            if (datastore.isStoragePod()) {
                // An empty datastore path lets Storage DRS choose where the VM files go.
                config.getFiles().setVmPathName("[]");
                selectionSpec.setStoragePod(datastore.getMor());
            } else {
                config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            }
            
            if (false == disksToAllocate.isEmpty()) {
                // One placement entry per storage pod, each listing the disks assigned to that
                // pod.
                VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
                int index = 0;
                for (String storagePod : disksToAllocate.keySet()) {
                    DatastoreHolder holder = new DatastoreHolder(storagePod, service.getServerConnection());
                    placement[index] = new VmPodConfigForPlacement();
                    placement[index].setStoragePod(holder.getMor());
                    placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[] {}));
                    index++;
                }
                
                selectionSpec.setInitialVmConfig(placement);
            }
            
            StoragePlacementSpec placementSpec = new StoragePlacementSpec();
            placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());
            placementSpec.setFolder(folder.getMOR());
            placementSpec.setPodSelectionSpec(selectionSpec);
            placementSpec.setConfigSpec(config);
            
            if (null != ticket.getCluster()) {
                ClusterComputeResource cluster = service.newClusterObject(ticket.getCluster());
                placementSpec.setResourcePool(cluster.getResourcePool().getMOR());
            } else if (null != ticket.getResourcePool()) {
                placementSpec.setResourcePool(VmwareService.newResourcePoolMor(ticket.getResourcePool()));
            } else {
                HostSystem host = service.newHostObject(ticket.getHost());
                placementSpec.setHost(host.getMOR());
                // Assumes the host's parent is a ComputeResource; any other parent fails the cast.
                ComputeResource computeResource = (ComputeResource) host.getParent();
                placementSpec.setResourcePool(computeResource.getResourcePool().getMOR());
            }
            
            final StorageResourceManager manager = new StorageResourceManager(
                    service.getServerConnection(),
                    service.getServiceInstance().getServiceContent().getStorageResourceManager());
            
            StoragePlacementResult placementResult = null;
            try {
                placementResult = manager.recommendDatastores(placementSpec);
            } catch (RuntimeFault ex) {
                throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
            } catch (RemoteException ex) {
                throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
            }
            // The first fault of the first VM is reported; if any part of that chain is null the
            // failure is reported without a message.
            if (null != placementResult.getDrsFault()) {
                try {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE, placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
                } catch (NullPointerException ignore) {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
                }
            }
            if (null == placementResult.getRecommendations() || placementResult.getRecommendations().length < 1) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
            }
            
            // Only the first recommendation is applied; the one-element array is what the apply
            // call takes.
            final String[] recommendation = new String[1];
            recommendation[0] = placementResult.getRecommendations()[0].getKey();
            
            task = new Task("CreateVm[sdrs]") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    return manager.applyStorageDrsRecommendation_Task(recommendation);
                }
                
                @Override
                protected Object translateResult(Object result) {
                    // Any other result type makes the restore return null, which skips the
                    // post-creation steps.
                    if (result instanceof ApplyStorageRecommendationResult)
                        return ((ApplyStorageRecommendationResult) result).getVm();
                    else
                        return null;
                }
            };
        } else {
            // Plain creation: the VM files go to the root of the named datastore.
            config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            
            final VirtualMachineConfigSpec finalConfig = config;
            Folder finalFolder = folder;
            if (null != ticket.getCluster()) {
                final ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
                task = new Task("CreateVm[cluster]") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, container.getResourcePool(), null);
                    }
                };
            } else if (null != ticket.getResourcePool()) {
                final ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());
                task = new Task("CreateVm[pool]") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, container, null);
                    }
                };
            } else {
                final HostSystem container = service.newHostObject(ticket.getHost());
                task = new Task("CreateVm[host]") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, ((ComputeResource) container.getParent()).getResourcePool(), container);
                    }
                };
            }
        }
        
        // Blocks until the task ends; the stop token lets it be cancelled.
        ManagedObjectReference vmMor = (ManagedObjectReference) task.execute(service, ticket.getStopToken());
        if (null != vmMor) {
            // Runs before file upload and disk remapping so the VM has its backed-up CPU count.
            assignDesiredCPUs(vmMor.getValue(), service, ticket.getEventListener(), desiredCPUs);
            
            // Tests the local map, which is the same content the ticket now holds.
            if (false == files.isEmpty()) {
                try {
                    uploadFiles(newObject(vmMor.getValue(), service), ticket.getFiles(), service);
                } catch (ActionException ex) {
                    // A failed file upload is logged and does not abort the restore; disk
                    // remapping still runs.
                    PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
                }
            }
            
            remapTargetDisks(vmMor.getValue(), ticket, service);
        }
        
        return vmMor;
    }

    /**
     * Chooses the creation container in the same order as restore: cluster first, then resource
     * pool, then host.
     */
    private static Task createContainerTask(OperationTicket ticket, VmwareService service, VirtualMachineConfigSpec finalConfig, Folder finalFolder) throws ActionException, RemoteException {
        Task task;
        if (null != ticket.getCluster()) {
            task = createClusterTask(ticket, service, finalConfig, finalFolder);
        } else if (null != ticket.getResourcePool()) {
            task = createResourcePoolTask(ticket, service, finalConfig, finalFolder);
        } else {
            task = createHostTask(ticket, service, finalConfig, finalFolder);
        }

        return task;
    }

    /**
     * Wraps the ticket's datacenter value as a Datacenter reference without checking that it
     * exists.
     */
    private static Datacenter getDatacenterInstance(OperationTicket ticket, VmwareService service) throws ActionException {
        ManagedObjectReference datacenterMor = new ManagedObjectReference();
        datacenterMor.setType("Datacenter");
        datacenterMor.setValue(ticket.getDatacenter());
        return new Datacenter(service.getServerConnection(), datacenterMor);
    }

    /**
     * Creates the VM in the ticket's resource pool with no explicit host, leaving host choice to
     * the server.
     */
    private static Task createResourcePoolTask(OperationTicket ticket, VmwareService service, VirtualMachineConfigSpec finalConfig, Folder finalFolder) throws ActionException, RemoteException {
        final ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());
        Task task = new Task("CreateVm[pool]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return finalFolder.createVM_Task(finalConfig, container, null);
            }
        };
        return task;
    }
}
