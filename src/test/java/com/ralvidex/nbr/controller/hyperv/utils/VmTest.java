package com.ralvidex.nbr.controller.hyperv.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.WsmanInventory;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VmTest {

    private static final String VM_ID = "0a1b2c3d-0000-4000-8000-00000000abcd";

    private WsmanInventory.Host replicaHost;

    @BeforeEach
    void inventory() {
        WsmanInventory.clear();
        WsmanInventory.Host host = WsmanInventory.addHost("hv1", HypervJavaConstants.HYPERV_VERSION.V2019, null, null);
        replicaHost = WsmanInventory.addHost("hv2", HypervJavaConstants.HYPERV_VERSION.V2019, null, null);
        Msvm_VirtualSystemSettingData settings = new Msvm_VirtualSystemSettingData();
        settings.setInstanceID("Microsoft:" + VM_ID);
        settings.setElementName("vm1");
        settings.setVirtualSystemType(StringUtils.HYPERV_VM);
        Msvm_MemorySettingData memory = new Msvm_MemorySettingData();
        memory.setInstanceID("Microsoft:" + VM_ID + "\\memory");
        memory.setVirtualQuantity(BigInteger.valueOf(1024));
        settings.getResourceAllocationSettingData().add(memory);
        String[] files = { "C:\\VMs\\a.vhdx", "C:\\VMs\\b.vhd", "C:\\VMs\\c.vhdx" };
        for (int i = 0; i < files.length; i++) {
            Msvm_StorageAllocationSettingData disk = new Msvm_StorageAllocationSettingData();
            disk.setInstanceID("Microsoft:" + VM_ID + "\\disk-" + i);
            disk.setResourceType(31);
            disk.setResourceSubType(StringUtils.VIRTUAL_HARD_DISK);
            disk.setHostResource(new String[] { files[i] });
            settings.getResourceAllocationSettingData().add(disk);
            host.getDisks().put(files[i].toLowerCase(), new Msvm_VirtualHardDiskSettingData().setPath(files[i]).setType(3)
                    .setMaxInternalSize(BigInteger.valueOf((i + 1L) << 30)).setVirtualDiskId("disk-" + i));
        }
        Msvm_ComputerSystem vm = new Msvm_ComputerSystem(InstanceId.fromInstanceId(VM_ID));
        vm.setElementName("vm1");
        vm.setVirtualSystemSettingData(settings);
        host.getVms().put(VM_ID, vm);
    }

    @AfterEach
    void clear() {
        WsmanInventory.clear();
    }

    @Test
    void aReplicaFromTheBackedUpConfigurationGetsEachMappedDiskInItsFolderUnderTheVmName() throws Exception {
        HypervService source = HypervService.create("hv1", 5985, "admin", "secret");
        Msvm_VirtualSystemSettingData settings = source.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(VM_ID)).getVirtualSystemSettingData();
        Vm.OperationTicket backup = new Vm.OperationTicket();
        Vm.resolveDisks(settings, backup, source);
        Vm.backup(settings, settings, backup, source);

        Vm.OperationTicket replication = new Vm.OperationTicket().setName("vm1 replica").setConfigPath("D:\\Replicas")
                .setDisksMap(Map.of("Hard disk 1", "D:\\Replicas", "Hard disk 2", "E:\\Disks\\"));
        String replicaId = Vm.replicateVmFromBackup(HypervBackup.Vm.parseFrom(backup.getVmConfig()), replication,
                HypervService.create("hv2", 5985, "admin", "secret"));

        Msvm_ComputerSystem replica = replicaHost.getVms().get(replicaId.toLowerCase());
        assertEquals("vm1 replica", replica.getElementName());
        assertEquals("D:\\Replicas", replica.getVirtualSystemSettingData().getConfigurationDataRoot());
        // the first disk is named after the VM, later ones carry their number; a .vhd stays a .vhd
        Map<String, Long> created = new TreeMap<>();
        replicaHost.getDisks().values().forEach(disk -> created.put(disk.getPath(), disk.getMaxInternalSize().longValue() >> 30));
        assertEquals(Map.of("D:\\Replicas\\vm1-replica.vhdx", 1L, "E:\\Disks\\vm1-replica2.vhd", 2L), created);
        assertEquals(2, replica.getVirtualSystemSettingData().getStorageAllocationSettingData().size());
        // the disk that the map leaves out is skipped, not created
        assertEquals(3, replication.getDisksTickets().size());
        assertEquals(1, replication.getDisksTickets().values().stream().filter(Vm.DiskTicket::shouldSkip).count());
    }

    @Test
    void aDiskHotAddedAfterAnEarlierOneWasDetachedGetsTheDeviceOfNoDiskStillAttached() throws Exception {
        String transporter = "0a1b2c3d-0000-4000-8000-00000000beef";
        WsmanInventory.find("hv1").addVm(transporter, "transporter", 2, 2048, 1L << 30, "C:\\VMs\\transporter.vhdx");
        HypervService service = HypervService.create("hv1", 5985, "admin", "secret");
        Map<String, String> attached = Vm.attach(transporter, List.of("C:\\VMs\\a.vhdx", "C:\\VMs\\b.vhd"), service);
        Vm.detach(transporter, List.of("C:\\VMs\\a.vhdx"), service);

        String added = Vm.attach(transporter, List.of("C:\\VMs\\c.vhdx"), service).get("C:\\VMs\\c.vhdx");

        assertNotEquals(attached.get("C:\\VMs\\b.vhd"), added);
    }
}
