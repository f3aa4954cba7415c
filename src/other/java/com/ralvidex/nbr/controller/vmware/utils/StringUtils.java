/*
 * Static helpers that turn VM names into datastore folder and nvram file names, escape and
 * unescape path characters, and quote values for VM config lines and single-quoted shell text.
 * They also build HTTPS service and file URLs and parse datastore names and hardware versions. No
 * method keeps state: the two character lists are filled once by static initializers and only read
 * afterwards. buildVmNvramName is built on buildVmFsName, whose escaping and length limit are
 * chosen by comparing its arguments with VMWARE_API_4_1, VMWARE_SSH and VMWARE_VIRTUAL_CENTER.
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
    public static final String VMWARE_API_8_0_3 = "8.0.3.0";
    public static final String VMWARE_API_9_0_0 = "9.0.0.0";

    public static final String VMWARE_VIRTUAL_CENTER = "VirtualCenter";
    public static final String VMWARE_SSH = "SSH";

    /**
     * These are the longest folder names buildVmFsName returns. The VirtualCenter limit applies
     * whatever the version; otherwise the limit is 32 for API 4.1 and 31 for every other version.
     */
    private static final int VCENTER_FOLDERNAME_LIMIT = 80;
    private static final int ESX_FOLDERNAME_LIMIT_4_1 = 32;
    private static final int ESX_FOLDERNAME_LIMIT_5_0 = 31;

    /**
     * These characters are replaced by '_' in every mode. None of them also appears in
     * CHARACTERS_TO_BASE64, so the two lists never compete for a character.
     */
    private static final ArrayList<Character> CHARACTERS_TO_UNDERSCORE = new ArrayList<Character>(6);

    static {
        CHARACTERS_TO_UNDERSCORE.add('*');
        CHARACTERS_TO_UNDERSCORE.add('=');
        CHARACTERS_TO_UNDERSCORE.add(':');
        CHARACTERS_TO_UNDERSCORE.add('|');
        CHARACTERS_TO_UNDERSCORE.add('?');
        CHARACTERS_TO_UNDERSCORE.add('"');
    }

    /**
     * These characters are encoded only when apiVersion is 4.1 or apiType is SSH; in other modes
     * they pass through unchanged. Because '+' is in this list, in those modes a '+' in the output
     * always opens an encoded run.
     */
    private static final ArrayList<Character> CHARACTERS_TO_BASE64;
    static {
        CHARACTERS_TO_BASE64 = new ArrayList<Character>(13);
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
     * Wraps a run as '+', then the URL-safe Base64 of its UTF-8 bytes without padding, then '-'.
     */
    private static void appendBase64(StringBuilder builder, String original) {
        try {
            builder.append('+').append(Base64.encodeBase64URLSafeString(original.getBytes("UTF-8"))).append('-');
        } catch(java.io.UnsupportedEncodingException ex) {
        }
    }

    public static String buildVmFsName(String vmName, String apiVersion, String apiType) {
        StringBuilder base64 = null;
        StringBuilder builder = new StringBuilder();
        // Consecutive characters to encode are gathered in base64 and flushed as one block when a
        // plain character or the end of the name arrives. In SSH mode, for example, "a$#b" gives
        // "a", then "$#" as a single '+'...'-' block, then "b".
        for(int i = 0; i < vmName.length(); ++i) {
            if((apiVersion.equals(VMWARE_API_4_1) || apiType.equals(VMWARE_SSH)) && CHARACTERS_TO_BASE64.contains(vmName.charAt(i))) {
                if(null == base64) {
                    base64 = new StringBuilder();
                }
                base64.append(vmName.charAt(i));
            }
            else {
                if(null != base64) {
                    appendBase64(builder, base64.toString());
                    base64 = null;
                }
                // In every mode a character from CHARACTERS_TO_UNDERSCORE becomes '_', so "db:01"
                // turns into "db_01".
                if(CHARACTERS_TO_UNDERSCORE.contains(vmName.charAt(i))) builder.append('_');
                else builder.append(vmName.charAt(i));
            }
        }
        // Without this flush, a run of encoded characters that reaches the end of the name would
        // be lost.
        if(null != base64) {
            appendBase64(builder, base64.toString());
        }
        String folder = builder.toString();
        // For name file system restriction
        int length = folder.length();
        // Truncation happens after encoding, so a long name can cut a '+'...'-' block short. A
        // 100-character name gives 80 characters on VirtualCenter, 32 on an API 4.1 host and 31
        // otherwise. vmName and apiType must be non-null, since both are always dereferenced.
        if(apiType.equals(VMWARE_VIRTUAL_CENTER)) length = length < VCENTER_FOLDERNAME_LIMIT ? length : VCENTER_FOLDERNAME_LIMIT;
        else if(apiVersion.equals(VMWARE_API_4_1)) length = length < ESX_FOLDERNAME_LIMIT_4_1 ? length : ESX_FOLDERNAME_LIMIT_4_1;
        else length = length < ESX_FOLDERNAME_LIMIT_5_0 ? length : ESX_FOLDERNAME_LIMIT_5_0;
        return folder.substring(0, length);
    }

    public static String buildVmNvramName(String vmName, String apiVersion, String apiType) {
        // The suffix is added after truncation, so the result can exceed the folder limit by the
        // six characters of ".nvram".
        return buildVmFsName(vmName, apiVersion, apiType) + ".nvram";
    }

    public static String escapeUrlChars(String url) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            // Only these three characters are escaped, with lowercase hex. Escaping '%' as well
            // lets unescapeUrlChars restore the original: "%2f" becomes "%252f" and comes back as
            // "%2f".
            switch (url.charAt(i)) {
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

    public static String unescapeUrlChars(String val) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < val.length(); i++) {
            if ('%' != val.charAt(i)) {
                builder.append(val.charAt(i));
            } else {
//              Check if value is % hex format or its just %XY like in
//              df.-.425ac3015be721eb%252arr3_000001-delta.vmdk
                String token = i + 3 <= val.length() ? val.substring(i, i + 3) : "";
                switch (token) {
                    case "%5C":
                    case "%5c":
                        builder.append('\\');
                        i += 2;
                        break;
                    case "%2F":
                    case "%2f":
                        builder.append('/');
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

    public static String escapeAttributeForFreeEsxi(String line) {
        // Escape ticks for Esxi free restore
        if (line != null && line.contains("'")) {
            // Each quote becomes '\'' so that inside single-quoted shell text it closes the
            // string, adds an escaped quote and reopens it: it's becomes it'\''s. Null and
            // quote-free lines come back unchanged.
            return line.replace("'", "'\\''");
        }
        return line;
    }

    /**
     * Pipe replacement comes first, so the '|' of the later "|0A" and "|22" is not escaped again.
     * For example, a newline ends up as "|0A".
     */
    public static String escapeValueVmConfig(String value) {
        if(value != null) {
            // replaceAll takes a regular expression, so the pipe must be escaped. The replacement
            // strings hold no dollar sign or backslash, so they are copied literally.
            if (value.contains("|")) value = value.replaceAll("\\|", "|7C");
            if (value.contains("\n")) value = value.replaceAll("\n", "|0A");
            if (value.contains("\"")) value = value.replaceAll("\"", "|22");
        }
        return value;
    }

    public static String serviceUrl(String host, Integer port) {
        return MessageFormat.format("https://{0}:{1,number,######}/sdk", host, port);
    }

    public static String fileUrl(String host, Integer port, String datacenterName, String datastoreName, String path) {
        // URLEncoder form-encodes each part, so a slash in the path becomes %2F and a space
        // becomes '+': "vm/a b.vmx" gives "vm%2Fa+b.vmx". If encoding fails, the same URL is built
        // from the raw values.
        try {
            return MessageFormat.format(
                    "https://{0}:{1,number,######}/folder/{2}?dcPath={3}&dsName={4}",
                    host, port,
                    URLEncoder.encode(path, "UTF-8"),
                    URLEncoder.encode(datacenterName, "UTF-8"),
                    URLEncoder.encode(datastoreName, "UTF-8")
            );
        } catch (java.io.UnsupportedEncodingException ex) {
            return MessageFormat.format(
                    "https://{0}:{1,number,######}/folder/{2}?dcPath={3}&dsName={4}",
                    host, port,
                    path,
                    datacenterName,
                    datastoreName
            );
        }
    }

    public static String normalizeDiskLabel(String label) {
        // Keeps the text from the last space on, including that space: "Hard disk 2" gives " 2". A
        // label with no space is returned whole.
        int pos = label.lastIndexOf(' ');
        if(-1 == pos) return label;
        return label.substring(pos);
    }

    public static String extractDatastoreName(String path) {
        // The '[' is stripped before looking for ']', and anything from ']' on is cut: "[ds1]
        // vm/vm.vmx" gives "ds1". A path without brackets comes back whole, and null or empty
        // gives an empty string.
        if(null != path && !path.isEmpty()) {
            // '[isos2] ISO/ubuntu-14.04.1-server-amd64.iso'
            if(path.startsWith("[")) path = path.substring(1);
            if(path.contains("]")) path = path.substring(0, path.indexOf(']'));
        }
        else return "";
        return path;
    }

    public static int numericHardwareVersion(String version) {
        // The default value is 7
        if(version.startsWith("vmx-0")) version = version.substring(5);
        else if(version.startsWith("vmx-")) version = version.substring(4);
        else if(version.isEmpty()) return 7;
        // "vmx-13" gives 13, "vmx-07" gives 7, and "10" is parsed as is. Text that is not a number
        // after the prefix, including "vmx-" alone, throws NumberFormatException.
        return Integer.parseInt(version);
    }

    public static boolean isNullOrEmpty(String input){
        return input == null || input.isEmpty();
    }

}
