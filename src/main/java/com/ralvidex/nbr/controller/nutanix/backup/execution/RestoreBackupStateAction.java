/*
 * Rebuilds backup state from a recovery point in the target repository, then matches its disks to
 * the source VM snapshot and passes the selected disks to PrepareBackupStateAction.prepareBackup.
 * restoreTargetState reads the stored backup over a remote connection, checks that the backup type
 * matches, records the config hash, previous block size and file tokens, and returns disk states
 * keyed by label. doExecute keeps only disks enabled in the job's vdisk mapping, gives each one a
 * new random current target id and applies differential-base handling. execute adds events to
 * failures, with repository failures tagged as target.
 */
package com.ralvidex.nbr.controller.nutanix.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.backup.state.BackupState;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Vm;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.HashMap;
import java.util.UUID;

public class RestoreBackupStateAction extends ActionBase {

    /**
     * Fails with INVALID_ARGUMENT if the stored backup type differs from the state's type. The
     * returned map holds one DiskState per label; if two disks share a label, the later put
     * replaces the earlier one.
     */
    private static HashMap<String, DiskState> restoreTargetState(NutanixJobTicket ticket, BackupState state)
    throws ActionException {
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
            ticket, state, ticket.getTargetTransporter(),
            ticket.getTargetRepository(), ticket.getTargetBackup(),
            state.getRollbackPoint()
        );

        BackupSessionHandler handler = new BackupSessionHandler(request.getId());

