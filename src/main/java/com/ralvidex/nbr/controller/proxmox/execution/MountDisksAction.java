/*
 * Attaches every disk that needs an NBD device on either the source or the target transporter, the
 * side being chosen by the role hint given to the constructor. doExecute takes the transporter's
 * lock and asks the transporter for its unused NBD device paths, then fails when fewer paths exist
 * than disks to mount. Otherwise it sends one connect request per eligible disk, records the
 * assigned device on the disk state, reports it to the watchdog and finally unlocks. execute turns
 * failures into error164 events attached to the exception, commit does nothing, and cleanup hands
 * the same side to UnmountDisksAction.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class MountDisksAction
        extends ActionBase {

    /**
     * Decides the side for every step: transporter, lock, disk path, mount field and read-only
     * flag all follow it; roles are compared by value with equals.
     */
    private final RoleHint origin;

    /**
     * Write timeout for both the device listing and every mount request; INIT_TIMEOUT is their
     * idle timeout.
     */
    private static final int CONNECT_TIMEOUT = 60;
    private static final int INIT_TIMEOUT = 600;

    public MountDisksAction(RoleHint origin) {
        this.origin = origin;
    }

    private void doExecute(ProxmoxJobTicket ticket, ExecutionState state)
            throws Exception {
        // A role other than source, including target, selects the target side.
        boolean useSource = origin.getRole().equals(RoleHint.source().getRole());

        ProxmoxTransporterHostInfo transporter;

        if (useSource) {
            transporter = ticket.getSourceProxmoxTransporter();
        } else {
            transporter = ticket.getTargetProxmoxTransporter();
        }

        // The lock is held from the device listing through the last mount, and each throw path
        // below unlocks before throwing; a lock failure maps to TRANSPORTER_LOCK with nothing to
        // release.
        try {
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
        }

        // A fresh UUID identifies the request, and the handler is constructed with that same id.
        final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.PROXMOX_LIST_UNUSED_NBD_DEVICES.getCode());

        // A one-element array lets the anonymous handler store the reply; if no reply arrives it
        // stays "", which yields no paths once empty entries are dropped.
        String[] listUnusedNbd = {""};

        ExtendedIoHandler handler = new ExtendedIoHandler(request.getId()) {
            @Override
            public void completed(PrimaryProtocol.Status status) throws ActionException {
                // The base handler runs before the reply is stored, so if it throws, listUnusedNbd
                // keeps "".
                super.completed(status);
                listUnusedNbd[0] = status.getResponseDetails();
            }
        };


        // Any send failure is reported as NO_AVAILABLE_NBD_DEVICES, and the original
        // ActionException is not attached.
        try {
            new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(INIT_TIMEOUT)
                    .send(
                            useSource ?
                                    ticket.getSourceTransporter() :
                                    ticket.getTargetTransporter(),
                            request, null);
        } catch (ActionException ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.NO_AVAILABLE_NBD_DEVICES);
        }
        // The reply is a semicolon-separated list, e.g. "/dev/nbd3;/dev/nbd5;" gives two paths
        // once the trailing empty piece is dropped.
        List<String> availableNbdPaths = Arrays.stream(listUnusedNbd[0].split(";"))
                .filter(path -> !path.isEmpty())
                .collect(Collectors.toList());
        // Uses the same skip and side filter as the mount loop below, so the loop never takes more
        // paths than it has.
        long disksToMount = state.getCurrentDisksState().values().stream()
                .filter(d -> !d.shouldSkip() && (useSource ? d.shouldMountNbd() : d.shouldMountNbdOnTarget()))
                .count();

        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Free NBD devices: {0}, disks to mount: {1}",
                new Object[]{listUnusedNbd[0], state.getCurrentDisksState().values().size()});

        // The count is compared against only the disks that will actually be mounted.
        if (availableNbdPaths.size() < disksToMount) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.NO_AVAILABLE_NBD_DEVICES);
        } else {
            // The index advances only for mounted disks, so devices are handed out in list order
            // without gaps: paths [nbd3, nbd5] with disks A (skipped), B and C give B nbd3 and C
            // nbd5.
            int nbdPathIndex = 0;

            // The map's value iteration order decides which disk gets which device.
            for (DiskState disk : state.getCurrentDisksState().values()) {

                boolean shouldMountNbd = useSource ? disk.shouldMountNbd() : disk.shouldMountNbdOnTarget();

                if (!disk.shouldSkip() && shouldMountNbd) {

                    final PrimaryProtocol.Request.Builder mountRequest = PrimaryProtocol.Request.newBuilder()
                            .setId(UUID.randomUUID().toString())
                            .setCommand(
                                    PrimaryProtocolExtender.Command.PROXMOX_CONNECT_NBD_DEVICE.getCode());

                    // The source disk is attached read-only
                    if (useSource) {
                        // The read-only flag is set only for the source side; target devices are
                        // attached without it.
                        mountRequest.setFlags(PrimaryProtocolExtender.proxmoxReadOnlyFlag());
                    }

                    // One pair per request: the disk's base id, its current path on this side and
                    // the chosen device; tag is always 0.
                    PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder()
                            .setId(disk.getBaseId())
                            .setSrcPath(
                                    useSource ?
                                            disk.getSourceCurrent() :
                                            disk.getTargetCurrent())
                            .setDstPath(
                                    availableNbdPaths.get(nbdPathIndex))
                            .setTag(0);
                    mountRequest.addDisks(pair);

                    ReportCreationRequest creationRequest;
                    // Uses the plain handler because the mount reply carries nothing that is read.
                    ExtendedIoHandler mountNbdHandler = new ExtendedIoHandler(mountRequest.getId());
                    try {
                        new RemoteConnection(ticket.getUuid(), mountNbdHandler)
                                .setConnectRetries(1)
                                .setWriteTimeout(CONNECT_TIMEOUT)
                                .setIdleTimeout(INIT_TIMEOUT)
                                .send(
                                        useSource ?
                                                ticket.getSourceTransporter() :
                                                ticket.getTargetTransporter(),
                                        mountRequest, null);
                    } catch (ActionException ex) {
                        // A failed mount unlocks and aborts; disks mounted earlier in this loop
                        // keep their recorded mount paths.
                        transporter.getLock().unlock();
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.MOUNT_NBD_FAILED);
                    }
                    // The device is recorded only after the connect request was sent without an
                    // exception.
                    if (useSource) {
                        disk.setSourceMount(availableNbdPaths.get(nbdPathIndex));
                    } else {
                        disk.setTargetMount(availableNbdPaths.get(nbdPathIndex));
                    }
                    // Reports the disk path as having created the device, both typed as VDISK and
                    // tagged with this action's role.
                    creationRequest = new ReportCreationRequest(Constants.TYPE.VDISK,
                            useSource ? disk.getSourceCurrent() : disk.getTargetCurrent(),
                            Constants.TYPE.VDISK,
                            availableNbdPaths.get(nbdPathIndex), origin);

                    ticket.getWatchdog().reportCreation(creationRequest);
                    nbdPathIndex++;
                }
            }
            // Releases the lock only after every eligible disk is attached.
            transporter.getLock().unlock();
        }
    }

    /**
     * StoppedActionException is caught ahead of ActionException and rethrown with no event; other
     * exceptions that are not ActionException are wrapped in RuntimeException.
     */
    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state)
            throws ActionException {
        try {
            doExecute((ProxmoxJobTicket) ticket, (ExecutionState) state);
        } catch (ProxmoxActionException ex) {
            // Only GENERIC adds the localized timeout text; every other reason, including
            // TRANSPORTER_LOCK and NO_AVAILABLE_NBD_DEVICES, gets the plain error164 event.
            switch (ex.getProxmoxReason()) {
                case GENERIC: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, RoleHint.source(),
                            LocalizedStringHint.of("notification.error164.text.timeout")));
                    break;
                }
                default: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, RoleHint.source()));
                    break;
                }
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, RoleHint.source()));
            throw ex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void doCleanup(ProxmoxJobTicket ticket, ExecutionState state)
            throws ActionException {
        // Derives the side with the same role comparison as doExecute, so cleanup unmounts on the
        // side this action mounted on.
        UnmountDisksAction.doExecute(origin.getRole().equals(RoleHint.source().getRole()), ticket, state);
    }

    /**
     * Nothing happens on commit; this class detaches devices only through cleanup.
     */
    @Override
    public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state)
            throws ActionException {
    }

    @Override
    public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state)
            throws ActionException {
        doCleanup((ProxmoxJobTicket) ticket, (ExecutionState) state);
    }


}
