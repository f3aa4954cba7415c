package com.ralvidex.nbr.controller.backup.flr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.GenericException;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The PREPARE_BACKUP request that opens a restore session, and the paths that open an application database. */
class BackupFlrSessionImplTest {

    private static BackupFlrSessionImpl session(String backupUuid, String savepointUuid) {
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-1', type: 'LOCAL', local: true, path: 'repo',"
                + " dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', useEncryption: false, useDeduplication: false,"
                + " backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false,"
                + " hostInfo: {host: '127.0.0.1', port: 1, uuid: 'transporter-1', dataPortRangeStart: 5000, dataPortRangeEnd: 5010}}",
                PluginBackupRepository.class);
        BackupFlrSessionImpl session = new BackupFlrSessionImpl(null, repository, backupUuid, savepointUuid);
        session.setSessionUuid("session-1");
        return session;
    }

    @Test
    void prepareRequestNamesTheBackupAndPointOnTheRepositoryHost() throws ActionException {
        PrimaryProtocol.Request.Builder request = session("backup-1", "point-1").preparePrepareBackupRequest(new FlrOpenRequest());

        assertEquals(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode(), request.getCommand());
        assertEquals("backup-1", request.getSource().getBackup().getId());
        assertEquals("point-1", request.getSource().getBackup().getPoint().getId());
        assertEquals(List.of("point-1"), request.getSource().getBackup().getPointsList());
        assertEquals("repo-1", request.getSource().getRepository().getId());
        assertEquals(5000, request.getDataPorts().getRangeStart());
        assertEquals(5010, request.getDataPorts().getRangeEnd());
        // the session info is added without losing the entry type set before it
        assertEquals(JavaProtocolExtender.EntryType.REPOSITORY.getId(), request.getJava().getEntryType());
        assertEquals("session-1", request.getJava().getSessionInfo().getSessionUuid());
        assertEquals(0, request.getFlags() & PrimaryProtocolExtender.debugLogFlag());
        assertEquals(AbstractBackupSession.prepareFlags(false), request.getFlags());
    }

    @Test
    void prepareRequestLeavesOutWhatIsBlank() throws ActionException {
        PrimaryProtocol.Request.Builder noPoint = session("backup-1", " ").preparePrepareBackupRequest(new FlrOpenRequest());
        assertTrue(noPoint.getSource().hasBackup());
        assertFalse(noPoint.getSource().getBackup().hasPoint());
        assertEquals(0, noPoint.getSource().getBackup().getPointsCount());

        assertFalse(session("", "point-1").preparePrepareBackupRequest(new FlrOpenRequest()).hasSource());
    }

    @Test
    void prepareFlagsAlwaysAskForRemoteAccessPatchedIdsAndParallelCommands() {
        int always = PrimaryProtocolExtender.flrRemoteCustomAccessFlag() | PrimaryProtocolExtender.flrPatchDiskIdsFlag()
                | PrimaryProtocolExtender.flrParallelCommandsFlag();
        assertEquals(always, AbstractBackupSession.prepareFlags(false));
        assertEquals(always | PrimaryProtocolExtender.debugLogFlag(), AbstractBackupSession.prepareFlags(true));
    }

    @Test
    void applicationSessionNeedsADatabaseFileOnAMountedPartition() {
        BackupFlrSessionImpl session = session("backup-1", "point-1");

        assertEquals("Unsupported", open(session, "/disk/part/Windows/notes.txt"));
        assertEquals("Unsupported", open(session, "/disk/part/Windows/NTDS"));
        assertEquals("Invalid path", open(session, "/disk/ntds.dit"));
        assertEquals("Invalid path", open(session, "disk/part/NTDS/ntds.dit"));
        // well formed and upper case extension, but no such disk is mounted
        assertEquals("Invalid path", open(session, "/disk/part/Exchange/DB.EDB"));
    }

    private static String open(BackupFlrSessionImpl session, String path) {
        FlrOpenApplicationSessionRequest request = new FlrOpenApplicationSessionRequest();
        request.setPath(path);
        return assertThrows(GenericException.class, () -> session.createOlrSession(request)).getMessage();
    }
}
