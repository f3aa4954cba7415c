package com.ralvidex.nbr.controller.vme.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vme.common.Constants;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.service.VmeService;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.ExecutionState;
import com.ralvidex.nbr.controller.vme.utils.Vm;

import java.util.Locale;

/**
 * This class is responsible for the freezing of the source VM for application consistency.
 * <br/><br/>
 * If source VM is shut off will do following freezing actions:
 * <ol>
 *     <li>will power on without resume</li>
 *     <li>on cleanup will power off VM</li>
 * </ol>
 */

public class FreezeSourceVmAction extends ActionBase {
    private static final String MANAGER_POWER_STATE_OFF      = "off";
    private static final String MANAGER_POWER_STATE_STOPPED  = "stopped";

    private void doExecute(VmeJobTicket ticket, ExecutionState state) throws ActionException {
        String domain = ticket.getBackupJob().getDomainName();

        String domainState;
        try {
            // A stop is rethrown as is, so it never reaches the power-state check or the warning
            // below.
            domainState = runVirsh(ticket, state, "domstate", domain);

        } catch (StoppedActionException ex) {
            throw ex;

        } catch (ActionException ex) {
            // Throws only when the manager reports the VM as off or stopped; otherwise execution
            // falls through to the warning.
            failIfPoweredOff(ticket, domain, ex);

            // The VM is not known to be powered off: a failure to read its state must not abort the backup
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME,
                    "Could not read power state of source domain \"" + domain + "\"; backing up without a paused start", ex);
            return;
        }

