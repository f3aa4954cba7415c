/*
 * Tracks one remote job over a network session by turning status messages from the transporter and
 * transport-layer events into a recorded result state and error. Incoming messages go through
 * messageReceived, which resets the previous result, decodes or checks the status, stores its
 * state and then calls one of the per-state hooks (accepted, progress, completed, failed,
 * canceled), which subclasses may extend. Idle, exception and input-closed events record transport
 * failures instead, and a transport failure blocks any later status from changing the result. The
 * error, result and flag fields are shared between these threads, so every change to them goes
 * through synchronized methods. failed() folds the job-level and per-disk error codes into one
 * failure reason via getFailureReason.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol.Office365Info;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorEndpoint;

import java.io.IOException;
import java.util.Objects;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Base session handler for one job id; the result starts at IDLE, becomes null while a status is
 * being processed, and ends at COMPLETED, FAILED or CANCELLED unless a transport failure ends it
 * first.
 */
@SuppressWarnings("Duplicates")
public class ExtendedIoHandler implements IoHandler {

    /**
     * Upper bound in characters on the transporter details that sanitizeResponseDetails keeps and
     * that can be appended to a failure message.
     */
    private static final int MAX_RESPONSE_DETAILS_LENGTH = 512;

    /**
     * Job id that every incoming status must carry; it is also used in every log line of this
     * handler.
     */
    protected String id;
    /**
     * Last recorded failure; cleared at the start of each incoming status and set by failed(),
     * canceled() or one of the failure recorders.
     */
    protected volatile ActionException error;
    /**
     * Latest state taken from the wire or synthesised locally; null only between
     * beginIncomingStatus and applyStatusState.
     */
    protected volatile State result;
    /**
     * Set once the first IN_PROGRESS status reaches progress() and never cleared, not even by
     * resetResult.
     */
    private volatile boolean inProgressStatusReceived;
    // The transport-layer termination of the session (idle / exception / input-closed) is
    // authoritative: a job must never report success once its transport died.
    private volatile boolean transportFailed;
    // True when the terminal state we recorded was synthesised locally (e.g. on a protocol
    // violation) rather than observed on the wire.
    private volatile boolean resultSynthesised;


    // Time of the last real forward advance (progress), used to detect stalled operations.
    private volatile long lastAdvanceNanos;

    /**
     * Starts the advance clock at construction, so a stall is measured from handler creation until
     * the first status that counts as progress.
     */
    public ExtendedIoHandler(String id) {
        this.id = id;
        this.result = State.IDLE;
        this.lastAdvanceNanos = System.nanoTime();
    }

    /**
     * Stamps the current monotonic time; messageReceived calls it for each status that counts as
     * forward progress.
     */
    void markAdvance() {
        this.lastAdvanceNanos = System.nanoTime();
    }

    /**
     * Monotonic timestamp of the last advance; only differences between two System.nanoTime values
     * are meaningful.
     */
    long getLastAdvanceNanos() {
        return lastAdvanceNanos;
    }

    // Whether the status shows real forward progress. By default every status message counts as an
    // advance; subclasses may override this to discount messages carrying no new forward progress.
    protected boolean hasAdvanced(Status status) {
        // Only consulted for IN_PROGRESS statuses; returning false keeps such a status from
        // refreshing the stall clock.
        return true;
    }

    // Fails a job whose transporter stopped making progress. Returns true only if this call recorded a failure
    synchronized boolean recordStall(Object remoteAddress, long stalledSeconds) {
        // Goes through the "if unfinished" path, so a job that already has a terminal state keeps
        // it; the stall length is used only in the message text.
        return recordTransportFailureIfUnfinished(new ActionException(
                ActionException.FailureReason.TRANSPORTER_CONNECTION,
                "The transporter stopped making progress on this operation for " + stalledSeconds
                        + " seconds. Please try again or contact Support.").setHint(remoteAddress));
    }

    /**
     * True only for the three terminal states; IDLE, ACCEPTED, IN_PROGRESS and the transient null
     * all give false.
     */
    public boolean hasFinished() {
        return result == State.COMPLETED || result == State.FAILED || result == State.CANCELLED;
    }

    public boolean hasSucceeded() {
        // A COMPLETED result still counts as failure once the transport failed, for example after
        // a read-idle that arrives after completion.
        return (result == State.COMPLETED) && (false == transportFailed);
    }

    /**
     * The endpoint (transporter) sent a terminal state, the connection was not torn down as a
     * transport error, and the result was not synthesised locally.
     */
    public synchronized boolean hasDefinitiveReply() {
        // False for a FAILED result set by recordProtocolFailure, because that result was
        // synthesised locally and not reported by the endpoint.
        return hasFinished() && (false == transportFailed) && (false == resultSynthesised);
    }

    /**
     * Any state past ACCEPTED counts; IDLE, ACCEPTED and the transient null give false.
     */
    public boolean hadProgress() {
        return result == State.IN_PROGRESS || result == State.COMPLETED
               || result == State.FAILED || result == State.CANCELLED;
    }

