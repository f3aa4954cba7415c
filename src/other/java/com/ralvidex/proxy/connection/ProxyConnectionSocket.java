/*
 * Opens a TCP connection to a proxy transporter through Apache MINA, asks it to connect to a
 * destination host and port, and then exposes the session as a socket with byte streams.
 * establishConnectionToServerBehindProxyTransporter first calls
 * establishConnectionToProxyTransporter, which builds the connector and filter chain and connects.
 * It then sends an HMAC-signed connect request and waits for a matching status reply. After a
 * completed reply it removes the codec filter, so the nested InputStream and OutputStream
 * afterwards move plain byte buffers over the shared session field. Callers must set the timeouts
 * before connecting, because both the connect and the read and write waits use them.
 */
package com.ralvidex.proxy.connection;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.utils.RemoteAccessProtocolFactory;
import com.ralvidex.proxy.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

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
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;

/**
 * NIO Socket similar to {@link java.net.Socket}. It provides connection to the
 * destination through proxy connection.
 *
 */
public class ProxyConnectionSocket extends SSLSocket {
	/**
	 * Message used when the proxy session is not active.
	 */
	public final static String PROXY_SESSION_ISN_T_ACTIVE = "Proxy session isn't active...";

	/**
	 * Container key under which the handshake data is stored.
	 */
	public static final String HANDSHAKE_KEY = "handshake";

	/**
	 * List of local host names.
	 */
	private static final ArrayList<String> LOCAL_ADDRESSES = new ArrayList<String>();
	static {
		LOCAL_ADDRESSES.add("localhost");
		LOCAL_ADDRESSES.add("127.0.0.1");
		LOCAL_ADDRESSES.add("::1");
	}

	/**
	 * Its bytes are the first input to the connect-request HMAC, so changing this text changes
	 * every token signProxyConnectRequest produces.
	 */
	private static final String productName = "Acme Data Protector";

	/**
	 * Limit TLS1.3 protocol by max setting of read buffer size.
	 */
	protected static int readBufferTLS1_3Limit = 0x4000;

	/**
	 * List of enabled ciphers.
	 */
	public static final String[] ENABLED_CIPHERS = new String[] {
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
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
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
			"TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_EMPTY_RENEGOTIATION_INFO_SCSV" };

	/**
	 * List of enabled protocols.
	 */
	public static final String[] ENABLED_PROTOCOLS = new String[] { "TLSv1.2" };

	/**
	 * Proxy destination information.
	 */
	protected ProxyEndpointInfo proxyTransporter;

	/**
	 * Logger.
	 */
	protected Logger logger;

	/**
	 * Proxy message - connect to destination.
	 */
	private final static int PROXY_CONNECT = 0xb;

	/**
	 * Codec filter name for filter chain.
	 */
	private static String codecFilterName = "codec";

	/**
	 * SSL filter name for filter chain.
	 */
	private static String sslFilterName = "sslFilter";

	/**
	 * Low-level implementation of the connection.
	 * It can handle connection with NIO Selector and abstract it for upper layer.
	 */
	protected NioSocketConnector connector;

	/**
	 * Actual session.
	 */
	protected IoSession session;

	/**
	 * OutputStream for the connection.
	 */
	private OutputStream oStream;

	/**
	 * InputStream for the connection.
	 */
	private InputStream iStream;

	/**
	 * Connection timeout.
	 */
	protected long connectionTimeout;

	/**
	 * Write timeout.
	 */
	private long writeTimeout;

	/**
	 * Socket options.
	 */
	private boolean tcpNoDelay;
	/**
	 * soTimeout and keepAlive, like tcpNoDelay, are only stored by their setters and are never
	 * applied to the MINA session.
	 */
	private int soTimeout;
	private boolean keepAlive;

	/**
	 * Receives the transporter's response details under HANDSHAKE_KEY after a completed connect;
	 * setContainer swaps in a caller's map, which then gets that entry.
	 */
	private HashMap<String, Object> container = new HashMap<String, Object>();

