/*
 * Holds the Windows-side script material: two PowerShell scripts read from the classpath once,
 * when the class is initialized, their file names, and cmd command lines that run a pre-freeze or
 * post-thaw batch file. The script text is static state shared by every caller. If reading a
 * script throws IOException, the stack trace is printed and that script stays null, so the
 * matching getter then returns null.
 */
package com.ralvidex.nbr.controller.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class WindowsHostUtils {
    private static final String COLLECT_HOST_INFO_SCRIPT_FILE = "scripting/collecthostinfo.ps1";
    private static final String COLLECT_HOST_INFO_SCRIPT_FILE_NAME = "collecthostinfo.ps1";

    private static final String COLLECT_FILE_LEVEL_INFO_SCRIPT_FILE = "scripting/collectfilelevelinfo.ps1";
    private static final String COLLECT_FILE_LEVEL_INFO_SCRIPT_FILE_NAME = "collectfilelevelinfo.ps1";

    private static String collectHostInfoScript = null;
    private static String collectFileLevelInfoScript = null;
    static {
        // The resource is looked up through the context class loader of whichever thread first
        // initializes this class.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(COLLECT_HOST_INFO_SCRIPT_FILE)) {
            collectHostInfoScript = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(COLLECT_FILE_LEVEL_INFO_SCRIPT_FILE)) {
            collectFileLevelInfoScript = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getCollectHostInfoScript() {
        return collectHostInfoScript;
    }

    public static String getCollectFileLevelInfoScript() {
        return collectFileLevelInfoScript;
    }

    public static String generateCollectHostInfoScriptName(){
        return COLLECT_HOST_INFO_SCRIPT_FILE_NAME;
    }

    public static String generateCollectFileLevelInfoScriptName(){
        return COLLECT_FILE_LEVEL_INFO_SCRIPT_FILE_NAME;
    }

    public static final String GET_COLLECT_HOST_INFO_SCRIPT_EXECUTOR = "powershell.exe";

    private static final String SCRIPT_BASE_FOLDER = "C:\\Windows\\";
    private static final String PRE_FREEZE_PATH = SCRIPT_BASE_FOLDER + "pre-freeze-script.bat";
    private static final String LEGACY_PRE_FREEZE_PATH = SCRIPT_BASE_FOLDER + "prefreeze.bat";
    /**
     * The pre-freeze fallback exits with status 1, so running it when neither batch file exists
     * reports failure, whereas the post-thaw fallback only echoes "missing" and ends without an
     * error status.
     */
    private static final String PRE_FREEZE_COMMAND = runFirstExistingScript(PRE_FREEZE_PATH,
            LEGACY_PRE_FREEZE_PATH, "echo missing & exit 1");
    private static final String POST_THAW_PATH = SCRIPT_BASE_FOLDER + "post-thaw-script.bat";
    private static final String LEGACY_POST_THAW_PATH = SCRIPT_BASE_FOLDER + "postthaw.bat";
    private static final String POST_THAW_COMMAND = runFirstExistingScript(POST_THAW_PATH,
            LEGACY_POST_THAW_PATH, "echo missing");

    static String getPreFreezeCommand() {
        return PRE_FREEZE_COMMAND;
    }

    static String getPostThawCommand() {
        return POST_THAW_COMMAND;
    }

    /**
     * Builds one cmd if / else-if chain that runs path when it exists, otherwise legacyPath,
     * otherwise whenMissing. For post-thaw, post-thaw-script.bat is preferred over postthaw.bat.
     * Both paths are wrapped in double quotes, and whenMissing is inserted as given.
     */
    private static String runFirstExistingScript(String path, String legacyPath, String whenMissing) {
        return "if exist \"" + path + "\" (\"" + path + "\") "
                + "else if exist \"" + legacyPath + "\" (\"" + legacyPath + "\") "
                + "else (" + whenMissing + ")";
    }
}
