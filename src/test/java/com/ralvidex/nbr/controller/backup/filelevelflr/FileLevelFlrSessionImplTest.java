package com.ralvidex.nbr.controller.backup.filelevelflr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How download paths of a file-level restore session are matched to the backed-up folders (the targets
 * that PREPARE_BACKUP reports) and how much of each path the archive drops. The targets are put in
 * place as a successful open leaves them, which the Transporter stand-in cannot answer.
 */
class FileLevelFlrSessionImplTest {

    @SuppressWarnings("unchecked")
    private static FileLevelFlrSessionImpl session(String... idsAndLabels) throws ReflectiveOperationException {
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-1', path: 'repo', hostInfo: {host: '127.0.0.1', port: 1}}",
                PluginBackupRepository.class);
        FileLevelFlrSessionImpl session = new FileLevelFlrSessionImpl(repository.getHostInfo(), repository, "backup-1", "point-1");
        var field = FileLevelFlrSessionImpl.class.getDeclaredField("targetMap");
        field.setAccessible(true);
        var targets = (Map<String, FlrProtocol.FilebasedResult.TargetHint>) field.get(session);
        for (int i = 0; i < idsAndLabels.length; i += 2) {
            targets.put(idsAndLabels[i + 1], FlrProtocol.FilebasedResult.TargetHint.newBuilder().setId(idsAndLabels[i]).setLabel(idsAndLabels[i + 1]).build());
        }
        return session;
    }

    private static FlrProtocol.DownloadRequest.Builder download(FileLevelFlrSessionImpl session, String... paths) throws Exception {
        Method method = FileLevelFlrSessionImpl.class.getDeclaredMethod("prepareDownloadRequest", FlrProtocol.DownloadRequest.Builder.class, List.class);
        method.setAccessible(true);
        FlrProtocol.DownloadRequest.Builder download = FlrProtocol.DownloadRequest.newBuilder();
        try {
            method.invoke(session, download, List.of(paths));
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        return download;
    }

    @Test
    void labelsWithLeadingOrTrailingSeparatorsMatchTheirPaths() throws Exception {
        FileLevelFlrSessionImpl session = session("t1", "/etc", "t2", "D:/");

        // a label that starts with the separator keeps the path's leading one
        FlrProtocol.DownloadRequest.Location etc = download(session, "/etc/ssh/sshd_config").getLocations(0);
        assertEquals("t1", etc.getTarget().getItem());
        assertEquals("_etc", etc.getTarget().getLabel());
        assertEquals(List.of("ssh/sshd_config"), etc.getSubpathsList());
        assertEquals(2, etc.getTrim());

        FlrProtocol.DownloadRequest.Location volume = download(session, "/D:/docs/a.txt", "/D:/docs/b.txt").getLocations(0);
        assertEquals("t2", volume.getTarget().getItem());
        assertEquals(List.of("docs/a.txt", "docs/b.txt"), volume.getSubpathsList());
        assertEquals(2, volume.getTrim());

        // the whole volume selected, named without its trailing separator
        FlrProtocol.DownloadRequest.Location whole = download(session, "/D:").getLocations(0);
        assertEquals(List.of(""), whole.getSubpathsList());
        assertEquals(0, whole.getTrim());

        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT,
                assertThrows(ActionException.class, () -> download(session, "/var/log/x")).getReason());
    }
}