	/**
	 * When set to "SSH-2", the connect step copies it into the session attribute "client_type"
	 * before reading the transporter's reply.
	 */
	private String clientType = null;

	/**
	 * Only stores its arguments; nothing is connected until
	 * establishConnectionToServerBehindProxyTransporter runs.
	 */
	public ProxyConnectionSocket(
			ProxyEndpointInfo proxyTransporter, Logger logger) {
		this.proxyTransporter = proxyTransporter;
		this.logger = logger;
	}

	/**
	 * Trust manager for the TLS filter; with no endpoint, or an endpoint with no fingerprint, it
	 * accepts any server chain, and client chains are never checked.
	 */
	public static class DefaultX509TrustManager implements X509TrustManager {
		private ProxyEndpointInfo host;

		public DefaultX509TrustManager() {
			this.host = null;
		}

		public DefaultX509TrustManager(ProxyEndpointInfo host) {
			this.host = host;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// The endpoint's fingerprint is read on every handshake, not copied at construction.
			if (null != this.host) {
				verify(chain, this.host.getFingerprint());
			}
		}

		/**
		 * Passes only if every certificate is currently valid and its signature checks against its
		 * own public key, and at least one certificate's encoded form matches the fingerprint
		 * according to Utils.checkFingerprint.
		 */
		protected void verify(X509Certificate[] chain, byte[] fingerprint) throws CertificateException {
			//No fingerprint configured - nothing to verify against
			if(null == fingerprint) {
				return;
			}

			boolean matched = false;
			// Validity and signature checks run for every element, even after a match is found; a
			// failure in any of them ends the loop with an exception.
			for (int i = 0; i < chain.length; i++) {
				try {
					chain[i].checkValidity();
					// A certificate that is not signed by its own key raises SignatureException
					// here, which is wrapped as CertificateException, so each chain element must
					// be self-signed to pass.
					chain[i].verify(chain[i].getPublicKey());
				} catch (InvalidKeyException | NoSuchAlgorithmException
						| NoSuchProviderException | SignatureException e) {
					throw new CertificateException(e);
				}

				if (!matched) {
					matched = Utils.checkFingerprint(chain[i].getEncoded(),
							fingerprint);
				}
			}
			if (false == matched) {
				throw new CertificateException("Fingerprint missmatch");
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty issuer list; acceptance is decided only by checkServerTrusted.
			return new X509Certificate[0];
		}
	}

	/**
	 * Fixed trust managers built at construction; both engineInit overloads ignore their
	 * arguments, so keystore or parameter initialisation has no effect.
	 */
	private static class DefaultTrustManagerFactorySpi extends
			TrustManagerFactorySpi {
		private TrustManager[] trustManagers;

		public DefaultTrustManagerFactorySpi(ProxyEndpointInfo host) {
			this.trustManagers = new TrustManager[] { new DefaultX509TrustManager(
					host) };
		}

		@Override
		protected TrustManager[] engineGetTrustManagers() {
			return trustManagers;
		}

		@Override
		protected void engineInit(KeyStore keystore) throws KeyStoreException {
		}

		@Override
		protected void engineInit(
				ManagerFactoryParameters managerfactoryparameters)
				throws InvalidAlgorithmParameterException {
		}
	};

	/**
	 * Placeholder provider required by the TrustManagerFactory constructor; it registers no
	 * services.
	 */
	private static class DefaultSecurityProvider extends Provider {
		private static final long serialVersionUID = 1L;

		protected DefaultSecurityProvider() {
			super("DefaultSecurityProvider", 1.0, "");
		}
	}

	/**
	 * Ties the endpoint-bound SPI to a TrustManagerFactory so MINA's SslContextFactory can use it
	 * like a standard factory.
	 */
	private static class DefaultTrustManagerFactory extends TrustManagerFactory {
		public DefaultTrustManagerFactory(ProxyEndpointInfo host) {
			super(new DefaultTrustManagerFactorySpi(host),
					new DefaultSecurityProvider(), "Default");
		}
	}

