package com.ralvidex.nbr.controller.nutanix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionRulesTest {

    @Test
    void versionsCompareByNumericParts() {
        assertTrue(VersionComparator.compare("5.20", "5.5") > 0, "parts compare as numbers, not as text");
        assertTrue(VersionComparator.compare("6.5", "6.5.1") < 0);
        assertEquals(0, VersionComparator.compare("6.5.3", "6.5.1", 2));
        assertEquals(0, VersionComparator.compare("6.5-stable", "6.5"));

        assertTrue(VersionComparator.isBelow65("5.20"));
        assertTrue(VersionComparator.isAboveOrEqual65("6.5"));
        assertFalse(VersionComparator.isAbove65("6.5"));
        assertTrue(VersionComparator.isAbove65("6.10"));
    }

    @Test
    void clusterVersionsGiveTheirApiVersion() {
        assertEquals(20201105L, NutanixUtils.getVersion("Nutanix 20201105.2096"));
        assertEquals(5201L, NutanixUtils.getVersion("AHV 5.20.1"));

        assertEquals("5.10", NutanixUtils.getApiVersion("Nutanix 20190916.110"));
        assertEquals("5.15", NutanixUtils.getApiVersion("Nutanix 20201105.2096"));
        assertEquals("5.20", NutanixUtils.getApiVersion("Nutanix 20220304.242"));
        assertEquals("6.5", NutanixUtils.getApiVersion("Nutanix 20220726.1"));
        assertEquals("5.20", NutanixUtils.getApiVersion("5.20"), "a version that is no date stays as it is");

        assertTrue(NutanixUtils.isDateFormatVersion(20220726L));
        assertFalse(NutanixUtils.isDateFormatVersion(20221345L), "no date: month 13");
    }

    @Test
    void onlyBusTwoScsiAddressesHaveAnAlternate() {
        assertEquals("scsi:[0:0:3]", NutanixUtils.getAlternateScsiAddress("scsi:[2:0:3]"));
        assertNull(NutanixUtils.getAlternateScsiAddress("scsi:[0:0:3]"));
    }
}
