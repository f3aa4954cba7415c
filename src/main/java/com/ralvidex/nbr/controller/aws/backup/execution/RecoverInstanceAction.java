/*
 * Restores an EC2 instance from a backup read over a remote transporter connection. The backup's
 * instance description arrives first, and its non-ephemeral device mappings are matched with
 * target volumes already held in the recovery state. A temporary AMI is then registered on a
 * throwaway stub snapshot and used to launch the recovered instance with those volumes attached.
 * The AMI and the stub are always removed afterwards. The instance id is stored in the state, so a
 * later cleanup call can delete it.
 */
package com.ralvidex.nbr.controller.aws.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Snapshot;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Runs a recovery as a job action. execute and cleanup cast the generic ticket and state to the
 * AWS recovery types, so passing any other types fails with a ClassCastException.
 */
public class RecoverInstanceAction extends ActionBase {

    /**
     * Returns the id of a snapshot that exists only to be a root snapshot for AMI registration. It
     * is made by creating a size-1 standard volume, snapshotting it, and then deleting the volume.
     */
    private static String createStub(AwsJobTicket ticket) throws ActionException {
        Ec2Service etarget = ticket.getEc2Target();

        String ev = etarget.createVolume(ticket.extractTargetAvailabilityZone(), 1, "standard", null, ticket.getStopToken()); //FIXME: create as gp2?
        // The watchdog is told about the volume at once, so it is tracked even if any later step
        // throws.
        ticket.getWatchdog().reportCreation(new ReportCreationRequest().setObjectType(Constants.TYPE.VOLUME)
                .setIdentifier(ev).setRoleHint(etarget.getRole()));
        // The same map is reused: volume tags first, then cleared and refilled with the snapshot's
        // name tag.
        HashMap<String, String> rtags = new HashMap<>(2);
        rtags.put("Name", MessageFormat.format("Temporary volume {0}", ticket.getUuid()));
        rtags.put("Ralvidex.Description", MessageFormat.format("Created by {0} on {1}. Do not delete this volume if not sure.",
                PluginInfoService.getService().getProductName(), ticket.getTimestamp()));

        // The finally block deletes the temporary volume whether snapshotting succeeds or fails;
        // only the snapshot outlives this method.
        try {
            etarget.applyTags(ev, rtags);
            String es = Snapshot.create(ev, MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.",
                        PluginInfoService.getService().getProductName(), ticket.getTimestamp()), etarget, ticket.getStopToken(), ticket.getWatchdog());
            rtags.clear();
            rtags.put("Name", StringUtils.tempSnapshotName(ticket.getUuid()));
            etarget.applyTags(es, rtags);
            return es;
        } finally {
            try {
                // Removal is reported only when deleteVolume returns true; otherwise the watchdog
                // keeps the volume on record.
                if (etarget.deleteVolume(ev, false)) {
                    ticket.getWatchdog().reportRemoval(new ReportRemovalRequest().setObjectType(Constants.TYPE.VOLUME)
                            .setIdentifier(ev));
                }
            } catch (ActionException ignore) {
                // A failed delete is logged and swallowed, so it cannot hide the snapshot result
                // or the exception already in flight.
                PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
            }
        }
    }

    /**
     * Any failure leaves the stub snapshot and temporary AMI deleted by the nested finally blocks.
     * The recovered instance stays in the state only if Vm.create returned.
     */
    private void doExecute(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        AwsEc2BackupRecoveryJob rjob = ticket.getBackupRecoveryJob();

        // Builds the read request for the chosen backup object and savepoint in the source
        // repository; its id also keys the session handler.
        PrimaryProtocol.Request.Builder rqb = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getSourceTransporter(),
                rjob.getSourceBackupRepository(), rjob.getSourceBackupObject().getIdentifier(), rjob.getSourceSavepointIdentifier());

        final RecoverVmSessionHandler handler = new RecoverVmSessionHandler(rqb.getId());
        // Up to 3 connect retries with a retry interval between one and five minutes. send returns
        // once the session ends, after which the handler holds any received backup.
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3).setConnectRetryInterval(1 * 60 * 1000L, 5 * 60 * 1000L).setIdleTimeout(5 * 60)
                .send(ticket.getSourceTransporter(), rqb, ticket.getStopToken());

        // A session that ends without delivering instance metadata is treated as a corrupted
        // backup object.
        Ec2Backup.Instance instance = handler.getBackup();
        if (null == instance) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        String rd = null;
        HashMap<String, Vm.VolumeTicket> rvs = new HashMap<>();
        // Builds a map from device name to volume ticket. Ephemeral disks are skipped, and so are
        // disks with no entry in the current disk state. Example: a root /dev/sda1 present in the
        // state, a /dev/sdb absent from it and one ephemeral disk yield a single entry for
        // /dev/sda1, with rd set to /dev/sda1.
        for (Ec2Backup.Instance.DeviceMapping dm : instance.getDeviceMappingList()) {
            if (Ec2Backup.Instance.DeviceMapping.DiskType.EPHEMERAL != dm.getType()) {
                if (false == state.getCurrentDisksState().containsKey(dm.getId())) {
                    continue;
                }
                DiskState rds = state.getCurrentDisksState().get(dm.getId());
                // Mappings sharing a device name overwrite each other, so the last one wins.
                rvs.put(dm.getDevice(), new Vm.VolumeTicket().setVolume(rds.getTargetVolume()).setUuid(dm.getId()).setDevice(dm.getDevice()).setIsRoot(dm.getIsRootVolume()));
                if (dm.getIsRootVolume()) {
                    rd = dm.getDevice();
                }
            }
        }
        // Without a restored root volume the image cannot be registered, so this is also reported
        // as a corrupted backup object.
        if (null == rd) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        Ec2Service etarget = ticket.getEc2Target();
        // The stub is created only after validation, so the checks above never leave a snapshot
        // behind.
        String rstub = createStub(ticket);

        try {
            HashMap<String, String> rtags = new HashMap<>(4);
            rtags.put("Name", MessageFormat.format("Temporary AMI {0}", ticket.getUuid()));

            // At first the ticket's name is the job uuid, which names the temporary AMI; it is
            // renamed to the target instance name further down before Vm.create.
            Vm.OperationTicket ropticket = new Vm.OperationTicket()
                    .setName(ticket.getUuid())
                    .setDecription(MessageFormat.format("Created by {0} on {1}. Do not delete this AMI if not sure.",
                            PluginInfoService.getService().getProductName(), ticket.getTimestamp()))
                    .setRootDevice(rd);

            // The AMI is registered with the stub as root snapshot and the restored device as root
            // device.
            String ramiid = Vm.registerImage(instance, ropticket.setRootSnapshot(rstub), etarget, ticket.getStopToken());

            ticket.getWatchdog().reportCreation(new ReportCreationRequest().setObjectType(Constants.TYPE.AMI)
                    .setIdentifier(ramiid).setRoleHint(etarget.getRole()));

            // The finally block deregisters the AMI even when instance creation or tagging fails.
            try {
                etarget.applyTags(ramiid, rtags);
                // A full restore is chosen only when the job's recovery type is PRODUCTION. The
                // volumes map supplies the real restored disks that Vm.create attaches.
                ropticket
                        .setFullRestore(rjob.getRecoveryType().equals(JobConstants.RECOVERY_TYPE.PRODUCTION))
                        .setName(rjob.getTargetInstanceName())
                        .setInstanceType(rjob.getTargetInstanceType())
                        .setVolumes(rvs)
                        .setNetworkInterfaces(rjob.getNetworkInterfaces())
                        .setPublicKey(rjob.getTargetKeyPairName());

                String rinstanceid = Vm.create(ramiid, instance, ropticket, etarget, ticket.getStopToken());
                // The id is saved before tagging, so a tagging failure still leaves the instance
                // known to cleanup.
                state.setRecoveredInstance(rinstanceid);

                // Instance tags record the name, the source instance id, the recovery point and
                // the state's uuid.
                rtags.clear();
                rtags.put("Name", rjob.getTargetInstanceName());
                rtags.put("Ralvidex.Origin", instance.getConfig().getInstanceId());
                rtags.put("Ralvidex.RecoveryPoint", rjob.getSourceSavepointIdentifier());
                rtags.put("Ralvidex.Uuid", state.getRalvidexUuid());
                etarget.applyTags(rinstanceid, rtags);
            } finally {
                // Deregistration comes before the stub snapshot is deleted in the outer finally,
                // because EC2 refuses to delete a snapshot still used by a registered AMI.
                try {
                    Vm.deregisterImage(ramiid, etarget);
                    ticket.getWatchdog().reportRemoval(new ReportRemovalRequest().setObjectType(Constants.TYPE.AMI)
                            .setIdentifier(ramiid));
                } catch (ActionException ignore) {
                    PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
                }
            }
        } finally {
            // Runs last on every path, after the AMI is gone.
            Snapshot.delete(rstub, etarget, ticket.getWatchdog());
        }
    }

    /**
     * Runs the recovery, attaches a notification event that matches the failure reason, and
     * rethrows the same exception.
     */
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (RecoveryState) state);
        } catch (AwsActionException ee) {
            switch (ee.getAwsReason()) {
                case CONNECTION:
                    ee.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ee, RoleHint.target(), StringHint.of(ee.getMessage())));
                    break;
                case TIMEOUT:
                    ee.setEvent(ticket.getEvent().create(NotificationService.ID.error168, ee, LocalizedStringHint.of("notification.error168.text.timeout")));
                    break;
                case CREDENTIALS:
                    ee.setEvent(ticket.getEvent().create(NotificationService.ID.error168, ee, LocalizedStringHint.of("notification.error168.text.permission")));
                    break;
                case ERROR:
                    ee.setEvent(ticket.getEvent().create(NotificationService.ID.error168, ee, StringHint.of(ee.getMessage())));
                    break;
                case INVALID_IP_ADDRESS:
                    ee.setEvent(ticket.getEvent().create(NotificationService.ID.error168, ee, LocalizedStringHint.of("notification.error168.text.invalid.ip.address")));
                    break;
                default:
                    ee.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ee, RoleHint.target()));
            }
            throw ee;
        } catch (StoppedActionException eee) {
            throw eee;
        } catch (ActionException eee) {
            // Reasons not listed here leave the exception without an event before it is rethrown.
            switch (eee.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection-type failures produce different notifications depending on
                    // whether the ticket has a direct-connect transporter.
                    if (ticket.hasDirectConnectTransporter()) {
                        eee.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, eee, RoleHint.source()));
                    } else {
                        eee.setEvent(ticket.getEvent().create(NotificationService.ID.error13, eee, RoleHint.source()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error52, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error99, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error100, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error5, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error6, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error85, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error8, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error98, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error72, eee));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error4, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error71, eee));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error16, eee, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    eee.setEvent(ticket.getEvent().create(NotificationService.ID.error177, eee));
                    break;
            }
            throw eee;
        }
    }

    /**
     * Deletes the instance created by a recovery, if one was recorded; with no recorded id it does
     * nothing.
     */
    private void doCleanup(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        if (null == state.getRecoveredInstance()) {
            return;
        }

        Ec2Service etarget = ticket.getEc2Target();
        // If deletion reports false, the instance is registered with the watchdog as a created
        // object so it stays tracked.
        if (false == Vm.delete(state.getRecoveredInstance(), etarget)) {
            ticket.getWatchdog().reportCreation(new ReportCreationRequest().setObjectType(Constants.TYPE.INSTANCE)
                    .setIdentifier(state.getRecoveredInstance()).setRoleHint(etarget.getRole()));
        }
        // The id is cleared whether or not deletion succeeded, so a repeated cleanup does nothing.
        state.setRecoveredInstance(null);
    }

    /**
     * Unlike execute, this attaches no notification events; exceptions from deletion propagate
     * unchanged.
     */
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((AwsJobTicket) ticket, (RecoveryState) state);
    }
}
