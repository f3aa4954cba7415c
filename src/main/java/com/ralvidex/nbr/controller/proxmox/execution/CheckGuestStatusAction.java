package com.ralvidex.nbr.controller.proxmox.execution;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.HostSsh;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 Verifies that the Proxmox QEMU Guest Agent is running in the recovered VM.

 Only Linux guests (OS type l26) are checked, and only when guest tools were prepared for the first boot.
 Polls `qm guest cmd <vmid> ping` every {@value POLL_INTERVAL_SEC}s via the Proxmox VE host SSH (up to {@value POLL_TIMEOUT_SEC}s).
 If QGA responds, guest tools are installed OK and the action exits cleanly.
 If it does not respond within the timeout, error156 is posted; if the wait is interrupted, nothing is posted.
 Any failure is logged and the action is skipped.
 */
public class CheckGuestStatusAction extends ActionBase implements IAction {
		/**
		 * The ping loop runs at most 480 s; with a 10 s interval that is about 48 attempts, plus
		 * the time each SSH command takes.
		 */
		private static final int POLL_TIMEOUT_SEC = 480;
		private static final int POLL_INTERVAL_SEC = 10;

@Override
public void execute(JobTicket ticket, ExecutionState<?> state) {
	// Every failure, including the casts below, is logged as a warning and swallowed, so this
	// check can never fail the recovery job.
	try {
		doExecute((ProxmoxJobTicket) ticket, (RecoveryState) state);
	} catch (Throwable t) {
		PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "CheckGuestStatusAction failed; skipping", t);
	}
}

private void doExecute(ProxmoxJobTicket ticket, RecoveryState state) throws Exception {
	String guestOs = state.getGuestOs();
	// Only "l26" guests are checked; a null or any other OS type returns before any SSH work.
	if (!"l26".equals(guestOs)) {
		return;
	}

	ProxmoxHypervisorHostInfo targetHostInfo;
	// Tape recovery jobs expose the target host through their own getter; any other job type is
	// cast to BackupRecoveryJob and would throw ClassCastException if it is not one.
	if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
		targetHostInfo = ticket.getTapeBackupRecoveryJob().getTargetHostInfo();
	} else {
		targetHostInfo = ((BackupRecoveryJob) ticket.getJob()).getTargetHostInfo();
	}

	String vmId = ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm());

	// Only an explicit FALSE skips the check; a null value still proceeds to polling.
	if (Boolean.FALSE.equals(state.getGuestToolsPrepared())) {
		PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "[{0}] guest tools not prepared for the first boot - skipping error156", new Object[] {vmId});
		return;
	}

	SshConnectionInfo connectionInfo = HostSsh.newConnectionInfo(targetHostInfo);
	ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
	RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(PluginInfoService.getService().getLogService().getDefaultLogger(), null);

	// The connection is closed by try-with-resources on every exit path, including early returns
	// and thrown exceptions.
	try (Connection connection = ssh.connectToSsh(connectRequest)) {
		ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
		ssh.configureBuilder(connectionInfo, builder);

		if (!waitForGuestAgent(ssh, builder, vmId)) {
			// An interrupted wait means the job is stopping, so no error156 is posted. The
			// interrupt flag was restored by waitForGuestAgent, which is why it can be read here.
			if (Thread.currentThread().isInterrupted()) {
				PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "[{0}] guest status check interrupted (job stopping) - skipping error156", new Object[] {vmId});
				return;
			}
			PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "[{0}] QGA did not respond within {1}s - posting error156", new Object[] {vmId, POLL_TIMEOUT_SEC});
			ticket.getEvent().create(NotificationService.ID.error156, RoleHint.target()).post();
			return;
		}

		PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "[{0}] QGA responding - guest tools installed OK", new Object[] {vmId});
	}
}

// Polls `qm guest cmd <vmid> ping` until it succeeds or POLL_TIMEOUT_SEC elapses.
private boolean waitForGuestAgent(RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder, String vmId) throws Exception {
	// The deadline comes from the wall clock, so a system clock change shortens or lengthens the
	// wait.
	long deadline = System.currentTimeMillis() + POLL_TIMEOUT_SEC * 1000L;
	int attempt = 0;
	while (System.currentTimeMillis() < deadline) {
		attempt++;
		// The builder is reset before each build so state from the previous attempt is not reused.
		// A null response or a non-zero exit code both count as "not yet".
		ExecuteResponse resp = ssh.execCmd(builder.reset().build("qm guest cmd " + vmId + " ping"));
		if (resp != null && resp.getExitCode() == 0) {
			PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "[{0}] QGA responded on attempt {1}", new Object[] {vmId, attempt});
			return true;
		}
		try {
			Thread.sleep(POLL_INTERVAL_SEC * 1000L);
		} catch (InterruptedException ie) {
			// The interrupt status is re-set so the caller can tell an interruption apart from a
			// timeout.
			Thread.currentThread().interrupt();
			return false;
		}
	}
	return false;
}
}
