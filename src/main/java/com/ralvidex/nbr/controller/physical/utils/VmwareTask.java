/*
 * Runs one vSphere task and turns its outcome into a result or an ActionException. A subclass
 * overrides action() to start the task. execute calls action() again on transient remote faults,
 * checking the stop token once a second while it waits. It then reads the task's first TaskInfo
 * and either returns at once or hands over to waitForTask, which follows the task through a
 * PropertyCollector filter until it succeeds, fails, is stopped or times out. Faults go through
 * translateException and results through translateResult, and both are hooks that subclasses can
 * replace. The success flag is the only state shared between the two paths.
 */
package com.ralvidex.nbr.controller.physical.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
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
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.Timedout;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;
import com.vmware.vim25.ws.ConnectionIsBrokenException;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;

public class VmwareTask {

    /**
     * Retry interval is in milliseconds (60000 = one minute). The two timeouts below are in
     * seconds: 9000 s (2.5 h) overall and 1800 s (30 min) without progress.
     */
    public static final int DEFAULT_ACTION_RETRIES = 3;
    public static final long DEFAULT_ACTION_RETRY_INTERVAL = 60 * 1000;

    public static final int DEFAULT_COMPLETION_TIMEOUT = 150 * 60;
    public static final int DEFAULT_IDLE_TIMEOUT = 30 * 60;

    private final String description;
    private int actionRetries;
    private long actionRetryInterval;

    /**
     * Set to true only when the task is seen in the SUCCESS state, by execute or by waitForTask,
     * so isSuccess is meaningful only after execute returns.
     */
    private boolean success = false;

    private int completionTimeout;
    private int idleTimeout;

    public VmwareTask(String description) {
        this.description = description;
        actionRetries = DEFAULT_ACTION_RETRIES;
        actionRetryInterval = DEFAULT_ACTION_RETRY_INTERVAL;
        completionTimeout = DEFAULT_COMPLETION_TIMEOUT;
        idleTimeout = DEFAULT_IDLE_TIMEOUT;
    }


    public VmwareTask setActionRetries(int actionRetries) {
        this.actionRetries = actionRetries;
        return this;
    }

    public VmwareTask setActionRetryInterval(long actionRetryInterval) {
        this.actionRetryInterval = actionRetryInterval;
        return this;
    }

    public VmwareTask setCompletionTimeout(int completionTimeout) {
        this.completionTimeout = completionTimeout;
        return this;
    }


    public VmwareTask setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * A null token means nobody can stop the task, so work always continues.
     */
    protected static boolean shouldContinue(IStopToken stopToken) {
        return (null == stopToken || false == stopToken.getStopFlag());
    }

    /**
     * Counting retries: with actionRetries 3, a retryable failure at actionRetry 0, 1 and 2 sleeps
     * each time and the while condition raises the counter. A fourth failure finds 3 < 3 false and
     * rethrows, so action() runs at most 4 times. A null task with no exception is retried at
     * once, without sleeping.
     */
    public Object execute(VmwareService service, IStopToken stopToken) throws ActionException {
        try {
            Task task = null;
            int actionRetry = 0;
            do {
                try {
                    task = action();
                } catch (RemoteException ex) {
                    if (checkException(ex) && actionRetry < actionRetries) {
                        // Sleeps in one-second steps so a stop request cuts the wait short; an
                        // interval of 1500 ms takes two steps. A stop that ends the wait also
                        // fails the loop condition, and the check below then throws
                        // StoppedActionException.
                        for (long delay = 0; delay < actionRetryInterval && shouldContinue(stopToken); delay += 1000) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignore) {
                            }
                        }
                    } else {
                        throw ex;
                    }
                }
            } while (null == task && actionRetry++ < actionRetries  && shouldContinue(stopToken));

