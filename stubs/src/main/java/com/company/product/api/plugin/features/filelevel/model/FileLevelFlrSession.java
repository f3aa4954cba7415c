// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.filelevel.model;

import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.filelevel.call.FileLevelOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.misc.GenericException;

public interface FileLevelFlrSession {
    FileLevelOpenResult open(FlrOpenRequest request) throws GenericException;

    FlrListResult list(ListRequest request) throws GenericException;

    FlrSearchResult search(FlrSearchRequest request) throws GenericException;

    void download(FileLevelDownloadRequest request) throws GenericException;

    <T extends SessionRecoveryRequest> void recover(T request) throws GenericException;

    void close();
}
