/*
 * Builds the VMware-specific requests of the primary remote protocol for copying and rebuilding
 * disk data. transferRequest adds one disk pair per eligible disk and, when change tracking by the
 * hypervisor applies, asks vSphere for each disk's changed areas and writes them to a per-disk
 * ".cbt" file whose name goes into the pair's source-changes field. syncCbt later uploads exactly
 * those named files to the transporter, and cleanupCbt deletes them, so the files must be written
 * before they are synced and removed only afterwards. rebuildRequest and rebuildBase handle disks
 * whose base action is REBUILD. Every method uses the disk tag as shared state: it is the disk's
 * index in the current request, and -1 means the disk is left out.
 */
package com.ralvidex.nbr.controller.vmware.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_FALLBACK_ACTION;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.rmi.RemoteException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The superclass has the same simple name, so it and the generic state types are written fully
 * qualified, while the imported ExecutionState and DiskState are the VMware ones.
 */
public abstract class DataActionBase extends com.ralvidex.nbr.controller.execution.DataActionBase
{
    /**
     * Total number of tries for one changed-area query, counting the first; a RemoteException on
     * the third try is rethrown.
     */
    private static final int CBT_RETRY_ATTEMPTS = 3;
    /**
     * Pause in milliseconds after a failed query; with three tries there are at most two pauses,
     * so 120000 ms per query.
     */
    private static final int CBT_RETRY_INTERVAL = 60000;
    /**
     * Used as both the write timeout and the idle timeout of each WRITE_BASE connection in
     * syncCbt, in whatever unit RemoteConnection expects.
     */
    private static final int CBT_TRANSFER_REQUEST_TIMEOUT = 120;

    /**
     * Sector size used to turn the byte offsets and lengths of changed extents into the sector
     * index and count stored in each record.
     */
    private static final long BLOCK_SIZE = 512L;
    /**
     * Written once at the start of every change file, before any record; syncCbt sends the file
     * byte for byte.
     */
    private static final byte[] CT_BASE_HEADER = new byte[] { 0x43, 0x54, 0x44, 0x42, 0x1 };

    /**
     * The same name is checked for reuse and written in transferRequest, sent by syncCbt and
     * deleted by cleanupCbt; base id "abc" gives "abc.cbt".
     */
    protected static String generateCbtBaseName(String baseId)
    {
        return baseId + ".cbt";
    }

