/*
 * Adapts a generic job ticket to Hyper-V jobs. Most accessors check which job model the wrapped
 * job is (save, backup, replication, replica recovery, backup recovery, tape recovery, backup
 * replication, flash boot or backup copy) and read the matching field; otherwise they fall back to
 * the parent ticket or throw ActionException. The ticket also opens connections to the source and
 * target hosts. For a clustered source VM it finds the node that now owns the VM by querying the
 * cluster and polling the VM state. Lazily built values are stored on the ticket and reused, and
 * the synchronized ones lock on the ticket itself. Quiescing and lock services are attached after
 * construction through the fluent with-methods and are only handed back.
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
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJobImpl;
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
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;

import java.util.HashSet;

/**
 * Extends JobTicket, reading and assigning its job, transporter, direct-connect transporter and
 * throttle fields. Most overrides keep the parent's answer for job kinds they do not recognise.
 */
public class HypervJobTicket extends JobTicket {

    /**
     * Cached connection to the configured source host, filled by getHypervSource and cleared by
     * cleanup.
     */
    private HypervService source = null;
    /**
     * Connection to the cluster node found to own the clustered source VM. It is set only by
     * detectCurrentVmNodeAndCreateHypervService, and once set getCurrentHypervSource tries it
     * before source.
     */
    private HypervService currentSource = null;
    /**
     * Boxed so that null means not yet checked; isCbtSupported fills it once, with false if the
     * check fails.
     */
    private Boolean isCbtSupported = null;
    /**
     * Holds the service built by the most recent getHypervTarget call; each call writes it again.
     */
    private HypervService target = null;

    /**
     * Set through withQuiescingSerivce and only returned by getQuiescingService; this class does
     * not call it.
     */
    private QuiescingService quiescing = null;
    /**
     * Set through withLockService and only returned by getLockService; this class does not call
     * it.
     */
    private PluginLockService lock = null;

    /**
     * Copy of the flash boot mapping with normalized, de-duplicated disk labels, built once by
     * getFlashBootMapping.
     */
    private FlashBootMappingInfo patchedFlashBootMapping = null;

    /**
     * Passes the job and its stop listener to JobTicket; Hyper-V connections are made later, on
     * first use.
     */
    public HypervJobTicket(StatefulJob job, JobStopListener stop) {
        super(job, stop);
    }

    /**
     * Drops the source and target references under the ticket lock, so the next getHypervSource
     * call connects again. The services are not closed here, and the null checks only skip
     * redundant writes.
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
     * Fluent setter that returns this ticket so it can be chained after construction.
     */
    public HypervJobTicket withQuiescingSerivce(QuiescingService quiescing) {
        this.quiescing = quiescing;
        return this;
    }

    public QuiescingService getQuiescingService() {
        return this.quiescing;
    }

    public HypervJobTicket withLockService(PluginLockService lockService) {
        this.lock = lockService;
        return this;
    }

    public PluginLockService getLockService()  {
        return this.lock;
    }

