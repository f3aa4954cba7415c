/*
 * Sends a signed ACCEPT request whose id is the client id; sendRequest throws if the key is null.
 */
package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import org.apache.mina.core.session.IoSession;

public class SendAcceptConnectCommandHandler extends AbstractSendCommandHandler {

	public SendAcceptConnectCommandHandler(ActiveProxyClient client) {
		super(client);
	}

	public void process(String clientId, IoSession session, byte[] key)
			throws Exception {
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId(clientId)
				.setCommand(ActiveProxyConstants.ACCEPT);

		sendRequest(session, request, key);
	}

}
