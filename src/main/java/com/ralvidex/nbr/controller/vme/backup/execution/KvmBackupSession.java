package com.ralvidex.nbr.controller.vme.backup.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.vme.backup.state.BackupState;
import com.ralvidex.nbr.controller.vme.execution.HostCheckpoints;
import com.ralvidex.nbr.controller.vme.execution.Virsh;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.DiskState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The libvirt backup session of a VME VM on its source host: Prepare starts a pull-mode backup
 * job at the current checkpoint and answers the URI of the NBD export that the disks are read
 * from; release ends it. Also the guest freeze around Prepare and the recovery from a lost session
 * or from transit objects still locked by an interrupted attempt.
 */
final class KvmBackupSession {

    static final String SYSTEM_URI = "qemu:///system";
    static final String NBD_URI_PREFIX = "nbd+unix:///?socket=";
    private static final Pattern RENAMED_CHECKPOINT = Pattern.compile("^(.*)-r(\\d+)$");

    private KvmBackupSession() {
    }

    /** The export of the session went away under the transfer: the session is gone. */
    static boolean isSessionLost(final ActionException ex) {
        return ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND == ex.getReason()
                || ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_OPEN == ex.getReason();
    }

    /** The transit objects of the target are still held by the interrupted attempt. */
    static boolean isTransitLocked(final ActionException ex) {
        return ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_IS_BUSY == ex.getReason()
                || ActionException.FailureReason.TRANSPORTER_EXCLUSIVE_LOCK == ex.getReason();
    }

    /** Freezes the guest filesystems through the guest agent. */
    static void freeze(final VmeJobTicket ticket, final BackupState state) throws ActionException {
        Virsh.run(ticket, state, "domfsfreeze", ticket.getBackupJob().getDomainName());
    }

    /**
     * Thaws the guest filesystems, also after a stop; false when the thaw could not be confirmed.
     */
    static boolean thaw(final VmeJobTicket ticket, final BackupState state) {
        try {
            Virsh.runIgnoringStop(ticket, state, "domfsthaw", ticket.getBackupJob().getDomainName());
            return true;
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.VME, ex);
            return false;
        }
    }

    /** The disk pair of one disk in the Prepare request; incremental disks carry the parent. */
    static Request.DisksPair prepareDiskPair(final DiskState disk, final int tag, final String incrementalParent) {
        final Request.DisksPair.Builder pair = Request.DisksPair.newBuilder()
                .setId(disk.getUuid())
                .setTag(tag)
                .setSrcPath(disk.getDeviceName())
                .setCapacity(disk.getCapacity());
        if (null != disk.getLabel()) {
            pair.setLabel(disk.getLabel());
        }
        if (null != incrementalParent && disk.isPreparedIncremental()) {
            pair.setSrcChanges(incrementalParent);
        }
        return pair.build();
    }

    /**
     * Starts the backup session at the state's checkpoint for the given disks and answers its
     * URI.
     */
    static String prepare(final VmeJobTicket ticket, final BackupState state, final String incrementalParent,
            final List<Request.DisksPair> disks) throws ActionException {
        final Request.KvmEndpoint.Builder kvm = Request.KvmEndpoint.newBuilder()
                .setUri(SYSTEM_URI)
                .setVm(ticket.getBackupJob().getDomainName());
        if (null != state.getCheckpointName()) {
            kvm.setCheckpoint(state.getCheckpointName());
        }
        final Request.Builder request = Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
                .setSource(Request.Endpoint.newBuilder().setKvm(kvm))
                .addAllDisks(disks);

        final String uri = sendForDetails(ticket, ticket.getSourceTransporter(), request);
        if (null == uri || uri.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR,
                    "Prepare of \"" + ticket.getBackupJob().getDomainName() + "\" answered no backup session");
        }
        return uri;
    }

    /** The URI of the backup job running on the domain, or null when none runs or it is unknown. */
    static String activeSessionUri(final VmeJobTicket ticket, final BackupState state) throws StoppedActionException {
        try {
            final String socket = Virsh.backupNbdSocketPath(
                    Virsh.run(ticket, state, "backup-dumpxml", ticket.getBackupJob().getDomainName()));
            return null == socket ? null : NBD_URI_PREFIX + socket;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (Exception ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.VME, ex);
            return null;
        }
    }

    /** Ends the backup session; false when the host did not confirm it. */
    static boolean release(final VmeJobTicket ticket, final BackupState state, final String uri) {
        try {
            final Request.Builder request = Request.newBuilder()
                    .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                    .setCommand(PrimaryProtocolExtender.Command.KVM_RELEASE_BACKUP.getCode())
                    .setSource(Request.Endpoint.newBuilder().setKvm(Request.KvmEndpoint.newBuilder()
                            .setUri(uri)
                            .setVm(ticket.getBackupJob().getDomainName())));
            new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(request.getId()))
                    .setConnectRetries(1)
                    .send(ticket.getSourceTransporter(), request, null);
            return true;
        } catch (ActionException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to release backup session " + uri, ex);
            return false;
        }
    }

    /** Deletes a checkpoint of the domain; true when it is gone (or there was none to delete). */
    static boolean deleteCheckpoint(final VmeJobTicket ticket, final BackupState state, final Transporter transporter,
            final String checkpoint) {
        if (null == checkpoint) {
            return true;
        }
        try {
            return HostCheckpoints.deleteAll(transporter, ticket.getBackupJob().getDomainName(),
                    List.of(checkpoint)).isEmpty();
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.VME, ex);
            return false;
        }
    }

    /** The name a backup moves on to when its checkpoint cannot be reused: "x" gives "x-r1", "x-r1" gives "x-r2". */
    static String nextCheckpointName(final String checkpoint) {
        final Matcher matcher = RENAMED_CHECKPOINT.matcher(checkpoint);
        if (matcher.matches()) {
            return matcher.group(1) + "-r" + (Long.parseLong(matcher.group(2)) + 1);
        }
        return checkpoint + "-r1";
    }

    /** Every disk to transfer starts again from sector 0 on the new session. */
    static void resetDisksForRestart(final Collection<DiskState> disks) {
        for (final DiskState disk : disks) {
            if (disk.shouldSkip()) {
                continue;
            }
            disk.setNextSector(0);
            disk.setProcessed(false);
            disk.setHasChanges(false);
        }
    }

    /**
     * The disks not finished yet move to new transit objects and start again from sector 0; the
     * moved disks are answered.
     */
    static List<DiskState> relocateDisksForRetry(final Collection<DiskState> disks) {
        final List<DiskState> moved = new ArrayList<>();
        for (final DiskState disk : disks) {
            if (disk.shouldSkip() || disk.isProcessed() || null == disk.getTargetCurrent()) {
                continue;
            }
            disk.setTargetCurrent(UUID.randomUUID().toString());
            disk.setNextSector(0);
            disk.setHasChanges(false);
            moved.add(disk);
        }
        return moved;
    }

    private static String sendForDetails(final VmeJobTicket ticket, final Transporter transporter,
            final Request.Builder request) throws ActionException {
        final AtomicReference<String> details = new AtomicReference<>();
        final ExtendedIoHandler handler = new ExtendedIoHandler(request.getId()) {
            @Override
            public void completed(final Status status) throws ActionException {
                super.completed(status);
                details.set(status.getResponseDetails());
            }
        };
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(1)
                .send(transporter, request, ticket.getStopToken());
        return null == details.get() ? null : details.get().trim();
    }
}
