/*
 * Recovers a VM from a backup onto an ESXi host: it reads the backup's metadata through a
 * transporter, then runs shell commands on the host over SSH. doExecute sends a read request and
 * builds disk tickets and a VM config from the handler's reply. It then creates the VM folder and
 * each disk, writes the .vmx file, registers the VM and takes a snapshot, undoing host changes
 * when a later step fails. execute wraps doExecute and attaches a notification event to known
 * failures before rethrowing. The registered VM's mor is kept in the FlashBootState; cleanup reads
 * it, destroys the VM if Vm.isFlashBooted confirms it, and clears it.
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

/**
 * Both entry points cast the ticket and state without checks, so they must be a VmwareJobTicket
 * and a FlashBootState, or the cast throws ClassCastException.
 */
public class RecoverVmAction extends ActionBase
{
    /**
     * Every apostrophe is replaced with an underscore before the name goes to
     * StringUtils.escapeUrlChars; the result is the display name passed to vim-cmd register.
     */
    private static String escapeVmName(String vmName) {
        return StringUtils.escapeUrlChars(vmName.replaceAll("'", "_"));
    }

    /**
     * Applies the same apostrophe replacement, then builds the file-system name with the API
     * version and "SSH"; this name is used for the VM folder, the .vmx file and the disk folders.
     */
    private static String escapedVmFolderName(String vmName, String apiVersion) {
        return StringUtils.buildVmFsName(vmName.replaceAll("'", "_"), apiVersion, "SSH");
    }

