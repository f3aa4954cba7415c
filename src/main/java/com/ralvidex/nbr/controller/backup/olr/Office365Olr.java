/*
 * Defines the contract for one Office 365 item-level-restore entry type: open, list, search,
 * detail, download and recover against a session. It also declares hooks that turn a handler's
 * collected data into results. Their defaults let an implementation leave parts out: getHandler
 * and getDetailResult throw UnsupportedOperationException naming the entry type, getResult returns
 * an empty list and getTotal returns 0. The one-argument getHandler delegates with a null progress
 * listener, so implementations only need to override the two-argument form.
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

    default T getHandler(String id){
        return getHandler(id, null);
    }

    default T getHandler(String id, ItemProgressListener progress){
        throw new UnsupportedOperationException("Not supported for " + getEntryType());
    }

    OlrOpenResult open(Office365OlrSessionImpl session, Transporter source, String requestId, OlrOpenRequest openRequest) throws ActionException;

    OlrListResult list(Office365OlrSessionImpl session, Transporter source, ListRequest request) throws GenericException;

    OlrSearchResult search(Office365OlrSessionImpl session, Transporter source, OlrSearchRequest request) throws GenericException;

    OlrCollectExtendedInfoResult detail(Office365OlrSessionImpl session, Transporter source,
                                        OlrCollectExtendedInfoRequest request) throws GenericException;

    void download(Office365OlrSessionImpl session, Transporter destination, OlrDownloadRequest request) throws GenericException;

    /**
     * Receives the filter, the action and the starting offset; with this default, open, list and
     * search in AbstractOffice365Olr return no items.
     */
    default List<ApplicationItem> getResult(ListRequest.FILTER filter, T handler, OlrAction action, int start) {
        return Collections.emptyList();
    }

    default ApplicationItemExtendedInfo getDetailResult(T handler){
        throw new UnsupportedOperationException("Not supported for " + getEntryType());
    }

    <S extends SessionRecoveryRequest> void recover(Office365OlrSessionImpl session, S request) throws GenericException;

    /**
     * A total of 0 lets callers fall back to the item count, as list does with Math.max.
     */
    default int getTotal(T handler){return 0;}

}
