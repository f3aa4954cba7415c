package com.ralvidex.nbr.controller.hyperv.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void diskFileNamesFollowTheVmNameIndexAndFormat() {
        // characters a path cannot hold become dashes; the first disk carries no number
        assertEquals("web--01-a.vhdx", StringUtils.buildDiskName("web: 01/a", 1, false));
        assertEquals("vm12.vhd", StringUtils.buildDiskName("vm1", 2, true));
        assertEquals("D:\\VMs\\a-backup.vhdx", StringUtils.buildDiskOverlay("D:\\VMs\\a.vhdx"));
        assertTrue(StringUtils.isSameDiskFormat("C:\\a.vhdx", "D:\\b.vhdx"));
        assertFalse(StringUtils.isSameDiskFormat("C:\\a.vhd", "D:\\b.vhdx"));
        assertEquals("Hard disk 2", StringUtils.getDiskLabel(2));
    }

    @Test
    void hostNamesReferencesAndAddressesAreRewrittenForTheHost() {
        assertEquals("node1.example.local", StringUtils.resolveHostName("cluster.example.local", "node1"));
        assertEquals("node1.other.local", StringUtils.resolveHostName("cluster.example.local", "node1.other.local"));
        assertEquals("node1", StringUtils.resolveHostName("cluster", "node1"));

        assertEquals("Microsoft:7DFB670B\\FB8D4DC0\\1\\D",
                StringUtils.extractReferenceId("\\\\HV.contoso.local\\root\\virtualization\\v2:Msvm_VirtualHardDiskSettingData.InstanceID="
                        + "\"Microsoft:7DFB670B\\\\FB8D4DC0\\\\1\\\\D\""));
        assertEquals("00:15:5D:01:02:03", StringUtils.macAddress("00155D010203"));
        // the first two groups of the drive id are byte-swapped
        assertEquals("/dev/disk/by-id/scsi-36002248067452301ab89456789abcdef",
                StringUtils.buildHotaddPath("01234567-89AB-CDEF-0123-456789ABCDEF"));
        assertEquals("00000000010205.000000:000", StringUtils.formatInterval(3725));
        assertEquals("{ABC}", StringUtils.patchBiosGuid("ABC"));
        assertEquals("{ABC}", StringUtils.patchBiosGuid("{ABC}"));
    }

    @Test
    void generationTwoNeedsA2012R2OrLaterHost() {
        assertFalse(Vm.isHostSupportedGen2(StringUtils.HYPERV_V2));
        assertTrue(Vm.isHostSupportedGen2(StringUtils.HYPERV_V2_2012R2));
        assertTrue(Vm.isHostSupportedGen2(StringUtils.HYPERV_V2_2016));
        assertTrue(Vm.isHostSupportedGen2(StringUtils.HYPERV_V2_20H1));
        assertTrue(Vm.isHostSupportedGen2(StringUtils.HYPERV_V2_2025));
        assertFalse(Vm.isHostSupportedGen2(null));

        assertTrue(Vm.isGen2("Microsoft:Hyper-V:SubType:2"));
        assertFalse(Vm.isGen2(StringUtils.HYPERV_VM_GENERATION1));
        assertEquals("2", StringUtils.extractGeneration("Microsoft:Hyper-V:SubType:2"));
        assertNull(StringUtils.extractGeneration(" "));
    }
}
