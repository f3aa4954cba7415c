package com.ralvidex.nbr.controller.office365;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.office365.backup.state.Office365BackupState;
import com.ralvidex.nbr.controller.office365.state.DiskState;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;

import org.junit.jupiter.api.Test;

/** How the Office 365 backup state is saved between runs and read back. */
class StateConversionsTest {

    private static Office365BackupState state() {
        Office365BackupState state = new Office365BackupState();
        state.setBackupId("backup-1");
        state.setConfig("config-1");
        state.setConfigHash(new byte[] { 9 });
        state.setStatistics("{items: 3}");
        state.setRecoveryPoint("rp-2");
        state.setPreviousRecoveryPoint("rp-1");
        state.setCurrentBlockSize(1048576);
        state.setBackupHint(BackupProtocol.ConfigHint.newBuilder().setName("User").setMetadata(ByteString.copyFromUtf8("m")).build());
        DiskState mailbox = state.newDisk();
        mailbox.setUuid("user@tenant.test").setLabel("user@tenant.test").setTargetBase("rp-1").setTargetCurrent("rp-2")
                .setCapacity(4096).setShouldSkip(false).setTag(1).setBaseId("base-1").setBaseAction(DiffBaseAction.USE);
        state.addCurrentDisk(mailbox);
        state.addDiskState(mailbox);
        return state;
    }

    @Test
    void theFullStateCarriesTheRunsProgressAndTheBackupFields() throws Exception {
        Office365BackupState read = Office365BackupState.fromBytes(new Office365BackupState(), state().toBytes());

        assertFalse(read.isFirstRun());
        assertEquals("backup-1", read.getBackupId());
        assertEquals("config-1", read.getConfig());
        assertArrayEquals(new byte[] { 9 }, read.getConfigHash());
        assertEquals("{items: 3}", read.getStatistics());
        assertEquals("rp-2", read.getRecoveryPoint());
        assertEquals("rp-1", read.getPreviousRecoveryPoint());
        assertEquals(1048576, read.getCurrentBlockSize());
        assertEquals("User", read.getBackupHint().getName());
        DiskState mailbox = read.getCurrentDisksState().get("user@tenant.test");
        assertEquals("rp-2", mailbox.getTargetCurrent());
        assertEquals(1, mailbox.getTag());
        assertEquals(DiffBaseAction.USE, mailbox.getBaseAction());
        assertEquals("base-1", mailbox.getOriginalBaseId());
    }

    @Test
    void theSettledStateKeepsOnlyTheItemsBasesForTheNextRun() throws Exception {
        Office365BackupState read = Office365BackupState.fromBytes(new Office365BackupState(), state().toBytesNoIntermediate());

        assertNull(read.getBackupId());
        assertNull(read.getRecoveryPoint());
        assertTrue(read.getCurrentDisksState().isEmpty());
        assertEquals("rp-1", read.getPreviousRecoveryPoint());
        DiskState mailbox = read.getDisksState().get("user@tenant.test");
        assertEquals("rp-1", mailbox.getTargetBase());
        assertEquals(4096, mailbox.getCapacity());
        assertEquals("base-1", mailbox.getOriginalBaseId());

        assertTrue(Office365BackupState.fromBytes(new Office365BackupState(), null).isFirstRun());
    }
}
