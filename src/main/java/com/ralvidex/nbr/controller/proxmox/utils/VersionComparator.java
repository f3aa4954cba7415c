/*
 * Compares dotted version strings by turning each into a fixed-width string and comparing those
 * with String.compareTo. The is* helpers apply this against 9.1 or 9.2.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import java.util.regex.Pattern;

public class VersionComparator {

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;
    public static final int VERSION_4 = 4;

    private static final String TARGET_VERSION_SEPARATOR = ".";
    private static final int MAX_CHARACTERS_IN_PART = 10;

    private static final String PROXMOX_API_9_1 = "9.1";
    private static final String PROXMOX_API_9_2 = "9.2";

    /**
     * The result follows String.compareTo, so it is any negative, zero or positive int, not just
     * -1, 0 or 1.
     */
    public static int compare(String v1, String v2) {
        String s1 = normaliseVersion(v1, null);
        String s2 = normaliseVersion(v2, null);

        return s1.compareTo(s2);
    }

    /**
     * Only the first partCount parts are compared, so compare("9.1.5", "9.1.0", 2) returns 0.
     */
    public static int compare(String v1, String v2, int partCount) {
        String s1 = normaliseVersion(v1, partCount);
        String s2 = normaliseVersion(v2, partCount);

        return s1.compareTo(s2);
    }

    private static String normaliseVersion(String version, Integer partCount) {
        return normaliseVersion(version, TARGET_VERSION_SEPARATOR, MAX_CHARACTERS_IN_PART, partCount);
    }

    private static String normaliseVersion(String version, String sep, int maxWidth, Integer partCount) {
        // LITERAL makes "." split on a real dot instead of matching any character as a regex.
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length; ++i) {
            if (partCount != null && i == partCount) {
                break;
            }
            String part = split[i];
            // Drops everything but digits and dots, so a part like "1-rc" becomes "1".
            part = part.replaceAll("[^\\d.]", "");
            // Each part is left-padded with spaces to 10 chars, so longer numbers rank higher:
            // "9.10" becomes "         9        10", which beats "9.2" as "         9         2"
            // because '1' > ' '. Parts over 10 chars are not cut. A version with fewer parts is a
            // prefix and sorts lower, so "9.1.0" counts as above "9.1".
            sb.append(String.format("%" + maxWidth + 's', part));
        }

        return sb.toString();
    }

    public static boolean isAbove91(String versionToCompare) {
        return VersionComparator.compare(versionToCompare, PROXMOX_API_9_1) > 0;
    }

    public static boolean isAboveOrEqual91(String versionToCompare) {
        return VersionComparator.compare(versionToCompare, PROXMOX_API_9_1) >= 0;
    }

    public static boolean isBelow91(String versionToCompare) {
        return VersionComparator.compare(versionToCompare, PROXMOX_API_9_1) < 0;
    }

    public static boolean isBelow92(String versionToCompare) {
        return VersionComparator.compare(versionToCompare, PROXMOX_API_9_2) < 0;
    }
}
