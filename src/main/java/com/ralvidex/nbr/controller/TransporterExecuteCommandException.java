/*
 * Signals a failed transporter command, recording its exit code and operating system so
 * isNotAuthorizedException can classify the failure by platform.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.misc.GenericException;

public class TransporterExecuteCommandException extends GenericException {
    private int exitCode;
    private boolean isWindowsOS;

    public TransporterExecuteCommandException(int exitCode, boolean isWindowsOS) {
        super("Transporter command execution has failed with exit code: " + exitCode);
        this.exitCode = exitCode;
        this.isWindowsOS = isWindowsOS;
    }

    /**
     * Constructors without an exit code leave exitCode at 0 and isWindowsOS false, so
     * isNotAuthorizedException returns false for them.
     */
    public TransporterExecuteCommandException(String message) {
        super(message);
    }

    public TransporterExecuteCommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterExecuteCommandException(Throwable cause) {
        super(cause);
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isWindowsOS() {
        return isWindowsOS;
    }

    /**
     * Compares the exit code against one value per platform: 1326 on Windows and 13 elsewhere.
     */
    public boolean isNotAuthorizedException() {
        boolean isWindowsOS = isWindowsOS();
        int errorCode = getExitCode();
        if (isWindowsOS)
            return errorCode == 1326;
        return errorCode == 13;
    }
}
