/*
 * Builds the names and URLs used when working with VMware hosts. It turns VM names into datastore
 * folder and NVRAM names, Base64-encoding or underscoring awkward characters and cutting the
 * result to a length limit that depends on the API type and version. It also escapes and unescapes
 * three URL characters, quotes attribute values for a shell, and formats the SDK and datastore
 * file URLs. The remaining helpers parse disk labels, datastore names, hardware versions and
 * source ids. Every method is static and keeps no mutable state.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class StringUtils {

    /**
     * Versions are compared with String.equals, so only the exact text "4.1" switches on the older
     * naming rules.
     */
    public static final String VMWARE_API_4_1 = "4.1";
    public static final String VMWARE_API_5_0 = "5.0";
    public static final String VMWARE_API_5_1 = "5.1";
    public static final String VMWARE_API_5_5 = "5.5";
    public static final String VMWARE_API_6_0 = "6.0";
    public static final String VMWARE_API_6_5 = "6.5";
    public static final String VMWARE_API_6_7 = "6.7";
    public static final String VMWARE_API_7_0 = "7.0.0.0";

    public static final String VMWARE_VIRTUAL_CENTER = "VirtualCenter";
    public static final String VMWARE_SSH = "SSH";

    /**
     * Maximum folder-name lengths that buildVmFsName applies after encoding.
     */
    private static final int VCENTER_FOLDERNAME_LIMIT = 80;
    private static final int ESX_FOLDERNAME_LIMIT_4_1 = 32;
    private static final int ESX_FOLDERNAME_LIMIT_5_0 = 31;

    // characters that are base64 encoded in folder names
    private static final ArrayList<Character> CHARACTERS_TO_BASE64 = new ArrayList<Character>(13);

    static {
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

    // characters represented as an underscore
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
     * Wraps a run in '+' and '-' around URL-safe, unpadded Base64 of its UTF-8 bytes, so "/"
     * becomes "+Lw-". Because '+' is in the encode list, a literal '+' is never left in the output
     * to confuse a reader of these markers.
     */
    private static void appendBase64(StringBuilder sb, String vmName) {
        try {
            sb.append('+').append(Base64.encodeBase64URLSafeString(vmName.getBytes("UTF-8"))).append('-');
        } catch (UnsupportedEncodingException e) {
            // never happens
        }
    }

    /**
     * Creates a folder name for a vm
     */
    public static String buildVmFsName(String vmName, String apiVersion, String apiType) {
        // Holds the current run of consecutive characters to encode, so a run like "/#" becomes
        // one Base64 block instead of two.
        StringBuilder tempBuilder = null;
        StringBuilder vmFsNameBuilder = new StringBuilder();
        for (int i = 0; i < vmName.length(); i++) {
            // Encoding applies only for API 4.1 or SSH access. Otherwise these characters are
            // copied unchanged, since none of them is in the underscore list.
            if ((apiVersion.equals(VMWARE_API_4_1) || apiType.equals(VMWARE_SSH))
                    && CHARACTERS_TO_BASE64.contains((vmName.charAt(i)))) {
                if (null == tempBuilder) {
                    tempBuilder = new StringBuilder();
                }
                tempBuilder.append(vmName.charAt(i));
            } else {
                // An ordinary character ends the current run, which is flushed before that
                // character is written.
                if (null != tempBuilder) {
                    appendBase64(vmFsNameBuilder, tempBuilder.toString());
                    tempBuilder = null;
                }
                if (CHARACTERS_TO_UNDERSCORE.contains(vmName.charAt(i))) {
                    vmFsNameBuilder.append('_');
                } else {
                    vmFsNameBuilder.append(vmName.charAt(i));
                }
            }
        }
        // Flushes a run that reaches the end of the name; with API 4.1, "a/" becomes "a+Lw-".
        if (null != tempBuilder) {
            appendBase64(vmFsNameBuilder, tempBuilder.toString());
        }
        String result = vmFsNameBuilder.toString();
        int end = result.length();
        // apiType is checked first, so VirtualCenter gets 80 whatever the version. Only then is
        // 4.1 given 32, with 31 for everything else. The cut happens after encoding and can split
        // a Base64 block.
        if (apiType.equals(VMWARE_VIRTUAL_CENTER)) {
            end = (end < VCENTER_FOLDERNAME_LIMIT) ? end : VCENTER_FOLDERNAME_LIMIT;
        } else if (apiVersion.equals(VMWARE_API_4_1)) {
            end = (end < ESX_FOLDERNAME_LIMIT_4_1) ? end : ESX_FOLDERNAME_LIMIT_4_1;
        } else {
            end = (end < ESX_FOLDERNAME_LIMIT_5_0) ? end : ESX_FOLDERNAME_LIMIT_5_0;
        }
        return result.substring(0, end);
    }

    /**
     * Creates an NVRAM file name for a vm
     */
    public static String buildVmNvramName(String vmName, String apiVersion, String apiType) {
        // The suffix is added after truncation, so the result can be up to six characters longer
        // than the folder limit.
        return buildVmFsName(vmName, apiVersion, apiType) + ".nvram";
    }

    /**
     * Escapes the following characters in a string \ -> %5c % -> %25 / -> %2f
     */
    public static String escapeUrlChars(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            switch (name.charAt(i)) {
                case '%':
                    sb.append("%25");
                    break;
                case '\\':
                    sb.append("%5c");
                    break;
                case '/':
                    sb.append("%2f");
                    break;
                default:
                    sb.append(name.charAt(i));
                    break;
            }
        }
        return sb.toString();
    }

    public static String unescapeUrlChars(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            if ('%' != name.charAt(i)) {
                sb.append(name.charAt(i));

            } else {
                // A '%' within the last two characters makes substring throw
                // StringIndexOutOfBoundsException.
                String part = name.substring(i, i + 3);
                switch (part) {
                    case "%5c":
                    case "%5C":
                        i += 2;
                        sb.append('\\');
                        break;
                    case "%25":
                        i += 2;
                        sb.append('%');
                        break;
                    case "%2f":
                    case "%2F":
                        i += 2;
                        sb.append('/');
                        break;
                    // An unknown sequence such as "%41" keeps the '%' and carries on from the next
                    // character, so the output is unchanged.
                    default:
                        sb.append(name.charAt(i));
                        break;
                }
            }
        }
        return sb.toString();
    }

    public static String escapeAttributeForFreeEsxi(String attributeValue) {
        if (attributeValue != null && attributeValue.contains("'")) {
            // Uses the shell single-quote idiom: each quote closes the quoted text, adds an
            // escaped quote and reopens it, so it's becomes it'\''s. A null value is returned as
            // null.
            attributeValue = attributeValue.replace("'", "'\\''");
        }
        return attributeValue;
    }

    /**
     * Constructs a WS service URL
     */
    public static String serviceUrl(String host, Integer port) {
        return MessageFormat.format("https://{0}:{1,number,######}/sdk", new Object[]{host, port});
    }

    /**
     * Constructs server URL to access files on a datastore
     *
     * @param dcName  Datacenter name
     * @param dsName  Datastore name
     * @param dcPath  Path to file on datastore
     */
    public static String fileUrl(String host, Integer port, String dcName, String dsName, String dcPath) {
        try {
            // The file path fills the /folder/ segment and the datacenter name fills the dcPath
            // parameter, as the indexes show. URLEncoder uses form encoding, so spaces become '+'.
            return MessageFormat.format("https://{0}:{1,number,######}/folder/{2}?dcPath={3}&dsName={4}", new Object[]{
                    host, port, URLEncoder.encode(dcPath, "UTF-8"),
                    URLEncoder.encode(dcName, "UTF-8"),
                    URLEncoder.encode(dsName, "UTF-8")});
        } catch (UnsupportedEncodingException ex) {
            // Should never happen
            return MessageFormat.format("https://{0}:{1,number,######}/folder/{2}?dcPath={3}&dsName={4}", new Object[]{
                    host, port, dcPath, dcName, dsName});
        }

    }

    // Keeps the part from the last space on: 'Hard disk 1' -> ' 1'
    public static String normalizeDiskLabel(String unresolved) {
        // The result keeps the leading space, and a label with no space is returned whole.
        int spaceIdx = unresolved.lastIndexOf(' ');
        if (-1 == spaceIdx) {
            return unresolved;
        }
        return unresolved.substring(spaceIdx);
    }

    //  "[datastore0 STANDD] VM/VM.vmx" -> "datastore0 STANDD"
    //  "datastore0 STANDD" -> "datastore0 STANDD"
    public static String extractDatastoreName(String dsNameProperty) {
        // Null and empty input both give "".
        if (null == dsNameProperty || dsNameProperty.isEmpty()) {
            return "";
        }
        // handle cases with no brackets
        if (dsNameProperty.startsWith("[")) {
            dsNameProperty = dsNameProperty.substring(1);
        }
        // Anything from the first ']' on is dropped, even when the input had no opening bracket.
        if (dsNameProperty.contains("]")) {
            dsNameProperty = dsNameProperty.substring(0, dsNameProperty.indexOf(']'));
        }
        return dsNameProperty;
    }

    // vmx-08 -> 8
    // vmx-8  -> 8
    // ''     -> 7
    public static int numericHardwareVersion(String hardwareVersion) {
        // "vmx-0" is tested before "vmx-" so that "vmx-08" gives 8 while "vmx-10" still gives 10.
        // Any other non-empty text goes straight to parseInt, and "vmx-" alone leaves "", so both
        // can throw NumberFormatException.
        if (hardwareVersion.startsWith("vmx-0"))
            hardwareVersion = hardwareVersion.substring(5);
        else if (hardwareVersion.startsWith("vmx-"))
            hardwareVersion = hardwareVersion.substring(4);
        else if (hardwareVersion.isEmpty()) {
            // if hardware version is not specified then the default hardware version 7 is used
            return 7;
        }
        return Integer.parseInt(hardwareVersion);
    }

    public static boolean sourceIsVapp(String sourceId) {
        // The match is case-sensitive and anywhere in the id, and null gives false.
        if (sourceId != null && sourceId.contains("VAPP")) {
            return true;
        }
        return false;
    }
}
