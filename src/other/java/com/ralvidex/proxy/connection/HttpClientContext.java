package com.ralvidex.proxy.connection;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpMessage;
import org.apache.hc.core5.http.HttpVersion;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.io.Closer;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

@SuppressWarnings("unused")
public class HttpClientContext implements AutoCloseable {
    private static final String[] SUPPORTED_PROTOCOLS = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
    private static final long RESPONSE_READ_DELAY = 10000L;
    private static final int COPY_BUFFER_SIZE = 32 * 1024;
    private static final int EOF = -1;

    private final URI uri;
    private final HttpClientConfig config;
    private final RequestConfig defaultRequestConfig;
    private final org.apache.hc.client5.http.protocol.HttpClientContext clientContext;

    private BasicHttpClientConnectionManager connectionManager;
    private BasicCookieStore cookieStore;
    private CloseableHttpClient httpClient;
    private String cookie = null;

    public HttpClientContext(
            final HttpClientConfig connectionConfig) throws IOException {

        this.config = Objects.requireNonNull(connectionConfig);

        try {
            this.uri = new URIBuilder()
                    .setHost(this.config.getServerIP())
                    .setPort(this.config.getServerPort())
                    .setScheme(this.config.getIsHTTPS() ? "https" : "http")
                    .setPath(this.config.getServerPath())
                    .build();
        } catch (URISyntaxException e1) {
            throw new IOException("Exception during URI initialization...");
        }

        final RegistryBuilder<ConnectionSocketFactory> registryBuilder;
        try {
            registryBuilder = createConnectionSocketFactoryRegistryBuilder(
                    this.config.getProxyTransporter()
            );
        } catch (Exception e) {
            throw new IOException(e);
        }

        this.connectionManager = new BasicHttpClientConnectionManager(registryBuilder.build());

        final ConnectionConfig.Builder connectionConfigBuilder =
                ConnectionConfig.custom()
                        .setConnectTimeout(
                                Timeout.ofMilliseconds(
                                        this.config.getConnectTimeout()
                                )
                        )
                        .setSocketTimeout(
                                Timeout.ofMilliseconds(
                                        this.config.getReadTimeout()
                                )
                        );

        this.defaultRequestConfig =
                RequestConfig.custom()
                        .setConnectionRequestTimeout(
                                Timeout.ofMilliseconds(
                                        this.config.getConnectTimeout()
                                )
                        )
                        .setResponseTimeout(
                                Timeout.ofMilliseconds(
                                        this.config.getReadTimeout()
                                )
                        )
                        .build();

        if (null == this.config.getProxyTransporter()) {
            final SocketConfig socketConfig =
                    SocketConfig.custom()
                            .setSoTimeout(
                                    Timeout.ofMilliseconds(
                                            this.config.getReadTimeout()
                                    )
                            )
                            .setSoKeepAlive(true)
                            .build();

            this.connectionManager.setSocketConfig(socketConfig);
        } else {
            connectionConfigBuilder.setValidateAfterInactivity(
                    TimeValue.ofMilliseconds(-1L)
            );
        }

        this.connectionManager.setConnectionConfig(
                connectionConfigBuilder.build()
        );

        this.cookieStore = new BasicCookieStore();
        this.httpClient = createHttpClient(
                connectionManager,
                defaultRequestConfig,
                cookieStore
        );

        this.clientContext =
                org.apache.hc.client5.http.protocol.HttpClientContext.create();
    }

