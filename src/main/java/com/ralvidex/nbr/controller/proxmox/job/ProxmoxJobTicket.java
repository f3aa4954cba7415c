/*
 * Adapts the generic job ticket to Proxmox jobs. Each accessor checks which job model the wrapped
 * job is (backup, backup recovery, tape recovery, flash boot, replica recovery, VM or backup
 * replication, backup copy) and reads the matching setting from it. When that kind of job has no
 * such value, the accessor falls back to the base ticket or throws ActionException. API services
 * for the source and target hypervisors are built lazily under the ticket's monitor, cached in
 * fields, and released by cleanup(). Transporter getters choose host and proxy endpoints per job
 * kind, and the direct-connect and public-IP decisions are built on top of those getters.
 */
package com.ralvidex.nbr.controller.proxmox.job;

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
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.List;

public class ProxmoxJobTicket extends JobTicket {
    /**
     * Lazily built client for the source hypervisor. It is read and written only while holding
     * this object's monitor, and cleanup() resets it to null.
     */
    private ProxmoxService source = null;
    /**
     * Lazily built client for the target hypervisor, guarded and reset the same way as the source
     * client.
     */
    private ProxmoxService target = null;
    /**
     * Stored only through the fluent setter and returned unchanged by its getter; no other method
     * here uses it.
     */
    private QuiescingService quiescing = null;
    /**
     * Stored only through withLockService and returned unchanged by getLockService; no other
     * method here uses it.
     */
    private PluginLockService lock = null;

    public ProxmoxJobTicket(StatefulJob job, JobStopListener stop) {
        super(job, stop);
    }

    /**
     * Uses the same monitor as the lazy service getters, so a cleanup cannot interleave with a
     * half-finished service creation. Calling it twice is harmless because each field is checked
     * for null first.
     */
    public void cleanup() {
        synchronized (this) {
            if (null != this.source) {
                // Close errors are swallowed so that a failing source close still lets the target
                // be closed and both fields be cleared.
                try {
                    this.source.close();
                } catch (Exception ignored){}
                // Clearing the field makes a later getProxmoxSource call build a fresh service
                // instead of handing out a closed one.
                this.source = null;
            }
            if (null != this.target) {
                try {
                    this.target.close();
                } catch (Exception ignored){}
                // Same reason as for the source: the next getProxmoxTarget call rebuilds the
                // service.
                this.target = null;
            }
        }
    }

    /**
     * Returns this so the services can be attached in a chain right after construction.
     */
    public ProxmoxJobTicket withQuiescingSerivce(QuiescingService quiescing) {
        this.quiescing = quiescing;
        return this;
    }

    public QuiescingService getQuiescingService() {
        return this.quiescing;
    }

    /**
     * Fluent setter; the previous lock service, if any, is simply replaced.
     */
    public ProxmoxJobTicket withLockService(PluginLockService lockService) {
        this.lock  = lockService;
        return this;
    }

    public PluginLockService getLockService() {
        return this.lock;
    }

