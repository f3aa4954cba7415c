/*
 * Receives MINA session events for one request and turns the reply into the response type matching
 * its command. messageReceived parses each String message, as produced by the codec JsonConnection
 * installs, into response, while the failure callbacks close the session and record an
 * ActionException in error. JsonConnection polls hasFinished from its own thread while these
 * callbacks run on MINA's threads, so response and error are the state both sides share.
 * handleError builds or reuses the response and stamps it with an error code taken from a
 * throwable.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote;

import static com.ralvidex.nbr.controller.PluginInfoService.Component.REALTIME_REPLICATION;
import static com.ralvidex.nbr.controller.PluginInfoService.getService;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.CompareMonitoredSnapshotResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.ExitSyncPhaseResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetConfigResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRecoveryStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.MonitorSnapshotResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.call.RecoverVmResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.ralvidex.nbr.controller.execution.ActionException;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class JsonIoHandler implements IoHandler {

    /**
     * id labels every log line; command selects the response type here and the idle timeout and
     * chunked reading in JsonConnection.
     */
    private final String id;
    private final Constants.COMMAND command;

    private ActionException error;
    private AbstractJsonResponse response;

    public JsonIoHandler(String id, Constants.COMMAND command) {
        this.id = id;
        this.command = command;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // A null or non-String message closes the session without setting error, so the caller
        // sees only an unfinished handler.
        if (message == null) {
            getService().error(REALTIME_REPLICATION, "Session \"{0}\" has null response message", id);
            session.closeNow();
            return;
        }

        if (message instanceof String) {
            // For every command but GET_LOG a new response object replaces any earlier one; for
            // GET_LOG the first GetLogResponse is reused, so each chunk is parsed into the same
            // object.
            createResponse();

            String responseMsg = String.valueOf(message);
            response.fromJson(responseMsg);
        } else {
            getService().error(REALTIME_REPLICATION, "Session \"{0}\" has invalid response message format", id);
            session.closeNow();
        }
    }

    private void createResponse() {
        // An unknown command is only logged, and response stays as it was.
        switch (command){
            case MONITOR_SNAPSHOT: response = new MonitorSnapshotResponse(); break;
            case COMPARE_MONITOR_SNAPSHOT: response = new CompareMonitoredSnapshotResponse(); break;
            case EXIT_SYNC_PHASE: response = new ExitSyncPhaseResponse(); break;
            case STOP_DATA_CAPTURE: response = new StopDataCaptureResponse(); break;
            case PING: response = new PingResponse(); break;
            case GET_JOURNAL_RECOVERY_POINT: response = new GetJournalRecoveryPointResponse(); break;
            case GET_JOURNAL_EXTENTS: response = new GetJournalExtentsResponse(); break;
            case GET_JOURNAL_EXTENT_DETAILS: response = new GetJournalExtentDetailsResponse(); break;
            case DELETE_JOURNAL_EXTENT: response = new DeleteJournalExtentResponse(); break;
            case SAVE_REFERENCE_POINT: response = new SaveReferencePointResponse(); break;
            case RECOVER_VM: response = new RecoverVmResponse(); break;
            case GET_RECOVERY_STATUS: response = new GetRecoveryStatusResponse(); break;
            case STOP_RECOVERY: response = new StopRecoveryResponse(); break;
            case GET_JOURNAL_SIZE: response = new GetJournalSizeResponse(); break;
            case DELETE_JOURNAL: response = new DeleteJournalResponse(); break;
            case CLOSE_JOURNAL: response = new CloseJournalResponse(); break;
            case GET_SESSION_STATUS: response = new GetSessionStatusResponse(); break;
            case GET_CURRENT_RPO: response = new GetCurrentRpoResponse(); break;
            case GET_CONFIG: response = new GetConfigResponse(); break;
            case SET_CONFIG: response = new SetConfigResponse(); break;
            case GET_LOG: if (response == null) {
                                response = new GetLogResponse();
                            } 
                            break;
            default: getService().error(REALTIME_REPLICATION, "Session \"{0}\" invalid command {1}", id, command); break;
        }
    }


    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // An exception after the response has finished only closes the session; before that, only
        // the first cause is kept, as INTERNAL_ERROR.
        session.closeNow();
        if (false == hasFinished()) {
            getService().error(REALTIME_REPLICATION, "Session \"{0}\" exception: {1}", id, session.getRemoteAddress());
            getService().error(REALTIME_REPLICATION, cause);

            if (null == error) {
                error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR, cause);
            }
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        getService().debug(REALTIME_REPLICATION, "Session \"{0}\" sent command: {1}", id, command);
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        getService().debug(REALTIME_REPLICATION, "Session \"{0}\" created", id);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        getService().debug(REALTIME_REPLICATION, "Session \"{0}\" opened: {1}", id, session.getRemoteAddress());
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        getService().debug(REALTIME_REPLICATION, "Session \"{0}\" closed: {1}", id, session.getRemoteAddress());
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Reader idle time is set by JsonConnection (300 s, or 1200 s for some commands). Unlike
        // the other callbacks this overwrites any earlier error; write idleness is only logged.
        if (IdleStatus.READER_IDLE == status || IdleStatus.BOTH_IDLE == status) {
            getService().error(REALTIME_REPLICATION, "Session \"{0}\" is read-idle: {1} (connection lost)", id, session.getRemoteAddress());
            error = new JsonActionException(JsonActionException.FailureReason.CONNECTION_ERROR).setHint(session.getRemoteAddress());
            session.closeNow();
        } else {
            getService().error(REALTIME_REPLICATION, "Session \"{0}\" is write-idle: {1} (ignoring)", id, session.getRemoteAddress());
        }
    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        // closeOnFlush lets pending writes go out before closing. A peer closing its side before a
        // finished reply counts as a connection error, unless an error is already recorded.
        session.closeOnFlush();
        if (false == hasFinished()) {
            getService().error(REALTIME_REPLICATION, "Session \"{0}\" input closed: {1}", id, session.getRemoteAddress());

            if (null == error) {
                error = new JsonActionException(JsonActionException.FailureReason.CONNECTION_ERROR).setHint(session.getRemoteAddress());
            }
        }
    }

    public boolean hasFinished() {

        // Example: a GET_LOG reply whose state is "running" is unfinished and makes JsonConnection
        // start another read; any other state, including a missing one, finishes it. For other
        // commands one parsed message is enough.
        if (response == null) {
            return false;
        }

        if (response instanceof GetLogResponse) {
            GetLogResponse getLogResponse = (GetLogResponse) response;
            return !"running".equals(getLogResponse.getState());
        } else {
            return true;
        }
    }

    public String getId() {
        return id;
    }

    public Constants.COMMAND getCommand() {
        return command;
    }

    public ActionException getError() {
        return error;
    }

    public AbstractJsonResponse getResponse() {
        return response;
    }


    /**
     * Creates the response if none exists yet, then sets its error code from translateException
     * and its error message from the throwable and returns it. Example: a refused connection
     * yields CONNECTION_REFUSED, while the INVALID_ADDRESS ActionException from connect yields
     * NO_RESPONSE.
     */
    public AbstractJsonResponse handleError(Throwable t) {
        if (this.response == null) {
            createResponse();
        }

        Constants.ERROR error = translateException(t);
        this.response.setErrorCode(error.getCode());
        this.response.setErrorMessage(t.getMessage());
        return this.response;
    }

    private Constants.ERROR translateException(Throwable t) {

        // Only the three connection reasons have their own codes; READ_TIMED_OUT,
        // CANNOT_SEND_REQUEST, INVALID_REQUEST and every other throwable fall through to
        // NO_RESPONSE.
        if (t instanceof JsonActionException) {
            JsonActionException jsonActionException = (JsonActionException) t;
            switch (jsonActionException.getJsonFailureReason()) {
                case CONNECTION_ERROR: return Constants.ERROR.CONNECTION_ERROR;
                case CONNECTION_REFUSED: return Constants.ERROR.CONNECTION_REFUSED;
                case CONNECTION_TIMEOUT: return Constants.ERROR.CONNECTION_TIMEOUT;
            }
        }

        return Constants.ERROR.NO_RESPONSE;
    }

}
