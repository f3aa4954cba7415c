/*
 * Sets up a target host for booting disks over software iSCSI, and removes that setup on cleanup,
 * by running shell command batches over SSH. execute casts the ticket and state, runs doExecute,
 * and attaches a notification event chosen from the failure reason before rethrowing. doExecute
 * holds the host lock while it enables iSCSI, reads the software adapter name, then adds static
 * targets for every disk and portal pair and stores each resolved device path on its disk state.
 * doCleanup takes the same lock, looks the adapter up again and removes those targets. Both paths
 * read the portal list and disk map from FlashBootState.
 */
package com.ralvidex.nbr.controller.vmware.backup.flash.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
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

public class PrepareHostAction extends ActionBase {

  /**
   * The commands list is reused: the first task runs the setup commands, then the list is cleared
   * and refilled for each disk, so every task gets only its own batch.
   */
  private void doExecute(VmwareJobTicket context, FlashBootState state) throws ActionException {

	  VmBootJob job = context.getBackupFlashBootJob();
	  // Any type other than resource pool or ESX fails here, before the lock is taken, so no
	  // unlock is owed.
	  if (!(job.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL || job.getTargetHostInfo().getType() == Constants.TYPE.ESX)) {
		  throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
	  }

	  TransporterHostProxyInfo proxyInfo = null;
	  String adapter = null;
	  ArrayList<String> commands = new ArrayList<String>();
	  try {
		  // The lock is taken outside the try whose finally unlocks, so a failed lock never leads
		  // to an unlock call.
		  job.getTargetHostInfo().lock();
	  } catch (LockException ex) {
		  throw new VmwareActionException(VmwareActionException.VmwareFailureReason.HOST_LOCK, ex);
	  }
	  try {

		  try {
			  // The firewall rule command is added only when the check for this host's UUID
			  // returns false.
			  if (!context.getVmwareTarget().checkSoftwareInternetScisFirewall(job.getTargetHostInfo().getUuid())) {
				  commands.add("esxcli network firewall ruleset set -r='iSCSI' -e 1 1>/dev/null 2>&1");
			  }
			  // The grep short-circuit runs the enable command only when the software iSCSI get
			  // output has no "true".
			  commands.add("(esxcli iscsi software get | grep -q true) || esxcli iscsi software set -e 1 1>/dev/null 2>&1");
			  commands.add("esxcli iscsi adapter list | grep 'iSCSI Software Adapter' | cut -f 1 -d ' '");

			  if (job.getTargetHostInfo().getProxyHostInfo() != null) {
				  TransporterHostInfo proxy = job.getTargetHostInfo().getProxyHostInfo();
				  // Proxy fields are copied into a proxy info for the task; without a configured
				  // proxy, proxyInfo stays null and the same null is passed to every later task.
				  proxyInfo = new TransporterHostProxyInfo(proxy.getHost(), proxy.getPort(), proxy.getKey(), proxy.getFingerprint(), proxy.getUuid(),
					  proxy.isActiveDirectConnect(), proxy.getInternalPort(), proxy.isSupportsBottleneckDetection());
			  }

			  // With setExpectOutput(true) the task's output is kept, and it is used as the
			  // adapter name in every command built below.
			  adapter = (new Task("iSCSI_Enable", job.getTargetHostInfo(), proxyInfo)).setExpectOutput(true).execute(commands, context.getStopToken());
		  } catch (ActionException e) {
			  // Stop, connection and timeout failures propagate so execute can report them with
			  // the right event; other failures fall through to the null adapter check.
			  if (isStopOrConnection(e)) {
				  throw e;
			  }
			  PluginInfoService.getService().error(PluginInfoService.Component.SSH, e);
		  }

		  // Other task failures above are only logged, so a null adapter is the single signal that
		  // enabling iSCSI or listing the adapter failed.
		  if (adapter == null) {
			  throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Software iSCSI HBA not found");
		  }

		  // Each prefix ends in "-a " so a portal address comes next, then "-n" and the disk's
		  // target base; portal p and base b give "... -a p -n b 1>/dev/null".
		  final String discoveryPrefix = "esxcli iscsi adapter discovery statictarget add -A " + adapter + " -a ";
		  final String authPrefix = "esxcli iscsi adapter target portal auth chap set -l prohibited -S \"\" -N None -A " + adapter + " -a ";
		  final String recvParamPrefix = "esxcli iscsi adapter target portal param set -k MaxRecvDataSegment -v 131072 -A " + adapter + " -a ";
		  final String headerDigestPrefix = "esxcli iscsi adapter target portal param set -k HeaderDigest -v prohibited -A " + adapter + " -a ";
		  final String dataDigestPrefix = "esxcli iscsi adapter target portal param set -k DataDigest -v prohibited -A " + adapter + " -a ";
		  final String rescan = "esxcli storage core adapter rescan --adapter " + adapter + " 1>/dev/null";

		  // Each disk runs one task of five commands per portal, then the rescan and the device
		  // lookup; two portals give 12 commands.
		  for (DiskState diskState : state.getDisksState().values()) {

			  commands.clear();
			  for (int i = 0; i < state.getIscsiPortals().size(); i++) {

				  // add static targets
				  commands.add(discoveryPrefix + state.getIscsiPortals().get(i) + " -n " + diskState.getTargetBase() + " 1>/dev/null");

				  // configure chap authentication
				  commands.add(authPrefix + state.getIscsiPortals().get(i) + " -n " + diskState.getTargetBase() + " 1>/dev/null");

				  //setting options
				  commands.add(recvParamPrefix + state.getIscsiPortals().get(i) + " -n " + diskState.getTargetBase() + " 1>/dev/null");
				  commands.add(headerDigestPrefix + state.getIscsiPortals().get(i) + " -n " + diskState.getTargetBase() + " 1>/dev/null");
				  commands.add(dataDigestPrefix + state.getIscsiPortals().get(i) + " -n " + diskState.getTargetBase() + " 1>/dev/null");

			  }

			  // rescan all
			  commands.add(rescan);

			  // discover disk
			  commands.add("esxcli storage core path list | grep -E '(UID:)|(Device:)' | grep -A 1 '" + diskState.getTargetBase() + "' | sed -n '/[[:space:]]*Device: \\(.*\\)$/s//\\1/p'");
			  // The lookup keeps the path lines with the target base plus the next line, and sed
			  // prints only the Device value.
			  String disk = null;
			  try {
				  disk = new Task("iSCSI_AddTarget", job.getTargetHostInfo(), proxyInfo).setExpectOutput(true).execute(commands, context.getStopToken());
			  } catch (ActionException e) {
				  if (isStopOrConnection(e)) {
					  throw e;
				  }
				  PluginInfoService.getService().error(PluginInfoService.Component.SSH, e);
			  }

			  // A null disk means either another task failure or no path matched the target base; both
			  // end the whole action, and targets already added stay until cleanup.
			  if (disk == null) {
				  throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Failed to resolve attached iSCSI target");
			  }

			  // Lookup output d becomes "/vmfs/devices/disks/d", the path later steps read from
			  // the disk state.
			  diskState.setTargetCurrent("/vmfs/devices/disks/" + disk);
		  }
	  } finally {
		  // Releases the host even when a disk fails mid-loop or a stop propagates.
		  job.getTargetHostInfo().unlock();
	  }
  }

