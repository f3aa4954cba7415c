/*
 * Registers a freshly opened session as an extra connection of an already logged-in client.
 */
package com.ralvidex.proxy.active.server.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.handler.SubConnectionMessageHandler;

import org.apache.mina.core.session.IoSession;

public class ReceiveCreatedNewConnectRequestHandler extends AbstractReceiveCommandHandler implements ReceiveCommandHandler {


    @Override
    public void process(IoSession session, Object message) throws Exception {
        PrimaryProtocol.Request request = (PrimaryProtocol.Request) message;
        // The client is found by the part of the request id before "~", so "abc~7" belongs to
        // client "abc".
        ActiveProxyClient client = getClient(message);
        // The session attributes are set before the session is handed to client.addNewConnection,
        // which stores it under the full request id.
        ActiveProxyUtils.addClientId(session, client.getClientId());
        ActiveProxyUtils.addRequestId(session, request.getId());
        ActiveProxyUtils.setSubConnectionMessageHandler(session, new SubConnectionMessageHandler());
        client.addNewConnection(request.getId(), session);
    }

}
