/*
 * Tracks progress of a running job on a 0 to 10000 scale. Steps before transferStep fill 0 to
 * 1000, the data transfer step fills 1000 to 9000 from the processed value, and later steps fill
 * 9000 to 10000. Transfer can be split into several cycles, and each cycle can be split again into
 * a mapping half and a transfer half. Per-cycle written, transferred and ignored counters are
 * added to their totals when a cycle ends. The usual order is setDataTransferCycles, then
 * startSpilitRun if needed, then calculateProgress updates, with completedDataTransferCycle or
 * finishedDataTransfer to close cycles.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;

public class UnfinishedJobStateInfoImpl implements UnfinishedJobStateInfo {
	private Job.JobState state;
	private String message;

	private int step;
	private int transferStep;
	private int totalSteps;

	private int processed;
	private int dataCycles;
	private int finishedCycles;
	private long cycleProgress;
	private long written;
	private long totalWritten;
	private long transfered;
	private long totalTransfered;
	private long ignored;
	private long totalIgnored;

	/**
	 * True once step has reached transferStep, including every step after it.
	 */
	public boolean dataTransferStarted() {
		if (step < transferStep) {
			return false;
		}
		return true;
	}

	private enum SplitRunState {
		NONE, MAPPING, TRANSFER
	}

	private SplitRunState splitRun;

	public UnfinishedJobStateInfoImpl (Job.JobState state) {
		this.state = state;
		message = "";
		step = 0;
		transferStep = 0;
		totalSteps = 0;
		// A single cycle spans the whole 8000-wide transfer band until setDataTransferCycles
		// changes it.
		dataCycles = 1;
		cycleProgress = 8000;

		processed = 0;
		written = 0;
		totalWritten = 0;
		transfered = 0;
		totalTransfered = 0;
		ignored = 0;
		totalIgnored = 0;
		splitRun = SplitRunState.NONE;
	}

	public UnfinishedJobStateInfoImpl (Job.JobState state, int transferStep, int totalSteps) {
		this(state);
		this.transferStep = transferStep;
		this.totalSteps = totalSteps;
	}

	@Override
	public Job.JobState getState () {
		return state;
	}

	public UnfinishedJobStateInfoImpl setState (Job.JobState state) {
		this.state = state;
		return this;
	}

	@Override
	public String getStateMessage () {
		return message;
	}

	public UnfinishedJobStateInfoImpl setStateMessage (String message) {
		this.message = message;
		return this;
	}

	/*
	 * UnfinishedJobStateInfoImpl
	 */
	public UnfinishedJobStateInfoImpl setTransferStep (int step) {
		this.transferStep = step;
		return this;
	}

	public UnfinishedJobStateInfoImpl setTotalSteps (int steps) {
		this.totalSteps = steps;
		return this;
	}

	public UnfinishedJobStateInfoImpl setStep (int step) {
		this.step = step;
		return this;
	}

	/**
	 * Width of the band one step covers, matching getProgress; e.g. transferStep 4 gives 250 per
	 * read step, while the transfer step itself owns the 8000 band.
	 */
	public int getStepProgessWidth () {
		if (-1 != transferStep) {
			if (step < transferStep) {
				// total / read count -1 since current step is not yet completed
				return 1000 / transferStep;
			} else if (step == transferStep) {
				// read phase completed, data transfer just went active
				return 8000;
			} else { // step > transferStep
				// read + transfer count -1 versus remaining data
				return 1000 / (totalSteps - transferStep);
			}
		} else {
			// With transferStep -1 there is no transfer band, so the steps share 10000 evenly;
			// totalSteps must be nonzero here.
			return 10000 / totalSteps;
		}
	}

	/*
	 * UnfinishedJobStateInfo
	 */
	public Integer getProgress () {
		// Example with transferStep 2 and totalSteps 4: step 1 gives 500, step 2 gives 1000 plus
		// processed, and step 3 gives 9000 + 1000*1/2 = 9500.
		if (-1 != transferStep) {
			if (step < transferStep) {
				// total / read count -1 since current step is not yet completed
				return 1000 * step / transferStep + 0;
			} else if (step == transferStep) {
				// read phase completed, data transfer just went active
				return 1000 + processed;
			} else { // step > transferStep
				// read + transfer count -1 versus remaining data
				return 9000 + 1000 * (step - transferStep) / (totalSteps - transferStep);
			}
		} else {
			return 10000 * step / totalSteps;
		}
	}

	/**
	 * Maps processed/total into the current cycle's share of the 8000 band. Example with 2 cycles
	 * (4000 each), 1 finished, processed 50 of 100: NONE gives 4000+2000=6000, MAPPING gives
	 * 4000+1000=5000, TRANSFER gives 4000+2000+1000=7000. A total of zero or less adds nothing
	 * beyond the cycle offset.
	 */
	private long calculateProgress (long total, long processed) {
		switch (splitRun) {
		case MAPPING:
			return (int) (cycleProgress * finishedCycles + (total > 0 ? (cycleProgress * processed / (2 * total)) : 0));
		case TRANSFER:
			return cycleProgress * finishedCycles + cycleProgress / 2 + (total > 0 ? (cycleProgress * processed / (2 * total))
							: 0);
		default:
			return cycleProgress * finishedCycles + (total > 0 ? (cycleProgress * processed / total) : 0);
		}
	}

	public UnfinishedJobStateInfoImpl calculateProgress (long total, long processed, long written,
					long transfered) {
		// The band position is narrowed to int and stored as processed, which getProgress adds to
		// 1000 during the transfer step.
		return calculateProgress((int) calculateProgress(total, processed), written, transfered);
	}

	public UnfinishedJobStateInfoImpl calculateProgress (int processed, long written, long transfered) {
		this.processed = processed;
		this.written = written;
		this.transfered = transfered;
		return this;
	}

	@Override
	public long getTotalCopied () {
		if (totalTransfered + transfered > 0) {
			// If ovplugin does not provide copied bytes we will use compressed block counter
			// instead
			return totalTransfered + transfered;
		}
		return getTotalCopiedUncompressed();
	}

	@Override
	public long getTotalCopiedUncompressed () {
		// each block is 512 bytes
		return (totalWritten + written) * 512;
	}

	public UnfinishedJobStateInfoImpl setTotalIgnored (long totalIgnored) {
		this.totalIgnored = totalIgnored;
		return this;
	}

	public long getTotalIgnored () {
		return totalIgnored;
	}

	public UnfinishedJobStateInfoImpl setIgnored (long ignored) {
		this.ignored = ignored;
		return this;
	}

	/**
	 * cycles must be positive; e.g. 4 cycles give 2000 per cycle. All byte counters and
	 * finishedCycles are reset, so call this before reporting cycle progress.
	 */
	public void setDataTransferCycles (int cycles) {
		finishedCycles = 0;
		dataCycles = cycles;
		cycleProgress = 8000 / cycles;
		written = 0;
		totalWritten = 0;
		transfered = 0;
		totalTransfered = 0;
		ignored = 0;
		totalIgnored = 0;
	}

	public void completedDataTransferCycle () {
		// End of the mapping half: its counters are discarded rather than added to totals, and
		// finishedCycles does not advance.
		if (splitRun == SplitRunState.MAPPING) {
			splitRun = SplitRunState.TRANSFER;
			written = 0;
			transfered = 0;
			ignored = 0;
		} else {
			splitRun = SplitRunState.NONE;
			// finishedCycles never passes dataCycles; extra calls only reset the split state.
			if (finishedCycles < dataCycles) {
				++finishedCycles;
				totalWritten += written;
				written = 0;
				totalTransfered += transfered;
				transfered = 0;
				totalIgnored += ignored;
				ignored = 0;
			}
		}
	}

	public void startSpilitRun () {
		splitRun = SplitRunState.MAPPING;
	}

	public void finishedDataTransfer () {
		// Marks every cycle done at once, whatever was left, and adds the current counters to the
		// totals.
		finishedCycles = dataCycles;
		totalWritten += written;
		written = 0;
		totalTransfered += transfered;
		transfered = 0;
		totalIgnored += ignored;
		ignored = 0;
	}

	/**
	 * Clears counters only; cycle counts and split state are kept.
	 */
	public void resetStats () {
		written = 0;
		totalWritten = 0;
		transfered = 0;
		totalTransfered = 0;
		ignored = 0;
		totalIgnored = 0;
	}

	@Override
	public String toString () {
		return "UnfinishedJobStateInfoImpl{" + "state=" + state + ", message='" + message + '\''
						+ ", step=" + step + ", transferStep=" + transferStep + ", totalSteps="
						+ totalSteps + ", processed=" + processed + ", dataCycles=" + dataCycles
						+ ", finishedCycles=" + finishedCycles + ", cycleProgress=" + cycleProgress + ", written="
						+ written + ", totalWritten=" + totalWritten + ", transfered=" + transfered
						+ ", totalTransfered=" + totalTransfered + ", splitRun=" + splitRun + '}';
	}
}
