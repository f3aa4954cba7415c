package com.ralvidex.nbr.controller.vmware.execution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;

import org.junit.jupiter.api.Test;

/** Which snapshot failures let a backup retry without application-aware processing. */
class SnapshotSourceActionTest {

    @Test
    void onlyGuestQuiescingFailuresAllowASnapshotWithoutQuiescing() {
        assertTrue(SnapshotSourceAction.isQuiescingError(new ActionException(FailureReason.OS_QUIESCING_FAILED)));
        assertTrue(SnapshotSourceAction.isQuiescingError(new ActionException(FailureReason.OS_QUIESCING_NOT_SUPPORTED)));
        assertTrue(SnapshotSourceAction.isQuiescingError(new ActionException(FailureReason.VSS_SERVICE_UNAVAILABLE)));
        assertTrue(SnapshotSourceAction.isQuiescingError(new VmwareActionException(VmwareFailureReason.TOOLS_NOT_RUNNING)));
        assertTrue(SnapshotSourceAction.isQuiescingError(new VmwareActionException(VmwareFailureReason.TOOLS_OUT_UPDATE)));

        assertFalse(SnapshotSourceAction.isQuiescingError(new VmwareActionException(VmwareFailureReason.TOO_MANY_SNAPSHOT)));
        assertFalse(SnapshotSourceAction.isQuiescingError(new ActionException(FailureReason.INTERNAL_ERROR)));
    }
}
