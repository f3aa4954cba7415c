package com.ralvidex.nbr.controller.vme.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.model.ClusterDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.SelectOptionDto;
import com.company.product.libs.vme.model.SelectOptionsResponse;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.libs.vme.util.JsonUtils;
import com.ralvidex.nbr.controller.PluginInfoService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Carries the placement strategy of the source VM onto the recovered VM.
 *
 * The update is verified by reading it back from the manager; when it is not
 * applied, the VM keeps "auto" and a warning is raised.
 */
public final class PlacementStrategy {

    /**
     * Key read from the source configuration JSON and written into the server body of the update.
     */
    public static final String KEY = "placementStrategy";

    static final String AUTO = "auto";
    static final String FAILOVER = "failover";

    /** The reason the placement strategy of a recovered VM was not applied. */
    public enum Outcome {
        /**
         * APPLIED has no reason text; apply() returns before it would be printed.
         */
        APPLIED(null),
        NO_BACKING_SERVER("the recovered VM has no backing server on the manager"),
        NOT_OFFERED("the target manager does not offer this placement strategy"),
        NO_CLUSTER("the target host is not in a cluster, so High Availability is not available"),
        HA_DISABLED("High Availability is disabled on the cluster of the target host"),
        HA_UNKNOWN("the High Availability state of the cluster of the target host could not be read"),
        REJECTED("the manager rejected the update"),
        NOT_TAKEN("the manager accepted the update but the VM does not report the requested placement strategy"),
        NOT_CONFIRMED("the placement strategy of the VM could not be read back to confirm the update");

        private final String reason;

        Outcome(String reason) {
            this.reason = reason;
        }

        String getReason() {
            return reason;
        }
    }

    private PlacementStrategy() {
    }

    /**
     * Applies the source placement strategy to the recovered VM.
     *
     * @param targetHostId host the VM was recovered to; used when the recovered
     *        server does not refer to its host
     * @return Outcome reported back to the recovery caller, or null when the
     *         configuration cannot be read, there is no recovered VM, or the
     *         source has no placement strategy other than "auto"
     */
    public static Outcome apply(VmeService vmeService, InstanceDto created, String configurationJson,
                                Long targetHostId, PluginEventListener notifications) {
        Map<?, ?> source;
        try {
            // A malformed configuration ends the step with null; the recovery itself is not
            // failed.
            source = null == configurationJson ? null : JsonUtils.fromJson(configurationJson, Map.class);
        } catch (RuntimeException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "The VM configuration of the recovery point could not be read for its placement strategy", ex);
            return null;
        }
        String requested = requested(source);
        if (null == requested || null == created) {
            return null;
        }
        List<SelectOptionDto> offered = offeredStrategies(vmeService);
        // The label is resolved before the update so that the warning can show the name the
        // manager offers.
        String label = label(requested, offered);

