/*
 * Rebuilds the state of an earlier backup from the target repository so that a new EC2 backup run
 * can continue from it. doExecute fixes the rollback point, clears the current disk states and
 * calls restoreTargetState. That method reads the target backup at the rollback point through the
 * target transporter, checks its type, stores the config hash, block size and file hashes, and
 * returns the stored disks keyed by label. Those disks are resolved against the source instance's
 * volumes, given their differential base handling and added to the state. execute attaches
 * notification events to AWS and transporter failures before rethrowing them.
 */
package com.ralvidex.nbr.controller.aws.backup.execution;

import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.state.BackupState;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.*;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.GENERAL;

public class RestoreBackupStateAction extends ActionBase {

    /**
     * Returns a new DiskState for each stored disk, keyed by label, with the disk ID as uuid, the
     * label, and the stored disk as target base. Because labels are the keys, a later disk with
     * the same label replaces an earlier one. Throws INVALID_ARGUMENT when the stored backup type
     * differs from the state's backup type.
     */
    protected static HashMap<String, DiskState> restoreTargetState(AwsJobTicket ticket, BackupState state) throws ActionException {
        // prepare request to read the target backup state
        Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
                ticket.getTargetTransporter(), ticket.getTargetRepository(), ticket.getTargetBackup(), state.getRollbackPoint());

        // Once send returns, the handler's getters supply everything read below: type, config,
        // block size, disks and files.
        BackupSessionHandler handler = new BackupSessionHandler(request.getId());

        // Connecting is retried up to 3 times, with a retry interval of 60000 to 300000 ms (one to
        // five minutes) and a 300 second idle timeout. The ticket's stop token is passed along
        // with the request.
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3).setConnectRetryInterval(60000L, 300000L).setIdleTimeout(300 /* sec */)
                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        // check backup type
        if (handler.getType() != state.getBackupType()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to non-matching backup type");
        }

        // store config hash and block size
        if (null != handler.getConfig()) {
            // The hash is updated only when the stored backup has a config; otherwise any earlier
            // hash on the state is kept.
            state.setConfigHash(HashUtils.hash(handler.getConfig()));
        }
        // Stored unconditionally, so the state always reflects the block size of the backup just
        // read.
        state.setPreviousBlockSize(handler.getBlockSize());

        // map target disk to previous ones
        HashMap<String, DiskState> labeledTargets = new HashMap<>();
        for (String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
            DiskState target = state.newDisk();
            target.setUuid(id).setLabel(hint.getLabel()).setTargetBase(hint.getDisk());
            labeledTargets.put(hint.getLabel(), target);
        }

        // store files
        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
            // A file without content is logged and skipped, so it gets no file token at all.
            if (null == file.getContent()) {
                PluginInfoService.getService().warn(GENERAL, "Missing content for backup related file " + file.getKey());
                continue;
            }
            // Only the hash of each file's content is kept on its token. Clearing the content
            // afterwards stops the handler from holding the data.
            state.addFileToken(file.getKey(), file.getLabel(), file.getId())
                    .setHashLast(HashUtils.hash(file.getContent()));
            // content is no longer needed once hashed
            file.setContent(null);
        }
        return labeledTargets;
    }

    /**
     * The rollback point must be set before restoreTargetState runs, because the read request is
     * built for it. When none is set, the latest target recovery point is used. Current disk
     * states are cleared first so that disks from an earlier attempt do not mix with the ones read
     * now.
     */
    private void doExecute(AwsJobTicket ticket, BackupState state) throws ActionException {
        AwsEc2BackupJob backup = ticket.getBackupJob();

        // set rollback point if not set
        if (null == state.getRollbackPoint()) {
            state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
        }

        // clean up any remaining disk state
        state.getCurrentDisksState().clear();

        // read current backup state
        HashMap<String, DiskState> labeledVolumes = restoreTargetState(ticket, state);

        // resolve volumes
        Vm.resolveLabeledVolumes(backup.getSourceVm().getInstanceId(), labeledVolumes, ticket.getEc2Source());

        // handle base
        DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        // Every volume goes through base handling with the same tracking mode before it is added,
        // so no disk state enters the state without its base decided.
        for (DiskState volume : labeledVolumes.values()) {
            DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, volume, dtMode);
            state.addDiskState(volume);
        }
    }

    /**
     * AWS failures are checked first. CONNECTION gets error170 with the source role and the
     * message; all other AWS reasons get error169, with localized texts for TIMEOUT and
     * CREDENTIALS, the exception message for ERROR, and the source role otherwise. Stop requests
     * are rethrown without an event.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket)ticket, (BackupState)state);
        } catch (AwsActionException ex) {
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(error170, ex, RoleHint.source(), StringHint.of(ex.getMessage())));
                    break;
                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(error169, ex, LocalizedStringHint.of("notification.error169.text.timeout")));
                    break;
                case CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(error169, ex, LocalizedStringHint.of("notification.error169.text.permission")));
                    break;
                case ERROR:
                    ex.setEvent(ticket.getEvent().create(error169, ex, StringHint.of(ex.getMessage())));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(error169, ex, RoleHint.source()));
                    break;
            }
            throw ex;
        } catch (StoppedActionException ex) {
            // no event specific for stop request on this stage
            throw ex;
        } catch (ActionException ex) {
            // handle transporter errors
            switch (ex.getReason()) {
                // Transporter failures here point at the target role, because the backup state is
                // read from the target repository through the target transporter. The event is
                // novpn2 with a direct connect transporter and error13 without one.
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(novpn2, ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(error13, ex, RoleHint.target()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(error52, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(error99, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(error100, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(error5, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(error6, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(error85, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(error8, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(error98, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(error4, ex, RoleHint.target()));
                    break;
                // A missing recovery point and a corrupted disk share error71 and carry no role
                // hint.
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(error71, ex));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(error16, ex, RoleHint.target()));
                    break;
                default:
                    break;
            }
            // Rethrown in every case; unlisted reasons carry no new event.
            throw ex;
        }
    }

}
