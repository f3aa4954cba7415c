/*
 * Writes the tape backup end mark to the target cartridge through TapeUtils.storeServiceObject. On
 * failure it attaches a notification event describing the connection or tape problem and then
 * rethrows. Stop exceptions pass through unchanged. Connection failures map to error184 with a
 * tape hint, most tape device conditions map to error228 with a localized reason key, and an I/O
 * error maps to error252.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

public class FinalizeTargetSealCartridgeAction
   extends ActionBase
{

    /**
     * Every ActionException other than a stop is rethrown after the switch. The event only
     * enriches the failure and never swallows it.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        try {

            TapeUtils.storeServiceObject(ticket, state, BackupProtocolUtils.tapeBackupEndMark());

        } catch (StoppedActionException ex) {
            // This catch comes before the general ActionException catch, so a stop is rethrown
            // without being given a failure event.
            throw ex;
        } catch (ActionException ex) {
            // Each mapped case casts the exception's hint to RoleHint, so for these reasons the
            // hint must be a RoleHint or null. The tape hint from TapeUtils.buildTapeHint is built
            // from the ticket and that same role hint.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                // All four address and connection reasons share error184 and carry no localized
                // reason string.
                case TRANSPORTER_CONNECTION: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error184, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint())));
                    break;
                }

                // Tape conditions use error228 plus a localized reason key that names the specific
                // condition.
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
                
                // Media device busy and drive busy are both reported with the same drive busy
                // reason key.
                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket,
                        (RoleHint) ex.getHint()),
                        LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;
                }
                
                // I/O errors are the only tape condition sent as error252 instead of error228.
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
                
                // Any other reason, including TAPE_DEVICE_NOT_OPENED, is rethrown without an event
                // being set here. PrepareCartridgesAction does map that reason.
                default:
                    break;
            }

            throw ex;
        }

    }
}
