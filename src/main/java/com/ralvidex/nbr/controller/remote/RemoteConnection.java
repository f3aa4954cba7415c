/*
 * Sends one protocol request to a remote transporter and waits until the transporter reports that
 * it has finished. There are three transports: a direct MINA session with an optional TLS filter,
 * a passive proxy where a TLS socket is tunnelled through a proxy socket after a signed
 * proxy-setup exchange, and an active proxy socket. Each transport runs the same loop: connect
 * with retries, write the request chunk by chunk, then wait while replies are fed to the shared
 * ExtendedIoHandler. The wait ends when the handler finishes, an error occurs, the transport
 * stalls, the execution timeout passes or the stop token is raised. The handler holds the result,
 * while per-instance counters record how many attempts may have reached the transporter so that
 * send can classify an abandoned request. Timeouts and retries are set through the fluent setters
 * before send, and the setters clamp values to plugin-wide minimums.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.proxy.utils.RemoteAccessProtocolFactory;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;
import com.ralvidex.proxy.active.protobuf.ActiveProxyProtobufUtils;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;
import com.ralvidex.proxy.connection.ProxyEndpointInfo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.proxy.session.ProxyTransporterIoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Fields such as retryInterval, stalled, writeUnconfirmed and possiblySentAttempts change while a
 * send runs and are not reset by send itself. After the first retry wait, retryInterval is
 * overwritten with secondaryRetryInterval, so any later wait on the same instance uses the
 * secondary value.
 */
public class RemoteConnection {
    private static final ArrayList<String> LOCAL_ADDRESSES = new ArrayList<String>();
    /**
     * Static state shared by every instance. doSend loads it lazily from PluginInfoService, and
     * DefaultX509TrustManager.verify reads it when a peer certificate is not self-signed. A null
     * CA certificate at that point yields CA_CERTIFICATE_ABSENT.
     */
    private static X509Certificate CACertificate = null;
    private static List<X509Certificate> intermCertificates = null;

    /**
     * Cipher suites enabled on the direct path's SslFilter. Tunnelled sockets in createSocket use
     * the lists from ProxyConnectionSocket instead.
     */
    private static final String[] ENABLED_CIPHERS = new String[] {
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
    };

    /**
     * The direct MINA path offers only TLS 1.2. The proxied sockets take their protocol list from
     * ProxyConnectionSocket.
     */
    private static final String[] ENABLED_PROTOCOLS = new String[] {
        "TLSv1.2"
    };

    /**
     * Both values are in milliseconds. RETRY_INTERVAL is the default for both retry intervals and
     * the pause between failed cancel writes. POLLING_INTERVAL caps every sleep or await slice, so
     * stop-token checks happen at least once per minute.
     */
    private static final long RETRY_INTERVAL = 60 * 1000l;
    private static final long POLLING_INTERVAL = 60 * 1000l;

    /**
     * These defaults are in seconds, unlike the millisecond intervals above. connect multiplies
     * connectTimeout by 1000, while writeTimeout and idleTimeout go straight into the MINA session
     * config, which takes seconds.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 90;
    private static final int DEFAULT_WRITE_TIMEOUT = 60;
    private static final int DEFAULT_IDLE_TIMEOUT = 5 * 60;

    /**
     * Bounds the inner cancel loop in waitCompletion. The check attemptCount++ >= 5 lets exactly
     * five write tries through before breaking.
     */
    private static final int CANCEL_ATTEMPT_MAX_NUMBER = 5;

    /**
     * A value of zero disables each mechanism: execTimeoutExceeded needs maxExecTimeout > 0, and
     * detectStall returns false when stallTimeout <= 0.
     */
    private static final long DEFAULT_MAX_EXEC_TIMEOUT = 0;
    private static final int DEFAULT_STALL_TIMEOUT = 0;

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    /**
     * Millisecond values used only when building the active proxy socket, whereas the instance
     * timeouts are held in seconds.
     */
    public static final int DEFAULT_ACTIVE_CONNECT_TIMEOUT = 90 * 1000;
    public static final int DEFAULT_ACTIVE_WRITE_TIMEOUT = 90 * 1000;

    /**
     * When a stop token is present, the passive reader's socket timeout is capped at this value so
     * the stop flag is checked at least every two seconds, even during a long read.
     */
    static final int PASSIVE_STOP_POLL_MILLIS = 2_000;

    /**
     * Upper bound in seconds for the proxy-setup reply wait, used in proxySetupTimeoutMillis.
     */
    static final long PROXY_SETUP_TIMEOUT_SECONDS = 300;

    /**
     * The single result holder for every transport. Its hasFinished, hasSucceeded and getError
     * values drive all the send loops, and resetResult clears it between attempts.
     */
    private final ExtendedIoHandler handler;

    /**
     * Serves two limits. It caps the number of send rounds (attempt < retries) and the number of
     * connect failures (a failure count above retries). With the default of 1, a send makes one
     * round, and that round makes up to two connect attempts.
     */
    private int retries;
    /**
     * Value in milliseconds. The first retry wait uses retryInterval, which is then replaced by
     * secondaryRetryInterval. connectWithRetries reads whichever value is current.
     */
    private long retryInterval;
    private long secondaryRetryInterval;

    /**
     * Held in seconds. stallTimeout is compared against whole seconds without progress, and
     * maxExecTimeout against whole seconds since the wait started.
     */
    private long connectTimeout;
    private long maxExecTimeout;
    private int writeTimeout;
    private int idleTimeout;
    private long stallTimeout;
    /**
     * Plugin-wide floors read once in the constructor. The connect, write and idle setters take
     * Math.max with them.
     */
    private final long minConnectTimeout;
    private final int  minWriteTimeout;
    private final int  minIdleTimeout;
    /**
     * A negative value disables stall detection entirely. A positive value replaces any positive
     * requested timeout. Zero keeps the requested value.
     */
    private final int  stallTimeoutOverride;
    /**
     * Set by detectStall during the current attempt and cleared when each attempt starts. It stops
     * an attempt that stalled from resetting the attempt counter, even if that attempt made
     * progress first.
     */
    private boolean stalled;

    /**
     * Monotonic clock for stall detection, so changes to the wall clock do not affect it. The
     * field is package-private and not final, so code in the package can replace the source.
     */
    LongSupplier monotonicNanos = System::nanoTime;

    /**
     * Read only by the direct path. When false, a raised stop flag in waitCompletion throws at
     * once without sending a cancel. The active proxy path sends a cancel regardless of this flag.
     */
    private boolean sendCancel;

    // Number of connect+write attempts that may have reached the transporter.
    // Only used to classify the outcome of an abandoned request.
    private int possiblySentAttempts;

    // Whether the write of the last attempt failed or timed out before the
    // transporter finished the request.
    private boolean writeUnconfirmed;

    // Allow at most one connect+write attempt per request.
    private boolean singleDispatch;

    /**
     * createSocket uses this set: for these hosts it opens a plain Socket unless the target is an
     * active direct connect.
     */
    private static final Set<String> LOCALHOST_ADDRESSES = Stream.of( "localhost", "127.0.0.1", "::1").collect( Collectors.toSet());
    /**
     * Reasons that make isCertificateFailure true, which stops active proxy connect retries. Both
     * certificateFailure and the trust manager produce reasons from this set.
     */
    private static final Set<ActionException.FailureReason> CERTIFICATE_FAILURE_REASONS = EnumSet.of(
            ActionException.FailureReason.CERTIFICATE_EXPIRED,
            ActionException.FailureReason.CERTIFICATE_NOT_YET_VALID,
            ActionException.FailureReason.CERTIFICATE_CHANGED,
            ActionException.FailureReason.CA_CERTIFICATE_ABSENT,
            ActionException.FailureReason.CERTIFICATE_FORGED,
            ActionException.FailureReason.CERTIFICATE_CHAIN_FORGED);
    /**
     * Caps the cause-chain walk in certificateCause, so a cyclic cause chain cannot loop forever.
     */
    private static final int MAX_CAUSE_DEPTH = 32;

    static {
        LOCAL_ADDRESSES.add("localhost");
        LOCAL_ADDRESSES.add("127.0.0.1");
        LOCAL_ADDRESSES.add("::1");
    }

    /**
     * The minimums must be read before the setters run, because the setters clamp against them.
     * Reversing the order would clamp against zero. tenantUuid is not stored.
     */
    public RemoteConnection(String tenantUuid, ExtendedIoHandler handler) {
        this.handler = handler;

        this.minConnectTimeout = PluginInfoService.getService().getTransporterMinConnectTimeout();
        this.minWriteTimeout   = PluginInfoService.getService().getTransporterMinWriteTimeout();
        this.minIdleTimeout    = PluginInfoService.getService().getTransporterMinIdleTimeout();
        this.stallTimeoutOverride = PluginInfoService.getService().getTransporterStallTimeout();

        // A single send round by default, with one extra connect attempt allowed by
        // connectAttemptsExhausted.
        this.retries = 1;
        this.retryInterval = secondaryRetryInterval = RETRY_INTERVAL;
        this.setMaxExecTimeout(DEFAULT_MAX_EXEC_TIMEOUT);
        // Stall detection stays disabled by default, whatever the override, because a requested
        // value of zero always maps to zero.
        this.setStallTimeout(DEFAULT_STALL_TIMEOUT);
        this.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        this.setWriteTimeout(DEFAULT_WRITE_TIMEOUT);
        this.setIdleTimeout(DEFAULT_IDLE_TIMEOUT);
        this.sendCancel = false;
    }

    /**
     * The value feeds both the connect retry decision and the send-round loop, so raising it
     * lengthens both.
     */
    public RemoteConnection setConnectRetries(int retries) {
        this.retries = retries;
        return this;
    }

    /**
     * Sets both the first and later retry waits to the same number of milliseconds.
     */
    public RemoteConnection setConnectRetryInterval(long interval) {
        secondaryRetryInterval = retryInterval = interval;
        return this;
    }

    public RemoteConnection setConnectRetryInterval(long interval, long secondaryInterval) {
        retryInterval = interval;
        secondaryRetryInterval = secondaryInterval;
        return this;
    }

    public RemoteConnection setMaxExecTimeout(long timeout) {
        this.maxExecTimeout = timeout;
        return this;
    }

    public RemoteConnection setStallTimeout(int timeout) {
        // Example: with override 0 and timeout 120, the result is 120. With override 30 and
        // timeout 120, it is 30. With override -1 it is 0, and with timeout 0 it is 0 whatever the
        // override.
        if (timeout <= 0) {
            this.stallTimeout = 0;
        } else if (stallTimeoutOverride < 0) {
            this.stallTimeout = 0;
        } else {
            this.stallTimeout = stallTimeoutOverride > 0 ? stallTimeoutOverride : timeout;
        }
        return this;
    }

    /**
     *
     * @param timeout  timeout in seconds
     * @return the current object
     */
    public RemoteConnection setConnectTimeout(int timeout) {
        // Example: with a minimum of 120 and a request of 90, the timeout becomes 120. A request
        // below the minimum is silently raised.
        this.connectTimeout = Math.max( minConnectTimeout, timeout);
        return this;
    }

