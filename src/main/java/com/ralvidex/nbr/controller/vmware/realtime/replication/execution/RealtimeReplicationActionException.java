/*
 * Wraps an unsuccessful JSON response as a critical ActionException with reason NESTED, keeping
 * the response's API error code and whether the journal service was the failing side.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.ralvidex.nbr.controller.execution.ActionException;

public class RealtimeReplicationActionException extends ActionException {

    private static final long serialVersionUID = 1l;

    private final Constants.ERROR apiError;
    /**
     * May be null; isJournalService() reads null as false.
     */
    private final Boolean isJournalService;

    /**
     * Uses the response's own error message as the exception message.
     */
    public RealtimeReplicationActionException(final AbstractJsonResponse response, final Boolean isJournalService) {
        this(response, response.getErrorMessage(), isJournalService);
    }


    public RealtimeReplicationActionException(final AbstractJsonResponse response, final String message, final Boolean isJournalService) {
        super(FailureReason.NESTED, message);
        // Every instance sets the inherited critical flag, whichever constructor is used.
        critical = true;
        // The error code is copied at construction, so the response need not be kept.
        this.apiError = response.getError();
        this.isJournalService = isJournalService;
    }

    public Constants.ERROR getApiError() {
        return apiError;
    }

    public boolean isJournalService() {
        return isJournalService == null ? false : isJournalService;
    }
}
