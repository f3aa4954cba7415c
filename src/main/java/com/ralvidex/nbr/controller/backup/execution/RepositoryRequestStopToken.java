/*
 * Adapts a repository request to IStopToken, so each getStopFlag call reads the request's current
 * stopped state.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.features.repository.call.RepositoryRequest;
import com.ralvidex.nbr.controller.job.IStopToken;

public class RepositoryRequestStopToken
    implements IStopToken
{
    private RepositoryRequest request;

    public RepositoryRequestStopToken(RepositoryRequest request)
    {
        this.request = request;
    }

    @Override
    public Boolean getStopFlag()
    {
        return request.isStopped();
    }
}