    /**
     *
     * @param timeout  timeout in seconds
     * @return the current object
     */
    public RemoteConnection setWriteTimeout(int timeout) {
        // The value is in seconds. writeRequest waits up to this many seconds per chunk, and the
        // MINA session gets the same value.
        this.writeTimeout = Math.max( minWriteTimeout, timeout);
        return this;
    }

    /**
     *
     * @param timeout  timeout in seconds
     * @return the current object
     */
    public RemoteConnection setIdleTimeout(int timeout) {
        // The value is in seconds. It becomes the reader idle time of MINA sessions and, converted
        // to milliseconds, the read timeout of the passive path.
        this.idleTimeout = Math.max(minIdleTimeout, timeout);
        return this;
    }

    /**
     * Affects only waitCompletion on the direct path.
     */
    public RemoteConnection setSendCancel(boolean sendCancel) {
        this.sendCancel = sendCancel;
        return this;
    }

    /**
     * When true, writeRequest refuses a closed or closing session before counting an attempt, and
     * no new round starts once possiblySentAttempts is above zero.
     */
    public RemoteConnection setSingleDispatch(boolean singleDispatch) {
        this.singleDispatch = singleDispatch;
        return this;
    }

    public boolean isSingleDispatch() {
        return singleDispatch;
    }

    // A dispatch-once request must not enter another attempt once a connect or
    // write may already have reached the transporter.
    boolean mayDispatchAgain() {
        // Example: with singleDispatch true and one counted attempt, this returns false and the
        // send loops stop. With singleDispatch false, it always returns true.
        return !singleDispatch || possiblySentAttempts == 0;
    }

    /**
     * Only exceptions still marked UNDETERMINED are classified. A disposition set deeper down is
     * kept. The counter and the handler state read here are the values left by the last attempt.
     */
    public void send(
            Transporter host,
            Request.Builder request,
            IStopToken stopToken) throws ActionException {
        try {
            doSend(host, request, stopToken);
        } catch (ActionException ex) {
            if (ex.getDisposition() == ActionException.Disposition.UNDETERMINED) {
                ex.setDisposition(classify(possiblySentAttempts, handler.hasDefinitiveReply()));
            }
            throw ex;
        }
    }

    // Classify the outcome of a request once all sending attempts are over.
    static ActionException.Disposition classify(int possiblySentAttempts, boolean definitiveReply) {
        // The counter grows once per writeRequest or writeRequestProxy call, before any bytes are
        // written, so a write that failed at once still counts as possibly sent.
        if (possiblySentAttempts == 0) {
            // Nothing ever reached the transporter.
            return ActionException.Disposition.NOT_SENT;
        }
        if (possiblySentAttempts == 1 && definitiveReply) {
            // Only the first attempt reached the transporter and the transporter
            // explicitly decided the result.
            return ActionException.Disposition.REJECTED;
        }
        // Example: two counted attempts with a definitive reply give UNKNOWN, because the first
        // attempt may also have been acted on. One attempt without a definitive reply also gives
        // UNKNOWN.
        return ActionException.Disposition.UNKNOWN;
    }

    int getPossiblySentAttempts() {
        return possiblySentAttempts;
    }

    public boolean isLastAttemptWriteUnconfirmed() {
        return writeUnconfirmed;
    }

