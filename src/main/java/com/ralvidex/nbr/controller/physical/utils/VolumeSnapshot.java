/*
 * Creates snapshots of a backup job's source volumes through one remote CREATE_SNAPSHOT request,
 * records them in the job's state, and can wrap the request in the host's pre-freeze and post-thaw
 * steps. Both create overloads follow the same path. They split mapped volumes into skipped,
 * snapshot-capable and unsupported sets, store the skipped list on the state, and run pre-freeze
 * when quiescing. They then send the request, match each returned snapshot to its requested
 * volume, report it to the watchdog and add it to the state. Post-thaw runs from a finally block
 * only while the state's pre-freeze exit code reads 0. The file-level overload also repoints disk
 * source folders into the snapshots, and the delete methods hand off to ExecutionState.
 */
package com.ralvidex.nbr.controller.physical.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.execution.PhysicalActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.remote.CreateSnapshotHandler;
import com.ralvidex.nbr.controller.physical.state.ExecutionState;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state: every member is static, and callers pass in the ticket and the backup
 * state to read and update.
 */
public class VolumeSnapshot {
    /**
     * Path of an LVM (logical volume) device file, {@code /dev/<volume_group>/<logical_volume>}.
     * The first capture group is the volume group name.
     */
    private static final Pattern LVM_VOLUME_PATH = Pattern.compile("^/dev/([^/]+)/[^/]+$");

