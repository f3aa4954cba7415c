/*
 * Carries out backup repository operations by turning each service call into a request message for
 * a remote transporter, then turning the reply or failure back into a response object. Each public
 * operation that sends a request wraps its work in SetupPlugin and a finally-block CleanupPlugin,
 * and builds a request with a fresh random id. It then sends it through the sendRequest overloads,
 * which pick the transporter host, attach a session handler that collects the reply, set
 * connection timeouts and retries, and add a debug flag when the transporter logs at DEBUG level.
 * Transport failures arrive as ActionException, are logged, and are mapped to a
 * REPOSITORY_CALL_ERROR by translateException; create and executeMaintenance apply their own rules
 * first. The self-backup methods send two requests in sequence whose ids share one random prefix,
 * and a group of factory methods builds restore sessions wired with this plugin's shared services.
 */
package com.ralvidex.nbr.controller.backup;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectResumeVerificationRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectStartVerificationRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener.STATE;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResumeMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.execution.RepositoryRequestStopToken;
import com.ralvidex.nbr.controller.backup.flr.BackupFlrSessionImpl;
import com.ralvidex.nbr.controller.backup.nasflr.NasFlrSessionImpl;
import com.ralvidex.nbr.controller.backup.olr.Office365Olr;
import com.ralvidex.nbr.controller.backup.olr.Office365OlrGroup;
import com.ralvidex.nbr.controller.backup.olr.Office365OlrSessionImpl;
import com.ralvidex.nbr.controller.backup.olr.Office365OneDriveOlr;
import com.ralvidex.nbr.controller.backup.olr.Office365SharePointOlr;
import com.ralvidex.nbr.controller.backup.olr.Office365TeamsOlr;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.RepositorySessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.virtualmount.VirtualMountSessionImpl;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.Office365RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Declares no instance fields of its own; each operation builds its own request, handler and
 * connection from the inherited services and tenant id, so calls share only what PluginBase holds.
 */
public class RepositoryServiceImpl extends PluginBase implements RepositoryService {

    /**
     * Applied by prepareRemoteConnection as the write timeout of every connection (60); the
     * self-backup methods replace it afterwards with SELFBACKUP_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT = 60; // write timeout in seconds
    /**
     * Default idle timeout that prepareRemoteConnection sets for every command except
     * INIT_ENDPOINT with a repository; 900 seconds is 15 minutes.
     */
    private static final int IDLE_TIMEOUT = 900; // timeout for plugin calls in seconds
    /**
     * Fallback idle timeout for INIT_ENDPOINT, used by getInitEndpointTimeOut only when
     * PluginInfoService supplies no configured value.
     */
    private static final int INIT_TIMEOUT = 900; // timeout for init call in seconds
    /**
     * Upload chunk size in createSelfBackup: each request block carries at most 16000 bytes, so a
     * 40000-byte file goes out as 16000, 16000 and 8000.
     */
    private static final int BUF_SIZE = 16 * 1000;
    /**
     * Value handed to the caller's self-backup progress listener each time the download handler
     * signals it.
     */
    private static final int DOWNLOAD_STARTED = 0;
    /**
     * 1200 seconds (20 minutes), used as the write timeout on every self-backup connection in
     * place of CONNECT_TIMEOUT.
     */
    private static final int SELFBACKUP_TIMEOUT = 20 * 60;
    /**
     * 600 seconds, the idle timeout for the read request in getSelfBackup; the follow-up download
     * connection is not given it and keeps the value prepareRemoteConnection set.
     */
    private static final int SELFBACKUP_IDLE_TIMEOUT = 10 * 60;

    /**
     * Returns the base class's log name unchanged; the session factories below pass it to every
     * session they create.
     */
    @Override
    public String getLogName() {
        return super.getLogName();
    }

    public LogService getLogService() {
        return logService;
    }

    public ProductMetadataService getProductMetadataService() {
        return metadataService;
    }

    /**
     * Maps a transporter failure reason to the error code reported to callers. Several reasons
     * depend on the repository: PATH_MISSING and NETWORK switch codes on the repository's device
     * check, CREDENTIALS means a wrong encryption password when encryption is on, and PERM reads
     * as bad share credentials for cloud storage. For example,
     * TRANSPORTER_BACKUP_REPOSITORY_NETWORK on a repository that fails the device check yields
     * SHARE_UNREACHABLE. Reasons not listed fall to the default branch.
     */
    private static REPOSITORY_CALL_ERROR translateException(PluginBackupRepository br, ActionException ex) {
        switch (ex.getReason()) {
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                return REPOSITORY_CALL_ERROR.REPO_CORRUPTED;
            case TRANSPORTER_BACKUP_REPOSITORY_SHIFTED:
                return REPOSITORY_CALL_ERROR.REPO_SHIFTED;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                return REPOSITORY_CALL_ERROR.REPO_NOT_EXIST;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                if (br.isHpeDevice())
                    return REPOSITORY_CALL_ERROR.HPE_CATALYST_STORE_NOT_EXIST;
                else
                    return REPOSITORY_CALL_ERROR.PATH_NOT_EXIST;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                if (br.isHpeDevice())
                    return REPOSITORY_CALL_ERROR.HPE_CONNECTION_UNAVAILABLE;
                else
                    return REPOSITORY_CALL_ERROR.SHARE_UNREACHABLE;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                // With encryption on, a credentials failure is put down to the encryption password
                // rather than the share login.
                if (br.getUseEncryption())
                    return REPOSITORY_CALL_ERROR.INCORRECT_ENCRYPTION_PASSWORD;
                else
                    return REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                if (br.isCloudStorage())
                    return REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS;
                else
                    return REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION;
            // A read-only repository gets the same code as a permission failure on a local path.
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                return REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                return REPOSITORY_CALL_ERROR.REPO_IN_USE;
            // Every failure to reach the transporter itself, including an unusable address,
            // collapses into TRANSPORTER_UNAVAILABLE, the only code executeMaintenance treats as
            // retryable.
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                return REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE;
            case TRANSPORTER_BACKUP_REPOSITORY_CONSOLIDATION:
                return REPOSITORY_CALL_ERROR.MAINTENANCE_IN_PROGRESS;
            case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                return REPOSITORY_CALL_ERROR.NO_FREE_SPACE;
            case TRANSPORTER_RESOURCES_ERROR:
                return REPOSITORY_CALL_ERROR.NAS_INSUFFICIENT_RESOURCES;


            default:
                // A generic I/O failure counts as an unreachable share only for CIFS, NFS or S3
                // repositories; for other repositories, and for every other unlisted reason, the
                // code is OTHER.
                if ((br.isRemoteCifsShare() || br.isRemoteNfsShare() || br.isAmazonS3()) && ex.getReason().equals(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO))
                    return REPOSITORY_CALL_ERROR.SHARE_UNREACHABLE;
                return REPOSITORY_CALL_ERROR.OTHER;
        }
    }

