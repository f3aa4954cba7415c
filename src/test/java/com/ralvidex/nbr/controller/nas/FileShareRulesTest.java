package com.ralvidex.nbr.controller.nas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.nas.backup.execution.SynchronizeFoldersAction;
import com.ralvidex.nbr.controller.nas.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The rules of file-share paths and of the NAS backup state that the jobs rest on. */
class FileShareRulesTest {

    @SuppressWarnings("unchecked")
    private static Set<String> excluded(String folder, List<String> items, boolean linux) throws Exception {
        Method method = SynchronizeFoldersAction.class.getDeclaredMethod("getRelativeExcludedItems", String.class, List.class, boolean.class);
        method.setAccessible(true);
        return new TreeSet<>((List<String>) method.invoke(new SynchronizeFoldersAction(), folder, items, linux));
    }

    @Test
    void excludedItemsBecomePathsUnderTheFolderOnTheTransportersSide() throws Exception {
        // share-absolute items under the folder (any case, either separator) lose the folder and a trailing separator
        assertEquals(Set.of("docs/a/b", "docs/x/y"), excluded("docs", List.of("\\docs\\a\\b\\", "/DOCS/x/y"), true));
        // absolute items outside the folder, or naming only a prefix of it, are dropped; relative ones are kept
        assertEquals(Set.of("docs/tmp"), excluded("docs", List.of("/mail/a", "/docsX/a", "/docs", "tmp"), true));
        // a Windows transporter gets backslashes
        assertEquals(Set.of("docs\\a\\b", "docs\\c"), excluded("docs", List.of("/docs/a/b", "c/"), false));
        // the share root takes every absolute item without a prefix
        assertEquals(Set.of("a/b", "c"), excluded(".", List.of("/a/b", "c"), true));
    }

    @Test
    void backupStateKeepsItsBackupFieldsOnlyInTheFullForm() throws Exception {
        BackupState state = new BackupState();
        state.setBackupId("backup-1");
        state.setConfig("config-1");
        state.setConfigHash(new byte[] { 7 });
        state.setBackupType(BackupProtocol.BackupType.values()[0]);
        state.setBackupHint(BackupProtocol.ConfigHint.newBuilder().setName("share1").build());

        BackupState full = BackupState.fromBytes(new BackupState(), state.toBytes());
        assertFalse(full.isFirstRun());
        assertEquals("backup-1", full.getBackupId());
        assertEquals("config-1", full.getConfig());
        assertEquals(BackupProtocol.BackupType.values()[0], full.getBackupType());
        assertEquals("share1", full.getBackupHint().getName());
        assertArrayEquals(new byte[] { 7 }, full.getConfigHash());

        BackupState settled = BackupState.fromBytes(new BackupState(), state.toBytesNoIntemediate());
        assertArrayEquals(new byte[] { 7 }, settled.getConfigHash());
        assertNull(settled.getBackupId());

        assertTrue(BackupState.fromBytes(new BackupState(), null).isFirstRun());
    }
}
