// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.job.model.Job;

public class ExecuteCommandResponse {
    public enum DELIVERY {
        ACCEPTED, NOT_DELIVERED, UNKNOWN
    }

    private final Job.JobState state;
    private final int exitCode;
    private boolean resultReported;
    private boolean connectionLost;
    private boolean waitTimedOut;
    private DELIVERY delivery = DELIVERY.UNKNOWN;

    public ExecuteCommandResponse(Job.JobState state, int exitCode) {
        this.state = state;
        this.exitCode = exitCode;
    }

    public static ExecuteCommandResponse success(int exitCode) {
        return new ExecuteCommandResponse(Job.JobState.SUCCEEDED, exitCode);
    }

    public static ExecuteCommandResponse failed(int exitCode) {
        return new ExecuteCommandResponse(Job.JobState.FAILED, exitCode);
    }

    public static ExecuteCommandResponse stopped(int exitCode) {
        return new ExecuteCommandResponse(Job.JobState.STOPPED, exitCode);
    }

    public Job.JobState getState() {
        return state;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isResultReported() {
        return resultReported;
    }

    public ExecuteCommandResponse setResultReported(boolean resultReported) {
        this.resultReported = resultReported;
        return this;
    }

    public boolean isConnectionLost() {
        return connectionLost;
    }

    public ExecuteCommandResponse setConnectionLost(boolean connectionLost) {
        this.connectionLost = connectionLost;
        return this;
    }

    public boolean isWaitTimedOut() {
        return waitTimedOut;
    }

    public ExecuteCommandResponse setWaitTimedOut(boolean waitTimedOut) {
        this.waitTimedOut = waitTimedOut;
        return this;
    }

    public DELIVERY getDelivery() {
        return delivery;
    }

    public ExecuteCommandResponse setDelivery(DELIVERY delivery) {
        this.delivery = delivery;
        return this;
    }
}
