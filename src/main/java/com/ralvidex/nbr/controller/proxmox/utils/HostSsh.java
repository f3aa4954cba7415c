/*
 * Builds SSH access to a Proxmox host from its host info, either as a Task for running commands or
 * as an SshConnectionInfo for the deploy SSH layer. Both builders use key authentication when a
 * private key is present and password authentication otherwise. Both also carry an optional proxy
 * converted from the host's proxy info. unlockVm combines these: it checks the VM id, wraps the
 * command as privileged and runs it through a Task from newTask.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.utils.ssh.Task;

import java.util.ArrayList;
import java.util.List;

public final class HostSsh {

    private static final int UNLOCK_VM_TIMEOUT = 300;

    private HostSsh() {
        // utility class, no instances
    }

    /**
     * Force-unlocks a Proxmox VM ("qm unlock") on the given host.
     *
     * @param hostInfo the Proxmox host to run the command on
     * @param vmId     the numeric VM id to unlock
     * @throws ActionException if the command is rejected or fails
     */
    public static void unlockVm(ProxmoxHypervisorHostInfo hostInfo, String vmId) throws ActionException {
        // Only digit strings pass, so nothing but the id reaches the command text: "101" gives "qm
        // unlock 101", while null, "" or "101; ls" throw IllegalArgumentException, which is
        // unchecked and not an ActionException.
        if (vmId == null || !vmId.matches("\\d+")) {
            throw new IllegalArgumentException("VM id must be numeric: " + vmId);
        }
        List<String> commands = new ArrayList<>(1);
        // The command is wrapped with the same resolved SSH user that the task connects as.
        commands.add(Task.privilegedCommand("qm unlock " + vmId, hostInfo.resolveSshUsername()));
        newTask("UnlockVm", hostInfo)
                .setCompletionTimeout(UNLOCK_VM_TIMEOUT)
                .setExpectOutput(true)
                .execute(commands, null);
    }

    /**
     * Builds an SSH task targeting an arbitrary Proxmox host - the connection
     * fields are taken from the given host info.
     */
    public static Task newTask(String description, ProxmoxHypervisorHostInfo hostInfo) {
        // Task takes a list of hosts; this list always holds just the one host from hostInfo.
        List<String> hosts = new ArrayList<>(1);
        hosts.add(hostInfo.getHost());
        TransporterHostProxyInfo proxyInfo = toProxyInfo(hostInfo.getProxyHostInfo());
        // A non-null private key selects key auth with the key passphrase and sets the sudo
        // password to null explicitly; otherwise the task uses the resolved password.
        if (hostInfo.getPrivateKey() != null) {
            return new Task(description, hosts, hostInfo.getSshPort(), hostInfo.resolveSshUsername(),
                    hostInfo.getPrivateKey(), hostInfo.getSshKeyPassphrase(), proxyInfo)
                    .setSudoPassword(null);
        } else {
            return new Task(description, hosts, hostInfo.getSshPort(), hostInfo.resolveSshUsername(),
                    hostInfo.resolveSshPassword(), proxyInfo);
        }
    }

    /**
     * Builds an {@link SshConnectionInfo} targeting an arbitrary Proxmox host.
     */
    public static SshConnectionInfo newConnectionInfo(ProxmoxHypervisorHostInfo hostInfo) {
        // Same key-or-password choice as newTask; here the key is turned into a String for
        // LinuxPkiCredentials.
        EntranceCredentials credentials = hostInfo.getPrivateKey() != null
                ? new LinuxPkiCredentials(new String(hostInfo.getPrivateKey()), hostInfo.resolveSshUsername(), hostInfo.getSshKeyPassphrase())
                : new UsernamePasswordCredentials(hostInfo.resolveSshUsername(), hostInfo.resolveSshPassword());
        return new SshConnectionInfo(hostInfo.getHost(), hostInfo.getSshPort(),  SshConnectionInfo.TARGET_OS.LINUX,
                credentials, toProxyInfoDto(hostInfo.getProxyHostInfo()));
    }

    /**
     * A null proxy maps to null, meaning no proxy; otherwise eight fields are copied in a fixed
     * order. toProxyInfoDto below does the same for the DTO type that newConnectionInfo needs, so
     * a new proxy field has to be added to both.
     */
    static TransporterHostProxyInfo toProxyInfo(TransporterHostInfo proxy) {
        return proxy == null
                ? null
                : new TransporterHostProxyInfo(proxy.getHost(), proxy.getPort(), proxy.getKey(), proxy.getFingerprint(),
                proxy.getUuid(), proxy.isActiveDirectConnect(), proxy.getInternalPort(), proxy.isSupportsBottleneckDetection());
    }

    static TransporterHostProxyInfoDto toProxyInfoDto(TransporterHostInfo proxy) {
        return proxy == null
                ? null
                : new TransporterHostProxyInfoDto(proxy.getHost(), proxy.getPort(), proxy.getKey(), proxy.getFingerprint(),
                proxy.getUuid(), proxy.isActiveDirectConnect(), proxy.getInternalPort(), proxy.isSupportsBottleneckDetection());
    }
}