	/**
	 * Gives other code the same fingerprint-checking factory that chainBuilder installs.
	 */
	public static TrustManagerFactory getTrustManagerFactory(ProxyEndpointInfo host) {
		return new DefaultTrustManagerFactory(host);
	}

	/**
	 * Proxy connection session verification utilities.
	 */
	private static class Verifier {

		/**
		 * Check that the session exists, is active, connected and not closing.
		 * @param session
		 * @throws IOException
		 */
		static void sessionVerifier(IoSession session) throws IOException {
			// Checks run in this order, so a null session gives the null message rather than a
			// NullPointerException from isActive.
			if(null == session) {
				throw new IOException("Proxy session is null...");
			}
			if(false == session.isActive()) {
				throw new IOException("Proxy session isn't active...");
			}
    		if(false == session.isConnected()) {
				throw new IOException("Proxy session isn't connected...");
			}
    		if(session.isClosing()) {
				throw new IOException("Proxy session is closing...");
			}
		}

		/**
		 * Check internal array parameters for the deviation.
		 * @param array
		 * @param off
		 * @param len
		 * @throws RuntimeException
		 */
		static void arrayVerifier(byte[] array, int off, int len) throws RuntimeException {
			if(array == null) {
	                throw new NullPointerException("Array shouldn't be null...");
       		}
			// Example with a 10-byte array: off 8 and len 3 give 11 > 10 and throw; off 5 and len
			// Integer.MAX_VALUE overflow to a negative sum, which the final check rejects.
			if(!((off >= 0) && (off <= array.length) && (len >= 0) &&
					((off + len) <= array.length) && ((off + len) >= 0))) {
	                        throw new IndexOutOfBoundsException("Bounds aren't supported...");
	                }
		}
	}

	/**
	 * Sends a raw byte slice and blocks up to writeTimeout milliseconds; an error, an unfinished
	 * write or an unwritten flag each raise IOException, checked in that order.
	 */
	private void write(byte[] src, int srcOff, int srcLen) throws IOException {
		IoBuffer message = null;

    	try {
    		message = IoBuffer.wrap(src, srcOff, srcLen);
    	} catch (Exception ex) {
    		throw new IOException("Unable to wrap message...");
    	}

    	// Uses the session field directly, so callers must have verified it first, as
    	// OutputStream.write does.
    	WriteFuture writeFuture = session.write(message);
        if(null == writeFuture) {
                throw new IOException("Writting attempt wasn't successfull...");
        }

        // A write still pending when the wait ends fails the isDone check below rather than
        // blocking further.
        writeFuture.awaitUninterruptibly(writeTimeout);
        if(null != writeFuture.getException()) {
                throw new IOException("Internal error occurs during writing operation...");
        }
        if(false == writeFuture.isDone()) {
                throw new IOException("Writing operation wasn't done...");
        }
        if(false == writeFuture.isWritten()) {
                throw new IOException("Writing operation wasn't successfull...");
        }
	}

	/**
	 * Send request to Proxy Transporter.
	 * @param request
	 * @throws IOException
	 */
	public void write(PrimaryProtocol.Request request) throws IOException {
        // Passes the request object to the filter chain, where the codec filter added by
        // chainBuilder encodes it; it relies on that filter still being present.
        WriteFuture writeFuture = session.write(request);
        if(null == writeFuture) {
                throw new IOException("Writing attempt wasn't successful...");
        }

        writeFuture.awaitUninterruptibly(writeTimeout);
        if(null != writeFuture.getException()) {
                throw new IOException("Internal error occurs during writing operation...");
        }
        if(false == writeFuture.isDone()) {
                throw new IOException("Writing operation wasn't done...");
        }
        if(false == writeFuture.isWritten()) {
                throw new IOException("Writing operation wasn't successful...");
        }
	}