    /**
     * Reset the terminal result and transport-failure state so the job can be re-submitted.
     * synchronized with the other state mutators to serialize retry against late transport events.
     * The {@code id} is not cleared.
     */
    public synchronized void resetResult() {
        // The error and inProgressStatusReceived are left as they are; the next incoming status
        // clears the error in beginIncomingStatus.
        this.result = State.IDLE;
        this.transportFailed = false;
        this.resultSynthesised = false;
    }

    public ActionException getError() {
        return error;
    }

    public boolean wasInProgressStatusReceived() {
        return inProgressStatusReceived;
    }

    /**
     * Hook left empty here; subclasses can add job-specific fields to an outgoing request.
     */
    public void updateRequest(Request.Builder request) {
    }

    /**
     * Returns false here, so this handler supplies no further request chunks.
     */
    public boolean nextRequestChunk(Request.Builder request) throws ActionException {
        return false;
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" created", id);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        PluginInfoService.getService()
                .debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" opened: {1}", id, session.getRemoteAddress());
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        PluginInfoService.getService()
                .debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" closed: {1}", id, session.getRemoteAddress());
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Only a missing read (alone or together with write) is treated as a lost connection.
        if (IdleStatus.READER_IDLE == status || IdleStatus.BOTH_IDLE == status) {
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
                    "Session \"{0}\" is read-idle: {1} (connection lost)", id, session.getRemoteAddress());
            // Uses overwrite=true, so a read-idle replaces any earlier error and marks the
            // transport failed even if a terminal state was already recorded.
            recordTransportFailure(new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION)
                    .setHint(session.getRemoteAddress()), true);
            // Closes the session only after the failure is recorded, so a status arriving during
            // the close is already blocked by the transportFailed flag.
            session.closeNow();
        } else {
            // Write-idle alone is inconclusive: log it but do not fail the job.
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
                    "Session \"{0}\" is write-idle: {1} (ignoring)", id, session.getRemoteAddress());
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // Closes first; the failure is then recorded only if the job had not finished, and the
        // cause is logged only in that case, so exceptions after a terminal state stay silent.
        session.closeNow();
        if (recordTransportFailureIfUnfinished(
                new ActionException(ActionException.FailureReason.INTERNAL_ERROR, cause))) {
            PluginInfoService.getService()
                    .debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" exception: {1}", id,
                            session.getRemoteAddress());
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, cause);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        // Requests are logged by command number in hex; other messages fall back to their
        // toString.
        if (message instanceof Request) {
            Request request = (Request) message;
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" sent: command 0x{1}", id,
                    Integer.toHexString(((Request) message).getCommand()));
            // A second line marks requests that carry block data, without logging the data itself.
            if (request.hasBlock()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" sent: command 0x{1} has block data", id,
                        Integer.toHexString(((Request) message).getCommand()));
            }
        } else {
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" sent: {1}", id, message.toString());
        }
    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        // closeOnFlush lets writes already queued go out before the session closes, unlike the
        // closeNow used by the other handlers.
        session.closeOnFlush();
        // Recorded only when no terminal state exists yet, so a peer that closes its side after a
        // final status does not turn success into failure.
        if (recordTransportFailureIfUnfinished(new ActionException(
                ActionException.FailureReason.TRANSPORTER_CONNECTION_CLOSED).setHint(session.getRemoteAddress()))) {
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" closed: {1}",
                    id, session.getRemoteAddress());
        }
    }

    /**
     * Fallback decoder for a raw buffer holding one length-prefixed Status; returns null for
     * anything it cannot use.
     */
    protected Status manualDecode(IoBuffer in) throws ActionException {
        // At least five bytes are needed because the length is read from a fixed five-byte window,
        // the most a 32-bit varint can take; shorter buffers are rejected even if they hold a
        // small message.
        if (in.remaining() < 5) {
            return null;
        }
        int size = 0;
        try {
            // Reads from the backing array at the current position, so the buffer must be
            // array-backed.
            size = CodedInputStream.newInstance(in.array(), in.position(), 5).readRawVarint32();
            // Skips exactly the bytes the prefix took: a size of 300 is encoded in 2 bytes, so the
            // position moves by 2 and 300 bytes must remain.
            in.position(in.position() + CodedOutputStream.computeInt32SizeNoTag(size));
            // The body must fill the rest of the buffer exactly and stay within 67108864 bytes (64
            // MiB); trailing or missing bytes make the buffer undecodable.
            if (size > 67108864 || in.remaining() != size) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        try {
            // Parses only the size bytes after the prefix, starting at the advanced position.
            Status status = Status.parseFrom(CodedInputStream.newInstance(in.array(), in.position(), size));
            // A decoded status for another job, or one without an id, is treated like an
            // undecodable buffer.
            if (false == status.hasId() || false == status.getId().equals(id)) {
                return null;
            }
            return status;
        } catch (IOException e) {
            // Parse errors are only logged here; the null return lets messageReceived record a
            // protocol failure.
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, e);
        }
        return null;
    }

    // Begin handling an incoming status. Returns false when the session already reached a terminal
    // transport failure - every later event is ignored.
    private synchronized boolean beginIncomingStatus() {
        // Once the transport has failed, later statuses must not overwrite the recorded failure or
        // result.
        if (transportFailed) {
            return false;
        }
        // Clears the previous error and result so each status is judged alone; the result stays
        // null until applyStatusState stores the new state.
        if (null != error || null != result) {
            this.error = null;
            this.result = null;
            this.resultSynthesised = false;
        }
        return true;
    }

    // Record the state reported by an incoming status.
    // Returns false when the session is already terminally transport-failed.
    private synchronized boolean applyStatusState(State state) {
        // Checked again under the lock because a transport failure may be recorded between
        // beginIncomingStatus and this call.
        if (transportFailed) {
            return false;
        }
        this.result = state;
        return true;
    }

    // Record a transport-layer termination as an error. When {@code overwrite} is set the failure
    // replaces any previously recorded one; otherwise an existing error is kept. Either way the
    // session is flagged transport-failed before returning, still under the lock.
    private synchronized void recordTransportFailure(ActionException failure, boolean overwrite) {
        // Without overwrite the first recorded error wins; the transportFailed flag is set in both
        // cases.
        if (overwrite || null == error) {
            this.error = failure;
        }
        this.transportFailed = true;
    }

    // Protocol-violation termination. Only acts if no transport-failure terminal state is already recorded
    private synchronized void recordProtocolFailure() {
        // A transport failure takes precedence, so a protocol violation seen afterwards changes
        // nothing.
        if (transportFailed) {
            return;
        }
        // Marked as synthesised, so hasDefinitiveReply reports false even though the job is
        // terminal.
        this.result = State.FAILED;
        this.error = new ActionException(ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR);
        this.resultSynthesised = true;
    }

    // Record a passive transport-failure (read-idle/exception/inputClosed) only if the session has
    // not already reached a terminal state. synchronized with the status state updates so exactly
    // one of the two sticks. Returns true only when this call recorded the failure.
    private synchronized boolean recordTransportFailureIfUnfinished(ActionException failure) {
        // A job that already reached a terminal state keeps it; the caller uses the false return
        // to skip its logging.
        if (hasFinished()) {
            return false;
        }
        recordTransportFailure(failure, false);
        return true;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // The reset comes first, so a status rejected below leaves no stale result or error
        // behind.
        if (false == beginIncomingStatus()) {
            return;
        }
        // A non-Status object means the protocol decoder did not produce a Status; it is logged as
        // an error before any recovery is tried.
        if (false == message instanceof Status) {
            PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" invalid message: {1}", id,
                    message.toString());
            // Only raw buffers can be recovered, through manualDecode.
            if (message instanceof IoBuffer) {
                message = manualDecode((IoBuffer) message);
            }

            // A buffer that could not be decoded, or one for another job, ends the session and
            // fails the job as a protocol error.
            if (null == message) {
                session.closeNow();
                recordProtocolFailure();
                return;
            }
        }
        Status status = (Status) message;
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" received: {1}, error: {2}", id,
                status.getState(), status.getError());

        // Statuses that arrive already decoded have not had their id checked yet; a mismatch is a
        // protocol failure, not an ignored message.
        if (false == status.getId().equals(id)) {
            PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" invalid id \"{1}\"", id, status.getId());
            session.closeNow();
            recordProtocolFailure();
            return;
        }

        // False means a transport failure got in first, so this status is dropped and no hook
        // runs.
        if (false == applyStatusState(status.getState())) {
            return;
        }

        // Record forward progress for the stall watchdog. An IN_PROGRESS status counts as an
        // advance only when it actually moved the job forward - see hasAdvanced(); non-IN_PROGRESS
        // states (ACCEPTED/CANCELLED/...) always count as activity.
        if (State.IN_PROGRESS != status.getState() || hasAdvanced(status)) {
            markAdvance();
        }

        // Switches on the stored field, which applyStatusState has just set from this status.
        switch (this.result) {
        case ACCEPTED:
            accepted(status);
            break;
        case IN_PROGRESS:
            progress(status);
            break;
        // Each terminal state closes the session before its hook runs, so no further statuses are
        // expected for this job.
        case COMPLETED:
            session.closeNow();
            completed(status);
            break;
        case FAILED:
            session.closeNow();
            failed(status);
            break;
        case CANCELLED:
            session.closeNow();
            canceled(status);
            break;
        // Any other state, such as IDLE, is a protocol violation that overrides the state just
        // stored with a synthesised FAILED.
        default:
            PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\" invalid state: {1}", id,
                    status.getState().getNumber());
            session.closeNow();
            recordProtocolFailure();
            break;
        }
    }

    public void accepted(Status status) throws ActionException {
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Job {0} accepted", status.getId());

    }

    public void progress(Status status) throws ActionException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, status);
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Job {0} in progress", status.getId());
        // Latches the flag on the first IN_PROGRESS status; later calls leave it true.
        if (!inProgressStatusReceived) {
            inProgressStatusReceived = true;
        }
    }

    public void completed(Status status) throws ActionException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, status);
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Job {0} completed", status.getId());
    }

    public void failed(Status status) throws ActionException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, status);
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Job {0} failed", status.getId());
        // Zero means no error code so far; the endpoint defaults to the source when the status
        // itself carries no error.
        int statusError = 0;
        ErrorEndpoint statusErrorEndpoint = ErrorEndpoint.SOURCE_ENDPOINT;
        if (status.hasError()) {
            PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, "Error {0}", status.getError());
            statusError = PrimaryProtocolExtender.extractErrorCode(status.getError());
            statusErrorEndpoint = PrimaryProtocolExtender.extractErrorEndpoint(status.getError());
        }
        // Per-disk errors can replace the job-level code: a disk wins when no code is set yet,
        // when the current code is a cancel, or when the disk reports an object-library error.
        // Example: no status error, disk 0 code A, disk 1 code B (not library) gives A, since only
        // a library error can replace a non-cancel code.
        for (int i = 0; i < status.getExecution().getDisksCount(); i++) {
            Status.ExecutionStats.DisksProgress d = status.getExecution().getDisks(i);
            if (d.hasError()) {
                PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, "Disk {0} error {1}", i, d.getError());
                int diskStatusError = PrimaryProtocolExtender.extractErrorCode(d.getError());
                if ((0 == statusError)
                        || (ErrorCode.CANCEL_ERROR.equals(statusError)) || (ErrorCode.OBJECT_LIB_ERROR.equals(diskStatusError))) {
                    statusError = diskStatusError;
                    statusErrorEndpoint = PrimaryProtocolExtender.extractErrorEndpoint(d.getError());
                }
            }
        }
        // An error already set for this status is kept; normally it is null here because
        // beginIncomingStatus cleared it.
        if (Objects.isNull(error)) {
            final ActionException.FailureReason errorReason = getFailureReason(statusError, statusErrorEndpoint);
            String statusReason = errorReason.getMessage();
            String transporterDetails = null;
            // An error description in the status's java section replaces the reason text outright,
            // and the transporter details are then not attached.
            Office365Info office365Info = status.getJava().getOffice365();
            if (office365Info.hasErrorDescription()) {
                statusReason = office365Info.getErrorDescription();
            } else if (status.hasResponseDetails() && !Objects.equals(ActionException.FailureReason.STOPPED, errorReason)) {
                transporterDetails = sanitizeResponseDetails(status.getResponseDetails());
                if (Objects.nonNull(transporterDetails)) {
                    statusReason += ": " + transporterDetails;
                }
            }
            // A cancel code becomes a StoppedActionException, so stops can be told apart from real
            // failures.
            if (Objects.equals(ActionException.FailureReason.STOPPED, errorReason)) {
                this.error = new StoppedActionException(statusReason);
            } else {
                this.error = new ActionException(errorReason, statusReason)
                        .setTransporterDetails(transporterDetails);
            }
            // Only the source endpoint gives a source hint; target and proxy endpoints both give a
            // target hint.
            this.error.setHint(ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint) ? RoleHint.source() : RoleHint.target());
            this.error.setErrorEndpoint(statusErrorEndpoint);
        }
    }

    /**
     * Makes transporter text fit for a single-line message: control characters become spaces,
     * length is capped, and blank results become null.
     */
    private static String sanitizeResponseDetails(String responseDetails) {
        if (Objects.isNull(responseDetails)) {
            return null;
        }
        // Capacity is the smaller of the input length and the cap, so short details allocate no
        // more than they need.
        StringBuilder sb = new StringBuilder(Math.min(responseDetails.length(), MAX_RESPONSE_DETAILS_LENGTH));
        // Stops after 512 kept characters, so a 600-character string keeps its first 512
        // characters before trimming.
        for (int i = 0; i < responseDetails.length() && sb.length() < MAX_RESPONSE_DETAILS_LENGTH; i++) {
            char c = responseDetails.charAt(i);
            sb.append(Character.isISOControl(c) ? ' ' : c);
        }
        // Trimming runs after truncation, so "\n\tdisk busy\r\n" becomes "disk busy" and a string
        // of only control characters or spaces yields null.
        String result = sb.toString().trim();
        return result.isEmpty() ? null : result;
    }

    /**
     * Maps a transporter error code and endpoint to a failure reason; codes not listed, including
     * 0, fall back to INTERNAL_ERROR.
     */
    static ActionException.FailureReason getFailureReason(int statusError,
                                                          ErrorEndpoint statusErrorEndpoint) {
        // The cancel code is checked first, and failed() relies on STOPPED to build a
        // StoppedActionException.
        if (ErrorCode.CANCEL_ERROR.equals(statusError)) {
            return ActionException.FailureReason.STOPPED;
        } else if (ErrorCode.INTERNAL_ERROR.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_INTERNAL_ERROR;
        } else if (ErrorCode.JTR_INVALID_JAR_NAME.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_JTR_INVALID_JAR_NAME;
        } else if (ErrorCode.JTR_MISSING_JAR.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_JTR_MISSING_JAR;
        } else if (ErrorCode.JTR_INVALID_OPTIONS.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_JTR_INVALID_OPTIONS;
        } else if (ErrorCode.JTR_PROHIBIT_OPTION.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_JTR_PROHIBIT_OPTION;
        } else if (ErrorCode.RESOURCES_ERROR.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_RESOURCES_ERROR;
        } else if (ErrorCode.PROTOCOL_ERROR.equals(statusError)) {
            // Protocol errors are split only by the proxy endpoint; source and target share one
            // reason.
            return PrimaryProtocolExtender.ErrorEndpoint.PROXY_ENDPOINT.equals(statusErrorEndpoint)
                   ? ActionException.FailureReason.TRANSPORTER_PROXY_PROTOCOL_ERROR
                   : ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR;
        } else if (ErrorCode.DATA_TRANSFER_ERROR.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_DATA_TRANSFER_ERROR;
        } else if (ErrorCode.OBJECT_ERROR.equals(statusError)) {
            // For the two-way splits below, any endpoint other than the source, the proxy
            // included, maps to the target variant.
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? FailureReason.TRANSPORTER_SOURCE_OBJECT_GENERIC : FailureReason.TRANSPORTER_TARGET_OBJECT_GENERIC;
        } else if (ErrorCode.OBJECT_IO.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IO;
        } else if (ErrorCode.OBJECT_LISTING.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_LISTING;
        } else if (ErrorCode.OBJECT_UNREADABLE.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_UNREADABLE;
        } else if (ErrorCode.OBJECT_OPEN.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? FailureReason.TRANSPORTER_SOURCE_OBJECT_OPEN : FailureReason.TRANSPORTER_TARGET_OBJECT_OPEN;
        } else if (ErrorCode.OBJECT_NOT_FOUND.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND : FailureReason.TRANSPORTER_TARGET_OBJECT_NOT_FOUND;
        } else if (ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_SOURCE_EXTERNAL_OBJECT_NOT_FOUND;
        } else if (ErrorCode.OBJECT_IS_BUSY.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_BUSY
                   : ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_IS_BUSY;
        } else if (ErrorCode.OBJECT_IS_FULL.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_FULL
                   : ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_IS_FULL;
        } else if (ErrorCode.OBJECT_WRONG_MODE.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_WRONG_MODE
                   : ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_WRONG_MODE;
        } else if (ErrorCode.OBJECT_SNAPSHOT.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_SNAPSHOT_OPERATION_FAILED;
        } else if (ErrorCode.OBJECT_ALREADY_EXIST.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST;
        } else if (ErrorCode.OBJECT_COMPRESSION.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE;
        } else if (ErrorCode.OBJECT_CORRUPTED.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_DISK_CORRUPTED;
        } else if (ErrorCode.OBJECT_DIFFERENTIAL_CORRUPTED.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED;
        } else if (ErrorCode.OBJECT_LIB_ERROR.equals(statusError)) {
            // Here the split is source versus everything else, and the non-source branch gives the
            // proxy disk-library reason.
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? ActionException.FailureReason.TRANSPORTER_DISKLIB_ERROR
                   : ActionException.FailureReason.TRANSPORTER_PROXY_DISKLIB_ERROR;
        } else if (ErrorCode.HOST_CONNECTION.equals(statusError)) {
            // The host connection, timeout and authentication codes name all three endpoints; an
            // endpoint not matched leaves the switch and reaches the fallback return at the end.
            switch (statusErrorEndpoint) {
                case SOURCE_ENDPOINT:
                    return FailureReason.TRANSPORTER_SOURCE_HOST_CONNECTION;
                case TARGET_ENDPOINT:
                    return FailureReason.TRANSPORTER_TARGET_HOST_CONNECTION;
                case PROXY_ENDPOINT:
                    return FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION;
            }
        } else if (ErrorCode.HOST_TIMEOUT.equals(statusError)) {
            switch (statusErrorEndpoint) {
                case SOURCE_ENDPOINT:
                    return FailureReason.TRANSPORTER_SOURCE_HOST_TIMEOUT;
                case TARGET_ENDPOINT:
                    return FailureReason.TRANSPORTER_TARGET_HOST_TIMEOUT;
                case PROXY_ENDPOINT:
                    return FailureReason.TRANSPORTER_PROXY_HOST_TIMEOUT;
            }
        } else if (ErrorCode.HOST_AUTHENTICATION.equals(statusError)) {
            switch (statusErrorEndpoint) {
                case SOURCE_ENDPOINT:
                    return FailureReason.TRANSPORTER_SOURCE_HOST_AUTHENTICATION;
                case TARGET_ENDPOINT:
                    return FailureReason.TRANSPORTER_TARGET_HOST_AUTHENTICATION;
                case PROXY_ENDPOINT:
                    return FailureReason.TRANSPORTER_PROXY_HOST_AUTHENTICATION;
            }
        } else if (ErrorCode.HOST_DISCONNECT.equals(statusError)) {
            // Host loss, address, licence and secondary-host codes split only into source and
            // target; proxy maps to target.
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? FailureReason.TRANSPORTER_SOURCE_HOST_LOST : FailureReason.TRANSPORTER_TARGET_HOST_LOST;
        } else if (ErrorCode.HOST_ADDRESS.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? FailureReason.TRANSPORTER_SOURCE_HOST_NOT_FOUND : FailureReason.TRANSPORTER_TARGET_HOST_NOT_FOUND;
        } else if (ErrorCode.HOST_NOT_LICENSED.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? FailureReason.TRANSPORTER_SOURCE_NOT_LICENSED : FailureReason.TRANSPORTER_TARGET_NOT_LICENSED;
        } else if (ErrorCode.HOST_SECONDARY_NOT_FOUND.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? FailureReason.TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND
                   : FailureReason.TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND;
        } else if (ErrorCode.HOST_SECONDARY_SSL_ERROR.equals(statusError)) {
            return PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(statusErrorEndpoint)
                   ? FailureReason.TRANSPORTER_SOURCE_SECONDARY_HOST_SSL_ERROR
                   : FailureReason.TRANSPORTER_TARGET_SECONDARY_HOST_SSL_ERROR;
        } else if (ErrorCode.HOST_NO_VSS_SERVICE.equals(statusError)) {
            // These host codes have a single reason whatever the endpoint.
            return ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_NO_VSS_SERVICE;
        } else if (ErrorCode.HOST_NO_FREE_SPACE_FOR_SNAPSHOT.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT;
        } else if (ErrorCode.HOST_NO_FREE_SPACE_FOR_LOCATION.equals(statusError)) {
            return ActionException.FailureReason.HOST_NO_FREE_SPACE_FOR_LOCATION;
        } else if (ErrorCode.VM_HAS_ZEROINIT.equals(statusError)) {
            return ActionException.FailureReason.VM_HAS_ZEROINIT;
        } else if (ErrorCode.OVERLAY_FILE_DETACHED.equals(statusError)) {
            return ActionException.FailureReason.OVERLAY_FILE_DETACHED;
        } else if (ErrorCode.OS_QUIESCING_FAILED.equals(statusError)) {
            return ActionException.FailureReason.OS_QUIESCING_FAILED;
        } else if (ErrorCode.BACKUP_REPOSITORY_INVALID.equals(statusError) ) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID;
        } else if (ErrorCode.BACKUP_REPOSITORY_MISSING.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_MISSING;
        } else if (ErrorCode.BACKUP_REPOSITORY_PERM.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PERM;
        } else if (ErrorCode.BACKUP_REPOSITORY_CORRUPTED.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED;
        } else if (ErrorCode.BACKUP_REPOSITORY_METADATA.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_METADATA;
        } else if (ErrorCode.BACKUP_REPOSITORY_PATH_MISSING.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING;
        } else if (ErrorCode.BACKUP_REPOSITORY_PATH_EXISTS.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_EXISTS;
        } else if (ErrorCode.BACKUP_REPOSITORY_PATH_TOO_LONG.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_TOO_LONG;
        } else if (ErrorCode.BACKUP_REPOSITORY_NO_SPACE.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE;
        } else if (ErrorCode.BACKUP_REPOSITORY_SPACE_LIMIT.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT;
        } else if (ErrorCode.BACKUP_REPOSITORY_IO.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO;
        } else if (ErrorCode.BACKUP_REPOSITORY_READ_ONLY.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY;
        } else if (ErrorCode.BACKUP_REPOSITORY_NETWORK.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_NETWORK;
        } else if (ErrorCode.BACKUP_REPOSITORY_CREDENTIALS.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS;
        } else if (ErrorCode.BACKUP_REPOSITORY_CREDENTIALS_CONFLICT.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT;
        } else if (ErrorCode.BACKUP_REPOSITORY_DEFAULT_RETENTION.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_DEFAULT_RETENTION;
        } else if (ErrorCode.BACKUP_REPOSITORY_INCONSISTENT.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT;
        } else if (ErrorCode.BACKUP_REPOSITORY_MAINTENANCE.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CONSOLIDATION;
        } else if (ErrorCode.BACKUP_REPOSITORY_LOCKED.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_LOCKED;
        } else if (ErrorCode.BACKUP_REPOSITORY_STORAGE_API_LIMIT.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT;
        } else if (ErrorCode.BACKUP_REPOSITORY_SHIFTED.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_SHIFTED;
        } else if (ErrorCode.BACKUP_REPOSITORY_OBJECT_TOO_LARGE.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_OBJECT_TOO_LARGE;
        } else if (ErrorCode.BACKUP_OBJECT_CORRUPTED.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED;
        } else if (ErrorCode.BACKUP_OBJECT_MISSING.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_MISSING;
        } else if (ErrorCode.BACKUP_OBJECT_RP_MISSING.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_RP_MISSING;
        } else if (ErrorCode.FLR_NOT_MOUNTED.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_FLR_NOT_MOUNTED;
        } else if (ErrorCode.FLR_PORTAL_BUSY.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_FLR_PORTAL_BUSY;
        } else if (ErrorCode.OLR_EXCHANGE_GENERIC.equals(statusError)
                || ErrorCode.OLR_AD_GENERIC.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_OLR_GENERIC;
        } else if (ErrorCode.OLR_EXCHANGE_DB_OPEN.equals(statusError)
                || ErrorCode.OLR_AD_DB_OPEN.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_OLR_DB_OPEN;
        } else if (ErrorCode.OLR_EXCHANGE_DB_UNSUPPORTED.equals(statusError)
                || ErrorCode.OLR_AD_DB_UNSUPPORTED.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_OLR_DB_UNSUPPORTED;
        } else if (ErrorCode.CHANGER_DEVICE_BUSY.equals(statusError)) {
            // Device and media codes map one to one onto tape reasons, some under different names,
            // such as end of media giving TAPE_IS_FULL.
            return ActionException.FailureReason.TAPE_MEDIA_DEVICE_BUSY;
        } else if (ErrorCode.TAPE_DEVICE_BUSY.equals(statusError)) {
            return ActionException.FailureReason.TAPE_DRIVE_BUSY;
        } else if (ErrorCode.TAPE_BAD_FORMAT.equals(statusError)) {
            return ActionException.FailureReason.TAPE_BAD_FORMAT;
        } else if (ErrorCode.TAPE_BAD_REPO_ID.equals(statusError)) {
            return ActionException.FailureReason.TAPE_BAD_REPO_ID;
        } else if (ErrorCode.DEVICE_IO_ERROR.equals(statusError)) {
            return ActionException.FailureReason.TAPE_DEVICE_IO_ERROR;
        } else if (ErrorCode.DEVICE_HARDWARE_ERROR.equals(statusError)) {
            return ActionException.FailureReason.TAPE_DEVICE_HARDWARE_ERROR;
        } else if (ErrorCode.MEDIUM_ERROR.equals(statusError)) {
            return ActionException.FailureReason.TAPE_MEDIUM_ERROR;
        } else if (ErrorCode.DEVICE_INTERFACE_ERROR.equals(statusError)) {
            return ActionException.FailureReason.TAPE_DEVICE_INTERFACE_ERROR;
        } else if (ErrorCode.DEVICE_NOT_FOUND.equals(statusError)) {
            return ActionException.FailureReason.TAPE_DEVICE_NOT_OPENED;
        } else if (ErrorCode.DRIVE_NOT_REPORTED.equals(statusError)) {
            return ActionException.FailureReason.TAPE_DRIVE_NOT_REPORTED;
        } else if (ErrorCode.TAPE_DRIVE_EMPTY.equals(statusError)) {
            return ActionException.FailureReason.TAPE_DRIVE_EMPTY;
        } else if (ErrorCode.UNDER_CALIBRATION.equals(statusError)) {
            return ActionException.FailureReason.TAPE_UNDER_CALIBRATION;
        } else if (ErrorCode.TAPE_DRIVE_FULL.equals(statusError)) {
            return ActionException.FailureReason.TAPE_DRIVE_FULL;
        } else if (ErrorCode.DEVICE_REQUIRED_CLEANING.equals(statusError)) {
            return ActionException.FailureReason.DEVICE_REQUIRES_CLEANING;
        } else if (ErrorCode.END_OF_MEDIA_TAPE.equals(statusError)) {
            return ActionException.FailureReason.TAPE_IS_FULL;
        } else if (ErrorCode.NO_DATA_DETECTED.equals(statusError)) {
            return ActionException.FailureReason.NO_DATA_DETECTED;
        } else if (ErrorCode.MEDIA_SLOT_EMPTY.equals(statusError)) {
            return ActionException.FailureReason.MEDIA_SLOT_EMPTY;
        } else if (ErrorCode.MEDIA_SLOT_FULL.equals(statusError)) {
            return ActionException.FailureReason.MEDIA_SLOT_FULL;
        } else if (ErrorCode.WRITE_PROTECT.equals(statusError)) {
            return ActionException.FailureReason.TAPE_CARTRIDGE_PROTECTED;
        } else if (ErrorCode.ACCESS_DENIED.equals(statusError)) {
            return ActionException.FailureReason.ACCESS_DENIED;
        } else if (ErrorCode.UNSUPPORTED_COMPRESSION.equals(statusError)) {
            return ActionException.FailureReason.TAPE_COMPRESSION_NOT_SUPPORTED;
        } else if (ErrorCode.UNSUPPORTED_BLOCKSIZE.equals(statusError)) {
            return ActionException.FailureReason.TAPE_BLOCKSIZE_NOT_SUPPORTED;
        } else if (ErrorCode.NOT_ALLOWED.equals(statusError)) {
            return ActionException.FailureReason.NOT_ALLOWED;
        } else if (ErrorCode.CACHE_FOLDER_TMP_NO_SPACE.equals(statusError)) {
            return ActionException.FailureReason.TRANSPORTER_CACHE_FOLDER_TMP_NO_SPACE;
        } else if (ErrorCode.GROUP_MAILBOX_NO_MEMBERS.equals(statusError)) {
            return ActionException.FailureReason.GROUP_MAILBOX_NO_MEMBERS;
        } else if (ErrorCode.GENERIC.equals(statusError)) {
            // The plain GENERIC code maps to the graph generic reason, not to INTERNAL_ERROR.
            return ActionException.FailureReason.MS_GRAPH_GENERIC;
        } else if (ErrorCode.TEAMS_CHANNEL_TABS_ALREADY_HAS_MAX.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_TEAMS_CHANNEL_TABS_ALREADY_HAS_MAX;
        } else if (ErrorCode.PATH_IS_TOO_LONG.equals(statusError)) {
            return ActionException.FailureReason.MS_PATH_IS_TOO_LONG;
        } else if (ErrorCode.FORBIDDEN.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_FORBIDDEN;
        } else if (ErrorCode.CONNECTION.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_CONNECTION;
        } else if (ErrorCode.MAILBOX_REST_API_NOT_ENABLED.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_MAILBOX_REST_API_NOT_ENABLED;
        } else if (ErrorCode.DISABLED_MAILBOX_PLACE.equals(statusError)) {
            return ActionException.FailureReason.DISABLED_MAILBOX_PLACE;
        } else if (ErrorCode.MAILBOX_NOT_LICENSED.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_MAILBOX_NOT_LICENSED;
        } else if (ErrorCode.MAILBOX_NOT_LICENSED_ICT47.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_MAILBOX_NOT_LICENSED_ICT47;
        } else if (ErrorCode.MAILBOX_GUEST_ACCOUNT.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_GUEST_MAILBOX;
        } else if (ErrorCode.RESOURCE_NOT_FOUND.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_RESOURCE_NOT_FOUND;
        } else if (ErrorCode.NOT_SUPPORTED.equals(statusError)) {
            return ActionException.FailureReason.NOT_SUPPORTED;
        } else if (ErrorCode.INSUFFICIENT_SCOPE.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_INSUFFICIENT_SCOPE;
        } else if (ErrorCode.INSUFFICIENT_OUTLOOK_SCOPE.equals(statusError)) {
            return ActionException.FailureReason.MS_OUTLOOK_INSUFFICIENT_SCOPE;
        } else if (ErrorCode.INSUFFICIENT_PERMISSIONS.equals(statusError)) {
            return ActionException.FailureReason.MS_INSUFFICIENT_PERMISSIONS;
        } else if (ErrorCode.INCOMPLETE_RECOVERY.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_INCOMPLETE_RECOVERY;
        } else if (ErrorCode.NOT_ENOUGH_PERMISSION.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_ONE_DRIVE_NOT_ENOUGH_PERMISSION;
        } else if (ErrorCode.EXPIRED_CLIENT_SECRET.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_EXPIRED_CLIENT_SECRET;
        } else if (ErrorCode.RESOURCE_LOCKED.equals(statusError)) {
            return ActionException.FailureReason.RESOURCE_LOCKED;
        } else if (ErrorCode.DRIVE_ITEM_LOCKED.equals(statusError)) {
            return ActionException.FailureReason.DRIVE_ITEM_LOCKED;
        } else if (ErrorCode.MS_GRAPH_CBT_FAILED.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_CBT_FAILED;
        } else if (ErrorCode.FULL_ACTIVE_BACKUP_REQUIRED.equals(statusError)) {
            return ActionException.FailureReason.FULL_ACTIVE_BACKUP_REQUIRED;
        } else if (ErrorCode.TEAMS_NOT_LICENSED.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_TEAMS_NOT_LICENSED;
        } else if (ErrorCode.MS_GRAPH_PAYMENT_REQUIRED.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_PAYMENT_REQUIRED;
        } else if (ErrorCode.MS_API_QUOTA_EXCEEDED.equals(statusError)) {
            return ActionException.FailureReason.MS_API_QUOTA_EXCEEDED;
        } else if (ErrorCode.OVER_LIMIT_ITEM.equals(statusError)) {
            return ActionException.FailureReason.OVER_LIMIT_ITEM;
        } else if (ErrorCode.MS_EWS_TRY_AGAIN_LATER.equals(statusError)) {
            return ActionException.FailureReason.MS_EWS_TRY_AGAIN_LATER;
        } else if (ErrorCode.NEW_SUBSITES_ARE_NOT_AVAILABLE_IN_THIS_SITE.equals(statusError)) {
            return ActionException.FailureReason.NEW_SUBSITES_ARE_NOT_AVAILABLE_IN_THIS_SITE;
        } else if (ErrorCode.SITE_HAS_THE_MAXIMUM_NUMBER_OF_SUBSITES.equals(statusError)) {
            return ActionException.FailureReason.SITE_HAS_THE_MAXIMUM_NUMBER_OF_SUBSITES;
        } else if (ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_TOO_MANY_REQUESTS;
        } else if (ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_INTERNAL_SERVER_ERROR;
        } else if (ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_SERVICE_UNAVAILABLE;
        } else if (ErrorCode.NO_BUFFER_SPACE_AVAILABLE.equals(statusError)) {
            return ActionException.FailureReason.NO_BUFFER_SPACE_AVAILABLE;
        } else if (ErrorCode.TEAMS_EXCEED_COUNT_CHANNELS.equals(statusError)) {
            return ActionException.FailureReason.MS_GRAPH_TEAMS_EXCEED_COUNT_CHANNELS;
        } else if (ErrorCode.NO_ITEMS_FOR_BACKUP.equals(statusError)) {
            return ActionException.FailureReason.NO_ITEMS_FOR_BACKUP;
        } else if (ErrorCode.OUT_OF_MEMORY.equals(statusError)) {
            return ActionException.FailureReason.OUT_OF_MEMORY;
        } else if (ErrorCode.MS_EWS_DISABLED.equals(statusError)) {
            return ActionException.FailureReason.MS_EWS_DISABLED;
        } else {
            // Unlisted codes end here; the fallback below is reached only from the host switches.
            return ActionException.FailureReason.INTERNAL_ERROR;
        }
        // Reached when a host error comes from an endpoint without a dedicated reason
        return ActionException.FailureReason.INTERNAL_ERROR;
    }

    public void canceled(Status status) throws ActionException {
        // Overwrites any error unconditionally, so a cancelled job always reports a stop even if
        // failed() or a transport event set an error before.
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Job {0} canceled", status.getId());
        error = new StoppedActionException();
    }
}
