// Stands in for the Transporter agent's Proxmox and KVM commands.
package standin.transporter;

import com.company.product.libs.proxmox.service.ProxmoxInventory;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.ExecutionStats;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.ExecutionStats.DisksProgress;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

/**
 * Does the work of the Proxmox commands on the volume files of {@link ProxmoxInventory}'s storages.
 * A drive ("drive-scsi0") is the volume that the VM's configuration entry of that name ("scsi0") names.
 * <ul>
 * <li>PROXMOX_CREATE_SNAPSHOT puts an overlay file in front of each drive, so that its volume holds the
 * data of that moment; PROXMOX_DELETE_SNAPSHOT takes it away again (OVERLAY_FILE_DETACHED when the drive
 * has no such overlay). PROXMOX_CREATE/DELETE_DIRTY_BITMAP keep the drives' bitmap names;
 * PROXMOX_BLOCK_EXPORT_ADD/DELETE export a drive's bitmap under a name, from which CREATE_BASE (on a
 * Proxmox endpoint) writes the disk's change tracking base: every block counts as changed.</li>
 * <li>The node has {@value #NBD_DEVICES} NBD devices: PROXMOX_LIST_UNUSED_NBD_DEVICES names the free ones,
 * PROXMOX_CONNECT_NBD_DEVICE connects one to a volume file, PROXMOX_DISCONNECT_NBD_DEVICE frees it.</li>
 * <li>BACKUP from connected devices writes each device's volume into the backup object's folder of the
 * target repository as the file that the pair's destination names (the STORE_OBJECT that commits the
 * savepoint takes it from there; a cleanup request deletes it) and keeps the disk's differential base
 * ({@link BaseHandler}). RECOVER writes each disk of the source
 * savepoint to the volume of the device that the pair's destination names, keeping its base too (a base
 * rebuild request only keeps the base of the volume as it is). REPLICATE copies the volume
 * of each source device to the volume of its target device, keeping its base as BACKUP does.</li>
 * </ul>
 * Each disk's progress reports its size, the sectors written and the bytes moved.
 */
public class ProxmoxHandler implements CommandHandler {

    static final int NBD_DEVICES = 16;
    /** The header of a change tracking base. */
    private static final byte[] CT_BASE_HEADER = { 'C', 'T', 'D', 'B', 0x01 };

    private final TransporterStandIn standIn;
    /** Connected NBD devices and the volume file that each one exports. */
    private final Map<String, File> devices = new ConcurrentHashMap<>();
    /** The overlay file in front of each drive ("vmId/drive-scsi0"). */
    private final Map<String, File> overlays = new ConcurrentHashMap<>();
    /** The dirty bitmaps of each drive. */
    private final Map<String, Set<String>> bitmaps = new ConcurrentHashMap<>();
    /** The exports of dirty bitmaps by name, each with the volume of its drive. */
    private final Map<String, File> exports = new ConcurrentHashMap<>();

