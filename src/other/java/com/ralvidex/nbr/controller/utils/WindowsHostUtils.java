/*
 * Supplies the PowerShell host-information script, its file name and its executor, and the cmd
 * commands that run batch files in C:/Windows before a freeze and after a thaw.
 */
package com.ralvidex.nbr.controller.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class WindowsHostUtils {

    private static final String COLLECT_HOST_INFO_SCRIPT_FILE = "scripting/collecthostinfo.ps1";
    private static final String COLLECT_HOST_INFO_SCRIPT_FILE_NAME = "collecthostinfo.ps1";
    private static String collectHostInfoScript = null;
    public static final String GET_COLLECT_HOST_INFO_SCRIPT_EXECUTOR = "powershell.exe";

    static {
        try (InputStream inputStream = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(COLLECT_HOST_INFO_SCRIPT_FILE)) {
            collectHostInfoScript = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String SCRIPT_BASE_FOLDER = "C:/Windows/";

    private static String PRE_FREEZE_PATH = SCRIPT_BASE_FOLDER + "prefreeze.bat";
    /**
     * Runs the batch file when it exists; otherwise prints missing and exits with code 1, so a
     * missing script shows up as a failed command. The post-thaw command below follows the same
     * pattern.
     */
    private static String PRE_FREEZE_COMMAND = "if exist " + PRE_FREEZE_PATH
            + " (" + PRE_FREEZE_PATH + ") else (echo missing & exit 1)";
    private static String POST_THAW_PATH = SCRIPT_BASE_FOLDER + "postthaw.bat";
    private static String POST_THAW_COMMAND = "if exist " + POST_THAW_PATH
            + " (" + POST_THAW_PATH + ") else (echo missing & exit 1)";

    public static String getCollectHostInfoScript() {
        return collectHostInfoScript;
    }

    public static String generateCollectHostInfoScriptName() {
        return COLLECT_HOST_INFO_SCRIPT_FILE_NAME;
    }

    static String getPreFreezeCommand() {
        return PRE_FREEZE_COMMAND;
    }

    static String getPostThawCommand() {
        return POST_THAW_COMMAND;
    }
}
