/*
 * Holds the per-job state of a physical backup and converts it to and from a protobuf stored form.
 * There are two stored forms: one with only the disks, previous recovery point, block size and
 * compression flag, and one that adds the active-run state. The active-run state covers the step,
 * current disks, the remote call counter, snapshot hints, skipped volumes and the pre-freeze
 * marker. Static helpers quiesce the source host before snapshotting. A Windows host is reached
 * with a remote EXECUTE request and any other host with a Task built from the transporter's SSH
 * port and credentials. Each successful freeze sets the marker to 1, toStorage() saves it, and
 * delete() later thaws the host if the marker is 1. delete() then destroys the recorded snapshots
 * and reports each one to the watchdog as removed or obsolete.
 */
package com.ralvidex.nbr.controller.physical.state;

import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.execution.PhysicalActionException;
import com.ralvidex.nbr.controller.physical.remote.DeleteSnapshotHandler;
import com.ralvidex.nbr.controller.physical.utils.Task;
import com.ralvidex.nbr.controller.remote.ExecutionSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.HostUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * Extends the generic execution state with DiskState disks, adding snapshot bookkeeping and the
 * freeze, thaw and snapshot-destroy calls made on the source transporter.
 */
public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {

    /**
     * Used as the write timeout of every remote connection here, while EXECUTE_TIMEOUT is the idle
     * timeout and, times 1000, the task completion timeout in milliseconds (300 * 1000 = 300000).
     */
    private static final int CONNECT_TIMEOUT = 30;  // 30 seconds
    private static final int EXECUTE_TIMEOUT = 300; // 5 minutes
    /*** activeState ***/
    protected transient List<PrimaryProtocol.VolumeHint> snapshots = new ArrayList<>();
    /**
     * Filled through setSkippedVolumes(); like the snapshot list it is written to the active state
     * only when non-null and is restored only when the stored list is non-empty.
     */
    protected transient List<PrimaryProtocol.VolumeHint> skippedVolumes = new ArrayList<>();
    /**
     * Neither cartridge UUID is written by toStorage(), so after a reload through fromBytes() both
     * are null until set again.
     */
    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;

    /**
     * This value is stored by toStorage(), so after a reload delete() still thaws a freeze made
     * before the reload.
     */
    private transient int preFreezeExitCode;
    /**
     * Written into the active state on every toStorage() call, but restored only when the stored
     * message has the field, so an old record leaves the current value.
     */
    protected transient boolean allowHotAdd;

    public List<PrimaryProtocol.VolumeHint> getSnapshots() {
        return snapshots;
    }

    public ExecutionState setSnapshots(List<PrimaryProtocol.VolumeHint> snapshots) {
        this.snapshots = snapshots;
        return this;
    }

    /**
     * Appends to the live list, so it fails with a NullPointerException if delete() or
     * setSnapshots(null) has set the list to null.
     */
    public ExecutionState addSnapshot(PrimaryProtocol.VolumeHint snapshot) {
        snapshots.add(snapshot);
        return this;
    }

    public List<PrimaryProtocol.VolumeHint> getSkippedVolumes() {
        return skippedVolumes;
    }

    public ExecutionState setSkippedVolumes(List<PrimaryProtocol.VolumeHint> skippedVolumes) {
        this.skippedVolumes = skippedVolumes;
        return this;
    }

    public String getSourceCartridgeUuid() {
        return sourceCartridgeUuid;
    }

    public void setSourceCartridgeUuid(String sourceCartridgeUuid) {
        this.sourceCartridgeUuid = sourceCartridgeUuid;
    }

    public String getTargetCartridgeUuid() {
        return targetCartridgeUuid;
    }

    public void setTargetCartridgeUuid(String targetCartridgeUuid) {
        this.targetCartridgeUuid = targetCartridgeUuid;
    }

    /*** disks ***/

    @Override
    public DiskState newDisk() {
        return new DiskState();
    }

    /*** convert to/from ***/

    @SuppressWarnings({"Duplicates"})
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
        // Builds only the long-lived part: retained compression (written only when true), all
        // entries of disks, and the previous recovery point and block size when non-null. It has
        // no active state and no reverse-connect flag.
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();
        if (allowRetainCompression) {
            state.setAllowRetainCompression(true);
        }
        for (DiskState disk : disks.values()) {
            state.addDisks(disk.toStorageNoIntermediate());
        }
        if (previousRecoveryPoint != null) {
            state.setPreviousRecoveryPoint(previousRecoveryPoint);
        }
        if (previousBlockSize != null) {
            state.setPreviousBlockSize(previousBlockSize);
        }
        return state;
    }

    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        // Collects the in-progress run into ActiveState, and the result is
        // toStorageNoIntermediate() plus that active state and the reverse-connect mode.
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        active.setStep(step);
        active.setAllowHotAdd(allowHotAdd);
        active.setFirstRun(isFirstRun);
        active.setMappingCompleted(isMappingCompleted);
        // The counter that feeds request ids such as "<ticket uuid>-<index>" is saved, so a
        // reloaded state goes on from the saved value instead of its default.
        active.setRemoteCallIndex(remoteCallIndex);
        active.setPreFreezeExitCode(getPreFreezeExitCode());
        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }
        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }
        if (null != currentBlockSize) {
            active.setCurrentBlockSize(currentBlockSize);
        }
        if (null != createdSnapshotTime) {
            active.setCreatedSnapshotMillis(createdSnapshotTime.getMillis());
        }
        // The current disks go into the active state, apart from the disks list written by
        // toStorageNoIntermediate().
        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }

        // After delete() has set snapshots to null nothing is added here, so a reload yields an
        // empty stored list and the default empty list stays in place.
        if (snapshots != null) {
            active.addAllSnapshots(toStorage(snapshots));
        }
        if (skippedVolumes != null) {
            active.addAllSkippedVolumes(toStorage(skippedVolumes));
        }
        return toStorageNoIntermediate()
            .setReverseConnectMode(useReverseConnection)
            .setActive(active);
    }

    /**
     * Copies each of the four optional fields only when set, so an unset id or path stays unset in
     * the stored message instead of becoming a default value; the list keeps the input order.
     */
    protected static List<StoredStateProtocol.ExecutionState.ActiveState.VolumeHint> toStorage(List<PrimaryProtocol.VolumeHint> volumeHints) {
        List<StoredStateProtocol.ExecutionState.ActiveState.VolumeHint> storageVolumeHints = new ArrayList<>(volumeHints.size());
        for (PrimaryProtocol.VolumeHint volumeHint : volumeHints) {
            StoredStateProtocol.ExecutionState.ActiveState.VolumeHint.Builder builder =
                StoredStateProtocol.ExecutionState.ActiveState.VolumeHint.newBuilder();
            if (volumeHint.hasId()) {
                builder.setId(volumeHint.getId());
            }
            if (volumeHint.hasPath()) {
                builder.setPath(volumeHint.getPath());
            }
            if (volumeHint.hasSnapshotId()) {
                builder.setSnapshotId(volumeHint.getSnapshotId());
            }
            if (volumeHint.hasSnapshotPath()) {
                builder.setSnapshotPath(volumeHint.getSnapshotPath());
            }
            storageVolumeHints.add(builder.build());
        }
        return storageVolumeHints;
    }

    /**
     * The reverse of toStorage(List): the same four fields copied only when present, with order
     * kept.
     */
    protected static List<PrimaryProtocol.VolumeHint> fromStorage(List<StoredStateProtocol.ExecutionState.ActiveState.VolumeHint> storageVolumeHints) {
        List<PrimaryProtocol.VolumeHint> volumeHints = new ArrayList<>(storageVolumeHints.size());
        for (StoredStateProtocol.ExecutionState.ActiveState.VolumeHint storageVolumeHint : storageVolumeHints) {
            PrimaryProtocol.VolumeHint.Builder builder = PrimaryProtocol.VolumeHint.newBuilder();
            if (storageVolumeHint.hasId()) {
                builder.setId(storageVolumeHint.getId());
            }
            if (storageVolumeHint.hasPath()) {
                builder.setPath(storageVolumeHint.getPath());
            }
            if (storageVolumeHint.hasSnapshotId()) {
                builder.setSnapshotId(storageVolumeHint.getSnapshotId());
            }
            if (storageVolumeHint.hasSnapshotPath()) {
                builder.setSnapshotPath(storageVolumeHint.getSnapshotPath());
            }
            volumeHints.add(builder.build());
        }
        return volumeHints;
    }

    /**
     * Fills the given state in place and returns it, and the flags are only ever switched on. A
     * stored false for first run, mapping, reverse connect or retained compression leaves whatever
     * the passed state already holds.
     */
    @SuppressWarnings({"Duplicates"})
    public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage) {
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }
        // Uses addDiskState for saved disks and addCurrentDisk for the active current disks, so
        // the two stored lists go back to their separate collections.
        for (int i = 0; i < storage.getDisksCount(); ++i) {
            DiskState disk = new DiskState();
            DiskState.fromStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);
        }
        if (storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }
        if (storage.hasPreviousBlockSize()) {
            state.setPreviousBlockSize(storage.getPreviousBlockSize());
        }
        // activeState
        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            // The step is taken even when unset, because getStep() then yields the message
            // default.
            state.setStep(active.getStep());
            if (active.hasAllowHotAdd()) {
                state.setAllowHotAdd(active.getAllowHotAdd());
            }
            if (active.getFirstRun()) {
                state.setFirstRun();
            }
            if (active.getMappingCompleted()) {
                state.setMappingCompleted();
            }
            if (active.hasRemoteCallIndex()) {
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            }
            if (active.hasPreFreezeExitCode()) {
                state.setPreFreezeExitCode(active.getPreFreezeExitCode());
            }
            if (active.hasRecoveryPoint()) {
                state.setRecoveryPoint(active.getRecoveryPoint());
            }
            if (active.hasRollbackPoint()) {
                state.setRollbackPoint(active.getRollbackPoint());
            }
            if (active.hasCurrentBlockSize()) {
                state.setCurrentBlockSize(active.getCurrentBlockSize());
            }
            if (active.hasCreatedSnapshotMillis()) {
                state.setCreatedSnapshotTime(new DateTime(active.getCreatedSnapshotMillis()));
            }
            for (int i = 0; i < active.getCurrentDisksCount(); ++i) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }

            // An empty stored list leaves the state's own list, which is an empty ArrayList on a
            // fresh object, so a delete() after reload finds nothing to destroy.
            if (!active.getSnapshotsList().isEmpty()) {
                state.setSnapshots(fromStorage(active.getSnapshotsList()));
            }
            if (!active.getSkippedVolumesList().isEmpty()) {
                state.setSkippedVolumes(fromStorage(active.getSkippedVolumesList()));
            }
        }
        return state;
    }

    public byte[] toBytesNoIntermediate() {
        return (toStorageNoIntermediate().build()).toByteArray();
    }

    public byte[] toBytes() {
        return (toStorage().build()).toByteArray();
    }

    public static ExecutionState fromBytes(ExecutionState state, byte[] bytes) throws GenericException {
        // With no stored bytes the state is treated as a new run: it is marked as first run and
        // otherwise left as constructed.
        if (null == bytes) {
            state.setFirstRun();
            return state;
        }
        try {
            // Any parse or restore failure, not only protobuf errors, is wrapped in
            // GenericException.
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    public boolean allowHotAdd() {
        return this.allowHotAdd;
    }

    public void setAllowHotAdd(boolean allowHotAdd) {
        this.allowHotAdd = allowHotAdd;
    }

    /**
     * Runs the OS pre-freeze script on a Windows source host through one EXECUTE request, with the
     * transporter's user and password added only when non-null.
     */
    public static void preFreezeWindows(JobTicket ticket, ExecutionState state) throws ActionException {
        PrimaryProtocol.Request.ExecuteRequest.Builder preFreezeCmd = PrimaryProtocol.Request.ExecuteRequest.newBuilder();
        preFreezeCmd.setScript(ByteString.copyFromUtf8(getPreFreezeCommand(ticket, state)));
        if (ticket.getSourceTransporter().getUsername() != null) {
            preFreezeCmd.setUser(ticket.getSourceTransporter().getUsername());
        }
        if (ticket.getSourceTransporter().getPassword() != null) {
            preFreezeCmd.setPassword(ticket.getSourceTransporter().getPassword());
        }
        PrimaryProtocol.Request.Builder preFreezeRequest = PrimaryProtocol.Request.newBuilder()
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setCommand(PrimaryProtocolExtender.Command.EXECUTE.getCode())
            .setExecute(preFreezeCmd);

        // The script output is buffered so that it can be matched against "missing" and logged
        // with the exit code on failure.
        ByteArrayOutputStream preFreezeOutput = new ByteArrayOutputStream();
        ExecutionSessionHandler preFreezeHandler = new ExecutionSessionHandler(preFreezeRequest.getId(), preFreezeOutput, null);
        ActionException actionException = null;
        try {
            Transporter sourceTransporter = new Transporter(ticket.getSourceTransporter().getInfo());
            // The job's proxy info is copied onto a Transporter built from the source info, so the
            // request goes through that proxy when the job has one.
            if (Objects.nonNull(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo())) {
                sourceTransporter.getInfo().setTransporterHostProxyInfo(((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo());
            }
            // The ticket's stop token is passed so that a stopped job can end the request; the
            // post-thaw and destroy calls pass null instead.
            new RemoteConnection(preFreezeRequest.getId(), preFreezeHandler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(EXECUTE_TIMEOUT)
                .send(sourceTransporter, preFreezeRequest, ticket.getStopToken());
        } catch (ActionException ex) {
            actionException = ex;
        }
        String output = preFreezeOutput.toString();
        // A trimmed output of exactly "missing" ends the method without an error, even when the
        // send failed, and without setting the freeze marker, so delete() will not run a
        // post-thaw.
        if (output.trim().equals("missing")) {
            return;
        } else {
            if (actionException != null) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, "Pre-freeze script exit code: {0}, output:\n{1}", preFreezeHandler.getExitCode(), output);
                throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED, actionException);
            }
        }
        // Reached only when the send succeeded; marking 1 is what makes delete() thaw the host
        // later.
        state.setPreFreezeExitCode(1);
    }

    private static String getPreFreezeCommand(JobTicket ticket, ExecutionState state) throws ActionException {
        // The command comes from the host's OS name alone; an ActionException here goes through
        // unwrapped, as the call sites build the command outside their try blocks.
        return HostUtils.getPreFreezeCommand(ticket.getHostInfo().getOsName());
    }

    public int getPreFreezeExitCode() {
        return preFreezeExitCode;
    }

    public void setPreFreezeExitCode(int preFreezeExitCode) {
        this.preFreezeExitCode = preFreezeExitCode;
    }

    /**
     * Runs the pre-freeze script on a non-Windows source host as a privileged command of a Task.
     */
    public static void preFreezeLinux(JobTicket ticket, ExecutionState state) throws ActionException {
        Transporter transporter = ticket.getSourceTransporter();

        Task preFreeze;
        // Proxy info is read only when the job implements the proxy interface, otherwise it is
        // null.
        TransporterHostProxyInfo transporterHostProxyInfo = ticket.getJob() instanceof SupportsDirectConnectProxyTransporterInfo ? ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo() : null;
        // Four Task forms: key with key password, or plain password, each with or without the
        // proxy.
        if (null != ticket.getSourceTransporter().getPrivateKey()) {
            if (Objects.nonNull(transporterHostProxyInfo)) {
                preFreeze = new Task("preFreeze", transporter.getHost(), transporter.getSshPort(), transporter.getUsername(), transporter.getPrivateKey(), transporter.getKeyPassword(), transporterHostProxyInfo);
            } else {
                preFreeze = new Task("preFreeze", transporter.getHost(), transporter.getSshPort(), transporter.getUsername(), transporter.getPrivateKey(), transporter.getKeyPassword());
            }
        } else {
            if (Objects.nonNull(transporterHostProxyInfo)) {
                preFreeze = new Task("preFreeze", transporter.getHost(), transporter.getSshPort(), transporter.getUsername(), transporter.getPassword(), transporterHostProxyInfo);
            } else {
                preFreeze = new Task("preFreeze", transporter.getHost(), transporter.getSshPort(), transporter.getUsername(), transporter.getPassword());
            }
        }
        ArrayList<String> command = new ArrayList<>(1);
        command.add(Task.privilegedCommand(getPreFreezeCommand(ticket, state), transporter.getUsername()));
        try {
            // EXECUTE_TIMEOUT is in seconds and Task takes milliseconds, so the script gets 300000
            // ms to finish.
            preFreeze.setCompletionTimeout(EXECUTE_TIMEOUT * 1000).execute(command, null);
        } catch (ActionException ex) {
            // A missing quiescing script and an OS_QUIESCING_FAILED error are thrown unchanged,
            // and any other ActionException is wrapped as OS_QUIESCING_FAILED, so callers can tell
            // a missing script from a failed one.
            if (ex instanceof PhysicalActionException &&
                    ((PhysicalActionException) ex).getPhysicalReason() == PhysicalActionException.PhysicalFailureReason.QUIESCING_SCRIPT_MISSING) {
                throw ex;
            } else if (ex.getReason() == ActionException.FailureReason.OS_QUIESCING_FAILED) {
                throw ex;
            }
            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED, ex);
        }
        // Set only after the script completed without an exception.
        state.setPreFreezeExitCode(1);
    }

    /**
     * Sends the post-thaw script as an EXECUTE request like preFreezeWindows(), but with no proxy
     * info and no stop token, and its output goes to standard output.
     */
    public static void postThawWindows(JobTicket ticket, ExecutionState state) throws ActionException {
        PrimaryProtocol.Request.ExecuteRequest.Builder postThawCmd = PrimaryProtocol.Request.ExecuteRequest.newBuilder();
        postThawCmd.setScript(ByteString.copyFromUtf8(getPostThawCommand(ticket, state)));
        if (ticket.getSourceTransporter().getUsername() != null) {
            postThawCmd.setUser(ticket.getSourceTransporter().getUsername());
        }
        if (ticket.getSourceTransporter().getPassword() != null) {
            postThawCmd.setPassword(ticket.getSourceTransporter().getPassword());
        }
        PrimaryProtocol.Request.Builder postThawRequest = PrimaryProtocol.Request.newBuilder()
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setCommand(PrimaryProtocolExtender.Command.EXECUTE.getCode())
            .setExecute(postThawCmd);

        ExecutionSessionHandler postThawHandler = new ExecutionSessionHandler(postThawRequest.getId(),
                System.out, null);
        try {
            new RemoteConnection(postThawRequest.getId(), postThawHandler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(EXECUTE_TIMEOUT)
                .send(new Transporter(ticket.getSourceTransporter().getInfo()), postThawRequest, null);
        } catch (ActionException ex) {
            // A failed thaw is logged as a warning with the handler's exit code and not thrown, so
            // delete() goes on to the snapshots.
            PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, "Post-Thaw exit code: {0}", postThawHandler.getExitCode());
        }
    }

    /**
     * Mirrors preFreezeLinux() in building the Task, but every ActionException, including one from
     * building the command, is only logged at debug level.
     */
    public static void postThawLinux(JobTicket ticket, ExecutionState state) throws ActionException {
        Transporter transporter = ticket.getSourceTransporter();
        Task postThaw;
        TransporterHostProxyInfo transporterHostProxyInfo = ticket.getJob() instanceof SupportsDirectConnectProxyTransporterInfo ? ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo() : null;
        if (null != ticket.getSourceTransporter().getPrivateKey()) {
            if (Objects.nonNull(transporterHostProxyInfo)) {
                postThaw = new Task("postThaw", transporter.getHost(), transporter.getSshPort(), transporter.getUsername(), transporter.getPrivateKey(), transporter.getKeyPassword(), transporterHostProxyInfo);
            } else {
                postThaw = new Task("postThaw", transporter.getHost(), transporter.getSshPort(), transporter.getUsername(), transporter.getPrivateKey(), transporter.getKeyPassword());
            }
        } else {
            if (Objects.nonNull(transporterHostProxyInfo)) {
                postThaw = new Task("postThaw", transporter.getHost(), transporter.getSshPort(), transporter.getUsername(), transporter.getPassword(), transporterHostProxyInfo);
            } else {
                postThaw = new Task("postThaw", transporter.getHost(), transporter.getSshPort(), transporter.getUsername(), transporter.getPassword());
            }
        }
        try {
            ArrayList<String> command = new ArrayList<>(1);
            command.add(Task.privilegedCommand(getPostThawCommand(ticket, state), transporter.getUsername()));
            postThaw.setCompletionTimeout(EXECUTE_TIMEOUT * 1000).execute(command, null);
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ex);
        }
    }

    /**
     * Ends a run's host-side work: it thaws the source host if a freeze was recorded, then
     * destroys the recorded snapshots. It returns false only when destroying them throws an
     * ActionException, and true otherwise, including when there is nothing to delete.
     */
    public static boolean delete(JobTicket ticket, ExecutionState state) throws ActionException {
		// 1 is set only by the pre-freeze methods after success, or restored from storage, so a
		// freeze made before a reload is still thawed.
		if (state.getPreFreezeExitCode() == 1) {
			postThaw(ticket, state);
		}
		if (state.getSnapshots() != null && !state.getSnapshots().isEmpty()) {
			try {
                List<PrimaryProtocol.VolumeHint> unDeletedSnapshots = new ArrayList<>();

                // A Windows host gets all snapshots in one destroy request with one call index,
                // while other hosts get one request per snapshot, and each request takes its own
                // index.
                if (ticket.getHostInfo().isWindows()) {
                    unDeletedSnapshots = delete(ticket.getSourceTransporter().getInfo(), state.getSnapshots(),
                            ticket.getUuid() + "-" + state.nextRemoteCallIndex());
                } else {
                    for (PrimaryProtocol.VolumeHint snapshot : state.getSnapshots()) {
                        unDeletedSnapshots.addAll(delete(ticket.getSourceTransporter().getInfo(), Arrays.asList(snapshot),
                                ticket.getUuid() + "-" + state.nextRemoteCallIndex()));
                    }
                }

                // Snapshots are matched by snapshot id, so the handler's list must carry the same
                // ids as the ones sent.
                List<String> unDeletedSnapshotIds = unDeletedSnapshots.stream().map(PrimaryProtocol.VolumeHint::getSnapshotId).collect(Collectors.toList());

                // Each recorded snapshot is reported exactly once: as obsolete if the host left it
                // in place, otherwise as removed. Windows reports key by snapshot id and other
                // hosts by snapshot path.
                for (PrimaryProtocol.VolumeHint snapshot : state.getSnapshots()) {
                    if (unDeletedSnapshotIds.contains(snapshot.getSnapshotId())) {
                        try {
                            // A failed obsolete report is logged and skipped so that the remaining
                            // snapshots are still reported.
                            ticket.getWatchdog().reportObsolete(new ReportObsoleteRequest(
                                    Constants.TYPE.VOLUME,
                                    snapshot.getId(),
                                    Constants.TYPE.VOLUME_SNAPSHOT,
                                    ticket.getHostInfo().isWindows() ? snapshot.getSnapshotId() : snapshot.getSnapshotPath()));
                        } catch (Throwable ignore) {
                            PluginInfoService.getService().error(PluginInfoService.Component.PHYSICAL, ignore);
                        }
                    } else {
                        // Not in its own try, so an ActionException here ends the loop through the
                        // outer catch and returns false with the list kept.
                        ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                            Constants.TYPE.VOLUME,
                            snapshot.getId(),
                            Constants.TYPE.VOLUME_SNAPSHOT,
                            ticket.getHostInfo().isWindows() ? snapshot.getSnapshotId() : snapshot.getSnapshotPath()));
                    }
                }
			} catch (ActionException ex) {
				// The list is not cleared on this path, so a later delete() sends destroy requests
				// for the same snapshots again.
				PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, "Cannot delete volume snapshots");
				PluginInfoService.getService().warn(PluginInfoService.Component.PHYSICAL, ex);
				return false;
			}
			// Clearing the list keeps a repeated delete() from sending destroy requests again.
			// A failed destroy request keeps the list and returns false above.
			state.setSnapshots(null);
			return true;
		}
        return true;
    }

    /**
     * Sends one DESTROY_SNAPSHOT request carrying the given volume hints and returns the snapshots
     * that DeleteSnapshotHandler collected, which delete() treats as not deleted.
     */
    public static List<PrimaryProtocol.VolumeHint> delete(TransporterHostInfo transporterHostInfo,
                                                         List<PrimaryProtocol.VolumeHint> snapshots,
                                                         String requestUuid) throws ActionException {
		// A null request id is replaced by a random UUID.
		PrimaryProtocol.Request.Builder destroySnapshotRequest = PrimaryProtocol.Request.newBuilder()
				.setId(requestUuid != null ? requestUuid : UUID.randomUUID().toString())
				.setCommand(PrimaryProtocolExtender.Command.DESTROY_SNAPSHOT.getCode())
				.addAllVolumes(snapshots);
		DeleteSnapshotHandler destroySnapshotHandler = new DeleteSnapshotHandler(destroySnapshotRequest.getId(), null);
		new RemoteConnection(destroySnapshotRequest.getId(), destroySnapshotHandler)
				.setConnectRetries(1)
				.setWriteTimeout(CONNECT_TIMEOUT)
				.setIdleTimeout(EXECUTE_TIMEOUT)
				.send(new Transporter(transporterHostInfo), destroySnapshotRequest, null);
		// A connection failure throws from send() before this line, so the caller gets an
		// exception rather than a partial list.
		return destroySnapshotHandler.getSnapshots();
	}

    private static String getPostThawCommand(JobTicket ticket, ExecutionState state) throws ActionException {
        return HostUtils.getPostThawCommand(ticket.getHostInfo().getOsName());
    }

    /**
     * Chooses the thaw by OS: Windows hosts use the remote EXECUTE request and every other host
     * uses the Task path.
     */
    private static void postThaw(JobTicket ticket, ExecutionState state) throws ActionException {
        if (ticket.getHostInfo().isWindows()) {
            postThawWindows(ticket, state);
        } else {
            postThawLinux(ticket, state);
        }
    }
}