  /**
   * Matches the failures doExecute rethrows rather than logs: generic STOPPED, SSH_CONNECTION and
   * SSH_COMMAND_TIMEOUT, plus TIMEOUT and CONNECTION on a VmwareActionException.
   */
  private static boolean isStopOrConnection(ActionException e) {
    if (e.getReason() == ActionException.FailureReason.STOPPED
        || e.getReason() == ActionException.FailureReason.SSH_CONNECTION
        || e.getReason() == ActionException.FailureReason.SSH_COMMAND_TIMEOUT) {
      return true;
    }
    if (e instanceof VmwareActionException) {
      VmwareActionException.VmwareFailureReason reason = ((VmwareActionException) e).getVmwareReason();
      return reason == VmwareActionException.VmwareFailureReason.TIMEOUT
          || reason == VmwareActionException.VmwareFailureReason.CONNECTION;
    }
    return false;
  }

  @Override
  public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {

    try {
      // These casts are not guarded; a ticket or state of another type throws ClassCastException,
      // which none of the handlers below catch.
      doExecute((VmwareJobTicket)ticket, (FlashBootState)state);

    } catch (StoppedActionException e) {
      throw e;

    } catch (VmwareActionException e) {
      // Timeout and connection map to error15 and restricted-to-management to error36, both with
      // the target role hint; any other VMware reason gets error142 without a hint.
      switch(e.getVmwareReason()) {

        case TIMEOUT:
        case CONNECTION:
          e.setEvent(ticket.getEvent().create(NotificationService.ID.error15, e, RoleHint.target()));
          break;

        case RESTRICTED_TO_MANAGEMENT:
          e.setEvent(ticket.getEvent().create(NotificationService.ID.error36, e, RoleHint.target()));
          break;

        default:
          e.setEvent(ticket.getEvent().create(NotificationService.ID.error142, e));
      }

      throw e;

    } catch (ActionException e) {
      // Remaining failures, such as the NOT_SUPPORTED target type, all get error142.
      e.setEvent(ticket.getEvent().create(NotificationService.ID.error142, e));
      throw e;
    }
  }

