/*
 * Writes a Status with state ACCEPTED straight to the session, bypassing sendRequest. No token,
 * flags or command attribute are set, so the session's decoder choice is left unchanged.
 */
package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.text.MessageFormat;

import org.apache.mina.core.session.IoSession;

public class SendAuthenticatedResponseHandler extends
		AbstractSendCommandHandler {

	public SendAuthenticatedResponseHandler(ActiveProxyClient client) {
		super(client);
	}

	public void process(String clientId, IoSession session) throws Exception {
		PrimaryProtocol.Status response = PrimaryProtocol.Status.newBuilder().setId(clientId)
				.setState(PrimaryProtocol.Status.State.ACCEPTED).build();

		session.write(response);

		ActiveProxyServerSocket
				.logDebug(MessageFormat.format(
						"[{0}] Session-{1} Sent authenticated response to client.",
						ActiveProxyUtils.getCustomSessionId(session), session.getId()));
	}

}
