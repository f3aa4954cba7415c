/*
 * Runs one vSphere server task and blocks until it finishes, turning its outcome into a return
 * value or an ActionException. A subclass overrides action() to start the server call; execute()
 * retries that call on transient RemoteExceptions, checks the stop token, then reads the first
 * TaskInfo and either returns, throws, or hands the task reference to waitForTask. waitForTask
 * follows state, result, error and progress changes through a PropertyCollector filter until
 * success, a fault, a stop signal or a timeout. The fluent setters should be called before
 * execute(), which reads those fields, and execute() sets the success flag that isSuccess()
 * reports.
 */
package com.ralvidex.nbr.controller.vmware.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileAlreadyExists;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileLocked;
import com.vmware.vim25.FileNameTooLong;
import com.vmware.vim25.FileTooLarge;
import com.vmware.vim25.HostAccessRestrictedToManagementServer;
import com.vmware.vim25.HostCommunication;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.LimitExceeded;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NoDiskSpace;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.NumVirtualCpusExceedsLimit;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.OutOfBounds;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ResourceInUse;
import com.vmware.vim25.ResourceNotAvailable;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.Timedout;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualHardwareVersionNotSupported;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;
import com.vmware.vim25.ws.ConnectionIsBrokenException;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;

/**
 * A Vmware task, which is executed and then waited on until it completes.
 */
public class Task
{
    /**
     * Number of extra calls to action() after the first one fails, so the default allows up to
     * four calls in all.
     */
    public static final int DEFAULT_ACTION_RETRIES = 3;
    /**
     * Milliseconds between retries: 60 * 1000 = 60000.
     */
    public static final long DEFAULT_ACTION_RETRY_INTERVAL = 60 * 1000; // 1 min
    /**
     * In seconds: 150 * 60 = 9000.
     */
    public static final int DEFAULT_COMPLETION_TIMEOUT = 150 * 60; // 2.5 hours

    /**
     * Starts false and is set to true only when the task reaches SUCCESS, either at creation or
     * while waiting; nothing here sets it back to false.
     */
    private boolean success;

    /**
     * Compared with the zero-based attempt counter in execute(), so a value of 0 means a single
     * call with no retry.
     */
    private int actionRetries;
    /**
     * Read in one-second steps by the retry wait loop.
     */
    private long actionRetryInterval;

    /**
     * Prefixed to every debug message so the log lines can be traced to this task.
     */
    private final String description;

    /**
     * The maximum duration waiting for the task to complete, in seconds.
     */
    private int completionTimeout;

    /**
     * The maximum duration without progress updates, in seconds.
     */
    private int idleTimeout;

    /**
     * Create a task with some default values.
     */
    public Task(String description)
    {
        // The configured value is in minutes; it is multiplied by 60 below because both timeouts
        // are kept in seconds.
        final Integer vmwareApiTaskTimeOut = PluginInfoService.getService().getVmwareApiTaskTimeOut();

        this.success = false;

        this.description = description;

        this.actionRetries = DEFAULT_ACTION_RETRIES;
        this.actionRetryInterval = DEFAULT_ACTION_RETRY_INTERVAL;

        // For example, a configured 30 gives 1800 seconds; a null value falls back to 9000
        // seconds.
        this.completionTimeout = (null != vmwareApiTaskTimeOut)
                ? (vmwareApiTaskTimeOut * 60)
                : DEFAULT_COMPLETION_TIMEOUT;

        // With both limits equal, the idle check can trip only when no progress increase has
        // arrived since the start, and only once the whole completion time has run out, unless
        // setIdleTimeout lowers it.
        this.idleTimeout = this.completionTimeout;
    }

    /**
     * Set the number of retries to make before throwing an exception when the operation fails.
     */
    public Task setActionRetries(int retries)
    {
        // Each setter returns this so calls can be chained after construction.
        this.actionRetries = retries;
        return this;
    }

    /**
     * Set the interval in milliseconds between retries.
     */
    public Task setActionRetryInterval(long millis)
    {
        this.actionRetryInterval = millis;
        return this;
    }

    /**
     * Set the maximum number of seconds to wait for the task to complete.
     */
    public Task setCompletionTimeout(int completionTimeout)
    {
        this.completionTimeout = completionTimeout;
        return this;
    }

    /**
     * Set the maximum number of seconds of idle time (without progress updates) to allow, before deciding the task is
     * not advancing.
     */
    public Task setIdleTimeout(int idleTimeout)
    {
        this.idleTimeout = idleTimeout;
        return this;
    }

