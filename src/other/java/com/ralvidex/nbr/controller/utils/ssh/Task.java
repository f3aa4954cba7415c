/*
 * Runs a list of shell commands over SSH on the first host in a list that accepts a connection,
 * with retries, password or private-key login, and timeouts. execute tries each host in order
 * through createConnect. It repeats passes with a pause until one host connects, the retries run
 * out, or the stop token is set, and then it logs in with whichever offered method fits the
 * credentials. Each command runs in its own session on that one connection, and each output line
 * goes to processLine and then to testLine. A nonzero exit code or a flagged line goes to
 * mapTaskFailure; otherwise the last output line is returned and isSuccess turns true.
 */
package com.ralvidex.nbr.controller.utils.ssh;

import static com.ralvidex.nbr.controller.PluginInfoService.getService;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Task
{

    private static final int DEFAULT_SSH_PORT = 22;

    public static final int DEFAULT_ACTION_RETRIES = 3;

    /**
     * Milliseconds, since execute pauses in 1000 ms steps until this is reached; 60 * 1000 gives a
     * one-minute pause between passes over the host list.
     */
    public static final long DEFAULT_ACTION_RETRY_INTERVAL = 60 * 1000;

    /**
     * Seconds, as execute divides elapsed milliseconds by 1000: 2*3600 + 30*60 = 9000 s for the
     * whole command list.
     */
    public static final int DEFAULT_COMPLETION_TIMEOUT = 2 * 60 * 60 + 30 * 60;

    /**
     * Seconds without a new output line before a command times out: 30*60 = 1800 s.
     */
    public static final int DEFAULT_IDLE_TIMEOUT = 30 * 60;

    public static final int SSH_FREEZE_SNAPSHOT_TIMEOUT = 300000;

    public static final int SSH_UNFREEZE_SNAPSHOT_TIMEOUT = 600000;

    public static final String SSH_FREEZE_COMMAND = "/usr/sbin/pre-freeze-script";

    /**
     * Runs the freeze command only if it is executable; otherwise it prints "missing" and exits 1,
     * which execute treats as a failed command.
     */
    public static final String SSH_FREEZE_SCRIPT = "bash -c \"if [ -x " + SSH_FREEZE_COMMAND + " ]; then "
            + SSH_FREEZE_COMMAND + "; else echo missing; exit 1; fi\"";

    public static final String SSH_UNFREEZE_COMMAND = "/usr/sbin/post-thaw-script";

    /**
     * Unlike the freeze script, a missing thaw command prints "missing" through echo, which exits
     * 0. The base testLine does not flag that line because it lacks "failed".
     */
    public static final String SSH_UNFREEZE_SCRIPT = "bash -c \"( [ ! -x " + SSH_UNFREEZE_COMMAND + " ] && echo missing ) || "
            + SSH_UNFREEZE_COMMAND + "\"";

    /**
     * Ends the password line written to the stdin of a sudo command.
     */
    public static final String SSH_LF = "\n";

    /**
     * Tried in order; execute removes from this list any host whose name fails with
     * UnknownHostException.
     */
    private List<String> hosts;

    private int port;

    private String user;

    /**
     * With a key this is the key passphrase; it is also written to stdin of any command that
     * starts with "sudo".
     */
    private String password;

    /**
     * Null selects password or keyboard-interactive login; non-null selects publickey login only.
     */
    private char[] key;

    protected String description;

    /**
     * Set only at the end of an execute in which every command passed.
     */
    private boolean success;

    private int actionRetries;

    private long actionRetryInterval;

    private int completionTimeout;

    private int idleTimeout;

    /**
     * Root runs the command as given; any other user gets "sudo -S", which reads the password from
     * stdin, the input execute supplies. Example: ("ls", "admin") gives "sudo -S ls".
     */
    public static String privilegedCommand( String cmd, String user )
    {
        return user.equals( "root" ) ? cmd : ("sudo -S " + cmd);
    }

    /**
     * When true and nothing has been buffered yet, execute waits two more seconds before it reads
     * output.
     */
    protected boolean expectOutput = false;

    protected TransporterHostProxyInfo transporterHostProxyInfo;

    public Task( String description, String host, Integer port, String user, String password )
    {
        // Wraps the single host so the retry loop can treat every task as a host list.
        List<String> hosts = new ArrayList<String>( 1 );
        hosts.add( host );
        defaults( description, hosts, port, user );
        this.password = password;
        key = null;
    }

    public Task( String description, List<String> hosts, Integer port, String user, String password )
    {
        // The given list is stored as it is, so hosts that execute drops are removed from that
        // same list.
        defaults( description, hosts, port, user );
        this.password = password;
        key = null;
    }

    public Task( String description, String host, Integer port, String user, char[] key, String keyPassword )
    {
        List<String> hosts = new ArrayList<String>( 1 );
        hosts.add( host );
        defaults( description, hosts, port, user );
        // The key-based constructors reuse the password field for the key passphrase.
        this.key = key;
        password = keyPassword;
    }

    public Task( String description, List<String> hosts, Integer port, String user, char[] key, String keyPassword )
    {
        defaults( description, hosts, port, user );
        this.key = key;
        password = keyPassword;
    }

    /**
     * A null port falls back to 22, and retries and timeouts start from the class defaults until
     * the chained setters change them.
     */
    private void defaults( String description, List<String> hosts, Integer port, String user )
    {
        this.hosts = hosts;
        this.user = user;
        this.description = description;
        this.port = null != port ? port : DEFAULT_SSH_PORT;
        success = false;
        actionRetries = DEFAULT_ACTION_RETRIES;
        actionRetryInterval = DEFAULT_ACTION_RETRY_INTERVAL;
        completionTimeout = DEFAULT_COMPLETION_TIMEOUT;
        idleTimeout = DEFAULT_IDLE_TIMEOUT;
    }

    public Task setActionRetries( int retries )
    {
        // Number of passes over the host list; a value of 0 or 1 gives a single pass with no
        // pause.
        actionRetries = retries;
        return this;
    }

    public Task setActionRetryInterval( long interval )
    {
        actionRetryInterval = interval;
        return this;
    }

    public Task setCompletionTimeout( int timeout )
    {
        completionTimeout = timeout;
        return this;
    }

    public Task setIdleTimeout( int timeout )
    {
        idleTimeout = timeout;
        return this;
    }

    public boolean isSuccess()
    {
        return success;
    }

    protected static boolean shouldContinue( IStopToken stopToken )
    {
        // A null token means the task is never stopped.
        return (null == stopToken) || (false == stopToken.getStopFlag());
    }

    protected boolean testLine( String line )
    {
        // Any output line containing "failed" marks the command failed even when its exit code is
        // 0; it is protected so a subclass can replace the test.
        return line.contains( "failed" );
    }

    protected void mapTaskFailure( String last, Integer exitCode ) throws ActionException
    {
        // Logs the exit code and the last output line, then always throws; it is protected, so an
        // override can map failures to other reasons.
        getService().error( Component.SSH, description + ": Failed to execute SSH command, exit code: {0}, last: {1}", exitCode,
                last );
        throw new ActionException( FailureReason.SSH_COMMAND_FAILURE );
    }

    /**
     * Returns the last stdout line seen over all commands, or null if none produced output; the
     * outer finally closes the connection on every path.
     */
    public String execute( List<String> commands, IStopToken stopToken ) throws ActionException
    {
        Connection conn = null;
        // Collects the hosts whose names did not resolve during one pass, so that they are dropped
        // before the next pass.
        ArrayList<String> unknown = new ArrayList<String>();
        try
        {
            int attempt = 0;
            do
            {
                Exception last = null;
                // The first host that connects ends the pass; the stop token is checked only after
                // a host fails.
                for( String host : hosts )
                {
                    try
                    {
                        conn = createConnect( host, port );
                    }
                    catch( IOException ex )
                    {
                        conn = null;
                        last = ex;
                        if( ex instanceof UnknownHostException )
                        {
                            unknown.add( host );
                        }
                    }
                    if( null != conn )
                    {
                        break;
                    }
                    if( false == shouldContinue( stopToken ) )
                    {
                        throw new ActionException( FailureReason.STOPPED );
                    }
                }
                if( null == conn )
                {
                    // Dropping unresolvable names keeps later passes from retrying hosts that
                    // cannot succeed.
                    if( false == unknown.isEmpty() )
                    {
                        hosts.removeAll( unknown );
                        unknown.clear();
                    }

                    attempt++ ;
                    // With actionRetries 3, passes 1 and 2 fail and are each followed by a pause;
                    // after pass 3, attempt reaches 3 and the last connection error is thrown. An
                    // emptied host list ends the retries at once.
                    if( (attempt >= actionRetries) || (false != hosts.isEmpty()) )
                    {
                        throw new ActionException( FailureReason.SSH_CONNECTION, last );
                    }
                    // Sleeps in one-second steps so that a stop request cuts the pause short
                    // within about a second; an interrupt is ignored and the loop goes on.
                    for( long spentInterval = 0; ((spentInterval < actionRetryInterval) && shouldContinue( stopToken )); spentInterval += 1000 )
                    {
                        try
                        {
                            Thread.sleep( 1000 );
                        }
                        catch( InterruptedException ex )
                        {
                        }
                    }
                }
            }
            while( (null == conn) && shouldContinue( stopToken ) );

            // Reached after a stop during the pause, or when a stop comes just after a successful
            // connect; the finally still closes any connection.
            if( false == shouldContinue( stopToken ) )
            {
                throw new StoppedActionException();
            }

            boolean success = false;
            try
            {
                // Tries the server's offered methods in order and stops at the first success. A
                // method that does not fit whether a key is set is skipped and leaves success
                // false.
                for( String method : conn.getRemainingAuthMethods( user ) )
                {
                    if( method.equals( "keyboard-interactive" ) && (null == key) )
                    {
                        success = conn.authenticateWithKeyboardInteractive( user, new SSHInteractiveCallback( password ) );
                    }
                    else if( method.equals( "password" ) && (null == key) )
                    {
                        success = conn.authenticateWithPassword( user, password );
                    }
                    else if( method.equals( "publickey" ) && (null != key) )
                    {
                        // The password field serves as the passphrase of the private key.
                        success = conn.authenticateWithPublicKey( user, key, password );
                    }
                    if( success )
                    {
                        break;
                    }
                }
            }
            catch( IOException ex )
            {
                getService().debug( Component.SSH, ex );
                throw new ActionException( FailureReason.SSH_AUTHENTICATION, ex );
            }

            if( false == success )
            {
                throw new ActionException( FailureReason.SSH_AUTHENTICATION );
            }

            // Taken once, so completionTimeout limits the whole command list, while the idle timer
            // restarts for each command.
            long start = System.currentTimeMillis();
            // Holds the most recent output line over all commands; a command with no output leaves
            // the previous command's line in place.
            String last = null;
            for( String command : commands )
            {
                Session sess = null;
                boolean failed = false;
                try
                {
                    getService().debug( Component.SSH, "{0}", description + ": SSH out: " + command );
                    sess = conn.openSession();
                    sess.execCommand( command );

                    // "sudo -S" reads the password from stdin, and closing stdin afterwards gives
                    // the command end of input.
                    if( (command.startsWith( "sudo" ) ) && (null != password) )
                    {
                        sess.getStdin().write( password.getBytes() );
                        sess.getStdin().write( SSH_LF.getBytes() );
                        sess.getStdin().flush();
                        sess.getStdin().close();
                    }
                    // StreamGobbler reads the session stdout on its own worker thread into a
                    // buffer, so its available() can lag behind the raw stream.
                    InputStream stdout = new StreamGobbler( sess.getStdout() );
                    BufferedReader br = new BufferedReader( new InputStreamReader( stdout ) );

                    // If the raw stream has bytes the gobbler has not picked up yet, waiting a
                    // second lets the loop below see them.
                    if( (sess.getStdout().available() > 0) && (stdout.available() == 0) )
                    {
                        getService().warn( Component.SSH, description + ": Wait 1s for SSH output from StreamGobbler" );
                        try
                        {
                            Thread.sleep( 1000 );
                        }
                        catch( InterruptedException e )
                        {
                        }
                    }
                    if( expectOutput && (stdout.available() == 0) )
                    {
                        getService().warn( Component.SSH, description + ": Wait 2s more for SSH output from StreamGobbler" );
                        try
                        {
                            Thread.sleep( 2000 );
                        }
                        catch( InterruptedException e )
                        {
                        }
                    }

                    String line;
                    long idle = System.currentTimeMillis();
                    // Loops until the exit status is known and no buffered output is left unread.
                    while( (null == sess.getExitStatus()) || ((null != br) && (stdout.available() > 0)) )
                    {
                        long now = System.currentTimeMillis();
                        // Both limits are in whole seconds by integer division; with idleTimeout
                        // 1800 this throws once 1801 s have passed since the last line.
                        if( (idleTimeout < (now - idle) / 1000) || (completionTimeout < (now - start) / 1000) )
                        {
                            throw new ActionException( FailureReason.SSH_COMMAND_TIMEOUT );
                        }

                        // Once the output has been drained and the reader closed, only the exit
                        // status is awaited, polled once a second.
                        if( null == br )
                        {
                            try
                            {
                                Thread.sleep( 1000 );
                            }
                            catch( Exception ex )
                            {
                            }
                        }
                        else
                        {
                            if( stdout.available() > 0 )
                            {
                                // readLine blocks until the next line or end of stream, so this
                                // drains all output before the reader is closed, and the timeout
                                // check above is not reached while draining.
                                line = br.readLine();
                                while( line != null )
                                {
                                    getService().debug( Component.SSH, "{0}", description + " SSH in: " + line );
                                    processLine( line );
                                    idle = System.currentTimeMillis();
                                    // A flagged command stays failed; later lines do not clear the
                                    // flag.
                                    if( false == failed )
                                    {
                                        failed = testLine( line );
                                    }
                                    last = line;
                                    line = br.readLine();
                                }
                                br.close();
                                br = null;
                            }
                        }
                    }
                    stdout.close();

                    if( null == sess.getExitStatus() )
                    {
                        getService().error( Component.SSH, description + ": SSH command timeout" );
                        throw new ActionException( FailureReason.SSH_COMMAND_TIMEOUT );
                    }
                    // mapTaskFailure throws in the base class, so the commands after a failed one
                    // are not run.
                    if( (0 != sess.getExitStatus()) || failed )
                    {
                        mapTaskFailure( last, sess.getExitStatus() );
                    }
                }
                catch( IOException ex )
                {
                    // I/O errors while running a command become SSH_COMMAND_FAILURE with the cause
                    // attached.
                    getService().error( Component.SSH, description + ": Failed to execute SSH command", ex );
                    throw new ActionException( FailureReason.SSH_COMMAND_FAILURE, ex );
                }
                finally
                {
                    if( null != sess )
                    {
                        // Each session is closed even when its command throws, so the shared
                        // connection carries no open sessions into the next command.
                        sess.close();
                    }
                }
            }

            // Reached only when every command passed.
            this.success = true;
            return last;
        }
        finally
        {
            if( null != conn )
            {
                conn.close();
            }
        }
    }

    /**
     * Connection hook; its IOException goes to the retry loop, where an UnknownHostException drops
     * the host.
     */
    protected Connection createConnect( String host, int port ) throws IOException
    {

        Connection conn = new Connection( host, port );
        conn.connect();
        return conn;
    }

    /**
     * Called for every output line before testLine; the base version ignores it, so subclasses can
     * collect output.
     */
    protected void processLine( String line )
    {
        // do nothing
    }

    /**
     * Answers keyboard-interactive challenges with the stored password.
     */
    private class SSHInteractiveCallback implements InteractiveCallback
    {

        private String password;

        public SSHInteractiveCallback( String password )
        {
            this.password = password;
        }

        public String[] replyToChallenge( String name, String instruction, int numPrompts, String[] prompt,
                boolean[] echo ) throws Exception
        {
            // A single prompt that starts with "Password:" gets the password; any other challenge
            // gets an empty answer for each prompt, so two prompts give {"", ""}.
            if( (prompt.length == 1) && prompt[ 0 ].startsWith( "Password:" ) )
            {
                return new String[]
                {
                    password
                };
            }

            String[] response = new String[ numPrompts ];
            for( int i = 0; i < numPrompts; i++ )
            {
                response[ i ] = "";
            }
            return response;
        }
    }

}