	/**
	 * Socket's output stream.
	 */
	public class OutputStream extends java.io.OutputStream {

		/**
		 * Default constructor.
		 */
		OutputStream() {
		}

		/**
		 * Writes the entire byte array into session.
		 * Has writeTimeout, which is taken from ProxyConnectionSocket.
		 * If writeTimeout exceeds - throws exception.
		 * @param b buffer to write.
		 * @throws IOException, if writing wasn't successfull
		 */
		@Override
		public void write(byte[] b) throws IOException {
			// A null array throws NullPointerException here, before the verifiers run.
			write(b, 0, b.length);
		}

		/**
		 * Writes the selected byte array into session.
		 * Has writeTimeout, which is taken from ProxyConnectionSocket.
		 * If writeTimeout exceeds - throws exception.
		 * @param src buffer to write.
		 * @param srcOff offset in buffer to write inner bytes.
		 * @param srcLen number of bytes we want to write.
		 * @throws IOException, if writing wasn't successfull.
		 */
		@Override
		public void write(byte[] src, int srcOff, int srcLen) throws IOException {

			// The session is checked before the array, so a closed session is reported even for
			// bad bounds.
			Verifier.sessionVerifier(session);
            Verifier.arrayVerifier(src, srcOff, srcLen);

            // A zero-length write returns without touching the session, since verification above
            // has already passed.
            if(srcLen == 0) {
                    return;
            }

            ProxyConnectionSocket.this.write(src, srcOff, srcLen);
		}

		/**
		 * Flush method - empty.
		 * @throws IOException
		 */
		@Override
		public void flush() throws IOException {
		}

		/**
		 * Close method - empty.
		 * @throws java.io.IOException
		 */
		@Override
		public void close() throws IOException {
		}

		@Override
		public void write(int b) throws IOException {
			// Always fails; callers must write byte arrays.
			throw new IOException("Should be implemented or empty...");
		}
	}

	/**
	 * Socket's input stream.
	 */
	public class InputStream extends java.io.InputStream {
		/**
		 * Message currently being consumed and read position inside it.
		 */
		private IoBuffer message = null;
		/**
		 * Count of bytes already copied from message, measured from the buffer's own position; the
		 * three-argument read moves this counter instead of the buffer position.
		 */
		private int position = 0;

		@Override
		public int read(byte[] dest, int startToInsertToDSTFromThisByte,
				int haveToReadBytesFromSRC) throws IOException {

			// Here the array is checked before the session, the reverse of OutputStream.write.
			Verifier.arrayVerifier(dest, startToInsertToDSTFromThisByte, haveToReadBytesFromSRC);
			Verifier.sessionVerifier(session);

			if (haveToReadBytesFromSRC==0) {
				return 0;
			}

			// A new message is fetched only when none is partly consumed, so one received message
			// can feed several reads.
			if (null==message)
			{
				ReadFuture readFuture = session.read();
				if(null == readFuture) {
					throw new IOException("Read operation finished unsuccessfully...");
				}

				readFuture.awaitUninterruptibly(writeTimeout);
				if(null != readFuture.getException()) {
					throw new IOException("Exception during read operation...");
				}
				if(false == readFuture.isDone()) {
					throw new IOException("Read operation wasn't done...");
				}
				if(false == readFuture.isRead()) {
					throw new IOException("Read operation wasn't successfull...");
				}

				if(false == readFuture.getMessage() instanceof IoBuffer) {
					throw new IOException("Unexpected message format...");
				}

				message = (IoBuffer)readFuture.getMessage();
				position = 0;
			}


			if (null!=message) {
				// Example: a 10-byte message and len 4 gives count 4 and position 4; the next call
				// gets min(6, len), and once position reaches 10 the message is freed.
				int count = message.remaining() - position;
				if (count>haveToReadBytesFromSRC)
					count=haveToReadBytesFromSRC;

				// Bytes are copied from the backing array at buffer position plus consumed count,
				// so message.remaining() stays constant while this method consumes it.
				int offset = message.position() + position;
				int i=0;
				for (i=0; i<count; i++) {
					dest[startToInsertToDSTFromThisByte+i]= message.array()[offset+i];
				}
				position = position+count;
				// Release the message once it has been fully consumed
				if(message.remaining() <= position)
				{
					message.free();
					message = null;
					position=0;
				}
				// Returns fewer bytes than requested when the message runs out, and never blocks
				// for a second message in the same call.
				return count;
			}
			throw new IOException("Empty buffer...");
		}

