package com.ralvidex.proxy.connection;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * A pool of pre-configured {@link NioSocketConnector} instances keyed by
 * {@code host | port | local | uuid | fingerprint digest | key digest}. A connector
 * already configured with given parameters is kept in the pool and reused on
 * subsequent calls. Build and config occur on the first call.
 */
final class ProxyConnectorPool {

    /** Number of IoProcessor threads per connector. */
    private static final int PROCESSOR_COUNT = 1;
    /** Backstop connect timeout for pooled connectors. */
    private static final long CONNECT_TIMEOUT_BACKSTOP_MS = 300_000L;

    /** Each pooled connector keeps its own processor thread alive. */
    private static final ConcurrentHashMap<String, NioSocketConnector> POOL = new ConcurrentHashMap<>();

    private ProxyConnectorPool() { }

    static NioSocketConnector acquire(ProxyEndpointInfo ep) throws IOException {
        String key = buildKey(ep);
        try {
            return POOL.computeIfAbsent(key, k -> {
                try {
                    return build(ep);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (RuntimeException e) {
            // The mapping function wraps checked exceptions in RuntimeException.
            // Peel off an IOException cause so callers can catch the checked type.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException("Failed to build proxy connector",
                    cause != null ? cause : e);
        }
    }

    private static NioSocketConnector build(ProxyEndpointInfo ep) throws Exception {
        // Snapshot SSL material.
        ProxyEndpointInfo snapshot = new ProxyEndpointInfo(
                ep.getHost(),
                ep.getPort(),
                copy(ep.getKey()),
                copy(ep.getFingerprint()),
                ep.getUuid(),
                ep.isActiveDirectConnect());

        NioSocketConnector connector = new NioSocketConnector(PROCESSOR_COUNT);
        try {
            SocketSessionConfig cfg = connector.getSessionConfig();
            cfg.setUseReadOperation(true);
            cfg.setReadBufferSize(ProxyConnectionSocket.readBufferTLS1_3Limit);
            cfg.setSendBufferSize(ProxyConnectionSocket.readBufferTLS1_3Limit);
            cfg.setReceiveBufferSize(ProxyConnectionSocket.readBufferTLS1_3Limit);
            connector.setConnectTimeoutMillis(CONNECT_TIMEOUT_BACKSTOP_MS);
            ProxyConnectionSocket.applyFilterChain(connector, snapshot);
            return connector;
        } catch (Throwable t) {
            try { connector.dispose(); } catch (Throwable ignore) { }
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new IOException("Failed to build proxy connector", t);
        }
    }

    private static String buildKey(ProxyEndpointInfo ep) {
        boolean local = ProxyConnectionSocket.LOCAL_ADDRESSES.contains(ep.getHost());
        // Key the pool on the transport (host|port|local), the proxy UUID,
        // and digests of the server cert fingerprint and the client key.
        String uuid = null == ep.getUuid() ? "none" : ep.getUuid();
        return ep.getHost() + "|" + ep.getPort() + "|" + local + "|" + uuid
                + "|" + digestHex(ep.getFingerprint())
                + "|" + digestHex(ep.getKey());
    }

    private static String digestHex(byte[] data) {
        if (null == data) {
            return "none";
        }
        return sha256Hex(java.util.Arrays.copyOf(data, data.length));
    }

    private static byte[] copy(byte[] src) {
        return null == src ? null : java.util.Arrays.copyOf(src, src.length);
    }

    private static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return "fp" + data.length;
        }
    }
}
