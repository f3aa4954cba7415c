/*
 * Runs shell commands on a VMware host over SSH using the shared base Task, and adds an optional
 * HTTP-proxied connection and VMware-specific failure mapping. While output lines are tested,
 * testLine stores the name from any vim.fault line in the error field. mapTaskFailure then turns
 * that name into a specific exception. The proxy info set by the constructors decides in
 * createConnect whether the connection goes through the proxy or through the base class.
 */
package com.ralvidex.nbr.controller.vmware.utils.free;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.HTTPProxyData;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;

import java.io.IOException;
import java.util.Objects;

public class Task extends com.ralvidex.nbr.controller.utils.ssh.Task
{
    private final int CONNECTION_TIMEOUT = 60000;
    /**
     * Holds the fault name from the latest matching output line. It stays null when no fault line
     * appears, and mapTaskFailure then defers entirely to the base class.
     */
    private String error = null;
    /**
     * Null unless a proxy-aware constructor receives one; createConnect checks it each time a
     * connection is made.
     */
    private TransporterHostProxyInfo transporterHostProxyInfo;



    public Task(String description, String host, Integer port, String user, String password) {
        super(description, host, port, user, password);
    }

    public Task(String description, String host, Integer port, String user, String password, TransporterHostProxyInfo transporterHostProxyInfo) {
        super(description, host, port, user, password);
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }

    public Task(String description, TargetHostInfo target) {
        this(description, target.getHost(), target.getSshPort(), target.getUsername(), target.getPassword());
    }

    public Task(String description, VmwareHypervisorHostInfo target) {
        // Copies the host, SSH port and credentials from the host info into the base constructor,
        // leaving the proxy null.
        this(description, target.getHost(), target.getSshPort(), target.getUsername(), target.getPassword());
    }

    public Task(String description, VmwareHypervisorHostInfo target, TransporterHostProxyInfo transporterHostProxyInfo) {
        this(description, target.getHost(), target.getSshPort(), target.getUsername(), target.getPassword());
        // Set after delegating, because the five-argument constructor leaves the proxy unset.
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }


    @Override
    protected boolean testLine(String line) {
        if(line.startsWith("(vim.fault.")) {
            // The prefix (vim.fault. is 11 characters long, so the line (vim.fault.NoDiskSpace)
            // ... yields NoDiskSpace. A later fault line overwrites an earlier one.
            error = line.substring(11, line.indexOf(")"));

            // Fault lines return true without reaching the base test; all other lines go to
            // super.testLine.
            return true;
        }

        return super.testLine(line);
    }

    @Override
    public Connection createConnect(String host, int port) throws IOException {
        if (Objects.nonNull(transporterHostProxyInfo)) {
            HTTPProxyData httpProxyData = new HTTPProxyData(transporterHostProxyInfo.getProxyHost(),
                    transporterHostProxyInfo.getProxyPort(),
                    null, null, null,
                    transporterHostProxyInfo.getKey(), transporterHostProxyInfo.getFingerprint());
            Connection conn = new Connection(host, port, httpProxyData);
            // The ssh2 connect call takes a host key verifier, a connect timeout and a key
            // exchange timeout. Here null passes no verifier, and 0 leaves key exchange without a
            // timeout.
            conn.connect(null, 60000, 0);
            return conn;
        } else {
            return super.createConnect(host, port);
        }
    }

    @Override
    protected void mapTaskFailure(String last, Integer exitCode) throws ActionException {
        if(null != error) {
            // The fault is logged with the task description before mapping, so it is recorded even
            // when no rule below matches.
            PluginInfoService.getService().error(Component.WSDK, description + ": vim.fault." + error);

            // Checks run in order and the first matching name throws. The busy faults
            // TaskInProgress and ResourceInUse share one reason.
            if( error.equals("TaskInProgress") ||
                error.equals("ResourceInUse") )
                throw new VmwareActionException(VmwareFailureReason.RESOURCE_BUSY);
            if( error.equals("Timedout") )
                throw new VmwareActionException(VmwareFailureReason.TIMEOUT);
            if( error.equals("HostCommunication") )
                throw new VmwareActionException(VmwareFailureReason.CONNECTION);
            if( error.equals("FileNameTooLong") )
                throw new VmwareActionException(VmwareFailureReason.FILE_NAME_TOO_LONG).setHint("");
            if( error.equals("FileTooLarge") )
                throw new VmwareActionException(VmwareFailureReason.FILE_TOO_LARGE).setHint("");
            if( error.equals("InsufficientResourcesFault") )
                throw new VmwareActionException(VmwareFailureReason.INSUFFICIENT_RESOURCES).setHint("");
            if( error.equals("NoDiskSpace") )
                throw new VmwareActionException(VmwareFailureReason.NO_DISK_SPACE).setHint("");
            if( error.equals("ToolsUnavailable") )
                throw new VmwareActionException(VmwareFailureReason.TOOLS_NOT_INSTALLED);
            if( error.equals("HostAccessRestrictedToManagementServer") )
                throw new VmwareActionException(VmwareFailureReason.RESTRICTED_TO_MANAGEMENT);
            // The quiescing faults map to general ActionException reasons rather than
            // VMware-specific ones.
            if( error.equals("NotSupported") )
				throw new ActionException(FailureReason.OS_QUIESCING_NOT_SUPPORTED);
            if( error.equals("ApplicationQuiesceFault") )
				throw new ActionException(FailureReason.OS_QUIESCING_FAILED);
            if( error.equals("FilesystemQuiesceFault") )
                throw new ActionException(FailureReason.VSS_SERVICE_UNAVAILABLE);
        }

        // Reached when no fault line was seen or the name matched no rule, which leaves the
        // mapping of the last line and exit code to the base class.
        super.mapTaskFailure(last, exitCode);
    }
}
