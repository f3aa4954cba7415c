/*
 * Reacts to a closed session by finding its client through the session's client id. It treats the
 * session as a main connection or a sub-connection depending on whether a main connection id is
 * stored on it.
 */
package com.ralvidex.proxy.active.server.handler;

import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.client.callback.DisconnectedCallback;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.text.MessageFormat;

import org.apache.mina.core.session.IoSession;

import static com.ralvidex.proxy.active.ActiveProxyUtils.getClientId;
import static com.ralvidex.proxy.active.ActiveProxyUtils.getCustomSessionId;
import static com.ralvidex.proxy.active.ActiveProxyUtils.getMainConnectionId;
import static com.ralvidex.proxy.active.ActiveProxyUtils.getRequestId;

/**
 * This handle sessionClosed event
 */
class SessionClosedHandler {

    private DisconnectedCallback disconnectedCallback;

    public SessionClosedHandler(DisconnectedCallback disconnectedCallback) {
        this.disconnectedCallback = disconnectedCallback;
    }

    /**
     * A session without a client id returns early after logging, so no callback fires for it.
     */
    public void process(IoSession session) {
        try {
            String clientId = getClientId(session);
            if (clientId == null) {
                ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} handle session closed is rejected with client id is [null]",
                        getCustomSessionId(session), session.getId()));
                return;
            }
            String requestId = getRequestId(session);
            ActiveProxyClient client = ActiveProxyServerSocket.getClient(clientId);
            String mainConnectionId = getMainConnectionId(session);
            ActiveProxyServerSocket.logDebug(MessageFormat.format("[{0}] Session-{1} handle closed. Main connection id: {2}. RequestId: {3}",
                    getCustomSessionId(session), session.getId(), mainConnectionId, requestId));
            if (mainConnectionId != null) {
                // A main session triggers the disconnect callback only while it is still the
                // client's current main session; an older main session that closes after a
                // reconnect is logged and ignored, and a missing client is skipped without a log.
                if (client != null && client.isCurrentMainSession(session)) {
                    disconnectedCallback.onDisconnected(client);
                } else if (client != null) {
                    ActiveProxyServerSocket.logDebug(MessageFormat.format(
                            "[{0}] Session-{1} stale main-close ignored (fresh client has new main session)",
                            getCustomSessionId(session), session.getId()));
                }
            } else {
                // With no main connection id, the session is treated as a sub-connection and the
                // client is told which request id was closed.
                client.disconnected(requestId);
            }
        } catch (Throwable error) {
            ActiveProxyServerSocket.logDebug(MessageFormat.format("[ERROR] [{0}] Session-{1} handle closed was failed: {2}",
                    getCustomSessionId(session), session.getId() ,error.getMessage()));
            error.printStackTrace();
        }
    }
}
