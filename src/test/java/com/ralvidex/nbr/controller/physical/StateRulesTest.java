package com.ralvidex.nbr.controller.physical;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.PhysicalBackup;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.backup.state.PhysicalToVmwareFlashBootState;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.physical.utils.Pm;
import com.ralvidex.nbr.controller.state.FileToken;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How the physical plug-in's job states are saved between runs, and the machine configuration it uploads. */
class StateRulesTest {

    @Test
    void backupStateKeepsATokensPreviousFileAndCurrentHashOnlyWithIntermediateData() throws Exception {
        BackupState state = new BackupState();
        state.setBackupId("backup-1");
        state.setConfig("config-1");
        state.setConfigHash(new byte[] { 1 });
        state.setBackupHint(BackupProtocol.ConfigHint.newBuilder().setName("pm1").setCpus(2).setMemory(4096).setBiosUuid("bios-1").build());
        state.addFileToken("disk-1", "/dev/sda", "v1").setHashLast(new byte[] { 2 }).pushFile("v2").setHashCurrent(new byte[] { 3 });

        BackupState full = BackupState.fromBytes(new BackupState(), state.toBytes());
        FileToken token = full.getFileToken("disk-1");
        assertEquals("v2", token.getFile());
        assertEquals("v1", token.getFilePrevious());
        assertArrayEquals(new byte[] { 3 }, token.getHashCurrent());
        assertEquals("backup-1", full.getBackupId());
        assertEquals("config-1", full.getConfig());
        assertEquals(2, full.getBackupHint().getCpus());
        assertEquals("bios-1", full.getBackupHint().getBiosUuid());

        BackupState settled = BackupState.fromBytes(new BackupState(), state.toBytesNoIntermediate());
        token = settled.getFileToken("disk-1");
        assertEquals("v2", token.getFile());
        assertNull(token.getFilePrevious());
        assertNull(token.getHashCurrent());
        assertArrayEquals(new byte[] { 2 }, token.getHashLast());
        assertArrayEquals(new byte[] { 1 }, settled.getConfigHash());
        assertFalse(settled.isFirstRun());
    }

    @Test
    void backupStateSavedAfterAPreFreezeStillAsksForTheThawWhenReloaded() throws Exception {
        BackupState state = new BackupState();
        state.setPreFreezeExitCode(1);

        assertEquals(1, BackupState.fromBytes(new BackupState(), state.toBytes()).getPreFreezeExitCode());
    }

    @Test
    void tapeRecoveryStateKeepsStepAndCartridgeOnlyInIntermediateSavesAndAlwaysItsVm() throws Exception {
        RecoveryToVmwareState state = new RecoveryToVmwareState();
        state.setStep(3);
        state.setSourceCartridgeUuid("cartridge-1");
        state.setRecoveredVmMor("vm-7");
        state.setRecoveryPoint("rp-1");

        RecoveryToVmwareState resumed = RecoveryToVmwareState.fromTapeBackupBytes(new RecoveryToVmwareState(), state.toTapeBackupBytes(true));
        assertEquals(3, resumed.getStep());
        assertEquals("cartridge-1", resumed.getSourceCartridgeUuid());
        assertEquals("vm-7", resumed.getRecoveredVmMor());
        assertEquals("rp-1", resumed.getRecoveryPoint());
        assertFalse(resumed.isFirstRun());

        RecoveryToVmwareState next = RecoveryToVmwareState.fromTapeBackupBytes(new RecoveryToVmwareState(), state.toTapeBackupBytes(false));
        assertEquals(-1, next.getStep());
        assertNull(next.getSourceCartridgeUuid());
        assertEquals("vm-7", next.getRecoveredVmMor());
    }

    @Test
    void flashBootStateSavedWithoutIntermediateDataStillNamesItsVmAndPortals() throws Exception {
        PhysicalToVmwareFlashBootState state = new PhysicalToVmwareFlashBootState();
        state.setRecoveredVmMor("vm-9");
        state.addIscsiPortal("10.0.0.1:3260");
        state.setOriginalPortal("10.0.0.2:3260");

        PhysicalToVmwareFlashBootState read = PhysicalToVmwareFlashBootState.fromBytes(new PhysicalToVmwareFlashBootState(),
                state.toBytesNoIntermediate());
        assertEquals("vm-9", read.getRecoveredVmMor());
        assertEquals(List.of("10.0.0.1:3260"), read.getIscsiPortals());
        assertEquals("10.0.0.2:3260", read.getOriginalPortal());
    }

    @Test
    void hostConfigCarriesWhatTheMachineReportedAndLeavesOutTheRest() throws Exception {
        CollectHostInfoResponse reported = Director.GSON.fromJson("{hostName: 'pm1', osType: 'LINUX',"
                + " disks: [{id: 'sda', name: '/dev/sda', size: 1048576}], volumes: [{diskId: 'sda', boot: true}], nics: [{name: 'eth0'}]}",
                CollectHostInfoResponse.class);

        PhysicalBackup.Host.Config config = PhysicalBackup.Host.Config.parseFrom(Pm.createHostConfig(reported));
        assertEquals("pm1", config.getHostName());
        assertEquals("LINUX", config.getOsType());
        assertFalse(config.hasOsName());
        assertEquals(1048576, config.getDisks(0).getSize());
        assertEquals("sda", config.getVolumes(0).getDiskId());
        assertEquals(true, config.getVolumes(0).getIsBoot());
        assertFalse(config.getNics(0).hasMac());

        PhysicalBackup.Host.Config empty = PhysicalBackup.Host.Config.parseFrom(Pm.createHostConfig(new CollectHostInfoResponse()));
        assertFalse(empty.hasOsType());
        assertEquals(0, empty.getDisksCount());
    }
}
