package com.ralvidex.nbr.controller.tape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.tape.TapeConstants.REASON;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_SLOT_TYPE;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * The tape services against the Transporter stand-in, which knows no tape device: every tape
 * command comes back NOT_SUPPORTED, which the services report as a generic tape error.
 */
class TapeServicesTest {

    private static final Gson GSON = new Gson();
    private static final String LIBRARY = "{uuid: 'library-1', path: '/dev/changer0', drivePaths: ['/dev/nst0', '/dev/nst1']}";
    private static final String DRIVE = "{uuid: 'drive-1', path: '/dev/nst1', index: 1}";

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private final TapeServiceImpl service = new TapeServiceImpl();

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

    private String host() {
        return "{host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1'}";
    }

    private static REASON reason(Executable call) {
        return assertThrows(TapeException.class, call).getReason();
    }

    private TapeLibraryService library() throws TapeException {
        return service.getTapeLibraryService(GSON.fromJson("{hostInfo: " + host() + ", library: " + LIBRARY
                + ", blockSize: 65536, cartridgeCompression: 'HARDWARE_BASED'}", GetTapeLibraryServiceRequest.class));
    }

    private TapeDriveService drive() throws TapeException {
        return service.getTapeDriveService(GSON.fromJson("{hostInfo: " + host() + ", drive: " + DRIVE
                + ", blockSize: 65536, cartridgeCompression: 'SOFTWARE_BASED_FAST'}", GetTapeDriveServiceRequest.class));
    }

    @Test
    void deviceDiscoveryIsRefusedAndNeedsAHost() {
        assertEquals(REASON.GENERIC_ERROR, reason(() -> service.listDevices(GSON.fromJson("{hostInfo: " + host() + ", rescan: true}", ListDevicesRequest.class))));
        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> service.listDevices(new ListDevicesRequest())));
    }

    @Test
    void libraryCallsReportTheRefusalAndDetachNeverFails() throws TapeException {
        TapeLibraryService library = library();

        assertEquals(REASON.GENERIC_ERROR, reason(() -> library.getLibraryInfo(new GetLibraryInfoRequest().setTimeoutSeconds(5))));
        assertEquals(REASON.GENERIC_ERROR, reason(() -> library.attach(new AttachLibraryRequest())));
        assertEquals(REASON.GENERIC_ERROR, reason(() -> library.getDriveInfo(GSON.fromJson("{drive: " + DRIVE + "}", GetDriveInfoRequest.class))));
        assertEquals(REASON.GENERIC_ERROR, reason(() -> library.getSlotInfo(new GetSlotInfoRequest().setSlot(new PluginTapeLibrarySlot(3, TAPE_SLOT_TYPE.NORMAL_SLOT)))));
        LoadCartridgeRequest load = GSON.fromJson("{toDrive: " + DRIVE + "}", LoadCartridgeRequest.class).setFromSlot(new PluginTapeLibrarySlot(3, TAPE_SLOT_TYPE.MAIL_SLOT));
        assertEquals(REASON.GENERIC_ERROR, reason(() -> library.loadCartridge(load)));
        UnloadCartridgeRequest unload = GSON.fromJson("{fromDrive: " + DRIVE + ", cartridge: {uuid: 'cartridge-1'}}", UnloadCartridgeRequest.class)
                .setToSlot(new PluginTapeLibrarySlot(3, TAPE_SLOT_TYPE.NORMAL_SLOT));
        assertEquals(REASON.GENERIC_ERROR, reason(() -> library.unloadCartridge(unload)));
        assertNotNull(library.detach(new DetachLibraryRequest()));
    }

    @Test
    void libraryRejectsADriveOutsideItBeforeSending() throws TapeException {
        TapeLibraryService library = library();
        String foreign = "{uuid: 'drive-9', path: '/dev/nst9', index: 0}";

        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> library.getDriveInfo(GSON.fromJson("{drive: " + foreign + "}", GetDriveInfoRequest.class))));
        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> library.getDriveInfo(GSON.fromJson("{drive: {path: '/dev/nst0'}}", GetDriveInfoRequest.class))));
        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> library.unloadCartridge(GSON.fromJson("{fromDrive: " + DRIVE + "}", UnloadCartridgeRequest.class))));
    }

    @Test
    void driveCallsReportTheRefusalAndDetachNeverFails() throws TapeException {
        TapeDriveService drive = drive();

        assertEquals(REASON.GENERIC_ERROR, reason(() -> drive.getDriveInfo(new com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest())));
        assertEquals(REASON.GENERIC_ERROR, reason(() -> drive.attach(new AttachDriveRequest())));
        assertEquals(REASON.GENERIC_ERROR, reason(() -> drive.ejectCartridge(GSON.fromJson("{cartridge: {uuid: 'cartridge-1'}}", EjectCartridgeRequest.class))));
        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> drive.ejectCartridge(new EjectCartridgeRequest())));
        assertNotNull(drive.detach(new DetachDriveRequest()));
    }

    @Test
    void transporterFailuresAreGroupedIntoTapeReasons() {
        assertEquals(REASON.TRANSPORTER_UNAVAILABLE, TapeServiceImpl.translateException(new ActionException(FailureReason.TRANSPORTER_CONNECTION_REFUSED)).getReason());
        assertEquals(REASON.TRANSPORTER_UNAVAILABLE, TapeServiceImpl.translateException(new ActionException(FailureReason.TRANSPORTER_PROTOCOL_ERROR)).getReason());
        assertEquals(REASON.TRANSPORTER_UNTRUSTED, TapeServiceImpl.translateException(new ActionException(FailureReason.CERTIFICATE_EXPIRED)).getReason());
        assertEquals(REASON.TAPE_REPO_INCONSISTENCY, TapeServiceImpl.translateException(new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID)).getReason());
        assertEquals(REASON.CARTRIDGE_PROTECTED, TapeServiceImpl.translateException(new ActionException(FailureReason.TAPE_CARTRIDGE_PROTECTED)).getReason());
        assertEquals(REASON.CALL_STOPPED, TapeServiceImpl.translateException(new ActionException(FailureReason.STOPPED)).getReason());
        assertEquals(REASON.GENERIC_ERROR, TapeServiceImpl.translateException(new ActionException(FailureReason.NOT_SUPPORTED)).getReason());
    }
}
