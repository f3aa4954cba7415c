/*
 * Fetches the guest-tools status of one virtual machine from a Nutanix host's v4.1 VMM REST API.
 * getGuestToolsV4 builds the VM URL from the host's address, port and the VM UUID, and adds a
 * Basic authorization header from the host's username and password. It sends a GET over a lazily
 * created shared HttpClient and maps the JSON body through nested records to a VmGuestToolsInfo.
 * Non-200 statuses and all failures come back as ActionException through NutanixActionException.
 * close releases the shared client, and a later request creates a new one.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import nutanix.v3.JSON;

public class NutanixServiceV4 implements AutoCloseable {

    /**
     * The format slots are host, port and VM UUID, filled in that order by buildVmUri.
     */
    private static final String NUTANIX_V4_VM_ENDPOINT = "https://%s:%s/api/vmm/v4.1/ahv/config/vms/%s";

    private final NutanixHypervisorHostInfo hostInfo;

    /**
     * Created on first use by getHttpClientV4 and set back to null by close; writes happen under
     * this object's monitor.
     */
    private HttpClient httpClientVm;

    public NutanixServiceV4(NutanixHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    @Override
    public void close() {
        HttpClient clientToClose;
        // The field is swapped out under the lock, so the client is closed outside it and by one
        // caller only, even if close runs twice or concurrently.
        synchronized (this) {
            clientToClose = httpClientVm;
            httpClientVm = null;
        }
        if (clientToClose != null) {
            clientToClose.close();
        }
    }

    /**
     * The request may take up to five minutes (300000 ms), separate from the 60-second connect
     * timeout. The method returns null when the body has no data or guestTools object.
     */
    public VmGuestToolsInfo getGuestToolsV4(String vmUuid) throws ActionException {
        try {
            HttpRequest request = HttpRequest.newBuilder(buildVmUri(vmUuid))
                .timeout(Duration.ofMillis(300000))
                .header("Accept", "application/json")
                .header("Authorization", buildBasicAuthorizationHeader())
                .GET()
                .build();
            HttpResponse<String> response = getHttpClientV4().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Any status other than exactly 200, including other 2xx codes, is passed with the raw
            // body to translateNutanixHttpStatus.
            if (response.statusCode() != 200) {
                throw NutanixActionException.translateNutanixHttpStatus(response.statusCode(), response.body());
            }

            return parseGuestTools(response.body());
        } catch (ActionException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption after the
            // exception.
            Thread.currentThread().interrupt();
            throw NutanixActionException.translateNutanixException(new IOException("Interrupted during Nutanix V4 request", e));
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    static VmGuestToolsInfo parseGuestTools(String responseBody) {
        VmGuestToolsResponse response = new JSON().deserialize(responseBody, VmGuestToolsResponse.class);
        // Null is returned if deserialization yields null or the body lacks a data object.
        return response != null && response.data() != null ? response.data().guestTools() : null;
    }

    /**
     * The fast path skips locking; the second check inside the lock makes concurrent first calls
     * share a single client.
     */
    private HttpClient getHttpClientV4() {
        if (this.httpClientVm != null) {
            return this.httpClientVm;
        }
        synchronized (this) {
            if (this.httpClientVm == null) {
                this.httpClientVm = createHttpClientV4();
            }
            return this.httpClientVm;
        }
    }

    private URI buildVmUri(String vmUuid) {
        // Values are inserted without encoding; URI.create throws IllegalArgumentException when
        // the result is not a valid URI.
        return URI.create(NUTANIX_V4_VM_ENDPOINT.formatted(hostInfo.getHost(), hostInfo.getPort(), vmUuid));
    }

    private String buildBasicAuthorizationHeader() {
        // For example, "admin" and "pw" give "admin:pw", which encodes to "YWRtaW46cHc=".
        final String credentials = hostInfo.getUsername() + ":" + hostInfo.getPassword();
        final String encodedCredentials = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        return "Basic " + encodedCredentials;
    }

    private HttpClient createHttpClientV4() {
        try {
            // Uses the JVM's default SSLContext and trust settings, forces HTTP/1.1 and limits
            // connection attempts to 60 seconds.
            return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .sslContext(SSLContext.getDefault())
                .connectTimeout(Duration.ofMillis(60000))
                .build();
        } catch (GeneralSecurityException e) {
            // A failure from getDefault is wrapped as unchecked; getGuestToolsV4's catch-all
            // translates it.
            throw new RuntimeException(e);
        }
    }

    private static SSLContext trustAllSslContext(String protocol) throws GeneralSecurityException {
        X509ExtendedTrustManager trustAll = new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }
        };
        SSLContext ctx = SSLContext.getInstance(protocol);
        ctx.init(null, new X509ExtendedTrustManager[]{trustAll}, new SecureRandom());
        return ctx;
    }

    /**
     * These records mirror the JSON nesting data → guestTools so that parseGuestTools can reach
     * the inner object.
     */
    private record VmGuestToolsResponse(VmGuestToolsData data) {
    }

    private record VmGuestToolsData(VmGuestToolsInfo guestTools) {
    }

    /**
     * The flags are boxed Booleans, so a value missing from the response can be null instead of
     * false.
     */
    public record VmGuestToolsInfo(
        Boolean isInstalled,
        Boolean isEnabled,
        Boolean isReachable,
        Boolean isVssSnapshotCapable
    ) {
    }
}
