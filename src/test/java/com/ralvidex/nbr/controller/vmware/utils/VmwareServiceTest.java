package com.ralvidex.nbr.controller.vmware.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.vmware.VmwareFixture;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which VDDK the Transporter uses for the ESX host of a VM. */
class VmwareServiceTest {

    @TempDir
    File root;

    @Test
    void vddkFollowsTheHostApiVersion() throws Exception {
        try (VmwareFixture fx = new VmwareFixture(root)) {
            String vm = fx.vm("vm1", VmwareFixture.config("vm1")).getValue();
            VmwareService service = new VmwareService(fx.hostInfo());

            fx.hostProduct().setApiVersion("5.5");
            assertEquals(PrimaryProtocolExtender.useVddkVersion60Flag(), service.getVddkVersionFlag(vm));
            fx.hostProduct().setApiVersion("6.0");
            assertEquals(PrimaryProtocolExtender.useVddkVersion67Flag(), service.getVddkVersionFlag(vm));
            fx.hostProduct().setApiVersion("6.7.3");
            assertEquals(PrimaryProtocolExtender.useVddkVersion67Flag(), service.getVddkVersionFlag(vm));
            fx.hostProduct().setApiVersion("7.0.0.0");
            assertEquals(PrimaryProtocolExtender.useVddkVersionLatestFlag(), service.getVddkVersionFlag(vm));
            fx.hostProduct().setApiVersion("8.0.2.0");
            assertEquals(PrimaryProtocolExtender.useVddkVersionLatestFlag(), service.getVddkVersionFlag(vm));
            service.close();
        }
    }
}
