/*
 * Runs an SSH task that treats an output line reading exactly "missing" as a missing quiescing
 * script, and can open its connection through an HTTP proxy. testLine records that line in error,
 * and mapTaskFailure later turns the recorded error into a PhysicalActionException. When nothing
 * was recorded, failure mapping is left to the base class. createConnect uses the proxy only when
 * transporterHostProxyInfo was supplied, and only the two constructors that take it set it.
 */
package com.ralvidex.nbr.controller.physical.utils;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.HTTPProxyData;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.execution.PhysicalActionException;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class Task extends com.ralvidex.nbr.controller.utils.ssh.Task {

    /**
     * Set only by testLine, so it stays null unless the "missing" line was seen.
     */
    private String error = null;
    private TransporterHostProxyInfo transporterHostProxyInfo;

    /**
     * One minute in milliseconds: 1 * 60 * 1000 = 60000.
     */
    private final int CONNECTION_TIMEOUT = 1 * 60 * 1000;

    public Task(String description, String host, Integer port, String user, String password) {
        super(description, host, port, user, password);
    }

    public Task(String description, String host, Integer port, String user, String password,
                TransporterHostProxyInfo transporterHostProxyInfo) {
        super(description, host, port, user, password);
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }

    public Task(String description, List<String> hosts, Integer port, String user, String password) {
        super(description, hosts, port, user, password);
    }

    public Task(String description, String host, Integer port, String user, char[] key, String keyPassword) {
        super(description, host, port, user, key, keyPassword);
    }

    public Task(String description, String host, Integer port, String user, char[] key, String keyPassword,
                TransporterHostProxyInfo transporterHostProxyInfo) {
        super(description, host, port, user, key, keyPassword);
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }

    public Task(String description, List<String> hosts, Integer port, String user, char[] key, String keyPassword) {
        super(description, hosts, port, user, key, keyPassword);
    }

    @Override
    protected boolean testLine(String line) {
        // Only an exact match counts. The line is recorded and returns true without consulting the
        // base check.
        if (line.equals("missing")) {
            error = line;
            return true;
        }
        return super.testLine(line);
    }

    @Override
    public Connection createConnect(String host, int port) throws IOException {
        if (Objects.nonNull(transporterHostProxyInfo)) {
            HTTPProxyData httpProxyData = new HTTPProxyData(transporterHostProxyInfo.getProxyHost(),
                    transporterHostProxyInfo.getProxyPort(), null, null, null,
                    transporterHostProxyInfo.getKey(), transporterHostProxyInfo.getFingerprint(),
                    transporterHostProxyInfo.getUuid(), transporterHostProxyInfo.isActiveDirectConnect());

            // The connection is opened here, with the one-minute connect timeout, before it is
            // returned.
            Connection conn = new Connection(host, port, httpProxyData);
            conn.connect(null, CONNECTION_TIMEOUT, 0);
            return conn;
        }
        // Without proxy info, the base class's connection logic is used unchanged.
        return super.createConnect(host, port);
    }

    @Override
    protected void mapTaskFailure(String last, Integer exitCode) throws ActionException {
        // error is non-null only after testLine saw "missing", so this path throws
        // QUIESCING_SCRIPT_MISSING.
        if (null != error) {
            if (error.equals("missing")) {
                throw new PhysicalActionException(PhysicalActionException.PhysicalFailureReason.QUIESCING_SCRIPT_MISSING);
            } else {
                throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED);
            }
        }
	else {
	    super.mapTaskFailure(last, exitCode);
	}
    }
}
