/*
 * Runs EC2 snapshot work for a job: looking up one snapshot, snapshotting a single volume and
 * waiting for it, snapshotting all selected volumes of an instance together with an optional OS
 * freeze and thaw around them, deleting, copying snapshots to another region, and polling until
 * snapshots complete. The multi-volume create queues one task per volume on a pool whose workers
 * are held in beforeExecute until syncRun, so the freeze finishes before any snapshot request is
 * sent. The caller then waits until every task has sent its request, thaws, and tags the results.
 * The polling helpers describe snapshots every POLLING_INTERVAL, treat throttling replies as an
 * empty poll, and feed progress percentages into SnapshotsProgressInfo for the job listener. On
 * failure, snapshots already created are deleted and the watchdog listener is told about each
 * creation, removal or failed removal.
 */
package com.ralvidex.nbr.controller.aws.utils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.amazonaws.services.ec2.model.CopySnapshotRequest;
import com.amazonaws.services.ec2.model.CopySnapshotResult;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateSnapshotResult;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsResult;
import com.amazonaws.services.ec2.model.Instance;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.factory.services.vss.QuiescingServiceException;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.utils.ssh.Task;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.job.UnfinishedJobStateInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds only static operations and nested types; it keeps no instance state of its own.
 */
public class Snapshot {

    /*****************************************************************************
     * Public data container classes
     ****************************************************************************/

    public static class OperationTicket {

        /**
         * Only its instance id is used: create(ticket) passes it to Vm.newObject to fetch the
         * instance, its platform and its block device mappings.
         */
        private Ec2InstanceInfo source;
        private Credential credential;
        /**
         * In create(ticket) each value is a volume to snapshot and receives the new snapshot id.
         * In relocate the keys are used as source snapshot ids: each key is copied, and the entry
         * under that key then receives the copy's id.
         */
        private HashMap<String, Vm.VolumeTicket> volumes;

        /**
         * When true, create(ticket) freezes the guest before snapshotting and thaws it afterwards;
         * the service is used only for instances whose platform is "windows".
         */
        private boolean quiescing;
        private QuiescingService quiescingService;

        // Snapshot basic properties
        private String name;
        /**
         * Passed as the description to both createSnapshot and copySnapshot, while the name
         * becomes the "Name" tag on each snapshot made by create(ticket).
         */
        private String description;

        // Snapshot copy properties
        private String sourceRegion;
        /**
         * Both are read only by relocate, as the source and destination regions of each
         * CopySnapshotRequest.
         */
        private String targetRegion;

        // Job object cleanup watchdog
        private JobVolatileObjectListener watchdog;

        // Snapshot copy progress
        private JobProgressListener listener;
        /**
         * relocate takes its current progress and step width to size the slice of the job's
         * progress bar that the copies fill.
         */
        private UnfinishedJobStateInfoImpl info;

        public Ec2InstanceInfo getSource() {
            return source;
        }

        public OperationTicket setSource(Ec2InstanceInfo source) {
            this.source = source;
            return this;
        }

        public Credential getCredential() {
            return credential;
        }

        public OperationTicket setCredential(Credential credential) {
            this.credential = credential;
            return this;
        }

        public HashMap<String, Vm.VolumeTicket> getVolumes() {
            return volumes;
        }

        public OperationTicket setVolumes(HashMap<String, Vm.VolumeTicket> volumes) {
            this.volumes = volumes;
            return this;
        }

        /**
         * The map starts null, so setVolumes must be called before this or put will throw
         * NullPointerException.
         */
        public void addVolume(String label, Vm.VolumeTicket volume) {
            volumes.put(label, volume);
        }

        public boolean isQuiesced() {
            return quiescing;
        }

        public QuiescingService getQuiescingService() {
            return quiescingService;
        }

        /**
         * The flag and the service are set together; a true flag with a null service makes
         * create(ticket) fail with OS_QUIESCING_NOT_SUPPORTED on a "windows" instance.
         */
        public OperationTicket setQuiesced(boolean quiescing, QuiescingService quiescingService) {
            this.quiescing        = quiescing;
            this.quiescingService = quiescingService;
            return this;
        }

        public String getSnapshotName() {
            return name;
        }

        public OperationTicket setSnapshotName(String name) {
            this.name = name;
            return this;
        }

        public String getSnapshotDescription() {
            return description;
        }

        public OperationTicket setSnapshotDescription(String description) {
            this.description = description;
            return this;
        }

        public String getSourceRegion() {
            return sourceRegion;
        }

        public OperationTicket setSourceRegion(String sourceRegion) {
            this.sourceRegion = sourceRegion;
            return this;
        }

        public String getTargetRegion() {
            return targetRegion;
        }

        public OperationTicket setTargetRegion(String targetRegion) {
            this.targetRegion = targetRegion;
            return this;
        }

        /**
         * May return null. relocate checks for that, but the tasks in create(ticket) call
         * reportCreation on it without a check, so that path needs a watchdog to be set.
         */
        public JobVolatileObjectListener getWtachdog() {
            return watchdog;
        }