		InputStream() {
		}

		public String readData() throws IOException {
			throw new IOException("Method should be implemented...");
		}

		/**
		 * Reads the next message from the session into the given buffer.
		 * Waits up to writeTimeout, which is taken from ProxyConnectionSocket.
		 * @param dest buffer to receive the data.
		 * @return the number of bytes copied into the destination buffer.
		 * @throws IOException if error during the reading operation appears.
		 */
		@Override
		public int read(byte[] dest) throws IOException {

			// Unlike the three-argument read, this always fetches a new message, replacing any
			// partly consumed one; the wait also uses writeTimeout.
			ReadFuture readFuture = session.read();
			if(null == readFuture) {
				throw new IOException("Read operation finished unsuccessfully...");
			}

			readFuture.awaitUninterruptibly(writeTimeout);
			if(null != readFuture.getException()) {
				throw new IOException("Exception during read operation...");
			}
			if(false == readFuture.isDone()) {
				throw new IOException("Read operation wasn't done...");
			}
			if(false == readFuture.isRead()) {
				throw new IOException("Read operation wasn't successfull...");
			}

			if(false == readFuture.getMessage() instanceof IoBuffer) {
				throw new IOException("Unexpected message format...");
			}

			// position is reset because get below advances the buffer's own position, which the
			// three-argument read then builds on.
			message = (IoBuffer)readFuture.getMessage();

			position = 0;
			// Example: a 10-byte message into an 8-byte array copies 8 bytes and keeps 2, which
			// the next three-argument read returns from the buffer position.
			int count = Math.min(message.remaining(), dest.length);
			message.get(dest, 0, count);
			// The message is freed only when fully drained; otherwise it stays for the next read.
			if(false == message.hasRemaining()) {
				message.free();
				message = null;
			}

			return count;
		}

		@Override
		public int read() throws IOException {
			throw new IOException("Method should be implemented...");
		}
	}

	public long getConnectionTimeout() {
		return connectionTimeout;
	}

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
	 * Build default chain builder for filter chain of NIO Socket.
	 * @param connector
	 * @throws Exception
	 */
	protected void chainBuilder(NioSocketConnector connector) throws Exception {
		// Filters are added to the connector's chain builder, so they apply to the session created
		// by the following connect.
		DefaultIoFilterChainBuilder chain = connector.getFilterChain();

		// Hosts in LOCAL_ADDRESSES are reached without TLS; any other host gets the SSL filter
		// before the codec.
		if(false == LOCAL_ADDRESSES.contains(proxyTransporter.getHost())) {
			SslContextFactory factory = new SslContextFactory();
			factory.setTrustManagerFactory(new DefaultTrustManagerFactory(proxyTransporter));

			SSLContext sslContext = factory.newInstance();
			SslFilter sslFilter = new SslFilter(sslContext);
			// Client mode, TLSv1.2 only and the fixed cipher list; the trust manager checks the
			// endpoint's fingerprint.
			sslFilter.setUseClientMode(true);
			sslFilter.setEnabledProtocols(ENABLED_PROTOCOLS);
			sslFilter.setEnabledCipherSuites(ENABLED_CIPHERS);

			// Added first so encryption sits nearest the transport and the codec works on
			// decrypted bytes.
			chain.addFirst(sslFilterName, sslFilter);
		}

		// Added last, so it is the filter establishConnectionToServerBehindProxyTransporter later
		// removes by name to switch to raw bytes.
		chain.addLast(codecFilterName, new ProtocolCodecFilter(new RemoteAccessProtocolFactory()));
	}

