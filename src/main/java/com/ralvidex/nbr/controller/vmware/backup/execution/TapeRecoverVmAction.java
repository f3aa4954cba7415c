/*
 * Restores a virtual machine from a tape backup as one step of a recovery job, and turns failures
 * into notification events. doExecute asks the source transporter to read the backup and downloads
 * and parses the VM configuration. It copies a changed config and changed side files into
 * RecoveryState under random names, then builds a disk and file recovery plan from the session
 * handler's hints, keeping only disks named in the job's disk mapping. The VM is created only on
 * the first run; later runs rebuild the VM reference from the stored MOR value, and every run
 * rebuilds the current-disk list. execute wraps doExecute with event mapping, cleanup destroys
 * whatever VM the state still points at, and downloadFile serves both download paths and removes a
 * partial file after a failed transfer.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution;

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
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.*;

/**
 * Keeps no fields; everything that must carry over between runs lives in the RecoveryState passed
 * to each call.
 */
public class TapeRecoverVmAction extends ActionBase {

    /*****************/
    /*  Private methods  */
    /*****************/

    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
        // The job definition supplies the target-side settings (VM name, host type, recovery type,
        // template and thin-disk flags); the source side comes from the ticket.
        TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();
        // The request id joins the ticket UUID with the next remote-call index taken from the
        // state, so repeated read requests in the same state get different ids.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket.getUuid() + "-" + state.nextRemoteCallIndex(), state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(), ticket.getSourceBackup(), ticket.getSourceSavepoint());
        // The handler collects the backup, hint, config name, side files and disk hints from the
        // reply; all of them are read after send returns.
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // Read requests get three connect retries with retry-interval values of 60 000 and 300
        // 000, and the same idle timeout value as downloadFile's IDLE_TIMEOUT; the stop token lets
        // the job abort the call.
        new RemoteConnection(recover.getUuid(), handler).setConnectRetries(3).setConnectRetryInterval(60 * 1000, 300 * 1000).setIdleTimeout(300).send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        // Without both a backup and a hint there is nothing to restore, so the final else branch
        // fails with TRANSPORTER_BACKUP_OBJECT_CORRUPTED.
        if ((null != handler.getBackup()) && (null != handler.getHint())) {
            String configFileName;
            VmwareBackup.Vm vmwareBackup = null;
            ByteString config = null;
            configFileName = handler.getConfigName();
            try {
                // downloadFile swallows every failure except a stop and deletes the partial file,
                // so the existence check below is how a failed config download is detected.
                downloadFile(ticket, state, configFileName);
                if (false == FileUtils.exists(configFileName))
                    throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
                config = FileUtils.read(configFileName);
                // A config that does not parse as a Vm message lands in the catch and is reported
                // as a corrupted backup object, the same as a missing file.
                vmwareBackup = VmwareBackup.Vm.parseFrom(config);
            } catch (InvalidProtocolBufferException e) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
            }
            // Keep the config in state only when its hash changed
            boolean needConfig = false;
            // A null hash cannot be compared with the stored one, so it is handled as changed
            // content and the config is stored again.
            byte[] hash = HashUtils.hash(config);
            if (null != hash) {
                // When the hash matches the one already in state, the stored config is kept and
                // the fresh download is deleted below.
                if (false == HashUtils.test(hash, state.getConfigHash())) {
                    state.setConfigHash(hash);
                    needConfig = true;
                }
            } else {
                needConfig = true;
            }
            // The new config gets a fresh random UUID as its file name; the downloaded file is
            // renamed to it, or the bytes are written there if no local file exists.
            if (needConfig) {
                // we need a
                // config here
                state.setConfig(UUID.randomUUID().toString());
                // Move wanted object into blob
                if (FileUtils.exists(configFileName))
                    FileUtils.rename(configFileName, state.getConfig());
                else
                    FileUtils.store(state.getConfig(), config);
            } else {
                // We have config in state, just remove intermediate file
                FileUtils.delete(configFileName);
            }
            // Move additional files to state
            Map<String, BackupSessionHandler.FileHint> files = handler.getFiles();
            // Each side file either comes inline in its hint (content not null) or must be
            // downloaded by its id; a new version is stored only when its content hash differs
            // from the token's last hash.
            for (BackupSessionHandler.FileHint file : files.values()) {
                FileToken token = null;
                // token stays null for a key seen for the first time; the store branch below then
                // creates it, so token is never null when setHashCurrent runs.
                if (state.getFileTokens().containsKey(file.getKey()))
                    token = state.getFileToken(file.getKey());
                String fileName;
                ByteString fileContent;
                // Candidate file content
                fileName = file.getId();
                fileContent = file.getContent();
                // Inline content skips the download, and then no local file exists, so the store
                // branch writes the bytes instead of renaming a file.
                if (null == fileContent) {
                    // A file whose download fails is skipped: its token is not touched and its
                    // hint keeps null content, which is later copied into its FileTicket.
                    downloadFile(ticket, state, fileName);
                    // NB! The file may be missing
                    if (false == FileUtils.exists(fileName))
                        continue; // skip
                    fileContent = FileUtils.read(fileName);
                }
                // Compare content hash with the last stored one
                hash = HashUtils.hash(fileContent);
                // Example: the downloaded content hashes differently from token.getHashLast(), so
                // it is moved to a new UUID name and becomes the newest version; with an equal
                // hash nothing new is stored and only the current hash is set.
                if ((null == token) || (false == HashUtils.test(hash, token.getHashLast()))) {
                    // Store new file version in the state
                    String newFileName = UUID.randomUUID().toString();
                    // Move file
                    if (FileUtils.exists(fileName))
                        FileUtils.rename(fileName, newFileName);
                    else
                        FileUtils.store(newFileName, fileContent);
                    // Keep content for restore
                    file.setContent(fileContent);
                    // An existing token gets the new file appended and its label refreshed; a new
                    // key gets a token created with that file as its first entry.
                    if (null != token)
                        token.pushFile(newFileName)
                                .setLabel(file.getLabel());
                    else
                        token = state.addFileToken(file.getKey(), file.getLabel(), newFileName);
                }
                // Set for both changed and unchanged content, recording which version this run
                // uses.
                token.setHashCurrent(hash);
            }
            // Logs a dump of the parsed config, tagged with the job UUID and the class name, like
            // the other log lines here.
            logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupConfig={2}", new Object[]{ticket.getJob()
                    .getUuid(), getClass().getSimpleName(), PluginInfoService.getService()
                    .getObjectDump(vmwareBackup)});
            logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupDisks={2}", new Object[]{ticket.getJob()
                    .getUuid(), getClass().getSimpleName(), handler.getDisksMap()});
            // Recovery mapping
            final Map<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>(handler.getDisksMap()
                    .size());
            // Only disks whose normalized label is a key of the job's vdisk mapping enter the
            // plan; any other disk in the backup is left out.
            for (String id : handler.getDisksMap()
                    .keySet()) {
                BackupSessionHandler.DiskHint diskHint = handler.getDisksMap()
                        .get(id);
                if (ticket.getRecoveryMapping()
                        .getVdiskMapping()
                        .containsKey(StringUtils.normalizeDiskLabel(diskHint.getLabel()))) {
                    String latestFileName;
                    // Convert the rest into recovery plan
                    // Get latest file name
                    latestFileName = diskHint.getDisk();
                    // The handler's map key becomes the disk ticket UUID, the same key used for
                    // DiskState entries, which ties the plan to the state.
                    Vm.DiskTicket vmDisk = new Vm.DiskTicket().setUuid(id)
                            .setLatestFileName(latestFileName)
                            .setCapacity(diskHint.getCapacity())
                            .setLabel(diskHint.getLabel());
                    // On a later run the DiskState recorded on the first run supplies the target
                    // base file name; on the first run no entry exists yet and the target name is
                    // left unset here.
                    DiskState disk = state.getDisksState()
                            .get(id);
                    if (null != disk)
                        vmDisk.setTargetLatestFileName(disk.getTargetBase());
                    disksTickets.put(id, vmDisk);
                }
            }
            logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupRecoveryMappingDisks={2}", new Object[]{ticket.getJob()
                    .getUuid(), getClass().getSimpleName(), disksTickets});
            // A file ticket is built for every hint, skipped ones included, using content that was
            // inline or was set in the loop above.
            HashMap<String, Vm.FileTicket> fileTickets = new HashMap<>();
            for (BackupSessionHandler.FileHint file : handler.getFiles()
                    .values())
                fileTickets.put(file.getKey(), new Vm.FileTicket(file.getKey()).setLabel(file.getLabel())
                        .setContent(file.getContent()));
            logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupRelatedFiles={2}", new Object[]{ticket.getJob()
                    .getUuid(), getClass().getSimpleName(), fileTickets});
            // Merges the target mappings (NICs, disks, VM folder, datastore) from the recovery
            // mapping with the target-host settings from the job; full restore is set only for the
            // PRODUCTION recovery type.
            Vm.OperationTicket restoreTicket = new Vm.OperationTicket().setName(recover.getTargetVmName())
                    .setNicsMap(ticket.getRecoveryMapping()
                            .getVnicMapping())
                    .setDisksMap(ticket.getRecoveryMapping()
                            .getVdiskMapping())
                    .setVmFolder(ticket.getRecoveryMapping()
                            .getVmFolder())
                    .setDisksTickets(disksTickets)
                    .setFiles(fileTickets)
                    .setDatastore(ticket.getRecoveryMapping()
                            .getDatastoreUuid())
                    .setDatacenter(recover.getTargetHostInfo()
                            .getDatacenterUuid())
                    .setGenerateMac(recover.isGenerateMac())
                    .setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
                    .setForceThinDisks(recover.isConvertToThinDisk())
                    .setEventListener(ticket.getEvent());
            // Exactly one placement is set from the target type: cluster, resource pool or ESX
            // host; any other type fails with NOT_SUPPORTED before anything is created in VMware.
            if (recover.getTargetHostInfo()
                    .getType() == Constants.TYPE.CLUSTER)
                restoreTicket.setCluster(recover.getTargetHostInfo()
                        .getUuid());
            else if (recover.getTargetHostInfo()
                    .getType() == Constants.TYPE.RESOURCE_POOL) {
                restoreTicket.setResourcePool(recover.getTargetHostInfo()
                        .getUuid());
            } else if (recover.getTargetHostInfo()
                    .getType() == Constants.TYPE.ESX)
                restoreTicket.setHost(recover.getTargetHostInfo()
                        .getUuid());
            else
                throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
            VmwareService vmware = ticket.getVmwareTarget();
            ManagedObjectReference vmMor = null;
            // A repeated run must not create a second VM, so only the first run restores and later
            // runs reuse the MOR value stored in state.
            if (state.isFirstRun()) {
                // Vm.restore receives the hint's version, the parsed config and the operation
                // ticket, and returns the MOR of the new VM.
                vmMor = Vm.restore(handler.getHint()
                        .getVersion(), vmwareBackup, restoreTicket, vmware);
                // Mark VM disk entries according to info from handler
                logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} CreatedVmDisks={2}", new Object[]{ticket.getJob()
                        .getUuid(), getClass().getSimpleName(), disksTickets});
                // Base disk states are recorded once, on the first run, pairing source and target
                // base file names for each planned disk; later runs read the target base back when
                // building the plan.
                for (Vm.DiskTicket disk : disksTickets.values()) {
                    DiskState diskState = state.newDisk();
                    diskState.setUuid(disk.getUuid())
                            .setSourceBase(disk.getLatestFileName())
                            .setTargetBase(disk.getTargetLatestFileName())
                            .setCapacity(disk.getCapacity())
                            .setLabel(disk.getLabel());
                    state.setDiskState(disk.getUuid(), diskState);
                }
            } else {
                // Get VM from state
                vmMor = new ManagedObjectReference();
                // Only the stored value and the type are needed to address the existing VM; the
                // type must name a virtual machine object.
                vmMor.setValue(state.getRecoveredVmMor());
                vmMor.setType("VirtualMachine");
            }
            // Set VM MOR to state for simple cleanup
            state.setRecoveredVmMor(vmMor.getValue());
            // Template conversion happens only on the first run, right after creation; a
            // RemoteException from the VMware call is reported as CONVERT_VM_TEMPLATE_FAILURE.
            if (state.isFirstRun() && recover.isSourceVmTemplate()) {
                // Convert into template
                try {
                    VirtualMachine vm = Vm.newObject(vmMor.getValue(), vmware);
                    vm.markAsTemplate();
                } catch (RemoteException e) {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONVERT_VM_TEMPLATE_FAILURE);
                }
            }
            // The current-disk list is rebuilt from scratch on every run, so entries left by an
            // earlier run do not remain.
            state.getCurrentDisksState()
                    .clear();
            // Collects the names of datastores that hold target disks, for the hot-add decision at
            // the end.
            HashSet<String> datastores = new HashSet<String>();
            for (Vm.DiskTicket disk : disksTickets.values()) {
                DiskState recovered = state.newDisk();
                recovered.setUuid(disk.getUuid())
                        .setTargetCurrent(disk.getTargetLatestFileName())
                        .setCapacity(disk.getCapacity())
                        .setLabel(disk.getLabel());
                // A disk with no source file name, or with a source name but no target name, is
                // still added to the list but marked shouldSkip.
                String latest = disk.getLatestFileName();
                if ((null != latest) && (false == latest.isEmpty())) {
                    // Example: target name "[ds1] vm/vm.vmdk" gives datastore "ds1", the text
                    // between the leading bracket and the first ']'.
                    recovered.setSourceCurrent(latest);
                    // Register datastore of target disk for transporter hot
                    // add
                    if ((null != disk.getTargetLatestFileName()) && (!disk.getTargetLatestFileName()
                            .isEmpty()))
                        datastores.add(disk.getTargetLatestFileName()
                                .substring(1, disk.getTargetLatestFileName()
                                        .indexOf(']')));
                    else
                        recovered.setShouldSkip(true);
                } else {
                    recovered.setShouldSkip(true);
                }
                state.addCurrentDisk(recovered);
            }
            // Hot add is decided once, on the first run, and only when the ticket allows target
            // hot add; the third argument tells Vm.requiresHotAdd whether the transporter mode is
            // HOT_ADD.
            if (state.isFirstRun() && ticket.utilizeTargetHotAdd()) {
                state.setAllowHotAdd(Vm.requiresHotAdd(ticket.getTargetVmwareTransporter()
                        .getVmMorId(), datastores, JobConstants.TRANSPORTER_MODE.HOT_ADD == ticket.getTransporterMode(), vmware));
            }
        } else
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
    }

    /*****************/
    /*  Overridden methods  */
    /*****************/

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // The casts expect a VmwareJobTicket and a RecoveryState; other types fail with
        // ClassCastException before any work starts.
        try {
            doExecute((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (VmwareActionException ex) {
            // Each known VMware reason gets an event attached; any other reason is rethrown with
            // no event.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    // TIMEOUT and CONNECTION share one event, with the target role hint.
                    ex.setEvent(ticket.getEvent()
                            .create(error15, ex, RoleHint.target()));
                    break;
                case INSUFFICIENT_RESOURCES:
                    ex.setEvent(ticket.getEvent()
                            .create(error233, ex));
                    break;
                case NO_DISK_SPACE:
                    ex.setEvent(ticket.getEvent()
                            .create(error28, ex));
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent()
                            .create(error29, ex));
                    break;
                case FILE_NAME_TOO_LONG:
                case INVALID_NAME:
                    ex.setEvent(ticket.getEvent()
                            .create(error35, ex));
                    break;
                case FILE_TOO_LARGE:
                    // The exception hint is cast to String and reduced to a datastore name for the
                    // message, so a FILE_TOO_LARGE exception must carry a String hint.
                    ex.setEvent(ticket.getEvent()
                            .create(error37, ex, StringHint.of(StringUtils.extractDatastoreName((String) ex.getHint()))));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent()
                            .create(error36, ex, RoleHint.target()));
                    break;
                default:
                    // No cause
            }
            // Rethrown in every case, event attached or not, so callers still see the failure.
            throw ex;
        } catch (ActionException ex) {
            // Source-side transporter and repository reasons mostly get the source role hint;
            // object-corruption, decompression and target-creation reasons carry no role.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection failures use a different event when the ticket has a
                    // direct-connect transporter.
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent()
                                .create(novpn2, ex, RoleHint.source()));
                    else
                        ex.setEvent(ticket.getEvent()
                                .create(error13, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent()
                            .create(error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent()
                            .create(error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent()
                            .create(error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent()
                            .create(error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent()
                            .create(error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent()
                            .create(error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent()
                            .create(error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent()
                            .create(error98, ex, RoleHint.source()));
                    break;
                // doExecute itself raises this reason for an empty reply and for a missing or
                // unparsable config.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent()
                            .create(error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent()
                            .create(error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent()
                            .create(error71, ex));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent()
                            .create(error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent()
                            .create(error17, ex));
                    break;
                case TARGET_OBJECT_CANNOT_BE_CREATED:
                    ex.setEvent(ticket.getEvent()
                            .create(error21, ex));
                    break;
                default:
                    // No cause
            }
            throw ex;
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Destroys the restored VM only when a MOR was recorded; clearing it afterwards makes a
        // second cleanup do nothing.
        if (null != ((RecoveryState) state).getRecoveredVmMor()) {
            Vm.destroy(((RecoveryState) state).getRecoveredVmMor(), ((VmwareJobTicket) ticket).getVmwareTarget(), null);
            ((RecoveryState) state).setRecoveredVmMor(null);
        }
    }

    /**
     * Downloads fileName from the source backup into a local file of the same name. Failures other
     * than a stop are swallowed after the file is deleted, so callers test for the file's
     * existence; stops and local I/O errors still propagate.
     */
    protected static void downloadFile(JobTicket ticket, ExecutionState<?> state, String fileName) throws ActionException {
        // Passed as the write timeout of the connection.
        final int CONNECT_TIMEOUT = 60;
        final int IDLE_TIMEOUT = 5 * 60;
        try {
            // The channel is opened before the request so the handler can stream into it;
            // try-with-resources closes it before the catch blocks delete anything.
            try (WritableByteChannel stream = FileUtils.writeChannel(fileName, false)) {
                PrimaryProtocol.Request.Builder request = BackupProtocolUtils.fileDownloadRequest(ticket, state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(), ticket.getSourceBackup(), ticket.getSourceSavepoint(), fileName);
                DownloadSessionHandler fileRetrievingHandler = new DownloadSessionHandler(request.getId(), stream, null);
                // Only one connect retry for downloads, against three for the read request in
                // doExecute.
                new RemoteConnection(ticket.getUuid(), fileRetrievingHandler).setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(IDLE_TIMEOUT)
                        .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
            }
        } catch (ActionException ex) {
            // Remove the partial file; callers check whether the file exists. A stop is passed on.
            FileUtils.delete(fileName);
            // A stop must propagate so the job halts rather than treating the file as merely
            // missing.
            if (ex instanceof StoppedActionException) {
                throw ex;
            }
        } catch (IOException ex) {
            // Failures opening or closing the local file become INTERNAL_ERROR; no delete happens
            // on this path.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }
}
