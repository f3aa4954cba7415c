/*
 * Turns an action's outcome into the call result the job interface reports, with a success flag, a
 * retry flag, a result code, a reason code and an optional event. It is built from a plain boolean
 * or from an ActionException. In the exception case, the event id and the exception's failure
 * reason choose the reason code. For some tape failures the event is also dropped. Getters only
 * return what the constructor fixed; getReasonInfo pairs the reason with the stored exception.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

public class ExtendedCallResultImpl implements ExtendedCallResult {
    protected boolean isSuccess;
    protected boolean canRetry;
    protected ActionException exception;
    protected PluginEventHolder event;
    protected REASON reason;
    protected RESULT result;

    /**
     * Boolean form: exception and event stay null, and retry is never allowed.
     */
    public ExtendedCallResultImpl(boolean success) {
        isSuccess = success;
        canRetry = false;
        reason = REASON.NONE;
        result = success ? RESULT.OK : RESULT.FAILED;
    }

    public ExtendedCallResultImpl(ActionException e) {
        this.exception = e;
        this.reason = REASON.NONE;

        // A null exception counts as success.
        if(null == e) {
            isSuccess = true;
            canRetry = false;
            result = RESULT.OK;
        } else {
            isSuccess = false;
            // Only non-critical failures may be retried.
            canRetry = false == e.isCritical();
            // A STOPPED failure reports RESULT.STOPPED unless a case below forces FAILED; any
            // other failure reports FAILED.
            result = e.getReason() == ActionException.FailureReason.STOPPED ? RESULT.STOPPED : RESULT.FAILED;
            event = e.getEvent();

            if(null != event) {
                // Event ids not listed here leave the reason NONE and keep the event.
                switch (event.getId()) {
                    case error17:
                    case error177:
                        reason = REASON.GENERIC_TRANSPORTER_ERROR;
                        break;
                    case error72:
                        reason = REASON.LAST_SAVEPOINT_CORRUPTED;
                        break;
                    case error228:
                    case error18:
                        // For these ids the reason is only set when the failure is a tape issue;
                        // otherwise the reason stays NONE and the result is left as chosen above.
                        if(e.getReason().isTapeIssue()){

                            if(e.getReason() == ActionException.FailureReason.TAPE_IS_FULL ||
                                    e.getReason() == ActionException.FailureReason.NO_DATA_DETECTED) {
                                reason = REASON.INCOMPLETE_BACKUP_WITH_FULL;
                                // The event is cleared, so getEvent returns null and the reason
                                // alone describes the failure.
                                event = null;
                            }
                            else if(e.getReason() == ActionException.FailureReason.TAPE_CARTRIDGE_PROTECTED) {
                                reason = REASON.INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED;
                                event = null;
                            }
                            else if(TapeUtils.isDriveBusyException(e)) {
                                // Drive busy keeps the event, unlike the full and write-protected
                                // cases.
                                reason = REASON.INCOMPLETE_BACKUP_WITH_DEVICE_BUSY;
                            }
                            else {
                                reason = REASON.INCOMPLETE_BACKUP;
                            }

                            result = RESULT.FAILED;
                        }
                        break;
                    case error252:
                        reason = REASON.INCOMPLETE_BACKUP;
                        result = RESULT.FAILED;
                        break;

                }
            }
        }
    }


    @Override
    public boolean canRetry () {
        return canRetry;
    }

    @Override
    public PluginEventHolder getEvent () {
        return event;
    }

    @Override
    public ReasonInfo getReasonInfo () {
        // A new ReasonInfo is built on each call; exception is null on success or when the boolean
        // constructor was used.
        return new ReasonInfo(reason, exception);
    }

    @Override
    public RESULT getResult () {
        return result;
    }
}
