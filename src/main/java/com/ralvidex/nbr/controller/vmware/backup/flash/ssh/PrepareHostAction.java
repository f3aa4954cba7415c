/*
 * Prepares the target host for a flash boot by enabling software iSCSI, attaching each disk's
 * iSCSI target through every portal kept in FlashBootState, and recording the resulting device
 * path on each DiskState. Cleanup removes those static targets again. execute casts the generic
 * ticket and state, runs doExecute, and attaches a notification event to any failure except a
 * stop. Each host step is a shell script handed to a Task, together with the target host info and
 * optional proxy info. Stops, connection failures and timeouts propagate at once, while other Task
 * failures are logged and show up as a missing result.
 */
package com.ralvidex.nbr.controller.vmware.backup.flash.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJobImpl;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.free.Task;

import java.util.ArrayList;

public class PrepareHostAction extends ActionBase
{
    /**
     * Runs one Task to find the HBA, then one Task per disk, so a failure on a later disk leaves
     * earlier disks' targets attached and their current target paths already set.
     */
    private void doExecute(final VmwareJobTicket ticket, FlashBootState state) throws ActionException
    {
        VmBootJob boot = ticket.getBackupFlashBootJob();
        // Only RESOURCE_POOL and ESX targets are handled; any other type fails as NOT_SUPPORTED
        // before any host command is built.
        if (boot.getTargetHostInfo().getType() != Constants.TYPE.RESOURCE_POOL &&
                boot.getTargetHostInfo().getType() != Constants.TYPE.ESX)
        {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }

        String iScsiHba = null;
        ArrayList<String> script = new ArrayList<>();

        // Stays null when the job has no proxy host info; the same value is passed to every Task
        // in this method.
        TransporterHostProxyInfo transporterHostProxyInfo = null;

        // enable software iSCSI and find its HBA
        try
        {
            // The firewall ruleset command is queued only when this check reports false; its
            // output is discarded like that of the other setup commands.
            if(false == ticket.getVmwareTarget().checkSoftwareInternetScisFirewall(boot.getTargetHostInfo().getUuid()))
            {
                script.add("esxcli network firewall ruleset set -r='iSCSI' -e 1 1>/dev/null 2>&1");
            }

            // Enables software iSCSI only when the `get` output has no "true" in it; grep -q keeps
            // that check silent.
            script.add("(esxcli iscsi software get | grep -q true) || esxcli iscsi software set -e 1 1>/dev/null 2>&1");
            // Prints the first space-separated field of the software adapter's line. Because the
            // earlier commands send their output to /dev/null, this is the only stdout the script
            // produces, and it is taken as the HBA name.
            script.add("esxcli iscsi adapter list | grep 'iSCSI Software Adapter' | cut -f 1 -d ' '");

            if(((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo() != null)
            {
                transporterHostProxyInfo = new TransporterHostProxyInfo(((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getHost(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getPort(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getKey(),
                        ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getFingerprint());
            }

            iScsiHba = new Task("iSCSI_Enable", boot.getTargetHostInfo(), transporterHostProxyInfo).execute(script, ticket.getStopToken());
        }
        catch (ActionException e)
        {
            // Stops, SSH connection failures and timeouts end the action with their own reason;
            // any other failure is logged and leaves iScsiHba null.
            if (isStopOrConnection(e))
            {
                throw e;
            }
            // only log
            PluginInfoService.getService().error(PluginInfoService.Component.SSH, e);
        }

        // Other Task failures are only logged above, so a null HBA here covers both such a
        // failure and a host with no software iSCSI adapter, and ends the action with
        // ISCSI_FAILURE.
        if (null == iScsiHba)
        {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Software iSCSI HBA not found");
        }

        // to attach prepared targets to respective HBA
        final String prefix = "esxcli iscsi adapter discovery statictarget add -A " + iScsiHba + " -a ";

        // Each portal and target pair also gets CHAP turned off, the receive data segment size
        // set, and header and data digests prohibited, using the same -A, -a and -n arguments as
        // the add command.
        final String prefix2 = "esxcli iscsi adapter target portal auth chap set -l prohibited -S \"\" -N None -A " + iScsiHba + " -a ";
        final String prefix3 = "esxcli iscsi adapter target portal param set -k MaxRecvDataSegment -v 131072 -A " + iScsiHba + " -a ";
        final String prefix4 = "esxcli iscsi adapter target portal param set -k HeaderDigest -v prohibited -A " + iScsiHba + " -a ";
        final String prefix5 = "esxcli iscsi adapter target portal param set -k DataDigest -v prohibited -A " + iScsiHba + " -a ";

        // Runs once per disk, after that disk's targets are added on every portal, so the path
        // lookup below can see the new devices.
        final String rescan = "esxcli storage core adapter rescan --adapter " + iScsiHba + " 1>/dev/null";
        for (DiskState disk : state.getDisksState().values())
        {
            // The list is reused, so it is cleared to keep the previous disk's commands out of
            // this disk's script.
            script.clear();
            // With 2 portals, one disk's script holds 5 × 2 = 10 target commands, then the rescan
            // and the path lookup, for 12 lines run as one Task.
            for(int i = 0; i < state.getIscsiPortals().size(); i++)
            {
                // add new targets
                script.add(prefix + state.getIscsiPortals().get(i) + " -n " + disk.getTargetBase() + " 1>/dev/null");

                script.add(prefix2 + state.getIscsiPortals().get(i) + " -n " + disk.getTargetBase() + " 1>/dev/null");
                script.add(prefix3 + state.getIscsiPortals().get(i) + " -n " + disk.getTargetBase() + " 1>/dev/null");
                script.add(prefix4 + state.getIscsiPortals().get(i) + " -n " + disk.getTargetBase() + " 1>/dev/null");
                script.add(prefix5 + state.getIscsiPortals().get(i) + " -n " + disk.getTargetBase() + " 1>/dev/null");
            }

            // rescan to prepare devices
            script.add(rescan);

            // list correct device that is behind our target, with paths added and activated
            script.add("esxcli storage core path list | grep -E '(UID:)|(Device:)' | grep -A 1 '" + disk.getTargetBase() + "' | sed -n '/[[:space:]]*Device: \\(.*\\)$/s//\\1/p'");
            // Starts null, so a logged Task failure leaves it null for the check below.
            String device = null;
            try
            {
                device = new Task("iSCSI_AddTarget", boot.getTargetHostInfo(), transporterHostProxyInfo).execute(script, ticket.getStopToken());
            }
            catch (ActionException e)
            {
                // Same rule as the HBA step: only stop, connection and timeout failures are
                // rethrown here.
                if (isStopOrConnection(e))
                {
                    throw e;
                }
                // only log
                PluginInfoService.getService().error(PluginInfoService.Component.SSH, e);
            }

            // Other Task failures are only logged, so a null device means either such a failure or
            // that no path for this target was found after the rescan.
            if (null == device)
            {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Failed to resolve attached iSCSI target");
            }

            // For a device name D the stored current target becomes /vmfs/devices/disks/D; the
            // disk's target base is left unchanged.
            disk.setTargetCurrent("/vmfs/devices/disks/" + device);
        }
    }

    /**
     * Returns true for failures that should abort at once rather than turn into a null result: a
     * stop, an SSH connection loss or command timeout, or a VmwareActionException with TIMEOUT or
     * CONNECTION. Any other VMware reason returns false.
     */
    private static boolean isStopOrConnection(ActionException e)
    {
        if (e.getReason() == ActionException.FailureReason.STOPPED
                || e.getReason() == ActionException.FailureReason.SSH_CONNECTION
                || e.getReason() == ActionException.FailureReason.SSH_COMMAND_TIMEOUT)
        {
            return true;
        }
        if (e instanceof VmwareActionException)
        {
            VmwareActionException.VmwareFailureReason reason = ((VmwareActionException)e).getVmwareReason();
            return reason == VmwareActionException.VmwareFailureReason.TIMEOUT
                    || reason == VmwareActionException.VmwareFailureReason.CONNECTION;
        }
        return false;
    }

    /**
     * Expects a VmwareJobTicket and a FlashBootState; the casts throw ClassCastException for other
     * types.
     */
    @Override
    public void execute(JobTicket jt, ExecutionState<?> st) throws ActionException
    {
        try
        {
            doExecute((VmwareJobTicket)jt, (FlashBootState)st);
        }
        catch (final StoppedActionException e)
        {
            // A stop is rethrown without any event attached.
            throw e;
        }
        catch (final VmwareActionException e)
        {
            // TIMEOUT and CONNECTION get error15, and RESTRICTED_TO_MANAGEMENT gets error36, both
            // with the target role hint. Every other VMware reason, such as ISCSI_FAILURE from
            // doExecute, gets error142 with no hint.
            switch (e.getVmwareReason())
            {
                case TIMEOUT:
                case CONNECTION:
                    e.setEvent(jt.getEvent().create(NotificationService.ID.error15, e, RoleHint.target()));
                    break;

                case RESTRICTED_TO_MANAGEMENT:
                    e.setEvent(jt.getEvent().create(NotificationService.ID.error36, e, RoleHint.target()));
                    break;

                default:
                    e.setEvent(jt.getEvent().create(NotificationService.ID.error142, e));
            }
            throw e;
        }
        catch (final ActionException e)
        {
            // Plain ActionExceptions, including the NOT_SUPPORTED type check and SSH failures,
            // also get error142.
            e.setEvent(jt.getEvent().create(NotificationService.ID.error142, e));
            throw e;
        }
    }

    /**
     * Removes the static targets added by doExecute. When iScsiHba is null, it first asks the host
     * for the software adapter name. Firewall and software iSCSI settings are left as they are.
     */
    private void doCleanup(final VmwareJobTicket ticket, FlashBootState state, String iScsiHba) throws ActionException
    {
        // With no portal list there are no targets to remove, so no host command is sent.
        if(null == state.getIscsiPortals())
        {
            return;
        }

        VmBootJob boot = ticket.getBackupFlashBootJob();
        if (boot.getTargetHostInfo().getType() != Constants.TYPE.RESOURCE_POOL &&
                boot.getTargetHostInfo().getType() != Constants.TYPE.ESX)
        {
            // Unsupported target types return quietly here instead of failing as they do in
            // doExecute.
            return;
        }

        ArrayList<String> script = new ArrayList<>();

        TransporterHostProxyInfo transporterHostProxyInfo = null;

        if (null == iScsiHba)
        {
            try
            {
                script.add("esxcli iscsi adapter list | grep 'iSCSI Software Adapter' | cut -f 1 -d ' '");

                if(((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo() != null)
                {
                    transporterHostProxyInfo = new TransporterHostProxyInfo(((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getHost(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getPort(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getKey(),
                            ((VmBootJobImpl)ticket.getJob()).getTargetHostInfo().getProxyHostInfo().getFingerprint());
                }

                iScsiHba = new Task("iSCSI_GetHBA", boot.getTargetHostInfo(), transporterHostProxyInfo).execute(script, ticket.getStopToken());
            }
            catch (ActionException e)
            {
                // only log
                PluginInfoService.getService().error(PluginInfoService.Component.SSH, e);
            }

            // A failed or empty lookup skips removal instead of throwing, so cleanup does not fail
            // on it.
            if (null == iScsiHba)
            {
                return;
            }
            // Cleared so the lookup command is not run again ahead of the removal commands.
            script.clear();
        }

        final String prefix = "esxcli iscsi adapter discovery statictarget remove -A " + iScsiHba + " -a ";
        // All disks go into one script: with 3 disks and 2 portals that is 6 remove commands plus
        // one rescan.
        for (DiskState disk : state.getDisksState().values())
        {
            for(int i = 0; i < state.getIscsiPortals().size(); i++)
            {
                script.add(prefix + state.getIscsiPortals().get(i) + " -n " + disk.getTargetBase() + " 1>/dev/null");
            }
        }

        script.add("esxcli storage core adapter rescan --adapter " + iScsiHba + " 1>/dev/null");

        try
        {
            // Runs with a null stop token instead of the ticket's, and any failure, including a
            // connection loss, is only logged, so removal never throws from here.
            new Task("iSCSI_RemoveTargets", boot.getTargetHostInfo(), transporterHostProxyInfo).execute(script, null);
        }
        catch (ActionException e)
        {
            // only log
            PluginInfoService.getService().error(PluginInfoService.Component.SSH, e);
        }
    }

    @Override
    public void cleanup(JobTicket jt, ExecutionState<?> st) throws ActionException
    {
        // Always passes no HBA, so doCleanup looks it up on the host.
        doCleanup((VmwareJobTicket)jt, (FlashBootState)st, null);
    }
}
