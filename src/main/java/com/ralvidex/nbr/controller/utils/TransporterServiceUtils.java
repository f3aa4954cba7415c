/*
 * Decides whether a failed remote command counts as not authorized: only a
 * TransporterExecuteCommandException qualifies, with exit code 1326 when it reports a Windows host
 * and 13 otherwise; anything else, null included, yields false.
 */
package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.TransporterExecuteCommandException;

public class TransporterServiceUtils {

    public static boolean isNotAuthorizedException(Throwable e) {
        if (e instanceof TransporterExecuteCommandException) {
            boolean isWindowsOS = ((TransporterExecuteCommandException) e).isWindowsOS();
            int exitCode = ((TransporterExecuteCommandException) e).getExitCode();

            if (isWindowsOS) {
                switch (exitCode) {
                    case 1326:
                        return true;
                }
            } else {
                switch (exitCode) {
                    case 13:
                        return true;
                }
            }
        }
        return false;
    }
}
