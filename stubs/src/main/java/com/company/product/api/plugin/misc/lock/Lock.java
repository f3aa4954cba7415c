// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc.lock;

import java.util.concurrent.Semaphore;

/**
 * An exclusive lock shared by the jobs that use one resource (such as a transporter VM); it is
 * not bound to the thread that took it.
 */
public class Lock {
    private final transient Semaphore semaphore = new Semaphore(1);

    public void lock() throws LockException {
        try {
            semaphore.acquire();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new LockException("Interrupted while waiting for the lock", ex);
        }
    }

    /**
     * Releases the lock; releasing a lock that is not taken does nothing.
     */
    public synchronized void unlock() {
        if (0 == semaphore.availablePermits()) {
            semaphore.release();
        }
    }
}
