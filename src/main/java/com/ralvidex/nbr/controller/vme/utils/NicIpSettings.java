package com.ralvidex.nbr.controller.vme.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.NetworkInterfaceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.service.VmeService;
import com.ralvidex.nbr.controller.PluginInfoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Carries the per network adapter IP settings — the IP mode, the static
 * address and the IP pool or network group designation — from the source VM
 * configuration onto the network interfaces the recovered VM is created with.
 *
 * Every static address is checked against the manager-reported network the
 * target network resolves to; an address that fails the check is not sent,
 * DHCP is requested instead where the target network has a DHCP server, and
 * the setting is reported back to the caller.
 */
public final class NicIpSettings {

    /**
     * Keys of the captured configuration entry and of the target network adapter entry; the same
     * keys are read back from the source map, so renaming one loses what was captured earlier.
     */
    static final String IP_MODE = "ipMode";
    static final String IP_ADDRESS = "ipAddress";
    static final String DHCP = "dhcp";
    static final String PRIMARY = "primaryInterface";
    static final String ACTIVE = "active";
    static final String NETWORK_POOL = "networkPool";
    static final String NETWORK_GROUP = "networkGroup";
    static final String STATIC = "static";
    /**
     * Equal to DHCP but kept apart: DHCP is the key of the captured flag, MODE_DHCP is a value of
     * IP_MODE.
     */
    static final String MODE_DHCP = "dhcp";

    private static final int IPV4_OCTETS = 4;
    private static final int IPV4_BITS = 32;
    private static final int OCTET_MAX = 255;

    /** Why a source network adapter IP setting was not carried to its target network adapter. */
    public enum Reason {
        NETWORK_UNKNOWN("the target network could not be read from the manager"),
        NETWORK_HAS_POOL("the target network assigns addresses from an IP pool"),
        NOT_IPV4("the source adapter has no static IPv4 address"),
        NO_CIDR("the target network has no IPv4 CIDR"),
        OUTSIDE_CIDR("the address is not in the CIDR of the target network"),
        NO_OVERRIDE("the target network has a DHCP server and does not allow a static address"),
        REJECTED("the manager rejected the create request with the IP settings"),
        NOT_KEPT("the recovered network adapter does not report the static address"),
        NO_TARGET_POOL("the target network has no IP pool");

        private final String text;

