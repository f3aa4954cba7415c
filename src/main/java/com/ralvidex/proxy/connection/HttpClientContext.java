package com.ralvidex.proxy.connection;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.hc.client5.http.DnsResolver;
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
import org.apache.hc.client5.http.impl.io.DefaultHttpClientConnectionOperator;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.io.DetachedSocketFactory;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpMessage;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.HttpVersion;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.URIScheme;
import org.apache.hc.core5.http.config.Lookup;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

public class HttpClientContext implements AutoCloseable {

    private static final String[] SUPPORTED_PROTOCOLS = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};

    private static final long RESPONSE_READ_DELAY = 10000; // milliseconds;

    private static final int COPY_BUFFER_SIZE = 32768;
    private static final int EOF = -1;


    private URI uri;

    public HttpClientContext(HttpClientConfig connectionConfig) throws IOException {
        this.config = Objects.requireNonNull(connectionConfig);
        if (Objects.nonNull(config.getServerIP()) && Objects.nonNull(config.getServerPort()) && Objects.nonNull(config.getServerPath())) {
            try {
                this.uri = new URIBuilder()
                        .setHost(config.getServerIP())
                        .setPort(config.getServerPort())
                        .setScheme(config.getIsHTTPS() ? "https" : "http")
                        .setPath(config.getServerPath())
                        .build();
            } catch (URISyntaxException e1) {
                throw new IOException("Exception during URI initialization...");
            }
        }


        final DetachedSocketFactory socketFactory;
        final TlsSocketStrategy tlsStrategy;
        try {
            final SSLContext sslContext = config.getIgnoreCertificate()
                    ? new SSLContextBuilder()
                            .loadTrustMaterial(null, new TrustAllStrategy())
                            .build()
                    : SSLContext.getDefault();

            socketFactory = createSocketFactory(config.getProxyTransporter());
            tlsStrategy = createTlsSocketStrategy(sslContext, config.getProxyTransporter());

        } catch (Exception e) {
            throw new IOException(e);
        }

        boolean isProxyTransporterUsed = null != config.getProxyTransporter();

        ConnectionConfig.Builder connectionConfigBuilder = ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setSocketTimeout(Timeout.ofMilliseconds(config.getReadTimeout()));
        this.defaultRequestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setResponseTimeout(Timeout.ofMilliseconds(config.getReadTimeout()))
                .build();

        @SuppressWarnings("deprecation")
        Lookup<TlsSocketStrategy> tlsLookup = RegistryBuilder.<TlsSocketStrategy>create().register(URIScheme.HTTPS.id, tlsStrategy).build();

        @SuppressWarnings("deprecation")
        DefaultHttpClientConnectionOperator operator = new DefaultHttpClientConnectionOperator(socketFactory, null, createDnsResolver(), tlsLookup);
        connectionManager = new PoolingHttpClientConnectionManager(operator, PoolConcurrencyPolicy.STRICT, PoolReusePolicy.LIFO, TimeValue.NEG_ONE_MILLISECOND, null);
        if (!isProxyTransporterUsed) {
            SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(Timeout.ofMilliseconds(config.getReadTimeout())).setSoKeepAlive(true).build();
            connectionManager.setDefaultSocketConfig(socketConfig);
        } else if (Objects.nonNull(config.getValidateAfterInactivity())) {
            // pooled connections idle longer than this are validated before they are reused
            connectionConfigBuilder.setValidateAfterInactivity(TimeValue.ofMilliseconds(config.getValidateAfterInactivity()));
        }
        connectionManager.setDefaultConnectionConfig(connectionConfigBuilder.build());
        connectionManager.setMaxTotal(1000);
        connectionManager.setDefaultMaxPerRoute(200);
        cookieStore = new BasicCookieStore();
        this.httpClient = createHttpClient(connectionManager, this.defaultRequestConfig, cookieStore);
        this.clientContext = org.apache.hc.client5.http.protocol.HttpClientContext.create();
    }

    private PoolingHttpClientConnectionManager connectionManager;
    private BasicCookieStore cookieStore;
    private CloseableHttpClient httpClient;
    private String cookie = null;
    private final HttpClientConfig config;
    private final RequestConfig defaultRequestConfig;
    // Shared client context used for all requests unless per-request contexts are enabled.
    private final org.apache.hc.client5.http.protocol.HttpClientContext clientContext;

    // When true, every request gets a fresh context instead of the shared one.
    private volatile boolean perRequestContext = false;

    public void setPerRequestContext(boolean perRequestContext) {
        this.perRequestContext = perRequestContext;
    }

    private org.apache.hc.client5.http.protocol.HttpClientContext contextFor() {
        return perRequestContext
                ? org.apache.hc.client5.http.protocol.HttpClientContext.create()
                : clientContext;
    }

    public String execute(ExecutePostRequest request) throws IOException, InterruptedException, org.apache.hc.core5.http.ParseException {
        boolean hasProxyTransporter = null != config.getProxyTransporter();
        final Logger logger = request.getLogger();
        final HttpPost httpPost = new HttpPost(this.uri);

        httpPost.setEntity(new StringEntity(request.getContent(), StandardCharsets.UTF_8));
        httpPost.addHeader("Accept", "text/xml");
        httpPost.setVersion(HttpVersion.HTTP_1_1);

        setupRequest(httpPost, request.getHeaders(), logger);

        final CloseableHttpResponse httpResponse = httpClient.execute(httpPost, contextFor());
        if (null == httpResponse) {
            warning(logger, "There null response from server...");
            return null;
        }

        saveCookieIfPresent(logger, httpResponse);

        if (!hasProxyTransporter && request.isWaitBeforeReadingResponse()) {
            Thread.sleep(RESPONSE_READ_DELAY);
        }

        final HttpEntity responseEntity = httpResponse.getEntity();

        if (null == responseEntity) {
            warning(logger, "Server haven't sent a full response...");
            return null;
        }

        return EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
    }


    public ExecuteGetResponse execute(ExecuteGetRequest request) throws IOException {
        HttpEntity responseEntity = null;

        HttpGet httpGet = null;

        boolean skipClose = false;
        try {
            final Logger logger = request.getLogger();

            httpGet = new HttpGet(request.getUrl());

            setupRequest(httpGet, request.getHeaders(), logger);

            final CloseableHttpResponse httpResponse = httpClient.execute(httpGet, contextFor());
            if (null == httpResponse) {
                throw new IOException("Empty HTTP response");
            }

            saveCookieIfPresent(logger, httpResponse);

            if (httpResponse.getCode() != HttpStatus.SC_OK) {
                throw new IOException("Invalid HTTP response code: " + httpResponse.getCode());
            }

            responseEntity = httpResponse.getEntity();
            if (null == responseEntity) {
                throw new IOException("Empty HTTP response entity");
            }

            ExecuteGetResponse response;
            if (request.getTargetFile() == null) {
                response = new ExecuteGetResponse(responseEntity.getContent());
                skipClose = true;
            } else {
                try (final InputStream is = responseEntity.getContent(); final OutputStream os = new BufferedOutputStream(new FileOutputStream(request.getTargetFile()))) {
                    copyStream(is, os);
                }
                response = new ExecuteGetResponse(null);
            }

            return response;
        } finally {
            if (!skipClose) {
                try {
                    EntityUtils.consume(responseEntity);
                } catch (Exception e) {
                }
                try {
                    if (httpGet != null) {
                        httpGet.abort();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void execute(ExecutePutRequest request) throws IOException {
        HttpEntity responseEntity = null;

        HttpPut httpPut = null;

        try (final InputStream stream = request.getStream()) {
            final Logger logger = request.getLogger();

            httpPut = new HttpPut(request.getUrl());

            setupRequest(httpPut, request.getHeaders(), logger);
            httpPut.setEntity(new InputStreamEntity(stream, stream.available(), ContentType.APPLICATION_OCTET_STREAM));

            final CloseableHttpResponse httpResponse = httpClient.execute(httpPut, contextFor());
            if (null == httpResponse) {
                throw new IOException("Empty HTTP response");
            }

            saveCookieIfPresent(logger, httpResponse);

            if (httpResponse.getCode() != HttpStatus.SC_OK && httpResponse.getCode() != HttpStatus.SC_CREATED) {
                throw new IOException("Invalid HTTP response code: " + httpResponse.getCode());
            }

            responseEntity = httpResponse.getEntity();
        } finally {
            try {
                EntityUtils.consume(responseEntity);
            } catch (Exception e) {
            }
            try {
                if (httpPut != null) {
                    httpPut.abort();
                }
            } catch (Exception e) {
            }
        }
    }

    private CloseableHttpClient createHttpClient(final PoolingHttpClientConnectionManager connectionManager,
            final RequestConfig defaultRequestConfig, final CookieStore cookieStore) {
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(defaultRequestConfig)
                .setDefaultCookieStore(cookieStore)
                .setDefaultAuthSchemeRegistry(config.getAuthProviders())
                .disableAutomaticRetries()
                .build();
    }

    private void saveCookieIfPresent(Logger logger, final CloseableHttpResponse httpResponse)  {
            try {
                Header header = httpResponse.getHeader("Set-Cookie");
                if ( null != header) {
                    this.cookie = header.getValue();
                    warning(logger, "Server sends cookie");
                    String headerString = "";
                    for (Header headerItem : httpResponse.getHeaders()) {
                        // cookie values are not written to the log
                        String headerValue = "Set-Cookie".equalsIgnoreCase(headerItem.getName()) ? "***" : headerItem.getValue();
                        headerString += headerItem.getName() + ":" + headerValue+"\r\n";
                    }
                    if (!headerString.isEmpty()) {
                        warning(logger, headerString);
                    }
                }

            } catch (ProtocolException e) {
                logException(logger, e);
            }
    }

    private void setupRequest(HttpUriRequestBase httpRequest, String[] headers, Logger logger) {
        addHeaders(headers, httpRequest);
        if (!(defaultRequestConfig == null)) {
            httpRequest.setConfig(defaultRequestConfig);
        }

        if (null != config.getCookie() && !config.getCookie().isEmpty()) {
            httpRequest.setHeader("Cookie", config.getCookie());
            warning(logger, "Configured cookie will be used for connection...");
        }
    }

    private void addHeaders(String[] headers, final HttpMessage httpMessage) {
        if(headers == null || headers.length == 0) {
            return;
        }
        final int headersLength = headers.length;
        for(int i = 0; i < headersLength; i += 2) {
            httpMessage.addHeader(headers[i], headers[i + 1]);
        }
    }

    private DetachedSocketFactory createSocketFactory(ProxyEndpointInfo proxyEndpointInfo) {
        if (null == proxyEndpointInfo) {
            return proxy -> proxy == null ? new Socket() : new Socket(proxy);
        } else {
            return proxy -> {
                return new ProxyConnectionSocket(config.getProxyTransporter())
                        .setConnectionTimeout(config.getConnectTimeout())
                        .setWriteTimeout(config.getReadTimeout())
                        .establishConnectionToServerBehindProxyTransporter(config.getServerIP(), config.getServerPort());
            };
        }
    }

    private TlsSocketStrategy createTlsSocketStrategy(final SSLContext sslContext, ProxyEndpointInfo proxyEndpointInfo) {
        if (null == proxyEndpointInfo) {
            return (socket, target, port, attachment, context) -> {
                // restrict the enabled protocols to the supported set
                SSLSocket sslsock = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, target, port, true);
                sslsock.setEnabledProtocols(SUPPORTED_PROTOCOLS);
                SSLParameters params = sslsock.getSSLParameters();
                // null disables endpoint identification when certificates are ignored
                params.setEndpointIdentificationAlgorithm(config.getIgnoreCertificate() ? null : "HTTPS");
                sslsock.setSSLParameters(params);
                sslsock.startHandshake();
                return sslsock;
            };
        } else {
            return (socket, target, port, attachment, context) -> {
                SSLSocket sslsock = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, target, port, true);
                sslsock.setEnabledProtocols(SUPPORTED_PROTOCOLS);
                sslsock.setEnabledCipherSuites(sslsock.getSupportedCipherSuites());
                if (!config.getIgnoreCertificate()) {
                    SSLParameters params = sslsock.getSSLParameters();
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    sslsock.setSSLParameters(params);
                }
                sslsock.startHandshake();
                return sslsock;
            };
        }
    }

    private DnsResolver createDnsResolver() {
        if (config.getProxyTransporter() == null) {
            return null;
        }
        return new DnsResolver() {
            @Override
            public InetAddress[] resolve(String host) throws UnknownHostException {
                return new InetAddress[]{InetAddress.getByName(ProxyConnectionSocket.LOCAL_ADDRESSES.get(1))};
            }

            @Override
            public String resolveCanonicalHostname(String host) throws UnknownHostException {
                return null;
            }
        };
    }

    public String getCookie() {
        return this.cookie;
    }

    public void resetCookie() {
        this.cookie = null;
        this.config.setCookie(null);
        this.cookieStore.clear();
    }

    /**
     * Utility method for writing warning to logger
     */
    private void warning(Logger logger, String message) {
        if (logger != null) {
            logger.warning(message);
        }
    }

    /**
     * Utility method for logging exception
     */
    private void logException(Logger logger, Throwable t) {
        if (logger != null) {
            logger.warning(getStackTraceAsString(t));
        }
    }

    /**
     * Utility method for converting Exception data to String
     */
    private static String getStackTraceAsString(Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        ex.printStackTrace(printer);
        return writer.toString();
    }

    private long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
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

    public URI getUri() {
        return uri;
    }

    /**
     * Execute POST and return the response without reading its entity. Unlike
     * {@link #execute(ExecutePostRequest)} the entity is not converted to a String.
     *
     * <p>The caller owns the returned response and MUST close it (try-with-resources) — otherwise
     * the underlying pooled connection is not returned to the pool.</p>
     */
    public CloseableHttpResponse post(ExecutePostRequest request) throws IOException, InterruptedException, org.apache.hc.core5.http.ParseException {
        boolean hasProxyTransporter = null != config.getProxyTransporter();
        final Logger logger = request.getLogger();
        final HttpPost httpPost = new HttpPost(this.uri);

        httpPost.setEntity(new StringEntity(request.getContent(), ContentType.APPLICATION_SOAP_XML));
        httpPost.setVersion(HttpVersion.HTTP_1_1);

        if (null != config.getCookie() && !config.getCookie().isEmpty()) {
            httpPost.setHeader("Cookie", config.getCookie());
            warning(logger, "Configured cookie will be used for connection...");
        }

        // Optional per-request response timeout override, applied to a copy of the context's
        // RequestConfig (or the default one); the context's config is set back afterwards.
        final org.apache.hc.client5.http.protocol.HttpClientContext ctx = contextFor();
        final Integer responseTimeoutMs = request.getResponseTimeoutMs();
        RequestConfig previousConfig = null;
        if (null != responseTimeoutMs) {
            final RequestConfig effective = (null != ctx.getRequestConfig()) ? ctx.getRequestConfig() : defaultRequestConfig;
            previousConfig = effective;
            httpPost.setConfig((null != effective ? RequestConfig.copy(effective) : RequestConfig.custom())
                    .setResponseTimeout(Timeout.ofMilliseconds(responseTimeoutMs))
                    .build());
        }

        final CloseableHttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpPost, ctx);
        } finally {
            if (null != previousConfig) {
                ctx.setRequestConfig(previousConfig);
            }
        }
        if (null == httpResponse) {
            warning(logger, "There null response from server...");
            return null;
        }

        saveCookieIfPresent(logger, httpResponse);

        if (!hasProxyTransporter && request.isWaitBeforeReadingResponse()) {
            Thread.sleep(RESPONSE_READ_DELAY);
        }

        return httpResponse; // caller closes
    }

    /**
     * Execute an arbitrary pre-built request with the same client and context as the helpers.
     * The caller owns the response and MUST close it.
     */
    public CloseableHttpResponse execute(org.apache.hc.client5.http.classic.methods.HttpUriRequestBase request) throws IOException {
        return httpClient.execute(request, contextFor());
    }

    /**
     * Expose the shared HttpClient context.
     */
    public org.apache.hc.client5.http.protocol.HttpClientContext getClientContext() {
        return clientContext;
    }
}
