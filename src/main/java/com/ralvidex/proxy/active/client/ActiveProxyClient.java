/*
 * Tracks one remote client of an active proxy: its main MINA session, details parsed from a
 * semicolon-separated request string, a status, a key and a map of sub-sessions keyed by request
 * id. Outgoing commands are serialized through one lock slot holding the current action name, its
 * start time and an optional owner. Each sending method takes the slot, then passes the session to
 * a command handler. The slot is released either by the matching on...Response callback, or by the
 * sender itself on failure or when it finishes. doCreateNewConnection waits for addNewConnection
 * to register the sub-session under its request id, and onDisconnected and stop close the
 * sub-sessions.
 */
package com.ralvidex.proxy.active.client;

import com.ralvidex.proxy.active.ActiveProxyConstants;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.command.SendAcceptConnectCommandHandler;
import com.ralvidex.proxy.active.client.command.SendAuthenticatedResponseHandler;
import com.ralvidex.proxy.active.client.command.SendPingCommandHandler;
import com.ralvidex.proxy.active.client.command.SendRejectCommandHandler;
import com.ralvidex.proxy.active.client.command.SendRequireNewConnectCommandHandler;
import com.ralvidex.proxy.active.client.command.SendUpdateCertificateCommandHandler;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.session.IoSession;

public class ActiveProxyClient {

    /**
     * Set to NEW by the constructor, LOGGED_IN by doAuthenticated, ACCEPTING by
     * doAcceptConnection, ACCEPTED or UN_ACCEPTED by the response callbacks, DISCONNECTED by
     * onDisconnected and CERTIFICATE_UPDATED by onUpdateNewCertificateResponse; ping only sends
     * while ACCEPTED.
     */
    public enum STATUS {
        NEW,
        LOGGED_IN,
        ACCEPTING,
        ACCEPTED,
        UN_ACCEPTED,
        DISCONNECTED,
        CERTIFICATE_UPDATED
    }

    // attributes
    private STATUS status;
    private IoSession session;
    private final String clientId;
    private String hostname;
    private int port;
    private String internalIp;
    private String internalPort;
    private String tid;
    private String passCode;
    private String transporterVersion;
    /**
     * Stays null until doAcceptConnection or doAcceptReconnection stores it; reject, ping,
     * create-new-connect and update-certificate commands all send this stored value.
     */
    private byte[] key;
    /**
     * Filled by addNewConnection and polled by doCreateNewConnection, which looks up its own
     * request id.
     */
    private final Map<String, IoSession> connections = new ConcurrentHashMap<>();
    private final AtomicInteger requestCount = new AtomicInteger(0);
    /**
     * tryLock, unlockIfOwner, getLockAction and the session-present branch of unlock read and
     * write the LOCK_* fields inside this monitor.
     */
    private final Object LOCK = new Object(); // avoid same time multi request
    /**
     * Non-null means a command is in flight; holds the command name given to tryLock, which is the
     * human-readable name for most commands.
     */
    private String LOCK_ACTION = null; // identify
    /**
     * Start time in millis while an action is held, 0 once cleared; tryLock treats a value of 0 or
     * less as never expiring.
     */
    private long LOCK_TIME = 0; // timeout
    /**
     * Only doCreateNewConnection sets an owner (its request id); slots taken through lock() have a
     * null owner, so unlockIfOwner can never release them.
     */
    private String LOCK_OWNER = null;
    private final static long LOCK_TIMEOUT = 60000; // unlock after 1 min
    /**
     * ping sends only when the main session's last I/O is at least this many millis old.
     */
    private final static long IDLE_TIME_TO_PING = 120000; // ping after 2 mins

