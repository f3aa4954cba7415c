package com.ralvidex.nbr.controller.vme.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** How a tape recovery keeps its state between the runs of its recovery points. */
class RecoveryStateTest {

    @Test
    void tapeStateKeepsTheRecoveredVmAndTheReverseStateOnlyWhenAsked() throws Exception {
        RecoveryState state = new RecoveryState();
        state.setStep(3);
        state.setRecoveryPoint("rp-1");
        state.setRecoveredVm("9001");
        state.setSourceCartridgeUuid("cartridge-1");

        RecoveryState next = RecoveryState.fromTapeBackupBytes(new RecoveryState(), state.toTapeBackupBytes(false));
        assertEquals(-1, next.getStep());
        assertNull(next.getSourceCartridgeUuid());
        assertEquals("9001", next.getRecoveredVm());
        assertEquals("rp-1", next.getRecoveryPoint());
        assertFalse(next.isFirstRun(), "a later recovery point is no first run");

        RecoveryState resumed = RecoveryState.fromTapeBackupBytes(new RecoveryState(), state.toTapeBackupBytes(true));
        assertEquals(3, resumed.getStep());
        assertEquals("cartridge-1", resumed.getSourceCartridgeUuid());

        assertTrue(RecoveryState.fromTapeBackupBytes(new RecoveryState(), null).isFirstRun());
    }
}
