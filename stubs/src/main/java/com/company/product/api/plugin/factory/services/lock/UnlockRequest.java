// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.lock;

import com.company.product.api.plugin.factory.services.lock.call.LockHolder;

public class UnlockRequest {
    private final LockHolder lockHolder;

    public UnlockRequest(LockHolder lockHolder) {
        this.lockHolder = lockHolder;
    }

    public LockHolder getLockHolder() {
        return lockHolder;
    }
}