    public String execute(
            final ExecutePostRequest request) throws IOException, InterruptedException, ParseException {

        final boolean hasProxyTransporter = null != this.config.getProxyTransporter();
        final Logger logger = request.getLogger();
        final HttpPost httpPost = new HttpPost(this.uri);
        httpPost.setEntity(new StringEntity(
                request.getContent(),
                StandardCharsets.UTF_8
        ));
        httpPost.addHeader("Accept", "text/xml");
        httpPost.setVersion(HttpVersion.HTTP_1_1);

        setupRequest(
                httpPost,
                request.getHeaders(),
                logger
        );

        final CloseableHttpResponse httpResponse =
                httpClient.execute(httpPost, clientContext);

        if (null != httpResponse) {

            saveCookieIfPresent(
                    logger,
                    httpResponse
            );

            if (!hasProxyTransporter && request.isWaitBeforeReadingResponse()) {
                Thread.sleep(RESPONSE_READ_DELAY);
            }

            final HttpEntity responseEntity = httpResponse.getEntity();

            if (null != responseEntity) {
                return EntityUtils.toString(
                        responseEntity,
                        StandardCharsets.UTF_8
                );
            }
            else {
                warning(
                        logger,
                        "Server haven't sent a full response..."
                );
            }
        }
        else {
            warning(logger, "There null response from server...");
        }

        return null;
    }

    public ExecuteGetResponse execute(
            final ExecuteGetRequest request) throws IOException {

        HttpGet httpGet = null;
        HttpEntity responseEntity = null;

        boolean skipClose = false;
        try {
            final Logger logger = request.getLogger();
            httpGet = new HttpGet(request.getUrl());

            setupRequest(httpGet, request.getHeaders(), logger);

            final CloseableHttpResponse httpResponse =
                    httpClient.execute(httpGet, clientContext);

            if (null == httpResponse) {
                throw new IOException("Empty HTTP response");
            }

            saveCookieIfPresent(logger, httpResponse);

            if (httpResponse.getCode() != 200) {
                throw new IOException("Invalid HTTP response code: " + httpResponse.getCode());
            }

            responseEntity = httpResponse.getEntity();
            if (null == responseEntity) {
                throw new IOException("Empty HTTP response entity");
            }

            final ExecuteGetResponse response;
            if (request.getTargetFile() == null) {
                response = new ExecuteGetResponse(
                        responseEntity.getContent()
                );
                skipClose = true;
            } else {
                try (final InputStream is = responseEntity.getContent();
                     final OutputStream os = new BufferedOutputStream(
                                new FileOutputStream(
                                    request.getTargetFile()
                                )
                            )
                ) {
                    copyStream(is, os);
                }
                response = new ExecuteGetResponse(null);
            }
            return response;
        } finally {
            if (!skipClose) {
                try {
                    EntityUtils.consume(responseEntity);
                } catch (Exception ignore) {}
                try {
                    if (httpGet != null) {
                        httpGet.abort();
                    }
                } catch (Exception ignore) {}
            }
        }
    }

    public void execute(
            final ExecutePutRequest request) throws IOException {

        HttpPut httpPut = null;
        HttpEntity responseEntity = null;

        try {
            try (final InputStream stream = request.getStream()) {
                final Logger logger = request.getLogger();
                httpPut = new HttpPut(request.getUrl());

                setupRequest(httpPut, request.getHeaders(), logger);

                httpPut.setEntity(
                        new InputStreamEntity(
                                stream,
                                stream.available(),
                                ContentType.APPLICATION_OCTET_STREAM
                        )
                );

                final CloseableHttpResponse httpResponse =
                        httpClient.execute(httpPut, clientContext);

                if (null == httpResponse) {
                    throw new IOException("Empty HTTP response");
                }

                saveCookieIfPresent(logger, httpResponse);

                if (httpResponse.getCode() != 200 &&
                    httpResponse.getCode() != 201) {

                    throw new IOException("Invalid HTTP response code: " + httpResponse.getCode());
                }
                responseEntity = httpResponse.getEntity();

            }
        } finally {
            try {
                EntityUtils.consume(responseEntity);
            } catch (Exception ignore) {}
            try {
                if (httpPut != null) {
                    httpPut.abort();
                }
            } catch (Exception ignore) {}
        }
    }

    private CloseableHttpClient createHttpClient(
            final BasicHttpClientConnectionManager connectionManager,
            final RequestConfig defaultRequestConfig,
            final CookieStore cookieStore) {

        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(defaultRequestConfig)
                .setDefaultCookieStore(cookieStore)
                .disableAutomaticRetries()
                .build();
    }