        Reason(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * A source network adapter IP setting that the recovered VM does not keep.
     *
     * @param adapter name of the source network adapter, for reporting
     * @param setting the static address, or a description of the requested IP pool
     * @param reason why the setting is not applied
     */
    public static final class Unapplied {

        private final String adapter;
        private final String setting;
        private final Reason reason;

        Unapplied(String adapter, String setting, Reason reason) {
            this.adapter = adapter;
            this.setting = setting;
            this.reason = reason;
        }

        public String getAdapter() {
            return adapter;
        }

        public String getSetting() {
            return setting;
        }

        public Reason getReason() {
            return reason;
        }

        String describe() {
            return adapter + " (" + setting + ")";
        }
    }

    /** A requested IP configuration of one target network adapter, kept for verification after the recovery. */
    public static final class RequestedNic {

        /** Name of the source network adapter, for reporting. */
        private final String adapter;
        /** MAC address assigned to the target network adapter, may be null. */
        private final String mac;
        /** Identifier of the target network, may be null. */
        private final Long networkId;
        /** The static IPv4 address sent to the manager, or null when no static address is sent. */
        private String staticAddress;
        /** The source IP setting that is not carried, or null when there is none. */
        private Unapplied unapplied;

        RequestedNic(String adapter, String mac, Long networkId) {
            this.adapter = adapter;
            this.mac = mac;
            this.networkId = networkId;
        }

        public String getAdapter() {
            return adapter;
        }

        public String getMac() {
            return mac;
        }

        public Long getNetworkId() {
            return networkId;
        }

        public String getStaticAddress() {
            return staticAddress;
        }

        public Unapplied getUnapplied() {
            return unapplied;
        }
    }

    private NicIpSettings() {
    }

    /** Records the IP settings of a source network adapter into its configuration entry. */
    static void capture(Map<String, Object> entry, NetworkInterfaceDto nic) {
        // The mode is lower-cased on capture and again on every read, so "Static" and "STATIC"
        // both count as static.
        String mode = mode(nic.getIpMode());
        putIfNotNull(entry, IP_MODE, mode);
        // An address is recorded only for static mode; in DHCP mode any reported address is a
        // lease and is not carried.
        if (STATIC.equals(mode) && null != nic.getIpAddress() && !nic.getIpAddress().isBlank()) {
            entry.put(IP_ADDRESS, nic.getIpAddress().trim());
        }
        putIfNotNull(entry, DHCP, nic.getDhcp());
        putIfNotNull(entry, PRIMARY, nic.getPrimaryInterface());
        putIfNotNull(entry, ACTIVE, nic.getActive());
        putIfNotNull(entry, NETWORK_POOL, ref(nic.getNetworkPool()));
        putIfNotNull(entry, NETWORK_GROUP, ref(nic.getNetworkGroup()));
    }

    /** True when any source network adapter asks for a static address, DHCP or an IP pool. */
    static boolean needsTargetNetworks(Map<?, ?> source) {
        // A configuration without a "nics" list asks for nothing, so the network list is not read
        // at all.
        if (!(source.get("nics") instanceof List<?>)) {
            return false;
        }
        for (Object element : (List<?>) source.get("nics")) {
            if (!(element instanceof Map<?, ?> nic)) {
                continue;
            }
            String mode = mode(nic.get(IP_MODE));
            // Any one adapter is enough; reading the target networks costs one call for the whole
            // VM.
            if (STATIC.equals(mode) || MODE_DHCP.equals(mode) || null != poolName(nic.get(NETWORK_POOL))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the full target network list, indexed by identifier. Null means the
     * list could not be read: no IP setting of the network adapters is then
     * requested.
     */
    static Map<Long, NetworkDto> targetNetworks(VmeService vmeService) {
        try {
            // A null filter asks for every network, so any target network identifier can be
            // resolved from the result.
            List<NetworkDto> networks = vmeService.listNetworks(null).getNetworks();
            Map<Long, NetworkDto> byId = new HashMap<>();
            if (null != networks) {
                for (NetworkDto network : networks) {
                    if (null != network && null != network.getId()) {
                        byId.put(network.getId(), network);
                    }
                }
            }
            return byId;
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to list the networks of the manager; the IP settings of the network adapters are not requested",
                    ex);
            // Null is kept apart from an empty map: request() then reports NETWORK_UNKNOWN for
            // every static address or pool.
            return null;
        }
    }

    /**
     * Writes the IP configuration of a source network adapter into the target
     * network adapter, or reports what is not carried. Settings that fail the
     * checks are not written into the entry.
     */
    static RequestedNic request(Map<?, ?> sourceNic, int position, Map<String, Object> target, String mac,
                        Long networkId, Map<Long, NetworkDto> networks) {
        RequestedNic request = new RequestedNic(adapterName(sourceNic, position), mac, networkId);
        // HashMap.get(null) returns null, so a missing networkId is treated the same as an unknown
        // network.
        NetworkDto network = null == networks ? null : networks.get(networkId);
        String mode = mode(sourceNic.get(IP_MODE));
        String poolName = poolName(sourceNic.get(NETWORK_POOL));

        // A pool designation takes precedence over the mode: nothing is written into the target
        // entry and the manager assigns the address from the target network's pool.
        if (null != poolName) {
            if (null == network) {
                request.unapplied = new Unapplied(request.adapter, "IP pool \"" + poolName + "\"",
                        Reason.NETWORK_UNKNOWN);
            } else if (!hasPool(network)) {
                request.unapplied = new Unapplied(request.adapter, "IP pool \"" + poolName + "\"",
                        Reason.NO_TARGET_POOL);
            }
            // When the target has a pool, the request carries neither unapplied nor staticAddress
            // and is not checked again after the recovery.
            return request;
        }
        if (STATIC.equals(mode)) {
            String address = text(sourceNic.get(IP_ADDRESS));
            Reason reroute = staticRule(address, network);
            if (null == reroute) {
                target.put(IP_MODE, STATIC);
                target.put(IP_ADDRESS, address);
                request.staticAddress = address;
            } else {
                // The setting falls back to "static" when no address was captured, so the report
                // still names what was asked for.
                request.unapplied = new Unapplied(request.adapter, null != address ? address : STATIC, reroute);
                // Falls back to DHCP only when the target network has a DHCP server; otherwise no
                // IP mode is sent and the manager default applies.
                requestDhcp(target, network);
            }
        } else if (MODE_DHCP.equals(mode)) {
            requestDhcp(target, network);
        }
        return request;
    }

    /** The reason a static address fails the checks, or null when it passes them. */
    static Reason staticRule(String address, NetworkDto network) {
        if (null == network) {
            return Reason.NETWORK_UNKNOWN;
        }
        // A pool takes the address from the manager, so a static address is not sent even when it
        // would fit the CIDR.
        if (hasPool(network)) {
            return Reason.NETWORK_HAS_POOL;
        }
        long[] ip = ipv4(address);
        if (null == ip) {
            return Reason.NOT_IPV4;
        }
        long[] cidr = cidr(network.getCidr());
        if (null == cidr) {
            return Reason.NO_CIDR;
        }
        long mask = 0L == cidr[1] ? 0L : (0xFFFFFFFFL << (int) (IPV4_BITS - cidr[1])) & 0xFFFFFFFFL;
        if ((ip[0] & mask) != (cidr[0] & mask)) {
            return Reason.OUTSIDE_CIDR;
        }
        // A static address is refused only when the network runs DHCP and does not allow an
        // override; a network without DHCP always accepts it.
        if (!Boolean.TRUE.equals(network.getAllowStaticOverride()) && Boolean.TRUE.equals(network.getDhcpServer())) {
            return Reason.NO_OVERRIDE;
        }
        return null;
    }

    /**
     * Removes the IP settings from the whole request and demotes the attempted
     * static addresses to a reported rejection. Returns true when the request
     * actually carried IP settings.
     */
    static boolean withoutIpSettings(List<Map<String, Object>> target, List<RequestedNic> requested) {
        // Meant for a retry of the create request without IP settings; a DHCP mode that was sent
        // is removed as well and counts as removed.
        boolean removed = false;
        for (Map<String, Object> nic : target) {
            removed |= null != nic.remove(IP_MODE);
            removed |= null != nic.remove(IP_ADDRESS);
        }
        if (null != requested) {
            for (RequestedNic request : requested) {
                // Only the accepted static addresses turn into REJECTED; settings already
                // unapplied keep their first reason.
                if (null != request.staticAddress) {
                    request.unapplied = new Unapplied(request.adapter, request.staticAddress, Reason.REJECTED);
                    request.staticAddress = null;
                }
            }
        }
        return removed;
    }

    /**
     * Verifies the IP settings against the recovered VM, notes the ones not
     * kept in the log and raises a warning event for them.
     */
    public static List<Unapplied> report(InstanceDto created, List<RequestedNic> requested, PluginEventListener notifications) {
        List<Unapplied> notKept = new ArrayList<>();
        if (null == requested || requested.isEmpty()) {
            return notKept;
        }
        String vmName = null == created ? null : created.getName();
        try {
            // A failure to read the recovered VM is only logged and reports nothing, so a recovery
            // never fails at this step.
            notKept.addAll(unapplied(created, requested));
        } catch (RuntimeException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to check the IP settings of the network adapters of recovered VM \"" + vmName + "\"", ex);
            return notKept;
        }
        if (notKept.isEmpty()) {
            return notKept;
        }
        List<String> listed = new ArrayList<>();
        for (Unapplied setting : notKept) {
            listed.add(setting.describe());
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "IP setting " + setting.getSetting() + " of source network adapter \"" + setting.getAdapter()
                            + "\" was not applied to recovered VM \"" + vmName + "\": "
                            + setting.getReason().getText() + ".");
        }
        raiseWarning(notifications, vmName, String.join(", ", listed));
        return notKept;
    }

    /**
     * The IP settings the recovered VM does not keep: the requests that
     * {@link #request} already rejected, and the accepted static addresses that
     * the recovered network adapter does not report. A static address that
     * cannot be matched to a recovered adapter is only logged.
     */
    static List<Unapplied> unapplied(InstanceDto created, List<RequestedNic> requested) {
        List<Unapplied> notKept = new ArrayList<>();
        // Without a backing server every accepted static address stays unconfirmed and is only
        // logged, not reported as NOT_KEPT.
        ServerDto backing = null == created ? null : Vm.backingServer(created);
        List<NetworkInterfaceDto> actual = null == backing ? null : backing.getInterfaces();
        // The index is passed on because, without a MAC, position is the only other way to match
        // an adapter.
        for (int i = 0; i < requested.size(); i++) {
            RequestedNic request = requested.get(i);
            if (null != request.unapplied) {
                notKept.add(request.unapplied);
            } else if (null != request.staticAddress) {
                NetworkInterfaceDto recovered = recoveredAdapter(request, i, requested.size(), actual);
                if (null == recovered) {
                    PluginInfoService.getService().info(PluginInfoService.Component.VME,
                            "The static address of network adapter \"" + request.adapter
                                    + "\" could not be confirmed on the recovered VM: the manager reports no adapter that"
                                    + " can be told apart as the requested one");
                } else if (!STATIC.equals(mode(recovered.getIpMode()))
                        || !request.staticAddress.equals(text(recovered.getIpAddress()))) {
                    notKept.add(new Unapplied(request.adapter, request.staticAddress, Reason.NOT_KEPT));
                }
            }
        }
        return notKept;
    }

    /**
     * The recovered network adapter that corresponds to a requested one, told
     * apart by the assigned MAC address. Without an assigned MAC the adapter can
     * be matched only when it is unambiguously in the position — same number of
     * adapters, a resolved target network, and the same network at the same
     * position. Anything else stays unconfirmed rather than misattributed.
     */
    private static NetworkInterfaceDto recoveredAdapter(RequestedNic request, int index, int requested,
                        List<NetworkInterfaceDto> actual) {
        if (null == actual || actual.isEmpty()) {
            return null;
        }
        if (null != request.mac) {
            for (NetworkInterfaceDto candidate : actual) {
                // MAC addresses are compared ignoring case because the manager may report them in
                // a different case than the one assigned.
                if (null != candidate && request.mac.equalsIgnoreCase(candidate.getMacAddress())) {
                    return candidate;
                }
            }
            // When a MAC was assigned but is not found, the adapter is not matched by position as
            // a fallback.
            return null;
        }
        // A different number of adapters breaks the position mapping, so nothing is matched.
        if (actual.size() != requested) {
            return null;
        }
        NetworkInterfaceDto candidate = actual.get(index);
        if (null == candidate || null == candidate.getNetwork() || null == request.networkId) {
            return null;
        }
        // The same network at the same position confirms the match; with no network on either side
        // the adapter stays unconfirmed.
        return request.networkId.equals(candidate.getNetwork().getId()) ? candidate : null;
    }

    private static void requestDhcp(Map<String, Object> target, NetworkDto network) {
        if (null != network && Boolean.TRUE.equals(network.getDhcpServer())) {
            target.put(IP_MODE, MODE_DHCP);
        }
    }

    private static boolean hasPool(NetworkDto network) {
        return null != ref(network.getPool());
    }

    private static void raiseWarning(PluginEventListener notifications, String vmName, String adapters) {
        if (null == notifications) {
            return;
        }
        try {
            // The hints are the VM name (empty when unknown) and the adapter list, in that order.
            PluginEventHolder event = notifications.create(NotificationService.ID.error532,
                    new Hint[] {StringHint.of(null != vmName ? vmName : ""), StringHint.of(adapters)});
            if (null != event) {
                event.post();
            }
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to raise the IP settings warning for recovered VM \"" + vmName + "\"", ex);
        }
    }

