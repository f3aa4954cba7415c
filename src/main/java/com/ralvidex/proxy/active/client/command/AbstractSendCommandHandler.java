/*
 * Base for the outgoing command senders. Subclasses build a PrimaryProtocol.Request and pass it to
 * sendRequest, which signs it, sets the flags, records the command on the session and writes it.
 * Recording the command matters because ActiveProxyProtocolCodecFactory picks the Status decoder
 * only once a session carries a command attribute.
 */
package com.ralvidex.proxy.active.client.command;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.text.MessageFormat;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.mina.core.session.IoSession;

public abstract class AbstractSendCommandHandler {

	protected ActiveProxyClient client;

	protected AbstractSendCommandHandler(ActiveProxyClient client) {
		this.client = client;
	}

	protected void sendRequest(IoSession session, PrimaryProtocol.Request.Builder request,
			byte[] key) throws Exception {
		// command 146 (reject) is sent unsigned
		if (request.getCommand() != ActiveProxyConstants.REJECT) {
			// Every command other than REJECT needs a key, so a null key fails here before
			// anything is written.
			if (key == null) {
				throw new Exception("key is null");
			}

			signRequest(request, key);
		}

		request.setFlags(65536);

		// Marks the session as awaiting a reply, so the codec factory then selects the response
		// decoder for it.
		ActiveProxyUtils.setCommandAttribute(session, request.getCommand());
		// Maps the request id to its command as a session attribute; a repeated id overwrites the
		// earlier entry.
		session.setAttribute(request.getId(), request.getCommand());
		session.write(request.build());

		ActiveProxyServerSocket.logDebug(MessageFormat.format(
				"[{0}] Session-{1} sent command {2} request: {3}",
				ActiveProxyUtils.getCustomSessionId(session), session.getId(),
				ActiveProxyUtils.getHumanCommand(request.getCommand()),
				ActiveProxyUtils.toJson(request)));
	}

	/**
	 * The token is HMAC-SHA-512 over the product-name bytes, then the id bytes, then the command
	 * as four little-endian bytes; requestDetails is not part of the input.
	 */
	protected void signRequest(PrimaryProtocol.Request.Builder request, byte[] key)
			throws Exception {
		if (key == null) {
			throw new Exception("Need key to sign request");
		}
		if (request.getId() == null) {
			throw new Exception("Need request id to sign");
		}

		String productName = "RALVIDEX Backup & Replication";
		byte[] tag = productName.getBytes();
		Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512,
				key);

		int command = request.getCommand();
		// Example: command 0x0102 yields bytes 02 01 00 00, taking the low byte first on each
		// round.
		byte[] uint32LittleEndian = new byte[4];
		for (int i = 0; i < 4; i++) {
			uint32LittleEndian[i] = (byte) (command & 0xFF);
			command >>= 8;
		}

		hmac.update(tag);
		hmac.update(request.getId().getBytes());
		byte[] token = hmac.doFinal(uint32LittleEndian);

		request.setToken(ByteString.copyFrom(token));
	}

}
