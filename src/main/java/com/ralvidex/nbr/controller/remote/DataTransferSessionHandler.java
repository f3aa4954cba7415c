package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.BottleneckStageStats;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Session handler class for Primary protocol session. Client side facade.
 *
 */
public class DataTransferSessionHandler extends ExtendedIoHandler {
    /**
     * Listener for live progress, transport modes and bottleneck stats; when null, processProgress
     * and the bottleneck reports send nothing.
     */
    protected JobProgressListener progress;
    protected ExecutionState<?> state;

    /**
     * Transport modes already reported this session; a mode is reported again only when a new one
     * joins the set.
     */
    protected HashSet<JobConstants.TRANSPORT_MODE> modes;

    /**
     * Per-session accumulation for the bottleneck-stage breakdown, indexed by
     * {@link BottleneckStageStats.Stage#ordinal()}.
     *
     * {@code sessionSum} accumulates only applicable samples; {@code sessionCount}
     * is the number of applicable samples; {@code sessionNotApplicable} is set once
     * a stage was reported as not applicable.
     */
    private final long[] sessionSum = new long[BottleneckStageStats.Stage.COUNT];
    private final int[] sessionCount = new int[BottleneckStageStats.Stage.COUNT];
    private final boolean[] sessionNotApplicable = new boolean[BottleneckStageStats.Stage.COUNT];

    /**
     * Progress watermarks: advancement means a growth of the byte counters
     * (sector / processed / updated / transfered) or of the overall progress value.
     */
    private volatile long copiedWatermark = -1;
    /**
     * Both watermarks start at -1 so that the first status, even one with all counters at zero,
     * counts as an advance.
     */
    private volatile int progressWatermark = -1;

    public DataTransferSessionHandler(String id, JobProgressListener progress, ExecutionState<?> state) {
        super(id);

        this.progress = progress;
        this.state = state;

        modes = new HashSet<>();
    }

    public ExecutionState<?> getState() {
        return state;
    }

    /**
     * The session has advanced when the summed byte counters of all disks or the
     * overall progress value exceed the previously seen maximum.
     */
    @Override
    protected boolean hasAdvanced(PrimaryProtocol.Status status) {
        // Sum of sector, processed, updated and transferred over all disks; any growth in any of
        // them raises the sum past the watermark.
        long copied = 0;
        PrimaryProtocol.Status.ExecutionStats stats = status.getExecution();
        for (int i = 0; i < stats.getDisksCount(); i++) {
            PrimaryProtocol.Status.ExecutionStats.DisksProgress disk = stats.getDisks(i);
            copied += disk.getSector() + disk.getProcessed() + disk.getUpdated();
            if (disk.hasPerformance()) {
                copied += disk.getPerformance().getTransfered();
            }
        }
        boolean advanced = false;
        if (copied > copiedWatermark) {
            copiedWatermark = copied;
            advanced = true;
        }
        // Both checks run even when the first one already advanced, so that each watermark always
        // holds the highest value seen.
        if (status.getProgress() > progressWatermark) {
            progressWatermark = status.getProgress();
            advanced = true;
        }
        return advanced;
    }

    /**
     * Reset the result and drop the watermarks so a retried session starts fresh.
     */
    @Override
    public synchronized void resetResult() {
        super.resetResult();
        // Back to -1 so that the first status after a retry counts as an advance again, even if
        // its counters are lower than before.
        copiedWatermark = -1;
        progressWatermark = -1;
    }

