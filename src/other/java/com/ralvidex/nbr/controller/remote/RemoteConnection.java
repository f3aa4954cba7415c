/*
 * Delivers a protocol request to a Transporter host and drives an ExtendedIoHandler until it
 * reports completion, either over an Apache MINA NIO session or through a blocking TLS tunnel
 * opened via a proxy endpoint. send signs the request and takes the proxy path when the host info
 * carries proxy details. Otherwise it loops through doConnect, writeRequest and waitCompletion,
 * disposing the connection after each round and retrying while the handler has not finished. The
 * handler is shared state for the whole exchange: it receives messages, supplies follow-up request
 * chunks, and reports progress, success and the error that send finally throws. TLS trust is
 * checked by DefaultX509TrustManager against the host fingerprint and static CA and intermediate
 * certificates that send loads lazily, and every wait polls the stop token at least once per
 * POLLING_INTERVAL.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.RemoteAccessProtocolFactory;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;
import com.ralvidex.proxy.connection.ProxyEndpointInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.UnresolvedAddressException;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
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

/*
 * Send the specified request to the specified Transporter machine and process
 * according to implementation of ExtendedIoHandler. Retry the process
 * according to configuration and the handler. Signal the stop token
 * to break or finish the job.
 */
public class RemoteConnection {
	/**
	 * Hosts for which connect skips the SSL filter and uses the plain codec; matching is by exact
	 * string, so other spellings of a loopback address still get TLS.
	 */
	private static final ArrayList<String> LOCAL_ADDRESSES = new ArrayList<String>();
    /**
     * Shared by every instance and read by the static trust manager. send fills it only while the
     * service reports it as not yet read, and verify reports CA_CERTIFICATE_ABSENT while it is
     * null.
     */
    private static X509Certificate CACertificate = null;
    /**
     * Intermediate chain used by verify: each entry is checked against the key of the next one and
     * the last against CACertificate; null or empty means certificates are checked against the CA
     * directly.
     */
    private static List<X509Certificate> intermCertificates = null;
	static {
		LOCAL_ADDRESSES.add("localhost");
		LOCAL_ADDRESSES.add("127.0.0.1");
		LOCAL_ADDRESSES.add("::1");
	}

    public static final String PROXY_TRANSPORTER_KEY = "proxy_transporter";
	/**
	 * Cipher suites offered by the MINA SslFilter on the direct path; the proxy path uses the
	 * lists from ProxyConnectionSocket instead.
	 */
	private static final String[] ENABLED_CIPHERS = { //
	        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", //
	        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", //
	        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", //
	        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", //
	        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", //
	        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", //
	        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", //
	        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", //
	        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", //
	        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", //
	        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", //
	        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", //
	        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", //
	        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", //
	        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", //
	        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", //
	        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", //
	        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", //
	        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", //
	        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", //
	        "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", //
	        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", //
	        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", //
	        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", //
	        "TLS_RSA_WITH_AES_256_GCM_SHA384", //
	        "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", //
	        "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", //
	        "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", //
	        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", //
	        "TLS_RSA_WITH_AES_128_GCM_SHA256", //
	        "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", //
	        "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", //
	        "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", //
	        "TLS_RSA_WITH_AES_128_CBC_SHA", //
	        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", //
	        "TLS_EMPTY_RENEGOTIATION_INFO_SCSV" //
	};

	/**
	 * Only TLS 1.2 is negotiated on the direct path.
	 */
	private static final String[] ENABLED_PROTOCOLS = { //
	        "TLSv1.2" //
	};

    /**
     * Default wait between send attempts, in milliseconds (one minute).
     */
    private static final long RETRY_INTERVAL = 1 * 60 * 1000;
	/**
	 * Upper bound in milliseconds on each single sleep or await, so stop tokens and timeouts are
	 * rechecked at least this often.
	 */
	private static final long POLLING_INTERVAL = 1 * 60 * 1000;
	/**
	 * Default connect timeout in seconds; connect multiplies it by 1000 for MINA.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 90;
	/**
	 * Default write timeout in seconds, used both for the per-chunk wait in writeRequest and the
	 * MINA session config.
	 */
	private static final int DEFAULT_WRITE_TIMEOUT = 1 * 60;
	/**
	 * Default idle timeout in seconds, used as MINA reader idle time and as the socket read
	 * timeout on the proxy path.
	 */
	private static final int DEFAULT_IDLE_TIMEOUT = 5 * 60;
	/**
	 * How many tries waitCompletion makes to deliver a cancel request each time it handles a stop.
	 */
	private static final int CANCEL_ATTEMPT_MAX_NUMBER = 5;

    /**
     * Receives all session events and holds the result state that the retry loops in send and
     * sendViaProxy read.
     */
    private final ExtendedIoHandler handler;

	/**
	 * Attempt budget for the outer send loop; doConnect also compares against it, which allows
	 * retries + 2 connect tries per call.
	 */
	private int retries;
	/**
	 * Wait before the next send attempt. After the first retry send overwrites it with
	 * secondaryRetryInterval, and doConnect also waits this long between connect tries.
	 */
	private long retryInterval;
    private long secondaryRetryInterval;
	private long connectTimeout;
	private int writeTimeout;
	private int idleTimeout;

