/*
 * Turns Nutanix version strings into numbers, maps date-style API versions (yyyyMMdd) onto release
 * labels, and rewrites one SCSI address prefix. getApiVersion drives the flow: it calls getVersion
 * for a number, asks isDateFormatVersion whether that number is a real calendar date, and only
 * then sorts it into the fixed date thresholds.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class NutanixUtils {
    private static final String DATE_FORMAT_VERSION_PATTERN = "yyyyMMdd";
    private static final String NUTANIX_TOKEN = "nutanix";
    private static final String AHV_TOKEN = "ahv";
    private static final Long NUTANIX_API_5_10_DATE_VERSION = 20181205L;
    private static final Long NUTANIX_API_5_15_DATE_VERSION = 20200801L;
    private static final Long NUTANIX_API_5_20_DATE_VERSION = 20210517L;
    private static final Long NUTANIX_API_6_5_DATE_VERSION = 20220726L;

    private NutanixUtils() {
        throw new UnsupportedOperationException("This is a util class. Creating new instance is not allow");
    }

    /**
     * Accepts a value only if it parses as yyyyMMdd and formats back to the same text. The lenient
     * parser turns 20181305 into 2019-01-05, whose text 20190105 differs, so that value is
     * rejected; null and any parse error also give false.
     */
    public static boolean isDateFormatVersion(Long version) {
        try {
            final String strVersion = String.valueOf(version);
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_VERSION_PATTERN);
            Date date = formatter.parse(strVersion);
            if (!formatter.format(date).equals(strVersion)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static Long getVersion(String version) {
        String versionLowCase = version.toLowerCase();
        if (versionLowCase.startsWith(NUTANIX_TOKEN)) {
            versionLowCase =
                    versionLowCase.substring(versionLowCase.indexOf(NUTANIX_TOKEN) +
                            NUTANIX_TOKEN.length()).trim();
            versionLowCase = versionLowCase.substring(0, versionLowCase.lastIndexOf("."));
        } else if (versionLowCase.startsWith(AHV_TOKEN)) {
            versionLowCase =
                    versionLowCase.substring(versionLowCase.indexOf(AHV_TOKEN) +
                            AHV_TOKEN.length()).trim();
        }
        versionLowCase = versionLowCase.replace(".", "");
        return Long.valueOf(versionLowCase);
    }

    public static String getApiVersion(String apiVersion) {
        Long apiVersionLongFormat = getVersion(apiVersion);
        if (isDateFormatVersion(apiVersionLongFormat)) {
            // The first two thresholds both return 5.10, so any date before 20200801 maps to 5.10;
            // 20210101 passes both of those checks and returns 5.15.
            if (apiVersionLongFormat < NUTANIX_API_5_10_DATE_VERSION) {
                return "5.10";
            }
            if (apiVersionLongFormat < NUTANIX_API_5_15_DATE_VERSION) {
                return "5.10";
            }
            if (apiVersionLongFormat < NUTANIX_API_5_20_DATE_VERSION) {
                return "5.15";
            }
            if (apiVersionLongFormat < NUTANIX_API_6_5_DATE_VERSION) {
                return "5.20";
            }
            return "6.5";
        }

        // A non-date number, such as 515 from "5.15", returns the caller's original string rather
        // than the dot-free number.
        return apiVersion;
    }

    /**
     * Only the scsi:[2:0: prefix is rewritten, to scsi:[0:0:; any other address gives null.
     */
    public static String getAlternateScsiAddress(String scsiAddress) {
        if (scsiAddress.startsWith("scsi:[2:0:")) {
            return scsiAddress.replace("scsi:[2:0:", "scsi:[0:0:");
        } else {
            return null;
        }
    }

}
