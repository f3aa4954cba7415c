package com.ralvidex.nbr.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * The Transporter calls other than the probe: the stand-in answers PING but refuses every other
 * command with NOT_SUPPORTED.
 */
class TransporterServiceImplCallsTest {

    private static final Gson GSON = new Gson();
    private static final JobStopListener RUNNING = () -> false;

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private final TransporterServiceImpl service = new TransporterServiceImpl();

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        JsonObject settings = new JsonObject();
        settings.addProperty("transporterMinConnectTimeout", 5);
        service.setLogService(Start.logService());
        service.setSettingsService(Start.settings(settings));
        service.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private String hostJson() {
        return "{host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1'}";
    }

    private TransporterHostInfo host() {
        return GSON.fromJson(hostJson(), TransporterHostInfo.class);
    }

    @Test
    void probedHostsWithoutAnAnswerAreUnreachableAndProxiesAreTakenAsReachable() throws GenericException {
        List<HostInfo> hosts = List.of(
                GSON.fromJson("{host: '127.0.0.2'}", HostInfo.class),
                GSON.fromJson("{host: '127.0.0.3', proxyTransporter: true}", HostInfo.class),
                GSON.fromJson("{host: '127.0.0.4', proxyHostInfo: {host: '127.0.0.9', port: 1}}", HostInfo.class));

        ProbeHostsResponse response = service.probeHosts(host(), hosts);

        assertTrue(response.isTransporterAvailable());
        assertFalse(response.getAvailabilityInfo().get("127.0.0.2").isAvailable());
        assertTrue(response.getAvailabilityInfo().get("127.0.0.3").isAvailable());
        assertFalse(response.getAvailabilityInfo().get("127.0.0.4").isAvailable());
    }

    @Test
    void refusedCommandIsAFailedRunWhoseExitCodeIsTheError() throws GenericException {
        ExecuteCommandRequest request = GSON.fromJson("{target: 'TRANSPORTER', hostInfo: " + hostJson()
                + ", scriptPath: '/bin/true', scriptArguments: ['-v'], executeTimeout: 5}", ExecuteCommandRequest.class);
        request.setStream(new ByteArrayOutputStream());

        ExecuteCommandResponse response = service.executeCommand(request);

        assertEquals("FAILED", response.getState().name());
        assertEquals(ErrorCode.NOT_SUPPORTED.getCode(), response.getExitCode());
        assertEquals(ExecuteCommandResponse.DELIVERY.ACCEPTED, response.getDelivery());
        assertTrue(response.isResultReported());
        assertFalse(response.isConnectionLost());
    }

    @Test
    void refusedIndexingIsAFailedRun() {
        IndexFilesRequest request = GSON.fromJson("{hostInfo: " + hostJson()
                + ", fileIndexingTasks: [{uuid: 'task-1', srcPath: '/data', excludedPaths: []}]}", IndexFilesRequest.class);
        request.setStopListener(RUNNING);

        assertEquals("FAILED", service.executeFileIndexing(request).getState().name());
    }

    @Test
    void refusedUploadThrowsAndRefusedLogCollectionIsOnlyLogged() throws GenericException {
        UploadFileRequest upload = GSON.fromJson("{target: 'TRANSPORTER', hostInfo: " + hostJson() + ", path: '/tmp/file'}", UploadFileRequest.class);
        upload.setStream(new ByteArrayInputStream(new byte[20000]));
        assertThrows(GenericException.class, () -> service.uploadFile(upload));

        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        CollectTransporterFilesRequest collect = GSON.fromJson("{transporterHost: " + hostJson() + ", endDateUnixTime: 1700000000}",
                CollectTransporterFilesRequest.class);
        collect.setStream(logs);
        collect.setStopCheckCallback(RUNNING);
        service.collectTransporterLogs(collect);
        assertEquals(0, logs.size());
    }

