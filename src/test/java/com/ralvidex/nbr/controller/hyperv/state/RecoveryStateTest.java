package com.ralvidex.nbr.controller.hyperv.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;

import org.junit.jupiter.api.Test;

class RecoveryStateTest {

    private static RecoveryState running() {
        RecoveryState state = new RecoveryState();
        state.setStep(3);
        state.setSourceSnapshotId("Microsoft:SNAP-1");
        state.setReferencePoint("Microsoft:REF-1");
        state.setRecoveredVm("vm-1");
        state.setSourceCartridgeUuid("cartridge-1");
        DiskState disk = state.newDisk();
        disk.setUuid("disk-1").setBaseId("base-1").setBaseAction(DiffBaseAction.REBUILD);
        disk.setChangeId("change-7").setCbtRequiresReset(true);
        state.addDiskState(disk);
        DiskState current = state.newDisk();
        current.setUuid("disk-1").setBaseAction(DiffBaseAction.NONE);
        current.setLabel("Hard disk 1");
        state.addCurrentDisk(current);
        return state;
    }

    @Test
    void aFullStateResumesTheRunAndALeanStateKeepsOnlyWhatCarriesOver() throws Exception {
        RecoveryState full = RecoveryState.fromBytes(new RecoveryState(), running().toBytes());
        assertEquals(3, full.getStep());
        assertEquals("Microsoft:SNAP-1", full.getSourceSnapshotId());
        assertEquals("Hard disk 1", full.getCurrentDisksState().get("disk-1").getLabel());
        DiskState disk = full.getDisksState().get("disk-1");
        assertEquals("base-1", disk.getBaseId());
        assertEquals(DiffBaseAction.REBUILD, disk.getBaseAction());
        assertEquals("change-7", disk.getChangeId());
        assertTrue(disk.isCbtRequiresReset());
        assertFalse(full.isFirstRun());

        RecoveryState lean = RecoveryState.fromBytes(new RecoveryState(), running().toBytesNoIntermediate());
        assertEquals(-1, lean.getStep());
        assertNull(lean.getSourceSnapshotId());
        assertTrue(lean.getCurrentDisksState().isEmpty());
        assertEquals("Microsoft:REF-1", lean.getReferencePoint());
        assertEquals("base-1", lean.getDisksState().get("disk-1").getBaseId());

        assertTrue(RecoveryState.fromBytes(new RecoveryState(), null).isFirstRun());
    }

    @Test
    void aTapeStateKeepsStepAndCartridgeOnlyWhileThePointIsUnfinished() throws Exception {
        RecoveryState unfinished = RecoveryState.fromTapeBackupBytes(new RecoveryState(), running().toTapeBackupBytes(true));
        assertEquals(3, unfinished.getStep());
        assertEquals("cartridge-1", unfinished.getSourceCartridgeUuid());
        assertEquals("vm-1", unfinished.getRecoveredVm());

        RecoveryState next = RecoveryState.fromTapeBackupBytes(new RecoveryState(), running().toTapeBackupBytes(false));
        assertEquals(-1, next.getStep());
        assertNull(next.getSourceCartridgeUuid());
        assertEquals("vm-1", next.getRecoveredVm());
        assertFalse(next.isFirstRun());
    }
}
