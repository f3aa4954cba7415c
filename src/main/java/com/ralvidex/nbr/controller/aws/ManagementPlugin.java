/*
 * Serves two AWS management calls: destroying a list of savepoints of one instance, and removing a
 * single leftover object chosen by its type. Each call runs between SetupPlugin and CleanupPlugin,
 * and cleanup sits in a finally block so it runs on every exit from the try. Each call builds its
 * own Ec2Service from the account info in the request, and neither keeps state between calls.
 */
package com.ralvidex.nbr.controller.aws;

import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.management.AwsManagementService;
import com.company.product.api.plugin.plugins.aws.management.call.DestroySavepointsRequest;
import com.company.product.api.plugin.plugins.aws.management.call.DestroySavepointsResponse;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Snapshot;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionException;

public class ManagementPlugin extends PluginBase implements AwsManagementService {
    @Override
    public DestroySavepointsResponse destroySavepoints(DestroySavepointsRequest request) {
        // Called before the try, so CleanupPlugin runs only once setup has returned.
        SetupPlugin();
        try {
            boolean success = true;
            Ec2Service ec2 = new Ec2Service(request.getAwsAccountInfo(), null);
            // An empty savepoint list skips the loop and the response reports success.
            for (String snapshot : request.getSavepointIds()) {
                // The destroy call comes before the && so it is never short-circuited, and every
                // savepoint is attempted after an earlier failure. Results true, false, true give
                // an overall false.
                success = Vm.destroySavepoint(request.getInstanceId(), snapshot, ec2) && success;
            }

            DestroySavepointsResponse result = new DestroySavepointsResponse();
            result.setSuccess(success);
            return result;
        } finally {
            CleanupPlugin();
        }
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        SetupPlugin();
        try {
            // Rejects missing or non-AWS endpoint info here, so the cast below cannot fail with a
            // ClassCastException.
            if (null == request.getEndpointInfo() || false == request.getEndpointInfo() instanceof AwsAccountInfo)
                throw new IllegalArgumentException();

            Ec2Service ec2 = new Ec2Service((AwsAccountInfo)request.getEndpointInfo(), null);
            // Each case checks the identifier prefix before deleting. Under SNAPSHOT, "snap-0abc"
            // passes and "vol-0abc" throws. IllegalArgumentException is unchecked and is not
            // caught by the ActionException clause, so it reaches the caller unwrapped.
            switch ((Constants.TYPE)request.getObjectType()) {
                case AMI:
                    if (false == request.getObjectIdentifier().startsWith("ami-"))
                        throw new IllegalArgumentException();

                    Vm.deregisterImage(request.getObjectIdentifier(), ec2);
                    break;
                case INSTANCE:
                    if (false == request.getObjectIdentifier().startsWith("i-"))
                        throw new IllegalArgumentException();
                    // A false return from the delete helper is turned into a GenericException, so
                    // callers see failure only as an exception.
                    if (false == Vm.delete(request.getObjectIdentifier(), ec2))
                        throw new GenericException("Failed");
                    break;
                case SNAPSHOT:
                    if (false == request.getObjectIdentifier().startsWith("snap-"))
                        throw new IllegalArgumentException();
                    if (false == Snapshot.delete(request.getObjectIdentifier(), ec2, null))
                        throw new GenericException("Failed");
                    break;
                case VOLUME:
                    if (false == request.getObjectIdentifier().startsWith("vol-"))
                        throw new IllegalArgumentException();
                    if (false == ec2.deleteVolume(request.getObjectIdentifier(), true))
                        throw new GenericException("Failed");
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        } catch (ActionException ex) {
            // Errors from the EC2 helpers are wrapped with their cause, so the interface only ever
            // surfaces GenericException for them.
            throw new GenericException("Failed", ex);
        } finally {
            CleanupPlugin();
        }
    }
}
