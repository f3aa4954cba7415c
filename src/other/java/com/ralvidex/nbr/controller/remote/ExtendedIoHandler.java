/*
 * Tracks one remote job over an Apache MINA session. Each inbound message should be a protobuf
 * Status whose id equals the id given to the constructor; its state is stored in result and passed
 * to an overridable callback (accepted, progress, completed, failed, canceled). Idle reads,
 * transport exceptions, closed input, malformed or mismatched replies, and error codes in a FAILED
 * reply all become an ActionException held in error, read through getError next to hasFinished and
 * hasSucceeded. Raw bytes that reach the handler undecoded get one more try through manualDecode,
 * which accepts only a buffer holding exactly one length-prefixed frame. Every received message
 * first clears result and error, so both describe the latest reply.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.IOException;
import java.util.Objects;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Subclasses can override the request hooks and the state callbacks; the base callbacks only log,
 * except failed and canceled, which set error.
 */
public class ExtendedIoHandler implements IoHandler {
  /**
   * Job id: every log line carries it, and messageReceived and manualDecode reject any Status
   * whose id differs.
   */
  protected String id;
  /**
   * Failure for the job, or null when none is recorded. It is cleared at the start of every
   * received message, so an error from an earlier reply or from sessionIdle does not outlive a
   * later message.
   */
  protected ActionException error;
  /**
   * Last state seen. It starts as IDLE and is briefly null inside messageReceived between
   * resetState and the point where a state is stored, which is why the query methods test for
   * null.
   */
  protected Status.State result;

  /**
   * error starts as null, so a new handler reports neither progress nor failure.
   */
  public ExtendedIoHandler(String id) {
    this.id = id;
    result = Status.State.IDLE;
  }

  /**
   * True only for COMPLETED, FAILED or CANCELLED; IDLE, ACCEPTED, IN_PROGRESS and null give false.
   * exceptionCaught and inputClosed use it to stop recording errors once the job has ended.
   */
  public boolean hasFinished() {
    return null != result
            && ( Status.State.COMPLETED == result
              || Status.State.FAILED == result
              || Status.State.CANCELLED == result );
  }

  /**
   * Only COMPLETED counts as success; every other value, null included, returns false.
   */
  public boolean hasSucceeded() {
    return Status.State.COMPLETED == result;
  }

  /**
   * True once the job has gone past ACCEPTED, meaning IN_PROGRESS or any terminal state; IDLE,
   * ACCEPTED and null give false.
   */
  public boolean hadProgress() {
    return null != result
            && (Status.State.IN_PROGRESS == result
              || Status.State.COMPLETED == result
              || Status.State.FAILED == result
              || Status.State.CANCELLED == result);
  }

  /**
   * Puts result back to its starting value and leaves error alone; the next received message
   * clears both anyway.
   */
  public void resetResult() {
    result = Status.State.IDLE;
  }

  /**
   * Null when no failure was recorded; after a CANCELLED reply it is a StoppedActionException.
   */
  public ActionException getError() {
    return error;
  }

  /**
   * Hook for subclasses to adjust the request; the base version leaves the builder unchanged.
   */
  public void updateRequest(Request.Builder request) {
    return;
  }

  /**
   * The base version leaves the builder untouched and returns false; an override may throw
   * ActionException.
   */
  public boolean nextRequestChunk(Request.Builder request) throws ActionException {
    return false;
  }

