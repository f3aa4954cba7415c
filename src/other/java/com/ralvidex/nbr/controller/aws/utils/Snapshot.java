/*
 * Creates, copies, deletes and waits on EC2 EBS snapshots through the AWS SDK v2 client that
 * Ec2Service supplies. The ticket-based create submits one task per eligible volume to a pool that
 * holds every task until syncRun. It can freeze the guest between queueing and release: over SSH
 * when the instance reports no platform, through a QuiescingService on Windows. After release it
 * waits for each createSnapshot call to return, thaws, tags and polls to completion. relocate
 * copies snapshots into another region and pauses copying on HTTP 503 until a pending copy
 * finishes. On failure, create and relocate delete the snapshots recorded on the tickets and
 * report them to the watchdog.
 */
package com.ralvidex.nbr.controller.aws.utils;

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

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CopySnapshotRequest;
import software.amazon.awssdk.services.ec2.model.CreateSnapshotRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSnapshotRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSnapshotsRequest;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;

public class Snapshot {

  /**
   * Creation waits give up after 1,800,000 ms (30 minutes) without progress, and relocation waits
   * after 3,600,000 ms (60 minutes).
   */
  protected final static long CREATE_TIMEOUT = 1800000L;
  private final static long RELOCATE_TIMEOUT = 3600000L;
  private final static long POLLING_INTERVAL = 10000L;
  private final static int REQUEST_LIMIT_EXCEEDED_CODE = 503;
  private final static int BAD_REQUEST_CODE = 400;

  
  
  /**
   * Mutable parameter object whose setters return this so they chain. create iterates the values
   * of the volumes map, while relocate treats its keys as source snapshot ids and stores each
   * copy's id on the matching value.
   */
  public static class OperationTicket {

    private Ec2InstanceInfo source;
    private Credential credential;
    private HashMap<String, Vm.VolumeTicket> volumes;
    private boolean quiescing;
    private QuiescingService quiescingService;
    private String name;
    private String description;
    private String sourceRegion;
    private String targetRegion;
    private JobVolatileObjectListener watchdog;
    private JobProgressListener listener;
    private UnfinishedJobStateInfoImpl info;

    public Ec2InstanceInfo getSource() {
      return this.source;
    }

    public OperationTicket setSource(Ec2InstanceInfo source) {
      this.source = source;
      return this;
    }

    public Credential getCredential() {
      return this.credential;
    }

    public OperationTicket setCredential(Credential credential) {
      this.credential = credential;
      return this;
    }

    public HashMap<String, Vm.VolumeTicket> getVolumes() {
      return this.volumes;
    }

    public OperationTicket setVolumes(HashMap<String, Vm.VolumeTicket> volumes) {
      this.volumes = volumes;
      return this;
    }

    /**
     * Puts into the map already set by setVolumes, so that map must be non-null first; a repeated
     * label replaces the earlier ticket.
     */
    public void addVolume(String label, Vm.VolumeTicket volume) {
      this.volumes.put(label, volume);
    }

    public boolean isQuiesced() {
      return this.quiescing;
    }

    public QuiescingService getQuiescingService() {
      return this.quiescingService;
    }

    /**
     * The flag and the service are set together. The service is consulted only for Windows
     * instances; instances without a platform use the SSH credential instead.
     */
    public OperationTicket setQuiesced(boolean quiescing, QuiescingService quiescingService) {
      this.quiescing = quiescing;
      this.quiescingService = quiescingService;
      return this;
    }

    public String getSnapshotName() {
      return this.name;
    }

    public OperationTicket setSnapshotName(String name) {
      this.name = name;
      return this;
    }

    public String getSnapshotDescription() {
      return this.description;
    }

    public OperationTicket setSnapshotDescription(String description) {
      this.description = description;
      return this;
    }

    public String getSourceRegion() {
      return this.sourceRegion;
    }

    public OperationTicket setSourceRegion(String sourceRegion) {
      this.sourceRegion = sourceRegion;
      return this;
    }

    public String getTargetRegion() {
      return this.targetRegion;
    }

    public OperationTicket setTargetRegion(String targetRegion) {
      this.targetRegion = targetRegion;
      return this;
    }

    /**
     * create(OperationTicket, ...) calls reportCreation on this without a null check, so it must
     * be set before that call; relocate and delete accept null.
     */
    public JobVolatileObjectListener getWtachdog() {
      return this.watchdog;
    }

    public OperationTicket setWatchdog(JobVolatileObjectListener watchdog) {
      this.watchdog = watchdog;
      return this;
    }