    private void saveCookieIfPresent(
            final Logger logger,
            final CloseableHttpResponse httpResponse) {

        try {
            final Header header = httpResponse.getHeader("Set-Cookie");
            if (null != header) {
                cookie = header.getValue();
                warning(logger, "Server sends cookie");

                for (Header responseHeader : httpResponse.getHeaders()) {
                    // Cookie values are session secrets and are kept out of the log
                    final String headerValue = "Set-Cookie".equalsIgnoreCase(responseHeader.getName())
                            ? "<hidden>" : responseHeader.getValue();
                    warning(
                            logger,
                            "Server response header: " + responseHeader.getName() +
                                    " its value: " + headerValue
                    );
                }
            }
        } catch (ProtocolException e) {
            logException(logger, e);
        }
    }

    private void setupRequest(
            final HttpUriRequestBase httpRequest,
            final String[] headers,
            final Logger logger) {

        addHeaders(headers, httpRequest);

        if (defaultRequestConfig != null) {
            httpRequest.setConfig(defaultRequestConfig);
        }

        if (null != config.getCookie() && !config.getCookie().isEmpty()) {
            httpRequest.setHeader("Cookie", config.getCookie());
            warning(
                    logger,
                    "Cookie will be used for connection..."
            );
        }
    }

    private void addHeaders(
            final String[] headers,
            final HttpMessage httpRequest) {

        // Headers are given as name/value pairs
        if (headers != null && headers.length != 0) {
            for (int i = 0, headersLength = headers.length; i < headersLength; i+=2) {
                httpRequest.addHeader(headers[i], headers[i+1]);
            }
        }
    }

    private RegistryBuilder<ConnectionSocketFactory> createConnectionSocketFactoryRegistryBuilder(
            final ProxyEndpointInfo proxyEndpointInfo) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        // Make Http client trust all certificates only when told to ignore them; otherwise the
        // platform default trust store is used.
        final SSLContext context = this.config.getIgnoreCertificate() ?
                SSLContextBuilder.create()
                        .loadTrustMaterial(
                                TrustAllStrategy.INSTANCE
                        )
                        .build() :
                SSLContextBuilder.create()
                        .build();

        final SSLConnectionSocketFactory sslsf;
        final PlainConnectionSocketFactory pcsf;

        if (null != proxyEndpointInfo) {

            sslsf = this.createSslConnectionSocketFactoryWithProxyTransporter(
                    context
            );
            pcsf = this.createPcsfWithProxyTransporter();
        }
        else {
            sslsf = new SSLConnectionSocketFactory(
                    context,
                    SUPPORTED_PROTOCOLS,
                    null,
                    this.config.getIgnoreCertificate() ? NoopHostnameVerifier.INSTANCE : new DefaultHostnameVerifier()
            );
            pcsf = new PlainConnectionSocketFactory();
        }

        final RegistryBuilder<ConnectionSocketFactory> registryBuilder =
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", pcsf)
                        .register("https", sslsf);

