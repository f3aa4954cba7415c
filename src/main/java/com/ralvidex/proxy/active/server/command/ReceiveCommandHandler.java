/*
 * Single callback each command handler implements for one decoded session message.
 */
package com.ralvidex.proxy.active.server.command;

import org.apache.mina.core.session.IoSession;

public interface ReceiveCommandHandler {
    void process(IoSession session, Object message) throws Exception;
}
