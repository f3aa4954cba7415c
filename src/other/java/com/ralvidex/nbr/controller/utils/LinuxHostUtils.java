package com.ralvidex.nbr.controller.utils;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class LinuxHostUtils {

    private static final String COLLECT_HOST_INFO_SCRIPT_FILE = "scripting/collecthostinfo.sh";

    private static final String PASSWORD_BLOCK = "<password>";

    private static String PRE_FREEZE_SCRIPT_PATH = "/usr/sbin/pre-freeze-script";
    /**
     * Runs the script only if it is executable; otherwise prints "missing" and exits 1 so the
     * caller sees a failure.
     */
    private static String PRE_FREEZE_COMMAND = "bash -c \"if [ -x " + PRE_FREEZE_SCRIPT_PATH + " ]; then "
            + PRE_FREEZE_SCRIPT_PATH + "; else echo missing; exit 1; fi\"";
    private static String POST_THAW_SCRIPT_PATH = "/usr/sbin/post-thaw-script";
    /**
     * Prints "missing" when the script is not executable but still exits 0, unlike the pre-freeze
     * command.
     */
    private static String POST_THAW_COMMAND = "bash -c \"( [ ! -x " + POST_THAW_SCRIPT_PATH + " ] && echo missing ) || "
            + POST_THAW_SCRIPT_PATH + "\"";

    static String getPreFreezeCommand() {
        return PRE_FREEZE_COMMAND;
    }

    static String getPostThawCommand() {
        return POST_THAW_COMMAND;
    }

    /**
     * Returns utf-8 encoded host collection script text with provided password
     * Make sure to cover the password for illegal bash characters
     */
    public static ByteString getCollectHostInfoScript(String suPassword) {

        // The script is a classpath resource. If it is absent the stream is null and
        // IOUtils.toString fails with a NullPointerException, which this catch does not handle.
        try (InputStream inputStream = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(COLLECT_HOST_INFO_SCRIPT_FILE)) {
            String script = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            // The placeholder is assumed to sit inside double quotes in the script, which is why
            // backslash, double quote, dollar sign and backtick are escaped.
            script = script.replace(PASSWORD_BLOCK, escapePassword(suPassword));
            return ByteString.copyFrom(script, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException; callers get null.
        return null;
    }

    /**
     * Escape password with required symbols for bash
     */
    private static String escapePassword(String password) {
        if (password == null || password.isEmpty()) {
            return "";
        }
        // Backslash is escaped first so the backslashes added for quotes are not doubled. Example:
        // a\"b becomes a\\\"b.
        return password.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$").replace("`", "\\`");
    }
}
