// Stands in for the Transporter agent's VMware commands.
package standin.transporter;

import com.company.product.libs.proxmox.service.ProxmoxInventory;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.DiskHint;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

/**
 * Does the work of the VMware commands on the files under the stand-in's root. A datastore path
 * "[ds1] vm1/vm1.vmdk" is the file root/datastores/ds1/vm1/vm1.vmdk: the folder in which the vSphere
 * stand-in ({@code com.vmware.vim25.mo.InMemoryInventory#setDatastores}) keeps the disk files of the VMs
 * that the inventory holds and that the code creates or reconfigures through it.
 * <ul>
 * <li>BACKUP from a VMware endpoint reads each pair's source disk file (the snapshot's disk) and writes it
 * into the target backup object under the pair's target path (see {@link Savepoints});</li>
 * <li>RECOVER from a disk repository to a VMware endpoint writes each pair's savepoint data to the target
 * disk file (a VM that any platform's backup is recovered to);</li>
 * <li>REPLICATE between VMware endpoints copies each source disk file to its target disk file;</li>
 * <li>PREPARE_BACKUP on a savepoint of a disk repository (flash boot, of any platform's backup) serves
 * each of its disks as an iSCSI target, which RELEASE_BACKUP withdraws; PREPARE_TARGETS_PROXY relays exported
 * targets on this Transporter's portal until RELEASE_TARGETS_PROXY.</li>
 * </ul>
 * A cleanup or base rebuild request moves no data. A missing source disk is answered with
 * OBJECT_NOT_FOUND of the source endpoint.
 */
public class VmwareHandler implements CommandHandler {

    static final String DATASTORES = "datastores";
    // bits 12 to 15 of an error name the endpoint that failed
    private static final int TARGET_ENDPOINT = 0x1000;
    private static final int OPERATION_MODE = 0x07 << 4;

    private static final String IQN = "iqn.2010-01.standin.transporter:";
    private static final int ISCSI_PORT = 3260;

    private final TransporterStandIn standIn;
    // the iSCSI targets that PREPARE_BACKUP serves until RELEASE_BACKUP, by name
    private final Map<String, File> exported = new ConcurrentHashMap<>();
    // the portals that PREPARE_TARGETS_PROXY relays until RELEASE_TARGETS_PROXY: the relaying portal and the one it relays
    private final Map<String, String> proxied = new ConcurrentHashMap<>();