        if (DOMAIN_STATE_SHUT_OFF.equals(domainState)) {
            PluginInfoService.getService().info(
                    PluginInfoService.Component.VME,
                    "Source domain \"{0}\" is shut off; starting it paused for the backup", domain);

            // The watchdog learns of the power-on before the start is issued, so a job that dies
            // mid-start still leaves a record from which the VM can be powered off again.
            ReportCreationRequest volatileRequest = new ReportCreationRequest(
                                                            Constants.TYPE.VM,
                                                            domain,
                                                            Constants.TYPE.VM_STATE_POWERED_ON,
                                                            domain,
                                                            RoleHint.source());
            ticket.getWatchdog().reportCreation(volatileRequest);

            // Set before the start so that cleanup runs even when the start or the following state
            // check fails; cleanup then finds the domain shut off and only withdraws the watchdog
            // record.
            state.setVmStatePoweredOn(true);

            runVirsh(ticket, state, "start", "--paused", domain);

            // The state is read again because a start that returns without error is not taken as
            // proof the domain is paused.
            domainState = runVirsh(ticket, state, "domstate", domain);
            if (!DOMAIN_STATE_PAUSED.equals(domainState)) {
                throw new ActionException(
                        ActionException.FailureReason.INTERNAL_ERROR,
                        "Domain \"" + domain + "\" is \"" + domainState + "\" instead of paused after the paused start");
            }

        } else {
            PluginInfoService.getService().info(
                    PluginInfoService.Component.VME,
                    "Source domain \"{0}\" is {1}; backing up without a paused start", new Object[]{domain, domainState});

            // Only a domain that was not started here is checked for a responding guest agent; a
            // paused start skips the check.
            checkQuiescingCapability(ticket, state, domain);
        }
    }

    /**
     * When the domain state cannot be read on the source host and the manager reports the VM as powered off,
     * the paused start cannot be delivered: fails with an explanatory error. A source transporter without
     * a usable pre-shared key is reported as a connection error.
     */
    private void failIfPoweredOff(VmeJobTicket ticket, String domain, ActionException readFailure) throws ActionException {
        // Act only when the VM is certainly powered off: a failure during the whole backup
        // must never become a fatal task failure on a running VM
        String managerPowerState = managerPowerState(ticket, domain);
        // The comparison relies on managerPowerState returning lower case; null, meaning unknown,
        // falls through to the return.
        if (!MANAGER_POWER_STATE_OFF.equals(managerPowerState) && !MANAGER_POWER_STATE_STOPPED.equals(managerPowerState)) {
            return;
        }

        String prefix = "The powered-off VM \"" + domain + "\" cannot be started for the backup: ";

        Transporter transporter = ticket.getSourceTransporter();
        // A missing key is reported in place of the read failure, which in that case is only its
        // consequence.
        if (!ProtobufRequestUtils.hasUsableKey(transporter.getKey())) {
            throw new ActionException(
                    ActionException.FailureReason.CONNECTION_NOT_SECURE,
                    prefix + "the \"" + transporter.getInfo().getHost()
                            + "\" transporter does not accept host commands because its pre-shared key is missing",
                    readFailure);
        }

        // Keeps the failure reason of the original read so the caller sees the same
        // classification, with the manager's view added to the message.
        throw new ActionException(
                readFailure.getReason(),
                prefix + "its power state could not be read on the source host - " + readFailure.getMessage(),
                readFailure);
    }

    /**
     * Reads the power state of the source VM from the manager's inventory, in lower case.
     * Returns null when the power state is not known or the inventory cannot be queried.
     */
    //VisibleForTesting
    String managerPowerState(VmeJobTicket ticket, String domain) {
        Long vmId = ticket.getSourceVmId();
        if (null == vmId) {
            return null;
        }

        // The service is closed by try-with-resources even when an early null return is taken.
        try (VmeService vmeService = ticket.getVmeService()) {
            if (null == vmeService) {
                return null;
            }

            ServerDto server = Vm.backingServer(vmeService.getInstance(vmId));
            if (null == server || null == server.getPowerState()) {
                return null;
            }

            return server.getPowerState().toLowerCase(Locale.ROOT);

        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                    "Could not read the power state of \"" + domain + "\" from the manager", ex);
            return null;
        }
    }

    /**
     * Fails fast on application-aware processing when the QEMU guest agent of a running source VM
     * does not respond, unless quiescing failures are to be ignored; then the backup continues
     * crash-consistent with a warning.
     */
    private void checkQuiescingCapability(VmeJobTicket ticket, ExecutionState state, String domain) throws ActionException {
        if (!ticket.useQuiescing()) {
            return;
        }

        try {
            // The domtime command needs the guest agent, so its failure is taken as an agent that
            // does not respond.
            runVirsh(ticket, state, "domtime", domain);

        } catch (StoppedActionException ex) {
            throw ex;

        } catch (ActionException ex) {
            if (ticket.ignoreQuiescingFailure()) {
                // The job accepts crash-consistent backups of VMs whose guest agent does not respond
                PluginInfoService.getService().warn(
                        PluginInfoService.Component.VME,
                        "The QEMU guest agent on \"" + domain + "\" does not respond; the backup will be crash-consistent",
                        ex);

                ticket.getEvent().create(NotificationService.ID.error26,
                        LocalizedStringHint.of("notification.reason.vme.quiescing.tools.not.running")).post();
                return;
            }

            throw new ActionException(
                    ActionException.FailureReason.OS_QUIESCING_FAILED,
                    "Application-aware processing failed: the QEMU guest agent on \"" + domain + "\" does not respond")
                    .setEvent(ticket.getEvent().create(NotificationService.ID.error139,
                            LocalizedStringHint.of("notification.reason.vme.quiescing.tools.not.running")));
        }
    }

    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmeJobTicket)ticket, (ExecutionState)state);

        } catch (StoppedActionException ex) {
            throw ex;

        } catch (ActionException ex) {
            // An exception that already carries its own event, such as the quiescing failure, is
            // passed on unchanged; any other one gets a generic event and is made non-critical.
            if (ex.getEvent() == null) {
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error18, ex));
                ex.setCritical(false);
            }

            throw ex;
        }
    }

    @Override
    public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        // Commit and cleanup share one path: a domain started for the backup is powered off
        // whether the job succeeded or not.
        doCleanup((VmeJobTicket)ticket, (ExecutionState)state);
    }

    @Override
    public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        doCleanup((VmeJobTicket)ticket, (ExecutionState)state);
    }

    private void doCleanup(VmeJobTicket ticket, ExecutionState state) {
        // Only a domain this action powered on is touched; the flag is cleared at the end, so a
        // second call does nothing.
        if (!state.isVmStatePoweredOn()) {
            return;
        }

        try {
            String domain = ticket.getBackupJob().getDomainName();

            // Forced stop takes the paused domain down without a guest shutdown - the domain was
            // started for the backup only. But a domain that is no longer paused was resumed outside
            // the job, and forcing it down to "leave what was found" would be at least as surprising
            String domainState = Virsh.runIgnoringStop(ticket, state, "domstate", domain);
            if (DOMAIN_STATE_PAUSED.equals(domainState)) {
                Virsh.runIgnoringStop(ticket, state, "destroy", domain);

                PluginInfoService.getService().info(
                        PluginInfoService.Component.VME,
                        "Source domain \"{0}\" powered back off after the backup", domain);

            } else if (!DOMAIN_STATE_SHUT_OFF.equals(domainState)) {
                PluginInfoService.getService().error(
                        PluginInfoService.Component.VME,
                        "Source domain \"{0}\" is {1}; it was resumed outside the job and is left running",
                        new Object[]{domain, domainState});
            }
            // "shut off" needs no libvirt call

            ticket.getWatchdog().reportRemoval(powerStateRemoval(domain));

            // Cleared only after the watchdog record is removed; when any step before it throws,
            // the flag stays set and the next cleanup call tries again.
            state.setVmStatePoweredOn(false);

        } catch (Throwable t) {
            PluginInfoService.getService().error(
                    PluginInfoService.Component.VME,
                    "Failed to power off the source domain after the backup; the watchdog will retry", t);
        }
    }

    private ReportRemovalRequest powerStateRemoval(String domain) {
        return new ReportRemovalRequest(
                        Constants.TYPE.VM,
                        domain,
                        Constants.TYPE.VM_STATE_POWERED_ON,
                        domain);
    }

    /**
     * Runs a virsh command for the job's source domain.
     * @param ticket - job ticket
     * @param state - execution state
     * @param args - command arguments
     * @return output message
     * @throws ActionException if something goes wrong during process execution
     */
    private String runVirsh(VmeJobTicket ticket, ExecutionState state, String... args) throws ActionException {
        // Stop requests surface as StoppedActionException from here, which is why callers rethrow
        // that type before handling ActionException.
        return Virsh.run(ticket, state, args);
    }

    private static final String DOMAIN_STATE_SHUT_OFF = "shut off";
    private static final String DOMAIN_STATE_PAUSED = "paused";
}
