package com.ralvidex.proxy.utils;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of a Transporter connection: requests go out size-prefixed, Status replies come back the
 * same way. Each factory holds its own encoder and decoder; per-session decode state lives in
 * session attributes.
 */
public class RemoteAccessProtocolFactory implements ProtocolCodecFactory {

    private final ProtocolEncoder encoder = new ProtobufEncoder();
    private final ProtocolDecoder decoder = new ProtobufDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