    @Override
    public void updateRequest(PrimaryProtocol.Request.Builder request) {
        // Disk pairs are rebuilt with the next sector kept in the state, so a restarted request
        // resumes where the disk left off instead of at sector zero.
        ArrayList<PrimaryProtocol.Request.DisksPair> updated = new ArrayList<>(request.getDisksCount());

        for (PrimaryProtocol.Request.DisksPair pair : request.getDisksList()) {
            // The first disk state with a matching tag wins; with no match, or a next sector of 0,
            // the pair is sent unchanged.
            Long sector = state.getCurrentDisksState().values().stream().filter(disk -> { return disk.getTag() == pair.getTag(); }).map(DiskState::getNextSector).findFirst().orElse((long)0);
            if (sector > 0) {
                updated.add(PrimaryProtocol.Request.DisksPair.newBuilder(pair).setSector(sector).build());
            } else {
                updated.add(pair);
            }
        }

        request.clearDisks().addAllDisks(updated);

        ArrayList<PrimaryProtocol.Request.FoldersPair> updatedFolders = new ArrayList<>(request.getFoldersCount());
        for (PrimaryProtocol.Request.FoldersPair pair : request.getFoldersList()) {
            // Folders use the next sector of the disk state with the same tag as their last good
            // point, with the same zero and no-match rules as disks.
            long sector = state.getCurrentDisksState().values().stream().filter(disk -> disk.getTag() == pair.getTag()).map(DiskState::getNextSector).findFirst().orElse((long)0);
            if (sector > 0) {
                updatedFolders.add(PrimaryProtocol.Request.FoldersPair.newBuilder(pair).setLastGoodPoint(sector).build());
            } else {
                updatedFolders.add(pair);
            }
        }

        request.clearFolders().addAllFolders(updatedFolders);
    }

    /**
     * An unknown tag changes nothing and only logs a warning. hasChanges only ever sets the flag;
     * a false value never clears it.
     */
    protected void updatedDiskState(int tag, long nextSector, boolean hasChanges) {
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (tag == disk.getTag()) {
                // never move the next sector backwards, push only if greater
                if (nextSector > disk.getNextSector()) {
                    disk.setNextSector(nextSector);
                }

                if (hasChanges) {
                    disk.setHasChanges(hasChanges);
                }

                return;
            }
        }

        PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Unknown disk tag \"" + tag + "\"");
    }

    /**
     * Update the disk states and the job progress from the per-disk records carried
     * by the status packet, report newly seen transport modes and forward the live
     * bottleneck stage stats.
     *
     * @param status Obtained Status packet
     */
    protected void processProgress(PrimaryProtocol.Status status) {
        // Without state info no disk state, progress, transport mode or bottleneck report is
        // updated for this packet.
        if (null != state.getStateInfo()) {
            long total = 0;
            long processed = 0;
            long written = 0;
            long transfered = 0;

            boolean modesUpdated = false;

            PrimaryProtocol.Status.ExecutionStats stats = status.getExecution();
            for (int i = 0; i < stats.getDisksCount(); i++) {
                PrimaryProtocol.Status.ExecutionStats.DisksProgress disk = stats.getDisks(i);
                // The reported sector becomes the disk's next sector (it only moves forward), and
                // any updated bytes mark the disk as changed.
                updatedDiskState(disk.getTag(), disk.getSector(), disk.getUpdated() > 0L);

                total += disk.getSize();
                processed += disk.getProcessed();
                written += disk.getUpdated();

                if (disk.hasPerformance()) {
                    transfered += disk.getPerformance().getTransfered();
                }

                JobConstants.TRANSPORT_MODE mode;
                // Several wire modes fold into one job mode; unlisted modes become AUTO, which is
                // never added to the reported set.
                switch (disk.getMode()) {
                    case VDDK_HOT_ADD:
                    case HYPERV_RAW:
                    case DIRECT_RAW:
                        mode = JobConstants.TRANSPORT_MODE.HOT_ADD;
                        break;
                    case VDDK_NBD:
                    case VDDK_NBD_SSL:
                        mode = JobConstants.TRANSPORT_MODE.LAN;
                        break;
                    case VDDK_SAN:
                        mode = JobConstants.TRANSPORT_MODE.SAN;
                        break;
                    default:
                        mode = JobConstants.TRANSPORT_MODE.AUTO;
                        break;
                }

                if (JobConstants.TRANSPORT_MODE.AUTO != mode && false == modes.contains(mode)) {
                    modes.add(mode);
                    modesUpdated = true;
                }
            }

            if (null != progress) {
                if (useCalculatedProgress()) {
                    // remove component for stream export
                    int progress = Math.max(status.getProgress() - 1000, 0);
                    state.getStateInfo().calculateProgress(progress, written, transfered);
                } else {
                    state.getStateInfo().calculateProgress(total, processed, written, transfered);
                }

                progress.report(state.getStateInfo());

                if (modesUpdated) {
                    progress.reportTransportModes(modes, true);
                }

                // Runs on every processed packet, so a running session mean is reported live
                // before the final report at the end.
                reportLiveBottleneck(stats);
            }
        }
    }

    /**
     * Merge the stage stats of every disk carried by the current status packet, add
     * them to the session accumulators and report the running session mean to the
     * progress listener. No-op without listener or when the packet carried no stage data.
     *
     * @param stats Obtained execution stats of the current status packet
     */
    protected void reportLiveBottleneck(PrimaryProtocol.Status.ExecutionStats stats) {
        if (null == progress) {
            return;
        }

        // Null when no disk carried any mapped stage sample; then the accumulators stay as they
        // are and nothing is reported.
        BottleneckStageStats flush = aggregateStageStats(stats);
        if (flush != null) {
            accumulateSession(flush);
            BottleneckStageStats running = buildSessionMean();
            if (running != null) {
                progress.reportLiveBottleneckStageStats(running);
            }
        }
    }

    /**
     * Whether the progress must be calculated from the overall progress value
     * of the status instead of the per-disk amounts.
     *
     * @return true to use the overall progress value
     */
    protected boolean useCalculatedProgress() {
        // Subclasses return true to base progress on the overall status value instead of the
        // per-disk byte amounts.
        return false;
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);
        processProgress(status);
    }

    @Override
    public void accepted(PrimaryProtocol.Status status) throws ActionException {
        if (null != state.getStateInfo()) {
            state.getStateInfo().setState(Job.JobState.DATA_COPY);
        }
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        // Runs before the disks are marked processed, so the disk states already hold the final
        // next sector.
        processProgress(status);

        // mark the reported disks as processed
        PrimaryProtocol.Status.ExecutionStats stats = status.getExecution();
        for (int i = 0; i < stats.getDisksCount(); i++) {
            PrimaryProtocol.Status.ExecutionStats.DisksProgress progress = stats.getDisks(i);
            for (DiskState disk : state.getCurrentDisksState().values()) {
                if (progress.getTag() != disk.getTag()) {
                    continue;
                }

                disk.setProcessed(true);

                // for a small disk the target may report back a capacity bigger than the one we pushed
                if (disk.getCapacity() > 0 && disk.getCapacity() < 4194304L) {
                    // E.g. 8200 sectors * 512 = 4198400 bytes; this is larger than a 4000000-byte
                    // capacity, so the capacity is raised.
                    long reportedCapacity = progress.getSector() * 512L;
                    if (reportedCapacity > disk.getCapacity()) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Session \"{0}\": disk capacity was changed from {1} -> {2}", id, disk.getCapacity(), reportedCapacity);
                        disk.setCapacity(reportedCapacity);
                    }
                }

                break;
            }
        }

        // Final report of the session mean once the completed packet has been folded into the
        // accumulators by processProgress.
        reportBottleneckStageStats();
    }

    /**
     * Push the session-mean bottleneck-stage percentages observed during this
     * data-transfer session. A no-op without a listener or when no stage
     * sample (a value or a not-applicable marker) was reported.
     */
    private void reportBottleneckStageStats() {
        // Without any value or not-applicable marker a final report would hold only zeros, so none
        // is sent.
        if (null == progress || !hasSessionSample()) {
            return;
        }
        BottleneckStageStats snapshot = buildSessionMean();
        if (snapshot != null) {
            progress.reportBottleneckStageStats(snapshot);
        }
    }

    /**
     * Whether any stage carried a value or a not-applicable marker during this session.
     */
    private boolean hasSessionSample() {
        for (int idx = 0; idx < BottleneckStageStats.Stage.COUNT; idx++) {
            if (sessionCount[idx] > 0 || sessionNotApplicable[idx]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fold one per-disk-merged stage flush into the session accumulators.
     *
     * @param snapshot Per-disk-merged stage stats (never null here)
     */
    private void accumulateSession(BottleneckStageStats snapshot) {
        accumulateStage(BottleneckStageStats.Stage.SOURCE, snapshot.getSourcePercent());
        accumulateStage(BottleneckStageStats.Stage.SOURCE_TRANSPORTER, snapshot.getSourceTransporterPercent());
        accumulateStage(BottleneckStageStats.Stage.NETWORK, snapshot.getNetworkPercent());
        accumulateStage(BottleneckStageStats.Stage.TARGET_TRANSPORTER, snapshot.getTargetTransporterPercent());
        accumulateStage(BottleneckStageStats.Stage.TARGET_WRITE, snapshot.getTargetWritePercent());
    }

    /**
     * Accumulate one stage's value into the session accumulators: a {@code -1}
     * sets the not-applicable flag, a concrete value adds to the applicable mean.
     * An absent (null) stage is ignored.
     *
     * @param stage Stage to accumulate
     * @param value Obtained stage value (concrete, {@code -1} N/A or null)
     */
    private void accumulateStage(BottleneckStageStats.Stage stage, Integer value) {
        if (value == null) {
            return;
        }
        int idx = stage.ordinal();
        // -1 is the not-applicable marker produced by resolveFlush; it adds nothing to the sum or
        // count.
        if (value == -1) {
            sessionNotApplicable[idx] = true;
        } else {
            sessionSum[idx] += value;
            sessionCount[idx]++;
        }
    }

    /**
     * Build the session-mean snapshot: per stage the rounded mean of the applicable
     * samples, else {@code -1} when the stage was reported not applicable, else 0.
     *
     * @return Session-mean snapshot, or null when it is empty
     */
    private BottleneckStageStats buildSessionMean() {
        BottleneckStageStats snapshot = new BottleneckStageStats(
            resolveSession(sessionSum, sessionCount, sessionNotApplicable, BottleneckStageStats.Stage.SOURCE),
            resolveSession(sessionSum, sessionCount, sessionNotApplicable, BottleneckStageStats.Stage.SOURCE_TRANSPORTER),
            resolveSession(sessionSum, sessionCount, sessionNotApplicable, BottleneckStageStats.Stage.NETWORK),
            resolveSession(sessionSum, sessionCount, sessionNotApplicable, BottleneckStageStats.Stage.TARGET_TRANSPORTER),
            resolveSession(sessionSum, sessionCount, sessionNotApplicable, BottleneckStageStats.Stage.TARGET_WRITE));
        // Null when the snapshot is empty, so no listener call is made for it.
        return snapshot.isEmpty() ? null : snapshot;
    }

    /**
     * Merge the per-stage samples of all disks of one status packet. For each stage
     * a sample marked {@code applicable == false} sets the not-applicable flag, a
     * sample with a busy percent adds to the applicable mean.
     *
     * @param stats Obtained execution stats
     * @return Aggregated stage stats, or null when no stage reported data
     */
    private static BottleneckStageStats aggregateStageStats(PrimaryProtocol.Status.ExecutionStats stats) {
        long[] sum = new long[BottleneckStageStats.Stage.COUNT];
        int[] count = new int[BottleneckStageStats.Stage.COUNT];
        boolean[] notApplicable = new boolean[BottleneckStageStats.Stage.COUNT];

        for (int d = 0; d < stats.getDisksCount(); d++) {
            PrimaryProtocol.Status.ExecutionStats.DisksProgress disk = stats.getDisks(d);
            for (int s = 0; s < disk.getStagesCount(); s++) {
                PrimaryProtocol.Status.ExecutionStats.StageStats stage = disk.getStages(s);
                BottleneckStageStats.Stage mapped = stageOf(stage.getStage());
                if (mapped == null) {
                    continue;
                }
                int idx = mapped.ordinal();
                // A stage with no applicable field counts as applicable; a sample with neither a
                // busy percent nor a not-applicable marker is ignored.
                if (stage.hasApplicable() && !stage.getApplicable()) {
                    // a not applicable stage contributes no value
                    notApplicable[idx] = true;
                } else if (stage.hasBusyPercent()) {
                    sum[idx] += stage.getBusyPercent();
                    count[idx]++;
                }
            }
        }

        BottleneckStageStats snapshot = new BottleneckStageStats(
            resolveFlush(sum, count, notApplicable, BottleneckStageStats.Stage.SOURCE),
            resolveFlush(sum, count, notApplicable, BottleneckStageStats.Stage.SOURCE_TRANSPORTER),
            resolveFlush(sum, count, notApplicable, BottleneckStageStats.Stage.NETWORK),
            resolveFlush(sum, count, notApplicable, BottleneckStageStats.Stage.TARGET_TRANSPORTER),
            resolveFlush(sum, count, notApplicable, BottleneckStageStats.Stage.TARGET_WRITE));
        return snapshot.isEmpty() ? null : snapshot;
    }

    /**
     * Resolve one stage of a single flush: the mean of the applicable samples when
     * present, else {@code -1} (N/A) when the stage was marked not applicable, else null.
     *
     * @param sum Applicable sample sum
     * @param count Applicable sample count
     * @param notApplicable N/A flag
     * @return Concrete value, {@code -1} (N/A) or null (absent)
     */
    private static Integer resolveFlush(long sum, int count, boolean notApplicable) {
        if (count > 0) {
            return mean(sum, count);
        }
        // Null means no data for this stage, so accumulateStage skips it instead of counting a
        // zero sample.
        return notApplicable ? Integer.valueOf(-1) : null;
    }

    /**
     * Resolve one stage of the session snapshot: the mean of the applicable samples
     * when present, else {@code -1} (N/A) when the stage was marked not applicable,
     * else {@code 0}.
     *
     * @param sum Session sample sum
     * @param count Session sample count
     * @param notApplicable Session-wide N/A flag
     * @return Concrete session-mean value, {@code -1} (N/A) or {@code 0}
     */
    private static Integer resolveSession(long sum, int count, boolean notApplicable) {
        if (count > 0) {
            return mean(sum, count);
        }
        // Unlike a single flush, the session snapshot gives 0 rather than null for a stage with no
        // data.
        return notApplicable ? -1 : 0;
    }

    private static Integer resolveFlush(long[] sum, int[] count, boolean[] notApplicable,
            BottleneckStageStats.Stage stage) {
        int idx = stage.ordinal();
        return resolveFlush(sum[idx], count[idx], notApplicable[idx]);
    }

    private static Integer resolveSession(long[] sum, int[] count, boolean[] notApplicable,
            BottleneckStageStats.Stage stage) {
        int idx = stage.ordinal();
        return resolveSession(sum[idx], count[idx], notApplicable[idx]);
    }

    /**
     * Map a wire stage enum to its model stage, or {@code null} for any other stage.
     *
     * @param stage Wire-protocol stage enum
     * @return Mapped stage, or null
     */
    private static BottleneckStageStats.Stage stageOf(PrimaryProtocol.Status.ExecutionStats.Stage stage) {
        switch (stage) {
            case SOURCE:            return BottleneckStageStats.Stage.SOURCE;
            case SOURCE_TRANSFORM:  return BottleneckStageStats.Stage.SOURCE_TRANSPORTER;
            case NETWORK:           return BottleneckStageStats.Stage.NETWORK;
            case TARGET_TRANSFORM:  return BottleneckStageStats.Stage.TARGET_TRANSPORTER;
            case TARGET:            return BottleneckStageStats.Stage.TARGET_WRITE;
            default:                return null;
        }
    }

    /** Rounded integer mean, or null for no samples. */
    private static Integer mean(long sum, int count) {
        if (count == 0) {
            return null;
        }
        // Rounds half up for non-negative sums by adding count/2 before the division, e.g. sum 5,
        // count 2 gives (5+1)/2 = 3.
        return (int) ((sum + (count / 2L)) / count);
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
        processProgress(status);
        // A failed or canceled session still reports the mean of the stage samples seen so far.
        reportBottleneckStageStats();
    }

    @Override
    public void canceled(PrimaryProtocol.Status status) throws ActionException {
        super.canceled(status);
        processProgress(status);
        reportBottleneckStageStats();
    }
}
