package com.ralvidex.nbr.controller.backup.execution;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.List;

import org.junit.jupiter.api.Test;

/** CommitBackupAction reports the committed state through the core's toBytesNoIntermediate. */
class CommittedStateTest {

    @Test
    void everyPlatformStateReportsItsBytesToTheCommit() {
        List<ExecutionState<?>> states = List.of(
                new com.ralvidex.nbr.controller.aws.state.ExecutionState(),
                new com.ralvidex.nbr.controller.nas.state.ExecutionState(),
                new com.ralvidex.nbr.controller.nutanix.state.ExecutionState(),
                new com.ralvidex.nbr.controller.vmware.state.ExecutionState(),
                new com.ralvidex.nbr.controller.hyperv.state.ExecutionState());
        for (ExecutionState<?> state : states) {
            assertNotNull(state.toBytesNoIntermediate(), state.getClass().getName());
        }
    }
}
