/*
 * Runs drive-level tape operations for one drive on one transporter host: reading drive info,
 * attaching, detaching, and ejecting, scanning, erasing and initializing cartridges. Every
 * operation except detach validates a request, builds a tape endpoint mostly from the drive, block
 * size and hardware-compression setting captured at construction, and sends one PrimaryProtocol
 * request carrying a command code and flag bits over a new RemoteConnection through the shared
 * Transporter. A session handler receives the remote replies, and for drive info and scan it also
 * supplies the response data. An ActionException is translated into a TapeException, logged with
 * the request and this object's state, and rethrown, except in detach, which only logs it.
 */
package com.ralvidex.nbr.controller.tape;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.AbstractDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.RepositorySessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ListenerWrappedBySessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.tape.call.TapeDeviceSessionHandler;
import com.ralvidex.nbr.controller.tape.utils.TapeRequestStopToken;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

import java.util.Objects;
import java.util.UUID;

/**
 * Holds the drive, host and tape-format settings for one drive. Every remote call reuses them, so
 * one instance serves a single drive on a single host through one Transporter.
 */
class TapeDriveServiceImpl extends PluginBase implements TapeDriveService {

    //Work with tape drive operations
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * Every RemoteConnection here uses CONNECT_TIMEOUT as its write timeout and INIT_TIMEOUT as
     * its idle timeout.
     */
    private static final int INIT_TIMEOUT = 600;

    private PluginTapeDriveIdentifier drive;
    private TransporterHostInfo hostInfo;
    private Transporter transporter;
    /**
     * Used in every tape endpoint except initializeCartridge's, which takes the block size from
     * its request instead.
     */
    private Integer blockSize;
    /**
     * Becomes true only when the constructor receives HARDWARE_BASED, and is passed into every
     * tape endpoint built here.
     */
    private boolean hardwareCompression = false;


    TapeDriveServiceImpl(TransporterHostInfo hostInfo, PluginTapeDriveIdentifier drive, Integer blockSize,
                         TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression) throws TapeException {
        // Each requireNonNull throws NullPointerException with its message. hostInfo is checked
        // before the Transporter is built from it, so the Transporter never receives null.
        this.hostInfo = Objects.requireNonNull(hostInfo, "TransporterHostInfo can't be null");
        this.transporter = new Transporter(this.hostInfo);
        this.drive = Objects.requireNonNull(drive, "PluginTapeDriveIdentifier can't be null");
        this.blockSize = Objects.requireNonNull(blockSize, "blockSize can't be null");

        // Any compression value other than HARDWARE_BASED leaves the flag false.
        if (cartridgeCompression.equals(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED))
            hardwareCompression = true;
    }


