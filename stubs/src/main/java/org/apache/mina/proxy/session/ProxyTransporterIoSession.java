// Stand-in for the MINA proxy session class that mina-core lacks.
package org.apache.mina.proxy.session;

import org.apache.mina.core.session.DummySession;

public class ProxyTransporterIoSession extends DummySession {
    public ProxyTransporterIoSession() {
        super();
    }
}
