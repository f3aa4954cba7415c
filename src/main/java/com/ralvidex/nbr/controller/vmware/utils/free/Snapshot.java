/*
 * Builds vim-cmd snapshot commands for a VMware host and runs each one over SSH through Task,
 * optionally through an HTTP proxy. Both create overloads build the same quoted command line. The
 * overload that takes a VirtualMachine first rejects a quiesced snapshot of a powered-on guest
 * whose tools state does not allow it. Every quoted argument goes through escapeQuotes. Each call
 * sends a one-element command list with a completion timeout, so failures surface as
 * ActionException from Task.
 */
package com.ralvidex.nbr.controller.vmware.utils.free;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;

public class Snapshot {
    /**
     * Create and remove use the same completion timeout value, passed to Task.setCompletionTimeout
     * before execute runs the command.
     */
    private final static int SSH_CREATE_SNAPSHOT_TIMEOUT = 1800000;
    private final static int SSH_REMOVE_SNAPSHOT_TIMEOUT = 1800000;
    public static void create(VmwareHypervisorHostInfo host, String vmMor, String name, String description, boolean quiesced, IStopToken stopToken) throws ActionException {
        StringBuilder command = new StringBuilder();
        // Produces, for example, vim-cmd /vmsvc/snapshot.create '12' 'nightly' 'weekly run'
        // quiesced, with each value in its own quoted argument.
        command.append("vim-cmd /vmsvc/snapshot.create '");
        command.append(escapeQuotes(vmMor));
        command.append("' '");
        command.append(escapeQuotes(name));
        command.append("' '");
        command.append(escapeQuotes(description));
        command.append("'");

        if(quiesced) {
            command.append(" quiesced");
        }

        ArrayList<String> commands = new ArrayList<String>(1);
        commands.add(command.toString());
        TransporterHostProxyInfo transporterHostProxyInfo = null;
        // Proxy details are copied into the transport model only when present; a null value makes
        // Task.createConnect fall back to the base class connection.
        if (host.getProxyHostInfo() != null) {
            transporterHostProxyInfo = new TransporterHostProxyInfo(host.getProxyHostInfo().getHost(), host.getProxyHostInfo().getPort(),
                    host.getProxyHostInfo().getKey(), host.getProxyHostInfo().getFingerprint());
        }
        // Fault lines in the command output are turned into specific exceptions by
        // Task.mapTaskFailure, so this call either completes or throws.
        new Task("CreateSnapshot", host, transporterHostProxyInfo).setCompletionTimeout(SSH_CREATE_SNAPSHOT_TIMEOUT).execute(commands, stopToken);
    }

    public static void create(VirtualMachine vm, VmwareHypervisorHostInfo host, String vmMor, String name, String description, boolean quiesced, IStopToken stopToken, boolean shouldSkipVmwareToolsOudatedChecking) throws ActionException {
        // The tools check runs only for a quiesced snapshot of a powered-on VM; otherwise the
        // command is built straight away. Outdated tools fail unless
        // shouldSkipVmwareToolsOudatedChecking is true, and any other status passes through the
        // empty default branch.
        if (quiesced && VirtualMachinePowerState.POWERED_ON.equals(vm.getRuntime().getPowerState())) {
            switch(vm.getGuest().getToolsStatus()) {
                case TOOLS_NOT_INSTALLED:
                    throw new VmwareActionException(VmwareFailureReason.TOOLS_NOT_INSTALLED);
                case TOOLS_NOT_RUNNING:
                    throw new VmwareActionException(VmwareFailureReason.TOOLS_NOT_RUNNING);
                case TOOLS_OLD:
                    if (!shouldSkipVmwareToolsOudatedChecking) {
                        throw new VmwareActionException(VmwareFailureReason.TOOLS_OUT_UPDATE);
                    }
                    break;
                default:
            }
        }

        StringBuilder command = new StringBuilder();
        command.append("vim-cmd /vmsvc/snapshot.create '");
        command.append(escapeQuotes(vmMor));
        command.append("' '");
        command.append(escapeQuotes(name));
        command.append("' '");
        command.append(escapeQuotes(description));
        command.append("'");

        if(quiesced) {
            command.append(" quiesced");
        }

        ArrayList<String> commands = new ArrayList<String>(1);
        commands.add(command.toString());
        TransporterHostProxyInfo transporterHostProxyInfo = null;
        if (host.getProxyHostInfo() != null) {
            transporterHostProxyInfo = new TransporterHostProxyInfo(host.getProxyHostInfo().getHost(), host.getProxyHostInfo().getPort(),
                    host.getProxyHostInfo().getKey(), host.getProxyHostInfo().getFingerprint());
        }
        // Identical to the first overload from here on, so the two command formats must be kept in
        // step.
        new Task("CreateSnapshot", host, transporterHostProxyInfo).setCompletionTimeout(SSH_CREATE_SNAPSHOT_TIMEOUT).execute(commands, stopToken);
    }

    public static void remove(VmwareHypervisorHostInfo host, String vmMor, Integer snapshotId, IStopToken stopToken) throws ActionException {
        StringBuilder command = new StringBuilder();
        command.append("vim-cmd /vmsvc/snapshot.remove '");
        command.append(escapeQuotes(vmMor));
        command.append("' '");
        // The snapshot id is appended without escapeQuotes, since the text form of an Integer
        // holds no single quote.
        command.append(snapshotId);
        command.append("'");

        ArrayList<String> commands = new ArrayList<String>(1);
        commands.add(command.toString());
        TransporterHostProxyInfo transporterHostProxyInfo = null;
        if (host.getProxyHostInfo() != null) {
            transporterHostProxyInfo = new TransporterHostProxyInfo(host.getProxyHostInfo().getHost(), host.getProxyHostInfo().getPort(),
                    host.getProxyHostInfo().getKey(), host.getProxyHostInfo().getFingerprint());
        }
        new Task("RemoveSnapshot", host, transporterHostProxyInfo).setCompletionTimeout(SSH_REMOVE_SNAPSHOT_TIMEOUT).execute(commands, stopToken);
    }

    // Makes a value safe to place inside a single-quoted shell argument
    private static String escapeQuotes(String value) {
        // Each quote closes the quoted string, adds an escaped quote and reopens it, so it's
        // becomes it'\''s. String.valueOf turns a null value into the text null instead of
        // throwing.
        return String.valueOf(value).replace("'", "'\\''");
    }
}
