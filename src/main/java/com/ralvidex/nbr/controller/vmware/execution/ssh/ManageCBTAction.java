/*
 * Checks that a save job's source VM can use CBT. The ticket's CBT fallback action decides whether
 * a shortfall fails the job or only posts a notification. doExecute runs the checks and throws on
 * failure. execute casts the generic ticket and state to their VMware types and runs doExecute. It
 * then attaches a notification event to any thrown exception, chosen by the exception's reason,
 * and rethrows it.
 */
package com.ralvidex.nbr.controller.vmware.execution.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.utils.Cbt;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;

public class ManageCBTAction extends ActionBase {

    /**
     * Works on the live VM object looked up by the save job's source identifier. Under the FAIL
     * fallback each unmet check throws. Under any other fallback the check posts a notification
     * and the method returns normally.
     */
    public void doExecute( final VmwareJobTicket ticket, final com.ralvidex.nbr.controller.vmware.state.ExecutionState state )
        throws ActionException {
        final VmSaveJob<VmwareHypervisorHostInfo> save = ticket.getSaveJob();
        final VmwareService service = ticket.getVmwareSource();
        final VirtualMachine vm = Vm.newObject( save.getSourceVm().getIdentifier(), service );
        // Hardware versions are compared as plain strings, which works while both sides share the
        // vmx-NN form. For example, vmx-04 sorts before vmx-07 and counts as too old, while vmx-07
        // and vmx-13 pass.
        if ( vm.getConfig().getVersion().compareTo( "vmx-07" ) < 0 ) {
            if ( ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL ) {
                throw new VmwareActionException(
                    VmwareActionException.VmwareFailureReason.VM_STATE );
            }
            ticket.getEvent().create( NotificationService.ID.error25,
                LocalizedStringHint.of( "notification.hint.vmware.cbt" ) ).post();
        } else {
            // Built before the try so the catch below can pass the same map to retainResetFlags.
            final HashMap<String, Cbt.DiskTicket> mapping =
                com.ralvidex.nbr.controller.vmware.execution.ManageCBTAction.buildDisksMapping( ticket, state );
            try {
                // A false result is handled like the old-hardware case: FAIL throws NOT_SUPPORTED
                // and any other fallback posts a notification. A thrown VmwareActionException goes
                // to the catch instead.
                if ( false == Cbt.check( true, save.getSourceVm().getIdentifier(), service, mapping ) ) {
                    if ( ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL ) {
                        throw new ActionException(
                            ActionException.FailureReason.NOT_SUPPORTED );
                    }
                    ticket.getEvent().create( NotificationService.ID.error75 ).post();
                }
            } catch ( VmwareActionException ex ) {
                // With CBT_REQUIRES_RESET under the PROPRIETARY fallback, the reset flags are
                // first copied into the state. The exception is rethrown in every case, so the
                // action still fails.
                if ( ex.getVmwareReason().equals( VmwareActionException.VmwareFailureReason.CBT_REQUIRES_RESET )
                    && ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY ) {
                    com.ralvidex.nbr.controller.vmware.execution.ManageCBTAction.retainResetFlags( mapping, state );
                }
                throw ex;
            }
        }
    }

    @Override
    public void execute( final JobTicket ticket, final com.ralvidex.nbr.controller.state.ExecutionState<?> state )
        throws ActionException {
        try {
            this.doExecute( ( VmwareJobTicket )ticket,
                ( com.ralvidex.nbr.controller.vmware.state.ExecutionState )state );
        } catch ( VmwareActionException e ) {
            // Each listed reason gets its own event, and unlisted reasons keep the exception
            // without one. The event is attached to the exception, not posted here.
            switch ( e.getVmwareReason() ) {
            case CBT_REQUIRES_RESET:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error124, e ) );
                break;
            case TIMEOUT:
            case CONNECTION:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error15, e, RoleHint.source() ) );
                break;
            case VM_STATE:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error125, e,
                    LocalizedStringHint.of( "notification.hint.vmware.cbt" ) ) );
                break;
            default:
                // do nothing
                break;
            }
            throw e;
        } catch ( ActionException e ) {
            // Only NOT_SUPPORTED gets an event here; doExecute raises it when the CBT check
            // returns false under the FAIL fallback.
            if ( e.getReason().equals( ActionException.FailureReason.NOT_SUPPORTED ) ) {
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error127, e ) );
            }
            throw e;
        }
    }

}
