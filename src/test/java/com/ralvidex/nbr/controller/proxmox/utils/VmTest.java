package com.ralvidex.nbr.controller.proxmox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxInventory;
import com.company.product.libs.proxmox.service.ProxmoxService;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VmTest {

    private static final String UUID_101 = "6a1c1f0e-0000-4000-8000-000000000101";

    private static VirtualMachineConfig vm(String status, String qmpStatus, Map<String, String> config) {
        return new VirtualMachineConfig("pve1", 101L, "101:" + UUID_101, status, qmpStatus, config);
    }

    @AfterEach
    void clear() {
        ProxmoxInventory.clear();
    }

    @Test
    void stateIsReadFromStatusQemuStatusAndLock() {
        assertTrue(Vm.isRunning(vm("running", "running", Map.of())));
        assertFalse(Vm.isFrozen(vm("running", "running", Map.of())));
        assertTrue(Vm.isFrozen(vm("running", "prelaunch", Map.of())));
        assertTrue(Vm.isFrozen(vm("running", "paused", Map.of())));
        assertFalse(Vm.isRunning(vm("running", "paused", Map.of())));
        assertFalse(Vm.isFrozen(vm("stopped", "paused", Map.of())));
        assertTrue(Vm.isStopped("stopped"));
        assertTrue(Vm.isLockedForBackup(vm("stopped", "stopped", Map.of("lock", "backup"))));
        assertFalse(Vm.isLockedForBackup(vm("stopped", "stopped", Map.of("lock", "migrate"))));
    }

    @Test
    void powerChangesFollowTheVmState() throws Exception {
        ProxmoxInventory.addHost("pve1");
        ProxmoxInventory.VmRecord record = ProxmoxInventory.addVm("pve1", 101, UUID_101, Map.of("name", "web"));
        try (ProxmoxService service = new ProxmoxService("pve1", 8006, "root@pam", "secret", null)) {
            // unfreezing a VM that is not frozen is a success without a task
            assertTrue(Vm.unFreezeVmWithOutcome(service, "pve1", "101").isAcceptedWithoutTaskId());

            assertTrue(Vm.freezeVmWithOutcome(service, "pve1", "101").isSuccess());
            assertEquals("prelaunch", record.qmpStatus);
            // powering on a frozen VM lets its CPUs run
            assertTrue(Vm.powerOnVmWithOutcome(service, "pve1", "101").isSuccess());
            assertEquals("running", record.qmpStatus);

            TaskOutcome again = Vm.powerOnVmWithOutcome(service, "pve1", "101");
            assertFalse(again.isSuccess());
            assertEquals("VM 101 already running", again.getReason());

            assertTrue(Vm.lockVmForBackupWithOutcome(service, "pve1", "101").isSuccess());
            assertFalse(Vm.lockVmForBackupWithOutcome(service, "pve1", "101").isSuccess());
            assertTrue(Vm.unlockVm(service, "pve1", "101"));
            assertFalse(record.config.containsKey("lock"));
        }
    }

    @Test
    void presenceNeedsTheSameIdentifier() throws Exception {
        ProxmoxInventory.addHost("pve1");
        ProxmoxInventory.addVm("pve1", 101, UUID_101, Map.of("name", "web"));
        try (ProxmoxService service = new ProxmoxService("pve1", 8006, "root@pam", "secret", null)) {
            assertEquals(Vm.VmPresence.PRESENT, Vm.probeVmPresence("101:" + UUID_101, "pve1", service));
            assertEquals(Vm.VmPresence.ABSENT, Vm.probeVmPresence("101:6a1c1f0e-0000-4000-8000-000000000999", "pve1", service));
            assertEquals(Vm.VmPresence.ABSENT, Vm.probeVmPresence("102:" + UUID_101, "pve1", service));
            assertEquals(Vm.VmPresence.ABSENT, Vm.probeVmPresence("", "pve1", service));
            assertEquals(Vm.VmPresence.UNKNOWN, Vm.probeVmPresence("web:" + UUID_101, "pve1", service));
            assertFalse(Vm.isConfirmedVm("web:" + UUID_101, "pve1", service));
        }
    }
}
