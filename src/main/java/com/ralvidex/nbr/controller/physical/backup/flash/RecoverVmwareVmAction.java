/*
 * Restores a physical machine's backup as a VMware virtual machine and then takes a snapshot of
 * it. execute casts the generic ticket and state, runs doExecute, and on failure attaches a
 * notification event picked by the failure reason before rethrowing. doExecute first reads backup
 * metadata from the source transporter over a remote session, then builds an OperationTicket with
 * name, networks, disks, files, placement and hardware, and creates the VM. It records the new
 * VM's managed object id in the shared state, restores disks if they were not mapped up front, and
 * snapshots. cleanup uses that recorded id to destroy the VM.
 */
package com.ralvidex.nbr.controller.physical.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.remote.RecoverPmSessionHandler;
import com.ralvidex.nbr.controller.physical.backup.state.PhysicalToVmwareFlashBootState;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.utils.VmwareService;
import com.ralvidex.nbr.controller.physical.utils.VmwareSnapshot;
import com.ralvidex.nbr.controller.physical.utils.VmwareStringUtils;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm.DiskTicket;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm.FileTicket;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm.OperationTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job action with two entry points, execute and cleanup; they hold no fields here and share work
 * only through the PhysicalToVmwareFlashBootState passed to each.
 */
public class RecoverVmwareVmAction  extends ActionBase {
    
