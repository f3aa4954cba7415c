/*
 * Builds display names for snapshots, recovery and rollback points and extended savepoints, and
 * offers small helpers for path-safe names, null-safe values and single-line text. An extended
 * savepoint joins a savepoint and a unique id with the separator, and the two extract methods
 * split it again at the separator's last occurrence.
 */
package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.PluginInfoService;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;

public class StringUtils {

    public static final String RECOVERY_POINT_PREFIX = "Recovery point ";
    public static final String SAFE_TOKEN = "-";
    public static String EXTENDED_SAVEPOINT_SEPARATOR = "~";

    public static String tempSnapshotName(String subject) {
        return MessageFormat.format("Temporary snapshot {0}", subject);
    }

    /**
     * Create rollbackpoint name (a distinct sub-entity of recoverypoint)
     */
    public static String rollbackPointName(String timestamp) {
        return MessageFormat.format("Rollback point {0}", timestamp);
    }

    /**
     * Create a recovery point name from a time in specific format
     */
    public static String recoveryPointName(String recoveryTime) {
        return MessageFormat.format("{0}{1}", RECOVERY_POINT_PREFIX, recoveryTime);
    }

    /**
     * Create a recovery point description from a time in specific format
     */
    public static String recoveryPointDescription(String recoveryTime) {
        return MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.", PluginInfoService.getService().getProductName(), recoveryTime);
    }

    public static String generateBaseBinaryName(String plainFileName) {
        return plainFileName + ".bin";
    }

    /**
     * Wraps the input in a new builder, so the original string is not changed.
     */
    public static StringBuilder sanitizeForPath(String name, char[] badChars) {
        return sanitizeForPath(new StringBuilder(name), badChars);
    }

    /**
     * Replaces in place each character that is in badChars, a comma or whitespace with the safe
     * token, one character for one, so the length is kept: with a non-empty badChars, "a b,c"
     * gives "a-b-c".
     */
    public static StringBuilder sanitizeForPath(StringBuilder builder, char[] badChars) {
        for (int i = 0; i < builder.length(); ++i) {
            for (int j = 0; j != badChars.length; ++j)
                if (builder.charAt(i) == badChars[j])
                    builder.replace(i, i + 1, SAFE_TOKEN);
                else if (builder.charAt(i) == ',')
                    builder.replace(i, i + 1, SAFE_TOKEN);
                else if (Character.isWhitespace(builder.charAt(i)))
                    builder.replace(i, i + 1, SAFE_TOKEN);
        }
        return builder;
    }

    /**
     * Reserved symbol - EXTENDED_SAVEPOINT_SEPARATOR
     */
    public static String buildExtendedSavepoint(String savepoint, String uniqueId) {
        // The separator must not appear in uniqueId, because extraction splits at its last
        // occurrence.
        return MessageFormat.format("{0}{1}{2}", savepoint, EXTENDED_SAVEPOINT_SEPARATOR, uniqueId);
    }

    /**
     * Example: "sp~42" gives "sp". Without a separator, or with one only at index 0 as in "~42",
     * the whole string is returned.
     */
    public static String extractSavepointId(String tapeSavepoint) {
        final int pos = tapeSavepoint.lastIndexOf(EXTENDED_SAVEPOINT_SEPARATOR);
        if (pos > 0) {
            return tapeSavepoint.substring(0, pos);
        }
        return tapeSavepoint;
    }

    /**
     * Counterpart of extractSavepointId: "sp~42" gives "42", and any string that method returns
     * whole gives null here.
     */
    public static String extractUniqueId(String tapeSavepoint) {
        final int pos = tapeSavepoint.lastIndexOf(EXTENDED_SAVEPOINT_SEPARATOR);
        if (pos > 0) {
            return tapeSavepoint.substring(pos + 1);
        }
        return null;
    }

    public static String getValueOrEmpty(final String value) {
        String val = value;
        if (Objects.isNull(val)) {
            val = "";
        }
        return val;
    }

    /**
     * Removes line feeds and carriage returns so the text stays on one line; null becomes an empty
     * string.
     */
    public static String toStringInline(final Object object) {
        return object == null
                ? ""
                : object.toString()
                .replaceAll("\n", "")
                .replaceAll("\r", "");
    }

    public static String generateRecoveryPointName(final DateTime snapshotCreationTime, final String recoveryTimeFormat) {
        return recoveryPointName(convertDatetimeToStringEnglish(snapshotCreationTime, recoveryTimeFormat));
    }

    /**
     * Locale.US keeps month and day names in English whatever the default locale is; a null time
     * gives null.
     */
    public static String convertDatetimeToStringEnglish(final DateTime datetime, final String recoveryTimeFormat) {
        return datetime == null ? null : datetime.toString(recoveryTimeFormat, Locale.US);
    }
}
