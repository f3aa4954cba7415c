/*
 * Handles messages from a main connection according to their type. Requests are dispatched on
 * their command code. Status responses are matched back to the command that produced them through
 * a session attribute keyed by the status id. Each recognised case goes to a freshly created
 * command handler, while unrecognised requests, statuses and message types are only logged. Every
 * failure inside processing is caught and logged, so nothing propagates back to MINA.
 */
package com.ralvidex.proxy.active.server.handler;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.active.client.callback.LoginCallback;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.active.server.command.ReceiveAcceptResponseHandler;
import com.ralvidex.proxy.active.server.command.ReceiveCreateNewConnectResponseHandler;
import com.ralvidex.proxy.active.server.command.ReceiveCreatedNewConnectRequestHandler;
import com.ralvidex.proxy.active.server.command.ReceiveLoginRequestHandler;
import com.ralvidex.proxy.active.server.command.ReceivePingResponseHandler;
import com.ralvidex.proxy.active.server.command.ReceiveRejectResponseHandler;
import com.ralvidex.proxy.active.server.command.ReceiveUpdateNewCertificateResponseHandler;

import java.text.MessageFormat;

import org.apache.mina.core.session.IoSession;

import static com.ralvidex.proxy.active.ActiveProxyUtils.getCustomSessionId;
import static com.ralvidex.proxy.active.ActiveProxyUtils.getHumanCommand;
import static com.ralvidex.proxy.active.ActiveProxyUtils.isAcceptCommand;
import static com.ralvidex.proxy.active.ActiveProxyUtils.isCreateNewConnectCommand;
import static com.ralvidex.proxy.active.ActiveProxyUtils.isPingCommand;
import static com.ralvidex.proxy.active.ActiveProxyUtils.isRejectCommand;
import static com.ralvidex.proxy.active.ActiveProxyUtils.isUpdateNewCertificateCommand;
import static com.ralvidex.proxy.active.ActiveProxyUtils.removeCommandAttribute;
import static com.ralvidex.proxy.active.ActiveProxyUtils.toJson;
import static com.ralvidex.proxy.active.server.ActiveProxyServerSocket.logError;

/**
 * Main connection handler. Dispatches requests and status responses received on the main connection.
 */
public class MainConnectionMessageHandler implements ConnectionMessageHandler {

    /**
     * Passed only to the login request handler; the other command handlers take no constructor
     * arguments.
     */
    private LoginCallback loginCallback;

    public MainConnectionMessageHandler(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void process(IoSession session, Object data) {
        try {
            if (data instanceof PrimaryProtocol.Request) {
                PrimaryProtocol.Request request = (PrimaryProtocol.Request) data;
                ActiveProxyServerSocket.logDebug(MessageFormat.format("[{0}] Session-{1} received request(id={2}) by command={3}. Request: {4}",
                        getCustomSessionId(session), session.getId(), request.getId(), getHumanCommand(request.getCommand()), toJson(request)));
                // Only login and create-new-connection requests are acted on; any other command is
                // logged at info level with an ERROR prefix and otherwise ignored.
                if (request.getCommand() == ActiveProxyConstants.LOGIN_MSP) {
                    new ReceiveLoginRequestHandler(loginCallback).process(session, request);
                } else if (request.getCommand() == ActiveProxyConstants.CREATE_NEW_CONNECT) {
                    new ReceiveCreatedNewConnectRequestHandler().process(session, request);
                } else {
                    ActiveProxyServerSocket.logInfo(MessageFormat.format("[ERROR] [{0}] Session-{1} received request(id={2}) by command={3} has not handled yet.",
                            getCustomSessionId(session), session.getId(), request.getId(), getHumanCommand(request.getCommand())));
                }
            } else if (data instanceof PrimaryProtocol.Status) {
                PrimaryProtocol.Status status = (PrimaryProtocol.Status) data;
                // The entry is removed, not just read, so the id-to-command mapping is used up,
                // and a second status with the same id finds no entry.
                Object cmdAttrById = session.removeAttribute(status.getId());
                // A missing entry yields -1 as the command value; a stored value that is not an
                // Integer makes the cast throw, which the outer catch logs.
                int cmdValue = cmdAttrById == null ? -1: (int) cmdAttrById;
                String humanCmd = getHumanCommand(cmdValue);
                // The session-wide command attribute is cleared for every known command except
                // create-new-connection, for which it is left as is.
                if (!humanCmd.contains("UNKNOWN") && !isCreateNewConnectCommand(cmdValue)) {
                    removeCommandAttribute(session);
                }
                ActiveProxyServerSocket.logDebug(MessageFormat.format("[{0}] Session-{1} response from command {2} by status(id={3}). Status: {4}",
                        getCustomSessionId(session), session.getId(), humanCmd, status.getId(), toJson(status)));
                // The checks run in this order and the first match wins; a new handler instance is
                // created for each status, so no instance is reused between messages.
                if (isAcceptCommand(cmdValue)) {
                    new ReceiveAcceptResponseHandler().process(session, status);
                } else if (isRejectCommand(cmdValue)) {
                    new ReceiveRejectResponseHandler().process(session, status);
                } else if (isCreateNewConnectCommand(cmdValue)) {
                    new ReceiveCreateNewConnectResponseHandler().process(session, status);
                } else if (isPingCommand(cmdValue)) {
                    new ReceivePingResponseHandler().process(session, status);
                } else if (isUpdateNewCertificateCommand(cmdValue)) {
                    new ReceiveUpdateNewCertificateResponseHandler().process(session, status);
                } else {
                    logError(MessageFormat.format("[{0}] Session-{1} response from UNKNOWN command {2} by status(id={3}). Status: {4}. Skipping.",
                            getCustomSessionId(session), session.getId(), humanCmd, status.getId(), toJson(status)));
                }
            } else {
                // Messages that are neither a Request nor a Status are logged as JSON and dropped.
                ActiveProxyServerSocket.logInfo(MessageFormat.format("[ERROR] [{0}]: Session-{1} Received message has not handled yet: {2}",
                        getCustomSessionId(session), session.getId(), toJson(data)));
            }
        } catch (Throwable error) {
            ActiveProxyServerSocket.logInfo(MessageFormat.format("[ERROR] [{0}] Handle received message failed: {1}", getCustomSessionId(session), error.getMessage()));
            error.printStackTrace();
        }
    }

}
