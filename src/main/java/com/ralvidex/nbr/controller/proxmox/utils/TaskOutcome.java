package com.ralvidex.nbr.controller.proxmox.utils;

/**
 * Result of submitting and waiting for a Proxmox task ("upid").
 * Carries whether the host reported success, and - on failure or gap - a
 * human-readable reason.
 */
public final class TaskOutcome {

    /** Longest reason kept; longer reasons are cut to this length. */
    static final int MAX_REASON_CHARS = 300;
    private static final String TRUNCATION_SUFFIX = "...";

    /** Why the task ended the way it did. */
    public enum STATE {
        /** Task reached a definite end state (success or failure). */
        COMPLETED,

        /** Polling ran out while the task was still running on the host. */
        TIMED_OUT,

        /** Outcome cannot be determined even though the task finished. */
        UNAVAILABLE
    }

    private final STATE state;
    private final boolean success;
    private final String upId;
    private final String exitStatus;
    private final boolean acceptedWithoutTaskId;
    private final String reason;

    private TaskOutcome(STATE state, boolean success, String upId, String exitStatus,
                        boolean acceptedWithoutTaskId, String reason) {
        this.state = state;
        this.success = success;
        this.upId = upId;
        this.exitStatus = exitStatus;
        this.acceptedWithoutTaskId = acceptedWithoutTaskId;
        // Every reason is normalized once here, so getters never return multi-line or oversized
        // text.
        this.reason = sanitize(reason);
    }

    public static TaskOutcome succeeded(String upId) {
        return new TaskOutcome(STATE.COMPLETED, true, upId, null, false, null);
    }

    /**
     * The host accepted a task operation but returned no task id - it is
     * treated as successful, there is no UPID to poll.
     */
    public static TaskOutcome acceptedWithoutTaskId() {
        // Counts as a success but has a null upId, so callers must check isAcceptedWithoutTaskId
        // before polling.
        return new TaskOutcome(STATE.COMPLETED, true, null, null, true, null);
    }

    /** The task ran to completion on the host but did not report success. */
    public static TaskOutcome failed(String upId, String exitStatus) {
        // A blank exit status is replaced with a generated reason, while getExitStatus still
        // returns the raw value.
        String reason = org.apache.commons.lang3.StringUtils.isNotBlank(exitStatus)
                ? exitStatus
                : "task \"" + upId + "\" did not report an exit status";
        return new TaskOutcome(STATE.COMPLETED, false, upId, exitStatus, false, reason);
    }

    /**
     * The host rejected the request outright, without accepting a task -
     * {@code responseReason} is the reason given by the host.
     */
    public static TaskOutcome rejected(String responseReason) {
        String reason = org.apache.commons.lang3.StringUtils.isNotBlank(responseReason)
                ? responseReason
                : "the host rejected the request without a reason";
        return new TaskOutcome(STATE.COMPLETED, false, null, null, false, reason);
    }

    /** A command completed on the host but did not report success. */
    public static TaskOutcome commandFailed(String command, String error) {
        String reason = org.apache.commons.lang3.StringUtils.isNotBlank(error)
                ? "command \"" + command + "\" failed: " + error
                : "command \"" + command + "\" failed without a reported error";
        return new TaskOutcome(STATE.COMPLETED, false, null, null, false, reason);
    }

    /** Polling for the task exceeded its budget while the host still reported it running. */
    public static TaskOutcome timedOut(String upId, long waitSeconds) {
        return new TaskOutcome(STATE.TIMED_OUT, false, upId, null, false,
                "task \"" + upId + "\" is still running on the host after " + (waitSeconds / 60) + " minute(s)");
    }

    /** The task finished on the host but its outcome could not be determined. */
    public static TaskOutcome unavailable(String upId) {
        return new TaskOutcome(STATE.UNAVAILABLE, false, upId, null, false,
                "task \"" + upId + "\" finished without reporting a usable status");
    }

    /**
     * Normalizes {@code value} into one reason on a single line: newlines,
     * tabs and repeated spaces collapse to single spaces, and the result is
     * capped at {@link #MAX_REASON_CHARS} characters, ending with
     * {@link #TRUNCATION_SUFFIX} when cut. Blank or {@code null} yields
     * {@code null}.
     */
    static String sanitize(String value) {
        if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
            return null;
        }
        String collapsed = value.replaceAll("\\s+", " ").trim();
        if (collapsed.length() <= MAX_REASON_CHARS) {
            return collapsed;
        }
        // Leaves room for the suffix so the result is exactly MAX_REASON_CHARS. For example a
        // 500-char reason becomes 297 chars plus "...", totalling 300.
        int budget = MAX_REASON_CHARS - TRUNCATION_SUFFIX.length();
        return collapsed.substring(0, budget) + TRUNCATION_SUFFIX;
    }

    public STATE getState() {
        return state;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUpId() {
        return upId;
    }

    public String getExitStatus() {
        return exitStatus;
    }

    public boolean isAcceptedWithoutTaskId() {
        return acceptedWithoutTaskId;
    }

    /** Why this outcome is not a success; {@code null} on success. */
    public String getReason() {
        return reason;
    }
}