    private static String adapterName(Map<?, ?> sourceNic, int position) {
        String name = text(sourceNic.get("name"));
        if (null != name) {
            return name;
        }
        String mac = text(sourceNic.get("mac"));
        // Position is zero-based, so the first unnamed adapter without a MAC is reported as "#1".
        return null != mac ? mac : "#" + (position + 1);
    }

    private static String poolName(Object pool) {
        if (!(pool instanceof Map<?, ?>)) {
            return null;
        }
        String name = text(((Map<?, ?>) pool).get("name"));
        if (null != name) {
            return name;
        }
        Object id = ((Map<?, ?>) pool).get("id");
        // A numeric id is reduced to its long value so that 5 and 5.0 from JSON both read as "5".
        return null == id ? null : String.valueOf(id instanceof Number ? ((Number) id).longValue() : id);
    }

    /** A captured designation of a pool or a group, reduced to its identifier and name. */
    static Map<String, Object> ref(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return null;
        }
        Object id = map.get("id");
        // Only digit strings become an identifier; any other string id is dropped, and the
        // designation is kept only when a name remains.
        Long numericId = id instanceof Number ? Long.valueOf(((Number) id).longValue())
                : id instanceof String && ((String) id).matches("\\d+") ? Long.valueOf((String) id) : null;
        String name = text(map.get("name"));
        if (null == numericId && null == name) {
            return null;
        }
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("id", numericId);
        ref.put("name", name);
        return ref;
    }

