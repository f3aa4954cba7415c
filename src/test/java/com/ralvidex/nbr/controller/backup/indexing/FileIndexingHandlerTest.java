package com.ralvidex.nbr.controller.backup.indexing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** How file index entries of the Transporter reach the director's listener. */
class FileIndexingHandlerTest {

    private final List<String> reports = new ArrayList<>();
    private final List<FileIndexingObject> consumed = new ArrayList<>();

    private final FileIndexingProgressListener listener = new FileIndexingProgressListener() {
        @Override
        public void consumeDiskIndex(String diskUuid, List<FileIndexingObject> objects) {
            reports.add("disk " + diskUuid);
            consumed.addAll(objects);
        }

        @Override
        public void reportProgress(long millis, int count) {
            reports.add("count " + count);
        }

        @Override
        public void complete() {
            reports.add("complete");
        }

        @Override
        public void fail(String error) {
            reports.add("fail " + error);
        }
    };

    @Test
    void indexEntriesArePassedOnPerDiskWithFilesToldFromFolders() throws ActionException {
        FileIndexingHandler handler = new FileIndexingHandler("request-1", listener);
        handler.progress(Status.newBuilder().setId("request-1").setState(Status.State.IN_PROGRESS).setUuid("disk-1")
                .setFlr(Status.FlrResults.newBuilder()
                        .addObjects(FlrProtocol.FsObject.newBuilder().setName("/docs/a.txt").setSize(10).setModified(20).setFlags(0))
                        .addObjects(FlrProtocol.FsObject.newBuilder().setName("/docs").setFlags(0x01)))
                .build());
        handler.completed(Status.newBuilder().setId("request-1").setState(Status.State.COMPLETED).build());

        assertEquals(List.of("disk disk-1", "count 2", "complete"), reports);
        assertEquals("/docs/a.txt", consumed.get(0).getName());
        assertEquals(10, consumed.get(0).getSize());
        assertEquals(20, consumed.get(0).getModified());
        assertTrue(consumed.get(0).isFile());
        assertFalse(consumed.get(1).isFile());
        assertEquals(-1, handler.getExitCode());
    }

    @Test
    void failureKeepsTheErrorCodeAndTellsTheListener() throws ActionException {
        FileIndexingHandler handler = new FileIndexingHandler("request-1", listener);
        handler.failed(Status.newBuilder().setId("request-1").setState(Status.State.FAILED).setError(ErrorCode.NOT_SUPPORTED.getCode()).build());

        assertEquals(ErrorCode.NOT_SUPPORTED.getCode(), handler.getExitCode());
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).startsWith("fail Not supported"), reports.get(0));
    }
}
