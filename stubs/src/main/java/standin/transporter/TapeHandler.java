// Stands in for the Transporter agent's tape commands: tape devices are folders under the stand-in's root.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.mina.core.session.IoSession;

/**
 * Tape devices are the folders under {@value #TAPES} of the root. A library is a folder holding slot folders
 * ("slot-N"), import/export port folders ("ieport-N") and drive folders ("drive-N"); any other folder there is a
 * standalone drive. A slot, port or drive holds at most one cartridge: a folder named by its barcode. A cartridge
 * that was initialized is a repository (its {@value RepositoryHandler#METADATA} holds its uuid, the uuid of the
 * cartridge it continues and its flags), with backup objects in the {@link Savepoints} layout; a file named
 * {@value #WRITE_PROTECTED} in it makes it read-only. Ejected cartridges go to {@value #EJECTED}.
 * A data command with a tape endpoint (a copy to tape, a read of, download from or recovery from a tape savepoint,
 * named "savepoint~internal id") is done by the other handlers on the cartridge in the endpoint's drive as a repository;
 * a store of a point that the cartridge already holds (a tape continue or end mark) is merged into it.
 */
public class TapeHandler implements CommandHandler {

    static final String TAPES = "tapes";
    static final String EJECTED = TAPES + "/ejected";
    static final String WRITE_PROTECTED = "write-protected";
    private static final String SLOT = "slot-";
    private static final String PORT = "ieport-";
    private static final String DRIVE = "drive-";
    private static final int CREATE_FLAG = 0x1000;
    private static final int KIND = 0xf0000000;
    private static final int INDEX_MASK = 0x3fff;

    private final TransporterStandIn standIn;

