// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.metadata;

import java.security.cert.X509Certificate;
import java.util.List;

public interface ProductMetadataService {
    ProductMetadata getProductMetadata();

    X509Certificate getCACertificate();

    List<X509Certificate> getCerificatesFromChain() throws Exception;

    boolean isCACertificateRead();

    boolean isIntermCertificateRead();
}
