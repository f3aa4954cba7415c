/*
 * Makes VM names safe for datastore folders, escapes and unescapes a few URL characters, builds
 * vSphere SDK and datastore file URLs, and parses datastore names, disk labels and hardware
 * version strings. Every method is static and stateless and can be called in any order.
 * buildVmFsName is the core: it chooses its escaping and length limit from the API version and API
 * type strings it is given, and buildVmNvramName reuses it. The character lists are filled once in
 * static initializers and are only read after that.
 */
package com.ralvidex.nbr.controller.physical.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class VmwareStringUtils {

    public static final String VMWARE_API_4_1 = "4.1";
    public static final String VMWARE_API_5_0 = "5.0";
    public static final String VMWARE_API_5_1 = "5.1";
    public static final String VMWARE_API_5_5 = "5.5";
    public static final String VMWARE_API_6_0 = "6.0";
    public static final String VMWARE_API_6_5 = "6.5";
    public static final String VMWARE_API_6_7 = "6.7";
    public static final String VMWARE_API_7_0 = "7.0.0.0";
    public static final String VMWARE_API_7_0_1 = "7.0.1.0";
    public static final String VMWARE_API_7_0_2 = "7.0.2.0";
    public static final String VMWARE_API_7_0_3 = "7.0.3.0";
    public static final String VMWARE_API_8_0_0 = "8.0.0.0";
    public static final String VMWARE_API_8_0_1 = "8.0.1.0";

    /**
     * API type values. VirtualCenter selects the 80-character name limit, and SSH turns on Base64
     * encoding of special characters whatever the version is.
     */
    public static final String VMWARE_VIRTUAL_CENTER = "VirtualCenter";
    public static final String VMWARE_SSH = "SSH";

    /**
     * Maximum folder name lengths, applied after escaping. The API type is checked before the
     * version, so a 4.1 version under VirtualCenter still gets 80.
     */
    private static final int VCENTER_FOLDERNAME_LIMIT = 80;
    private static final int ESX_FOLDERNAME_LIMIT_4_1 = 32;
    private static final int ESX_FOLDERNAME_LIMIT_5_0 = 31;

    /**
     * These characters become '_' one for one in every mode, so they never change the length of
     * the name.
     */
    private static final ArrayList<Character> CHARACTERS_TO_UNDERSCORE;

    static {
        CHARACTERS_TO_UNDERSCORE = new ArrayList<>(6);
        CHARACTERS_TO_UNDERSCORE.add('*');
        CHARACTERS_TO_UNDERSCORE.add('=');
        CHARACTERS_TO_UNDERSCORE.add(':');
        CHARACTERS_TO_UNDERSCORE.add('|');
        CHARACTERS_TO_UNDERSCORE.add('?');
        CHARACTERS_TO_UNDERSCORE.add('\"');
    }

    /**
     * These characters are gathered into runs and Base64-encoded, but only when the version is 4.1
     * or the type is SSH; in every other case they are copied unchanged.
     */
    private static final ArrayList<Character> CHARACTERS_TO_BASE64;

    static {
        CHARACTERS_TO_BASE64 = new ArrayList<>(13);
        CHARACTERS_TO_BASE64.add('/');
        CHARACTERS_TO_BASE64.add('~');
        CHARACTERS_TO_BASE64.add('`');
        CHARACTERS_TO_BASE64.add('!');
        CHARACTERS_TO_BASE64.add('#');
        CHARACTERS_TO_BASE64.add('$');
        CHARACTERS_TO_BASE64.add('%');
        CHARACTERS_TO_BASE64.add('^');
        CHARACTERS_TO_BASE64.add('&');
        CHARACTERS_TO_BASE64.add('+');
        CHARACTERS_TO_BASE64.add('{');
        CHARACTERS_TO_BASE64.add('}');
        CHARACTERS_TO_BASE64.add(';');
        CHARACTERS_TO_BASE64.add('@');
        CHARACTERS_TO_BASE64.add(']');
        CHARACTERS_TO_BASE64.add('[');
        CHARACTERS_TO_BASE64.add('\\');
    }

    /**
     * Frames the encoded run as '+' + encoding + '-'. The URL-safe alphabet without padding keeps
     * '/' out of the output. UTF-8 is a charset every Java platform must support, so the empty
     * catch is not reached in practice.
     */
    private static void appendBase64(StringBuilder out, String from) {
        try {
            out.append('+').append(Base64.encodeBase64URLSafeString(from.getBytes("UTF-8"))).append('-');
        } catch (UnsupportedEncodingException ignore) {
        }
    }

    /**
     * Runs of consecutive encodable characters are buffered in unsafePart, so "a//b" gives one
     * encoded block for "//" rather than two. For example, with type SSH, "a//b*c" becomes "a+",
     * then the encoding of "//", then "-b_c".
     */
    public static String buildVmFsName(String name, String apiVersion, String apiType) {
        StringBuilder unsafePart = null;
        StringBuilder safeName = new StringBuilder();

        for (int i = 0; i < name.length(); i++) {
            if ((apiVersion.equals(VMWARE_API_4_1) || apiType.equals(VMWARE_SSH)) && CHARACTERS_TO_BASE64.contains(name.charAt(i))) {
                if (null == unsafePart) {
                    unsafePart = new StringBuilder();
                }
                unsafePart.append(name.charAt(i));
            } else {
                // A character that needs no encoding first flushes the pending run, so the encoded
                // block keeps its place before that character.
                if (null != unsafePart) {
                    appendBase64(safeName, unsafePart.toString());
                    unsafePart = null;
                }
                if (CHARACTERS_TO_UNDERSCORE.contains(name.charAt(i))) {
                    safeName.append('_');
                } else {
                    safeName.append(name.charAt(i));
                }
            }
        }
        // Flushes a run that reaches the end of the name, for example a name that ends in "#".
        if (null != unsafePart) {
            appendBase64(safeName, unsafePart.toString());
        }

        // Truncation comes after escaping, so the added '+', '-' and Base64 characters count
        // toward the limit. For example, a 40-character escaped name on a 5.x host that is not
        // VirtualCenter is cut to its first 31 characters.
        String cut = safeName.toString();
        int prefixLen = cut.length();
        if (apiType.equals(VMWARE_VIRTUAL_CENTER)) {
            prefixLen = prefixLen < VCENTER_FOLDERNAME_LIMIT ? prefixLen : VCENTER_FOLDERNAME_LIMIT;
        } else if (apiVersion.equals(VMWARE_API_4_1)) {
            prefixLen = prefixLen < ESX_FOLDERNAME_LIMIT_4_1 ? prefixLen : ESX_FOLDERNAME_LIMIT_4_1;
        } else {
            prefixLen = prefixLen < ESX_FOLDERNAME_LIMIT_5_0 ? prefixLen : ESX_FOLDERNAME_LIMIT_5_0;
        }
        return cut.substring(0, prefixLen);
    }

    /**
     * The suffix is added after truncation, so the result can be up to six characters longer than
     * the folder limit.
     */
    public static String buildVmNvramName(String name, String apiVersion, String apiType) {
        return buildVmFsName(name, apiVersion, apiType) + ".nvram";
    }

    /**
     * Escapes only '/', '\' and '%'. Escaping '%' as well keeps literal percents apart from
     * escapes, so "a%2fb" becomes "a%252fb".
     */
    public static String escapeUrlChars(String in) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            switch (in.charAt(i)) {
                case '/':
                    out.append("%2f");
                    break;
                case '\\':
                    out.append("%5c");
                    break;
                case '%':
                    out.append("%25");
                    break;
                default:
                    out.append(in.charAt(i));
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Reverses escapeUrlChars and accepts either hex case. Tracing "a%252fb": "%25" gives '%' and
     * i skips two places, then "2fb" is copied as plain text, which gives back "a%2fb". An unknown
     * sequence such as "%20" keeps its '%' and scanning goes on from the next character, so it
     * stays "%20".
     */
    public static String unescapeUrlChars(String in) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            if ('%' != in.charAt(i)) {
                out.append(in.charAt(i));
            } else {
                String esc = in.substring(i, i+3);
                switch (esc) {
                    case "%2F":
                    case "%2f":
                        out.append('/');
                        i+=2;
                        break;
                    case "%5C":
                    case "%5c":
                        out.append('\\');
                        i+=2;
                        break;
                    case "%25":
                        out.append('%');
                        i+=2;
                        break;
                    default:
                        out.append(in.charAt(i));
                        break;
                }

            }
        }
        return out.toString();
    }

    /**
     * Uses the shell idiom for a quote inside a single-quoted string: close the quote, add an
     * escaped quote, and reopen it. For example, "it's" becomes "it'\''s". Null is returned as
     * null.
     */
    public static String escapeAttributeForFreeEsxi(String in) {
        String out = in;
        if (out != null && out.contains("'")) {
            out = out.replace("'", "'\\''");
        }
        return out;
    }

    /**
     * Turns every '/' into '_'. Null is returned as null.
     */
    public static String escapeSlashDiskId(String in) {
        String out = in;
        if (out != null && out.contains("/")) {
            out = out.replace("/" , "_");
        }
        return out;
    }

    /**
     * Turns every '_' back into '/', so a round trip through escapeSlashDiskId restores only ids
     * that had no '_' to begin with.
     */
    public static String revertSlashDiskId(String in) {
        String out = in;
        if (out != null && out.contains("_")) {
            out = out.replace("_" , "/");
        }
        return out;
    }

    public static String serviceUrl(String serverName, Integer serverPort) {
        return MessageFormat.format(
                "https://{0}:{1,number,######}/sdk", serverName, serverPort);
    }

    /**
     * URLEncoder applies form encoding, so a space in the path or names becomes '+' and '/'
     * becomes "%2F". The unencoded branch runs only if UTF-8 is not supported.
     */
    public static String fileUrl(String serverName, Integer serverPort, String datacenterPath, String datastoreName, String fsPath) {
        try {
            return MessageFormat.format(
                    "https://{0}:{1,number,######}/folder/{2}?dcPath={3}&dsName={4}",
                    serverName, serverPort, URLEncoder.encode(fsPath, "UTF-8"),
                    URLEncoder.encode(datacenterPath, "UTF-8"),
                    URLEncoder.encode(datastoreName, "UTF-8")
            );
        } catch (UnsupportedEncodingException ex) {
            return MessageFormat.format(
                    "https://{0}:{1,number,######}/folder/{2}?dcPath={3}&dsName={4}",
                    serverName, serverPort, fsPath, datacenterPath, datastoreName
            );
        }
    }

    /**
     * Returns the text from the last space onward, including that space, so "Hard disk 2" gives "
     * 2". A label with no space is returned unchanged.
     */
    public static String normalizeDiskLabel(String label) {
        int pos = label.lastIndexOf(' ');
        if (-1 == pos) {
            return label;
        }
        return label.substring(pos);
    }

    /**
     * Strips one leading '[' and cuts at the first ']', so "[ds1] vm/vm.vmx" gives "ds1". A string
     * with no brackets comes back whole, and null or empty gives "".
     */
    public static String extractDatastoreName(String from) {
        if (null == from || from.isEmpty()) {
            return "";
        }
        String name = from;
        if (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.contains("]")) {
            name = name.substring(0, name.indexOf(']'));
        }
        return name;
    }

    /**
     * "vmx-07" drops five characters and parses 7, "vmx-13" drops four and parses 13, and an empty
     * string gives 7. Any other text goes straight to Integer.parseInt, which throws
     * NumberFormatException if it is not a number.
     */
    public static int numericHardwareVersion(String in) {
        String version = in;
        if (version.startsWith("vmx-0")) {
            version = version.substring(5);
        } else if (version.startsWith("vmx-")) {
            version = version.substring(4);
        } else if (version.isEmpty()) {
            return 7;
        }
        return Integer.parseInt(version);
    }

}
