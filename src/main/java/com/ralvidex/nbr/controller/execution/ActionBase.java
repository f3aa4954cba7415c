/*
 * Abstract action base giving no-op commit and cleanup, no data transfer, an empty label and
 * shared retry and timeout constants, so subclasses override only what they need.
 */
package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

public abstract class ActionBase implements IAction {
    public static final int CONNECTION_RETRIES = 3;
    public static final int CONNECTION_RETRIES_5 = 5;
    public static final long CONNECTION_RETRY_INTERVAL = 60000L;
    public static final long CONTINUE_RETRY_INTERVAL = 300000L;
    public static final long CONTINUE_RETRY_INTERVAL_30 = 30000L;
    public static final int CONNECTION_TIMEOUT = 60;
    public static final int RESPONSE_TIMEOUT = 300;
    public static final int DATA_TRANSFER_STALL_TIMEOUT = 1800;

    /**
     * Default commit is a no-op, so a subclass need not override it.
     */
    public void commit( JobTicket ticket, ExecutionState<?> state ) throws ActionException {
        //do nothing
    }

    public void cleanup( JobTicket ticket, ExecutionState<?> state ) throws ActionException {
        //do nothing
    }

    /**
     * Actions report no data transfer unless a subclass overrides this.
     */
    public boolean doesDataTransfer() {
        return false;
    }

    public String label () {
        return "";
    }

    /**
     * Forwards the message and parameters to the shared PluginInfoService under the given
     * component.
     */
    protected void logInfo( PluginInfoService.Component component, String msg, Object... params ) {
        PluginInfoService.getService().info( component, msg, params );
    }
}
