/*
 * Connects to an HTTPS endpoint, takes the X.509 certificate the server presents, and reduces its
 * public key to a SHA-256 hex string used as a pinned key.
 */
package com.ralvidex.nbr.controller.utils;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Hex;

public class EndpointUtils {

    /**
     * The cast throws ClassCastException for a non-HTTPS URL. The peer's own certificate comes
     * first in the returned array, so the loop normally returns it.
     */
    public static X509Certificate getCert(String endPoint) throws Exception {
        URL destinationURL = new URL(endPoint);
        HttpsURLConnection conn = (HttpsURLConnection)destinationURL.openConnection();
        conn.connect();

        Certificate[] certs = conn.getServerCertificates();
        for(Certificate cert: certs){
            if (cert instanceof X509Certificate) {
                return (X509Certificate)cert;
            }
        }

        throw new Exception("Not found");
    }

    public static String getPinnedKey(X509Certificate cert) throws NoSuchAlgorithmException {
        // Hashes the encoded SubjectPublicKeyInfo rather than the whole certificate, so a reissued
        // certificate with the same key keeps the same pin.
        byte[] publicKey = cert.getPublicKey().getEncoded();

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(publicKey, 0, publicKey.length);

        // Yields 64 lowercase hex characters.
        return Hex.encodeHexString(md.digest());
    }

    /**
     * Every failure is printed and turned into null, so callers must check the result for null.
     */
    public static String getPinnedKeyFromEndpoint(String endPoint) {
        try {
            X509Certificate cert = getCert(endPoint);
            return getPinnedKey(cert);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
