/*
 * Sends a signed PING request whose id is the client id; a null key makes sendRequest throw.
 */
package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import org.apache.mina.core.session.IoSession;

public class SendPingCommandHandler extends AbstractSendCommandHandler {

	public SendPingCommandHandler(ActiveProxyClient client) {
		super(client);
	}

	public void process(String clientId, IoSession session, byte[] key)
			throws Exception {
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId(clientId)
				.setCommand(ActiveProxyConstants.PING);

		sendRequest(session, request, key);
	}

}
