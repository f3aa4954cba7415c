/*
 * Mirrors the closed-session handling for exceptions. It finds the client from the session's
 * client id and notifies it only when the session carries a main connection id.
 */
package com.ralvidex.proxy.active.server.handler;

import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.text.MessageFormat;

import org.apache.mina.core.session.IoSession;

import static com.ralvidex.proxy.active.ActiveProxyUtils.getClientId;
import static com.ralvidex.proxy.active.ActiveProxyUtils.getCustomSessionId;
import static com.ralvidex.proxy.active.ActiveProxyUtils.getMainConnectionId;
import static com.ralvidex.proxy.active.ActiveProxyUtils.getRequestId;

class SessionExceptionHandler {
    public void process(IoSession session) {
        try {
            String clientId = getClientId(session);
            if (clientId == null) {
                ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} handle session exception is rejected with client id is [null]",
                        getCustomSessionId(session), session.getId()));
                return;
            }
            String requestId = getRequestId(session);
            ActiveProxyClient client = ActiveProxyServerSocket.getClient(clientId);
            String mainConnectionId = getMainConnectionId(session);
            ActiveProxyServerSocket.logDebug(MessageFormat.format("[{0}] Session-{1} handle exception. Main connection Id: {2}, RequestId: {3}",
                    getCustomSessionId(session), session.getId(), mainConnectionId, requestId));
            // Sub-connection sessions reach this point but are only logged; the client's exception
            // hook fires only for main connections.
            if (mainConnectionId != null) {
                client.onException();
            }

        } catch (Throwable error) {
            ActiveProxyServerSocket.logDebug(MessageFormat.format("[ERROR] [{0}] Session-{1} handle exception was failed: {2}",
                    getCustomSessionId(session), session.getId() ,error.getMessage()));
            error.printStackTrace();
        }
    }
}
