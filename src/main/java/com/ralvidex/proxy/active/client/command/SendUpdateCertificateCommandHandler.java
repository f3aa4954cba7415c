/*
 * Sends a signed UPDATE_NEW_CERTIFICATE request with the fingerprint in requestDetails; only the
 * id and command feed the token.
 */
package com.ralvidex.proxy.active.client.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.active.client.ActiveProxyClient;

import org.apache.mina.core.session.IoSession;

public class SendUpdateCertificateCommandHandler extends
		AbstractSendCommandHandler {

	public SendUpdateCertificateCommandHandler(ActiveProxyClient client) {
		super(client);
	}

	public void process(String clientId, IoSession session, byte[] key,
			String fingerprint) throws Exception {
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId(clientId)
				.setCommand(ActiveProxyConstants.UPDATE_NEW_CERTIFICATE)
				.setRequestDetails(fingerprint);

		sendRequest(session, request, key);
	}

}
