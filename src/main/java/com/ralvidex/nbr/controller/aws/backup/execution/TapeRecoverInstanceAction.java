/*
 * Restores an EC2 instance from a tape recovery state. The serialized instance backup is parsed,
 * and each restored non-ephemeral disk is mapped to its device. A throwaway volume is snapshotted
 * to serve as the root of a temporary AMI, the instance is launched from that image with the
 * restored volumes, and it is then tagged. The temporary volume, image and snapshot are released
 * in finally blocks and reported to the job watchdog, so anything left over stays tracked. execute
 * turns failures into notification events, and cleanup deletes the instance that execute recorded
 * in the recovery state.
 */
package com.ralvidex.nbr.controller.aws.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.aws.utils.Snapshot;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.text.MessageFormat;
import java.util.HashMap;

public class TapeRecoverInstanceAction extends ActionBase {
    /**
     * Creates a minimal volume (size 1, type standard) in the target availability zone, snapshots
     * it and returns the snapshot id. The volume never outlives this method, while the snapshot
     * belongs to the caller, who must delete it. The volume is reported to the watchdog right
     * after creation, so it is tracked even if tagging or snapshotting fails.
     */
    private static String createStub(final AwsJobTicket ticket) throws ActionException {
        final var service = ticket.getEc2Target();

        final var volume = service.createVolume(ticket.extractTargetAvailabilityZone(), 1,
                "standard", null, ticket.getStopToken());
        ticket.getWatchdog().reportCreation(new ReportCreationRequest(). //
                setObjectType(Constants.TYPE.VOLUME). //
                setIdentifier(volume). //
                setRoleHint(service.getRole()));

        // Capacity 2 matches the two volume tags; the same map is cleared and reused for the
        // snapshot's tags.
        final var tags = new HashMap<String, String>(2);
        tags.put("Name", MessageFormat.format("Temporary volume {0}", ticket.getUuid()));
        tags.put("Ralvidex.Description", MessageFormat.format(
                "Created by {0} on {1}. Do not delete this volume if not sure.", //
                PluginInfoService.getService().getProductName(), ticket.getTimestamp()));

        try {
            service.applyTags(volume, tags);

            // The snapshot is created through the helper with the watchdog, so its tracking is
            // handled there rather than in this method.
            final var snapshot = Snapshot.create(volume, //
                    MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.", //
                            PluginInfoService.getService().getProductName(), ticket.getTimestamp()), //
                    service, ticket.getStopToken(), ticket.getWatchdog());

            // Cleared so the snapshot carries only its own Name tag, not the volume's name and
            // description.
            tags.clear();
            tags.put("Name", StringUtils.tempSnapshotName(ticket.getUuid()));
            service.applyTags(snapshot, tags);

            return snapshot;
        } finally {
            try {
                // Removal is reported only when deleteVolume returns true; otherwise the creation
                // record stays with the watchdog. A delete error is logged and swallowed, so it
                // cannot replace an exception from the try block or discard the snapshot already
                // being returned.
                if (service.deleteVolume(volume, false)) {
                    ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(). //
                            setObjectType(Constants.TYPE.VOLUME). //
                            setIdentifier(volume));
                }
            } catch (final ActionException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
            }
        }
    }

    /**
     * Runs the whole recovery. The backup must parse and must contain a restored root disk before
     * any cloud resource is created. After that, the stub snapshot, then the image, then the
     * instance are created, and teardown runs in reverse order.
     */
    private void doExecute(final AwsJobTicket ticket, final RecoveryState state)
            throws ActionException {
        final var recover = ticket.getTapeBackupRecoveryJob();

        Ec2Backup.Instance backup = null;
        try {
            // A missing config and an unparseable one both end with the same corrupted-object
            // reason. Catching Throwable folds every parse error into that reason.
            if (null != state.getBackupConfig()) {
                backup = Ec2Backup.Instance.parseFrom(state.getBackupConfig());
            }
        } catch (final Throwable t) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        if (null == backup) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        String rootDevice = null;
        final var volumes = new HashMap<String, Vm.VolumeTicket>();
        // Ephemeral mappings are skipped, and so are mappings whose id has no entry in the current
        // disk state. Example: root /dev/sda1 (id A, restored), ephemeral /dev/sdb, and /dev/sdc
        // (id C, absent from state) leave only /dev/sda1 in volumes, and rootDevice becomes
        // /dev/sda1. Keys are device names, so a later mapping with the same device replaces an
        // earlier one.
        for (final var mapping : backup.getDeviceMappingList()) {
            if (Ec2Backup.Instance.DeviceMapping.DiskType.EPHEMERAL != mapping.getType()) {
                final var hasDisk = state.getCurrentDisksState().containsKey(mapping.getId());
                if (false == hasDisk) {
                    continue;
                }

                final var disk = state.getCurrentDisksState().get(mapping.getId());
                volumes.put(mapping.getDevice(), new Vm.VolumeTicket(). //
                        setVolume(disk.getTargetVolume()). //
                        setUuid(mapping.getId()). //
                        setDevice(mapping.getDevice()). //
                        setIsRoot(mapping.getIsRootVolume()));
                if (mapping.getIsRootVolume()) {
                    rootDevice = mapping.getDevice();
                }
            }
        }
        // Reached when the root mapping is absent or its disk was not restored; failing here means
        // nothing needs cleanup.
        if (null == rootDevice) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        final var service = ticket.getEc2Target();
        // Created outside the try, so a failed stub creation leaves nothing for the outer finally
        // to delete. Once it exists, that finally deletes it whatever happens next.
        final var stub = TapeRecoverInstanceAction.createStub(ticket);
        try {
            // Holds the AMI's Name tag first, then is cleared and refilled with the instance's
            // tags.
            final var tags = new HashMap<String, String>(4);
            {
                tags.put("Name", MessageFormat.format("Temporary AMI {0}", ticket.getUuid()));
            }

            // One ticket serves two calls. For registerImage it carries the uuid as name, the
            // description, the root device and the stub snapshot. It is then mutated for
            // Vm.create, which overwrites the name with the target instance name.
            final var recoverTicket = new Vm.OperationTicket(). //
                    setName(ticket.getUuid()). //
                    setDecription(MessageFormat.format("Created by {0} on {1}. Do not delete this AMI if not sure.", //
                            PluginInfoService.getService().getProductName(), ticket.getTimestamp())). //
                    setRootDevice(rootDevice);

            // The stub snapshot becomes the image's root snapshot; the real restored volumes are
            // supplied only later, when the instance is launched.
            final var image = Vm.registerImage(backup, recoverTicket.setRootSnapshot(stub), service,
                    ticket.getStopToken());
            // The AMI is reported right after registration so that a crash before deregistration
            // still leaves it tracked.
            ticket.getWatchdog().reportCreation(new ReportCreationRequest(). //
                    setObjectType(Constants.TYPE.AMI). //
                    setIdentifier(image). //
                    setRoleHint(service.getRole()));

            try {
                service.applyTags(image, tags);
                // A full restore is requested only when the recovery type equals PRODUCTION; every
                // other type passes false.
                recoverTicket.setFullRestore( //
                        recover.getRecoveryType().equals(JobConstants.RECOVERY_TYPE.PRODUCTION)). //
                        setName(recover.getTargetInstanceName()). //
                        setInstanceType(recover.getTargetInstanceType()). //
                        setVolumes(volumes). //
                        setNetworkInterfaces(recover.getNetworkInterfaces()). //
                        setPublicKey(recover.getTargetKeyPairName());

                final var recovered = Vm.create(image, backup, recoverTicket, service, ticket.getStopToken());
                // Recorded before tagging, so if tagging or anything later fails, cleanup can
                // still find and delete the instance.
                state.setRecoveredInstance(recovered);

                // The instance is tagged with the target name, the origin instance id from the
                // backup config, the recovery point identifier and the uuid kept in state.
                tags.clear();
                {
                    tags.put("Name", recover.getTargetInstanceName());
                    tags.put("Ralvidex.Origin", backup.getConfig().getInstanceId());
                    tags.put("Ralvidex.RecoveryPoint", recover.getSourceSavepointIdentifier());
                    tags.put("Ralvidex.Uuid", state.getRalvidexUuid());
                }
                service.applyTags(recovered, tags);
            } finally {
                try {
                    // The image is deregistered whether or not the launch succeeded. Removal is
                    // reported only if deregistration returns without error. Errors are logged and
                    // swallowed so they neither replace the original failure nor skip deletion of
                    // the snapshot.
                    Vm.deregisterImage(image, service);
                    ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(). //
                            setObjectType(Constants.TYPE.AMI). //
                            setIdentifier(image));
                } catch (final ActionException ignore) {
                    PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
                }
            }
        } finally {
            // Runs after the inner finally has deregistered the image, because the stub is that
            // image's root snapshot and EC2 refuses to delete a snapshot still used by a
            // registered image.
            Snapshot.delete(stub, service, ticket.getWatchdog());
        }
    }

    /**
     * Casts to the AWS ticket and recovery state, so any other type fails with ClassCastException
     * before any mapping. Each handled exception gets a notification event attached and is
     * rethrown as the same object.
     */
    @Override
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (RecoveryState) state);
        } catch (final AwsActionException ex) {
            switch (ex.getAwsReason()) {
            // CONNECTION uses error170 with the target role and the raw message. TIMEOUT,
            // CREDENTIALS, ERROR and INVALID_IP_ADDRESS share error168 and differ only in their
            // text hint. Any other reason falls to error169.
            case CONNECTION:
                ex.setEvent(ticket.getEvent().create(ID.error170, ex, //
                        RoleHint.target(), StringHint.of(ex.getMessage())));
                break;
            case TIMEOUT:
                ex.setEvent(ticket.getEvent().create(ID.error168, ex, //
                        LocalizedStringHint.of("notification.error168.text.timeout")));
                break;
            case CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(ID.error168, ex, //
                        LocalizedStringHint.of("notification.error168.text.permission")));
                break;
            case ERROR:
                ex.setEvent(ticket.getEvent().create(ID.error168, ex, //
                        StringHint.of(ex.getMessage())));
                break;
            case INVALID_IP_ADDRESS:
                ex.setEvent(ticket.getEvent().create(ID.error168, ex, //
                        LocalizedStringHint.of("notification.error168.text.invalid.ip.address")));
                break;
            default:
                ex.setEvent(ticket.getEvent().create(ID.error169, ex, //
                        RoleHint.target()));
                break;
            }

            throw ex;
        } catch (final StoppedActionException ex) {
            throw ex;
        } catch (final ActionException ex) {
            // Reasons with no case below keep whatever event the exception already had and are
            // rethrown unchanged.
            switch (ex.getReason()) {
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // For connection failures, the event depends on the ticket: novpn2 when the ticket
                // has a direct-connect transporter, otherwise error13. Both point at the source
                // role.
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(ID.novpn2, ex, //
                            RoleHint.source()));
                    break;
                }

                ex.setEvent(ticket.getEvent().create(ID.error13, ex, //
                        RoleHint.source()));
                break;
            // Repository and transporter reasons map to fixed event ids, some grouped under one
            // id. The object-corrupted, missing-recovery-point, disk-corrupted, repository-IO and
            // decompression cases carry no role hint.
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                ex.setEvent(ticket.getEvent().create(ID.error52, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(ID.error99, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(ID.error100, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(ID.error5, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(ID.error6, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(ID.error85, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(ID.error8, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(ID.error98, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(ID.error72, ex));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                ex.setEvent(ticket.getEvent().create(ID.error4, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(ID.error71, ex));
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                ex.setEvent(ticket.getEvent().create(ID.error16, ex, //
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                ex.setEvent(ticket.getEvent().create(ID.error177, ex));
                break;
            // Tape cases cast the exception's hint to RoleHint, passing it both directly and to
            // build the tape hint, so they depend on the thrower having set a RoleHint. Most share
            // error228 and differ only in their localized reason text.
            case TAPE_MEDIA_DEVICE_BUSY:
            case TAPE_DRIVE_BUSY:
                ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.drive.busy")));
                break;
            case TAPE_BAD_FORMAT:
            // Bad format and bad repository id share error224 and add no reason text.
            case TAPE_BAD_REPO_ID:
                ex.setEvent(ticket.getEvent().create(ID.error224, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint())));
                break;
            // Device I/O errors get their own event, error252, with a reason text.
            case TAPE_DEVICE_IO_ERROR:
                ex.setEvent(ticket.getEvent().create(ID.error252, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                break;
            case TAPE_DRIVE_EMPTY:
                ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.drive.empty")));
                break;
            case DEVICE_REQUIRES_CLEANING:
                ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                break;
            case TAPE_CARTRIDGE_PROTECTED:
                ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                break;
            case TAPE_DEVICE_NOT_OPENED:
                ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
                break;
            case NO_DATA_DETECTED:
                ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                break;
            case TAPE_IS_FULL:
                ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), //
                        TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                break;
            default:
                break;
            }

            throw ex;
        }
    }

    /**
     * Deletes the instance recorded by execute, if there is one. When Vm.delete returns false, the
     * instance is reported to the watchdog as created, so it stays tracked for later removal. The
     * state field is cleared either way, so a second cleanup does nothing. If Vm.delete throws,
     * the field stays set.
     */
    private void doCleanup(final AwsJobTicket ticket, final RecoveryState state)
            throws ActionException {
        if (null != state.getRecoveredInstance()) {
            final var service = ticket.getEc2Target();
            if (false == Vm.delete(state.getRecoveredInstance(), service)) {
                ticket.getWatchdog().reportCreation(new ReportCreationRequest(). //
                        setObjectType(Constants.TYPE.INSTANCE). //
                        setIdentifier(state.getRecoveredInstance()). //
                        setRoleHint(service.getRole()));
            }
            state.setRecoveredInstance(null);
        }
    }

    /**
     * Uses the same casts as execute, so it expects the same ticket and state types.
     */
    @Override
    public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        doCleanup((AwsJobTicket) ticket, (RecoveryState) state);
    }
}