    /**
     * Check if the action is successful
     *
     * @return true if the action is successful.
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Check if the stop token signaled an action stop.
     */
    protected static boolean shouldContinue(IStopToken stopToken)
    {
        // A null token can never signal a stop, so the task then runs until it finishes or times
        // out.
        return null == stopToken || false == stopToken.getStopFlag();
    }

    /**
     * Execute the Vmware action and wait for completion, according to the set parameters. The action may be stopped
     * earlier by a signal from the stop token.
     *
     * @return the action's result, or null.
     *
     * @throws com.ralvidex.nbr.controller.execution.ActionException
     */
    public Object execute(VmwareService service, IStopToken stopToken) throws ActionException
    {
        // The outer catch turns every RemoteException that escapes, including those rethrown from
        // the retry loop, into an ActionException.
        try {
            com.vmware.vim25.mo.Task task = null;
            // attempt is increased in the loop condition, after the check against task; with
            // actionRetries = 3 the values 0 to 3 are tried, giving up to four calls to action().
            int attempt = 0;
            // Retry while no task was created, retries remain and no stop was signaled
            do {
                // Only the second and later passes are logged.
                if (0 < attempt) {
                    // If there's a retry, log it
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                            description + ": Retrying task, attempt " + attempt);
                }
                // An ActionException or RuntimeException from action() is not caught here and
                // leaves execute() without any retry.
                try {
                    // Attempt to execute the action
                    task = action();
                }
                catch (RemoteException ex) {
                    // Rethrow non-transient errors, or when retries expire
                    if (!checkException(ex) || attempt >= actionRetries) {
                        // On the last attempt, for example attempt 3 with actionRetries 3, even a
                        // transient fault is rethrown.
                        throw ex;
                    }

                    // Wait for the interval before retrying, or until stopped
                    for (long spentInterval = 0; spentInterval < actionRetryInterval && shouldContinue(
                            stopToken); spentInterval += 1000) {
                        try {
                            // An interrupt is swallowed and that step still counts toward the
                            // interval.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ignore) {
                        }
                    }
                }
            } while (null == task && attempt++ < actionRetries && shouldContinue(stopToken));

            // A stop can be signalled during the retry wait or just after a task was created; in
            // the second case the new server task is cancelled before the stop is reported.
            if (!shouldContinue(stopToken)) {
                // Signal a stop
                if (null != task) {
                    // A failed cancel is only logged, so the stop is still raised.
                    try {
                        // Cancel the task
                        task.cancelTask();
                    }
                    catch (RemoteException ignore) {
                        // Failed to cancel task
                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                                description + ": Failed to cancel task", ignore);
                    }

                }

                // Rethrow as a stop exception.
                throw new StoppedActionException();
            }