    /**
     * Throws ActionException if the remote session yields no backup or hint, or if the target host
     * type is not cluster, resource pool or ESX host.
     */
    private void doExecute(PhysicalJobTicket ticket, PhysicalToVmwareFlashBootState state) throws ActionException {
        final PhysicalToVmwareBootJob boot = ticket.getPhysicalToVmwareBootJob();
        // The request names the source repository, backup object and savepoint, so the session
        // answers with metadata for exactly that recovery point.
        final PrimaryProtocol.Request.Builder requestBuilder = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getSourceTransporter(), boot.getSourceBackupRepository(), boot.getBackupObject(), boot
                .getSavepointIdentifier());
        // The handler is tied to the request id and collects what the reply holds: backup, hint,
        // file hints and the disk map used later.
        final RecoverPmSessionHandler sessionHandler = new RecoverPmSessionHandler(requestBuilder.getId());
        // The send uses the ticket's stop token so a job stop can break it off; connection
        // attempts are retried 3 times and the idle timeout is 300.
        new RemoteConnection(boot.getUuid(), sessionHandler)
        .setConnectRetries(3).setConnectRetryInterval(
                60000L, 
                300000L).setIdleTimeout(300).send(ticket.getSourceTransporter(), requestBuilder, ticket.getStopToken());
        // Both values must be present; this check runs before any VM exists, so a failure here
        // leaves nothing for cleanup to destroy.
        if (null == sessionHandler.getBackup() || null == sessionHandler.getHint()) {
            throw new ActionException(FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        
        HashMap<String, DiskTicket> disksTickets;
        List<DiskMappingInfo> disksMap;
        
        // Disks are mapped up front only for a standalone ESX host; otherwise they are restored after the VM exists
        if (boot.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
            // A null VM means no host-specific file names are looked up; target names come from
            // the per-disk state alone.
            disksTickets = getDisksTickets(ticket, state, sessionHandler, null);
            disksMap = ticket.getRecoveryMapping().getVdiskMapping();
        }
        else {
            // Empty maps here are what make the isEmpty check after VM creation restore disks in a
            // second step.
            disksTickets = new HashMap<String, DiskTicket>();
            disksMap = new ArrayList<DiskMappingInfo>();
        }
        
        final HashMap<String, FileTicket> fileTickets = new HashMap<String, FileTicket>();
        // File tickets are keyed by each hint's key; in the HashMap a later hint with the same key
        // replaces an earlier one.
        for (final BackupSessionHandler.FileHint fileHint : sessionHandler.getFiles().values()) {
            final FileTicket fileTicket = new FileTicket(fileHint.getKey()).setLabel(fileHint.getLabel())
            .setContent(fileHint.getContent());
            fileTickets.put(fileHint.getKey(), fileTicket);
        }
        
        // Full restore is requested only for the PRODUCTION recovery type; any other type passes
        // false.
        OperationTicket restoreTicket = new OperationTicket().setName(boot.getTargetVmName()).setNicsMap(ticket
                .getRecoveryMapping().getVnicMapping()).setDisksMap(disksMap).setDisksTickets(disksTickets)
                .setFiles(fileTickets).setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
                .setDatacenter(boot.getTargetHostInfo().getDatacenterUuid()).setVmFolder(ticket.getRecoveryMapping().getVmFolder())
                .setGenerateMac(boot.isGenerateMac()).setFullRestore(boot.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
                .setStopToken(ticket.getStopToken()).setNumberOfCpus(boot.getNumberOfCpus())
                .setNumberOfCores(boot.getNumberOfCores()).setMemorySize(boot.getMemorySize());
        
        // Exactly one placement target is set, chosen by the host type; any other type fails with
        // NOT_SUPPORTED before a VM is created.
        if (boot.getTargetHostInfo().getType() == Constants.TYPE.CLUSTER) {
            restoreTicket.setCluster(boot.getTargetHostInfo().getUuid());
            
        }
        else if (boot.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
            restoreTicket.setResourcePool(boot.getTargetHostInfo().getUuid());
            
        }
        else if (boot.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
            restoreTicket.setHost(boot.getTargetHostInfo().getUuid());
            
        }
        else {
            throw new ActionException(FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }
        
        final ManagedObjectReference vmMor = VmwareVm.restore(sessionHandler.getBackup(), restoreTicket, ticket.getVmwareTarget(), boot.getTargetHostInfo());
        // Recorded right after creation so that if disk restore or the snapshot fails, cleanup can
        // still find and destroy the VM.
        state.setRecoveredVmMor(vmMor.getValue());
        final VirtualMachine virtualMachine = VmwareVm.newObject(vmMor.getValue(), ticket.getVmwareTarget());
        // True for cluster and resource pool targets, and also for an ESX host when no backup disk
        // matched the mapping earlier; disks are then resolved using the new VM's host and
        // restored into it.
        if (disksTickets.isEmpty()){
            disksTickets = getDisksTickets(ticket, state, sessionHandler, virtualMachine);
            restoreTicket.setDisksMap(ticket.getRecoveryMapping().getVdiskMapping()).setDisksTickets(disksTickets);
            VmwareVm.restoreDisks(vmMor.getValue(), sessionHandler.getBackup(), restoreTicket, ticket.getVmwareTarget());
        }
        // Snapshot name comes from the ticket uuid and its description from the ticket timestamp;
        // both boolean flags are passed as false.
        VmwareSnapshot.create(virtualMachine, StringUtils.tempSnapshotName(ticket.getUuid()), 
                StringUtils.recoveryPointDescription(ticket.getTimestamp()), false, ticket.getVmwareTarget(), ticket.getStopToken(), false);
    }

    /**
     * Returns tickets keyed by backup disk id, including a disk only when its normalized label
     * equals the identifier of some vdisk mapping entry. Example: a backup with disks a and b and
     * a mapping that lists only a's label gives a one-entry map. Several matching entries just put
     * an equal ticket again for the same id.
     */
    private HashMap<String, DiskTicket> getDisksTickets(PhysicalJobTicket ticket,
            PhysicalToVmwareFlashBootState state, final RecoverPmSessionHandler sessionHandler, VirtualMachine virtualMachine) throws ActionException {
        final HashMap<String, DiskTicket> disksTickets = new HashMap<>(sessionHandler.getDisksMap().size());
        Map<String, String> diskTargetCurrentMap = null;
        // With a VM given, its current host id selects the per-host file names; a missing runtime,
        // host reference or value fails with INTERNAL_ERROR.
        if (virtualMachine != null) {
            VirtualMachineRuntimeInfo rtinfo = virtualMachine.getRuntime();
            ManagedObjectReference mor = (rtinfo == null) ? null : rtinfo.getHost();
            String hostUuid = (mor == null) ? null : mor.getValue();
            if (hostUuid == null) {
                throw new ActionException(FailureReason.INTERNAL_ERROR, "Empty host UUID");
            }
            
            Map<String, Map<String, String>> hostToDiskTargetCurrentMap = state.getHostToDiskTargetCurrentMap();
            // The per-host map is used only when it has an entry for this host; otherwise
            // diskTargetCurrentMap stays null.
            if (hostToDiskTargetCurrentMap != null && hostToDiskTargetCurrentMap.containsKey(hostUuid)) {
                diskTargetCurrentMap = hostToDiskTargetCurrentMap.get(hostUuid);
            }
        }
        for (final String id : sessionHandler.getDisksMap().keySet()) {
            for (DiskMappingInfo diskMappingInfo : ticket.getRecoveryMapping().getVdiskMapping()) {
                if (diskMappingInfo.getDiskIdentifier().equals(VmwareStringUtils.normalizeDiskLabel(sessionHandler.getDisksMap().get(id).getLabel()))) {
                    final DiskState diskState = state.getDisksState().get(id);

                    // Stays null when the state has no entry for this disk id; when state exists,
                    // a per-host name wins over the state's own current target.
                    String targetLatestFileName = null;
                    if (diskState != null) {
                        if (diskTargetCurrentMap != null && diskTargetCurrentMap.containsKey(id)) {
                            targetLatestFileName = diskTargetCurrentMap.get(id);
                        } else {
                            targetLatestFileName = diskState.getTargetCurrent();
                        }
                    }

                    // Capacity is taken from the backup's disk info, not from the mapping.
                    final DiskTicket pair = new DiskTicket()
                            .setUuid(id).setTargetLatestFileName(targetLatestFileName)
                            .setCapacity(sessionHandler.getDisksMap().get(id).getCapacity());
                    disksTickets.put(id, pair);
                }
            }
        }
        return disksTickets;
    }
    
    @Override
    public void execute(final JobTicket basicJobTicket, final ExecutionState<?> basicExecutionState) throws ActionException {
        // Casts fail with ClassCastException if the executor passes another ticket or state type.
        final PhysicalJobTicket ticket = (PhysicalJobTicket) basicJobTicket;
        final PhysicalToVmwareFlashBootState state = (PhysicalToVmwareFlashBootState) basicExecutionState;
        // VmwareActionException gets its own branch ahead of the general ActionException one, so
        // VMware-side reasons pick their events there.
        try {
            doExecute(ticket, state);
        } catch (final VmwareActionException ex) {
            // Reasons not listed leave the exception without an event; either way it is rethrown
            // unchanged.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    // Timeout and connection failures share one event, with the target as the role
                    // hint.
                    ex.setEvent(ticket.getEvent().create(ID.error15, ex, RoleHint.target()));
                    break;
                case INSUFFICIENT_RESOURCES:
                    ex.setEvent(ticket.getEvent().create(ID.error233, ex));
                    break;
                case NO_DISK_SPACE:
                    ex.setEvent(ticket.getEvent().create(ID.error28, ex));
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent().create(ID.error29, ex));
                    break;
                case FILE_NAME_TOO_LONG:
                case INVALID_NAME:
                    ex.setEvent(ticket.getEvent().create(ID.error35, ex));
                    break;
                case FILE_TOO_LARGE:
                    // The exception hint is cast to String and the datastore name extracted from
                    // it is passed to the event.
                    ex.setEvent(ticket.getEvent().create(ID.error37, ex, StringHint.of(VmwareStringUtils.extractDatastoreName((String) ex
                            .getHint()))));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(ID.error36, ex, RoleHint.target()));
                    break;
            }
            throw ex;
        } catch (final ActionException ex) {
            // Same pattern for general failures: most transporter and repository reasons point the
            // event at the source role, and unlisted reasons get no event.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT: 
                    // The same connection failures map to different events depending on whether
                    // the ticket has a direct-connect transporter.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(ID.novpn2, ex, RoleHint.source()));
                    }
                    else {
                        ex.setEvent(ticket.getEvent().create(ID.error13, ex, RoleHint.source()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT: 
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: 
                    ex.setEvent(ticket.getEvent().create(ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY: 
                    ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(ID.error98, ex, RoleHint.source()));
                    break;
                // This is the reason doExecute throws when the session returned no backup or hint;
                // its event carries no role hint.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.joex141, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error71, ex));
                    break;
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                case TRANSPORTER_INTERNAL_ERROR:
                    ex.setEvent(ticket.getEvent().create(ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(ID.error17, ex));
                    break;
            }
            throw ex;
        }
    }
    
    /**
     * Does nothing when no VM id is recorded, e.g. when execute failed before the VM was created
     * or cleanup already ran.
     */
    private void doCleanup(final PhysicalJobTicket ticket, final PhysicalToVmwareFlashBootState state) throws ActionException {
        if (null != state.getRecoveredVmMor()) {
            final VmwareService service = ticket.getVmwareTarget();
            try {
                VmwareVm.destroy(state.getRecoveredVmMor(), service, null);
            }
            catch (final ActionException ex) {
                // The event text is the cause's localized message when both exist, otherwise the
                // exception message; the exception is then rethrown.
                ticket.getEvent().create(ID.error93, StringHint.of(
                        null != ex.getCause() && null != ex.getCause().getLocalizedMessage() ? ex.getCause().getLocalizedMessage() : ex.getMessage())).post();
                throw ex;
            }
            // Cleared only after a successful destroy, so a failed destroy keeps the id for
            // another attempt and repeated cleanups after success do nothing.
            state.setRecoveredVmMor(null);
        }
    }

    @Override
    public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        // Casts the generic ticket and state the same way execute does.
        doCleanup((PhysicalJobTicket) ticket, (PhysicalToVmwareFlashBootState) state);
    }

}
