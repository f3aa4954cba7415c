/*
 * Supplies the JSON codec to a MINA filter chain, creating one encoder and one decoder at
 * construction with the given logging flags and handing the same pair to every session.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote.protocol;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class JsonProtocolCodecFactory implements ProtocolCodecFactory {

    /**
     * Both instances are shared across sessions; the decoder keeps each message's progress in
     * session attributes rather than in fields, which is what lets one instance serve them all.
     */
    private final JsonEncoder encoder;
    private final JsonDecoder decoder;

    public JsonProtocolCodecFactory(boolean enableRequestLogging, boolean enableResponseLogging) {
        this.encoder = new JsonEncoder(enableRequestLogging);
        this.decoder = new JsonDecoder(enableResponseLogging);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
