package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.PluginInfoService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Resolves the SSL certificate thumbprint of a remote host, in the {@code HashUtils.FingerprintType.VMWARE}
 * format, by performing a TLS handshake with the given {@link SSLContext}.
 *
 * {@link #resolve(SSLContext, String, int, PluginInfoService.Component)} makes a single attempt;
 * {@link #resolve(SSLContext, String, int, PluginInfoService.Component, int)} accepts a larger attempt count.
 *
 * {@code resolve} returns {@code null} on any failure (connect, TLS handshake, encoding, missing certificate)
 * and logs it instead of throwing.
 */
public final class SslThumbprintResolver {

    /** Budget for the plain TCP connect. */
    static final int CONNECT_TIMEOUT_MS = 30_000;

    /** Read timeout applied to the SSL socket during the handshake. */
    public static final int READ_TIMEOUT_MS = 30_000;

    /**
     * Default attempt count for {@link #resolve(SSLContext, String, int, PluginInfoService.Component)}.
     */
    public static final int DEFAULT_ATTEMPTS = 1;

    private SslThumbprintResolver() { }

    /**
     * Single-attempt resolution, suitable for consumers that do not want retries.
     * Failure modes are described on the multi-attempt overload.
     *
     * @param component component used for logging.
     */
    public static String resolve(final SSLContext ctx, final String host, final int port,
                                 final PluginInfoService.Component component) {
        return resolve(ctx, host, port, component, DEFAULT_ATTEMPTS);
    }

    /**
     * Multi-attempt resolution under bounded timeouts. Each failed attempt but the last logs
     * as {@code warn}; the failure of the last attempt logs as {@code error}.
     */
    public static String resolve(final SSLContext ctx, final String host, final int port,
                                 final PluginInfoService.Component component, final int attempts) {
        return resolve(ctx, host, port, component, attempts, SslThumbprintResolver::connectPlain);
    }

    /**
     * Retry loop with a supplied {@link SocketConnector}, so the plain connection can be replaced
     * without a live TCP socket.
     */
    static String resolve(final SSLContext ctx, final String host, final int port,
                          final PluginInfoService.Component component, final int attempts,
                          final SocketConnector connector) {
        return resolve(ctx, host, port, component, attempts, connector, READ_TIMEOUT_MS);
    }

    /**
     * Variant with a configurable handshake read timeout; {@link #resolve(SSLContext, String, int,
     * PluginInfoService.Component, int, SocketConnector)} uses {@link #READ_TIMEOUT_MS}.
     */
    static String resolve(final SSLContext ctx, final String host, final int port,
                          final PluginInfoService.Component component, final int attempts,
                          final SocketConnector connector, final int readTimeoutMs) {
        // Zero or negative attempts still make one try.
        final int total = Math.max(1, attempts);
        for (int attempt = 1; attempt <= total; attempt++) {
            // Checked before each attempt, so an interrupted caller stops retrying; an attempt
            // already running is not stopped.
            if (Thread.currentThread().isInterrupted()) {
                PluginInfoService.getService().warn(component, String.format(
                        "Thumbprint request for \"%s:%d\" was interrupted", host, port));
                return null;
            }
            try {
                final String s = probe(ctx, host, port, connector, readTimeoutMs);
                if (null != s) {
                    return s;
                }
                logFailure(component, host, port, attempt, total, "the host presented no usable certificate", null);
            } catch (IOException | NoSuchAlgorithmException | CertificateEncodingException | RuntimeException ex) {
                // Normalize all failure modes onto the detailed error|warn format.
                // RuntimeException covers socket, SSL provider or crypto implementation errors.
                logFailure(component, host, port, attempt, total, ex.toString(), ex);
            }
        }
        return null;
    }

    /**
     * Extracts a VMware-style thumbprint from an established {@link SSLSession}'s peer leaf
     * certificate; returns null when the peer presented no certificate.
     */
    public static String fingerprintOf(SSLSession session)
            throws IOException, CertificateEncodingException, NoSuchAlgorithmException {
        final Certificate[] servercerts = session.getPeerCertificates();
        if (null == servercerts || 0 == servercerts.length) {
            return null;
        }
        // This is the full DER encoding of the leaf certificate, not its TBS part; the thumbprint
        // is computed over the whole certificate.
        final byte[] encoded = servercerts[0].getEncoded();
        return (null == encoded) ? null : HashUtils.fingerprint(encoded, HashUtils.FingerprintType.VMWARE);
    }

    private static String probe(final SSLContext ctx, final String host, final int port,
                                final SocketConnector connector, final int readTimeoutMs)
            throws IOException, CertificateEncodingException, NoSuchAlgorithmException {
        final Socket plain = connector.connect(host, port, CONNECT_TIMEOUT_MS);
        SSLSocket ssl = null;
        try {
            // autoClose=true — closing the SSLSocket propagates to the underlying plain socket,
            // so the surrounding finally close(ssl) is the single close path for both.
            ssl = (SSLSocket) ctx.getSocketFactory().createSocket(plain, host, port, true);
            ssl.setSoTimeout(readTimeoutMs);
            // The handshake must succeed under ctx's trust rules; if the peer is rejected, this
            // throws and no thumbprint is returned.
            ssl.startHandshake();
            return fingerprintOf(ssl.getSession());
        } finally {
            // If createSocket() fails after a connector returned a socket, ssl is null but plain is still
            // open; RuntimeException must not orphan that fd across retries.
            closeQuietly((null != ssl) ? ssl : plain);
        }
    }

    private static Socket connectPlain(final String host, final int port, final int connectTimeoutMs)
            throws IOException {
        final Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            return plain;
        } catch (IOException | RuntimeException ex) {
            // Closes the unconnected socket before rethrowing, so a failed connect does not leak a
            // descriptor on each retry.
            closeQuietly(plain);
            throw ex;
        }
    }

    private static void closeQuietly(final Socket socket) {
        if (null == socket) {
            return;
        }
        try {
            socket.close();
        } catch (IOException | RuntimeException ignore) {
            // A failed close is ignored; the caller's own outcome takes precedence.
        }
    }

    private static void logFailure(final PluginInfoService.Component component, final String host, final int port,
                                   final int attempt, final int total, final String reason, final Throwable ex) {
        final String message = String.format(
                "Failed to obtain the SSL thumbprint of \"%s:%d\" (attempt %d of %d): %s",
                host, port, attempt, total, reason);
        // Only the last attempt is logged as an error; the stack trace goes with it only when an
        // exception caused the failure.
        if (attempt < total) {
            PluginInfoService.getService().warn(component, message);
        } else if (null != ex) {
            PluginInfoService.getService().error(component, message, ex);
        } else {
            PluginInfoService.getService().error(component, message);
        }
    }

    interface SocketConnector {
        Socket connect(String host, int port, int connectTimeoutMs) throws IOException;
    }

}
