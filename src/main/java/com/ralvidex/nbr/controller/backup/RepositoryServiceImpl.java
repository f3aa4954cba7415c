/*
 * Serves the plugin's repository operations by turning each call into a request message for a
 * remote transporter, then turning the reply, or its failure, back into a response object. Most
 * public methods build a request, usually through createRequest, and pass it down the sendRequest
 * chain. That chain creates a session handler, prepares a connection with timeouts and retries
 * from prepareRemoteConnection, and sends the request; results are then read from the handler. The
 * methods that send requests bracket their work with SetupPlugin and CleanupPlugin and convert an
 * ActionException into an error code through translateException or translateReadException instead
 * of rethrowing it. The restore-session factory methods send nothing and only build and wire
 * session objects.
 */
package com.ralvidex.nbr.controller.backup;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DEVICE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.IMMUTABILITY_CHECK;
import com.company.product.api.plugin.features.repository.RepositoryConstants.REPOSITORY_CALL_ERROR;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectResumeVerificationRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectStartVerificationRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetFoldersResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryLockDetail;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResumeMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.execution.RepositoryRequestStopToken;
import com.ralvidex.nbr.controller.backup.filelevelflr.FileLevelFlrSessionImpl;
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
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.Office365RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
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
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Besides error codes inside responses, a caller can see a GenericException from the maintenance
 * entry points when the request kind or storage type is unsupported. It can also see a
 * RuntimeException from createOffice365Session for an unhandled source type.
 */
public class RepositoryServiceImpl extends PluginBase implements RepositoryService {

	/**
	 * prepareRemoteConnection applies this as the write timeout of every connection, in seconds;
	 * the self-backup paths raise it afterwards.
	 */
	private static final int CONNECT_TIMEOUT = 60; // TimeUnit.SECONDS
	/**
	 * Default idle timeout, 15 * 60 = 900 seconds, for any command other than endpoint init and
	 * object read.
	 */
	private static final int IDLE_TIMEOUT = 15 * 60; // TimeUnit.SECONDS
	/**
	 * Fallback for the init and read idle timeout when the plugin info service has no configured
	 * value; it is also 900 seconds.
	 */
	private static final int INIT_TIMEOUT = 15 * 60; // TimeUnit.SECONDS
	/**
	 * Capacity in bytes of the buffer that slices the self-backup file into upload blocks, so a
	 * block carries at most 16000 bytes.
	 */
	private static final int BUF_SIZE = 16000;
	/**
	 * Value reported to the caller's progress listener when the self-backup download handler
	 * signals progress.
	 */
	private static final int DOWNLOAD_STARTED = 0;
	/**
	 * Write timeout in seconds (1200) for the self-backup upload, commit and download connections.
	 */
	private static final int SELFBACKUP_TIMEOUT = 20 * 60; // TimeUnit.SECONDS
	/**
	 * Idle timeout in seconds (600) for the connection that reads the self-backup object's
	 * description.
	 */
	private static final int SELFBACKUP_IDLE_TIMEOUT = 10 * 60; // TimeUnit.SECONDS

