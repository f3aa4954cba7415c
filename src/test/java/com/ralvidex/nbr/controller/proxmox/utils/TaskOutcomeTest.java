package com.ralvidex.nbr.controller.proxmox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TaskOutcomeTest {

    @Test
    void outcomesTellSuccessStateAndReason() {
        TaskOutcome accepted = TaskOutcome.acceptedWithoutTaskId();
        assertTrue(accepted.isSuccess());
        assertNull(accepted.getUpId());
        assertNull(accepted.getReason());

        TaskOutcome failed = TaskOutcome.failed("UPID:1", "  ");
        assertFalse(failed.isSuccess());
        assertEquals(TaskOutcome.STATE.COMPLETED, failed.getState());
        assertEquals("task \"UPID:1\" did not report an exit status", failed.getReason());

        TaskOutcome timedOut = TaskOutcome.timedOut("UPID:2", 150);
        assertEquals(TaskOutcome.STATE.TIMED_OUT, timedOut.getState());
        assertEquals("task \"UPID:2\" is still running on the host after 2 minute(s)", timedOut.getReason());

        assertEquals(TaskOutcome.STATE.UNAVAILABLE, TaskOutcome.unavailable("UPID:3").getState());
        assertEquals("command \"qm unlock 101\" failed: no such VM", TaskOutcome.commandFailed("qm unlock 101", "no such VM").getReason());
        assertEquals("the host rejected the request without a reason", TaskOutcome.rejected(null).getReason());
    }

    @Test
    void reasonsAreOneLineAndCapped() {
        assertEquals("VM is locked (backup)", TaskOutcome.failed("UPID:1", "VM is\n\tlocked   (backup)\n").getReason());
        String reason = TaskOutcome.rejected("x".repeat(500)).getReason();
        assertEquals(TaskOutcome.MAX_REASON_CHARS, reason.length());
        assertTrue(reason.endsWith("x..."));
        assertEquals(300, TaskOutcome.sanitize("y".repeat(300)).length());
        assertFalse(TaskOutcome.sanitize("y".repeat(300)).endsWith("..."));
    }
}
