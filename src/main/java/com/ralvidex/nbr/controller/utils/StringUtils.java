/*
 * Static string helpers that build snapshot and recovery-point labels, join and split savepoint
 * ids on a separator, replace unsafe path characters, and flatten or quote text for logs and shell
 * commands. The savepoint helpers work as a pair: a value built by buildExtendedSavepoint is split
 * again by extractSavepointId and extractUniqueId, which both cut at the last
 * EXTENDED_SAVEPOINT_SEPARATOR.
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
    public static String KEY_HOLDER_SEPARATOR = "@";

    public static String tempSnapshotName(String snapshotId) {
        return MessageFormat.format("Temporary snapshot {0}", snapshotId);
    }

    public static String rollbackPointName(String posix) {
        return MessageFormat.format("Rollback point {0}", posix);
    }

    public static String recoveryPointName(String posix) {
        return MessageFormat.format("{0}{1}", RECOVERY_POINT_PREFIX, posix);
    }

    public static String recoveryPointDescription(String posix) {
        return MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.", PluginInfoService.getService().getCreatedByName(), posix);
    }

    public static String generateBaseBinaryName(String baseName) {
        return baseName + ".bin";
    }

    public static StringBuilder sanitizeForPath(String str, char[] mask) {
        return sanitizeForPath(new StringBuilder(str), mask);
    }

    /**
     * Edits the builder in place and returns the same instance. Each matching char is swapped for
     * the one-char SAFE_TOKEN, so the length never changes and idx stays valid during the scan.
     * Commas and whitespace are replaced as well as chars in mask; for example "a b,c/d" with mask
     * {'/'} becomes "a-b-c-d".
     */
    public static StringBuilder sanitizeForPath(StringBuilder src, char[] mask) {
        for (int idx = 0; idx < src.length(); idx++) {
            for (int mask_idx = 0; mask_idx != mask.length; mask_idx++) {
                if (src.charAt(idx) == mask[mask_idx]) {
                    src.replace(idx, idx + 1, SAFE_TOKEN);
                } else if (src.charAt(idx) == ',') {
                    src.replace(idx, idx + 1, SAFE_TOKEN);
                } else if (Character.isWhitespace(src.charAt(idx))) {
                    src.replace(idx, idx + 1, SAFE_TOKEN);
                }
            }
        }
        return src;
    }

    public static String buildExtendedSavepoint(String snapshotToken, String uniqueId) {
        return MessageFormat.format("{0}{1}{2}",
                snapshotToken,
                EXTENDED_SAVEPOINT_SEPARATOR,
                uniqueId);
    }

    /**
     * Returns the text before the last separator, so "snap~42" gives "snap". Because the test is
     * pos > 0, a string with no separator, or with one only at index 0, comes back unchanged.
     */
    public static String extractSavepointId(String savepointid) {
        final int pos = savepointid.lastIndexOf(EXTENDED_SAVEPOINT_SEPARATOR);
        if (pos > 0)
            return savepointid.substring(0, pos);
        return savepointid;
    }

    /**
     * Mirrors extractSavepointId: "snap~42" gives "42", while a string with no separator past
     * index 0 gives null.
     */
    public static String extractUniqueId(String savepointid) {
        final int pos = savepointid.lastIndexOf(EXTENDED_SAVEPOINT_SEPARATOR);

        if (pos > 0)
            return savepointid.substring(pos + 1);

        return null;
    }

    public static String getValueOrEmpty(String uuid) {
        if (Objects.isNull(uuid)) {
            uuid = "";
        }
        return uuid;
    }

    public static String toStringInline(Object object){
        return object == null ? "" : object.toString().replaceAll("\n","").replaceAll("\r","");
    }

    public static String generateRecoveryPointName(DateTime snapshotCreationTime, String oracleRestoreUtcDatetimeFormat){
        return StringUtils.recoveryPointName(StringUtils.convertDatetimeToStringEnglish(snapshotCreationTime, oracleRestoreUtcDatetimeFormat));
    }

    /**
     * Locale.US keeps month and day names in English whatever the JVM default locale is; a null
     * datetime gives null.
     */
    public static String convertDatetimeToStringEnglish(DateTime datetime, String pattern) {
        return datetime == null ? null : datetime.toString(pattern, Locale.US);
    }

    public static String escapeSingleQuote(String op){
        // In the replacement the doubled backslashes yield one literal backslash, so each '
        // becomes '\'' and it's turns into it'\''s, which closes, escapes and reopens a
        // single-quoted shell string.
        return  op.replaceAll("'", "'\\\\''");
    }
}
