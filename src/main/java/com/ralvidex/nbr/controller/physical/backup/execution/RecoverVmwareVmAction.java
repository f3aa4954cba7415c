/*
 * Restores a backed-up physical machine as a new VMware virtual machine. doExecute reads the
 * backup description from the source transporter, keeps only the backup disks that the job's disk
 * mapping names, and builds a VmwareVm.OperationTicket from the job settings and the recovery
 * mapping. It then calls VmwareVm.restore and records the new VM's reference and one DiskState per
 * restored disk in the shared RecoveryToVmwareState. It also decides whether hot add is allowed.
 * execute wraps doExecute, attaches a notification event for known failure reasons and rethrows.
 * cleanup destroys the VM whose reference doExecute stored.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.remote.RecoverPmSessionHandler;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.physical.utils.VmwareService;
import com.ralvidex.nbr.controller.physical.utils.VmwareStringUtils;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.vmware.vim25.ManagedObjectReference;

import java.util.HashMap;
import java.util.HashSet;

public class RecoverVmwareVmAction extends ActionBase
{
    /**
     * Works in a fixed order. It reads the backup, filters disks, builds the operation ticket and
     * picks the placement. Then it restores the VM, records disk states and finally runs the hot
     * add check. Any failure before VmwareVm.restore returns leaves no VM reference in state for
     * cleanup to act on.
     */
    private void doExecute(PhysicalJobTicket ticket, RecoveryToVmwareState state)
        throws ActionException
    {
        PhysicalToVmwareBackupRecoveryJob recover = ticket.getPhysicalToVmwareBackupRecoveryJob();

        // The request asks the source transporter to read this backup object at the chosen
        // savepoint from the source repository.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getSourceTransporter(), recover.getSourceBackupRepository(), recover.getSourceBackupObject().getIdentifier(), recover.getSourceSavepointIdentifier());

        RecoverPmSessionHandler handler = new RecoverPmSessionHandler(request.getId());
        // The connection tries to connect up to 3 times, with a retry interval between 60 000 and
        // 300 000 ms and an idle timeout of 300. The job's stop token lets a stop request
        // interrupt the exchange. The handler collects the backup, hint, disks and files that are
        // read below.
        new RemoteConnection(recover.getUuid(), handler).setConnectRetries(3).setConnectRetryInterval(60 * 1000, 300 * 1000).setIdleTimeout(300).send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // Both the backup and the hint are needed for the restore. If either is missing, the
        // backup object is treated as corrupted, and execute maps that reason to its notification.
        if (null == handler.getBackup() || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // A backup disk is kept only if some mapping's disk identifier equals its normalized
        // label. For example, with backup disks "a" and "b" and a mapping that names only a's
        // label, disksTickets holds just "a". Unmatched disks are neither restored nor recorded in
        // state. If several mappings match one disk, put writes the same ticket again, so each id
        // still appears once.
        HashMap<String, VmwareVm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
        for (String id : handler.getDisksMap().keySet()) {
            for (DiskMappingInfo diskMappingInfo: ticket.getRecoveryMapping().getVdiskMapping()) {
                if (diskMappingInfo.getDiskIdentifier().equals( VmwareStringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel()))) {
                    disksTickets.put(id, new VmwareVm.DiskTicket()
                        .setUuid(id)
                        .setLatestFileName(handler.getDisksMap().get(id).getDisk())
                        .setCapacity(handler.getDisksMap().get(id).getCapacity()));
                }
            }
        }

        // File tickets are keyed by file key; if two files share a key, the later one replaces the
        // earlier.
        HashMap<String, VmwareVm.FileTicket> fileTickets = new HashMap<>();
        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
            fileTickets.put(file.getKey(), new VmwareVm.FileTicket(file.getKey()).setLabel(file.getLabel()).setContent(file.getContent()));
        }

        // A full restore is requested only when the recovery type is PRODUCTION. Every other
        // recovery type passes false.
        VmwareVm.OperationTicket restoreTicket = new VmwareVm.OperationTicket()
            .setName(recover.getTargetVmName())
            .setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
            .setDisksMap(ticket.getRecoveryMapping().getVdiskMapping())
            .setVmFolder(ticket.getRecoveryMapping().getVmFolder())
            .setDisksTickets(disksTickets)
            .setFiles(fileTickets)
            .setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
            .setDatacenter(recover.getTargetHostInfo().getDatacenterUuid())
            .setGenerateMac(recover.isGenerateMac())
            .setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
            .setForceThinDisks(recover.isConvertToThinDisk())
            .setNumberOfCpus(recover.getNumberOfCpus())
            .setNumberOfCores(recover.getNumberOfCores())
            .setMemorySize(recover.getMemorySize());

        // The target's type decides whether the VM is placed on a cluster, a resource pool or an
        // ESX host. Any other type throws before a VM is created, so cleanup then has nothing to
        // destroy.
        if (recover.getTargetHostInfo().getType() == Constants.TYPE.CLUSTER) {
            restoreTicket.setCluster(recover.getTargetHostInfo().getUuid());
        } else if (recover.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
            restoreTicket.setResourcePool(recover.getTargetHostInfo().getUuid());
        } else if (recover.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
            restoreTicket.setHost(recover.getTargetHostInfo().getUuid());
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }

        VmwareService service = ticket.getVmwareTarget();
        // The managed object reference value is stored right after restore returns. This lets
        // cleanup destroy the VM even if the disk bookkeeping or hot add check below fails.
        ManagedObjectReference vmMor = VmwareVm.restore(handler.getBackup(), restoreTicket, service, recover.getTargetHostInfo());
        state.setRecoveredVmMor(vmMor.getValue());

        // record recovered disks and collect their datastores for the hot add check
        HashSet<String> datastores = new HashSet<>();
        // The target file name and capacity are read from the same disk tickets that were passed
        // to VmwareVm.restore through restoreTicket.
        for (VmwareVm.DiskTicket disk : disksTickets.values()) {
            DiskState recovered = state.newDisk();
            recovered.setUuid(disk.getUuid())
                .setTargetCurrent(disk.getTargetLatestFileName()).setCapacity(disk.getCapacity());

            // A disk with no source file name in the backup is marked to be skipped, and its
            // datastore is not collected for the hot add check.
            String latest = disk.getLatestFileName();
            if (null != latest && false == latest.isEmpty()) {
                recovered.setSourceCurrent(latest);
                // get datastore name from folder path
                datastores.add(disk.getTargetLatestFileName().substring(1, disk.getTargetLatestFileName().indexOf(']')));
            } else {
                recovered.setShouldSkip(true);
            }

            state.addCurrentDisk(recovered);
        }

        // The check runs only when the ticket uses target hot add; otherwise the allow-hot-add
        // flag in state is left as it was. It passes the target transporter's VM id, the
        // datastores of the non-skipped disks and whether the job's transport mode is HOT_ADD.
        if (ticket.utilizeTargetHotAdd()) {
            state.setAllowHotAdd(VmwareVm.requiresHotAdd(((VmwareTransporterHostInfo) ticket.getTargetTransporter().getInfo()).getVmMorId(), datastores, JobConstants.TRANSPORT_MODE.HOT_ADD == ticket.getPhysicalToVmwareBackupRecoveryJob().getTransportMode(), service));
        }
    }

    /**
     * Casts the generic ticket and state to their physical-to-VMware types. It then translates
     * failures into notification events, and every caught exception is rethrown after the switch.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        try {
            this.doExecute((PhysicalJobTicket) ticket, (RecoveryToVmwareState) state);
        } catch (VmwareActionException ex) {
            // VMware-specific reasons get events that concern the target side. Reasons not listed
            // leave the event unset, and the exception is still rethrown.
            switch (ex.getVmwareReason()) {
            case FILE_NAME_TOO_LONG:
            case INVALID_NAME:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
                break;
            case ALREADY_EXISTS:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
                break;
            case NO_DISK_SPACE:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                break;
            case FILE_TOO_LARGE:
                // For a file that is too large, the hint is cast to a String and the datastore
                // name extracted from it is added to the event.
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error37, ex, StringHint.of(VmwareStringUtils.extractDatastoreName((String) ex.getHint()))));
                break;
            case INSUFFICIENT_RESOURCES:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error233, ex));
                break;
            case CONNECTION:
            case TIMEOUT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
                break;
            case RESTRICTED_TO_MANAGEMENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.target()));
                break;
            default:
                break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Transporter and repository failures are attributed to the source role, because the
            // backup is read through the source transporter. For connection failures, the event
            // chosen depends on whether the ticket has a direct-connect transporter.
            switch (ex.getReason()) {
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
                }
                break;
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
            case TRANSPORTER_INTERNAL_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                break;
            // This also covers the case thrown in doExecute when the handler returned no backup or
            // no hint.
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex141, ex));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                break;
            default:
                break;
            }
            throw ex;
        }
    }

    /**
     * Acts only if doExecute recorded a VM reference, and passes null as the third argument to
     * destroy. The reference is cleared only after destroy returns, so a repeated call does
     * nothing. If destroy throws, the reference stays set.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        if (null != ((RecoveryToVmwareState) state).getRecoveredVmMor()) {
            VmwareVm.destroy(((RecoveryToVmwareState) state).getRecoveredVmMor(), ((PhysicalJobTicket) ticket).getVmwareTarget(), null);

            ((RecoveryToVmwareState) state).setRecoveredVmMor(null);
        }
    }
}
