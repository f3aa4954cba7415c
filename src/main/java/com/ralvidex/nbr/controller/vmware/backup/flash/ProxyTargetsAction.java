/*
 * Routes the flash-boot Internet SCSI traffic through a proxy on the target transporter, and tears
 * that proxy down during cleanup. execute sends a PREPARE_TARGETS_PROXY request that names every
 * disk's base target and the first portal held in FlashBootState. It also names a proxy endpoint
 * built from the source transporter's host and that portal's port. The portals returned in the
 * reply replace the state's list, and the replaced portal is saved as the original portal. That
 * saved value switches between the two paths: execute does nothing while it is set, and cleanup
 * does nothing until it is set. cleanup sends RELEASE_TARGETS_PROXY and restores the single
 * original portal.
 */
package com.ralvidex.nbr.controller.vmware.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.flr.remote.FlrSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;

public class ProxyTargetsAction extends ActionBase implements IAction {

    /**
     * Timeouts handed to RemoteConnection in its own units; the prepare idle timeout is three
     * times this value and the release one five times, giving 60, 180 and 300.
     */
    private static final int CONNECT_TIMEOUT = 60;
    private static final int PREPARE_TIMEOUT = CONNECT_TIMEOUT * 3;
    private static final int RELEASE_TIMEOUT = CONNECT_TIMEOUT * 5;

    private void doExecute(VmwareJobTicket ticket, FlashBootState state) throws ActionException {
        final Transporter transporter = ticket.getTargetTransporter();
        // The standard remote access flag is always set; when the target transporter logs at DEBUG
        // level, the debug flag is added by bitwise OR.
        int flags = PrimaryProtocolExtender.flrRemoteStandardAccessFlag();
        if (transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) {
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }

        final FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
        for (final DiskState disk : state.getDisksState().values()) {
            iscsi.addTargets(disk.getTargetBase());
        }

        // The state must hold at least one portal; only the first one is proxied.
        final String portal = state.getIscsiPortals().get(0);

        final Transporter source = ticket.getSourceTransporter();
        // The id is the ticket UUID, a hyphen and the index from nextRemoteCallIndex, and the
        // handler is created with the same id. The proxy port is the text after the last colon of
        // the portal, so host:3260 gives 3260; a portal without a colon is parsed whole.
        final PrimaryProtocol.Request.Builder prepare = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.PREPARE_TARGETS_PROXY.getCode())
                .setFlags(flags)
                .addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder()
                        .setHost(source.getHost())
                        .setPort(Integer.parseUnsignedInt(portal.substring(portal.lastIndexOf(":") + 1)))
                )
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                        .setIscsi(iscsi.setPortal(portal))
                );
        final FlrSessionHandler handler = new FlrSessionHandler(prepare.getId());
        // The request is sent over the target transporter with one connect retry and the ticket's
        // stop token, unlike the release in cleanup, which gets no stop token.
        new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(PREPARE_TIMEOUT).send(transporter, prepare, ticket.getStopToken());

        // A reply without portals counts as an internal error; the state is left untouched, so
        // cleanup will not attempt a release.
        if (null == handler.getPortals() || handler.getPortals().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        // The original portal is saved only after a successful reply; execute checks it to skip a
        // second prepare, and cleanup restores it.
        state.setOriginalPortal(portal);
        state.setIscsiPortals(handler.getPortals());
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // A saved original portal means the proxy is already in place, so a repeated execute
        // returns without sending anything.
        if (null != ((FlashBootState) state).getOriginalPortal()) {
            return;
        }
        try {
            doExecute((VmwareJobTicket) ticket, (FlashBootState) state);
        } catch (StoppedActionException ex) {
            // A stop is rethrown without an event.
            throw ex;
        } catch (ActionException ex) {
            // Each failure reason is mapped to a notification event before the exception is
            // rethrown. Connection and repository reasons carry a source role hint, object and
            // disk corruption reasons carry none, and unlisted reasons get the default event.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // For connection failures the event differs depending on whether the ticket
                    // has a direct-connect transporter.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex,
                                new Hint[]{RoleHint.source()}));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                new Hint[]{RoleHint.source()}));
                    }
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex,
                            new Hint[]{}));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex,
                            new Hint[]{RoleHint.source()}));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex,
                            new Hint[]{}));
                    break;
                case TRANSPORTER_FLR_PORTAL_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error143, ex, new Hint[]{}));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error141, ex, new Hint[]{}));
                    break;
            }
            throw ex;
        }
    }

    private void doCleanup(VmwareJobTicket ticket, FlashBootState state) throws ActionException {
        // There is nothing to release unless execute completed and saved the original portal.
        if (null == state.getOriginalPortal()) {
            return;
        }

        final Transporter transporter = ticket.getTargetTransporter();
        final FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
        for (final DiskState disk : state.getDisksState().values()) {
            iscsi.addTargets(disk.getTargetBase());
        }

        // The release names the same base targets and the first current portal, which after
        // execute is the first proxy portal. Its flags carry only the debug bit, without the
        // access flag that prepare sets.
        final PrimaryProtocol.Request.Builder release = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.RELEASE_TARGETS_PROXY.getCode())
                .setFlags(transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                        PrimaryProtocolExtender.debugLogFlag() : 0)
                .setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
                        .setIscsi(iscsi.setPortal(state.getIscsiPortals().get(0))));
        final FlrSessionHandler handler = new FlrSessionHandler(release.getId());
        // No stop token is passed, and the idle timeout is the longer release value.
        new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(RELEASE_TIMEOUT).send(transporter, release, null);

        // The state is restored only after send returns; if send throws, the proxy portals and the
        // original portal stay as they were, so a later cleanup can try the release again.
        state.getIscsiPortals().clear();
        state.addIscsiPortal(state.getOriginalPortal());
        // Clearing the original portal turns a second cleanup into a no-op and lets execute
        // prepare again.
        state.setOriginalPortal(null);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doCleanup((VmwareJobTicket) ticket, (FlashBootState) state);
        } catch (ActionException ignore) {
            // Release failures are logged as warnings and never propagate out of cleanup.
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", ignore);
        }
    }
}
