/*
 * Static helpers that turn Nutanix version strings into numbers and map date-style API versions
 * onto major.minor release strings. getApiVersion chains them: getVersion strips an optional
 * "nutanix" prefix and the dots, isDateFormatVersion tests whether the resulting number is a real
 * yyyyMMdd date, and only then is that number bucketed against the date constants.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class NutanixUtils
{

    private static final String DATE_FORMAT_VERSION_PATTERN = "yyyyMMdd";
    private static final String NUTANIX_TOKEN = "nutanix";
    private static final Long NUTANIX_API_5_10_DATE_VERSION = 20181205L;
    private static final Long NUTANIX_API_5_15_DATE_VERSION = 20200801L;
    private static final Long NUTANIX_API_5_20_DATE_VERSION = 20210517L;
    private static final Long NUTANIX_API_6_5_DATE_VERSION = 20220726L;

    /**
     * Throws, so even reflective instantiation fails; the class is used only through its static
     * methods.
     */
    private NutanixUtils()
    {
        throw new UnsupportedOperationException("This is a util class. Creating new instance is not allow");
    }

    /**
     * Parses the number's text as yyyyMMdd and requires that formatting the parsed date gives back
     * the same text, which rejects input the lenient parser accepts with rolled-over fields or
     * extra digits. Any parse error, including the text "null" from a null argument, yields false.
     */
    public static boolean isDateFormatVersion(Long version)
    {
        try
        {
            String strVersion = String.valueOf(version);
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_VERSION_PATTERN);
            Date date = formatter.parse(strVersion);
            if(!formatter.format(date).equals(strVersion))
            {
                return false;
            }

        }
        catch(final Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Example: "Nutanix 5.10.2" lowercases, loses the prefix and its last segment to become
     * "5.10", then loses the dots to give 510. Without the prefix, every segment is kept. A
     * prefixed string with no dot makes substring throw, and any leftover non-digit makes
     * Long.valueOf throw NumberFormatException.
     */
    public static Long getVersion(String version)
    {
        String versionLowCase = version.toLowerCase();
        if(versionLowCase.startsWith(NUTANIX_TOKEN))
        {
            versionLowCase = versionLowCase.substring(versionLowCase.indexOf(NUTANIX_TOKEN) + NUTANIX_TOKEN.length()).trim();
            versionLowCase = versionLowCase.substring(0, versionLowCase.lastIndexOf("."));
        }
        versionLowCase = versionLowCase.replace(".", "");
        return Long.valueOf(versionLowCase);
    }

    /**
     * Map date format version to big.small api version
     */
    public static String getApiVersion(String apiVersion)
    {
        Long apiVersionLongFormat = getVersion(apiVersion);
        if(isDateFormatVersion(apiVersionLongFormat))
        {
            // Each branch gives the release in force before the next constant: below
            // NUTANIX_API_5_15_DATE_VERSION gives 5.10, below NUTANIX_API_5_20_DATE_VERSION gives
            // 5.15, below NUTANIX_API_6_5_DATE_VERSION gives 5.20, and anything later gives 6.5.
            if(apiVersionLongFormat < NUTANIX_API_5_10_DATE_VERSION)
            {
                return "5.10";
            }
            else if (apiVersionLongFormat < NUTANIX_API_5_15_DATE_VERSION)
            {
                return "5.10";
            }
            else if (apiVersionLongFormat < NUTANIX_API_5_20_DATE_VERSION)
            {
                return "5.15";
            }
            else if (apiVersionLongFormat < NUTANIX_API_6_5_DATE_VERSION)
            {
                return "5.20";
            }
            else
                return "6.5";
        }
        // Numbers that are not dates come back as the caller's original text. For example, 510 can
        // never round-trip, because yyyyMMdd always formats to at least eight digits.
        return apiVersion;
    }
}
