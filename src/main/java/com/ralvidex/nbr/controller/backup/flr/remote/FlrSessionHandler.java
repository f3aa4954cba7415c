/*
 * Collects the results of completed statuses into iSCSI portals, targets and a mapping table. A
 * status with iSCSI results fills the portals and creates one IscsiTarget per target hint,
 * together with its mappings. A status with mount results matches each hint to a known target by
 * name, creates any that are missing, and attaches partitions. The lists grow across calls, so a
 * mount status handled after an iSCSI status extends the targets that status created; setTargets
 * can supply targets in advance.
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
    private ArrayList<String> portals = new ArrayList<>();
    private ArrayList<IscsiTarget> targets = new ArrayList<>();
    /**
     * Created on first use by getMappings; merges the original-to-patched pairs of every target,
     * with a later duplicate key overwriting an earlier one.
     */
    private Map<String, String> mappings;

    public FlrSessionHandler(String id) {
        super(id);
    }

    /**
     * Returns the first portal whose text contains preferredHost, otherwise the first portal, or
     * null when there are no portals. Example: portals ["p1:3260", "p2:3260"] with preferredHost
     * "p2" gives "p2:3260"; with preferredHost "p3" it gives "p1:3260".
     */
    public String getPortal(final String preferredHost) {
        if (!Objects.isNull(portals) && !portals.isEmpty()) {
            String result = null;

            for (String portal : portals) {
                if (portal.contains(preferredHost)) {
                    result = portal;
                    break;
                }
            }

            return Objects.isNull(result) ? portals.get(0) : result;
        }

        return null;
    }

    public ArrayList<String> getPortals() {
        return portals;
    }

    public ArrayList<IscsiTarget> getTargets() {
        return targets;
    }

    public void setTargets(ArrayList<IscsiTarget> targets) {
        this.targets = targets;
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        if (status.hasFlr()) {
            if (status.getFlr().hasIscsi()) {
                final FlrProtocol.IscsiResult iscsi = status.getFlr().getIscsi();

                for (int i = 0; i < iscsi.getExternalPortalsCount(); i++) {
                    portals.add(iscsi.getExternalPortals(i));
                }
                // The single internal portal is used only when no external portal has arrived, in
                // this status or an earlier one.
                if (portals.isEmpty()) {
                    portals.add(iscsi.getPortal());
                }

                for (int i = 0; i < iscsi.getTargetsCount(); i++) {
                    final FlrProtocol.IscsiResult.TargetHint hint = iscsi.getTargets(i);
                    final IscsiTarget target = new IscsiTarget(hint.getId(), hint.getLabel(), hint.getTarget(), hint.getSize());
                    targets.add(target);

                    PluginInfoService.getService().info(PluginInfoService.Component.FLR, "HDD {0} \"{1}\" ({2,number,0.0#} GB)", i, hint.getTarget(), (hint.getSize() / (1024 * 1024 * 1024)));

                    for (int j = 0; j < hint.getMappingCount(); j++) {
                        target.addMapping(new IscsiTarget.Mapping(hint.getMapping(j).getKey(), hint.getMapping(j).getValue()));
                        addMapping( hint.getMapping(j).getKey(), hint.getMapping(j).getValue());
                    }
                }
            } else if (status.getFlr().hasMounts()) {
                final FlrProtocol.IscsiMount mounts = status.getFlr().getMounts();

                for (int i = 0; i < mounts.getTargetsCount(); i++) {
                    final FlrProtocol.IscsiMount.TargetHint hint = mounts.getTargets(i);
                    IscsiTarget target = null;

                    // Stops at the first target with the same name, because target becomes
                    // non-null.
                    for (int j = 0; null == target && j < targets.size(); j++) {
                        if (hint.getTarget().equals(targets.get(j).getName())) {
                            target = targets.get(j);
                        }
                    }
                    if (null == target) {
                        // A target not listed yet is created from the hint's name, with capacity 0
                        // and no label.
                        target = new IscsiTarget(UUID.randomUUID().toString(), hint.getTarget());
                        targets.add(target);
                    }

                    PluginInfoService.getService().info(PluginInfoService.Component.FLR, "HDD {0} \"{1}\" ({2,number,0.0#} GB)", i, target.getUuid(), (target.getCapacity() / (1024 * 1024 * 1024)));

                    for (int j = 0; j < hint.getPartitionsCount(); j++) {
                        final FlrProtocol.IscsiMount.Partition partition = hint.getPartitions(j);
                        // Mount, error and offset become null when absent from the protobuf
                        // message; a partition without a mount reports isMounted false.
                        target.addPartition(new Partition( partition.getDevice(), partition.getFstype(), partition.getSize(), partition.hasMount() ? partition.getMount() : null).
                                setError(partition.hasError() ? partition.getError() : null).
                                setOffset(partition.hasOffset() ? Long.valueOf(partition.getOffset()) : null));

                        // The log line marks mounted partitions with + and the others with -; the
                        // offset appears only when present.
                        PluginInfoService.getService().info(PluginInfoService.Component.FLR, "\t{4}Partition {0} \"{1}\" ({2}, {3,number,0.0#} MB, {5}{6})",
                                j, partition.getDevice(), partition.getFstype(), (partition.getSize() / (1024 * 1024)),
                                partition.hasMount() ? "+" : "-", partition.getMount(),
                                partition.hasOffset() ? ", offset " + partition.getOffset() : "");
                    }
                }
            }
        }
    }

    /**
     * A repeated original key overwrites the earlier patched value.
     */
    private void addMapping( final String original, final String pathed) {
        getMappings().put( original, pathed);
    }

    public Map<String, String> getMappings() {
        if( null == mappings) {
            mappings = new HashMap<>();
        }

        return mappings;
    }
}
