/*
 * Holds the proxy's error message texts, a list grouping the socket-related ones, and SSH2
 * constants, along with SHA-256 certificate fingerprint helpers. fingerprint hashes a certificate
 * and renders the digest as colon-separated hex through encodeFingerprint. checkFingerprint hashes
 * a certificate and compares the raw digest byte by byte with an expected fingerprint through
 * test. Every field and method is static and the class keeps no mutable state.
 */
package com.ralvidex.proxy.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class Utils {
    
    public static final String SESSION_WASNOT_SUCCESFULLY_INITIALIZED = "Session wasn't succesfully initialized..."; 
    public static final String SESSION_WASNOT_CONNECTED = "Session wasn't connected...";
    public static final String SESSION_ISNOT_ACTIVE = "Session isn't active...";
    public static final String SESSION_WASNOT_PROPERLY_INITIALIZED = "Session wasn't properly initialized...";
    public static final String READ_OPERATION_WASNOT_SUCCESSFULL = "Read operation wasn't successfull...";
    public static final String READ_OPERATION_FINISHED_UNSUCCESSFULLY = "Read operation finished unsuccessfully...";
    public static final String EXCEPTION_DURING_READ_OPERATION = "Exception during read operation...";
    public static final String READ_OPERATION_WASNOT_DONE = "Read operation wasn't done...";
    public static final String UNEXPECTED_MESSAGE_FORMAT = "Unexpected message format...";
    public static final String PROXY_EMPTY_BUFFER = "Empty buffer...";
    public static final String WRITING_ATTEMPT_WASNOT_SUCCESSFUL = "Writing attempt wasn't successful...";
    public static final String INTERNAL_ERROR_OCCURS_DURING_WRITING_OPERATION = "Internal error occurs during writing operation...";
    public static final String WRITING_OPERATION_WASNOT_DONE = "Writing operation wasn't done...";
    public static final String WRITING_OPERATION_WASNOT_SUCCESSFUL = "Writing operation wasn't successful...";
    public static final String PROXY_UNABLE_TO_WRAP_MESSAGE = "Unable to wrap message...";
    public static final String CONNECTION_TO_PROXY_TRANSPORTER_WASNOT_SUCCESSFULL = "Connection to Proxy Transporter wasn't successfull...";
    public static final String UNABLE_TO_HANDLE_RESPONSE_FROM_PROXY_TRANSPORTER = "Unable to handle response from Proxy Transporter...";
    public static final String EXCEPTION_CATCHED_DURING_READING_PROXY_TRANPORTER_RESPONSE = "Exception catched during reading Proxy Transporter response...";
    public static final String PROXY_WRONG_RESPONSE_RECEIVED = "Wrong response received...";
    public static final String PROXY_RES_STATUS_COR = "Response status corrupted...";
    public static final String ERROR_DURING_ESTABLISHING_PROXY_CONNECTION_HAPPENED = "Error during establishing proxy connection happened...";
    public static final String LIST_OF_FILTERS_WASNOT_INITIALIZED_PROPERLY = "List of filters wasn't initialized properly...";
    
    /**
     * Groups the socket and transport error texts; it holds every message above except
     * SESSION_WASNOT_CONNECTED, SESSION_ISNOT_ACTIVE, SESSION_WASNOT_PROPERLY_INITIALIZED and
     * LIST_OF_FILTERS_WASNOT_INITIALIZED_PROPERLY. Arrays.asList returns a fixed-size list, so add
     * or remove throws UnsupportedOperationException, while set can still replace entries.
     */
    public static final List<String> PROXY_CONNECTION_SOCKET_ERRORS = Arrays.asList( SESSION_WASNOT_SUCCESFULLY_INITIALIZED,
                                                                                     READ_OPERATION_WASNOT_SUCCESSFULL,
                                                                                     READ_OPERATION_FINISHED_UNSUCCESSFULLY,
                                                                                     EXCEPTION_DURING_READ_OPERATION,
                                                                                     READ_OPERATION_WASNOT_DONE,
                                                                                     UNEXPECTED_MESSAGE_FORMAT,
                                                                                     PROXY_EMPTY_BUFFER,
                                                                                     WRITING_ATTEMPT_WASNOT_SUCCESSFUL,
                                                                                     INTERNAL_ERROR_OCCURS_DURING_WRITING_OPERATION,
                                                                                     WRITING_OPERATION_WASNOT_DONE,
                                                                                     WRITING_OPERATION_WASNOT_SUCCESSFUL,
                                                                                     PROXY_UNABLE_TO_WRAP_MESSAGE,
                                                                                     CONNECTION_TO_PROXY_TRANSPORTER_WASNOT_SUCCESSFULL,
                                                                                     UNABLE_TO_HANDLE_RESPONSE_FROM_PROXY_TRANSPORTER,
                                                                                     EXCEPTION_CATCHED_DURING_READING_PROXY_TRANPORTER_RESPONSE,
                                                                                     PROXY_WRONG_RESPONSE_RECEIVED,
                                                                                     PROXY_RES_STATUS_COR,
                                                                                     ERROR_DURING_ESTABLISHING_PROXY_CONNECTION_HAPPENED);
    /*
     * SSH2
     */
    public static final String SSH2_CHANNEL_IS_NOT_OPEN = "This SSH2 channel is not open";
    public static final String COULD_NOT_OPEN_CHANNEL = "Could not open channel";
    public static final String REMOTE_CONNECTION_TYPE_SSH2 = "SSH-2";    

    /**
     * Renders each byte as two uppercase hex digits, with a colon before every byte but the first;
     * e.g. the bytes 0x0A and -1 give "0A:FF", since the formatter treats a negative byte as its
     * unsigned value. An empty array yields an empty string.
     */
    public static String encodeFingerprint(byte[] fingerprint)
    {
        StringBuilder thumbprint = new StringBuilder();
        for (int i = 0; i < fingerprint.length; ++i)
        {
            if (i != 0)
            {
                thumbprint.append(String.format(":%02X", fingerprint[i]));
            }
            else
            {
                thumbprint.append(String.format("%02X", fingerprint[i]));
            }
        }
        return thumbprint.toString();
    }

    /**
     * Hashes the whole certificate encoding with SHA-256, so the result is 32 bytes printed as 95
     * characters: 32 hex pairs and 31 colons. Unlike checkFingerprint, it passes
     * NoSuchAlgorithmException on to the caller.
     */
    public static String fingerprint(byte[] certificate) throws NoSuchAlgorithmException
    {
        // A fresh MessageDigest is taken on each call, because digest instances hold running state
        // and are not meant to be shared between threads.
        MessageDigest md = MessageDigest.getInstance( "SHA-256" );
        md.update( certificate );
        return encodeFingerprint(md.digest());
    }

    /**
     * Expects the fingerprint as raw digest bytes, not the hex text that fingerprint returns; a
     * 32-byte array equal to the SHA-256 of the certificate yields true. A missing SHA-256
     * provider is reported as a mismatch instead of an error.
     */
    public static boolean checkFingerprint(byte[] certificate, byte[] fingerprint)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance( "SHA-256" );
            md.update( certificate );
            return test(md.digest(), fingerprint);
        }
        catch (NoSuchAlgorithmException ex)
        {
            return false;
        }
    }

    /**
     * Compares two byte arrays in full: different lengths fail at once, otherwise it returns false
     * at the first differing byte and true only after all bytes match.
     */
    private static boolean test(byte[] hash1, byte[] hash2)
    {
        if (null == hash1 || null == hash2)
        {
            // Reached when at least one array is null, so this is true only when both are null and
            // false when just one is.
            return hash1 == hash2;
        }
        if (hash1.length != hash2.length)
        {
            return false;
        }
        for (int i = 0; i < hash1.length; ++i)
        {
            if(hash1[i] != hash2[i])
            {
                return false;
            }
        }
        return true;
    }
}
