/*
 * Restores a virtual machine from a tape backup onto a Nutanix target. execute first opens a
 * session with the source transporter to learn the backup's layout, then downloads and parses the
 * VM configuration and stores it and the auxiliary files under fresh random names when their
 * hashes change. It then builds disk tickets from the vdisk mapping, creates the VM only on the
 * first run, and rebuilds the disk entries in RecoveryState for later steps. Failures get a
 * notification event attached before they are rethrown. cleanup deletes the VM recorded in state,
 * commit reports it to the watchdog, and downloadFile is the shared helper for fetching single
 * files.
 */
package com.ralvidex.nbr.controller.nutanix.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryJob;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.nutanix.backup.remote.protocol.NutanixBackup;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Vm;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Job-engine action with three entry points that share one RecoveryState: execute records the
 * recovered VM uuid there, and cleanup and commit read it back.
 */
public class TapeRestoreVmAction extends ActionBase {

    /**
     * The order matters: later steps read what the session handler gathered, and the disk state is
     * rebuilt only after the VM uuid is known.
     */
    private void doExecute(NutanixJobTicket ticket, RecoveryState state) throws ActionException {
        TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();

        // Asks for the recovery job's source backup object at the ticket's savepoint, sent through
        // the source transporter.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket, state,
                ticket.getSourceTransporter(),
                recover.getSourceBackupDataStorage(), recover.getSourceBackupObject().getIdentifier(),
                ticket.getSourceSavepoint());

