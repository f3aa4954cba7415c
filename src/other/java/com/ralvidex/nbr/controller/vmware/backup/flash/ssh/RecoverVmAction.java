/*
 * Builds a recovered virtual machine on a target host by running shell commands over SSH, for a
 * flash-boot job. execute first reads the backup's metadata from the source transporter. It then
 * creates the VM folder, creates each mapped disk with vmkfstools, writes the .vmx file with
 * printf commands, registers the VM with vim-cmd and takes a snapshot of it. Each shell step runs
 * as a Task, and a failure part-way removes what was already made. The registered VM's reference
 * is stored in the FlashBootState only after every step succeeds, and cleanup reads that reference
 * to destroy the VM and then clears it.
 */
package com.ralvidex.nbr.controller.vmware.backup.flash.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJobImpl;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vmware.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.DatastoreHolder;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.ralvidex.nbr.controller.vmware.utils.free.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.free.Task;

import java.util.ArrayList;
import java.util.HashMap;

public class RecoverVmAction extends ActionBase {

    /**
     * Apostrophes become underscores before URL escaping. The register command puts this name
     * inside single quotes without shellQuote, so an apostrophe there would end the argument.
     */
    private static String escapeVmName(String name) {
        return StringUtils.escapeUrlChars(name.replaceAll("'", "_"));
    }

    /**
     * Takes the same apostrophe replacement as the display name, then passes the API version and
     * the "SSH" tag to buildVmFsName to produce the folder and file base name used in every
     * datastore path below.
     */
    private static String escapedVmFolderName(String name, String apiVersion) {
        return StringUtils.buildVmFsName(name.replaceAll("'", "_"), apiVersion, "SSH");
    }