    public ProxmoxHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        final int command = request.getCommand();
        if (Command.PROXMOX_LIST_UNUSED_NBD_DEVICES.getCode() == command) {
            List<String> free = new ArrayList<>();
            for (int i = 0; i < NBD_DEVICES; i++) {
                if (!devices.containsKey("/dev/nbd" + i)) {
                    free.add("/dev/nbd" + i);
                }
            }
            result.setResponseDetails(String.join(";", free));
            return true;
        }
        if (Command.PROXMOX_CONNECT_NBD_DEVICE.getCode() == command) {
            for (Request.DisksPair pair : request.getDisksList()) {
                File volume = volume(pair.getSrcPath());
                if (!volume.isFile()) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
                if (null != devices.putIfAbsent(pair.getDstPath(), volume)) {
                    throw new CommandError(ErrorCode.OBJECT_IS_BUSY);
                }
            }
            return true;
        }
        if (Command.PROXMOX_DISCONNECT_NBD_DEVICE.getCode() == command) {
            for (Request.DisksPair pair : request.getDisksList()) {
                if (null == devices.remove(pair.getSrcPath())) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
            }
            return true;
        }
        if (Command.PROXMOX_CREATE_SNAPSHOT.getCode() == command) {
            createSnapshot(request);
            return true;
        }
        if (Command.PROXMOX_DELETE_SNAPSHOT.getCode() == command) {
            for (Request.DisksPair pair : request.getDisksList()) {
                File overlay = overlays.get(drive(request, pair.getSrcPath()));
                if (null == overlay || !overlay.getPath().equals(volume(pair.getDstPath()).getPath())) {
                    throw new CommandError(ErrorCode.OVERLAY_FILE_DETACHED);
                }
                overlays.remove(drive(request, pair.getSrcPath()));
                overlay.delete();
            }
            return true;
        }
        if (Command.PROXMOX_CREATE_DIRTY_BITMAP.getCode() == command) {
            for (Request.DisksPair pair : request.getDisksList()) {
                driveVolume(request, pair.getSrcPath());
                bitmaps.computeIfAbsent(drive(request, pair.getSrcPath()), key -> ConcurrentHashMap.newKeySet()).add(pair.getDstPath());
            }
            return true;
        }
        if (Command.PROXMOX_DELETE_DIRTY_BITMAP.getCode() == command) {
            for (Request.DisksPair pair : request.getDisksList()) {
                Set<String> names = bitmaps.get(drive(request, pair.getSrcPath()));
                if (null == names || !names.remove(pair.getDstPath())) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
            }
            return true;
        }
        if (Command.PROXMOX_BLOCK_EXPORT_ADD.getCode() == command) {
            for (Request.DisksPair pair : request.getDisksList()) {
                Set<String> names = bitmaps.get(drive(request, pair.getSrcPath()));
                if (null == names || !names.contains(pair.getDstPath())) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
                exports.put(pair.getSrcChanges(), driveVolume(request, pair.getSrcPath()));
            }
            return true;
        }
        if (Command.PROXMOX_BLOCK_EXPORT_DELETE.getCode() == command) {
            for (Request.DisksPair pair : request.getDisksList()) {
                if (null == exports.remove(pair.getSrcPath())) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
            }
            return true;
        }
        if (Command.CREATE_BASE.getCode() == command && request.getSource().hasProxmox()) {
            for (Request.DisksPair pair : request.getDisksList()) {
                result.addFiles(changes(pair));
            }
            return true;
        }
        if (Command.BACKUP.getCode() == command && isConnected(request) && request.getTarget().hasRepository()) {
            backup(request, result);
            return true;
        }
        if (Command.RECOVER.getCode() == command && request.getSource().hasTape() && isConnected(request)) {
            // the tape family rewrites it to the cartridge in the drive and hands it back
            return standIn.handler(TapeHandler.class).handle(request, result, session);
        }
        if (Command.RECOVER.getCode() == command && request.getSource().hasRepository() && isConnected(request)) {
            recover(request, result);
            return true;
        }
        if (Command.REPLICATE.getCode() == command && isConnected(request)) {
            final ExecutionStats.Builder stats = ExecutionStats.newBuilder();
            if (!isCleanup(request)) {
                for (Request.DisksPair pair : request.getDisksList()) {
                    stats.addDisks(transfer(request, device(pair.getSrcPath()), device(pair.getDstPath()), pair));
                }
            }
            result.setExecution(stats);
            return true;
        }
        return false;
    }

    /** A data request is the Proxmox part's when each of its disks names a connected NBD device. */
    private boolean isConnected(Request request) {
        if (0 == request.getDisksCount()) {
            return false;
        }
        for (Request.DisksPair pair : request.getDisksList()) {
            if (!devices.containsKey(pair.getSrcPath()) && !devices.containsKey(pair.getDstPath())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCleanup(Request request) {
        return PrimaryProtocolExtender.cleanupOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask());
    }

    /** Copies a disk to its target and keeps its base; a base rebuild request keeps the base of the target as it is. */
    private DisksProgress transfer(Request request, File from, File to, Request.DisksPair pair) throws CommandError {
        boolean rebuild = PrimaryProtocolExtender.rebuildBasesOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask());
        DisksProgress progress = rebuild ? Savepoints.transferred(pair.getTag(), to.length(), 0) : copy(from, to, pair.getTag());
        keepBase(pair, to);
        return progress;
    }

    private void createSnapshot(Request request) throws CommandError {
        for (Request.DisksPair pair : request.getDisksList()) {
            driveVolume(request, pair.getSrcPath());
            File overlay = volume(pair.getDstPath());
            if (null != overlays.putIfAbsent(drive(request, pair.getSrcPath()), overlay)) {
                throw new CommandError(ErrorCode.OBJECT_IS_BUSY);
            }
            try {
                overlay.getAbsoluteFile().getParentFile().mkdirs();
                if (!overlay.createNewFile()) {
                    throw new IOException("exists: " + overlay);
                }
            } catch (IOException e) {
                overlays.remove(drive(request, pair.getSrcPath()));
                throw new CommandError(ErrorCode.DATA_TRANSFER_ERROR);
            }
        }
    }

    private void backup(Request request, Status.Builder result) throws CommandError {
        final File object = Savepoints.object(Savepoints.repository(standIn, request.getTarget().getRepository()),
                request.getTarget().getBackup().getId(), !isCleanup(request));
        final ExecutionStats.Builder stats = ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            final File target = new File(object, pair.getDstPath());
            if (isCleanup(request)) {
                target.delete();
                continue;
            }
            stats.addDisks(copy(device(pair.getSrcPath()), target, pair.getTag()));
            keepBase(pair, target);
        }
        result.setExecution(stats);
    }

    /**
     * Writes the change tracking base of a disk from the export of its dirty bitmap: the header, then the
     * changed extents (offset and length), which are the whole volume, as the bitmap counts every block.
     */
    private FileHint changes(Request.DisksPair pair) throws CommandError {
        File volume = exports.get(pair.getSrcChanges());
        if (null == volume || !volume.isFile()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        ByteBuffer base = ByteBuffer.allocate(CT_BASE_HEADER.length + 2 * Long.BYTES).put(CT_BASE_HEADER).putLong(0).putLong(volume.length());
        BaseHandler.write(standIn, pair.getDstPath(), base.array());
        return FileHint.newBuilder().setId(pair.getDstPath()).setSize(base.capacity()).build();
    }

    /** Keeps the differential base of a copied disk for its next run: the digest of each of its blocks. */
    private void keepBase(Request.DisksPair pair, File disk) throws CommandError {
        if (pair.getId().isEmpty()) {
            return;
        }
        int block = 0 < pair.getBlockSectors() ? pair.getBlockSectors() * 512 : 1024 * 1024;
        try (InputStream in = new FileInputStream(disk)) {
            ByteArrayOutputStream digests = new ByteArrayOutputStream();
            byte[] data;
            while (0 < (data = in.readNBytes(block)).length) {
                digests.write(MessageDigest.getInstance("SHA-256").digest(data));
            }
            BaseHandler.write(standIn, pair.getId(), digests.toByteArray());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CommandError(ErrorCode.INTERNAL_ERROR);
        }
    }

    private void recover(Request request, Status.Builder result) throws CommandError {
        final Request.BackupInfo backup = request.getSource().getBackup();
        final File object = Savepoints.object(Savepoints.repository(standIn, request.getSource().getRepository()), backup.getId(), false);
        final File savepoint = Savepoints.savepoint(object, backup.getPointsCount() > 0 ? backup.getPoints(0) : "");
        final ExecutionStats.Builder stats = ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            stats.addDisks(transfer(request, Savepoints.data(object, savepoint, pair.getSrcPath()), device(pair.getDstPath()), pair));
        }
        result.setExecution(stats);
    }

    /** The key of a drive of the request's VM. */
    private static String drive(Request request, String driveLabel) {
        return request.getSource().getProxmox().getVm() + "/" + driveLabel;
    }

    /** The volume file of a drive ("drive-scsi0") of the request's VM, or OBJECT_NOT_FOUND. */
    private File driveVolume(Request request, String driveLabel) throws CommandError {
        ProxmoxInventory.VmRecord vm = ProxmoxInventory.getVm(Long.parseLong(request.getSource().getProxmox().getVm()));
        String entry = null == vm ? null : vm.config.get(driveLabel.replaceFirst("^drive-", ""));
        if (null == entry || !entry.contains(":")) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        String volid = entry.split(",")[0];
        ProxmoxInventory.StorageRecord storage = ProxmoxInventory.getStorage(volid.substring(0, volid.indexOf(':')));
        if (null == storage || null == storage.path) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return new File(storage.path, volid.substring(volid.indexOf(':') + 1));
    }

    /** The volume file of a connected device, or OBJECT_NOT_FOUND. */
    private File device(String path) throws CommandError {
        File volume = devices.get(path);
        if (null == volume || !volume.isFile()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return volume;
    }

    /** A file on the node: a path in a storage's folder is that file, any other path a file under the root. */
    private File volume(String path) {
        for (ProxmoxInventory.StorageRecord storage : ProxmoxInventory.getStorages()) {
            if (null != storage.path && path.startsWith(storage.path + File.separator)) {
                return new File(path);
            }
        }
        return standIn.file(path);
    }

    /** Copies a disk and reports the disk's progress under its tag. */
    private static DisksProgress copy(File from, File to, int tag) throws CommandError {
        Savepoints.copy(from, to);
        return Savepoints.transferred(tag, to.length(), 0).toBuilder().setMode(DisksProgress.Mode.DIRECT_RAW).build();
    }
}