        // Keyed by the request id, the handler gathers the backup, hint, config name, file hints
        // and disk hints reported by the session.
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());

        // Connection tuning for this session: 3 connect attempts, 60 * 1000L = 60000 between
        // attempts, 300 * 1000L = 300000 as the retry interval timeout, and an idle timeout of
        // 300.
        int CONNECT_RETRIES = 3;
        long CONNECT_RETRY_INTERVAL = 60 * 1000L;
        long CONNECT_RETRY_INTERVAL_TIMEOUT = 300 * 1000L;
        int IDLE_TIMEOUT = 300;

        // The handler's fields are read only after send returns, so the checks below must stay
        // after this call.
        new RemoteConnection(recover.getUuid(), handler)
                .setConnectRetries(CONNECT_RETRIES)
                .setConnectRetryInterval(CONNECT_RETRY_INTERVAL, CONNECT_RETRY_INTERVAL_TIMEOUT)
                .setIdleTimeout(IDLE_TIMEOUT)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        /* Fail action if config has not been retrieved. */
        if (null == handler.getBackup()
                || null == handler.getHint()) {
            // In execute this reason maps to an event created with an empty hint array rather than
            // a source role hint.
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // Declared outside the try so the parsed backup and raw bytes stay usable in the hashing
        // and logging steps below.
        NutanixBackup.Vm vmBackup = null;

        ByteString config = null;
        String configFileName = handler.getConfigName();

        try {
            configFileName = handler.getConfigName();
            // downloadFile deletes the file and returns normally on a non-stop failure, so the
            // existence check that follows is the only way to detect it.
            downloadFile(ticket, state, configFileName);

            if (false == FileUtils.exists(configFileName)) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
            }

            config = FileUtils.read(configFileName);
            // A malformed protobuf throws InvalidProtocolBufferException, which the catch below
            // turns into the same corrupted-object failure as a missing file.
            vmBackup = NutanixBackup.Vm.parseFrom(config);
            // The raw config bytes are saved into state only on the first run; later runs leave
            // the saved copy as it is.
            if (state.isFirstRun()) {
                state.setBackupConfig(config);
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        /*
         * Store the configuration file under a new name if its hash changed,
         * otherwise drop the downloaded copy.
         */
        boolean needConfig = false;
        // A null hash cannot be compared, so the config is then always treated as new. Example: on
        // a second run with an unchanged config, test matches the stored hash, needConfig stays
        // false and the downloaded copy is deleted, while state.getConfig still names the copy
        // stored earlier.
        byte[] hash = HashUtils.hash(config);
        if (null != hash) {
            if (false == HashUtils.test(hash, state.getConfigHash())) {
                state.setConfigHash(hash);
                needConfig = true;
            }
        } else {
            needConfig = true;
        }

        if (needConfig) {
            // The stored copy gets a random name; the downloaded file is renamed to it if still
            // present, otherwise the bytes read above are written out.
            state.setConfig(UUID.randomUUID().toString());
            if (FileUtils.exists(configFileName)) {
                FileUtils.rename(configFileName, state.getConfig());
            } else {
                FileUtils.store(state.getConfig(), config);
            }
        } else {
            FileUtils.delete(configFileName);
        }

        // Each file hint either carries its content from the session stream or must be fetched
        // separately by its id.
        Map<String, BackupSessionHandler.FileHint> files = handler.getFiles();
        for (BackupSessionHandler.FileHint file : files.values()) {
            FileToken token = null;
            // Tokens are keyed by the hint's key, so a file seen in an earlier run keeps its token
            // and its file history.
            if (state.getFileTokens().containsKey(file.getKey())) {
                token = state.getFileToken(file.getKey());
            }

            String fileName = file.getId();
            ByteString fileContent = file.getContent();

            /*
             * If file has not been retrieved download it. Else use file
             * retrieved from stream.
             */
            if (null == fileContent) {
                downloadFile(ticket, state, fileName);
                if (false == FileUtils.exists(fileName)) {
                    // A file that cannot be downloaded is skipped; its token, if any, keeps its
                    // old current hash.
                    continue;
                }
                fileContent = FileUtils.read(fileName);
            }

            /*
             * Determine should file be updated. In case of new or changed
             * file update it in storage.
             */
            hash = HashUtils.hash(fileContent);

            // A file is stored again only when it has no token yet or its hash differs from the
            // token's last hash. Example: token hashLast H1, new content hashes to H2, so the file
            // is saved under a new random name and that name is pushed onto the existing token.
            if (null == token || false == HashUtils.test(hash, token.getHashLast())) {
                String newFileName = UUID.randomUUID().toString();
                if (FileUtils.exists(fileName)) {
                    FileUtils.rename(fileName, newFileName);
                } else {
                    FileUtils.store(newFileName, fileContent);
                }

                // The content is kept on the hint so the bytes read from disk stay available after
                // the file is renamed.
                file.setContent(fileContent);
                if (null != token) {
                    token.pushFile(newFileName).setLabel(file.getLabel());
                } else {
                    token = state.addFileToken(file.getKey(), file.getLabel(), newFileName);
                }
            }

            // Runs for unchanged files too, so each token's current hash reflects this run.
            token.setHashCurrent(hash);
        }

        // The parsed config is dumped through the plugin info service so the restore input can be
        // traced in the log.
        logInfo(PluginInfoService.Component.GENERAL,
                "[{0}] {1} TapeBackupConfig={2}",
                ticket.getJob().getUuid(),
                this.getClass().getSimpleName(),
                PluginInfoService.getService().getObjectDump(vmBackup));

        logInfo(PluginInfoService.Component.GENERAL,
                "[{0}] {1} TapeBackupDisks={2}",
                ticket.getJob().getUuid(),
                this.getClass().getSimpleName(),
                handler.getDisksMap());

        /* create disks inventory and operation tickets to recover vm */
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
        // Maps a disk label to a storage container uuid; disks whose label is absent are left out
        // of the restore entirely.
        Map<String, String> vDiskMapping = recover.getMappingInfo().getVdiskMapping();
        for (String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint diskHint = handler.getDisksMap().get(id);
            String diskLabel = diskHint.getLabel();
            if (vDiskMapping.containsKey(diskLabel)) {
                String latestFileName = diskHint.getDisk();

                // Uuid and backup uuid are both the disk's id from the backup, and the container
                // comes from the label mapping.
                Vm.DiskTicket diskTicket = new Vm.DiskTicket()
                        .setUuid(id)
                        .setBackupUuid(id)
                        .setLatestFileName(latestFileName)
                        .setCapacity(diskHint.getCapacity())
                        .setStorageContainerUuid(vDiskMapping.get(diskLabel))
                        .setLabel(diskHint.getLabel());

                // When the disk already has state from an earlier run, its target file, container
                // and attach-disk uuid replace the values from the mapping, so the same target is
                // reused.
                DiskState currentDiskState = state.getCurrentDisksState().get(id);
                if (currentDiskState != null) {
                    diskTicket.setTargetBaseFileName(currentDiskState.getTargetCurrent());
                    diskTicket.setTargetLatestFileName(currentDiskState.getTargetCurrent());
                    diskTicket.setStorageContainerUuid(currentDiskState.getStorageContainerUuid());
                    diskTicket.setTargetAttachDiskUuid(currentDiskState.getTargetAttachDiskUuid());
                }

                disksTickets.put(id, diskTicket);
            }
        }

        logInfo(PluginInfoService.Component.GENERAL,
                "[{0}] {1} TapeBackupRecoveryMappingDisks={2}",
                ticket.getJob().getUuid(),
                this.getClass().getSimpleName(),
                disksTickets);

        // The restore ticket carries the target name, MAC generation flag, NIC and disk mappings,
        // and the disk tickets built above.
        Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
                .setName(recover.getTargetVmName())
                .setGenerateMac(recover.isGenerateMac())
                .setNicsMap(recover.getMappingInfo().getVnicMapping())
                .setDisksMap((HashMap<String, String>) recover.getMappingInfo().getVdiskMapping())
                .setDisksTickets(disksTickets);
        // Full restore is set only for the production recovery type; any other type gives false.
        restoreTicket.setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION);

        NutanixService service = ticket.getNutanixTarget();
        String recoveryVmUuid = null;
        // Only the first run creates the VM through Vm.restore; later runs reuse the uuid already
        // recorded in state, so no second VM is created.
        if (state.isFirstRun()) {
            GetDtoUhuraVmConfigDTO recoverVm = Vm.restore(state, vmBackup, restoreTicket, service);
            recoveryVmUuid = recoverVm.getUuid();

            logInfo(PluginInfoService.Component.GENERAL,
                    "[{0}] {1} CreatedVmDisks={2}",
                    ticket.getJob().getUuid(),
                    this.getClass().getSimpleName(),
                    disksTickets);
        } else {
            recoveryVmUuid = state.getRecoveredVm();
        }

        // Recorded before the watchdog report so cleanup can find and delete the VM if a later
        // step fails.
        state.setRecoveredVm(recoveryVmUuid);
        // Registers the recovered VM with the watchdog as a target-side object.
        ticket.getWatchdog().reportCreation(
                new ReportCreationRequest()
                        .setObjectType(Constants.TYPE.VM)
                        .setIdentifier(state.getRecoveredVm())
                        .setRoleHint(RoleHint.target()));

        // Both disk collections are cleared and rebuilt only from the disk tickets, so disks
        // filtered out by the mapping drop out of state.
        state.getCurrentDisksState().clear();
        state.getDisksState().clear();

        for (Vm.DiskTicket disk : disksTickets.values()) {
            // Each rebuilt disk entry takes its target file from the ticket's latest target name,
            // which came from earlier state when there was one.
            DiskState recovered = state.newDisk();
            recovered.setUuid(disk.getBackupUuid())
                    .setLabel(disk.getLabel())
                    .setTargetCurrent(disk.getTargetLatestFileName())
                    .setCapacity(disk.getCapacity());
            String latest = disk.getLatestFileName();
            // A disk with a null or empty latest backup file has no source to read and is marked
            // to be skipped instead.
            if (null != latest && !latest.isEmpty()) {
                recovered.setSourceCurrent(latest);
            } else {
                recovered.setShouldSkip(true);
            }
            recovered.setStorageContainerUuid(disk.getStorageContainerUuid()).setSourceDiskUuid(disk.getUuid());
            recovered.setTargetAttachDiskUuid(disk.getTargetAttachDiskUuid());
            state.addCurrentDisk(recovered);
            // Indexed by backup uuid, the same key used to look up the current disk state above.
            state.setDiskState(disk.getBackupUuid(), recovered);
        }
    }

    /**
     * Casts the ticket and state to the Nutanix types; other types fail with a ClassCastException
     * before any work is done.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((NutanixJobTicket) ticket, (RecoveryState) state);
        } catch (NutanixActionException ex) {
            // Reasons not listed here leave the exception without an event, but it is rethrown in
            // every case.
            switch (ex.getNutanixReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error15, ex, RoleHint.target()));
                    break;
                case MAC_ADDRESS_ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error219, ex, RoleHint.target()));
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Source-side reasons carry a source role hint; corrupted objects, missing restore
            // points, corrupted disks, repository IO and decompression failures use an empty hint
            // array.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // The event chosen depends on whether the ticket has a direct-connect
                    // transporter.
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
                // Also reached when the session gave no backup or hint, or when the config file
                // was missing or unparsable.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error72, ex, new Hint[0]));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error71, ex, new Hint[0]));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error17, ex, new Hint[0]));
                    break;
            }

            throw ex;
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        NutanixService service = ((NutanixJobTicket) ticket).getNutanixTarget();
        String vmUuid = ((RecoveryState) state).getRecoveredVm();
        if (null == vmUuid) {
            return;
        }

        // The removal is reported only after deleteVm succeeds; a failed delete is logged and not
        // rethrown.
        try {
            service.deleteVm(vmUuid);
            ticket.getWatchdog().reportRemoval(
                    new ReportRemovalRequest()
                            .setObjectType(Constants.TYPE.VM)
                            .setIdentifier(vmUuid));
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.NUTANIX, ex);
        }
        ((RecoveryState) state).setRecoveredVm(null);
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Reports the recovered VM's identifier as removed to the watchdog without deleting the VM
        // itself.
        ticket.getWatchdog().reportRemoval(
                new ReportRemovalRequest()
                        .setObjectType(Constants.TYPE.VM)
                        .setIdentifier(((RecoveryState) state).getRecoveredVm()));
    }

    /**
     * The file is written to the local path named by fileName and overwrites any existing content.
     * On a transfer failure the file is deleted and, unless the job was stopped, the method returns
     * normally, so callers must check whether the file exists.
     */
    protected static void downloadFile(JobTicket ticket, ExecutionState<?> state, String fileName) throws ActionException {
        // CONNECT_TIMEOUT is passed to setWriteTimeout, not to a connect setting.
        int CONNECT_TIMEOUT = 60;
        int IDLE_TIMEOUT = 300;

        // try-with-resources closes the channel before either catch block runs, so the delete
        // below acts on a closed file.
        try (WritableByteChannel stream = FileUtils.writeChannel(fileName, false)) {
            // Built from the ticket's own source storage, backup and savepoint, with the file name
            // as the item to fetch.
            PrimaryProtocol.Request.Builder request = BackupProtocolUtils.fileDownloadRequest(ticket, state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(), ticket.getSourceBackup(), ticket.getSourceSavepoint(), fileName);
            // The handler writes the received bytes into the channel opened above.
            DownloadSessionHandler fileRetrievingHandler = new DownloadSessionHandler(request.getId(), stream, null);
            // Only one connection attempt is made, unlike the session in doExecute.
            new RemoteConnection(ticket.getUuid(), fileRetrievingHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(IDLE_TIMEOUT)
                    .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        } catch (ActionException ex) {
            // A failed download other than a stop is not an error; the partial file is removed.
            FileUtils.delete(fileName);
            // A stop must propagate so the job halts rather than going on with a missing file.
            if (ex instanceof StoppedActionException) {
                throw ex;
            }
        } catch (IOException ex) {
            // Failures opening or closing the local channel become INTERNAL_ERROR, keeping the
            // IOException as the cause.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }

    }

}