    @Test
    void fileLevelInfoProbesFirstThenFailsAsAnInternalError() {
        CollectFileLevelInfoRequest request = GSON.fromJson("{command: 'LIST_FOLDER', targetFolder: '/data'}", CollectFileLevelInfoRequest.class);
        GenericException fileLevel = assertThrows(GenericException.class, () -> service.collectFileLevelInfo(host(), request));
        assertEquals(FailureReason.INTERNAL_ERROR, assertInstanceOf(ActionException.class, fileLevel.getCause()).getReason());
    }

    @Test
    void refusedShareQueryIsOther() {
        CollectNasInfoRequest request = GSON.fromJson("{command: 'CHECK_FOLDER', connectionType: 'NFS', path: 'nas:/export',"
                + " transporterHostInfo: " + hostJson() + "}", CollectNasInfoRequest.class);

        assertEquals(CollectNasInfoResponse.RESULT.OTHER, service.collectNasInfo(request).getResult());
    }

    @Test
    void onlyDataTransfersAreReplayedFromAPendingRequest() {
        String ping = ProtobufRequestUtils.encodeRequest(PrimaryProtocol.Request.newBuilder().setId("r-1").setCommand(Command.PING.getCode()));
        GenericException refused = assertThrows(GenericException.class, () -> service.runPendingTransporterRequest(host(), ping));
        assertEquals(FailureReason.INVALID_ARGUMENT, assertInstanceOf(ActionException.class, refused.getCause()).getReason());

        String backup = ProtobufRequestUtils.encodeRequest(PrimaryProtocol.Request.newBuilder().setId("r-2").setCommand(Command.BACKUP.getCode()));
        GenericException failed = assertThrows(GenericException.class, () -> service.runPendingTransporterRequest(host(), backup));
        assertEquals(FailureReason.NOT_SUPPORTED, assertInstanceOf(ActionException.class, failed.getCause()).getReason());
    }

    @Test
    void failureRulesOfTheCalls() {
        assertEquals(CollectNasInfoResponse.RESULT.TRANSPORTER_UNAVAILABLE, TransporterServiceImpl.translateException(new ActionException(FailureReason.INVALID_ADDRESS)));
        assertEquals(CollectNasInfoResponse.RESULT.SHARE_UNREACHABLE, TransporterServiceImpl.translateException(new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO)));
        assertEquals(CollectNasInfoResponse.RESULT.PATH_INSUFFICIENT_PERMISSION, TransporterServiceImpl.translateException(new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY)));
        assertEquals(CollectNasInfoResponse.RESULT.FOLDER_NOT_EXIST, TransporterServiceImpl.translateException(new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING)));

        ActionException closed = new ActionException(FailureReason.TRANSPORTER_CONNECTION_CLOSED);
        assertTrue(TransporterServiceImpl.isConnectionLost(closed, false, false));
        assertFalse(TransporterServiceImpl.isConnectionLost(closed, true, false));
        assertTrue(TransporterServiceImpl.isConnectionLost(new ActionException(FailureReason.INTERNAL_ERROR), false, true));
        assertFalse(TransporterServiceImpl.isConnectionLost(new ActionException(FailureReason.INTERNAL_ERROR), false, false));

        assertTrue(TransporterServiceImpl.isNoRouteToHost(new ActionException(FailureReason.TRANSPORTER_CONNECTION, new IOException(new NoRouteToHostException()))));
        assertFalse(TransporterServiceImpl.isNoRouteToHost(new ConnectException()));
    }

    @Test
    void agentOutputIsFoldedIntoTheFileLevelErrorAndTrimmed() {
        ActionException original = new ActionException(FailureReason.NOT_ALLOWED);
        assertSame(original, TransporterServiceImpl.fileLevelInfoError(original, " \r\n\t"));

        ActionException folded = TransporterServiceImpl.fileLevelInfoError(original, "ls: cannot\r\n\topen");
        assertEquals(FailureReason.NOT_ALLOWED, folded.getReason());
        assertTrue(folded.getMessage().endsWith(": ls: cannot open"));

        String cut = TransporterServiceImpl.fileLevelInfoError(original, "x".repeat(350)).getMessage();
        assertTrue(cut.endsWith("x".repeat(200) + "..."));
        assertFalse(cut.contains("x".repeat(201)));
    }
}
