/*
 * Runs an ordered list of IAction steps for one job in two phases: execute on each action in list
 * order, then commit on each in reverse order. It reports progress as it goes and records the
 * current index in the ExecutionState, so a later call can resume from that index. On a stop
 * request, a failure or an unexpected exception, doCleanup calls cleanup on the actions from the
 * recorded step back to index 0. Actions must be added with addAction before execute is called.
 */
package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.Job.JobState;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;

public class ExecutionStack {

    /**
     * Pause in milliseconds (ten seconds) before cleanup when a stop arrives while the recorded
     * step is the data-transfer step.
     */
    private static final long DATATRANSFER_WARPUP_INTERVAL = 10_000;

    /**
     * Actions in run order; an index here is the step number stored in ExecutionState, used both
     * to resume and to bound cleanup.
     */
    private ArrayList<IAction> actionsList = new ArrayList<>();

    /**
     * Calls cleanup on every action from the recorded step down to 0, so the action that was
     * running or failed is cleaned as well as all earlier ones; a negative step means nothing ran,
     * so it returns at once.
     */
    private void doCleanup(JobTicket ticket, ExecutionState<?> state) {
        final int step = state.getStep();
        if (step < 0) {
            return;
        }
        // Logging here and below sits in catch-all blocks, so a logging failure never breaks the
        // cleanup or execution flow.
        try {
            StringBuilder actions = new StringBuilder("");
            for (IAction iAction : actionsList)
                actions.append(iAction.getClass().getSimpleName()+",");
                
            logInfo(Component.GENERAL, "[{0}] ExecutionStack.cleanup...{1} actions, actions={2}", 
                    ticket.getJob().getUuid(), actionsList.size(), actions.toString());
        } catch (Throwable e) {
        }

        for (int i = step; i >= 0; --i) {
            // An Exception from one action's cleanup is logged at debug level and skipped, so the
            // remaining earlier actions are still cleaned.
            try {
                try {
                    logInfo(Component.GENERAL, "[{0}] {1}.cleanup", ticket.getJob().getUuid(), actionsList.get(i).getClass().getSimpleName() , StringUtils.toStringInline(state));
                } catch (Throwable e) {
                }
                actionsList.get(i).cleanup(ticket, state);
                try {
                    logInfo(Component.GENERAL, "[{0}] {1}.cleanup finished",ticket.getJob().getUuid(),  actionsList.get(i).getClass().getSimpleName(), StringUtils.toStringInline(state));
                } catch (Throwable e) {
                }
            } catch (Exception ex) {
                PluginInfoService.getService().debug(Component.GENERAL, "Ignoring exception on cleanup phase", ex);
            }
        }
    }

    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException{

        // Index of the first action that does data transfer, or -1 if none; it is stored in the
        // state info and checked on stop.
        int transferStep = -1;
        final int size = actionsList.size();
        for (int i = 0; i < size; ++i) {
            if (actionsList.get(i).doesDataTransfer()) {
                transferStep = i;
                break;
            }
        }
        StringBuilder steps = new StringBuilder("");
        for (IAction iAction : actionsList)
            steps.append(iAction.getClass().getSimpleName()+",");
        try {

            logInfo(Component.GENERAL, "[{0}] ExecutionStack.execute... {1} actions, transfer step={2}, initial step={3}, actions={4}", 
                    ticket.getJob().getUuid(), size, transferStep, state.getStep(), steps.toString());
        } catch (Throwable e) {
        }

        try {
            // Total steps is twice the action count because progress reports one step per execute
            // and one per commit: with 3 actions, execute reports steps 0 to 2, commit reports 3
            // to 5, and the final report is step 6.
            state.getStateInfo().setState(JobState.RUNNING).
                    setTransferStep(transferStep).
                    setTotalSteps(size * 2);

            // Resumes from a stored step: if the state already holds step 2, actions 0 and 1 are
            // skipped and action 2 runs again; a negative step starts from 0.
            final int start = (state.getStep() < 0) ? 0 : state.getStep();

            for (int i = start; i < size; ++i) {
                // The stop flag is checked only before each action starts, so a running action is
                // not interrupted here and the recorded step still points at the last action
                // begun.
                if (null != ticket.getStopToken()
                        && ticket.getStopToken().getStopFlag())
                    throw new StoppedActionException();

                // The step is recorded before execute so that on failure it names the failing
                // action, which doCleanup then includes.
                state.setStep(i);
                ticket.getProgress().report(state.getStateInfo().setStep(i).setState(JobState.RUNNING).setStateMessage(actionsList.get(i).label()));
                try {
                    logInfo(Component.GENERAL, "[{0}] {1}.execute, state={2}", ticket.getJob().getUuid(), actionsList.get(i).getClass().getSimpleName(), StringUtils.toStringInline(state));
                } catch (Throwable e) {
                }
                actionsList.get(i).execute(ticket, state);
                try {
                    logInfo(Component.GENERAL, "[{0}] {1}.execute finished, state={2}", ticket.getJob().getUuid(), actionsList.get(i).getClass().getSimpleName(), StringUtils.toStringInline(state));
                } catch (Throwable e) {
                }
            }


            logInfo(Component.GENERAL, "[{0}] ExecutionStack.commit...", ticket.getJob().getUuid());

            int step = size;
            // Commits run in reverse order; an ActionException from commit is logged and ignored,
            // while any other exception reaches the generic handler below, which cleans up.
            for (int i = size - 1; i >= 0; --i) {
                ticket.getProgress().report(state.getStateInfo().setStep(step++).setState(JobState.RUNNING).setStateMessage(""));
                try {
                    try {
                        logInfo(Component.GENERAL, "[{0}] {1}.commit, state={2}", 
                                ticket.getJob().getUuid(), actionsList.get(i).getClass().getSimpleName(), StringUtils.toStringInline(state));
                    } catch (Throwable e) {
                    }
                    actionsList.get(i).commit(ticket, state);
                    try {
                        logInfo(Component.GENERAL, "[{0}] {1}.commit finished, state={2}", 
                                ticket.getJob().getUuid(), actionsList.get(i).getClass().getSimpleName(), StringUtils.toStringInline(state));
                    } catch (Throwable e) {
                    }
                } catch (ActionException ex) {
                    PluginInfoService.getService().debug(Component.GENERAL, "Ignoring exception on commit phase", ex);
                }
            }
            // The final report sets the step to size * 2, past every execute and commit step.
            ticket.getProgress().report(state.getStateInfo().setStep(step));

        } catch (StoppedActionException ex) {
            // This handler must come before the ActionException one because StoppedActionException
            // is its subclass. The recorded step is the last action begun, so with transferStep 2
            // and a stop seen before action 3, the step is still 2 and the wait runs before
            // cleanup.
            if (state.getStep() == transferStep)
                try {
                    Thread.sleep(DATATRANSFER_WARPUP_INTERVAL);
                } catch (InterruptedException e) {
                }
            try {
                logInfo(Component.GENERAL, "[{0}] {1}.execute stopped", ticket.getJob().getUuid(), actionsList.get(state.getStep()).getClass().getSimpleName());
            } catch (Throwable e) {
            }
            doCleanup(ticket, state);
            throw ex;
        } catch (ActionException ex) {
            try {
                logInfo(Component.GENERAL, "[{0}] {1}.execute failed", ticket.getJob().getUuid(), actionsList.get(state.getStep()).getClass().getSimpleName());
            } catch (Throwable e) {
            }
            // Only critical failures trigger cleanup here; otherwise the recorded step is left as
            // is for the caller.
            if (ex.isCritical())
                doCleanup(ticket, state);
            // An event already attached by the action is kept; otherwise one is created, with a
            // role hint when a direct-connect transporter is used.
            if (null == ex.getEvent())
                if (ticket.hasDirectConnectTransporter())
                    ex.setEvent(ticket.getEvent().create(ID.error13, ex,ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(),ex)));
                else
                    ex.setEvent(ticket.getEvent().create(ID.error18, ex));
            throw ex;
        } catch (Exception ex) {
            try {
                logInfo(Component.GENERAL, "[{0}] {1}.execute failed", ticket.getJob().getUuid(), actionsList.get(state.getStep()).getClass().getSimpleName());
            } catch (Throwable e) {
            }
            PluginInfoService.getService().error(Component.GENERAL, ex);
            // Any other exception is wrapped as an INTERNAL_ERROR ActionException with an event
            // attached, and cleanup always runs before it is thrown.
            ActionException internal = new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
            if(ticket.hasDirectConnectTransporter())
                internal.setEvent(ticket.getEvent().create(ID.novpn2, internal,ticket.hasSourceDirectConnectTransporter() ? RoleHint.source(): RoleHint.target()));
            else
                internal.setEvent(ticket.getEvent().create(ID.error18, internal));
            doCleanup(ticket, state);
            throw internal;
        }
    }

    /**
     * Runs the same reverse cleanup from the state's recorded step, for example after a
     * non-critical failure where execute did not clean up.
     */
    public void cleanup(JobTicket ticket, ExecutionState<?> state) {
        doCleanup(ticket, state);
    }

    /**
     * Appends to the end of the run order and returns this so calls can be chained.
     */
    public ExecutionStack addAction(IAction action) {
        actionsList.add(action);
        return this;
    }

    /**
     * Index of the last action, or -1 when the stack is empty.
     */
    public int lastStep() {
        return actionsList.size() - 1;
    }

    /**
     * Same search as at the start of execute: the index of the first data-transfer action, or -1.
     */
    public int dataTransferStep() {
        for (int i = 0; i < actionsList.size(); ++i)
            if (actionsList.get(i).doesDataTransfer())
                return i;
        return -1;
    }

    private void logInfo(Component component, String msg, Object... params) {
        PluginInfoService.getService().info(component, msg, params);
    }

	@SuppressWarnings("unused")
	private void logDebug(Component component, String msg, Object... params) {
        PluginInfoService.getService().debug(component, msg, params);
    }

}