    /**
     * The generic host-info type is not checked at runtime, so only the raw VmSaveJob type is
     * verified before the cast.
     */
    public VmSaveJob<ProxmoxHypervisorHostInfo> getSaveJob() throws ActionException {
        if (job instanceof VmSaveJob) {
            return (VmSaveJob<ProxmoxHypervisorHostInfo>) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Typed accessors like this one cast the job to the kind a caller expects and fail with
     * INTERNAL_ERROR when the ticket wraps a different kind.
     */
    public VmBackupJob getBackupJob() throws ActionException {
        if (job instanceof VmBackupJob) {
            return (VmBackupJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public BackupRecoveryJob getBackupRecoveryJob() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return (BackupRecoveryJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public VmBootJob getBackupFlashBootJob() throws ActionException {
        if (job instanceof VmBootJob) {
            return (VmBootJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public TapeBackupRecoveryJob getTapeBackupRecoveryJob() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            return (TapeBackupRecoveryJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Unlike the neighbouring accessors, this one returns null for other job kinds, so callers
     * must check for null rather than catch.
     */
    public VmReplicationJob getReplicationJob() throws ActionException {
        if (job instanceof VmReplicationJob) {
            return (VmReplicationJob) job;
        }
        return null;
    }

    /**
     * Also returns null instead of throwing when the job is not a backup replication.
     */
    public BackupReplicationJob getReplicateFromBackupJob() throws ActionException {
        if (job instanceof BackupReplicationJob) {
            return (BackupReplicationJob) job;
        }
        return null;
    }

    public VmRecoveryJob getReplicaRecoveryJob() throws ActionException {
        if (job instanceof VmRecoveryJob) {
            return (VmRecoveryJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Builds the source client on the first call and returns the cached instance on later calls
     * until cleanup() runs. Only backup, VM replication and replica recovery jobs carry source
     * host info.
     */
    public ProxmoxService getProxmoxSource() throws ActionException {
        synchronized (this) {
            if (null == this.source) {
                ProxmoxHypervisorHostInfo hv = null;
                // Must be called only for one entities and should fail if called for other:
                if (job instanceof VmBackupJob) {
                    hv = ((VmBackupJob) job).getSourceHostInfo();
                } else if (job instanceof VmReplicationJob) {
                    hv = ((VmReplicationJob) job).getSourceHostInfo();
                } else if (job instanceof VmRecoveryJob) {
                    hv = ((VmRecoveryJob) job).getSourceHostInfo();
                }

                // Reached both for any other job kind and when a supported job has no source host
                // info.
                if (null == hv) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
                ProxyTransporterHostInfo proxyTransporter = null;
                // A hypervisor reached through a proxy transporter has its endpoint copied into
                // the library's own proxy model. Without a proxy, null is passed and the service
                // connects directly.
                if (hv.getProxyHostInfo() != null) {
                    TransporterHostInfo proxyInfo = hv.getProxyHostInfo();

                    proxyTransporter = new ProxyTransporterHostInfo(proxyInfo.getHost(), proxyInfo.getPort(),
                            proxyInfo.getKey(), proxyInfo.getFingerprint(), proxyInfo.getUuid(), proxyInfo.isActiveDirectConnect(),
                            proxyInfo.getInternalPort());
                }

                try {
                    // An API token takes precedence only when it is non-null and non-empty. For
                    // example, a token of "" falls through to the username/password constructor.
                    this.source = (hv.getApiToken() != null && !hv.getApiToken().isEmpty()) ?
                            new ProxmoxService(hv.getHost(), hv.getPort(), hv.getApiToken(), proxyTransporter) :
                            new ProxmoxService(hv.getHost(), hv.getPort(), hv.getUsername(), hv.getPassword(), proxyTransporter);
                } catch (Exception ex) {
                    // Connection or login failures are converted into the controller's exception
                    // type, and the field stays null so a later call retries.
                    throw ProxmoxActionException.translateProxmoxException(ex);
                }
            }
            return this.source;
        }
    }

    /**
     * Applies the same job-kind selection as getProxmoxSource but returns the host info without
     * opening a connection.
     */
    public ProxmoxHypervisorHostInfo getProxmoxSourceHostInfo() throws ActionException {
        synchronized (this) {
            ProxmoxHypervisorHostInfo hv = null;
            // Must be called only for one entities and should fail if called for other:
            if (job instanceof VmBackupJob) {
                hv = ((VmBackupJob) job).getSourceHostInfo();
            } else if (job instanceof VmReplicationJob) {
                hv = ((VmReplicationJob) job).getSourceHostInfo();
            } else if (job instanceof VmRecoveryJob) {
                hv = ((VmRecoveryJob) job).getSourceHostInfo();
            }

            if (null == hv) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            }
            return hv;
        }
    }

    /**
     * Returns the cluster node that currently hosts the backup's source VM. For a clustered VM the
     * stored node is checked first, and the cluster is searched only when the VM is not found
     * there.
     */
    public String getCurrentBackupJobSourceNodeId() throws ActionException {
        if (!(job instanceof VmBackupJob)) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        ProxmoxHypervisorHostInfo sourceHostInfo = ((VmBackupJob) job).getSourceHostInfo();
        // Non-clustered VMs keep the node recorded in the job without any API call.
        if (!sourceVmIsClustered()) {
            return sourceHostInfo.getCurrentNodeId();
        }
        JobObjectInfo sourceVm = getSourceVm();
        // The numeric VM id is extracted from the VM's identifier string; it is used both for the
        // config lookup and for the cluster search.
        Long vmId = ProxmoxIdentifierUtil.getVmIdAsLong(sourceVm.getIdentifier());
        ProxmoxService service = getProxmoxSource();
        try {
            // Returns normally only when the VM's configuration can be read on the stored node.
            isVmAvailable(vmId, sourceHostInfo.getCurrentNodeId(), service);
            return sourceHostInfo.getCurrentNodeId();
        } catch (ProxmoxActionException ex) {
            // Only a "not found" reason triggers the cluster-wide search; any other failure, such
            // as a connection error, is rethrown unchanged.
            if (ProxmoxActionException.ProxmoxFailureReason.RESOURCE_NOT_FOUND.equals(ex.getProxmoxReason())) {
                return detectCurrentVmNodeAndUpdateHostInfo(sourceVm, sourceHostInfo, service);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Finds the node that currently hosts the VM by scanning the cluster's VM resources, then
     * writes that node back into the job's host info. Later calls therefore check the new node
     * first.
     */
    private String detectCurrentVmNodeAndUpdateHostInfo(JobObjectInfo sourceVm, ProxmoxHypervisorHostInfo sourceHostInfo,
                                                        ProxmoxService service) throws ActionException {
        try {
            String vmUuid = sourceVm.getIdentifier();
            Long vmId = ProxmoxIdentifierUtil.getVmIdAsLong(vmUuid);
            List<VirtualMachineConfig> clusterVms = service.getClusterResourceVms().getClusterVMs();
            // Takes the first resource whose VM id equals the job VM's id. An empty or null
            // resource list yields null. For example, with VM 100 on "pve1" and VM 101 on "pve2",
            // a search for id 101 returns "pve2".
            VirtualMachineConfig clusterVm = (clusterVms != null && !clusterVms.isEmpty()) ? clusterVms.stream()
                    .filter(v -> v.getVmId().equals(vmId))
                    .findFirst()
                    .orElse(null) : null;

            // A missing match, or a match without a node name, is reported as "not found" rather
            // than returning null.
            if (clusterVm == null || clusterVm.getNode() == null) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.RESOURCE_NOT_FOUND, "No cluster VM resource");
            }

            // This mutates the job's own host info object, so the relocation is visible to every
            // later reader of getCurrentNodeId.
            sourceHostInfo.setCurrentNodeId(clusterVm.getNode());
            return clusterVm.getNode();
        } catch (Throwable t) {
            // ActionException instances, including the "not found" thrown above if it is one, keep
            // their reason. Any other throwable, including errors, is wrapped with GENERIC_REASON.
            if (t instanceof ActionException) {
                throw (ActionException) t;
            } else {
                throw new ActionException(ActionException.FailureReason.GENERIC_REASON, t);
            }
        }
    }

    /**
     * Acts as an assertion with no return value: it returns normally when the VM's config exists
     * on the given node and throws otherwise.
     */
    private void isVmAvailable(Long vmId, String node, ProxmoxService proxmoxService) throws ProxmoxActionException {
        try {
            GetVirtualMachineConfigResponse response = proxmoxService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(node, vmId));
            // A null response or a null config counts as "not found", the same as an API error.
            if (response == null || response.getVmConfig() == null) {
                // This throw sits inside the try, so it also passes through
                // translateProxmoxException before reaching the caller.
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.RESOURCE_NOT_FOUND);
            }
        } catch (Exception ex) {
            throw ProxmoxActionException.translateProxmoxException(ex);
        }
    }

    /**
     * Like getProxmoxSource, this builds the service once and returns the cached target until
     * cleanup() closes it.
     */
    public ProxmoxService getProxmoxTarget() throws ActionException {
        // Shares the monitor with getProxmoxSource and cleanup(), so the two clients are never
        // created concurrently.
        synchronized (this) {
            if (null != this.target) {
                return this.target;
            }
            ProxmoxHypervisorHostInfo hv = null;
            // Only jobs that write to a hypervisor provide target host info: backup and tape
            // recovery, flash boot, and both replication kinds.
            if (job instanceof BackupRecoveryJob) {
                hv = ((BackupRecoveryJob) job).getTargetHostInfo();
            } else if (job instanceof TapeBackupRecoveryJob) {
                hv = ((TapeBackupRecoveryJob) job).getTargetHostInfo();
            } else if (job instanceof VmBootJob) {
                hv = ((VmBootJob) job).getTargetHostInfo();
            } else if (job instanceof VmReplicationJob) {
               hv = ((VmReplicationJob) job).getTargetHostInfo();
            } else if (job instanceof BackupReplicationJob) {
                hv = ((BackupReplicationJob) job).getTargetHostInfo();
            }

            // Any other job kind, or a missing target host info, is treated as an internal error.
            if (null == hv) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            }
            ProxyTransporterHostInfo proxyTransporter = null;
            if (hv.getProxyHostInfo() != null) {
                TransporterHostInfo proxyInfo = hv.getProxyHostInfo();

                proxyTransporter = new ProxyTransporterHostInfo(proxyInfo.getHost(), proxyInfo.getPort(),
                        proxyInfo.getKey(), proxyInfo.getFingerprint(), proxyInfo.getUuid(), proxyInfo.isActiveDirectConnect(),
                        proxyInfo.getInternalPort());
            }

            try {
                // The same token-or-password rule as the source client applies here; a non-empty
                // token wins.
                this.target = (hv.getApiToken() != null && !hv.getApiToken().isEmpty()) ?
                        new ProxmoxService(hv.getHost(), hv.getPort(), hv.getApiToken(), proxyTransporter) :
                        new ProxmoxService(hv.getHost(), hv.getPort(), hv.getUsername(), hv.getPassword(), proxyTransporter);
            } catch (Exception ex) {
                throw ProxmoxActionException.translateProxmoxException(ex);
            }
            return this.target;
        }
    }

    @Override
    public Transporter getSourceTransporter() throws ActionException {
        if (job instanceof VmBackupJob) {
            this.sourceTransporter = new Transporter(((VmBackupJob) job).getSourceTransporter());
        } else if (job instanceof BackupRecoveryJob) {
            this.sourceTransporter = new Transporter(((BackupRecoveryJob) job).getSourceTransporter());
        } else if (job instanceof TapeBackupRecoveryJob) {
            this.sourceTransporter = new Transporter(((TapeBackupRecoveryJob) job).getSourceTransporter());
        } else if (job instanceof BackupCopyJob) {
            this.sourceTransporter = new Transporter(((BackupCopyJob) job).getSourceTransporter());
        } else if (job instanceof VmBootJob) {
            this.sourceTransporter = new Transporter(((VmBootJob) job).getSourceTransporter());
        } else if (job instanceof VmReplicationJob) {
            this.sourceTransporter = new Transporter(((VmReplicationJob) job).getSourceTransporter());
        } else if (job instanceof BackupReplicationJob) {
            this.sourceTransporter = new Transporter(((BackupReplicationJob) job).getSourceTransporter());
        } else {
            // Replica recovery jobs and any unlisted kinds have no source transporter and fail
            // here.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        // Proxy details are added only when the transporter has none yet, and only for save,
        // backup recovery and backup copy jobs.
        if (this.sourceTransporter.getInfo().getTransporterHostProxyInfo() == null &&
                (job instanceof VmSaveJob || job instanceof BackupRecoveryJob || job instanceof BackupCopyJob)) {

            TransporterHostInfo proxy = null;

            // VmSaveJob is checked first, so a job that is also one of the other two kinds takes
            // its proxy from the save job view.
            if (job instanceof VmSaveJob) {
                proxy = ((VmSaveJob) job).getSourceProxyTransporter();
            } else if (job instanceof BackupRecoveryJob) {
                proxy = ((BackupRecoveryJob) job).getSourceProxyTransporter();
            } else {
                proxy = ((BackupCopyJob) job).getSourceProxyTransporter();
            }

            // Without a configured source proxy, the transporter keeps a null proxy info and is
            // used directly.
            if (proxy != null) {
                this.sourceTransporter.getInfo().setTransporterHostProxyInfo(
                        new TransporterHostProxyInfo(proxy.getHost(), proxy.getPort(),
                                proxy.getKey(), proxy.getFingerprint(), proxy.getUuid(), proxy.isActiveDirectConnect(),
                                proxy.getInternalPort(), proxy.isSupportsBottleneckDetection()));
            }
        }

        return this.sourceTransporter;
    }

    public ProxmoxTransporterHostInfo getSourceProxmoxTransporter() throws ActionException {
        // Fails with INTERNAL_ERROR when the source transporter's host info is not the
        // Proxmox-specific subtype.
        TransporterHostInfo tr = getSourceTransporter().getInfo();
        if (tr instanceof ProxmoxTransporterHostInfo) {
            return (ProxmoxTransporterHostInfo) tr;
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    @Override
    public Transporter getTargetTransporter() throws ActionException {
        if (null == this.targetTransporter) {
            TransporterHostInfo transporter = null;
            if (job instanceof VmSaveJob) {
                TransporterHostInfo proxy = ((VmSaveJob) job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((VmSaveJob) job).getSourceTransporter();
            } else if (job instanceof BackupRecoveryJob) {
                TransporterHostInfo proxy = ((BackupRecoveryJob) job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((BackupRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof TapeBackupRecoveryJob) {
                TransporterHostInfo proxy = ((TapeBackupRecoveryJob) job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((TapeBackupRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof BackupReplicationJob) {
                TransporterHostInfo proxy = ((BackupReplicationJob) job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((BackupReplicationJob) job).getSourceTransporter();
            } else if (job instanceof VmBootJob) {
                // Flash boot prefers its proxy transporter over its target transporter. When both
                // are null it returns null at once, without consulting the base ticket and without
                // caching.
                transporter = (((VmBootJob) job).getProxyTransporter() != null) ? ((VmBootJob) job).getProxyTransporter() : ((VmBootJob) job).getTargetTransporter();
                if (null == transporter) {
                    return null;
                }
            }
            // VM replication, backup copy and other unlisted kinds reach the base implementation,
            // whose result is not stored in this class's field.
            if (null == transporter) {
                return super.getTargetTransporter();
            } else {
                this.targetTransporter = new Transporter(transporter);
            }
        }

        // Runs on every call but sets the proxy info only while it is still missing, so it takes
        // effect once for a cached transporter.
        if (this.targetTransporter.getInfo().getTransporterHostProxyInfo() == null &&
                (job instanceof BackupRecoveryJob || job instanceof BackupCopyJob)) {

            // Only backup recovery and backup copy jobs carry a separate target proxy; the ternary
            // relies on the enclosing condition having limited the job to those two kinds.
            TransporterHostInfo proxy = (job instanceof BackupRecoveryJob) ? ((BackupRecoveryJob) job).getTargetProxyTransporter() : ((BackupCopyJob) job).getTargetProxyTransporter();

            if (proxy != null) {
                this.targetTransporter.getInfo().setTransporterHostProxyInfo(
                        new TransporterHostProxyInfo(proxy.getHost(), proxy.getPort(),
                                proxy.getKey(), proxy.getFingerprint(), proxy.getUuid(), proxy.isActiveDirectConnect(),
                                proxy.getInternalPort(), proxy.isSupportsBottleneckDetection()));
            }
        }

        return this.targetTransporter;
    }

    /**
     * Same subtype check as the source variant, applied to whatever getTargetTransporter selected.
     */
    public ProxmoxTransporterHostInfo getTargetProxmoxTransporter() throws ActionException {
        TransporterHostInfo tr = getTargetTransporter().getInfo();
        if (tr instanceof ProxmoxTransporterHostInfo) {
            return (ProxmoxTransporterHostInfo) tr;
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Reads the flash-boot job's target transporter directly, skipping the proxy transporter that
     * getTargetTransporter would prefer. It fails for every other job kind.
     */
    public ProxmoxTransporterHostInfo getTargetTransporterForFlashBoot() throws ActionException {
        TransporterHostInfo tr = null;
        if (job instanceof VmBootJob) {
            tr = ((VmBootJob) job).getTargetTransporter();
        }
        if (tr instanceof ProxmoxTransporterHostInfo) {
            return (ProxmoxTransporterHostInfo) tr;
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    @Override
    public PluginBackupRepository getSourceRepository() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceBackupRepository();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            // For tape recovery, the generic backup data storage is returned through a cast to the
            // repository type.
            return (PluginBackupRepository)(((TapeBackupRecoveryJob) job).getSourceBackupDataStorage());
        }
        if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob) job).getSourceBackupRepository();
        }
        if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getSourceBackupRepository();
        }

        return super.getSourceRepository();
    }

    @Override
    public PluginBackupRepository getTargetRepository() throws ActionException {
        // A backup job writes into its target repository; every other kind defers to the base
        // ticket.
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository();
        }
        return super.getTargetRepository();
    }

    @Override
    public boolean isTargetRepository() {
        if (job instanceof VmBackupJob) {
            return (((VmBackupJob) job).getTargetBackupRepository() != null);
        }
        return super.isTargetRepository();
    }

    /**
     * Any job that is not a save job is rejected with INVALID_ARGUMENT rather than INTERNAL_ERROR.
     */
    public JobObjectInfo getSourceVm() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getSourceVm();
        }
        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    public boolean sourceVmIsClustered() throws ActionException {
        // Returns false for every save job and throws INVALID_ARGUMENT otherwise.
        // getCurrentBackupJobSourceNodeId uses it to decide whether a node lookup is needed.
        if (job instanceof VmSaveJob) {
            return false;
        }
        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    public JobObjectInfo getTargetVm() throws ActionException {
        // Only jobs that create or restore a VM on the target side carry a target VM.
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getTargetVm();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getTargetVm();
        }
        if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getTargetVm();
        }
        if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).getTargetVm();
        }
        if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob) job).getTargetVm();
        }
        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    @Override
    public String getSourceBackup() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        }
        if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob) job).getSourceBackupObject().getIdentifier();
        }
        if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getBackupObject();
        }
        return super.getSourceBackup();
    }

    @Override
    public String getSourceSavepoint() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceSavepointIdentifier();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            TapeBackupRecoveryJob brj = (TapeBackupRecoveryJob) job;
            // Tape recovery combines the savepoint identifier with the job's internal source
            // identifier into one extended savepoint string.
            return StringUtils.buildExtendedSavepoint(brj.getSourceSavepointIdentifier(), brj.getInternalSourceIdentifier());
        }
        if (job instanceof VmRecoveryJob) {
            return ((VmRecoveryJob) job).getSourceSavepointIdentifier();
        }
        if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getSavepointIdentifier();
        }
        return super.getSourceSavepoint();
    }

    /**
     * Gives the identifier of the VM being read, for the three kinds that read from a live VM.
     */
    public String getSourceIdentifier() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getSourceVm().getIdentifier();
        }
        if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).getSourceVm().getIdentifier();
        }
        if (job instanceof VmRecoveryJob) {
            return ((VmRecoveryJob) job).getSourceVm().getIdentifier();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    @Override
    public String getTargetBackup() throws ActionException {
        if (job instanceof VmBackupJob) {
            if (null == ((VmBackupJob) job).getTargetBackupObject()) {
                return null;
            }
            return ((VmBackupJob) job).getTargetBackupObject().getIdentifier();
        }
        return super.getTargetBackup();
    }

    @Override
    public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getNetworkAccelerationMode();
        }
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getNetworkAccelerationMode();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getNetworkAccelerationMode();
        }
        return super.getDataCompression();
    }

    @Override
    public boolean useDataEncryption() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isEncryptData();
        }
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).isEncryptData();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isEncryptData();
        }
        return super.useDataEncryption();
    }

    @Override
    public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
        // The state is cast to the Proxmox execution state before any job check, so every caller
        // must pass that subtype. A save job uses its configured tracking mode only when
        // proprietary tracking is not being forced.
        if (false == ((com.ralvidex.nbr.controller.proxmox.state.ExecutionState) state).forceProprietaryTracking() && job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getDiffTrackingMode();
        }
        // Backup replication is always double-checked, whatever its settings. A forced save job
        // falls through to the base ticket.
        if (job instanceof  BackupReplicationJob) {
            return JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK;
        }
        return super.changesTrackingMode(state);
    }

    /**
     * Only save jobs define what to do when change tracking cannot be used.
     */
    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION cbtFallbackAction() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getDiffTrackingFallbackAction();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    @Override
    public int getDisksToProcess() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getDisksToProcess();
        }
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getDisksToProcess();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getDisksToProcess();
        }
        if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob) job).getDisksToProcess();
        }
        if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getDisksToProcess();
        }
        return super.getDisksToProcess();
    }

    public boolean useQuiescing() throws ActionException {
        // Application-aware processing on the job is what enables quiescing; non-save jobs are
        // rejected.
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isUseAppAwareProcessing();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public boolean ignoreQuiescingFailure() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isIgnoreAppAwareProcessingFailure();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    @Override
    public boolean isFullWithBackupMerge() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup() &&
                    JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((VmBackupJob) job).getFullBackupMode());
        }
        return super.isFullWithBackupMerge();
    }

    @Override
    public boolean isFullWithActiveBackup() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup() &&
                    JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((VmBackupJob) job).getFullBackupMode());
        }
        return super.isFullWithActiveBackup();
    }

    @Override
    public boolean isFullBackup() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup();
        }
        return super.isFullBackup();
    }

    @Override
    public boolean shouldSkipSwap() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isSkipSwap();
        }
        return super.shouldSkipSwap();
    }

    @Override
    public boolean shouldSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isSkipUnusedBlocks();
        }
        return super.shouldSkipUnusedBlocks();
    }

    @Override
    public boolean shouldCheckSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isCheckSkipUnusedBlocks();
        }
        return super.shouldCheckSkipUnusedBlocks();
    }

    @Override
    public boolean isProfilingEnabled() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isProfilingEnabled();
        }
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob) job).isProfilingEnabled();
        }
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).isProfilingEnabled();
        }
        if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob) job).isProfilingEnabled();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isProfilingEnabled();
        }
        return super.isProfilingEnabled();
    }

    @Override
    public long getSourceBandwidthLimit() {
        if (!this.throttleDataReading) {
            return 0;
        }
        Long limit = null;
        if (job instanceof VmBackupJob) {
            limit = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof TapeBackupRecoveryJob) {
            limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof VmReplicationJob) {
            limit = ((VmReplicationJob) job).getBandwidthLimit();
        } else if (job instanceof BackupReplicationJob) {
            limit = ((BackupReplicationJob) job).getBandwidthLimit();
        }
        // Returns the base ticket's limit both for other job kinds and for a supported job whose
        // limit is null.
        if (null == limit) {
            return super.getSourceBandwidthLimit();
        }
        // Integer division: a limit of 100 gives 12, and a limit of -1 returns 0, the same value
        // as the unthrottled case above.
        return (-1 == limit) ? 0 : limit / 8;
    }


    @Override
    public long getTargetBandwidthLimit() {
        if (!this.throttleDataWriting) {
            return 0;
        }
        Long limit = null;
        if (job instanceof VmBackupJob) {
            limit = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof TapeBackupRecoveryJob) {
            limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof VmReplicationJob) {
            limit = ((VmReplicationJob) job).getBandwidthLimit();
        } else if (job instanceof BackupReplicationJob) {
            limit = ((BackupReplicationJob) job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getTargetBandwidthLimit();
        }
        return (-1 == limit) ? 0 : limit / 8;
    }

    @Override
    public long getProxyBandwidthLimit() {
        if (!this.throttleDataTransfer) {
            return 0;
        }
        Long limit = null;
        if (job instanceof VmBackupJob) {
            limit = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof TapeBackupRecoveryJob) {
            limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof VmReplicationJob) {
            limit = ((VmReplicationJob) job).getBandwidthLimit();
        } else if (job instanceof BackupReplicationJob) {
            limit = ((BackupReplicationJob) job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getProxyBandwidthLimit();
        }
        return (-1 == limit) ? 0 : limit / 8;
    }

    @Override
    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository();
        }
        return super.getTargetBackupDataStorage();
    }

    @Override
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceBackupRepository();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
        }
        if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob) job).getSourceBackupRepository();
        }
        if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getSourceBackupRepository();
        }
        return super.getSourceBackupDataStorage();
    }

    @Override
    public byte[] getSourceVmMetadata() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getSourceVmMetadata();
        }
        return super.getSourceVmMetadata();
    }

    @Override
    public boolean isSourceTapeRepository() {
        if (job instanceof TapeBackupRecoveryJob) {
            return true;
        }
        return super.isSourceTapeRepository();
    }
    @Override
    public String getSourceCartridgeUuid() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            PluginBackupDataStorage storage = ((TapeBackupRecoveryJob)job).getSourceBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation)storage).getCartridge().getUuid();
            } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation)storage).getCartridge().getUuid();
            }
        }
        return super.getSourceCartridgeUuid();
    }

    @Override
    public boolean isSingleRecoveryPoint() {
        if (getJob() instanceof TapeBackupRecoveryJob) {
            TapeBackupRecoveryJob backupRecoveryJob =  (TapeBackupRecoveryJob)getJob();
            return backupRecoveryJob.isSingleRecoveryPoint();
        }
        return false;
    }

    public String getTimestampFormat() throws ActionException {
        // Jobs without a timestamp format fail with NOT_SUPPORTED.
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTimestampFormat();
        }
        if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).getTimestampFormat();
        }
        if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob)job).getTimestampFormat();
        }
        throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
    }

    @Override
    public Transporter getSourceDirectConnectTransporter() throws ActionException {
        if (sourceDirectConnectTransporter == null) {
            TransporterHostInfo transporterHostInfo = null;
            // The check is against the concrete backup job class, so other VmBackupJob
            // implementations get no proxy from this branch.
            if (job instanceof VmBackupJobImpl) {
                transporterHostInfo = ((VmBackupJobImpl) job).getSourceProxyTransporter();
            } else if (job instanceof BackupRecoveryJob)  {
                transporterHostInfo = ((BackupRecoveryJob) job).getSourceProxyTransporter();
            } else if (job instanceof BackupReplicationJob) {
                transporterHostInfo = ((BackupReplicationJob) job).getSourceProxyTransporter();
            } else if (job instanceof BackupCopyJob) {
                transporterHostInfo = ((BackupCopyJob) job).getSourceProxyTransporter();
            } else if (job instanceof VmReplicationJob) {
                // VM replication prefers the proxy in front of the source hypervisor and falls
                // back to the relay transporter.
                transporterHostInfo = ((VmReplicationJob) job).getSourceHostInfo()
                        .getProxyHostInfo();
                if (transporterHostInfo == null) {
                    transporterHostInfo = ((VmReplicationJob) job).getSourceRelayTransporter();
                }
            }
            if (transporterHostInfo != null) {
                sourceDirectConnectTransporter = new Transporter(transporterHostInfo);
            } else if (getSourceTransporter() != null && getSourceTransporter().getInfo().isProxyTransporter()) {
                sourceDirectConnectTransporter = getSourceTransporter();
            }
        }

        return sourceDirectConnectTransporter;
    }

    @Override
    public Transporter getTargetDirectConnectTransporter() throws ActionException {
        if (targetDirectConnectTransporter == null) {
            TransporterHostInfo transporterHostInfo = null;
            if (job instanceof VmBackupJobImpl) {
                transporterHostInfo = ((VmBackupJobImpl) job).getTargetProxyTransporter();
            } else if (job instanceof VmReplicationJob) {
                transporterHostInfo = ((VmReplicationJob) job).getTargetHostInfo().getProxyHostInfo();
                if (transporterHostInfo == null) {
                    transporterHostInfo = ((VmReplicationJob) job).getTargetRelayTransporter();
                }
            } else if (job instanceof BackupReplicationJob) {
                // Backup replication prefers the target hypervisor's proxy and falls back to the
                // job's target proxy transporter.
                transporterHostInfo = ((BackupReplicationJob) job).getTargetHostInfo().getProxyHostInfo();
                if (transporterHostInfo == null) {
                    transporterHostInfo = ((BackupReplicationJob) job).getTargetProxyTransporter();
                }
            } else if (job instanceof VmBootJob) {
                transporterHostInfo = ((VmBootJob) job).getTargetHostInfo().getProxyHostInfo();
            } else if (job instanceof BackupRecoveryJob)  {
                transporterHostInfo = ((BackupRecoveryJob) job).getTargetHostInfo().getProxyHostInfo();
            } else if (job instanceof TapeBackupRecoveryJob)  {
                transporterHostInfo = ((TapeBackupRecoveryJob) job).getTargetHostInfo().getProxyHostInfo();
            } else if (job instanceof BackupCopyJob) {
                transporterHostInfo = ((BackupCopyJob) job).getTargetProxyTransporter();
            }
            // Falls back to the target transporter only when it is itself a proxy transporter;
            // otherwise the result stays null.
            if (transporterHostInfo != null) {
                targetDirectConnectTransporter = new Transporter(transporterHostInfo);
            } else if (getTargetTransporter() != null && getTargetTransporter().getInfo().isProxyTransporter()) {
                targetDirectConnectTransporter = getTargetTransporter();
            }
        }

        return targetDirectConnectTransporter;
    }

    @Override
    public boolean isUsePublicIpForTargetPassive() throws ActionException {
        if (super.isUsePublicIpForTargetPassive()) {
            return true;
        }

        Transporter sourceDC = getSourceDirectConnectTransporter();
        // A missing source direct-connect transporter means no public IP is needed on this
        // account.
        return sourceDC != null && sourceDC.getInfo().isActiveDirectConnect();
    }

    @Override
    public boolean isUsePublicIpForSourcePassive() throws ActionException {
        // Mirror of the method above: the source listens publicly when the target's direct-connect
        // transporter is active.
        if (super.isUsePublicIpForSourcePassive()) {
            return true;
        }

        Transporter targetDC = getTargetDirectConnectTransporter();
        return targetDC != null && targetDC.getInfo().isActiveDirectConnect();
    }

    @Override
    public boolean shouldAddDCTransferProxy(boolean shouldReverseConnection) throws ActionException {
        // The base ticket's decision wins when it asks for a proxy; the Proxmox-specific check
        // below can only add cases.
        if (super.shouldAddDCTransferProxy(shouldReverseConnection)) {
            return true;
        }

        // Relevant only for reversed connections with separate source and target transporters.
        if (shouldReverseConnection && !isSingleTransporter()) {
            Transporter sourceDC = getSourceDirectConnectTransporter();
            Transporter targetDC =  getTargetDirectConnectTransporter();
            // Both sides must resolve to the same passive direct-connect transporter. For example,
            // if both sides use proxy P and neither is active, the check continues to the main
            // transporters.
            if (sourceDC != null && targetDC != null &&
                    !sourceDC.getInfo().isActiveDirectConnect() &&
                    !targetDC.getInfo().isActiveDirectConnect() &&
                    sourceDC.isSameTransporter(targetDC)) {
                Transporter sourceTransporter = getSourceTransporter();
                Transporter targetTransporter = getTargetTransporter();

                // The extra transfer proxy is added only when neither main transporter is that
                // shared proxy. With source S, target T and shared proxy P, the result is true; if
                // S were P itself, it would be false.
                return sourceTransporter != null && targetTransporter != null &&
                        !sourceTransporter.isSameTransporter(sourceDC) &&
                        !targetTransporter.isSameTransporter(sourceDC);
            }
        }
        return false;
    }
}