    public JobProgressListener getProgressListener() {
      return this.listener;
    }

    public UnfinishedJobStateInfoImpl getProgressInfo() {
      return this.info;
    }

    /**
     * relocate reads getProgressInfo() for its starting progress and step width, so this must be
     * set before relocate is called.
     */
    public OperationTicket setProgress(JobProgressListener listener, UnfinishedJobStateInfoImpl info) {
      this.listener = listener;
      this.info = info;
      return this;
    }
  }

  /**
   * Returns the first snapshot in the describe result. A null or empty result ends in
   * INVALID_OBJECT, and SDK errors go through Ec2Service.translateException.
   */
  public static software.amazon.awssdk.services.ec2.model.Snapshot newObject(String snapshot, Ec2Service service) throws ActionException {
    Ec2Client connection = service.getConnection();
    try {
      software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse result = connection.describeSnapshots(DescribeSnapshotsRequest.builder().snapshotIds(snapshot).build());
      if (null != result && null != result.snapshots() && false == result.snapshots().isEmpty()) {
        return result.snapshots().get(0);
      }
    } catch (SdkException ex) {
      throw Ec2Service.translateException(ex);
    }
    throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
  }

  
  
  
  /**
   * Single-volume variant: it issues createSnapshot and then polls with waitForSnapshot under
   * CREATE_TIMEOUT. Any final state other than COMPLETED_STATE is thrown as TIMEOUT, with the
   * state label in the message.
   */
  public static String create(String volume, String description, Ec2Service service, IStopToken stopToken, JobVolatileObjectListener watchdog) throws ActionException {
    String snapshot;
    Ec2Client connection = service.getConnection();
    try {
      software.amazon.awssdk.services.ec2.model.CreateSnapshotResponse result = connection.createSnapshot(CreateSnapshotRequest.builder().volumeId(volume).description(description).build());
      if (null == result || null == result.snapshotId()) {
        throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Create volume snapshot");
      }
      snapshot = result.snapshotId();
      // Reported before waiting, so the watchdog knows about the snapshot even when the wait
      // throws.
      if (null != watchdog) {
        watchdog.reportCreation(new ReportCreationRequest().setObjectType(Constants.TYPE.SNAPSHOT).setIdentifier(snapshot).setRoleHint(service.getRole()));
      }
      Ec2Service.Ec2State state = Snapshot.waitForSnapshot(connection, snapshot, stopToken, Snapshot.CREATE_TIMEOUT);
      if (Ec2Service.Ec2State.COMPLETED_STATE != state) {
        throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Create volume snapshot (" + state.getLabel() + ")");
      }
    } catch (SdkException ex) {
      throw Ec2Service.translateException(ex);
    }
    return snapshot;
  }