    public TapeHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        if (Command.DISCOVER_DEVICES.getCode() == command) {
            result.setTape(discover());
            return true;
        }
        if (!request.getSource().hasTape()) {
            if (!request.getTarget().hasTape()) {
                return false;
            }
            standIn.dispatch(onCartridge(request), result, session);
            return true;
        }
        Request.TapeEndpoint tape = request.getSource().getTape();
        File device = standIn.file(tape.getPath());
        if (!device.isDirectory()) {
            throw new CommandError(ErrorCode.DEVICE_NOT_FOUND);
        }
        File holder = holder(tape);
        if (Command.INIT_ENDPOINT.getCode() == command) {
            if (0 != (request.getSource().getRepository().getFlags() & CREATE_FLAG)) {
                initialize(holder, request.getSource().getRepository());
            }
            if (0 == tape.getDrivesCount() || DRIVE.equals(kind(tape.getObjectReference()))) {
                cartridgeInfo(holder, result);
            } else {
                result.setTape(Status.TapeResults.newBuilder().addMediaChanger(library(device, tape, holder.equals(device) ? null : holder)));
            }
        } else if (Command.LIST_REPOSITORY.getCode() == command) {
            File cartridge = initialized(holder);
            result.setRepository(RepositoryHandler.content(cartridge, null, false).toBuilder()
                    .setReference(metadata(cartridge).getProperty("reference", "")))
                    .setTape(Status.TapeResults.newBuilder().addStandalone(drive(holder, 0)));
        } else if (Command.DELETE_REPOSITORY.getCode() == command) {
            File cartridge = cartridge(holder);
            for (File file : cartridge.listFiles()) {
                Savepoints.delete(file);
            }
        } else if (Command.MANAGE_CARTRIDGE.getCode() == command) {
            if (0 != (request.getFlags() & PrimaryProtocolExtender.tapeMoveCartridgeOperation())) {
                move(holder, holder(request.getTarget().getTape()));
            } else {
                eject(holder, request.getSource().getRepository().getId());
            }
        } else if (Command.STORE_OBJECT.getCode() == command && stored(request.getSource())) {
            // a tape start, continue or end mark registers the point once more into the backup it opened
            File object = Savepoints.object(initialized(holder), request.getSource().getBackup().getId(), false);
            File savepoint = Savepoints.savepoint(object, request.getSource().getBackup().getPoint().getId());
            Savepoints.rewrite(savepoint, Savepoints.read(savepoint).toBuilder().mergeFrom(request.getSource().getBackup().getPoint()).build());
        } else if (Command.DETACH_ENDPOINT.getCode() != command) {
            standIn.dispatch(onCartridge(request), result, session);
        }
        return true;
    }

    /** Whether the cartridge already holds the savepoint of the point that the endpoint's backup names. */
    private boolean stored(Request.Endpoint endpoint) throws CommandError {
        File cartridge = initialized(holder(endpoint.getTape()));
        String pointId = endpoint.getBackup().getPoint().getId();
        return !pointId.isEmpty() && new File(new File(cartridge, endpoint.getBackup().getId()), pointId + "/" + Savepoints.POINT).isFile();
    }

    /**
     * The data command (a copy to tape, a read of or recovery from a tape savepoint, ...) with each tape endpoint
     * made the repository endpoint of the cartridge in its drive, which holds its objects in the {@link Savepoints} layout.
     */
    private Request onCartridge(Request request) throws CommandError {
        Request.Builder builder = request.toBuilder();
        if (request.getSource().hasTape()) {
            builder.setSource(onCartridge(request.getSource()));
        }
        if (request.getTarget().hasTape()) {
            builder.setTarget(onCartridge(request.getTarget()));
        }
        return builder.build();
    }

    private Request.Endpoint onCartridge(Request.Endpoint endpoint) throws CommandError {
        if (!standIn.file(endpoint.getTape().getPath()).isDirectory()) {
            throw new CommandError(ErrorCode.DEVICE_NOT_FOUND);
        }
        File cartridge = initialized(holder(endpoint.getTape()));
        String uuid = endpoint.getRepository().getId();
        if (!uuid.isEmpty() && !uuid.equals(metadata(cartridge).getProperty("id"))) {
            throw new CommandError(ErrorCode.TAPE_BAD_REPO_ID);
        }
        String path = standIn.root().toPath().relativize(cartridge.toPath()).toString();
        return endpoint.toBuilder().clearTape().setRepository(endpoint.getRepository().toBuilder().setPath(path)).build();
    }

    /** Each library and standalone drive under {@value #TAPES}. */
    private Status.TapeResults discover() {
        Status.TapeResults.Builder results = Status.TapeResults.newBuilder();
        File[] devices = new File(standIn.root(), TAPES).listFiles(File::isDirectory);
        for (File device : null == devices ? new File[0] : sorted(devices)) {
            if (device.getPath().equals(standIn.file(EJECTED).getPath())) {
                continue;
            }
            String path = TAPES + "/" + device.getName();
            if (0 == children(device, SLOT).size()) {
                results.addStandalone(Status.TapeDrive.newBuilder().setIndex(0).setDevice(device(path, device)));
                continue;
            }
            Request.TapeEndpoint.Builder tape = Request.TapeEndpoint.newBuilder().setPath(path);
            for (File drive : children(device, DRIVE)) {
                tape.addDrives(path + "/" + drive.getName());
            }
            results.addMediaChanger(library(device, tape.build(), null));
        }
        return results.build();
    }

    private static Status.MediaDevice.Builder device(String path, File folder) {
        return Status.MediaDevice.newBuilder().setPath(path).setAddress("0:0:" + Math.abs(path.hashCode() % 64) + ":0")
                .setManufacturerId("STANDIN").setProductId("FOLDER-TAPE").setSerialNumber(folder.getName());
    }

    /** The library's drives, slots and ports with their cartridges; only the one named when holder is a slot or port. */
    private Status.MediaChanger library(File device, Request.TapeEndpoint tape, File holder) {
        Status.MediaChanger.Builder library = Status.MediaChanger.newBuilder().setDevice(device(tape.getPath(), device));
        for (String path : tape.getDrivesList()) {
            File drive = standIn.file(path);
            library.addDrives(Status.TapeDrive.newBuilder().setIndex(index(drive)).setDevice(device(path, drive))
                    .setCartridge(slot(drive)));
        }
        for (File slot : children(device, SLOT)) {
            if (null == holder || holder.equals(slot)) {
                library.addSlots(slot(slot));
            }
        }
        for (File port : children(device, PORT)) {
            if (null == holder || holder.equals(port)) {
                library.addIePort(slot(port));
            }
        }
        return library.build();
    }

    private static Status.CartridgeInfo.Builder slot(File holder) {
        File cartridge = find(holder);
        Status.CartridgeInfo.Builder info = Status.CartridgeInfo.newBuilder().setIndex(index(holder)).setFull(null != cartridge);
        return null == cartridge ? info : info.setBarcode(cartridge.getName());
    }

    /** A drive with its cartridge's state: flags 1 when it is write-protected. */
    private static Status.TapeDrive drive(File holder, int index) {
        File cartridge = find(holder);
        Status.CartridgeInfo.Builder info = Status.CartridgeInfo.newBuilder().setIndex(index).setFull(null != cartridge);
        if (null != cartridge) {
            info.setBarcode(cartridge.getName()).setFlags(new File(cartridge, WRITE_PROTECTED).exists() ? 1 : 0);
        }
        return Status.TapeDrive.newBuilder().setIndex(index).setCartridge(info).build();
    }

    /** The cartridge in a drive: its uuid, the cartridge it continues and its space, or the error that tells why there is none. */
    private void cartridgeInfo(File holder, Status.Builder result) throws CommandError {
        result.setTape(Status.TapeResults.newBuilder().addStandalone(drive(holder, index(holder))));
        File cartridge = find(holder);
        if (null == cartridge) {
            result.setState(Status.State.FAILED).setError(ErrorCode.TAPE_DRIVE_EMPTY.getCode());
            return;
        }
        Status.RepositoryContent.Builder content = Status.RepositoryContent.newBuilder()
                .setCapacity(cartridge.getTotalSpace()).setFree(cartridge.getUsableSpace());
        if (!new File(cartridge, RepositoryHandler.METADATA).isFile()) {
            result.setState(Status.State.FAILED).setError(ErrorCode.NO_DATA_DETECTED.getCode()).setRepository(content);
            return;
        }
        Properties metadata = metadata(cartridge);
        result.setRepository(content.setId(metadata.getProperty("id")).setReference(metadata.getProperty("reference", ""))
                .setFlags(Integer.parseInt(metadata.getProperty("flags"))).setAllocated(Savepoints.size(cartridge)));
    }

    /** Erases the cartridge in the drive and writes its identity. */
    private void initialize(File holder, Request.BackupRepository repository) throws CommandError {
        File cartridge = cartridge(holder);
        if (new File(cartridge, WRITE_PROTECTED).exists()) {
            throw new CommandError(ErrorCode.WRITE_PROTECT);
        }
        for (File file : cartridge.listFiles()) {
            Savepoints.delete(file);
        }
        Properties properties = new Properties();
        properties.setProperty("id", repository.getId());
        properties.setProperty("reference", repository.getReference());
        properties.setProperty("flags", Integer.toString(repository.getFlags() & ~CREATE_FLAG));
        try (OutputStream out = new FileOutputStream(new File(cartridge, RepositoryHandler.METADATA))) {
            properties.store(out, "cartridge");
        } catch (IOException e) {
            throw new CommandError(ErrorCode.DEVICE_IO_ERROR);
        }
    }

    private static Properties metadata(File cartridge) throws CommandError {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(cartridge, RepositoryHandler.METADATA))) {
            properties.load(in);
        } catch (IOException e) {
            throw new CommandError(ErrorCode.TAPE_BAD_FORMAT);
        }
        return properties;
    }

    /** Moves the cartridge from one slot, port or drive of the library to another. */
    private void move(File from, File to) throws CommandError {
        File cartridge = find(from);
        if (null == cartridge) {
            throw new CommandError(from.getName().startsWith(DRIVE) ? ErrorCode.TAPE_DRIVE_EMPTY : ErrorCode.MEDIA_SLOT_EMPTY);
        }
        if (null != find(to)) {
            throw new CommandError(to.getName().startsWith(DRIVE) ? ErrorCode.TAPE_DRIVE_FULL : ErrorCode.MEDIA_SLOT_FULL);
        }
        rename(cartridge, new File(to, cartridge.getName()));
    }

    /** Takes the cartridge of that uuid out of the drive into {@value #EJECTED}. */
    private void eject(File holder, String cartridgeUuid) throws CommandError {
        File cartridge = initialized(holder);
        if (!cartridgeUuid.isEmpty() && !cartridgeUuid.equals(metadata(cartridge).getProperty("id"))) {
            throw new CommandError(ErrorCode.TAPE_BAD_REPO_ID);
        }
        File ejected = standIn.file(EJECTED);
        ejected.mkdirs();
        rename(cartridge, new File(ejected, cartridge.getName()));
    }

    private static void rename(File from, File to) throws CommandError {
        try {
            Files.move(from.toPath(), to.toPath());
        } catch (IOException e) {
            throw new CommandError(ErrorCode.DEVICE_IO_ERROR);
        }
    }

    /**
     * The folder that the endpoint addresses: a standalone drive, or the library's drive (drive kind, the index of
     * its path in the low bits), slot or port (their index above bit 14) that its object reference names.
     */
    private File holder(Request.TapeEndpoint tape) throws CommandError {
        File device = standIn.file(tape.getPath());
        int reference = tape.getObjectReference();
        String kind = kind(reference);
        if (null == kind) {
            return device;
        }
        if (DRIVE.equals(kind)) {
            int path = reference & INDEX_MASK;
            if (path >= tape.getDrivesCount()) {
                throw new CommandError(ErrorCode.DEVICE_NOT_FOUND);
            }
            return standIn.file(tape.getDrives(path));
        }
        File holder = new File(device, kind + ((reference >> 14) & INDEX_MASK));
        if (!holder.isDirectory()) {
            throw new CommandError(ErrorCode.DEVICE_NOT_FOUND);
        }
        return holder;
    }

    private static String kind(int reference) {
        return switch (reference & KIND) {
            case 0x10000000 -> DRIVE;
            case 0x20000000 -> SLOT;
            case 0x30000000 -> PORT;
            default -> null;
        };
    }

    private static File find(File holder) {
        File[] cartridges = holder.listFiles(File::isDirectory);
        return null == cartridges || 0 == cartridges.length ? null : cartridges[0];
    }

    private static File cartridge(File holder) throws CommandError {
        File cartridge = find(holder);
        if (null == cartridge) {
            throw new CommandError(ErrorCode.TAPE_DRIVE_EMPTY);
        }
        return cartridge;
    }

    private static File initialized(File holder) throws CommandError {
        File cartridge = cartridge(holder);
        if (!new File(cartridge, RepositoryHandler.METADATA).isFile()) {
            throw new CommandError(ErrorCode.NO_DATA_DETECTED);
        }
        return cartridge;
    }

    /** The number that ends a slot, port or drive folder's name (0 for a standalone drive). */
    private static int index(File holder) {
        String name = holder.getName();
        int dash = name.lastIndexOf('-');
        try {
            return dash < 0 ? 0 : Integer.parseInt(name.substring(dash + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<File> children(File device, String prefix) {
        File[] children = device.listFiles(child -> child.isDirectory() && child.getName().startsWith(prefix));
        return null == children ? List.of() : Arrays.asList(sorted(children));
    }

    private static File[] sorted(File[] files) {
        Arrays.sort(files, Comparator.comparingInt(TapeHandler::index).thenComparing(File::getName));
        return files;
    }
}