    /**
     * The remote address is cast to InetSocketAddress, and hostname holds the textual IP
     * (getHostAddress), not a resolved name; a null session, remote address or InetAddress is
     * rejected before any field is parsed.
     */
    public ActiveProxyClient(IoSession newSession, String clientId, String requestDetails) {
        if (newSession == null || newSession.getRemoteAddress() == null) {
            throw new IllegalArgumentException("Session and its remote address must not be null");
        }

        this.status = STATUS.NEW;
        this.session = newSession;
        this.clientId = clientId;

        // get IP and port from session
        InetSocketAddress inet = (InetSocketAddress) newSession.getRemoteAddress();
        if (inet.getAddress() == null) {
            throw new IllegalStateException("Remote address has no InetAddress");
        }
        this.hostname = inet.getAddress().getHostAddress();
        this.port = inet.getPort();

        processRequestDetails(requestDetails);
    }

    private void processRequestDetails(String requestDetails) {
        if(requestDetails==null || requestDetails.isEmpty()) {
            return;
        }

        // get more info from request
        String[] result = requestDetails.split(";");
        this.internalIp = getValue(result,0);
        this.internalPort = getValue(result,1);
        this.tid = getValue(result,2);
        if(this.tid==null || this.tid.isEmpty()) {
            this.tid = "0";
        }
        this.passCode = getValue(result,3);
        this.transporterVersion = getValue(result,4);
    }

    /**
     * Returns null when the index lies past the end, so short request strings yield null fields
     * instead of exceptions.
     */
    private String getValue(String[] result, int index) {
        if(result != null && result.length > index) {
            return result[index];
        }
        return null;
    }

    /**
     * Only clientId, internalIp and passCode must be non-empty; internalPort, tid and
     * transporterVersion are not checked.
     */
    public boolean isValid() {
        return ((clientId != null) && !clientId.isEmpty())
                && ((internalIp != null) && !internalIp.isEmpty())
                && ((passCode != null) && !passCode.isEmpty());
    }