    /**
     * Numbers each included disk from 0 upward through its tag and builds its pair. With
     * snapshotCleanup set, included disks only get the change-file name, and no changed-area query
     * runs.
     */
    public PrimaryProtocol.Request.Builder transferRequest(int command, VmwareJobTicket ticket, ExecutionState state, boolean snapshotCleanup)
            throws ActionException
    {
        PrimaryProtocol.Request.Builder request = commonTransferHeader(command, ticket, state, snapshotCleanup);
        // With no disks, only the common header goes out.
        if (state.getCurrentDisksState().isEmpty())
        {
            return request;
        }

        VirtualMachine sourceVm = null;
        VirtualMachineSnapshot sourceSnapshot = null;
        VmSaveJob<VmwareHypervisorHostInfo> saveJob = null;
        // A failure to get the save job is ignored; a null save job then turns change tracking off
        // for every disk in this request.
        try
        {
            saveJob = ticket.getSaveJob();
        }
        catch (ActionException disregard)
        {
        }
        // Changed-area queries are wanted only in HYPERVISOR or DOUBLE_CHECK mode and only when a
        // save job exists.
        final boolean attemptToGetCbt = (null != saveJob
                && (DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state)
                        || DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)));

        // Next index to hand out as a tag; it is stepped back when a numbered disk turns out to
        // have no changes and is dropped.
        int diskCount = 0;
        // Both notices are posted at most once per call; the change-tracking failure notice is not
        // posted on the first run.
        boolean shouldNotifyOnDiskReset = true;
        boolean shouldNotifyOnCbtFailure = false == state.isFirstRun();
        // Sixteen bytes hold one record of two 8-byte fields, and the file header also fits.
        ByteBuffer writeBuffer = ByteBuffer.allocate(16);
        for (DiskState disk : state.getCurrentDisksState().values())
        {
            // Outside cleanup, once a positive disk limit is reached, no more pairs are added;
            // disks past the limit keep their tag and state as they were.
            if (false != snapshotCleanup
                    || ticket.getDisksToProcess() <= 0
                    || request.getDisksCount() != ticket.getDisksToProcess())
            {
                // A disk is included only if it is not skipped, has a current target, and is
                // either unprocessed or this is a cleanup run; other disks get tag -1 below.
                if (false == disk.shouldSkip() && null != disk.getTargetCurrent()
                        && (false != snapshotCleanup || false == disk.isProcessed()))
                {
                    final byte[] preShareKey = getDirectConnectTransporterKey(ticket, state);
                    PrimaryProtocol.Request.DisksPair.Builder pair = commonDiskPair(disk, diskCount, preShareKey, state);
                    // The tag is set before any change query so it matches the pair's index; it
                    // may be undone when no changes are found.
                    disk.setTag(diskCount++);

                    String cbtBaseName = DataActionBase.generateCbtBaseName(disk.getBaseId());
                    // Disks whose base is being rebuilt get no change file and go to the else
                    // branch.
                    if (false == snapshotCleanup && false != attemptToGetCbt
                            && DiskState.DiffBaseAction.REBUILD != disk.getBaseAction())
                    {
                        // A change file already on disk is reused as is, with no new query.
                        if (FileUtils.exists(cbtBaseName))
                        {
                            pair.setSrcChanges(cbtBaseName);
                            request.addDisks(pair.build());
                            continue;
                        }
                        // Without a current change id nothing can be queried. Fallback FAIL ends
                        // with CBT_FAILED naming the disk, CLEANUP with CBT_REQUIRES_RESET; any
                        // other action notifies once, clears the change id and reset flag,
                        // rebuilds the base and sends the pair without a change file.
                        if (null == disk.getChangeId() || disk.getChangeId().isEmpty())
                        {
                            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                                    "No CBT change info for disk: {0}", disk.getSourceBase());
                            if (ticket.cbtFallbackAction() == DIFF_TRACKING_FALLBACK_ACTION.FAIL)
                            {
                                throw new VmwareActionException(
                                        VmwareActionException.VmwareFailureReason.CBT_FAILED)
                                                .setHint(disk.getSourceBase());
                            }
                            if (ticket.cbtFallbackAction() == DIFF_TRACKING_FALLBACK_ACTION.CLEANUP)
                            {
                                throw new VmwareActionException(
                                        VmwareActionException.VmwareFailureReason.CBT_REQUIRES_RESET);
                            }
                            if (shouldNotifyOnCbtFailure)
                            {
                                ticket.getEvent()
                                        .create(NotificationService.ID.error24,
                                                LocalizedStringHint.of("notification.hint.vmware.cbt"))
                                        .post();
                                shouldNotifyOnCbtFailure = false;
                            }
                            disk.setChangeId(null);
                            disk.setCbtRequiresReset(false);
                            disk.rebuildBase();
                            request.addDisks(pair.build());
                            continue;
                        }
                        // The vSphere VM and snapshot objects are made once per call, on the first
                        // disk that needs a query, and shared by later disks.
                        if (null == sourceVm)
                            sourceVm = Vm.newObject(saveJob.getSourceVm().getIdentifier(),
                                    ticket.getVmwareSource());
                        if (null == sourceSnapshot)
                            sourceSnapshot = Snapshot.newObject(state.getSourceSnapshotMor(),
                                    ticket.getVmwareSource());

                        String changeId = null;
                        // The previous change id comes from the stored disk state unless an
                        // initial run is forced; if it stays null the query uses "*".
                        if (false == forceInitialRun(ticket, state, command)
                                && state.getDisksState().containsKey(disk.getUuid()))
                        {
                            changeId = state.getDisksState().get(disk.getUuid()).getChangeId();
                            // The part before the last '/' is compared between the stored and the
                            // current change id; for example "X/10" against "Y/12" differs, so the
                            // stored id is dropped and the query covers all areas. The current id
                            // is known to be non-empty from the check above.
                            if (null != changeId && -1 != changeId.lastIndexOf('/'))
                            {
                                final String DISK_UUID = changeId.substring(0, changeId.lastIndexOf('/'));
                                if (-1 != disk.getChangeId().lastIndexOf("/") && false == DISK_UUID
                                        .equals(disk.getChangeId().substring(0, disk.getChangeId().lastIndexOf("/"))))
                                {
                                    if (shouldNotifyOnDiskReset)
                                    {
                                        ticket.getEvent()
                                                .create(NotificationService.ID.error123,
                                                        LocalizedStringHint.of("notification.hint.vmware.cbt"))
                                                .post();
                                        shouldNotifyOnDiskReset = false;
                                    }
                                    disk.setCbtRequiresReset(false);
                                    changeId = null;
                                }
                            }
                            else if (null != changeId && changeId.isEmpty())
                            {
                                changeId = null;
                            }
                        }
                        // With no previous id and a disk that skips the initial scan, the pair
                        // goes out without a change file and no query runs.
                        if (null == changeId && disk.shouldSkipInitialCbt())
                        {
                            request.addDisks(pair.build());
                            continue;
                        }

                        // Cleared on any failure; the finally block then deletes a partly written
                        // file and removes its name from the pair.
                        boolean cbtBaseOk = true;
                        WritableByteChannel cbtBase = null;
                        try
                        {
                            long offset = 0L;
                            // Each pass asks for the areas from offset onward; the loop ends when
                            // the offset reaches the disk capacity or a query returns nothing.
                            while (offset < disk.getCapacity())
                            {
                                int attemptCount = 0;
                                DiskChangeInfo diskChange;
                                // A null answer with no exception is retried at once, without the
                                // pause.
                                do
                                {
                                    diskChange = null;
                                    ++attemptCount;
                                    try
                                    {
                                        // "*" asks vSphere for all allocated areas instead of the
                                        // changes since a given id.
                                        final String CHANGE_ID = (null != changeId && false == changeId.isEmpty())
                                                ? changeId
                                                : "*";
                                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                                                "CBT: about to query diskKey={0}, changeId={1}", disk.getDeviceKey(),
                                                CHANGE_ID);
                                        diskChange = sourceVm.queryChangedDiskAreas(sourceSnapshot, disk.getDeviceKey(),
                                                offset, CHANGE_ID);
                                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                                                "CBT: query diskKey={0}, changeId={1} done, result: {2}",
                                                disk.getDeviceKey(), CHANGE_ID, diskChange);
                                    }
                                    catch (RemoteException e)
                                    {
                                        // Before the last try the thread sleeps and retries, and
                                        // an interrupt only shortens the sleep; on the last try
                                        // the exception is rethrown to the RemoteException handler
                                        // below.
                                        PluginInfoService.getService().error(PluginInfoService.Component.WSDK, e);
                                        if (attemptCount < CBT_RETRY_ATTEMPTS)
                                        {
                                            try
                                            {
                                                Thread.sleep(CBT_RETRY_INTERVAL);
                                            }
                                            catch (InterruptedException disregard)
                                            {
                                            }
                                        }
                                        else
                                        {
                                            throw e;
                                        }
                                    }
                                }
                                while (null == diskChange && attemptCount < CBT_RETRY_ATTEMPTS);

                                // A null answer ends the scan for this disk. Records already
                                // written stay in the file.
                                if (null == diskChange)
                                {
                                    break;
                                }

                                // each record: 8-byte little-endian sector index, then 8-byte sector count
                                for (DiskChangeExtent ext : null != diskChange.getChangedArea()
                                        ? diskChange.getChangedArea()
                                        : new DiskChangeExtent[0])
                                {
                                    // Start 1000, length 100: index 1000/512 = 1; raw count
                                    // 1000%512 + 100 = 588, which leaves 76 over, so the count is
                                    // 588/512 + 1 = 2, and sectors 1 and 2 cover bytes 512 to
                                    // 1535.
                                    long blockIndex = ext.getStart() / BLOCK_SIZE;
                                    long blockCount = (ext.getStart() % BLOCK_SIZE + ext.getLength());
                                    if (blockCount % BLOCK_SIZE > 0)
                                    {
                                        blockCount = blockCount / BLOCK_SIZE + 1;
                                    }
                                    else
                                    {
                                        blockCount = blockCount / BLOCK_SIZE;
                                    }
                                    try
                                    {
                                        // The file is opened on the first extent, so a disk with
                                        // no changed areas gets no file here; the header goes in
                                        // before the first record.
                                        if (null == cbtBase)
                                        {
                                            pair.setSrcChanges(cbtBaseName);
                                            cbtBase = FileUtils.writeChannel(pair.getSrcChanges(), false);
                                            writeBuffer.put(CT_BASE_HEADER);
                                            writeBuffer.flip();
                                            cbtBase.write(writeBuffer);
                                            writeBuffer.clear();
                                        }

                                        // Lowest byte first: index 1 is written as 01 followed by
                                        // seven zero bytes.
                                        for (int idx = 0; idx < 8; ++idx)
                                        {
                                            writeBuffer.put((byte) (blockIndex & 0xFFL));
                                            blockIndex >>= 8;
                                        }
                                        for (int idx = 0; idx < 8; ++idx)
                                        {
                                            writeBuffer.put((byte) (blockCount & 0xFFL));
                                            blockCount >>= 8;
                                        }
                                        writeBuffer.flip();
                                        cbtBase.write(writeBuffer);
                                        writeBuffer.clear();
                                    }
                                    catch (ActionException | IOException e)
                                    {
                                        // This exception is not caught by the RemoteException
                                        // handler, so the finally block deletes the file and the
                                        // whole request build stops.
                                        cbtBaseOk = false;
                                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                                                "Failed to write cbt base: " + cbtBaseName, e);
                                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
                                    }
                                }
                                // The next query starts where this answer ended rather than at the
                                // last extent, because one query may cover only part of the disk.
                                // The outer loop stops once that reaches the disk capacity or when
                                // no answer comes back.
                                offset = diskChange.getStartOffset() + diskChange.getLength();
                            }
                            // In DOUBLE_CHECK mode the base action is left as it was; in the other
                            // mode it becomes DISCARD.
                            if (DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state))
                            {
                                disk.setBaseAction(DiskState.DiffBaseAction.DISCARD);
                            }
                            // No extents were written. If both skip-unused-blocks settings are on,
                            // a file holding only the header is created so the pair still names a
                            // change file.
                            if (null == cbtBase)
                            {
                                if (ticket.shouldSkipUnusedBlocks() && ticket.shouldCheckSkipUnusedBlocks())
                                {
                                    try
                                    {
                                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                                                "Forced to create empty cbt base: " + cbtBaseName);
                                        pair.setSrcChanges(cbtBaseName);
                                        cbtBase = FileUtils.writeChannel(pair.getSrcChanges(), false);
                                        writeBuffer.put(CT_BASE_HEADER);
                                        writeBuffer.flip();
                                        cbtBase.write(writeBuffer);
                                        writeBuffer.clear();
                                    }
                                    catch (IOException e)
                                    {
                                        cbtBaseOk = false;
                                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                                                "Failed to write cbt base: " + cbtBaseName, e);
                                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
                                    }
                                }
                                else
                                {
                                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                                            "No changes for disk {0} - skipping", disk.getSourceBase());
                                    // Otherwise the disk is marked processed, untagged and left
                                    // out, and the counter is stepped back so the next disk takes
                                    // this index.
                                    disk.setProcessed(true);
                                    disk.setTag(-1);
                                    --diskCount;
                                    continue;
                                }
                            }
                        }
                        catch (RemoteException e)
                        {
                            // The query failed on every try. The fallback matches the missing-id
                            // case, but the change id and reset flag stay; with the default action
                            // the base is rebuilt and the pair is still added after the finally
                            // block.
                            cbtBaseOk = false;
                            PluginInfoService.getService().error(PluginInfoService.Component.WSDK,
                                    "Failed to get CBT info for disk: {0}", disk.getSourceBase());
                            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, e);

                            if (ticket.cbtFallbackAction() == DIFF_TRACKING_FALLBACK_ACTION.FAIL)
                            {
                                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CBT_FAILED)
                                        .setHint(disk.getSourceBase());
                            }
                            if (ticket.cbtFallbackAction() == DIFF_TRACKING_FALLBACK_ACTION.CLEANUP)
                            {
                                throw new VmwareActionException(
                                        VmwareActionException.VmwareFailureReason.CBT_REQUIRES_RESET);
                            }
                            if (shouldNotifyOnCbtFailure)
                            {
                                ticket.getEvent()
                                        .create(NotificationService.ID.error24,
                                                LocalizedStringHint.of("notification.hint.vmware.cbt"))
                                        .post();
                                shouldNotifyOnCbtFailure = false;
                            }
                            disk.rebuildBase();
                        }
                        finally
                        {
                            // Runs on every exit from the try, including continue and throws, so
                            // the channel is closed before the next disk.
                            if (null != cbtBase)
                            {
                                try
                                {
                                    cbtBase.close();
                                }
                                catch (IOException e)
                                {
                                    PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                                            "Failed to close file channel", e);
                                }
                                cbtBase = null;

                                if (false == cbtBaseOk)
                                {
                                    FileUtils.delete(cbtBaseName);
                                    pair.clearSrcChanges();
                                }
                            }
                        }
                    }
                    else
                    {
                        // In cleanup with change tracking, the pair names the file without
                        // checking that it exists; in a normal run, a disk being rebuilt gets no
                        // file.
                        if (snapshotCleanup && attemptToGetCbt)
                        {
                            pair.setSrcChanges(cbtBaseName);
                        }
                    }
                    request.addDisks(pair.build());
                }
                else
                {
                    // Tag -1 tells later steps that this disk is not in the request.
                    disk.setTag(-1);
                }
            }
        }

        return request;
    }

    /**
     * Collects only unprocessed, unskipped disks with base action REBUILD, numbering them from 0
     * through their tags. The command is RECOVER when the target endpoint has a backup and
     * REPLICATE otherwise.
     */
    protected PrimaryProtocol.Request.Builder rebuildRequest(JobTicket ticket,
            com.ralvidex.nbr.controller.state.ExecutionState<?> state,
            PrimaryProtocol.Request.Endpoint targetRequirements) throws ActionException
    {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(targetRequirements.hasBackup() ? PrimaryProtocolExtender.Command.RECOVER.getCode()
                        : PrimaryProtocolExtender.Command.REPLICATE.getCode())
                .setFlags(getRebuildRequestFlags(ticket, state))
                .setSource(targetRequirements);

        int processedDisks = 0;
        for (com.ralvidex.nbr.controller.state.DiskState disk : state.getCurrentDisksState().values())
        {
            {
                if (targetRequirements.hasVmware())
                {
                    // For a VMware target a disk whose base equals its current target is new and
                    // has no base to rebuild; for other targets a missing or empty base is
                    // skipped.
                    if (disk.getTargetBase().equals(disk.getTargetCurrent()))
                    {
                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                                "Skipping new disk \"{0}\"", disk.getTargetCurrent());
                        disk.setTag(-1);
                        continue;
                    }
                }
                else
                {
                    if (null == disk.getTargetBase() || disk.getTargetBase().isEmpty())
                    {
                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                                "Skipping empty disk \"{0}\"",
                                (null != disk.getLabel()) ? disk.getLabel() : disk.getUuid());
                        disk.setTag(-1);
                        continue;
                    }
                }
            }
            if (false != disk.shouldSkip() || false != disk.isProcessed()
                    || com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD != disk.getBaseAction())
            {
                disk.setTag(-1);
                continue;
            }
            // The limit counts only disks that passed the checks above; after the break, the
            // remaining disks keep their old tags.
            if (ticket.getDisksToProcess() > 0 && request.getDisksCount() == ticket.getDisksToProcess())
            {
                break;
            }
            // The index given to the pair is the same value stored as the tag.
            request.addDisks(rebuildDiskPair(disk, processedDisks, getDirectConnectTransporterKey(ticket, state), state));
            disk.setTag(processedDisks++);
        }

        return request;
    }

    /**
     * Unlike rebuildRequest, this keeps each disk's existing tag as its pair index. It sends one
     * rebuild request, pulls the differential data back, then resets every listed disk, including
     * skipped ones, to start again from sector 0 using its base.
     */
    protected void rebuildBase(JobTicket ticket, ExecutionState state,
            PrimaryProtocol.Request.Endpoint targetRequirements, List<DiskState> disks) throws ActionException
    {
        Transporter transporter = ticket.getTargetTransporter();
        // Rebuild mode with error ignoring, plus the debug log flag when the transporter logs at
        // DEBUG level.
        int requestFlags = PrimaryProtocolExtender.rebuildBasesOperationMode()
                | PrimaryProtocolExtender.ignoreErrorsFlag();
        if (transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG)
        {
            requestFlags |= PrimaryProtocolExtender.debugLogFlag();
        }
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(targetRequirements.hasBackup() ? PrimaryProtocolExtender.Command.RECOVER.getCode()
                        : PrimaryProtocolExtender.Command.REPLICATE.getCode())
                .setFlags(requestFlags)
                .setSource(targetRequirements);

        for (DiskState disk : disks)
        {
            if (targetRequirements.hasVmware())
            {
                if (disk.getTargetBase().equals(disk.getTargetCurrent()))
                {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                            "Skipping rebuild of new disk \"{0}\"", disk.getTargetCurrent());
                    continue;
                }
            }
            else
            {
                if (null == disk.getTargetBase() || disk.getTargetBase().isEmpty())
                {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                            "Skipping rebuild of empty disk \"{0}\"",
                            (null != disk.getLabel()) ? disk.getLabel() : disk.getUuid());
                    continue;
                }
            }

            request.addDisks(rebuildDiskPair(disk,
                    disk.getTag(),
                    getDirectConnectTransporterKey(ticket, state),
                    state));

            // Cleanup runs for each included disk while the request is built, so before anything
            // is sent.
            DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, transporter);
        }

        // If every disk was skipped nothing is sent, but the reset loop below still runs.
        if (0 != request.getDisksCount())
        {
            // The split run starts before the send, and the transfer cycle is marked complete only
            // after SyncDown returns.
            state.getStateInfo().startSpilitRun();
            DataTransferSessionHandler ioHandler = new DataTransferSessionHandler(request.getId(),
                    ticket.getProgress(),
                    state);
            // Three connect tries with a retry interval given as 60000 to 300000 ms; a stop
            // through the ticket's token sends a cancel.
            new RemoteConnection(ticket.getUuid(), ioHandler)
                    .setConnectRetries(3)
                    .setConnectRetryInterval(60000L, 300000L)
                    .setIdleTimeout(300)
                    .setSendCancel(true)
                    .send(transporter, request, ticket.getStopToken());

            DifferentialBaseHelper.SyncDown(ticket, state, transporter, true);

            state.getStateInfo().completedDataTransferCycle();
            // Only replication targets move the current block size into the previous one.
            if (false == targetRequirements.hasBackup())
            {
                state.setPreviousBlockSize(state.getCurrentBlockSize());
            }
        }

        for (DiskState disk : disks)
        {
            disk.setNextSector(0L);
            disk.setProcessed(false);
            disk.setHasChanges(false);
            disk.setBaseAction(DiskState.DiffBaseAction.USE);
            // For a disk needing a change-tracking reset, the change id is taken back from the
            // stored disk state, if one exists for its uuid.
            if (disk.isCbtRequiresReset() && state.getDisksState().containsKey(disk.getUuid()))
            {
                disk.setChangeId(state.getDisksState().get(disk.getUuid()).getChangeId());
            }
        }
    }

    /**
     * Uploads the change files named in the group's pairs, each in its own WRITE_BASE request. The
     * first message carries the file name and size, and later ones carry the content in chunks. It
     * returns at once outside HYPERVISOR or DOUBLE_CHECK mode, with no disks, when no pair names a
     * file, or when no file is found.
     */
    protected void syncCbt(JobTicket ticket, ExecutionState state, Transporter transporter,
            List<PrimaryProtocol.Request.DisksPair> group) throws ActionException
    {
        // && binds tighter than ||, so this reads: the mode is neither, or there are no disks.
        if (DIFF_TRACKING_MODE.HYPERVISOR != ticket.changesTrackingMode(state)
                && DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state)
                || state.getCurrentDisksState().isEmpty())
        {
            return;
        }

        final List<String> cbtIds = group.stream()
                .filter(val -> val.hasSrcChanges())
                .map(PrimaryProtocol.Request.DisksPair::getSrcChanges)
                .collect(Collectors.toList());
        if (cbtIds.isEmpty())
        {
            return;
        }

        File[] bases = FileUtils.enumerate(cbtIds);
        if (null == bases || 0 == bases.length)
        {
            return;
        }

        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        // One buffer serves every file and try, and its capacity is the chunk size; a 40000-byte
        // file goes as 16000, 16000 and 8000 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(16000);
        for (int idx = 0; idx < bases.length; ++idx)
        {
            // A successful send sets the count to 0 to end the loop. Only
            // TRANSPORTER_PROTOCOL_ERROR is retried, for three sends in all; INVALID_ARGUMENT
            // becomes INTERNAL_ERROR at once, and other reasons are rethrown.
            int attemptCount = 3;
            do
            {
                try (ReadableByteChannel content = FileUtils.readChannel(bases[idx].getPath(), true))
                {
                    // The builder is cleared so each try gets a fresh id from nextRemoteCallIndex
                    // and holds one file hint.
                    request.clear();
                    request.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                            .setCommand(PrimaryProtocolExtender.Command.WRITE_BASE.getCode())
                            .addFiles(PrimaryProtocol.FileHint.newBuilder()
                                    .setId(bases[idx].getName())
                                    .setSize(bases[idx].length()));

                    ExtendedIoHandler ioHandler = new ExtendedIoHandler(request.getId())
                    {
                        @Override
                        public boolean nextRequestChunk(PrimaryProtocol.Request.Builder request)
                        {
                            // A read error leaves read at 0, which ends the data the same way as
                            // end of file.
                            int read = 0;
                            buffer.clear();
                            try
                            {
                                read = content.read(buffer);
                            }
                            catch (IOException disregard)
                            {
                            }
                            if (read <= 0)
                                return false;

                            // The file hint goes only with the first message; ByteString.copyFrom
                            // copies the bytes, so the buffer can be reused for the next chunk.
                            request.clearFiles();
                            request.setBlock(ByteString.copyFrom(buffer.array(), 0, read));
                            return true;
                        }
                    };
                    // One connect try per send; further tries come from the enclosing loop.
                    new RemoteConnection(ticket.getUuid(), ioHandler)
                            .setConnectRetries(1)
                            .setWriteTimeout(CBT_TRANSFER_REQUEST_TIMEOUT)
                            .setIdleTimeout(CBT_TRANSFER_REQUEST_TIMEOUT)
                            .send(transporter, request, ticket.getStopToken());

                    attemptCount = 0;
                }
                catch (IOException e)
                {
                    // An IOException from opening or closing the file is only logged as a warning.
                    PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                            "Failed to close file channel", e);
                }
                catch (ActionException e)
                {
                    if (e.getReason() == ActionException.FailureReason.INVALID_ARGUMENT)
                    {
                        PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                                "Failed to read CBT base: " + bases[idx].getName(), e);
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
                    }
                    if (--attemptCount <= 0
                            || e.getReason() != ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR)
                    {
                        throw e;
                    }
                    PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                            "Retrying transfer of CBT base: " + bases[idx].getName(), e);
                }
            }
            while (attemptCount > 0);
        }
    }

    /**
     * Deletes the change file of every disk not marked to skip, whether or not it exists, and only
     * in HYPERVISOR or DOUBLE_CHECK mode. Files of skipped disks are left in place.
     */
    protected void cleanupCbt(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state)
    {
        if (DIFF_TRACKING_MODE.HYPERVISOR != ticket.changesTrackingMode(state)
                && DIFF_TRACKING_MODE.DOUBLE_CHECK != ticket.changesTrackingMode(state))
        {
            return;
        }
        if (state.getCurrentDisksState().isEmpty())
        {
            return;
        }

        state.getCurrentDisksState().values()
                .stream()
                .filter(val -> false == val.shouldSkip())
                .forEach(val -> FileUtils.delete(DataActionBase.generateCbtBaseName(val.getBaseId())));
    }
}
