/*
 * Restores a virtual machine from a tape backup onto a host by asking the source transporter for
 * the backup description and files, then running shell scripts on the target host through Task.
 * execute delegates to doExecute and turns its failures into notification events before rethrowing
 * them. doExecute records what it learns in the RecoveryState: the config hash, file tokens, the
 * registered VM reference and per-disk state. On a first run it builds the VM folder, disks and
 * .vmx file and registers the VM; later runs reuse the stored VM reference. cleanup destroys the
 * registered VM recorded in that same state.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJob;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.DatastoreHolder;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.ralvidex.nbr.controller.vmware.utils.free.Task;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Action whose state must be a RecoveryState and whose job must be a VmwareJobTicket; execute and
 * cleanup cast to both without checking.
 */
public class TapeRecoverVmAction extends ActionBase {
    /**
     * Single quotes become underscores before URL escaping, so the name cannot close the
     * single-quoted strings it is placed in by the register command.
     */
    private static String escapeVmName(String name) {
        return StringUtils.escapeUrlChars(name.replaceAll("'", "_"));
    }

    /**
     * Folder and file-system name for the VM, built from the name with quotes replaced, the target
     * API version and the fixed "SSH" tag; it names the VM folder, the disk folders and the .vmx
     * file.
     */
    private static String escapedVmFolderName(String name, String apiVersion) {
        return StringUtils.buildVmFsName(name.replaceAll("'", "_"),
                apiVersion,
                "SSH");
    }

    /**
     * Runs one recovery pass: fetch backup metadata, sync config and files into local state,
     * create and register the VM on the first run, then rebuild the current disk list used by
     * later steps.
     */
    private void doExecute(VmwareJobTicket vmwareJob, RecoveryState recovery) throws ActionException {
        TapeBackupRecoveryJob recovery_job = vmwareJob.getTapeBackupRecoveryJob();

        // Only resource-pool and ESX targets are accepted; any other type fails before any remote
        // request is sent.
        if (recovery_job.getTargetHostInfo().getType() != Constants.TYPE.RESOURCE_POOL &&
            recovery_job.getTargetHostInfo().getType() != Constants.TYPE.ESX)
        {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }

        PrimaryProtocol.Request.Builder request =
            BackupProtocolUtils.readBackupRequest(vmwareJob,
                                                  recovery,
                                                  vmwareJob.getSourceTransporter(),
                                                  recovery_job.getSourceBackupDataStorage(),
                                                  recovery_job.getSourceBackupObject().getIdentifier(),
                                                  vmwareJob.getSourceSavepoint());

        // The handler is keyed by the request id and collects the backup, hint, config name, files
        // and disks that the transporter returns.
        RecoverVmSessionHandler session_handler = new RecoverVmSessionHandler(request.getId());
        final int CONNECT_TIMEOUT = 60;
        final int IDLE_TIMEOUT = 300;
        final int CONNECT_RETRIES = 3;
        // Retry interval arguments work out to 60 * 1000 = 60000 and 60 * 5000 = 300000, with
        // three connect attempts and a 300 idle timeout.
        new RemoteConnection(recovery_job.getUuid(), session_handler)
            .setConnectRetries(CONNECT_RETRIES)
            .setConnectRetryInterval(CONNECT_TIMEOUT * 1000L, CONNECT_TIMEOUT * 5000L)
            .setIdleTimeout(IDLE_TIMEOUT)
            .send(vmwareJob.getSourceTransporter(), request, vmwareJob.getStopToken());

        // Both the backup and its hint are needed later (the hint supplies the version for the
        // .vmx), so a session that fills in neither or only one counts as a corrupted backup
        // object.
        if ((null == session_handler.getBackup()) || (null == session_handler.getHint())) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // download config, compare version with previous
        VmwareBackup.Vm tape_backup_config = null;

        ByteString config = null;
        String config_file_name = session_handler.getConfigName();

        try {
            // downloadFile swallows non-stop failures after deleting the partial file, so the
            // existence check below is how a failed download is detected here.
            downloadFile(vmwareJob, recovery, config_file_name);

            if (false == FileUtils.exists(config_file_name)) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
            }

            config = FileUtils.read(config_file_name);

            // A config that does not parse as VmwareBackup.Vm is reported as a corrupted backup
            // object, the same as a missing one.
            tape_backup_config = VmwareBackup.Vm.parseFrom(config);
        }
        catch (InvalidProtocolBufferException e) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // if config changed, then store new name in state
        boolean need_config = false;

