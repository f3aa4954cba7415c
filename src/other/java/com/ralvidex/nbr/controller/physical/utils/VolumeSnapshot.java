/*
 * Takes and removes volume snapshots on a backup source host, optionally wrapping snapshot
 * creation in an OS pre-freeze and post-thaw step. create builds volume hints from the job's
 * volume mapping, runs pre-freeze, and sends one CREATE_SNAPSHOT request over a RemoteConnection.
 * It then records each returned snapshot in BackupState and with the watchdog, and thaws in a
 * finally block. Windows hosts get their freeze and thaw scripts as EXECUTE requests through the
 * transporter, while other hosts get privileged SSH Tasks. BackupState's preFreezeExitCode links
 * create to delete: 1 means frozen and awaiting thaw, 0 lets create thaw at once, and delete thaws
 * whenever the value is still 1.
 */
package com.ralvidex.nbr.controller.physical.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.common.Constants.TYPE;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.execution.PhysicalActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.remote.CreateSnapshotHandler;
import com.ralvidex.nbr.controller.physical.remote.DeleteSnapshotHandler;
import com.ralvidex.nbr.controller.remote.ExecutionSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.Builder;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.ExecuteRequest;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.VolumeHint;
import com.ralvidex.nbr.controller.utils.HostUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import static com.ralvidex.nbr.controller.PluginInfoService.Component.PHYSICAL;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.SSH;
import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.INTERNAL_ERROR;
import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.OS_QUIESCING_FAILED;
import static com.ralvidex.nbr.controller.physical.execution.PhysicalActionException.PhysicalFailureReason.NO_FREE_SPACE_FOR_SNAPSHOT;
import static com.ralvidex.nbr.controller.physical.execution.PhysicalActionException.PhysicalFailureReason.QUIESCING_SCRIPT_MISSING;
import static com.ralvidex.nbr.controller.physical.execution.PhysicalActionException.PhysicalFailureReason.VOLUME_SNAPSHOT_CREATION_FAILED;
import static com.ralvidex.nbr.controller.physical.execution.PhysicalActionException.PhysicalFailureReason.VSS_SERVICE_NOT_AVAILABLE;
import static com.ralvidex.nbr.controller.physical.utils.Task.privilegedCommand;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command.CREATE_SNAPSHOT;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command.DESTROY_SNAPSHOT;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command.EXECUTE;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.getAppAwareFlag;
import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toList;

/**
 * Static-only helper: all per-job data lives in the PhysicalJobTicket and BackupState passed to
 * each call, so several jobs can share it.
 */
public class VolumeSnapshot {
    /**
     * CONNECT_TIMEOUT is passed as the write timeout of remote connections, and EXECUTE_TIMEOUT as
     * their idle timeout.
     */
    private static final int CONNECT_TIMEOUT = 30;
    /**
     * For SSH Tasks this value is multiplied by 1000, giving a completion timeout of 300000.
     */
    private static final int EXECUTE_TIMEOUT = 300;

    /**
     * Only the host's OS name from the ticket selects the freeze script, so Windows and other
     * hosts get different commands from HostUtils.
     */
    private static String getPreFreezeCommand(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        return HostUtils.getPreFreezeCommand(ticket.getHostInfo().getOsName());
    }

    private static String getPostThawCommand(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        return HostUtils.getPostThawCommand(ticket.getHostInfo().getOsName());
    }

