package com.ralvidex.nbr.controller.vme.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.ExecutionState;

import java.util.ArrayList;
import java.util.List;

/**
 * Refuses to back up a VM whose disk the host serves from a QEMU I/O thread: the host's QEMU can abort
 * the VM when the backup disconnects from such a disk.
 * <br/><br/>
 * The domain definition is examined, and the managed save definition as well when the domain has one.
 */
public final class IothreadDiskGuard {
    private IothreadDiskGuard() {
    }

    /** Runs the guard on the host the job is backing up. */
    public static void execute(VmeJobTicket ticket, ExecutionState state, ExecutionStack stack)
            throws ActionException {
        execute(ticket, state, stack, args -> Virsh.run(ticket, state, args));
    }

    //VisibleForTesting
    static void execute(VmeJobTicket ticket, ExecutionState state, ExecutionStack stack, VirshCommand virsh)
            throws ActionException {
        // A critical refusal or a stop cleans the stack up before the failure is passed on
        try {
            refuse(ticket, virsh);
        } catch (ActionException ex) {
            // A non-critical refusal leaves the stack alone, so its cleanup is decided by the
            // caller.
            if (ex.isCritical() || ex instanceof StoppedActionException) {
                stack.cleanup(ticket, state);
            }
            throw ex;
        }

        // The stack runs only after the guard has passed.
        stack.execute(ticket, state);
    }

    /** Returns normally for a VM without an I/O thread on any disk. */
    //VisibleForTesting
    static void refuse(VmeJobTicket ticket, VirshCommand virsh) throws ActionException {
        String domain = ticket.getBackupJob().getDomainName();

        List<String> disks;
        try {
            disks = new ArrayList<>(Virsh.iothreadDisks(domainXml(virsh, "dumpxml", domain)));

            // A managed save image carries its own domain definition: its disks are checked as well
            if (hasManagedSave(virsh.run("list", "--all", "--with-managed-save", "--name"), domain)) {
                for (String disk : Virsh.iothreadDisks(domainXml(virsh, "managedsave-dumpxml", domain))) {
                    // Disks already found in the live definition are not repeated, so the message
                    // names each one once.
                    if (!disks.contains(disk)) {
                        disks.add(disk);
                    }
                }
            }

        } catch (StoppedActionException ex) {
            throw ex;

        } catch (Exception ex) {
            // A definition that cannot be read or parsed fails the job with a non-critical error
            ActionException failure = ex instanceof ActionException ?
                    (ActionException)ex :
                    new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                            "The domain XML of \"" + domain + "\" cannot be parsed", ex);
            if (null == failure.getEvent()) {
                failure.setEvent(ticket.getEvent().create(NotificationService.ID.error18, failure));
                failure.setCritical(false);
            }
            throw failure;
        }

        if (!disks.isEmpty()) {
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME, "Backup of \"{0}\" refused: {1} served by a QEMU I/O thread",
                    new Object[]{domain, String.join(", ", disks)});

            throw new VmeActionException(
                    VmeActionException.VmeFailureReason.IOTHREAD_DISK_NOT_SUPPORTED,
                    "Disk " + String.join(", ", disks) + " of \"" + domain + "\" is served by a QEMU I/O thread;"
                            + " the host's QEMU can abort the VM when the backup disconnects from it,"
                            + " so the VM is not backed up");
        }
    }

    //VisibleForTesting
    static boolean hasManagedSave(String domainNames, String domain) {
        // Splits on any line break, and names are trimmed, so CRLF output and padded names still
        // match exactly.
        for (String name : domainNames.split("\\R")) {
            if (domain.equals(name.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String domainXml(VirshCommand virsh, String command, String domain) throws ActionException {
        String xml = virsh.run(command, domain);
        // Empty output is rejected because parsing it would find no disks and let the backup pass
        // unchecked.
        if (xml.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    "virsh " + command + " printed nothing for \"" + domain + "\"");
        }
        return xml;
    }

    /**
     * Runs a virsh command and returns its output.
     */
    @FunctionalInterface
    interface VirshCommand {
        String run(String... args) throws ActionException;
    }
}
