/*
 * Adapts one generic stateful job to the Hyper-V controller. Most getters test the job's concrete
 * type with instanceof and read the matching field; when the type has no such value they fall back
 * to the JobTicket base or throw ActionException. The ticket also lazily opens and caches
 * HypervService connections to the source and target hosts. For a clustered source VM it follows
 * the VM to whichever cluster node owns it now. The cached connections, the CBT flag and the
 * flash-boot mapping are guarded by synchronizing on the ticket, and quiescing and lock services
 * are attached through the chained with-methods after construction.
 */
package com.ralvidex.nbr.controller.hyperv.job;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.transporter.model.HypervTransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.utils.StringUtils;
import com.ralvidex.nbr.controller.job.JobStopToken;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Relies on state inherited from JobTicket: the job field, the cached sourceTransporter and
 * targetTransporter, and the throttleDataReading, throttleDataWriting and throttleDataTransfer
 * flags read by the bandwidth getters.
 */
public class HypervJobTicket extends JobTicket {

	/**
	 * Connection to the source host named in the job. getHypervSource creates it on first use and
	 * cleanup resets it to null.
	 */
	private HypervService source = null;
	/**
	 * Connection to the cluster node found to own the clustered source VM. It is set only by
	 * detectCurrentVmNodeAndCreateHypervService and cleanup does not reset it.
	 */
	private HypervService currentSource = null;
	/**
	 * Boxed so that null can mean "not yet determined". Once set to true or false it is never
	 * recomputed.
	 */
	private Boolean isCbtSupported = null;
	/**
	 * getHypervTarget reassigns this on every call, and cleanup resets it to null.
	 */
	private HypervService target = null;
	private QuiescingService quiescing = null;
	private PluginLockService lock = null;
	/**
	 * Copy of the VmBootJob mapping with normalized disk labels, built once by
	 * getFlashBootMapping.
	 */
	private FlashBootMappingInfo patchedFlashBootMapping = null;

	public HypervJobTicket(StatefulJob job, JobStopListener stop) {
		super(job, stop);
	}

	/**
	 * Clears only source and target, under the same lock the getters use, so the next
	 * getHypervSource call opens a fresh connection. currentSource, the CBT flag and the mapping
	 * keep their values.
	 */
	public void cleanup() {
		synchronized (this) {
			if (null != source) {
				source = null;
			}
			if (null != target) {
				target = null;
			}
		}
	}

	/**
	 * Returns this so the call can be chained after the constructor together with withLockService.
	 */
	public HypervJobTicket withQuiescingSerivce(QuiescingService quiescing) {
		this.quiescing = quiescing;
		return this;
	}

	public QuiescingService getQuiescingService() {
		return quiescing;
	}

	public HypervJobTicket withLockService(PluginLockService lockService) {
		this.lock = lockService;
		return this;
	}

	public PluginLockService getLockService() {
		return this.lock;
	}

