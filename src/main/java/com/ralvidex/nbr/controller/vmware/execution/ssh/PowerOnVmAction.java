/*
 * Powers on a recovered VM by running a vim-cmd shell command on a host through Task. Cleanup
 * powers the VM off again unless it is already off. getTarget chooses the host from the concrete
 * job type. doExecute and cleanup both build the same optional transporter proxy from the job's
 * target host info. The VM is addressed by the managed object reference held in the recovery
 * state, so that state must already hold it. A failed power-on only posts a notification and does
 * not fail the action.
 */
package com.ralvidex.nbr.controller.vmware.execution.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.free.Task;

import java.util.ArrayList;

public class PowerOnVmAction extends ActionBase {

    /**
     * Replica recovery uses the replica job's source host, while backup, tape and boot jobs use
     * their target host. The type checks run in this order, and any other job type throws
     * NOT_SUPPORTED.
     */
    private static VmwareHypervisorHostInfo getTarget( VmwareJobTicket ticket )
        throws ActionException {
        if ( ticket.getJob() instanceof VmRecoveryJob ) {
            return ticket.getReplicaRecoveryJob().getSourceHostInfo();
        } else if ( ticket.getJob() instanceof BackupRecoveryJob ) {
            return ( VmwareHypervisorHostInfo )ticket.getBackupRecoveryJob().getTargetHostInfo();
        } else if ( ticket.getJob() instanceof TapeBackupRecoveryJob ) {
            return ( VmwareHypervisorHostInfo )ticket.getTapeBackupRecoveryJob().getTargetHostInfo();
        } else if ( ticket.getJob() instanceof VmBootJob ) {
            return ( VmwareHypervisorHostInfo )ticket.getBackupFlashBootJob().getTargetHostInfo();
        } else {
            throw new ActionException( ActionException.FailureReason.NOT_SUPPORTED, "Invlaid job type" );
        }
    }

    private void doExecute( VmwareJobTicket ticket, RecoveryState state ) throws ActionException {
        // When shouldPowerOn returns false, no command runs and no notification is posted.
        if ( false == com.ralvidex.nbr.controller.vmware.execution.PowerOnVmAction.shouldPowerOn( ticket ) ) {
            return;
        }

        // Called outside the try, so an unsupported job type fails the action instead of ending as
        // a notification.
        VmwareHypervisorHostInfo target = getTarget( ticket );

        // Stays null unless the job is a backup recovery or boot job whose target host has proxy
        // host info. In that case Task gets no proxy.
        TransporterHostProxyInfo transporterHostProxyInfo = null;
        ArrayList<String> script = new ArrayList<String>( 1 );
        // The script is a single command line: with a reference of 42, the host runs vim-cmd
        // /vmsvc/power.on 42.
        script.add( "vim-cmd /vmsvc/power.on " + state.getRecoveredVmMor() );

        boolean success = false;
        try {
            if ( ticket.getJob() != null ) {
                if ( ticket.getJob() instanceof BackupRecoveryJobImpl ) {
                    if ( ( ( BackupRecoveryJobImpl )ticket.getJob() ).getTargetHostInfo().getProxyHostInfo() != null ) {
                        transporterHostProxyInfo =
                            new TransporterHostProxyInfo( ( ( BackupRecoveryJobImpl )ticket.getJob() )
                                .getTargetHostInfo().getProxyHostInfo().getHost(), ( ( BackupRecoveryJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getPort(), ( ( BackupRecoveryJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getKey(), ( ( BackupRecoveryJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getFingerprint() );
                    }
                } else if ( ticket.getJob() instanceof VmBootJobImpl ) {
                    if ( ( ( VmBootJobImpl )ticket.getJob() ).getTargetHostInfo().getProxyHostInfo() != null ) {
                        transporterHostProxyInfo =
                            new TransporterHostProxyInfo( ( ( VmBootJobImpl )ticket.getJob() )
                                .getTargetHostInfo().getProxyHostInfo().getHost(), ( ( VmBootJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getPort(), ( ( VmBootJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getKey(), ( ( VmBootJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getFingerprint() );
                    }
                }
            }

            // Receives the ticket's stop token; success is set only if execute returns without
            // throwing.
            new Task( "PowerOn", target, transporterHostProxyInfo ).execute( script, ticket.getStopToken() );
            success = true;
        } catch ( StoppedActionException e ) {
            throw e;
        } catch ( ActionException e ) {
            PluginInfoService.getService().debug( PluginInfoService.Component.GENERAL,
                "Failed to power on recovered VM", e );
        }

        // The action still completes normally, and the failed power-on is reported only through
        // this notification.
        if ( false == success ) {
            ticket.getEvent().create( NotificationService.ID.error33 ).post();
        }
    }

    @Override
    public void execute( JobTicket ticket, ExecutionState<?> state ) throws ActionException {
        doExecute( ( VmwareJobTicket )ticket, ( RecoveryState )state );
    }

    /**
     * Passes null instead of the ticket's stop token. Every ActionException inside the try is only
     * logged, including NOT_SUPPORTED from getTarget, so cleanup does not throw it.
     */
    @Override
    public void cleanup( JobTicket ticket, ExecutionState<?> state )
        throws ActionException {
        try {
            VmwareHypervisorHostInfo target = getTarget( ( VmwareJobTicket )ticket );

            TransporterHostProxyInfo transporterHostProxyInfo = null;
            ArrayList<String> script = new ArrayList<String>( 1 );
            // The grep exit status decides. If getstate prints Powered off, grep succeeds and ||
            // skips power.off. If it prints Powered on, grep fails and power.off runs, so a VM
            // that is already off gets no power-off command.
            script.add( "(vim-cmd /vmsvc/power.getstate " + ( ( RecoveryState )state ).getRecoveredVmMor()
                + " | grep -q \"Powered off\") " + "|| vim-cmd /vmsvc/power.off "
                + ( ( RecoveryState )state ).getRecoveredVmMor() );

            if ( ticket.getJob() != null ) {
                if ( ticket.getJob() instanceof BackupRecoveryJobImpl ) {
                    if ( ( ( BackupRecoveryJobImpl )ticket.getJob() ).getTargetHostInfo().getProxyHostInfo() != null ) {
                        transporterHostProxyInfo =
                            new TransporterHostProxyInfo( ( ( BackupRecoveryJobImpl )ticket.getJob() )
                                .getTargetHostInfo().getProxyHostInfo().getHost(), ( ( BackupRecoveryJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getPort(), ( ( BackupRecoveryJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getKey(), ( ( BackupRecoveryJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getFingerprint() );
                    }
                } else if ( ticket.getJob() instanceof VmBootJobImpl ) {
                    if ( ( ( VmBootJobImpl )ticket.getJob() ).getTargetHostInfo().getProxyHostInfo() != null ) {
                        transporterHostProxyInfo =
                            new TransporterHostProxyInfo( ( ( VmBootJobImpl )ticket.getJob() )
                                .getTargetHostInfo().getProxyHostInfo().getHost(), ( ( VmBootJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getPort(), ( ( VmBootJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getKey(), ( ( VmBootJobImpl )ticket
                                .getJob() ).getTargetHostInfo().getProxyHostInfo().getFingerprint() );
                    }
                }
            }

            new Task( "PowerOff", target, transporterHostProxyInfo ).execute( script, null );
        } catch ( ActionException e ) {
            PluginInfoService.getService().debug( PluginInfoService.Component.GENERAL,
                "Failed to power off recovered VM", e );
        }
    }

}
