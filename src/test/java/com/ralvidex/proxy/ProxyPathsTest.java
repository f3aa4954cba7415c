package com.ralvidex.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.TransporterServiceImpl;
import com.ralvidex.proxy.connection.ExecuteGetRequest;
import com.ralvidex.proxy.connection.HttpClientConfig;
import com.ralvidex.proxy.connection.HttpClientContext;
import com.ralvidex.proxy.connection.ProxyEndpointInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.ActiveProxy;
import standin.director.Start;
import standin.proxy.ActiveTransporter;
import standin.proxy.RunKeys;
import standin.proxy.TlsFront;
import standin.transporter.TransporterStandIn;

/**
 * A Transporter that the director reaches at 127.0.0.2 with TLS, through the active proxy (the
 * Transporter logged in to the director) and through a proxy Transporter (the stand-in's
 * PROXY_CONNECT), as the Start joins them for examples/active-proxy.json.
 */
class ProxyPathsTest {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static File root;

    private static TransporterStandIn transporter;
    private static TlsFront transporterTls;
    private static ActiveProxy activeProxy;
    private static int activeProxyPort;
    private static ActiveTransporter active;

    private final TransporterServiceImpl service = new TransporterServiceImpl();

    @BeforeAll
    static void start() throws Exception {
        transporter = new TransporterStandIn(0, root);
        transporterTls = new TlsFront("127.0.0.2", 0, transporter.getPort());
        try (ServerSocket free = new ServerSocket(0)) {
            activeProxyPort = free.getLocalPort();
        }
        activeProxy = ActiveProxy.start(activeProxyPort, KEY);
        active = new ActiveTransporter("127.0.0.1", activeProxyPort, "active-1", "127.0.0.1;0;0;pass-1;standin", KEY);
    }

    @AfterAll
    static void stop() throws Exception {
        active.close();
        activeProxy.close();
        transporterTls.close();
        transporter.close();
    }

    private ProbeTransporterResponse probe(String proxy) throws Exception {
        service.setLogService(Start.logService());
        service.setSettingsService(Start.settings(new JsonObject()));
        service.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
        return service.probeTransporter(new Gson().fromJson("{transporter: {host: '127.0.0.2', port: " + transporterTls.getPort()
                + ", uuid: 'transporter-1', transporterHostProxyInfo: " + proxy + "}, retries: 0, retryIntervalInMilliseconds: 100,"
                + " timeoutInMilliseconds: 10000, writeTimeoutInMilliseconds: 10000}", ProbeTransporterRequest.class));
    }

    private static String proxyInfo(int port, String uuid, boolean active) {
        return "{proxyHost: '127.0.0.1', proxyPort: " + port + ", uuid: '" + uuid + "', activeDirectConnect: " + active
                + ", key: " + Arrays.toString(KEY) + "}";
    }

    @Test
    void probeGoesThroughTheTransporterLoggedInToTheActiveProxy() throws Exception {
        assertTrue(active.awaitAccepted(5000));

        ProbeTransporterResponse response = probe(proxyInfo(activeProxyPort, "active-1", true));

        assertTrue(response.isAvailable());
        assertNull(response.getError());
        assertEquals(transporter.uuid(), response.getUuid());
    }

    @Test
    void loginWithoutPassCodeIsTurnedAway() throws Exception {
        try (ActiveTransporter refused = new ActiveTransporter("127.0.0.1", activeProxyPort, "active-2", "127.0.0.1;0;0;;standin", KEY)) {
            assertFalse(refused.awaitAccepted(1000));
            assertNull(ActiveProxy.client("active-2"));
        }
    }

    @Test
    void probeGoesThroughTheProxyTransporter() throws Exception {
        ProbeTransporterResponse response = probe(proxyInfo(transporter.getPort(), "proxy-1", false));

        assertTrue(response.isAvailable());
        assertEquals(transporter.uuid(), response.getUuid());
    }

    /** The library's use: an HTTP GET to a server that only the proxy Transporter reaches. */
    @Test
    void httpGetGoesThroughTheProxyTransporter() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        server.createContext("/about", exchange -> {
            byte[] body = "vCenter 7.0.3".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        File target = new File(root, "about.txt");
        try (HttpClientContext context = new HttpClientContext(new HttpClientConfig()
                .setProxyTransporter(new ProxyEndpointInfo("127.0.0.1", transporter.getPort(), KEY,
                        MessageDigest.getInstance("SHA-256").digest(RunKeys.certificate().getEncoded())))
                .setServerIP("127.0.0.2").setServerPort(server.getAddress().getPort()).setServerPath("/")
                .setConnectTimeout(5000).setReadTimeout(5000))) {
            context.execute(new ExecuteGetRequest().setUrl("http://127.0.0.2:" + server.getAddress().getPort() + "/about").setTargetFile(target));
        } finally {
            server.stop(0);
        }

        assertEquals("vCenter 7.0.3", Files.readString(target.toPath()));
    }
}
