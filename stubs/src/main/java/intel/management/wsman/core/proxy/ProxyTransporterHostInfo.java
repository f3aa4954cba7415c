// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.proxy;

/** The Transporter that relays the WS-Management requests to a host that is not reached directly. */
public class ProxyTransporterHostInfo {
    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;
    private final Integer internalPort;

    public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid, boolean activeDirectConnect, Integer internalPort) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
        this.internalPort = internalPort;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isActiveDirectConnect() {
        return activeDirectConnect;
    }

    public Integer getInternalPort() {
        return internalPort;
    }
}
