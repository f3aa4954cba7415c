// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.ssh.call;

/** What a command printed and its exit code. */
public class ExecuteResponse {
    private final int exitCode;
    private final String output;
    private final String error;

    public ExecuteResponse(int exitCode, String output, String error) {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }
}
