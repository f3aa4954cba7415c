/*
 * Sends one JSON request to a replication host over a MINA socket and blocks until the paired
 * JsonIoHandler reports a finished reply. send runs doConnect, which retries connect with fixed
 * pauses, then writeRequest, then waitCompletion, and always disposes the JsonNodeHolder that
 * connect returned. All waiting is split into slices of at most POLLING_INTERVAL, so the optional
 * stop token is checked between slices and a stop surfaces as StoppedActionException. The handler
 * is the shared state: MINA callbacks fill in its response and error while this class polls
 * hasFinished.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote;

import static com.ralvidex.nbr.controller.PluginInfoService.Component.REALTIME_REPLICATION;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.TRANSPORTER;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.realtime.replication.remote.protocol.JsonProtocolCodecFactory;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.channels.UnresolvedAddressException;
import java.util.Objects;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class JsonConnection {

    /**
     * Longest single wait, so the stop flag is checked periodically.
     */
    private static final long POLLING_INTERVAL = 60L * 1000L;

    /**
     * Milliseconds; CONNECT_TIMEOUT bounds a single connect attempt and RETRY_INTERVAL is the
     * pause between attempts.
     */
    private static final long CONNECT_TIMEOUT = 60L * 1000L;
    private static final long RETRY_INTERVAL = 60L * 1000L;

    /**
     * Seconds, as MINA session settings; writeRequest multiplies WRITE_TIMEOUT by 1000 for its own
     * wait. The idle values become the reader idle time, after which JsonIoHandler.sessionIdle
     * records a connection error.
     */
    private static final int WRITE_TIMEOUT = 3 * 60;
    private static final int IDLE_TIMEOUT = 5 * 60;
    private static final int IDLE_TIMEOUT_HOT_ADD_MODE = 20 * 60;

    /**
     * Compared after a post-increment in doConnect, which allows up to five connect calls in
     * total.
     */
    private static final int RETRIES = 3;

    private final JsonIoHandler handler;
    private final int retries;
    private final long retryInterval;
    private final long connectTimeout;
    private final int writeTimeout;
    private final int idleTimeout;
    private final boolean readInChunks;

    public JsonConnection(JsonIoHandler handler) {
        this.handler = handler;
        this.retries = RETRIES;
        this.retryInterval = RETRY_INTERVAL;
        this.connectTimeout = CONNECT_TIMEOUT;
        this.writeTimeout = WRITE_TIMEOUT;
        // Commands listed in isHotAddTransportModeRequiredCommand get 1200 s of reader idle time
        // instead of 300 s; only GET_LOG replies are read in chunks.
        this.idleTimeout = isHotAddTransportModeRequiredCommand(handler.getCommand()) ? IDLE_TIMEOUT_HOT_ADD_MODE : IDLE_TIMEOUT;
        this.readInChunks = Constants.COMMAND.GET_LOG.equals(handler.getCommand());
    }

    public JsonIoHandler getHandler() {
        return handler;
    }

    public void send(RealtimeReplicationHostInfo hostInfo, AbstractJsonRequest request, IStopToken stopToken) throws ActionException {
        checkStopped(stopToken);
        JsonNodeHolder holder = null;
        try {
            holder = doConnect(hostInfo, stopToken);
            writeRequest(hostInfo, request, stopToken, holder);
            waitCompletion(stopToken, holder);
            // waitCompletion also returns once a non-chunked read completes, for example when the
            // session closes, so a handler without a finished reply is reported here as
            // READ_TIMED_OUT.
            if (!handler.hasFinished()) {
                throw new JsonActionException(JsonActionException.FailureReason.READ_TIMED_OUT);
            }
        } finally {
            // holder stays null when doConnect throws; connect has already released its own
            // connector and session in that case.
            if (holder != null) {
                holder.dispose();
            }
        }
    }

    private void writeRequest(RealtimeReplicationHostInfo hostInfo, AbstractJsonRequest request, IStopToken stopToken, JsonNodeHolder holder) throws StoppedActionException, JsonActionException {
        WriteFuture write = holder.getSession().write(request);
        // Example: 180 s becomes 180000 ms, used up in three 60000 ms waits; if the write is still
        // pending after the third, CANNOT_SEND_REQUEST is thrown. An interrupted wait still counts
        // as a full slice.
        long interval = writeTimeout * 1000L;
        do {
            checkStopped(stopToken);
            try {
                write.await(Math.min(interval, POLLING_INTERVAL));
            } catch (InterruptedException e) { }
            interval -= POLLING_INTERVAL;
        } while (!write.isWritten() && interval > 0);

        if (!write.isWritten()) {
            throw new JsonActionException(JsonActionException.FailureReason.CANNOT_SEND_REQUEST);
        }
    }

    private void waitCompletion(IStopToken stopToken, JsonNodeHolder holder) throws StoppedActionException {
        // No deadline of its own: the loop ends when the handler reports finished, when a
        // non-chunked read completes, or when the stop flag throws; a silent peer is cut off by
        // the reader idle timeout, whose handler closes the session.
        ReadFuture readFuture = holder.getSession().read();
        boolean done = false;
        do {
            checkStopped(stopToken);
            boolean completed = false;
            try {
                // Returns false when the slice runs out; an interrupt is swallowed and also leaves
                // completed false, so only the stop flag and hasFinished are rechecked.
                completed = readFuture.await(POLLING_INTERVAL);
            } catch (InterruptedException e) { }
            if (completed) {
                // A GET_LOG reply arrives in several messages, so another read is started until
                // the log state leaves running or the session is closed.
                if (!handler.hasFinished() && readInChunks && !readFuture.isClosed()) {
                    readFuture = holder.getSession().read();
                } else {
                    done = true;
                }
            }
        } while (!handler.hasFinished() && !done);
    }

    /**
     * Commands that get the longer reader idle timeout.
     */
    private static boolean isHotAddTransportModeRequiredCommand(Constants.COMMAND command) {
        return    Constants.COMMAND.MONITOR_SNAPSHOT.equals(command)
               || Constants.COMMAND.EXIT_SYNC_PHASE.equals(command)
               || Constants.COMMAND.RECOVER_VM.equals(command)
               || Constants.COMMAND.GET_JOURNAL_SIZE.equals(command)
               || Constants.COMMAND.GET_CURRENT_RPO.equals(command)
               || Constants.COMMAND.STOP_DATA_CAPTURE.equals(command);
    }

    /**
     * Trace with retries = 3: failures at attempt counts 0, 1, 2 and 3 pass the check and
     * increment, each followed by a pause; the fifth failure sees 4 > 3 and is rethrown. A reason
     * of INTERNAL_ERROR is rethrown at once, and a stop request is never retried.
     */
    private JsonNodeHolder doConnect(RealtimeReplicationHostInfo hostInfo, IStopToken stopToken) throws ActionException {
        checkStopped(stopToken);
        int connectAttempt = 0;
        for (;;) {
            try {
                return connect(hostInfo);
            } catch (StoppedActionException ex) {
                throw ex;
            } catch (ActionException ex) {
                // Internal error, we won't recover with retries
                if (connectAttempt++ > retries || ex.getReason() == ActionException.FailureReason.INTERNAL_ERROR) {
                    throw ex;
                }
            }
            // With RETRY_INTERVAL equal to POLLING_INTERVAL this is one 60 s sleep preceded by a
            // stop check; an interrupted sleep ends the pause early because the interval still
            // drops to zero.
            long interval = retryInterval;
            while (interval > 0) {
                checkStopped(stopToken);
                try {
                    Thread.sleep(Math.min(interval, POLLING_INTERVAL));
                } catch (InterruptedException e) {
                }
                interval -= POLLING_INTERVAL;
            }
        }
    }

    private JsonNodeHolder connect(RealtimeReplicationHostInfo hostInfo) throws ActionException {
        NioSocketConnector connector = null;
        IoSession session = null;
        try {
            // Each call builds a fresh connector; on any failure the catch block below disposes it
            // and closes any session before rethrowing, so a failed attempt holds nothing open
            // into the next retry.
            PluginInfoService.getService().info(REALTIME_REPLICATION, "Connecting to the target on {0}:{1}", hostInfo.getHost(), "" + hostInfo.getPort());
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis(connectTimeout);
            connector.setHandler(handler);

            final boolean enableRequestLogging = true;
            // Response logging is switched off for GET_LOG only; requests are always logged.
            final boolean enableResponseLogging = !handler.getCommand().equals(Constants.COMMAND.GET_LOG);

            DefaultIoFilterChainBuilder chain = connector.getFilterChain();
            chain.addLast("codec", new ProtocolCodecFilter(new JsonProtocolCodecFactory(enableRequestLogging, enableResponseLogging)));
            ConnectFuture future = connector.connect(new InetSocketAddress(hostInfo.getHost(), hostInfo.getPort()));
            // Blocks until the attempt succeeds, fails or reaches the connect timeout. A failure
            // is mapped by type: an unresolved host becomes INVALID_ADDRESS, a ConnectException
            // becomes REFUSED, TIMEOUT or ERROR by matching its message text, and any other
            // failure leaves session null for the check below.
            if (future.awaitUninterruptibly().isConnected()) {
                session = future.getSession();
            } else if (null != future.getException()) {
                PluginInfoService.getService().debug(REALTIME_REPLICATION, "FutureException", future.getException());
                if (future.getException() instanceof UnresolvedAddressException) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ADDRESS, future.getException()).setHint(hostInfo.getHost());
                } else if (future.getException() instanceof ConnectException) {
                    if (future.getException().getMessage().contains("refused")) {
                        throw new JsonActionException(JsonActionException.FailureReason.CONNECTION_REFUSED, future.getException().getMessage()).setHint(hostInfo.getHost());
                    } else if (future.getException().getMessage().contains("timed out")) {
                        throw new JsonActionException(JsonActionException.FailureReason.CONNECTION_TIMEOUT, future.getException().getMessage()).setHint(hostInfo.getHost());
                    } else {
                        throw new JsonActionException(JsonActionException.FailureReason.CONNECTION_ERROR, future.getException().getMessage()).setHint(hostInfo.getHost());
                    }
                }
            }
            if (null == session) {
                PluginInfoService.getService().debug(REALTIME_REPLICATION, "Failed to establish connection");
                throw new JsonActionException(JsonActionException.FailureReason.CONNECTION_ERROR, "Session is null");
            }

            // session.read() in waitCompletion needs read operations enabled; the write timeout
            // and reader idle time are given in seconds.
            session.getConfig().setUseReadOperation(true);
            session.getConfig().setWriteTimeout(writeTimeout);
            session.getConfig().setReaderIdleTime(idleTimeout);
            PluginInfoService.getService().info(REALTIME_REPLICATION, "Connected to the target");
            // The caller owns the returned holder and must dispose it, as send does in its finally
            // block.
            return new JsonNodeHolder()
                    .setConnector(connector)
                    .setSession(session);
        } catch (Throwable t) {
            if (connector != null) {
                try {
                    connector.dispose();
                } catch (Throwable ct) {
                    PluginInfoService.getService().debug(REALTIME_REPLICATION, "Failed to dispose the connector", ct);
                }
            }
            if (session != null) {
                try {
                    session.closeNow();
                } catch (Throwable ct) {
                    PluginInfoService.getService().debug(TRANSPORTER, "Failed to dispose the session", ct);
                }
            }
            // Rethrowing the same throwable keeps its type, so doConnect's rules for
            // INTERNAL_ERROR and retry counting apply to it.
            throw t;
        }
    }

    private void checkStopped(IStopToken stopToken) throws StoppedActionException {
        // A null token means the call can never be stopped.
        if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
            throw new StoppedActionException();
        }
    }
}
