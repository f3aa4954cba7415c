package com.ralvidex.nbr.controller.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Decides whether a host is public or two hosts match; hostname lookups run on a bounded daemon
 * pool with a timeout.
 */
public final class PublicIpUtils {

    /**
     * Upper bound, in seconds, on a single hostname resolution done by {@link #resolve(String)}.
     * A lookup that does not finish in time is treated as unresolvable.
     */
    static final long DNS_RESOLUTION_TIMEOUT_SECONDS = 5L;

    private static final int DNS_RESOLVER_MAX_THREADS = 64; // bounds blocked-thread accumulation under a stalled DNS server
    private static final long DNS_RESOLVER_IDLE_SECONDS = 60L;

    private static final ThreadPoolExecutor DNS_RESOLVER;

    // Lookups in flight, keyed by the lower-cased hostname: concurrent resolutions of the same name share one task.
    // Each task removes its own entry once it completes.
    private static final ConcurrentMap<String, Future<InetAddress>> LOOKUPS_IN_FLIGHT;

    // No core threads and daemon workers: idle threads end after DNS_RESOLVER_IDLE_SECONDS, nothing to shut down.
    static {
        // A SynchronousQueue with AbortPolicy means a 65th lookup running at the same time is
        // rejected rather than queued, and the rejection surfaces as UnknownHostException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0,
                DNS_RESOLVER_MAX_THREADS,
                DNS_RESOLVER_IDLE_SECONDS,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                runnable -> {
                    final Thread thread = new Thread(runnable, "PublicIpUtils-dns-resolver");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        DNS_RESOLVER = executor;
        LOOKUPS_IN_FLIGHT = new ConcurrentHashMap<>();
    }

    private PublicIpUtils() { }

    /**
     * Reports whether the given host resolves to a globally routable address.
     * <p>
     * The input is trimmed and resolved through {@link #resolve(String)}: an IP literal is parsed locally,
     * a hostname is looked up with a bound of {@code DNS_RESOLUTION_TIMEOUT_SECONDS}. A host that cannot be
     * resolved in time returns {@code false}.
     *
     * @param ipOrHostname IP literal or hostname to test; null or empty input returns false
     * @return true when {@code ipOrHostname} resolves to a globally routable address, false otherwise
     */
    public static boolean isPublicIp(String ipOrHostname) {
        if (null == ipOrHostname) {
            return false;
        }
        if (ipOrHostname.isEmpty()) {
            return false;
        }
        InetAddress address;
        try {
            // Only the address that resolve returns is classified; other addresses for the same
            // name are not checked.
            address = resolve(ipOrHostname.trim());
        } catch (UnknownHostException ignore) {
            return false;
        }
        return isPublicIp(address);
    }

    /**
     * Reports whether two host specifications denote the same address.
     * <p>
     * Trimmed inputs that are equal ignoring case match without a lookup. Otherwise both are resolved and
     * compared with {@link InetAddress#equals}, so an IPv4 address and an IPv6 address never match.
     *
     * @param first  first host specification; hostnames and IPv4/IPv6 literals are accepted; null, empty, or
     *               whitespace-only returns false
     * @param second second host specification
     * @return true when both resolve to the same address, false otherwise or when either cannot be resolved
     */
    public static boolean isSameAddress(String first, String second) {
        if (null == first || null == second) {
            return false;
        }
        if (first.trim().isEmpty() || second.trim().isEmpty()) {
            return false;
        }
        // A quick match on text: " Host " and "host" are equal without a DNS lookup.
        if (first.trim().equalsIgnoreCase(second.trim())) {
            return true;
        }
        try {
            InetAddress address1 = resolve(first.trim());
            InetAddress address2 = resolve(second.trim());
            // The two lookups run one after the other, so this can wait up to twice the timeout.
            return address1.equals(address2);
        } catch (UnknownHostException ignore) {
            return false;
        }
    }

    // An IP literal is answered without a lookup; a hostname is resolved on the bounded DNS_RESOLVER pool through
    // the shared, deduplicated lookup, waiting at most DNS_RESOLUTION_TIMEOUT_SECONDS. A timed-out shared lookup is
    // left running for other waiters.
    static InetAddress resolve(final String host) throws UnknownHostException {
        // IP literal: parse locally, never blocks.
        final InetAddress literal = parseLiteral(host);
        if (null != literal) {
            return literal;
        }
        // Passing false leaves a timed-out shared lookup running, because other callers may be
        // waiting on the same future.
        return await(sharedLookup(host, () -> InetAddress.getByName(host)), host, DNS_RESOLUTION_TIMEOUT_SECONDS, TimeUnit.SECONDS, false);
    }

    /**
     * Coalesces concurrent lookups of {@code host} onto one shared future that removes itself once it completes.
     * Runs on DNS_RESOLVER; the overload taking an {@link Executor} lets the caller choose the pool.
     * Throws UnknownHostException only when the resolver rejects the task.
     */
    static Future<InetAddress> sharedLookup(final String host, final Callable<InetAddress> lookup) throws UnknownHostException {
        return sharedLookup(host, lookup, DNS_RESOLVER);
    }

    static Future<InetAddress> sharedLookup(
            final String host,
            final Callable<InetAddress> lookup,
            final Executor resolver) throws UnknownHostException {
        // Locale.ROOT keeps the key the same in every default locale, so case variants of a name
        // share one lookup.
        final String key = host.toLowerCase(Locale.ROOT);
        Future<InetAddress> dns = LOOKUPS_IN_FLIGHT.get(key);
        if (null != dns) {
            return dns;
        }
        // done() removes this task's entry only, so a newer lookup under the same key is left alone
        final FutureTask<InetAddress> fetch = new FutureTask<InetAddress>(lookup) {
            @Override
            protected void done() {
                LOOKUPS_IN_FLIGHT.remove(key, this);
            }
        };
        // Closes the window between get and put: if two threads race, only the winner submits and
        // the loser gets the winner's future.
        dns = LOOKUPS_IN_FLIGHT.putIfAbsent(key, fetch);
        if (null != dns) {
            return dns;
        }
        try {
            resolver.execute(fetch);
            return fetch;
        } catch (final RejectedExecutionException e) {
            // Cancelling completes the task, which drops its map entry and releases any waiter that already joined it.
            fetch.cancel(false);
            final UnknownHostException unresolved = new UnknownHostException(host);
            unresolved.initCause(e);
            throw unresolved;
        }
    }

    // Parses a numeric IP address literal locally, without any DNS lookup; returns null for anything that is not
    // a literal (a hostname), which the caller then resolves.
    private static InetAddress parseLiteral(final String host) {
        if (!host.matches("[0-9.]+") && host.indexOf(':') < 0) {
            return null;
        }
        try {
            // a literal is parsed by getByName without a lookup
            return InetAddress.getByName(host);
        } catch (final UnknownHostException ignore) {
            return null;
        }
    }

    /**
     * Runs a single lookup on DNS_RESOLVER bounded by {@code timeout}, without the shared in-flight map
     * (no deduplication). The task is cancelled when the wait times out or is interrupted.
     */
    static <T> T runBounded(final Callable<T> lookup, final String host, final long timeout, final TimeUnit unit)
            throws UnknownHostException {
        final Future<T> dns;
        try {
            dns = DNS_RESOLVER.submit(lookup);
        } catch (final RejectedExecutionException e) {
            final UnknownHostException unresolved = new UnknownHostException(host);
            unresolved.initCause(e);
            throw unresolved;
        }
        return await(dns, host, timeout, unit, /* cancel */ true);
    }

    // Waits for a lookup bounded by timeout and turns every failure (timeout, interrupt, cancellation, failed
    // lookup) into UnknownHostException. cancel selects whether the future is cancelled on timeout or interrupt;
    // a shared future is not cancelled, since other callers may still wait on it.
    private static <T> T await(final Future<T> future, final String host, final long timeout, final TimeUnit unit,
            final boolean cancel) throws UnknownHostException {
        try {
            return future.get(timeout, unit);
        } catch (final TimeoutException e) {
            if (cancel) {
                future.cancel(true);
            }
            throw new UnknownHostException(host);
        } catch (final InterruptedException e) {
            if (cancel) {
                future.cancel(true);
            }
            // Puts the interrupt flag back after swallowing InterruptedException, so callers
            // further up still see it.
            Thread.currentThread().interrupt();
            throw new UnknownHostException(host);
        } catch (final CancellationException e) {
            final UnknownHostException unresolved = new UnknownHostException(host);
            unresolved.initCause(e);
            throw unresolved;
        } catch (final ExecutionException e) {
            if (e.getCause() instanceof UnknownHostException) {
                if (cancel) {
                    // A future used by one caller can pass its own exception on unchanged; a
                    // shared exception would be thrown on many threads at once.
                    throw (UnknownHostException) e.getCause();
                }
                // A shared lookup's exception belongs to its own task; throw a fresh one with it as the cause
                final UnknownHostException unresolved = new UnknownHostException(e.getCause().getMessage());
                unresolved.initCause(e.getCause());
                throw unresolved;
            }
            final UnknownHostException unresolved = new UnknownHostException(host);
            unresolved.initCause(e.getCause());
            throw unresolved;
        }
    }

    /**
     * Determines whether the given address is globally routable from an external client.
     *
     * @param address IP address to classify; null returns false
     * @return true when {@code address} is a globally routable IPv4 or IPv6 address, false otherwise
     */
    public static boolean isPublicIp(final InetAddress address) {
        if (null == address) {
            return false;
        }
        // These checks already catch 127/8, 169.254/16, 10/8, 172.16/12, 192.168/16, multicast,
        // the wildcard, and their IPv6 forms.
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isMulticastAddress()
                || address.isSiteLocalAddress()) {
            return false;
        }
        final byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return isPublicIpv4Literal(bytes);
        } else if (address instanceof Inet6Address) {
            return isPublicIpv6Literal(bytes);
        }
        // Other InetAddress subclasses are treated as not public.
        return false;
    }

    // Non-public IPv4 ranges not already caught by the InetAddress checks in isPublicIp(InetAddress)
    // (loopback, link-local, multicast, site-local, wildcard).
    private static boolean isPublicIpv4Literal(final byte[] b) {
        if (null == b || b.length != 4) {
            return false;
        }
        final int o0 = b[0] & 0xFF;
        final int o1 = b[1] & 0xFF;
        final int o2 = b[2] & 0xFF;
        if (o0 == 0) {                                                  // 0.0.0.0/8 ("this host")
            return false;
        }
        if (o0 == 100 && o1 >= 64 && o1 <= 127) {                      // Shared address space (RFC 6598)
            return false;
        }
        if (o0 == 192 && o1 == 0 && o2 == 0) {                         // IETF protocol assignments (RFC 6890)
            return false;
        }
        if (o0 == 192 && o1 == 0 && o2 == 2) {                         // TEST-NET-1 (RFC 5737)
            return false;
        }
        if (o0 == 198 && o1 == 51 && o2 == 100) {                      // TEST-NET-2 (RFC 5737)
            return false;
        }
        if (o0 == 203 && o1 == 0 && o2 == 113) {                       // TEST-NET-3 (RFC 5737)
            return false;
        }
        if (o0 == 192 && o1 == 88 && o2 == 99) {                       // 6to4 anycast relay (RFC 3068, deprecated)
            return false;
        }
        if (o0 == 198 && o1 >= 18 && o1 <= 19) {                       // Benchmarking (RFC 2544)
            return false;
        }
        if (o0 >= 240) {                                                // Class E (240.0.0/4) + broadcast 255.255.255.255
            return false;
        }
        return true;
    }

    private static boolean isPublicIpv6Literal(final byte[] b) {
        if (null == b || b.length != 16) {
            return false;
        }
        // The mask 0xFE ignores the lowest bit, so both fc and fd first bytes match.
        if ((b[0] & 0xFE) == 0xFC) {                                    // Unique local fc00::/7 (RFC 4193).
            return false;
        }
        if ((b[0] & 0xFF) == 0x20 && (b[1] & 0xFF) == 0x01
                && (b[2] & 0xFF) == 0x0D && (b[3] & 0xFF) == 0xB8) {    // Documentation 2001:db8::/32 (RFC 3849).
            return false;
        }
        return true;
    }

}
