package com.ralvidex.nbr.controller.aws.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralvidex.nbr.controller.aws.utils.Ec2Transporter.DeviceNameIterator;
import com.ralvidex.nbr.controller.aws.utils.Ec2Transporter.DeviceNamePair;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The device names under which volumes are attached to the Transporter instance. */
class Ec2TransporterTest {

    private static int count(DeviceNameIterator names) {
        int count = 0;
        for (; names.hasNext(); names.next()) {
            count++;
        }
        return count;
    }

    @Test
    void freeDeviceNamesSkipThoseInUseAndKeepTheirAlternate() {
        DeviceNameIterator names = new DeviceNameIterator(List.of("/dev/sda1", "/dev/sdf", "/dev/sdg"), "hvm");
        DeviceNamePair first = names.next();
        assertEquals("/dev/sdh", first.getPrimary());
        assertEquals("/dev/xvdh", first.getAlternate());

        assertEquals(21 + 11 + 26, count(new DeviceNameIterator(List.of(), "HVM")));
        assertEquals(21 + 21 * 15, count(new DeviceNameIterator(List.of(), null)), "paravirtual instances also get partition names");

        List<String> all = new ArrayList<>();
        for (char c = 'f'; c <= 'z'; c++) {
            all.add("/dev/sd" + c);
        }
        DeviceNameIterator hvm = new DeviceNameIterator(all, "hvm");
        assertEquals("/dev/xvdbp", hvm.next().getPrimary());
        all.add("/dev/xvdbp");
        assertEquals("/dev/xvdbq", new DeviceNameIterator(all, "hvm").next().getPrimary());

        all.clear();
        names = new DeviceNameIterator(all, "hvm");
        for (int i = 0; i < 58; i++) {
            names.next();
        }
        assertFalse(names.hasNext());
    }

    @Test
    void aSlotInUseUnderItsAlternateSpellingIsNotOfferedAgain() {
        assertEquals("/dev/sdg", new DeviceNameIterator(List.of("/dev/xvda", "/dev/xvdf"), "hvm").next().getPrimary());
    }
}
