package com.ralvidex.nbr.controller.vcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckVddkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.ralvidex.nbr.controller.vmware.VmwareFixture;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.InMemoryInventory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each call of the ESX management service that the vCloud plug-in hands out, against the vCenter stand-in. */
class ManagementPluginTest {

    @TempDir
    File root;

    private VmwareFixture vcenter;
    private JobRecorder director;
    private EsxManagementService service;
    private ManagedObjectReference vm;

    @BeforeEach
    void start() throws Exception {
        vcenter = new VmwareFixture(new File(root, "vcenter"));
        director = new JobRecorder(root);
        service = director.start(new PluginImpl(), root).getEsxManagementService();
        vm = vcenter.vm("vm1", VmwareFixture.config("vm1"));
    }

    @AfterEach
    void stop() {
        director.close();
        vcenter.close();
    }

    private VcloudHypervisorHostInfo host() {
        return new VcloudHypervisorHostInfo(vcenter.hostInfo());
    }

    private TargetHostInfo target(Constants.TYPE type, String uuid) {
        return new TargetHostInfo("esx1", vcenter.host, 443, "root", "secret", type, uuid);
    }

    private VirtualMachineRuntimeInfo runtime() {
        return (VirtualMachineRuntimeInfo) vcenter.inventory.get(vm, "runtime");
    }

    @Test
    void snapshotIsTakenRevertedToAndDestroyedByItsName() {
        assertTrue(service.createVmSnapshot(new CreateVmSnapshotRequest()
                .setHost(host()).setVmMorId(vm.getValue()).setSnapshotName("before")).isSuccess());
        ((VirtualMachineConfigInfo) vcenter.inventory.get(vm, "config")).getHardware().setMemoryMB(2048);

        RevertVmFromSnapshotRequest revert = new RevertVmFromSnapshotRequest().setHost(host()).setVmMorId(vm.getValue()).setSnapshotName("before");
        assertTrue(service.revertVmFromSnapshot(revert).isSuccess());
        assertEquals(512, ((VirtualMachineConfigInfo) vcenter.inventory.get(vm, "config")).getHardware().getMemoryMB());

        DestroySnapshotRequest destroy = new DestroySnapshotRequest().setHost(host()).setVmMorId(vm.getValue()).setSnapshotName("before");
        assertTrue(service.destroySnapshot(destroy).isSuccess());
        assertTrue(vcenter.inventory.find("VirtualMachineSnapshot").isEmpty());
        assertFalse(service.destroySnapshot(destroy).isSuccess(), "a snapshot that is gone is not found again");
        assertFalse(service.revertVmFromSnapshot(revert).isSuccess());
        assertTrue(null != service.revertVmFromSnapshot(revert).getException(), "a failed revert hands back its cause");
    }

    @Test
    void powerCallsChangeTheStateOnlyOnce() {
        PowerOffVmRequest off = new PowerOffVmRequest().setHost(host()).setMorId(vm.getValue());
        assertTrue(service.powerOffVm(off).isSuccess());
        assertEquals(VirtualMachinePowerState.POWERED_OFF, runtime().getPowerState());
        assertFalse(service.powerOffVm(off).isSuccess());

        PowerOnVmRequest on = new PowerOnVmRequest().setHost(host()).setMorId(vm.getValue());
        assertTrue(service.powerOnVm(on).isSuccess());
        assertEquals(VirtualMachinePowerState.POWERED_ON, runtime().getPowerState());
    }

    @Test
    void destroyVmRemovesItFromTheInventory() {
        runtime().setPowerState(VirtualMachinePowerState.POWERED_OFF);

        assertTrue(service.destroyVm(new DestroyVmRequest().setHost(host()).setMorId(vm.getValue())).isSuccess());

        assertFalse(vcenter.inventory.contains(vm));
    }

    @Test
    void checksAnswerWithoutAskingTheHost() {
        assertNull(service.checkSshSupport(new CheckSshRequest()));
        assertTrue(service.checkVddkSupport(new CheckVddkRequest()).isSupported());
    }

    @Test
    void networkCreationSucceedsOnNoHostAndDestructionAlwaysSucceeds() {
        ManagedObjectReference host = InMemoryInventory.reference("HostSystem", "host-1");
        vcenter.inventory.set(host, "virtualSwitch", new HashMap<>(Map.of("isolated", new Object())));
        vcenter.inventory.set(host, "portGroup", new HashMap<>(Map.of("isolated", new Object())));

        CreateNetworkResponse created = service.createNetwork(new CreateNetworkRequest().setHost(target(Constants.TYPE.HOST, "host-1")).setName("isolated"));
        assertFalse(created.isSuccess(), "the switch exists already");
        assertTrue(created.getNetworks().isEmpty());

        ManagedObjectReference pool = vcenter.inventory.put("ResourcePool", "resgroup-empty", Map.of("name", "empty"));
        CreateNetworkResponse none = service.createNetwork(new CreateNetworkRequest().setHost(target(Constants.TYPE.VDC, pool.getValue())).setName("isolated"));
        assertFalse(none.isSuccess());
        assertFalse(none.isRetry(), "a data center without hosts is not tried again");

        assertTrue(service.destroyNetwork(new DestroyNetworkRequest().setHost(target(Constants.TYPE.HOST, "host-1")).setName("isolated")).isSuccess());
        assertTrue(((Map<?, ?>) vcenter.inventory.get(host, "virtualSwitch")).isEmpty());
        assertTrue(((Map<?, ?>) vcenter.inventory.get(host, "portGroup")).isEmpty());
        assertTrue(service.destroyNetwork(new DestroyNetworkRequest().setHost(target(Constants.TYPE.HOST, "host-1")).setName("isolated")).isSuccess());
    }

    @Test
    void removeDeletesWhatAJobLeftAndRefusesOtherEndpoints() throws Exception {
        service.createVmSnapshot(new CreateVmSnapshotRequest().setHost(host()).setVmMorId(vm.getValue()).setSnapshotName("left"));

        service.remove(new RemoveVolatileObjectRequest().setEndpointInfo(host()).setObjectType(Constants.TYPE.SNAPSHOT)
                .setParentIdentifier(vm.getValue()).setObjectIdentifier("left"));
        assertTrue(vcenter.inventory.find("VirtualMachineSnapshot").isEmpty());
        service.remove(new RemoveVolatileObjectRequest().setEndpointInfo(host()).setObjectType(Constants.TYPE.SNAPSHOT)
                .setParentIdentifier(vm.getValue()).setObjectIdentifier("left"));

        runtime().setPowerState(VirtualMachinePowerState.POWERED_OFF);
        service.remove(new RemoveVolatileObjectRequest().setEndpointInfo(host()).setObjectType(Constants.TYPE.VM).setObjectIdentifier(vm.getValue()));
        assertFalse(vcenter.inventory.contains(vm));

        VmwareHypervisorHostInfo vmware = vcenter.hostInfo();
        assertThrows(IllegalArgumentException.class, () -> service.remove(new RemoveVolatileObjectRequest().setEndpointInfo(vmware)
                .setObjectType(Constants.TYPE.VM).setObjectIdentifier("vm-1")));
        assertThrows(IllegalArgumentException.class, () -> service.remove(new RemoveVolatileObjectRequest().setEndpointInfo(host())
                .setObjectType(Constants.TYPE.VAPP_NETWORK).setObjectIdentifier("isolated")), "a network needs a target host");
    }
}
