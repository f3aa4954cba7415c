// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr;

import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.misc.GenericException;

public interface FlrSession {
    FlrOpenResult open(FlrOpenRequest request) throws GenericException;

    FlrListResult list(ListRequest request) throws GenericException;

    FlrSearchResult search(FlrSearchRequest request) throws GenericException;

    void download(FlrDownloadRequest request) throws GenericException;

    void exportToShare(FlrExportRequest request) throws GenericException;

    OlrSession createOlrSession(FlrOpenApplicationSessionRequest request) throws GenericException;

    void close();
}
