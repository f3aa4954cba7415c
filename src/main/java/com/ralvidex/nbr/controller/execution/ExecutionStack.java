/*
 * Runs an ordered list of IAction steps for a job in three phases: it executes each action in
 * order, then commits them in reverse order, and on a stop or critical failure it cleans up the
 * actions already run, again in reverse. The step index stored in ExecutionState is the shared
 * cursor: execute resumes from it, progress reports follow it, and doCleanup walks back from it.
 * Actions are added with addAction before execute is called. The first action reporting
 * doesDataTransfer is the transfer step, which shapes stop handling and the rewind after failures
 * that need the data sent again. Failures other than a stop leave as ActionException values
 * carrying a notification event.
 */
package com.ralvidex.nbr.controller.execution;

import static com.ralvidex.nbr.controller.PluginInfoService.Component.GENERAL;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.Job.JobState;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.utils.TimeUtils;

import java.util.ArrayList;
import java.util.UUID;

public class ExecutionStack {
    /**
     * Milliseconds (10 s) slept after a stop lands on the transfer step, before cleanup starts.
     */
    private static final long DATATRANSFER_WARPUP_INTERVAL = 10000;
    /**
     * Actions in execution order; the step index kept in the state is an index into this list, so
     * it only stays meaningful for cleanup and resume while the list is unchanged.
     */
    private ArrayList<IAction> actionsList = new ArrayList<IAction>();

    /**
     * Undoes actions from the state's current step back to index 0, so the failed or stopped
     * action is cleaned up too; a negative step means nothing started and nothing is undone. An
     * Exception from one action's cleanup is logged at debug level and the loop goes on with the
     * earlier actions.
     */
    private void doCleanup(JobTicket ticket,final ExecutionState<?> state) {
        int step = state.getStep();
        if (step < 0) {
            return;
        }
        
        // Logging of the action names is guarded so that a logging failure cannot prevent the
        // cleanup itself.
        try {
            StringBuilder actions = new StringBuilder("");
            for (IAction iAction : actionsList) {
                actions.append(iAction.getClass().getSimpleName() + ",");
            }
            logInfo(GENERAL, "ExecutionStack.cleanup...{0} actions={1}", actionsList.size(), actions.toString());
        } catch (Throwable ignore) {}
            
        // reverse up-to-current cleanup
        for (int i = step; i >= 0; i--) {
            try {
                long startExecute = System.currentTimeMillis();
                try {
                    logInfo(GENERAL, "{0}.cleanup: {1}", actionsList.get(i).getClass().getSimpleName(), StringUtils.toStringInline(state));
                } catch (Throwable ignore) {}
                
                actionsList.get(i).cleanup(ticket, state);
                
                try {
                    logInfo(GENERAL, "{0}.cleanup finished({1}). {2}.", actionsList.get(i).getClass().getSimpleName(), 
                            TimeUtils.getDuration(startExecute, System.currentTimeMillis()), StringUtils.toStringInline(state));
                } catch (Throwable ignore) {}
            }
            catch (Exception ex) {
                PluginInfoService.getService().debug(GENERAL, "Ignoring exception on cleanup phase", ex);
            }
        }
    }

    /**
     * Runs the actions from the state's saved step, commits them all and reports progress through
     * the ticket; stops, action failures and other exceptions each take their own catch branch
     * below, which decides whether to clean up and what is rethrown.
     */
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Same search as dataTransferStep: index of the first transfer action, or -1.
        int transferStep = -1;
        int size = actionsList.size();
        for (int i = 0; i < size; i++) {
            if (actionsList.get(i).doesDataTransfer()) {
                transferStep = i;
                break;
            }
        }
        
        long startTime = System.currentTimeMillis();
        StringBuilder steps = new StringBuilder("");
        for (IAction iAction : actionsList) {
            steps.append(iAction.getClass().getSimpleName() + ",");
        }
        logInfo(GENERAL, "ExecutionStack.execute... initial step={0}, transfer step={1}, {2} actions={3}", 
               state.getStep(), transferStep, size, steps.toString());

        try {
            // Total steps count one execute and one commit per action: with 3 actions the execute
            // phase reports steps 0 to 2, the commit phase 3 to 5, and the final report 6.
            state.getStateInfo().setState(JobState.RUNNING).setTransferStep(transferStep).setTotalSteps(size * 2);
            // A negative step starts from the beginning; otherwise the saved step is run again, so
            // a state left at a failed step, or rewound to the transfer step, resumes there.
            int start = (state.getStep() < 0) ? 0 : state.getStep();
            for (int i = start; i < size; i++) {
                // The stop token is checked before each action starts, not while one runs.
                if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                    throw new StoppedActionException();
                }
                // The step is saved before the action runs, so a failure or stop inside it leaves
                // the state pointing at that action for cleanup and resume.
                state.setStep(i);

                ticket.getProgress().report(state.getStateInfo().setStep(i).setState(JobState.RUNNING).setStateMessage(actionsList.get(i).label()));

                long startExecute = System.currentTimeMillis();
                try {
                    logInfo(GENERAL, "{0}.execute: {1}", actionsList.get(i).getClass().getSimpleName(), StringUtils.toStringInline(state));
                } catch (Throwable ignore) {}
                
                actionsList.get(i).execute(ticket, state);
                
                try {
                    logInfo(GENERAL, "{0}.execute finished({1}): {2}.", actionsList.get(i).getClass().getSimpleName(), 
                            TimeUtils.getDuration(startExecute, System.currentTimeMillis()), StringUtils.toStringInline(state));
                } catch (Throwable ignore) {}
            }

