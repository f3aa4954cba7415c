/*
 * Supplies the codec pair for sessions: one shared encoder for every session, and a choice between
 * two shared decoders per call. Sessions with no command attribute are read as Request messages;
 * once sendRequest has stored a command, they are read as Status replies. The decoders keep their
 * per-session state in session attributes, which lets single instances be shared.
 */
package com.ralvidex.proxy.active.protobuf;

import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.text.MessageFormat;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class ActiveProxyProtocolCodecFactory implements ProtocolCodecFactory {

	private ProtocolEncoder encoder;
	private ProtocolDecoder responseDecoder;
	private ProtocolDecoder requestDecoder;

	public ActiveProxyProtocolCodecFactory() {
		encoder = new ActiveProxyProtobufEncoder();
		responseDecoder = new ActiveProxyResponseProtobufDecoder();
		requestDecoder = new ActiveProxyRequestProtobufDecoder();
	}

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		// The choice is made on each call, so it follows the session's current command attribute.
		return isResponseDecode(session) ? responseDecoder : requestDecoder;
	}

	private boolean isResponseDecode(IoSession session) {
		Object cmd = ActiveProxyUtils.getCommandAttribute(session);
		ActiveProxyServerSocket.logDebug(MessageFormat.format(
				"[{0}] Session-{1} decoder {2} message{3}.",
				ActiveProxyUtils.getCustomSessionId(session), session.getId(),
				cmd != null ? "response" : "request",
				cmd != null ? " by command " + ActiveProxyUtils.getHumanCommand((int) cmd) : ""));

		// Reads the attribute again rather than reusing cmd; the debug line above logs the same
		// decision.
		return ActiveProxyUtils.getCommandAttribute(session) != null;
	}

}
