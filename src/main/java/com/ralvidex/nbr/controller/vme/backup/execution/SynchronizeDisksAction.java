/*
 * Runs the data-transfer step of a KVM virtual machine backup. It decides for each disk whether it
 * is read incrementally against the parent libvirt checkpoint, opens a backup session on the
 * source host, and sends every pending disk to the target repository. Before the session opens,
 * disk classification queries the host through virsh. RAW disks and disks without a valid base
 * bitmap are moved to a full read, and the job's CBT-failure option is applied to them. Instance
 * fields carry per-run decisions from doExecute into request building, session preparation and the
 * error mapping in execute. commit releases the session, makes this run's checkpoint the next
 * parent and prunes superseded checkpoints; cleanup releases the session, ends the transfer in
 * cleanup mode and deletes the run's checkpoint.
 */
package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vme.common.Constants;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vme.backup.state.BackupState;
import com.ralvidex.nbr.controller.vme.execution.HostCheckpoints;
import com.ralvidex.nbr.controller.vme.execution.Virsh;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The fields below are set or reset in doExecute. They are read back by commonDiskPair, session
 * preparation, the transfer failure handler and execute's error mapping.
 */
public class SynchronizeDisksAction extends DataActionBase implements IAction {

    /**
     * Upper bound on checkpoints queued for pruning. commit discards the surplus beyond this count
     * with a warning, so the queue in BackupState stops growing across runs whose prunes keep
     * failing.
     */
    static final int MAX_PENDING_PRUNES = 32;

    /**
     * Set to true only for stream or tape target repositories. It makes commonDiskPair pass the
     * disk's target base as the alternate destination.
     */
    private boolean linkBase = false;
    /**
     * Adds the merge-parent flag to linked pairs; it has no effect unless linkBase is set.
     */
    private boolean mergeBase = false;
    /**
     * Name of the parent checkpoint this run reads changes against, or null for a full read.
     * dropCheckpointIncremental clears it when the base checkpoint is gone from the host.
     */
    String incrementalParent = null;
    /**
     * True once classifyDisks has run in the current doExecute. restartSession then classifies
     * again only if the run started on a held session and skipped classification.
     */
    boolean disksClassified = false;
    /**
     * Scratch directory that reported HOST_NO_FREE_SPACE_FOR_LOCATION, captured either from
     * prepare or from a failed transfer status; execute puts it into the out-of-space
     * notification.
     */
    String outOfSpaceScratchDir = null;

    /**
     * Result of checking whether the base checkpoint still exists on the host. UNKNOWN means the
     * listing failed or a name was missing, and it is never treated as a deletion.
     */
    enum BaseCheckpointState { PRESENT, ABSENT, UNKNOWN }

    /**
     * Builds the pair for one disk: it reads the device name on the source and writes to the
     * current target object. The pair becomes incremental only when the run has a parent
     * checkpoint and isIncremental accepts the disk. Optional fields are set only when their
     * source value is present.
     */
    @Override
    protected Request.DisksPair.Builder commonDiskPair(final com.ralvidex.nbr.controller.state.DiskState diskState,
            final int diskTag, final ExecutionState<?> state) {
        final Request.DisksPair.Builder pair = Request.DisksPair.newBuilder();
        pair.setId(diskState.getBaseId());
        pair.setTag(diskTag);

        // The casts require the VME DiskState subtype; any other state class raises
        // ClassCastException here.
        pair.setSrcPath(((com.ralvidex.nbr.controller.vme.state.DiskState) diskState).getDeviceName());
        pair.setDstPath(diskState.getTargetCurrent());
        pair.setFreespaceCheckLocation(scratchDirOf((com.ralvidex.nbr.controller.vme.state.DiskState) diskState));
        // The threshold is 5 GiB. The 5L operand keeps the product in long, giving 5 × 1024³ =
        // 5,368,709,120, a value that would overflow int.
        pair.setFreespaceCheckThreshold(5L * 1024 * 1024 * 1024);
        pair.setFreespaceCheckInterval(1);

        // Without a changes source the pair is read in full, so a disk that fails isIncremental is
        // copied completely even when a parent checkpoint exists.
        if (null != this.incrementalParent) {
            if (isIncremental((com.ralvidex.nbr.controller.vme.state.DiskState) diskState, (BackupState) state)) {
                pair.setSrcChanges(this.incrementalParent);
            }
        }

        int flags = 0;
        // An alternate destination needs a non-empty target base. With a null or empty base, flags
        // stays 0 even if mergeBase is set.
        if (this.linkBase && null != diskState.getTargetBase() && false == diskState.getTargetBase().isEmpty()) {
            pair.setDstAlternate(diskState.getTargetBase());
            if (this.mergeBase) {
                flags |= PrimaryProtocolExtender.diskMergeParentFlag();
            }
        }
        pair.setFlagsPort(flags);

        // Reading starts at the sector recorded in the disk state, which is not necessarily sector
        // 0.
        pair.setSector(diskState.getNextSector());
        // A capacity of 0 is treated as unknown and left out of the pair.
        if (0L != diskState.getCapacity()) {
            pair.setCapacity(diskState.getCapacity());
        }
        if (null != diskState.getLabel()) {
            pair.setLabel(diskState.getLabel());
        }

        // Block sectors are sent only when the state knows a current block size.
        if (null != state.getCurrentBlockSize()) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }

        super.signDisksPair(pair, state.getDirectConnectPreShareKey());

