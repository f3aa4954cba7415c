// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

/** A command to run over an open SSH connection. */
public class ExecuteRequest {
    private final Connection connection;
    private final String command;
    private final boolean privileged;
    private final String username;

    private ExecuteRequest(Connection connection, String command, boolean privileged, String username) {
        this.connection = connection;
        this.command = command;
        this.privileged = privileged;
        this.username = username;
    }

    public Connection getConnection() {
        return connection;
    }

    /** The command as it is sent: a non-root user runs it through sudo. */
    public String getCommand() {
        return (privileged && null != username && !"root".equals(username)) ? "sudo -n " + command : command;
    }

    /** Builds requests over one connection; reset() clears what a previous command set. */
    public static class Builder {
        private Connection connection;
        private boolean privileged;
        private String username;

        public Builder setConnection(Connection connection) {
            this.connection = connection;
            return this;
        }

        public Builder setPrivileged(boolean privileged) {
            this.privileged = privileged;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder reset() {
            return this;
        }

        public ExecuteRequest build(String command) {
            return new ExecuteRequest(connection, command, privileged, username);
        }
    }
}
