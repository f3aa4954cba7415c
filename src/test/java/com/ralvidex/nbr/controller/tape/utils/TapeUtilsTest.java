package com.ralvidex.nbr.controller.tape.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_SLOT_TYPE;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.director.Start;

class TapeUtilsTest {

    private static final Gson GSON = new Gson();
    private final PluginTapeLibraryIdentifier library = GSON.fromJson(
            "{uuid: 'library-1', path: '/dev/changer0', drivePaths: ['/dev/nst0', '/dev/nst1']}", PluginTapeLibraryIdentifier.class);

    @BeforeEach
    void service() {
        PluginInfoService.getService().setLogService(Start.logService(), "test");
    }

    @AfterEach
    void cleanup() {
        PluginInfoService.removeService();
    }

    private int reference(Object port) throws ActionException {
        return TapeUtils.tapeLibEndpointBuilder(library, 65536, true, port).getObjectReference();
    }

    @Test
    void libraryEndpointAddressesTheLibraryASlotOrOneOfItsDrives() throws ActionException {
        assertEquals(0, reference(null));
        assertEquals(0x10000000 | 3 << 14 | 1, reference(GSON.fromJson("{path: '/dev/nst1', index: 3}", PluginTapeDriveIdentifier.class)));
        assertEquals(PrimaryProtocolExtender.tapeSlotReference(4), reference(new PluginTapeLibrarySlot(4, TAPE_SLOT_TYPE.NORMAL_SLOT)));
        assertEquals(PrimaryProtocolExtender.tapeExportPortReference(4), reference(new PluginTapeLibrarySlot(4, TAPE_SLOT_TYPE.MAIL_SLOT)));

        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT, assertThrows(ActionException.class,
                () -> reference(GSON.fromJson("{path: '/dev/nst7', index: 0}", PluginTapeDriveIdentifier.class))).getReason());
        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT, assertThrows(ActionException.class, () -> reference("slot 4")).getReason());
    }

    @Test
    void cartridgeRepositoryAndEraseFlags() {
        PrimaryProtocol.Request.Endpoint.Builder endpoint = PrimaryProtocol.Request.Endpoint.newBuilder();
        TapeUtils.addRepo(endpoint, "  ");
        assertFalse(endpoint.hasRepository());
        TapeUtils.addRepo(endpoint, "cartridge-1");
        assertEquals("cartridge-1", endpoint.getRepository().getId());

        assertEquals(PrimaryProtocolExtender.tapeFastEraseFlag(), TapeUtils.setEraseFlag(TAPE_CARTRIDGE_ERASE_TYPE.QUICK));
        assertEquals(PrimaryProtocolExtender.tapeFullEraseFlag(), TapeUtils.setEraseFlag(null));
    }
}
