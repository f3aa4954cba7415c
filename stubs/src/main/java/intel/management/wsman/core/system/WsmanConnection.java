// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.system;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.LookupDeadlineExpiredException;
import intel.management.wsman.core.exception.NotAuthorizedException;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;

/**
 * A connection to one Hyper-V host. The host's objects are kept in the in-memory
 * {@link WsmanInventory}.
 */
public class WsmanConnection {
    private static final ThreadLocal<long[]> LOOKUP_BUDGET = new ThreadLocal<>();
    private static final ThreadLocal<Long> LOOKUP_DEADLINE = new ThreadLocal<>();

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final ProxyTransporterHostInfo proxyTransporterInfo;

    public WsmanConnection(String host, int port, String username, String password) {
        this(host, port, username, password, null);
    }

    /** A connection whose requests go through the proxy Transporter, when one is given. */
    public WsmanConnection(String host, int port, String username, String password, ProxyTransporterHostInfo proxyTransporterInfo) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.proxyTransporterInfo = proxyTransporterInfo;
    }

    public ProxyTransporterHostInfo getProxyTransporterInfo() {
        return proxyTransporterInfo;
    }

    public String getHost() {
        return host;
    }

    /** Limits every lookup of the calling thread to timeoutMs, with the given number of retries. */
    public static void setLookupBudget(long timeoutMs, int retries) {
        LOOKUP_BUDGET.set(new long[]{timeoutMs, retries});
    }

    public static void clearLookupBudget() {
        LOOKUP_BUDGET.remove();
    }

    /** Lookups of the calling thread fail once the clock passes deadline (epoch milliseconds). */
    public static void applyLookupDeadline(long deadline) {
        LOOKUP_DEADLINE.set(deadline);
    }

    public static void clearLookupDeadline() {
        LOOKUP_DEADLINE.remove();
    }

    /**
     * Opens the host's inventory for one request: checks the deadline of the calling thread and
     * the credentials that the host was registered with.
     */
    public WsmanInventory.Host open() throws HypervException {
        final Long deadline = LOOKUP_DEADLINE.get();
        if (null != deadline && System.currentTimeMillis() >= deadline) {
            throw new LookupDeadlineExpiredException("Lookup deadline expired for host " + host);
        }
        final WsmanInventory.Host inventory = WsmanInventory.find(host);
        if (null == inventory) {
            throw new HypervException("Host " + host + " is not reachable",
                new WsmanException("Connection refused", new java.rmi.RemoteException(host + ":" + port)));
        }
        if (null != inventory.getUsername() && (!inventory.getUsername().equalsIgnoreCase(username)
                || !String.valueOf(inventory.getPassword()).equals(password))) {
            throw new HypervException(new NotAuthorizedException("Access denied for " + username + " on " + host));
        }
        return inventory;
    }

    /** The failure of a request for an object that the host does not have. */
    public static HypervException notFound(String what) {
        return new HypervException(what + " not found", new WsmanException(new WsmanFault(WsmanException.NOT_FOUND, what + " not found")));
    }
}
