/*
 * Adapts a stateful job for the NAS controller. Most getters check whether the wrapped job is a
 * NasBackupJob and, if so, answer from its settings; otherwise they defer to JobTicket. When the
 * NAS job names a transporter, it is wrapped once and cached in the inherited field, so the first
 * call fixes it for the ticket's lifetime. Some NAS-only getters throw ActionException for other
 * job types instead of falling back. A TransporterService can be attached with the fluent
 * withTransporterService.
 */
package com.ralvidex.nbr.controller.nas.job;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class NasJobTicket extends JobTicket {

	/**
	 * Null until withTransporterService is called, and getTransporterService returns null before
	 * that.
	 */
	private TransporterService transporterService = null;

	public NasJobTicket(StatefulJob job, JobStopListener stop) {
		super(job, stop);
	}

	/**
	 * Only a NasBackupJob has share host info. Other job types fail with INVALID_ARGUMENT, unlike
	 * the INTERNAL_ERROR thrown by getBackupJob.
	 */
	public FileShareHostInfo getFileShareHostInfo() throws ActionException {
		if (this.job instanceof NasBackupJob) {
			return ((NasBackupJob) this.job).getFileShareHostInfo();
		} else {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
	}

	/**
	 * Returns this so the call can be chained right after construction.
	 */
	public NasJobTicket withTransporterService(TransporterService transporterService) {
		this.transporterService = transporterService;
		return this;
	}

	public TransporterService getTransporterService() {
		return this.transporterService;
	}

	public NasBackupJob getBackupJob() throws ActionException {
		if (this.job instanceof NasBackupJob) {
			return ((NasBackupJob) this.job);
		} else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}
	
    @Override
    public Transporter getSourceTransporter() throws ActionException {
        // Resolved once. A NAS job's source transporter is wrapped and cached. If none is
        // configured, or the job is another type, the base class answers and nothing is cached
        // here.
        if(null == this.sourceTransporter) {
        	TransporterHostInfo transporter = null;

            if (this.job instanceof NasBackupJob) {
                transporter = ((NasBackupJob) this.job).getSourceTransporter();
            }

            if (null == transporter) {
                return super.getSourceTransporter();
            } else {
                this.sourceTransporter = new Transporter(transporter);
            }
        }
        return this.sourceTransporter;
    }
    
	@Override
	public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
		if(this.job instanceof NasBackupJob){
			return ((NasBackupJob) this.job).getDiffTrackingMode();
		}else{
			return super.changesTrackingMode(state);
		}
	}
	
	@Override
	public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
		if(this.job instanceof NasBackupJob){
			return ((NasBackupJob) this.job).getNetworkAccelerationMode();
		}else{
			return super.getDataCompression();
		}
	}
	
    @Override
    public boolean useDataEncryption() {
	if (this.job instanceof NasBackupJob) {
	    return ((NasBackupJob) this.job).isEncryptData();
	} else {
	    return super.useDataEncryption();
	}
    }
	
    @Override
    public Transporter getTargetTransporter() throws ActionException {
        if(null == this.targetTransporter) {
        	TransporterHostInfo transporter = null;
            
            if(this.job instanceof NasBackupJob) {
            	TransporterHostInfo proxy = ((NasBackupJob) this.job).getTargetTransporter();
            	// Falls back to the source transporter when the NAS job names no target proxy, so
            	// both ends then use the same transporter host. The base class decides only when
            	// both are null.
            	transporter = null != proxy ? proxy :((NasBackupJob) this.job).getSourceTransporter();
            }
            
            if(null == transporter) {
                return super.getTargetTransporter();
            } else {
                this.targetTransporter = new Transporter(transporter);
            }
        }
        
        return this.targetTransporter;
    }
	
    @Override
	public PluginBackupRepository getSourceRepository() throws ActionException {
		return super.getSourceRepository();
	}

	@Override
	public PluginBackupRepository getTargetRepository() throws ActionException {
		if (this.job instanceof NasBackupJob) {
			return ((NasBackupJob) this.job).getTargetBackupRepository();
		}else {
			return super.getTargetRepository();
		}
	}
	
	@Override
	public String getSourceBackup() throws ActionException {
		return super.getSourceBackup();
	}
	
	@Override
	public String getTargetBackup() throws ActionException {
		if (this.job instanceof NasBackupJob) {
			// Returns the identifier of the target backup object, or null when the NAS job has
			// none.
			if(null == ((NasBackupJob) this.job).getTargetBackupObject()) {
				return null;
			}else {
				return ((NasBackupJob) this.job).getTargetBackupObject().getIdentifier();
			}
		}else {
			return super.getTargetBackup();
		}
	}
	
	@Override
	public String getSourceSavepoint() throws ActionException {
		return super.getSourceSavepoint();
	}

	@Override
	public int getDisksToProcess() throws ActionException {
		if (this.job instanceof NasBackupJob) {
			return ((NasBackupJob) this.job).getDisksToProcess();
		}else if(this.job instanceof BackupCopyJob) {
			return 0;			
		}else {
			return super.getDisksToProcess();
		}
	}
	
	/**
	 * The job's app-aware processing settings stand for quiescing here. Any job type other than
	 * NasBackupJob is treated as an internal error.
	 */
	public boolean useQuiescing() throws ActionException {
		if (this.job instanceof NasBackupJob) {
			return ((NasBackupJob) this.job).isUseAppAwareProcessing();
		}else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}
	
	public boolean ignoreQuiescingFailure() throws ActionException {
		if (this.job instanceof NasBackupJob) {
			return ((NasBackupJob) this.job).isIgnoreAppAwareProcessingFailure();
		}else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}
	
	@Override
	public boolean isFullWithBackupMerge() {
		if(this.job instanceof NasBackupJob){
			// A synthetic full is a full backup whose mode is FULL_BACKUP_MODE.SYNTHETIC. Calling
			// equals on the constant gives false when the mode is null.
			return ((NasBackupJob) this.job).isFullBackup() && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((NasBackupJob) this.job).getFullBackupMode());
		}else{
			return super.isFullWithBackupMerge();
		}
	}
	
	@Override
	public boolean isFullWithActiveBackup() {
		if(this.job instanceof NasBackupJob){
			// Mirrors the synthetic check with ACTIVE, so at most one of the two can be true for a
			// NAS job.
			return ((NasBackupJob) this.job).isFullBackup() && JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((NasBackupJob) this.job).getFullBackupMode());
		}else{
			return super.isFullWithActiveBackup();
		}
	}

	@Override
	public long getSourceBandwidthLimit() {
		// Boxed so that a NAS job without a limit (null) falls back to the base. A limit of -1
		// maps to 0, and other values are divided by 8 with integer division; for example, 1000
		// gives 125 and 12 gives 1.
		Long limit = null;

		if(this.job instanceof NasBackupJob) {
			limit = ((NasBackupJob) this.job).getBandwidthLimit();			
		}

		if(null == limit) {
			return super.getSourceBandwidthLimit();
		}else {
			return -1 == limit ? 0 : limit / 8;
		}
	}
	
	/**
	 * Same mapping and fallback as the source limit, taken from the same NAS job bandwidth
	 * setting.
	 */
	public long getTargetBandwidthLimit() {
		Long limit = null;

		if(this.job instanceof NasBackupJob) {
			limit = ((NasBackupJob) this.job).getBandwidthLimit();			
		}

		if(null == limit) {
			return super.getSourceBandwidthLimit();
		}else {
			return -1 == limit ? 0 : limit / 8;
		}
	}
	
	/**
	 * Applies the mapping above once more to the one NAS bandwidth setting.
	 */
	public long getProxyBandwidthLimit() {
		Long limit = null;

		if(this.job instanceof NasBackupJob) {
			limit = ((NasBackupJob) this.job).getBandwidthLimit();			
		}

		if(null == limit) {
			return super.getSourceBandwidthLimit();
		}else {
			return -1 == limit ? 0 : limit / 8;
		}
	}

	@Override
	public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
		if(this.job instanceof NasBackupJob) {
			// For NAS jobs, the data storage comes from the same getTargetBackupRepository call
			// that getTargetRepository uses.
			return ((NasBackupJob) this.job).getTargetBackupRepository();
		}else{
			return super.getTargetBackupDataStorage();
		}
	}
	
	public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
		// Only backup copy jobs have a source data storage. Any other type, NAS jobs included, is
		// an internal error.
		if(this.job instanceof BackupCopyJob) {
			return ((BackupCopyJob) this.job).getSourceBackupDataStorage();
		}else{
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	@Override
	public byte[] getSourceVmMetadata() {
		if(this.job instanceof NasBackupJob) {
			// NAS jobs supply their file share metadata in place of VM metadata; other types fall
			// through to the base.
			return ((NasBackupJob) this.job).getSourceFileShareMetadata();
		}

		return super.getSourceVmMetadata();
	}
	
	public boolean isFolderBased() {
		// Always true for this ticket, whatever the job type.
		return true;
	}
}
