package com.ralvidex.nbr.controller.vmware.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Names and paths the VMware part builds and parses. */
class StringUtilsTest {

    @Test
    void vmFolderNamesAreMadeSafeAndCutToTheHostLimit() {
        assertEquals("a_b_c", StringUtils.buildVmFsName("a*b:c", "7.0.3.0", "VirtualCenter"));
        assertEquals("a/b", StringUtils.buildVmFsName("a/b", "7.0.3.0", "VirtualCenter"), "only ESX 4.1 and ssh encode '/'");
        assertEquals("a+Lw-b", StringUtils.buildVmFsName("a/b", "4.1", "HostAgent"));
        assertEquals("a+LyM-b_", StringUtils.buildVmFsName("a/#b?", "6.7", "SSH"), "a run of special characters is encoded as one");

        String longName = "x".repeat(100);
        assertEquals(80, StringUtils.buildVmFsName(longName, "7.0.3.0", "VirtualCenter").length());
        assertEquals(32, StringUtils.buildVmFsName(longName, "4.1", "HostAgent").length());
        assertEquals(31, StringUtils.buildVmFsName(longName, "6.7", "HostAgent").length());
        assertEquals("vm1.nvram", StringUtils.buildVmNvramName("vm1", "6.7", "HostAgent"));
    }

    @Test
    void pathsLabelsAndHardwareVersionsAreParsed() {
        assertEquals("ds1", StringUtils.extractDatastoreName("[ds1] vm/vm.vmx"));
        assertEquals("", StringUtils.extractDatastoreName(null));
        assertEquals(" 1", StringUtils.normalizeDiskLabel("Hard disk 1"));

        assertEquals(7, StringUtils.numericHardwareVersion("vmx-07"));
        assertEquals(13, StringUtils.numericHardwareVersion("vmx-13"));
        assertEquals(7, StringUtils.numericHardwareVersion(""));

        String name = "a/b\\c%d";
        assertEquals("a%2fb%5cc%25d", StringUtils.escapeUrlChars(name));
        assertEquals(name, StringUtils.unescapeUrlChars(StringUtils.escapeUrlChars(name)));
        assertEquals("100%", StringUtils.unescapeUrlChars("100%"), "a trailing '%' stays");
    }
}