    //create a tape drive endpoint and get info from it
    @Override
    public GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Get Drive info request \"{0}\"", request);
            TapeUtils.argsChecking(request);
            // One id names the request, the endpoint's repository entry and the session handler,
            // so replies can be tied to this call. RemoteConnection gets a separate random id of
            // its own.
            String id = UUID.randomUUID().toString();
            PrimaryProtocol.Request.Endpoint.Builder endpoint = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeDriveEndpointBuilder(this.drive, this.blockSize, this.hardwareCompression))
                    .setRepository(PrimaryProtocol.Request.BackupRepository.newBuilder().setId(id));
            TapeDeviceSessionHandler handler = new TapeDeviceSessionHandler(id, request.getProgressListener());
            // Flags carry debugLogFlag only when the transporter logs at DEBUG level, and are 0
            // otherwise. The same rule recurs in every operation.
            new RemoteConnection(UUID.randomUUID().toString(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            PrimaryProtocol.Request.newBuilder()
                                    .setId(id)
                                    .setCommand(PrimaryProtocolExtender.Command.INIT_ENDPOINT.getCode())
                                    .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                                            PrimaryProtocolExtender.debugLogFlag() : 0)
                                    .setSource(endpoint),
                            stopTokenInit(request)
                    );

            // The cartridge is read from the handler only after send returns, so it reflects
            // whatever the handler collected from the replies during the call.
            return new GetDriveInfoResponse(
                    new PluginTapeStandaloneDrive().setIdentifier(drive),
                    handler.getCartridge());
        } catch (ActionException ex) {
            // Only ActionException is translated here. A TapeException thrown by argument checking
            // passes straight out, but the finally block still runs CleanupPlugin.
            TapeException tex = TapeServiceImpl.translateException(ex);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "GetDriveInfoRequest request \"{0}\" and internal state \"{1}\"", request, this);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw tex;
        } finally {
            // Runs on success and on every failure, pairing with the SetupPlugin call at the top
            // of the try.
            CleanupPlugin();
        }
    }





    /**
     * Sends MANAGE_CARTRIDGE with the eject-operation flag, ORed with the debug flag at DEBUG
     * level. The endpoint's repository is the request cartridge's UUID, added through
     * TapeUtils.addRepo. Replies reach only the progress listener, and an empty response is
     * returned once send completes without an ActionException.
     */
    @Override
    public EjectCartridgeResponse ejectCartridge(EjectCartridgeRequest request) throws TapeException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Eject cartridge request \"{0}\"", request);

            // Resolves to the EjectCartridgeRequest overload, which checks the generic request
            // arguments and then the cartridge before anything is sent.
            argsChecking(request);

            String id = UUID.randomUUID().toString();
            PrimaryProtocol.Request.Endpoint.Builder endPoint = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeDriveEndpointBuilder(this.drive, this.blockSize, this.hardwareCompression));
            TapeUtils.addRepo(endPoint, request.getCartridge().getUuid());

            new RemoteConnection(UUID.randomUUID().toString(),
                    new ListenerWrappedBySessionHandler(id, request.getProgressListener()))
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            PrimaryProtocol.Request.newBuilder().setId(id)
                                    .setCommand(PrimaryProtocolExtender.Command.MANAGE_CARTRIDGE.getCode())
                                    .setFlags(PrimaryProtocolExtender.tapeEjectCartridgeOperation()           //another flag for ejecting cartridge
                                            | (transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                                            PrimaryProtocolExtender.debugLogFlag() : 0))
                                    .setSource(endPoint),
                            stopTokenInit(request));

            return new EjectCartridgeResponse();
        } catch (ActionException ex) {
            TapeException tex = TapeServiceImpl.translateException(ex);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "EjectCartridgeRequest request \"{0}\" and internal state \"{1}\"", request, this);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw tex;
        } finally {
            CleanupPlugin();
        }
    }




    /**
     * Lists a cartridge's contents with LIST_REPOSITORY. The repository is built from the
     * cartridge UUID with no previous UUID and zero flags. RepositorySessionHandler, keyed by the
     * same UUID, gathers the cartridge and its backup objects. Only this operation calls
     * setSendCancel(true).
     */
    @Override
    public ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Scan cartridge request \"{0}\"", request);

            argsChecking(request);

            String id = UUID.randomUUID().toString();
            PrimaryProtocol.Request.Endpoint.Builder endpoint = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeDriveEndpointBuilder(this.drive, this.blockSize, this.hardwareCompression))
                    .setRepository(TapeUtils.repoBuilder(request.getCartridgeUuid(), null, 0));

            RepositorySessionHandler handler = new RepositorySessionHandler(id,  request.getProgressListener(),
                    request.getCartridgeUuid());

            new RemoteConnection(UUID.randomUUID().toString(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .setSendCancel(true)
                    .send(transporter,
                            PrimaryProtocol.Request.newBuilder().setId(id)
                                    .setCommand(PrimaryProtocolExtender.Command.LIST_REPOSITORY.getCode())
                                    .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                                            PrimaryProtocolExtender.debugLogFlag() : 0)
                                    .setSource(endpoint), stopTokenInit(request)
                    );

            // Both parts of the response come from the handler after send returns, so they hold
            // what the listing replies delivered.
            return new ScanCartridgeResponse(handler.getCartridge(), handler.getBackupObjects());

        } catch (ActionException ex) {
            TapeException tex = TapeServiceImpl.translateException(ex);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "ScanCartridgeRequest request \"{0}\" and internal state \"{1}\"", request, this);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw tex;
        } finally {
            CleanupPlugin();
        }
    }



    /**
     * Sends DELETE_REPOSITORY for the drive. Unlike eject, the endpoint carries only the tape part
     * and no repository. The erase type is validated in argsChecking before it is turned into flag
     * bits here.
     */
    @Override
    public EraseCartridgeResponse eraseCartridge(EraseCartridgeRequest request) throws TapeException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Erase cartridge request \"{0}\"", request);

            argsChecking(request);

            String id = UUID.randomUUID().toString();
            PrimaryProtocol.Request.Endpoint.Builder endPoint = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeDriveEndpointBuilder(this.drive, this.blockSize, this.hardwareCompression));

            // The erase bits and the debug bit are combined. With DEBUG logging the flag is
            // setEraseFlag(type) | debugLogFlag(). At any other level it is setEraseFlag(type)
            // alone.
            int flag = (TapeUtils.setEraseFlag(request.getEraseType()) |
                    (transporter.getLoggingLevel()==TransporterConstants.LOGGING_LEVEL.DEBUG ?
                            PrimaryProtocolExtender.debugLogFlag():0));

            new RemoteConnection(UUID.randomUUID().toString(),
                    new ListenerWrappedBySessionHandler(id, request.getProgressListener()))
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send (transporter,
                            PrimaryProtocol.Request.newBuilder()
                                    .setId(id)
                                    .setCommand(PrimaryProtocolExtender.Command.DELETE_REPOSITORY.getCode())
                                    .setFlags(flag)
                                    .setSource(endPoint),
                            stopTokenInit(request)
                    );
            return new EraseCartridgeResponse();
        } catch (ActionException ex) {
            TapeException tex = TapeServiceImpl.translateException(ex);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "EraseCartridgeRequest request \"{0}\" and internal state \"{1}\"", request, this);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw tex;
        } finally {
            CleanupPlugin();
        }
    }





    /**
     * Sends INIT_ENDPOINT, the same command getDriveInfo uses, but with a repository carrying the
     * new and previous cartridge UUIDs and compression flags. The endpoint uses the request's
     * block size rather than the constructor's. The request flags themselves carry only the debug
     * bit.
     */
    @Override
    public InitializeCartridgeResponse initializeCartridge(InitializeCartridgeRequest request) throws TapeException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Initialize cartridge request \"{0}\"", request);

            argsChecking(request);

            // These flags go into the repository built below, not into the request's setFlags.
            int flags = PrimaryProtocolExtender.createFlag();
            // The three software levels differ only in the extra bits ORed beside COMPRESSED_FLAG.
            // For example, SOFTWARE_BASED_MEDIUM yields createFlag() | 0x100 | COMPRESSED_FLAG,
            // while SOFTWARE_BASED_FAST adds 0 and so only COMPRESSED_FLAG.
            switch (request.getCompression()) {
                case SOFTWARE_BASED_FAST:
                    flags |= 0 | BackupProtocolUtils.COMPRESSED_FLAG;
                    break;
                case SOFTWARE_BASED_MEDIUM:
                    flags |= 0x100 | BackupProtocolUtils.COMPRESSED_FLAG;
                    break;
                case SOFTWARE_BASED_BEST:
                    flags |= 0x200 | BackupProtocolUtils.COMPRESSED_FLAG;
                    break;
                // Any other compression value that passed cartridgeCompressionCheck adds no bits,
                // leaving flags as createFlag() returned them.
                default:
                    break;
            }

            // A single id ties the request to its ListenerWrappedBySessionHandler.
            // RemoteConnection again gets its own random id.
            String id = UUID.randomUUID().toString();
            //Remote method call
            new RemoteConnection(UUID.randomUUID().toString(),
                    new ListenerWrappedBySessionHandler(id, request.getProgressListener()))
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            PrimaryProtocol.Request.newBuilder()
                                    .setId(id)
                                    .setCommand( PrimaryProtocolExtender.Command.INIT_ENDPOINT.getCode() )
                                    .setFlags((this.transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                                            PrimaryProtocolExtender.debugLogFlag() : 0))
                                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                            .setTape(TapeUtils.tapeDriveEndpointBuilder(this.drive,
                                                    request.getBlockSize(), hardwareCompression))
                                            .setRepository(TapeUtils.repoBuilder(request.getCartridgeUuid(),
                                                    request.getPreviousCartridgeUuid(), flags) )),
                            stopTokenInit(request)
                    );
            return new InitializeCartridgeResponse();
        } catch (ActionException ex) {
            TapeException tex = TapeServiceImpl.translateException(ex);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "InitializeCartridgeRequest request \"{0}\" and internal state \"{1}\"", request, this);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw tex;
        } finally {
            CleanupPlugin();
        }
    }





    /**
     * Delegates to getDriveInfo with a freshly created request, so the attach request itself is
     * not read. The drive and cartridge from that result become the attach response, and any
     * TapeException from getDriveInfo propagates unchanged.
     */
    @Override
    public AttachDriveResponse attach(AttachDriveRequest request) throws TapeException {
        GetDriveInfoResponse response = getDriveInfo( new GetDriveInfoRequest() );
        return new AttachDriveResponse(response.getDrive(), response.getCartridge());
    }




    /**
     * Sends DETACH_ENDPOINT with a tape-only endpoint and runs no argument checks. An
     * ActionException is only logged, so a DetachDriveResponse is still returned after one.
     */
    @Override
    public DetachDriveResponse detach(DetachDriveRequest request) {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Detach Drive request \"{0}\"", request);

            String id = UUID.randomUUID().toString();
            new RemoteConnection(UUID.randomUUID().toString(),
                    new ListenerWrappedBySessionHandler(id,  request.getProgressListener()))
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            PrimaryProtocol.Request.newBuilder()
                                    .setId(id)
                                    .setCommand(PrimaryProtocolExtender.Command.DETACH_ENDPOINT.getCode())
                                    .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                                            PrimaryProtocolExtender.debugLogFlag() : 0)
                                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                            .setTape(TapeUtils.tapeDriveEndpointBuilder(this.drive, this.blockSize,
                                                    this.hardwareCompression))),
                            stopTokenInit(request)
                    );
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "DetachDriveRequest request \"{0}\" and internal state \"{1}\"", request, this);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
        } finally {
            CleanupPlugin();
        }
        // Reached both after a successful send and after a logged ActionException.
        return new DetachDriveResponse();
    }






    /**
     * Wraps the request's stop-check callback in a token that is passed to send. When the request
     * has no callback, null is passed instead.
     */
    private TapeRequestStopToken stopTokenInit(AbstractDriveRequest request) {
        if (request.getStopCheckCallback() != null)
            return new TapeRequestStopToken(request.getStopCheckCallback());
        return null;
    }

    /**
     * These overloads are chosen at compile time by the request's static type. Each runs the
     * generic TapeUtils.argsChecking first and then its own checks, and any failure is thrown as a
     * TapeException before a connection is opened.
     */
    private void argsChecking(EjectCartridgeRequest request) throws TapeException {
        TapeUtils.argsChecking(request);
        TapeUtils.cartridgeChecks(request.getCartridge());
    }

    /**
     * Besides the cartridge, this validates the erase type that eraseCartridge later turns into
     * flag bits.
     */
    private void argsChecking(EraseCartridgeRequest request) throws TapeException {
        TapeUtils.argsChecking(request);
        TapeUtils.cartridgeChecks(request.getCartridge());
        TapeUtils.cartridgeEraseTypeCheck(request.getEraseType());
    }

    /**
     * Checks the new cartridge UUID, the erase type and the compression that initializeCartridge
     * switches on. The compression check runs before the switch sees the value.
     */
    private void argsChecking(InitializeCartridgeRequest request) throws TapeException {
        TapeUtils.argsChecking(request);
        TapeUtils.cartridgeUUIDCheck(request.getCartridgeUuid());
        TapeUtils.cartridgeEraseTypeCheck(request.getEraseType());
        TapeUtils.cartridgeCompressionCheck(request.getCompression());
    }

    /**
     * Only the UUID is checked, because scanCartridge builds both the repository and the handler
     * from it.
     */
    private void argsChecking(ScanCartridgeRequest request) throws TapeException {
        TapeUtils.argsChecking(request);
        TapeUtils.cartridgeUUIDCheck(request.getCartridgeUuid());
    }

    /**
     * Supplies the "internal state" text in the error logs. A null drive or hostInfo prints as an
     * empty string, and hostInfo is shown through toShortString.
     */
    @Override
    public String toString() {
        return (null == this.drive ? "" : this.drive.toString()) + ", compression=" + hardwareCompression +
                ", blockSize=" + blockSize + ", " +
                (null == this.hostInfo ? "" : this.hostInfo.toShortString());
    }
}