    /**
     * Wraps a value in single quotes and turns each embedded quote into '\'' so the shell reads it
     * as one word. For example, a'b becomes 'a'\''b', and a null value becomes the text 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Runs every step of the recovery in order: metadata download, folder check, disk creation,
     * .vmx writing, registration and snapshot. The VM reference is written to state only at the
     * very end, so a failure leaves state untouched for cleanup.
     */
    private void doExecute(VmwareJobTicket ticket, FlashBootState state) throws ActionException {
        VmBootJob info = ticket.getBackupFlashBootJob();
        // Only resource-pool and standalone host targets are handled, because the register command
        // below has a form for each of these and no other.
        if ((info.getTargetHostInfo().getType() != Constants.TYPE.RESOURCE_POOL) && (info.getTargetHostInfo().getType() != Constants.TYPE.ESX)) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket, state,
                ticket.getSourceTransporter(),
                info.getSourceBackupRepository(),
                info.getBackupObject(),
                info.getSavepointIdentifier());
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // Blocks until the transporter exchange ends, with up to 3 connect retries spaced between
        // 60000 and 300000 milliseconds, and with the job's stop token able to end it. The handler
        // collects the backup description, hint and disk map as they arrive.
        new RemoteConnection(info.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60 * 1000, 300 * 1000)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        // A reply that lacks either the backup or the hint cannot yield a VM config, so the backup
        // object is reported as corrupted.
        if ((null == handler.getBackup()) || (null == handler.getHint())) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        // Keeps only the disks whose normalized label appears in the recovery disk mapping. For
        // each one it uses the target file recorded in the disk state for that id, if any, so that
        // an existing file is reused instead of a blank disk being created.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>(handler.getDisksMap().size());
        for (String id : handler.getDisksMap().keySet()) {
            if (ticket.getRecoveryMapping().getVdiskMapping().containsKey(StringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel()))) {
                DiskState disk = state.getDisksState().get(id);
                disksTickets.put(id, new Vm.DiskTicket()
                        .setUuid(id)
                        .setLatestFileName(handler.getDisksMap().get(id).getDisk())
                        .setTargetLatestFileName(null != disk ? disk.getTargetCurrent() : null)
                        .setCapacity(handler.getDisksMap().get(id).getCapacity()));
            }
        }
        VmwareService service = ticket.getVmwareTarget();
        String escapedVmName = escapeVmName(info.getTargetVmName());
        String fsName = escapedVmFolderName(info.getTargetVmName(), service.getApiVersion());
        // This ticket carries the name, mappings, disk tickets and flags into Vm.buildConfig,
        // which runs before the disk loop below. A production recovery type sets full restore.
        Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
                .setName(escapedVmName)
                .setFsVmName(fsName)
                .setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
                .setDisksMap(ticket.getRecoveryMapping().getVdiskMapping())
                .setDisksTickets(disksTickets)
                .setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
                .setDatacenter(info.getTargetHostInfo().getDatacenterUuid())
                .setGenerateMac(info.isGenerateMac())
                .setFullRestore(info.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
                .setStopToken(ticket.getStopToken())
                .setEventListener(ticket.getEvent());
        // When the datastore's URL is not under /vmfs/volumes/, the path is built from the
        // datastore identifier instead, so that commands always get a /vmfs/volumes path.
        DatastoreHolder holder = new DatastoreHolder(restoreTicket.getDatastore(), service.getServerConnection());
        String vmFolder = holder.getUrl() + "/" + fsName;
        if (!vmFolder.startsWith("/vmfs/volumes/")) {
            vmFolder = "/vmfs/volumes/" + restoreTicket.getDatastore() + "/" + fsName;
        }
        String vmConfigFile = vmFolder + "/" + fsName + ".vmx";
        ArrayList<String> vmConfig = Vm.buildConfig(fsName, handler.getHint().getVersion(), handler.getBackup(), restoreTicket, service);
        ArrayList<String> script = new ArrayList<String>();
        TransporterHostProxyInfo transporterHostProxyInfo = null;
        try {
            // If the folder already exists, the test is false and && skips mkdir, which leaves a
            // nonzero exit status. The Task then fails with SSH_COMMAND_FAILURE, and that failure
            // is reported below as ALREADY_EXISTS with the target VM name.
            script.add("[ ! -e " + shellQuote(vmFolder) + " ] && mkdir " + shellQuote(vmFolder));
            // When the target host is reached through a proxy, its details are copied into a
            // TransporterHostProxyInfo that every later Task in this method uses. Otherwise it
            // stays null.
            if(((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo() != null) {
                transporterHostProxyInfo = new TransporterHostProxyInfo(
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getHost(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getPort(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getKey(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getFingerprint(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getUuid(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().isActiveDirectConnect(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getInternalPort(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().isSupportsBottleneckDetection()
                );
            }
            new Task("CheckFolder", info.getTargetHostInfo(), transporterHostProxyInfo)
                    .execute(script, ticket.getStopToken());
        } catch (ActionException ex) {
            if (ex.getReason().equals(ActionException.FailureReason.SSH_COMMAND_FAILURE)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS).setHint(info.getTargetVmName());
            } else {
                throw ex;
            }
        }
        // Only disks with a disk type and a label present in the mapping are created. Neither
        // value is set where the tickets are built above, so a ticket that has neither is skipped.
        for (Vm.DiskTicket disk : disksTickets.values()) {
            if (restoreTicket.getDisksMap().containsKey(disk.getLabel()) && (null != disk.getDiskType())) {
                // The holder is reused while consecutive disks map to the same datastore as the
                // holder's MOR value. A different datastore needs a new lookup for its URL.
                if ((null == holder) || !holder.getMor().getValue().equals(restoreTicket.getDisksMap().get(disk.getLabel()))) {
                    holder = new DatastoreHolder(restoreTicket.getDisksMap().get(disk.getLabel()), service.getServerConnection());
                }
                String diskFolder = holder.getUrl() + "/" + fsName;
                if (!diskFolder.startsWith("/vmfs/volumes/")) {
                    diskFolder = "/vmfs/volumes/" + restoreTicket.getDisksMap().get(disk.getLabel()) + "/" + fsName;
                }
                String diskFile = shellQuote(diskFolder + "/" + disk.getUuid() + ".vmdk");
                String adapterType = "";
                // This is a lexicographic string comparison. For example, "5.5" sorts before
                // "6.0", so the adapter type is passed with -a. For versions from "6.0" upward it
                // is left out.
                if (restoreTicket.getApiVersion().compareTo("6.0") < 0) {
                    adapterType = "-a " + shellQuote(String.valueOf(disk.getAdapterType()));
                }
                // The list was used by the folder check, so it is cleared before each disk's
                // commands are added. The if/else form makes an existing disk folder count as
                // success, unlike the VM folder check.
                script.clear();
                script.add("if [ -e " + shellQuote(diskFolder) + " ]; then true; else mkdir " + shellQuote(diskFolder) + "; fi");
                // With a recorded target file, the disk is made from that file with vmkfstools -r.
                // Otherwise a new disk of the backed-up capacity is created with -c.
                if (null != disk.getTargetLatestFileName()) {
                    script.add("vmkfstools -r " + shellQuote(disk.getTargetLatestFileName()) + " " + adapterType + " " + diskFile);
                } else {
                    // Capacity is divided by 1024 and given in K, with integer division. For
                    // example, 10737418240 becomes 10485760K, and 1500 becomes 1K.
                    script.add("vmkfstools -c " + (disk.getCapacity() / 1024) + "K -d " + shellQuote(String.valueOf(disk.getDiskType())) + " " + adapterType + " " + diskFile);
                }
                try {
                    new Task("CreateDisk", info.getTargetHostInfo(), transporterHostProxyInfo)
                            .execute(script, ticket.getStopToken());
                } catch (ActionException ex) {
                    // Removes the VM folder made above, with no stop token so that it is removed
                    // after a stop too. A cleanup failure is swallowed so the original exception
                    // is the one thrown.
                    try {
                        script.clear();
                        script.add("rm -rf " + shellQuote(vmFolder));
                        new Task("CleanupVM", info.getTargetHostInfo(), transporterHostProxyInfo)
                                .execute(script, null);
                    } catch (ActionException ignored) {
                    }
                    throw ex;
                }
            }
        }
        // Stays null until registration returns a reference. The catch below uses it to choose
        // between destroying a registered VM and deleting the folder.
        String vmMor = null;
        try {
            script.clear();
            // touch creates the .vmx file, so it exists even when the config is empty. Each later
            // printf appends to it with >>.
            script.add("touch " + shellQuote(vmConfigFile));
            // config lines are appended with printf in blocks of limited length; overlong lines are split
            final int MAX_BLOCK_LEN = 512;
            final int OVERHEAD_LEN = 64;
            // 448 characters are left for one quoted argument, with 64 of the 512 held back for
            // the printf prefix, the format and the redirect.
            final int MAX_ARG_LEN = Math.max(1, MAX_BLOCK_LEN - OVERHEAD_LEN);
            StringBuilder format = new StringBuilder();
            StringBuilder block = new StringBuilder();
            for (String line : vmConfig) {
                String escaped = StringUtils.escapeAttributeForFreeEsxi(line);
                // A line that fits is added to the current block. The block is flushed first when
                // the quoted line plus its two quotes and a space would push it past 512. For
                // example, a 400-character block followed by a 120-character line (123 with
                // quoting) gives 523, so the block is written out and the line starts a new one.
                if (escaped == null || escaped.length() <= MAX_ARG_LEN) {
                    final String pending = "'" + escaped + "' ";
                    if (block.length() > 0 && (block.length() + pending.length()) > MAX_BLOCK_LEN) {
                        // Each %s\n in the format matches one quoted argument, so printf writes
                        // every argument of the block on its own line.
                        block.insert(0, "printf '" + format.toString() + "' ");
                        block.append(" >>").append(shellQuote(vmConfigFile));
                        script.add(block.toString());
                        format.setLength(0);
                        block.setLength(0);
                    }
                    format.append("%s\\n");
                    block.append("'").append(escaped).append("' ");
                } else {
                    // The pending block is flushed before an overlong line so that the lines keep
                    // their order in the file.
                    if (block.length() > 0) {
                        block.insert(0, "printf '" + format.toString() + "' ");
                        block.append(" >>").append(shellQuote(vmConfigFile));
                        script.add(block.toString());
                        format.setLength(0);
                        block.setLength(0);
                    }
                    // The raw line is cut into pieces of at most 448 characters, and each piece is
                    // escaped separately. For example, a 1000-character line gives pieces 0–448,
                    // 448–896 and 896–1000. Only the last piece uses %s\n, so the three printf
                    // calls join into one line of the file.
                    for (int from = 0;;) {
                        int to = Math.min(line.length(), from + MAX_ARG_LEN);
                        String part = StringUtils.escapeAttributeForFreeEsxi(line.substring(from, to));
                        StringBuilder singleBlock = new StringBuilder();
                        singleBlock.append("'").append(part).append("' ");
                        singleBlock.insert(0, "printf '" +
                                (to == line.length() ? "%s\\n" : "%s") + "' ");
                        singleBlock.append(" >>").append(shellQuote(vmConfigFile));
                        script.add(singleBlock.toString());
                        if (to == line.length()) break;
                        from = to;
                    }
                }
            }
            // Writes whatever is left of the last block, because the loop flushes only when a new
            // line would not fit.
            if (block.length() > 0) { // tail
                block.insert(0, "printf '" + format.toString() + "' ");
                block.append(" >>").append(shellQuote(vmConfigFile));
                script.add(block.toString());
            }
            new Task("CreateVMX", info.getTargetHostInfo(), transporterHostProxyInfo)
                    .execute(script, ticket.getStopToken());
            script.clear();
            if (info.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
                // For a resource-pool target the target host's UUID is passed as the third
                // argument, so the VM is registered into that pool. A host target registers with
                // only the path and the name.
                script.add("vim-cmd /solo/register " + shellQuote(vmConfigFile) + " '" + escapedVmName + "' " + info.getTargetHostInfo().getUuid());
            } else {
                script.add("vim-cmd /solo/register " + shellQuote(vmConfigFile) + " '" + escapedVmName + "'");
            }
            // setExpectOutput makes the Task return the command's output, which is kept as the VM
            // reference for the snapshot, for destroy on failure and for state.
            vmMor = new Task("RegisterVM", info.getTargetHostInfo(), transporterHostProxyInfo)
                    .setExpectOutput(true)
                    .execute(script, ticket.getStopToken());
            // The snapshot name is derived from the ticket's UUID and the description from the job
            // timestamp. Its failure is also caught below, which destroys the just-registered VM.
            Snapshot.create(info.getTargetHostInfo(), vmMor,
                    com.ralvidex.nbr.controller.utils.StringUtils.tempSnapshotName(ticket.getUuid()),
                    com.ralvidex.nbr.controller.utils.StringUtils.recoveryPointDescription(ticket.getTimestamp()),
                    false, ticket.getStopToken());
        } catch (ActionException ex) {
            // Cleanup undoes as much as exists. A registered VM is destroyed, and otherwise the VM
            // folder is removed, with no stop token so that this also runs after a stop. A cleanup
            // failure is swallowed so the original exception is the one thrown.
            try {
                script.clear();
                if (null != vmMor) {
                    script.add("vim-cmd /vmsvc/destroy " + vmMor);
                } else {
                    script.add("rm -rf " + shellQuote(vmFolder));
                }
                new Task("CleanupVM", info.getTargetHostInfo(), transporterHostProxyInfo)
                        .execute(script, null);
            } catch (ActionException ignored) {
            }
            throw ex;
        }
        // Set only after the snapshot succeeds, so cleanup sees a VM only when the whole recovery
        // completed.
        state.setRecoveredVmMor(vmMor);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket) ticket, (FlashBootState) state);
        } catch (VmwareActionException ex) {
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error15, ex, RoleHint.target()));
                    break;
                case INSUFFICIENT_RESOURCES:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error233, ex));
                    break;
                case NO_DISK_SPACE:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error28, ex));
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error29, ex));
                    break;
                case FILE_NAME_TOO_LONG:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error35, ex));
                    break;
                case FILE_TOO_LARGE:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error37, ex, StringHint.of(StringUtils
                                    .extractDatastoreName((String) ex.getHint()))));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error36, ex, RoleHint.target()));
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // The same connection failures give a different notification when the ticket
                    // has a direct-connect transporter, and both are attributed to the source
                    // role.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent()
                                .create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                    } else {
                        ex.setEvent(ticket.getEvent()
                                .create(NotificationService.ID.error13, ex, RoleHint.source()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error98, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.joex141, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error71, ex));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error17, ex));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error320, ex, RoleHint.source()));
                    break;
            }
            throw ex;
        }
    }

    /**
     * Returns at once when no VM was recorded. The VM is destroyed only if Vm.isFlashBooted
     * reports the recorded reference as flash-booted. A destroy failure is only logged at debug
     * level, and the reference is cleared in every case, so a second call does nothing.
     */
    private void doCleanup(VmwareJobTicket ticket, FlashBootState state) throws ActionException {
        if (null == state.getRecoveredVmMor()) {
            return;
        }
        TransporterHostProxyInfo transporterHostProxyInfo = null;
        if (Vm.isFlashBooted(state.getRecoveredVmMor(), ticket.getVmwareTarget())) {
            try {
                ArrayList<String> commands = new ArrayList<String>(1);
                commands.add("vim-cmd /vmsvc/destroy " + state.getRecoveredVmMor());
                if(((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo() != null) {
                    transporterHostProxyInfo = new TransporterHostProxyInfo(
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getHost(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getPort(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getKey(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getFingerprint(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getUuid(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().isActiveDirectConnect(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getInternalPort(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().isSupportsBottleneckDetection()
                    );
                }
                // Runs with no stop token so that the destroy is not cut short when the job was
                // stopped.
                new Task("CleanupVM", ticket.getBackupFlashBootJob().getTargetHostInfo(), transporterHostProxyInfo)
                        .execute(commands, null);
            } catch (ActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ex);
            }
        }
        state.setRecoveredVmMor(null);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Casts to the VMware ticket and flash-boot state, so a ticket or state of any other type
        // fails with ClassCastException.
        doCleanup((VmwareJobTicket) ticket, (FlashBootState) state);
    }
}