	/**
	 * Each typed getter like this one throws INTERNAL_ERROR when the job is not that type. The
	 * generic host-info type in this cast is not checked at run time.
	 */
	public VmSaveJob<HypervHypervisorHostInfo> getSaveJob() throws ActionException {
		if (job instanceof VmSaveJob) {
			return (VmSaveJob<HypervHypervisorHostInfo>) job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	@SuppressWarnings("unchecked")
	public VmBackupJob getBackupJob() throws ActionException {
		if (job instanceof VmBackupJob) {
			return (VmBackupJob) job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	@SuppressWarnings("unchecked")
	public BackupRecoveryJob getBackupRecoveryJob() throws ActionException {
		if (job instanceof BackupRecoveryJob) {
			return (BackupRecoveryJob) job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public TapeBackupRecoveryJob getTapeBackupRecoveryJob() throws ActionException {
		if (job instanceof TapeBackupRecoveryJob) {
			return (TapeBackupRecoveryJob) job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	@SuppressWarnings("unchecked")
	public VmReplicationJob getReplicationJob() throws ActionException {
		if (job instanceof VmReplicationJob) {
			return (VmReplicationJob) job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	@SuppressWarnings("unchecked")
	public VmRecoveryJob getReplicaRecoveryJob() throws ActionException {
		if (job instanceof VmRecoveryJob) {
			return (VmRecoveryJob) job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public BackupReplicationJob getReplicateFromBackupJob() throws ActionException {
		if (job instanceof BackupReplicationJob) {
			return (BackupReplicationJob) job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public VmBootJob getBackupFlashBootJob() throws ActionException {
		if (job instanceof VmBootJob) {
			return (VmBootJob) job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	@SuppressWarnings("unchecked")
	public HypervService getHypervSource() throws ActionException {
		synchronized (this) {
			if (null == source) {
				// create source service here
				HypervHypervisorHostInfo hv = null;
				if (job instanceof VmBackupJob) {
					hv = ((VmBackupJob) job).getSourceHostInfo();
				} else if (job instanceof VmReplicationJob) {
					hv = ((VmReplicationJob) job).getSourceHostInfo();
				} else if (job instanceof VmRecoveryJob) {
					hv = ((VmRecoveryJob) job).getSourceHostInfo();
				}
				if (null != hv) {
					source = HypervService.create(hv.getHost(), hv.getPort(), hv.getUsername(), hv.getPassword());
				} else {
					throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
				}
			}
			return source;
		}
	}

	/**
	 * Uses the same job-type selection as getHypervSource but swaps in newHost, so the cluster
	 * node is reached with the configured port and credentials. The result is not cached here; the
	 * caller stores it.
	 */
	private HypervService createHypervSource(String newHost) throws ActionException {
		HypervHypervisorHostInfo hv = null;
		if (job instanceof VmBackupJob) {
			hv = ((VmBackupJob) job).getSourceHostInfo();
		} else if (job instanceof VmReplicationJob) {
			hv = ((VmReplicationJob) job).getSourceHostInfo();
		} else if (job instanceof VmRecoveryJob) {
			hv = ((VmRecoveryJob) job).getSourceHostInfo();
		}
		if (null != hv) {
			return HypervService.create(newHost, hv.getPort(), hv.getUsername(), hv.getPassword());
		} else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	/**
	 * Calls getSourceVm first, so a job that is not a VmSaveJob fails with INVALID_ARGUMENT before
	 * the cluster check. A non-clustered VM always uses the default source connection.
	 */
	public HypervService getCurrentHypervSource() throws ActionException {

		JobObjectInfo sourceVm = getSourceVm();

		// only a clustered VM may have moved to another node
		if (!sourceVmIsClustered()) {
			return getHypervSource();
		}

		// Prefers the node found by an earlier lookup, so a VM that has already moved is not
		// searched for again on the original host.
		HypervService service = currentSource;
		if (currentSource == null) {
			service = getHypervSource(); // get default source
		}

		try {

			// A HypervException from this wait decides the path. RESOURCE_NOT_FOUND means the VM
			// is no longer on this host and triggers the cluster lookup, while any other
			// translated failure is thrown unchanged.
			waitForVmAvailability(sourceVm, service);

			return service;

		} catch (HypervException ex) {
			ActionException actionException = HypervActionException.translateHypervException(ex);
			if (actionException instanceof HypervActionException && ((HypervActionException) actionException)
					.getHypervReason().equals(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND)) {
				return detectCurrentVmNodeAndCreateHypervService(sourceVm, service);
			}
			throw actionException;
		}
	}

	/**
	 * Asks the cluster, through the given connection, which node owns the VM's resource, opens a
	 * connection to that node, stores it in currentSource and waits for the VM there. Any
	 * non-ActionException failure, including an interrupted sleep, is wrapped as GENERIC_REASON.
	 */
	private HypervService detectCurrentVmNodeAndCreateHypervService(JobObjectInfo sourceVm, HypervService service)
			throws ActionException {
		try {
			HypervClusterService clusterService = new HypervClusterService(service.getConnection());
			List<MSCluster_Cluster> clusters = clusterService.listClusters();

			if (clusters.isEmpty()) {
				throw new HypervActionException(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND, "No clusters");
			}

			// Only the first cluster returned is used to qualify the owner node name.
			MSCluster_Cluster cluster = clusters.get(0);

			MSCluster_Resource vmResource = clusterService.getClusterVmResource(sourceVm.getIdentifier());

			JobStopToken stopToken = getStopToken();

			int retryCount = 0;

			// retry while the cluster VM resource is not available
			while (vmResource == null && retryCount < 6) {
				if (stopToken != null) {
					if (stopToken.getStopFlag()) {
						throw new StoppedActionException();
					}
				}
				retryCount++;
				Thread.sleep(30000);
				vmResource = clusterService.getClusterVmResource(sourceVm.getIdentifier());
			}

			if (vmResource == null) {
				throw new HypervActionException(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND, "No cluster VM resource");
			}

			// Combines the cluster FQDN with the owner node name to get the host to connect to.
			String currentHostName = StringUtils.resolveHostName(cluster.getFqdn(),
					vmResource.getOwnerNode()); // get current VM node


			// The write is synchronized like the other cached connections, but the wait and return
			// below read currentSource after the lock is released.
			synchronized (this) {
				currentSource = createHypervSource(currentHostName); // create hyperv host connector
			}

			// wait for VM on a new node
			waitForVmAvailability(sourceVm, currentSource); // check VM is available

			return currentSource;

		} catch (Throwable t) {

			if (t instanceof ActionException) {
				throw (ActionException) t;
			}
			throw new ActionException(ActionException.FailureReason.GENERIC_REASON, t);
		}
	}

    /**
     * Polls the VM every 10 seconds until its enabled state is 2 or 3. The poll runs at 0, 10 s,
     * and so on up to 110 s, which is 12 checks. After the 12th sleep waited reaches 120000 and
     * the method returns normally without a final check. A missing VM surfaces as a
     * HypervException from getVm.
     */
    private void waitForVmAvailability(JobObjectInfo sourceVm, HypervService hypervService) throws HypervException, ActionException {
	    InstanceId vmId = InstanceId.fromInstanceId(sourceVm.getIdentifier());

        long waited = 0;
        long checkStateWait = 10000; // wait while VM is in some temporary state
        long maxCheckStateWait = 2 * 60000; // maximum 2 minutes

        do {
	        Msvm_ComputerSystem vm = hypervService.getHypervVirtualMachineService().getVm(vmId);
			// Any other state value is treated as temporary and polled again.
			if (vm.getEnabledState().intValue() == 2 || vm.getEnabledState().intValue() == 3) {
				return;
			}

	        try {
	            Thread.sleep(checkStateWait);
            } catch (InterruptedException ex) {
	            throw new ActionException(ActionException.FailureReason.GENERIC_REASON, ex);
            }
	        waited += checkStateWait;

		} while (waited < maxCheckStateWait);
    }


	/**
	 * Computes the answer once from the source host's version: only the 2016, 2019, 20H1 and 2022
	 * versions report support. Any failure, including one from opening the connection, caches
	 * false for the rest of the ticket's life.
	 */
	public boolean isCbtSupported() throws ActionException {
		synchronized (this) {
			if (null == isCbtSupported) {
				try {
					HypervJavaConstants.HYPERV_VERSION hypervVersion = getHypervSource().getHypervHostService()
							.getHypervVersion().getVersion();
					isCbtSupported = hypervVersion == HypervJavaConstants.HYPERV_VERSION.V2016
							|| hypervVersion == HypervJavaConstants.HYPERV_VERSION.V2019
							|| hypervVersion == HypervJavaConstants.HYPERV_VERSION.V20H1
							|| hypervVersion == HypervJavaConstants.HYPERV_VERSION.V2022;
				} catch (Throwable ignore) {
					isCbtSupported = false;
				}
			}
			return isCbtSupported;
		}
	}

	@SuppressWarnings("unchecked")
	public HypervService getHypervTarget() throws ActionException {
		synchronized (this) {
			// create destination service here
			TargetHostInfo info = null;
			if (job instanceof VmReplicationJob) {
				info = ((VmReplicationJob) job).getTargetHostInfo();
			} else if (job instanceof BackupRecoveryJob) {
				info = ((BackupRecoveryJob) job).getTargetHostInfo();
			} else if (job instanceof TapeBackupRecoveryJob) {
				info = ((TapeBackupRecoveryJob) job).getTargetHostInfo();
			} else if (job instanceof VmBootJob) {
				info = ((VmBootJob) job).getTargetHostInfo();
			} else if (job instanceof BackupReplicationJob) {
				info = ((BackupReplicationJob) job).getTargetHostInfo();
			}
			if (null != info) {
				target = HypervService.create(((HypervHypervisorHostInfo) (Object) info).getHost(),
						((HypervHypervisorHostInfo) (Object) info).getPort(),
						((HypervHypervisorHostInfo) (Object) info).getUsername(),
						((HypervHypervisorHostInfo) (Object) info).getPassword());
			} else {
				throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
			}
			return target;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Transporter getSourceTransporter() throws ActionException {
		if (null == sourceTransporter) {
			TransporterHostInfo transporter = null;
			if (job instanceof VmSaveJob) {
				transporter = ((VmSaveJob<HypervHypervisorHostInfo>) job).getSourceTransporter();
			} else if (job instanceof BackupRecoveryJob) {
				transporter = ((BackupRecoveryJob) job).getSourceTransporter();
			} else if (job instanceof TapeBackupRecoveryJob) {
				transporter = ((TapeBackupRecoveryJob) job).getSourceTransporter();
			} else if (job instanceof BackupReplicationJob) {
				transporter = ((BackupReplicationJob)job).getSourceTransporter();
			} else if (job instanceof VmBootJob){
				transporter = ((VmBootJob)job).getSourceTransporter();
			}

			if (null == transporter) {
				return super.getSourceTransporter();
			} else {
				sourceTransporter = new Transporter(transporter);
			}
		}

		return sourceTransporter;
	}

	/**
	 * Fails with INTERNAL_ERROR if the chosen transporter is not a Hyper-V transporter, for
	 * example the base class default.
	 */
	public HypervTransporterHostInfo getSourceHypervTransporter() throws ActionException {
		TransporterHostInfo tr = getSourceTransporter().getInfo();
		if (tr instanceof HypervTransporterHostInfo) {
			return (HypervTransporterHostInfo) tr;
		} else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean testSourceHotAdd() throws ActionException {
		TransporterHostInfo tr = getSourceTransporter().getInfo();
		if (tr instanceof HypervTransporterHostInfo && null != ((HypervTransporterHostInfo) tr).getVmInstanceId()
				&& null != ((HypervTransporterHostInfo) tr).getHostInfo()) {
			HypervHypervisorHostInfo hv = null;
			if (job instanceof VmBackupJob) {
				hv = ((VmBackupJob) job).getSourceHostInfo();
			} else if (job instanceof VmReplicationJob) {
				hv = ((VmReplicationJob) job).getSourceHostInfo();
			} else {
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			}
			if (false == hv.getHost().equals(((HypervTransporterHostInfo) tr).getHostInfo().getHost())
					|| false == hv.getPort().equals(((HypervTransporterHostInfo) tr).getHostInfo().getPort())) {
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			} else {
				return true;
			}
		} else {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Transporter getTargetTransporter() throws ActionException {
		if (null == targetTransporter) {
			TransporterHostInfo transporter = null;
			if (job instanceof VmSaveJob) {
				TransporterHostInfo proxy = ((VmSaveJob<HypervHypervisorHostInfo>) job).getTargetTransporter();
				transporter = null != proxy ? proxy
						: ((VmSaveJob<HypervHypervisorHostInfo>) job).getSourceTransporter();
			} else if (job instanceof BackupRecoveryJob) {
				TransporterHostInfo proxy = ((BackupRecoveryJob) job).getTargetTransporter();
				transporter = null != proxy ? proxy : ((BackupRecoveryJob) job).getSourceTransporter();
			} else if (job instanceof TapeBackupRecoveryJob) {
				TransporterHostInfo proxy = ((TapeBackupRecoveryJob) job).getTargetTransporter();
				transporter = null != proxy ? proxy : ((TapeBackupRecoveryJob) job).getSourceTransporter();
			} else if (job instanceof BackupReplicationJob) {
				TransporterHostInfo proxy = ((BackupReplicationJob) job).getTargetTransporter();
				transporter = null != proxy ? proxy : ((BackupReplicationJob) job).getSourceTransporter();
			}

			if (null == transporter) {
				return super.getTargetTransporter();
			} else {
				targetTransporter = new Transporter(transporter);
			}
		}

		return targetTransporter;
	}

	public HypervTransporterHostInfo getTargetHypervTransporter() throws ActionException {
		TransporterHostInfo tr = getTargetTransporter().getInfo();
		if (tr instanceof HypervTransporterHostInfo) {
			return (HypervTransporterHostInfo) tr;
		} else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean testTargetHotAdd() throws ActionException {
		// Follows the same rule as testSourceHotAdd but compares against the job's target host.
		// Only replication, backup recovery and tape recovery jobs are accepted.
		TransporterHostInfo tr = getTargetTransporter().getInfo();
		if (tr instanceof HypervTransporterHostInfo && null != ((HypervTransporterHostInfo) tr).getVmInstanceId()
				&& null != ((HypervTransporterHostInfo) tr).getHostInfo()) {
			HypervHypervisorHostInfo hv = null;
			TargetHostInfo targetHostInfo;
			if (job instanceof VmReplicationJob) {
				targetHostInfo = ((VmReplicationJob) job).getTargetHostInfo();
			} else if (job instanceof BackupRecoveryJob) {
				targetHostInfo = ((BackupRecoveryJob) job).getTargetHostInfo();
			} else if (job instanceof TapeBackupRecoveryJob) {
				targetHostInfo = ((TapeBackupRecoveryJob) job).getTargetHostInfo();
			} else {
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			}

			// Host and port must both match. A transporter on another host is rejected even if it
			// has a VM instance id.
			if (false == ((HypervHypervisorHostInfo) (Object) targetHostInfo).getHost().equals(((HypervTransporterHostInfo) tr).getHostInfo().getHost())
					|| false == ((HypervHypervisorHostInfo) (Object) targetHostInfo).getPort().equals(((HypervTransporterHostInfo) tr).getHostInfo().getPort())) {
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			} else {
				return true;
			}

		} else {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public PluginBackupRepository getSourceRepository() throws ActionException {

		if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob) job).getSourceBackupRepository();
		} else if (job instanceof TapeBackupRecoveryJob) {
			// The tape job's data storage is cast to a repository, so this branch succeeds only
			// when that storage object is also a PluginBackupRepository.
			return (PluginBackupRepository) ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
		} else if (job instanceof VmBootJob){
			return ((VmBootJob)job).getSourceBackupRepository();
		} else {
			return super.getSourceRepository();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public PluginBackupRepository getTargetRepository() throws ActionException {
		if (job instanceof VmBackupJob) {
			return ((VmBackupJob) job).getTargetBackupRepository();
		} else {
			return super.getTargetRepository();
		}
	}

	@SuppressWarnings("unchecked")
	public JobObjectInfo getSourceVm() throws ActionException {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob<HypervHypervisorHostInfo>) job).getSourceVm();
		} else {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
	}

	public boolean sourceVmIsClustered() throws ActionException {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).sourceVmIsClustered();
		} else {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
	}

	@SuppressWarnings("unchecked")
	public Credential getSourceCredential() throws ActionException {
		if (job instanceof VmBackupJob) {
			return ((VmBackupJob) job).getCredential();
		} else if (job instanceof VmReplicationJob) {
			return ((VmReplicationJob) job).getCredential();
		} else {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean isEnableAppAwareAgentMode() throws ActionException {
		if (job instanceof VmBackupJob) {
			return ((VmBackupJob) job).isEnableAppAwareAgentMode();
		} else if (job instanceof VmReplicationJob) {
			return ((VmReplicationJob) job).isEnableAppAwareAgentMode();
		} else {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
	}

	@SuppressWarnings("unchecked")
	public JobObjectInfo getTargetVm() throws ActionException {
		if (job instanceof VmReplicationJob) {
			return ((VmReplicationJob) job).getTargetVm();
		} else if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob) job).getTargetVm();
		} else if (job instanceof TapeBackupRecoveryJob) {
			return ((TapeBackupRecoveryJob)job).getTargetVm();
		} else if (job instanceof BackupReplicationJob){
			return ((BackupReplicationJob)job).getTargetVm();
		} else {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getSourceBackup() throws ActionException {
		if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
		} else if (job instanceof TapeBackupRecoveryJob) {
			return ((TapeBackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
		}else if (job instanceof VmBootJob) {
			return ((VmBootJob)job).getBackupObject();
		} else {
			return super.getSourceBackup();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getSourceSavepoint() throws ActionException {
		if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob) job).getSourceSavepointIdentifier();
		} else if (job instanceof TapeBackupRecoveryJob) {
			TapeBackupRecoveryJob brj= (TapeBackupRecoveryJob) job;
			// Tape restores combine the savepoint id with the internal source id into one extended
			// savepoint string. The other job types return their savepoint id unchanged.
			return com.ralvidex.nbr.controller.utils.StringUtils.buildExtendedSavepoint(brj.getSourceSavepointIdentifier(), brj.getInternalSourceIdentifier());
		}else if (job instanceof VmRecoveryJob) {
			return ((VmRecoveryJob) job).getSourceSavepointIdentifier();
		} else if (job instanceof VmBootJob){
			return ((VmBootJob)job).getSavepointIdentifier();
		}else {
			return super.getSourceSavepoint();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getTargetBackup() throws ActionException {
		if (job instanceof VmBackupJob) {
			// Returns null when the backup job has no target backup object, instead of failing on
			// the identifier lookup.
			if (null == ((VmBackupJob) job).getTargetBackupObject()) {
				return null;
			}
			return ((VmBackupJob) job).getTargetBackupObject().getIdentifier();
		} else {
			return super.getTargetBackup();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).getNetworkAccelerationMode();
		} else if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob) job).getNetworkAccelerationMode();
		} else if (job instanceof TapeBackupRecoveryJob) {
			return ((TapeBackupRecoveryJob) job).getNetworkAccelerationMode();
		} else {
			return super.getDataCompression();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean useDataEncryption() {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).isEncryptData();
		} else if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob) job).isEncryptData();
		} else if (job instanceof TapeBackupRecoveryJob) {
			return ((TapeBackupRecoveryJob) job).isEncryptData();
		} else {
			return super.useDataEncryption();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
		if (!((com.ralvidex.nbr.controller.hyperv.state.ExecutionState)state).forceProprietaryTracking() &&
				job instanceof VmSaveJob) {
			return ((VmSaveJob) job).getDiffTrackingMode();
		}
		if (job instanceof BackupReplicationJob) {
			return JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK;
		}
		else {
			return super.changesTrackingMode(state);
		}
	}

	@SuppressWarnings("unchecked")
	public JobConstants.DIFF_TRACKING_FALLBACK_ACTION cbtFallbackAction() throws ActionException {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).getDiffTrackingFallbackAction();
		} else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getDisksToProcess() throws ActionException {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).getDisksToProcess();
		} else if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob)job).getDisksToProcess();
		} else if (job instanceof TapeBackupRecoveryJob) {
			return ((TapeBackupRecoveryJob)job).getDisksToProcess();
		} else if (job instanceof BackupReplicationJob) {
			return ((BackupReplicationJob)job).getDisksToProcess();
		}
		return super.getDisksToProcess();
	}

	@SuppressWarnings("unchecked")
	public boolean useQuiescing() throws ActionException {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).isUseAppAwareProcessing();
		} else
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	@SuppressWarnings("unchecked")
	public boolean ignoreQuiescingFailure() throws ActionException {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).isIgnoreAppAwareProcessingFailure();
		} else
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isFullWithBackupMerge() {
		if (job instanceof VmBackupJob) {
			return ((VmBackupJob) job).isFullBackup()
					&& JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((VmBackupJob) job).getFullBackupMode());
		} else
			return super.isFullWithBackupMerge();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isFullWithActiveBackup() {
		if (job instanceof VmBackupJob) {
			return ((VmBackupJob) job).isFullBackup()
					&& JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((VmBackupJob) job).getFullBackupMode());
		} else
			return super.isFullWithActiveBackup();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isFullBackup() {
		if (job instanceof VmBackupJob) {
			return ((VmBackupJob) job).isFullBackup();
		} else
			return super.isFullBackup();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean shouldSkipSwap() {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).isSkipSwap();
		} else
			return super.shouldSkipSwap();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean shouldSkipUnusedBlocks() {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).isSkipUnusedBlocks();
		} else {
			return super.shouldSkipUnusedBlocks();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean shouldCheckSkipUnusedBlocks() {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).isCheckSkipUnusedBlocks();
		} else {
			return super.shouldCheckSkipUnusedBlocks();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isProfilingEnabled() {
		if (job instanceof VmSaveJob) {
			return ((VmSaveJob) job).isProfilingEnabled();
		} else if (job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).isProfilingEnabled();
		} else if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob)job).isProfilingEnabled();
		} else if (job instanceof TapeBackupRecoveryJob) {
			return ((TapeBackupRecoveryJob)job).isProfilingEnabled();
		} else if (job instanceof BackupReplicationJob) {
			return ((BackupReplicationJob)job).isProfilingEnabled();
		}
		return super.isProfilingEnabled();
	}

	/**
	 * Built once per ticket under the lock from the VmBootJob mapping. Each disk label is
	 * normalized into a set, so two labels that normalize to the same text collapse into one
	 * entry. The configuration path and NIC mapping are copied as given, and any other job type or
	 * a missing mapping gives INTERNAL_ERROR.
	 */
	public FlashBootMappingInfo getFlashBootMapping() throws ActionException {
		synchronized (this) {
			if (null == this.patchedFlashBootMapping) {
				FlashBootMappingInfo initialMapping = null;
				if (job instanceof VmBootJob) {
					initialMapping = ((VmBootJob) job).getMappingInfo();
				}
				if (null == initialMapping) {
					throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
				}
				Set<String> diskSet = new HashSet<>(initialMapping.getVdiskList().size());
				for (String label : initialMapping.getVdiskList()) {
					diskSet.add(StringUtils.normalizeDiskLabel(label));
				}
				this.patchedFlashBootMapping = new FlashBootMappingInfo(initialMapping.getConfigurationFilePath(),
						initialMapping.getVnicMapping(), diskSet);
			}
			return this.patchedFlashBootMapping;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public long getSourceBandwidthLimit() {
		if (!throttleDataReading) {
			return 0;
		}

		Long limit = null;
		if (job instanceof VmBackupJob) {
			limit = ((VmBackupJob) job).getBandwidthLimit();
		} else if (job instanceof VmReplicationJob) {
			limit = ((VmReplicationJob) job).getBandwidthLimit();
		} else if (job instanceof BackupRecoveryJob) {
			limit = ((BackupRecoveryJob) job).getBandwidthLimit();
		} else if (job instanceof TapeBackupRecoveryJob) {
			limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
		} else if (job instanceof BackupReplicationJob) {
			limit = ((BackupReplicationJob)job).getBandwidthLimit();
		}

		if (null == limit) {
			return super.getSourceBandwidthLimit();
		} else {
			return -1 == limit ? 0 : limit / 8;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public long getTargetBandwidthLimit() {
		if (!throttleDataWriting) {
			return 0;
		}

		Long limit = null;
		if (job instanceof VmBackupJob) {
			limit = ((VmBackupJob) job).getBandwidthLimit();
		} else if (job instanceof VmReplicationJob) {
			limit = ((VmReplicationJob) job).getBandwidthLimit();
		} else if (job instanceof BackupRecoveryJob) {
			limit = ((BackupRecoveryJob) job).getBandwidthLimit();
		} else if (job instanceof TapeBackupRecoveryJob) {
			limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
		} else if (job instanceof BackupReplicationJob) {
			limit = ((BackupReplicationJob)job).getBandwidthLimit();
		}

		if (null == limit) {
			return super.getTargetBandwidthLimit();
		} else {
			return -1 == limit ? 0 : limit / 8;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public long getProxyBandwidthLimit() {
		if (!throttleDataTransfer) {
			return 0;
		}

		Long limit = null;
		if (job instanceof VmBackupJob) {
			limit = ((VmBackupJob) job).getBandwidthLimit();
		} else if (job instanceof VmReplicationJob) {
			limit = ((VmReplicationJob) job).getBandwidthLimit();
		} else if (job instanceof BackupRecoveryJob) {
			limit = ((BackupRecoveryJob) job).getBandwidthLimit();
		} else if (job instanceof TapeBackupRecoveryJob) {
			limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
		} else if (job instanceof BackupReplicationJob) {
			limit = ((BackupReplicationJob)job).getBandwidthLimit();
		}

		if (null == limit) {
			return super.getProxyBandwidthLimit();
		} else {
			return -1 == limit ? 0 : limit / 8;
		}
	}

	@Override
	public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
		if (job instanceof VmBackupJob) {
			// For backups the target repository doubles as the target data storage, matching
			// getTargetRepository.
			return ((VmBackupJob) job).getTargetBackupRepository();
		} else {
			return super.getTargetBackupDataStorage();
		}
	}

	@Override
	public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
		if (job instanceof BackupRecoveryJob) {
			return ((BackupRecoveryJob) job).getSourceBackupRepository();
		} else if (job instanceof TapeBackupRecoveryJob) {
			return ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
		} else if (job instanceof VmBootJob){
			return ((VmBootJob)job).getSourceBackupRepository();
		} else {
			return super.getSourceBackupDataStorage();
		}
	}

	@Override
	public byte[] getSourceVmMetadata() {
		if (job instanceof VmBackupJob) {
			return ((VmBackupJob) job).getSourceVmMetadata();
		} else {
			return super.getSourceVmMetadata();
		}
	}

	@Override
	public boolean isSourceTapeRepository() {
		if (job instanceof TapeBackupRecoveryJob) {
			return true;
		} else {
			return super.isSourceTapeRepository();
		}
	}

	@Override
	public String getSourceCartridgeUuid() throws ActionException {
		// Only tape library and standalone drive locations carry a cartridge. Any other storage,
		// or a job that is not a tape restore, uses the base result.
		if (job instanceof TapeBackupRecoveryJob) {
			PluginBackupDataStorage storage = ((TapeBackupRecoveryJob)job).getSourceBackupDataStorage();
			if (storage instanceof PluginTapeLibraryBackupLocation){
				return ((PluginTapeLibraryBackupLocation)storage).getCartridge().getUuid();
			}else if (storage instanceof PluginTapeStandaloneDriveBackupLocation){
				return ((PluginTapeStandaloneDriveBackupLocation)storage).getCartridge().getUuid();
			}

		}
		return super.getSourceCartridgeUuid();
	}

	@Override
	public boolean isSingleRecoveryPoint(){
		if (getJob() instanceof TapeBackupRecoveryJob){
			TapeBackupRecoveryJob backupRecoveryJob = (TapeBackupRecoveryJob)getJob();
			return backupRecoveryJob.isSingleRecoveryPoint();
		}
		return false;
	}

	public boolean isVmBackupJob() {
		return job instanceof VmBackupJob;
	}

	@SuppressWarnings("unchecked")
	public String getTimestampFormat() throws ActionException {
		if (job instanceof VmBackupJob) {
			return ((VmBackupJob)job).getTimestampFormat();
		} else if (job instanceof VmReplicationJob) {
			return ((VmReplicationJob)job).getTimestampFormat();
		} else if (job instanceof BackupReplicationJob) {
			return ((BackupReplicationJob)job).getTimestampFormat();
		} else {
			throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
		}
	}
}