    /**
     * Uses the same INIT_ENDPOINT exchange as attach, so the statistics are the handler's free,
     * capacity, allocated and consumed figures.
     */
    public RepositoryQueryResponse getBasicStats(PluginBackupRepository br) {
        return attach(br);
    }

    /**
     * Reads a single backup object by uuid with READ_OBJECT; the backup id goes into the source
     * endpoint next to the repository that createRequest placed there. Failures are logged and
     * returned as a translated error inside the response, not thrown.
     */
    public GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableConsumed) {
        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.READ_OBJECT, br);
            request.setSource(request.getSource().toBuilder().setBackup(Request.BackupInfo.newBuilder().setId(uuid)));
            // The consumed flag is sent only for INCREMENTAL_WITH_FULL_BACKUPS repositories; for
            // other storage types disableConsumed is ignored and flags stay 0. setFlags overwrites
            // here, which is harmless because sendRequest ORs the debug flag in later.
            if (DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == br.getDataStorageType()) {
                request.setFlags(disableConsumed ? 0x01 : 0x00);
            }
            RepositorySessionHandler handler = sendRequest(request, br);
            // The handler was filled while sendRequest ran, so the object is taken from it after
            // the call returns.
            return new GetBackupObjectResponse(handler.getBackup(uuid));
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new GetBackupObjectResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Lists the backup objects in the repository with LIST_REPOSITORY; the flag rule is the same
     * as in getBackupObject.
     */
    public GetBackupObjectsResponse getBackupObjects(PluginBackupRepository br, boolean disableConsumed) {
        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.LIST_REPOSITORY, br);
            if (DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == br.getDataStorageType()) {
                request.setFlags(disableConsumed ? 0x01 : 0x00);
            }
            RepositorySessionHandler handler = sendRequest(request, br);
            return new GetBackupObjectsResponse(handler.getBackups());
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new GetBackupObjectsResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Sends DELETE_REPOSITORY for the whole repository; success is an empty response with no
     * error.
     */
    public RepositoryResponse destroy(PluginBackupRepository br) {
        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.DELETE_REPOSITORY, br);
            sendRequest(request, br);
            return new RepositoryResponse();
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new RepositoryResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Deletes one backup object. The Java sub-request repeats the DELETE_OBJECT code as its action
     * and adds the entry type derived from the source type, so ONE_DRIVE sends USER_ONE_DRIVE and
     * an unmapped type sends UNDEFINED.
     */
    public RepositoryResponse destroyBackup(PluginBackupRepository br, String backupUuid, SOURCE_TYPE type) {
        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.DELETE_OBJECT, br);
            request.setSource(request.getSource().toBuilder().setBackup(Request.BackupInfo.newBuilder().setId(backupUuid)));
            request.setJava(PrimaryProtocol.Request.JavaRequest.newBuilder().setAction(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode()).setEntryType(toProtocolEntryTypeId(type)));
            sendRequest(request, br);
            return new RepositoryResponse();
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new RepositoryResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Sends DETACH_ENDPOINT for the repository; error handling matches the other single-request
     * operations.
     */
    public RepositoryResponse detach(PluginBackupRepository br) {
        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.DETACH_ENDPOINT, br);
            sendRequest(request, br);
            return new RepositoryResponse();
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new RepositoryResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Common starting point for requests: a random UUID id that also keys the session handler, the
     * command code, and a source endpoint holding only the repository description. Callers add
     * backup info, flags or a replacement repository to the returned builder before sending.
     */
    private PrimaryProtocol.Request.Builder createRequest(PrimaryProtocolExtender.Command command, PluginBackupRepository br) throws ActionException {
        return Request.newBuilder().setId(UUID.randomUUID().toString())
                .setCommand(command.getCode())
                .setSource(PrimaryProtocol.Request.Endpoint.newBuilder().setRepository(BackupProtocolUtils.buildRepository(br)));
    }

    /**
     * Deletes savepoints of one backup in up to two DELETE_OBJECT requests: corrupted savepoints
     * first, with the repository built for SAFE_OBJECTS_CLEANUP, then all others with the normal
     * repository description. For example, [A corrupted, B, C] sends points [A] and then [B, C]. A
     * savepoint whose state is null lands in the second group. If the first request fails, the
     * catch returns at once and the second group is never sent.
     */
    public RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest destroyRequest, SOURCE_TYPE type) {
        try {
            SetupPlugin();
            PluginBackupRepository br = destroyRequest.getBackupRepository();

            //Remove corrupted savepoints
            List<String> corrupted = destroyRequest.getSpDestroyList().stream()
                    .filter(val -> val.getState() == RepositoryConstants.SAVEPOINT_STATE.CORRUPTED)
                    .map(SavepointDestroyInfo::getUuid)
                    .collect(Collectors.toList());
            // An empty group sends nothing: a list with no corrupted savepoints issues only the
            // second request, and an empty list issues none and still reports success.
            if (!corrupted.isEmpty()) {
                PrimaryProtocol.Request.Builder request =
                        Request.newBuilder().setId(UUID.randomUUID().toString())
                                .setCommand(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
                                .setSource(
                                        Request.Endpoint.newBuilder()
                                                .setRepository(BackupProtocolUtils.buildRepository(br,
                                                        BackupProtocolUtils.OperationType.SAFE_OBJECTS_CLEANUP))
                                                .setBackup(Request.BackupInfo.newBuilder()
                                                        .setId(destroyRequest.getBackupUuid())
                                                        .addAllPoints(corrupted))
                                )
                                .setJava(
                                        PrimaryProtocol.Request.JavaRequest.newBuilder()
                                                .setAction(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
                                                .setEntryType(toProtocolEntryTypeId(type))
                                );
                sendRequest(request, br);
            }
            //Remove other savepoints
            List<String> points = destroyRequest.getSpDestroyList().stream()
                    .filter(val -> val.getState() != RepositoryConstants.SAVEPOINT_STATE.CORRUPTED)
                    .map(SavepointDestroyInfo::getUuid)
                    .collect(Collectors.toList());

            if (!points.isEmpty()) {
                PrimaryProtocol.Request.Builder request = Request.newBuilder().setId(UUID.randomUUID().toString())
                        .setCommand(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
                        .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                .setRepository(BackupProtocolUtils.buildRepository(br))
                                .setBackup(Request.BackupInfo.newBuilder()
                                        .setId(destroyRequest.getBackupUuid())
                                        .addAllPoints(points))
                        )
                        .setJava(
                                PrimaryProtocol.Request.JavaRequest.newBuilder()
                                        .setAction(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
                                        .setEntryType(toProtocolEntryTypeId(type))
                        );
                sendRequest(request, br);
            }
            return new RepositoryResponse();
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            // The repository is read again from the request because br is declared inside the try
            // block and is out of scope here.
            return new RepositoryResponse(translateException(destroyRequest.getBackupRepository(), ex));

        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Runs one CONSOLIDATE_REPOSITORY request whose flags depend on the class of the request,
     * waits for it under a stop token, then reports per-savepoint results. Repository-wide and
     * per-object maintenance use the same command and differ only in the backup id in the source
     * and the flag set.
     */
    private RepositoryResponse executeMaintenance(RepositoryMaintenanceRequest maintenanceRequest) throws GenericException {
        try {
            SetupPlugin();

            // The transporter is built here because this path calls the four-argument sendRequest
            // directly, which needs its own Transporter and stop token instead of the defaults of
            // the shorter overloads.
            Transporter transporter = new Transporter(maintenanceRequest.getBackupRepository().getHostInfo());
            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY,
                    maintenanceRequest.getBackupRepository());

            // For a start request each selected option ORs in its flag, so choosing repair and
            // verify sends repairFlag | verifyFlag; with nothing selected, flags stay at 0.
            if (maintenanceRequest instanceof RepositoryStartMaintenanceRequest) {
                RepositoryStartMaintenanceRequest maintenance = (RepositoryStartMaintenanceRequest) maintenanceRequest;
                if (maintenance.isCheckAndRepair())
                    request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateRepairFlag());
                if (maintenance.isConsolidate())
                    request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateCompactFlag());
                if (maintenance.isVerify())
                    request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateVerifyFlag());
            } else if (maintenanceRequest instanceof RepositoryResumeMaintenanceRequest) {
                request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateResumeOnlyFlag());
            } else if (maintenanceRequest instanceof BackupObjectMaintenanceRequest) {
                // Per-object maintenance is accepted only for the two incremental storage types;
                // any other type throws GenericException, and CleanupPlugin still runs through
                // finally.
                switch (maintenanceRequest.getBackupRepository().getDataStorageType()) {
                    case INCREMENTAL_WITH_FULL_BACKUPS:
                    case FOREVER_INCREMENTAL:
                        break;
                    default:
                        throw new GenericException("Not supported");
                }

                request.setSource(request.getSource().toBuilder().setBackup(Request.BackupInfo.newBuilder()
                        .setId(((BackupObjectMaintenanceRequest) maintenanceRequest).getBackupObjectUuid())));

                // A per-object request that is neither a resume nor a start of verification gets
                // no extra flag beyond the backup id.
                if (maintenanceRequest instanceof BackupObjectResumeVerificationRequest) {
                    request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateResumeOnlyFlag());
                } else if (maintenanceRequest instanceof BackupObjectStartVerificationRequest) {
                    request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateVerifyFlag());
                }
            } else {
                // Any request class not matched above is rejected before a connection is opened.
                throw new GenericException("Not supported");
            }
            // The handler is keyed by the request id and the repository id, and forwards progress
            // to the caller's listener while the transporter works.
            RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(), request.getSource().getRepository().getId(),
                    maintenanceRequest.getProgressListener());
            Office365RemoteConnection con = prepareRemoteConnection(maintenanceRequest.getBackupRepository(), handler, request);
            // Overrides the single connect retry from prepareRemoteConnection: up to five retries,
            // retry interval values of 60000 and 30000, and cancel sending enabled.
            con.setConnectRetryInterval(60 * 1000, 30 * 1000);
            con.setConnectRetries(5);
            con.setSendCancel(true);
            // RepositoryRequestStopToken wraps the maintenance request so the caller can stop the
            // call; a stop surfaces as StoppedActionException and becomes CALL_STOPPED.
            sendRequest(con, request, transporter, new RepositoryRequestStopToken(maintenanceRequest));

            // Results are reported only when a listener is set and the send completed; a failed or
            // stopped call leaves the try block before this point.
            MaintenanceListener listener = maintenanceRequest.getMaintenanceListener();
            if (null != listener) {
                List<String> savepoints = new ArrayList<>();
                List<STATE> states = new ArrayList<>();
                for (AbstractPluginBackupObject backup : handler.getBackups()) {
                    String backupUuid = backup.getUuid();
                    RepositorySessionHandler.BackupObjectHint backupHint = handler.getBackupHint(backupUuid);

                    // savepoints and states are parallel lists, so index i of the states array
                    // describes savepoint i. Qualities other than CORRUPTED and VERIFIED are
                    // reported as null: a backup with s1 verified and s2 of another quality
                    // reports [s1, s2] with [VERIFIED, null].
                    for (RepositorySessionHandler.SavepointHint savepoint : backupHint.getSavepoints()) {
                        savepoints.add(savepoint.getId());
                        switch (savepoint.getQuality()) {
                            case CORRUPTED:
                                states.add(STATE.CORRUPTED);
                                break;
                            case VERIFIED:
                                states.add(STATE.VERIFIED);
                                break;
                            default:
                                states.add(null);
                                break;
                        }
                    }

                    // One report per backup object; clearing both lists after each report keeps
                    // one backup's savepoints out of the next.
                    listener.report(backupUuid, savepoints.toArray(new String[]{}), states.toArray(new STATE[]{}));
                    savepoints.clear();
                    states.clear();
                }
            }
        } catch (StoppedActionException ex) {
            // A stopped call is returned as CALL_STOPPED without being logged as an error.
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            // Resume requests skip translateException: any failure is reported as
            // CALL_CANNOT_RESUME.
            if (maintenanceRequest instanceof RepositoryResumeMaintenanceRequest ||
                    maintenanceRequest instanceof BackupObjectResumeVerificationRequest) {
                return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_CANNOT_RESUME);
            } else {
                REPOSITORY_CALL_ERROR error = translateException(maintenanceRequest.getBackupRepository(), ex);
                // Only TRANSPORTER_UNAVAILABLE marks the failure as retryable; every other code is
                // returned with the retry flag off.
                boolean isRetry = shouldRetryMaintenance(error);

                return new RepositoryResponse(error, isRetry);
            }
        } finally {
            CleanupPlugin();
        }

        // Reached only when the try block completes without an exception; success carries no
        // error.
        return new RepositoryResponse();
    }

    /**
     * Both entry points share executeMaintenance, which dispatches on the runtime class of the
     * request.
     */
    public RepositoryResponse startMaintenance(RepositoryMaintenanceRequest request) throws GenericException {
        return executeMaintenance(request);
    }

    public RepositoryResponse startBackupObjectMaintenance(BackupObjectMaintenanceRequest request) throws GenericException {
        return executeMaintenance(request);
    }

    /**
     * Initialises a new repository by sending INIT_ENDPOINT with the repository described for
     * CREATE_REPOSITORY, which replaces the default description createRequest put in the source.
     */
    public RepositoryQueryResponse create(PluginBackupRepository br) {
        try {
            SetupPlugin();

            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.INIT_ENDPOINT, br);
            request.setSource(request.getSource().toBuilder().setRepository(BackupProtocolUtils.buildRepository(br,
                    BackupProtocolUtils.OperationType.CREATE_REPOSITORY)));
            // The handler gets a null repository id instead of the id from the request, which the
            // shorter sendRequest overloads would use; the String cast selects that constructor
            // overload.
            RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(), (String) null);

            // The four-argument sendRequest is used so that this handler, not a default one,
            // receives the reply.
            sendRequest(request, br, br.getHostInfo(), handler);
            return createRepositoryResponse(handler, br.getDataStorageType());
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            // create applies its own mapping before falling back to translateException: metadata,
            // inconsistency, shifted and existing-path failures are all reported as REPO_EXIST, a
            // locked repository as missing permission, and a plain I/O failure as bad share
            // credentials. Unlisted reasons get the general mapping, so TRANSPORTER_CONNECTION
            // becomes TRANSPORTER_UNAVAILABLE.
            switch (ex.getReason()) {
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_CORRUPTED);
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                case TRANSPORTER_BACKUP_REPOSITORY_SHIFTED:
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_EXISTS:
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.REPO_EXIST);
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                    if (br.isCloudStorage())
                        return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS);
                    else
                        return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION);
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION);
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS);
                default:
                    return new RepositoryQueryResponse(translateException(br, ex));
            }
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Builds the query response from what the handler collected during INIT_ENDPOINT. The storage
     * type comes from the transporter's reply, not the configured repository: chunked gives
     * FOREVER_INCREMENTAL, otherwise INCREMENTAL_WITH_FULL_BACKUPS. A configured
     * FOREVER_INCREMENTAL with a non-chunked reply is therefore reported as
     * INCREMENTAL_WITH_FULL_BACKUPS.
     */
    private RepositoryQueryResponse createRepositoryResponse(RepositorySessionHandler handler, DATA_STORAGE_TYPE type) {
        DATA_STORAGE_TYPE storageType = handler.isChunked() ? DATA_STORAGE_TYPE.FOREVER_INCREMENTAL :
                DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
        // SAAS_REPOSITORY is the one configured type that survives, overriding the chunked check;
        // Objects.equals keeps a null configured type from throwing.
        if (Objects.equals(type, DATA_STORAGE_TYPE.SAAS_REPOSITORY)) {
            storageType = type;
        }

        RepositoryQueryResponse response = new RepositoryQueryResponse(handler.getRepository(),
                handler.getFree(), handler.getCapacity(), handler.getAllocated(), handler.getConsumed(),
                storageType, handler.getCompression(), handler.isDeduplicated(), handler.compressionRatio(),
                handler.deduplicationRatio(), handler.getLockTimestamp());
        // Set after construction; maintenanceInterrupted is taken from the handler's shifted
        // state.
        response.setConsistent(handler.isConsitent());
        response.setMaintenanceInterrupted(handler.isShifted());
        response.setHasMetadataBackup(handler.hasMetadataBackup());
        return response;
    }

    /**
     * Same INIT_ENDPOINT exchange as attach, except the handler is created with a null repository
     * id rather than the id in the request's repository description.
     */
    public RepositoryQueryResponse open(PluginBackupRepository br) {
        try {
            SetupPlugin();

            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.INIT_ENDPOINT, br);
            RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(), (String) null);

            sendRequest(request, br, br.getHostInfo(), handler);
            return createRepositoryResponse(handler, br.getDataStorageType());
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new RepositoryQueryResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Sends INIT_ENDPOINT with the configured repository description and returns its statistics;
     * getBasicStats is an alias for this call.
     */
    public RepositoryQueryResponse attach(PluginBackupRepository br) {
        try {
            SetupPlugin();

            PrimaryProtocol.Request.Builder request = createRequest(PrimaryProtocolExtender.Command.INIT_ENDPOINT, br);
            RepositorySessionHandler handler = sendRequest(request, br);

            return createRepositoryResponse(handler, br.getDataStorageType());
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new RepositoryQueryResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Builds a file-level restore session for one savepoint, bound to the proxy transporter from
     * the request, whereas the virtual mount and SOURCE_TYPE sessions use getTransporterHostInfo
     * and the NAS session uses the repository's own host. No transporter call is made here; the
     * session receives this plugin's log, metadata, JVM argument and settings services.
     */
    public FlrSession createSession(CreateRestoreFromBackupSessionRequest request) {
        BackupFlrSessionImpl backupFlrSession = new BackupFlrSessionImpl(request.getProxyTransporterHostInfo(), request.getBr(), request.getBackupUuid(), request.getSavepointUuid());
        backupFlrSession.setLogService(this.logService, getLogName());
        backupFlrSession.setProductMetadataService(this.metadataService);
        backupFlrSession.setJvmArgumentsProvider(this.jvmArgumentsProvider);
        backupFlrSession.setSettingsService(this.settingsService);
        return backupFlrSession;
    }

    /**
     * The session setters return the session, which lets the configuration be chained straight
     * into the return.
     */
    public VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request) {
        return new VirtualMountSessionImpl(request.getTransporterHostInfo(), request.getBr(), request.getBackupUuid(), request.getSavepointUuid()) .
                setLogService(logService, getLogName()).setMetadataService(metadataService).setSettingsService(settingsService);
    }

    /**
     * Creates a restore session for a SOURCE_TYPE. The helper chosen below for that type is null
     * for mailbox and VM_BACKUP types, and for a type the helper method does not handle a
     * RuntimeException is thrown before any service is set.
     */
    public OlrSession createOffice365Session(CreateRestoreFromBackupSessionRequest request) {
        SOURCE_TYPE type = request.getSourceType();

        Office365OlrSessionImpl office365Session = new Office365OlrSessionImpl(request.getTransporterHostInfo(),
                request.getBr(), request.getBackupUuid(), request.getSavepointUuid(), "", type);
        office365Session.setOlr(getOffice365Olr(type));
        office365Session.setLogService(logService, getLogName());
        office365Session.setProductMetadataService(metadataService);
        office365Session.setSettingsService(settingsService);
        office365Session.setJvmArgumentsProvider(jvmArgumentsProvider);
        return office365Session;
    }


    /**
     * The NAS session takes its transporter host from the backup repository rather than from the
     * request.
     */
    public NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException {
        NasFlrSessionImpl nasSession = new NasFlrSessionImpl(request.getBr().getHostInfo(),
                request.getBr(), request.getBackupUuid(), request.getSavepointUuid());
        nasSession.setLogService(logService, getLogName());
        nasSession.setProductMetadataService(metadataService);
        nasSession.setJvmArgumentsProvider(jvmArgumentsProvider);
        nasSession.setSettingsService(settingsService);

        return nasSession;
    }

    /**
     * Translates a source type into the protocol entry type id sent in Java sub-requests. OUTLOOK
     * and OUTLOOK_OTHER share OTHER_MAILBOX. Unlike the helper lookup below, an unlisted type such
     * as VM_BACKUP does not throw and maps to UNDEFINED; a null type throws NullPointerException
     * at the switch.
     */
    private int toProtocolEntryTypeId(SOURCE_TYPE type) {
        switch (type) {
            case OUTLOOK:
            case OUTLOOK_OTHER:
                return JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId();

            case OUTLOOK_USER:
                return JavaProtocolExtender.EntryType.USER_MAILBOX.getId();

            case SHARE_POINT_PERSONAL:
                return JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL.getId();
            case SHARE_POINT:
                return JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId();


            case SHARE_POINT_GROUP:
                return JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId();

            case O365_GROUP:
                return JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId();

            case ONE_DRIVE:
                return JavaProtocolExtender.EntryType.USER_ONE_DRIVE.getId();

            case O365_TEAMS:
                return JavaProtocolExtender.EntryType.TEAMS.getId();

            default:
                return JavaProtocolExtender.EntryType.UNDEFINED.getId();
        }
    }

    /**
     * Picks the restore helper for a source type. The three SharePoint kinds share one class and
     * differ only in the entry type passed in, matching the ids toProtocolEntryTypeId gives them.
     * Mailbox types and VM_BACKUP return null, so their sessions get no helper; any other unlisted
     * type throws.
     */
    private Office365Olr<?> getOffice365Olr(SOURCE_TYPE type) {
        switch (type) {
            case OUTLOOK:
            case OUTLOOK_OTHER:
            case OUTLOOK_USER:
                return null;
            case SHARE_POINT_PERSONAL:
                return new Office365SharePointOlr(JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL);
            case SHARE_POINT:
                return new Office365SharePointOlr(JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL);
            case SHARE_POINT_GROUP:
                return new Office365SharePointOlr(JavaProtocolExtender.EntryType.SHARE_POINT_GROUP);
            case O365_GROUP:
                return new Office365OlrGroup();
            case ONE_DRIVE:
                return new Office365OneDriveOlr();
            case O365_TEAMS:
                return new Office365TeamsOlr();

            case VM_BACKUP:
                return null;

            default:
                throw new RuntimeException("Unhandled source type " + type.name());
        }
    }

    // ---------------------
    // * Self Backup methods
    // ---------------------

    public RepositoryResponse createSelfBackup(CreateSelfBackupRequest request) {

        // A self backup is two requests sharing one random prefix: UPLOAD_OBJECT_FILE ("-0")
        // streams the file into the repository under a fresh random config id, then STORE_OBJECT
        // ("-1") records a GENERIC full recovery point in the given backup that refers to that
        // config id. The store is sent only after the upload returns without an exception, so a
        // failed or stopped upload gets no recovery point.
        try {
            SetupPlugin();
            // Lets the caller stop either request through request.isStopped.
            IStopToken stopToken = request::isStopped;

            File file = new File(request.getFilePath());
            String config = UUID.randomUUID().toString();
            String requestID = UUID.randomUUID().toString();
            // The file hint declares the file's size and its config id; file.length() is read
            // here, before streaming starts.
            PrimaryProtocol.Request.Builder uploadRequest = Request.newBuilder().setId(requestID + "-0")
                    .setCommand(PrimaryProtocolExtender.Command.UPLOAD_OBJECT_FILE.getCode())
                    .setSource(Request.Endpoint.newBuilder().setRepository(BackupProtocolUtils.buildRepository(request.getBackupRepository())))
                    .addFiles(PrimaryProtocol.FileHint.newBuilder().setSize(file.length()).setId(config));
            Transporter transporter = new Transporter(request.getBackupRepository().getHostInfo());

            // The channel is closed by try-with-resources once the upload call returns or fails;
            // an I/O error while opening or closing it becomes INTERNAL_ERROR.
            try (ReadableByteChannel stream = FileUtils.readChannel(request.getFilePath(), true)) {
                // streams the file to the transporter chunk by chunk
                ExtendedIoHandler uploadHandler = new ExtendedIoHandler(uploadRequest.getId()) {
                    private ByteBuffer buffer = ByteBuffer.allocate(BUF_SIZE);

                    @Override
                    public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request) throws ActionException {
                        // Each chunk message carries its data block and no file list.
                        request.clearFiles();
                        int read;
                        try {
                            read = stream.read(buffer);
                        } catch (IOException ex) {
                            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                        }
                        // End of stream (-1) or a zero-byte read ends the upload: the block is
                        // cleared and false signals that no chunk follows.
                        if (read <= 0) {
                            request.clearBlock();
                            return false;
                        } else {
                            // ByteString.copyFrom copies the bytes read, so clearing and refilling
                            // the shared buffer for the next chunk cannot change a block already
                            // handed over.
                            request.setBlock(ByteString.copyFrom(buffer.array(), 0, read));
                            buffer.clear();
                            return true;
                        }
                    }
                };
                Office365RemoteConnection con = prepareRemoteConnection(request.getBackupRepository(), uploadHandler, uploadRequest);
                // Overrides the defaults from prepareRemoteConnection: idle timeout 300 instead of
                // 900 and write timeout 1200 instead of 60; the retry count stays at 1 with a
                // wider retry interval.
                con.setConnectRetries(1);
                con.setConnectRetryInterval(60 * 1000, 5 * 60 * 1000);
                con.setIdleTimeout(5 * 60);
                con.setWriteTimeout(SELFBACKUP_TIMEOUT);

                sendRequest(con, uploadRequest, transporter, stopToken);
            } catch (IOException e) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
            }

            // The recovery point links to the uploaded file through config, and its hint stores
            // this plugin's product name and version together with the caller's metadata bytes.
            BackupProtocol.RecoveryPoint.Builder point = BackupProtocol.RecoveryPoint.newBuilder()
                    .setId(StringUtils.recoveryPointName(request.getTimestampDisplay()))
                    .setTimestamp(request.getTimestamp())
                    .setType(BackupProtocol.BackupType.GENERIC)
                    .setState(BackupProtocol.RecoveryPoint.Quality.FULL)
                    .setConfig(config)
                    .setHint(BackupProtocol.ConfigHint.newBuilder().setName(PluginInfoService.getService().getProductName())
                            .setVersion(PluginInfoService.getService().getVersion())
                            .setMetadata(ByteString.copyFrom(request.getMetadata())));

            // The store request copies the upload's flags, which include the debug flag if
            // sendRequest added it to the upload builder, and copies the upload's source endpoint
            // before adding the backup and point.
            PrimaryProtocol.Request.Builder storeRequest = Request.newBuilder().setId(requestID + "-1")
                    .setCommand(PrimaryProtocolExtender.Command.STORE_OBJECT.getCode())
                    .setFlags(uploadRequest.getFlags())
                    .setSource(Request.Endpoint.newBuilder(uploadRequest.getSource()).setBackup(Request.BackupInfo.newBuilder()
                            .setId(request.getBackupUuid()).setPoint(point)));
            RepositorySessionHandler commitHandler = new RepositorySessionHandler(storeRequest.getId(), request.getBackupRepository().getUuid());
            Office365RemoteConnection con = prepareRemoteConnection(request.getBackupRepository(), commitHandler, storeRequest);
            // The commit allows three connect retries, where the upload allowed one.
            con.setConnectRetries(3);
            con.setConnectRetryInterval(60 * 1000, 5 * 60 * 1000);
            con.setWriteTimeout(SELFBACKUP_TIMEOUT);
            con.setIdleTimeout(5 * 60);

            sendRequest(con, storeRequest, transporter, stopToken);
        } catch (StoppedActionException ex) {
            // Unlike executeMaintenance, a stopped self backup is logged before being reported as
            // CALL_STOPPED.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            return new RepositoryResponse(translateException(request.getBackupRepository(), ex));
        } finally {
            CleanupPlugin();
        }

        return new RepositoryResponse();
    }


    /**
     * Restores a self-backup file in at most two steps. A read request ("-0") fetches the recovery
     * point; if the handler received the config content inline and non-empty, it is written
     * straight to the target file and the method returns. Otherwise a DOWNLOAD_OBJECT_FILE request
     * ("-1") names the config file reported by the handler and streams it into the target through
     * DownloadSessionHandler.
     */
    public RepositoryResponse getSelfBackup(GetSelfBackupRequest request) {
        try {
            SetupPlugin();
            File file = request.getTargetFile();
            // An existing file or folder at the target only produces a warning; the method goes on
            // and writes there.
            if (file.exists() || file.isDirectory()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "File or folder \"" + file.getAbsolutePath() + "\" exists, will be overwritten");
            }

            IStopToken stopToken = request::isStopped;
            String requestId = UUID.randomUUID().toString();
            Transporter transporter = new Transporter(request.getBackupRepository().getHostInfo());
            Request.Builder readBackupRequest = BackupProtocolUtils.readBackupRequest(requestId + "-0", transporter, request.getBackupRepository(),
                    request.getBackupUuid(), request.getRecoveryPointUuid());
            BackupSessionHandler handler = new BackupSessionHandler(readBackupRequest.getId());
            Office365RemoteConnection con = prepareRemoteConnection(request.getBackupRepository(), handler, readBackupRequest);
            con.setWriteTimeout(SELFBACKUP_TIMEOUT);
            con.setIdleTimeout(SELFBACKUP_IDLE_TIMEOUT);
            sendRequest(con, readBackupRequest, transporter, stopToken);
            // With no inline content, the method falls through to the download request below.
            if (null != handler.getConfig() && !handler.getConfig().isEmpty()) {
                try (WritableByteChannel stream = FileUtils.writeChannel(file.getPath(), true)) {
                    // asReadOnlyByteBuffer exposes the config bytes without copying them.
                    stream.write(handler.getConfig().asReadOnlyByteBuffer());
                } catch (IOException ex) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                }
                return new RepositoryResponse();
            }
            // The download reuses the read request's source endpoint, so it targets the same
            // repository, backup and recovery point.
            PrimaryProtocol.Request.Builder downloadRequest = Request.newBuilder().setId(requestId + "-1")
                    .setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_OBJECT_FILE.getCode())
                    .setSource(readBackupRequest.getSource())
                    .addFiles(PrimaryProtocol.FileHint.newBuilder().setId(handler.getConfigName()));
            try (WritableByteChannel stream = FileUtils.writeChannel(file.getPath(), true)) {
                // Reports DOWNLOAD_STARTED (0) to the caller's progress listener whenever the
                // download handler calls it, and does nothing if the caller gave no listener.
                DownloadProgressListener progressListener = () -> {
                    if (null != request.getProgressListener()) {
                        request.getProgressListener().report(DOWNLOAD_STARTED);
                    }
                };
                DownloadSessionHandler downloadHandler = new DownloadSessionHandler(downloadRequest.getId(), stream, progressListener);
                // A fresh connection is prepared for the download; it gets SELFBACKUP_TIMEOUT for
                // writes and keeps the 900 idle timeout prepareRemoteConnection set.
                con = prepareRemoteConnection(request.getBackupRepository(), downloadHandler, downloadRequest);
                con.setWriteTimeout(SELFBACKUP_TIMEOUT);
                sendRequest(con, downloadRequest, transporter, stopToken);
            } catch (IOException ex) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
            }

        } catch (StoppedActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            return new RepositoryResponse(translateException(request.getBackupRepository(), ex));
        } finally {
            CleanupPlugin();
        }

        return new RepositoryResponse();
    }


    /**
     * Sends LOCK_OBJECT for one savepoint, passing the requested retention timestamp inside the
     * recovery point. br is read before the try block so the catch can translate failures against
     * it.
     */
    public RepositoryResponse lockSavepointObject(SetObjectLockRequest setImmutableSavepointRequest) {
        PluginBackupRepository br = setImmutableSavepointRequest.getBackupRepository();
        String savepointUuid = setImmutableSavepointRequest.getSavepointUuid();

        try {
            SetupPlugin();

            PrimaryProtocol.Request.Builder request = Request.newBuilder().setId(UUID.randomUUID().toString())
                    .setCommand(PrimaryProtocolExtender.Command.LOCK_OBJECT.getCode())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder().setRepository(BackupProtocolUtils.buildRepository(br))
                            .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(setImmutableSavepointRequest.getBackupObjectUuid())
                                    .setPoint(BackupProtocol.RecoveryPoint.newBuilder().setId(savepointUuid)
                                            .setRetentionTime(setImmutableSavepointRequest.getRetentionTimestamp())
                                    )));

            sendRequest(request, br);
            return new RepositoryResponse();
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new RepositoryQueryResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Sends REPAIR_REPOSITORY for the whole repository, or only for one object when a backup
     * object uuid is given.
     */
    public RepositoryResponse repairRepository(RepositoryRepairRequest request) {
        PluginBackupRepository br = request.getBackupRepository();

        try {
            SetupPlugin();

            Request.Endpoint.Builder source;
            if (request.getBackupObjectUuid() != null) {
                source = PrimaryProtocol.Request.Endpoint.newBuilder().setRepository(BackupProtocolUtils.buildRepository(br))
                        .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(request.getBackupObjectUuid()));
            } else {
                source = Request.Endpoint.newBuilder().setRepository(BackupProtocolUtils.buildRepository(br));
            }

            PrimaryProtocol.Request.Builder repairRequest = Request.newBuilder().setId(UUID.randomUUID().toString())
                    .setCommand(PrimaryProtocolExtender.Command.REPAIR_REPOSITORY.getCode())
                    .setSource(source);

            // Each option ORs in its own repair flag; with none selected the request goes out with
            // flags 0, apart from the debug flag sendRequest may add.
            if (request.isOverwriteRepositoryMetadata()) {
                repairRequest.setFlags(repairRequest.getFlags() | PrimaryProtocolExtender.repairOverwriteRepositoryMetadata());
            }
            if (request.isOverwriteRecoveredBackupObject()) {
                repairRequest.setFlags(repairRequest.getFlags() | PrimaryProtocolExtender.repairOverwriteRecoveredBackupObject());
            }
            if (request.isDeleteNonRecoverableObject()) {
                repairRequest.setFlags(repairRequest.getFlags() | PrimaryProtocolExtender.repairDeleteNonRecoverableObject());
            }

            sendRequest(repairRequest, br);

            return new RepositoryResponse();

        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new RepositoryResponse(translateException(br, ex));
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * A space-reclaim repair is a CONSOLIDATE_REPOSITORY request carrying only the
     * repair-consolidation flag, sent through the default two-argument sendRequest.
     */
    public RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request) {
        PluginBackupRepository br = request.getBackupRepository();

        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder repairRequest = createRequest(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY, request.getBackupRepository());
            repairRequest.setFlags(repairRequest.getFlags() | PrimaryProtocolExtender.consolidateRepairConsolidationFlag());

            sendRequest(repairRequest, br);

            return new RepositoryResponse();
        } catch (StoppedActionException ex) {
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            REPOSITORY_CALL_ERROR error = translateException(request.getBackupRepository(), ex);

            return new RepositoryResponse(error);
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Same CONSOLIDATE_REPOSITORY command, with only the revert-metadata flag set.
     */
    public RepositoryResponse revertRepositoryMetadata(PluginBackupRepository br) {
        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder revertRequest = createRequest(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY, br);
            revertRequest.setFlags(revertRequest.getFlags()
                    | PrimaryProtocolExtender.consolidateRevertMetadataFlag());

            sendRequest(revertRequest, br);

            return new RepositoryResponse();
        } catch (StoppedActionException ex) {
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            REPOSITORY_CALL_ERROR error = translateException(br, ex);

            return new RepositoryResponse(error);
        } finally {
            CleanupPlugin();
        }
    }


    /**
     * Same shape as revertRepositoryMetadata but with the remove-metadata flag.
     */
    public RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository br) {
        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder revertRequest = createRequest(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY, br);
            revertRequest.setFlags(revertRequest.getFlags()
                    | PrimaryProtocolExtender.consolidateRemoveMetadataFlag());

            sendRequest(revertRequest, br);

            return new RepositoryResponse();
        } catch (StoppedActionException ex) {
            return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            REPOSITORY_CALL_ERROR error = translateException(br, ex);

            return new RepositoryResponse(error);
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Shortest send path; it uses the repository's own transporter host.
     */
    protected RepositorySessionHandler sendRequest(PrimaryProtocol.Request.Builder request, PluginBackupRepository br) throws ActionException {
        return sendRequest(request, br, br.getHostInfo());
    }

    /**
     * Creates the handler that collects the reply, keyed by the request id and the repository id
     * already in the request's source, and returns it after the call so the caller can read
     * results from it. create and open build their own handler with a null repository id instead.
     */
    protected RepositorySessionHandler sendRequest(PrimaryProtocol.Request.Builder request, PluginBackupRepository br, TransporterHostInfo host) throws ActionException {
        RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(), request.getSource().getRepository().getId());
        sendRequest(request, br, host, handler);
        return handler;
    }

    /**
     * Prepares a connection with the default timeouts and sends with a null stop token.
     */
    private void sendRequest(PrimaryProtocol.Request.Builder request, PluginBackupRepository br, TransporterHostInfo host, ExtendedIoHandler handler) throws ActionException {
        Office365RemoteConnection con = prepareRemoteConnection(br, handler, request);
        sendRequest(con, request, new Transporter(host), null);
    }

    /**
     * Final step of every send. The debug flag is ORed in here, just before sending, so it
     * survives any setFlags call the caller made earlier; con.send receives the REPOSITORY entry
     * type id for all repository calls.
     */
    private void sendRequest(Office365RemoteConnection con, PrimaryProtocol.Request.Builder request,
                             Transporter transporter, IStopToken stopToken) throws ActionException {
        // Turn on debug logs on the transporter side if DEBUG logging level is configured
        if (Objects.equals(TransporterConstants.LOGGING_LEVEL.DEBUG, transporter.getInfo().getLoggingLevel())) {
            request.setFlags(request.getFlags() | PrimaryProtocolExtender.debugLogFlag());
        }

        con.send(transporter, request, stopToken, JavaProtocolExtender.EntryType.REPOSITORY.getId());
    }

    /**
     * Creates the connection for this tenant and repository and applies defaults: write timeout
     * 60, idle timeout 900, one connect retry. INIT_ENDPOINT requests with a non-null repository
     * get the init timeout instead of 900. Callers that need other values set them on the returned
     * connection after this call.
     */
    protected Office365RemoteConnection prepareRemoteConnection(PluginBackupRepository br, ExtendedIoHandler handler,
                                                                PrimaryProtocol.Request.Builder request) {
        Office365RemoteConnection con = new Office365RemoteConnection(tenantUuid, br, jvmArgumentsProvider, handler);
        int idleTimeout = IDLE_TIMEOUT;

        if (request.getCommand() == PrimaryProtocolExtender.Command.INIT_ENDPOINT.getCode() && br != null) {
            idleTimeout = getInitEndpointTimeOut();
        }
        con.setWriteTimeout(CONNECT_TIMEOUT);
        con.setIdleTimeout(idleTimeout);
        con.setConnectRetries(1);

        return con;
    }

    /**
     * Returns the configured init timeout when PluginInfoService has one, otherwise 900; a
     * configured value is used as given.
     */
    private int getInitEndpointTimeOut() {
        if (PluginInfoService.getService().getInitEndpointTimeout() != null) {
            return PluginInfoService.getService().getInitEndpointTimeout();
        }

        return INIT_TIMEOUT;
    }

    /**
     * Only a TRANSPORTER_UNAVAILABLE failure asks for maintenance to be retried.
     */
    private boolean shouldRetryMaintenance(REPOSITORY_CALL_ERROR error) {
        return REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE.equals(error);
    }

    /**
     * Sends UPDATE_OBJECT_METADATA for one savepoint of one backup, with the new metadata bytes as
     * the request block; copyFrom copies the caller's array, so later changes to that array do not
     * alter the request.
     */
    public RepositoryResponse updateSavepointMetadata(UpdateSavepointMetadataRequest request) {
        try {
            SetupPlugin();
            PrimaryProtocol.Request.Builder transporterRequest = createRequest(
                    PrimaryProtocolExtender.Command.UPDATE_OBJECT_METADATA, request.getBackupRepository());

            transporterRequest.setSource(transporterRequest.getSource().toBuilder().setBackup(Request.BackupInfo.newBuilder()
                    .setId(request.getBackupObjectId())
                    .addPoints(request.getSavepointId())
            )).setBlock(ByteString.copyFrom(request.getMetadata()));

            sendRequest(transporterRequest, request.getBackupRepository());

            return new RepositoryResponse();
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);

            return new RepositoryResponse(translateException(request.getBackupRepository(), ex));
        } finally {
            CleanupPlugin();
        }
    }
}
