/*
 * Runs tape device discovery on a remote host and builds library and drive services for the tape
 * API. listDevices checks the request and builds a discover-devices protocol request under a fresh
 * UUID. It sends that request over a RemoteConnection whose TapeServiceSessionHandler collects
 * stand-alone drives and libraries, then reads both lists from the handler. SetupPlugin and
 * CleanupPlugin bracket each discovery call. translateException maps controller ActionException
 * reasons onto tape API reason codes and is public and static.
 */
package com.ralvidex.nbr.controller.tape;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.AbstractTapeRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.tape.call.TapeServiceSessionHandler;
import com.ralvidex.nbr.controller.tape.utils.TapeRequestStopToken;

import java.util.UUID;

public class TapeServiceImpl extends PluginBase implements TapeService {
	private static final int CONNECT_TIMEOUT = 600;
	/**
	 * Used as both the write timeout and the idle timeout of the discovery connection, in whatever
	 * unit RemoteConnection expects.
	 */
	private static final int INIT_TIMEOUT = 600;

	@Override
	public ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException {
		try {
			// Runs before the argument checks and is matched by CleanupPlugin in the finally
			// block, so cleanup happens even when validation throws.
			SetupPlugin();
			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Get Library info request \"{0}\"", request);

			// Must run before request.isRescan() and request.getHostInfo() are dereferenced below;
			// it throws TapeException with INCORRECT_ARGUMENT.
			argsChecking(request);

			// This id is shared by the protocol request and the session handler; the connection
			// itself gets a separate random id.
			String id = UUID.randomUUID().toString();

			// Flags start at 1 for a rescan and 0 otherwise.
			PrimaryProtocol.Request.Builder sendRequest = PrimaryProtocol.Request.newBuilder()
					.setId(id)
					.setFlags(request.isRescan() ? 1 : 0)
					.setCommand(PrimaryProtocolExtender.Command.DISCOVER_DEVICES.getCode());

			// The debug bit is OR-ed in so the rescan bit survives; a rescan with debug logging
			// sends 1 | debugLogFlag().
			if (request.getHostInfo().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG)
				sendRequest.setFlags(sendRequest.getFlags() | PrimaryProtocolExtender.debugLogFlag());

			// The handler receives status and progress while the connection runs; its drive and
			// library lists are read once send returns.
			final TapeServiceSessionHandler handler = new TapeServiceSessionHandler(id, request.getProgressListener());
			// Only one connect attempt is configured, and the stop token is null when the request
			// carries no stop callback.
			new RemoteConnection(UUID.randomUUID().toString(), handler)
					.setConnectRetries(1)
					.setWriteTimeout(INIT_TIMEOUT)
					.setIdleTimeout(INIT_TIMEOUT)
					.send(new Transporter(request.getHostInfo()), sendRequest, stopTokenInit(request));

			return new ListDevicesResponse(handler.getStandAloneDrives(), handler.getLibraries());

		} catch (ActionException ex) {
			// The request and the original ActionException are logged, then the translated
			// TapeException is thrown with the original kept as its cause.
			final TapeException tex = translateException(ex);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ListDevicesRequest request \"{0}\"", request);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw tex;
		} finally {
			CleanupPlugin();
		}
	}

	@Override
	public TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException {
		// Passes the request's host, library, block size and compression straight through, then
		// hands over the log, metadata, localization, JVM-argument and settings services held by
		// this plugin. Unlike listDevices, there is no argument check and no plugin setup here.
		return (TapeLibraryService) new TapeLibraryServiceImpl(request.getHostInfo(),
				request.getLibrary(),
				request.getBlockSize(),
				request.getCartridgeCompression())
				.setLogService(logService)
				.setProductMetadataService(metadataService)
				.setLocalizationService(localizationService)
				.setJvmArgumentsProvider(jvmArgumentsProvider)
				.setSettingsService(settingsService);
	}

	@Override
	public TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException {
		// Same wiring as getTapeLibraryService, but for a single drive taken from the request.
		return (TapeDriveService) new TapeDriveServiceImpl(request.getHostInfo(),
				request.getDrive(),
				request.getBlockSize(),
				request.getCartridgeCompression())
				.setLogService(logService)
				.setProductMetadataService(metadataService)
				.setLocalizationService(localizationService)
				.setJvmArgumentsProvider(jvmArgumentsProvider)
				.setSettingsService(settingsService);
	}

	/**
	 * Each failure is logged before it is thrown. The host-info check runs only after the request
	 * is known to be non-null.
	 */
	private void argsChecking(final AbstractTapeRequest request) throws TapeException {
		if (null == request) {
			final TapeException ex = new TapeException("Request is null").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw ex;
		}

		if (null == request.getHostInfo()) {
			final TapeException ex = new TapeException("TransporterHostInfo is null").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw ex;
		}
	}

	/**
	 * Wraps the request's stop callback so the connection can poll it, or returns null when the
	 * request has none.
	 */
	private static TapeRequestStopToken stopTokenInit(final AbstractTapeRequest request) {
		if (null != request.getStopCheckCallback()) {
			return new TapeRequestStopToken(request.getStopCheckCallback());
		}
		return null;
	}

	public static TapeException translateException(ActionException ex) {
		// The message comes from the reason, the ActionException is kept as the cause, and the
		// retry flag copies isCritical().
		final TapeException exception = new TapeException(ex.getReason().getMessage(), ex).setRetry(ex.isCritical());
		// Most reasons map one-to-one by name, while several groups below collapse into a single
		// code.
		switch (ex.getReason()) {
		case STOPPED: {
			exception.setReason(TapeConstants.REASON.CALL_STOPPED);
			break;
		}
		case TAPE_MEDIA_DEVICE_BUSY:
			exception.setReason(TapeConstants.REASON.TAPE_MEDIA_DEVICE_BUSY);
			break;
		case TAPE_DRIVE_BUSY:
			exception.setReason(TapeConstants.REASON.TAPE_DRIVE_BUSY);
			break;
		case TAPE_MOVE_CHECK:
			exception.setReason(TapeConstants.REASON.TAPE_MOVE_CHECK);
			break;
		case TAPE_BAD_FORMAT:
			exception.setReason(TapeConstants.REASON.TAPE_BAD_FORMAT);
			break;
		case TAPE_BAD_REPO_ID:
			exception.setReason(TapeConstants.REASON.TAPE_BAD_REPO_ID);
			break;
		case TAPE_DEVICE_IO_ERROR:
			exception.setReason(TapeConstants.REASON.TAPE_DEVICE_IO_ERROR);
			break;
		case TAPE_DEVICE_HARDWARE_ERROR:
			exception.setReason(TapeConstants.REASON.TAPE_DEVICE_HARDWARE_ERROR);
			break;
		case TAPE_MEDIUM_ERROR:
			exception.setReason(TapeConstants.REASON.TAPE_MEDIUM_ERROR);
			break;
		case TAPE_DEVICE_INTERFACE_ERROR:
			exception.setReason(TapeConstants.REASON.TAPE_DEVICE_INTERFACE_ERROR);
			break;
		case TAPE_DEVICE_NOT_OPENED:
			exception.setReason(TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED);
			break;
		case TAPE_DRIVE_NOT_REPORTED:
			exception.setReason(TapeConstants.REASON.TAPE_DRIVE_NOT_REPORTED);
			break;
		case ACCESS_DENIED:
			exception.setReason(TapeConstants.REASON.ACCESS_DENIED);
			break;
		case TAPE_IS_FULL:
			exception.setReason(TapeConstants.REASON.TAPE_IS_FULL);
			break;
		case DEVICE_REQUIRES_CLEANING:
			exception.setReason(TapeConstants.REASON.DEVICE_REQUIRES_CLEANING);
			break;
		case NO_DATA_DETECTED:
			exception.setReason(TapeConstants.REASON.NO_DATA_DETECTED);
			break;
		case MEDIA_SLOT_EMPTY:
			exception.setReason(TapeConstants.REASON.MEDIA_SLOT_EMPTY);
			break;
		case MEDIA_SLOT_FULL:
			exception.setReason(TapeConstants.REASON.MEDIA_SLOT_FULL);
			break;
		case TAPE_CARTRIDGE_PROTECTED:
			// The tape API names this reason without the TAPE_ prefix.
			exception.setReason(TapeConstants.REASON.CARTRIDGE_PROTECTED);
			break;
		case TAPE_DRIVE_EMPTY:
			exception.setReason(TapeConstants.REASON.TAPE_DRIVE_EMPTY);
			break;
		case TAPE_UNDER_CALIBRATION:
			exception.setReason(TapeConstants.REASON.TAPE_UNDER_CALIBRATION);
			break;
		case TAPE_DRIVE_FULL:
			exception.setReason(TapeConstants.REASON.TAPE_DRIVE_FULL);
			break;
		case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
			// An invalid backup repository report is surfaced as a repository inconsistency.
			exception.setReason(TapeConstants.REASON.TAPE_REPO_INCONSISTENCY);
			break;
		case TRANSPORTER_DATA_TRANSFER_ERROR:
		case TRANSPORTER_PROTOCOL_ERROR:
		case TRANSPORTER_RESOURCES_ERROR:
		case TRANSPORTER_INTERNAL_ERROR:
		case TRANSPORTER_CONNECTION:
		case TRANSPORTER_CONNECTION_REFUSED:
			// Every transport-level failure, from a refused connection to protocol or internal
			// errors, becomes TRANSPORTER_UNAVAILABLE.
			exception.setReason(TapeConstants.REASON.TRANSPORTER_UNAVAILABLE);
			break;
		case CERTIFICATE_EXPIRED:
		case CERTIFICATE_NOT_YET_VALID:
		case CERTIFICATE_CHANGED:
		case CA_CERTIFICATE_ABSENT:
		case CERTIFICATE_FORGED:
		case CERTIFICATE_CHAIN_FORGED:
			// All six certificate validation failures become TRANSPORTER_UNTRUSTED.
			exception.setReason(TapeConstants.REASON.TRANSPORTER_UNTRUSTED);
			break;
		case TAPE_COMPRESSION_NOT_SUPPORTED:
			exception.setReason(TapeConstants.REASON.UNSUPPORTED_COMPRESSION);
			break;
		case TAPE_BLOCKSIZE_NOT_SUPPORTED:
			exception.setReason(TapeConstants.REASON.UNSUPPORTED_BLOCKSIZE);
			break;
		default:
			// Any reason not listed above, such as INTERNAL_ERROR, becomes GENERIC_ERROR.
			exception.setReason(TapeConstants.REASON.GENERIC_ERROR);
			break;
		}
		return exception;
	}
}
