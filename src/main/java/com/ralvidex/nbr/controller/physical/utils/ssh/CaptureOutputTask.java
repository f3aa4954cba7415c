/*
 * Extends the shared Task so that it records the text its commands print. Each line Task hands to
 * processLine goes through the base handling, and only the first 50 are added to a buffer. execute
 * runs the commands through Task and then returns the buffer as the result.
 */
package com.ralvidex.nbr.controller.physical.utils.ssh;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.physical.utils.Task;

import java.util.List;

public class CaptureOutputTask extends Task {

    /**
     * A command printing 80 lines yields only its first 50, each ending in a newline.
     */
    private static final int MAX_LINE_TO_KEEP = 50;

    /**
     * Neither the buffer nor the counter is reset by execute, so a second call on the same
     * instance returns the earlier text plus whatever still fits under the cap.
     */
    private StringBuilder output = new StringBuilder();
    private int totalLine = 0;

    public CaptureOutputTask(String description, String host, Integer port, String user, String password) {
        super(description, host, port, user, password);
        this.expectOutput = true;
    }

    public CaptureOutputTask(String description, List<String> hosts, Integer port, String user, String password) {
        super(description, hosts, port, user, password);
        this.expectOutput = true;
    }

    public CaptureOutputTask(String description, String host, Integer port, String user, char[] key, String keyPassword) {
        super(description, host, port, user, key, keyPassword);
        this.expectOutput = true;
    }

    public CaptureOutputTask(String description, List<String> hosts, Integer port, String user, char[] key, String keyPassword) {
        super(description, hosts, port, user, key, keyPassword);
        this.expectOutput = true;
    }

    @Override
    protected void processLine(String line) {
        // The base handling runs for every line, including those past the cap.
        super.processLine(line);
        // Only the first lines of output are kept
        if (totalLine < MAX_LINE_TO_KEEP) {
            this.output.append(line).append("\n");
            totalLine++;
        }
    }

    @Override
    public String execute(List<String> commands, IStopToken stopToken) throws ActionException {
        // The base result is discarded; callers get only the captured text.
        super.execute(commands, stopToken);
        return this.output.toString();
    }
}
