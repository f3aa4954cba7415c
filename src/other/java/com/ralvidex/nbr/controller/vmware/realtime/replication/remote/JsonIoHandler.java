/*
 * Receives decoded JSON replies on a Mina session and turns them into the typed response object
 * for one command. The handler is built for a single command and id. messageReceived creates the
 * matching response through createResponse and fills it from the JSON string. The exception, idle
 * and input-closed callbacks record an ActionException in error while no complete reply is held.
 * Callers poll hasFinished, then read getResponse or getError, and handleError packs any thrown
 * exception into the same response type.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverResponse;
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
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.call.RecoverVmResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class JsonIoHandler implements IoHandler {
    private final String id;
    private final Constants.COMMAND command;

    /**
     * Holds the first failure recorded by exceptionCaught or inputClosed, while sessionIdle
     * replaces whatever is already there.
     */
    protected ActionException error; // can be checked during connector call execution

    /**
     * Null until the first String message or a handleError call. Each message replaces it, except
     * for GET_LOG, where one object is reused until resetResponse clears it.
     */
    private AbstractJsonResponse response;

    /**
     * Set by addCertificates from the first certificate that encodes without error. Once it is
     * set, later calls leave both this field and certificate unchanged.
     */
    private String fingerprint;
    private X509Certificate certificate;

    public JsonIoHandler(String id, Constants.COMMAND command) {
        this.id = id;
        this.command = command;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // A null message is logged and the session closed without touching response, so
        // hasFinished reports the same result as before.
        if (message == null) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" has null response message", new Object[]{id});
            session.closeNow();
            return;
        }
        // Only String messages are parsed, and JsonDecoder emits each decoded payload as a String.
        if (message instanceof String) {
            // Builds the response object before parsing, so each reply starts from a fresh object,
            // except GET_LOG, which keeps filling the object already held.
            createResponse();
            String responseMsg = String.valueOf(message);
            this.response.fromJson(responseMsg);
        }
        else {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" has invalid response message format", new Object[]{id});
            session.closeNow();
        }

    }

    /**
     * Chooses the response class from the command fixed at construction and stores it in response.
     * The default case only logs and leaves response as it was.
     */
    private void createResponse() {
        switch (this.command) {
            case MONITOR_SNAPSHOT:
                this.response = new MonitorSnapshotResponse();
                break;
            case COMPARE_MONITOR_SNAPSHOT:
                this.response = new CompareMonitoredSnapshotResponse();
                break;
            case EXIT_SYNC_PHASE:
                this.response = new ExitSyncPhaseResponse();
                break;
            case STOP_DATA_CAPTURE:
                this.response = new StopDataCaptureResponse();
                break;
            case PING:
                // The fingerprint and certificate are read at this moment. addCertificates has to
                // run before the PING reply is handled for them to appear; otherwise both are
                // null.
                this.response = new PingResponse().setFingerprint(getFingerprint()).setCertificate(getCertificate());
                break;
            case GET_JOURNAL_RECOVERY_POINT:
                this.response = new GetJournalRecoveryPointResponse();
                break;
            case GET_JOURNAL_EXTENTS:
                this.response = new GetJournalExtentsResponse();
                break;
            case GET_JOURNAL_EXTENT_DETAILS:
                this.response = new GetJournalExtentDetailsResponse();
                break;
            case DELETE_JOURNAL_EXTENT:
                this.response = new DeleteJournalExtentResponse();
                break;
            case SAVE_REFERENCE_POINT:
                this.response = new SaveReferencePointResponse();
                break;
            case RECOVER_VM:
                this.response = new RecoverVmResponse();
                break;
            case GET_RECOVERY_STATUS:
                this.response = new GetRecoveryStatusResponse();
                break;
            case STOP_RECOVERY:
                this.response = new StopRecoveryResponse();
                break;
            case GET_JOURNAL_SIZE:
                this.response = new GetJournalSizeResponse();
                break;
            case DELETE_JOURNAL:
                this.response = new DeleteJournalResponse();
                break;
            case CLOSE_JOURNAL:
                this.response = new CloseJournalResponse();
                break;
            case GET_SESSION_STATUS:
                this.response = new GetSessionStatusResponse();
                break;
            case GET_CURRENT_RPO:
                this.response = new GetCurrentRpoResponse();
                break;
            case GET_CONFIG:
                this.response = new GetConfigResponse();
                break;
            case SET_CONFIG:
                this.response = new SetConfigResponse();
                break;
            case GET_LOG:
                // Only the first GET_LOG message creates the object. Later messages are parsed
                // into the same GetLogResponse, whose state hasFinished inspects.
                if (response == null) {
                    this.response = new GetLogResponse();
                }
                break;
            case PREPARE_TEST_FAILOVER:
                this.response = new PrepareTestFailoverResponse();
                break;
            case CLEANUP_TEST_FAILOVER:
                this.response = new CleanupTestFailoverResponse();
                break;
            default:
                PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" invalid command {1}", new Object[]{id, command});
                break;
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // Closes first, then records the error only if the reply is incomplete, so a failure after
        // a finished reply is not logged.
        session.closeNow();
        if (false == hasFinished()) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" exception: {1}", new Object[]{id, session.getRemoteAddress()});
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, cause);
            // Keeps an error recorded earlier, such as a connection error from inputClosed,
            // instead of replacing it with the generic internal error.
            if (null == error) {
                error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR, cause);
            }
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" sent command: {1}", new Object[]{id, command});
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" created", new Object[]{id});
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" opened: {1}", new Object[]{id, session.getRemoteAddress()});
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" closed: {1}", new Object[]{id, session.getRemoteAddress()});
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Read-idle or both-idle means no data is arriving, so the session is treated as lost.
        // This replaces any earlier error, unlike exceptionCaught and inputClosed.
        if (IdleStatus.READER_IDLE == status || IdleStatus.BOTH_IDLE == status) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" is read-idle: {1} (connection lost)", new Object[]{id, session.getRemoteAddress()});
            this.error = new JsonActionException(JsonActionException.FailureReason.CONNECTION_ERROR).setHint(session.getRemoteAddress());
            session.closeNow();
            return;
        }
        // Write idleness is only logged and the session stays open.
        PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" is write-idle: {1} (ignoring)", new Object[]{id, session.getRemoteAddress()});
    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        // closeOnFlush lets pending writes go out before closing, unlike the closeNow used by the
        // other callbacks.
        session.closeOnFlush();
        if (false == hasFinished()) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "Session \"{0}\" input closed: {1}", new Object[]{id, session.getRemoteAddress()});
            if (null == error) {
                error = new JsonActionException(JsonActionException.FailureReason.CONNECTION_ERROR).setHint(session.getRemoteAddress());
            }
        }
    }

    /**
     * Finished means a response exists and, for GET_LOG, its state is not "running". For example,
     * a GetLogResponse with state "running" returns false, so the caller keeps waiting for more
     * log messages.
     */
    public boolean hasFinished() {
        if (response == null) {
            return false;
        }
        if (response instanceof GetLogResponse) {
            GetLogResponse getLogResponse = (GetLogResponse) response;
            if ("running".equals(getLogResponse.getState())) {
                return false;
            }
        }
        return true;
    }

    public String getId() {
        return this.id;
    }

    public Constants.COMMAND getCommand() {
        return this.command;
    }

    public ActionException getError() {
        return this.error;
    }

    public AbstractJsonResponse getResponse() {
        return response;
    }
    /**
     * Clearing response makes hasFinished false again and lets the next GET_LOG message build a
     * fresh GetLogResponse.
     */
    public void resetResponse() {
        if (this.response != null)
        {
            this.response = null;
        }
    }

    /**
     * Convert the exception thrown to a realtime replication error and pack information in the  response.
     * @param t an exception to be handled
     * @return a response with the corresponding error information
     */
    public AbstractJsonResponse handleError(Throwable t) {
        // Creating the response here gives callers an object of the command's type even when no
        // reply ever arrived.
        if (this.response == null) {
            createResponse();
        }
        // For example, a JsonActionException with READ_TIMED_OUT yields CONNECTION_TIMEOUT, whose
        // code is stored next to the throwable's own message.
        Constants.ERROR error = translateException(t);
        this.response.setErrorCode(error.getCode());
        this.response.setErrorMessage(t.getMessage());
        return this.response;
    }

    private Constants.ERROR translateException(Throwable t) {
        // JsonActionException is tested first because it is a subtype of ActionException, which
        // the assignments to the error field show. In the other order, its JSON failure reasons
        // would never be read.
        if (t instanceof JsonActionException) {
            JsonActionException jsonActionException = (JsonActionException) t;
            switch (jsonActionException.getJsonFailureReason()) {
                case CONNECTION_ERROR:
                    return Constants.ERROR.CONNECTION_ERROR;
                case CONNECTION_REFUSED:
                    return Constants.ERROR.CONNECTION_REFUSED;
                case CONNECTION_TIMEOUT:
                case READ_TIMED_OUT:
                    return Constants.ERROR.CONNECTION_TIMEOUT;
                default: break;
            }
        }
        else if (t instanceof ActionException)
        {
            ActionException actionException = (ActionException) t;
            switch (actionException.getReason()) {
                case CERTIFICATE_EXPIRED:
                    return Constants.ERROR.CERTIFICATE_EXPIRED;
                case CERTIFICATE_CHANGED:
                    return Constants.ERROR.CERTIFICATE_CHANGED;
                case CERTIFICATE_NOT_YET_VALID:
                    return Constants.ERROR.CERTIFICATE_NOT_YET_VALID;
                case CA_CERTIFICATE_ABSENT:
                    return Constants.ERROR.CA_CERTIFICATE_ABSENT;
                case CERTIFICATE_FORGED:
                    return Constants.ERROR.CERTIFICATE_FORGED;
                case CERTIFICATE_CHAIN_FORGED:
                    return Constants.ERROR.CERTIFICATE_CHAIN_FORGED;
                default: break;
            }
        }
        // Unlisted reasons fall through to here, as does any throwable of another type.
        return Constants.ERROR.NO_RESPONSE;
    }

    public void addCertificates(X509Certificate[] certificates) {
        // The loop condition stops at the first certificate that yields a fingerprint, so the
        // earliest encodable certificate wins. An empty array leaves both fields null.
        for (int i = 0; null == fingerprint && i < certificates.length; ++i) {
            // An encoding or hashing failure skips this certificate and moves on to the next one.
            try {
                byte[] encoded = certificates[i].getEncoded();
                if (null != encoded) {
                    fingerprint = HashUtils.fingerprint(encoded, HashUtils.FingerprintType.TRANSPORTER);
                    certificate = certificates[i];
                }
            }
            catch (NoSuchAlgorithmException | CertificateEncodingException ignored) {}
        }
    }


    public String getFingerprint() {
        return fingerprint;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
