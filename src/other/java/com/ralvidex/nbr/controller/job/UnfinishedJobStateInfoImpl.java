/*
 * Tracks a job's step-based progress on a 0 to 10000 scale. Steps before the transfer step fill 0
 * to 1000, the transfer step fills 1000 to 9000, and later steps fill 9000 to 10000; a transfer
 * step of -1 spreads all steps evenly over the whole range. Session handlers feed per-disk totals
 * into calculateProgress, which turns them into a position inside the 8000-wide transfer band.
 * That band is split into equal data cycles and, for split runs, into a mapping half and a
 * transfer half. Counters for the current cycle are kept apart and folded into running totals when
 * a cycle ends or the whole transfer finishes.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;

public class UnfinishedJobStateInfoImpl implements UnfinishedJobStateInfo {
    
    /**
     * Phase of a split run: MAPPING covers the first half of a cycle's share, TRANSFER the second
     * half, and NONE means the cycle is not split.
     */
    private enum SplitRunState {
        
        NONE,
        MAPPING,
        TRANSFER

    }
    
    private Job.JobState state;
    private String message;
    /**
     * Current step, compared with transferStep to pick the progress band.
     */
    private int step;
    /**
     * Index of the data transfer step, or -1 when there is no transfer band; defaults to 0.
     */
    private int transferStep;
    private int totalSteps;
    /**
     * Position inside the transfer band, from 0 up to 8000, as computed by the private
     * calculateProgress; getProgress adds it to 1000.
     */
    private int processed;
    private int dataCycles;
    private int finishedCycles;
    /**
     * Width of one data cycle within the 8000-wide transfer band, which is 8000 divided by
     * dataCycles.
     */
    private long cycleProgress;
    /**
     * Sectors written in the current cycle; getTotalCopiedUncompressed multiplies them by 512 to
     * get bytes.
     */
    private long written;
    private long totalWritten;
    /**
     * Bytes transferred in the current cycle, folded into totalTransfered when the cycle
     * completes.
     */
    private long transfered;
    private long totalTransfered;
    private long ignored;
    private long totalIgnored;
    private SplitRunState splitRun;
    
    /**
     * True once step has reached or passed transferStep, so with the default transferStep of 0 it
     * is true for every non-negative step.
     */
    public boolean dataTransferStarted() {
        if (this.step < this.transferStep) {
            return false;
        }
        return true;
    }
    
    /**
     * Starts with one data cycle that takes the whole 8000-wide transfer band, transferStep and
     * totalSteps at 0, and no split run; finishedCycles keeps its default of 0.
     */
    public UnfinishedJobStateInfoImpl(final Job.JobState state) {
        this.state = state;
        this.message = "";
        this.step = 0;
        this.transferStep = 0;
        this.totalSteps = 0;
        this.dataCycles = 1;
        this.cycleProgress = 8000L;
        this.processed = 0;
        this.written = 0L;
        this.totalWritten = 0L;
        this.transfered = 0L;
        this.totalTransfered = 0L;   
        this.ignored = 0L;
        this.totalIgnored = 0L;
        this.splitRun = SplitRunState.NONE;
    }
    
    /**
     * Same defaults, but sets the step layout used by getProgress and getStepProgessWidth.
     */
    public UnfinishedJobStateInfoImpl(final Job.JobState state, final int transferStep, final int totalSteps) {
        this(state);
        this.transferStep = transferStep;
        this.totalSteps = totalSteps;
    }
    
    @Override
    public Job.JobState getState() {
        return this.state;
    }
    
    public UnfinishedJobStateInfoImpl setState(final Job.JobState state) {
        this.state = state;
        return this;
    }
    
    @Override
    public String getStateMessage() {
        return this.message;
    }
    
    public UnfinishedJobStateInfoImpl setStateMessage(final String message) {
        this.message = message;
        return this;
    }
    
    public UnfinishedJobStateInfoImpl setTransferStep(final int step) {
        this.transferStep = step;
        return this;
    }
    
    public UnfinishedJobStateInfoImpl setTotalSteps(final int steps) {
        this.totalSteps = steps;
        return this;
    }
    
    public UnfinishedJobStateInfoImpl setStep(final int step) {
        this.step = step;
        return this;
    }
    
    /**
     * Returns the share of the 10000 scale covered by the current step. Each pre-transfer step
     * gets 1000 / transferStep, the transfer step gets the whole 8000, and each later step gets
     * 1000 divided by the remaining steps. Example: transferStep 2, totalSteps 4 and step 3 give
     * 1000 / 2 = 500.
     */
    @Override
    public int getStepProgessWidth() {
        if (this.transferStep != -1) {
            if (this.step < this.transferStep) {
                return 1000 / this.transferStep;
            }
            if (this.step == this.transferStep) {
                return 8000;
            }
            return 1000 / (this.totalSteps - this.transferStep);
        }
        return 10000 / this.totalSteps;
    }
    
    /**
     * Example with transferStep 2 and totalSteps 4: step 1 gives 1000 * 1 / 2 = 500, step 2 gives
     * 1000 + processed, and step 3 gives 9000 + 1000 * 1 / 2 = 9500. With transferStep -1, step 1
     * of 4 gives 2500.
     */
    @Override
    public Integer getProgress() {
        if (this.transferStep != -1) {
            if (this.step < this.transferStep) {
                return 1000 * this.step / this.transferStep;
            }
            if (this.step == this.transferStep) {
                return 1000 + this.processed;
            }
            return 9000 + 1000 * (this.step - this.transferStep) / (this.totalSteps - this.transferStep);
        }
        return 10000 * this.step / this.totalSteps;
    }
    
    /**
     * Maps processed out of total to a position in the transfer band. Each completed cycle adds
     * cycleProgress, and the current cycle adds its fraction of cycleProgress, or of half of it
     * during a split run; a total of 0 adds nothing for the current cycle. Example with 2 cycles
     * (cycleProgress 4000), one finished, and 25 of 100 processed: NONE gives 4000 + 1000 = 5000,
     * MAPPING gives 4000 + 500 = 4500, and TRANSFER gives 4000 + 2000 + 500 = 6500.
     */
    private long calculateProgress(final long total, final long processed) {
        switch (this.splitRun) {

            case MAPPING:                
                return (int) ((long) this.cycleProgress * this.finishedCycles + (total > 0 ? ((long) this.cycleProgress * processed / (2L * total)) : 0));
            
            case TRANSFER:
                return (long) this.cycleProgress * this.finishedCycles + (long) this.cycleProgress / 2 + (total > 0 ? ((long) this.cycleProgress * processed / (2L * total)) : 0);
                
            default:
                return (long) this.cycleProgress * this.finishedCycles + (total > 0 ? ((long) this.cycleProgress * processed / total) : 0);

        }
    }
    
    /**
     * Converts raw per-disk totals into a band position and stores it, with the counters, through
     * the three-argument overload; the position is narrowed to int.
     */
    @Override
    public UnfinishedJobStateInfoImpl calculateProgress(final long total, final long processed, final long written, final long transfered) {
        return this.calculateProgress((int) calculateProgress(total, processed), written, transfered);
    }

    /**
     * Stores a ready band position as processed, as used by handlers that take progress from the
     * transporter, and replaces the current-cycle written and transferred counters.
     */
    @Override
    public UnfinishedJobStateInfoImpl calculateProgress(final int processed, final long written, final long transfered) {
        this.processed = processed;
        this.written = written;
        this.transfered = transfered;
        return this;
    }

    /**
     * Prefers transferred bytes, totals plus the current cycle; only when those are zero does it
     * fall back to written sectors times 512.
     */
    @Override
    public long getTotalCopied() {
        if (this.totalTransfered + this.transfered > 0L) {
            return this.totalTransfered + this.transfered;
        }

        return getTotalCopiedUncompressed();
    }

    /**
     * Example: 10 sectors already folded and 6 in the current cycle give 16 * 512 = 8192 bytes.
     */
    @Override
    public long getTotalCopiedUncompressed() {
        return (this.totalWritten + this.written) * 512L;
    }

    public UnfinishedJobStateInfoImpl setTotalIgnored(final long ignored) {
        this.totalIgnored = ignored;
        return this;
    }

    /**
     * Returns only the folded total; a value set by setIgnored shows up here only after the cycle
     * completes or finishedDataTransfer runs.
     */
    @Override
    public long getTotalIgnored() {
        return this.totalIgnored;
    }
    
    public UnfinishedJobStateInfoImpl setIgnored(final long ignored) {
        this.ignored = ignored;
        return this;
    }
    
    /**
     * Starts a fresh cycle layout and zeroes all counters. cycles must be non-zero because 8000 is
     * divided by it. Example: 3 cycles give cycleProgress 2666, so the band tops out at 7998 after
     * integer division.
     */
    public void setDataTransferCycles(final int cycles) {
        this.finishedCycles = 0;
        this.dataCycles = cycles;
        this.cycleProgress = 8000L / cycles;
        this.written = 0L;
        this.totalWritten = 0L;
        this.transfered = 0L;
        this.totalTransfered = 0L;
        this.ignored = 0L;
        this.totalIgnored = 0L;
    }
    
    /**
     * Ends one phase. After MAPPING it only moves to TRANSFER and drops the mapping phase's
     * counters without adding them to the totals. Otherwise it clears the split state and, while
     * cycles remain, counts the cycle and folds the current counters into the totals. The cap
     * keeps finishedCycles at most dataCycles, so finished cycles never push the band past 8000.
     */
    public void completedDataTransferCycle() {
        if (this.splitRun == SplitRunState.MAPPING) {
            this.splitRun = SplitRunState.TRANSFER;
            this.written = 0L;
            this.transfered = 0L;
            this.ignored = 0L;
        } else {
            this.splitRun = SplitRunState.NONE;
            if (this.finishedCycles < this.dataCycles) {
                ++this.finishedCycles;
                this.totalWritten += this.written;
                this.written = 0L;
                this.totalTransfered += this.transfered;
                this.transfered = 0L;
                this.totalIgnored += this.ignored;
                this.ignored = 0L;
            }        
        }
    }
    
    /**
     * Must be called before the cycle's work begins; the next completedDataTransferCycle then
     * switches to TRANSFER, and the one after that completes the cycle.
     */
    public void startSpilitRun() {
        this.splitRun = SplitRunState.MAPPING;
    }

    /**
     * Marks every cycle finished, however many actually completed, so the band sits at its end,
     * and folds the current counters into the totals.
     */
    public void finishedDataTransfer() {
        this.finishedCycles = this.dataCycles;
        this.totalWritten += this.written;
        this.written = 0L;
        this.totalTransfered += this.transfered;
        this.transfered = 0L;
        this.totalIgnored += this.ignored;
        this.ignored = 0L;
    }
    
    /**
     * Clears the counters only; the cycle layout, finishedCycles and split state stay as they are.
     */
    public void resetStats() {
        this.written = 0L;
        this.totalWritten = 0L;
        this.transfered = 0L;
        this.totalTransfered = 0L;
        this.ignored = 0L;
        this.totalIgnored = 0L;
    }

    @Override
    public String toString() {
        return "UnfinishedJobStateInfoImpl{" + 
               "state=" + state + 
               ", message='" + message + '\'' + 
               ", step=" + step + 
               ", transferStep=" + transferStep + 
               ", totalSteps=" + totalSteps + 
               ", processed=" + processed + 
               ", dataCycles=" + dataCycles + 
               ", finishedCycles=" + finishedCycles + 
               ", cycleProgress=" + cycleProgress +
               ", written=" + written +
               ", totalWritten=" + totalWritten +
               ", transfered=" + transfered +
               ", totalTransfered=" + totalTransfered +
               ", splitRun=" + splitRun +
               '}';
    }

}
