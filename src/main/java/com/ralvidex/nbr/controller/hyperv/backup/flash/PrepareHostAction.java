/*
 * Prepares a Hyper-V host for flash boot by attaching the selected backup disks over iSCSI and
 * resolving each one to a host disk drive. execute casts the ticket and state, runs doExecute, and
 * turns failures into notification events; when doExecute returns false, doCleanup runs before the
 * action fails. doExecute checks the requested disks against FlashBootState, takes a host-wide
 * lock when the ticket has a lock service, makes sure the iSCSI service is running, picks the
 * first portal that exposes every selected target, then connects each selected disk and polls
 * until its device ID is known. Device IDs and session identifiers are stored on the DiskState
 * objects, and each attempted disk is recorded as current so doCleanup can disconnect it later. A
 * finally block removes the chosen portal and releases the lock whenever they were obtained.
 */
package com.ralvidex.nbr.controller.hyperv.backup.flash;

import com.company.product.api.plugin.factory.services.lock.UnlockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockHolder;
import com.company.product.api.plugin.factory.services.lock.call.LockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockResponse;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.utils.StringUtils;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_DiskDrive;
import intel.management.wsman.core.model.storage.MSFT_iSCSISession;
import intel.management.wsman.core.model.storage.MSFT_iSCSITarget;
import intel.management.wsman.core.model.storage.MSFT_iSCSITargetPortal;
import intel.management.wsman.core.services.IScsiService;
import intel.management.wsman.core.system.WsmanConnection;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class PrepareHostAction extends ActionBase implements IAction {

    /**
     * Both limits bound the per-disk resolve loop, and whichever runs out first ends it: 120
     * attempts with a 5 s sleep each also come to about 10 minutes, plus the time spent inside
     * findDisk.
     */
    private static final int DISK_RESOLVE_ATTEMPTS = 120;
    private static final long DISK_RESOLVE_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * Time budget handed to the disconnector when current disks are torn down.
     */
    private static final long CLEANUP_TIMEOUT_MS = 2 * 60 * 1000;

    /**
     * Normalizes the labels held in the state but compares the requested labels exactly as the
     * mapping gives them. For example, requesting a and b when the state only describes a fails
     * with "...: b". Null and empty state labels are ignored.
     */
    private void validateRequestedDisks(HypervJobTicket ticket, FlashBootState state) throws ActionException {
        final Set<String> resolvedLabels = new HashSet<>();
        for (final DiskState ds : state.getDisksState().values()) {
            final String label = ds.getLabel();
            if (null != label  &&  false == label.isEmpty()) resolvedLabels.add(StringUtils.normalizeDiskLabel(label));
        }
        final Collection<String> requested = ticket.getFlashBootMapping().getVdiskList();
        final List<String> missing = new ArrayList<>();
        for (final String label : requested) {
            if (false == resolvedLabels.contains(label)) missing.add(label);
        }
        if (false == missing.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                "Flash boot state does not describe the requested disk(s): " + String.join(", ", missing));
        }
    }

    private boolean doExecute(HypervJobTicket ticket, FlashBootState state) throws ActionException {
        final VmBootJob fb = ticket.getBackupFlashBootJob();
        // Only a plain host is a supported target; any other target type fails before any iSCSI
        // work starts.
        if (fb.getTargetHostInfo().getType() != Constants.TYPE.HOST) throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        validateRequestedDisks(ticket, state);

        String targetAddress = null;
        int targetPort = 3260;

        final Collection<String> selectedLabels = ticket.getFlashBootMapping().getVdiskList();
        // Collects the distinct target base names of the requested disks; a portal is only
        // accepted once it lists all of them.
        final Set<String> selectedTargetBases = state.getDisksState().values().stream()
            .filter(d -> null != d.getLabel())
            .filter(d -> selectedLabels.contains(StringUtils.normalizeDiskLabel(d.getLabel())))
            .map(com.ralvidex.nbr.controller.state.DiskState::getTargetBase)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // No selected disk carries a target base, so there is nothing to connect.
        if (selectedTargetBases.isEmpty()) throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);

        final IScsiService scsiService = new IScsiService();
        scsiService.setConnection(ticket.getHypervTarget().getConnection());
        LockHolder lockHolder = null;
        // Without a lock service the action runs unlocked and lockHolder stays null, so the
        // finally block skips unlock.
        if (null != ticket.getLockService()) {
            // The lock key is a fingerprint of the host and its credentials; falls back to the host name
            String lockFingerprint = fb.getTargetHostInfo().getHost();
            try {
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(fb.getTargetHostInfo().getHost().getBytes());
                md.update(fb.getTargetHostInfo().getUsername().getBytes());
                md.update(fb.getTargetHostInfo().getPassword().getBytes());
                // If SHA-256 is unavailable the catch leaves the plain host name as the key.
                lockFingerprint = HashUtils.encodeFingerprint(md.digest());
            }
            catch (final NoSuchAlgorithmException e) {
                /* Noop */
            }
            // Up to 120 lock attempts with a 5 s sleep after each failure, about 10 minutes; the
            // stop flag is checked before every attempt.
            int lockWaitIterations = 12 * 10; // 10 minutes
            do {
                if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) throw new StoppedActionException();
                final LockResponse lockResponse = ticket.getLockService().lock(new LockRequest(lockFingerprint));
                if (lockResponse.isSuccess()) lockHolder = lockResponse.getLockHolder();
                else try {
                    Thread.sleep(5 * 1000);
                } catch (final InterruptedException e) {
                    /* Empty */
                }
            } while (null == lockHolder && --lockWaitIterations > 0);

            // The whole lock window passed without success, so the action fails as a connection
            // problem instead of running alongside another holder.
            if (null == lockHolder) throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION, "Timed out waiting for exclusive access to host \"" + fb.getTargetHostInfo().getHost() + "\"");
        }

        try {

            // When the service has to be started, it is polled every 5 s for up to 120 checks,
            // about 10 minutes, and the stop flag is honoured between checks.
            if (false == scsiService.isServiceRunning()) {
                scsiService.startService();
                int serviceStartRetries = 12 * 10; // 10 minutes
                boolean serviceStarted = false;
                do {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (final InterruptedException e) {
                        /* Empty */
                    }
                    if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) throw new StoppedActionException();
                    serviceStarted = scsiService.isServiceRunning();
                } while (false == serviceStarted && --serviceStartRetries > 0);
                if (false == serviceStarted) throw new HypervActionException(HypervActionException.HypervFailureReason.ISCSI_SERVICE_NOT_RUNNING);
            }

            // Portals are tried in order; targetAddress stays non-null only for a portal that was
            // added and exposes every selected target, which is what the finally block later
            // removes.
            for (final String targetPortal : state.getIscsiPortals()) {
                if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) throw new StoppedActionException();
                MSFT_iSCSITargetPortal portal;
                try {
                    // "storage01:3261" gives address "storage01" and port 3261; a value without a
                    // colon uses the default iSCSI port 3260. A non-numeric port throws, and the
                    // generic catch moves on to the next portal.
                    final int portIdx = targetPortal.indexOf(':');
                    if (-1 == portIdx) {
                        targetAddress = targetPortal;
                        targetPort = 3260;
                    }
                    else {
                        targetAddress = targetPortal.substring(0, portIdx);
                        targetPort = Integer.valueOf(targetPortal.substring(portIdx + 1));
                    }
                    portal = scsiService.addTargetPortal(targetAddress, targetPort);
                    // The host did not return a portal object, so nothing needs removing; the next
                    // portal is tried.
                    if (null == portal) { targetAddress = null; continue; }
                    // Discovery is given up to 12 sleeps of 5 s, about one minute. Because the &&
                    // short-circuits, waitIterations only reaches 0 when the targets never all
                    // appeared, which is exactly what the check below tests.
                    int waitIterations = 12;
                    do {
                        if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) throw new StoppedActionException();
                        try {
                            Thread.sleep(5 * 1000);
                        }
                        catch (final InterruptedException e) { /* Ignore */ }
                    } while (false == scsiService.getTargets(portal).stream().map(MSFT_iSCSITarget::getNodeAddress).collect(Collectors.toSet()).containsAll(selectedTargetBases) && --waitIterations > 0);
                    if (waitIterations <= 0) {
                        // This portal never exposed all selected targets, so it is removed and
                        // cleared before trying the next one.
                        scsiService.removeTargetPortal(targetAddress, targetPort);
                        targetAddress = null;
                        continue;
                    }
                }
                catch (final StoppedActionException e) {
                    throw e;
                }
                catch (final Exception e) {
                    // The portal is removed only if an address was parsed; clearing targetAddress
                    // keeps the finally block from removing it again.
                    if (null != targetAddress) scsiService.removeTargetPortal(targetAddress, targetPort);
                    targetAddress = null;
                    continue;
                }
                // The first portal that passes every check is kept and the rest are skipped.
                break;
            }
            // The portal list was empty or every portal failed.
            if (null == targetAddress) throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION);

            MSFT_iSCSISession session;
            // Drive numbers already matched to earlier disks in this loop; every findDisk call
            // receives the current set.
            final Set<Long> claimedDriveNumbers = new HashSet<>();
            // Null when the targets come from an earlier run or the repository id cannot be read,
            // in which case qualifiedSerial also yields null.
            final String labelQualifier = exposingRepositoryId(ticket, state);
            for (final DiskState disk : state.getDisksState().values()) {
                if (null == disk.getLabel() || false == ticket.getFlashBootMapping().getVdiskList().contains(StringUtils.normalizeDiskLabel(disk.getLabel()))) continue;
                // Recorded before connecting, so doCleanup can see and disconnect this disk even
                // if the connect or the resolve below fails.
                state.addCurrentDisk(disk);
                session = scsiService.connectTarget(disk.getTargetBase(), targetAddress, targetPort);
                disk.setTargetAttachPath(session.getSessionIdentifier());
                int resolveAttempts = DISK_RESOLVE_ATTEMPTS;
                final long hardDeadline = System.currentTimeMillis() + DISK_RESOLVE_TIMEOUT_MS;
                final long resolveStartedAt = System.currentTimeMillis();
                int performedAttempts = 0;
                Msvm_DiskDrive vm;
                // The serial is the text after the last colon of the target base;
                // "iqn.example:disk7" gives "disk7", and with no colon the whole name is used.
                final String diskSerialNumber = disk.getTargetBase().substring(disk.getTargetBase().lastIndexOf(':') + 1);
                final DiskLookupRecord lookupRecord = new DiskLookupRecord();
                do {
                    if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) throw new StoppedActionException();
                    final long remainingMs = hardDeadline - System.currentTimeMillis();
                    // The hard deadline is checked before sleeping, the sleep is capped to the
                    // time left, and the deadline is checked again afterwards, so a lookup is
                    // never started past it.
                    if (remainingMs <= 0) break;
                    try {
                        Thread.sleep(Math.min(5 * 1000, remainingMs));
                    }
                    catch (final InterruptedException e) {
                        // Unlike the other sleeps in this action, an interrupt here restores the
                        // thread's flag and ends the action as stopped.
                        Thread.currentThread().interrupt();
                        throw new StoppedActionException();
                    }
                    if (System.currentTimeMillis() >= hardDeadline) break;
                    try {
                        performedAttempts++;
                        vm = scsiService.findDisk(session, diskSerialNumber, qualifiedSerial(labelQualifier, diskSerialNumber), claimedDriveNumbers, hardDeadline);
                        disk.setTargetCurrent(vm.getDeviceID());
                        if (null != vm.getDriveNumber()) claimedDriveNumbers.add(vm.getDriveNumber());
                    }
                    catch (final HypervException e) {
                        // A failed lookup is recorded with its attempt number and the loop keeps
                        // polling; only success sets targetCurrent and ends the loop.
                        lookupRecord.record(performedAttempts, e);
                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, e);
                    }
                    finally {
                        // Runs after every attempt, successful or not, so a notice the service
                        // holds for this session is taken and logged each time.
                        final String remediation = scsiService.takeRemediationNotice(session.getSessionIdentifier());
                        if (null != remediation) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                                "Host disk for \"{0}\" on host \"{1}\": {2}",
                                new Object[]{disk.getLabel(), fb.getTargetHostInfo().getHost(), remediation});
                        }
                    }
                } while (null == disk.getTargetCurrent() && --resolveAttempts > 0);

                // The attempts or the deadline ran out. The failure text comes from the lookup
                // record, and each recorded HypervException is logged and attached as suppressed
                // so its detail reaches the caller.
                if (null == disk.getTargetCurrent()) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "Host disk for \"{0}\" could not be resolved after {1} attempt(s) in {2}s: {3}",
                        new Object[]{disk.getLabel(), performedAttempts, (System.currentTimeMillis() - resolveStartedAt) / 1000, String.valueOf(lookupRecord.lastDetail())});
                    lookupRecord.settle();
                    final ActionException failure = new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION,
                        lookupRecord.describe(disk.getLabel(), performedAttempts));
                    for (final HypervException recorded : lookupRecord.failures()) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, recorded);
                        failure.addSuppressed(recorded);
                    }
                    throw failure;
                }
            }
        }
        catch (final HypervException e) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, e);
            return false;
        }
        finally {
            // Portal removal runs with a 30 s response limit and no retries, and the budget is
            // cleared afterwards even if removal fails. Removal errors are only logged so the lock
            // is still released.
            if (null != targetAddress) {
                WsmanConnection.setLookupBudget(TEARDOWN_RESPONSE_TIMEOUT_MS, TEARDOWN_RETRIES);
                try {
                    scsiService.removeTargetPortal(targetAddress, targetPort);
                }
                catch (final HypervException e) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, e);
                }
                finally {
                    WsmanConnection.clearLookupBudget();
                }
            }
            // Runs on every exit path once the lock was obtained.
            if (null != lockHolder) ticket.getLockService().unlock(new UnlockRequest(lockHolder));
        }
        return true;
    }

    // Prefixes the serial with the last 12 characters of the repository id
    static String qualifiedSerial(final String repositoryId, final String targetSerialNumber) {
        if (null == repositoryId || null == targetSerialNumber || repositoryId.length() < 12) return null;
        return repositoryId.substring(repositoryId.length() - 12) + "-" + targetSerialNumber;
    }

    static String exposingRepositoryId(final HypervJobTicket ticket, final FlashBootState state) {
        // Targets reused from an earlier run are not qualified by the current repository.
        if (state.isTargetsFromEarlierRun()) return null;
        try {
            final PluginBackupRepository repository = ticket.getSourceRepository();
            return null == repository ? null : repository.getUuid();
        }
        catch (final ActionException | RuntimeException e) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, e);
        }
        return null;
    }

    @Override
    public void execute(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
        final HypervJobTicket ticket = (HypervJobTicket) jobTicket;
        final FlashBootState state = (FlashBootState) executionState;
        try {
            // A false result means a host error was already logged; disks attached so far are
            // disconnected before failing.
            if (false == doExecute(ticket, state)) {
                doCleanup(ticket, state);
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION);
            }
        }
        catch (final StoppedActionException e) {
            throw e;
        }
        catch (final HypervActionException e) {
            // Connection and timeout failures get an event hinting at the target role, a stopped
            // iSCSI service has its own event, and all other host failures share the generic one.
            switch (e.getHypervReason()) {
                case CONNECTION:
                case TIMEOUT:
                    e.setEvent(ticket.getEvent().create(NotificationService.ID.error15, e, new Hint[]{RoleHint.target()}));
                    break;
                case ISCSI_SERVICE_NOT_RUNNING:
                    e.setEvent(ticket.getEvent().create(NotificationService.ID.error140, e, new Hint[0]));
                    break;
                default:
                    e.setEvent(ticket.getEvent().create(NotificationService.ID.error142, e, new Hint[0]));
                    break;
            }
            throw e;
        }
        catch (final ActionException e) {
            // Connection failures, including the one thrown after a false result, are marked
            // critical before the generic event is attached.
            if (ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT == e.getReason() || ActionException.FailureReason.TRANSPORTER_CONNECTION == e.getReason()) e.setCritical(true);
            e.setEvent(ticket.getEvent().create(NotificationService.ID.error142, e, new Hint[0]));
            throw e;
        }
    }

    /**
     * Builds its own iSCSI service on the ticket's connection and disconnects only the disks
     * recorded as current, within CLEANUP_TIMEOUT_MS.
     */
    private void doCleanup(HypervJobTicket ticket, FlashBootState state) throws ActionException {
        final IScsiService scsiService = new IScsiService();
        scsiService.setConnection(ticket.getHypervTarget().getConnection());

        new FlashBootTargetDisconnector(scsiService).disconnect(state.getCurrentDisksState().values(), CLEANUP_TIMEOUT_MS);
    }

    @Override
    public void cleanup(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
        // Shares doCleanup, so an external cleanup and the failure path in execute disconnect the
        // same set of disks.
        doCleanup((HypervJobTicket) jobTicket, (FlashBootState) executionState);
    }

    /**
     * Response limit applied to the WS-Man connection while the portal is removed in doExecute's
     * finally block.
     */
    static final int TEARDOWN_RESPONSE_TIMEOUT_MS = 30 * 1000;

    /**
     * Zero retries, so a slow removal costs at most one response timeout.
     */
    static final int TEARDOWN_RETRIES = 0;
}
