// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.management;

import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.plugins.aws.management.call.DestroySavepointsRequest;
import com.company.product.api.plugin.plugins.aws.management.call.DestroySavepointsResponse;

/** Management calls on an AWS account: removing savepoints and the objects that jobs left behind. */
public interface AwsManagementService extends SupportsVolatileObjectProcessing {

    DestroySavepointsResponse destroySavepoints(DestroySavepointsRequest request);
}