    public VmwareHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        Request.Endpoint source = request.getSource();
        Request.Endpoint target = request.getTarget();
        if (Command.BACKUP.getCode() == command && source.hasVmware() && target.hasRepository()) {
            File object = Savepoints.object(Savepoints.repository(standIn, target.getRepository()), target.getBackup().getId(), true);
            if (cleanup(request)) {
                // the data that a failed run left for its savepoint
                for (Request.DisksPair pair : request.getDisksList()) {
                    Savepoints.delete(new File(object, pair.getDstPath()));
                }
            }
            transfer(request, result, pair -> disk(pair.getSrcPath()), pair -> new File(object, pair.getDstPath()), ErrorCode.OBJECT_NOT_FOUND.getCode());
        } else if (Command.RECOVER.getCode() == command && target.hasVmware() && source.hasRepository() && !source.hasTape()) {
            File object = Savepoints.object(Savepoints.repository(standIn, source.getRepository()), source.getBackup().getId(), false);
            File savepoint = Savepoints.savepoint(object, point(source.getBackup()));
            transfer(request, result, pair -> Savepoints.data(object, savepoint, pair.getSrcPath()), pair -> disk(pair.getDstPath()), ErrorCode.BACKUP_DISK_CORRUPTED.getCode());
        } else if (Command.PREPARE_BACKUP.getCode() == command && source.hasRepository() && !source.hasTape() && source.hasBackup() && !request.hasTarget()
                && !ItemRecoveryHandler.isFolderRecovery(standIn, request)) {
            result.setFlr(Status.FlrResults.newBuilder().setIscsi(exportTargets(source, session)));
        } else if (Command.RELEASE_BACKUP.getCode() == command && source.hasRepository() && request.getFlr().hasIscsi()) {
            for (String name : request.getFlr().getIscsi().getTargetsList()) {
                if (null == exported.remove(name)) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
                ProxmoxInventory.removeIscsiTarget(name);
            }
        } else if (Command.PREPARE_TARGETS_PROXY.getCode() == command && request.getFlr().hasIscsi() && 0 < request.getProxyCount()) {
            // the portal on which this Transporter relays the exported targets
            FlrProtocol.IscsiHint iscsi = request.getFlr().getIscsi();
            served(iscsi);
            String portal = ((InetSocketAddress) session.getLocalAddress()).getHostString() + ":" + ISCSI_PORT;
            proxied.put(portal, iscsi.getPortal());
            HypervHandler.relay(portal, iscsi.getTargetsList());
            result.setFlr(Status.FlrResults.newBuilder().setIscsi(FlrProtocol.IscsiResult.newBuilder().setPortal(portal)));
        } else if (Command.RELEASE_TARGETS_PROXY.getCode() == command && request.getFlr().hasIscsi()) {
            served(request.getFlr().getIscsi());
            if (null == proxied.remove(request.getFlr().getIscsi().getPortal())) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            HypervHandler.withdraw(request.getFlr().getIscsi().getPortal());
        } else if (Command.REPLICATE.getCode() == command && source.hasVmware() && target.hasVmware()) {
            transfer(request, result, pair -> disk(pair.getSrcPath()), pair -> disk(pair.getDstPath()), ErrorCode.OBJECT_NOT_FOUND.getCode());
        } else {
            return false;
        }
        return true;
    }

    private static boolean cleanup(Request request) {
        return PrimaryProtocolExtender.cleanupOperationMode() == (request.getFlags() & OPERATION_MODE);
    }

    /**
     * Serves each disk of the savepoint as an iSCSI target on the portal at the stand-in's address
     * (the iSCSI port): the target's name names the backup object and the disk's data. Each target is
     * offered at its portal to the Proxmox nodes' iSCSI scan too.
     */
    private FlrProtocol.IscsiResult exportTargets(Request.Endpoint source, IoSession session) throws CommandError {
        File object = Savepoints.object(Savepoints.repository(standIn, source.getRepository()), source.getBackup().getId(), false);
        File savepoint = Savepoints.savepoint(object, point(source.getBackup()));
        FlrProtocol.IscsiResult.Builder iscsi = FlrProtocol.IscsiResult.newBuilder()
                .setPortal(((InetSocketAddress) session.getLocalAddress()).getHostString() + ":" + ISCSI_PORT);
        for (DiskHint disk : Savepoints.read(savepoint).getDisksList()) {
            File data = Savepoints.data(object, savepoint, disk.getDisk());
            String name = IQN + object.getName() + ":" + disk.getDisk();
            exported.put(name, data);
            ProxmoxInventory.addIscsiTarget(iscsi.getPortal(), name);
            iscsi.addTargets(FlrProtocol.IscsiResult.TargetHint.newBuilder().setId(disk.getId()).setLabel(disk.getLabel())
                    .setTarget(name).setSize(Math.max(disk.getCapacity(), data.length())));
        }
        return iscsi.build();
    }

    /** The data that an exported iSCSI target serves, or OBJECT_NOT_FOUND when no target of that name is exported. */
    File exported(String name) throws CommandError {
        File data = exported.get(name);
        if (null == data) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return data;
    }

    /** Fails with OBJECT_NOT_FOUND unless each target that the hint names is exported. */
    private void served(FlrProtocol.IscsiHint iscsi) throws CommandError {
        for (String name : iscsi.getTargetsList()) {
            if (!exported.containsKey(name)) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
        }
    }

    /** The file of a datastore path "[DS] FOLDER/NAME.vmdk": root/datastores/DS/FOLDER/NAME.vmdk. */
    File disk(String path) throws CommandError {
        int close = path.indexOf(']');
        if (!path.startsWith("[") || close < 0) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return standIn.file(DATASTORES + "/" + path.substring(1, close) + "/" + path.substring(close + 1).trim());
    }

    /** The savepoint that a request reads: the point it names, else the last of the points it lists. */
    static String point(Request.BackupInfo backup) {
        if (backup.hasPoint()) {
            return backup.getPoint().getId();
        }
        return 0 == backup.getPointsCount() ? "" : backup.getPoints(backup.getPointsCount() - 1);
    }

    interface PairFile {
        File of(Request.DisksPair pair) throws CommandError;
    }

    /**
     * Copies each pair's source file to its target file and reports each disk's bytes as transferred;
     * a cleanup or base rebuild request only reports the disks. A missing source fails with the given code.
     */
    static void transfer(Request request, Status.Builder result, PairFile from, PairFile to, int missing) throws CommandError {
        boolean moves = !cleanup(request) && PrimaryProtocolExtender.rebuildBasesOperationMode() != (request.getFlags() & OPERATION_MODE);
        Status.ExecutionStats.Builder execution = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            long bytes = 0;
            if (moves) {
                File source = from.of(pair);
                if (!source.isFile()) {
                    throw new CommandError(missing, source.getPath());
                }
                File target = to.of(pair);
                try {
                    Files.createDirectories(target.getParentFile().toPath());
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new CommandError(TARGET_ENDPOINT | ErrorCode.OBJECT_IO.getCode(), e.getMessage());
                }
                bytes = source.length();
            }
            execution.addDisks(Savepoints.transferred(pair.getTag(), bytes, pair.getSectorSize()));
        }
        result.setExecution(execution);
    }
}