    /**
     * Wraps the value in single quotes for the shell and turns each inner quote into '\'' (close,
     * escaped quote, reopen). Example: O'Hara becomes 'O'\''Hara'. A null value becomes the quoted
     * text null via String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private void doExecute(VmwareJobTicket vmwareJobTicket, FlashBootState flashBootState) throws ActionException
    {
        VmBootJob job = vmwareJobTicket.getBackupFlashBootJob();
        // Only resource-pool and ESX targets are accepted, and this is checked before any
        // connection is opened.
        if (job.getTargetHostInfo().getType() != Constants.TYPE.RESOURCE_POOL
                && job.getTargetHostInfo().getType() != Constants.TYPE.ESX)
        {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }

        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                vmwareJobTicket,
                flashBootState,
                vmwareJobTicket.getSourceTransporter(),
                job.getSourceBackupRepository(),
                job.getBackupObject(),
                job.getSavepointIdentifier()
        );

        // The handler is bound to the request id and collects the backup, hint and disk map from
        // the reply; these fields are read directly after send.
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());

        RemoteConnection connection = new RemoteConnection(job.getUuid(), handler);

        // Passes 3 connect retries, retry interval bounds of 60000 and 300000, and an idle timeout
        // of 300; the job's stop token goes along with the request.
        connection
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(vmwareJobTicket.getSourceTransporter(), request, vmwareJobTicket.getStopToken());

        // A missing backup or hint leaves nothing to build the VM from, so it is reported as a
        // corrupted backup object, which execute maps to its notification.
        if (null == handler.getBackup() || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // The map is presized to the number of disks in the backup, but only disks present in the
        // mapping are added to it.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>(handler.getDisksMap().size());

        for (String uuid : handler.getDisksMap().keySet())
        {
            // Disks whose normalized label is absent from the vdisk mapping are left out of the
            // recovery entirely.
            if (false == vmwareJobTicket.getRecoveryMapping().getVdiskMapping()
                                        .containsKey(StringUtils.normalizeDiskLabel(handler.getDisksMap().get(uuid).getLabel()))) {
                continue;
            }

            // A disk state from earlier state supplies the target file name; without one the value
            // stays null and the disk is created empty further down.
            DiskState diskState = flashBootState.getDisksState().get(uuid);
            disksTickets.put(uuid, new Vm.DiskTicket()
                                    .setUuid(uuid)
                                    .setLatestFileName(handler.getDisksMap().get(uuid).getDisk())
                                    .setTargetLatestFileName(null != diskState ? diskState.getTargetCurrent() : null)
                                    .setCapacity(handler.getDisksMap().get(uuid).getCapacity()));
        }

        VmwareService vmwareService = vmwareJobTicket.getVmwareTarget();
        String vmName = escapeVmName(job.getTargetVmName());
        String fstorageVmName = escapedVmFolderName(job.getTargetVmName(), vmwareService.getApiVersion());
        // Collects naming, NIC and disk mappings, the default datastore and the datacenter; full
        // restore is set only when the recovery type is PRODUCTION.
        Vm.OperationTicket recoveryTicket = new Vm.OperationTicket()
                .setName(vmName)
                .setFsVmName(fstorageVmName)
                .setNicsMap(vmwareJobTicket.getRecoveryMapping().getVnicMapping())
                .setDisksMap(vmwareJobTicket.getRecoveryMapping().getVdiskMapping())
                .setDisksTickets(disksTickets)
                .setDatastore(vmwareJobTicket.getRecoveryMapping().getDatastoreUuid())
                .setDatacenter(job.getTargetHostInfo().getDatacenterUuid())
                /* backup flash boot */.setGenerateMac(job.isGenerateMac())
                /* backup flash boot */.setFullRestore(job.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
                .setStopToken(vmwareJobTicket.getStopToken())
                .setEventListener(vmwareJobTicket.getEvent());

        // Resolves the default datastore through the server connection; its URL gives the VM
        // folder path.
        DatastoreHolder datastoreHolder = new DatastoreHolder(recoveryTicket.getDatastore(), vmwareService.getServerConnection());

        String targetVmWorkspace = datastoreHolder.getUrl() + "/" + fstorageVmName;
        // Example: URL "/vmfs/volumes/ds1" gives "/vmfs/volumes/ds1/<fsname>"; a URL without that
        // prefix is replaced by the datastore id under /vmfs/volumes/.
        if (false == targetVmWorkspace.startsWith("/vmfs/volumes/")) {
            targetVmWorkspace = "/vmfs/volumes/" + recoveryTicket.getDatastore() + "/" + fstorageVmName;
        }
        String vmxPath = targetVmWorkspace + "/" + fstorageVmName + ".vmx";

        // The config is built before any host command runs, so a failure here leaves nothing on
        // the host to undo.
        ArrayList<String> config = Vm.buildConfig(fstorageVmName,
                                                  handler.getHint().getVersion(),
                                                  handler.getBackup(),
                                                  recoveryTicket,
                                                  vmwareService);
        TransporterHostProxyInfo hostProxyInfo = null;
        ArrayList<String> cmd = new ArrayList<String>();
        String vmMor = null;
        try {
            // If the folder already exists, the test fails and the && chain exits non-zero, so an
            // existing VM folder ends in a command failure rather than being reused.
            cmd.add("[ ! -e " + shellQuote(targetVmWorkspace) + " ] && mkdir " + shellQuote(targetVmWorkspace));
            // Proxy details are copied once from the target host info; the same object, or null
            // when there is no proxy info, is passed to every later Task in this method.
            if (((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo() != null){
                hostProxyInfo = new TransporterHostProxyInfo(
                        ((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo().getHost(),
                        ((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo().getPort(),
                        ((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo().getKey(),
                        ((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo().getFingerprint()
                );
            }
            new Task("CheckFolder", job.getTargetHostInfo(),hostProxyInfo).execute(cmd, vmwareJobTicket.getStopToken());
        } catch (ActionException ex) {
            // A command failure here is reported as ALREADY_EXISTS with the target VM name as
            // hint, and other failures are rethrown unchanged. No cleanup runs, since an already
            // existing folder was not made by this run.
            if (ex.getReason().equals(ActionException.FailureReason.SSH_COMMAND_FAILURE)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS)
                        .setHint(job.getTargetVmName());
            }
            throw ex;
        }

        for (Vm.DiskTicket diskTicket : disksTickets.values())
        {
            // Disks not in the disk map, or without a disk type, are skipped and get no file.
            if (false == recoveryTicket.getDisksMap().containsKey(diskTicket.getLabel())) {
                continue;
            }
            if (null == diskTicket.getDiskType()) {
                continue;
            }

            // The holder is re-resolved only when this disk's datastore differs from the one held,
            // so consecutive disks on the same datastore reuse it.
            if (null == datastoreHolder || false == datastoreHolder.getMor().getValue().equals(recoveryTicket.getDisksMap().get(diskTicket.getLabel()))) {
                datastoreHolder = new DatastoreHolder(recoveryTicket.getDisksMap().get(diskTicket.getLabel()), vmwareService.getServerConnection());
            }

            String targetDiskWorkspace = datastoreHolder.getUrl() + "/" + fstorageVmName;
            if (false == targetDiskWorkspace.startsWith("/vmfs/volumes/")) {
                targetDiskWorkspace = "/vmfs/volumes/" + recoveryTicket.getDisksMap().get(diskTicket.getLabel()) + "/" + fstorageVmName;
            }

            // The disk file is named after the disk uuid and quoted once here for use in either
            // vmkfstools command.
            String diskPath = shellQuote(targetDiskWorkspace + "/" + diskTicket.getUuid() + ".vmdk");
            String vmdkType = "";
            // Compares the versions as strings against "6.0": "5.5" sorts lower and adds "-a
            // <adapter>", while "6.0" and "6.5" leave the option empty.
            if (recoveryTicket.getApiVersion().compareTo("6.0") < 0) {
                vmdkType = "-a " + diskTicket.getAdapterType();
            }

            cmd.clear();
            // Unlike the VM folder check, an existing disk folder is accepted, because several
            // disks and the VM itself may share one folder.
            cmd.add("if [ -e " + shellQuote(targetDiskWorkspace) + " ]; then true; else mkdir " + shellQuote(targetDiskWorkspace) + "; fi");
            // With a target file name from earlier state, vmkfstools -r is run on that file;
            // otherwise -c creates a new disk with the ticket's capacity and disk type.
            if (null != diskTicket.getTargetLatestFileName()) {
                cmd.add("vmkfstools -r " + shellQuote(diskTicket.getTargetLatestFileName()) + " " + vmdkType + " " + diskPath);
            } else {
                // Capacity is divided by 1024 with integer truncation and given in K: 10240
                // becomes 10K, and 5000 becomes 4K.
                cmd.add("vmkfstools -c " + diskTicket.getCapacity() / 1024L + "K -d " + diskTicket.getDiskType() + " " + vmdkType + " " + diskPath);
            }
            try {
                new Task("CreateDisk", job.getTargetHostInfo(),hostProxyInfo).execute(cmd, vmwareJobTicket.getStopToken());
            } catch (ActionException ex) {
                // The VM folder made above is removed, with no stop token so that it is removed
                // after a stop too; a cleanup failure is swallowed so the original failure is what
                // propagates.
                try {
                    cmd.clear();
                    cmd.add("rm -rf " + shellQuote(targetVmWorkspace));
                    new Task("CleanupVM", job.getTargetHostInfo(),hostProxyInfo).execute(cmd, null);
                } catch (ActionException ignoreEx) {
                    /* do nothing */
                }
                throw ex;
            }
        }

        try {
            cmd.clear();
            // touch creates the .vmx first, so the file exists even when the config is empty; each
            // printf line then appends to it with >>.
            cmd.add("touch " + shellQuote(vmxPath));
            StringBuilder dataFmt = new StringBuilder();
            StringBuilder dataArg = new StringBuilder();
            // Each attribute adds "%s\n" to the format and one single-quoted, escaped argument.
            // Once the arguments pass 512 characters, a printf command is emitted and both buffers
            // reset, which keeps each command line bounded. The last partial batch is flushed
            // after the loop.
            for (String confAttr : config) {
                dataFmt.append("%s\n");
                dataArg.append("'").append(StringUtils.escapeAttributeForFreeEsxi(confAttr)).append("' ");
                if (dataArg.length() > 512) {
                    dataArg.insert(0, "printf '" + dataFmt.toString() + "' ");
                    dataArg.append(" >>" + shellQuote(vmxPath));
                    cmd.add(dataArg.toString());
                    dataFmt.setLength(0);
                    dataArg.setLength(0);
                }
            }
            if (dataArg.length() > 0) {
                dataArg.insert(0, "printf '" + dataFmt.toString() + "' ");
                dataArg.append(" >>" + shellQuote(vmxPath));
                cmd.add(dataArg.toString());
            }
            new Task("CreateVMX", job.getTargetHostInfo(),hostProxyInfo).execute(cmd, vmwareJobTicket.getStopToken());
            cmd.clear();
            // For a resource-pool target, the host info uuid is passed as a third register
            // argument; for ESX, only the path and name are passed.
            if (job.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
                cmd.add("vim-cmd /solo/register " + shellQuote(vmxPath) + " " + shellQuote(vmName) + " " + job.getTargetHostInfo().getUuid());
            } else {
                cmd.add("vim-cmd /solo/register " + shellQuote(vmxPath) + " " + shellQuote(vmName));
            }
            // The register command's output is taken as the VM mor; from here on, rollback
            // destroys the VM instead of deleting the folder.
            vmMor = new Task("RegisterVM", job.getTargetHostInfo(),hostProxyInfo).execute(cmd, vmwareJobTicket.getStopToken());

            // The temporary snapshot name comes from the job ticket uuid and the description from
            // its timestamp; a failure here rolls back the registered VM.
            Snapshot.create(job.getTargetHostInfo(), vmMor,
                            com.ralvidex.nbr.controller.utils.StringUtils.tempSnapshotName(vmwareJobTicket.getUuid()),
                            com.ralvidex.nbr.controller.utils.StringUtils.recoveryPointDescription(vmwareJobTicket.getTimestamp()),
                            false, vmwareJobTicket.getStopToken());
        } catch (ActionException ex) {
            // Rollback depends on how far the steps got. Once RegisterVM has returned a mor, the
            // VM is destroyed through vim-cmd. Before that, only the VM folder is removed. Disk
            // folders on other datastores are not covered by either branch. The cleanup runs with
            // no stop token, so it also runs after a stop. Cleanup errors are swallowed so the
            // original failure is what propagates.
            try {
                cmd.clear();
                if (null != vmMor) {
                    cmd.add("vim-cmd /vmsvc/destroy " + vmMor);
                } else {
                    cmd.add("rm -rf " + shellQuote(targetVmWorkspace));
                }
                new Task("CleanupVM", job.getTargetHostInfo(),hostProxyInfo).execute(cmd, null);
            } catch (ActionException ignoreEx) {
                /* do nothing */
            }
            throw ex;
        }

        // The mor is stored only after every step has succeeded, and it is what cleanup later acts
        // on.
        flashBootState.setRecoveredVmMor(vmMor);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        try {
            doExecute((VmwareJobTicket)ticket, (FlashBootState)state);
        } catch (VmwareActionException ex) {
            // Each listed reason gets a notification event, with target-side reasons carrying
            // RoleHint.target(); other reasons leave the exception without an event. Either way,
            // the same exception is rethrown.
            switch(ex.getVmwareReason()) {
            case ALREADY_EXISTS:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
                break;
            case NO_DISK_SPACE:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                break;
            case INSUFFICIENT_RESOURCES:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error233, ex));
                break;
            case RESTRICTED_TO_MANAGEMENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.target()));
                break;
            case FILE_TOO_LARGE:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error37, ex,
                            StringHint.of(StringUtils.extractDatastoreName((String)ex.getHint()))));
                break;
            case TIMEOUT:
            case CONNECTION:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
                break;
            case FILE_NAME_TOO_LONG:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
                break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Source-side repository and transporter failures are mapped here, most with
            // RoleHint.source(). Unlisted reasons, such as NOT_SUPPORTED or SSH_COMMAND_FAILURE,
            // propagate without an event.
            switch (ex.getReason()) {
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // For connection failures, a direct-connect transporter selects a different
                // notification ID than the default one.
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
                }
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                break;
            }
            throw ex;
        }
    }

    private void doCleanup(VmwareJobTicket vmwareJobTicket, FlashBootState flashBootState) throws ActionException
    {
        // A null mor means nothing was registered or cleanup already ran, so there is nothing to
        // undo.
        if (null == flashBootState.getRecoveredVmMor()) {
            return;
        }
        TransporterHostProxyInfo hostProxyInfo = null;
        // The VM is destroyed only when Vm.isFlashBooted reports true for the mor; otherwise only
        // the state is cleared. An exception from isFlashBooted itself is not caught here and
        // leaves the mor set.
        if (Vm.isFlashBooted(flashBootState.getRecoveredVmMor(), vmwareJobTicket.getVmwareTarget())) {
            try {
                ArrayList<String> cmd = new ArrayList<String>(1);
                cmd.add("vim-cmd /vmsvc/destroy " + flashBootState.getRecoveredVmMor());
                if (((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo() != null){
                    hostProxyInfo = new TransporterHostProxyInfo(
                            ((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo().getHost(),
                            ((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo().getPort(),
                            ((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo().getKey(),
                            ((VmBootJobImpl)vmwareJobTicket.getJob()).getTargetHostInfo().getProxyHostInfo().getFingerprint()
                    );
                }
                // No stop token is passed, so the destroy also runs after a stop; a failure is
                // logged at debug level and swallowed, so cleanup does not fail.
                new Task("CleanupVM", vmwareJobTicket.getBackupFlashBootJob().getTargetHostInfo(),hostProxyInfo).execute(cmd, null);
            } catch (ActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ex);
            }
        }
        // Clearing the mor makes a repeated cleanup return at the first check.
        flashBootState.setRecoveredVmMor(null);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        // Casts the ticket and state to their VMware types and delegates to doCleanup.
        doCleanup((VmwareJobTicket)ticket, (FlashBootState)state);
    }
}