    static String mode(Object value) {
        String mode = text(value);
        return null == mode ? null : mode.toLowerCase(Locale.ROOT);
    }

    /**
     * Non-string values, and strings that are blank after trimming, all read as null.
     */
    private static String text(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        return text.isEmpty() ? null : text;
    }

    private static void putIfNotNull(Map<String, Object> target, String key, Object value) {
        if (null != value) {
            target.put(key, value);
        }
    }

    /** The address as its 32-bit value, or null when it is not a dotted decimal IPv4. */
    static long[] ipv4(String address) {
        if (null == address) {
            return null;
        }
        // The limit -1 keeps trailing empty parts, so "1.2.3." gives four parts and fails the
        // digit check instead of passing as three.
        String[] octets = address.split("\\.", -1);
        if (IPV4_OCTETS != octets.length) {
            return null;
        }
        long value = 0;
        for (String octet : octets) {
            // Digits only, so signs, spaces and hex are refused; leading zeros pass, e.g. "010"
            // reads as 10.
            if (!octet.matches("\\d{1,3}")) {
                return null;
            }
            int number = Integer.parseInt(octet);
            if (number > OCTET_MAX) {
                return null;
            }
            value = (value << 8) | number;
        }
        return new long[] {value};
    }

    /** [0] is the address of the CIDR, [1] its prefix length; null when the CIDR is not IPv4. */
    static long[] cidr(String cidr) {
        if (null == cidr) {
            return null;
        }
        String[] parts = cidr.trim().split("/", -1);
        // Exactly one "/" followed by one or two digits; the prefix is then limited to 0..32.
        if (2 != parts.length || !parts[1].matches("\\d{1,2}")) {
            return null;
        }
        long[] address = ipv4(parts[0]);
        int prefix = Integer.parseInt(parts[1]);
        if (null == address || prefix > IPV4_BITS) {
            return null;
        }
        return new long[] {address[0], prefix};
    }
}
