/*
 * Chooses the Windows or Linux pre-freeze and post-thaw commands from an OS name string.
 */
package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.execution.ActionException;

public class HostUtils {

    /**
     * Case-insensitive substring match; a null or unrecognised OS name counts as non-Windows, so
     * the getters below return the Linux commands.
     */
    public static boolean isWindows(String osName) {
        return osName != null && osName.toLowerCase().contains("windows");
    }

    public static boolean isWindowsServer(String osName) {
        return osName != null && osName.toLowerCase().contains("windows server");
    }

    public static String getPreFreezeCommand(String os) throws ActionException {
        if (HostUtils.isWindows(os)) {
            return WindowsHostUtils.getPreFreezeCommand();
        }
        return LinuxHostUtils.getPreFreezeCommand();
    }

    public static String getPostThawCommand(String os) throws ActionException {
        if (HostUtils.isWindows(os)) {
            return WindowsHostUtils.getPostThawCommand();
        }
        return LinuxHostUtils.getPostThawCommand();
    }
}