        public OperationTicket setWatchdog(JobVolatileObjectListener watchdog) {
            this.watchdog = watchdog;
            return this;
        }

        public JobProgressListener getProgressListener() {
            return listener;
        }

        public UnfinishedJobStateInfoImpl getProgressInfo() {
            return info;
        }

        /**
         * Listener and info are set as a pair; relocate reads both, and it dereferences the info
         * without a null check.
         */
        public OperationTicket setProgress(JobProgressListener listener, UnfinishedJobStateInfoImpl info) {
            this.listener = listener;
            this.info     = info;
            return this;
        }

    } /* class OperationTicket */

    /*****************************************************************************
     * Private data container classes
     ****************************************************************************/

    private static class SynchronousThreadPoolExecutor extends ThreadPoolExecutor {

        /**
         * Gate for all workers: while true, every worker parks in beforeExecute before running its
         * task. syncRun clears it once, and it is never set back.
         */
        private volatile boolean     shouldWait        = true;
        private ReentrantLock        startLock         = new ReentrantLock();
        private Condition            startSignal       = startLock.newCondition();

        /**
         * Counts tasks whose createSnapshot call has returned or been skipped, not snapshots that
         * are complete; waitSnapshots compares it with getTaskCount().
         */
        private volatile int         snapshots         = 0;
        private ReentrantLock        snapshotsLock     = new ReentrantLock();
        private Condition            snapshotsSignal   = snapshotsLock.newCondition();

        /**
         * Holds the first error reported by any task or by the freeze step; running tasks read it
         * to skip sending their request.
         */
        private volatile ActionException failure       = null;

        /**
         * Core and maximum size are equal, and the queue holds the same number of tasks. So
         * execute accepts up to size running plus size queued tasks before it rejects more; the
         * zero keep-alive does not matter because core threads are never timed out.
         */
        public SynchronousThreadPoolExecutor(int size) {
            super(size, size, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(size));
        }

        public synchronized ActionException getFailure() {
            return failure;
        }

        /**
         * First error wins: later calls are ignored, so the exception finally thrown by
         * create(ticket) is the earliest one recorded.
         */
        public synchronized void setFailure(ActionException failure) {
            if (null == this.failure) {
                this.failure = failure;
            }
        }

