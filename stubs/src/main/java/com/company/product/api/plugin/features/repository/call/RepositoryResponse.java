// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

public class RepositoryResponse {
    private RepositoryConstants.REPOSITORY_CALL_ERROR error;
    private boolean retry;

    public RepositoryResponse() {
    }

    public RepositoryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        this.error = error;
    }

    public RepositoryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error, boolean retry) {
        this.error = error;
        this.retry = retry;
    }

    public RepositoryConstants.REPOSITORY_CALL_ERROR getError() {
        return error;
    }
}
