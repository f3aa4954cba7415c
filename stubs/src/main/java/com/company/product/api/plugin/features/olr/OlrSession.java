// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.misc.GenericException;

public interface OlrSession {
    OlrOpenResult open(OlrOpenRequest request) throws GenericException;

    OlrListResult list(ListRequest request) throws GenericException;

    OlrSearchResult search(OlrSearchRequest request) throws GenericException;

    void download(OlrDownloadRequest request) throws GenericException;

    OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException;

    void close();
}