    /**
     * The typed getters from here on cast the wrapped job to one model and throw INTERNAL_ERROR
     * for any other kind, so callers must know the job kind first. This one uses a raw cast, so
     * the host-info type argument is unchecked.
     */
    public VmSaveJob<HypervHypervisorHostInfo> getSaveJob() throws ActionException {
        if (job instanceof VmSaveJob)
            return (VmSaveJob) job;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public VmBackupJob getBackupJob() throws ActionException {
        if (job instanceof VmBackupJob)
            return (VmBackupJob) job;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public BackupRecoveryJob getBackupRecoveryJob() throws ActionException {
        if (job instanceof BackupRecoveryJob)
            return (BackupRecoveryJob) job;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public TapeBackupRecoveryJob getTapeBackupRecoveryJob() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob)
            return (TapeBackupRecoveryJob) job;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public VmReplicationJob getReplicationJob() throws ActionException {
        if (job instanceof VmReplicationJob)
            return (VmReplicationJob) job;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public VmRecoveryJob getReplicaRecoveryJob() throws ActionException {
        if (job instanceof VmRecoveryJob)
            return (VmRecoveryJob) job;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public BackupReplicationJob getReplicateFromBackupJob() throws ActionException {
        if (job instanceof BackupReplicationJob)
            return (BackupReplicationJob) job;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public VmBootJob getBackupFlashBootJob() throws ActionException {
        if (job instanceof VmBootJob)
            return (VmBootJob) job;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Connects once and caches the service under the ticket lock, so concurrent callers share one
     * connection. Only backup, replication and replica recovery jobs carry source host info; any
     * other job, or a null host info, fails with INTERNAL_ERROR.
     */
    public HypervService getHypervSource() throws ActionException {
        synchronized (this) {
            if (null == source) {
                HypervHypervisorHostInfo hv = null;

                // The order matters only if a job implements more than one of these models; the
                // first match wins.
                if (job instanceof VmBackupJob)
                    hv = (HypervHypervisorHostInfo) ((VmBackupJob) job).getSourceHostInfo();
                else if (job instanceof VmReplicationJob)
                    hv = (HypervHypervisorHostInfo) ((VmReplicationJob) job).getSourceHostInfo();
                else if (job instanceof VmRecoveryJob)
                    hv = (HypervHypervisorHostInfo) ((VmRecoveryJob) job).getSourceHostInfo();

                if (null == hv)
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);

                // Proxy host info is copied field by field into the connection library's proxy
                // type; with no proxy, null is passed to create.
                ProxyTransporterHostInfo proxyTransporter = null;
                if (hv.getProxyHostInfo() != null) {
                    var proxyInfo = hv.getProxyHostInfo();
                    proxyTransporter = new ProxyTransporterHostInfo(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getKey(),
                            proxyInfo.getFingerprint(), proxyInfo.getUuid(), proxyInfo.isActiveDirectConnect(), proxyInfo.getInternalPort());
                }

                // Any throwable, runtime errors included, becomes INTERNAL_ERROR without its
                // cause. source stays null, so a later call tries again.
                try {
                    source = HypervService.create(hv.getHost(), hv.getPort(), hv.getUsername(), hv.getPassword(), proxyTransporter);
                } catch (Throwable t) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }

            return source;
        }
    }

    /**
     * Same host-info lookup as getHypervSource, but connects to the given host name while keeping
     * the source port, credentials and proxy. The result is not cached here;
     * detectCurrentVmNodeAndCreateHypervService stores it.
     */
    private HypervService createHypervSource(String newHost) throws ActionException {
        HypervHypervisorHostInfo hv = null;

        if (job instanceof VmBackupJob)
            hv = (HypervHypervisorHostInfo) ((VmBackupJob) job).getSourceHostInfo();
        else if (job instanceof VmReplicationJob)
            hv = (HypervHypervisorHostInfo) ((VmReplicationJob) job).getSourceHostInfo();
        else if (job instanceof VmRecoveryJob)
            hv = (HypervHypervisorHostInfo) ((VmRecoveryJob) job).getSourceHostInfo();

        if (null != hv) {
            ProxyTransporterHostInfo proxyTransporter = null;
            if (hv.getProxyHostInfo() != null) {
                var proxyInfo = hv.getProxyHostInfo();
                proxyTransporter = new ProxyTransporterHostInfo(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getKey(),
                                                                proxyInfo.getFingerprint(), proxyInfo.getUuid(), proxyInfo.isActiveDirectConnect(),
                                                                proxyInfo.getInternalPort());
            }

            try {
                return HypervService.create(newHost, hv.getPort(), hv.getUsername(), hv.getPassword(), proxyTransporter);
            } catch (Throwable t) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            }
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Returns a service on the node currently hosting the source VM. A non-clustered VM uses the
     * cached source connection. For a clustered VM the last known owner (currentSource, or source
     * before any relocation) is polled until the VM is steady. If the VM is reported missing
     * there, the owner is looked up through the cluster and a new connection is made.
     */
    public HypervService getCurrentHypervSource() throws ActionException {
        // Called before anything else, so a job without a source VM fails with INVALID_ARGUMENT
        // before any connection is attempted.
        var sourceVm = getSourceVm();
        if (!sourceVmIsClustered())
            return getHypervSource();

        HypervService service = currentSource;
        if (null == currentSource)
            service = getHypervSource();

        // A HypervException is translated first. Only the RESOURCE_NOT_FOUND reason leads to the
        // cluster lookup; any other result is thrown as the translated exception.
        try {
            waitForVmAvailability(sourceVm, service);
        } catch (HypervException ex) {
            ActionException actionException = HypervActionException.translateHypervException(ex);
            if (actionException instanceof HypervActionException) {
                var hypervException = (HypervActionException) actionException;
                if (hypervException.getHypervReason().equals(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND)) {
                    return detectCurrentVmNodeAndCreateHypervService(sourceVm, service);
                }
            }

            throw actionException;
        }

        return service;
    }

    /**
     * Uses cluster queries over the given connection to find the node that owns the VM, then
     * connects to that node and waits there.
     */
    private HypervService detectCurrentVmNodeAndCreateHypervService(JobObjectInfo sourceVm, HypervService service) throws ActionException {
        try {
            var clusterService = new HypervClusterService(service.getConnection());

            var clusters = clusterService.listClusters();
            // An empty cluster list ends the search with RESOURCE_NOT_FOUND instead of failing on
            // get(0) below.
            if (clusters.isEmpty()) {
                throw new HypervActionException(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND, "No clusters");
            }

            // Only the first cluster listed is used, and its FQDN later qualifies the owner node
            // name.
            var cluster = clusters.get(0);

            // The resource is looked up once, then up to 6 more times 30 seconds apart. That is at
            // most 7 lookups and 180 seconds of sleeping before giving up with RESOURCE_NOT_FOUND.
            MSCluster_Resource vmResource = clusterService.getClusterVmResource(sourceVm.getIdentifier());
            var stopToken = getStopToken();
            int retryCount = 0;
            while (vmResource == null && retryCount < 6) {
                // Checked before each sleep, so a stop request set during a wait is seen at the
                // start of the next retry rather than after all six.
                if (stopToken != null && stopToken.getStopFlag())
                    throw new StoppedActionException();

                retryCount++;
                // The sleep can be interrupted; the InterruptedException reaches the catch below
                // and becomes GENERIC_REASON.
                Thread.sleep(30 * 1000);

                vmResource = clusterService.getClusterVmResource(sourceVm.getIdentifier());
            }

            if (vmResource == null) {
                throw new HypervActionException(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND, "No cluster VM resource");
            }

            // StringUtils.resolveHostName combines the cluster FQDN with the owner node name to
            // give the host name that createHypervSource connects to.
            String currentHostName = StringUtils.resolveHostName(cluster.getFqdn(), vmResource.getOwnerNode());
            // Replaced under the ticket lock so that later getCurrentHypervSource calls start from
            // this node.
            synchronized (this) {
                this.currentSource = createHypervSource(currentHostName);
            }
            // Waits for the VM to settle on the new node; a HypervException from here is not
            // translated again but wrapped by the catch below.
            waitForVmAvailability(sourceVm, this.currentSource);

            return this.currentSource;
        } catch (Throwable t) {
            // ActionExceptions, including the ones thrown above, pass through unchanged; any other
            // throwable is wrapped with GENERIC_REASON and kept as the cause.
            if (t instanceof ActionException) {
                throw (ActionException) t;
            }
            throw new ActionException(ActionException.FailureReason.GENERIC_REASON, t);
        }
    }

    /**
     * Polls the VM every 10 seconds until EnabledState is 2 or 3, for at most 2 minutes. Each pass
     * reads the state, sleeps 10 000 ms and adds that to waited. After the 12th sleep waited is
     * 120 000, the loop ends and the method returns normally without a final check. A VM still in
     * another state is therefore not reported as an error.
     */
    private void waitForVmAvailability(JobObjectInfo sourceVm, HypervService hypervService) throws HypervException, ActionException {
        // Failures from the VM service propagate as HypervException; getCurrentHypervSource
        // inspects them to detect a VM that is not on this node.
        var vmId = InstanceId.fromInstanceId(sourceVm.getIdentifier());
        long waited = 0;
        long checkStateWait = 10 * 1000;
        final long maxCheckStateWait = 2 * 60 * 1000;
        do {
            var vm = hypervService.getHypervVirtualMachineService().getVm(vmId);
            // EnabledState 2 = enabled, 3 = disabled
            if (vm.getEnabledState().intValue() == 2
                || vm.getEnabledState().intValue() == 3) {
                break;
            }

            try {
                Thread.sleep(checkStateWait);
            } catch (InterruptedException ex) {
                // An interrupted sleep aborts the wait as an ActionException with GENERIC_REASON
                // instead of continuing to poll.
                throw new ActionException(ActionException.FailureReason.GENERIC_REASON, ex);
            }

            waited += checkStateWait;
        } while (waited < maxCheckStateWait);
    }

    /**
     * Computed once under the ticket lock from the source host's Hyper-V version. It is true only
     * for the five versions listed, so any version not listed reports false.
     */
    public boolean isCbtSupported() throws ActionException {
        synchronized (this) {
            if (null == this.isCbtSupported) {
                try {
                    var hypervVersion = this.getHypervSource().getHypervHostService().getHypervVersion().getVersion();
                    this.isCbtSupported =
                            hypervVersion == HypervJavaConstants.HYPERV_VERSION.V2016
                            || hypervVersion == HypervJavaConstants.HYPERV_VERSION.V2019
                            || hypervVersion == HypervJavaConstants.HYPERV_VERSION.V20H1
                            || hypervVersion == HypervJavaConstants.HYPERV_VERSION.V2022
                            || hypervVersion == HypervJavaConstants.HYPERV_VERSION.V2025;
                } catch (Throwable ignore) {
                    // Any failure, including a failed source connection, is cached as false, so
                    // this ticket does not check again.
                    this.isCbtSupported = false;
                }
            }

            return this.isCbtSupported;
        }
    }

    /**
     * Builds an uncached service on the given host with the target host info's port, credentials
     * and proxy. Jobs without target host info fail with INTERNAL_ERROR.
     */
    public HypervService createHypervTarget(String newHost) throws ActionException {
        var hv = getTargetHostInfo();

        if (null != hv) {
            ProxyTransporterHostInfo proxyTransporter = null;
            if (hv.getProxyHostInfo() != null) {
                var proxyInfo = hv.getProxyHostInfo();
                proxyTransporter = new ProxyTransporterHostInfo(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getKey(),
                        proxyInfo.getFingerprint(), proxyInfo.getUuid(), proxyInfo.isActiveDirectConnect(), proxyInfo.getInternalPort());
            }

            try {
                return HypervService.create(newHost, hv.getPort(), hv.getUsername(), hv.getPassword(), proxyTransporter);
            } catch (Throwable t) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            }
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

    }

    /**
     * Maps each job kind that has a target host to its target host info. Other kinds get null,
     * which createHypervTarget turns into INTERNAL_ERROR.
     */
    private HypervHypervisorHostInfo getTargetHostInfo() {
        if (job instanceof VmReplicationJob)
            return ((VmReplicationJob) job).getTargetHostInfo();
        else if (job instanceof BackupRecoveryJob)
            return (HypervHypervisorHostInfo) ((BackupRecoveryJob) job).getTargetHostInfo();
        else if (job instanceof TapeBackupRecoveryJob)
            return ((TapeBackupRecoveryJob) job).getTargetHostInfo();
        else if (job instanceof VmBootJob)
            return ((VmBootJob) job).getTargetHostInfo();
        else if (job instanceof BackupReplicationJob)
            return (HypervHypervisorHostInfo) ((BackupReplicationJob) job).getTargetHostInfo();
        else
            return null;
    }

    /**
     * Unlike getHypervSource, this connects again on every call and overwrites target; the ticket
     * lock only serialises those connections. The job kinds and the null check match
     * getTargetHostInfo.
     */
    public HypervService getHypervTarget() throws ActionException {
        synchronized (this) {
            HypervHypervisorHostInfo hv = null;

            if (job instanceof VmReplicationJob)
                hv = (HypervHypervisorHostInfo) ((VmReplicationJob) job).getTargetHostInfo();
            else if (job instanceof BackupRecoveryJob)
                hv = (HypervHypervisorHostInfo) ((BackupRecoveryJob) job).getTargetHostInfo();
            else if (job instanceof TapeBackupRecoveryJob)
                hv = (HypervHypervisorHostInfo) ((TapeBackupRecoveryJob) job).getTargetHostInfo();
            else if (job instanceof VmBootJob)
                hv = ((VmBootJob) job).getTargetHostInfo();
            else if (job instanceof BackupReplicationJob)
                hv = (HypervHypervisorHostInfo) ((BackupReplicationJob) job).getTargetHostInfo();

            if (null == hv)
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);

            ProxyTransporterHostInfo proxyTransporter = null;
            if (hv.getProxyHostInfo() != null) {
                var proxyInfo = hv.getProxyHostInfo();
                proxyTransporter = new ProxyTransporterHostInfo(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getKey(),
                        proxyInfo.getFingerprint(), proxyInfo.getUuid(), proxyInfo.isActiveDirectConnect(), proxyInfo.getInternalPort());
            }

            // As on the source side, any creation failure becomes INTERNAL_ERROR without the
            // cause.
            try {
                this.target = HypervService.create(hv.getHost(), hv.getPort(), hv.getUsername(),
                        hv.getPassword(), proxyTransporter);
            } catch (Throwable t) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            }

            return this.target;
        }
    }

    /**
     * Reuses the inherited sourceTransporter once built. If the job kind defines no source
     * transporter, the parent's transporter is returned at once and the proxy patching below is
     * skipped for that call.
     */
    @Override
    public Transporter getSourceTransporter() throws ActionException {
        if (null == this.sourceTransporter) {
            TransporterHostInfo transporter = null;

            if (job instanceof VmSaveJob)
                transporter = ((VmSaveJob) job).getSourceTransporter();
            else if (job instanceof BackupRecoveryJob)
                transporter = ((BackupRecoveryJob) job).getSourceTransporter();
            else if (job instanceof TapeBackupRecoveryJob)
                transporter = ((TapeBackupRecoveryJob) job).getSourceTransporter();
            else if (job instanceof BackupReplicationJob)
                transporter = ((BackupReplicationJob) job).getSourceTransporter();
            else if (job instanceof VmBootJob)
                transporter = ((VmBootJob) job).getSourceTransporter();

            if (null == transporter)
                return super.getSourceTransporter();

            sourceTransporter = new Transporter(transporter);
        }

        // Save and backup copy jobs supply the missing proxy info from their source proxy
        // transporter. The info object is changed in place, so the check repeats on every call
        // until a proxy has been set and is then a no-op.
        if (sourceTransporter.getInfo().getTransporterHostProxyInfo() == null && (job instanceof VmSaveJob || job instanceof BackupCopyJob)) {
            var proxy = job instanceof VmSaveJob ? ((VmSaveJob) job).getSourceProxyTransporter() :
                    ((BackupCopyJob) job).getSourceProxyTransporter();
            if (proxy != null) {
                sourceTransporter.getInfo().setTransporterHostProxyInfo(new TransporterHostProxyInfo(proxy.getHost(), proxy.getPort(),
                        proxy.getKey(), proxy.getFingerprint(), proxy.getUuid(), proxy.isActiveDirectConnect(), proxy.getInternalPort(),
                        proxy.isSupportsBottleneckDetection()));
            }
        }

        return this.sourceTransporter;
    }

    /**
     * Narrows the source transporter info to the Hyper-V type; info of any other type gives
     * INTERNAL_ERROR.
     */
    public HypervTransporterHostInfo getSourceHypervTransporter() throws ActionException {
        var tr = getSourceTransporter().getInfo();

        if (tr instanceof HypervTransporterHostInfo)
            return (HypervTransporterHostInfo) tr;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Confirms hot-add on the source. The transporter must be a Hyper-V transporter with a VM
     * instance id and host info, the job must be a backup or replication job, and the
     * transporter's host and port must equal the job's source host. It returns true or throws
     * INVALID_ARGUMENT, never false.
     */
    public boolean testSourceHotAdd() throws ActionException {
        var tr = getSourceTransporter().getInfo();

        if (!(tr instanceof HypervTransporterHostInfo) ||
                null == ((HypervTransporterHostInfo) tr).getVmInstanceId() ||
                null == ((HypervTransporterHostInfo) tr).getHostInfo())
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);

        HypervHypervisorHostInfo hv = null;

        if (job instanceof VmBackupJob)
            hv = (HypervHypervisorHostInfo) ((VmBackupJob) job).getSourceHostInfo();
        else if (job instanceof VmReplicationJob)
            hv = (HypervHypervisorHostInfo) ((VmReplicationJob) job).getSourceHostInfo();
        else
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);

        // Host and port are compared with equals, so the same server written under a different
        // name or alias fails the check.
        if (false == hv.getHost().equals((((HypervTransporterHostInfo) tr).getHostInfo()).getHost()) ||
            false == hv.getPort().equals((((HypervTransporterHostInfo) tr).getHostInfo()).getPort()))
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);

        return true;
    }

    /**
     * Cached like getSourceTransporter. For save, backup recovery, tape recovery and backup
     * replication jobs, a missing target transporter falls back to the job's source transporter.
     * Flash boot jobs prefer the proxy transporter, then the target one.
     */
    @Override
    public Transporter getTargetTransporter() throws ActionException {
        if (null == this.targetTransporter) {
            TransporterHostInfo transporter = null;

            if (job instanceof VmSaveJob) {
                var proxy = ((VmSaveJob) job).getTargetTransporter();
                transporter = null != proxy ? proxy : ((VmSaveJob) job).getSourceTransporter();
            } else if (job instanceof BackupRecoveryJob) {
                var proxy = ((BackupRecoveryJob) job).getTargetTransporter();
                transporter = null != proxy ? proxy : ((BackupRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof TapeBackupRecoveryJob) {
                var proxy = ((TapeBackupRecoveryJob) job).getTargetTransporter();
                transporter = null != proxy ? proxy : ((TapeBackupRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof BackupReplicationJob) {
                var proxy = ((BackupReplicationJob) job).getTargetTransporter();
                transporter = null != proxy ? proxy : ((BackupReplicationJob) job).getSourceTransporter();
            } else if (job instanceof VmBootJob) {
                transporter = ((VmBootJob) job).getProxyTransporter() != null ? ((VmBootJob) job).getProxyTransporter() : ((VmBootJob) job).getTargetTransporter();
                // Returns null rather than the parent's transporter; targetTransporter stays
                // unset, so the next call repeats the lookup.
                if (null == transporter)
                    return null;
            }

            if (null == transporter)
                return super.getTargetTransporter();

            this.targetTransporter = new Transporter(transporter);
        }

        // Backup recovery and backup copy jobs fill missing proxy info from their target proxy
        // transporter, changing the cached info in place as on the source side.
        if (targetTransporter.getInfo().getTransporterHostProxyInfo() == null) {
            if (job instanceof BackupRecoveryJob || job instanceof BackupCopyJob) {
                var proxy = job instanceof BackupRecoveryJob ? ((BackupRecoveryJob) job).getTargetProxyTransporter() :
                        ((BackupCopyJob) job).getTargetProxyTransporter();
                if (proxy != null) {
                    targetTransporter.getInfo().setTransporterHostProxyInfo(new TransporterHostProxyInfo(proxy.getHost(), proxy.getPort(),
                            proxy.getKey(), proxy.getFingerprint(), proxy.getUuid(), proxy.isActiveDirectConnect(), proxy.getInternalPort(),
                            proxy.isSupportsBottleneckDetection()));
                }
            }
        }

        return this.targetTransporter;
    }

    /**
     * Narrows the target transporter info to the Hyper-V type; info of any other type gives
     * INTERNAL_ERROR.
     */
    public HypervTransporterHostInfo getTargetHypervTransporter() throws ActionException {
        var tr = getTargetTransporter().getInfo();

        if (tr instanceof HypervTransporterHostInfo)
            return (HypervTransporterHostInfo) tr;

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Target counterpart of testSourceHotAdd, limited to replication, backup recovery and tape
     * recovery jobs; it likewise returns true or throws INVALID_ARGUMENT.
     */
    public boolean testTargetHotAdd() throws ActionException {
        var tr = getTargetTransporter().getInfo();

        if (!(tr instanceof HypervTransporterHostInfo) ||
                null == ((HypervTransporterHostInfo) tr).getVmInstanceId() ||
                null == ((HypervTransporterHostInfo) tr).getHostInfo())
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);

        HypervHypervisorHostInfo hv = null;

        if (job instanceof VmReplicationJob)
            hv = ((VmReplicationJob) job).getTargetHostInfo();
        else if (job instanceof BackupRecoveryJob)
            hv = (HypervHypervisorHostInfo) ((BackupRecoveryJob) job).getTargetHostInfo();
        else if (job instanceof TapeBackupRecoveryJob)
            hv = (HypervHypervisorHostInfo) ((TapeBackupRecoveryJob) job).getTargetHostInfo();
        else
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);

        if (false == hv.getHost().equals((((HypervTransporterHostInfo) tr).getHostInfo()).getHost()) ||
            false == hv.getPort().equals(((((HypervTransporterHostInfo) tr).getHostInfo())).getPort()))
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);

        return true;
    }

    /**
     * Backup recovery, tape recovery and flash boot jobs name their source repository; tape
     * recovery reads it from the job's source backup data storage.
     */
    @Override
    public PluginBackupRepository getSourceRepository() throws ActionException {
        if (job instanceof BackupRecoveryJob)
            return (PluginBackupRepository) ((BackupRecoveryJob) job).getSourceBackupRepository();
        else if (job instanceof TapeBackupRecoveryJob)
            return (PluginBackupRepository) ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
        else if (job instanceof VmBootJob)
            return (PluginBackupRepository) ((VmBootJob) job).getSourceBackupRepository();

        return super.getSourceRepository();
    }

    @Override
    public PluginBackupRepository getTargetRepository() throws ActionException {
        // Only backup jobs have a target repository here; every other kind uses the parent's.
        if (job instanceof VmBackupJob)
            return (PluginBackupRepository) ((VmBackupJob) job).getTargetBackupRepository();

        return super.getTargetRepository();
    }

    @Override
    public boolean isTargetRepository() {
        // True only when a backup job has a target repository set; other kinds defer to the
        // parent.
        if (job instanceof VmBackupJob)
            return (null != ((VmBackupJob) job).getTargetBackupRepository());

        return super.isTargetRepository();
    }

    /**
     * Only save jobs carry a source VM; any other kind fails with INVALID_ARGUMENT.
     */
    public JobObjectInfo getSourceVm() throws ActionException {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).getSourceVm();

        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    /**
     * Clustering flag of a save job; getCurrentHypervSource uses it to choose between the cached
     * source and the cluster path.
     */
    public boolean sourceVmIsClustered() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).sourceVmIsClustered();
        }

        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    /**
     * Credentials come only from backup or replication jobs; other kinds fail with
     * INVALID_ARGUMENT.
     */
    public Credential getSourceCredential() throws ActionException {
        if (job instanceof VmBackupJob)
            return ((VmBackupJob) job).getCredential();

        if (job instanceof VmReplicationJob)
            return ((VmReplicationJob) job).getCredential();

        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }


    /**
     * Read from backup or replication jobs only; other kinds fail with INVALID_ARGUMENT.
     */
    public boolean isEnableAppAwareAgentMode() throws ActionException {
        if (job instanceof VmBackupJob)
            return ((VmBackupJob) job).isEnableAppAwareAgentMode();

        if (job instanceof VmReplicationJob)
            return ((VmReplicationJob) job).isEnableAppAwareAgentMode();

        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    /**
     * Replication, both recovery kinds and backup replication name a target VM. Backup, replica
     * recovery and flash boot jobs fail with INVALID_ARGUMENT.
     */
    public JobObjectInfo getTargetVm() throws ActionException {
        if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).getTargetVm();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getTargetVm();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getTargetVm();
        } else if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob)job).getTargetVm();
        } else {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
    }

    /**
     * Returns the identifier of the source backup object; flash boot jobs already hold it as a
     * string.
     */
    @Override
    public String getSourceBackup() throws ActionException {
        if (job instanceof BackupRecoveryJob)
            return ((BackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        else if (job instanceof TapeBackupRecoveryJob)
            return ((TapeBackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        else if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getBackupObject();
        }

        return super.getSourceBackup();
    }

    /**
     * Tape recovery joins the savepoint id with the job's internal source id through the
     * controller-wide StringUtils.buildExtendedSavepoint, not the Hyper-V StringUtils imported
     * above.
     */
    @Override
    public String getSourceSavepoint() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceSavepointIdentifier();
        }else if (job instanceof TapeBackupRecoveryJob) {
            TapeBackupRecoveryJob brj = (TapeBackupRecoveryJob) job;
            return com.ralvidex.nbr.controller.utils.StringUtils.buildExtendedSavepoint(brj.getSourceSavepointIdentifier(), brj.getInternalSourceIdentifier());
        } else if (job instanceof VmRecoveryJob) {
            return ((VmRecoveryJob) job).getSourceSavepointIdentifier();
        } else if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getSavepointIdentifier();
        } else {
            return super.getSourceSavepoint();
        }
    }
    @Override
    public String getTargetBackup() throws ActionException {
        // A backup job without a target backup object yields null rather than the parent's value.
        if (job instanceof VmBackupJob)
            return (null == ((VmBackupJob) job).getTargetBackupObject() ? null : ((VmBackupJob) job).getTargetBackupObject().getIdentifier());

        return super.getTargetBackup();
    }

    /**
     * The job's network acceleration mode is reported as the data compression setting for save
     * jobs and both recovery kinds.
     */
    @Override
    public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).getNetworkAccelerationMode();
        else if (job instanceof BackupRecoveryJob)
            return ((BackupRecoveryJob) job).getNetworkAccelerationMode();
        else if (job instanceof TapeBackupRecoveryJob)
            return ((TapeBackupRecoveryJob) job).getNetworkAccelerationMode();

        return super.getDataCompression();
    }

    @Override
    public boolean useDataEncryption() {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).isEncryptData();
        else if (job instanceof BackupRecoveryJob){
            return ((BackupRecoveryJob) job).isEncryptData();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isEncryptData();
        }

        return super.useDataEncryption();
    }

    /**
     * The state is cast to the Hyper-V ExecutionState for every job kind, so passing any other
     * state type throws ClassCastException. Backup replication always gets DOUBLE_CHECK. A save
     * job with forced proprietary tracking falls through to the backup replication check and then
     * to the parent's mode.
     */
    @Override
    public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
        // The job's own tracking mode applies unless the state forces proprietary tracking.
        if (false == ((com.ralvidex.nbr.controller.hyperv.state.ExecutionState) state).forceProprietaryTracking()
                && job instanceof VmSaveJob)
            return ((VmSaveJob) job).getDiffTrackingMode();
        else if (job instanceof BackupReplicationJob) {
            return JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK;
        }

        return super.changesTrackingMode(state);
    }

    /**
     * Read from save jobs only; other kinds fail with INTERNAL_ERROR.
     */
    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION cbtFallbackAction() throws ActionException {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).getDiffTrackingFallbackAction();

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Disk count from save, backup recovery, tape recovery and backup replication jobs; other
     * kinds ask the parent.
     */
    @Override
    public int getDisksToProcess() throws ActionException {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).getDisksToProcess();
        else if (job instanceof BackupRecoveryJob)
            return ((BackupRecoveryJob) job).getDisksToProcess();
        else if (job instanceof TapeBackupRecoveryJob)
            return ((TapeBackupRecoveryJob) job).getDisksToProcess();
        else if (job instanceof BackupReplicationJob)
            return ((BackupReplicationJob) job).getDisksToProcess();

        return super.getDisksToProcess();
    }

    /**
     * The save job's app-aware processing flag is reported as the quiescing flag; other kinds fail
     * with INTERNAL_ERROR.
     */
    public boolean useQuiescing() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isUseAppAwareProcessing();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * The save job's flag for ignoring app-aware processing failures; other kinds fail with
     * INTERNAL_ERROR.
     */
    public boolean ignoreQuiescingFailure() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isIgnoreAppAwareProcessingFailure();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * True for a full backup whose full mode is SYNTHETIC. The constant is on the left of equals,
     * so a null mode gives false rather than an exception.
     */
    @Override
    public boolean isFullWithBackupMerge() {
        if (job instanceof VmBackupJob)
            return (((VmBackupJob) job).isFullBackup() &&
                    JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((VmBackupJob) job).getFullBackupMode()));

        return super.isFullWithBackupMerge();
    }

    /**
     * Same test as isFullWithBackupMerge with mode ACTIVE.
     */
    @Override
    public boolean isFullWithActiveBackup() {
        if (job instanceof VmBackupJob)
            return (((VmBackupJob) job).isFullBackup() &&
                    JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((VmBackupJob) job).getFullBackupMode()));

        return super.isFullWithActiveBackup();
    }

    @Override
    public boolean isFullBackup() {
        if (job instanceof VmBackupJob)
            return ((VmBackupJob) job).isFullBackup();

        return super.isFullBackup();
    }

    @Override
    public boolean shouldSkipSwap() {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).isSkipSwap();

        return super.shouldSkipSwap();
    }

    @Override
    public boolean shouldSkipUnusedBlocks() {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).isSkipUnusedBlocks();

        return super.shouldSkipUnusedBlocks();
    }

    @Override
    public boolean shouldCheckSkipUnusedBlocks() {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).isCheckSkipUnusedBlocks();

        return super.shouldCheckSkipUnusedBlocks();
    }

    /**
     * Backup copy jobs are checked here as well, so profiling covers more job kinds than the other
     * flags.
     */
    @Override
    public boolean isProfilingEnabled() {
        if (job instanceof VmSaveJob)
            return ((VmSaveJob) job).isProfilingEnabled();
        else if (job instanceof BackupCopyJob)
            return ((BackupCopyJob) job).isProfilingEnabled();
        else if (job instanceof BackupRecoveryJob)
            return ((BackupRecoveryJob) job).isProfilingEnabled();
        else if (job instanceof TapeBackupRecoveryJob)
            return ((TapeBackupRecoveryJob) job).isProfilingEnabled();
        else if (job instanceof BackupReplicationJob)
            return ((BackupReplicationJob) job).isProfilingEnabled();

        return super.isProfilingEnabled();
    }

    /**
     * Built once under the ticket lock from a flash boot job's mapping. Each disk label goes
     * through StringUtils.normalizeDiskLabel into a set, so labels that normalize alike keep one
     * entry and list order is lost. The configuration path and NIC mapping are passed through.
     * Other job kinds, or a missing mapping, fail with INTERNAL_ERROR.
     */
    public FlashBootMappingInfo getFlashBootMapping() throws ActionException {
        synchronized (this) {
            if (null == this.patchedFlashBootMapping) {
                FlashBootMappingInfo initialMapping = null;
                if (this.job instanceof VmBootJob)
                    initialMapping = ((VmBootJob) this.job).getMappingInfo();
                if (null == initialMapping)
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);

                var diskSet = new HashSet<String>(initialMapping.getVdiskList().size());
                for (var label: initialMapping.getVdiskList()) {
                    diskSet.add(StringUtils.normalizeDiskLabel(label));
                }

                this.patchedFlashBootMapping =
                        new FlashBootMappingInfo(initialMapping.getConfigurationFilePath(), initialMapping.getVnicMapping(), diskSet);
            }
            return this.patchedFlashBootMapping;
        }
    }

    /**
     * With read throttling off the result is 0. Otherwise the job's bandwidth limit is used: -1
     * becomes 0, the same value as throttling off, and any other value is divided by 8 with
     * integer division, so 8000 gives 1000 and 12 gives 1. Jobs without a limit defer to the
     * parent.
     */
    @Override
    public long getSourceBandwidthLimit() {
        if (!this.throttleDataReading)
            return 0;

        Long limit = null;

        if (job instanceof VmBackupJob)
            limit = ((VmBackupJob) job).getBandwidthLimit();
        else if (job instanceof VmReplicationJob)
            limit = ((VmReplicationJob) job).getBandwidthLimit();
        else if (job instanceof BackupRecoveryJob)
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        else if (job instanceof TapeBackupRecoveryJob)
            limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        else if (job instanceof BackupReplicationJob)
            limit = ((BackupReplicationJob) job).getBandwidthLimit();

        if (null == limit)
            return super.getSourceBandwidthLimit();

        return -1L == limit ? 0L : limit / 8L;
    }

    /**
     * Same rule as getSourceBandwidthLimit, gated by the write throttling flag; all three limits
     * come from the job's single bandwidth limit.
     */
    @Override
    public long getTargetBandwidthLimit() {
        if (!this.throttleDataWriting)
            return 0;

        Long limit = null;

        if (job instanceof VmBackupJob)
            limit = ((VmBackupJob) job).getBandwidthLimit();
        else if (job instanceof VmReplicationJob)
            limit = ((VmReplicationJob) job).getBandwidthLimit();
        else if (job instanceof BackupRecoveryJob)
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        else if (job instanceof TapeBackupRecoveryJob)
            limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        else if (job instanceof BackupReplicationJob)
            limit = ((BackupReplicationJob) job).getBandwidthLimit();

        if (null == limit)
            return super.getTargetBandwidthLimit();

        return -1L == limit ? 0L : limit / 8L;
    }

    /**
     * Same rule as getSourceBandwidthLimit, gated by the transfer throttling flag.
     */
    @Override
    public long getProxyBandwidthLimit() {
        if (!this.throttleDataTransfer)
            return 0;

        Long limit = null;

        if (job instanceof VmBackupJob)
            limit = ((VmBackupJob) job).getBandwidthLimit();
        else if (job instanceof VmReplicationJob)
            limit = ((VmReplicationJob) job).getBandwidthLimit();
        else if (job instanceof BackupRecoveryJob)
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        else if (job instanceof TapeBackupRecoveryJob)
            limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        else if (job instanceof BackupReplicationJob)
            limit = ((BackupReplicationJob) job).getBandwidthLimit();

        if (null == limit)
            return super.getProxyBandwidthLimit();

        return -1L == limit ? 0L : limit / 8L;
    }

    /**
     * Only backup jobs supply a target data storage, their target backup repository.
     */
    @Override
    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        if (job instanceof VmBackupJob)
            return ((VmBackupJob) job).getTargetBackupRepository();

        return super.getTargetBackupDataStorage();
    }

    /**
     * Same job kinds and fields as getSourceRepository, returned without the repository cast.
     */
    @Override
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        if (job instanceof BackupRecoveryJob)
            return ((BackupRecoveryJob) job).getSourceBackupRepository();
        else if (job instanceof TapeBackupRecoveryJob)
            return ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
        else if (job instanceof VmBootJob)
            return ((VmBootJob) job).getSourceBackupRepository();

        return super.getSourceBackupDataStorage();
    }

    /**
     * Only backup jobs supply source VM metadata bytes; other kinds get the parent's.
     */
    @Override
    public byte[] getSourceVmMetadata() {
        if (job instanceof VmBackupJob)
            return ((VmBackupJob) job).getSourceVmMetadata();

        return super.getSourceVmMetadata();
    }

    /**
     * Every tape recovery job counts as reading from tape, whatever its storage object is.
     */
    @Override
    public boolean isSourceTapeRepository() {
        if (job instanceof TapeBackupRecoveryJob)
            return true;

        return super.isSourceTapeRepository();
    }

    /**
     * The cartridge uuid is taken from a tape library or standalone drive location; any other
     * storage type defers to the parent.
     */
    @Override
    public String getSourceCartridgeUuid() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob){
            PluginBackupDataStorage storage = ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation) storage).getCartridge().getUuid();
            } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation) storage).getCartridge().getUuid();
            }
        }
        return super.getSourceCartridgeUuid();
    }

    /**
     * Unlike most overrides, this returns false for non-tape jobs instead of asking the parent.
     */
    @Override
    public boolean isSingleRecoveryPoint() {
        if (this.getJob() instanceof TapeBackupRecoveryJob) {
            var backupRecoveryJob = (TapeBackupRecoveryJob)this.getJob();
            return backupRecoveryJob.isSingleRecoveryPoint();
        }

        return false;
    }

    /**
     * Plain kind test that callers can use before getBackupJob, which would throw for other kinds.
     */
    public boolean isVmBackupJob() {
        return job instanceof VmBackupJob;
    }

    /**
     * Backup, replication and backup replication jobs carry a timestamp format; other kinds get
     * NOT_SUPPORTED.
     */
    public String getTimestampFormat() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTimestampFormat();
        } else if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).getTimestampFormat();
        } else if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob) job).getTimestampFormat();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        }
    }

    /**
     * Chooses the transporter for direct connections on the source side and caches it once found.
     * Explicit source proxies of backup, backup copy and backup replication jobs come first;
     * replication jobs use the source host's proxy, then the relay transporter. With none, the
     * regular source transporter is reused only if it is itself a proxy transporter; otherwise the
     * result stays null and is looked up again next call.
     */
    @Override
    public Transporter getSourceDirectConnectTransporter() throws ActionException {
        if (sourceDirectConnectTransporter == null) {
            TransporterHostInfo transporterHostInfo = null;

            // The backup branch tests VmBackupJobImpl rather than VmBackupJob, so a backup job of
            // another class gets no explicit proxy here.
            if (job instanceof VmBackupJobImpl)
                transporterHostInfo = ((VmBackupJobImpl) job).getSourceProxyTransporter();
            else if (job instanceof BackupCopyJob)
                transporterHostInfo = ((BackupCopyJob) job).getSourceProxyTransporter();
            else if (job instanceof VmReplicationJob) {
                transporterHostInfo = ((HypervHypervisorHostInfo) ((VmReplicationJob) job).getSourceHostInfo()).getProxyHostInfo();
                 if (transporterHostInfo == null) {
                     transporterHostInfo = ((VmReplicationJob) job).getSourceRelayTransporter();
                 }
            } else if (job instanceof BackupReplicationJob) {
                transporterHostInfo = ((BackupReplicationJob) job).getSourceProxyTransporter();
            }

            if (transporterHostInfo != null) {
                sourceDirectConnectTransporter = new Transporter(transporterHostInfo);
            } else if (getSourceTransporter() != null && getSourceTransporter().getInfo().isProxyTransporter()) {
                sourceDirectConnectTransporter = getSourceTransporter();
            }
        }
        return sourceDirectConnectTransporter;
    }

    /**
     * Target counterpart of getSourceDirectConnectTransporter. Backup, backup replication and
     * backup copy jobs use explicit proxies. Replication, flash boot and both recovery kinds use
     * the target host's proxy, and replication falls back to the relay transporter. Failing those,
     * the regular target transporter is used when it is a proxy. Branches are tried in order and
     * the first matching job kind wins.
     */
    @Override
    public Transporter getTargetDirectConnectTransporter() throws ActionException {
        if (targetDirectConnectTransporter == null) {
            TransporterHostInfo transporterHostInfo = null;

            if (job instanceof VmBackupJobImpl)
                transporterHostInfo = ((VmBackupJobImpl) job).getTargetProxyTransporter();
            else if (job instanceof VmReplicationJob) {
                transporterHostInfo = ((VmReplicationJob) job).getTargetHostInfo().getProxyHostInfo();
                if (transporterHostInfo == null) {
                    transporterHostInfo = ((VmReplicationJob) job).getTargetRelayTransporter();
                }
            } else if (job instanceof BackupReplicationJob) {
                transporterHostInfo = ((BackupReplicationJob) job).getTargetProxyTransporter();
            } else if (job instanceof VmBootJob) {
                transporterHostInfo = ((VmBootJob) job).getTargetHostInfo().getProxyHostInfo();
            } else if (job instanceof BackupRecoveryJob) {
                transporterHostInfo = ((BackupRecoveryJob) job).getTargetHostInfo().getProxyHostInfo();
            } else if (job instanceof TapeBackupRecoveryJob) {
                transporterHostInfo = ((TapeBackupRecoveryJob) job).getTargetHostInfo().getProxyHostInfo();
            } else if (job instanceof BackupCopyJob) {
                transporterHostInfo = ((BackupCopyJob) job).getTargetProxyTransporter();
            }

            if (transporterHostInfo != null) {
                targetDirectConnectTransporter = new Transporter(transporterHostInfo);
            } else if (getTargetTransporter() != null && getTargetTransporter().getInfo().isProxyTransporter()) {
                targetDirectConnectTransporter = getTargetTransporter();
            }
        }
        return targetDirectConnectTransporter;
    }
}