	/**
	 * Provides signing of the 'Connect'-command for the Transporter
	 * @param request Request-command to sign; the token is set on it
	 * @throws IOException if signing was unsuccessfull
	 */
	private void signProxyConnectRequest(PrimaryProtocol.Request.Builder request) throws IOException {

		byte[] token = null;
		// getBytes uses the platform default charset, as does the request id below.
		byte[] tag = productName.getBytes();

		// HMAC-SHA512 keyed with the endpoint's key; the token covers the tag, then the request
		// id, then the command, and the order changes the result.
		Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512,	proxyTransporter.getKey());

		int command = ProxyConnectionSocket.PROXY_CONNECT;

		// Example: PROXY_CONNECT 0xb becomes {0x0b, 0x00, 0x00, 0x00}, lowest byte first.
		byte[] uint32LittleEndian = new byte[4];
		/* The command is encoded as a little-endian uint32,
			while JAVA uses BIG-ENDIAN ordering */
		for (int i = 0; i < 4; i++) {
			uint32LittleEndian[i] = (byte) (command & 0xff);
        	command >>= 8;
   		}

    	hmac.update(tag);
    	hmac.update(request.getId().getBytes());
    	// doFinal appends the command bytes and returns the 64-byte digest; the request must
    	// already carry its final id, since the id is part of the signed data.
    	token = hmac.doFinal(uint32LittleEndian);

    	if(null != token) {
    		request.setToken(ByteString.copyFrom(token));
    		return;
    	}

    	throw new IOException("Fatal exception during signing...");
	}

	/**
	 * Establishing connection with Proxy Transporter.
	 * On failure the connector and session are disposed and no exception is thrown.
	 * @throws IOException declared for subclasses.
	 */
	protected void establishConnectionToProxyTransporter() throws IOException {
		try {

			// A fresh connector per call; the old one in the field is not disposed here.
			connector = new NioSocketConnector();
			connector.setConnectTimeoutMillis(connectionTimeout);

			SocketSessionConfig sessionConfig = connector.getSessionConfig();

			// Read operations must be enabled so session.read() can return futures for the
			// blocking streams and the status reply.
			sessionConfig.setUseReadOperation(true);
			// Read buffer is capped at readBufferTLS1_3Limit, a mutable static that affects only
			// connectors created after a change.
			sessionConfig.setReadBufferSize(ProxyConnectionSocket.readBufferTLS1_3Limit);

			try {
				chainBuilder(connector);
			} catch(Exception e) {
				throw new IOException("List of filters wasn't initialized properly...");
			}

			ConnectFuture connectFuture =
					connector.connect(new InetSocketAddress(proxyTransporter.getHost(),
							proxyTransporter.getPort()));

			if(null == connectFuture) {
				throw new IOException("Session wasn't properly initialized...");
			}

            // Waits at most connectionTimeout; if the wait ends early, getSession below yields no
            // usable session and an IOException is raised.
            connectFuture.awaitUninterruptibly(connectionTimeout);
            if(null != connectFuture.getException()) {
				throw new IOException(new String("Exception thrown during establishing proxy connection to Transporter..."));
            }

            session = connectFuture.getSession();
            if(null == session) {
                throw new IOException("Session wasn't succesfully initialized...");
            }

            if(false == session.isConnected()) {
                throw new IOException("Session wasn't connected...");
            }

            if(false == session.isActive()) {
                throw new IOException("Session isn't active...");
            }
		} catch (IOException ex) {
			// Every IOException from the steps above ends here and is not rethrown, so callers
			// detect failure through the session field.
			if(connector!=null) {
				try {
		            connector.dispose();
				} catch(Throwable throwable) {
				    if(null != logger) {
				        logger.debug("Failed to dispose the connector");
                    }
				}
			}
            if(session!=null) {
			    try {
			        session.closeNow();
			    } catch(Throwable throwable) {
                    if(null != logger) {
                        logger.debug("Failed to dispose the session");
                    }
			    }
            }
		}
	}

