/*
 * Decodes each framed payload as a PrimaryProtocol.Status; used once a command was sent.
 */
package com.ralvidex.proxy.active.protobuf;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

public class ActiveProxyResponseProtobufDecoder extends AbstractActiveProxyProtobufDecoder {

	@Override
	protected Object parse(byte[] payload) throws Exception {
		return PrimaryProtocol.Status.parseFrom(payload);
	}
}