        return registryBuilder;
    }

    private PlainConnectionSocketFactory createPcsfWithProxyTransporter() {

        return new PlainConnectionSocketFactory() {
            @Override
            public Socket createSocket(
                    final HttpContext context)
                    throws IOException {

                return new ProxyConnectionSocket(HttpClientContext.this.config.getProxyTransporter(), null)
                        .setConnectionTimeout(HttpClientContext.this.config.getConnectTimeout())
                        .setWriteTimeout(HttpClientContext.this.config.getReadTimeout())
                        .establishConnectionToServerBehindProxyTransporter(
                                HttpClientContext.this.config.getServerIP(),
                                HttpClientContext.this.config.getServerPort()
                        );
            }

            @Override
            public Socket connectSocket(
                    final TimeValue connectTimeout,
                    final Socket socket,
                    final HttpHost host,
                    final InetSocketAddress remoteAddress,
                    final InetSocketAddress localAddress,
                    final HttpContext context) {

                return socket;
            }
        };
    }

    private SSLConnectionSocketFactory createSslConnectionSocketFactoryWithProxyTransporter(
            final SSLContext finalContext) {

        return new SSLConnectionSocketFactory(
                finalContext,
                null,
                null,
                HttpClientContext.this.config.getIgnoreCertificate() ? NoopHostnameVerifier.INSTANCE : new DefaultHostnameVerifier()
        ) {

            @Override
            public Socket createSocket(final HttpContext context)
                    throws IOException {

                return createLayeredSocket(
                    new ProxyConnectionSocket(HttpClientContext.this.config.getProxyTransporter(), null)
                            .setConnectionTimeout(HttpClientContext.this.config.getConnectTimeout())
                            .setWriteTimeout(HttpClientContext.this.config.getReadTimeout())
                            .establishConnectionToServerBehindProxyTransporter(
                                    HttpClientContext.this.config.getServerIP(),
                                    HttpClientContext.this.config.getServerPort()
                            ),
                    HttpClientContext.this.config.getServerIP(),
                    HttpClientContext.this.config.getServerPort(),
                    context
                );
            }

            @Override
            public Socket connectSocket(
                    final Socket socket,
                    final HttpHost host,
                    final InetSocketAddress remoteAddress,
                    final InetSocketAddress localAddress,
                    final Timeout connectTimeout,
                    final Object attachment,
                    final HttpContext context)
                    throws IOException {

                return socket;
            }

            @Override
            public Socket createLayeredSocket(
                    final Socket socket,
                    final String target,
                    final int port,
                    final HttpContext context)
                    throws IOException {

                final SSLSocket sslsock =
                        (SSLSocket) finalContext.getSocketFactory().createSocket(
                                socket,
                                target,
                                port,
                                true
                        );

                sslsock.setEnabledProtocols(SUPPORTED_PROTOCOLS);
                sslsock.setEnabledCipherSuites(sslsock.getSupportedCipherSuites());

                prepareSocket(sslsock);
                sslsock.startHandshake();
                verifyHostname(sslsock, target);
                return sslsock;
            }

            private void verifyHostname(
                    final SSLSocket sslsock,
                    final String hostname) throws IOException {

                try {
                    SSLSession session = sslsock.getSession();
                    if (session == null) {
                        // Touching the input stream forces the handshake
                        final InputStream in = sslsock.getInputStream();
                        in.available();
                        session = sslsock.getSession();

                        if (session == null) {
                            sslsock.startHandshake();
                            session = sslsock.getSession();
                        }
                    }
                    if (session == null) {
                        throw new SSLHandshakeException("SSL session not available");
                    }
                    verifySession(hostname, session);

                } catch (final IOException iox) {
                    Closer.closeQuietly(sslsock);
                    throw iox;
                }
            }
        };
    }

    public String getCookie() {
        return cookie;
    }

    public void resetCookie() {
        this.cookie = null;
        this.config.setCookie(null);
        this.cookieStore.clear();
    }

    @SuppressWarnings("SameParameterValue")
    private void warning(
            final Logger logger,
            final String message) {

        if (logger != null) {
            logger.warning(message);
        }
    }

    private void logException(
            final Logger logger,
            final Throwable t) {
        if (logger != null) {
            logger.warning(getStackTraceAsString(t));
        }
    }

    private static String getStackTraceAsString(
            final Throwable t) {
        final StringWriter stackTraceWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stackTraceWriter);
        t.printStackTrace(printWriter);
        return stackTraceWriter.toString();
    }

    private long copyStream(
            final InputStream input,
            final OutputStream output) throws IOException {

        final byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    @Override
    public void close() throws Exception {
        if (this.httpClient != null) {
            try {
                this.connectionManager.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                this.httpClient.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            this.httpClient = null;
            this.connectionManager = null;
            this.cookieStore = null;
        }
    }
}
