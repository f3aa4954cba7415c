/*
 * Lets an implementer receive a batch of X.509 certificates in one call.
 */
package com.ralvidex.nbr.controller.remote;

import java.security.cert.X509Certificate;

public interface ICertifcateAware {
    void addCertificates(X509Certificate[] certs);
}
