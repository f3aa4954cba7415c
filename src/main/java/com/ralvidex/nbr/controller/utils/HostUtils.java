/*
 * Classifies an OS name by case-insensitive substring match and picks the Windows or Linux freeze
 * and thaw commands accordingly. Any name that does not contain "windows", including null and AIX
 * names, gets the Linux commands.
 */
package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.execution.ActionException;

public class HostUtils {

    private static final String WINDOWS_OS_NAME = "windows";
    private static final String WINDOWS_SERVER_OS_NAME = "windows server";
    private static final String AIX_OS_NAME = "aix";

    public static boolean isWindows(String osName) {
        return osName != null && osName.toLowerCase().contains(WINDOWS_OS_NAME);
    }

    public static boolean isAix(String osName) {
        return osName != null && osName.toLowerCase().contains(AIX_OS_NAME);
    }

    /**
     * Every name matching here also matches isWindows, so a caller distinguishing the two must
     * test this one first.
     */
    public static boolean isWindowsServer(String osName) {
        return osName != null && osName.toLowerCase().contains(WINDOWS_SERVER_OS_NAME);
    }

    public static String getPreFreezeCommand(String os) throws ActionException {
        return isWindows(os) ? WindowsHostUtils.getPreFreezeCommand() : LinuxHostUtils.getPreFreezeCommand();
    }

    public static String getPostThawCommand(String os) throws ActionException  {
        return isWindows(os) ? WindowsHostUtils.getPostThawCommand() : LinuxHostUtils.getPostThawCommand();
    }
}
