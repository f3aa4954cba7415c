/*
 * Sends a REJECT request; sendRequest skips signing for this command, so the key may be null.
 */
package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import org.apache.mina.core.session.IoSession;

public class SendRejectCommandHandler extends AbstractSendCommandHandler {

	public SendRejectCommandHandler(ActiveProxyClient client) {
		super(client);
	}

	public void process(String clientId, IoSession session, byte[] key)
			throws Exception {
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId(clientId)
				.setCommand(ActiveProxyConstants.REJECT);

		sendRequest(session, request, key);
	}

}
