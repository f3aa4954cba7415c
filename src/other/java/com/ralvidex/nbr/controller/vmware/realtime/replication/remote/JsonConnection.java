/*
 * Sends one signed JSON request over an Apache MINA socket to a replication host and waits until
 * the shared JsonIoHandler reports that the exchange has finished. send runs the steps in a fixed
 * order: it loads the cached certificates, applies the preshared-key rule, signs the request,
 * connects with retries, writes and then polls for reads. The handler is the shared state between
 * these steps: it carries the command, the finished flag and any error, and the trust manager also
 * writes into its error field. Connections to non-local hosts get a TLS filter whose trust manager
 * checks certificate validity and the host's fingerprint.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.realtime.replication.remote.protocol.JsonProtocolCodecFactory;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.crypto.Mac;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class JsonConnection {
  /**
   * Passed to setConnectTimeoutMillis, so this is milliseconds: each connect attempt may block for
   * up to 60 s.
   */
  private static final long CONNECT_TIMEOUT = 60000L;
  /**
   * Pause in milliseconds between connect attempts; doConnect sleeps it in POLLING_INTERVAL slices
   * so a stop request is noticed between slices.
   */
  private static final long RETRY_INTERVAL = 60000L;
  /**
   * Longest single wait in milliseconds for any await or sleep; the stop token is checked between
   * waits, so a stop is seen within about this time.
   */
  private static final long POLLING_INTERVAL = 60000L;
  // timeouts below are in seconds
  private static final int WRITE_TIMEOUT = 180;
  /**
   * Used as both reader and writer idle time on the session for ordinary commands.
   */
  private static final int IDLE_TIMEOUT = 300;
  /**
   * Longer idle time, chosen for the commands listed in isHotAddTransportModeRequiredCommand.
   */
  private static final int IDLE_TIMEOUT_HOT_ADD_MODE = 2400;
  /**
   * Extra attempts after the first one: with 3, connect runs at most 4 times before the last
   * failure is thrown.
   */
  private static final int RETRIES = 3;

  /**
   * All limits are derived once from the handler's command and stored in final fields, so an
   * instance is set up for that one command.
   */
  public JsonConnection(JsonIoHandler handler) {
    this.handler = handler;
    this.retries = RETRIES;
    this.retryInterval = RETRY_INTERVAL;
    this.connectTimeout = CONNECT_TIMEOUT;
    this.writeTimeout = WRITE_TIMEOUT;
    this.idleTimeout = isHotAddTransportModeRequiredCommand(handler.getCommand()) ?
        IDLE_TIMEOUT_HOT_ADD_MODE : IDLE_TIMEOUT;
    // Only the log command is read in chunks; for it, waitCompletion keeps issuing new reads until
    // the handler finishes or the session closes.
    this.readInChunks = Constants.COMMAND.GET_LOG.equals(handler.getCommand()); 
  }

  public JsonIoHandler getHandler() {
    return handler;
  }


  /**
   * Outcome checks run in a fixed precedence: a handler error wins over a stop, and a stop wins
   * over an unfinished read, which is reported as READ_TIMED_OUT. The connection holder is
   * disposed in the finally block on every path once connected.
   */
  public void send(RealtimeReplicationHostInfo hostInfo, AbstractJsonRequest request, IStopToken stopToken) throws ActionException {
    try{
        // The certificates are static and loaded only while the service reports them unread; any
        // failure only prints the stack trace and the request still proceeds.
        if(!PluginInfoService.getService().isCACertificateRead()) {
          CACertificate = PluginInfoService.getService().getCACertificate();
        }
        if(!PluginInfoService.getService().isIntermCertificateRead()) {
          intermCertificates = PluginInfoService.getService().getCerificatesFromChain();
        }
    } catch(Exception e) {
        e.printStackTrace();
    }
    checkStopped(stopToken);

    // With preshared keys enabled, a host that has a fingerprint but no key is refused before
    // anything is signed or sent.
    if (PluginInfoService.getService().isPresharedKeyEnabled() &&
        hostInfo.getFingerprint() != null &&
        hostInfo.getKey() == null) {
      throw new ActionException(ActionException.FailureReason.CONNECTION_NOT_SECURE);
    }

    // Signing happens before connecting, so the token is already set when the codec encodes the
    // request.
    sign(hostInfo, request);

    JsonNodeHolder holder = null;
    try {
      holder = doConnect(hostInfo, stopToken);
      writeRequest(hostInfo, request, stopToken, holder);
      waitCompletion(stopToken, holder);

      // The error may have been set by the trust manager during the handshake or by the handler
      // while messages arrived.
      if (null != handler.getError() ) {
        throw handler.getError();
      }

      if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
        throw new StoppedActionException();
      }

      // Reached when waitCompletion returned without the handler finishing, for example after a
      // closed read or a non-chunked read that did not complete the exchange.
      if (!handler.hasFinished()) {
        throw new JsonActionException(JsonActionException.FailureReason.READ_TIMED_OUT);
      }
    } finally {
      if (holder != null) {
        holder.dispose();
      }
    }
  }

  /**
   * Waits for the write in POLLING_INTERVAL slices up to writeTimeout seconds, checking the stop
   * token and the handler error before and after each slice.
   */
  private void writeRequest(RealtimeReplicationHostInfo hostInfo, AbstractJsonRequest request,
      IStopToken stopToken, JsonNodeHolder holder) throws ActionException {

    WriteFuture write = holder.getSession().write(request);
    // Seconds to milliseconds: 180 gives 180000 ms, so at most three 60000 ms waits, with interval
    // going 120000, 60000, 0.
    long interval = writeTimeout * 1000L;
    do {
      checkStopped(stopToken);
      try {
        write.await(Math.min(interval, POLLING_INTERVAL));
      } catch (InterruptedException e) {
      }
      // fail request if receive an error
      if (null != handler.getError()) {
        PluginInfoService.getService().error(
            PluginInfoService.Component.REALTIME_REPLICATION, handler.getError());
        throw handler.getError();
      }
      interval = interval - POLLING_INTERVAL;
    }
    while (!write.isDone() && interval > 0);

    // Covers both a write that failed and one still pending when the time ran out.
    if (!write.isWritten()) {
      throw new JsonActionException(JsonActionException.FailureReason.CANNOT_SEND_REQUEST);
    }
  }

  /**
   * A poll that times out only repeats the loop, so this wait has no deadline of its own; it ends
   * when the handler finishes, a read completes in non-chunked mode, the session closes, the stop
   * token is set, or in chunked mode an error is present after a timed-out poll.
   */
  private void waitCompletion(IStopToken stopToken, JsonNodeHolder holder)
      throws StoppedActionException {

    boolean done;
    // Works because connect enabled setUseReadOperation on the session; each ReadFuture completes
    // once per received message.
    ReadFuture readFuture = holder.getSession().read();
    do {
      checkStopped(stopToken);
      boolean isRead;
      try {
        isRead = readFuture.await(POLLING_INTERVAL);
      } catch (InterruptedException e) {
        isRead = false;
        // give a chance to check if we have some errors do some logic and try to read again
      }
      if (isRead) {
        // A read on a closed session completes at once, so a closed session ends the wait.
        if (handler.hasFinished() || !readInChunks || readFuture.isClosed()) {
          done = true;
        } else {
          readFuture = holder.getSession().read();
          done = false;
        }
      } else {
        // Only chunked mode leaves on an error after a timed-out poll; send then throws that error
        // from the handler.
        if (readInChunks) {

          if (handler.getError() != null) {
            break;
          }
        }
        done = false;
      }
    }
    while (!handler.hasFinished() && !done);
  }

  /**
   * Commands that get IDLE_TIMEOUT_HOT_ADD_MODE instead of IDLE_TIMEOUT.
   */
  private static boolean isHotAddTransportModeRequiredCommand(Constants.COMMAND command) {
    return Constants.COMMAND.MONITOR_SNAPSHOT.equals(command) ||
           Constants.COMMAND.EXIT_SYNC_PHASE.equals(command) ||
           Constants.COMMAND.RECOVER_VM.equals(command) ||
           Constants.COMMAND.GET_JOURNAL_SIZE.equals(command) ||
           Constants.COMMAND.GET_CURRENT_RPO.equals(command) ||
           Constants.COMMAND.STOP_DATA_CAPTURE.equals(command) ||
           Constants.COMMAND.PREPARE_TEST_FAILOVER.equals(command) ||
           Constants.COMMAND.CLEANUP_TEST_FAILOVER.equals(command);
  }

  /**
   * Retries connect until it succeeds or fails for good. A stop is rethrown at once and never
   * counts as an attempt; INTERNAL_ERROR, which connect uses for SSL context setup failures, is
   * thrown without retry since another attempt would fail the same way.
   */
  private JsonNodeHolder doConnect(RealtimeReplicationHostInfo hostInfo, IStopToken stopToken)
      throws ActionException {
    // throws StoppedActionException, ActionException
    checkStopped(stopToken);
    int connectAttempt = 0;
    while (true) {
      try {
        return connect(hostInfo);
      } catch (StoppedActionException ex) {
        throw ex;
      } catch (ActionException ex) {
        connectAttempt++;
        // With retries 3, failures one to three lead to a pause and a new attempt, and the fourth
        // failure is thrown.
        if (connectAttempt > retries || ex.getReason() == ActionException.FailureReason.INTERNAL_ERROR) {
          throw ex;
        }
        long interval = this.retryInterval;
        // With 60000 ms for both values this is a single sleep, after which interval reaches 0.
        while (interval > 0) {
          checkStopped(stopToken);
          try {
            Thread.sleep(Math.min(interval, POLLING_INTERVAL));
          } catch (InterruptedException e) {
          }
          interval = interval - POLLING_INTERVAL;
        }
      }
    }
  }

  /**
   * Builds a new connector per attempt. Any throwable disposes the connector and closes the
   * session before being rethrown, so a failed attempt leaves nothing open; on success the holder
   * owns both.
   */
  private JsonNodeHolder connect(final RealtimeReplicationHostInfo hostInfo) throws ActionException {
    NioSocketConnector connector = null;
    IoSession session = null;
    try {
      PluginInfoService.getService().info(
          PluginInfoService.Component.REALTIME_REPLICATION, "Connecting to the target on {0}:{1}", hostInfo.getHost(), "" + hostInfo.getPort());

      connector = new NioSocketConnector();
      connector.setConnectTimeoutMillis(this.connectTimeout);
      connector.setHandler(this.handler);
      // Port 0 lets the system pick any free local port.
      connector.setDefaultLocalAddress(new InetSocketAddress(0));

      boolean logRequest = true;
      // The log command's responses are kept out of the codec's logging; requests are always
      // logged.
      boolean logResponse = !handler.getCommand().equals(Constants.COMMAND.GET_LOG);
      DefaultIoFilterChainBuilder chain = connector.getFilterChain();

      // Exact string match against three spellings; any other name or address for the local
      // machine still gets TLS.
      if (!LOCAL_ADDRESSES.contains(hostInfo.getHost())) {
        SslContextFactory contextFactory;
        SSLContext context;
        try {
            contextFactory = new SslContextFactory();
            // Trust decisions come from the custom factory bound to this host and handler, not
            // from a keystore.
            contextFactory.setTrustManagerFactory(
                new DefaultTrustManagerFactory(hostInfo, handler));
            context = contextFactory.newInstance();
        } catch (Exception ex) {
            // Mapped to INTERNAL_ERROR so doConnect gives up instead of retrying.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
        SslFilter sslFilter = new SslFilter(context);
        sslFilter.setUseClientMode(true);
        sslFilter.setEnabledProtocols(ENABLED_PROTOCOLS);
        sslFilter.setEnabledCipherSuites(ENABLED_CIPHERS);
        // addFirst puts TLS ahead of the codec, so the codec encodes and decodes plain JSON.
        chain.addFirst("sslFilter", sslFilter);
      }

      chain.addLast("codec", new ProtocolCodecFilter(
          new JsonProtocolCodecFactory(logRequest, logResponse)));

      ConnectFuture future = connector.connect(
          new InetSocketAddress(hostInfo.getHost(), hostInfo.getPort()));
      // Blocks up to connectTimeout and ignores interrupts; the stop token is not consulted during
      // this wait.
      future.awaitUninterruptibly();

      if (future.isConnected()) {
        session = future.getSession();
      } else {
        if (null != future.getException()) {
          PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION,"FutureException", future.getException());
          // An unresolved host becomes INVALID_ADDRESS; a ConnectException is classified by its
          // message text as refused, timed out or a general connection error; other exception
          // types fall through to the null-session check below.
          if (future.getException() instanceof UnresolvedAddressException) {
            throw new ActionException(ActionException.FailureReason.INVALID_ADDRESS, future.getException()).setHint(hostInfo.getHost());
          } else if (future.getException() instanceof ConnectException) {
            // Connection refused (Connection refused)
            // Connection timed out
            if (future.getException().getMessage().contains("refused")) {
              throw new JsonActionException(JsonActionException.FailureReason.CONNECTION_REFUSED, future.getException().getMessage()).setHint(hostInfo.getHost());
            } else if (future.getException().getMessage().contains("timed out")) {
              throw new JsonActionException(JsonActionException.FailureReason.CONNECTION_TIMEOUT, future.getException().getMessage()).setHint(hostInfo.getHost());
            }
            throw new JsonActionException(JsonActionException.FailureReason.CONNECTION_ERROR, future.getException().getMessage()).setHint(hostInfo.getHost());
          }
        }
      }
      // Also reached when the future failed without reporting an exception or with an exception
      // type not mapped above.
      if (null == session) {
        PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION,"Failed to establish connection");
        throw new JsonActionException(JsonActionException.FailureReason.CONNECTION_ERROR, "Session is null");
      }
      // Needed for session.read() in waitCompletion to receive messages.
      session.getConfig().setUseReadOperation(true);
      session.getConfig().setWriteTimeout(this.writeTimeout);
      // Idle times are in seconds: 300, or 2400 for the longer-running commands.
      session.getConfig().setWriterIdleTime(this.idleTimeout);
      session.getConfig().setReaderIdleTime(this.idleTimeout);
      PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,"Connected to the target - " + session.getId());
      return new JsonNodeHolder()
          .setConnector(connector)
          .setSession(session);
    } catch (Throwable t) {
      if (connector != null) {
        try {
          connector.dispose();
        } catch (Throwable t1) {
          PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION,"Failed to dispose the connector", t1);
        }
      }
      if (session != null) {
        try {
          session.closeNow();
        } catch (Throwable t1) {
          PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "Failed to dispose the session", t1);
        }
      }
      // The try block only throws ActionException or unchecked exceptions, so rethrowing the
      // throwable keeps the method's declared exception.
      throw t;
    }
  }

  /**
   * A null token means the operation can never be stopped.
   */
  private void checkStopped(IStopToken stopToken) throws StoppedActionException {
    if (Objects.nonNull(stopToken) && stopToken.getStopFlag()) {
      throw new StoppedActionException();
    }
  }

  /**
   * Without a key the request is sent with no token.
   */
  public void sign(RealtimeReplicationHostInfo hostInfo, AbstractJsonRequest request) throws
      ActionException {
    if (null != hostInfo.getKey()) {
      JsonConnection.signRequest(request, hostInfo.getKey());
    }
  }

  /**
   * The token is HMAC-SHA-512 keyed with key over the product name bytes followed by the command
   * value bytes, both in the platform default charset; 64 bytes of MAC become 128 hex characters.
   * An IllegalStateException leaves the token null, which is reported as INTERNAL_ERROR.
   */
  public static void signRequest(AbstractJsonRequest request, byte[] key) throws
      ActionException {
    byte[] token = null;
    byte[] message = PluginInfoService.getService().getProductName().getBytes();
    try {
      Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);
      hmac.update(message);
      token = hmac.doFinal(request.getCommand().getValue().getBytes());
    } catch (IllegalStateException e) {
      // no-op
    }
    if (null != token) {
      request.setToken(Hex.encodeHexString(token));
    } else {
      throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }
  }

  /**
   * Minimal provider, needed because the TrustManagerFactory constructor takes one.
   */
  private static class DefaultSecurityProvider extends Provider {
    private static final long serialVersionUID = 1L;

    protected DefaultSecurityProvider() {
      super("DefaultSecurityProvider", 1.0, "");
    }
  }

  /**
   * Returns one trust manager fixed at construction; both init methods do nothing, so no keystore
   * ever affects trust.
   */
  private static class DefaultTrustManagerFactorySpi extends TrustManagerFactorySpi {
    private TrustManager[] trustManagers;

    public DefaultTrustManagerFactorySpi(
        RealtimeReplicationHostInfo hostInfo, JsonIoHandler handler) {
      this.trustManagers = new TrustManager[] {
          new DefaultX509TrustManager(hostInfo, handler)
      };
    }

    @Override
    protected void engineInit(KeyStore keystore) {
      //Ignored because we do not need Key Store
    }

    @Override
    protected void engineInit(ManagerFactoryParameters mfp) {
      //Ignored because we do not need Manager Factory Parameters
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
      return this.trustManagers;
    }
  }

  /**
   * Lets SslContextFactory obtain the per-host trust manager through the standard factory type.
   */
  public static class DefaultTrustManagerFactory extends TrustManagerFactory {
    public DefaultTrustManagerFactory(
        RealtimeReplicationHostInfo hostInfo, JsonIoHandler handler) {
      super(new DefaultTrustManagerFactorySpi(hostInfo, handler),
          new DefaultSecurityProvider(),
          "Default");
    }
  }

  /**
   * Accepts a server chain by validity and fingerprint; on rejection it stores a specific
   * ActionException in the handler's error field so send can report that reason instead of a
   * generic handshake failure.
   */
  public static class DefaultX509TrustManager implements X509TrustManager {
    private RealtimeReplicationHostInfo hostInfo;
    private JsonIoHandler handler;
    private boolean trustExpiredSelfSignedCert;
    private boolean acceptAllTransporterCertificate;
    private boolean trustNotYetValidSelfSignedCert;

    public DefaultX509TrustManager(RealtimeReplicationHostInfo hostInfo, JsonIoHandler handler) {
      this.hostInfo = hostInfo;
      this.handler = handler;
      // Set false and not changed afterwards, so an expired certificate in the chain always fails
      // verify.
      this.trustExpiredSelfSignedCert = false;
      acceptAllTransporterCertificate = PluginInfoService.getService().isAcceptAllTransporterCertificate();
      this.trustNotYetValidSelfSignedCert = PluginInfoService.getService().isTrustNotYetValidSelfSignedCertEnabled();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws
        CertificateException {
      // we don't verify the client at the moment
    }

    /**
     * The chain is recorded on the handler before verification, so it is available even when it is
     * rejected; a null hostInfo skips verification entirely.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws
        CertificateException {
      if (null != this.handler) {
        this.handler.addCertificates(certificates);
      }
      if (null != this.hostInfo) {
        verify(certificates, hostInfo.getFingerprintInBytes() == null ? null : hostInfo.getFingerprintInBytes());
      }
    }

    /**
     * Checks the validity of each certificate in order. With a null fingerprint it returns right
     * after the first certificate's validity check; otherwise one matching certificate anywhere in
     * the chain is enough. An empty chain never matches, so it fails unless
     * acceptAllTransporterCertificate is set.
     */
    protected void verify(X509Certificate[] certificates, byte[] fingerprint) throws
        CertificateException{
      boolean matched = false;
      for (X509Certificate currentCertificate : certificates) {
        try {
        currentCertificate.checkValidity();
        } catch (CertificateExpiredException ex){
            if (!this.trustExpiredSelfSignedCert) {
                final ActionException error =
                    new ActionException(ActionException.FailureReason.CERTIFICATE_EXPIRED);
                this.handler.error = error;
                throw new CertificateException(ex);
            }
        } catch (CertificateNotYetValidException ex) {
            // A not-yet-valid certificate is tolerated only when the service setting read in the
            // constructor allows it.
            if (!this.trustNotYetValidSelfSignedCert) {
                final ActionException error =
                    new ActionException(ActionException.FailureReason.CERTIFICATE_NOT_YET_VALID);
                this.handler.error = error;
                throw new CertificateException(ex);
            }
        }

        if (null == fingerprint) {
            return;
        }
        // After the first match the remaining certificates are still checked for validity but not
        // hashed again.
        if (!matched) {
            matched = HashUtils.checkFingerprint(currentCertificate.getEncoded(), fingerprint);
        }
      }
      // acceptAllTransporterCertificate lets a fingerprint mismatch through, but validity failures
      // above still reject the chain.
      if (!matched && !acceptAllTransporterCertificate) {
        this.handler.error = new ActionException(ActionException.FailureReason.CERTIFICATE_CHANGED);
        throw new CertificateException("Fingerprint mismatch");
      }
    }

    /**
     * An empty array, so no acceptable issuers are announced to the server.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /**
   * Static, so the loaded certificates are shared by all connections; they are assigned in send.
   */
  private static X509Certificate CACertificate = null;
  private static List<X509Certificate> intermCertificates = null;
  /**
   * Hosts reached without TLS; filled once in the static block below.
   */
  private static final ArrayList<String> LOCAL_ADDRESSES;

  static {
    // we don't encrypt connections to local host
    LOCAL_ADDRESSES = new ArrayList<>();
    LOCAL_ADDRESSES.add("localhost");
    LOCAL_ADDRESSES.add("127.0.0.1");
    LOCAL_ADDRESSES.add("::1");
  }

  private final JsonIoHandler handler;
  private final int retries;
  private final long connectTimeout;
  /**
   * In seconds, like idleTimeout; writeRequest converts it to milliseconds.
   */
  private final int writeTimeout;
  private final int idleTimeout;
  private final long retryInterval;
  private final boolean readInChunks;

  /**
   * Suites offered to the server in the handshake; the connection uses one that both sides accept.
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
   * Only TLS 1.2 is enabled, so a server that does not offer it fails the handshake.
   */
  private static final String[] ENABLED_PROTOCOLS = new String[] {
    "TLSv1.2"
  };
}
