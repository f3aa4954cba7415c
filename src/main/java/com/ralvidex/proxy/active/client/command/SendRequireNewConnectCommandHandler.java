/*
 * Sends a signed CREATE_NEW_CONNECT request whose id is the given requestId rather than a client
 * id.
 */
package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import org.apache.mina.core.session.IoSession;

public class SendRequireNewConnectCommandHandler extends
		AbstractSendCommandHandler {

	public SendRequireNewConnectCommandHandler(ActiveProxyClient client) {
		super(client);
	}

	public void process(IoSession session, byte[] key, String requestId)
			throws Exception {
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId(requestId)
				.setCommand(ActiveProxyConstants.CREATE_NEW_CONNECT);

		sendRequest(session, request, key);
	}

}
