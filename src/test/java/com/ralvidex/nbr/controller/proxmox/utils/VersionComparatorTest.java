package com.ralvidex.nbr.controller.proxmox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void partsCompareAsNumbers() {
        assertTrue(VersionComparator.compare("9.10", "9.2") > 0);
        assertTrue(VersionComparator.compare("8.4.1", "9.0") < 0);
        assertEquals(0, VersionComparator.compare("9.1-beta", "9.1"));
        // a limited part count ignores what follows
        assertEquals(0, VersionComparator.compare("8.1.4", "8.1", 2));
        assertTrue(VersionComparator.compare("8.1.4", "8.1") > 0);
    }

    @Test
    void proxmoxApiThresholds() {
        assertTrue(VersionComparator.isBelow91("9.0.6"));
        assertFalse(VersionComparator.isBelow91("9.1"));
        assertTrue(VersionComparator.isAboveOrEqual91("9.1"));
        assertFalse(VersionComparator.isAbove91("9.1"));
        assertTrue(VersionComparator.isAbove91("9.1.2"));
        assertTrue(VersionComparator.isBelow92("9.1.9"));
        assertFalse(VersionComparator.isBelow92("10.0"));
    }
}
