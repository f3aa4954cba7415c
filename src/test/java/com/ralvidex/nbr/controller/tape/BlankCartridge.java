package com.ralvidex.nbr.controller.tape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The platforms' tape tests: a blank initialized cartridge "cartridge-1" in the standalone drive folder tapes/drive-0. */
public final class BlankCartridge {

    private static final String DRIVE = "tapes/drive-0";
    /** The cartridge's folder below the Transporter stand-in's root. */
    public static final String FOLDER = DRIVE + "/BC0001";

    private BlankCartridge() {
    }

    /** Lays the cartridge out in its folder ({@link #FOLDER} below the root) and gives the tape location that names it. */
    public static PluginTapeStandaloneDriveBackupLocation inStandaloneDrive(File cartridge, TransporterHostInfo host) throws IOException {
        assertTrue(cartridge.mkdirs());
        Files.writeString(new File(cartridge, "repository.properties").toPath(), "id=cartridge-1\nflags=0\n");
        PluginTapeStandaloneDriveBackupLocation tape = new PluginTapeStandaloneDriveBackupLocation();
        tape.setDrive(new PluginTapeDriveIdentifier("drive-1", DRIVE));
        tape.setCartridge(new PluginTapeCartridgeIdentifier().setUuid("cartridge-1"));
        tape.setBlockSize(65536);
        tape.setHostInfo(host);
        tape.setCartridgeCompression(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.SOFTWARE_BASED_FAST);
        return tape;
    }
}
