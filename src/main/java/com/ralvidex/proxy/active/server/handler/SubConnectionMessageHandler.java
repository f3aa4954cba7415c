/*
 * Sub-connection handler whose process method ignores every message, so data received on a
 * sub-connection is discarded here.
 */
package com.ralvidex.proxy.active.server.handler;

import org.apache.mina.core.session.IoSession;

/**
 * Sub connections handler.
 */
public class SubConnectionMessageHandler implements ConnectionMessageHandler {

    int count = 0;

    public SubConnectionMessageHandler() {
    }

    @Override
    public void process(IoSession session, Object data) {
    }
}
