/*
 * Prepares the EBS volumes for restoring an EC2 instance from a tape backup. It fetches the backup
 * metadata from the source transporter, then downloads the instance config and agent files and
 * records their hashes in the recovery state. After that it creates or reuses one tagged volume
 * per selected disk. execute runs doExecute and attaches a notification event to the failure
 * before rethrowing it; commit reports every recorded volume id to the watchdog as a removal
 * without deleting it, while cleanup deletes those volumes and clears their ids. Disk states, file
 * tokens and the config hash are kept in the RecoveryState across runs, and they decide what a
 * later run reuses.
 */
package com.ralvidex.nbr.controller.aws.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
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

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Declares no fields of its own, so commit and cleanup act only on the disk states that execute
 * left in the RecoveryState they are given.
 */
public class TapePrepareVolumesAction extends ActionBase {

    /**
     * The order of steps matters. The session handler must be filled before the config name, agent
     * files and disk map can be read. The config must be parsed before the device mappings can be
     * walked. Disk states must be stored before the final pass marks leftover disks as skipped.
     */
    private void doExecute(final AwsJobTicket ticket, final RecoveryState state) throws ActionException {
        final AwsEc2TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();

        // download and parse metadata
        final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
                ticket.getSourceTransporter(),
                recover.getSourceBackupDataStorage(),
                recover.getSourceBackupObject().getIdentifier(),
                ticket.getSourceSavepoint());
        // The handler gathers the backup object, config file name, agent file hints and disk map
        // from the metadata session; all of them are read right after send returns.
        final RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // The connection is attempted up to 3 times, with a retry interval bounded by 60000 and
        // 300000 milliseconds; the stop token lets a job stop interrupt the send.
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // A session that produced no backup object is treated as a corrupted backup, which execute
        // turns into the error72 event.
        if(null == handler.getBackup()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // target data
        final Ec2Service service = ticket.getEc2Target();
        // dataZone is the availability zone of the transporter's own instance, looked up from its
        // instance id; targetZone is the zone the ticket asks to restore into.
        final String dataZone = Vm.newObject(service.getTransporter().getInstanceId(), service).getPlacement().getAvailabilityZone();
        final String targetZone = ticket.extractTargetAvailabilityZone();

        // tags
        final HashMap<String, String> tags = new HashMap<>(3);
        // One map is reused for every volume, with room for three tags; the origin tag is
        // overwritten for each device mapping before tagging.
        tags.put("Name", MessageFormat.format("Recovered volume {0}", ticket.getUuid()));
        tags.put("Ralvidex.Description", MessageFormat.format("Created by {0} on {1}. Do not delete this volume if not sure.", PluginInfoService.getService().getProductName(), ticket.getTimestamp()));

        // calculate config hash
        Ec2Backup.Instance backup = null;
        ByteString config = null;
        // The config is downloaded into a local file named after the handler's config name.
        // downloadFile swallows failed downloads, so the existence check right after it is the
        // only failure signal.
        String configFileName = handler.getConfigName();
        try {
            downloadFile(ticket, state, configFileName);
            if (!FileUtils.exists(configFileName)) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
            }

            config = FileUtils.read(configFileName);
            // The state keeps the raw config bytes only after they parse as an instance
            // description; a parse failure is reported as a corrupted backup object.
            backup = Ec2Backup.Instance.parseFrom(config);
            state.setBackupConfig(config);
        } catch (InvalidProtocolBufferException e) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // The config is stored again when its hash differs from the one saved in the state, and
        // then the saved hash is replaced. A null hash also forces storing, but the saved hash is
        // left as it was.
        boolean needConfig = false;
        byte[] hash = HashUtils.hash(config);
        if(null != hash) {
            if(!HashUtils.test(hash, state.getConfigHash())) {
                state.setConfigHash(hash);
                needConfig = true;
            }
        } else {
            needConfig = true;
        }

        // A changed config is kept under a fresh random file name recorded in the state, by
        // renaming the downloaded file or by writing the bytes if no such file exists. An
        // unchanged config needs no new copy, so the downloaded file is deleted.
        if(needConfig) {
            state.setConfig(UUID.randomUUID().toString());
            if(FileUtils.exists(configFileName)) {
                FileUtils.rename(configFileName ,state.getConfig() );
            } else {
                FileUtils.store(state.getConfig(), config);
            }
        } else {
            FileUtils.delete(configFileName);
        }