  /**
   * The adapter argument lets a caller skip the lookup; cleanup always passes null, so the adapter
   * is read from the host again.
   */
  private void doCleanup(VmwareJobTicket context, FlashBootState state, String adapter) throws ActionException {

    // A null portal list means no targets were ever added, so the host is not touched or locked.
    if (null == state.getIscsiPortals()) return; // nothing to clean.

    VmBootJob job = context.getBackupFlashBootJob();
    // Unsupported target types return quietly here instead of failing, since doExecute would have
    // rejected them before changing anything.
    if (!(job.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL || job.getTargetHostInfo().getType() == Constants.TYPE.ESX)) return;

    ArrayList<String> commands = new ArrayList<String>();
    TransporterHostProxyInfo proxyInfo = null;
    try {
      job.getTargetHostInfo().lock();
    } catch (LockException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.HOST_LOCK, ex);
    }
    try {

      if (null == adapter) {

        try {
          commands.add("esxcli iscsi adapter list | grep 'iSCSI Software Adapter' | cut -f 1 -d ' '");

          if (job.getTargetHostInfo().getProxyHostInfo() != null) {
            TransporterHostInfo proxy = job.getTargetHostInfo().getProxyHostInfo();
            proxyInfo = new TransporterHostProxyInfo(proxy.getHost(), proxy.getPort(), proxy.getKey(), proxy.getFingerprint(), proxy.getUuid(),
              proxy.isActiveDirectConnect(), proxy.getInternalPort(), proxy.isSupportsBottleneckDetection());
          }

          // Any lookup failure, even a stop, is only logged; a null adapter then returns with
          // nothing removed, and the finally block still unlocks.
          adapter = (new Task("iSCSI_GetHBA", job.getTargetHostInfo(), proxyInfo)).setExpectOutput(true).execute(commands, context.getStopToken());
        } catch (ActionException e) {
          PluginInfoService.getService().error(PluginInfoService.Component.SSH, e);
        }

        if (adapter == null) return;

        // Drops the lookup command so it is not run again with the removals.
        commands.clear();
      }

      final String discoveryPrefix = "esxcli iscsi adapter discovery statictarget remove -A " + adapter + " -a ";
      // Removes one static target for each disk and portal pair, the same pairs doExecute added,
      // then rescans once.
      for (DiskState diskState : state.getDisksState().values()) {
        for (int i = 0; i < state.getIscsiPortals().size(); i++) {

          // remove static targets
          commands.add(discoveryPrefix + state.getIscsiPortals().get(i) + " -n " + diskState.getTargetBase() + " 1>/dev/null");
        }
      }
      commands.add("esxcli storage core adapter rescan --adapter " + adapter + " 1>/dev/null");

      // The removal task gets a null stop token and expects no output, and its failure is only
      // logged, so cleanup still completes.
      try {
        (new Task("iSCSI_RemoveTargets", job.getTargetHostInfo(), proxyInfo)).execute(commands, null);
      } catch (ActionException e) {
        PluginInfoService.getService().error(PluginInfoService.Component.SSH, e);
      }

    } finally {
      job.getTargetHostInfo().unlock();
    }
  }

  @Override
  public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    // Passing null makes doCleanup look up the adapter itself.
    doCleanup((VmwareJobTicket)ticket, (FlashBootState)state, null);
  }
}
