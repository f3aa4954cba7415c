/*
 * Moves the source snapshots of a replication run to where the target can use them, and records
 * each one as the disk's current target snapshot. execute compares the source and target region
 * and access key. When the accounts differ, the snapshots are first shared with the target
 * account. When the account or the region differs, they are copied through Snapshot.relocate and
 * the copies are tagged. When both match, the source snapshots are only tagged in place. AWS
 * failures get a notification event and are rethrown.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.amazonaws.services.ec2.model.CreateVolumePermission;
import com.amazonaws.services.ec2.model.CreateVolumePermissionModifications;
import com.amazonaws.services.ec2.model.ModifySnapshotAttributeRequest;
import com.amazonaws.services.ec2.model.OperationType;
import com.amazonaws.services.ec2.model.SnapshotAttributeName;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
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

public class RelocateSnapshotAction extends ActionBase {

    /**
     * Grants the given account create-volume permission on every non-skipped disk's source
     * snapshot. It then waits until those snapshots are available before the copy step starts.
     */
    private void shareWith(String userId, AwsJobTicket job, ReplicationState state) throws ActionException {
        ArrayList<CreateVolumePermission> permission = new ArrayList<>(1);
        permission.add(new CreateVolumePermission().withUserId(userId));
        CreateVolumePermissionModifications share = new CreateVolumePermissionModifications().withAdd(permission);

        Ec2Service service = job.getEc2Source();
        ArrayList<String> snapshots = new ArrayList<>();
        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip() || null == volume.getSourceSnapshot()) {
                continue;
            }

            // The request goes through the source connection, because the source account owns the
            // snapshots.
            service.getConnection().modifySnapshotAttribute(new ModifySnapshotAttributeRequest().withSnapshotId(volume.getSourceSnapshot()).withOperationType(OperationType.Add).withAttribute(SnapshotAttributeName.CreateVolumePermission).withCreateVolumePermission(share));
            snapshots.add(volume.getSourceSnapshot());
        }

        // The wait polls through the target connection in the source region, where the shared
        // snapshots live.
        Snapshot.waitForAvailability(snapshots, job.getEc2Target(), job.getEc2Source().getRegion(), job.getStopToken());
    }

    /**
     * Copies every non-skipped source snapshot to the target region and account, then tags each
     * copy and stores it as the disk's targetCurrent.
     */
    private void relocate(AwsJobTicket job, ReplicationState state) throws ActionException {
        AwsEc2ReplicationJob app = job.getReplicationJob();
        HashMap<String, Vm.VolumeTicket> snapshots = new HashMap<>();
        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip() || null == volume.getSourceSnapshot()) {
                continue;
            }

            // The map is keyed by source snapshot id, so two disks with the same snapshot share
            // one ticket and one copy.
            snapshots.put(volume.getSourceSnapshot(), new Vm.VolumeTicket().setOrigin(volume.getSourceSnapshot()));
        }

        HashMap<String, String> tags = new HashMap<>(5);
        tags.put("Name", StringUtils.recoveryPointName(job.getTimestamp()));
        tags.put("Ralvidex.Description", MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.", PluginInfoService.getService().getProductName(), job.getTimestamp()));
        tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());
        tags.put("Ralvidex.Uuid", state.getRalvidexUuid());
        // The copy is described by the same text as the Description tag, and its progress goes
        // into this state's info.
        Snapshot.OperationTicket operation = new Snapshot.OperationTicket().setSourceRegion(app.getSourceHostInfo().getRegion()).setTargetRegion(app.getTargetHostInfo().getRegion()).setSnapshotDescription(tags.get("Ralvidex.Description")).setVolumes(snapshots).setWatchdog(job.getWatchdog()).setProgress(job.getProgress(), state.getStateInfo());
        Ec2Service service = job.getEc2Target();
        // Snapshot.relocate writes each copy's id into its VolumeTicket, and the loop below reads
        // it from there.
        Snapshot.relocate(operation, service, job.getStopToken());

        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip() || null == volume.getSourceSnapshot()) {
                continue;
            }

            String relocated = snapshots.get(volume.getSourceSnapshot()).getSnapshot();
            volume.setTargetCurrent(relocated);
            // Origin is rebuilt per disk from label, source base, type and IOPS before the shared
            // tag map is applied.
            tags.put("Ralvidex.Origin", com.ralvidex.nbr.controller.aws.utils.StringUtils.buildOrigin(volume.getLabel(), volume.getSourceBase(), volume.getType(), volume.getIops()));
            service.applyTags(relocated, tags);
        }
    }

    /**
     * Used when source and target share account and region. No copy is made: the source snapshot
     * itself becomes the target snapshot.
     */
    private void update(AwsJobTicket job, ReplicationState state) throws ActionException {
        HashMap<String, String> tags = new HashMap<>(5);
        tags.put("Name", StringUtils.recoveryPointName(job.getTimestamp()));
        tags.put("Ralvidex.Description", StringUtils.recoveryPointDescription(job.getTimestamp()));
        tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());
        tags.put("Ralvidex.Uuid", state.getRalvidexUuid());
        Ec2Service service = job.getEc2Source();

        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip() || null == volume.getSourceSnapshot()) {
                continue;
            }

            // The snapshot moves from sourceSnapshot to targetCurrent, and sourceSnapshot is
            // cleared.
            volume.setTargetCurrent(volume.getSourceSnapshot());
            volume.setSourceSnapshot(null);
            tags.put("Ralvidex.Origin", com.ralvidex.nbr.controller.aws.utils.StringUtils.buildOrigin(volume.getLabel(), volume.getSourceBase(), volume.getType(), volume.getIops()));
            // Tagging goes through the source connection, which here reaches the same account and
            // region as the target.
            service.applyTags(volume.getTargetCurrent(), tags);
        }
    }

    /**
     * Decides which path to take from the two host infos, then maps each AwsActionException to a
     * notification.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            AwsEc2ReplicationJob app = ((AwsJobTicket) ticket).getReplicationJob();
            boolean sameRegion = app.getSourceHostInfo().getRegion().equals(app.getTargetHostInfo().getRegion());
            boolean sameAccount = app.getSourceHostInfo().getAccessKey().equals(app.getTargetHostInfo().getAccessKey());
            if (false == sameAccount) {
                shareWith(((AwsJobTicket) ticket).getEc2Target().getAccountId(), (AwsJobTicket) ticket, (ReplicationState) state);
            }

            // Same account in another region, or another account in any region, means relocate.
            // Only same account and same region means update.
            if (false == sameAccount || false == sameRegion) {
                relocate((AwsJobTicket) ticket, (ReplicationState) state);
            } else {
                update((AwsJobTicket) ticket, (ReplicationState) state);
            }
        } catch (AwsActionException an) {
            switch (an.getAwsReason()) {
                case CONNECTION: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error170, an, new Hint[]{RoleHint.target(), StringHint.of(an.getMessage())}));
                }
                break;

                case TIMEOUT: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error169, an, new Hint[]{RoleHint.target(), LocalizedStringHint.of("notification.error169.text.timeout")}));
                }
                break;

                case CREDENTIALS: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error169, an, new Hint[]{RoleHint.target(), LocalizedStringHint.of("notification.error169.text.permission")}));
                }
                break;

                // Too many snapshot copies is reported like a generic error, with the exception
                // message as its hint.
                case TOO_MANY_SNAPSHOT_COPIES:
                case ERROR: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error169, an, new Hint[]{RoleHint.target(), StringHint.of(an.getMessage())}));
                }
                break;

                default: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error169, an, new Hint[]{RoleHint.target()}));
                }
                break;
            }

            throw an;
        }
    }

    /**
     * This step moves snapshot data between regions or accounts, which is why it reports a data
     * transfer.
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