        // calculate agent files hashes
        final Map<String, BackupSessionHandler.FileHint> files = handler.getFiles();
        // Each agent file is matched to a file token by its key. Its content comes inline from the
        // handler, or else from a download. A file whose download leaves nothing behind is
        // skipped, and its token's current hash is left unchanged.
        for(BackupSessionHandler.FileHint file : files.values()) {
            FileToken token = null;
            if(state.getFileTokens().containsKey(file.getKey())) {
                token = state.getFileToken(file.getKey());
            }

            String fileName = file.getId();
            ByteString fileContent = file.getContent();
            if(null == fileContent) {
                downloadFile(ticket, state, fileName);
                if(!FileUtils.exists(fileName)) {
                    continue;
                }

                fileContent = FileUtils.read(fileName);
            }

            hash = HashUtils.hash(fileContent);
            // A new version is stored when there is no token yet or when the hash differs from the
            // token's last hash. The content goes under a new random name, which is pushed onto
            // the existing token or used to create a new one.
            if(null == token || !HashUtils.test(hash, token.getHashLast())) {
                String newFileName = UUID.randomUUID().toString();
                if (FileUtils.exists(fileName)) {
                    FileUtils.rename(fileName, newFileName);
                } else {
                    FileUtils.store(newFileName, fileContent);
                }

                // Caching the content on the hint means later readers of the handler's files see
                // it without downloading again.
                file.setContent(fileContent);

                if(null != token) {
                    token.pushFile(newFileName).setLabel(file.getLabel());
                } else {
                    token = state.addFileToken(file.getKey(), file.getLabel(), newFileName);
                }
            }
            // Every file that reached this point gets its current hash recorded, whether or not a
            // new version was stored.
            token.setHashCurrent(hash);
        }

