// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.vss;

import com.company.product.api.plugin.misc.Credential;

/** Freezes and thaws the applications of a Windows guest (VSS) through the director. */
public interface QuiescingService {
    void freeze(Credential credential) throws QuiescingServiceException;

    void unFreeze(Credential credential) throws QuiescingServiceException;
}
