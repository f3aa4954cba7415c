/*
 * Computes and compares message digests of certificates and data blobs. fingerprint hashes a
 * certificate with SHA-256 for TRANSPORTER or SHA-1 otherwise and renders it as colon-separated
 * upper-case hex via encodeFingerprint, which decodeFingerprint reverses. The hash overloads
 * return null when the algorithm is unavailable, and checkHash and checkFingerprint recompute a
 * SHA-256 digest and compare it byte by byte with test.
 */
package com.ralvidex.nbr.controller.utils;

import com.google.protobuf.ByteString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public enum FingerprintType
    {
        TRANSPORTER, VMWARE,
    }

    /**
     * Each byte becomes two upper-case hex digits and every byte after the first is prefixed with
     * a colon, e.g. {0x0A, 0xFF} gives "0A:FF"; an empty array gives "".
     */
    public static String encodeFingerprint(byte[] fingerprint) {
        StringBuilder thumbprint = new StringBuilder();
        for (int i = 0; i < fingerprint.length; i++) {
            if (i != 0) {
                thumbprint.append(String.format(":%02X", fingerprint[i]));
            } else {
                thumbprint.append(String.format("%02X", fingerprint[i]));
            }
        }
        return thumbprint.toString();
    }

    /**
     * Strips colons and reads hex digit pairs, e.g. "0A:FF" becomes "0AFF" and then {0x0A, 0xFF};
     * with an odd digit count the last digit is dropped because the array holds len / 2 bytes.
     */
    public static byte[] decodeFingerprint(String strFingerprint) {
        strFingerprint = strFingerprint.replaceAll(":", "");

        int len = strFingerprint.length();
        byte[] fingerprint = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            fingerprint[i / 2] = (byte) ((Character.digit(strFingerprint.charAt(i), 16) << 4)
                    + Character.digit(strFingerprint.charAt(i + 1), 16));
        }
        return fingerprint;
    }

    public static String fingerprint(byte[] certificate, FingerprintType type) throws NoSuchAlgorithmException {
        // Any type other than TRANSPORTER, so VMWARE, uses SHA-1.
        MessageDigest md = MessageDigest.getInstance(type == FingerprintType.TRANSPORTER ? "SHA-256" : "SHA-1");
        md.update(certificate);
        return HashUtils.encodeFingerprint(md.digest());
    }

    /**
     * Always SHA-256 over raw bytes, so it only matches fingerprints produced for the TRANSPORTER
     * type; an unavailable algorithm yields false.
     */
    public static boolean checkFingerprint(byte[] certificate, byte[] fingerprint) {

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(certificate);
            return test(md.digest(), fingerprint);
        } catch (NoSuchAlgorithmException ex) {
            return false;
        }
    }

    /**
     * Returns null for an algorithm name the platform does not provide.
     */
    public static byte[] hash(byte[] blob, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(blob);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public static byte[] hash(byte[] blob) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(blob);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public static byte[] hash(ByteString blob) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(blob.asReadOnlyByteBuffer());
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Two nulls count as equal and a single null as unequal; otherwise lengths must match and
     * every byte must be equal.
     */
    public static boolean test(byte[] hash1, byte[] hash2) {
        if (null == hash1 || null == hash2) {
            return (hash1 == hash2);
        }
        if (hash1.length != hash2.length) {
            return false;
        }
        for (int i = 0; i < hash1.length; i++) {
            if (hash1[i] != hash2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null digest yields false even when the expected hash is also null, because test is never
     * reached.
     */
    public static boolean checkHash(byte[] blob, byte[] hash) {
        byte[] eval = HashUtils.hash(blob);
        if (null == eval) {
            return false;
        }
        return test(eval, hash);
    }

    public static boolean checkHash(ByteString blob, byte[] hash) {
        byte[] eval = HashUtils.hash(blob);
        if (null == eval) {
            return false;
        }
        return test(eval, hash);
    }
}
