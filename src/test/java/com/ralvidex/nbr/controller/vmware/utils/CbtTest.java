package com.ralvidex.nbr.controller.vmware.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.vmware.VmwareFixture;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Changed block tracking of a VM: the VM-wide and per-disk ctkEnabled options and disk growth. */
class CbtTest {

    @TempDir
    File root;

    private VmwareFixture fx;
    private VmwareService service;
    private final String disk = VmwareFixture.disk("vm1");

    @BeforeEach
    void start() throws Exception {
        fx = new VmwareFixture(root);
        service = new VmwareService(fx.hostInfo());
    }

    @AfterEach
    void stop() {
        service.close();
        fx.close();
    }

    private ManagedObjectReference vm(String... options) {
        VirtualMachineConfigInfo config = VmwareFixture.config("vm1");
        OptionValue[] extra = new OptionValue[options.length / 2];
        for (int i = 0; i < extra.length; i++) {
            extra[i] = new OptionValue();
            extra[i].setKey(options[2 * i]);
            extra[i].setValue(options[2 * i + 1]);
        }
        config.setExtraConfig(extra);
        return fx.vm("vm1", config);
    }

    private void ctkFile() {
        fx.inventory.putFile("[ds1] vm1/vm1-ctk.vmdk", new byte[0]);
    }

    private boolean check(ManagedObjectReference vm, long capacity) throws Exception {
        return Cbt.check(true, vm.getValue(), service, Map.of(disk, new Cbt.DiskTicket().setCapacity(capacity)));
    }

    @Test
    void trackingCountsOnlyWhenTheVmAndEachMappedDiskHaveIt() throws Exception {
        ManagedObjectReference tracked = vm("ctkEnabled", "TRUE", "SCSI0:0.ctkEnabled", "true");
        assertFalse(check(tracked, 0), "the disk has no ctk file");
        ctkFile();
        assertTrue(check(tracked, 0), "keys and values ignore case");
        assertFalse(check(vm("ctkEnabled", "true"), 0), "the disk has no per-disk option");
        assertFalse(check(vm("ctkEnabled", "false", "scsi0:0.ctkEnabled", "true"), 0));
        assertFalse(check(vm("scsi0:0.ctkEnabled", "true"), 0), "no VM-wide option");
        assertTrue(Cbt.check(true, vm("ctkEnabled", "true").getValue(), service, Map.of()), "an unmapped disk is not checked");
    }

    @Test
    void enablingWritesTheOptionsThatTheCheckReads() throws Exception {
        ManagedObjectReference vm = vm("guestinfo.owner", "tests");
        ctkFile();

        Cbt.set(true, vm.getValue(), service, Map.of(disk, true));

        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) fx.inventory.get(vm, "config");
        assertTrue(config.isChangeTrackingEnabled());
        assertEquals(3, config.getExtraConfig().length, "other options are kept");
        assertTrue(check(vm, 0));
    }

    @Test
    void grownDiskNeedsAResetOnlyOnOldHosts() throws Exception {
        ManagedObjectReference vm = vm("ctkEnabled", "true", "scsi0:0.ctkEnabled", "true");
        long smaller = 512L * 1024 * 1024;
        ctkFile();

        assertTrue(check(vm, smaller), "current hosts track a grown disk");
        assertTrue(check(vm, 1024L * 1024 * 1024), "a disk of the recorded size needs nothing");

        fx.hostProduct().setApiVersion("5.5");
        fx.hostProduct().setBuild("1331820");
        VmwareActionException ex = assertThrows(VmwareActionException.class, () -> check(vm, smaller));
        assertEquals(VmwareActionException.VmwareFailureReason.CBT_REQUIRES_RESET, ex.getVmwareReason());
        assertEquals(disk, ex.getHint());

        fx.hostProduct().setBuild("2403361");
        assertTrue(check(vm, smaller), "from this 5.5 build on no reset is needed");
    }
}
