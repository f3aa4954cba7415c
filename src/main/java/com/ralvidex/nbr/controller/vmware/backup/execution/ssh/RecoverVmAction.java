/*
 * Restores a VMware virtual machine from a backup onto an ESXi host or resource pool by running
 * shell commands on the target host. execute passes the work to doExecute. doExecute reads backup
 * metadata from the source transporter over a RemoteConnection, then creates the VM folder and its
 * disks with vmkfstools, writes the .vmx file in printf chunks and registers it with vim-cmd. It
 * then records the new VM id and per-disk state in the RecoveryState. Failures are rethrown with a
 * notification event picked by failure reason. cleanup destroys the registered VM through the id
 * kept in that state.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.DatastoreHolder;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.ralvidex.nbr.controller.vmware.utils.free.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RecoverVmAction extends ActionBase {

    /**
     * Single quotes become underscores before URL escaping, so "Bob's VM" goes on as "Bob_s VM";
     * the result is later placed inside single quotes on the register command line without further
     * quoting.
     */
    private static String escapeVmName(String vmName) {
        return StringUtils.escapeUrlChars(vmName.replaceAll("'", "_"));
    }

    /**
     * Applies the same quote-to-underscore step as escapeVmName, so the folder, .vmx and disk
     * paths built from this name carry no single quote.
     */
    private static String escapedVmFolderName(String vmName, String apiVersion) {
        return StringUtils.buildVmFsName(vmName.replaceAll("'", "_"), apiVersion, "SSH");
    }

    /**
     * Makes a value safe inside a single-quoted shell word by closing the quote, adding an escaped
     * quote and reopening: it's becomes it'\''s. A null value turns into the text "null" through
     * String.valueOf.
     */
    private static String escapeSingleQuoted(String value) {
        return String.valueOf(value).replace("'", "'\\''");
    }

    /** Removes the VM folder with no stop token; a failure of the removal is ignored. */
    private static void removeVmFolder(String vmFolder, TargetHostInfo target, TransporterHostProxyInfo transporterHostProxyInfo) {
        try {
            ArrayList<String> script = new ArrayList<>();
            // The path is quoted, so spaces or other shell characters in the datastore or VM name
            // do not split the rm argument.
            script.add("rm -rf '" + escapeSingleQuoted(vmFolder) + "'");
            new Task("CleanupVM", target, transporterHostProxyInfo).execute(script, null);
        } catch (ActionException ignored) { }
    }

    /**
     * Runs the whole restore. A VM folder made here is removed again if a later disk, .vmx or
     * register step fails. The VM id is written to state only after registration succeeds.
     */
    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
        BackupRecoveryJob recover = ticket.getBackupRecoveryJob();
        // Only resource pools and ESX hosts are accepted, because the later steps run shell
        // commands on the host itself.
        if ((recover.getTargetHostInfo().getType() != Constants.TYPE.RESOURCE_POOL) &&
            (recover.getTargetHostInfo().getType() != Constants.TYPE.ESX)) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }
        // The request names the source repository, backup object and savepoint. Sending it below
        // fills the handler with the backup description, a hint carrying the config version, and
        // the map of backed-up disks keyed by id.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
            ticket.getSourceTransporter(), recover.getSourceBackupRepository(), recover.getSourceBackupObject().getIdentifier(), recover.getSourceSavepointIdentifier());
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // The send blocks until the session ends or the job's stop token fires. A connection that
        // cannot be made within the retries surfaces as an ActionException, which execute maps to
        // an event.
        new RemoteConnection(recover.getUuid(), handler)
            .setConnectRetries(3)
            .setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L)
            .setIdleTimeout(300)
            .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // Without both the backup description and the hint no .vmx can be built, so the backup
        // object is reported as corrupted.
        if (null == handler.getBackup() ||
            null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
        // Only disks whose normalized label appears in the recovery's virtual disk mapping get a
        // ticket; unmapped disks are neither created nor restored.
        for (String id : handler.getDisksMap().keySet()) {
            if (false == ticket.getRecoveryMapping().getVdiskMapping().containsKey(
                StringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel()))) {
                continue;
            }
            disksTickets.put(id, new Vm.DiskTicket()
                .setUuid(id)
                .setLatestFileName(handler.getDisksMap().get(id).getDisk())
                .setCapacity(handler.getDisksMap().get(id).getCapacity()));
        }
        VmwareService service = ticket.getVmwareTarget();
        String escapedVmName = escapeVmName(recover.getTargetVmName());
        String fsName = escapedVmFolderName(recover.getTargetVmName(), service.getApiVersion());

        Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
            .setName(escapedVmName)
            .setFsVmName(fsName)
            .setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
            .setDisksMap(ticket.getRecoveryMapping().getVdiskMapping())
            .setDisksTickets(disksTickets)
            .setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
            .setDatacenter(recover.getTargetHostInfo().getDatacenterUuid())
            .setGenerateMac(recover.isGenerateMac())
            .setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
            .setForceThinDisks(recover.isConvertToThinDisk())
            .setStopToken(ticket.getStopToken());

        DatastoreHolder holder = new DatastoreHolder(restoreTicket.getDatastore(), service.getServerConnection());

        // The datastore URL from the server is used when it is a /vmfs/volumes path. Otherwise the
        // path is rebuilt from the datastore uuid, e.g. /vmfs/volumes/<uuid>/<fsName>.
        String vmFolder = holder.getUrl() + "/" + fsName;
        if (false == vmFolder.startsWith("/vmfs/volumes/")) {
            vmFolder = "/vmfs/volumes/" + restoreTicket.getDatastore() + "/" + fsName;
        }
        String vmConfigFile = vmFolder + "/" + fsName + ".vmx";

        // The config lines are built before any file is written, so a failure here leaves nothing
        // on the host.
        ArrayList<String> vmConfig =
            Vm.buildConfig(fsName, handler.getHint().getVersion(), handler.getBackup(), restoreTicket, service);

        ArrayList<String> script = new ArrayList<>();

        // A proxy is set up only when the target host names one; every Task below, and cleanup,
        // builds the same proxy info so they reach the host the same way.
        TransporterHostProxyInfo transporterHostProxyInfo = null;
        if (recover.getTargetHostInfo().getProxyHostInfo() != null) {
            transporterHostProxyInfo = new TransporterHostProxyInfo(
                recover.getTargetHostInfo().getProxyHostInfo().getHost(),
                recover.getTargetHostInfo().getProxyHostInfo().getPort(),
                recover.getTargetHostInfo().getProxyHostInfo().getKey(),
                recover.getTargetHostInfo().getProxyHostInfo().getFingerprint());
        }
        try {
            // The && chain exits non-zero when the folder already exists, and the code treats an
            // SSH_COMMAND_FAILURE here as the VM name being taken. This stops a restore from
            // writing into an existing VM's folder.
            script.add("[ ! -e '" + escapeSingleQuoted(vmFolder) + "' ] && mkdir '" + escapeSingleQuoted(vmFolder) + "'");
            new Task("CheckFolder", recover.getTargetHostInfo(), transporterHostProxyInfo).execute(script, ticket.getStopToken());
        } catch (ActionException ex) {
            // Only an SSH command failure becomes ALREADY_EXISTS with the VM name as hint;
            // connection and other failures are rethrown unchanged.
            if (ex.getReason().equals(ActionException.FailureReason.SSH_COMMAND_FAILURE)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS)
                    .setHint(recover.getTargetVmName());
            } else {
                throw ex;
            }
        }

        for (Vm.DiskTicket disk : disksTickets.values()) {
            // A disk is skipped when its label has no target datastore in the mapping or it has no
            // disk type, since vmkfstools needs both.
            if ((false == restoreTicket.getDisksMap().containsKey(disk.getLabel())) ||
                (null == disk.getDiskType())) {
                continue;
            }

            // The holder is reused while consecutive disks sit on the same datastore as the last
            // one looked up, and replaced only when the target datastore changes.
            if ((null == holder) ||
                (false == holder.getMor().getValue().equals(restoreTicket.getDisksMap().get(disk.getLabel())))) {
                holder = new DatastoreHolder(restoreTicket.getDisksMap().get(disk.getLabel()),
                    service.getServerConnection());
            }
            // Same path rule as the VM folder: each disk goes into a folder named fsName on its
            // own datastore, so disks mapped to other datastores get their own folder.
            String diskFolder = holder.getUrl() + "/" + fsName;
            if (false == diskFolder.startsWith("/vmfs/volumes/")) {
                diskFolder = "/vmfs/volumes/" + restoreTicket.getDisksMap().get(disk.getLabel()) + "/" +
                    fsName;
            }
            String diskFile = "'" + escapeSingleQuoted(diskFolder + "/" + disk.getUuid() + ".vmdk") + "'";

            String adapterType = "";
            // The adapter flag is passed only when the API version string sorts below "6.0", e.g.
            // "5.5"; otherwise adapterType stays empty and vmkfstools gets no -a option.
            if (restoreTicket.getApiVersion().compareTo("6.0") < 0) {
                adapterType = "-a '" + escapeSingleQuoted(disk.getAdapterType()) + "'";
            }

            script.clear();
            // Unlike the VM folder check, an existing disk folder is accepted, because several
            // disks, or the VM folder itself, may share it.
            script.add("if [ -e '" + escapeSingleQuoted(diskFolder) + "' ]; then true; else mkdir '" + escapeSingleQuoted(diskFolder) + "'; fi");
            // A disk that already has a target file name is created with vmkfstools -r pointing at
            // that file; otherwise an empty disk of the backed-up size and type is created.
            if (null != disk.getTargetLatestFileName()) {
                script.add("vmkfstools -r '" + escapeSingleQuoted(disk.getTargetLatestFileName()) + "' " + adapterType + " " + diskFile);
            } else {
                // Capacity is divided by 1024 and passed with a K suffix, so 10737418240 becomes
                // 10485760K; integer division drops any remainder below 1024.
                script.add("vmkfstools -c " + (disk.getCapacity()/1024L) + "K -d '" + escapeSingleQuoted(disk.getDiskType()) + "' " + adapterType + " " + diskFile);
            }
            try {
                new Task("CreateDisk", recover.getTargetHostInfo(), transporterHostProxyInfo).execute(script, ticket.getStopToken());
            } catch (ActionException ex) {
                // The VM folder made above is removed, as on a failure while writing the .vmx.
                removeVmFolder(vmFolder, recover.getTargetHostInfo(), transporterHostProxyInfo);
                throw ex;
            }
        }

        String vmMor = null;
        try {
            script.clear();
            // The .vmx is created empty first, and every later printf only appends with >>.
            script.add("touch '" + escapeSingleQuoted(vmConfigFile) + "'");

            // Append the config in chunks so each printf command stays short
            StringBuilder format = new StringBuilder();
            StringBuilder block = new StringBuilder();
            // Each config line adds one %s and a newline to the format and one single-quoted
            // argument to the block, so printf writes the arguments in order, one per line.
            for (String line : vmConfig) {
                format.append("%s\n");
                block.append("'");
                block.append(StringUtils.escapeAttributeForFreeEsxi(line));
                block.append("' ");

                // Once the quoted arguments pass 512 characters, the block is closed into a full
                // printf command, e.g. printf '%s\n%s\n' 'a' 'b'  >>'file', and both buffers are
                // reset for the next chunk.
                if (block.length() > 512) {
                    block.insert(0, "printf '" + format.toString() + "' ");
                    block.append(" >>'" + escapeSingleQuoted(vmConfigFile) + "'");

                    script.add(block.toString());

                    format.setLength(0);
                    block.setLength(0);
                }
            }
            // Flushes the last partial chunk. With an empty config, no printf is added and the
            // .vmx stays empty.
            if (block.length() > 0) {
                block.insert(0, "printf '" + format.toString() + "' ");
                block.append(" >>'" + escapeSingleQuoted(vmConfigFile) + "'");

                script.add(block.toString());
            }
            new Task("CreateVMX", recover.getTargetHostInfo(), transporterHostProxyInfo).execute(script, ticket.getStopToken());

            script.clear();
            // For a resource pool the pool uuid is passed as an extra register argument; on a
            // plain ESX host the VM is registered without it.
            if (recover.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
                script.add("vim-cmd /solo/register '" + escapeSingleQuoted(vmConfigFile) + "' '" + escapedVmName + "' " + recover.getTargetHostInfo().getUuid());
            } else {
                script.add("vim-cmd /solo/register '" + escapeSingleQuoted(vmConfigFile) + "' '" + escapedVmName + "'");
            }
            // The output of the register command is kept as the VM id that cleanup later passes to
            // vim-cmd /vmsvc/destroy.
            vmMor = new Task("RegisterVM", recover.getTargetHostInfo(), transporterHostProxyInfo)
                    .execute(script, ticket.getStopToken());
        } catch (ActionException ex) {
            // A failure while writing the .vmx or registering removes the whole VM folder,
            // including disks created earlier, before rethrowing.
            removeVmFolder(vmFolder, recover.getTargetHostInfo(), transporterHostProxyInfo);
            throw ex;
        }

        // Stored before the remap and disk bookkeeping, so a failure after this point still leaves
        // cleanup able to destroy the registered VM.
        state.setRecoveredVmMor(vmMor);
        Vm.remapTargetDisks(vmMor, restoreTicket, service);

        HashSet<String> datastores = new HashSet<>();
        for (Vm.DiskTicket disk : disksTickets.values()) {
            // Each disk ticket becomes a DiskState carrying its uuid, target file and capacity,
            // and is added to the state's current disks.
            DiskState remapped = state.newDisk();
            remapped
                .setUuid(disk.getUuid())
                .setTargetCurrent(disk.getTargetLatestFileName())
                .setCapacity(disk.getCapacity());
            if ((null != disk.getLatestFileName()) && (false == disk.getLatestFileName().isEmpty())) {
                remapped.setSourceCurrent(disk.getLatestFileName());
                // The datastore name is the text between the leading bracket and the first ], so
                // "[ds1] vm/disk.vmdk" yields "ds1"; these names feed the hot-add check below.
                datastores.add(disk.getTargetLatestFileName().substring(1, disk.getTargetLatestFileName().indexOf(']')));
            } else {
                // A disk without a source file name has no data to restore and is marked to be
                // skipped.
                remapped.setShouldSkip(true);
            }
            state.addCurrentDisk(remapped);
        }

        // Hot add is evaluated only on the first run and only when the ticket asks to use target
        // hot add. Later runs keep the value stored in state.
        if (state.isFirstRun() && ticket.utilizeTargetHotAdd()) {
            state.setAllowHotAdd(Vm.requiresHotAdd(
                ticket.getTargetVmwareTransporter().getVmMorId(), datastores,
                JobConstants.TRANSPORTER_MODE.HOT_ADD == ticket.getTransporterMode(), service));
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // The casts require a VMware ticket and a recovery state; any other types fail with a
            // ClassCastException, which neither catch block handles.
            doExecute((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (VmwareActionException ex) {
            // VMware-specific reasons are caught first so they get their own events. Reasons not
            // listed here are rethrown without an event being set by this method.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
                    break;
                case INSUFFICIENT_RESOURCES:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error233, ex));
                    break;
                case NO_DISK_SPACE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
                    break;
                case FILE_NAME_TOO_LONG:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
                    break;
                case FILE_TOO_LARGE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error37, ex, StringHint.of(StringUtils.extractDatastoreName((String) ex.getHint()))));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.target()));
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Connection failures point at the source side. The event differs by whether the
            // ticket has a direct-connect transporter.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
            }
            // The exception is always rethrown; the switch only attaches an event, and unlisted
            // reasons pass through untouched.
            throw ex;
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        BackupRecoveryJob recover = ((VmwareJobTicket) ticket).getBackupRecoveryJob();
        // Nothing is done when no VM was registered, for example when the restore failed before
        // vim-cmd register.
        if (null != ((RecoveryState) state).getRecoveredVmMor()) {
            try {
                ArrayList<String> commands = new ArrayList<>(1);
                // The stored VM id is placed on the command line as is; it is the output captured
                // from the register step.
                commands.add("vim-cmd /vmsvc/destroy " + ((RecoveryState) state).getRecoveredVmMor());
                TransporterHostProxyInfo transporterHostProxyInfo = null;
                if (recover.getTargetHostInfo().getProxyHostInfo() != null) {
                    transporterHostProxyInfo = new TransporterHostProxyInfo(
                            recover.getTargetHostInfo().getProxyHostInfo().getHost(),
                            recover.getTargetHostInfo().getProxyHostInfo().getPort(),
                            recover.getTargetHostInfo().getProxyHostInfo().getKey(),
                            recover.getTargetHostInfo().getProxyHostInfo().getFingerprint());
                }
                // No stop token is passed, so a stop request does not cut short the destroy.
                new Task("CleanupVM", recover.getTargetHostInfo(), transporterHostProxyInfo).execute(commands, null);
            } catch (ActionException ex) {
                // A failed destroy is only logged at debug level. The stored id is still cleared
                // below, so a repeat cleanup call does not retry it.
                PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ex);
            }
            ((RecoveryState) state).setRecoveredVmMor(null);
        }
    }

}
