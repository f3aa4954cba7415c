/*
 * Runs tape library operations on a remote host by turning each library call into a single
 * protocol request sent over a new RemoteConnection through the Transporter built from the host
 * info. Most public methods follow one path: SetupPlugin, debug log, argument checks, tape
 * endpoints built from the fixed library, block size and hardware compression setting, a send with
 * a fresh random request id, results read back from the session handler, and CleanupPlugin in a
 * finally block. ActionException from the send is translated to TapeException, logged and
 * rethrown, with exceptions in eraseCartridge and detach. getDriveInfo can chain into
 * getLibraryInfo to confirm that a drive is empty, and attach gets its library state through
 * getLibraryInfo.
 */
package com.ralvidex.nbr.controller.tape;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_COMPRESSION;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.AbstractLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotRequest;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.RepositorySessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.ListenerWrappedBySessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.BackupRepository;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.Endpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.TapeEndpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.tape.call.TapeDeviceSessionHandler;
import com.ralvidex.nbr.controller.tape.utils.TapeRequestStopToken;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

import java.util.Objects;
import java.util.UUID;

import static com.ralvidex.nbr.controller.PluginInfoService.Component.GENERAL;
import static com.ralvidex.nbr.controller.PluginInfoService.getService;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.debugLogFlag;
import static com.ralvidex.nbr.controller.tape.TapeServiceImpl.translateException;

/**
 * Holds one library, host, block size and compression setting, fixed at construction, and reuses
 * them for every request. Each call opens its own connection, so no connection state is shared
 * between calls.
 */
class TapeLibraryServiceImpl extends PluginBase implements TapeLibraryService
{
    /**
     * Used only as the write timeout on connections, not as the connect timeout its name suggests;
     * 60.
     */
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * Idle timeout for connections, and the timeout set on the chained library scan in
     * isDriveConfirmedEmpty; 60 * 10 gives 600.
     */
    private static final int INIT_TIMEOUT = 60 * 10;

    /**
     * Upper bound for connect and write timeouts when a caller supplies its own timeout in
     * getLibraryInfo, so a long request timeout such as 600 still gets 10-second connect and write
     * limits.
     */
    private static final int BOUNDED_SETUP_TIMEOUT = 10;

    /**
     * Kept for toString and to build the transporter; every request goes to this host.
     */
    private TransporterHostInfo hostInfo;
    private Transporter transporter;
    private PluginTapeLibraryIdentifier library;
    private Integer blockSize;
    /**
     * True only for HARDWARE_BASED compression. It goes into every tape endpoint, while software
     * compression is chosen per call in initializeCartridge.
     */
    private boolean hardwareCompression = false;

    /**
     * Info, library and size are null-checked, each with its own message. compression must also be
     * non-null, because equals is called on it.
     */
    TapeLibraryServiceImpl(TransporterHostInfo info, PluginTapeLibraryIdentifier lib, Integer size, TAPE_CARTRIDGE_COMPRESSION compression) throws TapeException
    {
        hostInfo = Objects.requireNonNull(info, "TransporterHostInfo can't be null");
        // One Transporter is created here and shared by all calls on this instance, including the
        // debug-flag check on each request.
        transporter = new Transporter(hostInfo);
        library = Objects.requireNonNull(lib, "PluginTapeLibraryIdentifier can't be null");
        blockSize = Objects.requireNonNull(size, "blockSize can't be null");
        // Any software-based value leaves hardwareCompression false; the software level is not
        // stored.
        if (compression.equals(TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED))
        {
            hardwareCompression = true;
        }
    }

