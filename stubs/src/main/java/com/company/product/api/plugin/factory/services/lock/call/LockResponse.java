// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.lock.call;

public class LockResponse {
    private final LockHolder lockHolder;

    public LockResponse(LockHolder lockHolder) {
        this.lockHolder = lockHolder;
    }

    /** True when the lock was taken. */
    public boolean isSuccess() {
        return null != lockHolder;
    }

    public LockHolder getLockHolder() {
        return lockHolder;
    }
}
