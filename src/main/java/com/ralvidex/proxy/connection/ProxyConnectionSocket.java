/*
 * Turns a connection tunnelled through a proxy transporter into an SSLSocket backed by an Apache
 * MINA IoSession instead of a JDK socket. The caller sets timeouts and the client type, then calls
 * establishConnectionToServerBehindProxyTransporter. That method either takes a new session from
 * an active proxy client found by UUID, or dials the transporter through a pooled
 * NioSocketConnector. For non-loopback hosts that connector's chain gets a client-mode SslFilter
 * ahead of a protobuf codec. It then sends an HMAC-signed proxy-connect Request, waits for a
 * Status with the same id, and on COMPLETED removes the codec so that the nested InputStream and
 * OutputStream move raw IoBuffers with blocking waits.
 */
package com.ralvidex.proxy.connection;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.utils.RemoteAccessProtocolFactory;
import com.ralvidex.proxy.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ProxyConnectionSocket extends SSLSocket {
	/**
	 * Also the message sessionVerifier throws when the session reports itself inactive.
	 */
	public static final String PROXY_SESSION_ISN_T_ACTIVE = "Proxy session isn't active...";
	/**
	 * Key under which the response details of a COMPLETED status are stored in container.
	 */
	public static final String HANDSHAKE_KEY = "handshake";
	public static final ArrayList<String> LOCAL_ADDRESSES = new ArrayList<String>();
	private static final String productName = "Acme Data Vault";
	/**
	 * Read buffer size given to sessions taken from active clients, 16 * 1024 = 16384 bytes;
	 * static and non-final, so one value is shared by all instances.
	 */
	protected static int readBufferTLS1_3Limit = 16 * 1024;

	static {
		LOCAL_ADDRESSES.add("localhost");
		LOCAL_ADDRESSES.add("127.0.0.1");
		LOCAL_ADDRESSES.add("::1");
	}

	/**
	 * Passed to SslFilter.setEnabledCipherSuites in applyFilterChain, together with
	 * ENABLED_PROTOCOLS.
	 */
	public static final String[] ENABLED_CIPHERS = { "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
			"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV" };

	/**
	 * The only protocol version the SslFilter is set to enable.
	 */
	public static final String[] ENABLED_PROTOCOLS = { "TLSv1.2" };

	/**
	 * Bound to at most one endpoint, whose stored fingerprint decides whether a server chain is
	 * accepted.
	 */
	public static class DefaultX509TrustManager implements X509TrustManager {
		private final ProxyEndpointInfo host;

		public DefaultX509TrustManager() {
			host = null;
		}

		public DefaultX509TrustManager(ProxyEndpointInfo host) {
			this.host = host;
		}

		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		}

		/**
		 * Verification runs only when an endpoint was given and it is not in active direct-connect
		 * mode; in every other case the method returns without checking.
		 */
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			if (null != host && !host.isActiveDirectConnect()) {
				verify(certificates, host.getFingerprint());
			}
		}

		/**
		 * A null fingerprint returns at once. Otherwise each certificate must be within its
		 * validity period and must verify with its own public key, so a chain passes only if every
		 * entry is self-signed. At least one encoded certificate must also match the fingerprint.
		 * An empty array leaves matched false and throws the mismatch exception.
		 */
		protected void verify(X509Certificate[] certificates, byte[] fingerprint) throws CertificateException {
			if (null == fingerprint) {
				return;
			}
			boolean matched = false;
			for (X509Certificate certificate : certificates) {
				try {
					certificate.checkValidity();
					certificate.verify(certificate.getPublicKey());
				} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException ex) {
					throw new CertificateException(ex);
				}
				// After a match, later certificates still go through the validity and signature
				// checks; only the fingerprint comparison is skipped.
				if (!matched) {
					matched = Utils.checkFingerprint(certificate.getEncoded(), fingerprint);
				}
			}
			if (!matched) {
				throw new CertificateException("Fingerprint missmatch");
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Hands out one DefaultX509TrustManager bound to a single endpoint; both engineInit overloads
	 * ignore their argument, so initialising the factory with any keystore or parameters keeps
	 * that same manager.
	 */
	private static class DefaultTrustManagerFactorySpi extends TrustManagerFactorySpi {

		private final TrustManager[] trustManagers;

		public DefaultTrustManagerFactorySpi(ProxyEndpointInfo host) {
			this.trustManagers = new TrustManager[] { new DefaultX509TrustManager(host) };
		}

		@Override
		protected TrustManager[] engineGetTrustManagers() {
			return trustManagers;
		}

		@Override
		protected void engineInit(KeyStore keystore) throws KeyStoreException {
		}

		@Override
		protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
		}

	}

	/**
	 * Supplied to the TrustManagerFactory constructor, which requires a Provider; it registers no
	 * services.
	 */
	private static class DefaultSecurityProvider extends Provider {

		private static final long serialVersionUID = 1L;

		protected DefaultSecurityProvider() {
			super("DefaultSecurityProvider", "1.0", "");
		}
	}

	/**
	 * Lets SslContextFactory draw its trust decisions from DefaultX509TrustManager under the
	 * algorithm name "Default".
	 */
	private static class DefaultTrustManagerFactory extends TrustManagerFactory {
		public DefaultTrustManagerFactory(ProxyEndpointInfo host) {
			super(new DefaultTrustManagerFactorySpi(host), new DefaultSecurityProvider(), "Default");
		}
	}

	/**
	 * Each call builds a new factory bound to the given endpoint.
	 */
	public static TrustManagerFactory getTrustManagerFactory(ProxyEndpointInfo host) {
		return new DefaultTrustManagerFactory(host);
	}

	private static class Verifier {
		/**
		 * Checks run in the order null, inactive, not connected, closing, and the first one that
		 * fails chooses the message.
		 */
		static void sessionVerifier(IoSession session) throws IOException {
			if (null == session) {
				throw new IOException("Proxy session is null...");
			}
			if (!session.isActive()) {
				throw new IOException(PROXY_SESSION_ISN_T_ACTIVE);
			}
			if (!session.isConnected()) {
				throw new IOException("Proxy session isn't connected...");
			}
			if (session.isClosing()) {
				throw new IOException("Proxy session is closing...");
			}
		}

		/**
		 * The off + len < 0 test catches int overflow: with off = 10 and len = Integer.MAX_VALUE
		 * the sum wraps negative, so off + len > b.length is false and only this last test rejects
		 * it.
		 */
		static void arrayVerifier(byte[] b, int off, int len) throws RuntimeException {
			if (b == null) {
				throw new NullPointerException("Array shouldn't be null...");
			}
			if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
				throw new IndexOutOfBoundsException("Bounds aren't supported...");
			}
		}
	}

	/**
	 * Endpoint supplying host, port, HMAC key, fingerprint, UUID and the active direct-connect
	 * flag.
	 */
	protected ProxyEndpointInfo proxyTransporter;
	/**
	 * Sent as the request command and also fed into the HMAC as four little-endian bytes.
	 */
	private static final int PROXY_CONNECT = 0xB;
	/**
	 * Name of the protobuf codec filter; it is removed after a COMPLETED status and replaced on
	 * sessions from active clients.
	 */
	private static final String codecFilterName = "codec";
	private static final String sslFilterName = "sslFilter";

	/**
	 * Taken from ProxyConnectorPool by establishConnectionToProxyTransporter and cleared by close.
	 */
	protected NioSocketConnector connector;
	/**
	 * Null until a connect path succeeds; the streams, address getters and close all act on it.
	 */
	protected IoSession session;

	/**
	 * Created lazily by getOutputStream, and the same instance is returned from then on.
	 */
	private OutputStream oStream;
	private InputStream iStream;

	/**
	 * Bounds the connect wait and the wait for the proxy-connect response, in milliseconds as
	 * awaitUninterruptibly takes them.
	 */
	protected long connectionTimeout;
	/**
	 * Bounds each write, the wait after closeNow in close, and reads when soTimeout is not
	 * positive.
	 */
	private long writeTimeout;
	/**
	 * tcpNoDelay and keepAlive are only stored and returned; nothing in this class applies them to
	 * the session.
	 */
	private boolean tcpNoDelay;
	/**
	 * When positive, used by readWaitMillis as the read wait in milliseconds.
	 */
	private int soTimeout;
	private boolean keepAlive;

	/**
	 * Receives the handshake details under HANDSHAKE_KEY; setContainer can replace the whole map.
	 */
	private HashMap<String, Object> container = new HashMap<String, Object>();
	/**
	 * Only the exact value "SSH-2" changes behaviour, by adding a client_type attribute to the
	 * session.
	 */
	private String clientType = null;

	/**
	 * Shared by all instances and set at most once by setDebugMode.
	 */
	private static Logger logger;

	/**
	 * The first non-null logger wins; later calls, and calls with null, leave the stored logger
	 * unchanged.
	 */
	public static void setDebugMode(Logger logger) {
		if (ProxyConnectionSocket.logger == null && logger != null) {
			ProxyConnectionSocket.logger = logger;
		}
	}

	public static Logger getLogger() {
		// Logger.getLogger returns the same named logger on every call, so the fallback is also
		// shared.
		return logger == null ? Logger.getLogger("direct-connect.log") : logger;
	}

	/**
	 * Copies the range srcOff to srcOff + srcLen, so the caller may reuse src once this returns.
	 * It then waits up to writeTimeout and checks exception, done and written in that order, so a
	 * timed-out write fails with the "wasn't done" message.
	 */
	private void write(final byte[] src, int srcOff, int srcLen) throws IOException {
		IoBuffer message = null;
		try {
			message = IoBuffer.wrap(Arrays.copyOfRange(src, srcOff, srcOff + srcLen));
		} catch (Exception ex) {
			throw new IOException("Unable to wrap message...");
		}
		final WriteFuture writeFuture = session.write(message);
		if (null == writeFuture) {
			throw new IOException("Writting attempt wasn't successfull...");
		}
		writeFuture.awaitUninterruptibly(writeTimeout);
		if (null != writeFuture.getException()) {
			throw new IOException("Internal error occurs during writing operation...");
		}
		if (!writeFuture.isDone()) {
			throw new IOException("Writing operation wasn't done...");
		}
		if (!writeFuture.isWritten()) {
			throw new IOException("Writing operation wasn't successfull...");
		}
	}

	/**
	 * The Request object is encoded by the codec filter, which is still in the chain during the
	 * proxy-connect exchange. It uses the same wait and checks as the byte write.
	 */
	public void write(final PrimaryProtocol.Request request) throws IOException {
		final WriteFuture writeFuture = session.write(request);
		if (null == writeFuture) {
			throw new IOException("Writing attempt wasn't successful...");
		}
		writeFuture.awaitUninterruptibly(writeTimeout);
		if (null != writeFuture.getException()) {
			throw new IOException("Internal error occurs during writing operation...");
		}
		if (!writeFuture.isDone()) {
			throw new IOException("Writing operation wasn't done...");
		}
		if (!writeFuture.isWritten()) {
			throw new IOException("Writing operation wasn't successful...");
		}
	}

	/**
	 * Each write goes out as one IoBuffer and blocks until written; flush and close do nothing,
	 * because the session is closed by the socket's close.
	 */
	public class OutputStream extends java.io.OutputStream {
		OutputStream() {
			super();
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] src, int srcOff, int srcLen) throws IOException {
			// The session check runs before the bounds check, so a closed session is reported even
			// when the arguments are also bad.
			Verifier.sessionVerifier(session);
			Verifier.arrayVerifier(src, srcOff, srcLen);
			// A zero-length write returns before anything reaches the session.
			if (srcLen == 0) {
				return;
			}
			ProxyConnectionSocket.this.write(src, srcOff, srcLen);
		}

		@Override
		public void flush() throws IOException {
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public void write(int b) throws IOException {
			// Only the low eight bits of b are sent.
			write(new byte[] { (byte) b }, 0, 1);
		}
	}

	/**
	 * Holds at most one current message buffer and one pending read. Each read copies from the
	 * current buffer and fetches the next session message only when that buffer is absent or
	 * drained.
	 */
	public class InputStream extends java.io.InputStream {
		private IoBuffer message = null;
		/**
		 * Kept when a wait times out, so the next read waits on the same future instead of
		 * starting a second session.read.
		 */
		private ReadFuture pendingRead = null;

		InputStream() {
		}

		@Override
		public synchronized int read(byte[] dest, int startToInsertToDSTFromThisByte, int haveToReadBytesFromSRC)
				throws IOException {
			Verifier.arrayVerifier(dest, startToInsertToDSTFromThisByte, haveToReadBytesFromSRC);

			// A zero-length request returns 0 without touching the session, even after end of
			// stream.
			if (haveToReadBytesFromSRC == 0) {
				return 0;
			}
			// A single call never spans two messages. Example: a 10-byte message read with len 4
			// returns 4 and leaves 6; a call with len 8 then returns 6 and frees the buffer; only
			// the next call fetches a new message.
			if (null == message || !message.hasRemaining()) {
				releaseMessage();
				Verifier.sessionVerifier(session);
				message = readMessage();
				// Null means the read future reported the session closed, which maps to end of
				// stream.
				if (null == message) {
					return -1;
				}
			}

			int count = Math.min(haveToReadBytesFromSRC, message.remaining());
			message.get(dest, startToInsertToDSTFromThisByte, count);
			if (!message.hasRemaining()) {
				releaseMessage();
			}

			return count;
		}

		/**
		 * Always throws.
		 */
		public String readData() throws IOException {
			throw new IOException("Method should be implemented...");
		}

		@Override
		public int read(byte[] dest) throws IOException {
			return read(dest, 0, dest.length);
		}

		@Override
		public int read() throws IOException {
			byte[] oneByte = new byte[1];
			int count = read(oneByte, 0, 1);
			// Masking turns a byte of 0xFF into 255 rather than -1, so -1 keeps meaning end of
			// stream.
			return count < 0 ? -1 : 0xFF & oneByte[0];
		}

		/**
		 * Loops until it has a non-empty buffer or the session closes, waiting up to
		 * readWaitMillis on each future.
		 */
		private IoBuffer readMessage() throws IOException {
			while (true) {
				ReadFuture readFuture = pendingRead;
				if (null == readFuture) {
					readFuture = session.read();
					if (null == readFuture) {
						throw new IOException("Read operation finished unsuccessfully...");
					}
					pendingRead = readFuture;
				}
				readFuture.awaitUninterruptibly(readWaitMillis());
				if (!readFuture.isDone()) {
					// pendingRead stays set here, so the timed-out future is resumed by the next
					// call.
					throw new SocketTimeoutException("Read operation wasn't done...");
				}
				// Cleared once the future is done, so a finished future is never awaited again.
				pendingRead = null;

				if (null != readFuture.getException()) {
					throw new IOException("Exception during read operation...");
				}
				// Checked before isRead so that a closed session yields end of stream rather than
				// an error.
				if (readFuture.isClosed()) {
					return null;
				}
				if (!readFuture.isRead()) {
					throw new IOException("Read operation wasn't successfull...");
				}
				if (!(readFuture.getMessage() instanceof IoBuffer)) {
					throw new IOException("Unexpected message format...");
				}
				IoBuffer readMessage = (IoBuffer) readFuture.getMessage();
				if (readMessage.hasRemaining()) {
					return readMessage;
				}
				// An empty message is freed and the loop waits for another one.
				readMessage.free();
			}
		}

		/**
		 * Called before each fetch and when a buffer is drained, so at most one buffer is held.
		 */
		private void releaseMessage() {
			if (null != message) {
				message.free();
				message = null;
			}
		}
	}

	/**
	 * The given logger, when not null, becomes the shared logger as setDebugMode makes it.
	 */
	public ProxyConnectionSocket(ProxyEndpointInfo proxyTransporter, Logger logger) {
		this(proxyTransporter);
		setDebugMode(logger);
	}

	/**
	 * Only stores the endpoint; no connection is made until
	 * establishConnectionToServerBehindProxyTransporter is called.
	 */
	public ProxyConnectionSocket(ProxyEndpointInfo proxyTransporter) {
		super();
		this.proxyTransporter = proxyTransporter;
	}

	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Setters return this so configuration calls can be chained before connecting.
	 */
	public ProxyConnectionSocket setConnectionTimeout(long connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public long getWriteTimeout() {
		return writeTimeout;
	}

	public ProxyConnectionSocket setWriteTimeout(long writeTimeout) {
		this.writeTimeout = writeTimeout;
		return this;
	}

	/**
	 * Falls back when soTimeout is zero or negative: with soTimeout = 0 and writeTimeout = 30000,
	 * reads wait 30000 ms.
	 */
	private long readWaitMillis() {
		return soTimeout > 0 ? soTimeout : writeTimeout;
	}

	/**
	 * Overridable hook giving subclasses access to the connector's chain.
	 */
	protected void chainBuilder(NioSocketConnector connector) throws Exception {
		applyFilterChain(connector, proxyTransporter);
	}

	/**
	 * The SslFilter is added first so it sits ahead of the codec, which is added last for every
	 * endpoint; loopback hosts get only the codec. The trust manager factory is bound to ep, so
	 * the fingerprint check uses that endpoint's fingerprint.
	 */
	static void applyFilterChain(final NioSocketConnector connector, final ProxyEndpointInfo ep) throws Exception {
		DefaultIoFilterChainBuilder chain = connector.getFilterChain();

		if (!LOCAL_ADDRESSES.contains(ep.getHost())) {
			SslContextFactory factory = new SslContextFactory();
			factory.setTrustManagerFactory(new ProxyConnectionSocket.DefaultTrustManagerFactory(ep));
			SSLContext sslContext = factory.newInstance();
			SslFilter sslFilter = new SslFilter(sslContext);
			sslFilter.setUseClientMode(true);
			sslFilter.setEnabledProtocols(ENABLED_PROTOCOLS);
			sslFilter.setEnabledCipherSuites(ENABLED_CIPHERS);
			chain.addFirst(sslFilterName, sslFilter);
		}

		chain.addLast(codecFilterName, new ProtocolCodecFilter(new RemoteAccessProtocolFactory()));
	}

	/**
	 * HMAC-SHA-512 keyed with the endpoint key over three inputs in order: the productName bytes,
	 * the request id bytes and the command as four little-endian bytes. For 0xB those bytes are
	 * {0x0B, 0, 0, 0}. The digest becomes the request token, so the id must be set before signing.
	 */
	private void signProxyConnectRequest(PrimaryProtocol.Request.Builder request) throws IOException {
		byte[] token = null;
		byte[] tag = productName.getBytes();
		Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, proxyTransporter.getKey());
		int command = PROXY_CONNECT;
		byte[] uint32LittleEndian = new byte[4];
		for (int i = 0; i < 4; i++) {
			uint32LittleEndian[i] = (byte) (command & 0xFF);
			command >>= 8;
		}
		hmac.update(tag);
		hmac.update(request.getId().getBytes());
		token = hmac.doFinal(uint32LittleEndian);

		if (null != token) {
			request.setToken(ByteString.copyFrom(token));
		} else {
			throw new IOException("Fatal exception during signing...");
		}
	}

	/**
	 * Cancels the connect attempt, then adds a listener that closes any session the future still
	 * yields. A connect that completes after the timeout therefore leaves no open session; MINA
	 * runs the listener at once if the future is already done.
	 */
	private static void abandonConnect(final ConnectFuture connectFuture) {
		if (null == connectFuture) {
			return;
		}

		try {
			connectFuture.cancel();
		} catch (final Throwable ignore) {
		}

		connectFuture.addListener(new IoFutureListener<IoFuture>() {
			public void operationComplete(IoFuture future) {
				final IoSession orphan = future.getSession();
				if (null != orphan) {
					try {
						orphan.closeNow();
					} catch (final Throwable ignore) {
					}
				}
			}
		});
	}

	/**
	 * Failures are logged and not rethrown; the caller finds out by session still being null.
	 */
	protected void establishConnectionToProxyTransporter() {
		ConnectFuture connectFuture = null;
		try {
			NioSocketConnector connector = ProxyConnectorPool.acquire(this.proxyTransporter);
			this.connector = connector;
			getLogger().info(MessageFormat.format("Establish connection to passive transporter: {0}", this.proxyTransporter));

			connectFuture = connector.connect(new InetSocketAddress(proxyTransporter.getHost(), proxyTransporter.getPort()));
			if (null == connectFuture) {
				throw new IOException("Session wasn't properly initialized...");
			}
			connectFuture.awaitUninterruptibly(connectionTimeout);
			// A session is taken only when the future is done, has no exception and holds a
			// session; otherwise the attempt is abandoned so a late connection gets closed.
			if (!connectFuture.isDone() || null != connectFuture.getException() || null == connectFuture.getSession()) {
				abandonConnect(connectFuture);
				throw new IOException("Exception thrown during establishing proxy connection to Transporter...");
			}
			session = connectFuture.getSession();
			if (null == session) {
				throw new IOException("Session wasn't succesfully initialized...");
			}
			if (!session.isConnected()) {
				throw new IOException("Session wasn't connected...");
			}
			if (!session.isActive()) {
				throw new IOException("Session isn't active...");
			}
		} catch (Throwable ex) {
			// Cleanup abandons the connect and closes any session already assigned, leaving
			// session null when closeNow succeeds.
			getLogger().log(Level.WARNING, "Failed to establish connection to passive transporter", ex);
			abandonConnect(connectFuture);
			if (session != null) {
				try {
					session.closeNow();
					session = null;
				} catch (Throwable t) {
					getLogger().info("Failed to close the session");
				}
			}
		}
	}

	/**
	 * Active endpoints need a non-empty UUID and a registered client, and any failure there
	 * becomes the cause of the "wasn't succesfully initialized" exception. Passive endpoints go
	 * through establishConnectionToProxyTransporter. Both paths then run the signed proxy-connect
	 * exchange and return this only on COMPLETED.
	 */
	public ProxyConnectionSocket establishConnectionToServerBehindProxyTransporter(String proxySource, int port) throws IOException {
		Throwable activeFailure = null;

		if (this.proxyTransporter.isActiveDirectConnect()) {
			try {
				if (this.proxyTransporter.getUuid() == null || this.proxyTransporter.getUuid().isEmpty()) {
					getLogger().warning(MessageFormat.format("Cannot connect via active transporter {0}: its stored transporter UUID is empty.",
							this.proxyTransporter.getHost()));
					throw new IOException("Active proxy transporter UUID is empty");
				}
				ActiveProxyClient client = ActiveProxyServerSocket.getClient(this.proxyTransporter.getUuid());
				if (null == client) {
					getLogger().info(MessageFormat.format("Active proxy client not found for UUID: {0} ", this.proxyTransporter.getUuid()));
					throw new IOException("Active proxy transporter not existed");
				}
				session = client.doCreateNewConnection();
				if (session != null) {
					// session.read(), used below and by InputStream, requires read operations to
					// be enabled in the session config.
					session.getConfig().setUseReadOperation(true);
					session.getConfig().setReadBufferSize(readBufferTLS1_3Limit);
					// Puts a fresh codec in place of the existing filter of that name so the
					// proxy-connect Request and Status can be encoded and decoded.
					session.getFilterChain().replace(codecFilterName, new ProtocolCodecFilter(new RemoteAccessProtocolFactory()));
				}
			} catch (Throwable t) {
				activeFailure = t;
				getLogger()
						.info("Failed to create connection via active transporter (uuid=" + this.proxyTransporter.getUuid() + "): " + t.getMessage());
				t.printStackTrace();
			}
		} else {
			establishConnectionToProxyTransporter();
		}

		// Also reached when the passive path failed, because that path only leaves session null.
		if (null == session) {
			throw new IOException("Session wasn't succesfully initialized...", activeFailure);
		}

		// Set only in the COMPLETED branch, so the finally block closes the session after every
		// exception and every non-completed state.
		boolean succeeded = false;
		try {
			final String uuid = UUID.randomUUID().toString();

			PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId(uuid)
					.addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder().setHost(proxySource).setPort(port))
					.setCommand(PROXY_CONNECT);
			if (this.proxyTransporter.isActiveDirectConnect()) {
				// On active sessions the command is stored as a session attribute keyed by the
				// request id.
				session.setAttribute(uuid, request.getCommand());
			}
			signProxyConnectRequest(request);

			write(request.build());

			boolean isNeedWaitData = false;
			// The exact, case-sensitive value "SSH-2" is the only client type that marks the
			// session.
			if (clientType != null) {
				if (clientType.equals("SSH-2")) {
					isNeedWaitData = true;
				}
			}
			if (isNeedWaitData) {
				session.setAttribute("client_type", clientType);
			}

			final ReadFuture connectionToTransporterFuture = session.read();
			if (null == connectionToTransporterFuture) {
				throw new IOException("Connection to Proxy Transporter wasn't successfull...");
			}
			// After the wait, isRead is checked before the exception, so a timeout is reported as
			// "Unable to handle response".
			connectionToTransporterFuture.awaitUninterruptibly(connectionTimeout);
			if (!connectionToTransporterFuture.isRead()) {
				throw new IOException("Unable to handle response from Proxy Transporter...");
			}
			if (null != connectionToTransporterFuture.getException()) {
				throw new IOException("Exception catched during reading Proxy Transporter response...");
			}
			final Object message = connectionToTransporterFuture.getMessage();
			if (!(message instanceof PrimaryProtocol.Status)) {
				throw new IOException("Wrong response received...");
			}
			final PrimaryProtocol.Status status = (PrimaryProtocol.Status) message;
			// The status must answer this request, so its id must equal the random UUID sent.
			if (!status.getId().equals(uuid)) {
				throw new IOException("Response status corrupted...");
			}
			final PrimaryProtocol.Status.State result = status.getState();
			if (this.proxyTransporter.isActiveDirectConnect()) {
				getLogger().info(MessageFormat.format(
						"[{0}] Session-{1} was created from active transporter(host={2}, port={3,number,#}) to director). Result={4}.",
						this.proxyTransporter.getUuid(), session.getId(), this.proxyTransporter.getHost(), this.proxyTransporter.getPort(),
						result));
			} else {
				getLogger().info(MessageFormat.format(
						"Established connection to server(host={0}, port={1,number,#}) via {2} passive transporter(host={3}, port={4,number,#}). Result={5}.",
						proxySource, port, clientType, this.proxyTransporter.getHost(), this.proxyTransporter.getPort(), result));
			}
			switch (result) {
			// The details are kept for callers, and removing the codec means later reads deliver
			// raw IoBuffers, which InputStream requires.
			case COMPLETED:
				container.put(HANDSHAKE_KEY, status.getResponseDetailsBytes().toByteArray());
				final IoFilterChain chain = session.getFilterChain();
				chain.remove(codecFilterName);
				succeeded = true;
				return this;
			// Closes the session and includes the transporter's error code in the message when the
			// status carries one.
			case FAILED:
				session.closeNow();
				if (status.hasError()) {
					throw new IOException("Error during establishing proxy connection happened, Transporter error code is:" + status.getError()
							+ "...");
				} else {
					throw new IOException("Error during establishing proxy connection happened...");
				}
			default:
				throw new IOException("Wrong state received...");
			}
		} finally {
			if (!succeeded && null != session) {
				try {
					session.closeNow();
				} catch (final Throwable ignore) {
				}
			}
		}
	}

	/**
	 * No-op; the connection is made by establishConnectionToServerBehindProxyTransporter.
	 */
	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Created once and reused, so its current buffer and pending read carry over between
		// calls.
		if (null == iStream) {
			iStream = new InputStream();
		}
		return iStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (null == oStream) {
			oStream = new OutputStream();
		}
		return oStream;
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			if (null != iStream) {
				iStream.close();
			}
			if (null != oStream) {
				oStream.close();
			}
			if (null != session) {
				if (this.proxyTransporter.isActiveDirectConnect()) {
					if (session.isConnected() && !session.isClosing()) {
						CloseFuture future = session.closeNow();
						future.awaitUninterruptibly(writeTimeout);
						getLogger().info(MessageFormat.format("{0} active proxy connection closed", ActiveProxyUtils.getSubSessionPrefix(session)));
					}
				} else {
					CloseFuture future = session.closeNow();
					future.awaitUninterruptibly(writeTimeout);
				}
			}
		} finally {
			connector = null;
		}
	}

	@Override
	public boolean isConnected() {
		// Returns true whatever the state of the session.
		return true;
	}

	@Override
	public int getPort() {
		// Returns -1 when getting or casting the remote address throws, which includes the
		// NullPointerException raised before a session exists.
		InetSocketAddress address = null;
		try {
			address = (InetSocketAddress) session.getRemoteAddress();
		} catch (Exception ex) {
			return -1;
		}
		return address.getPort();
	}

	@Override
	public String[] getEnabledCipherSuites() {
		return null;
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		// Requires an established session.
		return session.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return session.getLocalAddress();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		this.tcpNoDelay = on;
	}

	@Override
	public boolean getTcpNoDelay() {
		return this.tcpNoDelay;
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		this.soTimeout = timeout;
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return this.soTimeout;
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		this.keepAlive = on;
	}

	@Override
	public boolean getKeepAlive() {
		return this.keepAlive;
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
	}

	@Override
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
	}

	@Override
	public boolean getEnableSessionCreation() {
		return false;
	}

	@Override
	public String[] getEnabledProtocols() {
		return null;
	}

	@Override
	public boolean getNeedClientAuth() {
		return false;
	}

	@Override
	public SSLSession getSession() {
		return null;
	}

	/**
	 * The underlying MINA session, or null before a connection succeeds.
	 */
	public IoSession getIOSession() {
		return session;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return null;
	}

	@Override
	public String[] getSupportedProtocols() {
		return null;
	}

	@Override
	public boolean getUseClientMode() {
		return false;
	}

	@Override
	public boolean getWantClientAuth() {
		return false;
	}

	@Override
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
	}

	@Override
	public void setEnableSessionCreation(boolean flag) {
	}

	@Override
	public void setEnabledCipherSuites(String[] suites) {
	}

	@Override
	public void setEnabledProtocols(String[] protocols) {
	}

	@Override
	public void setNeedClientAuth(boolean need) {
	}

	@Override
	public void setUseClientMode(boolean mode) {
	}

	@Override
	public void setWantClientAuth(boolean want) {
	}

	@Override
	public void startHandshake() throws IOException {
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Object> getContainer() {
		return container;
	}

	/**
	 * After replacement, the handshake details of a later connect go into the new map.
	 */
	public void setContainer(HashMap<String, Object> container) {
		this.container = container;
	}

	public String getClientType() {
		return clientType;
	}

	/**
	 * Must be called before establishConnectionToServerBehindProxyTransporter to have any effect
	 * on the session.
	 */
	public ProxyConnectionSocket setClientType(String clientType) {
		this.clientType = clientType;
		return this;
	}

	public boolean isActiveDirectConnect() {
		// These accessors return false or null when no endpoint was given.
		return this.proxyTransporter != null && this.proxyTransporter.isActiveDirectConnect();
	}

	public byte[] getFingerPrint() {
		return this.proxyTransporter != null ? this.proxyTransporter.getFingerprint() : null;
	}

	public String getProxyHost() {
		return this.proxyTransporter != null ? this.proxyTransporter.getHost() : null;
	}

	public String getProxyUuid() {
		return this.proxyTransporter != null ? this.proxyTransporter.getUuid() : null;
	}

	@Override
	public String toString() {
		return "{" + "proxyTransporter=" + proxyTransporter + ", connectionTimeout=" + connectionTimeout + ", writeTimeout=" + writeTimeout
				+ ", tcpNoDelay=" + tcpNoDelay + ", soTimeout=" + soTimeout + ", keepAlive=" + keepAlive + ", container=" + container
				+ ", clientType='" + clientType + '\'' + "} " + super.toString();
	}
}
