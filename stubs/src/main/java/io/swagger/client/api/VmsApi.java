// Stands in for the Nutanix v2 VMs API: VM, disk, NIC and power operations on the in-memory inventory, each finished as a task.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskAttachDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDetachDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.CreateDtoUhuraVmNicSpecDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetDtoAcropolisBootConfigDTO;
import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.GetDtoUhuraVmNicSpecDTO;
import io.swagger.client.model.UpdateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.UpdateDtoUhuraVmConfigDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class VmsApi {

    private static final Random MAC_RANDOM = new Random();

    private final ApiClient2 apiClient;

    public VmsApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    public GetDtoUhuraVmConfigDTO getVM(String uuid, Boolean includeVmDiskConfigInfo, Boolean includeVmNicConfigInfo) throws ApiException {
        GetDtoUhuraVmConfigDTO vm = Clusters.of(apiClient).getVm(uuid);
        if (null == vm) {
            throw Clusters.notFound("VM " + uuid);
        }
        GetDtoUhuraVmConfigDTO copy;
        synchronized (vm) {
            copy = Inventory.copy(vm, GetDtoUhuraVmConfigDTO.class);
        }
        if (!Boolean.TRUE.equals(includeVmDiskConfigInfo)) {
            copy.setVmDiskInfo(null);
        }
        if (!Boolean.TRUE.equals(includeVmNicConfigInfo)) {
            copy.setVmNics(null);
        }
        return copy;
    }

    public CreateDtoAcropolisReturnValueDTOTaskIdDTO createVM(CreateDtoUhuraVmConfigDTO config) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        if (null == config.getName() || config.getName().isEmpty()) {
            throw new ApiException(422, "VM name is required");
        }
        GetDtoUhuraVmConfigDTO vm = new GetDtoUhuraVmConfigDTO();
        vm.setUuid(UUID.randomUUID().toString());
        vm.setName(config.getName());
        vm.setDescription(config.getDescription());
        vm.setMemoryMb(config.getMemoryMb());
        vm.setNumVcpus(config.getNumVcpus());
        vm.setNumCoresPerVcpu(config.getNumCoresPerVcpu());
        vm.setPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.OFF);
        vm.setVmDiskInfo(new ArrayList<>());
        vm.setVmNics(new ArrayList<>());
        synchronized (cluster) {
            String error = null;
            if (null != config.getVmNics()) {
                for (CreateDtoUhuraVmNicSpecDTO nicSpec : config.getVmNics()) {
                    error = addNic(cluster, vm, nicSpec);
                    if (null != error) {
                        break;
                    }
                }
            }
            if (null == error && null != config.getVmDisks()) {
                for (CreateDtoUhuraVMDiskDTO diskSpec : config.getVmDisks()) {
                    error = addDisk(cluster, vm, diskSpec);
                    if (null != error) {
                        break;
                    }
                }
            }
            if (null != error) {
                return taskId(cluster.task(false, null, error));
            }
            cluster.addVm(vm);
        }
        return taskId(cluster.task(true, vm.getUuid(), null));
    }

    public UpdateDtoAcropolisReturnValueDTOTaskIdDTO updateVM(String uuid, UpdateDtoUhuraVmConfigDTO config) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        GetDtoUhuraVmConfigDTO vm = cluster.getVm(uuid);
        if (null == vm) {
            throw Clusters.notFound("VM " + uuid);
        }
        synchronized (vm) {
            if (null != config.getDescription()) {
                vm.setDescription(config.getDescription());
            }
            if (null != config.getMachineType()) {
                vm.setMachineType(config.getMachineType());
            }
            if (null != config.getVmFeatures()) {
                vm.setVmFeatures(config.getVmFeatures());
            }
            if (null != config.getAffinity()) {
                vm.setAffinity(config.getAffinity());
            }
            if (null != config.getBoot()) {
                GetDtoAcropolisBootConfigDTO boot = new GetDtoAcropolisBootConfigDTO();
                boot.setBootDeviceType(config.getBoot().getBootDeviceType());
                boot.setMacAddr(config.getBoot().getMacAddr());
                boot.setUefiBoot(config.getBoot().getUefiBoot());
                boot.setSecureBoot(config.getBoot().getSecureBoot());
                if (null != config.getBoot().getDiskAddress()) {
                    boot.setDiskAddress(toAddress(config.getBoot().getDiskAddress()));
                }
                vm.setBoot(boot);
            }
        }
        UpdateDtoAcropolisReturnValueDTOTaskIdDTO response = new UpdateDtoAcropolisReturnValueDTOTaskIdDTO();
        response.setTaskUuid(cluster.task(true, uuid, null));
        return response;
    }

    public DeleteDtoAcropolisReturnValueDTOTaskIdDTO deleteVM(String uuid, Boolean deleteSnapshots, Long logicalTimestamp) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        GetDtoUhuraVmConfigDTO vm = cluster.vms.remove(uuid);
        if (null == vm) {
            throw Clusters.notFound("VM " + uuid);
        }
        for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
            if (!disk.isIsCdrom()) {
                cluster.files.remove(disk.getDiskAddress().getNdfsFilepath());
            }
        }
        cluster.guestTools.remove(uuid);
        DeleteDtoAcropolisReturnValueDTOTaskIdDTO response = new DeleteDtoAcropolisReturnValueDTOTaskIdDTO();
        response.setTaskUuid(cluster.task(true, uuid, null));
        return response;
    }

    public CreateDtoAcropolisReturnValueDTOTaskIdDTO setPowerState(String uuid, CreateDtoUhuraVMPowerStateDTO powerState) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        GetDtoUhuraVmConfigDTO vm = cluster.getVm(uuid);
        if (null == vm) {
            throw Clusters.notFound("VM " + uuid);
        }
        synchronized (vm) {
            vm.setPowerState(CreateDtoUhuraVMPowerStateDTO.TransitionEnum.ON == powerState.getTransition()
                    ? GetDtoUhuraVmConfigDTO.PowerStateEnum.ON : GetDtoUhuraVmConfigDTO.PowerStateEnum.OFF);
        }
        return taskId(cluster.task(true, uuid, null));
    }

    public CreateDtoAcropolisReturnValueDTOTaskIdDTO attachVMDisk(String uuid, CreateDtoUhuraVMDiskAttachDTO request) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        GetDtoUhuraVmConfigDTO vm = cluster.getVm(uuid);
        if (null == vm) {
            throw Clusters.notFound("VM " + uuid);
        }
        String error = null;
        synchronized (cluster) {
            synchronized (vm) {
                for (CreateDtoUhuraVMDiskDTO diskSpec : request.getVmDisks()) {
                    error = addDisk(cluster, vm, diskSpec);
                    if (null != error) {
                        break;
                    }
                }
            }
        }
        return taskId(cluster.task(null == error, uuid, error));
    }

    public CreateDtoAcropolisReturnValueDTOTaskIdDTO detachVMDisk(String uuid, CreateDtoUhuraVMDiskDetachDTO request) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        GetDtoUhuraVmConfigDTO vm = cluster.getVm(uuid);
        if (null == vm) {
            throw Clusters.notFound("VM " + uuid);
        }
        String error = null;
        synchronized (vm) {
            for (CreateDtoUhuraVmDiskInfoDTO detach : request.getVmDisks()) {
                boolean removed = false;
                for (Iterator<GetDtoUhuraVmDiskInfoDTO> it = vm.getVmDiskInfo().iterator(); it.hasNext(); ) {
                    GetDtoUhuraVmDiskInfoDTO disk = it.next();
                    if (matches(disk.getDiskAddress(), detach.getDiskAddress())) {
                        if (!disk.isIsCdrom()) {
                            cluster.files.remove(disk.getDiskAddress().getNdfsFilepath());
                        }
                        it.remove();
                        removed = true;
                        break;
                    }
                }
                if (!removed) {
                    error = "NOT_FOUND: disk " + detach.getDiskAddress().getVmdiskUuid() + " is not attached";
                    break;
                }
            }
        }
        return taskId(cluster.task(null == error, uuid, error));
    }

    private static boolean matches(GetDtoAcropolisVMDiskAddressDTO disk, CreateDtoAcropolisVMDiskAddressDTO address) {
        if (null != address.getVmdiskUuid()) {
            return address.getVmdiskUuid().equals(disk.getVmdiskUuid());
        }
        return null != address.getDeviceBus() && address.getDeviceBus().name().equals(String.valueOf(disk.getDeviceBus()))
                && null != address.getDeviceIndex() && address.getDeviceIndex().equals(disk.getDeviceIndex());
    }

    private static GetDtoAcropolisVMDiskAddressDTO toAddress(CreateDtoAcropolisVMDiskAddressDTO address) {
        GetDtoAcropolisVMDiskAddressDTO result = new GetDtoAcropolisVMDiskAddressDTO();
        if (null != address.getDeviceBus()) {
            result.setDeviceBus(GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.valueOf(address.getDeviceBus().name()));
        }
        result.setDeviceIndex(address.getDeviceIndex());
        result.setVmdiskUuid(address.getVmdiskUuid());
        result.setNdfsFilepath(address.getNdfsFilepath());
        return result;
    }

    /**
     * Adds one disk to the VM; returns the error detail of a failed task, or null.
     */
    private static String addDisk(Inventory.Cluster cluster, GetDtoUhuraVmConfigDTO vm, CreateDtoUhuraVMDiskDTO spec) {
        GetDtoUhuraVmDiskInfoDTO disk = new GetDtoUhuraVmDiskInfoDTO();
        boolean cdrom = Boolean.TRUE.equals(spec.isIsCdrom());
        disk.setIsCdrom(cdrom);
        GetDtoAcropolisVMDiskAddressDTO address = null == spec.getDiskAddress() ? new GetDtoAcropolisVMDiskAddressDTO() : toAddress(spec.getDiskAddress());
        address.setVmdiskUuid(null);
        address.setNdfsFilepath(null);
        if (null == address.getDeviceBus()) {
            address.setDeviceBus(cdrom ? GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.IDE : GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI);
        }
        int next = 0;
        for (GetDtoUhuraVmDiskInfoDTO existing : vm.getVmDiskInfo()) {
            if (existing.getDiskAddress().getDeviceBus() == address.getDeviceBus()) {
                if (null != address.getDeviceIndex() && address.getDeviceIndex().equals(existing.getDiskAddress().getDeviceIndex())) {
                    return "EXISTS: device " + address.getDeviceBus() + "." + address.getDeviceIndex() + " is in use";
                }
                next = Math.max(next, existing.getDiskAddress().getDeviceIndex() + 1);
            }
        }
        if (null == address.getDeviceIndex()) {
            address.setDeviceIndex(next);
        }
        if (cdrom) {
            disk.setIsEmpty(null == spec.isIsEmpty() || spec.isIsEmpty());
        } else {
            disk.setIsEmpty(false);
            String container = null;
            long size;
            if (null != spec.getVmDiskClone()) {
                CreateDtoAcropolisVMDiskAddressDTO source = spec.getVmDiskClone().getDiskAddress();
                String sourcePath = null == source ? null : source.getNdfsFilepath();
                if (null == sourcePath && null != source && null != source.getVmdiskUuid()) {
                    sourcePath = findVmdiskPath(cluster, source.getVmdiskUuid());
                }
                Long sourceSize = null == sourcePath ? null : cluster.files.get(sourcePath);
                if (null == sourceSize) {
                    return "NOT_FOUND: clone source disk is missing";
                }
                size = sourceSize;
                container = sourcePath.substring(1, sourcePath.indexOf('/', 1));
                disk.setStorageContainerUuid(containerUuid(cluster, container));
            } else if (null != spec.getVmDiskCreate()) {
                String containerUuid = spec.getVmDiskCreate().getStorageContainerUuid();
                if (null == spec.getVmDiskCreate().getSize() || (null != containerUuid && !cluster.containers.isEmpty() && null == cluster.getContainerName(containerUuid))) {
                    return "NOT_FOUND: storage container " + containerUuid;
                }
                size = spec.getVmDiskCreate().getSize();
                disk.setStorageContainerUuid(containerUuid);
            } else {
                return "INVALID_ARGUMENT: disk needs a clone source or a size";
            }
            address.setVmdiskUuid(UUID.randomUUID().toString());
            address.setNdfsFilepath(null != container
                    ? "/" + container + "/.acropolis/vmdisk/" + address.getVmdiskUuid()
                    : cluster.vmdiskPath(disk.getStorageContainerUuid(), address.getVmdiskUuid()));
            disk.setSize(size);
            cluster.files.put(address.getNdfsFilepath(), size);
            if (null != spec.getVmDiskClone() && null != cluster.storage) {
                // a clone holds the bytes of its source disk
                java.io.File from = new java.io.File(cluster.storage, cluster.source(spec.getVmDiskClone().getDiskAddress().getNdfsFilepath() != null
                        ? spec.getVmDiskClone().getDiskAddress().getNdfsFilepath() : findVmdiskPath(cluster, spec.getVmDiskClone().getDiskAddress().getVmdiskUuid())));
                java.io.File to = new java.io.File(cluster.storage, address.getNdfsFilepath());
                try {
                    if (from.isFile()) {
                        to.getParentFile().mkdirs();
                        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (java.io.IOException e) {
                    return "INTERNAL_ERROR: " + e.getMessage();
                }
            }
        }
        disk.setDiskAddress(address);
        vm.getVmDiskInfo().add(disk);
        return null;
    }

    private static String findVmdiskPath(Inventory.Cluster cluster, String vmdiskUuid) {
        for (GetDtoUhuraVmConfigDTO vm : cluster.vms.values()) {
            for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
                if (vmdiskUuid.equals(disk.getDiskAddress().getVmdiskUuid())) {
                    return disk.getDiskAddress().getNdfsFilepath();
                }
            }
        }
        return null;
    }

    private static String containerUuid(Inventory.Cluster cluster, String containerName) {
        for (java.util.Map.Entry<String, String> container : cluster.containers.entrySet()) {
            if (container.getValue().equals(containerName)) {
                return container.getKey();
            }
        }
        return null;
    }

    /**
     * Adds one NIC to the VM; returns the error detail of a failed task, or null.
     */
    private static String addNic(Inventory.Cluster cluster, GetDtoUhuraVmConfigDTO vm, CreateDtoUhuraVmNicSpecDTO spec) {
        if (null == spec.getNetworkUuid() || (!cluster.networks.isEmpty() && null == cluster.getNetwork(spec.getNetworkUuid()))) {
            return "NOT_FOUND: network " + spec.getNetworkUuid();
        }
        String mac = spec.getMacAddress();
        if (null == mac) {
            mac = String.format("50:6b:8d:%02x:%02x:%02x", MAC_RANDOM.nextInt(256), MAC_RANDOM.nextInt(256), MAC_RANDOM.nextInt(256));
        }
        for (GetDtoUhuraVmConfigDTO other : cluster.vms.values()) {
            for (GetDtoUhuraVmNicSpecDTO nic : other.getVmNics()) {
                if (mac.equalsIgnoreCase(nic.getMacAddress())) {
                    return "EXISTS: NIC with address " + mac + " already exists";
                }
            }
        }
        GetDtoUhuraVmNicSpecDTO nic = new GetDtoUhuraVmNicSpecDTO();
        nic.setNetworkUuid(spec.getNetworkUuid());
        nic.setMacAddress(mac);
        nic.setModel(spec.getModel());
        nic.setIsConnected(null == spec.isIsConnected() || spec.isIsConnected());
        vm.getVmNics().add(nic);
        return null;
    }

    private static CreateDtoAcropolisReturnValueDTOTaskIdDTO taskId(String taskUuid) {
        CreateDtoAcropolisReturnValueDTOTaskIdDTO response = new CreateDtoAcropolisReturnValueDTOTaskIdDTO();
        response.setTaskUuid(taskUuid);
        return response;
    }
}
