package com.ralvidex.nbr.controller.tape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotRequest;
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * The tape services against the Transporter stand-in, on a library of two drives and two slots (the first
 * holding a cartridge) and a standalone drive holding a cartridge, laid out as folders under its root.
 */
class TapeServicesTest {

    private static final Gson GSON = new Gson();
    private static final String LIBRARY = "{uuid: 'library-1', path: 'tapes/lib1', drivePaths: ['tapes/lib1/drive-0', 'tapes/lib1/drive-1']}";
    private static final String DRIVE = "{uuid: 'drive-1', path: 'tapes/lib1/drive-1', index: 1}";
    private static final String STANDALONE = "{uuid: 'drive-2', path: 'tapes/standalone'}";

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private final TapeServiceImpl service = new TapeServiceImpl();

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        for (String folder : List.of("lib1/slot-1/A00001L8", "lib1/slot-2", "lib1/ieport-1", "lib1/drive-0", "lib1/drive-1", "standalone/B00001L8")) {
            new File(root, "tapes/" + folder).mkdirs();
        }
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
        return service.getTapeDriveService(GSON.fromJson("{hostInfo: " + host() + ", drive: " + STANDALONE
                + ", blockSize: 65536, cartridgeCompression: 'SOFTWARE_BASED_FAST'}", GetTapeDriveServiceRequest.class));
    }

    private static JsonObject json(Object value) {
        return GSON.toJsonTree(value).getAsJsonObject();
    }

    @Test
    void discoveryFindsTheLibraryWithItsDrivesAndTheStandaloneDrive() throws TapeException {
        JsonObject devices = json(service.listDevices(GSON.fromJson("{hostInfo: " + host() + ", rescan: true}", ListDevicesRequest.class)));

        JsonObject library = devices.getAsJsonArray("libraries").get(0).getAsJsonObject().getAsJsonObject("identifier");
        assertEquals("tapes/lib1", library.get("path").getAsString());
        assertEquals("[\"tapes/lib1/drive-0\",\"tapes/lib1/drive-1\"]", library.get("drivePaths").toString());
        assertEquals("tapes/standalone", devices.getAsJsonArray("standaloneDrives").get(0).getAsJsonObject()
                .getAsJsonObject("identifier").get("path").getAsString());
        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> service.listDevices(new ListDevicesRequest())));
    }

    @Test
    void libraryCartridgeIsLoadedInitializedScannedErasedUnloadedAndMovedToThePort() throws TapeException {
        TapeLibraryService library = library();
        assertEquals("{\"1\":\"A00001L8\"}", json(library.attach(new AttachLibraryRequest())).get("occupiedNormalSlots").toString());

        library.loadCartridge(GSON.fromJson("{fromSlot: {index: 1, type: 'NORMAL_SLOT'}, toDrive: " + DRIVE + "}", LoadCartridgeRequest.class));
        assertTrue(new File(root, "tapes/lib1/drive-1/A00001L8").isDirectory());
        assertEquals(Map.of(1, "A00001L8"), library.getLibraryInfo(new GetLibraryInfoRequest()).getOccupiedDrives());
        assertEquals("EMPTY", json(library.getDriveInfo(GSON.fromJson("{drive: " + DRIVE + "}", GetDriveInfoRequest.class)))
                .getAsJsonObject("cartridge").get("content").getAsString());

        library.initializeCartridge(GSON.fromJson("{drive: " + DRIVE + ", cartridgeUuid: 'cartridge-1', eraseType: 'QUICK',"
                + " compression: 'HARDWARE_BASED'}", com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest.class));
        assertEquals("cartridge-1", json(library.getDriveInfo(GSON.fromJson("{drive: " + DRIVE + "}", GetDriveInfoRequest.class)))
                .getAsJsonObject("cartridge").getAsJsonObject("identifier").get("uuid").getAsString());
        assertEquals("EMPTY", json(library.scanCartridge(GSON.fromJson("{drive: " + DRIVE + ", cartridgeUuid: 'cartridge-1'}",
                com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest.class)))
                .getAsJsonObject("cartridge").get("supportedState").getAsString());

        library.eraseCartridge(GSON.fromJson("{drive: " + DRIVE + ", cartridge: {uuid: 'cartridge-1'}, eraseType: 'QUICK'}",
                com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest.class));
        assertEquals(0, new File(root, "tapes/lib1/drive-1/A00001L8").list().length);
        library.unloadCartridge(GSON.fromJson("{fromDrive: " + DRIVE + ", toSlot: {index: 2, type: 'NORMAL_SLOT'}, cartridge: {uuid: 'cartridge-1'}}",
                UnloadCartridgeRequest.class));
        assertEquals("CARTRIDGE", json(library.getSlotInfo(new GetSlotInfoRequest().setSlot(new PluginTapeLibrarySlot(2, TAPE_SLOT_TYPE.NORMAL_SLOT))))
                .get("content").getAsString());
        library.changeSlot(GSON.fromJson("{fromSlot: {index: 2, type: 'NORMAL_SLOT'}, toSlot: {index: 1, type: 'MAIL_SLOT'}}", ChangeSlotRequest.class));
        assertEquals(Map.of(1, "A00001L8"), library.getLibraryInfo(new GetLibraryInfoRequest()).getOccupiedMailSlots());
        assertNotNull(library.detach(new DetachLibraryRequest()));
    }

    @Test
    void standaloneCartridgeIsInitializedReadAndEjected() throws TapeException {
        TapeDriveService drive = drive();
        drive.initializeCartridge(GSON.fromJson("{cartridgeUuid: 'cartridge-2', previousCartridgeUuid: 'cartridge-1', eraseType: 'QUICK',"
                + " compression: 'SOFTWARE_BASED_FAST', blockSize: 65536}", InitializeCartridgeRequest.class));
        JsonObject identifier = json(drive.getDriveInfo(new com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest()))
                .getAsJsonObject("cartridge").getAsJsonObject("identifier");
        assertEquals("cartridge-2", identifier.get("uuid").getAsString());
        assertEquals("cartridge-1", identifier.get("previousUuid").getAsString());

        drive.ejectCartridge(GSON.fromJson("{cartridge: {uuid: 'cartridge-2'}}", EjectCartridgeRequest.class));
        assertTrue(new File(root, "tapes/ejected/B00001L8").isDirectory());
        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> drive.ejectCartridge(new EjectCartridgeRequest())));
        assertNotNull(drive.detach(new DetachDriveRequest()));
    }

    @Test
    void loadingFromAnEmptySlotFailsAndADriveOutsideTheLibraryIsRejectedBeforeSending() throws TapeException {
        TapeLibraryService library = library();
        assertEquals(REASON.MEDIA_SLOT_EMPTY, reason(() -> library.loadCartridge(GSON.fromJson(
                "{fromSlot: {index: 2, type: 'NORMAL_SLOT'}, toDrive: " + DRIVE + "}", LoadCartridgeRequest.class))));
        assertTrue(new File(root, "tapes/lib1/slot-1/A00001L8").isDirectory());

        String foreign = "{uuid: 'drive-9', path: '/dev/nst9', index: 9}";
        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> library.getDriveInfo(GSON.fromJson("{drive: " + foreign + "}", GetDriveInfoRequest.class))));
        assertEquals(REASON.INCORRECT_ARGUMENT, reason(() -> library.unloadCartridge(GSON.fromJson("{fromDrive: " + DRIVE + "}", UnloadCartridgeRequest.class))));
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
