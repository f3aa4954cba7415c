/*
 * Extends the generic SSH task so that the output line "missing" becomes an AWS-specific failure.
 * testLine records the line in error, and mapTaskFailure later checks that field before deferring
 * to the parent. The AWS reason appears only if testLine saw the line before the failure is
 * mapped.
 */
package com.ralvidex.nbr.controller.aws.utils.ssh;

import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.execution.ActionException;

import java.util.List;

public class Task extends com.ralvidex.nbr.controller.utils.ssh.Task {
    /**
     * Stays null until a matching line is seen; once set, nothing here clears it.
     */
    private String error = null;

    public Task(String description, String host, Integer port, String user, String password) {
        super(description, host, port, user, password);
    }

    public Task(String description, List<String> hosts, Integer port, String user, String password) {
        super(description, hosts, port, user, password);
    }

    public Task(String description, String host, Integer port, String user, char[] key, String keyPassword) {
        super(description, host, port, user, key, keyPassword);
    }

    public Task(String description, List<String> hosts, Integer port, String user, char[] key, String keyPassword) {
        super(description, hosts, port, user, key, keyPassword);
    }

    @Override
    protected boolean testLine(String line) {
        // The match is exact and case-sensitive, so "Missing" or " missing" falls through to the
        // parent's test. A match returns true without consulting the parent.
        if (line.equals("missing"))
        {
            error = line;
            return true;
        }

        return super.testLine(line);
    }

    @Override
    protected void mapTaskFailure(String last, Integer exitCode) throws ActionException {
        // When a line was recorded, this throws before the parent mapping, so last and exitCode
        // are ignored.
        if (null != error) {
            if (error.equals("missing")) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.QUIESCING_SCRIPT_MISSING);
            } else {
                throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED);
            }
        }

        // With no recorded line, the parent decides how the failure is reported.
        super.mapTaskFailure(last, exitCode);
    }
}
