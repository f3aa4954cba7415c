// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc.progress;

public interface ProgressListener {
    void report(int progress);
}
