/*
 * Builds shell text to run on Linux or AIX hosts: fixed pre-freeze and post-thaw commands, a
 * host-info script loaded from the classpath with placeholder substitution, and one-line commands
 * for file-level browsing requests. The host-info path reads the bundled script, inserts a
 * filtered skip-indicator list and an escaped su password, then returns the text or its UTF-8
 * ByteString. File-level commands place caller-supplied paths and volume names inside single
 * quotes after StringUtils.escapeSingleQuote.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class LinuxHostUtils {
    private static final String COLLECT_HOST_INFO_SCRIPT_FILE = "scripting/collecthostinfo.sh";
    private static final String COLLECT_HOST_INFO_AIX_SCRIPT_FILE = "scripting/aix/collecthostinfo.sh";
    private static final String  PASSWORD_BLOCK = "<password>";
    private static final String SKIP_INDICATORS_BLOCK = "<skip_indicators>";

    static String getPreFreezeCommand() { return PRE_FREEZE_COMMAND; }

    static String getPostThawCommand() { return POST_THAW_COMMAND; }

    /**
     * Must stay declared above PRE_FREEZE_COMMAND, whose initializer reads it; static fields
     * initialise in textual order.
     */
    private static String PRE_FREEZE_SCRIPT_PATH = "/usr/sbin/pre-freeze-script";
    /**
     * Runs the script when it is executable; otherwise prints "missing" and exits with status 1.
     */
    private static String PRE_FREEZE_COMMAND = "bash -c "
            + "\"if [ -x " + PRE_FREEZE_SCRIPT_PATH + " ]; "
            + "then " + PRE_FREEZE_SCRIPT_PATH + "; "
            + "else echo missing; exit 1; fi\"";

    private static String POST_THAW_SCRIPT_PATH = "/usr/sbin/post-thaw-script";
    /**
     * When the script is not executable, "echo missing" succeeds and the || skips the script, so
     * the status is 0, unlike the pre-freeze command; otherwise the test fails and the script
     * runs, giving its own status.
     */
    private static String POST_THAW_COMMAND = "bash -c "
            + "\"( [ ! -x " + POST_THAW_SCRIPT_PATH + " ] && echo missing ) "
            + "|| " + POST_THAW_SCRIPT_PATH + "\"";

    private static String LV_PATH_CUT_COMMAND = " | awk '{if (NR!=1) {print $1;}}'";
    private static String LV_PATH_COMMAND = " df -hT ";

    public static ByteString getCollectHostInfoScript(String suPassword, boolean isAix) {
        return getCollectHostInfoScript(suPassword, isAix, null);
    }

    /**
     * A read failure is printed and null is returned, so callers must handle a null script.
     */
    public static ByteString getCollectHostInfoScript(String suPassword, boolean isAix, String skipIndicators) {
        try {
            return ByteString.copyFrom(getCollectHostInfoScriptText(suPassword, isAix, skipIndicators), StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getCollectHostInfoScriptText(String suPassword, boolean isAix, String skipIndicators) throws IOException {
        String scriptFile = isAix ? COLLECT_HOST_INFO_AIX_SCRIPT_FILE : COLLECT_HOST_INFO_SCRIPT_FILE;
        // The script is read through the thread's context class loader, and try-with-resources
        // closes the stream.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(scriptFile)) {
            String script = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            // Skip indicators are substituted before the password, so a password containing the
            // skip placeholder text is inserted verbatim and not rewritten.
            return script
                    .replace(SKIP_INDICATORS_BLOCK, sanitizeSkipIndicators(skipIndicators))
                    .replace(PASSWORD_BLOCK, escapePassword(suPassword));
        }
    }

    /**
     * Lower-cases and keeps only letters, digits, commas and hyphens, e.g. "Foo, Bar;rm" becomes
     * "foo,barrm"; null becomes "".
     */
    static String sanitizeSkipIndicators(String skipIndicators) {
        return skipIndicators == null ?
            "" :
            skipIndicators.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9,-]", "");
    }

    public static ByteString getCollectFileLevelInfoScript(String username, String suPassword, CollectFileLevelInfoRequest request) {
        String script = getCollectFileLevelInfoScriptByString(username, suPassword, request);
        try {
            return ByteString.copyFrom(script, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An unhandled command value leaves the result as an empty string.
     */
    public static String getCollectFileLevelInfoScriptByString(String username, String suPassword, CollectFileLevelInfoRequest request) {
        String script = "";
        String path = request.getTargetFolder();
        String volumeName = request.getVolumeName();
        switch (request.getCommand()) {
        case LIST_FOLDER:
                // Lists the folder and its immediate subdirectories (maxdepth 1 includes the
                // folder itself), each as modification time in epoch seconds and name, sorted and
                // capped at one million lines.
                script = "find \'" + StringUtils.escapeSingleQuote(path) + "\' -maxdepth 1 -type d -print0 "
                + "| sort -z | xargs -0 -I {} stat -c \"%Y %n\" \"{}\" "
                + "| head -1000000";
            break;
        case CHECK_FOLDER:
            // df reports the filesystem that holds the given path.
            script = "df " + "\'" + StringUtils.escapeSingleQuote(path) + "\'";
            break;
        case GET_MOUNTED_ON:
            // Root runs lvdisplay directly; any other user pipes the password to sudo -S with an
            // empty prompt.
            boolean isRoot =  "root".equals(username);
            String recheckCmd;
            if (isRoot) {
                recheckCmd = "recheck=$(lvdisplay $fileSystem | grep 'LV Path' | awk '{print $3}' | grep -ie '" + StringUtils.escapeSingleQuote(volumeName) + "');";
            } else {
                recheckCmd = "recheck=$(echo '" + StringUtils.escapeSingleQuote(suPassword) + "' | sudo -p \"\" -S lvdisplay $fileSystem | grep 'LV Path' | awk '{print $3}' | grep -ie '" + StringUtils.escapeSingleQuote(volumeName) + "');";
            }
            // Takes df's last line, whose first field is the device and sixth the mount point,
            // then prints the mount point only if lvdisplay shows an LV Path matching the volume
            // name case-insensitively, else an empty line; [[ ]] needs bash.
            script = "rawData=$(df " + "\'" + StringUtils.escapeSingleQuote(path) + "\'" + " | tail -1); fileSystem=$(echo $rawData | awk 'END{print $1}'); mountedOn=$(echo $rawData | awk 'END{print $6}'); " + recheckCmd + " [[ -z $recheck ]] && echo \"\" || echo $mountedOn";
            break;
        }
        return script;
    }

    /**
     * Backslash is escaped first so the backslashes added for the other characters are not
     * doubled; these four keep special meaning inside double quotes, e.g. a$b"c becomes a\$b\"c.
     */
    private static String escapePassword(String password) {
        if (password == null || password.isEmpty()) return "";
        return password.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("`", "\\`")
                .replace("$", "\\$");
    }
}