  /**
   * Created, opened and closed only log; none of them changes result or error.
   */
  public void sessionCreated(IoSession session) throws Exception {
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Session \"{0}\" created",
            id);
  }

  public void sessionOpened(IoSession session) throws Exception {
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Session \"{0}\" opened: {1}",
            id, session.getRemoteAddress());
  }

  /**
   * Closing alone records nothing. A lost or dropped connection is reported only through
   * sessionIdle, exceptionCaught or inputClosed.
   */
  public void sessionClosed(IoSession session) throws Exception {
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Session \"{0}\" closed: {1}",
            id, session.getRemoteAddress());
  }

  /**
   * Reader idle, alone or as BOTH_IDLE, is treated as a lost connection; WRITER_IDLE on its own is
   * only logged.
   */
  public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
    if (IdleStatus.READER_IDLE == status ||
            IdleStatus.BOTH_IDLE == status) {
      PluginInfoService.getService().debug(Component.TRANSPORTER,
              "Session \"{0}\" is read-idle: {1} (connection lost)",
              id, session.getRemoteAddress());
      // This overwrites any earlier error and leaves result unchanged, so hasFinished stays false
      // unless a terminal state has already arrived. The remote address is passed in as the hint.
      error = new ActionException(
          ActionException.FailureReason.TRANSPORTER_CONNECTION)
          .setHint(session.getRemoteAddress());
      session.closeNow();
    } else {
      PluginInfoService.getService().debug(Component.TRANSPORTER,
              "Session \"{0}\" is write-idle: {1} (ignoring)",
              id, session.getRemoteAddress());
    }
  }

  /**
   * The session is closed in every case. The error is recorded only while the job is unfinished,
   * so an exception that comes after COMPLETED, FAILED or CANCELLED does not replace that outcome.
   */
  public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
    session.closeNow();
    if (!hasFinished()) {
      PluginInfoService.getService().debug(Component.TRANSPORTER,
              "Session \"{0}\" exception: {1}",
              id,
              session.getRemoteAddress());
      PluginInfoService.getService().debug(Component.TRANSPORTER, cause);
      // A more specific error already recorded, for example by sessionIdle or failed, is kept.
      // Otherwise the cause is wrapped as INTERNAL_ERROR.
      if ( null == error) {
        error = new ActionException(
                ActionException.FailureReason.INTERNAL_ERROR,
                cause);
      }
    }
  }

  /**
   * Requests are logged by command number in hex, so command 18 shows as 0x12; any other message
   * uses toString.
   */
  public void messageSent(IoSession session, Object message) throws Exception {
    if (message instanceof Request) {
      PluginInfoService.getService().debug(Component.TRANSPORTER,
              "Session \"{0}\" sent: command 0x{1}",
              id,
              Integer.toHexString(((Request)message).getCommand()));
    } else {
      PluginInfoService.getService().debug(Component.TRANSPORTER,
              "Session \"{0}\" sent: {1}",
              id, message.toString());
    }
  }

  /**
   * Called when the peer shuts its side of the connection. closeOnFlush lets queued writes go out
   * before the close, unlike the closeNow calls elsewhere.
   */
  public void inputClosed(IoSession session) throws Exception {
    session.closeOnFlush();
    if (!hasFinished()) {
      PluginInfoService.getService().debug(Component.TRANSPORTER,
              "Session \"{0}\" closed: {1}",
              id, session.getRemoteAddress());
      // As in exceptionCaught, an existing error wins: TRANSPORTER_CONNECTION_CLOSED is recorded
      // only when nothing has explained the failure yet.
      if ( null == error) {
        error = new ActionException(
                ActionException.FailureReason.TRANSPORTER_CONNECTION_CLOSED)
                .setHint(session.getRemoteAddress());
      }
    }
  }

  /**
   * Fallback decoder for a raw buffer. It returns null on any mismatch instead of throwing, and
   * messageReceived then reports a protocol error.
   */
  protected Status manualDecode(IoBuffer in) throws ActionException {
    // Parse varint32 manually,
    // pass to direct bytes parsing, if size > 0 and match

    // Check if there is insufficient amount of bytes received
    if (in.remaining() < 5) {
      // Five bytes is the longest varint32, so the read below never asks for bytes that are not
      // there. A whole frame shorter than five bytes, such as a 1-byte prefix plus 3 bytes of
      // body, is also refused here.
      return null;
    }

    // Delimiter decoded size
    // (at this point - size of the next message)
    int candidateSize= 0;
    try {
      // Read up to 5 bytes for varint
      candidateSize =
              CodedInputStream.newInstance(in.array(), in.position(), 5)
                      .readRawVarint32();
      // The prefix is skipped by re-encoding the value to learn how many bytes it took: 100 takes
      // 1 byte and 200 takes 2. The position stays moved even when null is returned below.
      in.position(in.position() +
              CodedOutputStream.computeInt32SizeNoTag(candidateSize));

      // Protocol max frame
      final int protocol_max_frame_size = 64 * 1024 * 1024;
      // The buffer must hold exactly one frame. With 202 bytes, a 2-byte prefix saying 200 leaves
      // 200 bytes and passes, while a prefix saying 150 leaves 200 bytes and fails. Sizes above 64
      // MiB are refused outright.
      if (candidateSize > protocol_max_frame_size ||
              in.remaining() != candidateSize) {
        return null;
      }
    } catch (IOException ex) {
      // Reached when no valid varint can be read from the first five bytes.
      return null;
    }

    // Parse, if size was parsed
    try {
      // Parses exactly candidateSize bytes after the prefix; the buffer position is not moved past
      // them.
      Status status = Status.parseFrom(
              CodedInputStream.newInstance(in.array(), in.position(), candidateSize));
      // A frame without an id, or with another job's id, is dropped as if it could not be decoded.
      if (false == status.hasId() || false == status.getId().equals(id)) {
        return null;
      }

      // The id has already been checked, so messageReceived's own id check passes for this Status.
      return status;
    } catch (IOException ex) {
      // A malformed frame is logged and then treated like any other decode failure.
      PluginInfoService.getService().debug(Component.TRANSPORTER, ex);
      return null;
    }
  }

  /**
   * result starts as IDLE rather than null, so this is true on the first message too; it is false
   * only when both fields are already null.
   */
  private boolean needToResetState() {
    return null != error || null != result;
  }

  /**
   * Clears the previous reply's outcome so each message is judged on its own. result stays null
   * until a state is stored below.
   */
  private void resetState() {
    error = null;
    result = null;
  }

  /**
   * Each call replaces result and error left by the previous message, so errors set by
   * sessionIdle, exceptionCaught or inputClosed are discarded once another message arrives.
   */
  public void messageReceived(IoSession session, Object raw) throws Exception {
    if (needToResetState()) {
      resetState();
    }

    // Check the type of the message
    if (false == raw instanceof Status) {
      // Logged as an error even when the manual decode below then succeeds.
      PluginInfoService.getService().error(Component.TRANSPORTER,
              "Session \"{0}\" invalid message: {1}",
              id, raw.toString());

      // Attempt to decode the message manually,
      // e.g. parse `N` bytes, if there are `N` bytes total
      if (raw instanceof  IoBuffer) {
        // manualDecode gives back either a Status for this id or null.
        raw = manualDecode((IoBuffer)raw);
      }

      // Failed to parse
      if (null == raw) {
        // Input that cannot be decoded ends the job: the session closes and the state is forced to
        // FAILED, so hasFinished turns true.
        session.closeNow();
        result = Status.State.FAILED;
        error = new ActionException(
            ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR);
        return;
      }
    }

    // The message looks as expected,
    // debug the message
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Session \"{0}\" received: {1}",
            id,
            ((Status)raw).getState());
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Session \"{0}\" received error: {1}",
            id,
            ((Status)raw).getError());

    // Typecast
    Status status = (Status) raw;

    // Check ID
    if (false == status.getId().equals(id)) {
      // This check covers Status objects produced by the session's decoder, which skip
      // manualDecode's own id test. A mismatch ends the job the same way as a decode failure.
      PluginInfoService.getService().error(Component.TRANSPORTER,
              "Session \"{0}\" invalid id \"{1}\"",
              id,
              status.getId());
      session.closeNow();
      result = Status.State.FAILED;
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR);
      return;
    }

    // Store state
    result = status.getState();

    // Actual message processing
    switch(result) {
      case ACCEPTED:
        accepted(status);
        break;
      case IN_PROGRESS:
        progress(status);
        break;
      // Each terminal state closes the session before its callback runs.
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
      // Any other state, IDLE included, is not accepted in a reply; result is overwritten with
      // FAILED so hasFinished reports the end.
      default:
        PluginInfoService.getService().error(Component.TRANSPORTER,
                "Session \"{0}\" invalid state: {1}",
                id, status.getState().getNumber());
        session.closeNow();
        result = Status.State.FAILED;
        error = new ActionException(
                ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR);
        break;
    }
  }

  /**
   * The base accepted, progress and completed only log. An override may throw ActionException,
   * which leaves messageReceived after result has already been stored.
   */
  public void accepted(Status status) throws ActionException {
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Job {0} accepted",
            status.getId());
  }

  public void progress(Status status) throws ActionException {
    PluginInfoService.getService().debug(Component.GENERAL,
            status);
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Job {0} in progress",
            status.getId());
  }

  public void completed(Status status) throws ActionException {
    PluginInfoService.getService().debug(Component.GENERAL,
            status);
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Job {0} completed",
            status.getId());
  }

  /**
   * Builds error from the codes in a FAILED reply. A top-level code and endpoint, possibly
   * replaced by a disk's, are mapped to one FailureReason, usually with a source or target role
   * hint.
   */
  public void failed(Status status) throws ActionException {
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Job {0} failed",
            status.getId());

    // 0 means no code has been found yet. SOURCE_ENDPOINT is the endpoint assumed when the reply
    // carries no top-level error.
    int errorCode = 0;
    PrimaryProtocolExtender.ErrorEndpoint errorEndpoint = PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT;

    if (status.hasError()) {
      PluginInfoService.getService().error(
              Component.TRANSPORTER,
              "Error {0}",
              status.getError());

      // Code and endpoint are taken from the same error, here and in the disk loop, so they stay
      // paired.
      errorCode = PrimaryProtocolExtender.extractErrorCode(
              status.getError());
      errorEndpoint = PrimaryProtocolExtender.extractErrorEndpoint(
              status.getError());
    }

    // Disk errors are scanned in index order. A disk replaces the current code when none is set
    // yet, when the current one is CANCEL_ERROR, or when the disk reports OBJECT_LIB_ERROR.
    // Example: with no top-level error, disk 0 with OBJECT_OPEN sets the code and disk 1 with
    // DATA_TRANSFER_ERROR leaves it, so OBJECT_OPEN is what gets mapped.
    for (int i=0; i<status.getExecution().getDisksCount(); i++) {
      if (status.getExecution().getDisks(i).hasError()) {
        PluginInfoService.getService().error(
                Component.TRANSPORTER,
                "Disk {0} error {1}",
                i,
                status.getExecution().getDisks(i).getError());

        int diskErrorCode = PrimaryProtocolExtender.extractErrorCode(
            status.getExecution().getDisks(i).getError());
        if ( 0 == errorCode ||
             PrimaryProtocolExtender.ErrorCode.CANCEL_ERROR.equals(errorCode) ||
             PrimaryProtocolExtender.ErrorCode.OBJECT_LIB_ERROR.equals(diskErrorCode) ) {
          errorCode = diskErrorCode;
          errorEndpoint = PrimaryProtocolExtender.extractErrorEndpoint(
              status.getExecution().getDisks(i).getError());
        }
      }
    }

    // Do not override the existing error
    if (null != error) {
      // Usually null here, because messageReceived clears error before dispatching. It is non-null
      // only when failed is reached with an error already set.
      return;
    }

    // Codes from OFFICE365_ENDPOINT are read as Office365ErrorCode values by
    // detectOffice365Reason, and no role hint is added.
    if (Objects.equals(errorEndpoint, PrimaryProtocolExtender.ErrorEndpoint.OFFICE365_ENDPOINT)) {
      error = detectOffice365Reason(errorCode);
      return;
    }

    // Only SOURCE_ENDPOINT gives a source hint; TARGET_ENDPOINT, PROXY_ENDPOINT and any other
    // endpoint get a target hint.
    RoleHint role = PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
        errorEndpoint) ? RoleHint.source() : RoleHint.target();

    // Cancellation is reported as a StoppedActionException, not a plain ActionException.
    if (PrimaryProtocolExtender.ErrorCode.CANCEL_ERROR.equals(errorCode)) {
      error = new StoppedActionException()
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.INTERNAL_ERROR.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_INTERNAL_ERROR)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.RESOURCES_ERROR.equals(errorCode)) {
      // This branch, OBJECT_DIFFERENTIAL_CORRUPTED and the final fallback are the only outcomes
      // here that set no role hint.
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_RESOURCES_ERROR);
    } else if (PrimaryProtocolExtender.ErrorCode.PROTOCOL_ERROR.equals(errorCode)) {
      // The proxy gets its own reason here, while source and target share
      // TRANSPORTER_PROTOCOL_ERROR.
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.PROXY_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_PROXY_PROTOCOL_ERROR :
          ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.NOT_SUPPORTED.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.NOT_SUPPORTED)
              .setHint(role);

    } else if (PrimaryProtocolExtender.ErrorCode.DATA_TRANSFER_ERROR.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_DATA_TRANSFER_ERROR)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_ERROR.equals(errorCode)) {
      // In paired branches like this one, SOURCE_ENDPOINT picks the source reason and every other
      // endpoint, the proxy included, picks the target reason.
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_GENERIC :
          ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_GENERIC)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_OPEN.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_OPEN :
          ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_OPEN)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_NOT_FOUND.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND :
          ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_NOT_FOUND)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_IS_BUSY.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_BUSY :
          ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_IS_BUSY)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_IS_FULL.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_FULL :
          ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_IS_FULL)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_WRONG_MODE.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_WRONG_MODE :
          ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_WRONG_MODE)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_SNAPSHOT.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_SNAPSHOT_OPERATION_FAILED)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_ALREADY_EXIST.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_COMPRESSION.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_CORRUPTED.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_DISK_CORRUPTED)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_DIFFERENTIAL_CORRUPTED.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED);
    } else if (PrimaryProtocolExtender.ErrorCode.OBJECT_LIB_ERROR.equals(errorCode)) {
      // Here the non-source reason is the proxy one: SOURCE_ENDPOINT gives
      // TRANSPORTER_DISKLIB_ERROR and anything else gives TRANSPORTER_PROXY_DISKLIB_ERROR.
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_DISKLIB_ERROR :
          ActionException.FailureReason.TRANSPORTER_PROXY_DISKLIB_ERROR)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_CONNECTION.equals(errorCode)) {
      // Connection, timeout and authentication errors have a separate reason for each of the three
      // endpoints, chosen by this switch rather than a source/target test.
      switch (errorEndpoint) {
        case SOURCE_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_CONNECTION)
                  .setHint(role);
          break;
        case TARGET_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_TARGET_HOST_CONNECTION)
                  .setHint(role);
          break;
        case PROXY_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION)
                  .setHint(role);
          break;
      }
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_TIMEOUT.equals(errorCode)) {
      switch (errorEndpoint) {
        case SOURCE_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_TIMEOUT)
                  .setHint(role);
          break;
        case TARGET_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_TARGET_HOST_TIMEOUT)
                  .setHint(role);
          break;
        case PROXY_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_PROXY_HOST_TIMEOUT)
                  .setHint(role);
          break;
      }
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_AUTHENTICATION.equals(errorCode)) {
      switch (errorEndpoint) {
        case SOURCE_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_AUTHENTICATION)
                  .setHint(role);
          break;
        case TARGET_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_TARGET_HOST_AUTHENTICATION)
                  .setHint(role);
          break;
        case PROXY_ENDPOINT:
          error = new ActionException(
                  ActionException.FailureReason.TRANSPORTER_PROXY_HOST_AUTHENTICATION)
                  .setHint(role);
          break;
      }
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_DISCONNECT.equals(errorCode)) {
      // Disconnect, address, licensing and secondary-host errors have only source and target
      // reasons, so a proxy endpoint is reported with the target reason.
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_LOST :
          ActionException.FailureReason.TRANSPORTER_TARGET_HOST_LOST)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_ADDRESS.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_NOT_FOUND :
          ActionException.FailureReason.TRANSPORTER_TARGET_HOST_NOT_FOUND)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_NOT_LICENSED.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_NOT_LICENSED :
          ActionException.FailureReason.TRANSPORTER_TARGET_NOT_LICENSED)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_SECONDARY_NOT_FOUND.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND :
          ActionException.FailureReason.TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_SECONDARY_SSL_ERROR.equals(errorCode)) {
      error = new ActionException(PrimaryProtocolExtender.ErrorEndpoint.SOURCE_ENDPOINT.equals(
          errorEndpoint) ?
          ActionException.FailureReason.TRANSPORTER_SOURCE_SECONDARY_HOST_SSL_ERROR :
          ActionException.FailureReason.TRANSPORTER_TARGET_SECONDARY_HOST_SSL_ERROR)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_NO_VSS_SERVICE.equals(errorCode)) {
      // The VSS and snapshot-space reasons are the source variant whatever the endpoint; only the
      // hint follows the endpoint.
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_NO_VSS_SERVICE)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.HOST_NO_FREE_SPACE_FOR_SNAPSHOT.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_INVALID.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_MISSING.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_MISSING)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_PERM.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PERM)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_CORRUPTED.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_METADATA.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_METADATA)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_PATH_MISSING.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_PATH_EXISTS.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_EXISTS)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_PATH_TOO_LONG.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_TOO_LONG)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_NO_SPACE.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_SPACE_LIMIT.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_IO.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_READ_ONLY.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_NETWORK.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_NETWORK)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_CREDENTIALS.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_INCONSISTENT.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_MAINTENANCE.equals(errorCode)) {
      // BACKUP_REPOSITORY_MAINTENANCE is reported under the CONSOLIDATION reason.
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CONSOLIDATION)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_LOCKED.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_LOCKED)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_SHIFTED.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_SHIFTED)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_OBJECT_CORRUPTED.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_OBJECT_MISSING.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_MISSING)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.BACKUP_OBJECT_RP_MISSING.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_RP_MISSING)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.FLR_NOT_MOUNTED.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_FLR_NOT_MOUNTED)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.FLR_PORTAL_BUSY.equals(errorCode)) {
      error = new ActionException(
              ActionException.FailureReason.TRANSPORTER_FLR_PORTAL_BUSY)
              .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OLR_EXCHANGE_GENERIC.equals(errorCode)
        || PrimaryProtocolExtender.ErrorCode.OLR_AD_GENERIC.equals(errorCode)) {
      // The EXCHANGE and AD forms of each OLR code share one reason.
      error = new ActionException(
          ActionException.FailureReason.TRANSPORTER_OLR_GENERIC)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OLR_EXCHANGE_DB_OPEN.equals(errorCode)
        || PrimaryProtocolExtender.ErrorCode.OLR_AD_DB_OPEN.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TRANSPORTER_OLR_DB_OPEN)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.OLR_EXCHANGE_DB_UNSUPPORTED.equals(errorCode)
        || PrimaryProtocolExtender.ErrorCode.OLR_AD_DB_UNSUPPORTED.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TRANSPORTER_OLR_DB_UNSUPPORTED)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.CHANGER_DEVICE_BUSY.equals(errorCode)) {
      // The changer, tape and device codes below each map to a single reason that carries the
      // endpoint's role hint.
      error = new ActionException(
          ActionException.FailureReason.TAPE_MEDIA_DEVICE_BUSY)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.TAPE_DEVICE_BUSY.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_DRIVE_BUSY)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.TAPE_BAD_FORMAT.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_BAD_FORMAT)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.TAPE_BAD_REPO_ID.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_BAD_REPO_ID)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.DEVICE_IO_ERROR.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_DEVICE_IO_ERROR)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.DEVICE_NOT_FOUND.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_DEVICE_NOT_OPENED)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.TAPE_DRIVE_EMPTY.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_DRIVE_EMPTY)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.TAPE_DRIVE_FULL.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_DRIVE_FULL)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.DEVICE_REQUIRED_CLEANING.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.DEVICE_REQUIRES_CLEANING)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.END_OF_MEDIA_TAPE.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_IS_FULL)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.NO_DATA_DETECTED.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.NO_DATA_DETECTED)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.MEDIA_SLOT_EMPTY.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.MEDIA_SLOT_EMPTY)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.MEDIA_SLOT_FULL.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.MEDIA_SLOT_FULL)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.WRITE_PROTECT.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_CARTRIDGE_PROTECTED)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.ACCESS_DENIED.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.ACCESS_DENIED)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.UNSUPPORTED_COMPRESSION.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_COMPRESSION_NOT_SUPPORTED)
          .setHint(role);
    } else if (PrimaryProtocolExtender.ErrorCode.UNSUPPORTED_BLOCKSIZE.equals(errorCode)) {
      error = new ActionException(
          ActionException.FailureReason.TAPE_BLOCKSIZE_NOT_SUPPORTED)
          .setHint(role);
    } else {
      // Any code not matched above ends as INTERNAL_ERROR with no hint.
      error = new ActionException(
              ActionException.FailureReason.INTERNAL_ERROR);
    }
  }

  /**
   * Turns an OFFICE365_ENDPOINT code into an ActionException with no role hint. Constants that
   * have no case below fall to MS_GRAPH_GENERIC.
   */
  private static ActionException detectOffice365Reason(int code) {
    switch (PrimaryProtocolExtender.Office365ErrorCode.valueOf(code)) {
      case FORBIDDEN:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_FORBIDDEN);
      case CONNECTION:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_CONNECTION);
      case MAILBOX_REST_API_NOT_ENABLED:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_MAILBOX_REST_API_NOT_ENABLED);
      case DISABLED_MAILBOX_PLACE:
        return new ActionException(ActionException.FailureReason.DISABLED_MAILBOX_PLACE);
      case MAILBOX_NOT_LICENSED:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_MAILBOX_NOT_LICENSED);
      case MAILBOX_GUEST_ACCOUNT:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_GUEST_MAILBOX);
      case RESOURCE_NOT_FOUND:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_RESOURCE_NOT_FOUND);

      // Repository and backup-object codes reuse the TRANSPORTER_ reasons used for the other
      // endpoints.
      case BACKUP_REPOSITORY_LOCKED:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_LOCKED);
      case BACKUP_REPOSITORY_MISSING:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_MISSING);
      case BACKUP_REPOSITORY_NO_SPACE:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE);
      case BACKUP_REPOSITORY_CORRUPTED:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED);
      case BACKUP_REPOSITORY_PATH_MISSING:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING);
      case BACKUP_REPOSITORY_PATH_EXISTS:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_EXISTS);
      case BACKUP_REPOSITORY_READ_ONLY:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY);
      case BACKUP_OBJECT_MISSING:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_MISSING);

      case NOT_SUPPORTED:
        return new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
      case BACKUP_OBJECT_RP_MISSING:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_RP_MISSING);

      // Object-not-found is reported with the target reason here.
      case OBJECT_NOT_FOUND:
        return new ActionException(ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_NOT_FOUND);

      case INSUFFICIENT_SCOPE:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_INSUFFICIENT_SCOPE);
      case INSUFFICIENT_OUTLOOK_SCOPE:
        return new ActionException(ActionException.FailureReason.MS_OUTLOOK_INSUFFICIENT_SCOPE);
      case INSUFFICIENT_PERMISSIONS:
        return new ActionException(ActionException.FailureReason.MS_INSUFFICIENT_PERMISSIONS);
      case INCOMPLETE_RECOVERY:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_INCOMPLETE_RECOVERY);
      case NOT_ENOUGH_PERMISSION:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_ONE_DRIVE_NOT_ENOUGH_PERMISSION);
      case EXPIRED_CLIENT_SECRET:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_EXPIRED_CLIENT_SECRET);
      case MS_GRAPH_CBT_FAILED:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_CBT_FAILED);
      case TEAMS_NOT_LICENSED:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_TEAMS_NOT_LICENSED);
      case MS_GRAPH_PAYMENT_REQUIRED:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_PAYMENT_REQUIRED);

      default:
        return new ActionException(ActionException.FailureReason.MS_GRAPH_GENERIC);
    }
  }

  /**
   * Every CANCELLED reply ends as a StoppedActionException with no role hint, replacing any error
   * already set.
   */
  public void canceled(Status status) throws ActionException {
    PluginInfoService.getService().debug(Component.TRANSPORTER,
            "Job {0} canceled",
            status.getId());
    error = new StoppedActionException();
  }
}