    /**
     * Reads slot and drive state for the whole library with an INIT_ENDPOINT request and copies
     * the counts gathered by the session handler into the response.
     */
    @Override
    public GetLibraryInfoResponse getLibraryInfo(GetLibraryInfoRequest args) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Get Library info request \"{0}\"", args);

            TapeUtils.argsChecking(args);

            String id = UUID.randomUUID().toString();

            // The handler is filled in by the replies to the request; its getters are read only
            // after send has completed.
            TapeDeviceSessionHandler sessionHandler = new TapeDeviceSessionHandler(id, args.getProgressListener());
            sessionHandler.setCartridgeFallback(false);
            // Passes null where the other methods pass a drive or slot, so the endpoint names only
            // the library.
            TapeEndpoint.Builder lib = TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, null);

            Endpoint.Builder endpoint = Endpoint.newBuilder()
                    .setTape(lib);

            // The connection id is a second random UUID, separate from the request id that ties
            // the request to its session handler.
            RemoteConnection connection = new RemoteConnection(UUID.randomUUID().toString(), sessionHandler);

            Integer requestTimeout = args.getTimeoutSeconds();
            // With a timeout, setup is bounded and never retried. For example, 5 seconds gives
            // connect 5, write 5 and idle 5, while 600 gives connect 10, write 10 and idle 600.
            // Without one, the connection allows one retry with write 60 and idle 600, and keeps
            // its default connect timeout.
            if (requestTimeout != null)
            {
                //a requested timeout also bounds the connect and write timeouts
                connection.setConnectRetries(0)
                        .setConnectTimeout(Math.min(requestTimeout.intValue(), BOUNDED_SETUP_TIMEOUT))
                        .setWriteTimeout(Math.min(requestTimeout.intValue(), BOUNDED_SETUP_TIMEOUT))
                        .setIdleTimeout(requestTimeout);
            } else
            {
                connection.setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(INIT_TIMEOUT);
            }

            // The debug flag is set only while the transporter logs at DEBUG level, so remote
            // logging follows the local level. A null stop token means the call cannot be stopped
            // from the request.
            connection.send(transporter,
                    Request.newBuilder()
                            .setId(id)
                            .setCommand(Command.INIT_ENDPOINT.getCode())
                            .setFlags((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0)
                            .setSource(endpoint),
                    stopTokenInit(args));

            // Reported drives and confirmed-empty drives are set on the response in addition to
            // the constructor fields; isDriveConfirmedEmpty relies on the confirmed-empty list.
            GetLibraryInfoResponse results = new GetLibraryInfoResponse(sessionHandler.getSlots(),
                    sessionHandler.getOccupiedDrives(),
                    sessionHandler.getFullOrdinarySlots(),
                    sessionHandler.getFullMailSlots())
                    .setReportedDrives(sessionHandler.getReportedDrives())
                    .setConfirmedEmptyDrives(sessionHandler.getConfirmedEmptyDrives());                    

            return results;
        } catch (ActionException ex)
        {
            TapeException tex = translateException(ex);
            getService().error(GENERAL, ex);
            throw tex;
        } finally
        {
            // Runs on success, on translated failure and on unchecked exceptions, so each
            // SetupPlugin in this method is paired with a CleanupPlugin.
            CleanupPlugin();
        }
    }

    /**
     * Reads the cartridge in one drive. When the caller asks to confirm an empty drive and the
     * remote reports it empty, a whole-library scan decides whether to fail with TAPE_DRIVE_EMPTY.
     */
    @Override
    public GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest args) throws TapeException
    {
        // Set only inside the try block; if the send fails, the method throws before this flag is
        // read.
        boolean isDriveFull = false;
        GetDriveInfoResponse results;
        boolean isEmptyRequested;
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Get Library Drive info request \"{0}\"", args);

            // Uses the private overload, which also checks the drive's path and index and that the
            // path belongs to this library.
            argsChecking(args);

            String id = UUID.randomUUID().toString();

            // The drive identifier makes this endpoint name a single drive, unlike the
            // library-wide endpoint in getLibraryInfo.
            TapeEndpoint.Builder lib = TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getDrive());

            Endpoint.Builder endpoint = Endpoint.newBuilder()
                    .setTape(lib)
                    .setRepository(BackupRepository.newBuilder().setId(id));

            TapeDeviceSessionHandler sessionHandler = new TapeDeviceSessionHandler(id, args.getProgressListener());
            RemoteConnection connection = new RemoteConnection(UUID.randomUUID().toString(), sessionHandler);
            connection.setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.INIT_ENDPOINT.getCode())
                                    .setFlags((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0)
                                    .setSource(endpoint),
                            stopTokenInit(args));

            // The response is built before the empty-drive check, so it is returned unchanged when
            // that check does not throw.
            results = new GetDriveInfoResponse(sessionHandler.getCartridge());
            isEmptyRequested = args.isConfirmEmptyDrive();
            // True only when confirmation was requested and the handler saw an empty-drive reply.
            // For example, confirm=false with an empty reply gives false and the cartridge result
            // is returned as is.
            isDriveFull = isEmptyRequested && sessionHandler.isDriveEmptyResponse();
        } catch (ActionException ex)
        {
            TapeException tex = translateException(ex);
            getService().error(GENERAL, ex);
            throw tex;
        } finally
        {
            CleanupPlugin();
        }
        // Runs after the finally block, so this call's CleanupPlugin has already run before
        // getLibraryInfo starts its own SetupPlugin and CleanupPlugin.
        if (isDriveFull)
        {
            if (isDriveConfirmedEmpty(args))
            {
                // Reached only when the library scan also lists this drive's index as confirmed
                // empty; a failed or inconclusive scan falls through to a normal return.
                throw new TapeException(ActionException.FailureReason.TAPE_DRIVE_EMPTY.getMessage()).setReason(TapeConstants.REASON.TAPE_DRIVE_EMPTY);
            }
        }

        return results;
    }

    /**
     * Confirms an empty drive by scanning the whole library with a chained request that inherits
     * the caller's stop callback and progress listener. The timeout of 600 takes getLibraryInfo's
     * bounded branch: no retries, connect 10, write 10, idle 600.
     */
    private boolean isDriveConfirmedEmpty(GetDriveInfoRequest request) throws TapeException
    {
        // Checked before the scan, so a stopped call does not start a second remote request.
        assertPresenceCheckRunning(request);

        GetLibraryInfoRequest chainRequest = new GetLibraryInfoRequest().setTimeoutSeconds(INIT_TIMEOUT);
        //copy stop callback and progress listener of the original request
        chainRequest.setStopCheckCallback(request.getStopCheckCallback());
        chainRequest.setProgressListener(request.getProgressListener());

        try
        {
            GetLibraryInfoResponse state = getLibraryInfo(chainRequest);
            // Checked again after the scan, so a stop that arrived during it wins over the scan's
            // result.
            assertPresenceCheckRunning(request);
            // A null state or an index not in the confirmed-empty list gives false, and
            // getDriveInfo then returns its normal result.
            return state != null && state.getConfirmedEmptyDrives().contains(request.getDrive().getIndex());
        } catch (TapeException failure)
        {
            // Only a stop is passed on. Any other scan failure is swallowed and counts as not
            // confirmed, so a failing scan never turns into a drive-empty error.
            if (failure.getReason() == TapeConstants.REASON.CALL_STOPPED)
            {
                throw failure;
            }
        }
        return false;
    }

    /**
     * Throws CALL_STOPPED when the thread is interrupted or the request's stop callback, if it has
     * one, reports stopped. isInterrupted leaves the interrupt flag set for the caller.
     */
    private void assertPresenceCheckRunning(GetDriveInfoRequest request) throws TapeException
    {
        if (Thread.currentThread().isInterrupted() || (request.getStopCheckCallback() != null && request.getStopCheckCallback().isStopped()))
        {
            throw new TapeException(ActionException.FailureReason.STOPPED.getMessage()).setReason(TapeConstants.REASON.CALL_STOPPED);
        }
    }

    /**
     * Reads one slot's number, content and cartridge barcode with an INIT_ENDPOINT request on an
     * endpoint built for that slot.
     */
    @Override
    public GetSlotInfoResponse getSlotInfo(GetSlotInfoRequest args) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Get Library Slot info request \"{0}\"", args);

            // The overload for this type only delegates to TapeUtils; no drive is involved, so no
            // drive or library-path checks apply.
            argsChecking(args);

            String id = UUID.randomUUID().toString();

            TapeDeviceSessionHandler sessionHandler = new TapeDeviceSessionHandler(id, args.getProgressListener());

            Endpoint.Builder endpoint = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getSlot()));

            RemoteConnection connection = new RemoteConnection(UUID.randomUUID().toString(), sessionHandler);

            connection.setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.INIT_ENDPOINT.getCode())
                                    .setFlags((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0)
                                    .setSource(endpoint),
                            stopTokenInit(args));

            GetSlotInfoResponse results = new GetSlotInfoResponse(sessionHandler.getSlot(),
                    sessionHandler.getContent(),
                    sessionHandler.getCartridgeBarcode());

            return results;
        } catch (ActionException ex)
        {
            TapeException tex = translateException(ex);
            getService().error(GENERAL, ex);
            throw tex;
        } finally
        {
            CleanupPlugin();
        }
    }

    /**
     * Moves a cartridge between two slots with MANAGE_CARTRIDGE; the source endpoint carries the
     * from slot and the target carries the to slot.
     */
    @Override
    public ChangeSlotResponse changeSlot(ChangeSlotRequest args) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Change Slot request \"{0}\"", args);

            // Calls TapeUtils directly because there is no private overload for ChangeSlotRequest.
            TapeUtils.argsChecking(args);

            String id = UUID.randomUUID().toString();

            Endpoint.Builder source = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getFromSlot()));

            Endpoint.Builder target = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getToSlot()));

            // A ListenerWrappedBySessionHandler is enough here, since no result data is read back
            // after the send.
            ListenerWrappedBySessionHandler sessionHandler = new ListenerWrappedBySessionHandler(id, args.getProgressListener());

            new RemoteConnection(UUID.randomUUID().toString(), sessionHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.MANAGE_CARTRIDGE.getCode())
                                    .setFlags(PrimaryProtocolExtender.tapeMoveCartridgeOperation() | ((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0))
                                    .setSource(source)
                                    .setTarget(target),
                            stopTokenInit(args));

            // The response carries no data; success is shown only by send returning without an
            // ActionException.
            ChangeSlotResponse results = new ChangeSlotResponse();

            return results;
        } catch (ActionException ex)
        {
            TapeException tex = translateException(ex);
            getService().error(GENERAL, ex);
            throw tex;
        } finally
        {
            CleanupPlugin();
        }
    }

    /**
     * Moves a cartridge from a slot into a drive with the same MANAGE_CARTRIDGE move request as
     * changeSlot, only with a drive as the target.
     */
    @Override
    public LoadCartridgeResponse loadCartridge(LoadCartridgeRequest args) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Load Cartridge request \"{0}\"", args);

            // The target drive is checked for a non-null path and index, but this overload does
            // not call libChecks against the library's drive paths.
            argsChecking(args);

            String id = UUID.randomUUID().toString();

            Endpoint.Builder source = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getFromSlot()));

            Endpoint.Builder target = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getToDrive()));

            ListenerWrappedBySessionHandler sessionHandler = new ListenerWrappedBySessionHandler(id, args.getProgressListener());

            new RemoteConnection(UUID.randomUUID().toString(), sessionHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.MANAGE_CARTRIDGE.getCode())
                                    .setFlags(PrimaryProtocolExtender.tapeMoveCartridgeOperation() | ((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0))
                                    .setSource(source)
                                    .setTarget(target),
                            stopTokenInit(args));

            LoadCartridgeResponse results = new LoadCartridgeResponse();

            return results;
        } catch (ActionException ex)
        {
            TapeException tex = translateException(ex);
            getService().error(GENERAL, ex);
            throw tex;
        } finally
        {
            CleanupPlugin();
        }
    }

    /**
     * Moves a cartridge from a drive back into a slot; the source endpoint also names the
     * cartridge's repository by its uuid.
     */
    @Override
    public UnloadCartridgeResponse unloadCartridge(UnloadCartridgeRequest args) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Unload Cartridge request \"{0}\"", args);

            // Must run before the endpoint is built: cartridgeChecks in this overload covers the
            // cartridge whose getUuid is called below.
            argsChecking(args);

            String id = UUID.randomUUID().toString();

            Endpoint.Builder source = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getFromDrive()));

            // Adds the cartridge uuid to the source endpoint only; the slot target has no
            // repository.
            TapeUtils.addRepo(source, args.getCartridge().getUuid());

            Endpoint.Builder target = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getToSlot()));

            ListenerWrappedBySessionHandler sessionHandler = new ListenerWrappedBySessionHandler(id, args.getProgressListener());

            new RemoteConnection(UUID.randomUUID().toString(), sessionHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.MANAGE_CARTRIDGE.getCode())
                                    .setFlags(PrimaryProtocolExtender.tapeMoveCartridgeOperation() | ((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0))
                                    .setSource(source)
                                    .setTarget(target),
                            stopTokenInit(args));

            UnloadCartridgeResponse results = new UnloadCartridgeResponse();

            return results;
        } catch (ActionException ex)
        {
            TapeException tex = translateException(ex);
            getService().error(GENERAL, ex);
            throw tex;
        } finally
        {
            CleanupPlugin();
        }
    }

    /**
     * Lists the backup objects on the cartridge in a drive with LIST_REPOSITORY;
     * RepositorySessionHandler collects both the cartridge and its backup objects from the
     * replies.
     */
    @Override
    public ScanCartridgeResponse scanCartridge(ScanCartridgeRequest args) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Scan Cartridge request \"{0}\"", args);

            argsChecking(args);

            String id = UUID.randomUUID().toString();

            // The handler is given the expected cartridge uuid together with the request id.
            RepositorySessionHandler sessionHandler = new RepositorySessionHandler(id, args.getProgressListener(), args.getCartridgeUuid());

            Endpoint.Builder endpoint = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getDrive()))
                    .setRepository(TapeUtils.repoBuilder(args.getCartridgeUuid(), null, 0));

            RemoteConnection connection = new RemoteConnection(UUID.randomUUID().toString(), sessionHandler);
            connection.setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .setSendCancel(true)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.LIST_REPOSITORY.getCode())
                                    .setFlags((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0)
                                    .setSource(endpoint),
                            stopTokenInit(args));

            ScanCartridgeResponse results = new ScanCartridgeResponse(sessionHandler.getCartridge(), sessionHandler.getBackupObjects());

            return results;
        } catch (ActionException ex)
        {
            TapeException tex = translateException(ex);
            getService().error(GENERAL, ex);
            throw tex;
        } finally
        {
            CleanupPlugin();
        }
    }

    /**
     * Erases the cartridge in a drive with DELETE_REPOSITORY; the erase flag is derived from the
     * erase type and ORed with the debug flag.
     */
    @Override
    public EraseCartridgeResponse eraseCartridge(EraseCartridgeRequest args) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Erase Cartridge request \"{0}\"", args);

            // The erase type is validated here before setEraseFlag turns it into request flags.
            argsChecking(args);

            String id = UUID.randomUUID().toString();

            TapeEndpoint.Builder lib = TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getDrive());

            Endpoint.Builder endpoint = Endpoint.newBuilder()
                    .setTape(lib);

            new RemoteConnection(UUID.randomUUID().toString(), new ListenerWrappedBySessionHandler(id, args.getProgressListener()))
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.DELETE_REPOSITORY.getCode())
                                    .setFlags(TapeUtils.setEraseFlag(args.getEraseType())
                                            | ((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0))
                                    .setSource(endpoint),
                            stopTokenInit(args));

            EraseCartridgeResponse results = new EraseCartridgeResponse();

            return results;
        } catch (ActionException ex)
        {
            // A NO_DATA_DETECTED failure is logged but treated as success and returns an empty
            // response without translation. Every other reason is translated and rethrown.
            // CleanupPlugin still runs in both cases.
            if (ex.getReason() == FailureReason.NO_DATA_DETECTED)
            {
                getService().error(GENERAL, "Cartridge is already erased, something is wrong", ex);
                return new EraseCartridgeResponse();
            } else
            {
                TapeException tex = translateException(ex);
                getService().error(GENERAL, ex);
                throw tex;
            }
        } finally
        {
            CleanupPlugin();
        }
    }

    /**
     * Writes a new repository onto the cartridge in a drive with INIT_ENDPOINT. Create, debug and
     * compression bits go into the repository flags, and the request flags carry only the erase
     * flag.
     */
    @Override
    public InitializeCartridgeResponse initializeCartridge(InitializeCartridgeRequest args) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Initialize Cartridge request \"{0}\"", args);

            // Must run before the switch: a switch on a null enum throws NullPointerException, and
            // this overload rejects a null compression with INCORRECT_ARGUMENT first.
            argsChecking(args);

            // The debug bit goes into the repository flag word here, not into the request flags as
            // in the other methods.
            int flag = PrimaryProtocolExtender.createFlag() | ((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0);

            //software compression level bits plus the compressed flag
            switch (args.getCompression())
            {
                case SOFTWARE_BASED_FAST:
                    // FAST contributes no level bits, only COMPRESSED_FLAG. For example, MEDIUM
                    // gives createFlag() | 0x100 | COMPRESSED_FLAG, plus the debug bit at DEBUG
                    // level.
                    flag |= 0 | BackupProtocolUtils.COMPRESSED_FLAG;
                    break;
                case SOFTWARE_BASED_MEDIUM:
                    flag |= 0x100 | BackupProtocolUtils.COMPRESSED_FLAG;
                    break;
                case SOFTWARE_BASED_BEST:
                    flag |= 0x200 | BackupProtocolUtils.COMPRESSED_FLAG;
                    break;
                // Falls through to default on purpose, so hardware compression adds no repository
                // bits; it reaches the remote side only through the endpoint's hardwareCompression
                // value.
                case HARDWARE_BASED:
                    //no additional flags
                default:
                    break;
            }

            String id = UUID.randomUUID().toString();

            Endpoint.Builder endpoint = Endpoint.newBuilder()
                    .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, args.getDrive()))
                    .setRepository(TapeUtils.repoBuilder(args.getCartridgeUuid(), args.getPreviousCartridgeUuid(), flag));

            new RemoteConnection(UUID.randomUUID().toString(), new ListenerWrappedBySessionHandler(id, args.getProgressListener()))
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.INIT_ENDPOINT.getCode())
                                    .setFlags(TapeUtils.setEraseFlag(args.getEraseType()))
                                    .setSource(endpoint),
                            stopTokenInit(args));

            InitializeCartridgeResponse results = new InitializeCartridgeResponse();

            return results;
        } catch (ActionException ex)
        {
            TapeException tex = translateException(ex);
            getService().error(GENERAL, ex);
            throw tex;
        } finally
        {
            CleanupPlugin();
        }
    }

    /**
     * Attaching sends no request of its own: it runs getLibraryInfo with a default request and
     * copies slot and occupancy counts into the response. The incoming request is used only for
     * logging.
     */
    @Override
    public AttachLibraryResponse attach(AttachLibraryRequest request) throws TapeException
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Attach Library request \"{0}\"", request);

            //attaching reads the library state through getLibraryInfo
            GetLibraryInfoRequest getLibraryInfoRequest = new GetLibraryInfoRequest();
            // The chained request has no timeout and no stop callback, so getLibraryInfo uses the
            // unbounded setup (one retry, write 60, idle 600) and cannot be stopped. Its own
            // SetupPlugin and CleanupPlugin run nested inside this method's pair, and its
            // TapeException propagates unchanged.
            GetLibraryInfoResponse state = getLibraryInfo(getLibraryInfoRequest);
            return new AttachLibraryResponse(state.getSlots(), state.getOccupiedDrives(), state.getOccupiedNormalSlots(), state.getOccupiedMailSlots());
        } finally
        {
            CleanupPlugin();
        }
    }

    /**
     * Sends DETACH_ENDPOINT for the whole library. An ActionException is logged and not rethrown,
     * so a failed detach still returns a DetachLibraryResponse, and no TapeException is declared.
     */
    @Override
    public DetachLibraryResponse detach(DetachLibraryRequest request)
    {
        try
        {
            SetupPlugin();

            getService().debug(GENERAL, "Close Library request \"{0}\"", request);

            String id = UUID.randomUUID().toString();

            // A plain ExtendedIoHandler is used because no progress listener or result data is
            // involved.
            ExtendedIoHandler sessionHandler = new ExtendedIoHandler(id);

            RemoteConnection connection = new RemoteConnection(UUID.randomUUID().toString(), sessionHandler);

            connection.setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(transporter,
                            Request.newBuilder()
                                    .setId(id)
                                    .setCommand(Command.DETACH_ENDPOINT.getCode())
                                    .setFlags((transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) ? debugLogFlag() : 0)
                                    .setSource(Endpoint.newBuilder()
                                            .setTape(TapeUtils.tapeLibEndpointBuilder(library, blockSize, hardwareCompression, null))),
                            stopTokenInit(request));
        } catch (ActionException ex)
        {
            getService().error(GENERAL, ex);
        } finally
        {
            CleanupPlugin();
        }
        return new DetachLibraryResponse();
    }

    /**
     * Wraps the request's stop callback so send can check it, and returns null when there is none;
     * each public method passes the result straight to send.
     */
    private TapeRequestStopToken stopTokenInit(AbstractLibraryRequest request)
    {
        if (null != request.getStopCheckCallback())
        {
            return new TapeRequestStopToken(request.getStopCheckCallback());
        }
        return null;
    }

    /**
     * Rejects a null drive, or one with a null path or index, with INCORRECT_ARGUMENT, and logs
     * the error before throwing so every rejection is recorded.
     */
    private void driveChecks(PluginTapeDriveIdentifier drive) throws TapeException
    {
        if (null == drive || null == drive.getPath() || null == drive.getIndex())
        {
            TapeException ex = new TapeException("PluginTapeDriveIdentifier is not initialized")
                    .setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            getService().error(GENERAL, ex);
            throw ex;
        }
    }

    /**
     * Requires the drive path to be one of this library's drive paths. It dereferences drive, so
     * callers run driveChecks first to rule out a null drive.
     */
    private void libChecks(PluginTapeDriveIdentifier drive) throws TapeException
    {
        if (false == library.getDrivePaths().contains(drive.getPath()))
        {
            TapeException ex = new TapeException("wrong drive path used")
                    .setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            getService().error(GENERAL, ex);
            throw ex;
        }
    }

    /**
     * Overloads are picked by the request's static type; each one first runs the common TapeUtils
     * check and then adds the checks for the drive, cartridge or options its request carries.
     */
    private void argsChecking(LoadCartridgeRequest args) throws TapeException
    {
        TapeUtils.argsChecking(args);
        driveChecks(args.getToDrive());
    }

    private void argsChecking(GetDriveInfoRequest args) throws TapeException
    {
        TapeUtils.argsChecking(args);
        driveChecks(args.getDrive());
        libChecks(args.getDrive());
    }

    private void argsChecking(GetSlotInfoRequest args) throws TapeException
    {
        TapeUtils.argsChecking(args);
    }

    private void argsChecking(UnloadCartridgeRequest args) throws TapeException
    {
        TapeUtils.argsChecking(args);
        driveChecks(args.getFromDrive());
        libChecks(args.getFromDrive());        
        TapeUtils.cartridgeChecks(args.getCartridge());
    }

    private void argsChecking(EraseCartridgeRequest args) throws TapeException
    {
        TapeUtils.argsChecking(args);
        driveChecks(args.getDrive());
        libChecks(args.getDrive());
        TapeUtils.cartridgeChecks(args.getCartridge());
        TapeUtils.cartridgeEraseTypeCheck(args.getEraseType());
    }

    /**
     * Adds a uuid check, an erase-type check and a compression null check on top of the drive
     * checks, covering every input that initializeCartridge reads.
     */
    private void argsChecking(InitializeCartridgeRequest args) throws TapeException
    {
        TapeUtils.argsChecking(args);
        driveChecks(args.getDrive());
        libChecks(args.getDrive());
        TapeUtils.cartridgeUUIDCheck(args.getCartridgeUuid());
        TapeUtils.cartridgeEraseTypeCheck(args.getEraseType());
        if (null == args.getCompression())
        {
            TapeException ex = new TapeException("TAPE CARTRIDGE COMPRESSION TYPE is not initialized")
                    .setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            getService().error(GENERAL, ex);
            throw ex;
        }
    }

    /**
     * Checks the drive against the library and the cartridge uuid that scanCartridge passes to
     * both the handler and the repository builder.
     */
    private void argsChecking(ScanCartridgeRequest args) throws TapeException
    {
        TapeUtils.argsChecking(args);
        driveChecks(args.getDrive());
        libChecks(args.getDrive());
        TapeUtils.cartridgeUUIDCheck(args.getCartridgeUuid());
    }

    @Override
    public String toString()
    {
        // Null library and hostInfo become empty text. The label "compression" prints the
        // hardwareCompression boolean, not the enum value.
        return (null == library ? "" : library.toString()) + ", compression=" + hardwareCompression
                + ", blockSize=" + blockSize + ", " + (null == hostInfo ? "" : hostInfo.toShortString());
    }
}
