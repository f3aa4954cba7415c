package com.ralvidex.nbr.controller.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorEndpoint;

import org.apache.mina.core.session.DummySession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.director.Start;

/** How the session handlers read the Transporter's statuses. */
class SessionHandlersTest {

    private static final int TARGET = 0x1000;

    @BeforeEach
    void service() {
        PluginInfoService.getService().setLogService(Start.logService(), "test");
    }

    @AfterEach
    void cleanup() {
        PluginInfoService.removeService();
    }

    private static Status.Builder failed(String id) {
        return Status.newBuilder().setId(id).setState(Status.State.FAILED);
    }

    private static Status.ExecutionStats.DisksProgress disk(int error) {
        return Status.ExecutionStats.DisksProgress.newBuilder().setError(error).build();
    }

    private static ActionException failure(Status.Builder status) throws Exception {
        ExtendedIoHandler handler = new ExtendedIoHandler(status.getId());
        handler.messageReceived(new DummySession(), status.build());
        assertTrue(handler.hasFinished());
        return handler.getError();
    }

    @Test
    void failedStatusNamesTheReasonAndTheEndpoint() throws Exception {
        ActionException target = failure(failed("j").setError(TARGET | ErrorCode.NOT_SUPPORTED.getCode())
                .setResponseDetails("\tdisk\nbusy "));
        assertEquals(FailureReason.NOT_SUPPORTED, target.getReason());
        assertEquals(ErrorEndpoint.TARGET_ENDPOINT, target.getErrorEndpoint());
        assertEquals("disk busy", target.getTransporterDetails());
        assertTrue(target.getMessage().endsWith(": disk busy"));

        ActionException source = failure(failed("j").setError(ErrorCode.HOST_CONNECTION.getCode()));
        assertEquals(FailureReason.TRANSPORTER_SOURCE_HOST_CONNECTION, source.getReason());
        assertEquals(FailureReason.TRANSPORTER_TARGET_HOST_CONNECTION, failure(failed("j").setError(TARGET | ErrorCode.HOST_CONNECTION.getCode())).getReason());
        assertEquals(FailureReason.INTERNAL_ERROR, failure(failed("j").setError(0xABC)).getReason());
    }

    @Test
    void diskErrorsFillInOrReplaceOnlyWeakStatusErrors() throws Exception {
        Status.ExecutionStats.Builder twoDisks = Status.ExecutionStats.newBuilder()
                .addDisks(disk(ErrorCode.NOT_SUPPORTED.getCode())).addDisks(disk(TARGET | ErrorCode.HOST_TIMEOUT.getCode()));
        assertEquals(FailureReason.NOT_SUPPORTED, failure(failed("j").setExecution(twoDisks)).getReason());

        Status.ExecutionStats.Builder libError = Status.ExecutionStats.newBuilder()
                .addDisks(disk(ErrorCode.NOT_SUPPORTED.getCode())).addDisks(disk(TARGET | ErrorCode.OBJECT_LIB_ERROR.getCode()));
        ActionException lib = failure(failed("j").setError(ErrorCode.HOST_TIMEOUT.getCode()).setExecution(libError));
        assertEquals(FailureReason.TRANSPORTER_PROXY_DISKLIB_ERROR, lib.getReason());
        assertEquals(ErrorEndpoint.TARGET_ENDPOINT, lib.getErrorEndpoint());

        Status.ExecutionStats.Builder oneDisk = Status.ExecutionStats.newBuilder().addDisks(disk(ErrorCode.HOST_TIMEOUT.getCode()));
        assertEquals(FailureReason.TRANSPORTER_SOURCE_HOST_TIMEOUT,
                failure(failed("j").setError(ErrorCode.CANCEL_ERROR.getCode()).setExecution(oneDisk)).getReason());
    }

    @Test
    void cancelIsAStopAndAForeignIdIsAProtocolFailure() throws Exception {
        assertInstanceOf(StoppedActionException.class, failure(failed("j").setError(ErrorCode.CANCEL_ERROR.getCode())));
        assertInstanceOf(StoppedActionException.class, failure(Status.newBuilder().setId("j").setState(Status.State.CANCELLED)));

        ExtendedIoHandler handler = new ExtendedIoHandler("j");
        handler.messageReceived(new DummySession(), Status.newBuilder().setId("other").setState(Status.State.COMPLETED).build());
        assertEquals(FailureReason.TRANSPORTER_PROTOCOL_ERROR, handler.getError().getReason());
        assertFalse(handler.hasSucceeded());
        assertFalse(handler.hasDefinitiveReply());

        ExtendedIoHandler completed = new ExtendedIoHandler("j");
        completed.messageReceived(new DummySession(), Status.newBuilder().setId("j").setState(Status.State.COMPLETED).build());
        assertTrue(completed.hasSucceeded());
        assertTrue(completed.hasDefinitiveReply());
        assertNull(completed.getError());
    }

    @Test
    void hostMetricIsTheFastestMeasuredAddress() throws Exception {
        PingSessionHandler handler = new PingSessionHandler("p");
        handler.registerHost("server", "10.0.0.1");
        handler.registerHost("server", "10.0.0.2");
        handler.registerHost("server", "10.0.0.3");
        handler.registerHost("silent", "10.0.0.9");
        handler.registerHost("unresolved");
        handler.completed(Status.newBuilder().setId("p").setState(Status.State.COMPLETED)
                .setPing(Status.PingStats.newBuilder()
                        .addStats(Status.PingStats.HostStat.newBuilder().setHost("10.0.0.1").setAverage(30))
                        .addStats(Status.PingStats.HostStat.newBuilder().setHost("10.0.0.2").setAverage(7))
                        .addStats(Status.PingStats.HostStat.newBuilder().setHost("10.0.0.3").setAverage(7)))
                .build());

        assertEquals("10.0.0.2", handler.getHostMetric("server").getAddress());
        assertEquals(7, handler.getHostMetric("server").getRtt());
        assertEquals(Integer.MAX_VALUE, handler.getHostMetric("silent").getRtt());
        assertNull(handler.getHostMetric("unresolved"));
        assertNull(handler.getHostMetric("unknown"));
        assertTrue(handler.isAvailable());
    }
}
