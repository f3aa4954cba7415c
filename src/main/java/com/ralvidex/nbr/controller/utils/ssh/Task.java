/*
 * Runs a list of shell commands over SSH with the ch.ethz.ssh2 library, using the first host in a
 * list that accepts a connection. A constructor sets the credentials (a password, or a private key
 * with its passphrase) plus defaults, the fluent setters adjust retries and timeouts, and execute
 * then connects with retries, authenticates, and runs each command in its own session, reading
 * stdout line by line until the command exits. Every line passes through processLine and testLine,
 * which subclasses can override to collect output or flag failures. A stop token is polled while
 * waiting between connection attempts and while reading output, so the caller can abort.
 */
package com.ralvidex.nbr.controller.utils.ssh;

import static com.ralvidex.nbr.controller.PluginInfoService.getService;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.HTTPProxyData;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Task {
    private static final int DEFAULT_SSH_PORT = 22;
    public static final int DEFAULT_ACTION_RETRIES = 3;
    /**
     * Milliseconds, unlike the completion and idle timeouts below, which are in seconds.
     */
    public static final long DEFAULT_ACTION_RETRY_INTERVAL = 60 * 1000;

    /**
     * Seconds; execute measures it from the moment the first command starts, so it bounds all
     * commands together, not each one.
     */
    public static final int DEFAULT_COMPLETION_TIMEOUT = 2 * 60 * 60 + 30 * 60;     // 2h 30min
    /**
     * Seconds without new stdout bytes before a command is treated as hung; the clock restarts on
     * each read that returns data.
     */
    public static final int DEFAULT_IDLE_TIMEOUT = 30 * 60;     //  30min

    public static final int SSH_FREEZE_SNAPSHOT_TIMEOUT = 5 * 60 * 1000;
    public static final int SSH_UNFREEZE_SNAPSHOT_TIMEOUT = 10 * 60 * 1000;

    public static final String SSH_FREEZE_COMMAND = "/usr/sbin/pre-freeze-script";
    /**
     * Runs the pre-freeze script only when it is executable; otherwise it prints missing and exits
     * with status 1, so the command fails.
     */
    public static final String SSH_FREEZE_SCRIPT = "bash -c \"if [ -x " + SSH_FREEZE_COMMAND
            + " ]; then " + SSH_FREEZE_COMMAND + "; else echo missing; exit 1; fi\"";

    public static final String SSH_UNFREEZE_COMMAND = "/usr/sbin/post-thaw-script";
    /**
     * When the script is not executable, echo makes the whole line succeed and print missing;
     * otherwise the test fails and the script runs.
     */
    public static final String SSH_UNFREEZE_SCRIPT = "bash -c \"( [ ! -x " + SSH_UNFREEZE_COMMAND
            + " ] && echo missing ) || " + SSH_UNFREEZE_COMMAND + "\"";

    public static final String SSH_LF = "\n";

    /**
     * Tried in order on each attempt. execute removes hosts that fail with UnknownHostException,
     * so the list must be mutable, and a list passed to a constructor is kept and changed
     * directly.
     */
    private List<String> hosts;
    private int port;
    private String user;
    private String password;
    /**
     * Written to the stdin of any command whose text starts with sudo; the constructors default it
     * to the login password or key passphrase.
     */
    private String sudoPassword;
    /**
     * When non-null, only publickey authentication is tried, and password then holds the key's
     * passphrase.
     */
    private char[] key;
    protected String description;
    /**
     * Becomes true only after every command in execute has passed; it stays false if any exception
     * escapes.
     */
    private boolean success;
    private int actionRetries;
    private long actionRetryInterval;
    private int completionTimeout;
    private int idleTimeout;

    /**
     * Returns the command unchanged for root and prefixes sudo -S otherwise; -S makes sudo read
     * the password from stdin, which execute writes for commands starting with sudo.
     */
    public static String privilegedCommand(String command, String user) {
        if (user.equals("root")) {
            return command;
        } else {
            return "sudo -S " + command;
        }
    }

    /**
     * When set, execute pauses an extra 2 s before reading the final command's output if none has
     * arrived yet.
     */
    protected boolean expectOutput = false;

    protected TransporterHostProxyInfo transporterHostProxyInfo;
    /**
     * Milliseconds; createConnect applies it only to proxied connections.
     */
    private final int CONNECTION_TIMEOUT = 60 * 1000;

    /**
     * The single host is wrapped in a new mutable list, because execute may remove hosts from it.
     */
    public Task(String description, String host, Integer port, String user, String password) {
        List<String> hosts = new ArrayList<>(1);
        hosts.add(host);
        defaults(description, hosts, port, user);
        this.password = password;
        this.sudoPassword = password;
        this.key = null;
    }

    public Task(String description, List<String> hosts, Integer port, String user, String password, TransporterHostProxyInfo transporterHostProxyInfo) {
        defaults(description, hosts, port, user);
        this.password = password;
        this.sudoPassword = password;
        this.key = null;

        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }

    public Task(String description, List<String> hosts, Integer port, String user, String password) {
        defaults(description, hosts, port, user);
        this.password = password;
        this.sudoPassword = password;
        this.key = null;
    }

    /**
     * Key-based login: key holds the private key, and keyPassword is both its passphrase and the
     * sudo password.
     */
    public Task(String description, String host, Integer port, String user, char[] key, String keyPassword) {
        List<String> hosts = new ArrayList<>(1);
        hosts.add(host);
        defaults(description, hosts, port, user);
        this.key = key;
        this.password = keyPassword;
        this.sudoPassword = keyPassword;
    }

    public Task(String description, List<String> hosts, Integer port, String user, char[] key, String keyPassword) {
        defaults(description, hosts, port, user);
        this.key = key;
        this.password = keyPassword;
        this.sudoPassword = keyPassword;
    }

    public Task(String description, List<String> hosts, Integer port, String user, char[] key, String keyPassword, TransporterHostProxyInfo transporterHostProxyInfo) {
        defaults(description, hosts, port, user);
        this.key = key;
        this.password = keyPassword;
        this.sudoPassword = keyPassword;
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }

    private void defaults(String description, List<String> hosts, Integer port, String user) {
        this.hosts = hosts;
        this.user = user;
        this.description = description;
        // A null port falls back to 22.
        this.port = null != port ? port :
                DEFAULT_SSH_PORT;
        this.success = false;
        this.actionRetries = DEFAULT_ACTION_RETRIES;
        this.actionRetryInterval = DEFAULT_ACTION_RETRY_INTERVAL;
        this.completionTimeout = DEFAULT_COMPLETION_TIMEOUT;
        this.idleTimeout = DEFAULT_IDLE_TIMEOUT;
    }

    public Task setActionRetries(int retries) {
        this.actionRetries = retries;
        return this;
    }

    public Task setActionRetryInterval(long millis) {
        this.actionRetryInterval = millis;
        return this;
    }

    public Task setCompletionTimeout(int completionTimeout) {
        this.completionTimeout = completionTimeout;
        return this;
    }

    public Task setSudoPassword(String sudoPassword) {
        this.sudoPassword = sudoPassword;
        return this;
    }

    public Task setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public Task setExpectOutput(boolean value) {
        this.expectOutput = value;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * True when there is no token or its stop flag is unset.
     */
    protected static boolean shouldContinue(IStopToken stopToken) {
        return null == stopToken ? true :
                false == stopToken.getStopFlag() ? true : false;
    }

    /**
     * Default failure test: any line containing "failed" marks the command as failed even when its
     * exit status is 0.
     */
    protected boolean testLine(String line) {
        return line.contains("failed");
    }

    /**
     * Called for a failed command with the most recent line read and the exit status. That line is
     * tracked across all commands, so for a command that printed nothing it comes from an earlier
     * one. The default logs and throws, which stops the remaining commands.
     */
    protected void mapTaskFailure(String last, Integer exitCode) throws ActionException {
        getService().error(Component.SSH, description + ": Failed to execute SSH command, exit code: {0}, last: {1}",
                exitCode, last);
        throw new ActionException(FailureReason.SSH_COMMAND_FAILURE);
    }

    /**
     * Returns the most recent output line read across all commands, or null if none printed
     * anything. Each session is closed in the inner finally and the connection in the outer one.
     * Failures surface as ActionException with a reason such as SSH_CONNECTION,
     * SSH_AUTHENTICATION, SSH_COMMAND_TIMEOUT or SSH_COMMAND_FAILURE, and stops as
     * StoppedActionException or STOPPED.
     */
    public String execute(List<String> commands, IStopToken stopToken) throws ActionException {

        Connection conn = null;
        // Collects hosts that failed name resolution during the current pass; they are dropped
        // from hosts after the pass, so later attempts skip them.
        ArrayList<String> unknown = new ArrayList<>();
        try {
            int attempt = 0;
            // Each pass tries the hosts in order and keeps the first connection that succeeds.
            // With the defaults of 3 retries and a 60 s interval, if every host fails, the loop
            // waits 60 s after the first and second passes and throws SSH_CONNECTION after the
            // third.
            do {
                Exception last = null;
                for (String host : hosts) {
                    try {
                        conn = createConnect(host, port);
                    } catch (IOException ex) {
                        conn = null;
                        last = ex;
                        if (ex instanceof UnknownHostException) {
                            unknown.add(host);
                        }
                    }
                    if (null != conn) break;
                    // A stop request between hosts aborts with STOPPED instead of trying the next
                    // host.
                    if (false == shouldContinue(stopToken)) {
                        throw new ActionException(FailureReason.STOPPED);
                    }
                }
                if (null == conn) {
                    if (false == unknown.isEmpty()) {
                        hosts.removeAll(unknown);
                        unknown.clear();
                    }
                    attempt++;
                    // Also gives up early once every host has been removed as unknown, since no
                    // later pass could connect.
                    if (attempt >= this.actionRetries || false != hosts.isEmpty()) {
                        throw new ActionException(FailureReason.SSH_CONNECTION, last);
                    }

                    long spentInterval = 0;
                    // wait in one-second steps so a stop request is noticed during the retry interval
                    while (spentInterval < actionRetryInterval && shouldContinue(stopToken)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        spentInterval += 1000;
                    }
                }
            } while (null == conn && shouldContinue(stopToken));

            // The retry loop also ends when a stop arrives during the wait, leaving conn null;
            // this check turns that case into StoppedActionException before conn is dereferenced.
            if (false == shouldContinue(stopToken)) {
                throw new StoppedActionException();
            }
            boolean success = false;
            try {
                // Walks the methods the server still offers, in its order, and matches them to the
                // credential type: keyboard-interactive and password only without a key, publickey
                // only with one. The first success ends the loop; if nothing matches or every
                // attempt fails, SSH_AUTHENTICATION is thrown.
                for (String method : conn.getRemainingAuthMethods(user)) {
                    if (method.equals("keyboard-interactive") && null == key) {
                        success = conn.authenticateWithKeyboardInteractive(user, new SSHInteractiveCallback(password));

                    } else if (method.equals("password") && null == key) {
                        success = conn.authenticateWithPassword(user, password);

                    } else if (method.equals("publickey") && null != key) {
                        success = conn.authenticateWithPublicKey(user, key, this.password);
                    }
                    if (success) {
                        break;
                    }
                }
            } catch (IOException ex) {
                getService().debug(Component.SSH, ex);
                throw new ActionException(FailureReason.SSH_AUTHENTICATION, ex);
            }
            if (false == success) {
                throw new ActionException(FailureReason.SSH_AUTHENTICATION);
            }

            long start = System.currentTimeMillis();
            String last = null;
            int commandCount = 0;
            for (String command : commands) {
                ++commandCount;
                // Used to limit the extra expectOutput wait to the final command.
                boolean isLastCommand = commandCount == commands.size();
                Session sess = null;
                // Tracked per command, unlike last, which carries over between commands.
                boolean failed = false;
                try {
                    getService().debug(Component.SSH, "{0}", description + ": SSH out: " + command);
                    sess = conn.openSession();
                    sess.execCommand(command);
                    // Only commands whose text begins with sudo get the password. Closing stdin
                    // afterwards means the command sees end of input if it tries to read more.
                    if (command.startsWith("sudo") && null != this.sudoPassword) {
                        sess.getStdin().write(this.sudoPassword.getBytes());
                        sess.getStdin().write("\n".getBytes());
                        sess.getStdin().flush();
                        sess.getStdin().close();
                    }
                    // Output is read from these gobblers, not from the raw session streams; stderr
                    // is wrapped and closed, but its content is never read here.
                    final StreamGobbler stdout = new StreamGobbler(sess.getStdout());
                    final StreamGobbler stderr = new StreamGobbler(sess.getStderr());

                    // If the raw stream already holds bytes that the gobbler has not buffered yet,
                    // the code pauses 1 s so the read loop does not start out empty.
                    if (sess.getStdout().available() > 0 && stdout.available() == 0) {
                        getService().warn(Component.SSH, description + ": Wait 1s for SSH output from StreamGobbler");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (expectOutput && isLastCommand && stdout.available() == 0) {
                        getService().warn(Component.SSH, description + ": Wait 2s more for SSH output from StreamGobbler");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    long idle = System.currentTimeMillis();
                    ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
                    byte[] readBuffer = new byte[8 * 1024];
                    boolean pendingCR = false;
                    boolean drained = false;
                    // Runs until stdout has reached end of stream and the server has reported an
                    // exit status. The stop token and both timeouts are checked on every pass.
                    while (false == drained || null == sess.getExitStatus()) {
                        if (false == shouldContinue(stopToken)) {
                            throw new StoppedActionException();
                        }
                        long now = System.currentTimeMillis();
                        // Both limits are in whole seconds, after integer division. For example,
                        // with idleTimeout 1800, a command that stays silent for 1801 s fails with
                        // SSH_COMMAND_TIMEOUT.
                        if (idleTimeout < (now - idle) / 1000 || completionTimeout < (now - start) / 1000) {
                            throw new ActionException(FailureReason.SSH_COMMAND_TIMEOUT);
                        }
                        if (stdout.available() > 0) {
                            // Reads no more than is already buffered, so the call does not wait
                            // for new data; a negative count marks end of stream.
                            int count = stdout.read(readBuffer, 0, Math.min(stdout.available(), readBuffer.length));
                            if (count < 0) {
                                drained = true;
                                continue;
                            } else {
                                idle = System.currentTimeMillis();
                            }
                            // Splits on LF, CR or CRLF. A CR sets pendingCR so that an LF right
                            // after it is skipped instead of producing an empty line; for example,
                            // the bytes "a\r\nb\n" give the lines "a" and "b".
                            for (int i = 0; i < count; i++) {
                                byte ch = readBuffer[i];
                                if ('\n' == ch && pendingCR) {
                                    pendingCR = false;
                                } else {
                                    pendingCR = '\r' == ch;
                                    if ('\n' == ch || '\r' == ch) {
                                        // Bytes collect in lineBuffer until the line ends, so a
                                        // multi-byte character split across reads is decoded
                                        // whole, using the platform default charset.
                                        String line = lineBuffer.toString();
                                        lineBuffer.reset();
                                        getService().debug(Component.SSH, "{0}", description + " SSH in: " + line);
                                        processLine(line);
                                        // Once any line of this command matches testLine, failed
                                        // stays true; later lines are still passed to processLine.
                                        if (false == failed) {
                                            failed = testLine(line);
                                        }
                                        last = line;
                                    } else {
                                        lineBuffer.write(ch);
                                    }
                                }
                            }
                        } else {
                            // With nothing buffered and the gobbler reporting drained, a read()
                            // returning -1 confirms end of stream; otherwise each empty poll
                            // sleeps 100 ms.
                            if (false == drained && stdout.isDrained()){
                                if (stdout.read() < 0) {
                                    drained = true;
                                }
                                continue;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // output w/o LF
                    if (lineBuffer.size() > 0) {
                        // Handles a trailing line with no line break in the same way as lines
                        // split inside the loop.
                        String line = lineBuffer.toString();
                        getService().debug(Component.SSH, "{0}", description + " SSH in: " + line);
                        processLine(line);
                        if (false == failed) {
                            failed = testLine(line);
                        }
                        last = line;
                    }

                    stdout.close();
                    stderr.close();
                    if (null == sess.getExitStatus()) {
                        getService().error(Component.SSH, description + ": SSH command timeout");
                        throw new ActionException(FailureReason.SSH_COMMAND_TIMEOUT);
                    }
                    // A nonzero exit status and a line flagged by testLine both lead to
                    // mapTaskFailure; for example, exit 0 with the line "mount failed" still
                    // counts as a failure.
                    if (0 != sess.getExitStatus() || failed) {
                        mapTaskFailure(last, sess.getExitStatus());
                    }
                } catch (IOException ex) {
                    // I/O errors while opening or running a session are logged and rethrown as
                    // SSH_COMMAND_FAILURE with the cause attached.
                    getService().error(Component.SSH, description + ": Failed to execute SSH command", ex);
                    throw new ActionException(FailureReason.SSH_COMMAND_FAILURE, ex);
                } finally {
                    if (null != sess) sess.close();
                }
            } // end: for
            this.success = true;
            return last;
        } finally {
            if (null != conn) conn.close();
        }
    }

    /**
     * When proxy info is present, its fields are passed to HTTPProxyData, and the connection uses
     * CONNECTION_TIMEOUT as its connect timeout. Otherwise the connection is direct, with no
     * explicit timeout.
     */
    protected Connection createConnect(String host, int port) throws IOException {
        if (Objects.nonNull(this.transporterHostProxyInfo)) {
            HTTPProxyData httpProxyData = new HTTPProxyData(
                    this.transporterHostProxyInfo.getProxyHost(),
                    this.transporterHostProxyInfo.getProxyPort(),
                    null, null, null,
                    this.transporterHostProxyInfo.getKey(),
                    this.transporterHostProxyInfo.getFingerprint(),
                    this.transporterHostProxyInfo.getUuid(),
                    this.transporterHostProxyInfo.isActiveDirectConnect());
            Connection conn = new Connection(host, port, httpProxyData);
            conn.connect(null, CONNECTION_TIMEOUT, 0);
            return conn;
        }

        Connection conn = new Connection(host, port);
        conn.connect();
        return conn;
    }

    /**
     * Hook called with every output line of every command, before testLine; it does nothing here,
     * and subclasses can override it to collect output.
     */
    protected void processLine(String line) {

    }

    /**
     * Answers keyboard-interactive challenges with the password it was constructed with.
     */
    private class SSHInteractiveCallback implements InteractiveCallback {

        private String password;

        public SSHInteractiveCallback(String password) {
            this.password = password;
        }

        @Override
        public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) throws Exception {
            // Only a challenge with exactly one prompt that starts with "Password:" gets the
            // password. Any other challenge is answered with one empty string per prompt in
            // numPrompts.
            if (prompt.length == 1 && prompt[0].startsWith("Password:")) {
                return new String[] { password };
            } else {
                String[] response = new String[numPrompts];
                for (int i = 0; i < numPrompts; i++) {
                    response[i] = "";
                }
                return response;
            }
        }
    }
}