        // Uses up to 3 connect retries with intervals of 60000 and 300000 milliseconds and an idle
        // timeout of 300; the ticket's stop token is passed so the read can be stopped. The
        // handler is read only after send returns.
        new RemoteConnection(ticket.getUuid(), handler)
            .setConnectRetries(3)
            .setConnectRetryInterval(60000L, 300000L)
            .setIdleTimeout(300)
            .send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        if (handler.getType() != state.getBackupType()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT,
                "Mapping to non-matching backup type"
            );
        }

        // Without a config in the stored backup, any config hash already in the state is kept.
        if (null != handler.getConfig()) {
            state.setConfigHash(HashUtils.hash(handler.getConfig()));
        }

        state.setPreviousBlockSize(handler.getBlockSize());

        HashMap<String, DiskState> labeledTargets = new HashMap<String, DiskState>();

        for (String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
            DiskState target = state.newDisk();
            target.setUuid(id).setLabel(hint.getLabel()).setTargetBase(hint.getDisk());

            labeledTargets.put(hint.getLabel(), target);
        }

        // Files with no content are logged and skipped. Each other file gets a token holding the
        // hash of its content, and the content reference is then dropped from the handler.
        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
            if (null == file.getContent()) {
                PluginInfoService.getService().warn(
                    PluginInfoService.Component.GENERAL,
                    "Missing content for backup related file " + file.getKey()
                );
            } else {
                state.addFileToken(file.getKey(), file.getLabel(),
                    file.getId()).setHashLast(HashUtils.hash(file.getContent()));

                file.setContent(null);
            }
        }

        return labeledTargets;
    }

    /**
     * An existing rollback point is kept, so the latest target recovery point is looked up only on
     * the first run.
     */
    private void doExecute(NutanixJobTicket ticket, BackupState state) throws ActionException {
        if (null == state.getRollbackPoint()) {
            state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
        }

        // Clearing first means only the disks accepted in the loop below become current, even if
        // earlier runs left disks in the state.
        state.getCurrentDisksState().clear();

        HashMap<String, DiskState> labeledDisks = restoreTargetState(ticket, state);

        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>();
        HashMap<String, String> disksMap = new HashMap<String, String>();

        NutanixService service = ticket.getNutanixSource();
        VmBackupJob backup = ticket.getBackupJob();

        try {
            VmSnapshotIntentResponse snapshot = service.getSnapshotV3(state.getSourceSnapshotId());

            // With no stored disks, the snapshot is still fetched but nothing is resolved, and
            // prepareBackup receives empty maps.
            if (!labeledDisks.isEmpty()) {
                Vm.resolveLabeledDisks(
                    snapshot, labeledDisks,
                    service, ticket.getSourceVm().getIdentifier()
                );

                JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);

                for (DiskState disk : labeledDisks.values()) {
                    // A disk is skipped when it has no resolved source uuid, is missing from the
                    // mapping, or is mapped to false.
                    if (null == disk.getSourceDiskUuid() ||
                        !backup.getVmMappingInfo().getVdiskMapping().containsKey(disk.getSourceDiskUuid()) ||
                        !backup.getVmMappingInfo().getVdiskMapping().get(disk.getSourceDiskUuid())
                    ) { // only disks enabled in the vdisk mapping are processed
                        continue;
                    }

                    // A new random id on every run, so the current target never reuses an earlier
                    // run's name.
                    disk.setTargetCurrent(UUID.randomUUID().toString());

                    DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(
                      ticket, state, disk, dtMode
                    );

                    state.addCurrentDisk(disk);

                    // Keys and values are both the disk uuid. disksTickets is keyed by source base
                    // file name, and its base file uuid is also the disk uuid.
                    disksMap.put(disk.getUuid(), disk.getUuid());
                    disksTickets.put(
                        disk.getSourceBase(), new Vm.DiskTicket()
                            .setUuid(disk.getUuid())
                            .setBaseFileName(disk.getSourceBase())
                            .setBaseFileUuid(disk.getUuid())
                            .setTargetBaseFileName(disk.getTargetBase())
                            .setLatestFileName(disk.getSourceCurrent())
                            .setLabel(disk.getLabel())
                    );
                }
            }
        } catch (Throwable t) {
            // Anything thrown inside the block, including runtime errors and ActionExceptions,
            // goes through translateNutanixException. prepareBackup below is outside the try, so
            // its exceptions are not translated.
            throw NutanixActionException.translateNutanixException(t);
        }

        Vm.OperationTicket backupTicket = new Vm.OperationTicket().setDisksMap(disksMap).setDisksTickets(disksTickets);

        PrepareBackupStateAction.prepareBackup(backupTicket, ticket, state);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((NutanixJobTicket) ticket, (BackupState) state);
        } catch (StoppedActionException e) {
            throw e;
        } catch (NutanixActionException e) {
            // Only TIMEOUT and CONNECTION get an event, error15 tagged source; other reasons are
            // rethrown as they are.
            switch (e.getNutanixReason()) {
                case TIMEOUT:
                case CONNECTION:
                    e.setEvent(ticket.getEvent().create(ID.error15, e, RoleHint.source()));
                    break;
            }
            throw e;
        } catch (ActionException e) {
            // Repository and connection failures are tagged target because restoreTargetState
            // reads through the target transporter and target repository; RecoverDisksAction tags
            // the same reasons source.
            switch (e.getReason()) {
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        e.setEvent(ticket.getEvent().create(ID.novpn2, e, RoleHint.target()));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error13, e, RoleHint.target()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    e.setEvent(ticket.getEvent().create(ID.error52, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    e.setEvent(ticket.getEvent().create(ID.error99, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    e.setEvent(ticket.getEvent().create(ID.error100, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    e.setEvent(ticket.getEvent().create(ID.error5, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    e.setEvent(ticket.getEvent().create(ID.error6, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    e.setEvent(ticket.getEvent().create(ID.error85, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    e.setEvent(ticket.getEvent().create(ID.error8, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    e.setEvent(ticket.getEvent().create(ID.error98, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    e.setEvent(ticket.getEvent().create(ID.error72, e));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    e.setEvent(ticket.getEvent().create(ID.error4, e, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    e.setEvent(ticket.getEvent().create(ID.error71, e));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    e.setEvent(ticket.getEvent().create(ID.error16, e, RoleHint.target()));
                    break;
            }
            throw e;
        }
    }

}
