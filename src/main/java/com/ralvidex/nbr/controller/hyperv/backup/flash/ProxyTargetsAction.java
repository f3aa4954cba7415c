package com.ralvidex.nbr.controller.hyperv.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.flr.remote.FlrSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * Flash boot through a proxy Transporter: the target Transporter proxies the repository's iSCSI
 * targets, and the host connects to the proxied portals instead of the repository's own.
 */
public class ProxyTargetsAction extends ActionBase implements IAction {
    private static final int CONNECT_TIMEOUT = 60,
            PREPARE_TIMEOUT = 180,
            RELEASE_TIMEOUT = 300;

    /**
     * Asks the target transporter to proxy the iSCSI targets through the source host. The state's
     * portal list is then replaced with the portals the proxy returns, and the first original
     * portal is kept so cleanup can restore it.
     */
    private void doExecute(final HypervJobTicket ticket, final FlashBootState state) throws ActionException {
        final Transporter transporter = ticket.getTargetTransporter();

        int flags = PrimaryProtocolExtender.flrRemoteStandardAccessFlag();
        if (transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) {
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }

        final FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
        for (DiskState disk : state.getDisksState().values()) {
            iscsi.addTargets(disk.getTargetBase());
        }
        // Only the first portal is sent. The precondition is that the list is not empty.
        final String portal = state.getIscsiPortals().get(0);
        final Transporter source = ticket.getSourceTransporter();
        final PrimaryProtocol.Request.Builder prepare = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_TARGETS_PROXY.getCode())
                .setFlags(flags)
                .addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder()
						.setHost(source.getInfo().isPassiveDirectConnect() ? source.getInfo().getInternalIp() : source.getHost())
						.setPort(Integer.parseUnsignedInt(portal.substring(portal.lastIndexOf(":") + 1))))
				.setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi.setPortal(portal)));

        final FlrSessionHandler handler = new FlrSessionHandler(prepare.getId());
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(PREPARE_TIMEOUT)
                .send(transporter, prepare, ticket.getStopToken());

        // An empty reply would leave the action with no portals, so it counts as an internal
        // error.
        if (null == handler.getPortals() || handler.getPortals().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        // setOriginalPortal marks the proxy as set up; execute and cleanup both check it.
        state.setOriginalPortal(portal);
        state.setIscsiPortals(handler.getPortals());
    }

    @Override
    public void execute(final JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // If the proxy was already prepared, for example on a retry, it is not prepared a second
        // time.
        if (null != ((FlashBootState) state).getOriginalPortal()) {
            return;
        }
        try {
            doExecute((HypervJobTicket) ticket, (FlashBootState) state);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                    break;
                // A busy portal gets its own event, error143. Reasons not listed here fall back to
                // error141.
                case TRANSPORTER_FLR_PORTAL_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error143, ex));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error141, ex));
                    break;
            }
            throw ex;
        }
    }

    /**
     * Does nothing unless execute succeeded. Releases the proxy using the first proxied portal,
     * then puts the original single portal back in the state.
     */
    private void doCleanup(final HypervJobTicket ticket, final FlashBootState state) throws ActionException {
        if (null != state.getOriginalPortal()) {
            final Transporter transporter = ticket.getTargetTransporter();

            final FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
            for (DiskState disk : state.getDisksState().values()) {
                iscsi.addTargets(disk.getTargetBase());
            }

            final PrimaryProtocol.Request.Builder release = PrimaryProtocol.Request.newBuilder()
                    .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                    .setCommand(PrimaryProtocolExtender.Command.RELEASE_TARGETS_PROXY.getCode())
                    .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ? PrimaryProtocolExtender.debugLogFlag() : 0)
                    .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder().setIscsi(iscsi.setPortal(state.getIscsiPortals().get(0))));

            final FlrSessionHandler handler = new FlrSessionHandler(release.getId());
            new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(RELEASE_TIMEOUT)
                    .send(transporter, release, null);

            // If send throws, the state keeps the proxied portals and the original portal, so a
            // later cleanup tries the release again.
            state.getIscsiPortals().clear();
            state.addIscsiPortal(state.getOriginalPortal());
            state.setOriginalPortal(null);
        }
    }

    @Override
    public void cleanup(final JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doCleanup((HypervJobTicket) ticket, (FlashBootState) state);
        } catch (ActionException ignore) {
            // Cleanup failures are logged and never passed on.
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", ignore);
        }
    }
}