        Outcome outcome;
        try {
            outcome = tryApply(vmeService, created, requested, offered, targetHostId);
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to apply the \"" + requested + "\" placement strategy to recovered VM \""
                            + created.getName() + "\"", ex);
            // An unexpected failure is reported like a rejection, so the caller always receives an
            // Outcome.
            outcome = Outcome.REJECTED;
        }
        if (Outcome.APPLIED == outcome) {
            PluginInfoService.getService().info(PluginInfoService.Component.VME,
                    "Placement strategy \"" + requested + "\" applied to recovered VM \"" + created.getName() + "\"");
            return outcome;
        }
        PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                "Placement strategy \"" + requested + "\" of the source VM was not applied to recovered VM \""
                        + created.getName() + "\": " + outcome.getReason() + ". The VM keeps \"auto\".");
        raiseWarning(notifications, created.getName(), label);
        return outcome;
    }

    /** The placement strategy to enforce, or null when none or "auto" was requested. */
    static String requested(Map<?, ?> source) {
        Object value = null == source ? null : source.get(KEY);
        if (!(value instanceof String)) {
            return null;
        }
        String strategy = ((String) value).trim().toLowerCase(Locale.ROOT);
        return strategy.isEmpty() || AUTO.equals(strategy) ? null : strategy;
    }

    /** Whether the target manager offers the strategy; a null list means none could be read. */
    static boolean isOffered(String requested, List<SelectOptionDto> offered) {
        // When the options could not be read, the update is still tried and the readback decides
        // the outcome.
        if (null == offered) {
            // The options could not be read — attempt the update and let it be verified by reading it back.
            return true;
        }
        for (SelectOptionDto option : offered) {
            if (null != option && requested.equalsIgnoreCase(option.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Failover placement requires High Availability on the cluster of the host
     * the VM is recovered to. The HA flag is stored inverted: "notHighAvailability"
     * set means that High Availability is disabled.
     */
    static Outcome highAvailability(Long clusterId, ClusterDto cluster) {
        // No cluster is reported apart from a cluster that cannot be read, so that the warning
        // gives the right reason.
        if (null == clusterId) {
            return Outcome.NO_CLUSTER;
        }
        if (null == cluster || null == cluster.getConfig()) {
            return Outcome.HA_UNKNOWN;
        }
        return Boolean.TRUE.equals(cluster.getConfig().getNotHighAvailability())
                ? Outcome.HA_DISABLED : Outcome.APPLIED;
    }

    /** The display name the target manager offers for the strategy, or a fallback. */
    static String label(String requested, List<SelectOptionDto> offered) {
        if (null != offered) {
            for (SelectOptionDto option : offered) {
                if (null != option && requested.equalsIgnoreCase(option.getValue())
                        && null != option.getName() && !option.getName().isBlank()) {
                    return option.getName();
                }
            }
        }
        // Capitalises the stored value as a fallback label, e.g. "failover" gives "Failover";
        // requested is never empty here.
        return requested.substring(0, 1).toUpperCase(Locale.ROOT) + requested.substring(1);
    }

    private static Outcome tryApply(VmeService vmeService, InstanceDto created, String requested,
                                    List<SelectOptionDto> offered, Long targetHostId) {
        Long serverId = Vm.serverId(created);
        if (null == serverId) {
            return Outcome.NO_BACKING_SERVER;
        }
        if (!isOffered(requested, offered)) {
            return Outcome.NOT_OFFERED;
        }
        // Only failover depends on High Availability; other offered strategies go straight to the
        // update.
        if (FAILOVER.equals(requested)) {
            Outcome ha = targetHighAvailability(vmeService, hostId(created, targetHostId));
            if (Outcome.APPLIED != ha) {
                return ha;
            }
        }
        try {
            // The update carries only the placement strategy, nested under "server" as the manager
            // expects.
            Map<String, Object> body = Map.of("server", Map.of(KEY, requested));
            vmeService.apiPut("/api/servers/" + serverId, JsonUtils.toJson(body));
        } catch (Exception ex) {
            // The manager message is added to the log when available, to show why the value was
            // refused.
            String detail = ex instanceof HttpException ? ((HttpException) ex).getManagerMessage() : null;
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "The manager rejected the \"" + requested + "\" placement strategy for recovered VM \""
                            + created.getName() + "\"" + (null != detail ? ": " + detail : ""), ex);
            return Outcome.REJECTED;
        }
        // The manager may accept a value it does not keep; only the readback confirms the outcome.
        return readBack(vmeService, serverId, requested, created.getName());
    }

    private static Long hostId(InstanceDto created, Long targetHostId) {
        ServerDto server = Vm.backingServer(created);
        // The host reported by the recovered server takes precedence; the target host of the
        // recovery is used only when there is none.
        if (null != server && null != server.getParentServer() && null != server.getParentServer().getId()) {
            return server.getParentServer().getId();
        }
        return targetHostId;
    }

    private static Outcome targetHighAvailability(VmeService vmeService, Long hostId) {
        if (null == hostId) {
            return Outcome.HA_UNKNOWN;
        }
        try {
            ServerDto host = vmeService.getServer(hostId);
            if (null == host) {
                return Outcome.HA_UNKNOWN;
            }
            // The server group of the host is the cluster whose HA flag decides whether failover
            // can apply.
            Long clusterId = null == host.getServerGroup() ? null : host.getServerGroup().getId();
            return highAvailability(clusterId, null == clusterId ? null : vmeService.getCluster(clusterId));
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to read the High Availability state of the cluster of host " + hostId, ex);
            return Outcome.HA_UNKNOWN;
        }
    }

    private static Outcome readBack(VmeService vmeService, long serverId, String requested, String vmName) {
        try {
            ServerDto server = vmeService.getServer(serverId);
            String actual = null == server ? null : server.getPlacementStrategy();
            // Comparison ignores case; a null strategy read back counts as NOT_TAKEN, not as
            // NOT_CONFIRMED.
            return requested.equalsIgnoreCase(actual) ? Outcome.APPLIED : Outcome.NOT_TAKEN;
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to read back the placement strategy of recovered VM \"" + vmName + "\"", ex);
            return Outcome.NOT_CONFIRMED;
        }
    }

    /** The strategies the target manager offers, or null when they could not be read. */
    private static List<SelectOptionDto> offeredStrategies(VmeService vmeService) {
        if (null == vmeService) {
            return null;
        }
        try {
            SelectOptionsResponse options = vmeService.listPlacementStrategyOptions();
            return null == options ? null : options.getData();
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to list the placement strategies the manager offers; the update is attempted"
                            + " and verified by reading it back", ex);
            return null;
        }
    }

    private static void raiseWarning(PluginEventListener notifications, String vmName, String requested) {
        if (null == notifications) {
            return;
        }
        try {
            // The hints are the VM name (empty when unknown) and the strategy label; a failure to
            // post only gets logged.
            PluginEventHolder event = notifications.create(NotificationService.ID.error531,
                    new Hint[] {StringHint.of(null != vmName ? vmName : ""), StringHint.of(requested)});
            if (null != event) {
                event.post();
            }
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to raise the placement strategy warning for recovered VM \"" + vmName + "\"", ex);
        }
    }
}