            // This is a snapshot taken right after creation; a fast task may already show SUCCESS
            // or ERROR here.
            final TaskInfo info = task.getTaskInfo();
            // Returns null without setting success.
            if (null == info) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                        "{0}: Created task with null info", new Object[]{description});

                return null;
            }
            else if (info.getState() == TaskInfoState.ERROR) {
                // Task faults come from the server as a LocalizedMethodFault carrying the typed
                // fault object.
                final LocalizedMethodFault fault = info.getError();

                // The fault's cause is translated when present, otherwise the fault itself, with
                // the server's localized message as the fallback text.
                throw translateException((null != fault.getFault().getCause())
                                ? fault.getFault().getCause()
                                : fault.getFault(), fault.getLocalizedMessage());
            }
            else if (info.getState() == TaskInfoState.SUCCESS) {
                // The task already finished, so there is no need to wait on the property
                // collector.
                success = true;

                // The result goes through translateResult so a subclass can convert it.
                return translateResult(info.getResult());
            }
            else {
                // Wait for the task to complete execution
                return waitForTask(task.getMOR(), service.getServiceInstance(), stopToken);
            }

        }
        catch (RemoteException ex) {
            // The RemoteException is translated as it stands, without unwrapping to its root cause
            // as waitForTask does.
            throw translateException(ex, ex.getLocalizedMessage());
        }
    }

    /**
     * Complete an action on the Vmware api
     *
     * @return the result of running the action, null when not applicable.
     *
     * @throws com.ralvidex.nbr.controller.execution.ActionException
     */
    protected com.vmware.vim25.mo.Task action() throws ActionException, RemoteException
    {
        // Without an override every execute() call fails with INTERNAL_ERROR and never retries,
        // because this is not a RemoteException.
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Decides which RemoteExceptions from action() are worth retrying: communication, locking,
     * limit, busy-resource, in-progress and timeout faults. Any other type is rethrown at once;
     * subclasses may widen or narrow the set.
     */
    protected boolean checkException(final Throwable th)
    {
        return th instanceof HostCommunication
                || th instanceof FileLocked
                || th instanceof LimitExceeded
                || th instanceof ResourceInUse
                || th instanceof ResourceNotAvailable
                || th instanceof TaskInProgress
                || th instanceof Timedout
                || th instanceof ConnectException
                || th instanceof ConnectIOException
                || th instanceof ConnectionIsBrokenException;
    }

    /**
     * Convert the specific Vmware server exceptions into generic ActionExceptions.
     */
    public static ActionException translateVmwareException(final Throwable th, final String message)
    {
        // The branches are instanceof tests taken in order, and the first match wins. The specific
        // FileFault subtypes are therefore tested before the general FileFault branch further
        // down, which would otherwise give them the generic reason.
        if (th instanceof TaskInProgress || th instanceof ResourceInUse) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.RESOURCE_BUSY, th);
        }
        else if (th instanceof HostCommunication || th instanceof ConnectException || th instanceof ConnectIOException
                || th instanceof ConnectionIsBrokenException) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION, th);
        }
        else if (th instanceof Timedout) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.TIMEOUT, th);
        }
        else if (th instanceof AlreadyExists) {
            // The hint carries the name the server reported as already existing.
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS,
                    th).setHint(((AlreadyExists) th).getName());
        }
        else if (th instanceof FileAlreadyExists) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS,
                    th).setHint(((FileAlreadyExists) th).getFile());
        }
        else if (th instanceof DuplicateName) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS,
                    th).setHint(((DuplicateName) th).getName());
        }
        else if (th instanceof FileNameTooLong) {
            // The file path is read through FileFault, the shared parent type, and passed as the
            // hint.
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.FILE_NAME_TOO_LONG,
                    th).setHint(((FileFault) th).getFile());
        }
        else if (th instanceof FileTooLarge) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.FILE_TOO_LARGE,
                    th).setHint(((FileFault) th).getFile());
        }
        else if (th instanceof NumVirtualCpusExceedsLimit) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.VCPUS_EXCEED_LIMIT, th);
        }
        else if (th instanceof InsufficientResourcesFault) {
            // This case uses a fixed message instead of a hint.
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.INSUFFICIENT_RESOURCES,
                    "Insufficient resources on host", th);
        }
        else if (th instanceof NoDiskSpace) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.NO_DISK_SPACE,
                    th).setHint(((FileFault) th).getFile());
        }
        else if (th instanceof HostAccessRestrictedToManagementServer) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.RESTRICTED_TO_MANAGEMENT, th);
        }
        else if (th instanceof InvalidName) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.INVALID_NAME, th);
        }
        else if (th instanceof FileFault) {
            // Any other file fault becomes an internal error, with the file path in both the
            // message and the hint.
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    "File fault " + ((FileFault) th).getFile(), th).setHint(((FileFault) th).getFile());
        }
        else if (th instanceof OutOfBounds && null != message
                && null != ((OutOfBounds) th).getArgumentName()) {
            // This branch is used only when both the message and the argument name are present,
            // for example message "Bad value" and argument "size" give "Bad value Argument: size".
            // Otherwise OutOfBounds falls through to the generic branches at the end.
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    message + " Argument: " + ((OutOfBounds) th).getArgumentName(), th);
        }
        else if (th instanceof VirtualHardwareVersionNotSupported) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE, th);
        }
        else if (th instanceof NoPermission) {
            // The message names the missing privilege and the managed object's value. A null
            // object prints "null" instead of failing with a NullPointerException.
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    MessageFormat.format("NoPermission: privilegeId={0}, object={1}",
                            String.valueOf(((NoPermission) th).getPrivilegeId()),
                            ((NoPermission) th).getObject() == null ? "null" : String.valueOf(
                                    ((NoPermission) th).getObject().getValue())), th);
        }
        else if (th instanceof RestrictedVersion) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.RESTRICTED_VERSION, th);
        }
        else if (null != message) {
            // This is the catch-all for unmatched types, keeping the server message when one was
            // supplied.
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR, message, th);
        }
        else {
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR, th);
        }
    }

    /**
     * Translate a task exception (see {@code getError()})
     *
     * @param th      the exception to translate.
     * @param message translation message.
     *
     * @return the actual exception to throw.
     */
    protected ActionException translateException(final Throwable th, final String message)
    {
        // This is an override point for subclasses that need their own mapping; both execute() and
        // waitForTask go through it.
        return translateVmwareException(th, message);
    }

    /**
     * Translates an arbitrary result, as obtained from {@code task.info.getResult()}.
     *
     * @param result the result to convert
     *
     * @return the translated result.
     */
    protected Object translateResult(Object result)
    {
        // Returns the raw result unchanged here, so subclasses can convert it into their own type.
        return result;
    }

    /**
     * The managed object type named in the PropertySpec.
     */
    private static final String TASK_MOREF_TYPE = "Task";
    /**
     * Property paths inside the server's Task object, matched by name against each PropertyChange
     * below.
     */
    private static final String TASK_INFO_STATE_PROPERTY = "info.state";
    private static final String TASK_INFO_RESULT_PROPERTY = "info.result";
    private static final String TASK_INFO_ERROR_PROPERTY = "info.error";
    private static final String TASK_INFO_PROGRESS_PROPERTY = "info.progress";

    /**
     * Only these four properties are watched, so each update carries just state, result, error and
     * progress changes.
     */
    private static final String[] TASK_PROPERTIES_SET = new String[]{TASK_INFO_STATE_PROPERTY, TASK_INFO_RESULT_PROPERTY,
            TASK_INFO_ERROR_PROPERTY, TASK_INFO_PROGRESS_PROPERTY};

    /**
     * Wait for a running task to complete.
     *
     * @param task the task to wait for.
     *
     * @return the task result, when available.
     *
     * @throws ActionException
     */
    private Object waitForTask(final ManagedObjectReference task, ServiceInstance service,
            final IStopToken stopToken) throws ActionException
    {
        // Holds the latest non-null info.result seen; it is returned only after the loop ends on
        // SUCCESS.
        Object result = null;
        PropertyFilter filter = null;

        // Create a property filter spec for the tasks we handle.
        final ObjectSpec objSpec = PropertyCollectorUtil.creatObjectSpec(task, Boolean.FALSE, null);
        // false means only the listed properties are collected, not all of the task's properties.
        final PropertySpec propSpec = PropertyCollectorUtil.createPropertySpec(TASK_MOREF_TYPE, false,
                TASK_PROPERTIES_SET);
        final PropertyFilterSpec propFilterSpec = new PropertyFilterSpec();
        propFilterSpec.setObjectSet(new ObjectSpec[]{objSpec});
        propFilterSpec.setPropSet(new PropertySpec[]{propSpec});
        // Property changes for the filter created below are read through this collector.
        PropertyCollector propertyCollector = service.getPropertyCollector();

        // A null update set means the wait ended with no change.
        UpdateSet updateSet = null;

        // One options object is reused, with its maximum wait reset on every pass.
        final WaitOptions waitOpts = new WaitOptions();

        // Progress is a percentage, and only a rise above this value resets the idle clock.
        Integer lastProgress = 0;
        // The start of the completion timeout; lastProgressTime starts at the same instant.
        final long timeZero = System.currentTimeMillis();
        long lastProgressTime = timeZero;
        long timeNow = timeZero;

        // The finally block below destroys the filter on every exit path: success, fault, stop or
        // timeout.
        try {
            // Initiate monitoring property changes.
            filter = propertyCollector.createFilter(propFilterSpec, true);

            // An empty version asks for the full current state first; later calls pass the version
            // returned by the previous update so only newer changes arrive.
            String version = "";
            // The loop runs while this is true; only a SUCCESS state sets it to false.
            Boolean reachedEnd = true;
            while (reachedEnd) {
                // If we're signalled to stop
                if (!shouldContinue(stopToken)) {
                    // The task is cancelled through the VimService using its managed object
                    // reference, because only the reference is available here.
                    try {
                        // Cancel the task
                        service.getServerConnection().getVimService().cancelTask(task);
                    }
                    catch (RemoteException ignore) {
                        // Failed to cancel the task
                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                                description + ": Failed to cancel task", ignore);
                    }

                    // Throw as a stop exception
                    throw new StoppedActionException();
                }

                // Check the idle and completion timeouts, in seconds.
                timeNow = System.currentTimeMillis();
                // Elapsed times are whole seconds, truncated by the integer division. For example,
                // with idleTimeout 9000 and 120 seconds since the last progress, the wait is
                // capped at 8880 seconds.
                if (idleTimeout >= ((timeNow - lastProgressTime) / 1000)
                        && completionTimeout >= ((timeNow - timeZero) / 1000)) {
                    // Limit the wait to the remaining idle time
                    waitOpts.setMaxWaitSeconds(
                            idleTimeout - (int) ((timeNow - lastProgressTime) / 1000));

                    // Blocks until the task's properties change or the maximum wait expires.
                    updateSet = propertyCollector.waitForUpdatesEx(version, waitOpts);
                }
                else {
                    // Timed out: cancel the task and fail
                    try {
                        service.getServerConnection().getVimService().cancelTask(task);
                    }
                    catch (RemoteException ignore) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                                description + ": Failed to cancel task", ignore);
                    }

                    // Raised without a cause, since the task did not fail on the server; the
                    // attempt to cancel it comes first.
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.TIMEOUT);
                }
                if (updateSet != null) {
                    // Storing the version keeps the next wait from returning changes already
                    // handled.
                    version = updateSet.getVersion();
                }
                else {
                    // Goes back to the stop and timeout checks before waiting again.
                    continue;
                }

                // Null entries at any level are skipped instead of failing the loop.
                for (final PropertyFilterUpdate pfu : updateSet.getFilterSet()) {
                    if (null == pfu) {
                        continue;
                    }

                    for (final ObjectUpdate ou : pfu.getObjectSet()) {
                        if (null == ou) {
                            continue;
                        }

                        // Updates are matched to the watched task by its reference value.
                        if (!ou.getObj().getValue().equals(task.getValue())) {
                            continue;
                        }

                        // ENTER comes with the first full state after the filter is created, and
                        // MODIFY comes with later changes; other kinds are ignored.
                        if (!(ou.getKind() == ObjectUpdateKind.MODIFY || ou.getKind() == ObjectUpdateKind.ENTER)) {
                            continue;
                        }

                        for (final PropertyChange pc : ou.getChangeSet()) {
                            if (null == pc) {
                                continue;
                            }

                            // Queued, running and error states keep the loop going; failures are
                            // reported through the info.error property instead.
                            if (pc.getName().equals(TASK_INFO_STATE_PROPERTY)) {
                                switch ((TaskInfoState) pc.getVal()) {
                                    case SUCCESS:
                                        success = true;
                                        reachedEnd = false;
                                        break;
                                }
                            }
                            else if (pc.getName().equals(TASK_INFO_ERROR_PROPERTY) && null != pc.getVal()) {
                                // Translate an error message and throw an exception
                                final LocalizedMethodFault fault = (LocalizedMethodFault) pc.getVal();
                                // The fault itself is translated here, unlike execute(), which
                                // prefers the fault's cause.
                                throw translateException(fault.getFault(), fault.getLocalizedMessage());
                            }
                            else if (pc.getName().equals(TASK_INFO_RESULT_PROPERTY) && null != pc.getVal()) {
                                // The result can arrive in the same update as SUCCESS or in an
                                // earlier one; the last non-null value is kept.
                                result = pc.getVal();
                            }
                            else {
                                if (pc.getName().equals(TASK_INFO_PROGRESS_PROPERTY) && null != pc.getVal()) {
                                    final Integer progress = (Integer) pc.getVal();
                                    // A repeated or lower percentage does not reset the idle
                                    // clock, so a task stuck at, say, 40% still times out.
                                    if (progress > lastProgress) {
                                        // Update the last progress time on increment only.
                                        lastProgressTime = System.currentTimeMillis();

                                        lastProgress = progress;
                                    }
                                    // Every progress report is logged, including those that do not
                                    // reset the clock.
                                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                                            "{0}: progress {1}%", new Object[]{description, progress});
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (RuntimeException | RemoteException ex) {
            // Walks to the deepest cause so the type checks in translateVmwareException see the
            // underlying fault, while the message comes from the outer exception.
            Throwable cause = ex;
            while (null != cause.getCause()) {
                cause = cause.getCause();
            }

            throw translateException(cause, ex.getMessage());
        }
        finally {
            // Removes the server-side filter so it does not outlive this wait; a failure here is
            // only logged and does not hide the result or exception.
            if (null != filter) {
                try {
                    filter.destroyPropertyFilter();
                }
                catch (RemoteException ignore) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                            description + ": Failed to destroy property filter", ignore);
                }
            }
        }

        // A null result is returned as is, so translateResult is called only with a real value.
        return null != result ? translateResult(result) : null;
    }
}
