package com.ralvidex.nbr.controller.vmware.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult.REASON;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;

import org.junit.jupiter.api.Test;

/** How a failed VMware job tells the director whether and why it may be retried. */
class VmwareExtendedCallResultImplTest {

    private static ExtendedCallResult result(ActionException ex) {
        return new VmwareExtendedCallResultImpl(ex);
    }

    @Test
    void changeTrackingFailuresAreRetriedAsDifferentialErrors() {
        for (VmwareFailureReason reason : new VmwareFailureReason[] { VmwareFailureReason.CBT_FAILED, VmwareFailureReason.CBT_REQUIRES_RESET }) {
            ExtendedCallResult result = result(new VmwareActionException(reason));
            assertTrue(result.canRetry(), reason.name());
            assertEquals(REASON.HYPERVISOR_DIFFERENTIAL_ERROR, result.getReasonInfo().getReason(), reason.name());
        }
        ExtendedCallResult reset = result(new VmwareActionException(VmwareFailureReason.CBT_RESET_FAILED));
        assertFalse(reset.canRetry(), "a failed reset is not retried");
        assertEquals(REASON.HYPERVISOR_DIFFERENTIAL_ERROR, reset.getReasonInfo().getReason());
    }

    @Test
    void onlyAPoweredVmStateIsRetried() {
        ExtendedCallResult power = result(new VmwareActionException(VmwareFailureReason.VM_STATE).setHint("power"));
        assertTrue(power.canRetry());
        assertEquals(REASON.HYPERVISOR_DIFFERENTIAL_ERROR, power.getReasonInfo().getReason());

        ExtendedCallResult version = result(new VmwareActionException(VmwareFailureReason.VM_STATE).setHint("version"));
        assertFalse(version.canRetry());
        assertEquals(REASON.NONE, version.getReasonInfo().getReason());
        assertEquals(REASON.NONE, result(new VmwareActionException(VmwareFailureReason.VM_STATE)).getReasonInfo().getReason(),
                "no hint is no power state");
    }

    @Test
    void missingSavepointAndMissingDisksAreNamed() {
        ExtendedCallResult missing = result(new VmwareActionException(VmwareFailureReason.SNAPSHOT_MISSING));
        assertTrue(missing.canRetry());
        assertEquals(REASON.LAST_SAVEPOINT_MISSING, missing.getReasonInfo().getReason());

        assertEquals(REASON.SOURCE_DISK_MISSING,
                result(new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)).getReasonInfo().getReason());
        assertEquals(ExtendedCallResult.RESULT.FAILED, missing.getResult());
    }
}