        // A null hash is treated as a change, so the config is always kept when it cannot be
        // hashed.
        byte[] hash = HashUtils.hash(config);

        if (null != hash) {
            if (false == HashUtils.test(hash, recovery.getConfigHash())) {
                recovery.setConfigHash(hash);
                need_config = true; // config changed, reuse downloaded as new
            }
        }
        else {
            need_config = true;
        }

        // A changed config gets a fresh random name stored in the state; the downloaded file is
        // renamed rather than rewritten when it is still on disk.
        if (need_config) {
            recovery.setConfig(UUID.randomUUID().toString());

            if (FileUtils.exists(config_file_name)) {
                FileUtils.rename(config_file_name, recovery.getConfig());
            }
            else {
                FileUtils.store(recovery.getConfig(), config);
            }
        }
        else {
            // An unchanged config is not needed again, so the downloaded copy is deleted and the
            // previously stored config name stays in the state.
            FileUtils.delete(config_file_name);
        }

        // download changed files from current snapshot
        Map<String, BackupSessionHandler.FileHint> files_map = session_handler.getFiles();

        // For each file the transporter lists, the content comes inline from the hint or by
        // download; a new or changed file is stored under a random name and attached to its token.
        for (BackupSessionHandler.FileHint file_hint : files_map.values()) {
            FileToken file_token = null;

            if (recovery.getFileTokens().containsKey(file_hint.getKey())) {
                file_token = recovery.getFileToken(file_hint.getKey());
            }

            String file_name = file_hint.getId();
            ByteString file_content = file_hint.getContent();

            // Files that fail to download are skipped with continue, so their existing token,
            // including its current hash, is left as it was.
            if (null == file_content) {
                downloadFile(vmwareJob, recovery, file_name);

                if (false == FileUtils.exists(file_name)) {
                    continue;
                }

                file_content = FileUtils.read(file_name);
            }

            hash = HashUtils.hash(file_content);

            // if file changed, then store new name in state
            boolean push_file = (null == file_token);

            if (!push_file) {
                push_file = (false == HashUtils.test(hash, file_token.getHashLast()));
            }

            if (push_file) {
                String new_file_name = UUID.randomUUID().toString();

                if (FileUtils.exists(file_name)) {
                    FileUtils.rename(file_name, new_file_name);
                }
                else {
                    FileUtils.store(new_file_name, file_content);
                }

                // Inline content is dropped once it has been written to disk, so the hint no
                // longer holds the bytes.
                file_hint.setContent(null);

                if (null != file_token) {
                    file_token.pushFile(new_file_name).setLabel(file_hint.getLabel());
                }
                else {
                    file_token = recovery.addFileToken(file_hint.getKey(), file_hint.getLabel(), new_file_name);
                }
            }

            // Every processed file records its current hash, whether or not a new copy was pushed.
            file_token.setHashCurrent(hash);
        }

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupConfig={2}",
                new Object[]{vmwareJob.getJob().getUuid(), getClass().getSimpleName(),
                             PluginInfoService.getService().getObjectDump(tape_backup_config)});

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupDisks={2}",
                new Object[]{vmwareJob.getJob().getUuid(), getClass().getSimpleName(),
                             session_handler.getDisksMap()});

        Map<String, Vm.DiskTicket> initial_disks_tickets = new HashMap<>(session_handler.getDisksMap().size());

        // Only disks whose normalized label appears in the recovery disk mapping get a ticket;
        // unmapped disks are left out of creation and of the state built below.
        for (String uuid : session_handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint disk_hint = session_handler.getDisksMap().get(uuid);

            if (vmwareJob.getRecoveryMapping().getVdiskMapping()
                .containsKey(StringUtils.normalizeDiskLabel(disk_hint.getLabel())))
            {
                String disk_name = disk_hint.getDisk();

                   Vm.DiskTicket disk_ticket = new Vm.DiskTicket()
                    .setUuid(uuid)
                    .setLatestFileName(disk_name)
                    .setCapacity(disk_hint.getCapacity())
                    .setLabel(disk_hint.getLabel());

                // A disk recovered on an earlier run carries its stored target base into the
                // ticket, which later makes disk creation start from that file instead of an empty
                // disk.
                DiskState disk_state = recovery.getDisksState().get(uuid);

                if (null != disk_state) {
                    disk_ticket.setTargetLatestFileName(disk_state.getTargetBase());
                }

                initial_disks_tickets.put(uuid, disk_ticket);
            }
        }

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupRecoveryMappingDisks={2}",
                new Object[]{vmwareJob.getJob().getUuid(), getClass().getSimpleName(),
                             initial_disks_tickets});

        ArrayList<String> script = new ArrayList<>();
        String remote_vm_folder_path = null;
        VmwareService vmwareVcService = vmwareJob.getVmwareTarget();
        String target_vm_name = escapeVmName(recovery_job.getTargetVmName());
        String target_vm_fs_name = escapedVmFolderName(recovery_job.getTargetVmName(),
                                                       vmwareVcService.getApiVersion());
        Vm.OperationTicket restore_ticket = new Vm.OperationTicket().setName(target_vm_name)
                .setFsVmName(target_vm_fs_name)
                .setNicsMap(vmwareJob.getRecoveryMapping().getVnicMapping())
                .setDisksMap(vmwareJob.getRecoveryMapping().getVdiskMapping())
                .setDisksTickets(initial_disks_tickets)
                .setDatastore(vmwareJob.getRecoveryMapping().getDatastoreUuid())
                .setDatacenter(recovery_job.getTargetHostInfo().getDatacenterUuid())
                .setGenerateMac(recovery_job.isGenerateMac())
                .setFullRestore(recovery_job.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
                .setForceThinDisks(recovery_job.isConvertToThinDisk())
                .setStopToken(vmwareJob.getStopToken());
        String vm_mor = null;

        // Only the first run builds the VM on the host; later runs take the VM reference already
        // stored in the state.
        if (recovery.isFirstRun()) {
            try {
                DatastoreHolder holder = new DatastoreHolder(restore_ticket.getDatastore(),
                                                             vmwareVcService.getServerConnection());

                // Prefers the datastore URL; if it is not under /vmfs/volumes/, the path is
                // rebuilt from the datastore id, e.g. id "ds1" and name "MyVm" give
                // "/vmfs/volumes/ds1/MyVm".
                remote_vm_folder_path = holder.getUrl() + "/" + target_vm_fs_name;

                if (false == remote_vm_folder_path.startsWith("/vmfs/volumes/")) {
                    remote_vm_folder_path = "/vmfs/volumes/" + restore_ticket.getDatastore() + "/" + target_vm_fs_name;
                }

                String config_file = remote_vm_folder_path + "/" + target_vm_fs_name + ".vmx";

                ArrayList<String> vm_config = Vm.buildConfig(target_vm_fs_name,
                                                             session_handler.getHint().getVersion(),
                                                             tape_backup_config,
                                                             restore_ticket,
                                                             vmwareVcService);

                try {
                    // The command fails when the folder already exists, since the test is false;
                    // the catch below turns an SSH_COMMAND_FAILURE from this step into
                    // ALREADY_EXISTS.
                    script.add("[ ! -e '" + remote_vm_folder_path + "' ] && mkdir '" + remote_vm_folder_path + "'");
                    new Task("CheckFolder", recovery_job.getTargetHostInfo()).execute(script, vmwareJob.getStopToken());
                }
                catch (ActionException ex) {
                    if (ex.getReason().equals(ActionException.FailureReason.SSH_COMMAND_FAILURE)) {
                        // Clearing the path before throwing keeps the cleanup handler below from
                        // deleting a folder this run did not create.
                        remote_vm_folder_path = null;
                        throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS)
                                .setHint(recovery_job.getTargetVmName());
                    }
                    else {
                        throw ex;
                    }
                }

                // A disk is created only when its label is in the disk map and it has a disk type;
                // the datastore holder is rebuilt when the disk's datastore differs from the
                // current one.
                for (Vm.DiskTicket disk_ticket : initial_disks_tickets.values()) {
                    if ((false != restore_ticket.getDisksMap().containsKey(disk_ticket.getLabel())) &&
                        (null != disk_ticket.getDiskType()))
                    {
                        if ((null == holder) || (false == holder.getMor().getValue().equals(restore_ticket.getDisksMap().get(disk_ticket.getLabel())))) {
                            holder = new DatastoreHolder(restore_ticket.getDisksMap().get(disk_ticket.getLabel()),
                                                         vmwareVcService.getServerConnection());
                        }

                        String remote_disk_folder_path = holder.getUrl() + "/" + target_vm_fs_name;

                        if (false == remote_disk_folder_path.startsWith("/vmfs/volumes/")) {
                            remote_disk_folder_path = "/vmfs/volumes/" + restore_ticket.getDisksMap().get(disk_ticket.getLabel()) + "/" + target_vm_fs_name;
                        }

                        String remote_disk_file_name = "'" + remote_disk_folder_path + "/" + disk_ticket.getUuid() + ".vmdk'";
                        String adapter_type = "";

                        // The adapter type option is added only when the API version compares
                        // lower than "6.0" as a string, e.g. "5.5".
                        if (restore_ticket.getApiVersion().compareTo("6.0") < 0) {
                            adapter_type = "-a " + disk_ticket.getAdapterType();
                        }

                        script.clear();
                        // Unlike the VM folder step, an existing disk folder is accepted here,
                        // since several disks and the VM itself may share the same folder.
                        script.add("if [ -e '" + remote_disk_folder_path + "' ]; then true; else mkdir '" + remote_disk_folder_path + "'; fi");

                        // A disk with a previously recovered target file is built from that file
                        // with -r; otherwise a new disk of the stored capacity is created.
                        if (null != disk_ticket.getTargetLatestFileName()) {
                            // base on the previously recovered disk
                            script.add("vmkfstools -r '" + disk_ticket.getTargetLatestFileName() + "' " + adapter_type + " " + remote_disk_file_name);
                        }
                        else {
                            // create a new disk
                            script.add("vmkfstools -c " + disk_ticket.getCapacity() / 1024L + "K -d " + disk_ticket.getDiskType() + " " + adapter_type + " " + remote_disk_file_name);
                        }

                        new Task("CreateDisk", recovery_job.getTargetHostInfo()).execute(script, vmwareJob.getStopToken());
                    }
                }

                script.clear();

                // The .vmx is created empty first, then filled by printf commands that append to
                // it.
                script.add("touch '" + config_file + "'");

                StringBuilder sb_format = new StringBuilder();
                StringBuilder sb_exec = new StringBuilder();

                // Each config line becomes one quoted printf argument with a matching "%s\n" in
                // the format; once the argument text passes 512 characters a command is flushed,
                // so long configs are split over several appended printf calls.
                for (String param: vm_config) {
                    sb_format.append("%s\n");
                    sb_exec.append("'");
                    sb_exec.append(StringUtils.escapeAttributeForFreeEsxi(param));
                    sb_exec.append("' ");

                    if (sb_exec.length() > 512) {
                        sb_exec.insert(0, "printf '" + sb_format.toString() + "' ");
                        sb_exec.append(" >>'" + config_file + "'");

                        script.add(sb_exec.toString());

                        sb_format.setLength(0);
                        sb_exec.setLength(0);
                    }
                }

                // Flushes the lines that did not reach the 512-character threshold inside the
                // loop.
                if (sb_exec.length() > 0) {
                    sb_exec.insert(0, "printf '" + sb_format.toString() + "' ");
                    sb_exec.append(" >>'" + config_file + "'");

                    script.add(sb_exec.toString());
                }

                new Task("CreateVMX", recovery_job.getTargetHostInfo()).execute(script, vmwareJob.getStopToken());
                script.clear();

                // For a resource-pool target the host info uuid is passed as an extra register
                // argument; for an ESX target the VM is registered with path and name only.
                if (recovery_job.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
                    script.add("vim-cmd /solo/register '" + config_file + "' '" + target_vm_name + "' " + recovery_job.getTargetHostInfo().getUuid());
                }
                else {
                    script.add("vim-cmd /solo/register '" + config_file + "' '" + target_vm_name + "'");
                }

                // The output of the register task is kept as the VM reference stored in the state
                // and used for remapping and cleanup.
                vm_mor = new Task("RegisterVM", recovery_job.getTargetHostInfo()).execute(script, vmwareJob.getStopToken());
            }
            catch (ActionException ex) {
                // On any failure while building the VM, the VM folder is removed if one was set,
                // cleanup errors are ignored, and the original exception is rethrown.
                try {
                    script.clear();

                    if (remote_vm_folder_path != null && !remote_vm_folder_path.isEmpty()) {
                        script.add("rm -rf '" + remote_vm_folder_path + "'");
                    }

                    // The cleanup task gets no stop token, unlike the build steps.
                    new Task("CleanupVM",
                             recovery_job.getTargetHostInfo()).execute(script, null);
                }
                catch (ActionException ignored) {
                }

                throw ex;
            }

            logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} CreatedVmDisks={2}",
                    new Object[]{vmwareJob.getJob().getUuid(),
                                 getClass().getSimpleName(),
                                 initial_disks_tickets});
        }
        else {
            vm_mor = recovery.getRecoveredVmMor();
        }

        // The reference is stored on every run, so cleanup can find the VM whether it was created
        // now or earlier.
        recovery.setRecoveredVmMor(vm_mor);

        Vm.remapTargetDisks(vm_mor, restore_ticket, vmwareVcService);

        // The initial disk states, keyed by uuid, are written only on the first run, capturing the
        // source and target base files that later runs compare against.
        if (recovery.isFirstRun()) {
            for (Vm.DiskTicket disk_ticket : initial_disks_tickets.values()) {
                DiskState disk_state = recovery.newDisk();

                disk_state.setUuid(disk_ticket.getUuid())
                    .setSourceBase(disk_ticket.getLatestFileName())
                    .setTargetBase(disk_ticket.getTargetLatestFileName())
                    .setCapacity(disk_ticket.getCapacity())
                    .setLabel(disk_ticket.getLabel());

                recovery.setDiskState(disk_ticket.getUuid(), disk_state); // track initial state separately
            }
        }

        // The current disk list is rebuilt from scratch on every run from the mapped disk tickets.
        recovery.getCurrentDisksState().clear();

        HashSet<String> datastores = new HashSet<>();

        for (Vm.DiskTicket disk_ticket : initial_disks_tickets.values()) {
            DiskState disk_state = recovery.newDisk();

            disk_state.setUuid(disk_ticket.getUuid())
                .setTargetCurrent(disk_ticket.getTargetLatestFileName())
                .setCapacity(disk_ticket.getCapacity())
                .setLabel(disk_ticket.getLabel());

            String latest_filename = disk_ticket.getLatestFileName();

            // A disk with no latest source file is marked to be skipped; otherwise its datastore
            // name is taken from the bracketed prefix of the target file name, e.g. "[ds1]
            // MyVm/a.vmdk" gives "ds1".
            if ((null != latest_filename) && (false == latest_filename.isEmpty())) {
                disk_state.setSourceCurrent(latest_filename);

                datastores.add(disk_ticket.getTargetLatestFileName().substring(1, disk_ticket.getTargetLatestFileName().indexOf(']')));
            }
            else {
                disk_state.setShouldSkip(true);
            }

            recovery.addCurrentDisk(disk_state);
        }

        // Hot-add is evaluated only when the job uses target hot-add, from the target transporter
        // VM, the collected datastores and whether the transporter mode is HOT_ADD.
        if (vmwareJob.utilizeTargetHotAdd()) {
            recovery.setAllowHotAdd(Vm.requiresHotAdd(vmwareJob.getTargetVmwareTransporter().getVmMorId(),
                                                      datastores,
                                                      (JobConstants.TRANSPORTER_MODE.HOT_ADD == vmwareJob.getTransporterMode()),
                                                      vmwareVcService));
        }
    }

    @Override
    public void execute(JobTicket job, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket) job, (RecoveryState) state);
        }
        catch (VmwareActionException e) {
            // Host-side failures from the VM build are mapped here; timeouts and connection
            // problems point at the target.
            switch (e.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error15, e, RoleHint.target()));
                    break;

                case INSUFFICIENT_RESOURCES:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error233, e));
                    break;

                case NO_DISK_SPACE:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error28, e));
                    break;

                case ALREADY_EXISTS:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error29, e));
                    break;

                case FILE_NAME_TOO_LONG:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error35, e));
                    break;

                case FILE_TOO_LARGE:
                    // The hint is cast to String and the datastore name extracted from it for the
                    // message.
                    e.setEvent(job.getEvent().create(NotificationService.ID.error37, e, StringHint.of(StringUtils.extractDatastoreName((String) e.getHint()))));
                    break;

                case RESTRICTED_TO_MANAGEMENT:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error36, e, RoleHint.target()));
                    break;

                default:
                    break;
            }

            throw e;
        }
        catch (ActionException e) {
            switch (e.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Transporter connection failures use a different event when the job has a
                    // direct-connect transporter.
                    if (job.hasDirectConnectTransporter()) {
                        e.setEvent(job.getEvent().create(NotificationService.ID.novpn2, e, RoleHint.source()));
                    }
                    else {
                        e.setEvent(job.getEvent().create(NotificationService.ID.error13, e, RoleHint.source()));
                    }
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error52, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error99, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error100, e, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error5, e, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error6, e, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error85, e, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error8, e, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error98, e, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error72, e));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error4, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error71, e));
                    break;

                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    e.setEvent(job.getEvent().create(NotificationService.ID.error17, e));
                    break;

                default:
                    break;
            }

            throw e;
        }
    }

    @Override
    public void cleanup(JobTicket job, ExecutionState<?> state) throws ActionException {
        TapeBackupRecoveryJob recovery_job = ((VmwareJobTicket) job).getTapeBackupRecoveryJob();

        if (null != ((RecoveryState) state).getRecoveredVmMor()) {
            final String vm_mor = ((RecoveryState) state).getRecoveredVmMor();

            try {
                ArrayList<String> commands = new ArrayList<>(1);
                commands.add("vim-cmd /vmsvc/destroy " + vm_mor);
                new Task("CleanupVM", recovery_job.getTargetHostInfo()).execute(commands, null);
            }
            catch (ActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ex);
            }

            ((RecoveryState) state).setRecoveredVmMor(null);
        }
    }

    /**
     * Streams one backup file from the source transporter into a local file of the same name with
     * a single connect attempt.
     */
    protected static void downloadFile(JobTicket job, ExecutionState<?> state, String fileName) throws ActionException {
        final int CONNECT_TIMEOUT = 60;
        final int IDLE_TIMEOUT = 300;

        try {
            // The channel is closed by try-with-resources before any catch runs, so the delete
            // below acts on a closed file.
            try (WritableByteChannel stream = FileUtils.writeChannel(fileName, false)) {
                PrimaryProtocol.Request.Builder request =
                        BackupProtocolUtils.fileDownloadRequest(job,
                                                                state,
                                                                job.getSourceTransporter(),
                                                                job.getSourceBackupDataStorage(),
                                                                job.getSourceBackup(),
                                                                job.getSourceSavepoint(),
                                                                fileName);

                DownloadSessionHandler fileRetrievingHandler = new DownloadSessionHandler(request.getId(),
                                                                                          stream,
                                                                                          null);

                new RemoteConnection(job.getUuid(), fileRetrievingHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(IDLE_TIMEOUT)
                    .send(job.getSourceTransporter(),
                          request,
                          job.getStopToken());
            }
        }
        catch (ActionException e) {
            // A failed download leaves no local file; only a stop is rethrown, other action
            // failures are swallowed and callers detect them by the missing file.
            FileUtils.delete(fileName);
            if (e instanceof StoppedActionException) {
                throw e;
            }
        }
        catch (IOException e) {
            // Local I/O errors such as failing to open or close the file become INTERNAL_ERROR.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
        }
    }
}