	/**
	 * Sends a proxy request to the Proxy and verifies the response.
	 *
	 * @param proxySource String
	 * @param port int
	 * @return socket connected to proxy destination
	 * @throws IOException if the connection or the proxy request fails
	 */
	public ProxyConnectionSocket establishConnectionToServerBehindProxyTransporter(String proxySource, int port) throws IOException {

		// Failure leaves session null only if it was never assigned; the null check below turns
		// that into an IOException.
		establishConnectionToProxyTransporter();
        if(null == session) {
            throw new IOException("Session wasn't succesfully initialized...");
        }

		// A random id ties the status reply to this request and is part of the signed data.
		String uuid = UUID.randomUUID().toString();
		PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
				.setId(uuid)
				.addProxy(PrimaryProtocol.Request.ProxyEndpoint
						.newBuilder()
						.setHost(proxySource)
						.setPort(port))
				.setCommand(ProxyConnectionSocket.PROXY_CONNECT);

		// Signing happens on the builder before build(), because the token must be set on the
		// request that is sent.
		signProxyConnectRequest(request);

		// Send a request
		if(null != logger) {
			logger.debug(request.toString());
		}
		write(request.build());
		
        // The attribute is set before the reply is read, so it is present on the session when the
        // reply comes in.
        boolean isNeedWaitData = false;
		if((clientType != null) && (clientType.equals("SSH-2"))) {
			isNeedWaitData = true;
		}
		if (isNeedWaitData) {
			session.setAttribute("client_type", clientType);
		}

		// Reads through the codec filter, so the reply arrives as a decoded protocol object rather
		// than bytes.
		ReadFuture connectionToTransporterFuture = session.read();

		if(null == connectionToTransporterFuture) {
		    throw new IOException("Connection to Proxy Transporter wasn't successfull...");
        }
		// Waits up to connectionTimeout; a reply still pending after that fails the isRead check
		// below.
		connectionToTransporterFuture.awaitUninterruptibly(connectionTimeout);

        if(false == connectionToTransporterFuture.isRead()) {
            throw new IOException("Unable to handle response from Proxy Transporter...");
        }

        if(null != connectionToTransporterFuture.getException()) {
            throw new IOException("Exception catched during reading Proxy Transporter response...");
        }

        Object message = connectionToTransporterFuture.getMessage();
        if(false == message instanceof PrimaryProtocol.Status) {
            throw new IOException("Wrong response received...");
        }

        STATUS:
		{
	        PrimaryProtocol.Status status = (PrimaryProtocol.Status)message;
			// A reply with another id is rejected as corrupted, not skipped while waiting for the
			// right one.
			if(false == status.getId().equals(uuid)) {
				throw new IOException("Response status corrupted...");
			}

		    PrimaryProtocol.Status.State result = status.getState();
		    switch (result) {
		    case COMPLETED: {
		        break STATUS;
		    }
		    case FAILED: {
				// On FAILED the session is closed before throwing, and the transporter's error
				// code is included when present.
				session.closeNow();
				if(status.hasError()) {
					throw new IOException("Error during establishing proxy connection happened, Transporter error code is:" + status.getError() + "...");
				}
				throw new IOException("Error during establishing proxy connection happened...");
			}
		    default:   {
                throw new IOException("Wrong state received...");
            }
			}
		}

        // Response details are stored as a byte array copy; callers read them through
        // getContainer.
        container.put(ProxyConnectionSocket.HANDSHAKE_KEY,
                ((PrimaryProtocol.Status)message).getResponseDetailsBytes().toByteArray());

        // With the codec gone, later reads and writes on this session carry plain byte buffers,
        // which the stream classes require.
        IoFilterChain chain = session.getFilterChain();
		chain.remove(codecFilterName);

		return this;
	}