    /**
     * Returns true when the volume is absent from the job's mapping or its process flag is false.
     * For example, a volume mapped with process=false is skipped. Any job that is not a
     * PhysicalBackupJob fails with INTERNAL_ERROR.
     */
    private static boolean skipSourceVolume(final StatefulJob job, final String volume) throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return !((PhysicalBackupJob) job).getVolumeMapping().containsKey(volume) ||
                    !((PhysicalBackupJob) job).getVolumeMapping().get(volume).getProcess();
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    /**
     * useQuiescing brackets the snapshot call with pre-freeze and post-thaw.
     * isCheckUnsupportedVolume only decides whether a mapped volume that cannot be snapshotted
     * raises an event. Snapshot failures are rethrown only when quiescing; otherwise they are
     * logged and create returns normally.
     */
    public static void create(PhysicalJobTicket ticket, BackupState state, boolean useQuiescing, boolean isCheckUnsupportedVolume) throws ActionException {
        List<VolumeHint> volumes = new ArrayList<>();
        List<VolumeHint> skippedVolumes = new ArrayList<>();
        boolean hasUnsupportedVolume = false;
        // Each mapped volume lands in one of three buckets: skipped (recorded in state),
        // snapshot-capable (sent to the host), or unsupported (only flagged).
        for (String volumeId:ticket.getBackupJob().getVolumeMapping().keySet()) {
            VolumeMappingInfo volumeInfo = ticket.getBackupJob().getVolumeMapping().get(volumeId);
            if (skipSourceVolume(ticket.getJob(), volumeId)) {
                skippedVolumes.add(VolumeHint.newBuilder().setId(volumeId).setPath(volumeInfo.getPath()).build());
            } else if (volumeInfo.getCreateSnapshot()) {
                VolumeHint.Builder builder = VolumeHint.newBuilder().setId(volumeId).setPath(volumeInfo.getPath());
                // Only non-Windows hosts receive an explicit snapshot size from the ticket;
                // Windows requests carry only id and path.
                if (!ticket.getHostInfo().isWindows())
                    builder.setSnapshotSize(ticket.getSnapshotSize());
                volumes.add(builder.build());
            } else {
                hasUnsupportedVolume = true;
            }
        }
        // Skipped volumes are stored before any remote call, so they are recorded even if
        // pre-freeze or the snapshot request fails.
        state.setSkippedVolumes(skippedVolumes);
        // The error244 event is posted only when an unsupported volume exists and the caller asked
        // for the check.
        if (hasUnsupportedVolume && isCheckUnsupportedVolume)
            ticket.getEvent().create(ID.error244).post();

        // Pre-freeze runs before the empty check. With no snapshot-capable volumes, the return
        // below lies outside the try, so the finally thaw does not run. A frozen host (code 1) is
        // then thawed later by delete.
        if (useQuiescing) {
            preFreeze(ticket, state);
        }

        if (volumes.isEmpty()) {
            return;
        }
        
        try {
            // Request ids take the form ticket uuid, a hyphen, then the next call index from
            // state, so each remote call of a job gets its own id.
            Builder createSnapshotRequest = Request.newBuilder()
                    .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                    .setCommand(CREATE_SNAPSHOT.getCode())
                    .addAllVolumes(volumes);
            // The app-aware flag is derived from useQuiescing and is sent only to Windows hosts.
            if (ticket.getHostInfo().isWindows())
                createSnapshotRequest.setFlags(getAppAwareFlag(useQuiescing));
    
            CreateSnapshotHandler createSnapshotHandler = new CreateSnapshotHandler(createSnapshotRequest.getId(), ticket.getProgress());
            // A fresh Transporter is built from the source transporter's info. If the job carries
            // proxy info, that info is copied onto it. The job must implement
            // SupportsDirectConnectProxyTransporterInfo, or the cast throws.
            Transporter sourceTransporter = new Transporter(ticket.getSourceTransporter().getInfo());
            if (nonNull(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo())) {
                sourceTransporter.getInfo().setTransporterHostProxyInfo(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo());
            }
            new RemoteConnection(createSnapshotRequest.getId(), createSnapshotHandler)
                    .send(sourceTransporter, createSnapshotRequest, ticket.getStopToken());
    
            // Each returned snapshot is matched to the requested volume by id to recover its path.
            // The host reply supplies only the snapshot id and snapshot path.
            for (VolumeHint snapshot:createSnapshotHandler.getSnapshots()) {
                VolumeHint.Builder builder = VolumeHint.newBuilder().setId(snapshot.getId());
                VolumeHint correspondingVolume = null;
                for (VolumeHint volume:volumes) {
                    if (volume.getId().equals(snapshot.getId())) {
                        correspondingVolume = volume;
                        break;
                    }
                }
                // A snapshot whose id matches no requested volume raises INTERNAL_ERROR, which is
                // handled by the catch below like any other snapshot failure.
                if (correspondingVolume == null) throw new ActionException(INTERNAL_ERROR);
                if (correspondingVolume.hasPath()) builder.setPath(correspondingVolume.getPath());
    
                if (snapshot.hasSnapshotId()) builder.setSnapshotId(snapshot.getSnapshotId());
                if (snapshot.hasSnapshotPath()) builder.setSnapshotPath(snapshot.getSnapshotPath());
    
                VolumeHint newSnapshot = builder.build();
                // The watchdog is told about each new snapshot, keyed by snapshot id on Windows
                // and by snapshot path elsewhere. delete uses the same keys for removal and
                // obsolescence reports.
                ticket.getWatchdog().reportCreation(new ReportCreationRequest(
                        TYPE.VOLUME, newSnapshot.getId(),
                        TYPE.VOLUME_SNAPSHOT, ticket.getHostInfo().isWindows() ? newSnapshot.getSnapshotId() : newSnapshot.getSnapshotPath(),
                        RoleHint.source()
                ));
                // Snapshots processed before any failure stay recorded in state, so delete can
                // still remove them.
                state.addSnapshot(newSnapshot);
            }
            // Example: 3 volumes requested, 3 snapshots returned, no unsupported volume, so the
            // code becomes 0 and the finally block thaws now. With 2 returned, the code stays 1
            // from pre-freeze and thawing waits until delete.
            if (volumes.size() == createSnapshotHandler.getSnapshots().size() && !hasUnsupportedVolume) {
                state.setPreFreezeExitCode(0); // every snapshot is taken, so the host is thawed right away
            }
        } catch (ActionException ex) {
            if (useQuiescing) {
                switch (ex.getReason()) {
                    case TRANSPORTER_SOURCE_HOST_NO_VSS_SERVICE:
                        throw new PhysicalActionException(VSS_SERVICE_NOT_AVAILABLE, ex);
                    case TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT:
                        throw new PhysicalActionException(NO_FREE_SPACE_FOR_SNAPSHOT, ex);
                    case TRANSPORTER_SNAPSHOT_OPERATION_FAILED:
                        throw new PhysicalActionException(VOLUME_SNAPSHOT_CREATION_FAILED, ex);
                    default:
                        PluginInfoService.getService().warn(PHYSICAL, "Cannot create volume snapshots");
                        PluginInfoService.getService().warn(PHYSICAL, ex);
                        throw new PhysicalActionException(VOLUME_SNAPSHOT_CREATION_FAILED, ex);
                }
            } else {
                PluginInfoService.getService().warn(PHYSICAL, "Cannot create volume snapshots");
                PluginInfoService.getService().warn(PHYSICAL, ex);
            }
        } finally {
            // Runs on success and when an exception is rethrown. It thaws only if the code is 0 at
            // this point.
            if (useQuiescing && state.getPreFreezeExitCode() == 0) {
                postThaw(ticket, state);
            }
        }
    }

