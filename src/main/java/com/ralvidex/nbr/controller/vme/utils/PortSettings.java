package com.ralvidex.nbr.controller.vme.utils;

import com.company.product.libs.vme.model.ContainerDetailDto;
import com.company.product.libs.vme.model.ContainerPortDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.ralvidex.nbr.controller.PluginInfoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Captures and replays the container {@code ports} of a VME VM on recovery.
 *
 * <p>The source VM's ports are captured as a plain list-of-maps ({@code name?}, {@code port},
 * {@code lb?}), {@link #request(java.util.Map)} normalizes the captured list found under
 * {@code ports} in the given options, and {@link #report} lists the requested ports that the
 * created VM does not report.
 */
public final class PortSettings
{
    static final String KEY = "ports";
    static final String NAME = "name";
    static final String PORT = "port";
    static final String LB = "lb";

    private PortSettings() { }

    /**
     * The ports of the source VM as a plain list-of-maps, taken from the first container detail
     * that has any. {@code null} when the source has no ports or no entry carries a port number.
     */
    public static List<Map<String, Object>> capture(final InstanceDto instance)
    {
        // The ports come from the first container detail with a non-empty list; ports on later
        // details are never captured or compared.
        final List<ContainerPortDto> source = ports(instance);
        if (null == source)
            return null;

        final List<Map<String, Object>> captured = new ArrayList<Map<String, Object>>();
        for (final ContainerPortDto mapping : source) {
            // A mapping counts only when its internal port is non-blank text. The display name and
            // protocol are optional and are left out of the entry when blank.
            final String port = text(null != mapping ? mapping.getInternal() : null);
            if (null == port)
                continue; // a mapping must carry a number to be recreatable
            final Map<String, Object> entry = new LinkedHashMap<String, Object>();
            putIfNotNull(entry, NAME, text(mapping.getDisplayName()));
            entry.put(PORT, port);
            // The protocol is kept only when the mapping has load balancing switched on. A
            // protocol on a port without load balancing is dropped, so it cannot fail the later
            // match.
            putIfNotNull(entry, LB, lb(mapping));
            captured.add(entry);
        }
        // An empty result becomes null, so "no ports" always looks the same to callers.
        return captured.isEmpty() ? null : captured;
    }

    /**
     * The captured ports read back from {@code vmOptions}, best-effort: an entry that is not a map
     * or has no port is dropped, never a failure. {@code null} when nothing usable remains.
     */
    static List<Map<String, Object>> request(final Map<?, ?> vmOptions)
    {
        // The options may hold anything under "ports". Anything other than a List means there is
        // no request, and this is not treated as an error.
        final Object raw = null != vmOptions ? vmOptions.get(KEY) : null;
        if (!(raw instanceof List)) {
            return null;
        }

        final List<Map<String, Object>> request = new ArrayList<Map<String, Object>>();
        for (final Object element : (List<?>)raw) {
            if (!(element instanceof Map)) {
                continue;
            }
            final Map<?, ?> entry = (Map<?, ?>)element;
            // The port is kept as a Long or as trimmed text. claim() compares String.valueOf of
            // this value, so 3001, 3001.0 and "3001" all match an internal port "3001".
            final Object port = portNumber(entry.get(PORT));
            if (null == port) {
                continue; // a mapping must carry a number to be recreatable
            }
            final Map<String, Object> settings = new LinkedHashMap<String, Object>();
            putIfNotNull(settings, NAME, text(entry.get(NAME)));
            settings.put(PORT, port);
            // The lb value is read back as text only. A non-string value is dropped, and the entry
            // then matches only a port without load balancing.
            putIfNotNull(settings, LB, text(entry.get(LB)));
            request.add(settings);
        }
        return request.isEmpty() ? null : request;
    }

    /**
     * Reports the requested ports the recovered VM doesn't itself report, and logs them at WARN.
     * A failure while checking is logged and yields the entries found so far.
     *
     * @param droppedForClassicTarget true when the requested entries were not submitted because the
     *        manager rejected the create request with them; every entry is then reported, and the
     *        flag selects the reason named in the warning.
     */
    public static List<String> report(final InstanceDto created,
        final List<Map<String, Object>> requested, final boolean droppedForClassicTarget)
    {
        final List<String> lost = new ArrayList<String>();
        if (null == requested || requested.isEmpty())
            return lost; // the source carried no ports

        // The name is read before the check runs, so the failure warning can still name the VM.
        final String vmName = null != created ? created.getName() : null;
        try {
            lost.addAll(missing(created, requested, droppedForClassicTarget));
        } catch (final RuntimeException exception) {
            // A diagnostic only: a malformed entry must not fail an otherwise successful recovery.
            PluginInfoService.getService().warn(PluginInfoService.Component.VME, "Failed to check the Ports entries of "
                + "recovered VM \"" + vmName + "\"", exception);
            // Entries found before the failure are dropped along with the rest; lost is still
            // empty at this point because addAll never ran.
            return lost;
        }
        if (lost.isEmpty())
            return lost;

        PluginInfoService.getService().warn(PluginInfoService.Component.VME, "Ports entries " + String.join(", ", lost)
            + " of the source VM were not recreated on recovered VM \"" + vmName + "\": "
            + (droppedForClassicTarget ? "the manager rejected the create request with them"
                : "the recovered VM does not have them") + ".");
        return lost;
    }

    /**
     * The comparison behind {@link #report}, without side effects. Returns the descriptions of the
     * requested entries not matched by a port of {@code created}, or of every entry when
     * {@code droppedForClassicTarget} is {@code true}. When not dropped and {@code created} or its
     * container details are {@code null}, nothing is checked and the result is empty.
     */
    static List<String> missing(final InstanceDto created, final List<Map<String, Object>> requested,
        final boolean droppedForClassicTarget)
    {
        final List<String> lost = new ArrayList<String>();
        List<ContainerPortDto> observed = null;
        // With no observed list, claim() fails every mapping, so each requested entry is reported.
        if (droppedForClassicTarget) {
            // The entries were never submitted: report every one without matching the created VM.
        } else if (null != created && null != created.getContainerDetails()) {
            final List<ContainerPortDto> source = ports(created);
            // This works on a copy because claim() removes matched ports, and the created VM's own
            // list must not change.
            observed = new ArrayList<ContainerPortDto>(null != source ? source : Collections.<ContainerPortDto>emptyList());
        } else {
            // Missing container details are treated as "cannot tell", not as "every port lost", so
            // no false warnings appear.
            return lost; // the created VM reports no containerDetails -> nothing could have been checked
        }

        for (final Map<String, Object> mapping : requested) {
            if (!claim(observed, mapping)) {
                lost.add(describe(mapping));
            }
        }
        return lost;
    }

    /**
     * Claims and removes the first observed port matching {@code mapping} by port number, load
     * balancer protocol and, when the mapping has one, name. {@code observed} null means no
     * claiming is possible, so every mapping is reported missing.
     */
    private static boolean claim(final List<ContainerPortDto> observed, final Map<String, Object> mapping)
    {
        if (null == observed) {
            return false;
        }

        // A Long port renders as plain digits. A port that String.valueOf turns into "null", such
        // as a hand-built entry, matches no candidate.
        final String port = text(String.valueOf(mapping.get(PORT)));
        final String name = text(mapping.get(NAME));
        final String lb = normalizedLb(text(mapping.get(LB)));
        for (int i = 0; i < observed.size(); i++) {
            final ContainerPortDto candidate = observed.get(i);
            if (null == candidate || null == port || !port.equals(text(candidate.getInternal())))
                continue;
            // Both sides must have no protocol, or the same protocol ignoring case. A requested
            // plain port will not claim a load-balanced one.
            if (!Objects.equals(lb, normalizedLb(lb(candidate))))
                continue;
            // Only a named request has to match the name. An unnamed request can claim a port with
            // any display name.
            if (null != name && !name.equals(text(candidate.getDisplayName())))
                continue;

            // Removing the claimed port stops two identical requests from both matching one
            // observed port. The second one is reported lost.
            observed.remove(i); // one claim per mapping: duplicate captures need duplicate mappings
            return true;
        }
        return false;
    }

    private static List<ContainerPortDto> ports(final InstanceDto instance)
    {
        if (null == instance || null == instance.getContainerDetails())
            return null;
        for (final ContainerDetailDto detail : instance.getContainerDetails())
            if (null != detail && null != detail.getPorts() && !detail.getPorts().isEmpty())
                return detail.getPorts();
        return null;
    }

    private static String lb(final ContainerPortDto port)
    {
        return Boolean.TRUE.equals(port.getLoadBalance()) ? text(port.getLoadBalanceProtocol()) : null;
    }

    private static String normalizedLb(final String lb)
    {
        return null == lb ? null : lb.toUpperCase(Locale.ROOT); // protocols compare case-insensitively
    }

    /** A port as a number where it is a whole number, else as given; {@code null} when blank. */
    private static Object portNumber(final Object raw)
    {
        if (raw instanceof Number) {
            final double value = ((Number)raw).doubleValue();
            // A whole double folds to a Long, e.g. 3001.0 becomes 3001. A fraction such as 3001.5
            // stays as given, NaN stays as given, and infinities are excluded before the long
            // cast.
            return value == Math.floor(value) && !Double.isInfinite(value) ? (Object)Long.valueOf((long)value) : raw;
        }
        final String text = text(raw);
        if (null == text)
            return null;
        // Only a bare decimal folds to a number; unit-suffixed ("3001/tcp") or hex values stay text.
        return text.matches("\\d{1,9}") ? (Object)Long.valueOf(text) : text;
    }

    private static String describe(final Map<String, Object> mapping)
    {
        final String name = text(mapping.get(NAME));
        final String lb = text(mapping.get(LB));
        // For example, name "web", port 80 and lb "http" give "web" 80/http, with the name in
        // quotes.
        return (null != name ? "\"" + name + "\" " : "") + mapping.get(PORT) + (null != lb ? "/" + lb : "");
    }

    private static void putIfNotNull(final Map<String, Object> target, final String key, final Object value)
    {
        if (null != value) {
            target.put(key, value);
        }
    }

    private static String text(final Object value)
    {
        if (!(value instanceof String)) {
            return null;
        }
        final String trimmed = ((String)value).trim();
        // A blank string counts as absent, and so does any value that is not a String.
        return trimmed.isEmpty() ? null : trimmed;
    }
}