    private void doSend(
            Transporter host,
            Request.Builder request,
            IStopToken stopToken) throws ActionException {
        // The debug flag is ORed in only when it is missing, so repeated sends do not change the
        // flags further.
        if (host.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG
            && !PrimaryProtocolExtender.isDebugFlag( request.getFlags())){
            request.setFlags( request.getFlags() | PrimaryProtocolExtender.debugLogFlag());
        }

        try {
            // Exceptions here are printed and swallowed, so the send goes on with whatever
            // certificate state the static fields already held, possibly null.
            if (!PluginInfoService.getService().isCACertificateRead()) {
                        CACertificate = PluginInfoService.getService().getCACertificate();
            }
            if (!PluginInfoService.getService().isIntermCertificateRead()) {
                intermCertificates = PluginInfoService.getService().getCerificatesFromChain();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Checked before signing and connecting, so a stop raised before the send costs no network
        // work.
        checkStopped( stopToken);

        // With preshared keys enabled, a host that has a fingerprint but no usable key is refused
        // before the request is signed.
        if (PluginInfoService.getService().isPresharedKeyEnabled() && host.getFingerprint() != null && !ProtobufRequestUtils.hasUsableKey(host.getKey())) {
            throw new ActionException(FailureReason.CONNECTION_NOT_SECURE);
        }
        // The first signature is made here. Each retry signs again after updateRequest, because
        // the request changes between attempts.
        host.sign( request);

        PluginInfoService.getService().debug(Component.GENERAL, request);

        // Without proxy info and without the active-direct flag, the request goes through
        // sendNormal. The host's own fields are copied into proxy info so that the active proxy
        // path can be reused.
        TransporterHostProxyInfo transporterHostProxyInfo = host.getInfo().getTransporterHostProxyInfo();
        // Active direct connect without proxy info: the host itself acts as the proxy
        if (transporterHostProxyInfo == null && host.getInfo().isActiveDirectConnect()) {
            transporterHostProxyInfo = new TransporterHostProxyInfo(
                host.getInfo().getHost(),
                host.getInfo().getPort(),
                host.getInfo().getKey(),
                host.getInfo().getFingerprint(),
                host.getInfo().getUuid(),
                host.getInfo().isActiveDirectConnect(),
                host.getInfo().getInternalPort(),
                host.getInfo().isSupportsBottleneckDetection());
        }
        // Chooses the transport: active proxy info goes to sendViaActiveProxy, other proxy info to
        // sendViaPassiveProxy, and no proxy info to a direct MINA connection.
        if (Objects.nonNull(transporterHostProxyInfo)) {
            if (transporterHostProxyInfo.isActiveDirectConnect()) {
                sendViaActiveProxy(host, request, stopToken, transporterHostProxyInfo);
            } else {
                sendViaPassiveProxy(host, request, stopToken, transporterHostProxyInfo);
            }

        } else {
            sendNormal(host, request, stopToken);
        }
    }

    public void sendNormal(
            Transporter host,
            Request.Builder request,
            IStopToken stopToken) throws ActionException {

        // Counts rounds that ended without the handler finishing. A round that made progress
        // without stalling sets it back to zero.
        int attempt = 0;
        RemoteNodeHolder nodeHolder;

        do {
            // Per-attempt flags are cleared first, so the failure log and the progress test
            // reflect only this attempt.
            stalled = false;
            writeUnconfirmed = false;
            // A connect failure that survives connectWithRetries leaves the method here.
            // nodeHolder is not yet assigned, so there is nothing to dispose.
            nodeHolder = doConnect( host, stopToken);
            try {
                // waitCompletion runs only when every chunk was written. A false result with the
                // handler still unfinished means the transporter may hold a partial or complete
                // request whose outcome is unknown.
                if (writeRequest( request, stopToken, nodeHolder)) {
                    waitCompletion(host, request, stopToken, nodeHolder);
                } else if (! handler.hasFinished()) {
                    // Request may have been sent, but completion was not
                    // confirmed.
                    this.writeUnconfirmed = true;
                    PluginInfoService.getService().warn(Component.TRANSPORTER,
                            "Write request failed or timed out, sleep for 1s");
                    try {
                        Thread.sleep( 1000l);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                // Runs even when waitCompletion throws, so the connector and session of every
                // attempt are released.
                nodeHolder.dispose();
            }

            // Only an unfinished handler starts retry handling. A finished handler, even one that
            // failed, ends the loop.
            if (!handler.hasFinished()) {
                ++attempt;

                if ((attempt < retries) && mayDispatchAgain()) {
                    // Example: with retryInterval 150000, the loop sleeps 60000, 60000 and then
                    // 30000 ms. After that, every later wait uses secondaryRetryInterval.
                    long remainingRetryInterval = retryInterval;
                    retryInterval = secondaryRetryInterval;

                    // If the stop flag is raised during a sleep, this loop exits quietly. The next
                    // connectWithRetries call then throws StoppedActionException from its own stop
                    // check.
                    while ((remainingRetryInterval > 0) &&
                            (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
                        checkStopped( stopToken);

                        try {
                            Thread.sleep( Math.min( remainingRetryInterval, POLLING_INTERVAL));
                        } catch (InterruptedException e) {
                        }
                        remainingRetryInterval -= POLLING_INTERVAL;
                    }

                    // The update must come before signing, so the signature covers the changed
                    // request.
                    handler.updateRequest( request);
                    host.sign( request);

                    // A round that made progress without stalling resets the counter, so retries
                    // can go on without limit as long as each attempt advances.
                    if (handler.hadProgress() && (false == stalled)) {
                        // The transporter made progress without stalling: reset attempt to retry indefinitely
                        attempt = 0;
                    }

                    // Clears the previous attempt's result so the next round starts unfinished.
                    handler.resetResult();
                }
            }
        } while (!handler.hasFinished() && (attempt < retries) && mayDispatchAgain());

        // Reached when the loop ended without success. The error thrown depends on the handler's
        // error and on whether the stop flag was raised.
        if (!handler.hasSucceeded()) {
            // Log the request properties on failure
            PluginInfoService.getService().info(Component.GENERAL, "Send request properties when failure: " +
                                                "[requestid: {0}, command: {1}, retries: {2}, retryInterval: {3}, secondaryRetryInterval: {4}, " +
                                                "connectTimeout: {5}, writeTimeout: {6}, idleTimeout: {7}, maxExecTimeout: {8}, " +
                                                "minConnectTimeout: {9}, minWriteTimeout: {10}, minIdleTimeout: {11}, " +
                                                "attempt: {12}, stallTimeout: {13}, stalled: {14}]",
                                                request.getId(), request.getCommand(), retries, retryInterval, secondaryRetryInterval,
                                                connectTimeout, writeTimeout, idleTimeout, maxExecTimeout,
                                                minConnectTimeout, minWriteTimeout, minIdleTimeout,
                                                attempt, stallTimeout, stalled);

            if (null != handler.getError()) {
                // A stopped error or a TLS handshake cause, without a stop from the caller, is
                // reported as a generic connection failure. The handler's hint is kept if it has
                // one, otherwise the host is used.
                if (((handler.getError() instanceof StoppedActionException) ||
                     (handler.getError().getCause() instanceof SSLHandshakeException)) &&
                    (Objects.isNull( stopToken) || !stopToken.getStopFlag())) {
                    // Changing possible connection error exceptions to transporter connection error exception
                    throw new ActionException(
                        FailureReason.TRANSPORTER_CONNECTION,
                        "Transporter process terminated").setHint(handler.getError().getHint() != null ? handler.getError().getHint() : host.getHost());
                } else {
                    throw handler.getError();
                }
            } else {
                // With no recorded error, a raised stop flag becomes StoppedActionException and
                // anything else becomes a lost-connection failure.
                if (Objects.nonNull( stopToken) && stopToken.getStopFlag()) {
                    throw new StoppedActionException();
                } else {
                    throw new ActionException(
                        FailureReason.TRANSPORTER_CONNECTION,
                        "The connection to the transporter was lost during the operation. Please try again or contact Support.");
                }
            }
        }
    }

    private void waitCompletion(Transporter transporter, Request.Builder mainRequest, IStopToken stopToken, RemoteNodeHolder nodeHolder) throws ActionException {
        // If the session is already gone after the write, the method returns, and sendNormal's
        // retry logic decides what comes next.
        if (!nodeHolder.getSession().isConnected()) {
            return;
        }

        // A cancel is written at most once per wait. After it has been sent, the next pass that
        // sees the stop flag throws StoppedActionException.
        boolean cancelHasBeenSent = false;

        long waitStart = System.currentTimeMillis();
        CloseFuture close = nodeHolder.getSession().getCloseFuture();
        // Resets the stall clock so the connect and write time is not counted as lack of progress.
        handler.markAdvance();

        do {
            try {
                // The wait ends only when the session closes, the execution timeout passes, a
                // stall is detected or a stop throws. The handler finishing does not end it by
                // itself.
                final long timeout = directPollMillis(maxExecTimeout, System.currentTimeMillis() - waitStart);
                close.await(timeout);
            } catch (InterruptedException e) {
            }

            if (execTimeoutExceeded(waitStart, System.currentTimeMillis(), maxExecTimeout)) {
                throw new ActionException(FailureReason.TRANSPORTER_COMMAND_TIMEOUT);
            }

            if (detectStall(nodeHolder)) {
                return;
            }

            if (Objects.nonNull( stopToken) && stopToken.getStopFlag()) {
                // Throws at once when cancels are disabled or one has already been sent. Otherwise
                // it tries to send a cancel and keeps waiting for the session to close.
                if (cancelHasBeenSent || !sendCancel) {
                    throw new StoppedActionException();
                }
                int attemptCount = 0;
                while (true) {
                    if (attemptCount++ >= CANCEL_ATTEMPT_MAX_NUMBER) {
                        break;
                    }

                    // A dropped session is reconnected with a null stop token, so the already
                    // raised stop flag does not abort the reconnect. The new connector and session
                    // are moved onto the existing holder so the outer dispose releases them.
                    if (!nodeHolder.getSession().isConnected()) {
                        PluginInfoService.getService().warn(Component.TRANSPORTER, "Previous close state: " + close.isClosed());
                        if (!close.isClosed()) {
                            nodeHolder.dispose();
                            PluginInfoService.getService().warn(Component.TRANSPORTER, "Previous close state after disposing: " + close.isClosed());
                        }

                        PluginInfoService.getService().warn(Component.TRANSPORTER, "Reconnect on Cancel");

                        RemoteNodeHolder newNodeHolder = doConnect(transporter, null);
                        nodeHolder.setConnector(newNodeHolder.getConnector());
                        nodeHolder.setSession(newNodeHolder.getSession());

                        close = nodeHolder.getSession().getCloseFuture();
                    }

                    // The cancel carries only the main request's id and the cancel command, and it
                    // is signed on its own.
                    Request.Builder cancelRequest = prepareCancelRequest(mainRequest, transporter);
                    transporter.sign(cancelRequest);
                    if (writeRequest(cancelRequest, null, nodeHolder)) {
                        cancelHasBeenSent = true;
                        break;
                    } else {
                        // Each failed cancel write pauses RETRY_INTERVAL. After five failures the
                        // loop breaks with cancelHasBeenSent still false, so the next outer pass
                        // tries again.
                        try {
                            Thread.sleep(RETRY_INTERVAL);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
            }
        } while (!close.isClosed());
    }

    // Checks the handlers progress clock and, if no advance happened
    // within the configured window, closes the node session so the blocked
    // loop in waitCompletion unwinds instead of hanging forever.
    boolean detectStall( RemoteNodeHolder nodeHolder) {
        IoSession session = nodeHolder.getSession();
        return detectStall( session.getRemoteAddress(), session::closeNow);
    }

    // Proxied sessions are driven by a blocking reader loop owning the
    // proxied socket, so a stall is detected from its receive path and the
    // socket is closed to unblock that loop.
    private boolean detectStallOnProxy( RemoteNodeHolder nodeHolder) {
        Socket socket = nodeHolder.getTargetSocket();
        return detectStall( socket.getRemoteSocketAddress(), () -> closeQuietly( socket));
    }

    /**
     * Returns true as soon as the window is exceeded, which ends the caller's wait. The warning is
     * logged and the session closed only when handler.recordStall returns true. Example: with
     * stallTimeout 120 and the last advance 121.5 s ago, stalledSeconds is 121, and 121 > 120 is a
     * stall.
     */
    private boolean detectStall( Object remoteAddress, Runnable closeSession) {
        if (stallTimeout <= 0) {
            return false;
        }
        long stalledSeconds = stalledSeconds( handler.getLastAdvanceNanos(), monotonicNanos.getAsLong());
        if (!stallExceeded( stallTimeout, stalledSeconds)) {
            return false;
        }
        stalled = true;
        if (handler.recordStall( remoteAddress, stalledSeconds)) {
            PluginInfoService.getService().warn(Component.TRANSPORTER,
                    "Session \"{0}\" reported no progress for {1}s (limit {2}s), treating the transporter as unresponsive: {3}",
                    handler.id, stalledSeconds, stallTimeout, remoteAddress);
            closeSession.run();
        }
        return true;
    }

    static long stalledSeconds( long lastAdvanceNanos, long nowNanos) {
        // Uses floor division. An elapsed time of zero or less, such as a last advance stamped
        // after now, counts as zero seconds. Example: 2,900,000,000 ns gives 2.
        long elapsedNanos = nowNanos - lastAdvanceNanos;
        return elapsedNanos <= 0 ? 0 : elapsedNanos / NANOS_PER_SECOND;
    }

    static boolean stallExceeded( long stallTimeout, long stalledSeconds) {
        // Strictly greater than: an upload that progressed exactly at the
        // limit is not yet stalled.
        return stallTimeout > 0 && stalledSeconds > stallTimeout;
    }

    /**
     * A failed close is only logged at debug level. The stall result stands either way.
     */
    private static void closeQuietly( Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            PluginInfoService.getService().debug(Component.TRANSPORTER,
                    "Failed to close the socket of a stalled proxied session", e);
        }
    }

    void waitCompletionPassiveProxy(Transporter transporter, Request.Builder mainRequest, IStopToken stopToken, RemoteNodeHolder nodeHolder) throws Exception {
        // Unlike the direct path, each pass reads one status. Any read exception, including an
        // idle timeout, ends the wait by throwing rather than by returning.
        if (!nodeHolder.getTargetSocket().isConnected()) {
            return;
        }

        long waitStart = System.currentTimeMillis();

        handler.markAdvance();

        while (true) {
            // The stop flag is checked before every read, and the read itself also polls it
            // through StopAwareInputStream.
            checkStopped(stopToken);

            long now = System.currentTimeMillis();
            if (execTimeoutExceeded(waitStart, now, maxExecTimeout)) {
                throw new ActionException(FailureReason.TRANSPORTER_COMMAND_TIMEOUT);
            }

            try {
                PrimaryProtocol.Status protoBufData = read(
                        nodeHolder.getTargetSocket(),
                        passiveReadTimeoutMillis(idleTimeout, maxExecTimeout, now - waitStart),
                        stopToken);
                // Each decoded status gets a fresh ProxyTransporterIoSession before it is handed
                // to the handler.
                handler.messageReceived(new ProxyTransporterIoSession(), protoBufData);
            } catch (IOException ex) {
                // Both a stop seen inside the stream and a stop flag raised while blocked become
                // StoppedActionException, which sendViaPassiveProxy passes through unchanged.
                if (ex instanceof PassiveReadStoppedException || isStopRequested(stopToken)) {
                    throw new StoppedActionException();
                }
                if (!isSocketTimeout(ex)) {
                    throw ex;
                }
                // A socket timeout that crosses the execution limit becomes
                // TRANSPORTER_COMMAND_TIMEOUT. Any other timeout is rethrown and later mapped to
                // TRANSPORTER_CONNECTION_TIMEDOUT.
                if (execTimeoutExceeded(waitStart, System.currentTimeMillis(), maxExecTimeout)) {
                    throw new ActionException(FailureReason.TRANSPORTER_COMMAND_TIMEOUT, ex);
                }
                throw ex;
            }

            if (detectStallOnProxy(nodeHolder)) {
                return;
            }

            if (handler.hasFinished()) {
                return;
            }
        }
    }

    static int passiveReadTimeoutMillis( int idleTimeoutSeconds, long maxExecTimeoutSeconds, long elapsedMillis) {
        // Example: with idle 300 s, execution limit 600 s and 550000 ms elapsed, the remaining
        // time is 600000 - 550000 + 1000 = 51000, and the minimum with 300000 is 51000. The read
        // then times out at 601000 ms, exactly when execTimeoutExceeded turns true.
        long idleTimeoutMillis = timeoutMillis( idleTimeoutSeconds);
        if (maxExecTimeoutSeconds <= 0) {
            return socketTimeoutMillis( idleTimeoutMillis);
        }

        long maxExecTimeoutMillis = timeoutMillis( maxExecTimeoutSeconds);
        long remainingExecTimeoutMillis = maxExecTimeoutMillis == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : Math.max( 1L, maxExecTimeoutMillis - Math.max( 0L, elapsedMillis) + 1000L);
        // With no idle timeout, only the execution budget applies. With neither set, the result is
        // 0, which blocks the socket without limit.
        long timeoutMillis = idleTimeoutMillis <= 0
                ? remainingExecTimeoutMillis
                : Math.min( idleTimeoutMillis, remainingExecTimeoutMillis);
        return socketTimeoutMillis( timeoutMillis);
    }

    private static long timeoutMillis( long timeoutSeconds) {
        // Non-positive values give 0. TimeUnit.toMillis saturates at Long.MAX_VALUE instead of
        // overflowing.
        if (timeoutSeconds <= 0) {
            return 0;
        }
        return TimeUnit.SECONDS.toMillis( timeoutSeconds);
    }

    private static int socketTimeoutMillis( long timeoutMillis) {
        // Narrows the value to an int for Socket.setSoTimeout. A value of 0 there means wait
        // forever.
        if (timeoutMillis <= 0) {
            return 0;
        }
        return (int)Math.min( timeoutMillis, Integer.MAX_VALUE);
    }

    static int connectTimeoutMillis( long connectTimeout) {
        // Example: 90 seconds becomes 90000 ms. Zero or less becomes 0.
        return socketTimeoutMillis( timeoutMillis( connectTimeout));
    }

    static int stopPollTimeoutMillis( int readTimeoutMillis) {
        // Example: a read timeout of 0 gives 2000, a read timeout of 500 gives 500, and 51000
        // gives 2000.
        return readTimeoutMillis <= 0 ? PASSIVE_STOP_POLL_MILLIS : Math.min( readTimeoutMillis, PASSIVE_STOP_POLL_MILLIS);
    }

    // Waits up to PROXY_SETUP_TIMEOUT_SECONDS, and never less than the connect
    // timeout, for the proxy setup reply; a positive idle timeout may shorten
    // the wait, but not below the connect timeout.
    static int proxySetupTimeoutMillis( long connectTimeout, int idleTimeoutSeconds) {
        // Example: with connect 90 and idle 300, the result is 300 s. With connect 90 and idle 60,
        // it is 90 s. With connect 400 and idle 0, it is 400 s.
        long effectiveConnectTimeout = Math.max( connectTimeout, PROXY_SETUP_TIMEOUT_SECONDS);
        if (idleTimeoutSeconds > 0) {
            effectiveConnectTimeout = Math.max( connectTimeout, Math.min( effectiveConnectTimeout, idleTimeoutSeconds));
        }
        return socketTimeoutMillis( timeoutMillis( effectiveConnectTimeout));
    }

    static boolean isStopRequested( IStopToken stopToken) {
        // Has the same test as checkStopped but returns a result instead of throwing.
        return Objects.nonNull( stopToken) && Boolean.TRUE.equals( stopToken.getStopFlag());
    }

    static boolean execTimeoutExceeded( long waitStart, long now, long maxExecTimeout) {
        // Uses whole seconds and a strict comparison. Example: with a limit of 600, an elapsed
        // 600999 ms gives 600 and is not exceeded, while 601000 ms gives 601 and is.
        return (maxExecTimeout > 0) && ((now - waitStart) / 1000 > maxExecTimeout);
    }

    static long directPollMillis( long maxExecTimeoutSeconds, long elapsedMillis) {
        // Example: with a limit of 600 s and 570000 ms elapsed, 30000 ms remain, so the wait is
        // 31000 ms and ends just after the limit. At 650000 ms elapsed, the value drops to the 1
        // ms floor.
        if (maxExecTimeoutSeconds <= 0) {
            return POLLING_INTERVAL;
        }
        long leftMillis = TimeUnit.SECONDS.toMillis( maxExecTimeoutSeconds) - Math.max( 0, elapsedMillis);
        if (leftMillis >= POLLING_INTERVAL) {
            return POLLING_INTERVAL;
        }
        return Math.max( 1, Math.min( POLLING_INTERVAL, leftMillis + 1000));
    }

    static boolean isExecTimeout( Throwable error) {
        // Lets callers pass an execution-timeout error through unchanged instead of wrapping it as
        // a connection failure.
        return (error instanceof ActionException)
                && ActionException.FailureReason.TRANSPORTER_COMMAND_TIMEOUT == ((ActionException)error).getReason();
    }

    static boolean isSocketTimeout(Throwable error) {
        // Walks the cause chain. The self-cause test stops chains whose last element points to
        // itself.
        Throwable current = error;
        while (current != null) {
            if (current instanceof SocketTimeoutException) {
                return true;
            }
            Throwable cause = current.getCause();
            if (cause == current) {
                break;
            }
            current = cause;
        }
        return false;
    }

    // Waits till the transporter confirms the previously sent request.
    // nodeHolder parameter must be provided. Note that there is no external session control from this method, all session control commands will be sent and received from within this method.
    private void waitCompletionActiveProxy(Transporter transporter, TransporterHostProxyInfo transporterHostProxyInfo, Request.Builder mainRequest, IStopToken stopToken, RemoteNodeHolder nodeHolder) throws Exception {
        // A socket that is not connected returns at once, leaving the retry decision to
        // sendViaActiveProxy.
        if (!nodeHolder.getTargetSocket().isConnected()) {
            // Session already closed
            return;
        }

        boolean cancelHasBeenSent = false;
        long waitStart = System.currentTimeMillis();
        handler.markAdvance();

        while (true) {

            if (execTimeoutExceeded(waitStart, System.currentTimeMillis(), maxExecTimeout)) {
                // We do not send a cancel signal upon timeout.
                throw new ActionException(FailureReason.TRANSPORTER_COMMAND_TIMEOUT);
            }

            // Blocks until a whole status arrives or the socket read fails. The stop flag and the
            // stall check are looked at only after a status has been read.
            PrimaryProtocol.Status protoBufData = ActiveProxyProtobufUtils.readProtobufStatus(nodeHolder.getTargetSocket().getInputStream());
            handler.messageReceived(new ProxyTransporterIoSession(), protoBufData);

            // Exit if the inner session reports a stall (mirrors the direct-connect waitCompletion loop).
            if (detectStallOnProxy(nodeHolder)) {
                break;
            }

            // Send cancel signal
            if (stopToken != null && stopToken.getStopFlag() && !cancelHasBeenSent) {
                Request.Builder cancelRequest = prepareCancelRequest(mainRequest, transporter);
                transporter.sign(cancelRequest);

                ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} cancel request: {2}", transporterHostProxyInfo.getUuid(), getActiveSessionId(nodeHolder), PluginInfoService.getService().getRequestDump(cancelRequest)));
                if (!sendCancelRequest(cancelRequest, nodeHolder)) {
                    throw new Exception("Failed to send cancel request");
                }

                cancelHasBeenSent = true;
            }

            if (handler.hasFinished()) {
                break;
            }
        }

        // The completion log entry is written only when a proxy socket is present.
        if (nodeHolder != null && nodeHolder.getProxySocket() != null) {
            ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} waits completion finished: {2}", transporterHostProxyInfo.getUuid(), getActiveSessionId(nodeHolder), handler.hasFinished()));
        }
    }

    private static long getActiveSessionId(RemoteNodeHolder nodeHolder) {
        // Gives -1 when the proxy socket is missing, is not a ProxyConnectionSocket, or has no
        // session. The value is used only in log lines.
        long sessionId = -1;
        try {
            sessionId = ((ProxyConnectionSocket) nodeHolder.getProxySocket()).getIOSession().getId();
        } catch (Throwable t) {
        }
        return sessionId;
    }

    private boolean sendCancelRequest(Request.Builder cancelRequest, RemoteNodeHolder nodeHolder) {
        // Any write exception is logged and turned into false, so the caller decides how to fail.
        try {
            return writeRequestProxy(cancelRequest, null, nodeHolder);
        } catch (Exception e) {
            PluginInfoService.getService().error(Component.TRANSPORTER, "Error sending cancel request: " + e.getMessage(), e);
            return false;
        }
    }

    // Returns false if the request could not be written, also if the session has been closed in the meantime.
    boolean writeRequest(Request.Builder request, IStopToken stopToken, RemoteNodeHolder nodeHolder) throws ActionException {
        // This check comes before the counter, so a session that was already closed does not count
        // as possibly sent.
        if (singleDispatch && (nodeHolder.getSession().isClosing() || !nodeHolder.getSession().isConnected())) {
            return false;
        }

        boolean attemptCounted = false;

        do {
            // Count once per request, not once per chunk.
            if (!attemptCounted) {
                attemptCounted = true;
                ++possiblySentAttempts;
            }

            // Each built chunk is awaited for up to writeTimeout seconds in 60-second slices.
            // Example: for 150 s, the waits are 60, 60 and 30 s. nextRequestChunk changes the
            // request to the next chunk and ends the loop when nothing is left.
            WriteFuture write = nodeHolder.getSession().write(request.build());

            long interval = writeTimeout * 1000l;
            do {
                checkStopped( stopToken);

                try {
                    write.await( Math.min( interval, POLLING_INTERVAL));
                } catch (InterruptedException ex) {
                }
                interval -= POLLING_INTERVAL;
            } while (!write.isDone() && (interval > 0));

            // A write that has not completed in time gives false, even though some bytes may
            // already be on the wire.
            if (!write.isWritten()) {
                return false;
            }
        } while (!handler.hasFinished() && handler.nextRequestChunk(request));
        return true;
    }

    boolean writeRequestProxy(Request.Builder request, IStopToken stopToken, RemoteNodeHolder nodeHolder) throws Exception {
        // The write is synchronous on the socket stream, with no timeout loop. An IOException goes
        // to the caller, and a normal return is always true.
        boolean attemptCounted = false;
        do {
            // Count once per request, not once per chunk.
            if (!attemptCounted) {
                attemptCounted = true;
                ++possiblySentAttempts;
            }

            write(nodeHolder.getTargetSocket(), request.build());
        } while (!handler.hasFinished() && handler.nextRequestChunk(request));
        return true;
    }

    static boolean connectAttemptsExhausted( int failedAttempts, int retries) {
        // Example: with retries 1, the first failure leads to another try and the second failure
        // stops, so retries + 1 connect attempts are made.
        return failedAttempts > retries;
    }

    static boolean shouldRetryConnect( ActionException ex, int failedAttempts, int retries) {
        // An INTERNAL_ERROR, such as a failure to build the SSL context in connect, is never
        // retried.
        return ex.getReason() != ActionException.FailureReason.INTERNAL_ERROR
                && !connectAttemptsExhausted( failedAttempts, retries);
    }

    static boolean shouldRetryActiveProxyConnect( ActionException ex, int failedAttempts, int retries) {
        // A certificate problem reported by the active proxy path is permanent
        return !isCertificateFailure( ex)
                && ex.getReason() != ActionException.FailureReason.INTERNAL_ERROR
                && !connectAttemptsExhausted( failedAttempts, retries);
    }

    static boolean isCertificateFailure(ActionException ex) {
        // Looks only at the direct cause or the reason. activeProxyConnectFailure has already
        // mapped deeper certificate causes to reasons in CERTIFICATE_FAILURE_REASONS.
        return (ex.getCause() instanceof CertificateException)
                || CERTIFICATE_FAILURE_REASONS.contains(ex.getReason());
    }

    // Returns the innermost CertificateException of the cause chain,
    // scanning at most MAX_CAUSE_DEPTH levels.
    static CertificateException certificateCause(Throwable t) {
        CertificateException found = null;
        int depth = 0;
        Throwable cause = t;
        // found is overwritten at each match, so the deepest one wins. Example: for
        // ActionException, then CertificateException, then CertificateExpiredException, it returns
        // the expired one.
        while (cause != null && depth < MAX_CAUSE_DEPTH) {
            if (cause instanceof CertificateException) {
                found = (CertificateException)cause;
            }
            cause = cause.getCause();
            depth++;
        }
        return found;
    }

    // Maps a certificate failure to its failure reason; any other certificate
    // failure becomes a critical transporter connection failure.
    static ActionException certificateFailure(CertificateException e) {
        // The subtype tests come first, so a known cause gets its specific reason. Everything else
        // falls through to a critical connection failure that keeps the message, or the reason's
        // default message when the message is null.
        if (e instanceof CertificateExpiredException) {
            return new ActionException(FailureReason.CERTIFICATE_EXPIRED, e);
        }
        if (e instanceof CertificateNotYetValidException) {
            return new ActionException(FailureReason.CERTIFICATE_NOT_YET_VALID, e);
        }
        if (e instanceof FingerprintMismatchException) {
            return new ActionException(FailureReason.CERTIFICATE_CHANGED, e);
        }
        String message = e.getMessage() != null
                ? e.getMessage()
                : FailureReason.TRANSPORTER_CONNECTION.getMessage();
        ActionException failure = new ActionException(FailureReason.TRANSPORTER_CONNECTION, message, e);
        failure.setCritical(true);
        return failure;
    }

    static ActionException activeProxyConnectFailure(Throwable t, String hint) {
        // Example: an IOException with the message "Read timed out" maps to
        // TRANSPORTER_CONNECTION_TIMEDOUT, as does the proxy-mode refusal from enableProxyMode.
        // The substring matches are case-sensitive.
        CertificateException certificateCause = certificateCause(t);
        if (certificateCause != null) {
            return certificateFailure(certificateCause).setHint(hint);
        }
        String reason = t.getMessage();
        if ((t instanceof IOException)
                && reason != null
                && (reason.contains("timed out") || reason.contains("transporter proxy mode"))) {
            return new ActionException(FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT, reason)
                    .setHint(hint);
        }
        return new ActionException(FailureReason.TRANSPORTER_CONNECTION, reason)
                .setHint(hint);
    }

    /**
     * A CertificateException subtype, so it travels through certificate handling and
     * certificateFailure maps it to CERTIFICATE_CHANGED.
     */
    static final class FingerprintMismatchException extends CertificateException {

        private static final long serialVersionUID = 1L;

        FingerprintMismatchException() {
            super("Fingerprint mismatch");
        }
    }

    /**
     * The connect step and the retry rule are abstracted so one retry loop serves all three
     * transports.
     */
    interface ConnectAttempt {
        RemoteNodeHolder connect() throws ActionException;
    }

    interface RetryDecision {
        boolean shouldRetry( ActionException ex, int failedAttempts, int retries);
    }

    /**
     * StoppedActionException is an ActionException, so its catch must come first to be rethrown
     * without a retry. The wait between attempts uses the current retryInterval, which this method
     * does not swap.
     */
    RemoteNodeHolder connectWithRetries(
            ConnectAttempt connect,
            RetryDecision retryDecision,
            IStopToken stopToken) throws ActionException {
        checkStopped( stopToken);

        int attempt = 0;
        while (true) {
            try {
                return connect.connect();
            } catch (StoppedActionException ex) {
                throw ex;
            } catch (ActionException ex) {
                ++attempt;

                if (!retryDecision.shouldRetry( ex, attempt, retries)) {
                    throw ex;
                }

                long remainingRetryInterval = retryInterval;
                // Example: with retryInterval 90000, the sleeps are 60000 and 30000 ms, with a
                // stop check before each.
                while (remainingRetryInterval > 0) {
                    checkStopped( stopToken);

                    try {
                        Thread.sleep( Math.min( remainingRetryInterval, POLLING_INTERVAL));
                    } catch (InterruptedException e) {
                    }
                    remainingRetryInterval -= POLLING_INTERVAL;
                }
            }
        }
    }

    private RemoteNodeHolder doConnect( Transporter host, IStopToken stopToken) throws ActionException {
        // The direct path retries on any failure except INTERNAL_ERROR.
        return connectWithRetries(() -> connect( host), RemoteConnection::shouldRetryConnect, stopToken);
    }

    private RemoteNodeHolder doConnectPassiveProxy(
            Transporter host,
            IStopToken stopToken,
            TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
        return connectWithRetries(
                () -> connectProxy( host, transporterHostProxyInfo, stopToken),
                RemoteConnection::shouldRetryConnect,
                stopToken);
    }

    private RemoteNodeHolder doConnectActiveProxy(
            Transporter host,
            IStopToken stopToken,
            TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
        return connectWithRetries(
                () -> connectActiveProxy( host, transporterHostProxyInfo),
                RemoteConnection::shouldRetryActiveProxyConnect,
                stopToken);
    }

    private void checkStopped( IStopToken stopToken) throws StoppedActionException {
        if (Objects.nonNull( stopToken) && stopToken.getStopFlag()) {
            throw new StoppedActionException();
        }
    }

    protected Request.Builder prepareCancelRequest(Request.Builder request, Transporter transporter) {
        // A new builder with only the main request's id and the cancel command, with no flags,
        // chunks or token from the original. The caller signs it.
        return Request.newBuilder()
                .setId(request.getId())
                .setCommand(PrimaryProtocolExtender.Command.CANCEL.getCode());
    }

    private RemoteNodeHolder connect( Transporter node) throws ActionException {
        NioSocketConnector connector = null;
        IoSession session = null;
        try {
            // A new connector is made for each attempt. On success its ownership passes to the
            // returned holder, and on failure the catch below disposes of it.
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis( connectTimeout * 1000l);
            connector.setHandler( handler);

            DefaultIoFilterChainBuilder chain = connector.getFilterChain();

            // Hosts in LOCAL_ADDRESSES skip TLS. Any other host gets a trust manager bound to this
            // host and handler, so certificate failures are written onto the handler.
            if (!LOCAL_ADDRESSES.contains( node.getHost())) {
                SSLContext sslCtx = null;
                try {
                    SslContextFactory factory = new SslContextFactory();
                    factory.setTrustManagerFactory( new DefaultTrustManagerFactory( node, handler));
                    sslCtx = factory.newInstance();
                } catch (Exception e) {
                    throw new ActionException( FailureReason.INTERNAL_ERROR, e);
                }
                SslFilter sslFilter = new SslFilter(sslCtx);
                sslFilter.setUseClientMode( true);
                sslFilter.setEnabledProtocols( ENABLED_PROTOCOLS);
                sslFilter.setEnabledCipherSuites( ENABLED_CIPHERS);
                
                // Added first, so the TLS filter sits next to the network and the codec's output
                // is encrypted before it leaves.
                chain.addFirst("sslFilter", sslFilter);
            }

            chain.addLast(
                    "codec",
                    new ProtocolCodecFilter( new RemoteAccessProtocolFactory()));

            try {
                ConnectFuture future = connector.connect( new InetSocketAddress( node.getHost(), node.getPort()));

                // There is no separate deadline here. The wait is bounded by the connector's
                // connect timeout.
                if (future.awaitUninterruptibly().isConnected()) {
                    session = future.getSession();
                } else if (null != future.getException()) {
                    PluginInfoService.getService().debug(Component.TRANSPORTER, "FutureException", future.getException());

                    // Failures are mapped by type and then by message text: an unresolved address
                    // becomes INVALID_ADDRESS, a refused or timed-out connect gets its own reason,
                    // and everything else becomes TRANSPORTER_CONNECTION with the host as the
                    // hint.
                    if (future.getException() instanceof UnresolvedAddressException) {
                        throw new ActionException(
                            FailureReason.INVALID_ADDRESS,
                            future.getException()).setHint( node.getHost());
                    } else if (future.getException() instanceof ConnectException) {
                        String reason = future.getException().getMessage();
                        if (reason != null && reason.contains("refused")) {
                            throw new ActionException(
                                FailureReason.TRANSPORTER_CONNECTION_REFUSED,
                                reason).setHint( node.getHost());
                        } else if (reason != null && reason.contains("timed out")) {
                            throw new ActionException(
                                FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT,
                                reason).setHint( node.getHost());
                        }
                        else {
                            throw new ActionException(
                                    FailureReason.TRANSPORTER_CONNECTION,
                                    reason).setHint( node.getHost());
                        }
                    } else {
                        throw new ActionException(
                            FailureReason.TRANSPORTER_CONNECTION,
                            future.getException().toString(),
                            future.getException()).setHint( node.getHost());
                    }
                }
            } catch (RuntimeIoException ex) {
                PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to establish connection", ex);
                throw new ActionException(FailureReason.TRANSPORTER_CONNECTION, ex.toString(), ex).setHint( node.getHost());
            }

            if (null == session) {
                PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to establish connection");
                throw new ActionException(
                    FailureReason.TRANSPORTER_CONNECTION).setHint( node.getHost());
            }

            // Both values are in seconds, as MINA's session config expects. The idle time makes
            // the handler see a reader-idle event after that many silent seconds.
            session.getConfig().setWriteTimeout( writeTimeout);
            session.getConfig().setReaderIdleTime( idleTimeout);

            return new RemoteNodeHolder()
                    .setConnector( connector)
                    .setSession( session);
        } catch (Throwable t) {
            // Catches every Throwable so that the connector and session are released, then
            // rethrows the same object. The precise rethrow keeps the declared ActionException.
            if (null != connector) {
                try {
                    connector.dispose();
                } catch (Throwable t1) {
                    PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to dispose the connector", t1);
                }
            }
            if (null != session) {
                try {
                    session.closeNow();
                } catch (Throwable t1) {
                    PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to dispose the session", t1);
                }
            }
            throw t;
        }
    }

    private void sendViaPassiveProxy(Transporter host, Request.Builder request, IStopToken stopToken, TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
        // Same retry skeleton as sendNormal. Here, though, any exception from the write or the
        // wait leaves the loop at once, so only a normal return, such as a stall, a disconnected
        // socket or a finished handler, leads to another round.
        int attempt = 0;

        RemoteNodeHolder nodeHolder;
        do {
            stalled = false;
            nodeHolder = doConnectPassiveProxy(host, stopToken, transporterHostProxyInfo);
            try {
                if (writeRequestProxy(request, stopToken, nodeHolder)) {
                    waitCompletionPassiveProxy(host, request, stopToken, nodeHolder);
                }
            } catch (Exception ioe) {
                // Stop and execution-timeout errors pass through unchanged. Socket timeouts become
                // TRANSPORTER_CONNECTION_TIMEDOUT, and anything else becomes
                // TRANSPORTER_CONNECTION.
                if (ioe instanceof StoppedActionException
                        || isExecTimeout( ioe)) {
                    throw (ActionException)ioe;
                } else if (isSocketTimeout(ioe)) {
                    throw new ActionException(
                        FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT,
                        "Passive Direct Connect response timed out",
                        ioe).setHint( handler.getError() != null && handler.getError().getHint() != null ? handler.getError().getHint() : host.getHost());
                } else {
                    throw new ActionException(
                            FailureReason.TRANSPORTER_CONNECTION,
                            "Transporter process terminated",
                            ioe).setHint( handler.getError() != null && handler.getError().getHint() != null ? handler.getError().getHint() : host.getHost());
                }
            } finally {
                // Releases the proxy and target sockets of this attempt, whatever the outcome.
                nodeHolder.disposeForProxy();
            }

            if (!handler.hasFinished()) {
                ++attempt;

                // The same retry wait as in sendNormal: the first pause uses retryInterval, later
                // ones the secondary interval, and progress without a stall resets the counter.
                if ((attempt < retries) && mayDispatchAgain()) {
                    long remainingRetryInterval = retryInterval;
                    retryInterval = secondaryRetryInterval;

                    while ((remainingRetryInterval > 0) &&
                            (Objects.isNull( stopToken) || !stopToken.getStopFlag())) {
                        checkStopped( stopToken);

                        try {
                            Thread.sleep( Math.min( remainingRetryInterval, POLLING_INTERVAL));
                        } catch (InterruptedException e) {
                        }
                        remainingRetryInterval -= POLLING_INTERVAL;
                    }

                    handler.updateRequest( request);
                    host.sign( request);
                    if (handler.hadProgress() && (false == stalled)) {
                        // The transporter made progress without stalling: reset attempt to retry indefinitely
                        attempt = 0;
                    }

                    handler.resetResult();
                }
            }
        } while (!handler.hasFinished() && (attempt < retries) && mayDispatchAgain());

        // The same final mapping as sendNormal, without the failure log.
        if (!handler.hasSucceeded()) {
            if (null != handler.getError()) {
                if (((handler.getError() instanceof StoppedActionException) ||
                     (handler.getError().getCause() instanceof SSLHandshakeException)) &&
                    (Objects.isNull( stopToken) || !stopToken.getStopFlag())) {
                    // Changing possible connection error exceptions to transporter connection error exception
                    throw new ActionException(
                        FailureReason.TRANSPORTER_CONNECTION,
                        "Transporter process terminated").setHint( handler.getError() != null && handler.getError().getHint() != null ? handler.getError().getHint() : host.getHost());
                } else {
                    throw handler.getError();
                }
            } else {
                if (Objects.nonNull( stopToken) && stopToken.getStopFlag()) {
                    throw new StoppedActionException();
                } else {
                    throw new ActionException(
                        FailureReason.TRANSPORTER_CONNECTION,
                        "The connection to the transporter was lost during the operation. Please try again or contact Support.");
                }
            }
        }
    }

    private RemoteNodeHolder connectProxy(Transporter node, TransporterHostProxyInfo transporterHostProxyInfo, IStopToken stopToken) throws ActionException {
        Socket proxySocket = null;
        Socket targetSocket = null;
        try {
            // Order matters: first the socket to the proxy, then the proxy-mode exchange, then TLS
            // to the target layered over that same socket. The target socket is built without key,
            // fingerprint or uuid.
            proxySocket = createSocket(null, transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort(), transporterHostProxyInfo.getKey(), transporterHostProxyInfo.getFingerprint(), transporterHostProxyInfo.getUuid(), transporterHostProxyInfo.isActiveDirectConnect());
            // For a passive transporter calling itself, the internal endpoint is used when one is
            // set.
            PassiveProxyTarget passiveProxyTarget = passiveProxyTarget( node, transporterHostProxyInfo);

            // Initialize proxySocket for passive agent
            enableProxyMode(proxySocket, passiveProxyTarget.host(), passiveProxyTarget.port(), transporterHostProxyInfo, stopToken);

            targetSocket = createSocket(proxySocket, passiveProxyTarget.host(), passiveProxyTarget.port(), null, null, null, false);

            if (null == targetSocket) {
                PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to establish connection");
                throw new ActionException(
                    FailureReason.TRANSPORTER_CONNECTION).setHint( node.getHost());
            }
            return new RemoteNodeHolder()
                .setProxySocket( proxySocket)
                .setTargetSocket( targetSocket);
        } catch (Throwable t) {
            if (null != targetSocket) {
                try {
                    targetSocket.close();
                } catch (Throwable t1) {
                    PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to dispose the target socket", t1);
                }
            }
            if (null != proxySocket) {
                try {
                    proxySocket.close();
                } catch (Throwable t1) {
                    PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to dispose the proxy socket", t1);
                }
            }
            // A stop takes precedence over every other mapping. IO timeouts and proxy-mode
            // refusals become TRANSPORTER_CONNECTION_TIMEDOUT, and other IO failures become
            // TRANSPORTER_CONNECTION with the class name when the message is null.
            if (t instanceof PassiveReadStoppedException || isStopRequested( stopToken)) {
                throw new StoppedActionException();
            } else if (t instanceof IOException) {
                String message = Objects.toString( t.getMessage(), t.getClass().getSimpleName());
                if (isSocketTimeout(t) || message.contains("transporter proxy mode")) {
                    throw new ActionException(
                        FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT,
                        message,
                        t).setHint( node.getHost());
                }
                throw new ActionException(
                    FailureReason.TRANSPORTER_CONNECTION,
                    message,
                    t).setHint( node.getHost());
            } else {
                throw new ActionException(
                    FailureReason.TRANSPORTER_CONNECTION,
                    t.getMessage(),
                    t).setHint( node.getHost());
            }

        }
    }

    private void sendViaActiveProxy(Transporter host, Request.Builder request, IStopToken stopToken, TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
        // Same retry skeleton as the passive path. Only an execution timeout passes through
        // unchanged; every other exception from the write or the wait becomes
        // TRANSPORTER_CONNECTION.
        int attempt = 0;

        RemoteNodeHolder nodeHolder;
        do {
            stalled = false;
            nodeHolder = doConnectActiveProxy(host, stopToken, transporterHostProxyInfo);
            try {
                if (writeRequestProxy(request, stopToken, nodeHolder)) {
                    try {
                        // Logging is wrapped so that a missing or different proxy socket type
                        // cannot break sending.
                        long sessionId = ((ProxyConnectionSocket) nodeHolder.getProxySocket()).getIOSession().getId();
                        ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} sent request via active transporter(host={2}, port={3}). {4}", transporterHostProxyInfo.getUuid(), sessionId, transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort(), PluginInfoService.getService().getRequestDump(request)));
                    } catch (Throwable t) {
                    }
                    waitCompletionActiveProxy(host, transporterHostProxyInfo, request, stopToken, nodeHolder);
                }
            } catch (Exception ioe) {
                try {
                    long sessionId = ((ProxyConnectionSocket) nodeHolder.getProxySocket()).getIOSession().getId();
                    ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} send via active transporter failed: {2}", transporterHostProxyInfo.getUuid(), sessionId, ioe.getMessage()));
                } catch (Throwable t) {
                }

                if (isExecTimeout(ioe)) {
                    throw (ActionException)ioe;
                } else {
                    throw new ActionException(
                            FailureReason.TRANSPORTER_CONNECTION,
                            "Transporter process terminated",
                            ioe).setHint( handler.getError() != null && handler.getError().getHint() != null ? handler.getError().getHint() : host.getHost());
                }
            } finally {
                try {
                    long sessionId = ((ProxyConnectionSocket) nodeHolder.getProxySocket()).getIOSession().getId();
                    ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} send via active transporter finally", host.getInfo().getUuid(), sessionId));
                } catch (Throwable t) {
                }
                // Releases both sockets after logging, even when the write or the wait threw.
                nodeHolder.disposeForProxy();
            }

            if (!handler.hasFinished()) {
                ++attempt;

                if ((attempt < retries) && mayDispatchAgain()) {
                    long remainingRetryInterval = retryInterval;
                    retryInterval = secondaryRetryInterval;

                    while ((remainingRetryInterval > 0) &&
                            (Objects.isNull( stopToken) || !stopToken.getStopFlag())) {
                        checkStopped( stopToken);

                        try {
                            Thread.sleep( Math.min( remainingRetryInterval, POLLING_INTERVAL));
                        } catch (InterruptedException e) {
                        }
                        remainingRetryInterval -= POLLING_INTERVAL;
                    }

                    handler.updateRequest( request);
                    host.sign( request);
                    if (handler.hadProgress() && (false == stalled)) {
                        // The transporter made progress without stalling: reset attempt to retry indefinitely
                        attempt = 0;
                    }

                    handler.resetResult();
                }
            }
        } while (!handler.hasFinished() && (attempt < retries) && mayDispatchAgain());

        // The same final mapping as the other send loops.
        if (!handler.hasSucceeded()) {
            if (null != handler.getError()) {
                if (((handler.getError() instanceof StoppedActionException) ||
                     (handler.getError().getCause() instanceof SSLHandshakeException)) &&
                    (Objects.isNull( stopToken) || !stopToken.getStopFlag())) {
                    // Changing possible connection error exceptions to transporter connection error exception
                    throw new ActionException(
                            FailureReason.TRANSPORTER_CONNECTION,
                            "Transporter process terminated").setHint( handler.getError() != null && handler.getError().getHint() != null ? handler.getError().getHint() : host.getHost());
                } else {
                    throw handler.getError();
                }
            } else {
                if (Objects.nonNull( stopToken) && stopToken.getStopFlag()) {
                    throw new StoppedActionException();
                } else {
                    throw new ActionException(
                            FailureReason.TRANSPORTER_CONNECTION,
                            "The connection to the transporter was lost during the operation. Please try again or contact Support.");
                }
            }
        }
    }

    private RemoteNodeHolder connectActiveProxy(Transporter node, TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
        ProxyConnectionSocket proxySocket = null;
        SSLSocket targetSocket = null;
        try {
            String host = node.getHost();
            int port = node.getPort();
            String proxyHost = transporterHostProxyInfo.getProxyHost();
            final String nodeUuid = getNodeUuid(node);
            // A node that is the active transporter itself is reached through the proxy host at
            // the internal port instead of its public address.
            if (isSelfCallActiveTransporter(node, transporterHostProxyInfo)) {
                host = proxyHost;
                port = transporterHostProxyInfo.getInternalPort();
            }
            final ProxyEndpointInfo proxyEndpointInfo = new ProxyEndpointInfo(transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort(), transporterHostProxyInfo.getKey(), transporterHostProxyInfo.getFingerprint(), transporterHostProxyInfo.getUuid(), transporterHostProxyInfo.isActiveDirectConnect());

            // Write timeout is at least DEFAULT_ACTIVE_WRITE_TIMEOUT, or the
            // idle timeout if that is longer.
            long writeTimeout = DEFAULT_ACTIVE_WRITE_TIMEOUT;
            // Example: with an idle timeout of 300 s, the write timeout becomes 300000 ms. With 60
            // s it stays at the 90000 ms default.
            if (idleTimeout > 0) {
                long transporterWriteTimeout = idleTimeout * 1000L;
                if (transporterWriteTimeout > DEFAULT_ACTIVE_WRITE_TIMEOUT) {
                    writeTimeout = transporterWriteTimeout;
                }
            }

            // First the proxy connection to the target host and port, then TLS layered over it.
            // The node uuid is passed so that createSocket can run the fingerprint checks when
            // host and uuid match the proxy.
            proxySocket = new ProxyConnectionSocket(proxyEndpointInfo)
                    .setConnectionTimeout(DEFAULT_ACTIVE_CONNECT_TIMEOUT)
                    .setWriteTimeout(writeTimeout)
                    .establishConnectionToServerBehindProxyTransporter(host, port);

            targetSocket = (SSLSocket)createSocket(proxySocket, host, port, null, null, nodeUuid, false);

            ActiveProxyServerSocket.logDebug(MessageFormat.format("[{0}] Session-{1} created connection(session-{2}) to(host={3}, port={4}) via active transporter(host={5}, port={6}). Buffer(send={7}, receive={8})",
                    transporterHostProxyInfo.getUuid(),
                    proxySocket != null && proxySocket.getIOSession() != null ? proxySocket.getIOSession().getId() : "[null]",
                    targetSocket.getSession() != null ? new String(targetSocket.getSession().getId(), StandardCharsets.UTF_8) : "[null]",
                    host,
                    port,
                    transporterHostProxyInfo.getProxyHost(),
                    transporterHostProxyInfo.getProxyPort(),
                    targetSocket.getSendBufferSize(),
                    targetSocket.getReceiveBufferSize()));

            return new RemoteNodeHolder().setProxySocket(proxySocket).setTargetSocket(targetSocket);

        } catch (Throwable t) {

            // Recomputes the same host and port as the try block, only for the failure log.
            String host = node.getHost();
            int port = node.getPort();

            if (isSelfCallActiveTransporter(node, transporterHostProxyInfo)) {
                host = transporterHostProxyInfo.getProxyHost();
                port = transporterHostProxyInfo.getInternalPort();
            }

            ActiveProxyServerSocket.logDebug(MessageFormat.format("[{0}] Failed by creating connection to(host={1}, port={2}) via active transporter(host={3}, port={4}).", transporterHostProxyInfo.getUuid(), host, port, transporterHostProxyInfo.getProxyHost(), transporterHostProxyInfo.getProxyPort()));

            if (null != targetSocket) {
                try {
                    targetSocket.close();
                } catch (Throwable t1) {
                    PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to dispose the connector", t1);
                }
            }
            if (null != proxySocket) {
                try {
                    proxySocket.close();
                } catch (Throwable t1) {
                    PluginInfoService.getService().debug(Component.TRANSPORTER, "Failed to dispose the session", t1);
                }
            }
            // The hint is always the node's own host, even when a self-call redirected the
            // connection.
            throw activeProxyConnectFailure( t, node.getHost());
        }
    }

    static boolean isSelfCallActiveTransporter(Transporter node, TransporterHostProxyInfo proxyInfo) {
        String host = node.getHost();
        String proxyHost = proxyInfo.getProxyHost();
        String proxyUuid = proxyInfo.getUuid();
        final String nodeUuid = getNodeUuid(node);

        // Example: node uuid "A" and proxy uuid "a" on the same host, ignoring case, give true.
        // Without a uuid, a known fingerprint or key gives false. With none of these, only the
        // hosts are compared.
        boolean isSameHost = host.equalsIgnoreCase(proxyHost);
        boolean isSameUuid = nodeUuid != null && nodeUuid.equalsIgnoreCase(proxyUuid);

        // If uuid is present, verify both Host & UUID
        if (nodeUuid != null) {
            return isSameHost && isSameUuid;
        } else if (node.getFingerprint() != null || node.getKey() != null) {
            // No uuid, but a fingerprint or key is known
            return false;
        } else {
            // If no uuid, verify only Host
            return isSameHost;
        }
    }

    static PassiveProxyTarget passiveProxyTarget(Transporter node, TransporterHostProxyInfo proxyInfo) {
        // Returns the internal endpoint only for a passive self-call with a usable internal
        // address, and otherwise the public host and port.
        if (usePassiveInternalEndpoint(node, proxyInfo)) {
            return new PassiveProxyTarget(node.getInternalIp(), node.getInternalPort());
        }
        return new PassiveProxyTarget(node.getHost(), node.getPort());
    }

    record PassiveProxyTarget(String host, int port) {
    }

    static boolean usePassiveInternalEndpoint(Transporter node, TransporterHostProxyInfo proxyInfo) {
        // All three conditions are required, so a blank internal IP or a missing internal port
        // falls back to the public endpoint.
        return isSelfCallPassiveTransporter(node, proxyInfo)
                && hasText(node.getInternalIp())
                && node.getInternalPort() != null;
    }

    static boolean isSelfCallPassiveTransporter(Transporter node, TransporterHostProxyInfo proxyInfo) {
        // Applies only to passive direct connect info. Unlike the active check, the port must also
        // match the proxy port.
        if (proxyInfo.isActiveDirectConnect()
                || node.getInfo() == null
                || !node.getInfo().isPassiveDirectConnect()) {
            return false;
        }
        String host = node.getHost();
        String proxyHost = proxyInfo.getProxyHost();
        String proxyUuid = proxyInfo.getUuid();
        final String nodeUuid = getNodeUuid(node);

        boolean isSameHost = host.equalsIgnoreCase(proxyHost);
        boolean isSamePort = Objects.equals(node.getPort(), proxyInfo.getProxyPort());
        boolean isSameUuid = nodeUuid != null && nodeUuid.equalsIgnoreCase(proxyUuid);

        if (nodeUuid != null) {
            return isSameHost && isSamePort && isSameUuid;
        }
        return isSameHost && isSamePort;
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private Socket createSocket(Socket proxySocket, String host, int port, byte[] keySigned, byte[] fingerprint, String uuid, boolean isActiveDirectConnect) throws Exception {
        // Local hosts get a plain, unencrypted socket unless the target is an active direct
        // connect.
        if (LOCALHOST_ADDRESSES.contains(host) && !isActiveDirectConnect) {
            return new Socket(host, port);
        }

        SslContextFactory sslContextFactory = new SslContextFactory();
        // The trust manager comes from ProxyConnectionSocket and is built from the given key,
        // fingerprint and uuid, not from DefaultX509TrustManager.
        sslContextFactory.setTrustManagerFactory( ProxyConnectionSocket.getTrustManagerFactory(new ProxyEndpointInfo(host, port, keySigned, fingerprint, uuid, isActiveDirectConnect)));
        SSLContext sslContext = sslContextFactory.newInstance();
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        final SSLSocket socket;
        // Without a proxy socket, a fresh TLS socket connects directly with the connect timeout.
        // With one, TLS is layered over it with autoClose true, so closing the TLS socket also
        // closes the proxy socket.
        if (Objects.isNull(proxySocket)) {
            socket = (SSLSocket) sslSocketFactory.createSocket();
        } else {
            socket = (SSLSocket) sslSocketFactory.createSocket(proxySocket, host, port, true);
        }

        try {
            int socketTimeout = connectTimeoutMillis(connectTimeout);
            if (Objects.isNull(proxySocket)) {
                socket.connect(new InetSocketAddress(host, port), socketTimeout);
            }
            // The connect timeout bounds only the handshake. Restoring the previous value leaves
            // later read timeouts to the callers, and read sets its own.
            int previousSoTimeout = socket.getSoTimeout();
            socket.setSoTimeout( socketTimeout);
            socket.setUseClientMode(true);
            socket.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);
            socket.setEnabledCipherSuites(ProxyConnectionSocket.ENABLED_CIPHERS);
            socket.startHandshake();
            socket.setSoTimeout( previousSoTimeout);

            Certificate[] certificates = socket.getSession().getPeerCertificates();
            // Tunnelled sockets hand their peer certificates to the handler here, while the direct
            // MINA path does so in DefaultX509TrustManager.
            if (shouldExposePeerCertificatesToHandler(proxySocket, handler)) {
                ((ICertifcateAware)handler).addCertificates((X509Certificate[])certificates);
            }
            // The fingerprint and validity checks run only for an active direct connect whose
            // proxy host and uuid equal this target's.
            if (shouldValidateActiveDirectConnectCertificates(proxySocket, host, uuid)) {
                validateActiveDirectConnectCertificates((ProxyConnectionSocket)proxySocket, (X509Certificate[])certificates);
            }
            return socket;
        } catch (Throwable t) {
            try {
                socket.close();
            } catch (Throwable t1) {
            }
            throw t;
        }
    }

    static boolean shouldExposePeerCertificatesToHandler(Socket proxySocket, ExtendedIoHandler handler) {
        // True only for a tunnelled socket and a certificate-aware handler.
        return proxySocket != null && handler instanceof ICertifcateAware;
    }

    static boolean shouldValidateActiveDirectConnectCertificates(Socket proxySocket, String host, String uuid) {
        // Requires a ProxyConnectionSocket marked active direct connect whose proxy host and uuid
        // both equal the given ones. Objects.equals lets two null uuids match.
        if (!(proxySocket instanceof ProxyConnectionSocket)) {
            return false;
        }
        
        ProxyConnectionSocket proxy = (ProxyConnectionSocket) proxySocket;
        
        if (!proxy.isActiveDirectConnect()) {
            return false;
        }
        
        if (!Objects.equals(proxy.getProxyHost(), host)) {
            return false;
        }
        
        return Objects.equals(proxy.getProxyUuid(), uuid);
    }

    void validateActiveDirectConnectCertificates( ProxyConnectionSocket proxySocket, X509Certificate[] certificates) throws CertificateException {
        PluginInfoService service = PluginInfoService.getService();
        try {
            // The policy flags are read from PluginInfoService on each call.
            checkActiveDirectConnectCertificates(
                    proxySocket.getFingerPrint(),
                    certificates,
                    service.isTrustExpiredSelfSignedCertEnabled(),
                    service.isTrustNotYetValidSelfSignedCertEnabled(),
                    service.isAcceptAllTransporterCertificate());
        } catch (CertificateExpiredException | CertificateNotYetValidException | FingerprintMismatchException ex) {
            // The handler's error is set to the specific reason before the rethrow, so the send
            // loop reports that reason instead of a generic one.
            setHandlerError(certificateFailure(ex).getReason());
            throw ex;
        }
    }

    static void checkActiveDirectConnectCertificates( byte[] fingerprintActive, X509Certificate[] certificates,
            boolean trustExpired, boolean trustNotYetValid, boolean acceptAll)
                    throws CertificateException {
        // Every certificate must pass the validity check first. Only after that is the fingerprint
        // compared. Example: with trustExpired true, an expired certificate passes this loop but
        // must still match the fingerprint unless acceptAll is set.
        for (X509Certificate certificate : certificates) {
            try {
                certificate.checkValidity();
            } catch (java.security.cert.CertificateExpiredException ex) {
                if (!trustExpired) {
                    throw ex;
                }
            } catch (java.security.cert.CertificateNotYetValidException ex) {
                if (!trustNotYetValid) {
                    throw ex;
                }
            }
        }

        if (activeDirectConnectCertificateMismatch( fingerprintActive, certificates, acceptAll)) {
            throw new FingerprintMismatchException();
        }
    }

    private void setHandlerError( FailureReason reason) {
        if (handler != null) {
            // Writes the handler's error field directly, replacing any earlier error.
            handler.error = new ActionException( reason);
        }
    }

    static boolean activeDirectConnectCertificateMismatch( byte[] fingerprintActive, X509Certificate[] certificates,
            boolean acceptAll) throws CertificateException {
        // Without a pinned fingerprint there is never a mismatch. acceptAll turns a mismatch into
        // acceptance.
        if (fingerprintActive == null) {
            return false;
        }
        return !activeDirectConnectFingerprintMatches( fingerprintActive, certificates)
                && !acceptAll;
    }

    static boolean activeDirectConnectFingerprintMatches( byte[] fingerprintActive, X509Certificate[] certificates)
            throws CertificateException {
        if (fingerprintActive == null) {
            return false;
        }
        // A match against any certificate in the chain is enough.
        for (X509Certificate certificate : certificates) {
            if (HashUtils.checkFingerprint(certificate.getEncoded(), fingerprintActive)) {
                return true;
            }
        }
        return false;
    }

    static String getNodeUuid(Transporter node) {
        // Gives null when the node has no info. The self-call checks then fall back to comparing
        // hosts.
        return (node.getInfo() != null)
                ? node.getInfo().getUuid()
                : null;
    }

    private static void write(Socket targetSocket, Request requestMessage) throws IOException {
        // Encodes the request as one frame and writes it in a single call on the socket's stream.
        byte[] dataBytes = ProtobufUtils.encodeToByteArray(requestMessage);
        targetSocket.getOutputStream().write(dataBytes);
    }

    static PrimaryProtocol.Status read(Socket targetSocket, int readTimeoutMillis) throws IOException {
        return read( targetSocket, readTimeoutMillis, null);
    }

    static PrimaryProtocol.Status read(Socket targetSocket, int readTimeoutMillis, IStopToken stopToken) throws IOException {
        // With a stop token, the socket timeout is a short poll, and StopAwareInputStream enforces
        // the full limit in nanoseconds. Example: for a 51000 ms read, the socket times out every
        // 2000 ms, and the stream rethrows only once 51 s have passed since that read call
        // started.
        targetSocket.setSoTimeout(Objects.isNull(stopToken) ? readTimeoutMillis : stopPollTimeoutMillis(readTimeoutMillis));
        long waitStart = System.nanoTime();
        long readTimeoutNanos = readTimeoutMillis <= 0 ? 0 : TimeUnit.MILLISECONDS.toNanos(readTimeoutMillis);
        InputStream inputStream = Objects.isNull( stopToken)
                ? targetSocket.getInputStream()
                : new StopAwareInputStream( targetSocket.getInputStream(), stopToken, readTimeoutNanos);
        // The checker bounds the whole message read. A read timeout of 0 keeps the channel
        // reachable forever.
        byte[] readData = ProtobufUtils.readProtobufDataFromInputStream(inputStream, new DataChannelAvailabilityChecker() {
            @Override
            public boolean dataChannelCanBeReachable() {
                return readTimeoutNanos <= 0 || (System.nanoTime() - waitStart < readTimeoutNanos);
            }
        });

        // A null result is turned into SocketTimeoutException, so callers using isSocketTimeout
        // treat it as a timeout.
        if (readData == null) {
            throw new SocketTimeoutException( "Passive Direct Connect response timed out");
        }
        return ProtobufUtils.decodeToProtobufStatus(readData);
    }

    /**
     * Wraps the socket stream so that each blocking read wakes on short socket timeouts, checks
     * the stop flag, and gives up only when the full read timeout has passed.
     */
    static final class StopAwareInputStream extends FilterInputStream {

        private final IStopToken stopToken;
        private final long readTimeoutNanos;

        StopAwareInputStream( InputStream in, IStopToken stopToken, long readTimeoutNanos) {
            super( in);
            this.stopToken = stopToken;
            this.readTimeoutNanos = readTimeoutNanos;
        }

        @Override
        public int read() throws IOException {
            // The timer starts fresh on each read call, so the limit applies per call rather than
            // across a whole message.
            long waitStart = System.nanoTime();
            while (true) {
                throwIfStopped();
                try {
                    return super.read();
                } catch (SocketTimeoutException ex) {
                    throwIfTimedOut( waitStart, ex);
                }
            }
        }

        @Override
        public int read( byte[] buffer, int offset, int length) throws IOException {
            long waitStart = System.nanoTime();
            while (true) {
                throwIfStopped();
                try {
                    return super.read( buffer, offset, length);
                } catch (SocketTimeoutException ex) {
                    throwIfTimedOut( waitStart, ex);
                }
            }
        }

        private void throwIfStopped() throws PassiveReadStoppedException {
            if (RemoteConnection.isStopRequested( stopToken)) {
                throw new PassiveReadStoppedException();
            }
        }

        private void throwIfTimedOut( long waitStart, SocketTimeoutException ex) throws IOException {
            // With readTimeoutNanos at 0, the timeout is never rethrown, so the loop keeps polling
            // until data or a stop arrives.
            throwIfStopped();
            if (readTimeoutNanos > 0 && System.nanoTime() - waitStart >= readTimeoutNanos) {
                throw ex;
            }
        }
    }

    /**
     * An InterruptedIOException, so it passes through the protobuf reading code as an IOException.
     * It is not a SocketTimeoutException, so isSocketTimeout returns false and callers map it to
     * StoppedActionException instead.
     */
    static final class PassiveReadStoppedException extends InterruptedIOException {

        private static final long serialVersionUID = 1L;

        PassiveReadStoppedException() {
            super( "Passive Direct Connect read was stopped");
        }
    }

    void enableProxyMode(Socket proxySocket, String proxyhost, int proxyPort, TransporterHostProxyInfo transporterHostProxyInfo, IStopToken stopToken) throws IOException {
        // Writes a signed proxy request naming the target, then waits for one status within the
        // proxy-setup timeout. Any state other than COMPLETED raises an IOException whose text
        // connectProxy maps to TRANSPORTER_CONNECTION_TIMEDOUT.
        PrimaryProtocol.Request proxyRequest = getProxyRequest(proxyhost, proxyPort, transporterHostProxyInfo);

        write(proxySocket, proxyRequest);

        PrimaryProtocol.Status responseProtoBufData = read(
                proxySocket,
                proxySetupTimeoutMillis(connectTimeout, idleTimeout),
                stopToken);

        Status.State state = responseProtoBufData.getState();
        if (!Objects.equals(state, Status.State.COMPLETED)) {
            throw new IOException("Cannot enable transporter proxy mode...");
        }
    }

    private static PrimaryProtocol.Request getProxyRequest(String proxyhost, int proxyPort, TransporterHostProxyInfo transporterHostProxyInfo) throws IOException {
        int proxyCommand = 11;

        // A random id per request makes each token different.
        Request.Builder request = Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder().setHost(proxyhost).setPort(proxyPort))
                .setCommand(proxyCommand);

        // The token is an HMAC-SHA-512 keyed with the proxy key, computed over a fixed text, then
        // the request id, then the command as a 4-byte little-endian value. For the value 11,
        // those bytes are 11, 0, 0, 0.
        Mac mac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, transporterHostProxyInfo.getKey());
        int command = proxyCommand;
        byte[] uint32LittleEndian = new byte[4];

        for (int i = 0; i < 4; i++) {
            uint32LittleEndian[i] = (byte) (command & 0xFF);
            command >>= 8;
        }

        mac.update("RALVIDEX Backup & Replication".getBytes());
        mac.update(request.getId().getBytes());

        byte[] token = mac.doFinal(uint32LittleEndian);

        if(token == null) {
            throw new IOException("Fatal exception during signing...");
        }

        request.setToken( ByteString.copyFrom(token));

        return request.build();
    }

