/*
 * Turns this run's source snapshots into recovery points on the target side. execute compares the
 * source and target hosts' regions and access keys. With different keys, each source snapshot is
 * first shared with the target account, and the method waits until the target can see them. With a
 * different key or a different region, the snapshots are copied through Snapshot.relocate and the
 * copies are tagged on the target. When both match, the source snapshots themselves become the
 * target snapshots and are tagged in place. Every step ignores disks that are skipped or have no
 * source snapshot.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Snapshot;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import software.amazon.awssdk.services.ec2.model.CreateVolumePermission;
import software.amazon.awssdk.services.ec2.model.CreateVolumePermissionModifications;
import software.amazon.awssdk.services.ec2.model.ModifySnapshotAttributeRequest;
import software.amazon.awssdk.services.ec2.model.OperationType;
import software.amazon.awssdk.services.ec2.model.SnapshotAttributeName;

public class RelocateSnapshotAction extends ActionBase {
    /**
     * Grants the given account create-volume permission on every source snapshot, then waits until
     * the target connection sees them in the source region.
     */
    private void shareWith(String account, AwsJobTicket ticket, ReplicationState state) throws ActionException {
        // A single permission entry for the target account is built once and reused in the
        // modification for each snapshot.
        ArrayList<CreateVolumePermission> list = new ArrayList<CreateVolumePermission>(1);
        list.add(CreateVolumePermission.builder()
                .userId(account)
                .build()
        );
        CreateVolumePermissionModifications modifications = CreateVolumePermissionModifications.builder()
                .add(list)
                .build();
        // The permission change goes through the source connection.
        Ec2Service service = ticket.getEc2Source();
        ArrayList<String> snapshots = new ArrayList<String>();

        for(DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip() || null == volume.getSourceSnapshot()) {
                continue;
            }

            service.getConnection().modifySnapshotAttribute(ModifySnapshotAttributeRequest.builder()
                    .snapshotId(volume.getSourceSnapshot())
                    .operationType(OperationType.ADD)
                    .attribute(SnapshotAttributeName.CREATE_VOLUME_PERMISSION)
                    .createVolumePermission(modifications)
                    .build()
            );
            snapshots.add(volume.getSourceSnapshot());
        }

        // Wait until the shared snapshots are available to the target
        Snapshot.waitForAvailability(snapshots, ticket.getEc2Target(), ticket.getEc2Source().getRegion(), ticket.getStopToken());
    }

    /**
     * Copies each source snapshot to the target through one operation ticket, then tags each copy
     * on the target connection.
     */
    private void relocate(AwsJobTicket ticket, ReplicationState state) throws ActionException {
        AwsEc2ReplicationJob replicate = (AwsEc2ReplicationJob)ticket.getReplicationJob();

        // Build operation tickets
        HashMap<String, Vm.VolumeTicket> snapshots = new HashMap<String, Vm.VolumeTicket>();

        for(DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip() || null == volume.getSourceSnapshot()) {
                continue;
            }

            // Entries are keyed by source snapshot id; after Snapshot.relocate returns, the code
            // reads each entry's copied snapshot id back through getSnapshot.
            snapshots.put(
                    volume.getSourceSnapshot(),
                    new Vm.VolumeTicket().setOrigin(volume.getSourceSnapshot())
            );
        }

        // Build metadata tags
        HashMap<String, String> tags = new HashMap<String, String>(5);
        tags.put("Name", StringUtils.recoveryPointName(ticket.getTimestamp()));
        tags.put("Ralvidex.Description",
                MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.",
                        PluginInfoService.getService().getCreatedByName(), ticket.getTimestamp())
        );
        // The recovery point tag is the one that PrepareVolumesAction's revert path later compares
        // against the job's last savepoint.
        tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());
        tags.put("Ralvidex.Uuid", state.getRalvidexUuid());

        // Relocate snapshots to the target
        Snapshot.OperationTicket operation = new Snapshot.OperationTicket()
                .setSourceRegion(replicate.getSourceHostInfo().getRegion())
                .setTargetRegion(replicate.getTargetHostInfo().getRegion())
                .setSnapshotDescription(tags.get("Ralvidex.Description"))
                .setVolumes(snapshots)
                .setWatchdog(ticket.getWatchdog())
                .setProgress(ticket.getProgress(), state.getStateInfo());

        // Tagging uses the target connection, which is the same service passed to relocate.
        Ec2Service service = ticket.getEc2Target();
        Snapshot.relocate(operation, service, ticket.getStopToken());

        // Apply metadata to snapshots
        for(DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip() || null == volume.getSourceSnapshot()) {
                continue;
            }

            // The loop uses the same filter that filled the map, so every disk reached here has an
            // entry.
            String relocated = snapshots.get(volume.getSourceSnapshot()).getSnapshot();
            // The copied id becomes the disk's current target snapshot; the source snapshot id
            // stays set on this path, unlike in update.
            volume.setTargetCurrent(relocated);

            // The origin tag is rebuilt per disk from its label, source base, type and IOPS,
            // overwriting the previous disk's value in the shared map.
            tags.put(
                "Ralvidex.Origin",
                com.ralvidex.nbr.controller.aws.utils.StringUtils.buildOrigin(volume.getLabel(), volume.getSourceBase(), volume.getType(), volume.getIops())
            );
            service.applyTags(relocated, tags);
        }
    }

    /**
     * Same-account, same-region path: no copy is made, the source snapshot id moves to the target
     * current field and the source field is cleared.
     */
    private void update(AwsJobTicket ticket, ReplicationState state) throws ActionException {
        HashMap<String, String> tags = new HashMap<String, String>(5);
        tags.put("Name", StringUtils.recoveryPointName(ticket.getTimestamp()));
        tags.put("Ralvidex.Description", StringUtils.recoveryPointDescription(ticket.getTimestamp()));
        tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());
        tags.put("Ralvidex.Uuid", state.getRalvidexUuid());

        // The source connection is used because no copy exists and, on this path, the source and
        // target have the same region and access key.
        Ec2Service service = ticket.getEc2Source();

        for(DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip() || null == volume.getSourceSnapshot()) {
                continue;
            }

            volume.setTargetCurrent(volume.getSourceSnapshot());
            volume.setSourceSnapshot(null);

            tags.put(
                "Ralvidex.Origin",
                com.ralvidex.nbr.controller.aws.utils.StringUtils.buildOrigin(volume.getLabel(), volume.getSourceBase(), volume.getType(), volume.getIops())
            );
            service.applyTags(volume.getTargetCurrent(), tags);
        }
    }

    @Override
    public void execute(JobTicket iticket, ExecutionState<?> istate) throws ActionException {
        try {
            AwsEc2ReplicationJob replicate = (AwsEc2ReplicationJob)((AwsJobTicket)iticket).getReplicationJob();

            // Share snapshots with target account if different
            boolean sameRegion = replicate.getSourceHostInfo().getRegion().equals(replicate.getTargetHostInfo().getRegion());
            // Account sameness is judged only by equal access keys. For example, the same region
            // with different keys shares and then relocates; a different region with the same key
            // relocates without sharing; both equal only updates tags.
            boolean sameAccount = replicate.getSourceHostInfo().getAccessKey().equals(replicate.getTargetHostInfo().getAccessKey());

            if (false == sameAccount) {
                shareWith(((AwsJobTicket)iticket).getEc2Target().getAccountId(), (AwsJobTicket) iticket, (ReplicationState) istate);
            }

            // Relocate
            if (false == sameAccount || false == sameRegion) { // Need to relocate
                relocate((AwsJobTicket)iticket, (ReplicationState) istate);
            } else {
                update((AwsJobTicket)iticket, (ReplicationState) istate);
            }
        } catch (AwsActionException ex) {
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error170,
                            ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())
                    ));
                    break;
                case TIMEOUT:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target(),
                            LocalizedStringHint.of("notification.error169.text.timeout")
                    ));
                    break;
                case CREDENTIALS:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target(),
                            LocalizedStringHint.of("notification.error169.text.permission")
                    ));
                    break;
                // TOO_MANY_SNAPSHOT_COPIES falls through and is reported the same way as ERROR,
                // with the exception message as a hint.
                case TOO_MANY_SNAPSHOT_COPIES:
                case ERROR:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())
                    ));
                    break;
                default:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target()
                    ));
                    break;
            }

            // The exception is rethrown with its event attached, so the failure still stops the
            // action.
            throw ex;
        }
    }
    /**
     * Reports true, marking this action as one that moves data.
     */
    @Override
    public boolean doesDataTransfer() {
        return true;
    }

    @Override
    public String label() {
        return "Relocating data";
    }
}
