/*
 * Runs one VMware replication pass for a job, in three phases: execute, commit and cleanup.
 * execute may take a replica-exclusive lock and detach realtime journal disks. It then runs
 * doExecute, which builds an operation ticket from the stored disk and file state, replicates from
 * the source snapshot, records the new disk and file state and decides which transfer modes the
 * touched datastores allow, after which execute reattaches the journal disks. Failures get a
 * notification event and are rethrown. commit deletes stored file copies and promotes current file
 * hashes, while cleanup deletes those copies and reverts or destroys the target VM.
 */
package com.ralvidex.nbr.controller.vmware.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Job action whose execute, commit and cleanup phases share all data through the ReplicationState
 * passed in.
 */
public class SynchronizeReplicaAction extends ActionBase {

    /**
     * Sets whether SAN and hot-add transports are allowed for the datastores collected by
     * doExecute. limitedMode is true when the ticket is fixed to that exact mode; then an
     * encrypted source VM is a hard INVALID_ARGUMENT failure with hint "encrypted" instead of the
     * mode just staying disallowed.
     */
    private static void validateTransferModes(VmwareJobTicket ticket, ReplicationState state,
        HashSet<String> datastores) throws ActionException {
        VmReplicationJob replicate = ticket.getReplicateJob();
        VmwareService service = ticket.getVmwareSource();
        // With SAN forced, an encrypted source fails; in other modes SAN is simply never allowed
        // for an encrypted source.
        boolean limitedMode = JobConstants.TRANSPORTER_MODE.SAN == ticket.getTransporterMode();
        if (ticket.shouldTestSan() &&
            Vm.requiresSan(replicate.getSourceVm().getIdentifier(), datastores, limitedMode, service)) {
            if (Vm.isEncrypted(replicate.getSourceVm().getIdentifier(), service)) {
                if (limitedMode) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT)
                        .setHint("encrypted");
                }
            } else {
                state.setAllowSan(true);
            }
        }
        // limitedMode is reused for the hot-add check, so the SAN result above does not carry
        // over.
        limitedMode = JobConstants.TRANSPORTER_MODE.HOT_ADD == ticket.getTransporterMode();
        if (ticket.utilizeSourceHotAdd() &&
            Vm.requiresHotAdd(ticket.getSourceVmwareTransporter().getVmMorId(), datastores, limitedMode, service)) {
            // Hot-add of an encrypted source is allowed only through an encrypted transporter VM.
            // Example: encrypted source, unencrypted transporter and HOT_ADD forced gives the
            // "encrypted" failure; with any other mode, hot-add is just left disallowed.
            if (Vm.isEncrypted(replicate.getSourceVm().getIdentifier(), service)) {
                if (Vm.isEncrypted(ticket.getSourceVmwareTransporter().getVmMorId(), service)) {
                    state.setAllowHotAdd(true);
                } else if (limitedMode) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT).setHint("encrypted");
                }
            } else {
                state.setAllowHotAdd(true);
            }
        }
    }


    /**
     * Builds the replication ticket, replicates, then rebuilds the current disk list and the file
     * tokens from what Vm.replicate wrote back into the tickets. Ends by checking transfer modes.
     */
    private void doExecute(VmwareJobTicket ticket, ReplicationState state) throws ActionException {
        // The source snapshot must have been created and stored by an earlier step; without it
        // nothing can be read.
        if (null == state.getSourceSnapshotMor()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        VmReplicationJob replicate = ticket.getReplicateJob();
        VmwareService service = ticket.getVmwareSource();
        VirtualMachineSnapshot snapshot = Snapshot.newObject(state.getSourceSnapshotMor(), service);
        // Disk tickets are keyed by source base file name and carry the previous run's base and
        // target file names. After replication, latest file names and change data are read back
        // from them.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();
        for (DiskState disk : state.getDisksState().values()) {
            disksTickets.put(disk.getSourceBase(),
                new Vm.DiskTicket()
                    .setUuid(disk.getUuid())
                    .setBaseFileName(disk.getSourceBase())
                    .setTargetBaseFileName(disk.getTargetBase())
                    .setBaseFileUuid(disk.getSourceDiskUuid())
            );
        }
        // File tickets carry the last committed hash, so the content and new hash read back after
        // replication can be compared to it.
        HashMap<String, Vm.FileTicket> fileTickets = new HashMap<>();
        for (FileToken file : state.getFileTokens().values()) {
            fileTickets.put(file.getKey(),
                new Vm.FileTicket(file.getKey())
                    .setHash(file.getHashLast())
                    .setLabel(file.getLabel())
            );
        }
        Vm.OperationTicket replicationTicket = new Vm.OperationTicket()
            .setName(replicate.getTargetVmName())
            .setVersionChanged(state.isVersionChanged())
            .setNicsMap(replicate.getVnicMapping())
            .setDisksMap(replicate.getVdiskMapping())
            .setFiles(fileTickets)
            .setDisksTickets(disksTickets)
            .setDatacenter(replicate.getTargetHostInfo().getDatacenterUuid())
            .setVmFolder(replicate.getVmMappingInfo().getVmFolder())
            .setDatastore(replicate.getVmMappingInfo().getDatastoreUuid())
            .setForceThinDisks(replicate.getVmMappingInfo().getForceThinDisk())
            .setStopToken(ticket.getStopToken())
            .setEventListener(ticket.getEvent())
            .setSkipCustomUuidGeneration(replicate.isSkipCustomUuidGeneration());
        // Only an existing replica is passed in; with no target VM the replicate call is expected
        // to create one, which wasReplicaCreatedInThisRun relies on.
        if (null != replicate.getTargetVm()) {
            replicationTicket
                .setVm(Vm.newObject(replicate.getTargetVm().getIdentifier(), ticket.getVmwareTarget()));
        }
        // Exactly one placement is set from the target host type; any other type fails before
        // anything is replicated.
        if (replicate.getTargetHostInfo().getType() == Constants.TYPE.CLUSTER) {
            replicationTicket.setCluster(replicate.getTargetHostInfo().getUuid());
        } else if (replicate.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
            replicationTicket.setResourcePool(replicate.getTargetHostInfo().getUuid());
        } else if (replicate.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
            replicationTicket.setHost(replicate.getTargetHostInfo().getUuid());
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
        }

        ManagedObjectReference replicaMor =
            Vm.replicate(
                Vm.newObject(replicate.getSourceVm().getIdentifier(), service),
                snapshot,
                service,
                replicationTicket,
                ticket.getVmwareTarget(),
                replicate.isRealtimeReplication()
            );
        if (replicaMor == null) {
            throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED);
        }
        // A new replica is reported to the watchdog so it stays tracked until commit or cleanup
        // reports its removal.
        if (wasReplicaCreatedInThisRun(ticket)) {
            ticket.getWatchdog().reportCreation(new ReportCreationRequest(null, null, 
                    Constants.TYPE.VM, replicaMor.getValue(), RoleHint.target()));
        }

        // Stored right away so that cleanup, which checks this value, can revert or destroy the
        // replica if any later step fails.
        state.setTargetVmMor(replicaMor.getValue());

        for (Vm.FileTicket file : replicationTicket.getFiles().values()) {
            FileToken token = null;
            if (state.getFileTokens().containsKey(file.getKey())) {
                token = state.getFileToken(file.getKey());
            }
            // With no content returned, only the current hash of an existing token is updated; an
            // unknown key with no content gets no token.
            if (null == file.getContent()) {
                if (null != token) {
                    token.setHashCurrent(file.getHashNew());
                }
            } else {
                // Returned content is written to a file with a random name and dropped from the
                // ticket. The token records that name so flushFiles can delete the file later.
                String name = UUID.randomUUID().toString();
                FileUtils.store(name, file.getContent());
                file.setContent(null);
                if (null != token) {
                    token.setFile(name).setLabel(file.getLabel());
                } else {
                    // A key seen for the first time gets a new token holding the label and stored
                    // file name.
                    token = state.addFileToken(file.getKey(), file.getLabel(), name);
                }
                token.setHashCurrent(file.getHashNew());
            }
        }

        HashSet<String> datastores = new HashSet<>();
        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        // Each disk ticket yields one new DiskState added as a current disk. The previous disk
        // map, keyed by uuid, is only read here.
        for (Vm.DiskTicket disk : disksTickets.values()) {
            DiskState active = state.newDisk();
            // A null latest file name marks a disk gone from the VM. It is kept as a skipped entry
            // with its old base id and a DISCARD base action, and adds no datastore.
            if (null == disk.getLatestFileName()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Disk \"{0}\" is removed from VM", new Object[]{disk.getBaseFileName()});
                active.setUuid(disk.getUuid()).setShouldSkip(true)
                    .setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
                    .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                state.addCurrentDisk(active);
                continue;
            }
            active
                    .setUuid(disk.getUuid())
                    .setSourceBase(disk.getBaseFileName())
                    .setSourceCurrent(disk.getLatestFileName())
                    .setTargetBase(disk.getTargetBaseFileName())
                    .setTargetCurrent(disk.getTargetLatestFileName())
                    .setCapacity(disk.getCapacity())
                    .setShouldSkip(disk.shouldSkip())
                    .setShouldSkipInitialCbt(disk.shouldSkipInitialCbt());
            active.setChangeId(disk.getChangeId())
                    .setDeviceKey(disk.getDeviceKey())
                    .setSourceDiskUuid(disk.getBaseFileUuid());
            // Only non-skipped disks add a datastore; a source file "[ds1] vm/vm.vmdk" yields
            // "ds1".
            if (false == disk.shouldSkip()) {
                // On a first run against an existing target VM, the base is always rebuilt,
                // keeping a previous base id when the disk was known.
                if (state.isFirstRun() && null != replicate.getTargetVm()) {
                    if (state.getDisksState().containsKey(disk.getUuid())) {
                        active.setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId());
                    }
                    active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
                } else if (state.getDisksState().containsKey(disk.getUuid())) {
                    DiskState prev = state.getDisksState().get(disk.getUuid());
                    active.setCbtRequiresReset(prev.isCbtRequiresReset());
                    DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForReplication(ticket, state, active, dtMode, prev);
                } else {
                    // A new disk uses a differential base only under a tracking mode other than
                    // NONE and HYPERVISOR; otherwise its base action is left unset here.
                    if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode &&
                            JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
                        active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                    }
                }
                // Datastore name from a "[datastore] path" file name
                datastores.add(
                    active.getSourceCurrent().substring(
                        1, active.getSourceCurrent().indexOf(']'))
                );
            } else {
                active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
            }
            state.addCurrentDisk(active);
        }

        // Runs after every disk is recorded, so the datastore set is complete, and may still fail
        // the action after the replica exists.
        validateTransferModes(ticket, state, datastores);
    }

    /**
     * Maps known failures to notification events before rethrowing them, and releases the lock on
     * every exit.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // The lock is taken just before the outer try so that, once acquired, the finally block
        // releases it on every exit path, including a failed detach or replication. A null lock
        // means the job runs without replica exclusion.
        Lock lock = ((VmwareJobTicket) ticket).getReplicateJob().getReplicaExclusiveLock();
        try {
            if (lock != null) lock.lock();
        } catch (LockException e) {
            throw new ActionException(
                    ActionException.FailureReason.REPLICA_EXCLUSIVE_LOCK, e.getMessage());
        }
        try {

            // Stays empty without realtime replication, so the attach step below is skipped.
            List<String> journalDisks = new ArrayList<>();
            if (((VmwareJobTicket) ticket).getReplicateJob().isRealtimeReplication()) {
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on (from sync replication action).");
                journalDisks = RealtimeReplicationUtils.doDetach((VmwareJobTicket) ticket, (ReplicationState) state);
            }
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Main sync replication action.");
            doExecute((VmwareJobTicket) ticket, (ReplicationState) state);

            // Journal disks are reattached only when the detach step returned some.
            if (((VmwareJobTicket) ticket).getReplicateJob().isRealtimeReplication() && !journalDisks.isEmpty()) {
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Attach action on (from sync replication action).");
                RealtimeReplicationUtils.doAttach((VmwareJobTicket) ticket, (ReplicationState) state);
            }

        } catch (VmwareActionException ex) {
            // Reasons not listed here are rethrown without an event.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(
                            ticket.getEvent()
                                    .create(NotificationService.ID.error15, ex, RoleHint.target())
                    );
                    break;
                case INSUFFICIENT_RESOURCES:
                    ex.setEvent(
                            ticket.getEvent()
                                    .create(NotificationService.ID.error233, ex)
                    );
                    break;
                case NO_DISK_SPACE:
                    ex.setEvent(
                        ticket.getEvent()
                            .create(NotificationService.ID.error28, ex)
                    );
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(
                        ticket.getEvent()
                            .create(NotificationService.ID.error29, ex)
                    );
                    break;
                case FILE_TOO_LARGE:
                    ex.setEvent(
                        ticket.getEvent()
                            .create(NotificationService.ID.error37, ex,
                                StringHint.of(StringUtils.extractDatastoreName((String) ex.getHint())))
                    );
                    break;
                case FILE_NAME_TOO_LONG:
                case INVALID_NAME:
                    ex.setEvent(
                        ticket.getEvent()
                            .create(NotificationService.ID.error35, ex)
                    );
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(
                        ticket.getEvent()
                            .create(NotificationService.ID.error36, ex, RoleHint.target())
                    );
                    break;
                case VERSION_UPGRADE:
                    ex.setEvent(
                        ticket.getEvent()
                            .create(NotificationService.ID.error90, ex)
                    );
                    break;
                case RELOCATED_VM:
                    // For RELOCATED_VM the hint holds at least two strings, both passed to the
                    // message.
                    String[] hint = (String[]) ex.getHint();
                    ex.setEvent(
                        ticket.getEvent()
                            .create(NotificationService.ID.ict24, ex,
                                    StringHint.of(hint[0]),
                                    StringHint.of(hint[1]))
                    );
                    break;
                case RESTRICTED_VERSION:
                    ex.setEvent(
                            ticket.getEvent()
                                    .create(NotificationService.ID.error336, ex)
                    );
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Only the two reasons below get an event; other ActionExceptions are rethrown
            // unchanged.
            switch (ex.getReason()) {
                case TARGET_OBJECT_CANNOT_BE_CREATED:
                    ex.setEvent(
                            ticket.getEvent()
                                    .create(NotificationService.ID.error21, ex)
                    );
                    break;
                case INVALID_ARGUMENT:
                    // In SAN mode the hint picks the datastore kind; any hint other than "vsan" or
                    // "vvol", including the "encrypted" hint set by validateTransferModes, is
                    // reported as an encrypted VM.
                    if (JobConstants.TRANSPORTER_MODE.SAN == ((VmwareJobTicket) ticket).getTransporterMode()) {
                        if ("vsan".equals(ex.getHint())) {
                            ex.setEvent(
                                    ticket.getEvent()
                                            .create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("vSAN datastore(s)"))
                            );
                        } else if ("vvol".equals(ex.getHint())) {
                            ex.setEvent(
                                    ticket.getEvent()
                                            .create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("VVol datastore(s)"))
                            );
                        } else {
                            ex.setEvent(
                                    ticket.getEvent()
                                            .create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("Encrypted VM"))
                            );
                        }
                    } else {
                        // In other modes, "encrypted" means the hot-add transporter is
                        // unencrypted; any other hint is reported as the transporter lacking
                        // access to the source datastore.
                        if ("encrypted".equals(ex.getHint())) {
                            ex.setEvent(
                                    ticket.getEvent()
                                    .create(NotificationService.ID.error87, ex,
                                            RoleHint.source(),
                                            LocalizedStringHint.of("notification.reason.vmware.transporter.mode.encrypted.vm.cannot.be.processed.with.hot.add.mode.if.the.va.is.not.encrypted")))
                            ;
                        } else {
                            ex.setEvent(
                                    ticket.getEvent()
                                            .create(NotificationService.ID.error87, ex,
                                                    RoleHint.source(),
                                                    LocalizedStringHint.of("notification.reason.vmware.transporter.mode.transporter.vm.does.not.have.access.to.source.vm.datastore")))
                            ;
                        }
                    }
                    break;
            }
            throw ex;
        } catch (Throwable throwable) {
            throw new ActionException(ActionException.FailureReason.DO_ATTACH, throwable.getMessage());
        } finally {
            if (lock != null) lock.unlock();
        }
    }

    /**
     * Deletes each token's stored file copy while keeping the tokens themselves in the state.
     */
    private void flushFiles(VmwareJobTicket ticket, ReplicationState state) {
        state.getFileTokens().values()
            .stream()
            .map(FileToken::getFile)
            .forEach(file -> FileUtils.delete(file));
    }

    /**
     * Keeps only tokens with a current hash and promotes that hash to last. Example: token A with
     * current "h2" stays with last "h2", while token B with no current hash is dropped from the
     * state.
     */
    private void doCommit(VmwareJobTicket ticket, ReplicationState state) throws ActionException {
        if (false == state.getFileTokens().isEmpty()) {
            HashMap<String, FileToken> tokens = new HashMap<>();
            for (FileToken file : state.getFileTokens().values()) {
                if (null == file.getHashCurrent()) {
                    continue;
                }
                file.setHashLast(file.getHashCurrent());
                tokens.put(file.getKey(), file);
            }
            state.setFileTokens(tokens);
        }
    }

    /**
     * Deletes the stored copies first, then promotes hashes, then drops watchdog tracking of a
     * replica created in this run, since it is now kept.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles((VmwareJobTicket) ticket, (ReplicationState) state);
        doCommit((VmwareJobTicket) ticket, (ReplicationState) state);
        if (wasReplicaCreatedInThisRun(((VmwareJobTicket) ticket))) {
            ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(null, null,
                    Constants.TYPE.VM, ((ReplicationState) state).getTargetVmMor()));
        }
    }

    /**
     * Goes by the job's target VM alone, so it gives the same answer in execute, commit and
     * cleanup.
     */
    private static boolean wasReplicaCreatedInThisRun(VmwareJobTicket ticket) throws ActionException {
        return null == ticket.getReplicateJob().getTargetVm();
    }

    /**
     * Undoes this run on the target: it reverts to the rollback point when a restore point exists,
     * else destroys a replica created in this run. Otherwise it reverts an existing replica to the
     * job's last savepoint.
     */
    private void doCleanup(VmwareJobTicket ticket, ReplicationState state) throws ActionException {
        VmReplicationJob replicate = ticket.getReplicateJob();
        if (null != state.getRestorePointMor()) {
            Vm.revert(state.getTargetVmMor(), state.getRollbackPoint(), ticket.getVmwareTarget(), null);
        } else if (wasReplicaCreatedInThisRun(ticket)) {
            // The destroyed VM is also reported as removed so the watchdog stops tracking it.
            Vm.destroy(state.getTargetVmMor(), ticket.getVmwareTarget(), null);
            ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(null, null,
                    Constants.TYPE.VM, state.getTargetVmMor()));
        } else {
            // Without a savepoint the existing replica is left as it is, with only a warning.
            if (null != replicate.getLastSavepointUuid()) {
                Vm.revert(state.getTargetVmMor(), replicate.getLastSavepointUuid(), ticket.getVmwareTarget(), null);
            } else {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "Missing replica savepoint UUID, VM revert is skipped...");
            }
        }
        // Cleared so a later cleanup call does not touch the VM again.
        state.setTargetVmMor(null);
    }

    /**
     * Deletes stored file copies even when no replica was recorded; the target VM is handled only
     * when execute stored its reference.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        flushFiles((VmwareJobTicket) ticket, (ReplicationState) state);
        if (null != ((ReplicationState) state).getTargetVmMor()) {
            doCleanup((VmwareJobTicket) ticket, (ReplicationState) state);
        }
    }

}
