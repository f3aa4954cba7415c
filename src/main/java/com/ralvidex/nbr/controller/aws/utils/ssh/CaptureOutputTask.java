/*
 * Runs shell commands over SSH through the AWS task and returns their output as one string,
 * keeping at most the first 50 lines. Every constructor sets expectOutput after delegating, so the
 * flag holds however the task is built. Each output line goes through processLine, which lets the
 * parent inspect it first and then appends it while under the cap. execute returns the buffer that
 * processLine filled.
 */
package com.ralvidex.nbr.controller.aws.utils.ssh;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import java.util.List;

public class CaptureOutputTask extends Task {
    /**
     * Lists NVMe devices and keeps only the lines that contain "nvme".
     */
    public static final String GET_NVME_DRIVE_NAMES_COMMAND = "nvme list | grep nvme";

    /**
     * Lines past this count still reach the parent's processLine but are not stored.
     */
    private static final int MAX_LINE_TO_KEEP = 50;

    private StringBuilder output = new StringBuilder();
    private int totalLine = 0;

    public CaptureOutputTask(String description, String host, Integer port, String user, String password) {
        super(description, host, port, user, password);
        expectOutput = true;
    }

    public CaptureOutputTask(String description, List<String> hosts, Integer port, String user, String password) {
        super(description, hosts, port, user, password);
        expectOutput = true;
    }

    public CaptureOutputTask(String description, String host, Integer port, String user, char[] key, String keyPassword) {
        super(description, host, port, user, key, keyPassword);
        expectOutput = true;
    }

    public CaptureOutputTask(String description, List<String> hosts, Integer port, String user, char[] key, String keyPassword) {
        super(description, hosts, port, user, key, keyPassword);
        expectOutput = true;
    }

    @Override
    protected void processLine(String line) {
        // The parent sees every line, including those beyond the cap, so its checks are not
        // limited by the capture limit.
        super.processLine(line);
        if (totalLine < MAX_LINE_TO_KEEP) {
            output.append(line).append("\n");
            totalLine++;
        }
    }

    @Override
    public String execute(List<String> commands, IStopToken stopToken) throws ActionException {
        // The parent's return value is discarded; for example, 60 output lines yield a string of
        // the first 50 lines, each ending in "\n".
        super.execute(commands, stopToken);

        return output.toString();
    }
}
