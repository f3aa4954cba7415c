/*
 * Serves the tape plugin entry points: device discovery makes one remote DISCOVER_DEVICES call,
 * while the library and drive lookups only build service objects from the request and wire in the
 * shared log, metadata, localization, JVM-argument and settings services held by the base class.
 * Discovery runs between SetupPlugin and CleanupPlugin, validates the request, sends the command
 * through a RemoteConnection and then reads drives and libraries from the session handler that
 * received the reply. Any ActionException raised along the way is mapped by the public static
 * translateException to a TapeException carrying a reason code.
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

    /**
     * Passed to RemoteConnection as the idle timeout of the discovery connection, not as a connect
     * timeout.
     */
    private static final int CONNECT_TIMEOUT = 600;
    /**
     * Passed to RemoteConnection as the write timeout of the discovery connection.
     */
    private static final int INIT_TIMEOUT = 600;

    @Override
    public ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException {

        try {
            // Setup is inside the try, so CleanupPlugin in the finally block runs on every exit,
            // including a rejected request or a failed send.
            SetupPlugin();

            // The request is logged before it is validated, so a null request is logged here and
            // only rejected on the next step.
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Get Library info request \"{0}\"", request);

            // A TapeException from this check is not an ActionException, so it leaves the method
            // directly and bypasses translateException.
            argsChecking(request);

            // The same id goes to the session handler and to the protocol request; the connection
            // gets a second, independent UUID.
            String id = UUID.randomUUID().toString();

            // The handler receives the remote status and keeps the discovered drives and libraries
            // for the return statement below.
            TapeServiceSessionHandler sessionHandlerHelper = new TapeServiceSessionHandler(id, request.getProgressListener());

            // Only one connect attempt is made. The debug flag is set only when the host's logging
            // level is DEBUG, otherwise the flags are 0, and the stop token is null when the
            // request has no stop callback.
            new RemoteConnection(UUID.randomUUID().toString(), sessionHandlerHelper)
                    .setConnectRetries(1)
                    .setWriteTimeout(INIT_TIMEOUT)
                    .setIdleTimeout(CONNECT_TIMEOUT)
                    .send(
                            new Transporter(request.getHostInfo()),
                            PrimaryProtocol.Request.newBuilder()
                                    .setId(id)
                                    .setFlags(request.getHostInfo().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ? PrimaryProtocolExtender.debugLogFlag() : 0)
                                    .setCommand(PrimaryProtocolExtender.Command.DISCOVER_DEVICES.getCode()),
                            stopTokenInit(request)
                    );
            // Relies on send having filled the handler before it returns, since the result is read
            // immediately afterwards.
            return new ListDevicesResponse(sessionHandlerHelper.getStandAloneDrives(), sessionHandlerHelper.getLibraries());
        } catch (ActionException ex) {
            // The exception is translated first, then the request and the original cause are
            // logged, and the caller receives the mapped reason.
            TapeException tex = translateException(ex);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ListDevicesRequest request \"{0}\"", request);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw tex;
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * No remote call and no argument check happen here; a null request fails with a
     * NullPointerException on getHostInfo.
     */
    @Override
    public TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException {
        return (TapeLibraryService) new TapeLibraryServiceImpl(
                request.getHostInfo(),
                request.getLibrary(),
                request.getBlockSize(),
                request.getCartridgeCompression()
        )
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);
    }

    /**
     * Same construction and wiring as getTapeLibraryService, but for a single drive taken from the
     * request.
     */
    @Override
    public TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException {
        return (TapeDriveService) new TapeDriveServiceImpl(
                request.getHostInfo(),
                request.getDrive(),
                request.getBlockSize(),
                request.getCartridgeCompression()
        )
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);
    }


    /**
     * Rejects a missing request or missing host info with INCORRECT_ARGUMENT, logging each error
     * before throwing; other request fields are not checked.
     */
    private void argsChecking(
            AbstractTapeRequest request
    ) throws TapeException {
        if (null == request) {
            TapeException ex = new TapeException("Request is null")
                    .setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw ex;
        }
        if (null == request.getHostInfo()) {
            TapeException ex = new TapeException("TransporterHostInfo is null")
                    .setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw ex;
        }
    }

    /**
     * Wraps the request's stop callback in a token for the connection; without a callback it
     * returns null, which send then receives.
     */
    private static TapeRequestStopToken stopTokenInit(AbstractTapeRequest request) {
        if (null != request.getStopCheckCallback()) {
            return new TapeRequestStopToken(request.getStopCheckCallback());
        }
        return null;
    }

    /**
     * Keeps the ActionException as the cause and its reason message as the text; the retry flag is
     * taken from isCritical.
     */
    public static TapeException translateException(ActionException ex) {
        TapeException exception = new TapeException(ex.getReason().getMessage(), ex).setRetry(ex.isCritical());

        // Most cases map by matching name, but TAPE_CARTRIDGE_PROTECTED becomes
        // CARTRIDGE_PROTECTED, and any reason not listed falls to GENERIC_ERROR.
        switch (ex.getReason()) {
            case STOPPED:
                exception.setReason(TapeConstants.REASON.CALL_STOPPED);
                break;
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
            case TAPE_DEVICE_NOT_OPENED:
                exception.setReason(TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED);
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
                exception.setReason(TapeConstants.REASON.CARTRIDGE_PROTECTED);
                break;
            case TAPE_DRIVE_EMPTY:
                exception.setReason(TapeConstants.REASON.TAPE_DRIVE_EMPTY);
                break;
            case TAPE_DRIVE_FULL:
                exception.setReason(TapeConstants.REASON.TAPE_DRIVE_FULL);
                break;

            // An invalid backup repository is reported as a repository inconsistency, not as a
            // transport problem.
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                exception.setReason(TapeConstants.REASON.TAPE_REPO_INCONSISTENCY);
                break;
            // All six transport failures collapse into one reason; for example,
            // TRANSPORTER_CONNECTION_REFUSED yields TRANSPORTER_UNAVAILABLE.
            case TRANSPORTER_DATA_TRANSFER_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_CONNECTION:
            case TRANSPORTER_CONNECTION_REFUSED:
                exception.setReason(TapeConstants.REASON.TRANSPORTER_UNAVAILABLE);
                break;
            case TAPE_COMPRESSION_NOT_SUPPORTED:
                exception.setReason(TapeConstants.REASON.UNSUPPORTED_COMPRESSION);
                break;
            case TAPE_BLOCKSIZE_NOT_SUPPORTED:
                exception.setReason(TapeConstants.REASON.UNSUPPORTED_BLOCKSIZE);
                break;
            default:
                exception.setReason(TapeConstants.REASON.GENERIC_ERROR);
        }
        return exception;
    }

}