  public static void create(final OperationTicket ticket, final Ec2Service service, IStopToken stopToken) throws ActionException {
    software.amazon.awssdk.services.ec2.model.Instance instance = Vm.newObject(ticket.getSource().getInstanceId(), service);
    // The pool, and its queue, are sized by the instance's block device mappings. An instance with
    // no mappings makes the ThreadPoolExecutor and ArrayBlockingQueue constructors throw
    // IllegalArgumentException.
    final SynchronousThreadPoolExecutor pool = new SynchronousThreadPoolExecutor(instance.blockDeviceMappings().size());
    for (Vm.VolumeTicket volume : ticket.getVolumes().values()) {
      // Only present, non-skipped volumes get a task, and the tagging loop below applies the same
      // filter.
      if (false != volume.isPresent() && false == volume.shouldSkip()) {
        // Each task gets its own client because tasks run in parallel; the task closes it in its
        // outer finally.
        final Ec2Client connection = service.newConnection();
        pool.execute(new Runnable() {
                       public void run() {
                         try {
                           // After shutdownNow, a worker released from beforeExecute still has its
                           // interrupt flag set, so the task returns here without calling AWS.
                           if (Thread.currentThread().isInterrupted()) {
                             return;
                           }
                           software.amazon.awssdk.services.ec2.model.CreateSnapshotResponse result = null;
                           try {
                             result = connection.createSnapshot(CreateSnapshotRequest.builder().volumeId(volume.getOrigin()).description(ticket.getSnapshotDescription()).build());
                           } finally {
                             pool.snapshotReady();
                           }
                           if (null == result || null == result.snapshotId()) {
                             PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Failed to create snapshot of volume " + volume.getOrigin());
                             // setFailure keeps only the first failure, so later tasks cannot
                             // overwrite the error that is rethrown.
                             pool.setFailure(new AwsActionException(AwsActionException.AwsFailureReason.ERROR));
                             return;
                           }
                           volume.setSnapshot(result.snapshotId());
                           ticket.getWtachdog().reportCreation(((new ReportCreationRequest().setObjectType(Constants.TYPE.SNAPSHOT)).setIdentifier(volume.getSnapshot())).setRoleHint(service.getRole()));
                         } catch (SdkException ex) {
                           pool.setFailure(Ec2Service.translateException(ex));
                         } finally {
                           connection.close();
                         }
                       }
                     });
      }
    }
    // getTaskCount counts submitted tasks; zero means no volume qualified.
    if (0L == pool.getTaskCount()) {
      throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
    }
    // execute has already started a worker for each task up to the pool size; this starts any
    // remaining core threads. Every worker still blocks in beforeExecute until syncRun.
    pool.prestartAllCoreThreads();
    try {
    // The freeze runs after the tasks are queued and before they are released, so every
    // createSnapshot call happens while the guest is frozen.
    if (ticket.isQuiesced()) {
      Credential creds = ticket.getCredential();
      if (null == instance.platformAsString()) {
        Task freeze = null;
        // Key-based SSH login is used when a private key is present; otherwise the password is
        // used.
        if (null != creds.getPrivateKey()) {
          freeze = new Task("Freeze", creds.getHosts(), null, creds.getUsername(), creds.getPrivateKey(), creds.getKeyPassword());
        } else {
          freeze = new Task("Freeze", creds.getHosts(), null, creds.getUsername(), creds.getPassword());
        }
        ArrayList<String> command = new ArrayList<String>(1);
        // The command exits 1 when the pre-freeze script is absent or not executable, so a missing
        // script reports a failed exit instead of being skipped. The completion timeout is 300,000
        // ms (5 minutes).
        command.add(Task.privilegedCommand("bash -c \"if [ -x /usr/sbin/pre-freeze-script ]; then /usr/sbin/pre-freeze-script; else echo missing; exit 1; fi\"", creds.getUsername()));
        freeze.setCompletionTimeout(300000).execute(command, null);
      } else if (instance.platformAsString().equalsIgnoreCase("windows")) {
        // Windows requires a QuiescingService. Any platform other than none or windows is rejected
        // below with OS_QUIESCING_NOT_SUPPORTED.
        if (null == ticket.getQuiescingService()) {
          throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
        }
        try {
          ticket.getQuiescingService().freeze(creds);
        } catch (QuiescingServiceException ex) {
          // INVALID_CREDENTIAL maps to OS_QUIESCING_CREDENTIALS, and every other reason maps to
          // OS_QUIESCING_FAILED.
          if (ex.getReason() == QuiescingServiceException.REASON.INVALID_CREDENTIAL) {
            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_CREDENTIALS, ex);
          }
          throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED, ex);
        }
      } else {
        throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
      }
    }
    } catch (ActionException | RuntimeException ex) {
      // A failed freeze interrupts the held workers so that no snapshot is started, then rethrows.
      // No thaw is attempted because nothing was frozen.
      pool.shutdownNow();
      throw ex;
    }
    // Releases all held workers at once.
    pool.syncRun();
    // Waits until every task has returned from createSnapshot, or up to CREATE_TIMEOUT. The
    // boolean result is not checked, so the thaw follows either way.
    pool.waitSnapshots(CREATE_TIMEOUT);
    // Thaw errors are only logged at debug level, so a failed thaw does not fail the snapshot
    // operation.
    if (ticket.isQuiesced()) {
      Credential creds = ticket.getCredential();
      if (null == instance.platformAsString()) {
        Task unfreeze = null;
        if (null != creds.getPrivateKey()) {
          unfreeze = new Task("Un-freeze", creds.getHosts(), null, creds.getUsername(), creds.getPrivateKey(), creds.getKeyPassword());
        } else {
          unfreeze = new Task("Un-freeze", creds.getHosts(), null, creds.getUsername(), creds.getPassword());
        }
        try {
          ArrayList<String> command = new ArrayList<String>(1);
          // Unlike the freeze, this prints missing and succeeds when the post-thaw script is
          // absent. The completion timeout is 600,000 ms (10 minutes).
          command.add(Task.privilegedCommand("bash -c \"( [ ! -x /usr/sbin/post-thaw-script ] && echo missing ) || /usr/sbin/post-thaw-script\"", creds.getUsername()));
          unfreeze.setCompletionTimeout(600000).execute(command, null);
        } catch (ActionException ignore) {
          PluginInfoService.getService().debug(PluginInfoService.Component.SSH, (Throwable)ignore);
        }
      } else if (instance.platformAsString().equalsIgnoreCase("windows") && null != ticket.getQuiescingService()) {
        try {
          ticket.getQuiescingService().unFreeze(creds);
        } catch (QuiescingServiceException ignore) {
          PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, (Throwable)ignore);
        }
      }
    }
    // shutdown lets running tasks finish. The loop allows 9,000,000 ms (2.5 hours) in total and
    // recomputes what is left after each wake, so if an interrupt arrives after 1 hour, the next
    // wait is 1.5 hours rather than a fresh 2.5.
    pool.shutdown();
    long start = System.currentTimeMillis();
    long timeout = 9000000L;
    do {
      try {
        pool.awaitTermination(timeout, TimeUnit.MILLISECONDS);
      } catch (InterruptedException interruptedException) {
      }
      timeout = 9000000L - (System.currentTimeMillis() - start);
    } while (false == pool.isTerminated() && timeout > 0L);
    // Interrupts any task still running after the overall wait.
    pool.shutdownNow();
    HashMap<String, String> tags = new HashMap<String, String>(1);
    tags.put("Name", ticket.getSnapshotName());
    // passed and the pending list together drive the cleanup in finally. Either a recorded failure
    // or snapshots still pending deletes every snapshot on the tickets.
    boolean passed = true;
    ArrayList<String> snapshots = new ArrayList<String>(ticket.getVolumes().size());
    try {
      if (null != pool.getFailure()) {
        passed = false;
        throw pool.getFailure();
      }
      for (Vm.VolumeTicket volume : ticket.getVolumes().values()) {
        if (false != volume.isPresent() && false == volume.shouldSkip()) {
          // A task that returned without a snapshot and without recording a failure, such as one
          // that saw its interrupt flag, also counts as a failure.
          if (null == volume.getSnapshot()) {
            passed = false;
            throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR);
          }
          service.applyTags(volume.getSnapshot(), tags);
          snapshots.add(volume.getSnapshot());
        }
      }
      // The stub has no listener attached and serves only for tracking. Each waitForSnapshots call
      // returns once at least one snapshot completes, so this loop repeats until the list is empty
      // or 2.5 hours have passed. Each call can also throw TIMEOUT after 30 minutes without
      // progress.
      long total = System.currentTimeMillis();
      SnapshotsProgressInfo stub = new SnapshotsProgressInfo();
      stub.register(snapshots);
      while (false == snapshots.isEmpty() && System.currentTimeMillis() - total < 9000000L) {
        waitForSnapshots(service.getConnection(), snapshots, null, stub, stopToken, CREATE_TIMEOUT);
      }
      if (false == snapshots.isEmpty()) {
        throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);
      }
    } finally {
      if (false == passed || false == snapshots.isEmpty()) {
        // Only tickets holding a snapshot id are touched. The id is cleared so the ticket no
        // longer refers to a deleted snapshot.
        for (Vm.VolumeTicket volume : ticket.getVolumes().values()) {
          if (null != volume.getSnapshot()) {
            delete(volume.getSnapshot(), service, ticket.getWtachdog());
            volume.setSnapshot(null);
          }
        }
      }
    }
  }

  /**
   * Never throws SdkException or ActionException. On success it reports removal and returns true.
   * On failure it logs, reports the snapshot as obsolete so the watchdog still tracks it, and
   * returns false; errors raised by that report are swallowed.
   */
  public static boolean delete(String snapshot, Ec2Service service, JobVolatileObjectListener watchdog) {
    try {
      Ec2Client connection = null;
      connection = service.getConnection();
      connection.deleteSnapshot(DeleteSnapshotRequest.builder().snapshotId(snapshot).build());
    } catch (SdkException | ActionException ex) {
      PluginInfoService.getService().error(PluginInfoService.Component.AWS, (Throwable)ex);
      try {
        if (null != watchdog) {
          watchdog.reportObsolete(new ReportObsoleteRequest(Constants.TYPE.SNAPSHOT, snapshot));
        }
      } catch (Throwable ignore) {
        PluginInfoService.getService().error(PluginInfoService.Component.AWS, (Throwable)ex);
      }
      return false;
    }
    if (null != watchdog) {
      watchdog.reportRemoval(new ReportRemovalRequest().setObjectType(Constants.TYPE.SNAPSHOT).setIdentifier(snapshot));
    }
    return true;
  }

  /**
   * Copies each source snapshot, taken from the volume map keys, from the source region to the
   * target region. When a copy gets HTTP 503, it stops issuing copies until a pending copy
   * completes, then resumes. With nothing pending it retries every 10 seconds for up to 60 minutes
   * since the last completion.
   */
  public static void relocate(OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException {
    Ec2Client connection = service.getConnection();
    ArrayList<String> queue = new ArrayList<String>(ticket.getVolumes().size());
    queue.addAll(ticket.getVolumes().keySet());
    // Progress starts from the job's current progress value and spreads the job's step width
    // across the registered snapshots.
    SnapshotsProgressInfo info = (new SnapshotsProgressInfo(ticket.getProgressInfo(), ticket.getProgressInfo().getStepProgessWidth())).register(queue);
    long start = System.currentTimeMillis();
    ArrayList<String> pending = new ArrayList<String>(ticket.getVolumes().size());
    try {
      while (false == queue.isEmpty()) {
        while (false == queue.isEmpty()) {
          String snapshot = queue.get(0);
          try {
            software.amazon.awssdk.services.ec2.model.CopySnapshotResponse result = service.getConnection().copySnapshot(CopySnapshotRequest.builder().sourceSnapshotId(snapshot).sourceRegion(ticket.getSourceRegion()).destinationRegion(ticket.getTargetRegion()).description(ticket.getSnapshotDescription()).build());
            if (null == result || null == result.snapshotId()) {
              throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to copy snaphsot");
            }
            // An id leaves the queue only after its copy succeeds, so a throttled id is retried
            // first in the next round.
            queue.remove(0);
            if (null != ticket.getWtachdog()) {
              ticket.getWtachdog().reportCreation(((new ReportCreationRequest().setObjectType(Constants.TYPE.SNAPSHOT)).setIdentifier(result.snapshotId())).setRoleHint(service.getRole()));
            }
            // The ticket for the source id now holds the copy's id, which is what the cleanup
            // below deletes.
            ticket.getVolumes().get(snapshot).setSnapshot(result.snapshotId());
            pending.add(result.snapshotId());
            continue;
          } catch (AwsServiceException ex) {
            // Only status 503 is treated as throttling. It is logged and falls through to the
            // break; every other service error is translated and thrown.
            if (ex.awsErrorDetails().sdkHttpResponse().statusCode() != 503) {
              throw Ec2Service.translateException((SdkException)ex);
            }
            PluginInfoService.getService().debug(PluginInfoService.Component.AWS, (Throwable)ex);
          } catch (SdkException ex) {
            throw Ec2Service.translateException(ex);
          }
          // request limit reached, stop copying for now
          break;
        }
        // An empty pending list here means the copies were throttled with nothing to wait on, so
        // the loop sleeps 10 seconds and retries until the 60-minute limit.
        if (false != pending.isEmpty()) {
          if (System.currentTimeMillis() - start >= 3600000L) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Snapshot relocation limit");
          }
          try {
            Thread.sleep(10000L);
          } catch (InterruptedException interruptedException) {}
          continue;
        }
        try {
          // Returns as soon as one pending copy completes, which removes that copy from pending
          // and lets the outer loop issue more copies.
          waitForSnapshots(connection, pending, ticket.getProgressListener(), info, stopToken, RELOCATE_TIMEOUT);
        } catch (SdkException ex) {
          throw Ec2Service.translateException(ex);
        }
        // Resets the throttling limit so the 60 minutes count from the last completion.
        start = System.currentTimeMillis();
      }
      // All copies are issued; this waits for the rest, each round bounded by RELOCATE_TIMEOUT
      // without progress.
      while (false == pending.isEmpty()) {
        try {
          waitForSnapshots(connection, pending, ticket.getProgressListener(), info, stopToken, RELOCATE_TIMEOUT);
        } catch (SdkException ex) {
          throw Ec2Service.translateException(ex);
        }
      }
    } catch (ActionException ex) {
      // On an ActionException, deletes every snapshot id held on the tickets at that moment, then
      // rethrows.
      for (Vm.VolumeTicket snapshot : ticket.getVolumes().values()) {
        if (null != snapshot.getSnapshot()) {
          delete(snapshot.getSnapshot(), service, ticket.getWtachdog());
        }
      }
      throw ex;
    }
  }

  
  
  /**
   * Polls the given ids in the given region through a new client, which is closed in finally. It
   * removes completed ids from the caller's list and returns once the list is empty. Throttling
   * errors and error codes starting with InvalidSnapshot are retried. The 60-minute limit counts
   * from the start and is not reset by progress.
   */
  public static void waitForAvailability(ArrayList<String> snapshots, Ec2Service service, String region, IStopToken stopToken) throws ActionException {
    Ec2Client connection = service.newConnection(region);
    try {
      long start = System.currentTimeMillis();
      do {
        software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse result = null;
        try {
          result = connection.describeSnapshots(DescribeSnapshotsRequest.builder().snapshotIds(snapshots).build());
        } catch (Ec2Exception ex) {
          if (false == isLimitExceededError(ex) && false == isNotAvailableError(ex)) {
            throw ex;
          }
          PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ex);
          result = null;
        } 
        if (null != result && null != result.snapshots()) {
          for (software.amazon.awssdk.services.ec2.model.Snapshot snapshot : result.snapshots()) {
            // Removed ids are not requested again in the next describe call.
            if (Ec2Service.Ec2State.COMPLETED_STATE == Ec2Service.Ec2State.fromLabel(snapshot.stateAsString())) {
              snapshots.remove(snapshot.snapshotId());
              if (snapshots.isEmpty()) {
                return;
              }
              continue;
            } 
            // Any state that is neither completed nor unfinished aborts the wait with ERROR.
            if (false == Ec2Service.Ec2State.isUnfinishedState(snapshot.stateAsString())) {
              throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Invalid final snapshot state: " + snapshot.stateAsString());
            }
          } 
        }
        if (null != stopToken && stopToken.getStopFlag()) {
          throw new StoppedActionException();
        }
        try {
          Thread.sleep(10000L);
        } catch (InterruptedException interruptedException) {}
      } while (System.currentTimeMillis() - start < 3600000L);
      throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);
    } finally {
      connection.close();
    } 
  }

  
  /**
   * Polls one snapshot and returns the last state it saw. A final state must appear in two
   * consecutive polls before the loop accepts it. The loop keeps running while timeout is 0, or
   * less than timeout has passed since the last progress change, or less than 9,000,000 ms has
   * passed overall, so both windows must run out before it ends. If no poll ever returned the
   * snapshot, the label passed to fromLabel is null.
   */
  protected static Ec2Service.Ec2State waitForSnapshot(Ec2Client connection, String snapshot, IStopToken stopToken, long timeout) throws SdkException, StoppedActionException {
    String last = null;
    String progress = null;
    software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse result = null;
    long start = System.currentTimeMillis();
    long total = start;
    do {
      try {
        result = connection.describeSnapshots(DescribeSnapshotsRequest.builder().snapshotIds(snapshot).build());
      } catch (Ec2Exception ex) {
        if (false == isLimitExceededError(ex)) {
          throw ex;
        }
        PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ex);
        result = null;
      } 
      // Throttled rounds leave result null and are skipped. Any reply that does not hold exactly
      // one snapshot is also ignored.
      if (null != result && result.snapshots().size() == 1) {
        String current;
        current = ((software.amazon.awssdk.services.ec2.model.Snapshot)result.snapshots().get(0)).stateAsString();
        // a final state has to be reported twice in a row
        if (false == Ec2Service.Ec2State.isUnfinishedState(current) && current.equals(last)) {
          break;
        }
        last = current;
        current = ((software.amazon.awssdk.services.ec2.model.Snapshot)result.snapshots().get(0)).progress();
        // The no-progress window resets only when two non-null readings differ, for example going
        // from 40% to 45%.
        if (null != progress && null != current && false == progress.equals(current)) {
          start = System.currentTimeMillis();
          PluginInfoService.getService().debug(PluginInfoService.Component.AWS, snapshot + " progress " + current);
        } 
        progress = current;
      } 
      if (null != stopToken && stopToken.getStopFlag()) {
        throw new StoppedActionException();
      }
      try {
        Thread.sleep(10000L);
      } catch (InterruptedException interruptedException) {}
    } while (0L == timeout || System.currentTimeMillis() - start < timeout || System.currentTimeMillis() - total < 9000000L);
    return Ec2Service.Ec2State.fromLabel(last);
  }

  
  /**
   * Describes all pending ids each round. Completed ids are removed from the caller's list and
   * marked 100% in info. Unfinished ids update info, and any percentage change resets the
   * no-progress window. The method returns after the first round in which something completed, so
   * callers loop, and it throws TIMEOUT after timeout ms without progress; a timeout of 0 never
   * expires.
   */
  protected static void waitForSnapshots(Ec2Client connection, ArrayList<String> snapshots, JobProgressListener listener, SnapshotsProgressInfo info, IStopToken stopToken, long timeout) throws SdkException, StoppedActionException, AwsActionException {
    long start = System.currentTimeMillis();
    do {
      boolean snapshotAvailable = false;
      software.amazon.awssdk.services.ec2.model.DescribeSnapshotsResponse result = null;
      try {
        result = connection.describeSnapshots(DescribeSnapshotsRequest.builder().snapshotIds(snapshots).build());
      } catch (Ec2Exception ex) {
        if (false == isLimitExceededError(ex)) {
          throw ex;
        }
        PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ex);
        result = null;
      } 
      if (null != result && null != result.snapshots()) {
        for (software.amazon.awssdk.services.ec2.model.Snapshot snapshot : result.snapshots()) {
          if (Ec2Service.Ec2State.COMPLETED_STATE == Ec2Service.Ec2State.fromLabel(snapshot.stateAsString())) {
            snapshots.remove(snapshot.snapshotId());
            snapshotAvailable = true;
            info.completed(snapshot.snapshotId());
            continue;
          } 
          // A final state other than completed, such as an error, aborts with ERROR.
          if (!Ec2Service.Ec2State.isUnfinishedState(snapshot.stateAsString())) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Invalid final snapshot state: " + snapshot.stateAsString());
          }
          if (info.update(snapshot.snapshotId(), snapshot.progress())) {
            start = System.currentTimeMillis();
            PluginInfoService.getService().debug(PluginInfoService.Component.AWS, snapshot.snapshotId() + " progress " + snapshot.progress());
          } 
        } 
      }
      // Progress is reported before returning, so the listener sees the completion.
      if (snapshotAvailable) {
        if (null != listener) {
          listener.report(info.report());
        }
        return;
      } 
      // report() clears the update flag, so unchanged progress is not sent again in the next
      // round.
      if (info.hasUpdate() && null != listener) {
        listener.report(info.report());
      }
      if (null != stopToken && stopToken.getStopFlag()) {
        throw new StoppedActionException();
      }
      try {
        Thread.sleep(10000L);
      } catch (InterruptedException interruptedException) {}
    } while (0L == timeout || System.currentTimeMillis() - start < timeout);
    throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT);
  }

  
  /**
   * Treats HTTP 503, or HTTP 400 with the error code ResourceLimitExceeded, as throttling that the
   * polling loops retry.
   */
  private static boolean isLimitExceededError(Ec2Exception ex) {
    return (ex.awsErrorDetails().sdkHttpResponse().statusCode() == 503 || (ex.awsErrorDetails().sdkHttpResponse().statusCode() == 400 && "ResourceLimitExceeded".equals(ex.awsErrorDetails().errorCode())));
  }

  
  /**
   * Matches HTTP 400 responses whose error code starts with InvalidSnapshot; only
   * waitForAvailability retries these.
   */
  private static boolean isNotAvailableError(Ec2Exception ex) {
    return (ex.awsErrorDetails().sdkHttpResponse().statusCode() == 400 && null != ex.awsErrorDetails().errorCode() && ex.awsErrorDetails().errorCode().startsWith("InvalidSnapshot"));
  }

  // holds queued tasks until syncRun() so that all snapshots start together
  private static class SynchronousThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Stays true until syncRun and is checked under startLock, so no worker can miss the signal.
     */
    private volatile boolean shouldWait;
    private ReentrantLock startLock;
    private Condition startSignal;

    /**
     * Counts tasks that have returned from createSnapshot, successfully or not; waitSnapshots
     * compares it with getTaskCount.
     */
    private volatile int snapshots;
    private ReentrantLock snapshotsLock;
    private Condition snapshotsSignal;

    /**
     * Holds only the first failure. Its accessors synchronize on the pool so concurrent tasks do
     * not race.
     */
    private volatile ActionException failure;

    public SynchronousThreadPoolExecutor(int size) {
      // Core and maximum size are equal and the queue has the same capacity, so up to size tasks
      // are accepted and each can get its own thread.
      super(size, size, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(size));
      this.shouldWait = true;
      this.startLock = new ReentrantLock();
      this.startSignal = this.startLock.newCondition();
      this.snapshots = 0;
      this.snapshotsLock = new ReentrantLock();
      this.snapshotsSignal = this.snapshotsLock.newCondition();
      this.failure = null;
    }

    public synchronized ActionException getFailure() {
      return this.failure;
    }

    public synchronized void setFailure(ActionException failure) {
      if (null == this.failure) {
        this.failure = failure;
      }
    }

    /**
     * Every worker waits here before running its task until shouldWait is cleared. An interrupt,
     * for example from shutdownNow, ends the wait and sets the flag again so the task sees it at
     * its first check.
     */
    protected void beforeExecute(Thread t, Runnable r) {
      super.beforeExecute(t, r);
      this.startLock.lock();
      try {
        while (this.shouldWait) {
          this.startSignal.await();
        }
      } catch (InterruptedException ex) {
        t.interrupt();
      } finally {
        this.startLock.unlock();
      }
    }

    /**
     * The flag is cleared under the lock before signalAll, so a worker that checks later does not
     * wait at all.
     */
    public void syncRun() {
      this.startLock.lock();
      try {
        this.shouldWait = false;
        this.startSignal.signalAll();
      } finally {
        this.startLock.unlock();
      }
    }

    /**
     * Waits until the ready counter reaches the task count, the pool terminates, or timeout ms
     * pass. Each await is bounded by the time left, and interrupts are swallowed before
     * re-checking. Returns true only when every task has been counted.
     */
    public boolean waitSnapshots(long timeout) {
      long start = System.currentTimeMillis();
      this.snapshotsLock.lock();
      while (this.snapshots < getTaskCount() && false == isTerminated()) {
        long interval = timeout - (System.currentTimeMillis() - start);
        if (interval < 0L) {
          break;
        }
        try {
          this.snapshotsSignal.await(interval, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {}
      }
      this.snapshotsLock.unlock();
      return (this.snapshots == getTaskCount());
    }

    /**
     * Increments under the lock and wakes the thread blocked in waitSnapshots.
     */
    public void snapshotReady() {
      this.snapshotsLock.lock();
      this.snapshots++;
      this.snapshotsSignal.signal();
      this.snapshotsLock.unlock();
    }
  }

  /**
   * Job progress is startProgress plus, for each snapshot, stepProgress * percent / (100 * count),
   * with integer division on each term. With start 40, step 20 and two snapshots at 50% and 100%,
   * that is 40 + 5 + 10 = 55.
   */
  protected static class SnapshotsProgressInfo implements UnfinishedJobStateInfo {

    private Job.JobState state;
    private String message;
    private int startProgress;
    private int stepProgress;
    private boolean hasUpdate;

    private HashMap<String, Integer> snapshots;

    /**
     * State, message, start and step stay null or 0 here, so getProgress always returns 0; create
     * uses this only to track completion.
     */
    public SnapshotsProgressInfo() {
      this.snapshots = new HashMap<String, Integer>();
    }

    public SnapshotsProgressInfo(UnfinishedJobStateInfo info, int stepProgressWidth) {
      this.state = info.getState();
      this.message = info.getStateMessage();
      this.startProgress = info.getProgress().intValue();
      this.stepProgress = stepProgressWidth;
      this.snapshots = new HashMap<String, Integer>();
    }

    public Job.JobState getState() {
      return this.state;
    }

    public String getStateMessage() {
      return this.message;
    }

    /**
     * Byte totals are always 0 for snapshot progress.
     */
    public long getTotalCopied() {
      return 0L;
    }

    public long getTotalCopiedUncompressed() {
      return 0L;
    }

    public Integer getProgress() {
      int processed = this.startProgress;
      for (Integer progress : this.snapshots.values()) {
        processed += this.stepProgress * progress.intValue() / (100 * this.snapshots.size());
      }
      return Integer.valueOf(processed);
    }

    /**
     * Every id starts at 0%, and duplicate ids collapse into one entry.
     */
    public SnapshotsProgressInfo register(List<String> snapshots) {
      for (String snapshot : snapshots) {
        this.snapshots.put(snapshot, Integer.valueOf(0));
      }
      return this;
    }

    /**
     * Parses the text before the first '%', so "42%" gives 42. Text with no '%' or no number is
     * ignored. Returns true only when the value differs from the stored one; an unregistered id
     * has no stored value, so it is added.
     */
    public boolean update(String snaphsot, String progress) {
      if (null == progress) {
        return false;
      }
      Integer val = null;
      try {
        val = Integer.valueOf(Integer.parseInt(progress.substring(0, progress.indexOf('%'))));
      } catch (NumberFormatException | StringIndexOutOfBoundsException numberFormatException) {}
      if (null != val && false == val.equals(this.snapshots.get(snaphsot))) {
        this.snapshots.put(snaphsot, val);
        this.hasUpdate = true;
        return true;
      }
      return false;
    }

    public void completed(String snaphsot) {
      this.snapshots.put(snaphsot, Integer.valueOf(100));
      this.hasUpdate = true;
    }

    public boolean hasUpdate() {
      return this.hasUpdate;
    }

    /**
     * Clears the update flag and returns this same live object, not a snapshot of its values.
     */
    public UnfinishedJobStateInfo report() {
      this.hasUpdate = false;
      return this;
    }
  }
}
