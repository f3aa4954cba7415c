/*
 * Passes the outcome of a reject request back to the owning client as a success flag.
 */
package com.ralvidex.proxy.active.server.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import org.apache.mina.core.session.IoSession;

public class ReceiveRejectResponseHandler extends AbstractReceiveCommandHandler implements ReceiveCommandHandler {

    @Override
    public void process(IoSession session, Object message) throws Exception {
        PrimaryProtocol.Status status = (PrimaryProtocol.Status) message;
        // Only COMPLETED counts as success; every other state is reported as a failure.
        boolean succeed = status.getState() == PrimaryProtocol.Status.State.COMPLETED;
        ActiveProxyClient client = getClient(message);
        client.onRejectResponse(succeed);
    }

}
