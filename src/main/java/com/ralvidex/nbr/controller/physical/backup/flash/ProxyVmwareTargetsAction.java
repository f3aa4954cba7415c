/*
 * Places a proxy in front of the iSCSI portal that the target hosts will use. doExecute sends a
 * PREPARE_TARGETS_PROXY request over the target transporter, naming the disks' base targets, the
 * first portal, and an endpoint at the source transporter's address and that portal's port. It
 * then replaces the state's portal list with the portals returned in the response and remembers
 * the original portal. A non-null original portal marks the proxy as active: execute skips when it
 * is set, and cleanup releases the proxy only when it is set. Release sends RELEASE_TARGETS_PROXY
 * and restores the original portal as the only entry, and any failure during cleanup is logged and
 * ignored.
 */
package com.ralvidex.nbr.controller.physical.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.backup.flr.remote.FlrSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.PhysicalToVmwareFlashBootState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol.IscsiHint;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol.IscsiHint.Builder;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class ProxyVmwareTargetsAction extends ActionBase implements IAction {

    /**
     * Used as the write timeout on both the prepare and release connections.
     */
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * Idle timeout while waiting for the prepare response.
     */
    private static final int PREPARE_TIMEOUT = 180;
    /**
     * Idle timeout while waiting for the release response; it is longer than the prepare timeout.
     */
    private static final int RELEASE_TIMEOUT = 300;


    private void doExecute(PhysicalJobTicket ticket, PhysicalToVmwareFlashBootState state)
            throws ActionException {
        final Transporter transporter = ticket.getTargetTransporter();
        // Standard access is always requested, and the debug-log flag is added with a bitwise OR
        // when the target transporter logs at DEBUG.
        int flags = PrimaryProtocolExtender.flrRemoteStandardAccessFlag();
        if (transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG) {
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }
        
        final Builder iscsiTargets = IscsiHint.newBuilder();
        for (DiskState ds : state.getDisksState().values()) {
            iscsiTargets.addTargets(ds.getTargetBase());
        }
        // Precondition: the state must already hold at least one portal, or get(0) throws; only
        // the first portal is proxied.
        final String originalPortal = state.getIscsiPortals().get(0);
        final Transporter sourceTransporter = ticket.getSourceTransporter();
        final PrimaryProtocol.Request.Builder prepare = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_TARGETS_PROXY.getCode())
                .setFlags(flags)
                .addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder()
                        .setHost(sourceTransporter.getInfo().isPassiveDirectConnect() ?
                                sourceTransporter.getInfo().getInternalIp() : sourceTransporter.getHost())
                        .setPort(Integer.parseUnsignedInt(originalPortal.substring(originalPortal.lastIndexOf(":") + 1))))
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                        .setIscsi(iscsiTargets.setPortal(originalPortal)));
        // The handler is tied to the request id, and the portals returned in the response are read
        // from it after send.
        final FlrSessionHandler handler = new FlrSessionHandler(prepare.getId());
        // One connect retry; the write and idle limits come from the constants above.
        final RemoteConnection conn = new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(PREPARE_TIMEOUT);
        // The job's stop token is passed, so a stop request applies while the proxy is being
        // prepared.
        conn.send(transporter, prepare, ticket.getStopToken());
        // A null or empty reply becomes INTERNAL_ERROR, which execute maps to the default error141
        // event.
        if (null == handler.getPortals() || handler.getPortals().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        // Both fields are set only after a usable reply. If prepare fails, the original portal
        // stays null, so execute tries again on the next run and cleanup sends nothing.
        state.setOriginalPortal(originalPortal);
        state.setIscsiPortals(handler.getPortals());
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Makes execute idempotent: once a proxy is recorded, a repeated run leaves the state
        // alone.
        if (null != ((PhysicalToVmwareFlashBootState) state).getOriginalPortal()) {
            // targets are already proxied
            return;
        }
        try {
            doExecute((PhysicalJobTicket) ticket, (PhysicalToVmwareFlashBootState) state);
        } catch (StoppedActionException ex) {
            // A stop is rethrown before the reason switch, so it gets no event.
            throw ex;
        } catch (ActionException ex) {
            // Each reason maps to one notification ID. Connection failures use a different ID when
            // the ticket has a direct-connect transporter. Repository errors carry the source
            // role. Corrupted-object and disk errors have no role hint, and any unlisted reason
            // falls to error141.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(ID.novpn2, ex, RoleHint.source()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(ID.error13, ex, RoleHint.source()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(ID.error98, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error71, ex));
                    break;
                case TRANSPORTER_FLR_PORTAL_BUSY:
                    ex.setEvent(ticket.getEvent().create(ID.error143, ex));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(ID.error141, ex));
                    break;
            }
            throw ex;
        }
    }

    private void doCleanup(PhysicalJobTicket ticket, PhysicalToVmwareFlashBootState state)
            throws ActionException {
        // Runs only while a proxy is recorded, so a second cleanup, or one after a failed prepare,
        // sends nothing.
        if (null != state.getOriginalPortal()) {
            final Transporter transporter = ticket.getTargetTransporter();
            final Builder iscsiTargets = IscsiHint.newBuilder();
            for (DiskState ds : state.getDisksState().values()) {
                iscsiTargets.addTargets(ds.getTargetBase());
            }
            // The release names the current first portal, which is the proxy portal returned by
            // prepare rather than the original one.
            final PrimaryProtocol.Request.Builder release = PrimaryProtocol.Request.newBuilder()
                    .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                    .setCommand(PrimaryProtocolExtender.Command.RELEASE_TARGETS_PROXY.getCode())
                    .setFlags(transporter.getLoggingLevel() == LOGGING_LEVEL.DEBUG ?
                            PrimaryProtocolExtender.debugLogFlag() : 0)
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                            .setIscsi(iscsiTargets.setPortal(state.getIscsiPortals().get(0))));
            final FlrSessionHandler handler = new FlrSessionHandler(release.getId());
            final RemoteConnection conn = new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(RELEASE_TIMEOUT);
            // Passes null instead of the job's stop token, so the release request is not tied to a
            // stop.
            conn.send(transporter, release, null);
            // The state is restored only after send returns. If send throws, the proxy portals and
            // the original portal stay in place, so a later cleanup can send the release again.
            state.getIscsiPortals().clear();
            state.addIscsiPortal(state.getOriginalPortal());
            state.setOriginalPortal(null);
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Cleanup failures are logged as warnings and never propagate to the caller.
        try {
            doCleanup((PhysicalJobTicket) ticket, (PhysicalToVmwareFlashBootState) state);
        } catch (ActionException ignore) {
            PluginInfoService.getService().warn(Component.GENERAL, "Ignoring exception", ignore);
        }
    }
}
