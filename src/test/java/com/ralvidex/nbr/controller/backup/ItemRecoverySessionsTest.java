package com.ralvidex.nbr.controller.backup;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.repository.RepositoryConstants.COMPRESSION;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * The item recovery sessions that the repository service hands to the director. The Transporter
 * stand-in refuses PREPARE_BACKUP and every later data command with NOT_SUPPORTED.
 */
class ItemRecoverySessionsTest {

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private final RepositoryServiceImpl service = new RepositoryServiceImpl();
    private PluginBackupRepository br;

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 60);
        settings.addProperty("transporterMinConnectTimeout", 5);
        service.setLogService(Start.logService());
        service.setSettingsService(Start.settings(settings));
        service.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
        service.setJvmArgumentsProvider(new JvmArgumentsProvider() {
            @Override
            public List<String> getJvmArguments(boolean debugMode) {
                return List.of("-Xmx256m");
            }

            @Override
            public int getJvmRamRequirement() {
                return 256;
            }

            @Override
            public String getAdditionalJtrRequestParameters() {
                return "";
            }
        });
        br = new Gson().fromJson("{uuid: 'repo-1', type: 'LOCAL', local: true, path: 'repo', dataStorageType: '"
                + DATA_STORAGE_TYPE.FOREVER_INCREMENTAL + "', compression: '" + COMPRESSION.FAST + "', useEncryption: false,"
                + " useDeduplication: false, backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false,"
                + " runUnderElevatedPrivileges: false,"
                + " hostInfo: {host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1',"
                + " dataPortRangeStart: 5000, dataPortRangeEnd: 5010}}", PluginBackupRepository.class);
        assertNull(service.create(br).getError());
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private CreateRestoreFromBackupSessionRequest request(SOURCE_TYPE type) {
        return new CreateRestoreFromBackupSessionRequest().setBr(br).setBackupUuid("backup-1").setSavepointUuid("point-1")
                .setSourceType(type).setSessionUuid("session-1");
    }

    private static ListRequest list(String path) {
        ListRequest request = new ListRequest();
        request.setPath(path);
        return request;
    }

    private static String failure(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(GenericException.class, call).getMessage();
    }

    @Test
    void flrSessionReportsTheRefusedPrepareAndStaysClosed() {
        FlrSession session = service.createSession(request(SOURCE_TYPE.VM_BACKUP));
        FlrOpenRequest open = new FlrOpenRequest().setApplicationType(FlrOpenRequest.APPLICATION_TYPE.EXCHANGE);

        assertEquals("NOT_SUPPORTED", failure(() -> session.open(open)));
        // the failed open released what it held: a second open tries again instead of "already open"
        assertEquals("NOT_SUPPORTED", failure(() -> session.open(open)));
        assertEquals("Session is not open", failure(() -> session.list(list("/disk/partition"))));
        assertEquals("Session is not open", failure(() -> session.search(new FlrSearchRequest("/", 10, null, "*.txt"))));

        session.close();
        // a closed session takes no new work and reports no disks
        assertEquals(0, assertDoesNotThrow(() -> session.open(open)).getDisks().length);
    }

    @Test
    void virtualMountSessionReportsTheRefusedPrepare() {
        VirtualMountSession session = service.createVirtualMountSession(request(SOURCE_TYPE.VM_BACKUP));

        assertEquals("NOT_SUPPORTED", failure(() -> session.open(new VirtualMountOpenRequest())));
        VirtualMountOpenRequest prepare = new VirtualMountOpenRequest();
        prepare.setRequestId("prepare-1");
        // prepare alone reports the reason's message rather than its name
        assertEquals("Not supported", failure(() -> session.prepare(prepare)));
        assertEquals("Session is not open", failure(() -> session.search(new VirtualMountSearchRequest("/", 10, null, "*"))));

        session.close();
        assertNull(assertDoesNotThrow(() -> session.open(new VirtualMountOpenRequest())).getDisks());
    }

    @Test
    void office365SessionReportsTheRefusedPrepareAsOpenError() throws GenericException {
        OlrSession session = service.createOffice365Session(request(SOURCE_TYPE.OUTLOOK_USER));

        assertEquals(OlrOpenResult.ERROR.OTHER, session.open(new OlrOpenRequest()).getError());
        assertEquals("Session is not open", failure(() -> session.list(list("/mailbox"))));

        session.close();
        assertEquals(OlrOpenResult.ERROR.STOPPED, session.open(new OlrOpenRequest()).getError());
    }

    @Test
    void nasSessionReportsTheRefusedPrepareAsFailure() throws GenericException {
        NasFlrSession session = service.createNasFlrSession(request(SOURCE_TYPE.FILE_LEVEL));

        assertEquals("Failure", failure(() -> session.open(new FlrOpenRequest())));
        SessionRecoveryRequest recover = new SessionRecoveryRequest().setItems(List.of("/share/a.txt")).setPath("/target");
        assertEquals("Session is not open", failure(() -> session.recover(recover)));
        // list needs no open session, but a path outside every prepared target is refused
        assertEquals("Failure", failure(() -> session.list(list("/share"))));

        session.close();
        assertNull(assertDoesNotThrow(() -> session.open(new FlrOpenRequest())).getFolders());
    }

    @Test
    void fileLevelSessionReportsTheRefusedPrepareAsFailure() throws GenericException {
        FileLevelFlrSession session = service.createFileLevelFlrSession(request(SOURCE_TYPE.FILE_LEVEL));

        assertEquals("Failure", failure(() -> session.open(new FlrOpenRequest())));
        SessionRecoveryRequest recover = new SessionRecoveryRequest().setItems(List.of("/C:/a.txt")).setPath("/target");
        assertEquals("Session is not open", failure(() -> session.recover(recover)));
        assertEquals("Session is not open", failure(() -> session.search(new FlrSearchRequest("/", 10, null, "*"))));

        session.close();
        assertNull(assertDoesNotThrow(() -> session.open(new FlrOpenRequest())).getFolders());
    }
}