	/**
	 * Does nothing; the connection is made only by
	 * establishConnectionToServerBehindProxyTransporter.
	 */
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
	}

	public InputStream getInputStream() throws IOException {
		// Streams are created lazily and shared, so repeated calls return the same instance and
		// its partly read message.
		if(null == iStream) {
			iStream = new InputStream();
		}
		return iStream;
	}

	public OutputStream getOutputStream() throws IOException {
		if(null == oStream) {
			oStream = new OutputStream();
		}
		return oStream;
	}

	@Override
	public synchronized void close() throws IOException {
        // The stream close methods do nothing, so these calls release nothing.
        if (null != iStream) {
            iStream.close();
        }
        if (null != oStream) {
            oStream.close();
        }
		if(null != session) {
            // Waits up to writeTimeout for the close, then disposes the connector even if the
            // close has not finished.
            CloseFuture future = session.closeNow();
            future.awaitUninterruptibly(writeTimeout);
		}
		if (null != connector) {
            connector.dispose();
		}
	}

	/**
	 * Reports true in every state; the real session state is available through getIOSession.
	 */
	public boolean isConnected() {
		return true;
	}

	@Override
	public int getPort() {
		InetSocketAddress address;

		try {
			// A null session or a non-InetSocketAddress both end in the catch block and give -1.
			address = (InetSocketAddress) session.getRemoteAddress();
		} catch (Exception e) {
			return -1;
		}

		return address.getPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return session.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return session.getLocalAddress();
	}

	/**
	 * Just stores the value of the flag.
	 */
	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		// Stored only; Nagle's algorithm on the MINA session is not changed.
		tcpNoDelay = on;
	}

	/**
	 * Returns {@link #tcpNoDelay}.
	 */
	@Override
	public boolean getTcpNoDelay() {
		return tcpNoDelay;
	}

	/**
	 * Just stores the value of the timeout.
	 */
	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		soTimeout = timeout;
	}

	/**
	 * Returns {@link #soTimeout}.
	 */
	@Override
	public int getSoTimeout() throws SocketException {
		return soTimeout;
	}

	/**
	 * Ignored; the connector keeps its own setting.
	 */
	@Override
	public void setReuseAddress(boolean on) throws SocketException {
	}

	/**
	 * Just stores the value of keep alive flag.
	 */
	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		keepAlive = on;
	}

	/**
	 * Returns {@link #keepAlive}.
	 */
	@Override
	public boolean getKeepAlive() {
		return keepAlive;
	}

	@Override
	public void addHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
	}

	@Override
	public boolean getEnableSessionCreation() {
		return false;
	}

	@Override
	public String[] getEnabledCipherSuites() {
		return null;
	}

	@Override
	public String[] getEnabledProtocols() {
		return null;
	}

	@Override
	public boolean getNeedClientAuth() {
		return false;
	}

	/**
	 * Always null; the TLS session belongs to MINA's SslFilter, not to this socket.
	 */
	@Override
	public SSLSession getSession() {
		return null;
	}

	/**
	 * Exposes the live MINA session, through which callers can reach its state and filter chain.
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
	public void removeHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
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
	 * Returns the live map, not a copy, so changes made by callers are seen here.
	 */
	public HashMap<String, Object> getContainer() {
		return this.container;
	}

	/**
	 * Replaces the map; a later successful connect writes its handshake entry into the new map.
	 */
	public void setContainer(HashMap<String, Object> container) {
		this.container = container;
	}

	public String getClientType() {
		return this.clientType;
	}

	/**
	 * Must be called before establishing the connection for "SSH-2" to affect the session
	 * attribute.
	 */
	public ProxyConnectionSocket setClientType(String clientType) {
		this.clientType = clientType;
		return this;
	}
}
