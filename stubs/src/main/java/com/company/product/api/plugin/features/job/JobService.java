// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job;

import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;

public interface JobService {
    ExtendedCallResult execute(ExecuteJobRequest request) throws GenericException;

    CallResult close(CloseJobRequest request) throws GenericException;

    CallResult cleanup(CleanupJobRequest request) throws GenericException;
}
