package com.ralvidex.nbr.controller.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotRequest;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ESX management service that the VMware plug-in hands out. */
class ManagementPluginTest {

    @TempDir
    File root;

    private VmwareFixture fx;
    private EsxManagementService service;
    private ManagedObjectReference vm;

    @BeforeEach
    void start() throws Exception {
        fx = new VmwareFixture(root);
        service = fx.plugin.getEsxManagementService();
        vm = fx.vm("vm1", VmwareFixture.config("vm1"));
    }

    @AfterEach
    void stop() {
        fx.close();
    }

    private VirtualMachineConfigInfo config() {
        return (VirtualMachineConfigInfo) fx.inventory.get(vm, "config");
    }

    @Test
    void snapshotIsTakenRevertedToAndDestroyedByItsName() {
        assertTrue(service.createVmSnapshot(new CreateVmSnapshotRequest()
                .setHost(fx.hostInfo()).setVmMorId(vm.getValue()).setSnapshotName("before")).isSuccess());
        config().getHardware().setMemoryMB(2048);

        assertTrue(service.revertVmFromSnapshot(new RevertVmFromSnapshotRequest()
                .setHost(fx.hostInfo()).setVmMorId(vm.getValue()).setSnapshotName("before")).isSuccess());
        assertEquals(512, config().getHardware().getMemoryMB());

        DestroySnapshotRequest destroy = new DestroySnapshotRequest().setHost(fx.hostInfo()).setVmMorId(vm.getValue()).setSnapshotName("before");
        assertTrue(service.destroySnapshot(destroy).isSuccess());
        assertTrue(fx.inventory.find("VirtualMachineSnapshot").isEmpty());
        assertFalse(service.destroySnapshot(destroy).isSuccess(), "a snapshot that is gone is not found again");
        assertFalse(service.revertVmFromSnapshot(new RevertVmFromSnapshotRequest()
                .setHost(fx.hostInfo()).setVmMorId(vm.getValue()).setSnapshotName("before")).isSuccess());
    }

    @Test
    void destroyRemovesThePoweredOffVm() {
        assertTrue(service.powerOffVm(new PowerOffVmRequest().setHost(fx.hostInfo()).setMorId(vm.getValue())).isSuccess());

        assertTrue(service.destroyVm(new DestroyVmRequest().setHost(fx.hostInfo()).setMorId(vm.getValue())).isSuccess());

        assertFalse(fx.inventory.contains(vm));
    }

    @Test
    void powerOffSucceedsOnlyForARunningVm() {
        PowerOffVmRequest request = new PowerOffVmRequest().setHost(fx.hostInfo()).setMorId(vm.getValue());

        assertTrue(service.powerOffVm(request).isSuccess());
        assertEquals(VirtualMachinePowerState.POWERED_OFF, ((VirtualMachineRuntimeInfo) fx.inventory.get(vm, "runtime")).getPowerState());
        assertFalse(service.powerOffVm(request).isSuccess());
    }
}