            // Reached only when every action executed without throwing.
            logInfo(GENERAL, "ExecutionStack.commit...");
            // commit only if no runtime exception occurs
            int step = size;
            // Only the first commit failure flagged as a transporter trust issue is kept; it is
            // thrown after all commits have run, so one failing commit does not skip the others.
            // Any other ActionException from a commit is only logged.
            ActionException transporterTrustIssue = null;
            for (int i = size - 1; i >= 0; i--) {
                ticket.getProgress().report(state.getStateInfo().setStep(step++).setState(JobState.RUNNING).setStateMessage(""));
                
                try {
                    long startCommit = System.currentTimeMillis();
                    try {
                        logInfo(GENERAL, "{0}.commit: {1}", actionsList.get(i).getClass().getSimpleName(), StringUtils.toStringInline(state));
                    } catch (Throwable ignore) {}
                    
                    actionsList.get(i).commit(ticket, state);
                    
                    try {
                        logInfo(GENERAL, "{0}.commit finished({1}). {2}.", actionsList.get(i).getClass().getSimpleName(), 
                                TimeUtils.getDuration(startCommit, System.currentTimeMillis()), StringUtils.toStringInline(state));
                    } catch (Throwable ignore) {}
                } catch (ActionException ex) {
                    if (ex.getReason().isTransporterTrustIssue()) {
                        PluginInfoService.getService().warn(GENERAL, "Transporter is unreachable or untrusted on commit phase", ex);
                        if (null == transporterTrustIssue) {
                            transporterTrustIssue = ex;
                        }
                    } else {
                        PluginInfoService.getService().warn(GENERAL, "Ignoring exception on commit phase", ex);
                    }
                }
            }
            if (null != transporterTrustIssue) {
                // This throw lands in the ActionException branch below, with the state still at
                // the last action's step.
                throw transporterTrustIssue;
            }
            // Final report with the step equal to twice the action count, the total set at the
            // start.
            ticket.getProgress().report(state.getStateInfo().setStep(step));
        } catch (StoppedActionException ex) {
            // True when the transfer action was the last one started, either because it threw the
            // stop itself or because the stop was seen right after it.
            if (state.getStep() == transferStep) {
                // stopped during the data transfer: wait a while before cleaning up
                try {
                    Thread.sleep(DATATRANSFER_WARPUP_INTERVAL);
                } catch (InterruptedException ignore) {
                }
            }
            try {
                // Guarded because the step is still -1 when the stop came before any action, and
                // the list lookup would then throw.
                logInfo(GENERAL, "{0}.execute stopped", actionsList.get(state.getStep()).getClass().getSimpleName());
            } catch (Throwable ignore) {}
            doCleanup(ticket, state);
            throw ex;
        } catch (ActionException ex) {
            try {
                logInfo(GENERAL, "{0}.execute failed", actionsList.get(state.getStep()).getClass().getSimpleName());
            } catch (Throwable ignore) {}
            // Retransfer the data if possible; a failed rewind makes the exception critical
            if (!ex.isCritical() && ex.isDataRetransferRequired()) {
                if (transferStep >= 0 && !rewindToDataTransfer(ticket, state, transferStep)) {
                    ex.setCritical(true);
                }
            }
            // Only critical failures clean up; a non-critical one leaves the state at its step, or
            // at the rewound transfer step, so the next execute resumes from there.
            if (ex.isCritical()) {
                if (ex.isKeepTargetObjects()) {
                    // Detaching before doCleanup means the cleanup sees the replaced target
                    // identifiers rather than the kept ones.
                    detachTargetObjects(ticket, state);
                }
                doCleanup(ticket, state);
            }
            // An event already set by the action is kept; otherwise a direct-connect transporter
            // gets error13 with a source role hint when the connection is reversed and a target
            // hint otherwise, and every other case gets error18.
            if (null == ex.getEvent()) {
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error13, ex, 
                        new Hint[]{ticket.detectTransporterRoleHint(
                            state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)}));
                } else {
                    ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error18, ex,
                        new Hint[]{getLocalizedStringHint(ex)}));
                }
            }
            throw ex;
        } catch (Exception ex) {
            try {
                logInfo(GENERAL, "{0}.execute failed", actionsList.get(state.getStep()).getClass().getSimpleName());
            } catch (Throwable ignore) {}
            // Any other exception, including a runtime one from a commit, is logged as an error
            // and wrapped as INTERNAL_ERROR; unlike the ActionException branch, cleanup here
            // always runs.
            PluginInfoService.getService().error(GENERAL, ex);
            ActionException internal = new ActionException(FailureReason.INTERNAL_ERROR, ex);
            // The novpn2 event carries a source role hint when the ticket's direct-connect
            // transporter is on the source side, otherwise a target hint.
            if (ticket.hasDirectConnectTransporter()) {
                internal.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, internal, 
                        new Hint[]{ticket.hasSourceDirectConnectTransporter() ? RoleHint.source() : RoleHint.target()}));
            } else {
                internal.setEvent(ticket.getEvent().create(NotificationService.ID.error18, internal, new Hint[0]));
            }
            doCleanup(ticket, state);
            throw internal;
        } finally {
            try {
                // Runs on every exit path, logging the total time spent.
                logInfo(GENERAL, "ExecutionStack.execute finished. Spent time: {0}", TimeUtils.getDuration(startTime, System.currentTimeMillis()));
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Runs the same reverse cleanup from the state's saved step, for callers outside execute.
     */
    public void cleanup(JobTicket ticket, ExecutionState<?> state) {
        doCleanup(ticket, state);
    }

    /**
     * Appends an action at the end of the execution order and returns this stack for chaining.
     */
    public ExecutionStack addAction(IAction action) {
        actionsList.add(action);
        return this;
    }

    /**
     * Index of the last action, -1 when the stack is empty.
     */
    public int lastStep() {
        return actionsList.size() - 1;
    }

    /**
     * Index of the first action that does the data transfer, -1 if there is none.
     */
    public int dataTransferStep() {
        for (int i = 0; i < actionsList.size(); i++) {
            if (actionsList.get(i).doesDataTransfer()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Try to rewind the state to the data transfer step so the next attempt transfers the data again.
     * @return true if the state has been rewound to the data transfer step,
     *         false if we failed and the exception should be critical
     */
    boolean rewindToDataTransfer(JobTicket ticket, ExecutionState<?> state, int transferStep) {
        // Worked case: with transferStep 2, a failure at step 3 rewinds to 2, while a failure at
        // step 4 or at step 2 itself returns false, which execute turns into a critical failure.
        int failedStep = state.getStep();
        // only rewind when the data transfer ran immediately before the failed step
        if (transferStep < 0 || transferStep != (failedStep - 1)) {
            PluginInfoService.getService().warn(GENERAL,
                    "ExecutionStack.rewind: no data transfer right before step {0}; the run fails instead of resuming at it",
                    failedStep);
            return false;
        }
        IAction transfer = actionsList.get(transferStep);
        try {
            // The transfer action decides whether it can run again; the IAction default returns
            // false, and any Throwable it raises is treated the same as false.
            if (!transfer.prepareRetransfer(ticket, state)) {
                PluginInfoService.getService().warn(GENERAL,
                        "ExecutionStack.rewind: {0} cannot transfer again; the run fails instead",
                        transfer.getClass().getSimpleName());
                return false;
            }
        } catch (Throwable t) {
            PluginInfoService.getService().warn(GENERAL,
                    "ExecutionStack.rewind: failed to prepare the data transfer", t);
            return false;
        }
        // the next attempt resumes at the data transfer itself so it transfers the data once more
        state.setStep(transferStep);
        logInfo(GENERAL,
                "ExecutionStack.rewind: {0} failed after the data transfer; the next attempt resumes at {1} and transfers the data again",
                actionsList.get(failedStep).getClass().getSimpleName(), transfer.getClass().getSimpleName());
        return true;
    }

    /**
     * Detaches the state from the target objects kept after a failure: every disk with a target current
     * gets a new random target current identifier, and for folder based jobs the target base is cleared.
     * @param ticket Backup job ticket
     * @param state Execution state
     */
    private void detachTargetObjects(JobTicket ticket, ExecutionState<?> state) {
        // Applies to every disk in the current disks state; a null or empty target current is left
        // as it is, and on folder-based tickets the target base is cleared whether or not the disk
        // had a target current.
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (null != disk.getTargetCurrent() && !disk.getTargetCurrent().isEmpty()) {
                disk.setTargetCurrent(UUID.randomUUID().toString());
            }
            if (ticket.isFolderBased()) {
                disk.setTargetBase(null);
            }
        }
    }

    /**
     * Info-level logging under the given component, with params filling the {0}-style
     * placeholders.
     */
    private void logInfo(Component component, String msg, Object ... params) {
        PluginInfoService.getService().info(component, msg, params);
    }

    /**
     * Only TAPE_BLOCKSIZE_NOT_SUPPORTED maps to a hint; any other reason returns null, and the
     * caller still places that null in the hint array.
     */
    private LocalizedStringHint getLocalizedStringHint(ActionException ex) {
        switch (ex.getReason()) {
            case TAPE_BLOCKSIZE_NOT_SUPPORTED:
                return LocalizedStringHint.of("services.tape.alert.device.unsupported.blocksize");
        }
        return null;
    }
}
