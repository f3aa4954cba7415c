/*
 * ActionException whose failure reason is always ISCSI_TARGET_MOUNTED.
 */
package com.ralvidex.nbr.controller.execution;

public class MountActionException extends ActionException {
    public MountActionException() {
        super(FailureReason.ISCSI_TARGET_MOUNTED);
    }
}