    public String getClientId() {
        return clientId;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getInternalIp() {
        return internalIp;
    }

    public String getInternalPort() {
        return internalPort;
    }

    public String getTid() {
        return tid;
    }

    public String getPassCode() {
        return passCode;
    }

    public String getTransporterVersion() {
        return transporterVersion;
    }

    /**
     * Uses Objects.equals, so a client with no tid matches a null argument.
     */
    public boolean isSameTenantId(String tid) {
        return Objects.equals(this.tid, tid);
    }

    /**
     * Releases the slot through unlock, so it frees only when the held action is the accept
     * command or nothing is held.
     */
    public void onAcceptResponse(boolean accepted) {
        this.status = (accepted)
                ? STATUS.ACCEPTED
                : STATUS.UN_ACCEPTED;
        this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.ACCEPT));
    }

    /**
     * Releases the ping slot only; the status and the argument play no part.
     */
    public void onPingResponse(boolean status) {
        this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.PING));
    }

    /**
     * Marks the client UN_ACCEPTED whatever the response says. closeOnFlush lets queued writes go
     * out before the main session closes.
     */
    public void onRejectResponse(boolean response) {
        this.status = STATUS.UN_ACCEPTED;
        this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.REJECT));
        // close session important
        if(this.session != null && this.session.isConnected()) {
            session.closeOnFlush();
        }
    }

    /**
     * Requires both the command name and the request id to match, so a reply to an older request
     * cannot free a slot now held by a newer one.
     */
    public void onCreateNewConnectResponse(boolean status, String requestId) {
        this.unlockIfOwner(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.CREATE_NEW_CONNECT), requestId);
    }

    public void onUpdateNewCertificateResponse(boolean response) {
        this.status = STATUS.CERTIFICATE_UPDATED;
        this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.UPDATE_NEW_CERTIFICATE));
    }

    /**
     * Clears the slot whatever command holds it, along with the owner and the session's command
     * attribute.
     */
    public void onException() {
        this.setCurrentAction(null, 0L);
    }

    public boolean isAccepting() {
        return this.status == STATUS.ACCEPTING;
    }

    public boolean isAccepted() {
        return this.status == STATUS.ACCEPTED;
    }

    public boolean isUnaccepted() {
        return this.status == STATUS.UN_ACCEPTED;
    }

    public boolean isDisconnected() {
        return this.status == STATUS.DISCONNECTED;
    }

    public boolean isSessionConnected() {
        return this.session != null && this.session.isConnected();
    }

    public boolean isCertificateUpdated() {
        return this.status == STATUS.CERTIFICATE_UPDATED;
    }

    // Check main session
    public boolean isCurrentMainSession(IoSession ioSession) {
        // compares by reference to the current main session
        return ioSession != null && ioSession == this.session;
    }

    /**
     * Takes the slot with no owner; the result is false if another action still holds it.
     */
    private boolean lock(String command){
        return this.tryLock(command,null);
    }
    /**
     * Fails while another action has held the slot for at most LOCK_TIMEOUT. Example: locked at
     * t=0, a call at t=60000 fails (the check is <=), and a call at t=60001 logs a timeout and
     * takes over.
     */
    boolean tryLock(String command, String owner){
        synchronized (LOCK) {
            if (LOCK_ACTION != null) {
                // does not timeout
                if (LOCK_TIME <= 0 ||
                        System.currentTimeMillis() - LOCK_TIME <= LOCK_TIMEOUT) {
                    ActiveProxyServerSocket.logDebug("service.active.dc.client.lock.failed",
                            this.clientId, ActiveProxyUtils.getSessionId(this.session), command, LOCK_ACTION);
                    return false;
                }

                // timeout
                ActiveProxyServerSocket.logDebug("service.active.dc.client.lock.timeout",
                        this.clientId, ActiveProxyUtils.getSessionId(this.session), command, LOCK_TIMEOUT);
                // Clearing first also removes the session's command attribute left by the expired
                // action.
                this.setCurrentAction(null, 0L);
            }
            this.setCurrentAction(command, System.currentTimeMillis());
            // Set after setCurrentAction, because that method only touches the owner when
            // clearing.
            LOCK_OWNER = owner;
            ActiveProxyServerSocket.logDebug("service.active.dc.client.lock",
                    this.clientId, ActiveProxyUtils.getSessionId(this.session), command);
            return true;
        }
    }

    /**
     * Both command and owner must equal the held values. A null argument never matches, so this
     * cannot release an owner-less slot.
     */
    void unlockIfOwner(String command, String owner) {
        synchronized (LOCK) {
            if (command == null || owner == null || !command.equals(LOCK_ACTION) || !owner.equals(LOCK_OWNER)) {
                ActiveProxyServerSocket.logDebug("service.active.dc.client.unlock.async",
                        this.clientId, ActiveProxyUtils.getSessionId(this.session), command + " " + owner, LOCK_ACTION + " " + LOCK_OWNER);
                return;
            }

            this.setCurrentAction(null, 0L);
            ActiveProxyServerSocket.logDebug("service.active.dc.client.unlock",
                    this.clientId, ActiveProxyUtils.getSessionId(this.session), command);
        }
    }

    String getLockAction() {
        synchronized (LOCK) {
            return LOCK_ACTION;
        }
    }

    /**
     * A null command acts as a wildcard. With no session the slot is cleared outright, without
     * taking LOCK. Otherwise it is cleared only when nothing is held or the names match, and a
     * mismatch is just logged.
     */
    public void unlock(String command) {
        IoSession localSession = this.session;
        if(localSession == null) {
            this.setCurrentAction(null, 0L);
            ActiveProxyServerSocket.logDebug("service.active.dc.client.unlock", this.clientId, "[null]", command);
            return;
        }

        synchronized (LOCK) {
            if (LOCK_ACTION == null || command == null || LOCK_ACTION.equals(command)) {
                this.setCurrentAction(null, 0L);
                ActiveProxyServerSocket.logDebug("service.active.dc.client.unlock",
                        this.clientId, localSession.getId(), command);
                return;
            }

            // fail, do not unlock when other commands
            ActiveProxyServerSocket.logDebug("service.active.dc.client.unlock.async",
                    this.clientId, localSession.getId(), command, LOCK_ACTION);
        }
    }

    /**
     * Clearing (null action) also resets the owner and removes the command attribute from the main
     * session. Callers are expected to hold LOCK when other threads may race.
     */
    private void setCurrentAction(String lockAction, long lockTime) {
        LOCK_ACTION = lockAction;
        LOCK_TIME = lockTime;
        if(LOCK_ACTION==null) {
            LOCK_OWNER = null;
            ActiveProxyUtils.removeCommandAttribute(session);
        }
    }

    /**
     * Uses the literal "ACCEPTED" as its slot name, not the accept command's human name. The
     * finally block releases the slot once the handler returns, so this command never waits for a
     * reply.
     */
    public void doAuthenticated() throws Exception {
        if (!this.lock("ACCEPTED")) {
            return;
        }

        try {
            this.status = STATUS.LOGGED_IN;
            new SendAuthenticatedResponseHandler(this).process(this.clientId, this.session);
        } finally {
            this.unlock("ACCEPTED");
        }
    }

    /**
     * On success the slot stays held until onAcceptResponse releases it. A failure from the
     * handler is caught, the slot is released, and nothing is rethrown.
     */
    public void doAcceptConnection(final byte[] key) throws Exception {
        if (!this.lock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.ACCEPT))) {
            return;
        }

        // the lock is released by the accept response, or here on failure
        try {
            this.status = STATUS.ACCEPTING;
            this.key = key;
            new SendAcceptConnectCommandHandler(this).process(this.clientId, this.session, key);
        } catch (Throwable t) {
            this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.ACCEPT));
        }
    }

    /**
     * Authenticates first, which frees its slot before returning, then waits 3 seconds and sends
     * accept with the stored key. If authentication finds the slot busy, it returns quietly and
     * accept is still attempted.
     */
    public void doAcceptReconnection(final byte[] key) throws Exception {
        this.key = key;
        this.doAuthenticated();
        Thread.sleep(3 * 1000);
        this.doAcceptConnection(this.key);
    }

    /**
     * The finally block releases the slot whether or not the handler failed, and failures are not
     * rethrown.
     */
    public void doRejectConnection() {
        // already closed, do not send commands
        if (this.session == null) {
            ActiveProxyServerSocket.logDebug("service.active.dc.reject.no.session",
                    this.clientId, ActiveProxyConstants.REJECT);
            return;
        }

        if (!this.lock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.REJECT))) {
            return;
        }

        try {
            new SendRejectCommandHandler(this).process(this.clientId, this.session, this.key);
        } catch (Throwable t) {
            this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.REJECT));
        } finally {
            this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.REJECT));
        }
    }

    /**
     * Example: with last I/O at t=100000, a call at t=219999 is not idle (119999 < 120000), but at
     * t=220000 it is. Non-accepted or disconnected clients are skipped.
     */
    public void ping() throws Exception {
        if (this.session == null || !this.session.isConnected()) {
            return;
        }

        long lastIoTime = this.session.getLastIoTime();
        long now = System.currentTimeMillis();
        boolean isAccepted = isAccepted();
        boolean isIdle = now - lastIoTime >= IDLE_TIME_TO_PING;

        ActiveProxyServerSocket.logDebug("service.active.dc.check.main.session",
                this.clientId, ActiveProxyUtils.getSessionId(this.session),
                isSessionConnected(),
                isAccepted,
                isIdle,
                ActiveProxyUtils.prettyDuration(now - lastIoTime));
        if(!isSessionConnected() || !isAccepted || !isIdle) {
            return;
        }

        if (!this.lock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.PING))) {
            return;
        }

        // the lock is released by the ping response, or here on failure
        try {
            new SendPingCommandHandler(this).process(this.clientId, this.session, this.key);
        } catch (Throwable t) {
            this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.PING));
        }
    }

    /**
     * Phase one retries the slot once a second, up to 60 times, and gives up if the main session
     * drops. Phase two sends the command and polls the map every 500 ms. On success the slot stays
     * held until onCreateNewConnectResponse arrives with the same request id. The method returns
     * null if the slot was never acquired or no usable sub-session appeared.
     */
    public IoSession doCreateNewConnection() throws Exception {
        // max 60s
        String requestId = this.generateRequestId(this.clientId);
        int sleepLock = 1000;
        int countLock = 0;
        int countOut = 60;

        // only allow one thread can create connect at one time
        boolean acquired = false;
        while (true) {
            if (!this.isSessionConnected()) {
                break;
            }
            // The assignment records success, so a break caused by disconnect or timeout leaves
            // acquired false.
            if (acquired = this.tryLock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.CREATE_NEW_CONNECT), requestId)) {
                break;
            }
            ActiveProxyServerSocket.logDebug("service.active.dc.create.new.connection.busy",
                    this.clientId, ActiveProxyUtils.getSessionId(this.session), requestId, countLock, countOut);
            // sleep a second
            Thread.sleep(sleepLock);
            if (++countLock >= countOut) {
                ActiveProxyServerSocket.logInfo("service.active.dc.create.new.connection.failed.lock.timeout",
                        this.clientId, ActiveProxyUtils.getSessionId(this.session), requestId, countLock, countOut);
                break;
            }
        }

        if (!acquired) {
            ActiveProxyServerSocket.logDebug("service.active.dc.create.new.connection.failed.nolock",
                    this.clientId, ActiveProxyUtils.getSessionId(this.session), requestId);
            return null;
        }

        try {
            // send command and wait response
            new SendRequireNewConnectCommandHandler(this).process(this.session, this.key, requestId);
            int sleep = 500;
            int countMax = 120;
            IoSession newSession = null;
            int count = 0;
            // count++ < countMax allows 120 polls of 500 ms, about 60 seconds, and stops early on
            // success or disconnect.
            while (this.isSessionConnected() && newSession == null && count++ < countMax) {
                ActiveProxyServerSocket.logDebug("service.active.dc.create.new.connection.wait",
                        this.clientId, ActiveProxyUtils.getSessionId(this.session), requestId);
                Thread.sleep(sleep);
                newSession = this.connections.get(requestId);
            }

            // closed by main session
            if (newSession != null && (!this.isSessionConnected() || !newSession.isConnected())) {
                if (newSession.isConnected()) {
                    newSession.closeNow();
                }
                this.connections.remove(requestId);
                newSession = null;
            }

            if (newSession != null) {
                ActiveProxyServerSocket.logDebug("service.active.dc.create.new.connection.succeed",
                        this.clientId, newSession.getId(), requestId);
            } else {
                // Releases only if this request still owns the slot, since a late response or a
                // timeout takeover may already have changed it.
                this.unlockIfOwner(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.CREATE_NEW_CONNECT), requestId);
                ActiveProxyServerSocket.logInfo("service.active.dc.create.new.connection.failed.no.connect",
                        this.clientId, ActiveProxyUtils.getSessionId(this.session), requestId);
            }
            return newSession;
        } catch(Throwable t) {
            this.unlockIfOwner(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.CREATE_NEW_CONNECT), requestId);
            ActiveProxyServerSocket.logInfo("service.active.dc.create.new.connection.failed.exception",
                    this.clientId, ActiveProxyUtils.getSessionId(this.session), requestId, t.getMessage());
            // Any failure, including interruption during a sleep, is rethrown wrapped, after the
            // slot has been released if still owned.
            throw new Exception(t);
        }
    }

    /**
     * The slot stays held until onUpdateNewCertificateResponse on success. On failure it is
     * released, and the error is rethrown wrapped.
     */
    public void doUpdateFingerprint(String fingerprint) throws Exception {
        if (!this.lock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.UPDATE_NEW_CERTIFICATE))) {
            return;
        }

        try {
            new SendUpdateCertificateCommandHandler(this).process(this.clientId, this.session,
                    this.key, fingerprint);
        } catch(Throwable t) {
            this.unlock(ActiveProxyUtils.getHumanCommand(ActiveProxyConstants.UPDATE_NEW_CERTIFICATE));
            throw new Exception(t);
        }
    }

    /**
     * Synchronized with onDisconnected, so a sub-session arriving after disconnect is closed
     * instead of stored. ConcurrentHashMap rejects null keys and values, so requestId and
     * newSession must be non-null when stored.
     */
    public void addNewConnection(String requestId, IoSession newSession) {
        synchronized (this) {
            if (this.status == STATUS.DISCONNECTED || !this.isSessionConnected()) {
                if (newSession != null && newSession.isConnected()) {
                    newSession.closeNow();
                }
                return;
            }
            this.connections.put(requestId, newSession);
        }
    }

    public void disconnected(String requestId) {
        this.connections.remove(requestId);
    }

    /**
     * Format is clientId~count-millis, e.g. "c1~3-<millis>". When the counter reaches
     * Integer.MAX_VALUE - 1, it restarts so that the next id uses 1.
     */
    private synchronized String generateRequestId(String clientId) {
        int count = this.requestCount.incrementAndGet();
        if (count >= Integer.MAX_VALUE - 1) {
            requestCount.set(0);
            count = requestCount.incrementAndGet();
        }
        return clientId + "~" + count + "-" + new Date().getTime();
    }

    /**
     * Closes every open sub-session, then the main session, and resets the counter so request ids
     * restart at 1. Status and the lock slot are left as they are.
     */
    public void stop() {
        ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Stop client and {1} connections starting...",
                this.clientId, this.connections.size()));

        if (!this.connections.isEmpty()) {
            this.connections.forEach((s, subSession) -> {
                if (subSession.isConnected()) {
                    subSession.closeNow();
                }
            });
            this.connections.clear();
        }

        if (this.session != null) {
            this.session.closeNow();
        }
        this.requestCount.set(0);

        ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Stopped",
                this.clientId));
    }

    /**
     * Builds one header line, then one line per sub-session with its id, request id and connection
     * state.
     */
    public String getStatisticsInfo() {
        StringBuilder logBuilder = new StringBuilder();

        logBuilder.append(MessageFormat.format("TID({0}): ClientId({1}), status({2}), remoteAddress({3}), connected({4}), sub-connections({5})"
                ,this.tid, this.clientId, this.status.name(), (this.session != null) ? this.session.getRemoteAddress() : "",
                this.isSessionConnected(), this.connections.size()));

        if (this.connections != null && !this.connections.isEmpty()) {
            this.connections.forEach((requestId, subSession) -> {
                logBuilder.append("\n");
                logBuilder.append(MessageFormat.format("- Session-{0}: Request({1}), connected({2})",
                        subSession.getId(), requestId, subSession.isConnected()));
            });
        }

        return logBuilder.toString();
    }

    /**
     * Does nothing while the main session is still connected. Otherwise it marks DISCONNECTED,
     * clears the lock slot and closes and forgets all sub-sessions, under the same monitor as
     * addNewConnection.
     */
    public void onDisconnected() {
        synchronized (this) {
            if (this.isSessionConnected()) {
                return;
            }

            this.status = STATUS.DISCONNECTED;
            setCurrentAction(null, 0L);

            if (!this.connections.isEmpty()) {
                this.connections.forEach((requestId, subSession) -> {
                    if (subSession != null && subSession.isConnected()) {
                        subSession.closeNow();
                    }
                });
                this.connections.clear();
            }
        }
    }

    /**
     * Equality and hashCode depend only on clientId, so two clients with the same id are
     * interchangeable in sets and map keys.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        ActiveProxyClient that = (ActiveProxyClient) object;
        return Objects.equals(clientId, that.clientId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clientId);
    }

    @Override
    public String toString() {
        return "Client{" +
                "tid='" + tid + '\'' +
                ", clientId='" + clientId + '\'' +
                ", internalIp='" + internalIp + '\'' +
                ", internalPort='" + internalPort + '\'' +
                ", hostname='" + hostname + '\'' +
                ", port=" + port +
                ", version=" + transporterVersion +

                ", sessionId=" + ActiveProxyUtils.getSessionId(this.session) +
                ", status=" + this.status +
                ", requestCount=" + this.requestCount +
                ", connections=" + this.connections.size() +
                '}';
    }

}