        /**
         * Each worker blocks here until syncRun clears shouldWait. An interrupt while waiting sets
         * the thread's interrupt flag again and lets the task run without waiting further.
         */
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t,r);
            startLock.lock();
            try {
                while (shouldWait) {
                    startSignal.await();
                }
            } catch (InterruptedException ex) {
                t.interrupt();
            } finally {
                startLock.unlock();
            }
        };

        /**
         * Releases every parked worker at once; tasks that start later pass straight through
         * beforeExecute because shouldWait stays false.
         */
        public void syncRun() {
            startLock.lock();
            try {
                shouldWait = false;
                startSignal.signalAll();
            } finally {
                startLock.unlock();
            }
        }

        /**
         * Blocks until every scheduled task has reported snapshotReady, the pool has terminated,
         * or timeout ms have passed, and returns true only when the counts match. For example,
         * with 3 tasks, 2 reported and a timeout of 1800000 ms, each pass waits only for the
         * remaining time. Interrupts are swallowed and the loop keeps going.
         */
        public boolean waitSnapshots(long timeout) {
            long start = System.currentTimeMillis();
            snapshotsLock.lock();
            while (snapshots < getTaskCount() && false == isTerminated()) {
                long interval = timeout - (System.currentTimeMillis() - start);
                // A negative remaining time means the deadline has passed; break so the lock is
                // released and the counts are compared.
                if (interval < 0) {
                    break;
                }
                try {
                    snapshotsSignal.await(interval, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignore) {}
            }
            snapshotsLock.unlock();
            return (snapshots == getTaskCount());
        }

        /**
         * signal wakes a single waiter, which is enough here because only the thread running
         * create(ticket) waits on this condition.
         */
        public void snapshotReady() {
            snapshotsLock.lock();
            ++snapshots;
            snapshotsSignal.signal();
            snapshotsLock.unlock();
        }

    } /* class SynchronousThreadPoolExecutor */

    /**
     * Combines per-snapshot percentages (0 to 100) into one job progress value that grows from
     * startProgress up to startProgress + stepProgress as every registered snapshot reaches 100.
     */
    protected static class SnapshotsProgressInfo implements UnfinishedJobStateInfo {

        private Job.JobState               state;
        private String                     message;
        private int                        startProgress;
        private int                        stepProgress;
        private boolean                    hasUpdate;
        private HashMap<String, Integer>   snapshots;

        /**
         * State and message stay null and both progress numbers stay 0, so getProgress always
         * returns 0. It suits callers that only need completion tracking and pass no listener.
         */
        public SnapshotsProgressInfo() {
            this.snapshots    = new HashMap<>();
        }

        /**
         * Copies state, message and current progress from the job's own info, so reports keep the
         * same state and start where the job's bar currently stands.
         */
        public SnapshotsProgressInfo(UnfinishedJobStateInfo info, int stepProgressWidth) {
            this.state        = info.getState();
            this.message      = info.getStateMessage();
            this.startProgress= info.getProgress();
            this.stepProgress = stepProgressWidth;
            this.snapshots    = new HashMap<>();
        }

        @Override
        public Job.JobState getState() {
            return this.state;
        }

        @Override
        public String getStateMessage() {
            return this.message;
        }

        /**
         * Both byte totals always return 0, since snapshots report no copied-byte counts.
         */
        public long getTotalCopied() {
            return 0;
        }

        public long getTotalCopiedUncompressed() {
            return 0;
        }

        /**
         * Each snapshot adds its share of the step, and each share is truncated separately. For
         * example, with start 40, step 20 and two snapshots at 50 and 100: 40 + (20*50)/200 +
         * (20*100)/200 = 40 + 5 + 10 = 55. An empty map skips the loop and returns the start value
         * without dividing.
         */
        @Override
        public Integer getProgress() {
            int processed = startProgress;
            for (Integer progress : snapshots.values()) {
                processed += (stepProgress * progress) / (100 * snapshots.size());
            }
            return processed;
        }

        /**
         * Every id starts at 0; duplicate ids collapse into one entry, and registering an id again
         * resets it to 0.
         */
        public SnapshotsProgressInfo register(List<String> snapshots) {
            for (String snapshot : snapshots ) {
                this.snapshots.put(snapshot, 0);
            }
            return this;
        }

        /**
         * Returns true only when the text parses and differs from the stored value. An id that was
         * never registered has no stored value, so it is added on its first parse, which also
         * grows the divisor used by getProgress.
         */
        public boolean update(String snaphsot, String progress) {
            if (null == progress) return false;
            Integer val = null;
            try {
                // The progress text is expected to look like "37%". If it has no '%', indexOf
                // returns -1 and substring throws StringIndexOutOfBoundsException, which this
                // catch ignores as well.
                val = Integer.parseInt(progress.substring(0, progress.indexOf('%')));
            } catch (NumberFormatException | StringIndexOutOfBoundsException ignore) {}
            // An equal value (say "37%" seen twice) leaves hasUpdate alone, so listeners are not
            // sent repeated reports.
            if (null != val && false == val.equals(snapshots.get(snaphsot))) {
                snapshots.put(snaphsot, val);
                hasUpdate = true;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Forces the entry to 100 whatever the last parsed percentage was, so finished snapshots
         * always count for their full share.
         */
        public void completed(String snaphsot) {
            snapshots.put(snaphsot, 100);
            hasUpdate = true;
        }

        public boolean hasUpdate() {
            return this.hasUpdate;
        }

        /**
         * Clears the pending-update flag and hands out this same live object, not a copy.
         */
        public UnfinishedJobStateInfo report() {
            hasUpdate = false;
            return this;
        }

    } /* class SnapshotsProgressInfo  */

    /*****************************************************************************
     * Private constants
     ****************************************************************************/

    // Create timeout - 30 min
    protected static final long    CREATE_TIMEOUT  = 1800000;
    // Relocation timeout - 60 min
    private static final long      RELOCATE_TIMEOUT=3600000;
    // Request throtling interval - 10 sec
    private static final long      POLLING_INTERVAL= 10000;

    // Request limit error markers
    private static final int       REQUEST_LIMIT_EXCEEDED_CODE = 503;
    /**
     * Status code checked together with the error code in isLimitExceededError and
     * isNotAvailableError.
     */
    private static final int       BAD_REQUEST_CODE            =	400;

    /*****************************************************************************
     * Public interface
     ****************************************************************************/

    public static com.amazonaws.services.ec2.model.Snapshot newObject(String snapshot, Ec2Service service) throws ActionException {
        // Returns the first entry of the describe result; a null or empty result becomes
        // INVALID_OBJECT. SDK failures, including service errors since AmazonServiceException
        // extends AmazonClientException, go through Ec2Service.translateException.
        AmazonEC2 connection = service.getConnection();
        try {
            DescribeSnapshotsResult result = connection.describeSnapshots(
                    new DescribeSnapshotsRequest()
                        .withSnapshotIds(snapshot));
            if (null != result && null != result.getSnapshots() && false == result.getSnapshots().isEmpty()) {
                return result.getSnapshots().get(0);
            } else {
                throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
            }
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }
    }

    /**
     * Snapshots one volume and waits up to CREATE_TIMEOUT. The new id is reported to the watchdog
     * before waiting, so a snapshot that then times out is still known to the job's cleanup.
     */
    @SuppressWarnings("deprecation")
    public static String create(String volume, String description, Ec2Service service, IStopToken stopToken, JobVolatileObjectListener watchdog) throws ActionException {
        AmazonEC2 connection = service.getConnection();
        try {
            // Create new shapshot
            final CreateSnapshotResult result = connection.createSnapshot(new CreateSnapshotRequest(volume, description));
            if (null != result && null != result.getSnapshot()) {
                String snapshot = result.getSnapshot().getSnapshotId();
                if (null != watchdog) {
                    watchdog.reportCreation(
                            (new ReportCreationRequest())
                            .setObjectType(Constants.TYPE.SNAPSHOT)
                            .setIdentifier(snapshot)
                            .setRoleHint(service.getRole()));
                }
                // Any state other than completed, including a final failure state, is raised as
                // TIMEOUT with that state's label in the message.
                Ec2Service.Ec2State state = waitForSnapshot(connection, snapshot, stopToken, CREATE_TIMEOUT);
                if (Ec2Service.Ec2State.COMPLETED_STATE == state) {
                    return snapshot;
                } else {
                    throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Create volume snapshot" + " (" + state.getLabel() + ")");
                }
            } else {
                throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Create volume snapshot");
            }
        } catch (AmazonClientException ex){
            throw Ec2Service.translateException(ex);
        }
    }

    /**
     * Takes one snapshot per present, non-skipped volume at the same time. Tasks are queued and
     * held, the guest is frozen if requested, the tasks are released, and the caller waits until
     * all requests are sent and then thaws. It then waits up to 5*CREATE_TIMEOUT for the pool to
     * finish, tags each snapshot "Name", and polls until all are complete; on any failure it
     * deletes every snapshot recorded in the ticket.
     */
    public static void create(final OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException {
        final Instance instance = Vm.newObject(ticket.getSource().getInstanceId(), service);
        // Sized by the instance's block device mappings, which caps how many volume tasks can run
        // at the same time.
        final SynchronousThreadPoolExecutor pool = new SynchronousThreadPoolExecutor(instance.getBlockDeviceMappings().size());
        for (final Vm.VolumeTicket volume : ticket.getVolumes().values()) {
            // false != isPresent() is the same as isPresent(): only attached volumes that are not
            // marked skip get a task.
            if (false != volume.isPresent() && false == volume.shouldSkip()) {
                // Each task gets its own new connection because the tasks run in parallel; it is
                // shut down in the task's outer finally.
                final AmazonEC2 connection = service.newConnection();
                pool.execute(new Runnable() {
                    public void run() {
				        CreateSnapshotResult result = null;
                        try {
                            try {
                                // Once a failure is recorded, later tasks send no request. This
                                // return is inside the inner try, so snapshotReady still runs and
                                // waitSnapshots can still reach the task count.
                                if (null != pool.getFailure()) return;
                                result = connection.createSnapshot(
                                        new CreateSnapshotRequest(volume.getOrigin(), ticket.getSnapshotDescription()));
                            } finally {
                                // Counted as soon as the request returns or throws, before tagging
                                // or reporting, so the caller can thaw without waiting for the
                                // snapshot to complete.
                                pool.snapshotReady();
                            }
                            if (null == result || null == result.getSnapshot()) {
                                PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Failed to create snapshot of volume " + volume.getOrigin());
                                pool.setFailure(new AwsActionException(AwsActionException.AwsFailureReason.ERROR));
                                return;
                            }
                            // The id is stored on the volume ticket before it is reported, so
                            // cleanup in the caller's finally can find it even if reporting
                            // throws.
                            volume.setSnapshot(result.getSnapshot().getSnapshotId());
                            ticket.getWtachdog().reportCreation(
                                    (new ReportCreationRequest())
                                    .setObjectType(Constants.TYPE.SNAPSHOT)
                                    .setIdentifier(volume.getSnapshot())
                                    .setRoleHint(service.getRole()));
                        } catch (AmazonClientException ex) {
                            pool.setFailure(Ec2Service.translateException(ex));
                        } finally {
                            connection.shutdown();
                        }
                    }
                });
            }
        }
        // No task was queued because no volume qualified; fail before any freeze is attempted.
        if (0 == pool.getTaskCount()) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
        }

        // Freeze FS before taking snapshots
        pool.prestartAllCoreThreads();
        // A null platform is taken as a Linux-style guest and frozen over SSH with a pre-freeze
        // script, "windows" uses the ticket's quiescing service, and any other platform is not
        // supported.
        if (ticket.isQuiesced()) {
          try {
            Credential creds = ticket.getCredential();
            if (null == instance.getPlatform()) {
                Task freeze = null;
                if (null != creds.getPrivateKey()) {
                    freeze = new Task("Freeze", creds.getHosts(), null, creds.getUsername(), creds.getPrivateKey(), creds.getKeyPassword());
                } else {
                    freeze = new Task("Freeze", creds.getHosts(), null, creds.getUsername(), creds.getPassword());
                }
                ArrayList<String> command = new ArrayList<>(1);
                // The guard makes the step fail with exit 1 and prints "missing" when the script
                // is not executable, so a guest without the script cannot be treated as frozen.
                // The completion timeout is 300000 ms, that is 5 minutes.
                command.add(Task.privilegedCommand("bash -c \"if [ -x /usr/sbin/pre-freeze-script ]; then /usr/sbin/pre-freeze-script; else echo missing; exit 1; fi\"", creds.getUsername()));
                freeze.setCompletionTimeout(300000).execute(command, null);
            } else if (instance.getPlatform().equalsIgnoreCase("windows")) {
                if (null == ticket.getQuiescingService()) {
                    throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
                } else {
                    try {
                        ticket.getQuiescingService().freeze(creds);
                    } catch (QuiescingServiceException ex) {
                        // An INVALID_CREDENTIAL reason is reported as a credential failure; every
                        // other quiescing error becomes OS_QUIESCING_FAILED.
                        if (ex.getReason() == QuiescingServiceException.REASON.INVALID_CREDENTIAL) {
                            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_CREDENTIALS, ex);
                        } else {
                            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED, ex);
                        }
                    }
                }
            } else {
                throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
            }
          } catch (ActionException ex) {
            // Order matters here. The failure is recorded first so that each released task returns
            // without creating a snapshot. The workers are then released and the pool shut down,
            // so no thread stays parked before the error is rethrown.
            pool.setFailure(ex);
            pool.syncRun();
            pool.shutdown();
            throw ex;
          }
        }

        // Start snapshot creation now
        pool.syncRun();

        // Wait all snapshots to be created
        pool.waitSnapshots(CREATE_TIMEOUT);

        // Un-freeze volumes
        if (ticket.isQuiesced()) {
            // Runs whatever waitSnapshots returned. Thaw errors are only logged at debug level, so
            // the snapshots are kept even if thawing fails; the thaw timeout is 600000 ms, that is
            // 10 minutes.
            Credential creds = ticket.getCredential();
            if (null == instance.getPlatform()) {
                Task unfreeze = null;
                if (null != creds.getPrivateKey()) {
                    unfreeze = new Task("Un-freeze", creds.getHosts(), null, creds.getUsername(), creds.getPrivateKey(), creds.getKeyPassword());
                } else {
                    unfreeze = new Task("Un-freeze", creds.getHosts(), null, creds.getUsername(), creds.getPassword());
                }
                try {
                    ArrayList<String> command = new ArrayList<>(1);
                    // If the script is not executable, the test succeeds, "missing" is echoed and
                    // the whole command succeeds. Otherwise the subshell fails and the || runs
                    // post-thaw-script, whose exit status becomes the result.
                    command.add(Task.privilegedCommand("bash -c \"( [ ! -x /usr/sbin/post-thaw-script ] && echo missing ) || /usr/sbin/post-thaw-script\"", creds.getUsername()));
                    unfreeze.setCompletionTimeout(600000).execute(command, null);
                } catch (ActionException ignore) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ignore);
                }
            } else if (instance.getPlatform().equalsIgnoreCase("windows") && null != ticket.getQuiescingService()) {
                try {
                    ticket.getQuiescingService().unFreeze(creds);
                } catch (QuiescingServiceException ignore) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ignore);
                }
            }
        }

        // Shutdown the pool
        pool.shutdown();
        // Allows 5*CREATE_TIMEOUT = 9000000 ms, that is 150 minutes, for all tasks to finish. Each
        // interrupted awaitTermination is retried with only the time still left.
        long start   = System.currentTimeMillis();
        long timeout = 5*CREATE_TIMEOUT;
        do {
            try {
                pool.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignore) {}
            timeout = 5*CREATE_TIMEOUT - (System.currentTimeMillis() - start);
        } while (false == pool.isTerminated() && timeout > 0);
        // Interrupts any task still running after that limit; its volume may then have no snapshot
        // id, which the check below turns into an error.
        pool.shutdownNow();

        // Fulfill the ticket
        HashMap<String, String> tags = new HashMap<>(1);
        tags.put("Name",        ticket.getSnapshotName());
        // Cleared on the error paths so the finally block deletes the snapshots; it stays true
        // when the loop throws for other reasons.
        boolean passed = true;

        // Tag and stage snapshots
        ArrayList<String> snapshots = new ArrayList<>(ticket.getVolumes().size());
        try {
            // A failure recorded by any task or by the freeze step skips tagging and is thrown
            // below, and the finally block then deletes whatever was created.
            if (null == pool.getFailure()) {
                for (Vm.VolumeTicket volume : ticket.getVolumes().values()) {
                    // Ignore missing and unprocessed volumes
                    if (false == volume.isPresent() || volume.shouldSkip()) continue;
                    // A qualifying volume without a snapshot id means its task did not finish; the
                    // whole operation fails and the finally block deletes the other snapshots.
                    if (null == volume.getSnapshot()) {
                        passed = false;
                        throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR);
                    }
                    service.applyTags(volume.getSnapshot(), tags);
                    snapshots.add(volume.getSnapshot());
                }
                // Wait for snapshot availability
                long total       = System.currentTimeMillis();
                // No listener is passed, so the stub only tracks completion; its progress is
                // always 0.
                SnapshotsProgressInfo stub = (new SnapshotsProgressInfo()).register(snapshots);
                // Each waitForSnapshots call returns once at least one snapshot in a poll is
                // complete and removes it from the list, so the loop repeats until the list is
                // empty or 150 minutes have passed in total.
                while (false == snapshots.isEmpty() && (System.currentTimeMillis() - total) < CREATE_TIMEOUT*5) {
                    waitForSnapshots(service.getConnection(), snapshots, /* Don't report details */ null, stub, stopToken, Snapshot.CREATE_TIMEOUT);
                }
                if (false == snapshots.isEmpty()) {
                    throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);
                }
            } else {
                passed = false;
                throw pool.getFailure();
            }
        } finally {
            // Cleanup runs when an error path cleared passed, or when some snapshot was not
            // confirmed complete, which includes exceptions thrown by waitForSnapshots.
            if (false == passed || false == snapshots.isEmpty()) {
                // Clean-up on error
                for (Vm.VolumeTicket volume : ticket.getVolumes().values()) {
                    if (null != volume.getSnapshot()) {
                        delete(volume.getSnapshot(), service, ticket.getWtachdog());
                        // Clearing the id keeps a later cleanup from deleting the same snapshot
                        // twice.
                        volume.setSnapshot(null);
                    }
                }
            }
        }
    }

    /**
     * Returns false on failure instead of throwing. The watchdog is then told the snapshot is
     * obsolete rather than removed, and an error from that call is only logged. A successful
     * delete is reported as a removal.
     */
    public static boolean delete(String snapshot, Ec2Service service, JobVolatileObjectListener watchdog) {
        try {
            AmazonEC2 connection = service.getConnection();
            connection.deleteSnapshot(new DeleteSnapshotRequest(snapshot));
        } catch (AmazonClientException | ActionException ex){
            PluginInfoService.getService().error(PluginInfoService.Component.AWS, ex);
            try {
                if (null != watchdog) {
                    watchdog.reportObsolete(
                            new ReportObsoleteRequest(Constants.TYPE.SNAPSHOT, snapshot));
                }
            } catch (Throwable ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS, ex);
            }
            return false;
        }
        if (null != watchdog) {
            watchdog.reportRemoval(
                    (new ReportRemovalRequest())
                    .setObjectType(Constants.TYPE.SNAPSHOT)
                    .setIdentifier(snapshot));
        }
        return true;
    }

    /**
     * Copies each source snapshot (the volume map keys) into the target region. A 503 reply pauses
     * copying, and the code then either sleeps POLLING_INTERVAL, if nothing is in flight, or waits
     * for at least one copy to complete. The 60-minute RELOCATE_TIMEOUT only applies while nothing
     * is in flight and restarts after each wait. On any ActionException it deletes the snapshot id
     * held by every volume ticket and rethrows.
     */
    public static void relocate(OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException {
        AmazonEC2 connection = service.getConnection();
        ArrayList<String> queue   = new ArrayList<>(ticket.getVolumes().size());
        queue.addAll(ticket.getVolumes().keySet());
        // Progress runs from the job's current value across its step width, split evenly over the
        // source ids. The listener is given the copies' ids, which update adds on their first
        // parsed percentage.
        SnapshotsProgressInfo info = (new SnapshotsProgressInfo(ticket.getProgressInfo(), ticket.getProgressInfo().getStepProgessWidth())).register(queue);
        long start = System.currentTimeMillis();

        // Now loop over the queue
        ArrayList<String> pending = new ArrayList<>(ticket.getVolumes().size());
        try {
            while (false == queue.isEmpty()) {
                // Sends copy requests until the queue is empty or a throttling reply stops this
                // round; the id at the head is removed only after its copy succeeds.
                while (false == queue.isEmpty()) {
                    String snapshot = queue.get(0);
                    try {
                        CopySnapshotResult result = service.getConnection().copySnapshot(
                                (new CopySnapshotRequest())
                                .withSourceSnapshotId(snapshot)
                                .withSourceRegion(ticket.getSourceRegion())
                                .withDestinationRegion(ticket.getTargetRegion())
                                .withDescription(ticket.getSnapshotDescription()));
                        if (null != result && null != result.getSnapshotId()) {
                            queue.remove(0);
                            if (null != ticket.getWtachdog()) {
                                ticket.getWtachdog().reportCreation((new ReportCreationRequest())
                                        .setObjectType(Constants.TYPE.SNAPSHOT)
                                        .setIdentifier(result.getSnapshotId())
                                        .setRoleHint(service.getRole()));
                            }
                            // The volume ticket found under the source id now holds the copy's id,
                            // which is what the error cleanup deletes.
                            ticket.getVolumes().get(snapshot).setSnapshot(result.getSnapshotId());
                            pending.add(result.getSnapshotId());
                        } else {
                            throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to copy snaphsot");
                        }
                    } catch (AmazonServiceException ex) {
                        // 503 is throttling: the snapshot stays at the head of the queue and is
                        // retried in the next round.
                        if (REQUEST_LIMIT_EXCEEDED_CODE == ex.getStatusCode()) {
                            // Throttle requests
                            PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ex);
                            break;
                        } else {
                            throw Ec2Service.translateException(ex);
                        }
                    } catch (AmazonClientException ex) {
                        throw Ec2Service.translateException(ex);
                    }
                }

                // Wait throttle interval
                if (pending.isEmpty()) {
                    // With no copy in flight, the throttled queue may only keep retrying for
                    // RELOCATE_TIMEOUT since start, which is reset after each wait for pending
                    // copies.
                    long interval = System.currentTimeMillis() - start;
                    if (interval < RELOCATE_TIMEOUT) {
                        try {
						    Thread.sleep(POLLING_INTERVAL);
					    } catch (InterruptedException ignore) {}
                    } else {
                        throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Snapshot relocation limit");
                    }
                } else {
                    try {
                        // Returns after at least one pending copy completes, removing it from
                        // pending, so new copy requests can be sent in the next round.
                        waitForSnapshots(connection, pending, ticket.getProgressListener(), info, stopToken, RELOCATE_TIMEOUT);
                    } catch (AmazonClientException ex) {
                        throw Ec2Service.translateException(ex);
                    }
                    start = System.currentTimeMillis();
                }
            }
            // Wait for the rest of snapshots
            while (false == pending.isEmpty()) {
                try {
                    // The queue is empty; keep waiting until every copy is complete, since each
                    // call returns after at least one finishes.
                    waitForSnapshots(connection, pending, ticket.getProgressListener(), info, stopToken, RELOCATE_TIMEOUT);
                } catch (AmazonClientException ex) {
                    throw Ec2Service.translateException(ex);
                }
            }
        } catch (ActionException ex) {
            // Clean-up in case of error
            for (Vm.VolumeTicket snapshot : ticket.getVolumes().values()) {
                // Volumes whose copy succeeded hold the copy's id here; for the others this is
                // whatever id the ticket already held.
                if (null != snapshot.getSnapshot()) {
                    delete(snapshot.getSnapshot(), service, ticket.getWtachdog());
                }
            }
            throw ex;
        }
    }

    /**
     * Polls the given region on a connection of its own, which is shut down in finally, until
     * every id in the list is complete; completed ids are removed from the caller's list.
     * Throttling and "InvalidSnapshot..." errors count as an empty poll. A final state other than
     * completed fails with ERROR, and 60 minutes in total fail with TIMEOUT.
     */
    public static void waitForAvailability(ArrayList<String> snapshots, Ec2Service service, String region, IStopToken stopToken) throws ActionException {
        AmazonEC2 connection = service.newConnection(region);
        try {
            long start = System.currentTimeMillis();
            do{
                DescribeSnapshotsResult result = null;
                try {
                    result = connection.describeSnapshots(
                            (new DescribeSnapshotsRequest()).withSnapshotIds(snapshots));
                } catch (AmazonEC2Exception ex) {
                    if (isLimitExceededError(ex) || isNotAvailableError(ex)) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ex);
                        result = null;
                    } else {
                        throw ex;
                    }
                }
                if (null != result && result.getSnapshots() != null) {
                    for (com.amazonaws.services.ec2.model.Snapshot snapshot : result.getSnapshots()) {
                        if (Ec2Service.Ec2State.COMPLETED_STATE == Ec2Service.Ec2State.fromLabel(snapshot.getState())) {
                            snapshots.remove(snapshot.getSnapshotId());
                            // Returns inside the loop as soon as the last id is removed, so no
                            // sleep follows the final poll.
                            if (snapshots.isEmpty()) {
                                return;
                            }
                        } else if (false == Ec2Service.Ec2State.isUnfinishedState(snapshot.getState())) {
                            throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Invalid final snapshot state: " + snapshot.getState());
                        }
                    }
                }
                // The stop flag is checked once per poll, after the results are processed, so a
                // stop request takes effect within about POLLING_INTERVAL.
                if (null != stopToken && stopToken.getStopFlag()) {
                    throw new StoppedActionException();
                }
                try {
                    Thread.sleep(POLLING_INTERVAL);
                } catch (InterruptedException ignore){}
            } while (System.currentTimeMillis() - start < RELOCATE_TIMEOUT);
            // Reached only when the loop runs out of time with ids still in the list.
            throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);
        } finally {
            connection.shutdown();
        }
    }

    /*****************************************************************************
     * Private helper methods
     ****************************************************************************/

    // Supports requests throttling
    // Timeout can be reached without exception thrown
    protected static Ec2Service.Ec2State waitForSnapshot(AmazonEC2 connection, String snapshot, IStopToken stopToken, long timeout) throws AmazonClientException, StoppedActionException {
        // Breaks only when the same final state is seen on two polls in a row, so a completed
        // snapshot takes at least two polls. A progress change resets start. The three loop
        // conditions are joined by ||, so with a positive timeout polling goes on until both
        // timeout ms since the last progress change and 5*CREATE_TIMEOUT since entry have passed.
        String last = null;
        String progress       = null;
        DescribeSnapshotsResult result = null;
        long start = System.currentTimeMillis();
        long total = start;
        do{
            try {
                result = connection.describeSnapshots(
                        (new DescribeSnapshotsRequest()).withSnapshotIds(snapshot));
            } catch (AmazonEC2Exception ex) {
                if (isLimitExceededError(ex)) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ex);
                    result = null;
                } else {
                    throw ex;
                }
            }
            // Only a result with exactly one snapshot updates the state; other results count as an
            // empty poll.
            if (null != result && 1 == result.getSnapshots().size()) {
                String current = result.getSnapshots().get(0).getState();
                if (false == Ec2Service.Ec2State.isUnfinishedState(current) && current.equals(last)) {
                    break;
                }
                last = current;

                // The first progress value only sets the baseline; the timeout is reset from the
                // second differing value onward, for example "10%" then "25%".
                current = result.getSnapshots().get(0).getProgress();
                if (null != progress && null != current && false == progress.equals(current)) {
                    // Reset timeout on progress
                    start = System.currentTimeMillis();
                    PluginInfoService.getService().debug(PluginInfoService.Component.AWS, snapshot + " progress " + current);
                }
                progress = current;
            }
            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (InterruptedException ignore){}
        } while (0 == timeout || (System.currentTimeMillis() - start < timeout) || (System.currentTimeMillis() - total < CREATE_TIMEOUT*5));
        // Returns the state from the last useful poll, which may still be unfinished. last stays
        // null if no poll ever returned exactly one snapshot.
        return Ec2Service.Ec2State.fromLabel(last);
    }

    /**
     * Polls all ids in the list together and returns as soon as one or more are complete in a
     * poll; completed ids are removed from the caller's list and marked 100 in info. A progress
     * change resets the timeout, and a timeout of 0 waits forever. Any final state other than
     * completed, or timeout ms without progress, throws.
     */
    protected static void waitForSnapshots(AmazonEC2 connection, ArrayList<String> snapshots, JobProgressListener listener,
            SnapshotsProgressInfo info, IStopToken stopToken, long timeout) throws AmazonClientException, StoppedActionException, AwsActionException {
        long start = System.currentTimeMillis();
        do{
            boolean snapshotAvailable = false;
            DescribeSnapshotsResult result = null;
            try {
                result = connection.describeSnapshots(
                        (new DescribeSnapshotsRequest()).withSnapshotIds(snapshots));
            } catch (AmazonEC2Exception ex) {
                if (isLimitExceededError(ex)) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ex);
                    result = null;
                } else {
                    throw ex;
                }
            }
            if (null != result && result.getSnapshots() != null) {
                for (com.amazonaws.services.ec2.model.Snapshot snapshot : result.getSnapshots()) {
                    if (Ec2Service.Ec2State.COMPLETED_STATE == Ec2Service.Ec2State.fromLabel(snapshot.getState())) {
                        snapshots.remove(snapshot.getSnapshotId());
                        snapshotAvailable = true;
                        // Marking completion also sets hasUpdate, so the immediate report below
                        // includes this snapshot's full share.
                        info.completed(snapshot.getSnapshotId());
                    } else if (false == Ec2Service.Ec2State.isUnfinishedState(snapshot.getState())) {
                        throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Invalid final snapshot state: " + snapshot.getState());
                    } else {
                        // Only a changed percentage resets start; a snapshot that stays at the
                        // same percentage lets the timeout run.
                        if (info.update(snapshot.getSnapshotId(), snapshot.getProgress())) {
                            // Reset timeout on progress
                            start = System.currentTimeMillis();
                            PluginInfoService.getService().debug(PluginInfoService.Component.AWS, snapshot.getSnapshotId() + " progress " + snapshot.getProgress());
                        }
                    }
                }
            }
            // The list has shrunk, so the caller is given control to send more work or call again
            // with the remaining ids.
            if (snapshotAvailable) {
                // Report right away
                if (null != listener) {
                    listener.report(info.report());
                }
                return;
            }
            // Unchanged percentages send no report, because hasUpdate is set only by update or
            // completed and is cleared by report.
            if (info.hasUpdate() && null != listener) {
                listener.report(info.report());
            }
            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (InterruptedException ignore){}
        } while (0 == timeout || (System.currentTimeMillis() - start < timeout));
         // Reached only when no snapshot progressed within timeout ms since the last reset.
         throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);
    }

    private static boolean isLimitExceededError(AmazonEC2Exception ex) {
        // A 503, or a 400 with error code "ResourceLimitExceeded", is treated as throttling:
        // pollers log it and retry after POLLING_INTERVAL.
        return ex.getStatusCode() == REQUEST_LIMIT_EXCEEDED_CODE || (ex.getStatusCode() == BAD_REQUEST_CODE && "ResourceLimitExceeded".equals(ex.getErrorCode()));
    }

    private static boolean isNotAvailableError(AmazonEC2Exception ex) {
        // A 400 whose error code starts with "InvalidSnapshot" counts as not yet available; only
        // waitForAvailability retries on it.
        return (ex.getStatusCode() == BAD_REQUEST_CODE && null != ex.getErrorCode() && ex.getErrorCode().startsWith("InvalidSnapshot"));
    }

}