    /**
     * Returns true when the job's own volume mapping has no entry for the volume, or the entry's
     * process flag is false. Only PhysicalBackupJob and FileLevelBackupJob are accepted; any other
     * job type ends in an INTERNAL_ERROR ActionException, so every caller inherits that
     * precondition.
     */
    private static boolean skipSourceVolume(StatefulJob job, String volume) throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return !((PhysicalBackupJob) job).getVolumeMapping().containsKey(volume) || !((PhysicalBackupJob) job).getVolumeMapping().get(volume).getProcess();
        } else if (job instanceof FileLevelBackupJob) {
            return !((FileLevelBackupJob) job).getVolumeMapping().containsKey(volume) || !((FileLevelBackupJob) job).getVolumeMapping().get(volume).getProcess();
        }
        //internal error
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Block-level variant. When isCheckUnsupportedVolume is false, volumes with snapshot creation
     * turned off are still left out of the request, but no error notification is posted.
     */
    public static void create(PhysicalJobTicket ticket, BackupState state, boolean useQuiescing, boolean isCheckUnsupportedVolume) throws ActionException {
        List<PrimaryProtocol.VolumeHint> volumes = new ArrayList<>();
        List<PrimaryProtocol.VolumeHint> skippedVolumes = new ArrayList<>();
        boolean hasUnsupportedVolume = false;

        // Each mapped volume lands in exactly one bucket. For example, with A (processed, snapshot
        // on), B (not processed) and C (processed, snapshot off), the result is volumes [A] and
        // skipped [B], and hasUnsupportedVolume becomes true because of C.
        for (final String volumeId : ticket.getBackupJob().getVolumeMapping().keySet()) {
            final VolumeMappingInfo volumeInfo = ticket.getBackupJob().getVolumeMapping().get(volumeId);

            if (skipSourceVolume(ticket.getJob(), volumeId)) {
                skippedVolumes.add(PrimaryProtocol.VolumeHint.newBuilder().setId(volumeId).setPath(volumeInfo.getPath()).build());
            } else if (volumeInfo.getCreateSnapshot()) {
                PrimaryProtocol.VolumeHint.Builder builder = PrimaryProtocol.VolumeHint.newBuilder().setId(volumeId)
                    .setPath(volumeInfo.getPath());
                // Only non-Windows hosts get a snapshot size in the request; Windows requests
                // carry the app-aware flag set further down instead.
                if (!ticket.getHostInfo().isWindows()) {
                    builder.setSnapshotSize(ticket.getSnapshotSize());
                }

                volumes.add(builder.build());
            } else {
                hasUnsupportedVolume = true;
            }
        }

        // The skipped list is stored before any freeze or remote call, so the state has it even
        // when snapshot creation later fails.
        state.setSkippedVolumes(skippedVolumes);

        if (hasUnsupportedVolume && isCheckUnsupportedVolume) {
            // The notification carries no hints and is posted at most once, however many volumes
            // have snapshot creation turned off.
            ticket.getEvent().create(NotificationService.ID.error244, new Hint[0]).post();
        }

        // Pre-freeze runs before the empty check, so quiescing happens even when no volume ends up
        // in the request.
        if (useQuiescing) {
            preFreeze(ticket, state);
        }

        // This return sits outside the try, so the finally block's post-thaw is not reached when
        // every volume was skipped or unsupported.
        if (volumes.isEmpty()) {
            return;
        }

        try {
            // The request id joins the ticket UUID and the state's next remote call index with a
            // hyphen, for example "u-3". The same id is passed to both the handler and the
            // connection.
            PrimaryProtocol.Request.Builder createSnapshotRequest = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.CREATE_SNAPSHOT.getCode()).addAllVolumes(volumes);

            if (ticket.getHostInfo().isWindows()) {
                createSnapshotRequest.setFlags(PrimaryProtocolExtender.getAppAwareFlag(useQuiescing));
            }

            // The handler gathers the snapshots the source host returns and reports progress
            // through the ticket; its list is read once send has returned.
            CreateSnapshotHandler createSnapshotHandler = new CreateSnapshotHandler(createSnapshotRequest.getId(), ticket.getProgress());

            final Transporter sourceTransporter = new Transporter(ticket.getSourceTransporter().getInfo());
            // The cast requires the job to implement SupportsDirectConnectProxyTransporterInfo, or
            // the language throws ClassCastException. The proxy info is applied only when the job
            // supplies one.
            if(Objects.nonNull(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo())) {
                sourceTransporter.getInfo().setTransporterHostProxyInfo(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo());
            }

            new RemoteConnection(createSnapshotRequest.getId(), createSnapshotHandler)
                .send(sourceTransporter , createSnapshotRequest, ticket.getStopToken());

            // Each returned snapshot is rebuilt into a new hint. Its id comes from the response,
            // its path from the requested volume with the same id, and the snapshot id and
            // snapshot path are copied only when the response has them.
            for (PrimaryProtocol.VolumeHint snapshot : createSnapshotHandler.getSnapshots()) {
                PrimaryProtocol.VolumeHint.Builder builder = PrimaryProtocol.VolumeHint.newBuilder().setId(snapshot.getId());

                PrimaryProtocol.VolumeHint correspondingVolume = null;
                for (PrimaryProtocol.VolumeHint volume : volumes) {
                    if (volume.getId().equals(snapshot.getId())) {
                        correspondingVolume = volume;
                        break;
                    }
                }

                // A snapshot whose id was never requested raises INTERNAL_ERROR. The catch below
                // receives it: with quiescing it becomes VOLUME_SNAPSHOT_CREATION_FAILED, and
                // without quiescing it is logged and rethrown.
                if (correspondingVolume == null) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }

                if (correspondingVolume.hasPath()) {
                    builder.setPath(correspondingVolume.getPath());
                }

                if (snapshot.hasSnapshotId()) {
                    builder.setSnapshotId(snapshot.getSnapshotId());
                }

                if (snapshot.hasSnapshotPath()) {
                    builder.setSnapshotPath(snapshot.getSnapshotPath());
                }

                PrimaryProtocol.VolumeHint newSnapshot = builder.build();
                // Windows snapshots are reported by snapshot id and others by snapshot path. The
                // report comes before addSnapshot, so a failing report keeps the snapshot out of
                // the state.
                ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.VOLUME, newSnapshot.getId(), Constants.TYPE.VOLUME_SNAPSHOT, ticket.getHostInfo().isWindows() ? newSnapshot.getSnapshotId() : newSnapshot.getSnapshotPath(), RoleHint.source()));

                state.addSnapshot(newSnapshot);
            }

            // The exit code is set to 0 only for a complete run. For example, 2 requested and 2
            // returned with no unsupported volume sets it; 2 requested and 1 returned leaves it
            // unchanged.
            if (volumes.size() == createSnapshotHandler.getSnapshots().size() && !hasUnsupportedVolume) {
                state.setPreFreezeExitCode(0);
            }
        } catch (ActionException ex) {
            // With quiescing, every failure leaves as a PhysicalActionException. Three transporter
            // reasons map to their own physical reasons; any other reason is logged as a warning
            // and reported as snapshot creation failure.
            if (useQuiescing) {
                switch (ex.getReason()) {
                    case TRANSPORTER_SOURCE_HOST_NO_VSS_SERVICE:
                        throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.VSS_SERVICE_NOT_AVAILABLE, ex);
                    case TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT:
                        throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.NO_FREE_SPACE_FOR_SNAPSHOT, ex);
                    case TRANSPORTER_SNAPSHOT_OPERATION_FAILED:
                        throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.VOLUME_SNAPSHOT_CREATION_FAILED, ex);
                    default: {
                        PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, "Cannot create volume snapshots");
                        PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, ex);
                        throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.VOLUME_SNAPSHOT_CREATION_FAILED, ex);
                    }
                }
            } else {
                // Without quiescing, only the non-Windows out-of-space case is absorbed: it is
                // logged and the PM004 notification is posted. Every other failure is logged at
                // debug level and rethrown unchanged.
                if (isNoFreeSpaceForSnapshot(ticket, ex)) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, "Cannot create volume snapshots");
                    PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, ex);
                    notifyBackupWithoutSnapshots(ticket);
                } else {
                    PluginInfoService.getService().debug(PluginInfoService.Component.PHYSICAL, "Cannot create volume snapshots");
                    PluginInfoService.getService().debug(PluginInfoService.Component.PHYSICAL, ex);
                    throw ex;
                }
            }
        } finally {
            // Because this is a finally block, thaw also follows a failed or rethrown creation. An
            // exception thrown by postThaw here would replace the one already propagating.
            if (useQuiescing && state.getPreFreezeExitCode() == 0) {
                postThaw(ticket, state);
            }
        }
    }

    /**
     * True only when the reason is missing free space for a snapshot, host info is present, and
     * the host is not Windows; a null host info gives false.
     */
    static boolean isNoFreeSpaceForSnapshot(PhysicalJobTicket ticket, ActionException ex) {
        final CollectHostInfoResponse hostInfo = ticket.getHostInfo();
        return ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT == ex.getReason() && hostInfo != null && !hostInfo.isWindows();
    }

    /**
     * Posts the PM004 notification about backup without snapshots, listing the volume groups
     * of the backed up volumes.
     */
    public static void notifyBackupWithoutSnapshots(PhysicalJobTicket ticket) throws ActionException {
        // The single string hint is the joined text from resolveVolumeGroups. An ActionException
        // from its skip check propagates out of this method.
        ticket.getEvent().create(NotificationService.ID.pm004, new Hint[]{StringHint.of(resolveVolumeGroups(ticket))}).post();
    }

    /**
     * Lists volume groups of the backed up volumes, preferring the names collected in the
     * host info and otherwise extracting the names from the LVM device paths.
     *
     * @return volume group names, followed by paths of snapshot volumes whose group could not be
     *         resolved, separated with comma and space
     */
    static String resolveVolumeGroups(final PhysicalJobTicket ticket) throws ActionException {
        // Maps device paths to volume group names from host info. Entries with an empty or null
        // path or group name are ignored, putIfAbsent keeps the first name when a path repeats,
        // and a null host info leaves the map empty so every path is parsed instead.
        final Map<String, String> hostInfoGroups = new HashMap<>();
        final CollectHostInfoResponse hostInfo = ticket.getHostInfo();
        if (hostInfo != null) {
            for (final CollectHostInfoResponse.Volume volume : hostInfo.getVolumes()) {
                if (isNotEmpty(volume.getPath()) && isNotEmpty(volume.getVgName())) {
                    hostInfoGroups.putIfAbsent(volume.getPath(), volume.getVgName());
                }
            }
        }
        // TreeSets sort the names and drop duplicates, so two volumes in group "rhel" produce one
        // "rhel".
        final Set<String> groups = new TreeSet<>();
        final Set<String> unresolvedVolumePaths = new TreeSet<>();
        for (final Map.Entry<String, VolumeMappingInfo> entry : ticket.getBackupJob().getVolumeMapping().entrySet()) {
            // Volumes that create skips are left out here too, so the notification names only
            // volumes that are actually processed.
            if (skipSourceVolume(ticket.getJob(), entry.getKey())) {
                continue;
            }
            final String path = entry.getValue().getPath();
            // A host info entry wins over path parsing, even when the path would parse to a
            // different group.
            final String group = hostInfoGroups.containsKey(path) ? hostInfoGroups.get(path) : volumeGroupOf(path);
            if (group != null) {
                groups.add(group);
            } else if (Boolean.TRUE.equals(entry.getValue().getCreateSnapshot())) {
                //report paths of snapshot volumes whose volume group cannot be resolved
                unresolvedVolumePaths.add(path);
            }
        }
        // Sorted group names come first, followed by sorted unresolved paths. For example, groups
        // {rhel, data} and unresolved {/dev/sdb1} give "data, rhel, /dev/sdb1"; with nothing
        // collected the result is an empty string.
        final List<String> names = new ArrayList<>(groups);
        names.addAll(unresolvedVolumePaths);
        return String.join(", ", names);
    }

    /**
     * Extracts a volume group name out of a path of an LVM (logical volume) device file.
     *
     * @param path device path, e.g. {@code /dev/rhel/root}
     * @return the volume group name (first path component after {@code /dev}), or {@code null}, if the path
     * does not match the LVM device file paths or lies under {@code /dev/mapper}
     */
    static String volumeGroupOf(final String path) {
        // A null path is matched as an empty string, which the pattern rejects, so the method
        // returns null.
        final Matcher matcher = LVM_VOLUME_PATH.matcher(path == null ? "" : path);
        // Examples: "/dev/rhel/root" gives "rhel"; "/dev/mapper/rhel-root" gives null; "/dev/sda1"
        // gives null because it has only one component after /dev; "/dev/a/b/c" gives null because
        // it has too many.
        return matcher.matches() && !"mapper".equals(matcher.group(1)) ? matcher.group(1) : null;
    }

    private static boolean isNotEmpty(final String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * File-level variant. It reads the file-level job's mapping, applies no proxy info, and
     * rewrites disk source folders after each snapshot. Without quiescing it also absorbs every
     * failure instead of rethrowing.
     */
    public static void create(PhysicalJobTicket ticket, FileLevelBackupState state, boolean useQuiescing, boolean isCheckUnsupportedVolume) throws ActionException {
        List<PrimaryProtocol.VolumeHint> volumes = new ArrayList<>();
        List<PrimaryProtocol.VolumeHint> skippedVolumes = new ArrayList<>();
        boolean hasUnsupportedVolume = false;

        for (final String volumeId : ticket.getFileLevelBackupJob().getVolumeMapping().keySet()) {
            final VolumeMappingInfo volumeInfo = ticket.getFileLevelBackupJob().getVolumeMapping().get(volumeId);

            if (skipSourceVolume(ticket.getJob(), volumeId)) {
                skippedVolumes.add(PrimaryProtocol.VolumeHint.newBuilder().setId(volumeId).setPath(volumeInfo.getPath()).build());
            } else if (volumeInfo.getCreateSnapshot()) {
                PrimaryProtocol.VolumeHint.Builder builder = PrimaryProtocol.VolumeHint.newBuilder().setId(volumeId)
                    .setPath(volumeInfo.getPath());
                if (!ticket.getHostInfo().isWindows()) {
                    builder.setSnapshotSize(ticket.getSnapshotSize());
                }
                volumes.add(builder.build());
            } else {
                hasUnsupportedVolume = true;
            }
        }

        state.setSkippedVolumes(skippedVolumes);

        if (hasUnsupportedVolume && isCheckUnsupportedVolume) {
            ticket.getEvent().create(NotificationService.ID.error244, new Hint[0]).post();
        }

        if (useQuiescing) {
            preFreeze(ticket, state);
        }

        if (volumes.isEmpty()) {
            return;
        }

        try {
            PrimaryProtocol.Request.Builder createSnapshotRequest = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.CREATE_SNAPSHOT.getCode()).addAllVolumes(volumes);

            if (ticket.getHostInfo().isWindows()) {
                createSnapshotRequest.setFlags(PrimaryProtocolExtender.getAppAwareFlag(useQuiescing));
            }

            CreateSnapshotHandler createSnapshotHandler = new CreateSnapshotHandler(createSnapshotRequest.getId(), ticket.getProgress());

            // The transporter is built from the source transporter info as it is, with no proxy
            // override.
            new RemoteConnection(createSnapshotRequest.getId(), createSnapshotHandler)
                .send(new Transporter(ticket.getSourceTransporter().getInfo()), createSnapshotRequest, ticket.getStopToken())
            ;

            for (PrimaryProtocol.VolumeHint snapshot : createSnapshotHandler.getSnapshots()) {
                PrimaryProtocol.VolumeHint.Builder builder = PrimaryProtocol.VolumeHint.newBuilder().setId(snapshot.getId());

                PrimaryProtocol.VolumeHint correspondingVolume = null;
                for (PrimaryProtocol.VolumeHint volume : volumes) {
                    if (volume.getId().equals(snapshot.getId())) {
                        correspondingVolume = volume;
                        break;
                    }
                }

                if (correspondingVolume == null) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }

                if (correspondingVolume.hasPath()) {
                    builder.setPath(correspondingVolume.getPath());
                }

                if (snapshot.hasSnapshotId()) {
                    builder.setSnapshotId(snapshot.getSnapshotId());
                }

                if (snapshot.hasSnapshotPath()) {
                    builder.setSnapshotPath(snapshot.getSnapshotPath());
                }

                PrimaryProtocol.VolumeHint newSnapshot = builder.build();
                ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.VOLUME, newSnapshot.getId(), Constants.TYPE.VOLUME_SNAPSHOT, ticket.getHostInfo().isWindows() ? newSnapshot.getSnapshotId() : newSnapshot.getSnapshotPath(), RoleHint.source()));


                state.addSnapshot(newSnapshot);

                // This lookup always finds an entry, because the matching step above confirmed the
                // id was requested, and every requested id came from this same mapping.
                VolumeMappingInfo volumeInfo = ticket.getFileLevelBackupJob().getVolumeMapping().get(newSnapshot.getId());
                HashMap<String, String> folders = volumeInfo.getFolders();

                // A null folder map, or a disk whose current source is null, ends the loop for
                // this snapshot with break, so later disks are not examined for it.
                for (DiskState folder : state.getSortedbyLabelCurrentDisksState()) {
                    String currentFolder = folder.getSourceCurrent();
                    if (folders == null || currentFolder == null) {
                        break;
                    }

                    if (ticket.getHostInfo().isWindows()) {
                        // The key is the current folder with backslashes turned into slashes and
                        // its last character dropped. For example, "C:\Data\" (8 characters)
                        // becomes "C:/Data/" and then "C:/Data". The replacement keeps the length,
                        // so the original length is valid. A missing key leaves the disk
                        // unchanged.
                        String fixFolder = folders.get(currentFolder.replace("\\", "/").substring(0, currentFolder.length() - 1));
                        if (fixFolder == null) {
                            continue;
                        }

                        // A mapped value of at least two non-blank characters appends the current
                        // folder from index 2 after the snapshot path and a fixed literal, so
                        // "C:\Data\" contributes "\Data\". Shorter values get a fixed suffix
                        // literal instead.
                        if (fixFolder.trim().length() >= 2) {
                            folder.setSourceCurrent(newSnapshot.getSnapshotPath() + "/\\\\\\/" + currentFolder.substring(2));
                        } else {
                            folder.setSourceCurrent(newSnapshot.getSnapshotPath() + "\\/\\\\\\/.\\");
                        }
                    } else {
                        // On other hosts the key is the current folder minus its last character,
                        // with no separator change; for example, "/home/" looks up "/home".
                        String fixFolder = folders.get(currentFolder.substring(0, currentFolder.length() - 1));
                        if (fixFolder == null) {
                            continue;
                        }

                        // A non-blank mapped value, rather than the current folder, is appended
                        // after the snapshot path and a fixed literal; a blank value gets a fixed
                        // suffix literal.
                        if (fixFolder.trim().length() > 0) {
                            folder.setSourceCurrent(newSnapshot.getSnapshotPath() + "/\\\\\\" + fixFolder);
                        } else {
                            folder.setSourceCurrent(newSnapshot.getSnapshotPath() + "/\\\\\\/.");
                        }
                    }
                }
            }

            // Uses the same completeness rule as the block-level variant: the exit code is set
            // only when the counts match and no volume was unsupported.
            if (volumes.size() == createSnapshotHandler.getSnapshots().size() && !hasUnsupportedVolume) {
                state.setPreFreezeExitCode(0);
            }
        } catch (ActionException ex) {
            if (useQuiescing) {
                switch (ex.getReason()) {
                    case TRANSPORTER_SOURCE_HOST_NO_VSS_SERVICE:
                        throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.VSS_SERVICE_NOT_AVAILABLE, ex);
                    case TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT:
                        throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.NO_FREE_SPACE_FOR_SNAPSHOT, ex);
                    case TRANSPORTER_SNAPSHOT_OPERATION_FAILED:
                        throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.VOLUME_SNAPSHOT_CREATION_FAILED, ex);
                    default: {
                        PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, "Cannot create volume snapshots");
                        PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, ex);
                        throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.VOLUME_SNAPSHOT_CREATION_FAILED, ex);
                    }
                }

            } else {
                // Every failure is swallowed here, including the INTERNAL_ERROR for an unmatched
                // snapshot. Snapshots and folder rewrites made before the failure stay in the
                // state.
                PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, "Cannot create volume snapshots");
                PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, ex);
            }
        } finally {
            if (useQuiescing && state.getPreFreezeExitCode() == 0) {
                postThaw(ticket, state);
            }
        }
    }

    /**
     * Chooses the Windows or Linux pre-freeze routine from the ticket's host info; the file-level
     * overload below uses the same dispatch.
     */
    private static void preFreeze(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        if (ticket.getHostInfo().isWindows()) {
            ExecutionState.preFreezeWindows(ticket, state);
        } else {
            ExecutionState.preFreezeLinux(ticket, state);
        }
    }

    private static void preFreeze(PhysicalJobTicket ticket, FileLevelBackupState state) throws ActionException {
        if (ticket.getHostInfo().isWindows()) {
            ExecutionState.preFreezeWindows(ticket, state);
        } else {
            ExecutionState.preFreezeLinux(ticket, state);
        }
    }

    /**
     * Chooses the Windows or Linux post-thaw routine from host info, mirroring preFreeze so each
     * thaw matches the platform that froze.
     */
    private static void postThaw(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        if (ticket.getHostInfo().isWindows()) {
            ExecutionState.postThawWindows(ticket, state);
        } else {
            ExecutionState.postThawLinux(ticket, state);
        }
    }

    private static void postThaw(PhysicalJobTicket ticket, FileLevelBackupState state) throws ActionException {
        if (ticket.getHostInfo().isWindows()) {
            ExecutionState.postThawWindows(ticket, state);
        } else {
            ExecutionState.postThawLinux(ticket, state);
        }
    }

    /**
     * Returns the result of ExecutionState.delete for the file-level state unchanged.
     */
    public static boolean delete(JobTicket ticket, FileLevelBackupState state) throws ActionException {
        return ExecutionState.delete(ticket, state);
    }

    /**
     * Returns the result of ExecutionState.delete for the block-level state unchanged.
     */
    public static boolean delete(JobTicket ticket, final BackupState state) throws ActionException {
        return ExecutionState.delete(ticket, state);
    }

    /**
     * Removes the given snapshots through the transporter host and returns the list ExecutionState
     * hands back.
     */
    public static List<PrimaryProtocol.VolumeHint> delete(final TransporterHostInfo transporterHostInfo, final List<PrimaryProtocol.VolumeHint> snapshots, final String requestUuid) throws ActionException {
        return ExecutionState.delete(transporterHostInfo, snapshots, null);
    }
}