    /**
     * The trust manager for the direct MINA path. It hands the peer certificates to the handler
     * and, when the host has a fingerprint, runs validity, signature-chain and fingerprint checks,
     * recording the failure reason on the handler.
     */
    public static class DefaultX509TrustManager implements X509TrustManager {
        private Transporter host;
        private ExtendedIoHandler handler;
        private boolean trustExpiredSelfSignedCert;
        private boolean acceptAllTransporterCertificate;
        private boolean trustNotYetValidSelfSignedCert;

        public DefaultX509TrustManager() {
            this.host = null;
        }

        public DefaultX509TrustManager(Transporter host, ExtendedIoHandler handler) {
            this.host = host;
            this.handler = handler;
            // The policy flags are captured once, when the trust manager is built for a
            // connection.
            this.trustExpiredSelfSignedCert = PluginInfoService.getService().isTrustExpiredSelfSignedCertEnabled();
            this.acceptAllTransporterCertificate = PluginInfoService.getService().isAcceptAllTransporterCertificate();
            this.trustNotYetValidSelfSignedCert = PluginInfoService.getService().isTrustNotYetValidSelfSignedCertEnabled();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            // Certificates are handed over before verification, so the handler holds even a chain
            // that is then rejected.
            if (null != handler && handler instanceof ICertifcateAware) {
                ((ICertifcateAware)handler).addCertificates(certificates);
            }

            if (null != host) {
                verify( certificates, host.getFingerprint());
            }
        }