    private static void preFreeze(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        if (ticket.getHostInfo().isWindows()) {
            preFreezeWindows(ticket, state);
        } else {
            preFreezeLinux(ticket, state);
        }
    }

    private static void preFreezeWindows(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        ExecuteRequest.Builder preFreezeCmd = ExecuteRequest.newBuilder();
        // The OS-specific freeze script is sent as UTF-8 bytes inside the execute request.
        preFreezeCmd.setScript(ByteString.copyFromUtf8(getPreFreezeCommand(ticket, state)));
        // Credentials are set only when present, since protobuf builder setters reject null
        // values.
        if (ticket.getSourceTransporter().getUsername() != null)
            preFreezeCmd.setUser(ticket.getSourceTransporter().getUsername());
        if (ticket.getSourceTransporter().getPassword() != null)
            preFreezeCmd.setPassword(ticket.getSourceTransporter().getPassword());

        Builder preFreezeRequest = Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(EXECUTE.getCode())
                .setExecute(preFreezeCmd);

        // Script output is buffered so it can be checked for the "missing" marker and logged on
        // failure.
        ByteArrayOutputStream preFreezeOutput = new ByteArrayOutputStream();
        ExecutionSessionHandler preFreezeHandler = new ExecutionSessionHandler(preFreezeRequest.getId(), preFreezeOutput, null);

        ActionException actionException = null;
        // A send failure is kept rather than thrown, so the output check below runs first.
        try {
            Transporter sourceTransporter = new Transporter(ticket.getSourceTransporter().getInfo());
            if (nonNull(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo())) {
                sourceTransporter.getInfo().setTransporterHostProxyInfo(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo());
            }
            new RemoteConnection(preFreezeRequest.getId(), preFreezeHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(EXECUTE_TIMEOUT)
                    .send(sourceTransporter, preFreezeRequest, ticket.getStopToken());
        } catch (ActionException ex) {
            actionException = ex;
        }

        String output = preFreezeOutput.toString();
        // When the script output is just "missing", quiescing is skipped silently. The exit code
        // is left unset, so the host is never marked as frozen.
        if (output.trim().equals("missing")) {
            return;
        }
        // Any other send failure is logged with the exit code and output, then surfaced as
        // OS_QUIESCING_FAILED.
        if (actionException != null) {
            PluginInfoService.getService().warn(PHYSICAL, "Pre-freeze script exit code: {0}, output:\n{1}", preFreezeHandler.getExitCode(), output);
            throw new ActionException(OS_QUIESCING_FAILED, actionException);
        } else {
            state.setPreFreezeExitCode(1); // host is frozen and still has to be thawed
        }
    }

    /**
     * The SSH Task is chosen by two conditions: key-based or password login, and with or without
     * the job's proxy info, giving four constructor forms.
     */
    private static void preFreezeLinux(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        Transporter transporter = ticket.getSourceTransporter();
        Task preFreeze;
        if (null != ticket.getSourceTransporter().getPrivateKey()) {
            if (Objects.nonNull(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo())) {
                TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();
                preFreeze = new Task("preFreeze", transporter.getHost(), transporter.getSshPort(), (transporter.getUsername()), transporter.getPrivateKey(), transporter.getKeyPassword(), transporterHostProxyInfo);
            } else {
                preFreeze = new Task("preFreeze", transporter.getHost(), transporter.getSshPort(), (transporter.getUsername()), transporter.getPrivateKey(), transporter.getKeyPassword());
            }
        } else if (Objects.nonNull(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo())) {
            TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();
            preFreeze = new Task("preFreeze", transporter.getHost(), transporter.getSshPort(), (transporter.getUsername()), transporter.getPassword(), transporterHostProxyInfo);
        } else
            preFreeze = new Task("preFreeze", transporter.getHost(), transporter.getSshPort(), (transporter.getUsername()), transporter.getPassword());
        ArrayList<String> command = new ArrayList<>(1);
        // The freeze script is wrapped by privilegedCommand for the transporter user before it
        // runs as the Task's only command.
        command.add(privilegedCommand(getPreFreezeCommand(ticket, state), transporter.getUsername()));
        try {
            preFreeze.setCompletionTimeout(EXECUTE_TIMEOUT * 1000).execute(command, null);
        } catch (ActionException ex) {
            // A missing quiescing script and an existing OS_QUIESCING_FAILED pass through
            // unchanged. Any other failure is wrapped as OS_QUIESCING_FAILED. Unlike the Windows
            // path, a missing script here is an error.
            if (ex instanceof PhysicalActionException && ((PhysicalActionException) ex).getPhysicalReason() == QUIESCING_SCRIPT_MISSING) {
                throw ex;
            } else if (ex.getReason() == OS_QUIESCING_FAILED) {
                throw ex;
            } else {
                throw new ActionException(OS_QUIESCING_FAILED, ex);
            }
        }

        // Reached only after the Task ran without exception, marking the host as needing a thaw.
        state.setPreFreezeExitCode(1); // host is frozen and still has to be thawed
    }

    private static void postThaw(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        if (ticket.getHostInfo().isWindows()) {
            postThawWindows(ticket, state);
        } else {
            postThawLinux(ticket, state);
        }
    }

    /**
     * Post-thaw failures never propagate. The exit code is logged and the caller carries on with
     * snapshot creation or deletion.
     */
    private static void postThawWindows(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        ExecuteRequest.Builder postThawCmd = ExecuteRequest.newBuilder();
        postThawCmd.setScript(ByteString.copyFromUtf8(getPostThawCommand(ticket, state)));
        if (ticket.getSourceTransporter().getUsername() != null)
            postThawCmd.setUser(ticket.getSourceTransporter().getUsername());
        if (ticket.getSourceTransporter().getPassword() != null)
            postThawCmd.setPassword(ticket.getSourceTransporter().getPassword());
        Builder postThawRequest = Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(EXECUTE.getCode())
                .setExecute(postThawCmd);

        // Script output goes to standard output rather than being buffered. The send passes a null
        // stop token.
        ExecutionSessionHandler postThawHandler = new ExecutionSessionHandler(postThawRequest.getId(), System.out, null);
        try {
            new RemoteConnection(postThawRequest.getId(), postThawHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(EXECUTE_TIMEOUT)
                    .send(new Transporter(ticket.getSourceTransporter().getInfo()), postThawRequest, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().warn(PHYSICAL, "Post-Thaw exit code: {0}", postThawHandler.getExitCode());
        }
    }

    /**
     * Task selection mirrors preFreezeLinux, but the proxy info is read once up front.
     */
    private static void postThawLinux(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        Transporter transporter = ticket.getSourceTransporter();
        Task postThaw;
        TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();
        if (null != ticket.getSourceTransporter().getPrivateKey()) {
            if (Objects.nonNull(transporterHostProxyInfo)) {
                postThaw = new Task("postThaw", transporter.getHost(), transporter.getSshPort(), (transporter.getUsername()), transporter.getPrivateKey(), transporter.getKeyPassword(), transporterHostProxyInfo);
            } else {
                postThaw = new Task("postThaw", transporter.getHost(), transporter.getSshPort(), (transporter.getUsername()), transporter.getPrivateKey(), transporter.getKeyPassword());
            }
        } else if (Objects.nonNull(transporterHostProxyInfo)) {
            postThaw = new Task("postThaw", transporter.getHost(), transporter.getSshPort(), (transporter.getUsername()), transporter.getPassword(), transporterHostProxyInfo);
        } else {
            postThaw = new Task("postThaw", transporter.getHost(), transporter.getSshPort(), (transporter.getUsername()), transporter.getPassword());
        }

        try {
            ArrayList<String> command = new ArrayList<>(1);
            command.add(privilegedCommand(getPostThawCommand(ticket, state), transporter.getUsername()));
            postThaw.setCompletionTimeout(EXECUTE_TIMEOUT * 1000).execute(command, null);
        } catch (ActionException ex) {
            // Thaw failures are logged only at debug level under the SSH component and are not
            // rethrown.
            PluginInfoService.getService().debug(SSH, ex);
        }
    }

    /**
     * Thaws first if the host is still marked frozen (code 1). It then destroys recorded
     * snapshots: one batched request on Windows, one request per snapshot elsewhere, each with its
     * own call index. The method returns true on every path.
     */
    public static boolean delete(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        if (state.getPreFreezeExitCode() == 1) {
            postThaw(ticket, state);
        }

        if (state.getSnapshots() != null && !state.getSnapshots().isEmpty()) {
            try {
                List<VolumeHint> unDeletedSnapshots = new ArrayList<>();
                if (ticket.getHostInfo().isWindows()) {
                    unDeletedSnapshots = delete(ticket.getSourceTransporter().getInfo(), state.getSnapshots(), ticket.getUuid() + "-" + state.nextRemoteCallIndex());
                } else {
                    for(VolumeHint snapshot:state.getSnapshots()) {
                        unDeletedSnapshots.addAll(delete(ticket.getSourceTransporter().getInfo(), Arrays.asList(snapshot), ticket.getUuid() + "-" + state.nextRemoteCallIndex()));
                    }
                }
                // The returned list holds snapshots that were not deleted. They are matched
                // against recorded snapshots by snapshot id.
                List<String> unDeletedSnapshotIds = unDeletedSnapshots.stream().map(VolumeHint::getSnapshotId).collect(toList());
                for(VolumeHint snapshot:state.getSnapshots()) {
                    if (unDeletedSnapshotIds.contains(snapshot.getSnapshotId())) {
                        // Undeleted snapshots are reported as obsolete. Any Throwable from that
                        // report is logged so the loop goes on to the other snapshots.
                        try {
                            ticket.getWatchdog().reportObsolete(new ReportObsoleteRequest(
                                    TYPE.VOLUME, snapshot.getId(),
                                    TYPE.VOLUME_SNAPSHOT, ticket.getHostInfo().isWindows() ? snapshot.getSnapshotId() : snapshot.getSnapshotPath()
                            ));
                        } catch (Throwable ignore) {
                            PluginInfoService.getService().error(PHYSICAL, ignore);
                        }
                    } else {
                        // Snapshots absent from the undeleted list are reported as removed, using
                        // the same id or path key as the creation report.
                        ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                                TYPE.VOLUME, snapshot.getId(),
                                TYPE.VOLUME_SNAPSHOT, ticket.getHostInfo().isWindows() ? snapshot.getSnapshotId() : snapshot.getSnapshotPath()
                        ));
                    }
                }
            } catch (ActionException ex) {
                PluginInfoService.getService().warn(PHYSICAL, "Cannot delete volume snapshots");
                PluginInfoService.getService().warn(PHYSICAL, ex);
            }
            state.setSnapshots(null);
            return true;
        }
        return true;
    }

    /**
     * Sends one DESTROY_SNAPSHOT request for the given snapshots and returns the handler's
     * snapshot list, which the caller above treats as the snapshots left undeleted. A null
     * requestUuid falls back to a random UUID. Connection failures propagate as ActionException.
     */
    public static List<VolumeHint> delete(TransporterHostInfo transporterHostInfo, List<VolumeHint> snapshots, String requestUuid) throws ActionException {
        Builder destroySnapshotRequest = Request.newBuilder()
                .setId((requestUuid != null) ? requestUuid : UUID.randomUUID().toString())
                .setCommand(DESTROY_SNAPSHOT.getCode())
                .addAllVolumes(snapshots);

        DeleteSnapshotHandler destroySnapshotHandler = new DeleteSnapshotHandler(destroySnapshotRequest.getId(), null);
        new RemoteConnection(destroySnapshotRequest.getId(), destroySnapshotHandler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(EXECUTE_TIMEOUT)
                .send(new Transporter(transporterHostInfo), destroySnapshotRequest, null);
        return destroySnapshotHandler.getSnapshots();
    }
}
