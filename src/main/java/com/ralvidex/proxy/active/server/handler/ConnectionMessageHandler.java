/*
 * Contract for per-connection message processing; the MINA handler picks one implementation per
 * session.
 */
package com.ralvidex.proxy.active.server.handler;

import org.apache.mina.core.session.IoSession;

public interface ConnectionMessageHandler {
    void process(IoSession session, Object data);
}
