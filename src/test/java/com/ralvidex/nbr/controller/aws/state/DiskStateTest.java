package com.ralvidex.nbr.controller.aws.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;

import org.junit.jupiter.api.Test;

class DiskStateTest {

    private static DiskState volume(int iops) {
        DiskState volume = new DiskState();
        volume.setUuid("disk-1").setLabel("/dev/xvda").setSourceBase("vol-0source").setCapacity(8L << 30).setBaseAction(DiffBaseAction.REBUILD);
        volume.setSourceSnapshot("snap-0source").setTargetVolume("vol-0target").setSourceAlternate("/dev/nvme1n1").setType("gp3")
              .setIops(iops).setDeleteOnTerminaiton(true);
        return volume;
    }

    @Test
    void storedFormsKeepWhatEachRunNeeds() {
        DiskState full = new DiskState();
        DiskState.fromStorage(full, volume(3000).toStorage().build());
        assertEquals("/dev/xvda", full.getLabel());
        assertEquals("snap-0source", full.getSourceSnapshot());
        assertEquals("vol-0target", full.getTargetVolume());
        assertEquals("/dev/nvme1n1", full.getSourceAlternate());
        assertEquals("gp3", full.getType());
        assertEquals(3000, full.getIops());
        assertTrue(full.isDeleteOnTermination());
        assertEquals(DiffBaseAction.REBUILD, full.getBaseAction());

        assertNull(fromStorage(volume(0)).getIops(), "no provisioned IOPS reads back as none");

        DiskState lasting = new DiskState();
        DiskState.fromStorage(lasting, volume(3000).toStorageNoIntemediate().build());
        assertEquals("vol-0source", lasting.getSourceBase());
        assertEquals(8L << 30, lasting.getCapacity());
        assertNull(lasting.getSourceSnapshot());
        assertNull(lasting.getTargetVolume());
        assertFalse(lasting.isDeleteOnTermination());
    }

    private static DiskState fromStorage(DiskState volume) {
        DiskState read = new DiskState();
        DiskState.fromStorage(read, volume.toStorage().build());
        return read;
    }
}
