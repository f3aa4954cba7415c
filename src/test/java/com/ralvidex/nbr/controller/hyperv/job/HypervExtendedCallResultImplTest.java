package com.ralvidex.nbr.controller.hyperv.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException.HypervFailureReason;

import org.junit.jupiter.api.Test;

class HypervExtendedCallResultImplTest {

    private static HypervExtendedCallResultImpl result(ActionException ex) {
        return new HypervExtendedCallResultImpl(ex);
    }

    @Test
    void hypervFailuresTellTheDirectorWhatToRetry() {
        for (HypervFailureReason cbt : new HypervFailureReason[] { HypervFailureReason.CBT_FAILED, HypervFailureReason.CBT_REQUIRES_RESET }) {
            HypervExtendedCallResultImpl result = result(new HypervActionException(cbt));
            assertEquals(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR, result.getReasonInfo().getReason());
            assertTrue(result.canRetry());
        }
        HypervExtendedCallResultImpl missing = result(new HypervActionException(HypervFailureReason.SNAPSHOT_MISSING));
        assertEquals(ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING, missing.getReasonInfo().getReason());
        assertTrue(missing.canRetry());

        assertEquals(ExtendedCallResult.REASON.SOURCE_DISK_MISSING,
                result(new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)).getReasonInfo().getReason());
        assertEquals(ExtendedCallResult.REASON.NONE,
                result(new HypervActionException(HypervFailureReason.VM_STATE)).getReasonInfo().getReason());
        assertEquals(ExtendedCallResult.RESULT.FAILED, result(new HypervActionException(HypervFailureReason.VM_STATE)).getResult());
    }
}