            // A task created just before a stop request is cancelled on a best-effort basis, and a
            // failure to cancel is only logged.
            if (false == shouldContinue(stopToken)) {
                if (null != task) {
                    try {
                        task.cancelTask();
                    } catch (RemoteException ignore) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, description + ": Failed to cancel task", ignore);
                    }
                }
                throw new StoppedActionException();
            }

            TaskInfo info = task.getTaskInfo();
            if (null == info) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "{0}: Created task with null info", new Object[] { description });
                return null;
            }
            // A task that has already finished is handled here without a property filter. For
            // errors, the cause of the fault is preferred when there is one.
            if (info.getState() == TaskInfoState.ERROR) {
                LocalizedMethodFault fault = info.getError();
                throw translateException(null != fault.getFault().getCause() ? fault.getFault().getCause() : fault.getFault(), fault.getLocalizedMessage());
            } else if (info.getState() == TaskInfoState.SUCCESS) {
                success = true;
                return translateResult(info.getResult());
            }

            // Only a task that is still running (queued or running) reaches the polling wait.
            return waitForTask(task.getMOR(), service.getServiceInstance(), stopToken);

        } catch (RemoteException ex) {
            throw translateException(ex, ex.getLocalizedMessage());
        }
    }

    /**
     * Default implementation always fails, so every usable subclass must override it to start its
     * task.
     */
    protected Task action() throws ActionException, RemoteException {
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Faults that count as transient; only these are retried in execute, and any other
     * RemoteException ends execute at once.
     */
    protected boolean checkException(Throwable t) {
        return (t instanceof HostCommunication
                || t instanceof FileLocked
                || t instanceof LimitExceeded
                || t instanceof ResourceInUse
                || t instanceof ResourceNotAvailable
                || t instanceof TaskInProgress
                || t instanceof Timedout
                || t instanceof ConnectException
                || t instanceof ConnectIOException
                || t instanceof ConnectionIsBrokenException);
    }

    /**
     * The order of the branches matters: the casts show that FileNameTooLong, FileTooLarge and
     * NoDiskSpace are FileFault subtypes, so they are tested before the generic FileFault branch
     * and keep their own reasons. Hints carry the clashing name or the file involved. OutOfBounds
     * gets its special message only when both the message and the argument name are present, and
     * otherwise falls through to the generic branches.
     */
    public static ActionException translateVmwareException(Throwable t, String message) {
        if (t instanceof TaskInProgress || t instanceof ResourceInUse) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.RESOURCE_BUSY, t);
        } else if (t instanceof HostCommunication
                || t instanceof ConnectException
                || t instanceof ConnectIOException
                || t instanceof ConnectionIsBrokenException) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION, t);
        } else if (t instanceof Timedout) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.TIMEOUT, t);
        } else if (t instanceof AlreadyExists) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS, t).setHint(((AlreadyExists)t).getName());
        } else if (t instanceof FileAlreadyExists) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS, t).setHint(((FileAlreadyExists)t).getFile());
        } else if (t instanceof DuplicateName) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS, t).setHint(((DuplicateName)t).getName());
        } else if (t instanceof FileNameTooLong) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.FILE_NAME_TOO_LONG, t).setHint(((FileFault)t).getFile());
        } else if (t instanceof FileTooLarge) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.FILE_TOO_LARGE, t).setHint(((FileFault)t).getFile());
        } else if (t instanceof InsufficientResourcesFault) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.INSUFFICIENT_RESOURCES, t);
        } else if (t instanceof NoDiskSpace) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.NO_DISK_SPACE, t).setHint(((FileFault)t).getFile());
        } else if (t instanceof HostAccessRestrictedToManagementServer) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.RESTRICTED_TO_MANAGEMENT, t);
        } else if (t instanceof InvalidName) {
            return new VmwareActionException(VmwareActionException.VmwareFailureReason.INVALID_NAME, t);
        } else if (t instanceof FileFault) {
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "File fault " + ((FileFault) t).getFile(), t).setHint(((FileFault) t).getFile());
        } else if (t instanceof OutOfBounds && null != message && null != ((OutOfBounds) t).getArgumentName()) {
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR, message + " Argument: " + ((OutOfBounds) t).getArgumentName(), t);
        } else if (t instanceof NoPermission) {
            return new ActionException(
                    ActionException.FailureReason.INTERNAL_ERROR,
                    MessageFormat.format(
                            "NoPermission: privilegeId={0}, object={1}",
                            String.valueOf(((NoPermission) t).getPrivilegeId()),
                            ((NoPermission) t).getObject() == null ? "null" : String.valueOf(((NoPermission) t).getObject().getValue())
                    ),
                    t
            );
        } else if (null != message) {
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR, message, t);
        } else {
            return new ActionException(ActionException.FailureReason.INTERNAL_ERROR, t);
        }
    }

    /**
     * Hook through which both execute and waitForTask map every fault; by default it delegates to
     * the static mapping.
     */
    protected ActionException translateException(Throwable t, String message) {
        return translateVmwareException(t, message);
    }

    /**
     * Hook for converting the raw task result; by default the result is returned as it is.
     */
    protected Object translateResult(Object result) {
        return result;
    }

    private static final String TASK_MOREF_TYPE = "Task";
    private static final String TASK_INFO_STATE_PROPERTY = "info.state";
    private static final String TASK_INFO_RESULT_PROPERTY = "info.result";
    private static final String TASK_INFO_ERROR_PROPERTY = "info.error";
    private static final String TASK_INFO_PROGRESS_PROPERTY = "info.progress";

    /**
     * Only these four TaskInfo properties are watched, so the update set carries nothing else
     * about the task.
     */
    private static final String[] TASK_PROPERTIES_SET = {
            TASK_INFO_STATE_PROPERTY,
            TASK_INFO_RESULT_PROPERTY,
            TASK_INFO_ERROR_PROPERTY,
            TASK_INFO_PROGRESS_PROPERTY
    };

    /**
     * Creates a filter on this one task and loops on waitForUpdatesEx. The first call with the
     * empty version returns the full current values, and each later call passes the version it got
     * back so that only changes arrive. The idle timer restarts only when progress rises. The
     * filter is destroyed in finally on every exit path.
     */
    private Object waitForTask(ManagedObjectReference task, ServiceInstance si, IStopToken stopToken) throws ActionException {
        ObjectSpec objectSpec = PropertyCollectorUtil.creatObjectSpec(task, Boolean.FALSE, null);
        PropertySpec[] propSpecAry = new PropertySpec[1];
        propSpecAry[0] = PropertyCollectorUtil.createPropertySpec(TASK_MOREF_TYPE, false, TASK_PROPERTIES_SET);
        PropertyFilterSpec filterSpec = new PropertyFilterSpec();
        filterSpec.setObjectSet(new ObjectSpec[] { objectSpec });
        filterSpec.setPropSet(propSpecAry);
        PropertyCollector propCollector = si.getPropertyCollector();

        WaitOptions options = new WaitOptions();
        PropertyFilter filter = null;

        Object result = null;
        Integer progress = 0;
        long timeIdle = System.currentTimeMillis();
        long timeTotal = System.currentTimeMillis();
        try {
            filter = propCollector.createFilter(filterSpec, true);
            String newVersion = "";
            Boolean keepWaiting = true;
            while (keepWaiting) {
                if (false == shouldContinue(stopToken)) {
                    try {
                        si.getServerConnection().getVimService().cancelTask(task);
                    } catch (RemoteException ignore) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, description + ": Failed to cancel task", ignore);
                    }
                    throw new StoppedActionException();
                }
                long currentTime = System.currentTimeMillis();
                // Both timeouts are checked once per pass before waiting, in whole seconds rounded
                // down. With an idle limit of 1800, exactly 1800 s elapsed does not throw yet;
                // 1801 s does.
                if (idleTimeout < (currentTime - timeIdle) / 1000 || completionTimeout < (currentTime - timeTotal) / 1000) {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.TIMEOUT);
                }
                // Waits at most for the idle time left. For example, 600 s after the last progress
                // with a limit of 1800 gives 1200. When the wait ends with no updates, the next
                // pass hits the timeout check.
                options.setMaxWaitSeconds(idleTimeout - (int) ((currentTime - timeIdle) / 1000));
                UpdateSet updateSet = propCollector.waitForUpdatesEx(newVersion, options);
                if (updateSet != null) {
                    newVersion = updateSet.getVersion();
                    for (PropertyFilterUpdate filterUpdate: updateSet.getFilterSet()) {
                        if (null == filterUpdate) {
                            continue;
                        }
                        for (ObjectUpdate objectUpdate: filterUpdate.getObjectSet()) {
                            // Skips updates for any other object, comparing managed object ids as
                            // strings.
                            if (null == objectUpdate
                                    || objectUpdate.getObj().getValue().equals(
                                    task.getValue()) == false) {
                                continue;
                            }
                            if(objectUpdate.getKind() == ObjectUpdateKind.MODIFY || objectUpdate.getKind() == ObjectUpdateKind.ENTER) {
                                for (PropertyChange change: objectUpdate.getChangeSet()) {
                                    if (null == change) {
                                        continue;
                                    }
                                    if (change.getName().equals(TASK_INFO_STATE_PROPERTY)) {
                                        // SUCCESS ends the loop only after the whole update has
                                        // been read, so a result sent in the same change set is
                                        // still captured. Other states just keep the loop waiting.
                                        switch ((TaskInfoState)change.getVal()) {
                                            case SUCCESS:
                                                success = true;
                                                keepWaiting = false;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (change.getName().equals(TASK_INFO_ERROR_PROPERTY) && null != change.getVal()) {
                                        LocalizedMethodFault fault = (LocalizedMethodFault) change.getVal();
                                        throw translateException(fault.getFault(), fault.getLocalizedMessage());
                                    } else if (change.getName().equals(TASK_INFO_RESULT_PROPERTY) && null != change.getVal()) {
                                        result = change.getVal();
                                    } else if (change.getName().equals(TASK_INFO_PROGRESS_PROPERTY) && null != change.getVal()) {
                                        Integer newProgress = (Integer) change.getVal();
                                        // Only an increase counts as progress, so a repeated or
                                        // lower value does not restart the idle timer, though it
                                        // is still logged.
                                        if (newProgress > progress) {
                                            timeIdle = System.currentTimeMillis();
                                            progress = newProgress;
                                        }
                                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "{0}: progress {1}%", new Object[]{description, newProgress});
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException | RemoteException ex) {
            // Unwraps the exception down to its innermost cause so the translation sees the
            // underlying vSphere fault, while keeping the outer message.
            Throwable t = ex;
            while (null != t.getCause()) {
                t = t.getCause();
            }
            throw translateException(t, ex.getMessage());
        } finally {
            if (null != filter) {
                try {
                    filter.destroyPropertyFilter();
                } catch (RemoteException ignore) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, description + ": Failed to destroy property filter", ignore);
                }
            }
        }
        // Tasks that report no result give null, and translateResult is not called in that case.
        return null != result ? translateResult(result) : null;
    }

}
