// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public class RepositoryLockDetail {
    private String message;

    private RepositoryLockDetail(String message) {
        this.message = message;
    }

    /**
     * Keeps the failure text that tells who holds the repository lock; no text gives no detail.
     */
    public static RepositoryLockDetail parse(String message) {
        if (null == message || message.isEmpty()) {
            return null;
        }
        return new RepositoryLockDetail(message);
    }
}
