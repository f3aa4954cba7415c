package com.ralvidex.nbr.controller.vmware.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.vmware.VmwareFixture;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The VM settings as they are backed up, restored through the API and written as vmx lines. */
class AttributeTest {

    private static Vm.OperationTicket ticket(boolean fullRestore) {
        Vm.OperationTicket ticket = new Vm.OperationTicket();
        ticket.setApiVersion("7.0.3.0");
        ticket.setFullRestore(fullRestore);
        return ticket;
    }

    private static VmwareBackup.Vm.Config backup() throws Exception {
        VirtualMachineConfigInfo config = VmwareFixture.config("vm1");
        config.setAnnotation("a|b\"c\nd");
        config.setInstanceUuid("5000-instance");
        config.setMemoryReservationLockedToMax(true);
        VmwareBackup.Vm.Config.Builder builder = VmwareBackup.Vm.Config.newBuilder();
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
            Attribute.backup(attribute, config, builder, ticket(false));
        }
        return builder.build();
    }

    private static VirtualMachineConfigSpec restore(VmwareBackup.Vm.Config backup, boolean fullRestore, String... names) throws Exception {
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        for (String name : names) {
            Attribute.restore(Attribute.findAttribute(Attribute.VM_ATTRIBUTES, name), backup, spec, ticket(fullRestore));
        }
        return spec;
    }

    @Test
    void identityIsBackedUpButRestoredOnlyByAFullRestore() throws Exception {
        VmwareBackup.Vm.Config backup = backup();
        assertEquals("4200-vm1", backup.getUuid());
        assertEquals("5000-instance", backup.getInstanceUuid());
        assertTrue(backup.getMemoryReservationLockedToMax());

        VirtualMachineConfigSpec full = restore(backup, true, "Uuid", "InstanceUuid", "Annotation");
        assertEquals("4200-vm1", full.getUuid());
        assertEquals("5000-instance", full.getInstanceUuid());
        assertEquals("a|b\"c\nd", full.getAnnotation());

        VirtualMachineConfigSpec copy = restore(backup, false, "Uuid", "InstanceUuid", "Annotation");
        assertNull(copy.getUuid(), "a copy gets a new BIOS UUID");
        assertNull(copy.getInstanceUuid());
        assertEquals("a|b\"c\nd", copy.getAnnotation());
    }

    @Test
    void vmxLineOfTheAnnotationEscapesPipesQuotesAndNewLines() throws Exception {
        ArrayList<String> vmx = new ArrayList<>();

        Attribute.record((Attribute.VmwareAttributeDescriptor) Attribute.findAttribute(Attribute.VM_ATTRIBUTES, "Annotation"), backup(), vmx, ticket(true));

        assertEquals(java.util.List.of("annotation = \"a|7Cb|22c|0Ad\""), vmx);
    }
}
