/*
 * Declares the per-entry-type strategy that Office365OlrSessionImpl hands its open, list, search,
 * detail, download and recover calls to, passing itself and a Transporter each time. The type
 * parameter T is the I/O handler an implementation creates per request and later reads results
 * from. The default members make a handler-less implementation fail fast: getHandler and
 * getDetailResult throw UnsupportedOperationException naming the entry type, while getResult
 * yields no items and getTotal yields zero.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.util.Collections;
import java.util.List;

public interface Office365Olr<T extends ExtendedIoHandler> {
    JavaProtocolExtender.EntryType getEntryType();

    /**
     * Passes a null progress listener, so the two-argument override decides what a handler does
     * without one.
     */
    default T getHandler(String requestId) {
        return getHandler(requestId, null);
    }

    /**
     * Implementations such as Office365OlrGroup and Office365OneDriveOlr override this to build a
     * new handler on each call; without an override every request for this entry type fails here.
     */
    default T getHandler(String requestId, ItemProgressListener itemProgressListener) {
        throw new UnsupportedOperationException("Not supported for " + getEntryType());
    }

    OlrOpenResult open(Office365OlrSessionImpl session, Transporter source, String requestId, OlrOpenRequest request) throws ActionException;

    OlrListResult list(Office365OlrSessionImpl session, Transporter source, ListRequest request) throws GenericException;

    OlrSearchResult search(Office365OlrSessionImpl session, Transporter source, OlrSearchRequest request) throws GenericException;

    OlrCollectExtendedInfoResult detail(Office365OlrSessionImpl session, Transporter source, OlrCollectExtendedInfoRequest request) throws GenericException;

    void download(Office365OlrSessionImpl session, Transporter source, OlrDownloadRequest request) throws GenericException;

    /**
     * Returns the immutable shared empty list, so a caller must copy it before adding items.
     */
    default List<ApplicationItem> getResult(ListRequest.FILTER filter, T handler, OlrAction openExchange) {
        return Collections.emptyList();
    }

    /**
     * Fails like getHandler, so detail requests need an override.
     */
    default ApplicationItemExtendedInfo getDetailResult(T handler) {
        throw new UnsupportedOperationException("Not supported for " + getEntryType());
    }

    <S extends SessionRecoveryRequest> void recover(Office365OlrSessionImpl session, S request) throws GenericException;

    /**
     * A zero total is the fallback for implementations whose handler reports no count.
     */
    default int getTotal(T handler) {
        return 0;
    }
}
