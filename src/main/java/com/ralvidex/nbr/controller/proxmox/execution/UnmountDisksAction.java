/*
 * Disconnects the NBD devices mounted for a job's disks, on either the source or the target
 * transporter. The role given to the constructor picks the side: execute compares it with the
 * source role and passes the result to doExecute. doExecute walks the current disk states, sends
 * one disconnect request per mounted disk through unmountDisk, and reports each removed path to
 * the job watchdog. A failure on one disk is only logged, so the other disks are still handled;
 * exceptions that still reach execute get an error164 event and are rethrown.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.utils.StringUtils;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.UUID;

public class UnmountDisksAction extends ActionBase {
    private RoleHint origin;
    /**
     * Passed to RemoteConnection as the write timeout, with INIT_TIMEOUT as the idle timeout.
     */
    private static final int CONNECT_TIMEOUT = 60;
    private static final int INIT_TIMEOUT = 600;

    public UnmountDisksAction(RoleHint origin) {
        this.origin = origin;
    }

    /**
     * Skips disks marked to skip, disks not mounted over NBD on the chosen side, and disks with an
     * empty mount path on that side. Each unmount is reported to the watchdog with the current
     * file name and the mount path from the same side.
     */
    protected static void doExecute(boolean useSource, ProxmoxJobTicket ticket, ExecutionState state) throws ActionException {
        Transporter transporter = useSource ? ticket.getSourceTransporter() : ticket.getTargetTransporter();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            boolean shouldMountNbd = useSource ? disk.shouldMountNbd() : disk.shouldMountNbdOnTarget();
            if (disk.shouldSkip() || !shouldMountNbd) {
                continue;
            }
            String path = useSource ? disk.getSourceMount() : disk.getTargetMount();
            if (StringUtils.isEmpty(path)) {
                continue;
            }

            try {
                unmountDisk(ticket.getUuid(), disk.getUuid(), path, transporter);
                // Reached only when unmountDisk returns without throwing, so a failed unmount is
                // never reported as removed.
                ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(Constants.TYPE.VDISK, useSource ? disk.getSourceCurrent() : disk.getTargetCurrent(),
                        Constants.TYPE.VDISK, path));
            } catch (Exception ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Cannot unmount disk", ex);
            }

        }
    }

    @Override
    public void execute(JobTicket jobTicket, com.ralvidex.nbr.controller.state.ExecutionState<?> executionState) throws ActionException {
        try {
            // Any role whose getRole differs from the source's is handled as the target side.
            doExecute(origin.getRole().equals(RoleHint.source().getRole()), (ProxmoxJobTicket) jobTicket, (ExecutionState) executionState);
        } catch (ProxmoxActionException ex) {
            switch (ex.getProxmoxReason()) {
                case GENERIC:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error164, ex,
                            RoleHint.source(), LocalizedStringHint.of("notification.error164.text.timeout")));
                    break;
                default:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error164, ex, RoleHint.source()));
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error164, ex, RoleHint.source()));
            throw ex;
        }
    }

    /**
     * Builds one request with a fresh random id and the NBD disconnect command, holding one disk
     * pair with tag 0 and the mount path as its source path. The handler is created with the same
     * request id, and the connection tries to connect once.
     */
    public static void unmountDisk(String ticketUuid, String diskUuid, String path, Transporter transporter) throws ActionException {
        PrimaryProtocol.Request.Builder unmountRequest = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.PROXMOX_DISCONNECT_NBD_DEVICE.getCode());

        PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();
        pair.setId(diskUuid);
        pair.setTag(0);
        pair.setSrcPath(path);
        unmountRequest.addDisks(pair);

        ExtendedIoHandler unmountNbdHandler = new ExtendedIoHandler(unmountRequest.getId());
        new RemoteConnection(ticketUuid, unmountNbdHandler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(INIT_TIMEOUT)
                .send(transporter, unmountRequest, null);
    }

}
