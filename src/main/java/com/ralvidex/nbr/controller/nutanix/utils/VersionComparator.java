/*
 * Compares dotted version strings by padding each part to a fixed width and comparing the padded
 * strings, and offers shortcuts that test a version against 6.5.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import java.util.regex.Pattern;

public class VersionComparator {
    @SuppressWarnings("unused")
    public static final int VERSION_1 = 1;

    @SuppressWarnings("unused")
    public static final int VERSION_2 = 2;

    @SuppressWarnings("unused")
    public static final int VERSION_3 = 3;

    @SuppressWarnings("unused")
    public static final int VERSION_4 = 4;

    private static final String TARGET_VERSION_SEPARATOR = ".";

    private static final int MAX_CHARACTERS_IN_PART = 10;
    private static final String NUTANIX_API_6_5 = "6.5";

    /**
     * The result comes from String.compareTo, so only its sign matters.
     */
    public static int compare(String v1, String v2) {
        String s1 = normaliseVersion(v1, null);
        String s2 = normaliseVersion(v2, null);
        return s1.compareTo(s2);
    }

    /**
     * Only the first partCount parts count, so compare("6.5.3", "6.5.1", 2) is 0.
     */
    public static int compare(String v1, String v2, int partCount) {
        String s1 = normaliseVersion(v1, partCount);
        String s2 = normaliseVersion(v2, partCount);
        return s1.compareTo(s2);
    }

    private static String normaliseVersion(String version, Integer partCount) {
        return normaliseVersion(version, TARGET_VERSION_SEPARATOR, MAX_CHARACTERS_IN_PART, partCount);
    }

    /**
     * Splits on a literal dot, strips non-digits from each part and right-aligns it in a
     * ten-character space-padded field. "6.5" and "6.10" then differ where ' ' meets '1', so 6.5
     * sorts lower. The width is a minimum, so longer parts are not cut. A version is a prefix of a
     * longer one that has the same leading parts, so "6.5" sorts below "6.5.0".
     */
    private static String normaliseVersion(String version, String sep, int maxWidth, Integer partCount) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (partCount != null && i == partCount) {
                break;
            }
            String part = split[i];
            part = part.replaceAll("[^\\d.]", "");
            sb.append(String.format("%" + maxWidth + 's', part));
        }
        return sb.toString();
    }

    public static boolean isAbove65(String versionToCompare) {
        return VersionComparator.compare(versionToCompare, NUTANIX_API_6_5) > 0;
    }

    public static boolean isAboveOrEqual65(String versionToCompare) {
        return VersionComparator.compare(versionToCompare, NUTANIX_API_6_5) >= 0;
    }

    public static boolean isBelow65(String versionToCompare) {
        return VersionComparator.compare(versionToCompare, NUTANIX_API_6_5) < 0;
    }
}