	/**
	 * Floors read once from the plugin service; the timeout setters never store a value below
	 * them.
	 */
	private final long minConnectTimeout;
	private final int minWriteTimeout;
	private final int minIdleTimeout;

	/**
	 * When set, a stop during waitCompletion first tries to deliver a CANCEL request before giving
	 * up.
	 */
	private boolean sendCancel;
    
    public RemoteConnection(String tenantUuid, ExtendedIoHandler handler) {
		this.handler = handler;

		// The minimums must be read before the setters below run, because those setters clamp
		// against them; the defaults pass through the same clamping.
		minConnectTimeout = PluginInfoService.getService().getTransporterMinConnectTimeout();
		minWriteTimeout = PluginInfoService.getService().getTransporterMinWriteTimeout();
		minIdleTimeout = PluginInfoService.getService().getTransporterMinIdleTimeout();

		// Setup default values for fields
		retries = 1;
		retryInterval = RETRY_INTERVAL;
		secondaryRetryInterval = RETRY_INTERVAL;
		setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		setWriteTimeout(DEFAULT_WRITE_TIMEOUT);
		setIdleTimeout(DEFAULT_IDLE_TIMEOUT);

		sendCancel = false;
	}

	/**
	 * Number of send rounds; 0 and 1 both give a single round because the do-while body always
	 * runs once.
	 */
	public RemoteConnection setConnectRetries(int retries)
	{
		this.retries = retries;
		return this;
	}

	/**
	 * Sets both intervals to the same value, so every wait between attempts is equal.
	 */
	public RemoteConnection setConnectRetryInterval(long retryInterval)
	{
		this.retryInterval = retryInterval;
        this.secondaryRetryInterval = retryInterval;
		return this;
	}

    /**
     * The first wait uses retryInterval and every later one uses secondaryRetryInterval; for
     * example 10000 and 60000 give waits of 10 s, then 60 s, 60 s, and so on.
     */
    public RemoteConnection setConnectRetryInterval(long retryInterval, long secondaryRetryInterval)
	{
		this.retryInterval = retryInterval;
        this.secondaryRetryInterval = secondaryRetryInterval;
        return this;
	}

