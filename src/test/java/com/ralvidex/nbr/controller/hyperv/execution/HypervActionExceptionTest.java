package com.ralvidex.nbr.controller.hyperv.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException.HypervFailureReason;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.StoppedException;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanInventory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HypervActionExceptionTest {

    @AfterEach
    void clear() {
        WsmanInventory.clear();
    }

    private static HypervFailureReason hyperv(Throwable ex) {
        return ((HypervActionException) HypervActionException.translateHypervException(ex)).getHypervReason();
    }

    private static FailureReason reason(Throwable ex) {
        return HypervActionException.translateHypervException(ex).getReason();
    }

    @Test
    void resultCodesAndTheirMessagesChooseTheReason() {
        assertEquals(HypervFailureReason.VM_STATE, hyperv(new HypervException(32775, "Invalid state")));
        assertEquals(HypervFailureReason.RESOURCE_BUSY, hyperv(new HypervException(32774, "Busy")));
        assertEquals(HypervFailureReason.ALREADY_EXISTS, hyperv(new HypervException(32768, "The file already exists")));
        assertEquals(HypervFailureReason.NO_DISK_SPACE, hyperv(new HypervException(32768, "There is not enough space on the disk")));
        assertEquals(HypervFailureReason.TOO_MANY_SNAPHOTS,
                hyperv(new HypervException(32768, "The VM has reached the maximum limit of checkpoints")));
        assertEquals(HypervFailureReason.GENERIC, hyperv(new HypervException(32768, "Failed")));
        assertEquals(FailureReason.OS_QUIESCING_NOT_SUPPORTED,
                reason(new HypervException(32770, "Production checkpoints cannot be created for vm1")));
        assertEquals(FailureReason.NOT_SUPPORTED, reason(new HypervException(32770, "Not supported")));
        assertEquals(FailureReason.INVALID_ARGUMENT, reason(new HypervException(32773, "Invalid parameter")));

        // a busy or wrong-state host may be retried, a generic failure not
        assertFalse(HypervActionException.translateHypervException(new HypervException(32775, "Invalid state")).isCritical());
        assertTrue(HypervActionException.translateHypervException(new HypervException(32768, "Failed")).isCritical());
    }

    @Test
    void failuresWithoutACodeAreJudgedByTheirCause() {
        WsmanInventory.addHost("secure", HypervJavaConstants.HYPERV_VERSION.V2019, "admin", "secret");

        HypervException unreachable = assertThrows(HypervException.class, () -> new WsmanConnection("gone", 5985, "admin", "secret").open());
        assertEquals(HypervFailureReason.CONNECTION, hyperv(unreachable));
        HypervException denied = assertThrows(HypervException.class, () -> new WsmanConnection("secure", 5985, "admin", "wrong").open());
        assertEquals(HypervFailureReason.CREDENTIALS, hyperv(denied));
        assertEquals(HypervFailureReason.RESOURCE_NOT_FOUND, hyperv(WsmanConnection.notFound("Virtual machine vm1")));
        assertInstanceOf(StoppedActionException.class,
                HypervActionException.translateHypervException(new HypervException(new StoppedException("stopped"))));

        ActionException translated = HypervActionException.translateHypervException(new HypervException(32774, "Busy"));
        assertSame(translated, HypervActionException.translateHypervException(translated));
    }
}
