// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** The outcome of a command run by the guest agent. */
public class ExecStatus {
    private final int exitcode;
    private final String outData;
    private final String errData;

    public ExecStatus(int exitcode, String outData, String errData) {
        this.exitcode = exitcode;
        this.outData = outData;
        this.errData = errData;
    }

    public int getExitcode() {
        return exitcode;
    }

    public String getOutData() {
        return outData;
    }

    public String getErrEata() {
        return errData;
    }
}