        protected void verify( X509Certificate[] certificates, byte[] fingerprint) throws CertificateException {
            // A null fingerprint skips every check.
            if (null == fingerprint) {
                return;
            }

            boolean matched = false;

            for (X509Certificate certificate : certificates) {
                try {
                    try {
                        // Each validity failure is tolerated only when its matching trust flag is
                        // set. Otherwise the reason is recorded on the handler and a
                        // CertificateException stops the handshake.
                        certificate.checkValidity();
                    } catch (java.security.cert.CertificateExpiredException ex) {
                        if(!trustExpiredSelfSignedCert) {
                            handler.error = new ActionException(FailureReason.CERTIFICATE_EXPIRED);
                            throw new CertificateException(ex);
                        }
                    } catch (java.security.cert.CertificateNotYetValidException ex) {
                        if (!trustNotYetValidSelfSignedCert) {
                            handler.error = new ActionException(FailureReason.CERTIFICATE_NOT_YET_VALID);
                            throw new CertificateException(ex);
                        }
                    }

                    try {
                        // A certificate that fails its self-signature check must chain to the CA.
                        // Example: with intermediates [I0, I1], the certificate is checked with
                        // I0's key, I0 with I1's, and I1 with the CA's.
                        certificate.verify(certificate.getPublicKey());
                    } catch(SignatureException ex) {
                        if (CACertificate == null) {
                            handler.error = new ActionException(FailureReason.CA_CERTIFICATE_ABSENT);
                            throw new CertificateException(ex);
                        }
                        if (intermCertificates != null && intermCertificates.size() >= 1) {
                            try {
                                certificate.verify(intermCertificates.get(0).getPublicKey());
                                for (int i = 0; i < intermCertificates.size() - 1; i++) {
                                    intermCertificates.get(i).verify(intermCertificates.get(i + 1).getPublicKey());
                                }
                                intermCertificates.get(intermCertificates.size() - 1).verify(CACertificate.getPublicKey());
                            } catch(SignatureException finalex) {
                                handler.error = new ActionException(FailureReason.CERTIFICATE_CHAIN_FORGED);
                                throw new CertificateException(finalex);
                            }
                        } else {
                            try {
                                certificate.verify(CACertificate.getPublicKey());
                            } catch (SignatureException finalex) {
                                handler.error = new ActionException(FailureReason.CERTIFICATE_FORGED);
                                throw new CertificateException(finalex);
                            }
                        }
                    }
                } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException ex) {
                    throw new CertificateException(ex);
                }
                // Once any certificate matches, matched stays true. Every certificate still goes
                // through the validity and signature checks.
                if (!matched) {
                    matched = HashUtils.checkFingerprint(certificate.getEncoded(), fingerprint);
                }
            }

