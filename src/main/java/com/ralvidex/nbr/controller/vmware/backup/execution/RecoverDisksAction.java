/*
 * Restores the disks of a backup savepoint onto a recovered virtual machine by sending RECOVER
 * transfer requests to transporters, then handles any disks hot-added to the target transporter's
 * VM. execute casts the generic ticket and state, runs doExecute, and on failure attaches a
 * notification event chosen by the failure reason before rethrowing the same exception. doExecute
 * builds a fresh request through buildRequest for each round and hands it to transfer, until the
 * state has no disks left or a built request holds no disks. cleanupHotAdd detaches the hot-added
 * disks and reports their removal; commit and cleanup both call it.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

import java.util.List;
import java.util.stream.Collectors;

public class RecoverDisksAction extends DataActionBase
{
    /**
     * Builds one RECOVER request for the current round. The source endpoint is the backup
     * repository, backup object and the single savepoint to read. The target endpoint is the
     * recovered VM on the target host, carrying connection credentials and a flag word. The disk
     * list is not added here: it comes from the builder that transferRequest returns, and this
     * method only sets source and target on it. Throws INVALID_ARGUMENT when the job demands
     * hot-add transport but hot-add is not usable for this ticket or state.
     */
    private PrimaryProtocol.Request.Builder buildRequest(VmwareJobTicket ticket, RecoveryState state) throws ActionException
    {
        BackupRecoveryJob recover = ticket.getBackupRecoveryJob();

        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(recover.getSourceBackupRepository()))
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                        .setId(recover.getSourceBackupObject().getIdentifier())
                        .addPoints(recover.getSourceSavepointIdentifier()))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        // The flag word starts at 0 when the target reports isVc, and at the skipVMotionFlag bit
        // otherwise; later steps only OR bits into it.
        int flags = ticket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
        // Hot-add needs both the ticket and the state to allow it; then allowHotAddFlag is set. If
        // the job's transporter mode is HOT_ADD, forceLimitModeFlag is added too.
        if(ticket.utilizeTargetHotAdd() && state.allowHotAdd())
        {
            flags |= PrimaryProtocolExtender.allowHotAddFlag();
            if(JobConstants.TRANSPORTER_MODE.HOT_ADD == recover.getTransporterMode())
            {
                flags |= PrimaryProtocolExtender.forceLimitModeFlag();
            }
        }
        else if(JobConstants.TRANSPORTER_MODE.HOT_ADD == recover.getTransporterMode())
        {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        // The version bit depends on the target host info and is ORed in last, so it is present
        // whatever the hot-add outcome.
        flags |= ticket.getVmwareTarget().getVddkVersionFlag(recover.getTargetHostInfo());
        // A null thumbprint is sent as an empty string, so the builder never receives null.
        String thumbprint = ticket.getVmwareTarget().getThumbprint();
        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setVmware(PrimaryProtocol.Request.VMwareEndpoint.newBuilder()
                        .setHost(recover.getTargetHostInfo().getHost())
                        .setPort(recover.getTargetHostInfo().getPort())
                        .setUser(recover.getTargetHostInfo().getUsername())
                        .setPassword(recover.getTargetHostInfo().getPassword())
                        .setThumbprint(null != thumbprint ? thumbprint : "")
                        .setVm(state.getRecoveredVmMor())
                        .setFlags(flags)
                )
                .setBandwidthLimit(ticket.getTargetBandwidthLimit())
        ;

        // When both transporters are proxy transporters, the target transporter's info is
        // overwritten with the source transporter's host, port, name, key and fingerprint. Both
        // roles then point at the same proxy endpoint. This changes the shared ticket, so the
        // change persists after this method and repeats on every loop round in doExecute.
        if(ticket.getTargetTransporter().getInfo().isProxyTransporter())
        {
            if(ticket.getSourceTransporter().getInfo().isProxyTransporter())
            {
                ticket.getTargetTransporter().getInfo().setHost(ticket.getSourceTransporter().getHost());
                ticket.getTargetTransporter().getInfo().setPort(ticket.getSourceTransporter().getPort());
                ticket.getTargetTransporter().getInfo().setName(ticket.getSourceTransporter().getName());
                ticket.getTargetTransporter().getInfo().setKey(ticket.getSourceTransporter().getKey());
                ticket.getTargetTransporter().getInfo().setFingerprint(ticket.getSourceTransporter().getFingerprint());
            }
        }

        // transferRequest is given the RECOVER command code and false for its last argument; the
        // source and target built above are set on the builder it returns.
        return transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false)
                .setSource(source)
                .setTarget(target)
                ;
    }

    /**
     * Runs the transfer loop, marks the data transfer finished, and then, when hot-add was in use,
     * waits for the transporter VM's hot-added disks to settle. An empty disk map fails at once
     * with EMPTY_DISKS_SET and the empty event, before any request is built.
     */
    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws ActionException
    {
        if(state.getCurrentDisksState().isEmpty())
        {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                    .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }

        // The cycle count is recorded only when above 1, so a single-cycle recovery leaves the
        // state's default untouched.
        int transferCycles = calculateTransferCycles(ticket, state);
        if(transferCycles > 1)
        {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each round rebuilds the request from the state, so the disks chosen depend on what
        // earlier transfer calls left unprocessed. The loop ends when hasCurrentDisksToProcess
        // turns false.
        while(true)
        {
            if(false == state.hasCurrentDisksToProcess()) break;

            PrimaryProtocol.Request.Builder request = buildRequest(ticket, state);

            // Guards against spinning forever: if disks remain but transferRequest put none into
            // this round's request, the loop stops instead of repeating an empty transfer.
            if(0 == request.getDisksCount())
            {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }

            // The flag is read back from the built request, so creation is reported exactly when
            // buildRequest set allowHotAddFlag.
            if (0 != (request.getTarget().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag()))
            {
                String transporterMor = ticket.getTargetVmwareTransporter().getVmMorId();
                // Each destination disk path is reported to the watchdog as a virtual disk
                // attached to the target transporter's VM before transfer runs. A transfer that
                // throws therefore still leaves these disks recorded against that VM.
                request.getDisksList().stream().forEach(pair -> ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.VM, transporterMor, Constants.TYPE.VDISK, pair.getDstPath(), RoleHint.targetTransporter())));
            }

            transfer(ticket, request, state);
        }

        // Called only after the loop exits normally; an exception from buildRequest or transfer
        // skips it.
        state.getStateInfo().finishedDataTransfer();

        if(ticket.utilizeTargetHotAdd() && state.allowHotAdd())
        {
            // Only disks that are not skipped and have a target path are considered, the same
            // filter cleanupHotAdd uses.
            final List<String> disks = state.getCurrentDisksState().values().stream().filter(disk -> (false == disk.shouldSkip() && null != disk.getTargetCurrent())).map(DiskState::getTargetCurrent).collect(Collectors.toList());
            if(false == disks.isEmpty())
            {
                // Created inside the try so the finally block can close it even when testHotAdd
                // throws; an ActionException here is swallowed, so a failure in this waiting step
                // does not fail a recovery whose data has already been transferred.
                VmwareService target = null;
                try
                {
                    VmwareTransporterHostInfo transporter = ticket.getTargetVmwareTransporter();
                    target = new VmwareService(transporter.getHostInfo());

                    // repeat the hot add test up to 6 more times, 10 seconds apart, while it reports true
                    int attempt = 0;
                    // The first pass does not sleep. The condition increments attempt before
                    // comparing, so testHotAdd runs for attempt values 0 to 5: at most six calls.
                    // If every call returns true, the seventh pass sleeps once more and then the
                    // check 6 < 6 ends the loop without a further call. That gives six sleeps of
                    // 10 seconds, about a minute of waiting at most.
                    do
                    {
                        if(0 < attempt)
                        {
                            try
                            {
                                Thread.sleep(10000);
                            }
                            catch(InterruptedException ex)
                            {/* no action */}
                        }
                    } while(attempt++ < 6 && Vm.testHotAdd(transporter.getVmMorId(), disks, target));
                }
                catch(ActionException ignored)
                { /* no action */ }
                finally
                {
                    if(null != target) target.close();
                }
            }
        }
    }

    /**
     * Converts a failure into a user-facing event based on its reason and rethrows the same
     * exception object. Reasons not listed keep whatever event they already carry.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        try
        {
            doExecute((VmwareJobTicket)ticket, (RecoveryState)state);
        }
        catch(VmwareActionException ex)
        {
            switch(ex.getVmwareReason())
            {
                case TIMEOUT:
                case CONNECTION:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, (Hint)RoleHint.target()));
                }
                break;

                default:
                break;
            }
            throw ex;
        }
        catch(ActionException ex)
        {
            switch(ex.getReason())
            {
                case INVALID_ARGUMENT:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target()));
                }
                break;

                // For transporter connection failures the role blamed is the source, or the target
                // when the state reverse-connects. A direct-connect transporter selects the novpn2
                // event instead of error13.
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                {
                    if(ticket.hasDirectConnectTransporter())
                    {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    else
                    {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                }
                break;
                // The same event choice as above, but with the role inverted: target normally,
                // source when reverse-connecting.
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                {
                    if(ticket.hasDirectConnectTransporter())
                    {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    else
                    {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                }
                break;

                case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
                case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                }
                break;

                case TRANSPORTER_TARGET_HOST_CONNECTION:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.target(), ConnectionHint.transporterToHost()));
                }
                break;

                case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.target()));
                }
                break;
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.target()));
                }
                break;
                case TRANSPORTER_TARGET_NOT_LICENSED:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.target()));
                }
                break;
                // No reverse-connect check here: the target role hint is always used, with the
                // event again chosen by whether the transporter is direct-connect.
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                {
                    if(ticket.hasDirectConnectTransporter())
                    {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                    }
                    else
                    {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    }
                }
                break;

                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                }
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                }
                break;

                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                }
                break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                }
                break;

                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR://out of resources
                case TRANSPORTER_PROTOCOL_ERROR://protocol errors
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                }
                break;

                case TRANSPORTER_DATA_TRANSFER_ERROR:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                }
                break;

                // These disk library errors get an event but are marked non-critical, unlike the
                // other reasons in this switch.
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.target()));
                    ex.setCritical(false);
                }
                break;

                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.target())); //target object is busy
                }
                break;

                // The event depends on the ticket's transporter mode. In HOT_ADD mode the failure
                // gets error87 and is forced critical; otherwise it gets the same error17 event as
                // a missing target object.
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                {
                    if (((VmwareJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.HOT_ADD)
                    {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target()));
                        ex.setCritical(true);
                    }
                    else
                    {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    }
                }
                break;
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                }
                break;

                default:
                break;
            }
            throw ex;
        }
    }

    /**
     * Detaches disks hot-added to the target transporter's VM, using the same enable check and
     * disk filter as the end of doExecute. Removal is reported to the watchdog for each disk only
     * when Vm.cleanupHotAdd returns true. A failure leaves the creation reports from doExecute in
     * place, and any ActionException is swallowed so cleanup never throws.
     */
    private void cleanupHotAdd(VmwareJobTicket ticket, RecoveryState state)
    {
        if(ticket.utilizeTargetHotAdd() && state.allowHotAdd())
        {
            List<String> disks = state.getCurrentDisksState().values()
                    .stream().filter(disk -> false == disk.shouldSkip() && null != disk.getTargetCurrent())
                    .map(DiskState::getTargetCurrent)
                    .collect(Collectors.toList())
            ;

            if(false == disks.isEmpty())
            {
                VmwareService service = null;
                try
                {
                    VmwareTransporterHostInfo transporter = ticket.getTargetVmwareTransporter();
                    // The service is opened on the transporter's host info and closed in the
                    // finally block whether or not cleanupHotAdd succeeds.
                    service = new VmwareService(transporter.getHostInfo());

                    if(Vm.cleanupHotAdd(transporter.getVmMorId(), disks, service))
                    {
                        // Removal uses the disk's target path as known to the state; the creation
                        // reports in doExecute used the request's destination paths.
                        disks.stream().forEach(disk -> ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(Constants.TYPE.VM, transporter.getVmMorId(), Constants.TYPE.VDISK, disk)));
                    }

                }
                catch(ActionException ignored)
                {/* no action */}
                finally
                {
                    if(null != service) service.close();
                }
            }
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        // Commit runs the same detach step as cleanup, so the hot-added disks are released after a
        // successful run as well.
        cleanupHotAdd((VmwareJobTicket)ticket, (RecoveryState)state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        // Calling cleanupHotAdd after a failed run is harmless when hot-add is off or no disk has
        // a target path, since it then returns without contacting the host.
        cleanupHotAdd((VmwareJobTicket)ticket, (RecoveryState)state);
    }
}