        // Logs a dump of the parsed instance config and then the disk map the transporter
        // reported, both keyed by the job id.
        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupConfig={2}",
                ticket.getJob().getUuid(),
                this.getClass().getSimpleName(),
                PluginInfoService.getService().getObjectDump(backup));

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupDisks={2}",
                ticket.getJob().getUuid(),
                this.getClass().getSimpleName(),
                handler.getDisksMap());

        // create volumes
        // iterate over disk to fill device list in recovery state
        for (Ec2Backup.Instance.DeviceMapping mapping : backup.getDeviceMappingList()) {
            // A device mapping becomes a volume only if it passes three checks. It must not be
            // ephemeral, its id must appear in the handler's disk map, and the job's volume
            // mapping must hold TRUE for its device name.
            final String id = mapping.getId();
            // Skip ephemeral disks from volume create
            if (Ec2Backup.Instance.DeviceMapping.DiskType.EPHEMERAL == mapping.getType()) {
                PluginInfoService.getService().info(PluginInfoService.Component.AWS, "mapping skip", mapping.getId());
                continue;
            }
            // Skip disks not included in restore job
            if (!(handler.getDisksMap().containsKey(id) && recover.getVolumeMapping().containsKey(mapping.getDevice()) && recover.getVolumeMapping().get(mapping.getDevice()))) {
                PluginInfoService.getService().info(PluginInfoService.Component.AWS, "mapping skip", mapping.getId());
                continue;
            }
            // if disk is empty skip it. just create disk
            boolean isEmpty = (null == handler.getDisksMap().get(id).getDisk() || handler.getDisksMap().get(id).getDisk().isEmpty());
            // see if there is DiskState object
            DiskState disk = state.getCurrentDisksState().get(id);
            // create disk
            String volume = "";
            // A disk state already stored under this id means an earlier run created the volume,
            // so that volume id is reused instead of creating a second volume.
            if (disk == null) {
                // Volumes with data are created in the transporter's zone, presumably so the
                // transporter can attach and write them; empty volumes go straight to the target
                // zone. Capacity is rounded up to whole GiB, e.g. 8589934592 bytes gives 8.
                volume = service.createVolume(isEmpty ? targetZone : dataZone,
                        (int) Math.ceilDiv(mapping.getCapacity(), 1024L * 1024L * 1024L),
                        ticket.convertToMagnetic() ? "standard" : Vm.convertVolumeType(mapping.getType()),
                        mapping.getIops(),
                        ticket.getStopToken());
            } else {
                volume = disk.getTargetVolume();
            }
            // report volume creation
            ticket.getWatchdog().reportCreation(new ReportCreationRequest()
                    .setObjectType(Constants.TYPE.VOLUME)
                    .setIdentifier(volume)
                    .setRoleHint(service.getRole()));

            // tagging
            tags.put("Ralvidex.Origin", mapping.getVolumeId());
            // Every volume, new or reused, is reported to the watchdog with the target role and
            // then tagged with the shared name, description and per-device origin tags.
            service.applyTags(volume, tags);
            // New disk states start with the DiffBaseAction NONE base action and record the device
            // name as label and the backup's capacity in bytes.
            if (disk == null) {
                // create state
                disk = state.newDisk();
                disk.setTargetVolume(volume)
                        .setUuid(id)
                        .setLabel(mapping.getDevice())
                        .setCapacity(mapping.getCapacity())
                        .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.NONE);
            }
            // process disk only if it is not empty and has a target volume
            if (!isEmpty) {
                // Only disks with backup data and a non-empty volume id take part in later
                // processing. Empty disks are still created as volumes, but they are always marked
                // to be skipped.
                disk.setSourceCurrent(handler.getDisksMap().get(id).getDisk());
                if (volume == null || volume.isEmpty()) {
                    disk.setShouldSkip(true);
                } else {
                    disk.setShouldSkip(false);
                }
            } else {
                disk.setShouldSkip(true);
            }

            // Only a first run adds disks to the current-disks list; later runs update the
            // existing entry by uuid through setDiskState.
            if (state.isFirstRun()) {
                state.addCurrentDisk(disk);
            }
            state.setDiskState(disk.getUuid(), disk);
        }

        // update state information about disks to be removed from recover machine
        if(!state.isFirstRun()) {
            // On a later run, any stored disk that the transporter no longer reported is marked to
            // be skipped, so later steps leave it alone.
            for(DiskState volume: state.getCurrentDisksState().values()) {
                if(!handler.getDisksMap().keySet().contains(volume.getUuid())) {
                    volume.setShouldSkip(true);
                }
            }
        }

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupRecoveryMappingDisks={2}",
                ticket.getJob().getUuid(),
                this.getClass().getSimpleName(),
                state.getCurrentDisksState());
    }

    @Override
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        // The casts require the AWS ticket and recovery state types. A stop is rethrown unchanged
        // so it carries no notification event, and the AWS handler must stay ahead of the general
        // ActionException handler.
        try {
            doExecute((AwsJobTicket) ticket, (RecoveryState) state);
        } catch (AwsActionException ex) {
            // Connection failures name the target role and carry the message. Timeouts and
            // credential failures use error169 with localized text, plain errors carry the
            // message, and any other reason names only the target role.
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex, RoleHint.target(), StringHint.of(ex.getMessage())));
                    break;
                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex, LocalizedStringHint.of("notification.error169.text.timeout")));
                    break;
                case CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex, LocalizedStringHint.of("notification.error169.text.permission")));
                    break;
                case ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex, StringHint.of(ex.getMessage())));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex, RoleHint.target()));
                    break;
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Transporter connection failures map to novpn2 when the ticket has a direct-connect
            // transporter and to error13 otherwise. Reasons not listed here are rethrown with no
            // event set.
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
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error177, ex));
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }

    /**
     * The volumes themselves are kept here. Each disk state with a volume id only produces a
     * removal report to the watchdog.
     */
    private void doCommit(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        for(DiskState volume: state.getCurrentDisksState().values()) {
            if(null != volume.getTargetVolume()) {
                ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
                        .setObjectType(Constants.TYPE.VOLUME)
                        .setIdentifier(volume.getTargetVolume()));
            }
        }
    }

    @Override
    public void commit(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        doCommit((AwsJobTicket) ticket, (RecoveryState) state);
    }

    /**
     * Each volume is deleted on a best-effort basis. A removal is reported only when deleteVolume
     * returns true, a failure is logged at debug level without stopping the loop, and the id is
     * cleared in every case, so a repeated cleanup does not try that volume again.
     */
    private void doCleanup(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        Ec2Service service = ticket.getEc2Target();
        for(DiskState volume: state.getCurrentDisksState().values()) {
            if(null != volume.getTargetVolume()) {
                try {
                    if(service.deleteVolume(volume.getTargetVolume(), true)) {
                        ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
                                .setObjectType(Constants.TYPE.VOLUME)
                                .setIdentifier(volume.getTargetVolume()));
                    }
                } catch (ActionException ignore) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ignore);
                }
                volume.setTargetVolume(null);
            }
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((AwsJobTicket) ticket, (RecoveryState) state);
    }

    /**
     * The file is written under the given name as the session streams it. The connection gets a
     * single retry, a write timeout of 60 and an idle timeout of 300.
     */
    protected static void downloadFile(JobTicket ticket, ExecutionState<?> state, String fileName) throws ActionException {
        final int CONNECT_TIMEOUT = 60;
        final int IDLE_TIMEOUT = 300;
        // The try-with-resources channel is closed before either catch clause runs, so the partial
        // file is no longer open when it is deleted.
        try (WritableByteChannel stream = FileUtils.writeChannel(fileName, false)) {
            final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.fileDownloadRequest(ticket, state, ticket.getSourceTransporter(),
                    ticket.getSourceBackupDataStorage(),
                    ticket.getSourceBackup(),
                    ticket.getSourceSavepoint(),
                    fileName);
            final DownloadSessionHandler fileRetrievingHandler = new DownloadSessionHandler(request.getId(), stream, null);
            new RemoteConnection(ticket.getUuid(), fileRetrievingHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(IDLE_TIMEOUT)
                    .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        } catch (ActionException ex) {
            // A failed download is swallowed here: the partial file is removed and the method
            // returns normally, so callers detect failure only by checking that the file does not
            // exist afterwards. A stop of the job is passed on after the partial file is removed.
            FileUtils.delete(fileName);
            if (ex instanceof StoppedActionException) {
                throw ex;
            }
        } catch (IOException ex) {
            // An IOException from opening or closing the local file is not swallowed like a
            // session failure; it is raised as an internal error.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }
}
