/*
 * Prepares tape cartridges, using the cartridge uuids stored in BackupState to detect a cartridge
 * change since an earlier call. When the source is tape and its cartridge changed, it sends a read
 * backup request to the source transporter and requires the session to report an incomplete state.
 * When the target is tape and its cartridge changed, it writes a continue mark. Each branch then
 * records the ticket's current cartridge uuid in the state. execute maps failures to notification
 * events in the same way as FinalizeTargetSealCartridgeAction.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

public class PrepareCartridgesAction
   extends ActionBase
{

    /**
     * Skips the request when no source cartridge is recorded yet or the cartridge is unchanged. In
     * those cases it only logs both uuids.
     */
    private void prepareSourceCartridge(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {

        BackupState backupState = (BackupState) state;

        // Once a uuid is recorded, ticket.getSourceCartridgeUuid() must be non-null, because
        // equals is called on it.
        if (null != backupState.getSourceCartridgeUuid()
            && false == ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid()))
        {
            PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket,
                state,
                ticket.getSourceTransporter(),
                ticket.getSourceBackupDataStorage(),
                ticket.getSourceBackup(),
                ticket.getSourceSavepoint());
            BackupSessionHandler handler = new BackupSessionHandler(request.getId());

            RemoteConnection connection = new RemoteConnection(ticket.getUuid(), handler);

            // Configures three connect retries, retry interval arguments 60000 and 300000, and an
            // idle timeout of 300. The ticket's stop token is passed to the send.
            connection.setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

            // The source session must report incomplete. Any other outcome fails the step with
            // TRANSPORTER_BACKUP_REPOSITORY_INVALID.
            if (false == handler.isIncomplete())
            {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID);
            }
        }
        else
        {
            logInfo(PluginInfoService.Component.GENERAL,
                "[{0}] {1}. Skipped. Prev cartridge={2}, current cartridge={3}",
                ticket.getJob().getUuid(),
                getClass().getSimpleName(),
                backupState.getSourceCartridgeUuid(),
                ticket.getSourceCartridgeUuid());
        }

        // The uuid is recorded even when the request was skipped, so the next call compares
        // against the current cartridge. An exception thrown above leaves the old uuid in place.
        backupState.setSourceCartridgeUuid(ticket.getSourceCartridgeUuid());
    }

    /**
     * Writes the continue mark only when a target cartridge was recorded earlier and differs from
     * the ticket's. When nothing is recorded yet, the uuid is simply recorded.
     */
    private void prepareTargetCartridge(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {

        BackupState backupState = (BackupState) state;

        if (null != backupState.getTargetCartridgeUuid())
        {
            if (false == ticket.getTargetCartridgeUuid().equals(backupState.getTargetCartridgeUuid()))
            {
                TapeUtils.storeServiceObject(ticket, state, BackupProtocolUtils.tapeBackupContinueMark());
            }
        }

        // As in the source branch, this runs after the mark write. A failed write therefore keeps
        // the previous uuid, and the change is detected again on the next call.
        backupState.setTargetCartridgeUuid(ticket.getTargetCartridgeUuid());

    }

    /**
     * The source runs before the target. A failure in the source branch throws before the target
     * cartridge is prepared or recorded.
     */
    private void doExecute(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        if (ticket.isSourceTapeRepository())
        {
            prepareSourceCartridge(ticket, state);
        }

        if (ticket.isTargetTapeRepository())
        {
            prepareTargetCartridge(ticket, state);
        }
    }

    /**
     * Uses the same mapping as the seal action, plus TAPE_DEVICE_NOT_OPENED. Stop exceptions are
     * rethrown untouched, and every other failure is rethrown after the switch.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        try {

            doExecute(ticket, state);

        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Each mapped reason casts the hint to RoleHint, so a mapped failure needs a RoleHint
            // or null hint.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                // Address and connection failures become error184 with only the role and tape
                // hints.
                case TRANSPORTER_CONNECTION: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error184, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint())));
                    break;
                }

                case TAPE_IS_FULL: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.cartridge.full")));

                    break;
                }

                case TAPE_CARTRIDGE_PROTECTED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                    break;
                }

                case DEVICE_REQUIRES_CLEANING: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                    break;
                }

                case TAPE_DRIVE_EMPTY: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.drive.empty")));
                    break;
                }

                // I/O errors alone use error252. The other tape reasons use error228 with a
                // localized reason key.
                case TAPE_DEVICE_IO_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error252, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                    break;
                }

                case TAPE_DEVICE_HARDWARE_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.device.hardware.error")));
                    break;
                }

                case TAPE_MEDIUM_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.medium.error")));
                    break;
                }

                case TAPE_DEVICE_INTERFACE_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.device.interface.error")));
                    break;
                }

                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;
                }

                // This reason is handled here but not in FinalizeTargetSealCartridgeAction, whose
                // default case passes it through without an event.
                case TAPE_DEVICE_NOT_OPENED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
                    break;
                }

                // Unlisted reasons, such as the TRANSPORTER_BACKUP_REPOSITORY_INVALID raised
                // above, are rethrown with no event set here.
                default:
                    break;
            }

            throw ex;
        }

    }
}
