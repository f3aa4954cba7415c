package com.ralvidex.nbr.controller.backup.nasflr;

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
 * How download paths of a NAS restore session are matched to the backed-up folders (the targets
 * that PREPARE_BACKUP reports) and how much of each path the archive drops. The targets are put in
 * place as a successful open leaves them, which the Transporter stand-in cannot answer.
 */
class NasFlrSessionImplTest {

    @SuppressWarnings("unchecked")
    private static NasFlrSessionImpl session(String... idsAndLabels) throws ReflectiveOperationException {
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-1', path: 'repo', hostInfo: {host: '127.0.0.1', port: 1}}",
                PluginBackupRepository.class);
        NasFlrSessionImpl session = new NasFlrSessionImpl(repository.getHostInfo(), repository, "backup-1", "point-1");
        var field = NasFlrSessionImpl.class.getDeclaredField("targetMap");
        field.setAccessible(true);
        var targets = (Map<String, FlrProtocol.FilebasedResult.TargetHint>) field.get(session);
        for (int i = 0; i < idsAndLabels.length; i += 2) {
            targets.put(idsAndLabels[i + 1], FlrProtocol.FilebasedResult.TargetHint.newBuilder().setId(idsAndLabels[i]).setLabel(idsAndLabels[i + 1]).build());
        }
        return session;
    }

    private static FlrProtocol.DownloadRequest.Builder download(NasFlrSessionImpl session, String... paths) throws Exception {
        Method method = NasFlrSessionImpl.class.getDeclaredMethod("prepareDownloadRequest", FlrProtocol.DownloadRequest.Builder.class, List.class);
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
    void pathsOfOneFolderShareALocationTrimmedToTheirCommonFolders() throws Exception {
        NasFlrSessionImpl session = session("t1", "share");

        FlrProtocol.DownloadRequest.Location location = download(session, "/share/a/b/f1", "/share/a/c/f2").getLocations(0);
        assertEquals("t1", location.getTarget().getItem());
        assertEquals(List.of("a/b/f1", "a/c/f2"), location.getSubpathsList());
        // the label and the shared folder "a"
        assertEquals(2, location.getTrim());

        // the whole folder selected: nothing of it is dropped
        FlrProtocol.DownloadRequest.Location whole = download(session, "/share").getLocations(0);
        assertEquals(List.of(""), whole.getSubpathsList());
        assertEquals(0, whole.getTrim());
    }

    @Test
    void labelsWithSeparatorsAreMatchedByPrefixAndFlattened() throws Exception {
        NasFlrSessionImpl session = session("t2", "C:/data", "t1", "share");

        FlrProtocol.DownloadRequest.Location location = download(session, "/C:/data/x.txt").getLocations(0);
        assertEquals("t2", location.getTarget().getItem());
        assertEquals("C__data", location.getTarget().getLabel());
        assertEquals(List.of("x.txt"), location.getSubpathsList());
        assertEquals(1, location.getTrim());

        FlrProtocol.DownloadRequest.Builder two = download(session, "/C:/data/x.txt", "/share/y.txt");
        assertEquals(2, two.getLocationsCount());
        assertEquals(0, two.getLocations(0).getTrim());
        assertEquals(0, two.getLocations(1).getTrim());

        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT,
                assertThrows(ActionException.class, () -> download(session, "/other/z.txt")).getReason());
    }
}
