/*
 * Adapts a generic job ticket to Office 365 backup jobs: each override checks whether the wrapped
 * job is an Office365BackupJob and, if so, reads the answer from it, otherwise it defers to the
 * superclass. Profiling and the target transporter also consult backup copy jobs. The source and
 * target transporters are built on first use and cached in inherited fields, so later calls reuse
 * the first Transporter. The change tracking mode depends on a flag in the Office 365 execution
 * state, which callers must pass for Office 365 jobs.
 */
package com.ralvidex.nbr.controller.office365.job;

import com.company.product.api.plugin.factory.services.notification.SkippedItemsReportEventListener;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.Objects;

public class Office365JobTicket extends JobTicket
{
	/**
	 * Set through withSkippedItemsReportEventListener and null until then.
	 */
	protected SkippedItemsReportEventListener skippedItemsReportEvent;

	public Office365JobTicket(StatefulJob job, JobStopListener stop)
	{
		super(job, stop);
	}

	public void cleanup()
	{
		// do nothing
	}

	/**
	 * Unlike the overrides, this fails with an internal error instead of falling back when the job
	 * is of another type.
	 */
	public Office365BackupJob getBackupJob() throws ActionException
	{
		if (job instanceof Office365BackupJob)
		{
			return (Office365BackupJob) job;
		}
		else
		{
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	@Override
	public boolean isFullWithBackupMerge()
	{
		if (job instanceof Office365BackupJob)
		{
			// True only when the job is a full backup and its mode is SYNTHETIC; a full job in
			// ACTIVE mode answers false here and true in isFullWithActiveBackup.
			return ((Office365BackupJob) job).isFullBackup() &&
				JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((Office365BackupJob) job).getFullBackupMode());
		}
		return super.isFullWithBackupMerge();
	}

	@Override
	public boolean isFullWithActiveBackup()
	{
		if (job instanceof Office365BackupJob)
		{
			return ((Office365BackupJob) job).isFullBackup() &&
				JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((Office365BackupJob) job).getFullBackupMode());
		}
		return super.isFullWithActiveBackup();
	}

	@Override
	public boolean isFullBackup()
	{
		if (job instanceof Office365BackupJob)
		{
			return ((Office365BackupJob) job).isFullBackup();
		}
		return super.isFullBackup();
	}

	@Override
	public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state)
	{
		if (job instanceof Office365BackupJob)
		{
			// The cast assumes the state passed for an Office 365 job is the Office 365
			// ExecutionState; any other subtype throws ClassCastException.
			com.ralvidex.nbr.controller.office365.state.ExecutionState o365State =
					(com.ralvidex.nbr.controller.office365.state.ExecutionState) state;
			// The forcing flag overrides the job's configured mode, so a job set to another mode
			// still tracks with PROPRIETARY while the flag is on.
			if (!o365State.isForceProprietaryTracking())
				return ((Office365BackupJob) job).getDifferentialTrackingMode();
			else
				return JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
		}
		return super.changesTrackingMode(state);
	}

	public JobTicket withSkippedItemsReportEventListener(SkippedItemsReportEventListener skippedItemsReportEvent)
	{
		this.skippedItemsReportEvent = skippedItemsReportEvent;
		// Returns this so the call can be chained after construction.
		return this;
	}

	public SkippedItemsReportEventListener getSkippedItemsReportEvent()
	{
		return skippedItemsReportEvent;
	}

	@Override
	public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException
	{
		if (job instanceof Office365BackupJob)
		{
			// Both the data storage and the repository come from the same target repository of the
			// job.
			return ((Office365BackupJob)job).getTargetBackupRepository();
		}
		return super.getTargetBackupDataStorage();
	}

	@Override
	public boolean isProfilingEnabled()
	{
		if (job instanceof Office365BackupJob)
		{
			return ((Office365BackupJob)job).isProfilingEnabled();
		}
		if (job instanceof BackupCopyJobImpl)
		{
			return ((BackupCopyJobImpl)job).isProfilingEnabled();
		}
		return super.isProfilingEnabled();
	}

	@Override
	public PluginBackupRepository getTargetRepository() throws ActionException
	{
		if (job instanceof Office365BackupJob)
		{
			return ((Office365BackupJob)job).getTargetBackupRepository();
		}
		return super.getTargetRepository();
	}

	@Override
	public boolean isTargetRepository()
	{
		if (job instanceof Office365BackupJob)
		{
			return ((Office365BackupJob)job).getTargetBackupRepository() != null;
		}
		return super.isTargetRepository();
	}

	@Override
	public String getTargetBackup() throws ActionException
	{
		if (job instanceof Office365BackupJob)
		{
			// A missing target backup object yields null rather than an exception.
			if (null == ((Office365BackupJob)job).getTargetBackupObject())
			{
				return null;
			}
			return ((Office365BackupJob)job).getTargetBackupObject().getIdentifier();
		}
		return super.getTargetBackup();
	}

	@Override
	public int getDisksToProcess() throws ActionException
	{
		if (job instanceof Office365BackupJob)
		{
			// An Office 365 job always counts as a single disk to process.
			return 1;
		}
		return super.getDisksToProcess();
	}

	@Override
	public Transporter getSourceTransporter() throws ActionException
	{
		if (null == sourceTransporter)
		{
			TransporterHostInfo transporter = null;
			if (job instanceof Office365BackupJob)
			{
				// The source side also takes the job's target transporter host.
				transporter = ((Office365BackupJob)job).getTargetTransporter();
			}
			// With no host info from the job, the superclass result is returned without caching
			// here, so the lookup repeats on the next call.
			if (null == transporter)
			{
				return super.getSourceTransporter();
			}
			sourceTransporter = new Transporter(transporter);
		}
		return sourceTransporter;
	}

	@Override
	public Transporter getTargetTransporter() throws ActionException
	{
		if (Objects.isNull(targetTransporter))
		{
			TransporterHostInfo transporter = null;
			if (job instanceof Office365BackupJob)
			{
				transporter = ((Office365BackupJob)job).getTargetTransporter();
			}
			else if (job instanceof BackupCopyJobImpl)
			{
				transporter = ((BackupCopyJobImpl)job).getTargetTransporter();
			}
			if (!Objects.nonNull(transporter))
			{
				return super.getTargetTransporter();
			}
			targetTransporter = new Transporter(transporter);
		}
		return targetTransporter;
	}

	@Override
	public byte[] getSourceVmMetadata()
	{
		if (job instanceof Office365BackupJob)
		{
			return ((Office365BackupJob)job).getSourceVmMetadata();
		}
		return super.getSourceVmMetadata();
	}

	/**
	 * Always true, whatever the job type.
	 */
	public boolean isFolderBased()
	{
		return true;
	}

	@Override
	public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression()
	{
		if (job instanceof Office365BackupJob)
			return ((Office365BackupJob) job).getNetworkAccelerationMode();
		return super.getDataCompression();
	}
}