	/**
	 * Stored in seconds and never below the service minimum; for example, a minimum of 120 turns a
	 * requested 90 into 120.
	 */
	public RemoteConnection setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = Math.max(minConnectTimeout, connectTimeout);
		return this;
	}

	public RemoteConnection setWriteTimeout(int writeTimeout)
	{
		this.writeTimeout = Math.max(minWriteTimeout, writeTimeout);
		return this;
	}

	public RemoteConnection setIdleTimeout(int idleTimeout)
	{
		this.idleTimeout = Math.max(minIdleTimeout, idleTimeout);
		return this;
	}

	public RemoteConnection setSendCancel(boolean sendCancel) {
		this.sendCancel = sendCancel;
		return this;
	}

    /*
     * Send the request and wait until the result is ready. After the result
     * is caught, the connection resources are disposed. If the retries are
     * not enough the last exception received from the handler will be re-thrown.
     */
	public void send(final Transporter host, final PrimaryProtocol.Request.Builder mainRequest,
			final IStopToken stopToken) throws ActionException {
        
        // Loads the shared CA and intermediate certificates the first time they are needed. A
        // failure is only printed and leaves the fields unchanged, so verify may later see a null
        // CA.
        try {
            if (!PluginInfoService.getService().isCACertificateRead()) {
                CACertificate = PluginInfoService.getService().getCACertificate();
            }
            if (!PluginInfoService.getService().isIntermCertificateRead()) {
                intermCertificates = PluginInfoService.getService().getCerificatesFromChain();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

		checkStopped(stopToken);

		// With preshared keys enabled, a host that has a pinned fingerprint but no key is rejected
		// before anything is signed or sent.
		if (PluginInfoService.getService().isPresharedKeyEnabled() && host.getFingerprint() != null && host.getKey() == null) {
            throw new ActionException(ActionException.FailureReason.CONNECTION_NOT_SECURE);
		}

		// Signs the request in its current form; each retry signs it again after updateRequest has
		// changed it.
		host.sign(mainRequest);
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, mainRequest);

		TransporterHostProxyInfo transporterHostProxyInfo = null;
		// A proxy description on the host info switches the whole exchange to sendViaProxy, which
		// has its own retry loop and error mapping.
		if (Objects.nonNull(host.getInfo().getTransporterHostProxyInfo())) {
			transporterHostProxyInfo = host.getInfo().getTransporterHostProxyInfo();
		}
		if (Objects.nonNull(transporterHostProxyInfo)) {
            sendViaProxy(host, mainRequest, stopToken, transporterHostProxyInfo);
		} else {
            int attempt = 0;
            do {
                // doConnect retries connection failures itself and throws when it gives up, so the
                // next line always works with a live session.
                RemoteNodeHolder nodeHolder = doConnect(host, stopToken);
                try {
                    // A false result means a chunk was not written within the write timeout; the
                    // wait is skipped and the round counts as unfinished.
                    if (writeRequest(mainRequest, stopToken, nodeHolder)) {
                        waitCompletion(host, mainRequest, stopToken, nodeHolder);
                    }
                } finally {
                    // Disposed even when an exception escapes, so a failed round does not keep its
                    // connector or session open.
                    nodeHolder.dispose();
                }
                if (!handler.hasFinished()) {
                    // With retries 3, the first and second unfinished rounds wait and retry; after
                    // the third, attempt is 3 and the loop condition ends it.
                    if (++attempt < retries) {
                        long timeToWait = retryInterval;
                        // Later waits use the secondary interval; the field is changed on the
                        // instance, so a later send call on it starts with that value too.
                        retryInterval = secondaryRetryInterval;
                        // Sleeps in slices of at most POLLING_INTERVAL: 150000 ms sleeps 60000,
                        // 60000 and 30000 as timeToWait goes 90000, 30000, -30000. A stop ends the
                        // wait early, and the next doConnect then throws StoppedActionException.
                        while (timeToWait > 0 && (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
                            checkStopped(stopToken);
                            try {
                                Thread.sleep(Math.min(timeToWait, POLLING_INTERVAL));
                            } catch (InterruptedException ex) {
                            }
                            timeToWait -= POLLING_INTERVAL;
                        }
                        // The updated request is signed again, in the same order as before the
                        // first round.
                        handler.updateRequest(mainRequest);
                        host.sign(mainRequest);
                        if (handler.hadProgress()) {
                            // Makes send able to execute more than specified
                            // number of the attempts in order to achieve
                            // completion
                            attempt = 0;
                        }

                        // Resets the handler's result before the next round; the loop condition
                        // then checks hasFinished again.
                        handler.resetResult();
                    }
                }
            } while (!handler.hasFinished() && attempt < retries);
            // Maps the final outcome. A stop-type error or a TLS handshake failure while the token
            // is not stopped becomes TRANSPORTER_CONNECTION with the handler's hint or the host
            // name; other errors are rethrown as is. With no error, the stop flag decides between
            // StoppedActionException and INTERNAL_ERROR.
            if (!handler.hasSucceeded()) {
                if (null != handler.getError()) {
                    if ((handler.getError() instanceof StoppedActionException
                            || handler.getError().getCause() instanceof SSLHandshakeException)
                            && (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
                        throw new ActionException(FailureReason.TRANSPORTER_CONNECTION, "Transporter process terminated")
                                .setHint((handler.getError().getHint() != null) ? handler.getError().getHint() : host.getHost());
                    }
                    throw handler.getError();
                } else {
                    if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
                        throw new StoppedActionException();
                    } else {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                    }
                }
            }
		}

	}

	/**
	 * A null token counts as never stopped, which lets waitCompletion reconnect and write a cancel
	 * after the job has been stopped.
	 */
	private void checkStopped(final IStopToken stopToken) throws StoppedActionException {
		if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
			throw new StoppedActionException();
		}
	}

	/**
	 * Blocks until the session closes, awaiting the close future in POLLING_INTERVAL slices so a
	 * stop is noticed. Returns at once if the session is already disconnected after the write.
	 */
	private void waitCompletion(Transporter transporter, final PrimaryProtocol.Request.Builder mainRequest,
			final IStopToken stopToken, RemoteNodeHolder nodeHolder) throws ActionException {
		if (!nodeHolder.getSession().isConnected()) {
			return;
		}

		boolean cancelHasBeenSent = false;

		CloseFuture close = nodeHolder.getSession().getCloseFuture();
		do {
			try {
				close.await(POLLING_INTERVAL);
			} catch (InterruptedException ex) {
			}

			// On stop, with sendCancel set and no cancel sent yet, up to CANCEL_ATTEMPT_MAX_NUMBER
			// tries are made. Each try reconnects first if the session has dropped and sleeps
			// POLLING_INTERVAL after a failed write; if every try fails, the next poll repeats the
			// whole sequence.
			if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
				// If task is stopped send cancel request once
				if (!cancelHasBeenSent && sendCancel) {
					int cancelAttempt = 0;
					do {
						if (!nodeHolder.getSession().isConnected()) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
									"Previous close state: " + close.isClosed());
							if (!close.isClosed()) {
								nodeHolder.dispose();
						        PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
										"Previous close state after disposing: " + close.isClosed());
							}
                            PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Reconnect on Cancel");
							// A null token lets the reconnect proceed even though the job is
							// already stopped.
							RemoteNodeHolder newNodeHolder = doConnect(transporter, null);
							// The new connector and session replace the old ones in the same
							// holder, so the finally block in send disposes of them.
							nodeHolder.setConnector(newNodeHolder.getConnector());
							nodeHolder.setSession(newNodeHolder.getSession());
							// Waiting switches to the close future of the new session.
							close = nodeHolder.getSession().getCloseFuture();
						}

						PrimaryProtocol.Request.Builder cancelRequest = prepareCancelRequest(mainRequest, transporter);
						transporter.sign(cancelRequest);

						// The null token keeps checkStopped inside writeRequest from aborting the
						// cancel write.
						if (writeRequest(cancelRequest, null, nodeHolder)) {
							cancelHasBeenSent = true;
							break;
						}

						try {
							Thread.sleep(POLLING_INTERVAL);
						} catch (InterruptedException e) {
						}
					} while (++cancelAttempt < CANCEL_ATTEMPT_MAX_NUMBER);
					// Keep waiting for the session to close after the cancel attempts
					continue;
				}
				// Reached when cancel is off or has already been sent. After a sent cancel the
				// loop exits normally if the session is already closed; otherwise it waits one
				// more poll and then ends here, because the stop flag is still set.
				throw new StoppedActionException();
			}
		} while (!close.isClosed());
	}

	/**
	 * Reads status messages from the tunneled socket and hands each to the handler until it
	 * reports finished. The read timeout is the idle timeout in milliseconds (300 s gives 300000),
	 * so a silent peer ends the wait with an IOException that sendViaProxy wraps. The stop token
	 * is only checked between messages.
	 */
	private void waitCompletionProxy(Transporter transporter, final PrimaryProtocol.Request.Builder mainRequest,
									 final IStopToken stopToken, RemoteNodeHolder nodeHolder) throws Exception {
		if (!nodeHolder.getTargetSocket().isConnected()) {
			return;
		}
		nodeHolder.getTargetSocket().setSoTimeout(this.idleTimeout * 1000);
		PrimaryProtocol.Status protoBufData;
		do {
			checkStopped(stopToken);
			protoBufData = read(nodeHolder.getTargetSocket());
            // A fresh ProxyTransporterIoSession goes with each message, since this path has no
            // MINA session.
            handler.messageReceived(new ProxyTransporterIoSession(), protoBufData);
        } while (!handler.hasFinished());
    }

    /**
     * Writes the request, then each further chunk the handler places into the same builder,
     * waiting up to writeTimeout seconds per chunk. Returns false at the first chunk not confirmed
     * as written, and true once the handler has finished or supplies no more chunks.
     */
    private boolean writeRequest(PrimaryProtocol.Request.Builder request, final IStopToken stopToken,
            RemoteNodeHolder nodeHolder) throws ActionException {
		do {
            WriteFuture write = nodeHolder.getSession().write(request.build());
            // With the default 60 s this is one await of 60000 ms; 150 s gives awaits of 60000,
            // 60000 and 30000 before giving up.
            long timeToWait = this.writeTimeout * 1000L;
			do {
				checkStopped(stopToken);

				try {
					write.await(Math.min(timeToWait, POLLING_INTERVAL));
				} catch (InterruptedException e) {
				}
				timeToWait -= POLLING_INTERVAL;
			} while (!write.isDone() && timeToWait > 0);

			if (!write.isWritten()) {
				return false;
			}
		} while (!handler.hasFinished() && handler.nextRequestChunk(request));

		return true;
	}

	/**
	 * Blocking counterpart of writeRequest: each chunk is written straight to the tunneled socket,
	 * so failures surface as IOException instead of a false result, and a normal return is always
	 * true.
	 */
	private boolean writeRequestProxy(PrimaryProtocol.Request.Builder request, final IStopToken stopToken,
									  RemoteNodeHolder nodeHolder) throws Exception {
		do {
			write(nodeHolder.getTargetSocket(), request.build());
		} while (!handler.hasFinished() && handler.nextRequestChunk(request));

		return true;
	}

    /**
     * Retries connect with waits of retryInterval. INTERNAL_ERROR, raised when the SSL context
     * cannot be built, is thrown at once; other failures are thrown once the counter passes
     * retries. With retries 1, failures at attempts 0 and 1 are retried and the third is thrown.
     */
    private RemoteNodeHolder doConnect(final Transporter transporter, final IStopToken stopToken) throws ActionException {
		checkStopped(stopToken);

		int attempt = 0;
		for (;;) {
			// Try to connect
			try {
				return connect(transporter);
			} catch (StoppedActionException ex) {
				throw ex;
			} catch (ActionException ex) {
				if (attempt++ > retries || (ex.getReason() == ActionException.FailureReason.INTERNAL_ERROR)) {
					throw ex;
				}
			}

			// Wait if retry required
			long timeToWait = retryInterval;
			while (timeToWait > 0) {
				checkStopped(stopToken);

				try {
					Thread.sleep(Math.min(timeToWait, POLLING_INTERVAL));
				} catch (InterruptedException e) {
				}
				timeToWait -= POLLING_INTERVAL;
			}
		}
	}

	/**
	 * Same retry rule as doConnect, applied to connectProxy. connectProxy only reports
	 * TRANSPORTER_CONNECTION or TRANSPORTER_CONNECTION_TIMEDOUT, so its failures are retried until
	 * the counter runs out.
	 */
	private RemoteNodeHolder doConnectProxy(final Transporter transporter, final IStopToken stopToken,
											TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
		checkStopped(stopToken);

		int attempt = 0;
		for (;;) {
			// Try to connect
			try {
				return connectProxy(transporter, transporterHostProxyInfo);
			} catch (StoppedActionException ex) {
				throw ex;
			} catch (ActionException ex) {
				if (attempt++ > retries || (ex.getReason() == ActionException.FailureReason.INTERNAL_ERROR)) {
					throw ex;
				}
			}

			// Wait if retry required
			long timeToWait = retryInterval;
			while (timeToWait > 0) {
				checkStopped(stopToken);

				try {
					Thread.sleep(Math.min(timeToWait, POLLING_INTERVAL));
				} catch (InterruptedException e) {
				}
				timeToWait -= POLLING_INTERVAL;
			}
		}
	}

	/**
	 * Carries only the original request id and the CANCEL command code; waitCompletion signs the
	 * result before writing it. Protected, so a subclass can override it.
	 */
	protected PrimaryProtocol.Request.Builder prepareCancelRequest(final PrimaryProtocol.Request.Builder request,
			Transporter transporter) {
		return PrimaryProtocol.Request.newBuilder().setId(request.getId())
				.setCommand(PrimaryProtocolExtender.Command.CANCEL.getCode());
	}

    /**
     * Builds a new MINA connector for each try, with the handler as IoHandler, an SslFilter first
     * in the chain for non-local hosts and the protocol codec last, then waits for the connect
     * future. On any throwable the connector and session are released before rethrowing, so the
     * caller only receives a fully configured holder.
     */
    private RemoteNodeHolder connect(final Transporter node) throws ActionException {
		NioSocketConnector connector = null;
		IoSession session = null;
		try {
			// Create connector
			connector = new NioSocketConnector();
			// Converts seconds to milliseconds: the 90 s default becomes 90000.
			connector.setConnectTimeoutMillis(this.connectTimeout * 1000);
			connector.setHandler(handler);

			// Configure SSL
			DefaultIoFilterChainBuilder chain = connector.getFilterChain();
			if (!LOCAL_ADDRESSES.contains(node.getHost())) {
                SSLContext sslContext = null;
                try {
                    final SslContextFactory sslContextFactory = new SslContextFactory();
                    // The custom factory ties trust checks to this host's fingerprint and lets the
                    // trust manager record certificate failures in the handler.
                    sslContextFactory.setTrustManagerFactory(new DefaultTrustManagerFactory(node, handler));
                    sslContext = sslContextFactory.newInstance();
                } catch (Exception e) {
                    // Setup failure maps to INTERNAL_ERROR, which doConnect does not retry.
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
                }

				SslFilter sslFilter = new SslFilter(sslContext);

				sslFilter.setUseClientMode(true);
				sslFilter.setEnabledProtocols(ENABLED_PROTOCOLS);
				sslFilter.setEnabledCipherSuites(ENABLED_CIPHERS);

				// Added first so TLS wraps the bytes the codec produces.
				chain.addFirst("sslFilter", sslFilter);
			}

			// Codec decoder && encoder
			chain.addLast("codec", new ProtocolCodecFilter(new RemoteAccessProtocolFactory()));

			// Connect
			try {
				ConnectFuture future = connector.connect(new InetSocketAddress(node.getHost(), node.getPort()));
				// This wait is bounded by the connect timeout set on the connector above.
				future.awaitUninterruptibly();
				if(future.isConnected()) {
					session = future.getSession();
                } else {
					// Classifies the failure by exception type and message text. Unresolved names
					// become INVALID_ADDRESS, refused and timed-out ConnectExceptions get their
					// own reasons, and any other ConnectException is TRANSPORTER_CONNECTION. Other
					// or absent exceptions fall through to the null-session check below.
					if (null!= future.getException()) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "FutureException",
								future.getException());
						if (future.getException() instanceof UnresolvedAddressException) {
                            throw new ActionException(ActionException.FailureReason.INVALID_ADDRESS,
									future.getException()).setHint((node.getHost()));
						}
						if (future.getException() instanceof ConnectException) {
							if(future.getException().getMessage().contains("refused")){
								throw new ActionException(
                                        ActionException.FailureReason.TRANSPORTER_CONNECTION_REFUSED,
										future.getException().getMessage()).setHint(node.getHost());
							} else if(future.getException().getMessage().contains("timed out")){
								throw new ActionException(
                                        ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT,
										future.getException().getMessage()).setHint(node.getHost());
							} else {
								throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
										future.getException().getMessage()).setHint(node.getHost());
							}
						}
					}
				}
			} catch (RuntimeIoException ex) {
                // Connect can also fail by throwing RuntimeIoException, which is mapped to
                // TRANSPORTER_CONNECTION with the host as hint.
                PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Failed to establish connection",
						ex);
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, ex).setHint(
                        node.getHost());
			}

			// Check if connected
			if (null == session) {
                // Reached when the future failed with no exception or with one that is not
                // classified above.
                PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
                        "Failed to establish connection");
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION).setHint(node.getHost());
			}

			// Configure Write Timeout
			session.getConfig().setWriteTimeout(this.writeTimeout);
			// Both values are in seconds, as the MINA session config expects; MINA reports a
			// reader-idle event to the handler after idleTimeout seconds without input.
			session.getConfig().setReaderIdleTime(this.idleTimeout);

			// Return node holder object only if successful
			return new RemoteNodeHolder().setConnector(connector).setSession(session);
		} catch (Throwable t) {
			// Cleanup resources on error
			if (null != connector) {
				try {
					connector.dispose();
				} catch (Throwable t1) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the connector", t1);
				}
			}
			if (null != session) {
				try {
					session.closeNow();
				} catch (Throwable t1) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the session", t1);
				}
			}
			// Rethrown unchanged; the throws clause permits it because only ActionException or
			// unchecked throwables can reach this point.
			throw t;
		}
	}

	/**
	 * Proxy-path version of the send loop: connect through the proxy, write, read until the
	 * handler finishes, and close both sockets every round. Any exception other than a stop while
	 * writing or reading ends the call at once as TRANSPORTER_CONNECTION, without another attempt.
	 */
	private void sendViaProxy(Transporter host, PrimaryProtocol.Request.Builder mainRequest, IStopToken stopToken,
							  TransporterHostProxyInfo transporterHostProxyInfo) throws ActionException {
		int attempt = 0;
		do {
			RemoteNodeHolder nodeHolder = doConnectProxy(host, stopToken, transporterHostProxyInfo);
			try {
				if (writeRequestProxy(mainRequest, stopToken, nodeHolder)) {
					waitCompletionProxy(host, mainRequest, stopToken, nodeHolder);
				}
			} catch (StoppedActionException ex) {
				throw ex;
			} catch (Exception ioe){
				throw new ActionException(FailureReason.TRANSPORTER_CONNECTION, "Transporter process terminated", ioe)
						.setHint((handler.getError() != null && handler.getError().getHint() != null)
								? handler.getError().getHint() : host.getHost());
			} finally {
				// Closes the sockets even while the wrapped exception is being thrown.
				nodeHolder.disposeForProxy();
			}
			if (!handler.hasFinished()) {
				if (++attempt < retries) {
					long timeToWait = retryInterval;
                    retryInterval = secondaryRetryInterval;
					while (timeToWait > 0 && (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
						checkStopped(stopToken);
						try {
							Thread.sleep(Math.min(timeToWait, POLLING_INTERVAL));
						} catch (InterruptedException ex) {
						}
						timeToWait -= POLLING_INTERVAL;
					}
					handler.updateRequest(mainRequest);
					host.sign(mainRequest);
					if (handler.hadProgress()) {
						// Makes send able to execute more than specified
						// number of the attempts in order to achieve completion
						attempt = 0;
					}

					handler.resetResult();
				}
			}
		} while (!handler.hasFinished() && attempt < retries);

		// Same final mapping of the handler outcome as in send.
		if (!handler.hasSucceeded()) {
			if (null != handler.getError()) {
                if ((handler.getError() instanceof StoppedActionException
                        || handler.getError().getCause() instanceof SSLHandshakeException)
                        && (Objects.isNull(stopToken) || !stopToken.getStopFlag())) {
                    throw new ActionException(FailureReason.TRANSPORTER_CONNECTION, "Transporter process terminated")
                            .setHint((handler.getError().getHint() != null) ? handler.getError().getHint() : host.getHost());
                }
                throw handler.getError();
            } else {
                if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
                    throw new StoppedActionException();
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }
		}
	}

	/**
	 * Opens a TLS socket to the proxy with the proxy key and fingerprint, asks the proxy to enter
	 * proxy mode for the target host and port, then runs a second TLS handshake to the target over
	 * that socket. Every failure closes what was opened and becomes an ActionException.
	 * IOException messages containing "timed out", or the proxy-mode text from enableProxyMode,
	 * map to TRANSPORTER_CONNECTION_TIMEDOUT.
	 */
	private RemoteNodeHolder connectProxy(final Transporter node, TransporterHostProxyInfo transporterHostProxyInfo)
			throws ActionException {
		Socket proxySocket = null;
		Socket targetSocket = null;
		try {
			proxySocket = createSocket(null, transporterHostProxyInfo.getProxyHost(),
					transporterHostProxyInfo.getProxyPort(),
					transporterHostProxyInfo.getKey(), transporterHostProxyInfo.getFingerprint());
			enableProxyMode(proxySocket, node, transporterHostProxyInfo);
			// Layered on proxySocket, with no key or fingerprint passed for this hop.
			targetSocket = createSocket(proxySocket, node.getHost(), node.getPort(), null, null);

			// Check if socket is connected
			if (null == targetSocket) {
				PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
						"Failed to establish connection");
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION).setHint(node.getHost());
			}

			return new RemoteNodeHolder().setProxySocket(proxySocket).setTargetSocket(targetSocket);

		} catch (Throwable t) {
			// Cleanup resources on error
			if (targetSocket != null) {
				try {
					targetSocket.close();
				} catch (Throwable t1) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the connector", t1);
				}
			}
			if (proxySocket != null) {
				try {
					proxySocket.close();
				} catch (Throwable t1) {
					PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
							"Failed to dispose the session", t1);
				}
			}
			if (t instanceof IOException) {
				if (t.getMessage() != null
						&& (t.getMessage().contains("timed out") || t.getMessage().contains("transporter proxy mode"))) {
					throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT,
							t.getMessage()).setHint(node.getHost());
				}
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, t.getMessage())
						.setHint(node.getHost());
			}
			throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, t.getMessage())
					.setHint(node.getHost());
		}
	}

	/**
	 * Loopback hosts get a plain Socket and skip TLS entirely. Otherwise a TLS socket is built
	 * with the trust manager, protocols and ciphers from ProxyConnectionSocket. The handshake is
	 * started here, so the peer certificates are available before the method returns.
	 */
	private Socket createSocket(Socket proxySocket, String host, int port, byte[] key, byte[] fingerprint) throws Exception{
		if (LOCALHOST_ADDRESSES.contains(host)) {
			return new Socket(host, port);
		}
		final SslContextFactory sslContextFactory = new SslContextFactory();
		sslContextFactory.setTrustManagerFactory(ProxyConnectionSocket.getTrustManagerFactory(
				new ProxyEndpointInfo(host, port, key, fingerprint)));

		SSLContext sslContext = sslContextFactory.newInstance();

		SSLSocketFactory sslFactory = sslContext.getSocketFactory();
		SSLSocket sslSocket;

		if(Objects.isNull(proxySocket)){
			sslSocket = (SSLSocket) sslFactory.createSocket();
			// A direct connection gets a 10000 ms connect timeout.
			sslSocket.connect(new InetSocketAddress(host, port), 10000);
		}else {
			// autoClose is true, so closing this socket also closes the proxy socket beneath it.
			sslSocket = (SSLSocket) sslFactory.createSocket(proxySocket, host, port, true);
		}

		sslSocket.setUseClientMode(true);
		sslSocket.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);
		sslSocket.setEnabledCipherSuites(ProxyConnectionSocket.ENABLED_CIPHERS);
		sslSocket.startHandshake();

		Certificate[] certificates = sslSocket.getSession().getPeerCertificates();

		// A certificate-aware handler receives only the certificates of the tunneled target, not
		// those of the proxy hop.
		if (null != handler) {
			if (handler instanceof ICertifcateAware) {
				if (Objects.nonNull(proxySocket)) {
					((ICertifcateAware) handler).addCertificates((X509Certificate[]) certificates);
				}
			}
		}
		return sslSocket;
	}

	/**
	 * Encodes the message with ProtobufUtils and writes the bytes to the socket's output stream in
	 * one call.
	 */
	private static void write(Socket targetSocket, PrimaryProtocol.Request  requestMessage) throws IOException {
		byte[] bytes = ProtobufUtils.encodeToByteArray(requestMessage);
		targetSocket.getOutputStream().write(bytes);
	}

	/**
	 * Blocks until ProtobufUtils has read one message, subject to the socket's read timeout, then
	 * decodes it as a Status.
	 */
	private static PrimaryProtocol.Status read(Socket socket) throws IOException {
		byte[] readData = ProtobufUtils.readProtobufDataFromInputStream(socket.getInputStream(),
                new DataChannelAvailabilityChecker() {
                });
		PrimaryProtocol.Status response = ProtobufUtils.decodeToProtobufStatus(readData);
		return response;
	}

	/**
	 * Sends the signed proxy request on the proxy socket and requires a COMPLETED status; any
	 * other state raises an IOException whose text connectProxy maps to
	 * TRANSPORTER_CONNECTION_TIMEDOUT.
	 */
	private static void enableProxyMode(Socket socket, Transporter host,
										TransporterHostProxyInfo transporterHostProxyInfo) throws IOException {
		PrimaryProtocol.Request request = getProxyRequest(host, transporterHostProxyInfo);
		write(socket, request);
		PrimaryProtocol.Status status = read(socket);
		if (!Objects.equals(status.getState(), PrimaryProtocol.Status.State.COMPLETED)) {
			throw new IOException("Cannot enable transporter proxy mode...");
		}
	}

	/**
	 * Builds a request with a random UUID id, one proxy endpoint naming the target host and port,
	 * and the command code. The token is an HMAC-SHA-512 keyed with the proxy key, computed over a
	 * fixed string, the id bytes and the command as four little-endian bytes, in that order.
	 */
	private static PrimaryProtocol.Request getProxyRequest(Transporter host, TransporterHostProxyInfo pInfo) throws IOException {
		int proxyCommand = 11;

		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
				.setId(UUID.randomUUID().toString()).addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder()
						.setHost(host.getHost()).setPort(host.getPort())).setCommand(proxyCommand);

		Mac mac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, pInfo.getKey());
		// Command encoded as little-endian uint32
		int i = proxyCommand;
		byte[] bytes = new byte[4];
		// Each pass takes the low byte and shifts right by 8; for 11 this yields 0x0B, 0x00, 0x00,
		// 0x00.
		for (int j = 0; j < 4; j++) {
			bytes[j] = (byte) (i & 0xff);
			i >>= 8;
		}
		mac.update("Sample Data Suite".getBytes());
		mac.update(request.getId().getBytes());
		// doFinal appends the command bytes as the last input before the MAC is computed.
		byte[] token = mac.doFinal(bytes);
		if (token == null) {
			throw new IOException("Fatal exception during signing...");
		}
		request.setToken(ByteString.copyFrom(token));
		return request.build();
	}

	/**
	 * Loopback names checked by createSocket on the proxy path; they hold the same three entries
	 * as LOCAL_ADDRESSES, stored as a set.
	 */
	private static final Set<String> LOCALHOST_ADDRESSES = Stream.of("localhost", "127.0.0.1", "::1")
			.collect(Collectors.toSet());


	/**
	 * Checks a server chain against the host's pinned fingerprint, the certificates' validity
	 * dates and their signatures. It records the specific failure reason in the handler's error
	 * field before throwing CertificateException, so the failed handshake and the reason reach
	 * send together.
	 */
	public static class DefaultX509TrustManager implements X509TrustManager{

		private Transporter host;
		private ExtendedIoHandler handler;

		private boolean trustExpiredSelfSignedCert;
		private boolean acceptAllTransporterCertificate;
        private boolean trustNotYetValidSelfSignedCert;
		
		public DefaultX509TrustManager() {
			this.host = null;
		}

		/**
		 * Trust options are read from the plugin service when the manager is built, which on the
		 * direct path happens on every connect try.
		 */
		public DefaultX509TrustManager(Transporter host, ExtendedIoHandler handler) {
			this.host = host;
			this.handler = handler;

			trustExpiredSelfSignedCert = PluginInfoService.getService().isTrustExpiredSelfSignedCertEnabled();
			acceptAllTransporterCertificate = PluginInfoService.getService().isAcceptAllTransporterCertificate();
            trustNotYetValidSelfSignedCert = PluginInfoService.getService().isTrustNotYetValidSelfSignedCertEnabled();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		/**
		 * Every chain is first passed to a certificate-aware handler, even one that later fails
		 * verification; without a host, no further check runs.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (null != handler) {
				if (handler instanceof ICertifcateAware) {
					((ICertifcateAware) handler).addCertificates(chain);
				}
			}
			if (null != host) {
				verify(chain, host.getFingerprint());
			}
		}
		
		/**
		 * A null fingerprint skips every check. Otherwise each certificate must be within its
		 * dates unless the matching trust flag is set, and must verify against its own key or else
		 * against the CA chain. The chain is accepted when any certificate's encoding matches the
		 * fingerprint, or when acceptAllTransporterCertificate is set.
		 */
		protected void verify(X509Certificate[] chain, byte[] fingerprint) throws CertificateException {
			if (null == fingerprint) {
				return;
			}
			boolean matches = false;
			for (X509Certificate cert : chain) {
				try {
					try {
						cert.checkValidity();
                    } catch (CertificateExpiredException ex) {
                        if (!trustExpiredSelfSignedCert) {
                            handler.error = new ActionException(FailureReason.CERTIFICATE_EXPIRED);
                            throw new CertificateException(ex);
                        }
                    } catch (CertificateNotYetValidException ex) {
                        if (!trustNotYetValidSelfSignedCert) {
                            handler.error = new ActionException(FailureReason.CERTIFICATE_NOT_YET_VALID);
                            throw new CertificateException(ex);
                        }
                    }
					try {
						// Self-verification succeeds for a self-signed certificate; a
						// SignatureException sends the certificate to the CA checks below.
						cert.verify(cert.getPublicKey());
					} catch (SignatureException ex) {
						
                        if (CACertificate == null) {
                            handler.error = new ActionException(FailureReason.CA_CERTIFICATE_ABSENT);
							throw new CertificateException(ex);
						} else if ((null != intermCertificates) && (intermCertificates.size()>=1)) {
                            try {
                                cert.verify(intermCertificates.get(0).getPublicKey());
                                for (int i = 0; i < intermCertificates.size() - 1; ++i) {
                                    intermCertificates.get(i).verify(intermCertificates.get(i + 1).getPublicKey());
                                }
                                intermCertificates.get(intermCertificates.size() - 1).verify(CACertificate.getPublicKey());
                            } catch (SignatureException ext) {
                                handler.error = new ActionException(FailureReason.CERTIFICATE_CHAIN_FORGED);
							    throw new CertificateException(ext);
                            }
                        } else {
                            try {
                                cert.verify(CACertificate.getPublicKey());
                            } catch (SignatureException ext) {
                                handler.error = new ActionException(FailureReason.CERTIFICATE_FORGED);
							    throw new CertificateException(ext);
                            }
						}
					}
				} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException ex) {
					throw new CertificateException(ex);
				}
				// Fingerprint matching stops after the first hit, but dates and signatures are
				// still checked for every certificate in the chain.
				if (!matches) {
					matches = HashUtils.checkFingerprint(cert.getEncoded(), fingerprint);
				}
			}

			if (!matches && !acceptAllTransporterCertificate) {
                handler.error = new ActionException(FailureReason.CERTIFICATE_CHANGED);
				throw new CertificateException("Fingerprint mismatch");
			}
		}
		
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returns no accepted issuers; acceptance depends only on checkServerTrusted.
			return new X509Certificate[0];
		}
	}

	/**
	 * Always returns the single trust manager built in the constructor; both init variants do
	 * nothing, so any key store or parameters passed to init are ignored.
	 */
	private static class DefaultTrustManagerFactorySpi extends TrustManagerFactorySpi {

		private TrustManager trustManagers[];

		public DefaultTrustManagerFactorySpi(Transporter host, ExtendedIoHandler handler) {
			this.trustManagers = new TrustManager[] {
					new DefaultX509TrustManager(host, handler) };
		}
		
		@Override
		protected TrustManager[] engineGetTrustManagers() {
			return trustManagers;
		}

		@Override
		protected void engineInit(KeyStore keystore) {
		}

		@Override
		protected void engineInit(ManagerFactoryParameters managerfactoryparameters) {
		}
	}

	/**
	 * Supplies the provider argument for the TrustManagerFactory constructor; it registers no
	 * services.
	 */
	private static class DefaultSecurityProvider extends Provider {
		private static final long serialVersionUID = 1L;

		protected DefaultSecurityProvider() {
			super("DefaultSecurityProvider", 1.0d, "");
		}
	}

	/**
	 * Lets MINA's SslContextFactory use the custom trust manager through the standard
	 * TrustManagerFactory type.
	 */
	public static class DefaultTrustManagerFactory extends TrustManagerFactory {
		public DefaultTrustManagerFactory(Transporter host, ExtendedIoHandler handler) {
			super(new DefaultTrustManagerFactorySpi(host, handler), new DefaultSecurityProvider(), "Default");
		}
	}
}