	/**
	 * Shared by every call of getBackupObjectResendingUnwritten on this service instance; that
	 * method hands it the per-attempt work to run.
	 */
	ReadObjectResend readObjectResend = new ReadObjectResend();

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
	 * Maps a transporter failure reason to the error code reported to callers, refining some
	 * reasons by repository kind. For example, the path-missing and network reasons become
	 * device-specific errors on one device family and PATH_NOT_EXIST or SHARE_UNREACHABLE
	 * elsewhere. Reasons with no case of their own end as OTHER, as do default-branch reasons that
	 * match none of its special checks. Example: NETWORK on a plain CIFS share gives
	 * SHARE_UNREACHABLE.
	 */
	static REPOSITORY_CALL_ERROR translateException(PluginBackupRepository br, ActionException ex) {
		switch (ex.getReason()) {
			case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
			case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
			case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
			case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
				return REPOSITORY_CALL_ERROR.REPO_CORRUPTED;
			case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				return REPOSITORY_CALL_ERROR.BACKUP_OBJECT_CORRUPTED;
			case TRANSPORTER_BACKUP_REPOSITORY_SHIFTED:
				return REPOSITORY_CALL_ERROR.REPO_SHIFTED;
			case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
				return REPOSITORY_CALL_ERROR.REPO_NOT_EXIST;
			case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
				if (br.isHpeDevice()) {
					return REPOSITORY_CALL_ERROR.HPE_CATALYST_STORE_NOT_EXIST;
				}
				return REPOSITORY_CALL_ERROR.PATH_NOT_EXIST;
			case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
				if (br.isHpeDevice()) {
					return REPOSITORY_CALL_ERROR.HPE_CONNECTION_UNAVAILABLE;
				}
				return REPOSITORY_CALL_ERROR.SHARE_UNREACHABLE;
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
				return REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS;
			// The same credentials reason means a wrong encryption password when the repository
			// uses encryption, and wrong share credentials otherwise.
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
				if (br.getUseEncryption()) {
					return REPOSITORY_CALL_ERROR.INCORRECT_ENCRYPTION_PASSWORD;
				}
				return REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS;
			// For cloud storage a permission failure is reported as a credentials error; for any
			// other storage it is reported as insufficient path permission.
			case TRANSPORTER_BACKUP_REPOSITORY_PERM:
				if (br.isCloudStorage()) {
					return REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS;
				}
				return REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION;
			case TRANSPORTER_BACKUP_REPOSITORY_DEFAULT_RETENTION:
				return REPOSITORY_CALL_ERROR.REPO_DEFAULT_RETENTION;
			case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
				return REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION;
			case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
				return REPOSITORY_CALL_ERROR.REPO_IN_USE;
			// Every connection-level failure, a malformed address included, collapses into
			// TRANSPORTER_UNAVAILABLE, the only code that shouldRetryMaintenance treats as
			// retryable.
			case INVALID_ADDRESS:
			case TRANSPORTER_CONNECTION_REFUSED:
			case TRANSPORTER_CONNECTION_TIMEDOUT:
			case TRANSPORTER_CONNECTION:
				return REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE;
			case CERTIFICATE_FORGED:
				return REPOSITORY_CALL_ERROR.TRANSPORTER_CERTIFICATE_FORGED;
			case CERTIFICATE_CHAIN_FORGED:
				return REPOSITORY_CALL_ERROR.TRANSPORTER_CERTIFICATE_CHAIN_FORGED;
			case TRANSPORTER_BACKUP_REPOSITORY_CONSOLIDATION:
				return REPOSITORY_CALL_ERROR.MAINTENANCE_IN_PROGRESS;
			case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
				return REPOSITORY_CALL_ERROR.NO_FREE_SPACE;
			case TRANSPORTER_RESOURCES_ERROR:
				return REPOSITORY_CALL_ERROR.NAS_INSUFFICIENT_RESOURCES;
			case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
				return REPOSITORY_CALL_ERROR.REPO_STORAGE_API_LIMIT;
			case STOPPED:
				return REPOSITORY_CALL_ERROR.CALL_STOPPED;
			// Reasons without a case land here and are checked against three repository-specific
			// rules; if none applies, control leaves the switch and reaches OTHER below.
			default:
				// An I/O failure counts as an unreachable share only on remote CIFS or NFS shares
				// and S3 repositories; elsewhere it stays OTHER.
				if (((br.isRemoteCifsShare()) || (br.isRemoteNfsShare()) || br.isAmazonS3())
						&& ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO)) {
					return REPOSITORY_CALL_ERROR.SHARE_UNREACHABLE;
				}
				// A NOT_SUPPORTED reason from a deduplication appliance of either checked device
				// type names the missing lock feature. The first device type gets
				// WORM_NOT_SUPPORTED and the second gets RETENTION_LOCK_NOT_SUPPORTED.
				if ((br.isDeduplicationAppliance()) &&
						((br.getDeviceType() == DEVICE_TYPE.NEC_HYDRASTOR) ||
						 (br.getDeviceType() == DEVICE_TYPE.DELL_EMC)) &&
						ex.getReason().equals(ActionException.FailureReason.NOT_SUPPORTED)) {
					return (br.getDeviceType() == DEVICE_TYPE.NEC_HYDRASTOR ?
							REPOSITORY_CALL_ERROR.WORM_NOT_SUPPORTED :
							REPOSITORY_CALL_ERROR.RETENTION_LOCK_NOT_SUPPORTED);
				}
				// Boolean.TRUE.equals keeps a null encryption setting from matching, so only a
				// local repository with encryption explicitly on gets ENCRYPTION_NOT_SUPPORTED.
				if (br.isLocal() && Boolean.TRUE.equals(br.getUseEncryption()) &&
						ex.getReason().equals(ActionException.FailureReason.NOT_SUPPORTED)) {
					return REPOSITORY_CALL_ERROR.ENCRYPTION_NOT_SUPPORTED;
				}
		}
		return REPOSITORY_CALL_ERROR.OTHER;
	}

	/**
	 * Used on read paths. A connection closed mid-reply is reported as TRANSPORTER_UNAVAILABLE,
	 * where translateException alone would give OTHER because that reason has no case and fails
	 * the default-branch checks.
	 */
	private static REPOSITORY_CALL_ERROR translateReadException(PluginBackupRepository br, ActionException ex) {
		return (ex.getReason() == ActionException.FailureReason.TRANSPORTER_CONNECTION_CLOSED) ?
					REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE :
					translateException(br, ex);
	}

	/**
	 * Basic stats are a full attach, so they include the force lock override and the read error
	 * mapping.
	 */
	@Override
	public RepositoryQueryResponse getBasicStats(PluginBackupRepository br) {
		return attach(br);
	}

	@Override
	public GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableConsumed) {
		return getBackupObject(br, uuid, disableConsumed, null);
	}

	/**
	 * Reads one backup object's description with a single send, and getBackup(uuid) picks the
	 * object out of the reply the handler collected. A stop callback, when given, becomes the stop
	 * token of that send.
	 */
	@Override
	public GetBackupObjectResponse getBackupObject(PluginBackupRepository br, String uuid, boolean disableConsumed, StopCheckCallback stopCheckCallback) {
		try {
			SetupPlugin();
			var request = createReadObjectRequest(br, uuid, disableConsumed);
			RepositorySessionHandler handler = sendRequest(request, br, stopCheckCallback);
			return new GetBackupObjectResponse(handler.getBackup(uuid));
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new GetBackupObjectResponse(translateReadException(br, ex));
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Reads a backup object like getBackupObject, but through readObjectResend, which may call the
	 * lambda more than once, bounded by the configured resend count. Each call builds a new
	 * request, handler and connection, so nothing from an earlier attempt is reused. state.track
	 * registers the connection's check for whether its last write went unconfirmed.
	 */
	@Override
	public GetBackupObjectResponse getBackupObjectResendingUnwritten(PluginBackupRepository br, String uuid, boolean disableConsumed, StopCheckCallback stopCheckCallback) {
		try {
			SetupPlugin();
			var maxResends = PluginInfoService.getService().getTransporterBackupReadResendCount();
			var stopToken = toStopToken(stopCheckCallback);
			// Text naming the object and the transporter host, handed to the resend runner
			// together with the resend limit.
			var subject = "backup object " + uuid + " on transporter " + br.getHostInfo().getHost();
			return readObjectResend.run(maxResends, stopCheckCallback, subject, (resend, state) -> {
				var request = createReadObjectRequest(br, uuid, disableConsumed);
				var handler = new RepositorySessionHandler(request.getId(), request.getSource().getRepository().getId(), br.getProgressListener());
				var con = prepareRemoteConnection(br, handler, request);
				// On a resend (resend > 0) the connection retry count is set to 0, overriding the
				// 1 from prepareRemoteConnection; the first attempt keeps 1.
				if (resend > 0) {
					con.setConnectRetries(0);
				}
				state.track(con::isLastAttemptWriteUnconfirmed);
				sendRequest(con, request, new Transporter(br.getHostInfo()), stopToken);
				return new GetBackupObjectResponse(handler.getBackup(uuid));
			});
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new GetBackupObjectResponse(translateReadException(br, ex));
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Builds a READ_OBJECT request for one backup id. Protobuf messages are immutable, so the
	 * source is copied into a builder, given the backup and set back. The flag value 1 for
	 * disableConsumed, or 0 otherwise, is written only for incremental-with-full-backups storage;
	 * for other storage types the flags keep the builder's default.
	 */
	private PrimaryProtocol.Request.Builder createReadObjectRequest(PluginBackupRepository br, String uuid, boolean disableConsumed) throws ActionException {
		var request = createRequest(PrimaryProtocolExtender.Command.READ_OBJECT, br);
		request.setSource(request.getSource().toBuilder()
				.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(uuid))
			);
		if (DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == br.getDataStorageType()) {
			request.setFlags(disableConsumed ? 1 : 0);
		}
		return request;
	}

	/**
	 * Lists all backup objects in the repository with LIST_REPOSITORY and adds whether any
	 * savepoint carries immutability info; read failures go through translateReadException.
	 */
	@Override
	public GetBackupObjectsResponse getBackupObjects(PluginBackupRepository br, boolean disableConsumed) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.LIST_REPOSITORY, br);
			if (DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == br.getDataStorageType()) {
				request.setFlags(disableConsumed ? 1 : 0);
			}
			var handler = sendRequest(request, br);
			GetBackupObjectsResponse response = new GetBackupObjectsResponse(handler.getBackups());
			response.setHasImmutableSavePoint(hasImmutableSavepoint(handler));

			return response;
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new GetBackupObjectsResponse(translateReadException(br, ex));
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Returns true at the first savepoint, in any listed backup, whose immutability info is
	 * present and has the is-immutable field set. An empty listing, or backups without savepoints,
	 * yield false.
	 */
	private boolean hasImmutableSavepoint(RepositorySessionHandler handler) {
		return handler.getBackupObjects().stream()
				.anyMatch(backup -> {
					RepositorySessionHandler.BackupObjectHint backupHint = handler.getBackupHint(backup.getUuid());
					for (RepositorySessionHandler.SavepointHint savepointHint : backupHint.getSavepoints()) {
						if (savepointHint.getImmutabilityInfo() != null && savepointHint.getImmutabilityInfo().hasIsImmutable()) {
							return true;
						}
					}
					return false;
				});
	}

	/**
	 * Sends DELETE_REPOSITORY for the whole repository; success carries no data.
	 */
	@Override
	public RepositoryResponse destroy(PluginBackupRepository br) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.DELETE_REPOSITORY, br);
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
	 * Deletes one backup object. The Java part of the request repeats the command code as its
	 * action and carries the protocol entry type mapped from the source type.
	 */
	@Override
	public RepositoryResponse destroyBackup(PluginBackupRepository br, String backupUuid, SOURCE_TYPE type) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.DELETE_OBJECT, br);
			request.setSource(request.getSource().toBuilder()
					.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backupUuid))
				);
			request.setJava(PrimaryProtocol.Request.JavaRequest.newBuilder()
					.setAction(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
					.setEntryType(toProtocolEntryTypeId(type))
				);
			sendRequest(request, br);
			return new RepositoryResponse();
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new RepositoryResponse(translateException(br, ex));
		} finally {
			CleanupPlugin();
		}
	}

	@Override
	public RepositoryResponse detach(PluginBackupRepository br) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.DETACH_ENDPOINT, br);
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
	 * Starts every standard request with a fresh random UUID as request id, the command code, and
	 * a source endpoint holding the repository description. The same id is later given to the
	 * session handler in sendRequest.
	 */
	private PrimaryProtocol.Request.Builder createRequest(PrimaryProtocolExtender.Command command, PluginBackupRepository br) throws ActionException {
		return PrimaryProtocol.Request.newBuilder()
				.setId(UUID.randomUUID().toString())
				.setCommand(command.getCode())
				.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
						.setRepository(BackupProtocolUtils.buildRepository(br))
					);
	}

	/**
	 * Sets the force-lock-override bit in the repository's own flags, not in the request flags,
	 * and only when the repository asks for it; OR keeps the existing repository flag bits. open
	 * and attach use it; create sends INIT_ENDPOINT without it.
	 */
	static void applyForceLockOverride(PrimaryProtocol.Request.Builder request, PluginBackupRepository br) {
		if (!br.isForceLockOverride()) {
			return;
		}
		PrimaryProtocol.Request.BackupRepository repository = request.getSource().getRepository();
		request.setSource(request.getSource().toBuilder()
				.setRepository(repository.toBuilder()
						.setFlags(repository.getFlags() | BackupProtocolUtils.FORCE_LOCK_OVERRIDE_FLAG)));
	}

	/**
	 * Deletes savepoints of one backup in up to two DELETE_OBJECT requests. Corrupted savepoints
	 * go first, with the repository built for the SAFE_OBJECTS_CLEANUP operation, then all others
	 * with the plain repository. Example: A corrupted, B and C intact sends [A] and then [B, C].
	 * With no corrupted entries only the second request goes out, and an empty list sends nothing
	 * and returns success. If the first request fails, its exception skips the second.
	 */
	@Override
	public RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest destroyRequest, SOURCE_TYPE type) {
		try {
			SetupPlugin();
			PluginBackupRepository br = destroyRequest.getBackupRepository();
			List<String> corrupted = destroyRequest.getSpDestroyList()
					.stream().filter(val -> val.getState() == RepositoryConstants.SAVEPOINT_STATE.CORRUPTED)
					.map(SavepointDestroyInfo::getUuid).collect(Collectors.toList());
			if (!corrupted.isEmpty()) {
				var request = PrimaryProtocol.Request.newBuilder()
					.setId(UUID.randomUUID().toString())
					.setCommand(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
					.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
							.setRepository(BackupProtocolUtils.buildRepository(br, BackupProtocolUtils.OperationType.SAFE_OBJECTS_CLEANUP))
							.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
									.setId(destroyRequest.getBackupUuid())
									.addAllPoints(corrupted)
								)
						)
					.setJava(PrimaryProtocol.Request.JavaRequest.newBuilder()
							.setAction(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
							.setEntryType(toProtocolEntryTypeId(type)));
				// Each request gets its own handler keyed by its own id, sharing the destroy
				// request's progress listener.
				RepositorySessionHandler handler = new RepositorySessionHandler(
						request.getId(),
						request.getSource().getRepository().getId(),
						destroyRequest.getProgressListener());
				sendDestroyBackupSavepointsRequest(destroyRequest, br, handler, request);
			}
			List<String> points = destroyRequest.getSpDestroyList()
				.stream().filter(val -> val.getState() != RepositoryConstants.SAVEPOINT_STATE.CORRUPTED)
				.map(SavepointDestroyInfo::getUuid).collect(Collectors.toList());
			if (!points.isEmpty()) {
				var request = PrimaryProtocol.Request.newBuilder()
					.setId(UUID.randomUUID().toString())
					.setCommand(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
					.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
							.setRepository(BackupProtocolUtils.buildRepository(br))
							.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
									.setId(destroyRequest.getBackupUuid())
									.addAllPoints(points)
								)
						)
					.setJava(PrimaryProtocol.Request.JavaRequest.newBuilder()
							.setAction(PrimaryProtocolExtender.Command.DELETE_OBJECT.getCode())
							.setEntryType(toProtocolEntryTypeId(type)));
				RepositorySessionHandler handler = new RepositorySessionHandler(
						request.getId(),
						request.getSource().getRepository().getId(),
						destroyRequest.getProgressListener());
				sendDestroyBackupSavepointsRequest(destroyRequest, br, handler, request);
			}
			return new RepositoryResponse();
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new RepositoryResponse(translateException(destroyRequest.getBackupRepository(), ex));
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Releases the hold on one backup savepoint. The backup and savepoint UUIDs, joined by the
	 * key-holder separator, go in the file-level restore field, and the request always carries the
	 * file-based and debug-log flags. The connection retries up to 3 times, and a null stop token
	 * is passed.
	 */
	@Override
	public RepositoryResponse releaseBackup(ReleaseBackupRequest releaseBackupRequest) {
		try {
			SetupPlugin();
			PluginBackupRepository br = releaseBackupRequest.getBackupRepository();
			String keyHolder = String.join(
					StringUtils.KEY_HOLDER_SEPARATOR,
					releaseBackupRequest.getBackupUuid(),
					releaseBackupRequest.getSavepointUuid());
			var request = PrimaryProtocol.Request.newBuilder()
					.setId(UUID.randomUUID().toString())
					.setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
					.setFlags(PrimaryProtocolExtender.fileBasedBackupFlag() | PrimaryProtocolExtender.debugLogFlag())
					.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
							.setRepository(BackupProtocolUtils.buildRepository(br, BackupProtocolUtils.OperationType.SAFE_OBJECTS_CLEANUP)))
					.setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setFilebased(keyHolder));
			RepositorySessionHandler handler = new RepositorySessionHandler(
					request.getId(),
					request.getSource().getRepository().getId(),
					releaseBackupRequest.getProgressListener());
			var con = prepareRemoteConnection(br, handler, request);
			con.setConnectRetryInterval(TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(5)); // 1-5 mins between retries
			con.setConnectRetries(3);
			var transporter = new Transporter(releaseBackupRequest.getBackupRepository().getHostInfo());
			sendRequest(con, request, transporter, null);
			return new RepositoryResponse();
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new RepositoryResponse(translateException(releaseBackupRequest.getBackupRepository(), ex));
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Sends a savepoint deletion with three connect retries spaced 1 to 5 minutes apart and a stop
	 * token built from the destroy request.
	 */
	private void sendDestroyBackupSavepointsRequest(DestroyBackupSavepointsRequest destroyRequest, PluginBackupRepository br, ExtendedIoHandler handler, PrimaryProtocol.Request.Builder request) throws ActionException {
		Office365RemoteConnection con = prepareRemoteConnection(br, handler, request);
		con.setConnectRetryInterval(TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(5)); // 1-5 mins between retries
		con.setConnectRetries(3);
		var transporter = new Transporter(destroyRequest.getBackupRepository().getHostInfo());
		sendRequest(con, request, transporter, new RepositoryRequestStopToken(destroyRequest));
	}

	/**
	 * Runs every maintenance variant as one CONSOLIDATE_REPOSITORY request whose flags select the
	 * work. A start request ORs in the repair, compact and verify flags it asks for, and a resume
	 * request sets resume-only. A backup-object request is allowed only for the two incremental
	 * storage types: it names the backup and adds resume-only or verify by subtype, or neither for
	 * a plain object request. Any other request kind or storage type throws GenericException
	 * before anything is sent. Example: check-and-repair plus verify carries both flags and no
	 * compact flag.
	 */
	private RepositoryResponse executeMaintenance(RepositoryMaintenanceRequest maintenanceRequest) throws GenericException {
		try {
			SetupPlugin();
			var transporter = new Transporter(maintenanceRequest.getBackupRepository().getHostInfo());
			var request = createRequest(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY, maintenanceRequest.getBackupRepository());
			if (maintenanceRequest instanceof RepositoryStartMaintenanceRequest) {
				var maintenance = (RepositoryStartMaintenanceRequest) maintenanceRequest;
				if (maintenance.isCheckAndRepair()) {
					request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateRepairFlag());
				}
				if (maintenance.isConsolidate()) {
					request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateCompactFlag());
				}
				if (maintenance.isVerify()) {
					request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateVerifyFlag());
				}
			} else if (maintenanceRequest instanceof RepositoryResumeMaintenanceRequest) {
				request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateResumeOnlyFlag());
			} else if (maintenanceRequest instanceof BackupObjectMaintenanceRequest) {
				switch (maintenanceRequest.getBackupRepository().getDataStorageType()) {
					case INCREMENTAL_WITH_FULL_BACKUPS:
					case FOREVER_INCREMENTAL:
						request.setSource(request.getSource().toBuilder()
							.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(((BackupObjectMaintenanceRequest) maintenanceRequest).getBackupObjectUuid()))
						);
						if (maintenanceRequest instanceof BackupObjectResumeVerificationRequest) {
							request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateResumeOnlyFlag());
						} else {
							if (maintenanceRequest instanceof BackupObjectStartVerificationRequest) {
								request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateVerifyFlag());
							}
						}
						break;
					default:
						throw new GenericException("Not supported");
				}
			} else {
				throw new GenericException("Not supported");
			}
			var handler = new RepositorySessionHandler(
					request.getId(),
					request.getSource().getRepository().getId(),
					maintenanceRequest.getProgressListener());
			// Maintenance connections get five connect retries, retry intervals of 1 minute and 30
			// seconds, and setSendCancel(true); the stop token is built from the maintenance
			// request.
			var con = prepareRemoteConnection(maintenanceRequest.getBackupRepository(), handler, request);
			con.setConnectRetryInterval(TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(30));
			con.setConnectRetries(5);
			con.setSendCancel(true);
			sendRequest(con, request, transporter, new RepositoryRequestStopToken(maintenanceRequest));
			// After a successful send, the handler's backup list is reported one backup at a time:
			// savepoint ids with a parallel state array. CORRUPTED and VERIFIED carry across, and
			// any other quality becomes null. A backup-object request reports only that object.
			// Example: s1 CORRUPTED and s2 of another quality report [s1, s2] with [CORRUPTED,
			// null].
			MaintenanceListener listener = maintenanceRequest.getMaintenanceListener();
			if (null != listener) {
				var savepoints = new ArrayList<String>();
				var states = new ArrayList<MaintenanceListener.STATE>();
				String targetBackupUuid = maintenanceRequest instanceof BackupObjectMaintenanceRequest ?
						((BackupObjectMaintenanceRequest) maintenanceRequest).getBackupObjectUuid() :
						null;
				for (var backup : handler.getBackups()) {
					String backupUuid = backup.getUuid();
					if (targetBackupUuid != null && !targetBackupUuid.equals(backupUuid)) {
						continue;
					}
					var backupHint = handler.getBackupHint(backupUuid);
					for (var savepoint : backupHint.getSavepoints()) {
						savepoints.add(savepoint.getId());
						switch (savepoint.getQuality()) {
							case CORRUPTED -> states.add(MaintenanceListener.STATE.CORRUPTED);
							case VERIFIED -> states.add(MaintenanceListener.STATE.VERIFIED);
							default -> states.add(null);
						}
					}
					listener.report(backupUuid, savepoints.toArray(new String[0]), states.toArray(new MaintenanceListener.STATE[0]));
					// The two lists are reused across backups, so they are cleared after each
					// report to keep one backup's savepoints out of the next.
					savepoints.clear();
					states.clear();
				}
			}
			return new RepositoryResponse();
		} catch (StoppedActionException ex) {
			return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			// Any failure of a resume request is reported as CALL_CANNOT_RESUME, whatever the
			// transporter reason. Other requests are translated and get a retry hint, which is set
			// only for TRANSPORTER_UNAVAILABLE.
			if (maintenanceRequest instanceof RepositoryResumeMaintenanceRequest
					|| maintenanceRequest instanceof BackupObjectResumeVerificationRequest) {
				return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_CANNOT_RESUME);
			}
			REPOSITORY_CALL_ERROR error = translateException(maintenanceRequest.getBackupRepository(), ex);
			boolean isRetry = shouldRetryMaintenance(error);
			return new RepositoryResponse(error, isRetry);
		} finally {
			CleanupPlugin();
		}
	}

	@Override
	public RepositoryResponse startMaintenance(RepositoryMaintenanceRequest request) throws GenericException {
		return executeMaintenance(request);
	}

	@Override
	public RepositoryResponse startBackupObjectMaintenance(BackupObjectMaintenanceRequest request) throws GenericException {
		return executeMaintenance(request);
	}

	/**
	 * Creates a new repository with INIT_ENDPOINT, replacing the source repository with one built
	 * for the CREATE_REPOSITORY operation; the handler has a null repository id and no progress
	 * listener. Failures use their own mapping: reasons that mean a repository already exists
	 * there, such as shifted, inconsistent or existing path, become REPO_EXIST. Unlisted reasons
	 * fall back to translateException.
	 */
	@Override
	public RepositoryQueryResponse create(PluginBackupRepository br) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.INIT_ENDPOINT, br);
			request.setSource(request.getSource().toBuilder()
					.setRepository(BackupProtocolUtils.buildRepository(br, BackupProtocolUtils.OperationType.CREATE_REPOSITORY))
				);
			var handler = new RepositorySessionHandler(request.getId(), (String) null);
			sendRequest(request, br, br.getHostInfo(), handler, false);
			return createRepositoryResponse(handler, br);
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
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
					if (br.isCloudStorage()) {
						return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.SHARE_INCORRECT_CREDENTIALS);
					} else {
						return new RepositoryQueryResponse(REPOSITORY_CALL_ERROR.PATH_INSUFFICIENT_PERMISSION);
					}
				// Here a locked repository is reported as a permission problem and an I/O failure
				// as wrong share credentials, unlike in translateException.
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
	 * Interprets the storage immutability probe only when four conditions hold: the repository is
	 * a deduplication appliance, of the checked device type, with immutability support explicitly
	 * TRUE, and a probe result is present; otherwise the result is NOT_REPORTED. The response
	 * details act as the probe cause. Enabled with no cause gives ENABLED, disabled with a cause
	 * gives DISABLED, and the two mixed cases give UNDETERMINED.
	 */
	static IMMUTABILITY_CHECK resolveImmutabilityCheck(PluginBackupRepository br, RepositorySessionHandler handler) {
		if (br.isDeduplicationAppliance()
				&& RepositoryConstants.DEVICE_TYPE.DELL_EMC == br.getDeviceType()
				&& Boolean.TRUE.equals(br.getBackupImmutabilitySupport())
				&& handler.hasImmutabilityCheckResult()) {
			String probeCause = handler.getResponseDetails();
			if (handler.isStorageImmutabilityEnabled()) {
				return probeCause.isEmpty() ? IMMUTABILITY_CHECK.ENABLED : IMMUTABILITY_CHECK.UNDETERMINED;
			} else {
				return probeCause.isEmpty() ? IMMUTABILITY_CHECK.UNDETERMINED : IMMUTABILITY_CHECK.DISABLED;
			}
		}
		return IMMUTABILITY_CHECK.NOT_REPORTED;
	}

	/**
	 * Builds the query response from the handler's statistics after an INIT_ENDPOINT. The storage
	 * type follows the transporter's report, chunked meaning forever-incremental, except that a
	 * repository configured as SAAS_REPOSITORY keeps that type. Logical size is null when the
	 * handler has none.
	 */
	private RepositoryQueryResponse createRepositoryResponse(RepositorySessionHandler handler, PluginBackupRepository br) {
		DATA_STORAGE_TYPE type = br.getDataStorageType();
		DATA_STORAGE_TYPE storageType = handler.isChunked() ? DATA_STORAGE_TYPE.FOREVER_INCREMENTAL : DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
		if (java.util.Objects.equals(type, DATA_STORAGE_TYPE.SAAS_REPOSITORY)) {
			storageType = type;
 		}
		var response = new RepositoryQueryResponse(
				handler.getRepository(),
				handler.getFree(),
				handler.getCapacity(),
				handler.getAllocated(),
				handler.getConsumed(),
				handler.getDeduplicated(),
				handler.getUncompressed(),
				storageType,
				handler.getCompression(),
				handler.isDeduplicated(),
				handler.compressionRatio(),
				handler.deduplicationRatio(),
				handler.getLockTimestamp()
		);
		response.setConsistent(handler.isConsitent());
		response.setMaintenanceInterrupted(handler.isShifted());
		response.setHasMetadataBackup(handler.hasMetadataBackup());
		response.setLogicalSize(handler.hasLogical() ? handler.getLogical() : null);
		response.setImmutabilityCheck(resolveImmutabilityCheck(br, handler));
		response.setImmutabilityCheckDetails(handler.getResponseDetails());
		return response;
	}

    /**
     * Wraps an error code in a query response and adds lock details parsed from the exception
     * message, so lock information in that message reaches the caller.
     */
    static RepositoryQueryResponse translateFailure(REPOSITORY_CALL_ERROR error, ActionException ex) {
		var response = new RepositoryQueryResponse(error);
		response.setLockDetail(RepositoryLockDetail.parse(ex.getMessage()));
        return response;
    }

	/**
	 * Opens an existing repository with INIT_ENDPOINT and the optional force lock override. Unlike
	 * attach, its handler has no repository id or progress listener, and failures go through
	 * translateException, so a closed connection ends as OTHER.
	 */
	@Override
	public RepositoryQueryResponse open(PluginBackupRepository br) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.INIT_ENDPOINT, br);
			applyForceLockOverride(request, br);
			var handler = new RepositorySessionHandler(request.getId(), (String) null);
			sendRequest(request, br, br.getHostInfo(), handler, false);
			return createRepositoryResponse(handler, br);
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return translateFailure(translateException(br, ex), ex);
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Attaches through the standard sendRequest chain, whose handler carries the repository id and
	 * progress listener. Failures use the read mapping and include parsed lock details.
	 */
	@Override
	public RepositoryQueryResponse attach(PluginBackupRepository br) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.INIT_ENDPOINT, br);
			applyForceLockOverride(request, br);
			var handler = sendRequest(request, br);
			return createRepositoryResponse(handler, br);
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return translateFailure(translateReadException(br, ex), ex);
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Builds a file-level restore session on the request's proxy transporter and hands it this
	 * service's log, metadata, JVM-argument and settings providers.
	 */
	@Override
	public FlrSession createSession(CreateRestoreFromBackupSessionRequest request) {
		var backupFlrSession = new BackupFlrSessionImpl(request.getProxyTransporterHostInfo(), request.getBr(), request.getBackupUuid(), request.getSavepointUuid());
		backupFlrSession.setLogService(logService, getLogName());
		backupFlrSession.setProductMetadataService(metadataService);
		backupFlrSession.setJvmArgumentsProvider(jvmArgumentsProvider);
		backupFlrSession.setSettingsService(settingsService);
		return backupFlrSession;
	}

	/**
	 * Unlike the other session factories, the virtual mount session gets no JVM arguments
	 * provider; it runs on the request's transporter host.
	 */
	@Override
	public VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request) {
		return new VirtualMountSessionImpl(request.getTransporterHostInfo(), request.getBr(), request.getBackupUuid(), request.getSavepointUuid())
				.setLogService(logService, getLogName())
				.setMetadataService(metadataService)
				.setSettingsService(settingsService);
	}

	/**
	 * The item-level restorer comes from getOffice365Olr, so mailbox source types get a null
	 * restorer, and an unhandled type throws before the session is returned.
	 */
	@Override
	public OlrSession createOffice365Session(CreateRestoreFromBackupSessionRequest request) {
		SOURCE_TYPE type = request.getSourceType();
		var office365Session = new Office365OlrSessionImpl(request.getTransporterHostInfo(), request.getBr(), request.getBackupUuid(), request.getSavepointUuid(), "", type);
		office365Session.setOlr(getOffice365Olr(type));
		office365Session.setLogService(logService, getLogName());
		office365Session.setProductMetadataService(metadataService);
		office365Session.setSettingsService(settingsService);
		office365Session.setJvmArgumentsProvider(jvmArgumentsProvider);
		office365Session.setSessionUuid(request.getSessionUuid());
		return office365Session;
	}

	/**
	 * NAS and file-level sessions run on the repository's own transporter host, not on a host
	 * named in the request.
	 */
	@Override
	public NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException {
		var nasSession = new NasFlrSessionImpl(request.getBr().getHostInfo(), request.getBr(), request.getBackupUuid(), request.getSavepointUuid());
		nasSession.setLogService(logService, getLogName());
		nasSession.setProductMetadataService(metadataService);
		nasSession.setJvmArgumentsProvider(jvmArgumentsProvider);
		nasSession.setSettingsService(settingsService);
		return nasSession;
	}

	@Override
	public FileLevelFlrSession createFileLevelFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException {
		var fileLevelSession = new FileLevelFlrSessionImpl(request.getBr().getHostInfo(), request.getBr(), request.getBackupUuid(), request.getSavepointUuid());
		fileLevelSession.setLogService(logService, getLogName());
		fileLevelSession.setProductMetadataService(metadataService);
		fileLevelSession.setJvmArgumentsProvider(jvmArgumentsProvider);
		fileLevelSession.setSettingsService(settingsService);
		return fileLevelSession;
	}

	/**
	 * Maps a source type to the protocol entry type id sent with delete requests. OUTLOOK and
	 * OUTLOOK_OTHER share one id, and types with no case, such as VM_BACKUP, get UNDEFINED.
	 */
	private int toProtocolEntryTypeId(SOURCE_TYPE type) {
		return switch (type) {
			case OUTLOOK, OUTLOOK_OTHER -> JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId();
			case OUTLOOK_USER -> JavaProtocolExtender.EntryType.USER_MAILBOX.getId();
			case SHARE_POINT_PERSONAL -> JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL.getId();
			case SHARE_POINT -> JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId();
			case SHARE_POINT_GROUP -> JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId();
			case O365_GROUP -> JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId();
			case ONE_DRIVE -> JavaProtocolExtender.EntryType.USER_ONE_DRIVE.getId();
			case O365_TEAMS -> JavaProtocolExtender.EntryType.TEAMS.getId();
			default -> JavaProtocolExtender.EntryType.UNDEFINED.getId();
		};
	}

	/**
	 * Picks the item-level restorer for a source type. Mailbox types and VM backups return null,
	 * the three share-point kinds share one class configured by entry type, and any other type
	 * throws a RuntimeException.
	 */
	private Office365Olr<?> getOffice365Olr(SOURCE_TYPE type) {
		return switch (type) {
			case OUTLOOK, OUTLOOK_OTHER, OUTLOOK_USER, VM_BACKUP -> null;
			case SHARE_POINT_PERSONAL -> new Office365SharePointOlr(JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL);
			case SHARE_POINT -> new Office365SharePointOlr(JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL);
			case SHARE_POINT_GROUP -> new Office365SharePointOlr(JavaProtocolExtender.EntryType.SHARE_POINT_GROUP);
			case O365_GROUP -> new Office365OlrGroup();
			case ONE_DRIVE -> new Office365OneDriveOlr();
			case O365_TEAMS -> new Office365TeamsOlr();
			default -> throw new RuntimeException("Unhandled source type " + type.name());
		};
	}

	/**
	 * Stores a self-backup file as a new savepoint in two requests to the same transporter. An
	 * upload streams the file under a random config id, then a commit records a full recovery
	 * point pointing to that config id. Both request ids share one random prefix, with the
	 * suffixes -0 and -1. The result is a fresh read of the backup object, which returns its own
	 * failures as an error response instead of throwing.
	 */
	@Override
	public RepositoryResponse createSelfBackup(CreateSelfBackupRequest request) {
		try {
			SetupPlugin();
			IStopToken stopToken = request::isStopped;
			File file = new File(request.getFilePath());
			String config = UUID.randomUUID().toString();
			String requestID = UUID.randomUUID().toString();

			String backupUuid = request.getBackupUuid();
			var backupBuilder = PrimaryProtocol.Request.BackupInfo.newBuilder()
					.setId(backupUuid);
			var uploadRequest = PrimaryProtocol.Request.newBuilder()
					.setId(requestID + "-0")
					.setCommand(PrimaryProtocolExtender.Command.UPLOAD_OBJECT_FILE.getCode())
					.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
							.setRepository(BackupProtocolUtils.buildRepository(request.getBackupRepository()))
							.setBackup(backupBuilder))
					.addFiles(PrimaryProtocol.FileHint.newBuilder()
							.setSize(file.length())
							.setId(config));

			var transporter = new Transporter(request.getBackupRepository().getHostInfo());
			try (ReadableByteChannel stream = FileUtils.readChannel(request.getFilePath(), true)) {
				// Streams the open channel one buffer at a time. Each call clears the file hints,
				// reads up to BUF_SIZE bytes into the block and returns true; a read of zero or
				// fewer bytes clears the block and returns false to end the upload. Example: 40000
				// bytes give blocks of 16000, 16000 and 8000, then the end-of-stream read returns
				// false.
				ExtendedIoHandler uploadHandler = new ExtendedIoHandler(uploadRequest.getId()) {
					private ByteBuffer buffer = ByteBuffer.allocate(BUF_SIZE);

					@Override
					public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request) throws ActionException {
						request.clearFiles();
						int read;
						try {
							read = stream.read(buffer);
						} catch (IOException ex) {
							throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
						}
						if (read <= 0) {
							request.clearBlock();
							return false;
						}
						// ByteString.copyFrom copies the bytes, so the buffer can be refilled
						// while the block is still held by the request.
						request.setBlock(ByteString.copyFrom(buffer.array(), 0, read));
						// Resetting the buffer lets the next read start at position 0; without it
						// a full buffer would make the next read return 0 and end the upload
						// early.
						buffer.clear();
						return true;
					}
				};
				// The upload allows one connect retry and a 300-second idle timeout, along with
				// the longer self-backup write timeout.
				var con = prepareRemoteConnection(request.getBackupRepository(), uploadHandler, uploadRequest);
				con.setConnectRetries(1);
				con.setConnectRetryInterval(TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(5)); // 1-5 mins between retries
				con.setIdleTimeout(300);
				con.setWriteTimeout(SELFBACKUP_TIMEOUT);
				sendRequest(con, uploadRequest, transporter, stopToken);
			} catch (IOException e) {
				throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
			}

			// The recovery point links to the uploaded file through the config id and records the
			// product name, version and caller metadata as its hint; its id is derived from the
			// display timestamp.
			var point = BackupProtocol.RecoveryPoint.newBuilder()
					.setId(StringUtils.recoveryPointName(request.getTimestampDisplay()))
					.setTimestamp(request.getTimestamp())
					.setType(BackupProtocol.BackupType.GENERIC)
					.setState(BackupProtocol.RecoveryPoint.Quality.FULL)
					.setConfig(config)
					.setHint(BackupProtocol.ConfigHint.newBuilder()
							.setName(PluginInfoService.getService().getProductName())
							.setVersion(PluginInfoService.getService().getVersion())
							.setMetadata(ByteString.copyFrom(request.getMetadata())));
			// The commit copies its flags and source from the upload request after that request
			// was sent, so a debug flag added during the upload's send carries over.
			var storeRequest = PrimaryProtocol.Request.newBuilder()
					.setId(requestID + "-1")
					.setCommand(PrimaryProtocolExtender.Command.STORE_OBJECT.getCode())
					.setFlags(uploadRequest.getFlags())
					.setSource(PrimaryProtocol.Request.Endpoint.newBuilder(uploadRequest.getSource())
							.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(backupUuid).setPoint(point)));

			var commitHandler = new RepositorySessionHandler(storeRequest.getId(), request.getBackupRepository().getUuid());
			var con = prepareRemoteConnection(request.getBackupRepository(), commitHandler, storeRequest);
			con.setConnectRetries(3);
			con.setConnectRetryInterval(TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(5)); // 1-5 mins between retries
			con.setWriteTimeout(SELFBACKUP_TIMEOUT);
			con.setIdleTimeout(300);
			sendRequest(con, storeRequest, transporter, stopToken);
			// getBackupObject runs its own setup and cleanup, nested inside this call's.
			return getBackupObject(request.getBackupRepository(), backupUuid, false);
		} catch (StoppedActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new RepositoryResponse(REPOSITORY_CALL_ERROR.CALL_STOPPED);
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new RepositoryResponse(translateException(request.getBackupRepository(), ex));
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Restores a self-backup into the target file, overwriting it after a warning. A first request
	 * reads the backup's description; if it carries the config bytes inline, they are written and
	 * the call ends. Otherwise a second DOWNLOAD_OBJECT_FILE request streams the file named by the
	 * handler into the target. Both request ids share one random prefix.
	 */
	@Override
	public RepositoryResponse getSelfBackup(GetSelfBackupRequest request) {
		try {
			SetupPlugin();
			File file = request.getTargetFile();
			if (file.exists() || file.isDirectory()) {
				PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
						"File or folder \"" + file.getAbsolutePath() + "\" exists, will be overwritten");
			}
			IStopToken stopToken = request::isStopped;
			String requestId = UUID.randomUUID().toString();
			var transporter = new Transporter(request.getBackupRepository().getHostInfo());
			var readBackupRequest = BackupProtocolUtils.readBackupRequest(requestId + "-0", transporter,
					request.getBackupRepository(), request.getBackupUuid(), request.getRecoveryPointUuid());
			var handler = new BackupSessionHandler(readBackupRequest.getId());
			var con = prepareRemoteConnection(request.getBackupRepository(), handler, readBackupRequest);
			con.setWriteTimeout(SELFBACKUP_TIMEOUT);
			con.setIdleTimeout(SELFBACKUP_IDLE_TIMEOUT);
			sendRequest(con, readBackupRequest, transporter, stopToken);
			// A null or empty inline config leads to the separate download below, of the file
			// named by getConfigName.
			if (null != handler.getConfig() && !handler.getConfig().isEmpty()) {
				try (WritableByteChannel stream = FileUtils.writeChannel(file.getPath(), true)) {
					stream.write(handler.getConfig().asReadOnlyByteBuffer());
					return new RepositoryResponse();
				} catch (IOException ex) {
					throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
				}
			}
			var downloadRequest = PrimaryProtocol.Request.newBuilder()
					.setId(requestId + "-1")
					.setCommand(PrimaryProtocolExtender.Command.DOWNLOAD_OBJECT_FILE.getCode())
					.setSource(readBackupRequest.getSource())
					.addFiles(PrimaryProtocol.FileHint.newBuilder()
					.setId(handler.getConfigName()));
			try (WritableByteChannel stream = FileUtils.writeChannel(file.getPath(), true)) {
				// Reports DOWNLOAD_STARTED to the caller's progress listener, if one is set, each
				// time the download handler invokes this callback.
				DownloadProgressListener progressListener = () -> {
					if (null != request.getProgressListener()) {
						request.getProgressListener().report(DOWNLOAD_STARTED);
					}
				};
				var downloadHandler = new DownloadSessionHandler(downloadRequest.getId(), stream, progressListener);
				// The download uses a new connection stored in the same variable. Only its write
				// timeout is raised, so its idle timeout stays at what prepareRemoteConnection
				// chose.
				con = prepareRemoteConnection(request.getBackupRepository(), downloadHandler, downloadRequest);
				con.setWriteTimeout(SELFBACKUP_TIMEOUT);
				sendRequest(con, downloadRequest, transporter, stopToken);
				return new RepositoryResponse();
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
	}

	/**
	 * Locks one savepoint with LOCK_OBJECT. The retention time is set only when the request
	 * supplies one; otherwise the recovery point carries just its id.
	 */
	@Override
	public RepositoryResponse lockSavepointObject(SetObjectLockRequest setImmutableSavepointRequest) {
		PluginBackupRepository br = setImmutableSavepointRequest.getBackupRepository();
		String savepointUuid = setImmutableSavepointRequest.getSavepointUuid();
		try {
			SetupPlugin();
			var recoveryPointBuilder = BackupProtocol.RecoveryPoint.newBuilder()
					.setId(savepointUuid);
			if (setImmutableSavepointRequest.getRetentionTimestamp() != null) {
				recoveryPointBuilder.setRetentionTime(setImmutableSavepointRequest.getRetentionTimestamp());
			}
			var request = PrimaryProtocol.Request.newBuilder()
					.setId(UUID.randomUUID().toString())
					.setCommand(PrimaryProtocolExtender.Command.LOCK_OBJECT.getCode())
					.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
							.setRepository(BackupProtocolUtils.buildRepository(br))
							.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
									.setId(setImmutableSavepointRequest.getBackupObjectUuid())
									.setPoint(recoveryPointBuilder)));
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
	 * Repairs the whole repository or, when a backup object UUID is given, that one object. Each
	 * requested repair option ORs its own flag into the request.
	 */
	@Override
	public RepositoryResponse repairRepository(RepositoryRepairRequest request) {
		PluginBackupRepository br = request.getBackupRepository();
		try {
			SetupPlugin();
			PrimaryProtocol.Request.Endpoint.Builder source;
			if (request.getBackupObjectUuid() != null) {
				source = PrimaryProtocol.Request.Endpoint.newBuilder()
						.setRepository(BackupProtocolUtils.buildRepository(br))
						.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(request.getBackupObjectUuid()));
			} else {
				source = PrimaryProtocol.Request.Endpoint.newBuilder()
						.setRepository(BackupProtocolUtils.buildRepository(br));
			}
			var repairRequest = PrimaryProtocol.Request.newBuilder()
					.setId(UUID.randomUUID().toString())
					.setCommand(PrimaryProtocolExtender.Command.REPAIR_REPOSITORY.getCode())
					.setSource(source);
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
	 * Repairs space reclamation through CONSOLIDATE_REPOSITORY with the repair-consolidation flag.
	 * Metadata revert and metadata-backup removal below use the same command and differ only in
	 * the flag.
	 */
	@Override
	public RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request) {
		PluginBackupRepository br = request.getBackupRepository();
		try {
			SetupPlugin();
			var repairRequest = createRequest(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY, request.getBackupRepository());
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

	@Override
	public RepositoryResponse revertRepositoryMetadata(PluginBackupRepository br) {
		try {
			SetupPlugin();
			var revertRequest = createRequest(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY, br);
			revertRequest.setFlags(revertRequest.getFlags() | PrimaryProtocolExtender.consolidateRevertMetadataFlag());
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

	@Override
	public RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository br) {
		try {
			SetupPlugin();
			var revertRequest = createRequest(PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY, br);
			revertRequest.setFlags(revertRequest.getFlags() | PrimaryProtocolExtender.consolidateRemoveMetadataFlag());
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
	 * The sendRequest overloads narrow to one path. Defaults supply no stop callback, the
	 * repository's host and no native transporter; then a RepositorySessionHandler is created, a
	 * connection is prepared and the request is sent. The handler is returned for reading results.
	 */
	protected RepositorySessionHandler sendRequest(PrimaryProtocol.Request.Builder request, PluginBackupRepository br) throws ActionException {
		return sendRequest(request, br, null);
	}

	protected RepositorySessionHandler sendRequest(PrimaryProtocol.Request.Builder request,
			PluginBackupRepository br, StopCheckCallback stopCheckCallback) throws ActionException {
		return sendRequest(request, br, br.getHostInfo(), false, stopCheckCallback);
	}


	protected RepositorySessionHandler sendRequest(PrimaryProtocol.Request.Builder request,
			PluginBackupRepository br, TransporterHostInfo host, boolean useNativeTransporter) throws ActionException {
		return sendRequest(request, br, host, useNativeTransporter, null);
	}


	protected RepositorySessionHandler sendRequest(PrimaryProtocol.Request.Builder request,
			PluginBackupRepository br, TransporterHostInfo host, boolean useNativeTransporter, StopCheckCallback stopCheckCallback) throws ActionException {
		// A null repository yields a handler with no progress listener, instead of failing on
		// br.getProgressListener().
		RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(), request.getSource().getRepository().getId(), java.util.Objects.isNull(br) ? null : br.getProgressListener());
		sendRequest(request, br, host, handler, useNativeTransporter, stopCheckCallback);
		return handler;
	}

	private void sendRequest(PrimaryProtocol.Request.Builder request,
			PluginBackupRepository br, TransporterHostInfo host, ExtendedIoHandler handler, boolean useNativeTransporter) throws ActionException {
		sendRequest(request, br, host, handler, useNativeTransporter, null);
	}

	private void sendRequest(PrimaryProtocol.Request.Builder request,
			PluginBackupRepository br, TransporterHostInfo host, ExtendedIoHandler handler, boolean useNativeTransporter, StopCheckCallback stopCheckCallback) throws ActionException {
		// The native-transporter choice is set after prepareRemoteConnection, on top of its
		// defaults.
		var con = prepareRemoteConnection(br, handler, request);
		con.setUseNativeTransporter(useNativeTransporter);
		sendRequest(con, request, new Transporter(host), toStopToken(stopCheckCallback));
	}

	/**
	 * Adapts the plugin stop callback to the controller's stop token; a null callback gives a null
	 * token.
	 */
	private IStopToken toStopToken(StopCheckCallback stopCheckCallback) {
		return stopCheckCallback == null ? null : stopCheckCallback::isStopped;
	}

	/**
	 * Last step of every send. When the transporter's logging level is DEBUG, the debug-log flag
	 * is ORed into the request builder itself, so later reads of its flags see it. The request
	 * then goes out with the repository entry type.
	 */
	private void sendRequest(Office365RemoteConnection con, PrimaryProtocol.Request.Builder request, Transporter transporter, IStopToken stopToken) throws ActionException {
		if (java.util.Objects.equals(TransporterConstants.LOGGING_LEVEL.DEBUG, transporter.getInfo().getLoggingLevel())) {
			request.setFlags(request.getFlags() | PrimaryProtocolExtender.debugLogFlag());
		}
		con.send(transporter, request, stopToken, JavaProtocolExtender.EntryType.REPOSITORY.getId());
	}

	/**
	 * Creates a connection for the tenant with the defaults every caller starts from: a 60-second
	 * write timeout and one connect retry. The idle timeout is 900 seconds, or the init timeout
	 * for INIT_ENDPOINT and READ_OBJECT requests when a repository is given. Callers adjust these
	 * afterwards for long operations.
	 */
	protected Office365RemoteConnection prepareRemoteConnection(PluginBackupRepository br,
			ExtendedIoHandler handler,
			PrimaryProtocol.Request.Builder request) {
		var con = new Office365RemoteConnection(tenantUuid, br, jvmArgumentsProvider, handler);
		int idleTimeout = IDLE_TIMEOUT;
		if (br != null) {
			int command = request.getCommand();
			if ((command == PrimaryProtocolExtender.Command.INIT_ENDPOINT.getCode())
					|| (command == PrimaryProtocolExtender.Command.READ_OBJECT.getCode())) {
				idleTimeout = this.getInitEndpointTimeOut();
			}
		}
		con.setWriteTimeout(CONNECT_TIMEOUT);
		con.setIdleTimeout(idleTimeout);
		con.setConnectRetries(1);
		return con;
	}

	/**
	 * Prefers the init endpoint timeout configured in the plugin info service and falls back to
	 * INIT_TIMEOUT when that value is null.
	 */
	private int getInitEndpointTimeOut() {
		if (PluginInfoService.getService().getInitEndpointTimeout() != null) {
			return PluginInfoService.getService().getInitEndpointTimeout();
		}
		return INIT_TIMEOUT;
	}

	/**
	 * Only an unreachable transporter marks a failed maintenance as worth retrying.
	 */
	private boolean shouldRetryMaintenance(REPOSITORY_CALL_ERROR error) {
		return REPOSITORY_CALL_ERROR.TRANSPORTER_UNAVAILABLE.equals(error);
	}

	/**
	 * Replaces one savepoint's metadata. The backup id and a single savepoint id go in the source,
	 * and the metadata bytes travel as the request block.
	 */
	@Override
	public RepositoryResponse updateSavepointMetadata(UpdateSavepointMetadataRequest request) {
		try {
			SetupPlugin();
			var transporterRequest = createRequest(PrimaryProtocolExtender.Command.UPDATE_OBJECT_METADATA, request.getBackupRepository());
			transporterRequest.setSource(transporterRequest.getSource().toBuilder()
					.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
						.setId(request.getBackupObjectId())
						.addPoints(request.getSavepointId())))
					.setBlock(ByteString.copyFrom(request.getMetadata()));
			sendRequest(transporterRequest, request.getBackupRepository());
			return new RepositoryResponse();
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new RepositoryResponse(translateException(request.getBackupRepository(), ex));
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Lists folders under the repository with LIST_FOLDER and returns the ids of the file hints
	 * whose attribute value is 1, dropping all others.
	 */
	@Override
	public GetFoldersResponse getSubFolders(PluginBackupRepository br) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.LIST_FOLDER, br);
			RepositorySessionHandler handler = sendRequest(request, br);
			return new GetFoldersResponse(handler.getFileHints().stream()
					.filter(f -> f.getAttr() == 1)
					.map(PrimaryProtocol.FileHint::getId).collect(Collectors.toList()));
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new GetFoldersResponse(translateException(br, ex));
		} finally {
			CleanupPlugin();
		}
	}

	/**
	 * Deletes a folder by passing its UUID as both the folder-pair id and the source path, with
	 * tag 0.
	 */
	@Override
	public RepositoryResponse deleteSubFolder(PluginBackupRepository br, String folderUuid) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.DELETE_FOLDER, br);
			request.addFolders(PrimaryProtocol.Request.FoldersPair.newBuilder()
					.setId(folderUuid)
					.setTag(0)
					.setSrcPath(folderUuid)
					.build());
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
	 * Creates a folder identified by folderUuid, with both source and destination path set to the
	 * repository path and tag 0.
	 */
	@Override
	public RepositoryResponse createSubFolder(PluginBackupRepository br, String folderUuid) {
		try {
			SetupPlugin();
			var request = createRequest(PrimaryProtocolExtender.Command.CREATE_FOLDER, br);
			request.addFolders(PrimaryProtocol.Request.FoldersPair.newBuilder()
					.setId(folderUuid)
					.setDstPath(br.getPath())
					.setSrcPath(br.getPath())
					.setTag(0)
					.build());
			sendRequest(request, br);
			return new RepositoryResponse();
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			return new RepositoryResponse(translateException(br, ex));
		} finally {
			CleanupPlugin();
		}
	}
}
