// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc.progress;

public interface StopCheckCallback {
    boolean isStopped();
}
