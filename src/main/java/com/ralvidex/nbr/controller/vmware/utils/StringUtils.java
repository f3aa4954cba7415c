/*
 * String helpers for vSphere work: turning VM names into datastore folder names within per-host
 * length limits, percent-escaping names for '/', '\' and '%', and building https SDK and datastore
 * file URLs. They also quote lines for a free ESXi shell and parse datastore paths, disk labels
 * and hardware versions. buildVmFsName compares the API version and type constants with caller
 * strings by exact equality. All methods are static and share only the two fixed character lists.
 */
package com.ralvidex.nbr.controller.vmware.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class StringUtils {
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
    public static final String VMWARE_API_8_0_2 = "8.0.2.0";
    public static final String VMWARE_VIRTUAL_CENTER = "VirtualCenter";
    public static final String VMWARE_SSH = "SSH";
    // VCenter(80), ESX 4.1 (32), ESX 5.0(31)
    private static final int VCENTER_FOLDERNAME_LIMIT = 80;
    private static final int ESX_FOLDERNAME_LIMIT_4_1 = 32;
    private static final int ESX_FOLDERNAME_LIMIT_5_0 = 31;

    /**
     * Characters that are always replaced by '_' in folder names, whatever the host.
     */
    private static final ArrayList<Character> CHARACTERS_TO_UNDERSCORE = new ArrayList<>(6);
    static {
        StringUtils.CHARACTERS_TO_UNDERSCORE.add('*');
        StringUtils.CHARACTERS_TO_UNDERSCORE.add('=');
        StringUtils.CHARACTERS_TO_UNDERSCORE.add(':');
        StringUtils.CHARACTERS_TO_UNDERSCORE.add('|');
        StringUtils.CHARACTERS_TO_UNDERSCORE.add('?');
        StringUtils.CHARACTERS_TO_UNDERSCORE.add('"');
    }

    /**
     * Characters that, for API 4.1 or SSH access, are grouped into runs and Base64 encoded instead
     * of copied.
     */
    private static final ArrayList<Character> CHARACTERS_TO_BASE64 = new ArrayList<>(13);
    static {
        StringUtils.CHARACTERS_TO_BASE64.add('/');
        StringUtils.CHARACTERS_TO_BASE64.add('~');
        StringUtils.CHARACTERS_TO_BASE64.add('`');
        StringUtils.CHARACTERS_TO_BASE64.add('!');
        StringUtils.CHARACTERS_TO_BASE64.add('#');
        StringUtils.CHARACTERS_TO_BASE64.add('$');
        StringUtils.CHARACTERS_TO_BASE64.add('%');
        StringUtils.CHARACTERS_TO_BASE64.add('^');
        StringUtils.CHARACTERS_TO_BASE64.add('&');
        StringUtils.CHARACTERS_TO_BASE64.add('+');
        StringUtils.CHARACTERS_TO_BASE64.add('{');
        StringUtils.CHARACTERS_TO_BASE64.add('}');
        StringUtils.CHARACTERS_TO_BASE64.add(';');
        StringUtils.CHARACTERS_TO_BASE64.add('@');
        StringUtils.CHARACTERS_TO_BASE64.add(']');
        StringUtils.CHARACTERS_TO_BASE64.add('[');
        StringUtils.CHARACTERS_TO_BASE64.add('\\');
    }

    /**
     * Wraps the UTF-8 bytes of a run in '+' ... '-' using URL-safe Base64 without padding, so "/"
     * becomes "+Lw-". UTF-8 is a required charset, so the empty catch is not reached.
     */
    private static void appendBase64(StringBuilder builder, String original) {
        try {
            builder.append('+')
                    .append(Base64.encodeBase64URLSafeString(original.getBytes("UTF-8")))
                    .append('-');
        } catch (UnsupportedEncodingException e) { }
    }

    /**
     * Walks the name once, collecting consecutive CHARACTERS_TO_BASE64 into one run, which the
     * next other character or the end of the name flushes, then truncates. Example on ESX 4.1: in
     * "a/b:c", 'a' is copied, the run "/" is flushed as "+Lw-" when 'b' arrives, and ':' becomes
     * '_'. The result "a+Lw-b_c" has 8 characters, under the 32 limit.
     */
    public static String buildVmFsName(String vmName, String apiVersion, String apiType) {
        StringBuilder base64 = null;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < vmName.length(); i++) {
            // A literal '+' is in the encoded set, so on these hosts "a+b" becomes "a+Kw-b".
            if ((apiVersion.equals(StringUtils.VMWARE_API_4_1) || apiType.equals(StringUtils.VMWARE_SSH))
                    && StringUtils.CHARACTERS_TO_BASE64.contains(vmName.charAt(i))) {
                if (null == base64) {
                    base64 = new StringBuilder();
                }
                base64.append(vmName.charAt(i));
            } else {
                if (null != base64) {
                    appendBase64(builder, base64.toString());
                    base64 = null;
                }
                if (StringUtils.CHARACTERS_TO_UNDERSCORE.contains(vmName.charAt(i))) {
                    builder.append('_');
                } else {
                    builder.append(vmName.charAt(i));
                }
            }
        }
        if (null != base64) {
            appendBase64(builder, base64.toString());
        }
        String folder = builder.toString();
        int length = folder.length();
        // VirtualCenter is tested first, so its 80-character limit applies whatever the version.
        // The limit counts encoded characters and may cut inside a '+...-' group.
        if (apiType.equals(StringUtils.VMWARE_VIRTUAL_CENTER)) {
            length = length < VCENTER_FOLDERNAME_LIMIT ? length : VCENTER_FOLDERNAME_LIMIT;
        } else {
            if (apiVersion.equals(StringUtils.VMWARE_API_4_1)) {
                length = length < ESX_FOLDERNAME_LIMIT_4_1 ? length : ESX_FOLDERNAME_LIMIT_4_1;
            } else {
                length = length < ESX_FOLDERNAME_LIMIT_5_0 ? length : ESX_FOLDERNAME_LIMIT_5_0;
            }
        }
        return folder.substring(0, length);
    }

    public static String buildVmNvramName(String vmName, String apiVersion, String apiType) {
        // The suffix is added after truncation, so the result can be 6 characters over the folder
        // limit.
        return buildVmFsName(vmName, apiVersion, apiType) + ".nvram";
    }
    
    /**
     * Also escapes '%' so that unescapeUrlChars restores the input exactly: a literal "a%2fb"
     * becomes "a%252fb" and decodes back to "a%2fb", not "a/b".
     */
    public static String escapeUrlChars(String url){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < url.length(); i++){
            switch (url.charAt(i)){
                case '/':
                    builder.append("%2f");
                    break;
                case '\\':
                    builder.append("%5c");
                    break;
                case '%':
                    builder.append("%25");
                    break;
                default:
                    builder.append(url.charAt(i));
                    break;
            }
        }
        return builder.toString();
    }
    
    /**
     * Accepts upper or lower hex case, though escapeUrlChars emits lower case; other %xx sequences
     * are copied unchanged.
     */
    public static String unescapeUrlChars(String val){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < val.length(); i++){
            if ('%' != val.charAt(i)){
                builder.append(val.charAt(i));
            }else{
                // a '%' too close to the end is kept as a literal character
                String token = val.substring(i, Math.min(i + 3, val.length()));
                switch (token){
                    case "%2f":
                    case "%2F":
                        builder.append('/');
                        // Skips the two hex digits; the loop's own increment passes the '%'.
                        i += 2;
                        break;
                    case "%5C":
                    case "%5c":
                        builder.append('\\');
                        i += 2;
                        break;
                    case "%25":
                        builder.append('%');
                        i += 2;
                        break;
                    default:
                        builder.append(val.charAt(i));
                        break;
                }
            }
        }
        return builder.toString();
    }

    /**
     * Closes the single quote, adds an escaped quote and reopens it, for use inside a
     * single-quoted shell string: it's becomes it'\''s. Null is returned as null.
     */
    public static String escapeAttributeForFreeEsxi(String line) {
        if (line != null && line.contains("'")) {
            line = line.replace("'", "'\\''");
        }
        return line;
    }

    public static String serviceUrl(String host, Integer port) {
        // The ###### pattern has no grouping separator, so port 8443 renders as "8443", not
        // "8,443".
        return MessageFormat.format("https://{0}:{1,number,######}/sdk", host, port);
    }

    public static String fileUrl(String host, Integer port, String datacenterName, String datastoreName, String
            path) {
        try {
            // Path, datacenter and datastore are form-encoded, so spaces become '+' and '/' in the
            // path becomes %2F. The unencoded fallback runs only if the UTF-8 charset were
            // missing.
            return MessageFormat.format("https://{0}:{1,number,######}/folder/{2}?dcPath={3}&dsName={4}", host, port, URLEncoder.encode(path, "UTF-8"), URLEncoder.encode(datacenterName, "UTF-8"), URLEncoder.encode(datastoreName, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            return MessageFormat.format("https://{0}:{1,number,######}/folder/{2}?dcPath={3}&dsName={4}", host, port, path, datacenterName, datastoreName);
        }
    }

    public static String normalizeDiskLabel(String label) {
        // Keeps the text from the last space on, including that space: "Hard disk 1" gives " 1". A
        // label without spaces is returned whole.
        int pos = label.lastIndexOf(' ');
        if (pos == -1) {
            return label;
        }
        return label.substring(pos);
    }
    
    /**
     * Takes the name between a leading '[' and the first ']', so "[ds1] vm/vm.vmx" gives "ds1".
     * Without ']' the rest of the path is returned, and null or empty input gives "".
     */
    public static String extractDatastoreName(String path) {
        if (null == path || path.isEmpty()){
            return "";
        }
        if (path.startsWith("[")){
            path = path.substring(1);
        }
        if (path.contains("]")){
            path = path.substring(0, path.indexOf(']'));
        }
        return path;
    }

    /**
     * Strips "vmx-0" or "vmx-": "vmx-07" gives 7 and "vmx-13" gives 13. An empty string gives 7,
     * and any other non-numeric text throws NumberFormatException.
     */
    public static int numericHardwareVersion(String version) {
        if (version.startsWith("vmx-0")) {
            version = version.substring(5);
        } else if (version.startsWith("vmx-")) {
            version = version.substring(4);
        } else if (version.isEmpty()) {
            return 7;
        }
        return Integer.parseInt(version);
    }

    public static boolean isNullOrEmpty(String input) {
        return input==null || input.isEmpty();
    }
}
