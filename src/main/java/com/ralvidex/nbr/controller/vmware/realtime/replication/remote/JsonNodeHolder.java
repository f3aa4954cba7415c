/*
 * Keeps the connector and session of one open connection made by JsonConnection.connect, so send
 * can release both in its finally block.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote;

import static com.ralvidex.nbr.controller.PluginInfoService.Component.TRANSPORTER;
import static com.ralvidex.nbr.controller.PluginInfoService.getService;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class JsonNodeHolder {

    private NioSocketConnector connector;
    private IoSession session;

    public NioSocketConnector getConnector() {
        return connector;
    }

    public JsonNodeHolder setConnector(NioSocketConnector connector) {
        this.connector = connector;
        return this;
    }

    public IoSession getSession() {
        return session;
    }

    public JsonNodeHolder setSession(IoSession session) {
        this.session = session;
        return this;
    }

    /**
     * Each release is guarded separately, so a failing connector dispose still lets the session
     * close; a field is cleared only after its release succeeds, so a second call retries only
     * what failed. dispose(true) waits for the connector to terminate.
     */
    public void dispose() {
        if (connector != null) {
            try {
                connector.dispose(true);
                connector = null;
            } catch (Throwable t) {
                getService().warn(TRANSPORTER, "Failed to dispose the connector", t);
            }
        }
        if (session != null) {
            try {
                session.closeNow();
                session = null;
            } catch (Throwable t) {
                getService().warn(TRANSPORTER, "Failed to dispose the session", t);
            }
        }
    }
}
