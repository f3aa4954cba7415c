/*
 * Receives Apache MINA session events for the active proxy server and routes them. Received
 * messages go to a sub-connection handler when one is attached to the session, and otherwise to
 * one shared main-connection handler. Close events are logged with traffic statistics and passed
 * to the closed-session handler, which notifies the client side. Idle sub-connections are closed
 * when reads stop, and sessions whose input closes are shut once pending writes flush.
 */
package com.ralvidex.proxy.active.server.handler;

import com.ralvidex.proxy.active.client.callback.DisconnectedCallback;
import com.ralvidex.proxy.active.client.callback.LoginCallback;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import static com.ralvidex.proxy.active.ActiveProxyUtils.getCustomSessionId;
import static com.ralvidex.proxy.active.ActiveProxyUtils.getSubConnectionMessageHandler;
import static com.ralvidex.proxy.active.ActiveProxyUtils.prettyDuration;
import static com.ralvidex.proxy.active.server.ActiveProxyServerSocket.logDebug;
import static com.ralvidex.proxy.active.server.ActiveProxyServerSocket.logInfo;

public class ActiveProxyServerSocketHandler implements IoHandler {

    /**
     * Shared by every session that has no sub-connection handler attached, so it is built once,
     * with the login callback.
     */
    private ConnectionMessageHandler mainConnectionHandler;
    /**
     * Holds the disconnect callback and is invoked on every close event, and also directly when an
     * idle sub-connection is closed.
     */
    private SessionClosedHandler sessionClosedHandler;
    private SessionExceptionHandler sessionExceptionHandler;

    public ActiveProxyServerSocketHandler(LoginCallback loginCallback, DisconnectedCallback disconnectedCallback) {
        mainConnectionHandler = new MainConnectionMessageHandler(loginCallback);
        sessionClosedHandler = new SessionClosedHandler(disconnectedCallback);
        sessionExceptionHandler = new SessionExceptionHandler();
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        logDebug("service.active.dc.session.created", getCustomSessionId(session), session.getId());
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logDebug("service.active.dc.session.opened", getCustomSessionId(session), session.getId());
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // Both durations are measured from the current clock: the time since the last read and the
        // whole session lifetime, each formatted by prettyDuration.
        logDebug("service.active.dc.session.closed",
                getCustomSessionId(session),
                session.getId(),
                session.getReadMessages(),
                session.getReadBytes(),
                prettyDuration(System.currentTimeMillis() - session.getLastReadTime()),
                session.getWrittenMessages(),
                session.getWrittenBytes(),
                session.getScheduledWriteMessages(),
                prettyDuration(System.currentTimeMillis() - session.getCreationTime())
        );
        sessionClosedHandler.process(session);
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        logInfo("service.active.dc.session.idle",
                getCustomSessionId(session),
                session.getId(),
                status.toString(),
                session.getReadMessages(),
                session.getReadBytes(),
                prettyDuration(System.currentTimeMillis() - session.getLastReadTime()),
                session.getWrittenMessages(),
                session.getWrittenBytes(),
                session.getScheduledWriteMessages(),
                prettyDuration(System.currentTimeMillis() - session.getCreationTime()));

        // for sub-connections close connection when idle occurs.
        if (getSubConnectionMessageHandler(session) != null &&
                (status == IdleStatus.READER_IDLE || status == IdleStatus.BOTH_IDLE)) {
            // Only sessions that carry a sub-connection handler are closed, and only on
            // reader-idle or both-idle status; writer-only idleness and idle main connections are
            // just logged. closeNow drops pending writes, and the close handling is then run here
            // directly.
            session.closeNow();
            sessionClosedHandler.process(session);
            logDebug("service.active.dc.session.idle.closed", getCustomSessionId(session), session.getId());
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        logInfo("service.active.dc.session.exception",
                getCustomSessionId(session),
                session.getId(),
                cause.getMessage());
        // The exception is only logged and printed; the session stays open and no client is
        // notified here.
        cause.printStackTrace();
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // A sub-connection handler stored on the session takes precedence, and a null lookup makes
        // the session count as a main connection.
        ConnectionMessageHandler handler = getSubConnectionMessageHandler(session);
        if (handler == null) {
            handler = mainConnectionHandler;
        }
        handler.process(session, message);
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        ActiveProxyServerSocket.logDebug("service.active.dc.session.input.closed", getCustomSessionId(session), session.getId());
        // closeOnFlush lets queued writes reach the peer before the session closes, unlike the
        // closeNow used for idle sub-connections.
        session.closeOnFlush();
    }
}