        return pair;
    }

    /**
     * On a session this run already holds, the decision openSession stored per disk is reused, so
     * a resumed run matches what the session was prepared with. Otherwise a disk qualifies only if
     * it is neither RAW nor missing its base bitmap.
     */
    static boolean isIncremental(
            final com.ralvidex.nbr.controller.vme.state.DiskState disk, final BackupState state) {
        if (state.holdsOwnBackupSession()) {
            return disk.isPreparedIncremental();
        }

        return !disk.isRaw() && !disk.isMissingBaseBitmap();
    }

    /**
     * Sets each disk's RAW flag from the source domain XML. A device absent from the map, or
     * mapped to false, becomes non-RAW; for example, map {vda=true} marks vda RAW and vdb not RAW.
     * If the XML cannot be read, the method warns and every flag keeps its previous value. A stop
     * request is rethrown rather than swallowed.
     */
    private void markRawDisks(VmeJobTicket ticket, BackupState state) throws ActionException {
        final Map<String, Boolean> rawByDevice;
        try {
            final String xml = Virsh.run(ticket, state, "dumpxml", ticket.getBackupJob().getDomainName());
            rawByDevice = Virsh.rawDisksByDevice(xml);
        } catch (StoppedActionException stopped) {
            throw stopped;
        } catch(Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Could not read source domain XML to classify RAW disks; proceeding without " +
                            "RAW demotion", ex);
            return;
        }

        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk:
                state.getCurrentDisksState().values()) {
            disk.setRaw(Boolean.TRUE.equals(rawByDevice.get(disk.getDeviceName())));
        }
    }

    /**
     * Overwrites a disk's capacity with the size domstats reports on the source host whenever the
     * two differ, and logs each mismatch. Devices missing from the host output keep the manager's
     * size. A failed command only produces a warning and changes nothing.
     */
    private void applyHostCapacities(VmeJobTicket ticket, BackupState state) throws ActionException {
        final Map<String, Long> capacityByDevice;
        try {
            capacityByDevice = Virsh.blockCapacitiesByDevice(Virsh.run(ticket, state,
                    "domstats", "--block", ticket.getBackupJob().getDomainName()));
        } catch (StoppedActionException stopped) {
            throw stopped;
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Could not read the disk sizes of \"" + ticket.getBackupJob().getDomainName() +
                    "\" on the source host; the disks are read with the sizes the manager reports", ex);
            return;
        }

        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk:
                state.getCurrentDisksState().values()) {
            final Long hostCapacity = capacityByDevice.get(disk.getDeviceName());
            if (null == hostCapacity || hostCapacity == disk.getCapacity()) {
                continue;
            }

            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Disk {0} of \"{1}\" is {2} bytes on the source host but {3} bytes in the " +
                    "manager; it is read with the size on the host",
                    disk.getDeviceName(), ticket.getBackupJob().getDomainName(),
                    String.valueOf(hostCapacity), String.valueOf(disk.getCapacity()));
            disk.setCapacity(hostCapacity);
        }
    }

    /**
     * Reads the parent checkpoint's XML to learn which devices carry a bitmap, then moves the
     * others to a full read. If the XML cannot be read, the host's checkpoint list decides: ABSENT
     * lets classifyDisks drop the incremental, while PRESENT or UNKNOWN continue with no demotion.
     * An empty bitmap map counts as present with nothing to demote.
     */
    private BaseCheckpointState markNewDisks(VmeJobTicket ticket, BackupState state) throws ActionException {
        final Map<String, Boolean> listed;
        try {
            final String xml = Virsh.run(ticket, state, "checkpoint-dumpxml",
                    ticket.getBackupJob().getDomainName(), this.incrementalParent);
            listed = Virsh.checkpointBitmapsByDevice(xml);
        } catch (StoppedActionException stopped) {
            throw stopped;
        } catch(Exception ex) {
            // The listing is consulted only here, to tell a deleted base checkpoint from an
            // unreadable one. A failed listing comes back as null and classifies as UNKNOWN.
            final BaseCheckpointState base =
                    classifyCheckpointList(listCheckpoints(ticket, state), this.incrementalParent);
            if (BaseCheckpointState.ABSENT == base) {
                PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                        "Base checkpoint \"" + this.incrementalParent + "\" is gone from the source " +
                                "domain; falling back from the checkpoint incremental", ex);
            } else {
                PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                        "Could not read base checkpoint XML to detect new disks; proceeding without " +
                                "new-disk demotion", ex);
            }
            return base;
        }

        if (listed.isEmpty()) {
            return BaseCheckpointState.PRESENT;
        }

        // Demotion runs before the bitmap validation below, so resetBitmapDevices skips disks that
        // are already demoted.
        final Set<String> replaced = demoteUnbitmappedDisks(state.getCurrentDisksState().values(), listed);
        for (final String device: replaced) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Base checkpoint \"{0}\" lists disk \"{1}\" without a bitmap although the disk " +
                    "is no longer RAW (the disk image was replaced, e.g. migrated from a RAW " +
                    "datastore); its CBT data is not available, so the CBT-failure option of the " +
                    "job applies",
                    this.incrementalParent, device);
        }

        // Only devices listed with a bitmap (value true) are checked against the sized checkpoint
        // XML. When none have one, that extra virsh call is skipped.
        final Set<String> bitmapDevices = new HashSet<>();
        for (final Map.Entry<String, Boolean> entry: listed.entrySet()) {
            if (entry.getValue()) {
                bitmapDevices.add(entry.getKey());
            }
        }
        if (!bitmapDevices.isEmpty()) {
            markResetBitmapDisks(ticket, state, bitmapDevices);
        }
        return BaseCheckpointState.PRESENT;
    }

    /**
     * Marks the base bitmap missing on every disk whose device is not listed with a bitmap. That
     * includes disks with no device name and disks the checkpoint does not list at all.
     */
    static Set<String> demoteUnbitmappedDisks(
            final Collection<com.ralvidex.nbr.controller.vme.state.DiskState> disks,
            final Map<String, Boolean> listed) {
        final Set<String> replaced = new HashSet<>();
        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk: disks) {
            final String device = disk.getDeviceName();
            // Only an explicit true keeps the disk incremental; a null device or a false or absent
            // entry falls through to demotion.
            if (null != device && Boolean.TRUE.equals(listed.get(device))) {
                continue;
            }

            disk.setMissingBaseBitmap(true);
            // The returned set holds only devices that the checkpoint lists without a bitmap and
            // that are active, non-RAW and have a target base. Example: with listed {vda=true,
            // vdb=false} and disks vda, vdb, vdc, vda is untouched, vdb and vdc are demoted, and
            // only vdb can be returned.
            if (null != device && listed.containsKey(device) &&
                    !disk.shouldSkip() && !disk.isRaw() &&
                    null != disk.getTargetBase() && !disk.getTargetBase().isEmpty()) {
                replaced.add(device);
            }
        }
        return replaced;
    }

    /**
     * Validates the listed bitmaps against the disk images with checkpoint-dumpxml --size. If that
     * call fails, the method warns and the checkpoint metadata stands as read.
     */
    private void markResetBitmapDisks(
            final VmeJobTicket ticket, final BackupState state, final Set<String> bitmapDevices) throws ActionException {
        final Set<String> validDevices;
        try {
            final String xml = Virsh.run(ticket, state, "checkpoint-dumpxml", "--size",
                    ticket.getBackupJob().getDomainName(), this.incrementalParent);
            validDevices = Virsh.checkpointSizedBitmapDevices(xml);
        } catch (StoppedActionException stopped) {
            throw stopped;
        } catch(Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Could not validate the base checkpoint bitmaps against the disk images; " +
                            "proceeding on the checkpoint metadata", ex);
            return;
        }

        final Set<String> reset =
                resetBitmapDevices(state.getCurrentDisksState().values(), bitmapDevices, validDevices);
        for (final String device: reset) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Bitmap of base checkpoint \"{0}\" is gone from disk \"{1}\" although the " +
                    "checkpoint lists it (the disk image was replaced, e.g. migrated to another " +
                    "datastore); its CBT data is not available, so with a previous recovery point " +
                    "the CBT-failure option of the job applies",
                    this.incrementalParent, device);
        }
    }

    /**
     * Demotes and returns active, not-yet-demoted disks whose device the checkpoint lists but the
     * sized output does not confirm. Example: listed {vda, vdb} with valid {vda} demotes and
     * returns only vdb.
     */
    static Set<String> resetBitmapDevices(
            final Collection<com.ralvidex.nbr.controller.vme.state.DiskState> disks,
            final Set<String> listed, final Set<String> valid) {
        final Set<String> reset = new HashSet<>();
        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk: disks) {
            final String device = disk.getDeviceName();
            if (!disk.shouldSkip() && !disk.isMissingBaseBitmap() && null != device &&
                    listed.contains(device) && !valid.contains(device)) {
                disk.setMissingBaseBitmap(true);
                reset.add(device);
            }
        }
        return reset;
    }

    /**
     * Asks the source transporter for the domain's checkpoint names and returns the raw response
     * details, or null when the call fails. A stop noticed after the send, or while handling a
     * failure, raises StoppedActionException instead of returning null.
     */
    private String listCheckpoints(final VmeJobTicket ticket, final BackupState state)
            throws StoppedActionException {
        final AtomicReference<String> details = new AtomicReference<>();
        try {
            final Request.Builder request = Request.newBuilder()
                    .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                    .setCommand(PrimaryProtocolExtender.Command.KVM_LIST_CHECKPOINTS.getCode())
                    .setSource(Request.Endpoint.newBuilder().setKvm(
                            Request.KvmEndpoint.newBuilder()
                                    .setUri("qemu:///system")
                                    .setVm(ticket.getBackupJob().getDomainName())));

            // The anonymous handler stores the completed status details in the AtomicReference;
            // this is how the inner class passes a value back to the method that returns it.
            final ExtendedIoHandler handler = new ExtendedIoHandler(request.getId()) {
                @Override
                public void completed(final Status status) throws ActionException {
                    super.completed(status);
                    details.set(status.getResponseDetails());
                }
            };
            new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(1)
                    .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
            // The send can return normally after a stop. This check makes the stop surface instead
            // of the listing.
            throwIfStopped(ticket);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // A failure caused by a stop is rethrown as a stop; any other failure is logged at
            // debug level only.
            throwIfStopped(ticket);
            PluginInfoService.getService().debug(PluginInfoService.Component.VME, ex);
            return null;
        }

        return details.get();
    }

    private static void throwIfStopped(final VmeJobTicket ticket) throws StoppedActionException {
        if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
            throw new StoppedActionException();
        }
    }

    /**
     * Turns the run into a full read. It clears the parent checkpoint and demotes every active
     * disk, so applyCbtFallbackForDemotedDisks then applies the CBT-failure option to those that
     * have a target base.
     */
    void dropCheckpointIncremental(final BackupState state) {
        this.incrementalParent = null;
        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk:
                state.getCurrentDisksState().values()) {
            if (!disk.shouldSkip()) {
                disk.setMissingBaseBitmap(true);
            }
        }
    }

    /**
     * Treats the listing as one checkpoint name per line, each trimmed. Example: "cp1\n cp2 \n"
     * gives PRESENT for base "cp2" and ABSENT for "cp3". A null listing, or a null or empty name,
     * gives UNKNOWN.
     */
    static BaseCheckpointState classifyCheckpointList(
            final String responseDetails, final String baseCheckpointName) {
        if (null == responseDetails || null == baseCheckpointName || baseCheckpointName.isEmpty()) {
            return BaseCheckpointState.UNKNOWN;
        }

        for (final String name: responseDetails.split("\n")) {
            if (name.trim().equals(baseCheckpointName)) {
                return BaseCheckpointState.PRESENT;
            }
        }
        return BaseCheckpointState.ABSENT;
    }

    /**
     * Collects active disks demoted to a full read (RAW or missing base bitmap) that have a target
     * base; disks without a target base are not counted. If none qualify, nothing happens.
     */
    void applyCbtFallbackForDemotedDisks(final VmeJobTicket ticket, final BackupState state) throws ActionException {
        final List<com.ralvidex.nbr.controller.vme.state.DiskState> demoted = new ArrayList<>();
        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk:
                state.getCurrentDisksState().values()) {
            if (!disk.shouldSkip() && (disk.isRaw() || disk.isMissingBaseBitmap()) &&
                    null != disk.getTargetBase() && !disk.getTargetBase().isEmpty()) {
                demoted.add(disk);
            }
        }
        if (demoted.isEmpty()) {
            return;
        }

        // With the FAIL option the run stops with CBT_UNAVAILABLE, naming the devices in a
        // comma-separated list such as "vda, vdb".
        if (JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL == ticket.cbtFallbackAction()) {
            final StringBuilder disks = new StringBuilder();
            for (final com.ralvidex.nbr.controller.vme.state.DiskState disk: demoted) {
                disks.append(disks.length() == 0 ? "" : ", ").append(disk.getDeviceName());
            }
            throw new VmeActionException(
                    VmeActionException.VmeFailureReason.CBT_UNAVAILABLE,
                    "Changed block tracking is not available for disk(s): " + disks);
        }

        // Otherwise a single notification is posted for all of them, and each demoted disk is
        // marked to rebuild its base.
        ticket.getEvent().create(NotificationService.ID.error24,
                LocalizedStringHint.of("notification.hint.vme.cbt")).post();
        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk: demoted) {
            disk.rebuildBase();
        }
    }

    /**
     * Builds the BACKUP request: the source is the KVM domain and the target is the repository and
     * backup id, each with its own bandwidth limit. In cleanup mode the source uses the system
     * libvirt URI instead of the session URI, so cleanup still works after the session is
     * released.
     */
    private Request.Builder buildBackupRequest(
            final VmeJobTicket ticket, final BackupState state, final boolean cleanup)
            throws ActionException {
        final VmBackupJob backup = ticket.getBackupJob();

        final Request.BackupInfo.Builder backupBuilder = Request.BackupInfo.newBuilder()
                .setId(state.getBackupId());

        final Request.KvmEndpoint.Builder kvm = sourceKvm(backup.getDomainName(), state, cleanup);

        final Request.Endpoint.Builder source = Request.Endpoint.newBuilder()
            .setKvm(kvm)
            .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        final Request.Endpoint.Builder target = Request.Endpoint.newBuilder()
            .setRepository(BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
            .setBackup(backupBuilder)
            .setBandwidthLimit(ticket.getTargetBandwidthLimit());


        final Request.Builder request = transferRequest(
                PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
                    .setSource(source)
                    .setTarget(target);

        // For encrypted targets the cipher parameters go onto the builders. On a reverse
        // connection the source side is also prepared from the request's source cipher.
        if (this.hasEncryptedTarget) {
            setupBackupCipherParams(ticket, state, source, target, request, state.getBackupId());
            if (state.shouldReverseConnect()) {
                prepareSourceSideEncryption(ticket, state, request.getSource().getCipher().toBuilder());
            }
        }

        return request;
    }

    /**
     * Chooses the libvirt URI for the source endpoint. A normal transfer must run on the open
     * backup session, so a missing session URI is an internal error; cleanup uses the system URI.
     */
    static Request.KvmEndpoint.Builder sourceKvm(final String domain, final BackupState state,
            final boolean cleanup) throws ActionException {
        final Request.KvmEndpoint.Builder kvm =
                Request.KvmEndpoint.newBuilder().setVm(domain);
        if (cleanup) {
            kvm.setUri("qemu:///system");
        } else {
            if (null == state.getBackupSessionUri()) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                        "No backup session is open for \"" + domain + "\"");
            }
            kvm.setUri(state.getBackupSessionUri());
        }
        return kvm;
    }

    /**
     * Runs one transfer pass in this order. It releases a session an earlier run left, adopts host
     * disk sizes, picks the parent checkpoint and classifies disks, and gives active disks target
     * ids. It rebuilds bases on a first run over an existing backup, then opens a session and
     * transfers until no disks remain.
     */
    private void doExecute(final VmeJobTicket ticket, final BackupState state)
            throws ActionException {
        // Reset on every call: execute's error mapping reads outOfSpaceScratchDir, and
        // restartSession reads disksClassified.
        this.disksClassified = false;
        this.outOfSpaceScratchDir = null;

        if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
            this.linkBase = true;
            this.mergeBase = ticket.isFullWithBackupMerge();
        }
        this.hasEncryptedTarget = ticket.useBackupEncryption();

        // A session URI recorded without ownership comes from an earlier run, so it is released
        // before anything else touches the domain. If the release fails, the URI stays in state.
        if (null != state.getBackupSessionUri() && !state.holdsOwnBackupSession()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Releasing backup session {0} left on \"{1}\" by an earlier run of the job",
                    state.getBackupSessionUri(), ticket.getBackupJob().getDomainName());
            releaseSession(ticket, state);
        }

        // Capacities are adjusted before any disk pair or session is built, so both use the host
        // sizes.
        applyHostCapacities(ticket, state);

        // On a held session, the parent that session was prepared with is reused and
        // classification is skipped. restartSession classifies later if the session has to be
        // replaced.
        if (state.holdsOwnBackupSession()) {
            this.incrementalParent = state.getPreparedParentCheckpoint();
        } else {
            // A checkpoint incremental needs a run that is not full, no forced full backup, and
            // HYPERVISOR or DOUBLE_CHECK tracking. In every other case incrementalParent is null
            // and no disk is read incrementally.
            this.incrementalParent =
                    (!ticket.isFullWithActiveBackup() && false == ticket.forceFullActiveBackup(state) &&
                            (JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) ||
                                    JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)))
                    ? state.getParentCheckpointName()
                    : null;

            classifyDisks(ticket, state);
        }

        boolean isEmpty = true;

        for(final com.ralvidex.nbr.controller.vme.state.DiskState diskState:
            state.getCurrentDisksState().values()) {
            if (false == diskState.shouldSkip()) {
                if (null == diskState.getTargetCurrent()) {
                    // Each active disk without a target object gets a fresh random id.
                    diskState.setTargetCurrent(UUID.randomUUID().toString());
                }
                isEmpty = false;
            }
        }

        if (isEmpty) {
            // A run with every disk skipped fails here, before any session is opened.
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }


        final VmBackupJob backup = ticket.getBackupJob();
        final int transferCycles = calculateTransferCycles(ticket, state);

        // On the first run against an existing target backup object, bases are rebuilt once from
        // that backup's rollback point before the transfer. setMappingCompleted keeps later runs
        // from repeating this, and the rebuild cycles are added to the progress cycle count.
        if (state.isFirstRun() && null != backup.getTargetBackupObject() &&
                !state.isMappingCompleted() &&
                false == ticket.forceFullActiveBackup(state) &&
                !ticket.isFullWithActiveBackup()) {

            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));

            final Request.Endpoint targetEndpoint =
                    Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
                        .setBackup(Request.BackupInfo.newBuilder()
                                .setId(backup.getTargetBackupObject().getIdentifier())
                                .addPoints(state.getRollbackPoint()))
                        .build();

            rebuildBases(ticket, state, targetEndpoint);

            state.setMappingCompleted();
        } else if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // The checkpoint is reported to the watchdog before the session that uses it is prepared,
        // so it is tracked even if prepare fails.
        reportCheckpointCreated(ticket, state);

        if (false == state.holdsOwnBackupSession()) {
            openSession(ticket, state);
        }

        boolean restarted = false;
        boolean relocated = false;
        // Each iteration builds a fresh request from the disks still to process, because a restart
        // or a relocation changes the disk states.
        while(state.hasCurrentDisksToProcess()) {

            final Request.Builder request = buildBackupRequest(ticket, state, false);
            if (0 != request.getDisksCount()) {
                // With change tracking on, disks whose base action is REBUILD have their
                // differential base rebuilt against the request target, and then bases are synced
                // on the source before the transfer.
                if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                    final List<DiskState> rebuild = new ArrayList<>();
                    for(final Request.DisksPair disksPair: request.getDisksList()) {
                        // Pairs are matched to disk states by tag. A pair with no matching disk
                        // yields null and is left out of the rebuild.
                        final com.ralvidex.nbr.controller.vme.state.DiskState diskState =
                                state.getCurrentDisksState().values().stream()
                                .filter(val -> val.getTag() == disksPair.getTag()).findFirst().orElse(null);
                        if (null != diskState && com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD == diskState.getBaseAction()) {
                            rebuild.add(diskState);
                        }
                    }

                    if (!rebuild.isEmpty()) {
                        rebuildBase(ticket, state, request.getTarget(), rebuild);
                    }

                    DifferentialBaseHelper.SyncUp(
                            ticket, state, ticket.getSourceTransporter(), request.getDisksList());
                }
                try {
                    transfer(ticket, request, state);
                } catch (StoppedActionException stopped) {
                    throw stopped;
                } catch (ActionException ex) {
                    // A lost session is restarted at most once, and locked transit objects are
                    // relocated at most once, per call. A second occurrence of either, or any
                    // other failure, is rethrown; continue rebuilds the request for the changed
                    // state.
                    if (!restarted && KvmBackupSession.isSessionLost(ex)) {
                        restarted = true;
                        restartSession(ticket, state, ex);
                        continue;
                    }
                    if (!relocated && KvmBackupSession.isTransitLocked(ex)) {
                        relocated = true;
                        relocateLockedTransits(ticket, state, ex);
                        continue;
                    }
                    throw ex;
                }

            } else {
                // A request with no disks ends the loop even if hasCurrentDisksToProcess still
                // reports work, so the loop cannot spin on an empty request.
                PluginInfoService.getService().debug(PluginInfoService.Component.VME,
                        "Empty set of disks, no more disks to precess on current run");
                break;
            }
        }
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * True only for a corrupted-differential source error while tracking runs through the
     * hypervisor or in double-check mode. execute then reports that CBT is unavailable instead of
     * the generic error.
     */
    static boolean isCheckpointTrackingFailure(
            final ActionException ex, final JobConstants.DIFF_TRACKING_MODE mode) {
        return ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED ==
                ex.getReason() &&
                (JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == mode ||
                        JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == mode);
    }

    /**
     * Stores the parent checkpoint and each disk's incremental decision in state before preparing,
     * so a later run that holds this session decides the same way in isIncremental.
     */
    private void openSession(final VmeJobTicket ticket, final BackupState state)
            throws ActionException {
        state.setPreparedParentCheckpoint(this.incrementalParent);
        for(final com.ralvidex.nbr.controller.vme.state.DiskState diskState:
                state.getCurrentDisksState().values()) {
            diskState.setPreparedIncremental(null != this.incrementalParent && isIncremental(diskState, state));
            // Cleared scratch directories make scratchDirOf fall back to its default path until a
            // new value is set.
            diskState.setScratchDir(null);
        }

        final String uri;
        try {
            uri = prepareWithRecovery(ticket, state);
        } catch (ActionException ex) {
            // On an out-of-space prepare failure, the transporter details name the directory,
            // which is kept for execute's notification before the exception is rethrown.
            if (ActionException.FailureReason.HOST_NO_FREE_SPACE_FOR_LOCATION == ex.getReason()) {
                this.outOfSpaceScratchDir = ex.getTransporterDetails();
            }
            throw ex;
        }
        // The URI and checkpoint are recorded only after prepare succeeds. The stop check comes
        // last, so a stop still leaves the session recorded for releaseSession.
        state.setBackupSessionUri(uri);
        state.setBackupSessionCheckpoint(state.getCheckpointName());

        reportSessionCreated(ticket, uri);
        throwIfStopped(ticket);
    }

    /**
     * Freezes guest filesystems before prepare and returns whether it did so. Nothing is frozen
     * when quiescing is off or when isVmStatePoweredOn reports true.
     */
    private boolean quiesce(final VmeJobTicket ticket, final BackupState state)
            throws ActionException {
        if (!ticket.useQuiescing() || state.isVmStatePoweredOn()) {
            return false;
        }

        final String domain = ticket.getBackupJob().getDomainName();
        try {
            KvmBackupSession.freeze(ticket, state);
        } catch (ActionException ex) {
            // Thaw runs on every failed freeze, in case the freeze took partial effect before the
            // error.
            KvmBackupSession.thaw(ticket, state);
            if (ex instanceof StoppedActionException) {
                throw ex;
            }

            // Unless the job ignores quiescing failures, the run fails with OS_QUIESCING_FAILED.
            // Otherwise it continues crash-consistent, with a warning and a notification.
            if (!ticket.ignoreQuiescingFailure()) {
                throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED,
                        "Application-aware processing failed: guest filesystems on \"" +
                                domain + "\" cannot be quiesced", ex);
            }
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Guest filesystems on \"" + domain + "\" cannot be quiesced; the backup " +
                            "will be crash-consistent", ex);
            ticket.getEvent().create(NotificationService.ID.error26,
                    LocalizedStringHint.of(
                            "notification.reason.vme.quiescing.tools.not.running")).post();
            return false;
        }
        return true;
    }

    /**
     * Prepares the session, allowing one recovery between attempts. Because a single recovered
     * flag covers both recoverable reasons, prepare runs at most twice. A leftover checkpoint is
     * deleted or renamed around, and a busy domain is freed only when its active session is the
     * one this state recorded.
     */
    String prepareWithRecovery(final VmeJobTicket ticket, final BackupState state)
            throws ActionException {
        final String domain = ticket.getBackupJob().getDomainName();
        boolean recovered = false;
        while (true) {
            try {
                return prepareQuiesced(ticket, state);
            } catch (StoppedActionException stopped) {
                throw stopped;
            } catch (ActionException ex) {
                switch (ex.getReason()) {
                    case TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST:
                        if (!recovered) {
                            recovered = true;
                            replaceLeftoverCheckpoint(ticket, state);
                            // break leaves the switch, not the loop, so the while tries prepare
                            // again.
                            break;
                        }
                        throw new ActionException(
                                ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_GENERIC,
                                "Checkpoint \"" + state.getCheckpointName() + "\" already exists on \"" +
                                        domain + "\" and could not be replaced", ex);

                    case TRANSPORTER_SOURCE_OBJECT_IS_BUSY: {
                        // After a recovery has been used, active stays null and the busy error is
                        // thrown.
                        final String active = recovered
                                ? null : KvmBackupSession.activeSessionUri(ticket, state);
                        if (null != active && active.equals(state.getBackupSessionUri())) {
                            recovered = true;
                            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                                    "Releasing backup session {0} left on \"{1}\" by an earlier " +
                                            "run of the job", active, domain);
                            releaseSession(ticket, state);
                            // A retry happens only if the release cleared the URI; otherwise the
                            // busy error follows.
                            if (null == state.getBackupSessionUri()) {
                                break;
                            }
                        }
                        throw new ActionException(
                                ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_BUSY,
                                "A backup job is already active on \"" + domain + "\"; it must " +
                                        "end before the VM can be backed up", ex);
                    }

                    // Rewrapped with a message saying the source transporter lacks the session
                    // commands; the original stays as the cause.
                    case TRANSPORTER_INTERNAL_ERROR:
                        throw new ActionException(
                                ActionException.FailureReason.TRANSPORTER_INTERNAL_ERROR,
                                "The transporter on the source host does not support the backup " +
                                        "session commands; update it to the version of the Director",
                                ex);

                    default:
                        throw ex;
                }
            }
        }
    }

    /**
     * Freezes, prepares, and thaws in the finally block, so the guest is thawed whether prepare
     * returns or throws. A failed thaw is reported as a notification and not thrown, so it never
     * replaces prepare's result or exception.
     */
    private String prepareQuiesced(final VmeJobTicket ticket, final BackupState state)
            throws ActionException {
        final boolean frozen = quiesce(ticket, state);
        try {
            return KvmBackupSession.prepare(ticket, state, this.incrementalParent, prepareDisks(state));
        } finally {
            if (frozen && !KvmBackupSession.thaw(ticket, state)) {
                reportThawFailure(ticket);
            }
        }
    }

    /**
     * Notification failures are only logged, because this runs inside a finally block.
     */
    private static void reportThawFailure(final VmeJobTicket ticket) {
        try {
            ticket.getEvent().create(NotificationService.ID.error26,
                    LocalizedStringHint.of("notification.reason.vme.quiescing.thaw.failed")).post();
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to report the unconfirmed thaw", ex);
        }
    }

    /**
     * Numbers the pairs from 0 in label order, counting only active disks that have a target
     * object. Example: labels A (skipped), B and C give B tag 0 and C tag 1.
     */
    List<Request.DisksPair> prepareDisks(final BackupState state) {
        final List<Request.DisksPair> disks = new ArrayList<>();
        int tag = 0;
        for (final com.ralvidex.nbr.controller.state.DiskState disk:
                state.getSortedbyLabelCurrentDisksState()) {
            if (!disk.shouldSkip() && null != disk.getTargetCurrent()) {
                disks.add(KvmBackupSession.prepareDiskPair(
                        (com.ralvidex.nbr.controller.vme.state.DiskState) disk, tag++, this.incrementalParent));
            }
        }
        return disks;
    }

    /**
     * Deletes a checkpoint left by a lost session. If the host refuses, the run continues under a
     * new checkpoint name and the old one is queued for pruning at commit.
     */
    private void replaceLeftoverCheckpoint(final VmeJobTicket ticket, final BackupState state)
            throws ActionException {
        final String leftover = state.getCheckpointName();
        if (KvmBackupSession.deleteCheckpoint(ticket, state, ticket.getSourceTransporter(), leftover)) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Deleted checkpoint \"{0}\" left on \"{1}\" by a lost backup session",
                    leftover, ticket.getBackupJob().getDomainName());
            return;
        }

        moveToNewCheckpoint(ticket, state, false);
    }

    /**
     * Moves the run to the next checkpoint name. The stale name is reported removed, or queued for
     * pruning, before setCheckpointName, because reportCheckpointRemoved reads the name from
     * state. The new name is then reported as created.
     */
    private void moveToNewCheckpoint(
            final VmeJobTicket ticket, final BackupState state, final boolean staleDeleted)
                throws ActionException {
        final String stale = state.getCheckpointName();
        final String renamed = KvmBackupSession.nextCheckpointName(stale);

        PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                "The backup of \"{0}\" continues on checkpoint \"{1}\" (\"{2}\" {3})",
                ticket.getBackupJob().getDomainName(), renamed, stale,
                staleDeleted ? "was deleted" : "could not be deleted and is pruned later");

        if (staleDeleted) {
            reportCheckpointRemoved(ticket, state);
        } else {
            state.addPendingPruneCheckpoint(stale);
        }

        state.setCheckpointName(renamed);
        reportCheckpointCreated(ticket, state);
    }

    /**
     * Sets disksClassified first, so even a full run counts as classified.
     */
    private void classifyDisks(final VmeJobTicket ticket, final BackupState state)
            throws ActionException {
        this.disksClassified = true;
        if (null == this.incrementalParent) {
            return;
        }

        // RAW flags are set before demotion, because demoteUnbitmappedDisks reports only non-RAW
        // disks.
        markRawDisks(ticket, state);

        if (BaseCheckpointState.ABSENT == markNewDisks(ticket, state)) {
            dropCheckpointIncremental(state);
        }

        // The CBT fallback runs last, so it covers both the demotions above and a dropped
        // checkpoint incremental.
        applyCbtFallbackForDemotedDisks(ticket, state);
    }

    /**
     * Recovers from a lost backup session. It releases what remains, replaces the run's
     * checkpoint, resets disks and differential bases, and opens a new session, so every disk is
     * read again from the start.
     */
    void restartSession(
            final VmeJobTicket ticket, final BackupState state, final ActionException cause)
                throws ActionException {
        PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                "Backup session " + state.getBackupSessionUri() + " of \"" +
                        ticket.getBackupJob().getDomainName() + "\" is gone; restarting the backup " +
                        "of every disk on a new session", cause);

        releaseSession(ticket, state);
        // A URI still set here means the release failed. prepareWithRecovery can still end that
        // session when prepare reports the domain busy.
        if (null != state.getBackupSessionUri()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Backup session {0} could not be released; it is ended again before the " +
                            "next Prepare", state.getBackupSessionUri());
        }

        // Whether the delete succeeded decides if the stale name is reported removed or queued for
        // pruning.
        final boolean staleDeleted = KvmBackupSession.deleteCheckpoint(
                ticket, state, ticket.getSourceTransporter(), state.getCheckpointName());
        moveToNewCheckpoint(ticket, state, staleDeleted);

        KvmBackupSession.resetDisksForRestart(state.getCurrentDisksState().values());
        resetDifferentialBasesForRestart(ticket, state);

        // A run that started on a held session skipped classification in doExecute, so it happens
        // here before the new session is prepared.
        if (!this.disksClassified) {
            classifyDisks(ticket, state);
        }
        openSession(ticket, state);
    }

    /**
     * The move itself happens in relocateDisksForRetry. This method only names the moved devices
     * in a warning, and the session stays open.
     */
    private void relocateLockedTransits(
            final VmeJobTicket ticket, final BackupState state, final ActionException cause)
                throws ActionException {
        final List<com.ralvidex.nbr.controller.vme.state.DiskState> moved =
                KvmBackupSession.relocateDisksForRetry(state.getCurrentDisksState().values());

        final StringBuilder names = new StringBuilder();
        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk: moved) {
            names.append(names.length() == 0 ? "" : ", ").append(disk.getDeviceName());
        }

        PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                "The transit objects of \"" + ticket.getBackupJob().getDomainName() +
                "\" are still locked by the interrupted attempt; disk(s) " + names +
                " start again from sector 0 into new transit objects on the same backup session",
                cause);
    }

    /**
     * For each active disk with a target object, removes the lost session's base on the source. It
     * then rebuilds the base from the committed recovery point when a target base exists and the
     * action is USE or REBUILD; otherwise it clears the base id.
     */
    private void resetDifferentialBasesForRestart(
            final VmeJobTicket ticket, final BackupState state) throws ActionException {
        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk:
                state.getCurrentDisksState().values()) {
            if (disk.shouldSkip() || null == disk.getTargetCurrent()) {
                continue;
            }

            final String stale = disk.getBaseId();
            DifferentialBaseHelper.Cleanup(stale, ticket, state, ticket.getSourceTransporter());

            final boolean committedBase = null != disk.getTargetBase() && !disk.getTargetBase().isEmpty() &&
                    (com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE == disk.getBaseAction() ||
                            com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD == disk.getBaseAction());
            if (committedBase) {
                disk.rebuildBase();
                PluginInfoService.getService().debug(PluginInfoService.Component.VME,
                        "Disk \"{0}\": differential base {1} is rebuilt from the committed " +
                                "recovery point for the restart",
                        disk.getDeviceName(), stale);
            } else {
                disk.setBaseId(null);
                PluginInfoService.getService().debug(PluginInfoService.Component.VME,
                        "Disk \"{0}\": differential base {1} of the lost session is abandoned " +
                                "for the restart",
                        disk.getDeviceName(), stale);
            }
        }
    }

    /**
     * Ends the recorded session. State is cleared and the removal is reported only when the
     * release succeeds, so a failed release leaves the URI for a later attempt; without a URI the
     * method does nothing.
     */
    private void releaseSession(final VmeJobTicket ticket, final BackupState state) {
        final String uri = state.getBackupSessionUri();
        if (null == uri) {
            return;
        }

        if (KvmBackupSession.release(ticket, state, uri)) {
            state.setBackupSessionUri(null);
            state.setBackupSessionCheckpoint(null);

            reportSessionRemoved(ticket, uri);
        }
    }

    /**
     * Wraps the transfer handler so that a failure naming a full scratch location records that
     * directory before the base failure handling, which can throw, runs.
     */
    protected DataTransferSessionHandler createDataTransferSessionHandler(
            final JobTicket ticket, final Request.Builder request, final ExecutionState<?> state) {
        return new DataTransferSessionHandler(
                request.getId(), ticket.getProgress(), (ExecutionState)state) {
            @Override
            public void failed(final Status status) throws ActionException {
                final String dir = failedDiskScratchDir(status, (BackupState)this.state);
                if (null != dir) {
                    outOfSpaceScratchDir = dir;
                }
                super.failed(status);
            }
        };
    }

    /**
     * Returns the scratch directory of the first active disk whose tag matches a progress entry
     * carrying HOST_NO_FREE_SPACE_FOR_LOCATION, or null if no entry matches.
     */
    static String failedDiskScratchDir(final Status status, final BackupState state) {
        for(final Status.ExecutionStats.DisksProgress disksProgress: status.getExecution().getDisksList()) {
            if (disksProgress.hasError() && PrimaryProtocolExtender.ErrorCode
                    .HOST_NO_FREE_SPACE_FOR_LOCATION.equals(
                            PrimaryProtocolExtender.extractErrorCode(disksProgress.getError()))) {
                for(final com.ralvidex.nbr.controller.vme.state.DiskState diskState:
                        state.getCurrentDisksState().values()) {
                    if (!diskState.shouldSkip() && diskState.getTag() == disksProgress.getTag()) {
                        return scratchDirOf(diskState);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks the location for the out-of-space notification, in order: the captured directory if
     * non-empty, then the first active disk with a non-negative tag and a scratch directory, then
     * the default libvirt scratch path.
     */
    static String outOfSpaceLocation(final String knownDir, final BackupState state) {
        if (null != knownDir && !knownDir.isEmpty()) {
            return knownDir;
        }
        for (final com.ralvidex.nbr.controller.vme.state.DiskState disk:
                state.getCurrentDisksState().values()) {
            if (!disk.shouldSkip() && disk.getTag() >= 0 &&
                    null != disk.getScratchDir() && !disk.getScratchDir().isEmpty()) {
                return disk.getScratchDir();
            }
        }
        return "/var/lib/libvirt/qemu/scratch";
    }

    /**
     * Falls back to the default libvirt scratch path when the disk has no scratch directory or an
     * empty one.
     */
    static String scratchDirOf(final com.ralvidex.nbr.controller.vme.state.DiskState disk) {
        final String dir = disk.getScratchDir();
        return null != dir && !dir.isEmpty() ? dir : "/var/lib/libvirt/qemu/scratch";
    }

    /**
     * Watchdog errors are logged only, so a reporting failure never fails a session that opened.
     */
    private static void reportSessionCreated(final VmeJobTicket ticket, final String uri) {
        try {
            ticket.getWatchdog().reportCreation(new ReportCreationRequest(
                    Constants.TYPE.VM, ticket.getBackupJob().getDomainName(),
                    Constants.TYPE.BACKUP_SESSION, uri, RoleHint.source()));
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to account backup session " + uri + " as a volatile object", ex);
        }
    }

    private static void reportSessionRemoved(final VmeJobTicket ticket, final String uri) {
        try {
            ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                    Constants.TYPE.VM, ticket.getBackupJob().getDomainName(),
                    Constants.TYPE.BACKUP_SESSION, uri));
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to report backup session " + uri + " as released; the watchdog will " +
                            "release it again", ex);
        }
    }

    /**
     * Unlike the session reports, a watchdog failure here propagates to the caller.
     */
    private static void reportCheckpointCreated(final VmeJobTicket ticket, final BackupState state)
            throws ActionException {
        if (null != state.getCheckpointName()) {
            ticket.getWatchdog().reportCreation(new ReportCreationRequest(
                    Constants.TYPE.VM,
                    ticket.getBackupJob().getDomainName(),
                    Constants.TYPE.CHECKPOINT,
                    state.getCheckpointName(),
                    RoleHint.source()));
        }
    }

    /**
     * Runs doExecute and, on failure, attaches a notification event matching the exception's
     * reason before rethrowing it. CBT failures, raised directly or derived from a checkpoint
     * tracking failure, get the CBT hint.
     */
    public void execute(final JobTicket ticket, final ExecutionState<?> state)
            throws ActionException {
        try {
            doExecute((VmeJobTicket)ticket, (BackupState)state);
            return;
        } catch (VmeActionException vex) {
            if (VmeActionException.VmeFailureReason.CBT_UNAVAILABLE == vex.getVmeReason()) {
                vex.setEvent(ticket.getEvent().create(NotificationService.ID.error122, vex,
                        LocalizedStringHint.of("notification.hint.vme.cbt")));
            }
            throw vex;
        } catch (ActionException ex) {
            // A checkpoint tracking failure is rethrown as CBT_UNAVAILABLE, with the original
            // exception as its cause.
            if (isCheckpointTrackingFailure(ex, ((VmeJobTicket)ticket).changesTrackingMode(state))) {
                final VmeActionException cbt = new VmeActionException(
                        VmeActionException.VmeFailureReason.CBT_UNAVAILABLE,
                        "Changed block tracking is not available: the checkpoint cannot be created",
                        ex);
                cbt.setEvent(ticket.getEvent().create(NotificationService.ID.error122, cbt,
                        LocalizedStringHint.of("notification.hint.vme.cbt")));
                throw cbt;
            }

            switch (ex.getReason()) {
            case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_OBJECT_OPEN:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.source()));
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                {
                final boolean onTarget = PrimaryProtocolExtender.ErrorEndpoint.TARGET_ENDPOINT ==
                        ex.getErrorEndpoint();
                ex.setEvent(
                    ticket.getEvent().create(NotificationService.ID.error16, ex,
                            onTarget ? RoleHint.target() : RoleHint.source()));
                }
                break;
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // The default role follows the connect direction and is inverted for the
                // proxy-host case below; detectTransporterRoleHint makes the final choice from the
                // exception.
                ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error13, ex,
                                ticket.detectTransporterRoleHint(
                                        state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                break;
            case TRANSPORTER_PROXY_HOST_CONNECTION:
                ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error13, ex,
                                ticket.detectTransporterRoleHint(
                                        state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                break;
            case TRANSPORTER_PROXY_HOST_TIMEOUT:
            case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
            case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                break;
            case TRANSPORTER_DATA_TRANSFER_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                break;
            case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;
            case OS_QUIESCING_FAILED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error139, ex,
                        LocalizedStringHint.of("notification.reason.vme.quiescing.tools.not.running")));
                break;
            case HOST_NO_FREE_SPACE_FOR_LOCATION:
                // The hint names the scratch location chosen by outOfSpaceLocation.
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error398, ex,
                        new StringHint(outOfSpaceLocation(this.outOfSpaceScratchDir, (BackupState)state))));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error320, ex, RoleHint.target()));
                break;
            // Any reason not listed is rethrown without an event.
            default:
                break;
            }
            throw ex;
        }
    }

    /**
     * Completes a successful run: releases the session, commits the base state, rebuilds the
     * persisted disk map, prunes superseded checkpoints, and makes this run's checkpoint the next
     * parent.
     */
    @Override
    public void commit(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        // A failed release only leaves the URI recorded; commit continues.
        releaseSession((VmeJobTicket)ticket, (BackupState)state);
        super.commit(ticket, state);

        if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
            for(final DiskState diskState: state.getCurrentDisksState().values()) {
                // For full runs, differential bases of active disks whose base action is NONE are
                // cleaned up on the source.
                if (!diskState.shouldSkip() && DiskState.DiffBaseAction.NONE == diskState.getBaseAction()) {
                    DifferentialBaseHelper.Cleanup(diskState.getBaseId(), ticket, state, ticket.getSourceTransporter());
                }
            }
        }

        // The persisted map is rebuilt from active disks only, each after its target base is
        // checked.
        state.getDisksState().clear();
        for (final DiskState diskState: state.getCurrentDisksState().values()) {
            if (!diskState.shouldSkip()) {
                checkAndSetTargetBase(ticket, state, diskState);
                state.setDiskState(diskState.getUuid(), diskState);
            }
        }

        final BackupState backupState = (BackupState)state;
        // The parent is superseded by this run's checkpoint and is queued unless both names are
        // the same.
        final String supersededCheckpoint = backupState.getParentCheckpointName();
        if (supersededCheckpoint != null && !supersededCheckpoint.equals(backupState.getCheckpointName())) {
            backupState.addPendingPruneCheckpoint(supersededCheckpoint);
        }

        // The host is listed only when something is queued. A null listing classifies every name
        // as UNKNOWN, which sends them all through pruneCheckpoint.
        final String listing = backupState.getPendingPruneCheckpoints().isEmpty()
                ? null : listCheckpointsForPrune((VmeJobTicket)ticket, backupState);

        final List<String> left = new ArrayList<>();
        // Iterates over a copy, because removePendingPruneCheckpoint changes the queue inside the
        // loop.
        for (final String pending : new ArrayList<>(backupState.getPendingPruneCheckpoints())) {
            Exception refused;
            // A name missing from the listing goes to deleteUnknownCheckpoint. A listed name gets
            // a normal delete; if that is refused, stale bitmaps are dropped from the checkpoint
            // and the delete is tried once more.
            if (BaseCheckpointState.ABSENT == classifyCheckpointList(listing, pending)) {
                refused = deleteUnknownCheckpoint((VmeJobTicket) ticket, pending);
            } else {
                refused = pruneCheckpoint((VmeJobTicket) ticket, pending);
                if (null != refused &&
                        dropStaleBitmapDisks((VmeJobTicket) ticket, backupState, pending)) {
                    refused = pruneCheckpoint((VmeJobTicket) ticket, pending);
                }
            }
            // Deleted names leave the queue. Failed ones stay queued for the next commit and are
            // also reported through left.
            if (null == refused) {
                backupState.removePendingPruneCheckpoint(pending);
            } else {
                PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                        "Failed to prune superseded checkpoint \"" + pending + "\"; will retry next run", refused);
                left.add(pending);
            }
        }

        // Trims the queue to MAX_PENDING_PRUNES from the front of its iteration order; for
        // example, 35 queued names lose the first 3, each with a warning. The iterator is created
        // before the loop and advanced once per removal.
        final Iterator<String> oldestPending = backupState.getPendingPruneCheckpoints().iterator();
        while (backupState.getPendingPruneCheckpoints().size() > MAX_PENDING_PRUNES) {
            final String dropped = oldestPending.next();
            oldestPending.remove();
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Giving up pruning superseded checkpoint \"{0}\" of domain \"{1}\" after " +
                            "repeated failures; delete it on the source host manually",
                    dropped, ((VmeJobTicket) ticket).getBackupJob().getDomainName());
        }

        // left holds this commit's failures, including names the trim above removed from the
        // queue.
        reportCheckpointsLeft(ticket, left);

        // This run's checkpoint becomes the parent for the next run's incremental.
        backupState.setParentCheckpointName(backupState.getCheckpointName());
        if (null != backupState.getCheckpointName()) {
            // Reports the checkpoint removed to the watchdog, balancing the creation reported
            // earlier in the run now that it is kept as the parent.
            ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                    Constants.TYPE.VM, ((VmeJobTicket)ticket).getBackupJob().getDomainName(),
                    Constants.TYPE.CHECKPOINT, backupState.getCheckpointName()));
        }
    }

    /**
     * Posts one notification per checkpoint; create can return null, and only non-null events are
     * posted.
     */
    static void reportCheckpointsLeft(final JobTicket ticket, final List<String> left) {
        for (final String checkpoint : left) {
            final PluginEventHolder event = ticket.getEvent().create(NotificationService.ID.error34,
                    StringHint.of(checkpoint));
            if (null != event) {
                event.post();
            }
        }
    }

    /**
     * Sends KVM_DELETE_CHECKPOINT on the system URI with one connect retry and no stop token. It
     * returns null on success, or the exception instead of throwing it, so commit carries on with
     * the other names.
     */
    private Exception pruneCheckpoint(final VmeJobTicket ticket, final String checkpointName) {
        try {
            final Transporter transporter = ticket.getSourceTransporter();
            final Request.Builder request = Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.KVM_DELETE_CHECKPOINT.getCode())
                .setSource(Request.Endpoint.newBuilder().setKvm(
                        Request.KvmEndpoint.newBuilder()
                            .setUri("qemu:///system")
                            .setVm(ticket.getBackupJob().getDomainName())
                            .setCheckpoint(checkpointName)));
            final ExtendedIoHandler handler = new ExtendedIoHandler(request.getId());
            new RemoteConnection(ticket.getJob().getUuid(), handler)
                .setConnectRetries(1)
                .send(transporter, request, null);
            return null;
        } catch (Exception ex) {
            return ex;
        }
    }

    /**
     * A stop while listing gives null, which classifyCheckpointList turns into UNKNOWN.
     */
    private String listCheckpointsForPrune(final VmeJobTicket ticket, final BackupState state) {
        try {
            return listCheckpoints(ticket, state);
        } catch (StoppedActionException ex) {
            return null;
        }
    }

    /**
     * Follows the same contract as pruneCheckpoint: null on success, the exception otherwise.
     */
    private static Exception deleteUnknownCheckpoint(final VmeJobTicket ticket, final String checkpointName) {
        try {
            HostCheckpoints.deleteUnknown(ticket.getSourceTransporter(), ticket.getBackupJob().getDomainName(), checkpointName);
            return null;
        } catch (Exception ex) {
            return ex;
        }
    }

    /**
     * Uses --size --no-domain to find disks the checkpoint names a bitmap for but that no longer
     * carry it, then redefines the checkpoint without those bitmaps. It returns true only after a
     * redefinition, so commit retries the delete only then; any failure is logged and returns
     * false.
     */
    private boolean dropStaleBitmapDisks(
            final VmeJobTicket ticket, final BackupState state, final String checkpointName) {
        try {
            final String domain = ticket.getBackupJob().getDomainName();
            final Set<String> stale = Virsh.checkpointStaleBitmapDevices(Virsh.run(ticket, state,
                    "checkpoint-dumpxml", "--size", "--no-domain", domain, checkpointName));
            if (stale.isEmpty()) {
                return false;
            }

            final String checkpointXml = Virsh.run(
                    ticket, state, "checkpoint-dumpxml", domain, checkpointName);
            Virsh.redefineCheckpoint(ticket, state, domain,
                    Virsh.checkpointXmlWithoutBitmaps(checkpointXml, stale));

            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Checkpoint \"{0}\" of domain \"{1}\" listed a bitmap that disk(s) {2} no " +
                            "longer carry (the disk image was replaced, e.g. moved to another " +
                            "datastore while the VM was off); dropped them from the checkpoint " +
                            "so it can be deleted",
                    checkpointName, domain, stale);
            return true;
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Could not correct superseded checkpoint \"" + checkpointName + "\" for deletion", ex);
            return false;
        }
    }

    /**
     * Releases the session, then sends a BACKUP request in cleanup mode on the system URI for the
     * current disks, using write and idle timeouts of 60. Finally it deletes the run's checkpoint
     * on the source.
     */
    public void cleanup(final JobTicket ticket, final ExecutionState<?> state)
            throws ActionException {
        releaseSession((VmeJobTicket)ticket, (BackupState)state);

        String cleanupRequestId = null;
        // With no current disks, or a cleanup request with no disks, the checkpoint is only
        // reported removed and is not deleted on the source.
        if (!state.getCurrentDisksState().isEmpty()) {
            try {
                final Request.Builder request = buildBackupRequest((VmeJobTicket)ticket, (BackupState)state, true);
                if (0 == request.getDisksCount()) {
                    reportCheckpointRemoved(ticket, (BackupState)state);
                    return;
                }
                cleanupRequestId = request.getId();
                final Transporter transporter = getTransporter(ticket, state);
                // The pending recovery point is reported before the send and marked removed after
                // it.
                reportPendingRecoveryPointCreation(ticket, cleanupRequestId, transporter, request);

                final DataTransferSessionHandler handler = new DataTransferSessionHandler(
                        request.getId(), ticket.getProgress(), (ExecutionState)state);

                new RemoteConnection(ticket.getJob().getUuid(), handler).setConnectRetries(1)
                        .setWriteTimeout(60).setIdleTimeout(60).send(transporter, request, null);

                reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);
            } catch (ActionException ignore) {
                PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
                reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
            }
        } else {
            reportCheckpointRemoved(ticket, (BackupState) state);
            return;
        }

        deleteRunCheckpointOnSource((VmeJobTicket) ticket, (BackupState) state);
    }

    /**
     * Deletes the run's checkpoint from the source host and reports it removed. It does nothing
     * when no checkpoint name is set, or while a session URI is still recorded because
     * releaseSession did not end it.
     */
    static void deleteRunCheckpointOnSource(final VmeJobTicket ticket, final BackupState state) {
        final String checkpoint = state.getCheckpointName();
        if (null == checkpoint || null != state.getBackupSessionUri()) {
            return;
        }

        // Declared outside the try so the warning can include it; it stays null if reading the
        // domain name threw.
        String domain = null;
        try {
            domain = ticket.getBackupJob().getDomainName();
            HostCheckpoints.deleteListedOrUnknown(ticket.getSourceTransporter(), domain, checkpoint);
            reportCheckpointRemoved(ticket, state);
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Checkpoint \"" + checkpoint + "\" of the failed run could not be deleted from \"" +
                            domain + "\"; it is removed in the background", ex);
        }
    }

    /**
     * Reports the state's checkpoint removed to the watchdog. It does nothing when no name is set,
     * and a reporting failure is only logged.
     */
    private static void reportCheckpointRemoved(final JobTicket ticket, final BackupState state) {
        final String checkpoint = state.getCheckpointName();
        if (null == checkpoint) {
            return;
        }
        try {
            ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                    Constants.TYPE.VM, ((VmeJobTicket)ticket).getBackupJob().getDomainName(),
                    Constants.TYPE.CHECKPOINT, checkpoint));
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Failed to report checkpoint \"" + checkpoint + "\" as removed; the watchdog " +
                            "will clean it up", ex);
        }
    }
}
