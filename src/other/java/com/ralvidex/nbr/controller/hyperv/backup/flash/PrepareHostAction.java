/*
 * Attaches backup disks to a Hyper-V host over iSCSI for flash boot. doExecute optionally takes a
 * lock keyed by the host's credentials. It then makes sure the host's iSCSI service is running,
 * adds the first portal from state that lists the expected target, connects one session per mapped
 * disk, and polls until each disk shows a device id. Each attached disk goes into the current disk
 * state with its session id and device id, where cleanup disconnects it and RestoreVmAction reads
 * its device path. The portal and the lock are released in a finally block whatever the outcome,
 * while the disk sessions stay connected until cleanup.
 */
package com.ralvidex.nbr.controller.hyperv.backup.flash;

import com.company.product.api.plugin.factory.services.lock.UnlockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockHolder;
import com.company.product.api.plugin.factory.services.lock.call.LockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockResponse;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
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
import com.ralvidex.nbr.controller.hyperv.utils.StringUtils;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.storage.MSFT_iSCSISession;
import intel.management.wsman.core.model.storage.MSFT_iSCSITargetPortal;
import intel.management.wsman.core.services.IScsiService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PrepareHostAction extends ActionBase implements IAction {

    // returns true on success, false if the host reported an error
    private boolean doExecute(final HypervJobTicket ticket, final FlashBootState state) throws ActionException {
        // Every wait below sleeps 5 s between tries and checks the stop token on each pass, so a
        // stop request ends the wait with StoppedActionException.
        final VmBootJob boot = ticket.<VmBootJob>getBackupFlashBootJob();

        // Only a plain host target is supported; any other target type fails before any iSCSI
        // work.
        if (boot.getTargetHostInfo().getType() != Constants.TYPE.HOST) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }

        // Both are set in the portal loop and read in finally to remove the portal; 3260 is the
        // standard iSCSI port.
        int port = 3260;
        String discovered = null;

        // The first non-null target base among all disks serves as a probe: a portal counts as
        // usable only once it lists a target with this node address.
        final String testNode = state.getDisksState()
                .values()
                .stream()
                .map(DiskState::getTargetBase)
                .filter(val -> null != val)
                .findFirst()
                .orElseThrow(() -> new ActionException(ActionException.FailureReason.INTERNAL_ERROR));

        final IScsiService iscsi = new IScsiService();
        iscsi.setConnection(ticket.getHypervTarget().getConnection());

        LockHolder lock = null;

        // Without a lock service the host is prepared without a lock.
        if (null != ticket.getLockService()) {
            String token = boot.getTargetHostInfo().getHost();

            try {
                // Host, username and password are hashed with SHA-256, so jobs using the same host
                // and credentials share a lock token; if SHA-256 is unavailable, the host name
                // alone is the token.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(boot.getTargetHostInfo().getHost().getBytes());
                md.update(boot.getTargetHostInfo().getUsername().getBytes());
                md.update(boot.getTargetHostInfo().getPassword().getBytes());
                token = HashUtils.encodeFingerprint(md.digest());
            } catch (NoSuchAlgorithmException ex) {
                // ignore
            }

            // At most 120 tries, 5 s apart (about 10 minutes); if all fail, the code goes on with
            // lock still null and finally has nothing to unlock.
            int attempts = 120;

            do {
                if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                    throw new StoppedActionException();
                }

                LockResponse response = ticket.getLockService().lock(new LockRequest(token));

                if (response.isSuccess()) {
                    lock = response.getLockHolder();
                } else {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException ex1) {}
                }
            } while (null == lock && --attempts > 0);
        }

        try {
            // After starting the service it waits up to 120 × 5 s for the service to report
            // running, then fails with ISCSI_SERVICE_NOT_RUNNING.
            if (false == iscsi.isServiceRunning()) {
                iscsi.startService();

                int attempts = 120;
                boolean isRunning = false;

                do {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException ex) {}

                    if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                        throw new StoppedActionException();
                    }

                    isRunning = iscsi.isServiceRunning();
                } while (false == isRunning && --attempts > 0);

                if (false == isRunning) {
                    throw new HypervActionException(HypervActionException.HypervFailureReason.ISCSI_SERVICE_NOT_RUNNING);
                }
            }

            for (String address : state.getIscsiPortals()) {
                if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                    throw new StoppedActionException();
                }

                try {
                    int pos = address.indexOf(':');

                    if (-1 == pos) {
                        discovered = address;
                        port = 3260;
                    } else {
                        discovered = address.substring(0, pos);
                        port = Integer.valueOf(address.substring(pos + 1));
                    }

                    final MSFT_iSCSITargetPortal portal = iscsi.addTargetPortal(discovered, port);

                    // A portal that could not be added is skipped; discovered is reset so finally
                    // does not try to remove it.
                    if (null == portal) {
                        discovered = null;
                        continue;
                    }

                    // Up to 12 polls, 5 s apart (about 1 minute), for the probe target to show up
                    // on this portal.
                    int attempts = 12;

                    do {
                        if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                            throw new StoppedActionException();
                        }

                        try {
                            Thread.sleep(5000L);
                        } catch(InterruptedException ex) {}

                    } while(false == iscsi.getTargets(portal).stream().filter((val) -> testNode.equals(val.getNodeAddress())).findFirst().isPresent() && --attempts > 0);

                    // The counter reaches 0 only when the target never appeared, since a found
                    // target ends the loop before the decrement.
                    if (attempts <= 0) {
                        throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION);
                    }
                } catch (StoppedActionException ex) {
                    throw ex;
                } catch(Exception ex) {
                    if (null != discovered) {
                        iscsi.removeTargetPortal(discovered, port);
                    }

                    discovered = null;
                    continue;
                }

                // The first portal that lists the probe target ends the search.
                break;
            }

            // Either no address was usable or the list was empty.
            if (null == discovered) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION);
            }

            for (com.ralvidex.nbr.controller.hyperv.state.DiskState disk: state.getDisksState().values()) {
                if (!ticket.getFlashBootMapping().getVdiskList().contains(StringUtils.normalizeDiskLabel(disk.getLabel()))) {
                    continue; // skip disk because not found in flash boot mapping
                }

                // Added before connecting, so cleanup can see this disk even if the connect or the
                // device wait fails; cleanup skips it while it has no attach path.
                state.addCurrentDisk(disk);

                final MSFT_iSCSISession session = iscsi.connectTarget(disk.getTargetBase(), discovered, port);
                disk.setTargetAttachPath(session.getSessionIdentifier());

                int attempts = 36;
                // Keeps the text after the last colon, for example "a:b:7" gives "7"; with no
                // colon the whole target base is kept.
                String serialNumber = disk.getTargetBase().substring(disk.getTargetBase().lastIndexOf(':') + 1); // TargetBase contains endDevice id at the end

                do {
                    if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                        throw new StoppedActionException();
                    }

                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException ex) {}

                    try {
                        // A lookup that has not found the disk yet is logged at debug level and
                        // polled again, up to 36 × 5 s (3 minutes).
                        disk.setTargetCurrent(iscsi.findDisk(session, serialNumber).getDeviceID());
                    } catch (HypervException ex) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ex);
                    }
                } while (null == disk.getTargetCurrent() && --attempts > 0);

                if (attempts <= 0) {
                    throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION);
                }
            }

            return true;
        } catch (HypervException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
        } finally {
            if (null != discovered) {
                try {
                    iscsi.removeTargetPortal(discovered, port);
                } catch(HypervException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                }
            }

            if (null != lock) {
                ticket.getLockService().unlock(new UnlockRequest(lock));
            }
        }

        return false;
    }

    /**
     * A false result is turned into TRANSPORTER_CONNECTION inside the same try, so it reaches the
     * ActionException block, is marked critical and gets the error142 event.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            if (false == doExecute((HypervJobTicket) ticket, (FlashBootState) state)) {
                doCleanup((HypervJobTicket) ticket, (FlashBootState) state);
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION);
            }
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (HypervActionException ex) {
            switch (ex.getHypervReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[]{RoleHint.target()}));
                    break;
                case ISCSI_SERVICE_NOT_RUNNING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error140, ex, new Hint[0]));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error142, ex, new Hint[0]));
                    break;
            }

            throw ex;
        } catch (ActionException ex) {
            // Connection and connection-timeout failures are marked critical; every other action
            // failure still gets the same event.
            if (ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT == ex.getReason() ||
                    ActionException.FailureReason.TRANSPORTER_CONNECTION == ex.getReason()) {
                ex.setCritical(true);
            }

            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error142, ex, new Hint[0]));
            throw ex;
        }
    }

    /**
     * Disconnects each current disk that has an attach path and logs any error, so one failed
     * disconnect does not stop the rest.
     */
    private void doCleanup(final HypervJobTicket ticket, final FlashBootState state) throws ActionException {
        final IScsiService iscsi = new IScsiService();
        iscsi.setConnection(ticket.getHypervTarget().getConnection());

        for (com.ralvidex.nbr.controller.hyperv.state.DiskState disk: state.getCurrentDisksState().values()) {
            if (null == disk.getTargetAttachPath()) {
                continue;
            }

            try {
                iscsi.disconnectTarget(disk.getTargetBase(), disk.getTargetAttachPath());
            } catch (HypervException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            }

            // Cleared even when the disconnect failed, so repeated cleanup skips this disk.
            disk.setTargetAttachPath(null);
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((HypervJobTicket) ticket, (FlashBootState) state);
    }
}
