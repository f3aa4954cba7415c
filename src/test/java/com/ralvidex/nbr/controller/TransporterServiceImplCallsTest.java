package com.ralvidex.nbr.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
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
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.nas.PluginImpl;
import com.ralvidex.nbr.controller.physical.Director;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.Savepoints;
import standin.transporter.TransporterStandIn;

/**
 * The Transporter calls other than the probe, each on files that the test lays out under the
 * Transporter stand-in's root.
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
        return "{host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1', dataPortRangeStart: 47000, dataPortRangeEnd: 47010}";
    }

    private TransporterHostInfo host() {
        return GSON.fromJson(hostJson(), TransporterHostInfo.class);
    }

    @Test
    void probedHostsThatAnswerAreReachableAndProxiesAreTakenAsReachable() throws GenericException {
        List<HostInfo> hosts = List.of(
                GSON.fromJson("{host: '127.0.0.2'}", HostInfo.class),
                GSON.fromJson("{host: 'no-such-host.invalid', remoteResolution: true}", HostInfo.class),
                GSON.fromJson("{host: '127.0.0.3', proxyTransporter: true}", HostInfo.class),
                GSON.fromJson("{host: '127.0.0.4', proxyHostInfo: {host: '127.0.0.9', port: 1}}", HostInfo.class));

        ProbeHostsResponse response = service.probeHosts(host(), hosts);

        assertTrue(response.isTransporterAvailable());
        assertTrue(response.getAvailabilityInfo().get("127.0.0.2").isAvailable());
        assertFalse(response.getAvailabilityInfo().get("no-such-host.invalid").isAvailable());
        assertTrue(response.getAvailabilityInfo().get("127.0.0.3").isAvailable());
        assertFalse(response.getAvailabilityInfo().get("127.0.0.4").isAvailable());
    }

    private ExecuteCommandResponse execute(String scriptPath, ByteArrayOutputStream output) throws GenericException {
        ExecuteCommandRequest request = GSON.fromJson("{target: 'TRANSPORTER', hostInfo: " + hostJson()
                + ", scriptPath: '" + scriptPath + "', scriptArguments: ['a', 'b'], executeTimeout: 5}", ExecuteCommandRequest.class);
        request.setStream(output);
        return service.executeCommand(request);
    }

    @Test
    void scriptRunsWithItsArgumentsAndAMissingScriptFailsWithTheShellsExitCode() throws GenericException, IOException {
        Files.writeString(new File(root, "count.sh").toPath(), "echo \"$# arguments: $*\"\n");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        assertEquals("SUCCEEDED", execute("count.sh", output).getState().name());
        assertEquals("2 arguments: a b\n", output.toString());

        ExecuteCommandResponse missing = execute("missing.sh", new ByteArrayOutputStream());
        assertEquals("FAILED", missing.getState().name());
        assertEquals(127, missing.getExitCode());
        assertEquals(ExecuteCommandResponse.DELIVERY.ACCEPTED, missing.getDelivery());
        assertTrue(missing.isResultReported());
    }

    @Test
    void outputThatCannotBeWrittenFailsTheScript() throws GenericException, IOException {
        Files.writeString(new File(root, "count.sh").toPath(), "echo \"$# arguments: $*\"\n");
        ByteArrayOutputStream full = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] bytes) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        assertEquals("FAILED", execute("count.sh", full).getState().name());
    }

    @Test
    void indexingReportsTheFolderFilesToTheListener() throws IOException {
        new File(root, "data/sub").mkdirs();
        Files.write(new File(root, "data/sub/a.txt").toPath(), new byte[12]);
        Files.write(new File(root, "data/skip.txt").toPath(), new byte[3]);
        List<String> indexed = new ArrayList<>();
        IndexFilesRequest request = GSON.fromJson("{hostInfo: " + hostJson()
                + ", fileIndexingTasks: [{uuid: 'task-1', srcPath: 'data', excludedPaths: ['/skip.txt']}]}", IndexFilesRequest.class);
        request.setStopListener(RUNNING);
        request.setListener(new FileIndexingProgressListener() {
            public void consumeDiskIndex(String diskUuid, List<FileIndexingObject> objects) {
                objects.forEach(object -> indexed.add(diskUuid + " " + object.getName() + " " + object.getSize() + (object.isFile() ? " file" : " folder")));
            }

            public void reportProgress(long millis, int count) {
            }

            public void complete() {
                indexed.add("complete");
            }

            public void fail(String error) {
                indexed.add("fail");
            }
        });

        assertEquals("SUCCEEDED", service.executeFileIndexing(request).getState().name());
        assertEquals(List.of("task-1 /sub 0 folder", "task-1 /sub/a.txt 12 file", "complete"), indexed);
    }

    @Test
    void uploadedFileIsWrittenAndTheLogsComeAsAZip() throws GenericException, IOException {
        byte[] bytes = new byte[20000];
        Arrays.fill(bytes, (byte) 3);
        UploadFileRequest upload = GSON.fromJson("{target: 'TRANSPORTER', hostInfo: " + hostJson() + ", path: 'uploads/file.bin'}", UploadFileRequest.class);
        upload.setStream(new ByteArrayInputStream(bytes));
        service.uploadFile(upload);
        assertArrayEquals(bytes, Files.readAllBytes(new File(root, "uploads/file.bin").toPath()));

        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        CollectTransporterFilesRequest collect = GSON.fromJson("{transporterHost: " + hostJson() + "}", CollectTransporterFilesRequest.class);
        collect.setStream(logs);
        collect.setStopCheckCallback(RUNNING);
        service.collectTransporterLogs(collect);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(logs.toByteArray()))) {
            assertEquals("transporter.log", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes()).contains("command 0x41 COMPLETED"));
        }
    }

    @Test
    void logsFromAStartTimeOnComeAsAZip() throws GenericException, IOException {
        service.uploadFile(GSON.fromJson("{target: 'TRANSPORTER', hostInfo: " + hostJson() + ", path: 'uploads/file.bin'}", UploadFileRequest.class)
                .setStream(new ByteArrayInputStream(new byte[10])));

        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        CollectTransporterFilesRequest collect = GSON.fromJson("{transporterHost: " + hostJson() + "}", CollectTransporterFilesRequest.class);
        collect.setStartDateUnixTime(System.currentTimeMillis() / 1000 - 3600);
        collect.setStream(logs);
        collect.setStopCheckCallback(RUNNING);
        service.collectTransporterLogs(collect);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(logs.toByteArray()))) {
            assertEquals("transporter.log", zip.getNextEntry().getName());
        }
    }

    @Test
    void fileLevelInfoListsTheFolderOnTheTransporter() throws GenericException {
        new File(root, "data/projects").mkdirs();
        CollectFileLevelInfoRequest request = GSON.fromJson("{command: 'LIST_FOLDER', targetFolder: 'data'}", CollectFileLevelInfoRequest.class);

        assertTrue(service.collectFileLevelInfo(host(), request).getRawDataResult().contains(" data/projects"));
    }

    @Test
    void shareFoldersAreListedAndAMissingShareIsReported() {
        new File(root, "exports/share/home").mkdirs();
        new File(root, "exports/share/media").mkdirs();
        CollectNasInfoRequest list = GSON.fromJson("{command: 'LIST_FOLDER', connectionType: 'NFS', path: 'exports/share',"
                + " transporterHostInfo: " + hostJson() + "}", CollectNasInfoRequest.class);
        assertEquals("[home, media]", service.collectNasInfo(list).getFolders().stream().map(FlrFolder::getName).toList().toString());

        CollectNasInfoRequest missing = GSON.fromJson("{command: 'CHECK_FOLDER', connectionType: 'NFS', path: 'exports/none',"
                + " transporterHostInfo: " + hostJson() + "}", CollectNasInfoRequest.class);
        assertEquals(CollectNasInfoResponse.RESULT.FOLDER_NOT_EXIST, service.collectNasInfo(missing).getResult());
    }

    @Test
    void fileIsTransferredToTheVmAgentFolderBesideOneOfTheSameName() throws GenericException, IOException {
        new File(root, "restore").mkdirs();
        Files.writeString(new File(root, "restore/report.txt").toPath(), "old");
        Files.writeString(new File(root, "report.txt").toPath(), "new");
        FlrCopyFileFromTransporterToVmAgentRequest request = GSON.fromJson("{sourceTransporter: " + hostJson() + ", targetVmAgent: " + hostJson()
                + ", systemFilePaths: ['report.txt'], systemFilePathTypes: [4], recoveryPath: 'restore', overwriteBehaviour: 'RENAME'}",
                FlrCopyFileFromTransporterToVmAgentRequest.class);

        service.transferFileFromTransporterToVmAgent(request);

        assertEquals("old", Files.readString(new File(root, "restore/report.txt").toPath()));
        assertEquals("new", Files.readString(new File(root, "restore/report.txt.1").toPath()));
    }

    @Test
    void theCleanupCopyThatAStoppedBackupCopyLeftPendingIsReplayedIntoTheTargetRepository() throws Exception {
        Files.createDirectories(new File(root, "filer/share1/docs").toPath());
        Files.writeString(new File(root, "filer/share1/docs/one.txt").toPath(), "first file");
        PluginImpl plugin = Director.start(new PluginImpl(), Files.createDirectories(new File(root, "director").toPath()).toFile());
        String transporterInfo = Director.transporter(transporter.getPort());
        for (String repository : List.of("nas", "copies")) {
            plugin.getBackupRepositoryService().create(GSON.fromJson(Director.repository(transporter.getPort(), repository), PluginBackupRepository.class));
        }
        NasBackupJob backup = GSON.fromJson("{uuid: 'job-nas', fileShareHostInfo: {name: 'share1', path: '//filer/share1', connectionType: 'CIFS', username: 'backup', password: 'secret'},"
                + " sourceFolders: ['docs'], sourceTransporter: " + transporterInfo + ", targetTransporter: " + transporterInfo + ","
                + " targetBackupRepository: " + Director.repository(transporter.getPort(), "nas") + ", diffTrackingMode: 'PROPRIETARY',"
                + " networkAccelerationMode: 'NONE', blockSize: 1048576}", NasBackupJob.class);
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(new Director().execute(backup)).getResult());
        File object = new File(root, "nas").listFiles(File::isDirectory)[0];
        BackupCopyJob copy = GSON.fromJson("{uuid: 'job-copy', sourceTransporter: " + transporterInfo + ", targetTransporter: " + transporterInfo + ","
                + " sourceBackupObject: {identifier: '" + object.getName() + "', name: 'share1'}, sourceType: 'VM_BACKUP',"
                + " sourceSavepointIdentifier: '" + Savepoints.savepoints(object).get(0).getName() + "', networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        copy.setSourceBackupDataStorage(backup.getTargetBackupRepository());
        copy.setTargetBackupDataStorage(GSON.fromJson(Director.repository(transporter.getPort(), "copies"), PluginBackupRepository.class));
        // the director stops the copy as it commits the savepoint, and keeps the request that the copy's cleanup reports pending
        AtomicBoolean stopped = new AtomicBoolean();
        List<TransporterVolatileObjectCustomInfo> pending = new ArrayList<>();
        JobVolatileObjectListener volatiles = (JobVolatileObjectListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { JobVolatileObjectListener.class }, (proxy, method, args) -> {
                    if (args[0] instanceof ReportCreationRequest created) {
                        stopped.compareAndSet(false, PluginConstants.TYPE.UNCOMMITTED_SAVEPOINT == created.getObjectType());
                        if (PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST == created.getObjectType()) {
                            pending.add(created.getCustomInfo());
                        }
                    }
                    return true;
                });
        plugin.execute(new Director().execute(copy).setJobStopListener(stopped::get).setJobVolatileObjectListener(volatiles));
        assertEquals(1, pending.size());
        // the copied folders are dropped first, so that the files show the replay's own work
        File target = new File(root, "copies").listFiles(File::isDirectory)[0];
        Savepoints.delete(target);

        service.runPendingTransporterRequest(pending.get(0).getTransporterHostInfo(), pending.get(0).getRequest());

        try (Stream<Path> copied = Files.walk(target.toPath())) {
            assertEquals("first file", Files.readString(copied.filter(path -> path.endsWith("one.txt")).findFirst().orElseThrow()));
        }
    }

    @Test
    void onlyDataTransfersAreReplayedFromAPendingRequest() {
        String ping = ProtobufRequestUtils.encodeRequest(PrimaryProtocol.Request.newBuilder().setId("r-1").setCommand(Command.PING.getCode()));
        GenericException refused = assertThrows(GenericException.class, () -> service.runPendingTransporterRequest(host(), ping));
        assertEquals(FailureReason.INVALID_ARGUMENT, assertInstanceOf(ActionException.class, refused.getCause()).getReason());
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
