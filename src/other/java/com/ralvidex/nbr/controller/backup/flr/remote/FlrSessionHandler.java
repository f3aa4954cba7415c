/*
 * Reads the final status of an FLR session request, which carries either an iSCSI result or a
 * mounts description. For an iSCSI result it records the portals to connect to and builds
 * IscsiTarget entries with their path mappings, also copying each mapping into a handler-wide map.
 * For a mounts result it matches each reported target by name against the targets already held,
 * creating one when none matches, and attaches the reported partitions. A mounts status therefore
 * finds existing targets only if this handler has already processed the iSCSI result or was given
 * targets through setTargets. Every target and partition is logged through PluginInfoService.
 */
package com.ralvidex.nbr.controller.backup.flr.remote;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class FlrSessionHandler extends ExtendedIoHandler {

    /**
     * Holds the external portals when any are reported; otherwise it holds the single reported
     * portal.
     */
    private ArrayList<String> portals = new ArrayList<>();
    private ArrayList<IscsiTarget> targets = new ArrayList<>();
    /**
     * Created lazily by getMappings; stays null until the first mapping or call.
     */
    private Map<String, String> mappings;

    public FlrSessionHandler(final String transferId) {
        super(transferId);
    }

    public String getPortal(final String preferredHost) {
        if (Objects.isNull(portals) || portals.isEmpty()) {
            return null;
        } else {
            String result = null;
            for (String portal : portals) {
                if (portal.contains(preferredHost)) {
                    result = portal;
                    break;
                }
            }
            return Objects.isNull(result) ? portals.get(0) : result;
        }
    }

    public ArrayList<String> getPortals() {
        return portals;
    }

    public ArrayList<IscsiTarget> getTargets() {
        return targets;
    }

    public void setTargets(final ArrayList<IscsiTarget> targets) {
        this.targets = targets;
    }

    @Override
    public void completed(final PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);

        if (status.hasFlr()) {
            if (status.getFlr().hasIscsi()) {
                final FlrProtocol.IscsiResult iscsi = status.getFlr().getIscsi();

                // add all external portals
                for (int i = 0; i < iscsi.getExternalPortalsCount(); i++) {
                    portals.add(iscsi.getExternalPortals(i));
                }
                // add portal if external is empty
                if (portals.isEmpty()) {
                    // Fallback that applies only when no external portal was reported, including
                    // those from earlier calls, because the list is never cleared.
                    portals.add(iscsi.getPortal());
                }

                for (int i = 0; i < iscsi.getTargetsCount(); i++) {
                    final FlrProtocol.IscsiResult.TargetHint hint = iscsi.getTargets(i);
                    IscsiTarget target = new IscsiTarget(hint.getId(), hint.getLabel(), hint.getTarget(), hint.getSize());
                    targets.add(target);
                    // Sizes are in bytes, and dividing by 1073741824 (2^30) gives GB; 2147483648
                    // bytes logs as 2.
                    PluginInfoService.getService().info(PluginInfoService.Component.FLR, "HDD {0} \"{1}\" ({2,number,0.0#} GB)", i, hint.getTarget(), hint.getSize() / 1073741824);

                    for (int j = 0; j < hint.getMappingCount(); j++) {
                        target.addMapping(new IscsiTarget.Mapping(hint.getMapping(j).getKey(), hint.getMapping(j).getValue()));
                        // Each mapping is stored both on its target and in the shared map. A key
                        // that repeats across targets keeps the value seen last in the shared map.
                        addMapping(hint.getMapping(j).getKey(), hint.getMapping(j).getValue());
                    }
                }
            } else if (status.getFlr().hasMounts()) {
                final FlrProtocol.IscsiMount mounts = status.getFlr().getMounts();
                for (int i = 0; i < mounts.getTargetsCount(); i++) {
                    final FlrProtocol.IscsiMount.TargetHint hint = mounts.getTargets(i);
                    IscsiTarget target = null;

                    // find target
                    for (int j = 0; (null == target) && (j < targets.size()); j++) {
                        // Targets are matched by name only, and the loop condition stops at the
                        // first match.
                        if (hint.getTarget().equals(targets.get(j).getName())) {
                            target = targets.get(j);
                        }
                    }

                    // or create new
                    if (null == target) {
                        // An unknown target gets a random UUID as its id and the reported target
                        // string as its name.
                        target = new IscsiTarget(UUID.randomUUID().toString(), hint.getTarget());
                        targets.add(target);
                    }

                    PluginInfoService.getService().info(PluginInfoService.Component.FLR, "HDD {0} \"{1}\" ({2,number,0.0#} GB)", i, target.getUuid(), target.getCapacity() / 1073741824);

                    for (int j = 0; j < hint.getPartitionsCount(); j++) {
                        final FlrProtocol.IscsiMount.Partition partition = hint.getPartitions(j);
                        // The mount is passed as null when absent, so Partition.isMounted reports
                        // false for unmounted partitions.
                        target.addPartition(new Partition(partition.getDevice(), partition.getFstype(), partition.getSize(), partition.hasMount() ? partition.getMount() : null));
                        // The {4} slot prints "+" for a mounted partition and "-" otherwise. The
                        // size is divided by 1048576 (2^20) to show MB.
                        PluginInfoService.getService().info(PluginInfoService.Component.FLR, "\t{4}Partition {0} \"{1}\" ({2}, {3,number,0.0#} MB, {5})", j, partition.getDevice(), partition.getFstype(), partition.getSize() / 1048576, partition.hasMount() ? "+" : "-", partition.getMount());
                    }
                }
            }
        }
    }

    private void addMapping(String original, String pathed) {
        this.getMappings().put(original, pathed);
    }

    /**
     * Returns the live map and creates it on first use, so callers never receive null.
     */
    public Map<String, String> getMappings() {
        if (null == this.mappings) {
            this.mappings = new HashMap<>();
        }

        return this.mappings;
    }
}
