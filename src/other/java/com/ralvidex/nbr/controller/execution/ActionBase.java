/*
 * Abstract base for IAction implementations that supplies do-nothing defaults and shared
 * connection settings. commit and cleanup do nothing, doesDataTransfer reports false and label is
 * empty, so subclasses override only what they need. The retry counts, retry intervals and
 * timeouts are public constants for actions to use, and logInfo forwards to the PluginInfoService
 * singleton.
 */
package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

public abstract class ActionBase implements IAction {

    public static final int CONNECTION_RETRIES = 3;
    public static final int CONNECTION_RETRIES_5 = 5;
    public static final long CONNECTION_RETRY_INTERVAL = 60000;
    public static final long CONTINUE_RETRY_INTERVAL = 300000;
    public static final long CONTINUE_RETRY_INTERVAL_30 = 30000;
    public static final int  CONNECTION_TIMEOUT = 60;
    public static final int  RESPONSE_TIMEOUT = 300;

    /**
     * Empty default; an action with nothing to finalize can rely on it and never throws.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    }

    @Override
    public boolean doesDataTransfer() {
        return false;
    }

    @Override
    public String label() {
        return "";
    }

    /**
     * Passes component, message and arguments unchanged to the shared service obtained on every
     * call.
     */
    protected void logInfo(PluginInfoService.Component component, String message, Object... args) {
        PluginInfoService.getService().info(component, message, args);
    }

}
