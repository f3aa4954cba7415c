/*
 * Runs one TLS-protected Apache MINA acceptor for active proxy clients and keeps a static registry
 * of logged-in clients keyed by client id. start creates the only instance, puts an SSL filter, a
 * logging filter and the ActiveProxyProtocolCodecFactory codec in front of
 * ActiveProxyServerSocketHandler, and retries the bind while the port is busy. Command handlers
 * reach the running instance through the static getClient, addClient and log helpers, which all
 * read the static serverSocket field. stopServer tears the acceptor down on a helper thread under
 * the same class lock that start holds, then clears the singleton so start can run again.
 */
package com.ralvidex.proxy.active.server;

import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.client.callback.DisconnectedCallback;
import com.ralvidex.proxy.active.client.callback.LoginCallback;
import com.ralvidex.proxy.active.protobuf.ActiveProxyProtocolCodecFactory;
import com.ralvidex.proxy.active.server.handler.ActiveProxyServerSocketHandler;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.DefaultSocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ActiveProxyServerSocket {

    /**
     * May be null; every log helper checks it before logging.
     */
    private Logger logger;
    /**
     * Gates logDebug and can be flipped at runtime through setDebugMode.
     */
    private boolean isDebug = false;
    /**
     * Null before startSocketListener runs, between failed bind attempts and after shutdown;
     * assertServerStarted treats null as not running.
     */
    private NioSocketAcceptor acceptor = null;
    private int port = 4444;
    private String tslName;
    private KeyManagerFactory kmf;
    private TrustManagerFactory tmf;
    private LoginCallback loginCallback;
    private DisconnectedCallback disconnectedCallback;
    /**
     * Static, so it is shared by every instance and is not cleared by shutdownServerSocket; a
     * repeated client id replaces the earlier entry.
     */
    private final static ConcurrentHashMap<String, ActiveProxyClient> activeConnectionMap = new ConcurrentHashMap<>();
    /**
     * The single running instance, set by start before binding so the log helpers already work
     * during bind retries, and cleared on a failed start or on shutdown.
     */
    private static ActiveProxyServerSocket serverSocket;
    /**
     * Per-session read buffer size in bytes, applied in startSocketListener.
     */
    protected static int readBufferTLS1_3Limit = 16384;

    /**
     * In seconds, and used for the reader, writer and both-idle thresholds alike.
     */
    private static final int IDLE_TIME = 86400; // 24 hour
    /**
     * How long stopServer waits for the shutdown thread: 120 s.
     */
    private static final long STOP_JOIN_TIMEOUT_MS = 120_000L;
    /**
     * Package-private and not final, so same-package code can change the retry policy; with 8
     * attempts and 15_000 ms, a busy port gets 7 sleeps, 105 s in all, before the last failure is
     * rethrown.
     */
    static int bindAttempts = 8;
    static long bindRetryDelayMs = 15_000L;

    /**
     * Private, so start is the only way to create an instance.
     */
    private ActiveProxyServerSocket() {
    }

    /**
     * Synchronized on the class, as shutdownServerSocket is, so start and shutdown never overlap.
     * Fails when an instance already exists. Only an IOException with a BindException somewhere in
     * its cause chain is retried; any other failure, such as an unknown protocol name in
     * SSLContext.getInstance, ends the start at once.
     */
    public static synchronized ActiveProxyServerSocket start(int port, String tslName, KeyManagerFactory kmf, TrustManagerFactory tmf, Logger logger, boolean isDebug, LoginCallback loginCallback, DisconnectedCallback disconnectedCallback) throws Exception {
        if (serverSocket != null) {
            throw new Exception("Server socket has been started by port" + serverSocket.port);
        }
        // The fields must be set before startSocketListener reads them, and the singleton is
        // assigned first so logInfo inside the retry loop reaches the logger.
        serverSocket = new ActiveProxyServerSocket();
        serverSocket.port = port;
        serverSocket.tslName = tslName;
        serverSocket.kmf = kmf;
        serverSocket.tmf = tmf;
        serverSocket.logger = logger;
        serverSocket.isDebug = isDebug;
        serverSocket.loginCallback = loginCallback;
        serverSocket.disconnectedCallback = disconnectedCallback;
        int attempt = 1;
        try {
            while (true) {
                try {
                    serverSocket.startSocketListener();
                    break;
                } catch (IOException e) {
                    BindException bindFailure = findBindException(e);
                    // Example: the 8th failing attempt gives 8 >= 8 and is rethrown, while
                    // attempts 1 to 7 sleep and try again.
                    if (bindFailure == null || attempt >= bindAttempts) {
                        throw e;
                    }
                    // Drops the partly built acceptor; the next startSocketListener call creates a
                    // fresh one.
                    serverSocket.disposeAcceptor();
                    logInfo(MessageFormat.format("Bind failed: {0} -> retry({1}) in {2} seconds. If can not help -> restart machine.",
                            bindFailure.getMessage(), attempt, bindRetryDelayMs / 1000));
                    Thread.sleep(bindRetryDelayMs);
                    attempt++;
                }
            }
            return serverSocket;
        } catch (Throwable t) {
            serverSocket.disposeAcceptor();
            serverSocket = null;
            throw t;
        }
    }

    /**
     * Checks the exception itself and then each cause in turn, so a BindException nested inside
     * another exception is still found; returns null when none is present.
     */
    static BindException findBindException(Throwable t) {
        Throwable cause = t;
        while (cause != null) {
            if (cause instanceof BindException bindException) {
                return bindException;
            }
            cause = cause.getCause();
        }
        return null;
    }

    /**
     * Requires a running server; put replaces any client already registered under the same id.
     */
    public static void addClient(ActiveProxyClient client) throws Exception {
        assertServerStarted();
        activeConnectionMap.put(client.getClientId(), client);
    }

    public static ActiveProxyClient getClient(String clientId) throws Exception {
        assertServerStarted();
        // Skips the lookup because ConcurrentHashMap rejects null keys; an empty id yields null as
        // well.
        if (clientId == null || clientId.isEmpty()) {
            return null;
        }
        return activeConnectionMap.get(clientId);
    }

    /**
     * Does nothing while no instance exists.
     */
    public static void setDebugMode(boolean debugMode) {
        try {
            if (serverSocket != null) {
                serverSocket.isDebug = debugMode;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static boolean isDebugMode() {
        if (serverSocket != null) {
            return serverSocket.isDebug;
        }
        return false;
    }

    /**
     * msgKey and params go straight to java.util.logging; nothing is logged without an instance or
     * a logger.
     */
    public static void logInfo(String msgKey, Object... params) {
        if (serverSocket != null && serverSocket.logger != null) {
            serverSocket.logger.log(Level.INFO, msgKey, params);
        }
    }

    public static void logError(String msgKey, Object... params) {
        if (serverSocket != null && serverSocket.logger != null) {
            serverSocket.logger.log(Level.SEVERE, msgKey, params);
        }
    }

    /**
     * Logs at INFO level, but only while debug mode is on.
     */
    public static void logDebug(String msgKey, Object... params) {
        if (serverSocket != null && serverSocket.logger != null && serverSocket.isDebug) {
            serverSocket.logger.log(Level.INFO, msgKey, params);
        }
    }

    /**
     * Also fails between bind attempts and after shutdown, when the acceptor field is null.
     */
    private static void assertServerStarted() throws Exception {
        if (serverSocket == null || serverSocket.acceptor == null) {
            throw new Exception("Server socket is not running");
        }
    }

    private void startSocketListener() throws Exception {
        // A new acceptor is built on every call, which the bind retry in start relies on.
        acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);

        SSLContext sslContext = SSLContext.getInstance(tslName);
        // A null SecureRandom lets the context use its default randomness source.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SslFilter sslFilter = new SslFilter(sslContext);
        // Uses the protocol and cipher lists from ProxyConnectionSocket, so both sockets allow the
        // same set.
        sslFilter.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);
        sslFilter.setEnabledCipherSuites(ProxyConnectionSocket.ENABLED_CIPHERS);
        // addFirst keeps TLS closest to the socket, so the logging filter and the codec work on
        // decrypted bytes and the handler receives decoded message objects from the codec at the
        // end.
        acceptor.getFilterChain().addFirst("sslFilter", sslFilter);
        acceptor.getFilterChain().addLast("logger", new LoggingFilter()); // log session events
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ActiveProxyProtocolCodecFactory()));

        // The cast relies on NioSocketAcceptor's session config being a
        // DefaultSocketSessionConfig.
        DefaultSocketSessionConfig sessionConfig = (DefaultSocketSessionConfig) acceptor.getSessionConfig();
        sessionConfig.setReuseAddress(true);
        sessionConfig.setKeepAlive(true);
        sessionConfig.setReadBufferSize(readBufferTLS1_3Limit);
        sessionConfig.setReaderIdleTime(IDLE_TIME); // 24 hour
        sessionConfig.setWriterIdleTime(IDLE_TIME);
        sessionConfig.setBothIdleTime(IDLE_TIME);

        ActiveProxyServerSocketHandler ActiveProxyServerSocketHandler = new ActiveProxyServerSocketHandler(loginCallback, disconnectedCallback);
        // The listener only logs service and session lifecycle events.
        acceptor.addListener(new IoServiceListener() {
            @Override
            public void serviceActivated(IoService service) throws Exception {
                ActiveProxyServerSocket.logInfo("Server: Activated.");
            }

            @Override
            public void serviceIdle(IoService service, IdleStatus idleStatus) throws Exception {
                ActiveProxyServerSocket.logInfo("Server: Idle. Status = " + idleStatus);
            }

            @Override
            public void serviceDeactivated(IoService service) throws Exception {
                ActiveProxyServerSocket.logInfo("Server: Deactivated.");
            }

            @Override
            public void sessionCreated(IoSession session) throws Exception {
                ActiveProxyServerSocket.logInfo(MessageFormat.format("Server: Session-{0} created.", session.getId()));
            }

            @Override
            public void sessionClosed(IoSession session) throws Exception {
                ActiveProxyServerSocket.logInfo(MessageFormat.format("Server: Session-{0} closed.", session.getId()));
            }

            @Override
            public void sessionDestroyed(IoSession session) throws Exception {
                ActiveProxyServerSocket.logInfo(MessageFormat.format("Server: Session-{0} destroyed.", session.getId()));
            }
        });
        // Handler and filters are in place before bind, so the first accepted session already goes
        // through them; a busy port makes bind throw, which start handles.
        acceptor.setHandler(ActiveProxyServerSocketHandler);
        acceptor.bind(new InetSocketAddress(port));
    }

    /*
     * Shuts down in a separate thread and waits for it up to the timeout
     * */
    public void stopServer() throws Exception {
        Thread stopThread = new Thread(() -> {
            try {
                shutdownServerSocket();
            } catch (Exception e1) {
                logError("stop failed", e1);
            }
        }, "stop-active-proxy-thread");
        stopThread.start();
        try {
            // Exceptions inside the shutdown are only logged by the thread; the caller sees just
            // an interruption or a timeout.
            stopThread.join(STOP_JOIN_TIMEOUT_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw e;
        }
        // On timeout the thread keeps running, so the shutdown may still finish after this
        // exception is thrown.
        if (stopThread.isAlive()) {
            throw new Exception("Active proxy server socket stop timed out after " + STOP_JOIN_TIMEOUT_MS + " ms");
        }

    }

    /**
     * Stops every registered client whose tenant matches tid; an exception from one client ends
     * the loop and is logged, so clients after it stay stopped-or-not as they were and remain in
     * the map.
     */
    public void stopClient(String tid) throws Exception{
        List<ActiveProxyClient> clients = getListClientByTenantId(tid);
        if (clients == null || clients.isEmpty()) {
            logInfo("No active client found for tenant ID: " + tid);
            return;
        }
        try {
            for(ActiveProxyClient client : clients) {
                client.stop();
                // Removal is by client id once the client has stopped.
                activeConnectionMap.remove(client.getClientId());
            }
            logInfo(MessageFormat.format("Stopped {0} client(s)  by tenant={1}: ", clients.size(), tid));
        } catch (Exception e) {
            logInfo("Failed to stop client for tenant: " + tid, e);
        }
    }

    private void shutdownServerSocket() throws Exception {
        // Same lock as the static synchronized start, so a start cannot interleave with this
        // teardown.
        synchronized (ActiveProxyServerSocket.class) {
            // A second call finds the acceptor already cleared and returns at once.
            if (acceptor == null) {
                return;
            }
            NioSocketAcceptor acc = acceptor;
            try {
                logInfo("Unbind accepting new connections.");
                try {
                    // Unbinding first stops new sessions from arriving while the existing ones are
                    // closed.
                    acc.unbind();
                    logInfo("Unbind-ed acceptor.");
                } catch (Throwable ignored) {
                    logError(MessageFormat.format("Unbind failed: Reason: {0}", ignored.getMessage()));
                }
                // A copy is taken because closing sessions changes the acceptor's managed-session
                // map while it would be iterated.
                List<IoSession> sessions = new ArrayList<>(acc.getManagedSessions().values());
                logInfo(MessageFormat.format("Force-close all {0} active session(s)", sessions.size()));
                // Each session is closed on its own; a failure is swallowed so the remaining
                // sessions still close.
                for (IoSession s : sessions) {
                    try {
                        s.closeNow();
                        logInfo(MessageFormat.format("Closed session-{0}", s.getId()));
                    } catch (Throwable ignored) {
                    }
                }
                logInfo("Dispose acceptor.");
                acc.dispose();
                logInfo("Disposed acceptor.");
            } catch (Throwable t) {
                logInfo("Error shutting down server acceptor", t.getMessage());
                logError(MessageFormat.format("Error shutting down server acceptor: Reason: {0}", t.getMessage()));
                t.printStackTrace();
            } finally {
                // Runs whatever happened above; the singleton is cleared only if it still refers
                // to this instance, and then start may be called again.
                acceptor = null;
                if (serverSocket == this) {
                    serverSocket = null;
                }
            }
        }
    }

    /**
     * Used between bind attempts and after a failed start; a dispose error is logged, and the
     * field is cleared either way.
     */
    private void disposeAcceptor() {
        if (acceptor == null) {
            return;
        }
        try {
            acceptor.dispose();
        } catch (Throwable t) {
            logError(MessageFormat.format("Dispose acceptor failed: Reason: {0}", t.getMessage()));
        }
        acceptor = null;
    }

    /**
     * Returns null for a null tid, otherwise a possibly empty unmodifiable list built from the map
     * at call time; stopClient handles both.
     */
    List<ActiveProxyClient> getListClientByTenantId(String tid) throws Exception {
        if( tid != null && activeConnectionMap != null) {
            return activeConnectionMap.values().stream()
                    .filter(
                            client -> client != null && client.isSameTenantId(tid) )
                    .toList();
        }
    return null;
    }

    /**
     * Does nothing, not even a log line, when no client is registered. All clients are pinged
     * first, each ping failure is logged without stopping the rest, and then one statistics line
     * per client is collected.
     */
    public void keepConnectionAliveAndStatistics() {
        if (activeConnectionMap.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        activeConnectionMap.forEach((s, client) -> {
            try {
                client.ping();
            } catch (Exception e) {
                logError(MessageFormat.format("Ping client {0} failed: Reason: {1}", s, e.getMessage()));
            }
        });
        // ConcurrentHashMap iteration is weakly consistent, so clients added or removed between
        // the two passes can make the lines differ from the pinged set.
        activeConnectionMap.forEach((s, client) -> {
            sb.append("\n").append(client.getStatisticsInfo());
        });
        // Logged as a message key with the client count as parameter 0 and the joined statistics
        // text as parameter 1.
        logInfo("service.active.dc.statistics", activeConnectionMap.size(), sb.toString());
    }
}