            if (!matched) {
                // acceptAll only waives the fingerprint mismatch. Validity and chain failures
                // above still reject the certificate.
                if (!acceptAllTransporterCertificate) {
                    handler.error = new ActionException(FailureReason.CERTIFICATE_CHANGED);
                    throw new CertificateException("Fingerprint mismatch");
                }
            }

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No accepted issuers are advertised.
            return new X509Certificate[0];
        }
    }

    private static class DefaultTrustManagerFactorySpi extends TrustManagerFactorySpi {
        /**
         * Holds one DefaultX509TrustManager bound to a host and handler. Both engineInit overloads
         * do nothing, so the same array is returned whatever init receives.
         */
        private TrustManager[] trustManagers;

        public DefaultTrustManagerFactorySpi(Transporter host, ExtendedIoHandler handler) {
            this.trustManagers = new TrustManager[] { new DefaultX509TrustManager( host, handler) };
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return trustManagers;
        }

        @Override
        protected void engineInit(KeyStore keystore) {
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) {
        }
    }

    private static class DefaultSecurityProvider extends Provider {
        /**
         * TrustManagerFactory's constructor requires a Provider. This one registers no services.
         */
        private static final long serialVersionUID = 1l;

        protected DefaultSecurityProvider() {
            super("DefaultSecurityProvider", 1.0, "");
        }
    }

    public static class DefaultTrustManagerFactory extends TrustManagerFactory {
        /**
         * Lets SslContextFactory obtain a trust manager bound to one host and handler. connect
         * creates a new factory for each attempt.
         */
        public DefaultTrustManagerFactory(Transporter host, ExtendedIoHandler handler) {
            super( new DefaultTrustManagerFactorySpi( host, handler), new DefaultSecurityProvider(), "Default");
        }
    }
}
