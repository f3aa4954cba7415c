package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-process lease counters for shared folder-backup endpoints. The endpoint stays attached until the last
 * holder releases it.
 */
public final class FolderEndpointLeases {

    /**
     * Detaches the leased endpoint once the last holder releases it.
     */
    @FunctionalInterface
    public interface Detacher {

        void detach() throws ActionException;
    }

    /**
     * All fields are read and written only while holding the lease's monitor.
     */
    private static final class Lease {

        private int holders;
        private boolean opened;
        private boolean retired;
    }

    /**
     * Holds an entry only while a lease is live; a retired lease is removed so a later acquire
     * gets a fresh one.
     */
    private static final Map<String, Lease> LEASES = new ConcurrentHashMap<>();

    private FolderEndpointLeases() {
    }

    /**
     * Host, port and endpoint id together identify a shared endpoint; the same endpoint id on
     * another transporter gets a separate lease.
     */
    public static String key(final TransporterHostInfo transporter, final String endpointId) {
        return transporter.getHost() + ":" + transporter.getPort() + "/" + endpointId;
    }

    /**
     * Registers a new holder of the endpoint; a retired lease is skipped and a fresh one is taken.
     */
    public static void acquire(final String key) {
        // Retries when it loses a race with a final release: the retired lease may still be in the
        // map until remove runs.
        for (; ; ) {
            final Lease lease = LEASES.computeIfAbsent(key, k -> new Lease());
            synchronized (lease) {
                if (lease.retired) {
                    // Leaves the monitor and looks the key up again, which should return a new
                    // lease once the old one has been removed.
                    continue;
                }
                lease.holders++;
                return;
            }
        }
    }

    /**
     * Marks the endpoint as opened, so the final release detaches it.
     */
    public static void markOpened(final String key) {
        // Must follow acquire on the same key; without a lease, get returns null and synchronizing
        // on it throws.
        final Lease lease = LEASES.get(key);
        synchronized (lease) {
            lease.opened = true;
        }
    }

    /**
     * Drops one holder; on the last release detaches an opened endpoint, then retires the lease. A failed detach
     * propagates.
     */
    public static void release(final String key, final Detacher detacher) throws ActionException {
        final Lease lease = LEASES.get(key);
        synchronized (lease) {
            // Releasing more times than acquire was called, or on a retired lease, drives the
            // count to zero or below and can run detach again.
            if (0 < --lease.holders) {
                return;
            }
            // The lease is retired and removed even when detach throws, so the next acquire starts
            // fresh and does not detach the endpoint again.
            try {
                if (lease.opened) {
                    detacher.detach();
                }
            } finally {
                lease.retired = true;
                // The two-argument remove only deletes this exact lease, so a newer lease
                // registered under the same key stays in place.
                LEASES.remove(key, lease);
            }
        }
    }

    static boolean isLeased(final String key) {
        return LEASES.containsKey(key);
    }
}
