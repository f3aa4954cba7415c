package com.ralvidex.nbr.controller.nutanix.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;

import org.junit.jupiter.api.Test;

class DiskStateTest {

    private static DiskState disk() {
        DiskState disk = new DiskState();
        disk.setUuid("disk-1").setSourceBase("/ctr/.acropolis/vmdisk/d1").setCapacity(1L << 30).setLabel("scsi.0")
            .setSourceCurrent("/ctr/.snapshot/s1/d1").setShouldSkip(true).setNextSector(64);
        disk.setSourceDiskUuid("d1").setStorageContainerUuid("ctr-1").setTargetAttachDiskUuid("attached-1");
        disk.setBaseAction(DiffBaseAction.USE);
        return disk;
    }

    @Test
    void storedFormsKeepWhatEachRunNeeds() {
        DiskState full = new DiskState();
        DiskState.fromStorage(full, disk().toStorage().build());
        assertEquals("scsi.0", full.getLabel());
        assertEquals("/ctr/.snapshot/s1/d1", full.getSourceCurrent());
        assertEquals("attached-1", full.getTargetAttachDiskUuid());
        assertEquals(64, full.getNextSector());
        assertTrue(full.shouldSkip());
        assertEquals(DiffBaseAction.USE, full.getBaseAction());
        assertNull(full.getSourceDiskUuid(), "only the tape form keeps the source disk");

        DiskState tape = new DiskState();
        DiskState.fromTapeBackupStorage(tape, disk().toTapeBackupStorage().build());
        assertEquals("d1", tape.getSourceDiskUuid());
        assertEquals("ctr-1", tape.getStorageContainerUuid());

        DiskState lasting = new DiskState();
        DiskState.fromStorage(lasting, disk().toStorageNoIntemediate().build());
        assertEquals(1L << 30, lasting.getCapacity());
        assertEquals("/ctr/.acropolis/vmdisk/d1", lasting.getSourceBase());
        assertNull(lasting.getSourceCurrent());
        assertNull(lasting.getTargetAttachDiskUuid());
        assertFalse(lasting.shouldSkip());
    }

    @Test
    void onlyADiskWithoutBaseActionIsMarkedForRebuild() {
        DiskState fresh = new DiskState();
        fresh.rebuildBase();
        assertEquals(DiffBaseAction.REBUILD, fresh.getBaseAction());

        DiskState discarded = new DiskState();
        discarded.setBaseAction(DiffBaseAction.DISCARD);
        discarded.rebuildBase();
        assertEquals(DiffBaseAction.DISCARD, discarded.getBaseAction());
    }
}
