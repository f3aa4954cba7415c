// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;

import java.util.List;

public interface FileIndexingProgressListener {
    void consumeDiskIndex(String diskUuid, List<FileIndexingObject> objects);

    void reportProgress(long millis, int count);

    void complete();

    void fail(String error);
}
