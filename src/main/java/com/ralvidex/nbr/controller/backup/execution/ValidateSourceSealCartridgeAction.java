/*
 * Verifies that a source backup object on tape was read to its end. It requests the source
 * savepoint with the tape immediate-read flag added and fails with
 * TRANSPORTER_BACKUP_OBJECT_CORRUPTED when the session reports corruption. execute rethrows stop
 * requests unchanged. For a non-target repository it logs a missing object and returns normally.
 * Other failures get a tape-specific notification event attached before they are rethrown.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

public class ValidateSourceSealCartridgeAction extends ActionBase {
    private void doExecute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
                ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(), ticket.getSourceBackup(), ticket.getSourceSavepoint()
        );

        // The flag is ORed in, so any flags readBackupRequest already set stay in place.
        request.setFlags(request.getFlags() | BackupProtocolUtils.tapeReadObjectImmediateFlag());

        BackupSessionHandler handler = new BackupSessionHandler(request.getId());
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000, 300000)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // Corruption is checked only after send has returned, using what the handler collected
        // during the session.
        if (handler.isCorrupted()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute(ticket, state);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // missing backup object on a non-target repository: log it and skip the check
            if (!ticket.isTargetRepository() && ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_MISSING)) {
                // The log line carries the job uuid and this class's simple name. No exception
                // reaches the caller, so the run continues without the check.
                logInfo(PluginInfoService.Component.GENERAL,
                        "[{0}] {1} failed={2}.", ticket.getJob().getUuid(), getClass().getSimpleName(),
                        "Can not check finishing backup reading by verifying finalizing flag on Cartridge. This case can be the case of none reading all disks data from tape");

                return;
            }

            // Every listed case casts the exception's hint to RoleHint and builds a tape hint from
            // it, so these reasons are expected to carry a role hint. Most device and media faults
            // share one notification ID and differ only in the localized reason key. Reasons not
            // listed are rethrown with no event.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error184,
                            ex,
                            (RoleHint) ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, ((RoleHint) ex.getHint())))
                    );
                    break;
                case DEVICE_REQUIRES_CLEANING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                            ex,
                            (RoleHint) ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, ((RoleHint) ex.getHint())),
                            LocalizedStringHint.of("services.tape.reason.device.requires.cleaning"))
                    );
                    break;
                case TAPE_DRIVE_EMPTY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                            ex,
                            (RoleHint) ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, ((RoleHint) ex.getHint())),
                            LocalizedStringHint.of("services.tape.reason.drive.empty"))
                    );
                    break;
                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                            ex,
                            (RoleHint) ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, ((RoleHint) ex.getHint())),
                            LocalizedStringHint.of("services.tape.reason.drive.busy"))
                    );
                    break;
                case TAPE_DEVICE_IO_ERROR:
                    // An I/O error uses its own notification ID rather than the one shared by the
                    // other device faults.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error252,
                            ex,
                            (RoleHint) ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, ((RoleHint) ex.getHint())),
                            LocalizedStringHint.of("services.tape.reason.device.i.o.error"))
                    );
                    break;
                case TAPE_DEVICE_HARDWARE_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                            ex,
                            (RoleHint) ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, ((RoleHint) ex.getHint())),
                            LocalizedStringHint.of("services.tape.reason.device.hardware.error"))
                    );
                    break;
                case TAPE_MEDIUM_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                            ex,
                            (RoleHint) ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, ((RoleHint) ex.getHint())),
                            LocalizedStringHint.of("services.tape.reason.medium.error"))
                    );
                    break;
                case TAPE_DEVICE_INTERFACE_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                            ex,
                            (RoleHint) ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, ((RoleHint) ex.getHint())),
                            LocalizedStringHint.of("services.tape.reason.device.interface.error"))
                    );
                    break;
            }

            // The original exception is always rethrown after mapping, whether or not an event was
            // attached.
            throw ex;
        }
    }
}
