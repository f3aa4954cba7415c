// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.lock;

import com.company.product.api.plugin.factory.services.lock.call.LockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockResponse;

/** Named locks that the director holds for plug-ins, shared by all jobs. */
public interface PluginLockService {
    /** Takes the lock named in the request if it is free; the response tells whether it was taken. */
    LockResponse lock(LockRequest request);

    void unlock(UnlockRequest request);
}
