/*
 * Builds and sends data transfer requests between a job's source and target transporters, and
 * keeps per-disk state between cycles. commonTransferHeader assembles the request id, operation
 * flags, data ports and proxy endpoint. transferRequest and rebuildRequest then add tagged disk or
 * folder pairs from the execution state, and each disk pair is signed with an HMAC when a
 * direct-connect key exists. transfer sends a request over a RemoteConnection; when the forward
 * proxy connection fails before any data is copied, it patches the request for reverse connection
 * and retries. rebuildBase and rebuildBases send rebuild requests for differential bases, sync
 * down, and reset disk progress so the rebuilt base is used; the remaining helpers report pending
 * requests to the job watchdog.
 */
package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/* Base class for actions that send data transfer requests to transporters.
 * Requests are built from commonTransferHeader and the per-disk (folder)
 * pair helpers; derived classes add their specific parts.
 */

public abstract class DataActionBase extends ActionBase {
	public static final int CLEANUP_TIMEOUT = (60);
	/**
	 * Its bytes are the first input to the HMAC in signDisksPair, so changing this text changes
	 * every disk-pair token.
	 */
	private static final String productName = "RALVIDEX Backup & Replication";
	/**
	 * Command code mixed into the disk-pair HMAC, encoded as four little-endian bytes.
	 */
	private static final int PROXY_CONNECT = 11;

	/**
	 * Returns how many cycles the current disks need when at most getDisksToProcess disks go into
	 * one request, rounding up. For example, 5 disks with a limit of 2 give 5/2 = 2, plus one for
	 * the remainder, so 3 cycles. A limit of zero or less means one cycle, and an ActionException
	 * while counting also yields 1.
	 */
	protected int calculateTransferCycles(JobTicket ticket, ExecutionState<?> state) {
		try {
			int cycles = 1;
			final int disksToProcess = ticket.getDisksToProcess();
			if (disksToProcess > 0) {
				final int currentToProcess = state.countCurrentDisksToProcess();
				cycles = currentToProcess / disksToProcess;
				if ( currentToProcess % disksToProcess != 0 )
					++cycles;
			}
			return cycles;
		} catch ( ActionException ignore ) {
			return 1;
		}
	}

	/**
	 * Same ceiling division as calculateTransferCycles, but over the disks marked for rebuild. For
	 * example, 4 to rebuild with a limit of 2 gives exactly 2 cycles because the remainder is 0.
	 */
	protected int calculateRebuildCycles(JobTicket ticket, ExecutionState<?> state) {
		try {
			int cycles = 1;
			final int disksToProcess = ticket.getDisksToProcess();
			if (disksToProcess > 0) {
				final int currentToRebuild = state.countCurrentDisksToRebuild();
				cycles = currentToRebuild / disksToProcess;
				if ( currentToRebuild % disksToProcess != 0 )
					++cycles;
			}
			return cycles;
		} catch ( ActionException ignore ) {
			return 1;
		}
	}

	/**
	 * Builds the part shared by transfer commands: the id, the command, every operation flag, and
	 * the data port range and proxy endpoint for the chosen connection direction. Disk or folder
	 * pairs are added afterwards by the caller.
	 */
	protected PrimaryProtocol.Request.Builder commonTransferHeader(
		int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup
	) throws ActionException {
		// The id is formed from the ticket UUID and the next remote call index. It must be set
		// before the proxy is built, because signedProxy reads it through request.getId().
		PrimaryProtocol.Request.Builder request =
			PrimaryProtocol.Request.newBuilder()
			 .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
			 .setCommand(command);

		// Exactly one operation mode is chosen. Cleanup wins; otherwise tracking mode NONE forces
		// a full sync, DOUBLE_CHECK forces filtering, and anything else is normal mode.
		int flags = 0;
		if ( cleanup ) {
			flags |=  PrimaryProtocolExtender.cleanupOperationMode();
		} else if ( JobConstants.DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state) ) {
			flags |=  PrimaryProtocolExtender.forceFullSyncOperationMode();
		} else if (JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)) {
			flags |= PrimaryProtocolExtender.forceFilterOperationMode();
		} else {
			flags |=  PrimaryProtocolExtender.normalOperationMode();
		}

		if ( state.shouldReverseConnect() )
			flags |= PrimaryProtocolExtender.reverseConnectFlag();

		// Compression flags come from the first source that yields a non-zero value: the target
		// backup storage, then the source backup storage, then the job option.
		if ( ticket.useDataCompression() ) {
		    int compressionFlags;

		    // we try to get repository compression flag or if failed get datastore
		    try {
		        compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
		    } catch (ActionException noRepo) {
		        // A missing repository counts as no flags, so the source storage is tried next.
		        compressionFlags = 0;
		    }

		    if (0 == compressionFlags) {
		        try {
		            compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getSourceBackupDataStorage());
		        } catch (ActionException noDatastore) {
                    compressionFlags = 0;
		        }
		    }
		    
            // Example: with job compression MEDIUM and neither storage giving flags, the result is
            // compressionFlag() | 0x100. BEST adds 0x200, and any other level adds nothing.
            if (0 == compressionFlags) {
                // as a last resort we try to get compression based on job options
                compressionFlags = PrimaryProtocolExtender.compressionFlag();

                switch (ticket.getDataCompression()) {
                case BEST:     compressionFlags |= 0x200;  break;
                case MEDIUM:   compressionFlags |= 0x100;  break;
                default:       compressionFlags |= 0;      break;
                }
            }
            
			flags |= compressionFlags;
		}
		// When job compression is off, the block above added no storage flags, so retaining
		// compression copies the target storage's flags here. If reading them fails, only the
		// retain flag is set.
		if ( ticket.shouldRetainCompression(state) ) {
			flags |= PrimaryProtocolExtender.retainCompressionFlag();
			if (!ticket.useDataCompression())
			{
				int compressionFlags = 0;

				try
				{
					compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
				}
				catch (ActionException noRepo) {}

				flags |= compressionFlags;
			}
		}
		if ( ticket.useDataEncryption() ) {
			// Encryption is only requested when data goes between two transporters.
			if ( false == ticket.isSingleTransporter() )
				flags |= PrimaryProtocolExtender.encryptionFlag();
		}

		if (ticket.enableDebugLogging())
			flags |= PrimaryProtocolExtender.debugLogFlag();

		if (ticket.shouldSkipSwap())
			flags |= PrimaryProtocolExtender.skipSwapFlag();

		// The check flag is only ever added together with the skip flag, never on its own.
		if (ticket.shouldSkipUnusedBlocks()) {
			flags |= PrimaryProtocolExtender.skipEmptySpace();
			if (ticket.shouldCheckSkipUnusedBlocks())
				flags |= PrimaryProtocolExtender.skipEmptySpaceCheck();
		}
		
		if (ticket.isProfilingEnabled()) {
			flags |= PrimaryProtocolExtender.profilingFlag();
		}

		// Flags are fixed here. patchForReverseConnect later ORs the reverse flag into this same
		// value.
		request.setFlags(flags);

		// Data ports and proxy endpoint depend on the connection direction.
		if ( state.shouldReverseConnect() ) {
			// Reverse connect: the request takes the target transporter's data ports, and the
			// source transporter is always added as the proxy.
			request.setDataPorts(
				PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
				 .setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
				 .setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()));
			Transporter tr = ticket.getSourceTransporter();
			PrimaryProtocol.Request.ProxyEndpoint.Builder proxy = null;
			// With a key, the proxy endpoint is signed over the request id and command; without
			// one, an unsigned endpoint is used.
			if ( null !=  tr.getKey() )
				proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
			else
				proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
			if ( null != tr.getFingerprint() )
				proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
			proxy.setHost(tr.getHost())
			 .setPort(tr.getPort())
			 .setDataPorts(
				PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
				 .setRangeStart(tr.getDataPortRangeStart())
				 .setRangeEnd(tr.getDataPortRangeEnd()))
             .setBandwidthLimit(ticket.getProxyBandwidthLimit());
			request.addProxy(proxy);
		} else {
			// Forward connect: data ports come from the source transporter, and the target
			// transporter is the proxy candidate.
			request.setDataPorts(
				PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
				 .setRangeStart(ticket.getSourceTransporter().getDataPortRangeStart())
				 .setRangeEnd(ticket.getSourceTransporter().getDataPortRangeEnd()));
			Transporter tr = ticket.getTargetTransporter();
			// The proxy is added only when the target differs from the source in host or port.
			// When both match, the request carries no proxy at all.
			if ( true != tr.getHost().equals(ticket.getSourceTransporter().getHost()) ||
				 !tr.getPort().equals(ticket.getSourceTransporter().getPort()) ) {
				PrimaryProtocol.Request.ProxyEndpoint.Builder proxy = null;
				if ( null !=  tr.getKey() )
				    proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
				else
					proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
				if ( null != tr.getFingerprint() )
					proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));

				proxy.setHost(tr.getHost())
				 .setPort(tr.getPort())
				 .setDataPorts(
					PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
					 .setRangeStart(tr.getDataPortRangeStart())
					 .setRangeEnd(tr.getDataPortRangeEnd()))
                 .setBandwidthLimit(ticket.getProxyBandwidthLimit());
				request.addProxy(proxy);
			}
		}
		return request;
	}

    /**
     * Describes one disk for a transfer: base id, tag, current source and target paths, and the
     * sector to resume from. Capacity is sent only when non-zero and the label only when set. The
     * HMAC token covers only the id among the pair's fields, so setting block sectors after
     * signing does not change it.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(
            DiskState disk, int tag, byte[] preShareKey, ExecutionState<?> state
    ) {
		PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();

		pair.setId(disk.getBaseId());
		pair.setTag(tag);
		pair.setSrcPath(disk.getSourceCurrent());
		pair.setDstPath(disk.getTargetCurrent());
		pair.setSector(disk.getNextSector());

		if (0 != disk.getCapacity())
		    pair.setCapacity(disk.getCapacity());
		
		if (null != disk.getLabel())
			pair.setLabel(disk.getLabel());

		signDisksPair(pair, preShareKey);
		if (state.getCurrentBlockSize() != null)
		    pair.setBlockSectors(state.getCurrentMaxBlockSectors());

		return pair;
	}

    /**
     * Folder counterpart of commonDiskPair. It sends the source base path, carries the next sector
     * as the last good point, and leaves the pair unsigned.
     */
    protected PrimaryProtocol.Request.FoldersPair.Builder commonFolderPair(DiskState folder, int tag, ExecutionState<?> state) {
        PrimaryProtocol.Request.FoldersPair.Builder pair = PrimaryProtocol.Request.FoldersPair.newBuilder();

        pair.setId(folder.getBaseId());
        pair.setTag(tag);
        pair.setSrcPath(folder.getSourceBase());
        pair.setLastGoodPoint(folder.getNextSector());

        if (state.getCurrentBlockSize() != null)
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());

        return pair;
    }

    /**
     * Differs from commonDiskPair: the source path is the disk's target base, and no destination
     * path is set.
     */
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(
            DiskState disk, int tag, byte[] preShareKey, ExecutionState<?> state
    ) {
		PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();

		pair.setId(disk.getBaseId());
		pair.setTag(tag);
		pair.setSrcPath(disk.getTargetBase());
		pair.setSector(disk.getNextSector());

        if (0 != disk.getCapacity())
			pair.setCapacity(disk.getCapacity());

		if (null != disk.getLabel())
			pair.setLabel(disk.getLabel());

		signDisksPair(pair, preShareKey);
		if (state.getCurrentBlockSize() != null)
		    pair.setBlockSectors(state.getCurrentMaxBlockSectors());

		return pair;
	}

    /**
     * Unlike commonFolderPair, it reads the target base and never sets block sectors.
     */
    protected PrimaryProtocol.Request.FoldersPair.Builder rebuildFolderPair(DiskState folder, int tag) {
        PrimaryProtocol.Request.FoldersPair.Builder pair = PrimaryProtocol.Request.FoldersPair.newBuilder();

        pair.setId(folder.getBaseId());
        pair.setTag(tag);
        pair.setSrcPath(folder.getTargetBase());
        pair.setLastGoodPoint(folder.getNextSector());

        return pair;
    }

	/** Builds a transfer request for the current disks. Each included disk gets
	  * a sequential tag starting from 0; a skipped disk gets the tag -1.
	  */
	protected PrimaryProtocol.Request.Builder transferRequest(int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup) throws ActionException {
		PrimaryProtocol.Request.Builder request = commonTransferHeader(command, ticket, state, cleanup);

        // Tags are dense: only disks added to the request consume a tag. For example, disks A,
        // skipped B, and C get tags 0, -1 and 1.
        int tag = 0;
		for (DiskState disk : state.getSortedbyLabelCurrentDisksState()) {
		    // Outside cleanup, the loop stops once the request holds getDisksToProcess disks.
		    // Disks after that point are not visited and keep whatever tag they had.
		    if (false == cleanup && ticket.getDisksToProcess() > 0 && request.getDisksCount() == ticket.getDisksToProcess())
		        break;
		    // Skipped disks, disks without a current target path, and (unless cleaning up) already
		    // processed disks are tagged -1. A cleanup request therefore also includes processed
		    // disks.
		    if (disk.shouldSkip() || null == disk.getTargetCurrent() ||
		        (false == cleanup && disk.isProcessed())) {
		        disk.setTag(-1);
		        continue;
		    }
		    if (ticket.isFolderBased()) {
		        request.addFolders(commonFolderPair(disk, tag, state).build());
		    } else {
	            // The key is looked up for each disk, and the connection direction decides which
	            // direct-connect transporter supplies it.
	            byte[] preShareKey = getDirectConnectTransporterKey(ticket, state);
	            PrimaryProtocol.Request.DisksPair.Builder builder = commonDiskPair(disk, tag, preShareKey, state);
	            // The channel count is set only when multi-channel processing is enabled and a
	            // per-disk count exists.
	            if (ticket.shouldEnableMultipleChannelsProcessing() && ticket.getChannelsPerDisk() != null) {
	                builder.setChannelsCount(ticket.getChannelsPerDisk());
	            }
	            request.addDisks(builder.build());
            }
            disk.setTag(tag++);
        }
		return request;
	}

	/** Builds a request that rebuilds the bases of the current disks marked
	  * for rebuild, tagging them the same way as transferRequest.
	  */
	protected PrimaryProtocol.Request.Builder rebuildRequest(
		JobTicket ticket, ExecutionState<?> state, PrimaryProtocol.Request.Endpoint target
	) throws ActionException {
        // The command is RECOVER when the endpoint has a backup and REPLICATE otherwise. The
        // endpoint becomes the request source, and the flags come from getRebuildRequestFlags.
        PrimaryProtocol.Request.Builder request =
            PrimaryProtocol.Request.newBuilder()
             .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
             .setCommand(
                 target.hasBackup() ?
                     PrimaryProtocolExtender.Command.RECOVER.getCode() :
                     PrimaryProtocolExtender.Command.REPLICATE.getCode())
			 .setFlags(getRebuildRequestFlags(ticket, state))
			 .setSource(target);

        int tag = 0;
        // Walks getCurrentDisksState().values() in that collection's order, whereas
        // transferRequest uses the label-sorted list.
        for (DiskState disk : state.getCurrentDisksState().values()) {
			// For a VMware endpoint, a disk whose target base equals its current target is new and
			// has no base to rebuild. A VMware disk with a null base falls to the else branch and
			// is skipped there as empty.
			if ( target.hasVmware() && null != disk.getTargetBase() ) {
				if (disk.getTargetBase().equals(disk.getTargetCurrent())) {
					PluginInfoService.getService()
					.debug(PluginInfoService.Component.GENERAL,
						"Skipping new disk \"{0}\"", disk.getTargetCurrent());
					disk.setTag(-1);
					continue;
				}
			} else {
				if (null == disk.getTargetBase() || disk.getTargetBase().isEmpty()) {
				    if (ticket.isFolderBased()) {
	                    PluginInfoService.getService()
                        .debug(PluginInfoService.Component.GENERAL,
                            "Skipping empty folder \"{0}\"", (null != disk.getLabel() ? disk.getLabel() : disk.getUuid()));
                    } else {
	                    PluginInfoService.getService()
                        .debug(PluginInfoService.Component.GENERAL,
                            "Skipping empty disk \"{0}\"", (null != disk.getLabel() ? disk.getLabel() : disk.getUuid()));
				    }
					disk.setTag(-1);
					continue;
				}
			}
			// Only disks that are unskipped, unprocessed, and marked REBUILD are eligible.
			if (disk.shouldSkip() || disk.isProcessed() ||
				DiskState.DiffBaseAction.REBUILD != disk.getBaseAction()) {
				disk.setTag(-1);
				continue;
			}
			// The batch limit is checked only when an eligible disk is reached, so ineligible
			// disks met before it have already been tagged -1.
			if (ticket.getDisksToProcess() > 0 && request.getDisksCount() == ticket.getDisksToProcess()) {
			    break;
			}
            if (ticket.isFolderBased()) {
                request.addFolders(rebuildFolderPair(disk, tag));
			} else {
			    request.addDisks(rebuildDiskPair(disk, tag, getDirectConnectTransporterKey(ticket, state), state));
			}
            disk.setTag(tag++);
		}
		return request;
	}

	/**
	 * Rebuild always uses rebuild-bases mode with ignore-errors. Debug logging follows the target
	 * transporter's logging level rather than the ticket, and retained compression adds the target
	 * storage flags when they can be read.
	 */
	protected int getRebuildRequestFlags(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		Transporter transporter = ticket.getTargetTransporter();
		int flags = PrimaryProtocolExtender.rebuildBasesOperationMode() |
				PrimaryProtocolExtender.ignoreErrorsFlag();

		if ( transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG )
			flags |= PrimaryProtocolExtender.debugLogFlag();

		if ( ticket.shouldRetainCompression(state) ) {
			flags |= PrimaryProtocolExtender.retainCompressionFlag();
			int compressionFlags = 0;
			try {
				compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
			} catch (ActionException noRepository) {}
			flags |= compressionFlags;
		}

		return flags;
	}

	/**
	 * Rebuilds the given disks' bases in one request, using each disk's existing tag. For an
	 * active full, it instead drops the bases without contacting any transporter. On both paths,
	 * every given disk ends with next sector 0, unprocessed, no changes, and base action USE.
	 */
	protected void rebuildBase(
		JobTicket ticket, ExecutionState<?> state, PrimaryProtocol.Request.Endpoint target, List<? extends DiskState> disks
	) throws ActionException {
		if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
			for (DiskState disk : disks) {
				// Active full: forget the previous bases instead of rebuilding them.
				disk.setBaseId(null);
				disk.setNextSector(0L);
				disk.setProcessed(false);
				disk.setHasChanges(false);
				disk.setBaseAction(DiskState.DiffBaseAction.USE);
			}
			return;
		} else {
			Transporter transporter = ticket.getTargetTransporter();
			PrimaryProtocol.Request.Builder request =
				PrimaryProtocol.Request.newBuilder()
				 .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                 .setCommand(
                    target.hasBackup() ?
                        PrimaryProtocolExtender.Command.RECOVER.getCode() :
                        PrimaryProtocolExtender.Command.REPLICATE.getCode())
				 .setFlags( getRebuildRequestFlags(ticket, state) )
				 .setSource(target);

			for (DiskState disk : disks) {
				// Only disks with a non-empty target base are added. Cleanup for that disk's base
				// id runs right after its pair is added, before the request is sent.
				if (null != disk.getTargetBase() && !disk.getTargetBase().isEmpty()) {
                    if (ticket.isFolderBased()) {
                        request.addFolders(rebuildFolderPair(disk, disk.getTag()));
                    } else {
                        request.addDisks(rebuildDiskPair(disk, disk.getTag(), getDirectConnectTransporterKey(ticket, state), state));
                    }
                    DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, transporter);
                } else if (ticket.isFolderBased()) {
                    PluginInfoService.getService()
                            .debug(PluginInfoService.Component.GENERAL,
                                "Skipping rebuild of empty folder \"{0}\"", (null != disk.getLabel() ? disk.getLabel() : disk.getUuid()));
                } else {
                    PluginInfoService.getService()
                        .debug(PluginInfoService.Component.GENERAL,
                            "Skipping rebuild of empty disk \"{0}\"", (null != disk.getLabel() ? disk.getLabel() : disk.getUuid()));
                }
			}

			// Nothing is sent when there are no disks to rebuild.
			if (0 != request.getDisksCount() || 0 != request.getFoldersCount()) {
				// The split-run start is recorded only when a request will actually be sent.
				state.getStateInfo().startSpilitRun();
				DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);
				// Three connect retries, retry interval arguments of 60*1000 and 300*1000, and an
				// idle timeout of 300. transfer and rebuildBases use the same settings.
				new RemoteConnection(ticket.getUuid(), handler)
					.setConnectRetries(3)
					.setConnectRetryInterval(60 * 1000, 300 * 1000)
					.setIdleTimeout(300)
					.setSendCancel(true)
					.send(transporter, request, ticket.getStopToken());

				// SyncDown with true runs after the send, so the rebuilt bases are synced before
				// the disk state below is reset.
				DifferentialBaseHelper.SyncDown(ticket, state, transporter, true);
                state.getStateInfo().completedDataTransferCycle();

                if (!target.hasBackup()) {
                    // Remember the block size used for the rebuilt replica.
                    state.setPreviousBlockSize(state.getCurrentBlockSize());
                }
			}
			for (DiskState disk : disks) {
				// Reset per-disk progress so the rebuilt base is used next.
				disk.setNextSector(0L);
				disk.setProcessed(false);
				disk.setHasChanges(false);
				disk.setBaseAction(DiskState.DiffBaseAction.USE);
			}
		}
	}

	/**
	 * Sends batches built by rebuildRequest, each with its own id, until a batch is empty or no
	 * current disks remain. It then syncs down once and resets the disks still marked REBUILD.
	 */
	protected void rebuildBases(JobTicket ticket, ExecutionState<?> state, PrimaryProtocol.Request.Endpoint target) throws ActionException {
	    // Keep sending rebuild requests until no current disks are left to process.
	    Transporter transporter = ticket.getTargetTransporter();
		while ( state.hasCurrentDisksToProcess() ) {
		    PrimaryProtocol.Request.Builder request = rebuildRequest(ticket, state, target);

            // Stop on an empty set, there are no bases left to rebuild.
            if (ticket.isFolderBased()) {
                if (request.getFoldersCount() == 0) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of folders, no more bases to rebuild");
                    break;
                } else {
                    // Cleanup runs for each base id in the batch before that batch is sent.
                    for (PrimaryProtocol.Request.FoldersPair folder : request.getFoldersList() )
                        DifferentialBaseHelper.Cleanup(folder.getId(), ticket, state, transporter);
                }
            } else {
                if (request.getDisksCount() == 0) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more bases to rebuild");
                    break;
                } else {
                    for (PrimaryProtocol.Request.DisksPair disk : request.getDisksList() )
                        DifferentialBaseHelper.Cleanup(disk.getId(), ticket, state, transporter);
                }
            }

			// A fresh handler is created for each batch because every batch has its own request
			// id.
			DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);
			new RemoteConnection(ticket.getUuid(), handler)
			  .setConnectRetries(3)
			  .setConnectRetryInterval(60 * 1000, 300 * 1000)
			  .setIdleTimeout(300)
			  .setSendCancel(true)
			  .send(transporter, request, ticket.getStopToken());
			state.getStateInfo().completedDataTransferCycle();
		}
		// Sync the rebuilt bases down and reset the state of the rebuilt disks.
		state.getStateInfo().resetStats();
		DifferentialBaseHelper.SyncDown(ticket, state, transporter, true);
        if (!target.hasBackup()) {
            state.setPreviousBlockSize(state.getCurrentBlockSize());
        }
		// Unlike rebuildBase, only disks whose action is still REBUILD are reset here, and their
		// tag is cleared to -1.
		for (DiskState disk : state.getCurrentDisksState().values()) {
			if (DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
				disk.setNextSector(0L);
				disk.setProcessed(false);
				disk.setHasChanges(false);
				disk.setBaseAction(DiskState.DiffBaseAction.USE);
				disk.setTag(-1);
			}
		}
	}

	/** Switches the request to reverse connection: the source transporter becomes
	  * the proxy, data ports are taken from the target and the disk pairs are re-signed.
	  */
	protected void patchForReverseConnect(JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?> state) throws ActionException {
		// The proxy is built from the source transporter and signed with the request's own id and
		// command, as commonTransferHeader does in reverse mode.
		Transporter transporter = ticket.getSourceTransporter();
		PrimaryProtocol.Request.ProxyEndpoint.Builder proxy = null;

		if ( null != transporter.getKey() )
			proxy = ProtobufRequestUtils.signedProxy(request.getId(), request.getCommand(), transporter.getKey());
		else
			proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
		if ( null != transporter.getFingerprint() )
			proxy.setThumbprint(ByteString.copyFrom(transporter.getFingerprint()));
		proxy.setHost(transporter.getHost())
		 .setPort(transporter.getPort())
		 .setDataPorts(
			PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
			 .setRangeStart(transporter.getDataPortRangeStart())
			 .setRangeEnd(transporter.getDataPortRangeEnd()))
         .setBandwidthLimit(ticket.getProxyBandwidthLimit());

		// Any forward proxy is cleared so only the source proxy remains. The reverse flag is ORed
		// into the current flags, data ports switch to the target, and the request token is
		// cleared.
		transporter = ticket.getTargetTransporter();
		request.clearProxy();
		request.setFlags( request.getFlags() |  PrimaryProtocolExtender.reverseConnectFlag())
		 .setDataPorts(
			PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
			 .setRangeStart(transporter.getDataPortRangeStart())
			 .setRangeEnd(transporter.getDataPortRangeEnd()))
		 .addProxy(proxy)
		 .clearToken();

        // Disk pairs are rebuilt because built protobuf messages cannot be changed in place. Each
        // pair is re-signed with the source direct-connect key; when that transporter or key is
        // null, signDisksPair returns early and the copied pair keeps its forward token.
        if (!request.getDisksList().isEmpty()) {
            Transporter directConnectTransporter = ticket.getSourceDirectConnectTransporter();

            List<PrimaryProtocol.Request.DisksPair> newDiskPairs = new ArrayList<>();
            for (PrimaryProtocol.Request.DisksPair disksPair : request.getDisksList()) {
                PrimaryProtocol.Request.DisksPair.Builder newDiskBuilder = disksPair.toBuilder();
                signDisksPair(newDiskBuilder, directConnectTransporter != null ? directConnectTransporter.getKey() : null);
                newDiskPairs.add(newDiskBuilder.build());
            }
            request.clearDisks();
            newDiskPairs.forEach(newDiskPair -> request.addDisks(newDiskPair));
        }
	}

	/**
	 * Sends the request to the source transporter, or to the target when reverse connect is
	 * already on, and records one completed cycle on success. A proxy host connection failure on a
	 * forward, multi-transporter run with nothing copied yet triggers one retry in reverse mode.
	 */
	protected void transfer(JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?> state) throws ActionException {
		// The same handler is reused for the reverse retry; patchForReverseConnect leaves the
		// request id unchanged, so it still matches.
		DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Transfer disk request={2}",
                ticket.getJob().getUuid(),
                getClass().getSimpleName(),
                PluginInfoService.getService().getObjectDump(request));

        try {
			Transporter transporter = state.shouldReverseConnect()
					? ticket.getTargetTransporter()
					: ticket.getSourceTransporter();
			// For a physical backup job sent forward, the job's proxy info (read through
			// SupportsDirectConnectProxyTransporterInfo) is copied onto the transporter info when
			// present.
			if (ticket.getJob() instanceof PhysicalBackupJob && !state.shouldReverseConnect()) {
				TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();
				if (Objects.nonNull(transporterHostProxyInfo)) {
					transporter.getInfo().setTransporterHostProxyInfo(transporterHostProxyInfo);
				}
			}
			new RemoteConnection(ticket.getUuid(), handler)
				.setConnectRetries(3)
				.setConnectRetryInterval(60 * 1000, 300 * 1000)
				.setIdleTimeout(300)
				.setSendCancel(true)
				.send(transporter, request, ticket.getStopToken());
        } catch ( ActionException ex ) {
			// The forward connection to the proxy host failed before any data was copied,
			// retry the transfer in reverse connection mode.
			if (!ticket.isSingleTransporter()
					&& ! state.shouldReverseConnect()
					&& 0L == state.getStateInfo().getTotalCopied()
					&& true == ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION))
			{
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Attempting reverse connection mode");
				try {
					patchForReverseConnect(ticket, request, state);

					new RemoteConnection(ticket.getUuid(), handler)
						.setConnectRetries(3)
						.setConnectRetryInterval(60 * 1000, 300 * 1000)
						.setIdleTimeout(300)
						.setSendCancel(true)
						.send(ticket.getTargetTransporter(), request, ticket.getStopToken());
				} catch (ActionException exRev) {
					// A cross-tape issue turns reverse connect on even though the exception is
					// still rethrown.
					if (TapeUtils.isCrossTapeCausedIssue(exRev))
						state.setReverseConnect(true);

					if ( exRev.getReason().equals(ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION )) {
						// reverse mode could not connect either, report the original failure
						throw ex;
					}
					throw exRev;
				}
				// Reverse connect is set only after the retried send returns, so later transfers
				// in this state go straight to the target transporter.
				state.setReverseConnect(true);
			} else
				throw ex;
		}
        state.getStateInfo().completedDataTransferCycle();
	}

    /**
     * Factory for transfer and rebuild handlers. Subclasses can override it to supply their own
     * handler; isZeroDeltaDisk builds its own BackupSessionHandler instead.
     */
    protected DataTransferSessionHandler createDataTransferSessionHandler(JobTicket ticket,
                                                                          PrimaryProtocol.Request.Builder request,
                                                                          ExecutionState<?> state) {
        return new DataTransferSessionHandler(request.getId(), ticket.getProgress(), state);
    }

	@Override
	public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Syncs down from the source transporter with false before discarding, so the base cleanup
		// below happens after the sync.
		DifferentialBaseHelper.SyncDown(ticket, state, ticket.getSourceTransporter(), false);
		discardBases(ticket, state);
	}

	/** Cleans up the bases marked for discard and, for an active full backup,
	  * also the bases that are in use.
	  */
	protected void discardBases(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Each DISCARD base is cleaned up and moved to NONE, so a repeated call does not clean it
		// again.
		for (DiskState disk : state.getCurrentDisksState().values()) {
			if (DiskState.DiffBaseAction.DISCARD == disk.getBaseAction()) {
				DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, ticket.getSourceTransporter());
				disk.setBaseAction(DiskState.DiffBaseAction.NONE);
			}
		}

		// For an active full, every disk in getDisksState (not only the current ones) has its
		// in-use base cleaned up, and its action stays USE.
		if ( ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state) ) {
			for (DiskState disk : state.getDisksState().values()) {
				if ( DiskState.DiffBaseAction.USE == disk.getBaseAction()) {
					DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, ticket.getSourceTransporter());
				}
			}
		}
	}

    /**
     * Sets the target base to the current target when the disk has changes, or when a merge full
     * finds the disk is not zero-delta. Otherwise the base is kept, except that an active full
     * clears it to null. isZeroDeltaDisk, which sends a request, is called only for unchanged
     * disks in a merge full.
     */
    protected void checkAndSetTargetBase(JobTicket ticket, ExecutionState<?> state, DiskState disk) {
        if (!disk.hasChanges()
                && (!ticket.isFullWithBackupMerge()
                        || isZeroDeltaDisk(ticket, state, disk))) {
            if (!disk.hasChanges() && (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state))) {
                disk.setTargetBase(null);
            }
        } else {
            disk.setTargetBase(disk.getTargetCurrent());
        }
    }

    @Override
    public boolean doesDataTransfer() {
        return true;
    }

    @Override
    public String label() {
        return "Transferring data";
    }

    /**
     * Returns null for a single transporter. Otherwise it returns the key of the source
     * direct-connect transporter in reverse mode or the target one in forward mode, and null when
     * that transporter is absent.
     */
    public byte[] getDirectConnectTransporterKey(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        Transporter directConnectTransporter = null;

        if (ticket.isSingleTransporter()) {
            return null;
        } else if (state.shouldReverseConnect()) {
            directConnectTransporter = ticket.getSourceDirectConnectTransporter();
        } else {
            directConnectTransporter = ticket.getTargetDirectConnectTransporter();
        }

        return directConnectTransporter == null ? null : directConnectTransporter.getKey();
    }

    /**
     * Sets the pair's token to HMAC-SHA-512 over the productName bytes, the pair id bytes, and
     * PROXY_CONNECT as four little-endian bytes. A null key leaves the pair untouched.
     */
    public void signDisksPair(PrimaryProtocol.Request.DisksPair.Builder disksPair, byte[] key) {
        if (null == key) {
            return;
        }
        // encode token with key
        byte[] token = null;
        byte[] tag = productName.getBytes();
        Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);
        int command = PROXY_CONNECT;
        // Example: 11 is written as the bytes 0x0B, 0x00, 0x00, 0x00, low byte first.
        byte[] uint32LittleEndian = new byte[4];
        for (int i = 0; i < uint32LittleEndian.length; i++) {
            uint32LittleEndian[i] = (byte)(command & 0xff);
            command >>= 8;
        }
        // The update order fixes the token: tag first, then the id, then the command bytes passed
        // to doFinal.
        hmac.update(tag);
        hmac.update(disksPair.getId().getBytes());
        token = hmac.doFinal(uint32LittleEndian);
        try {
            if (null != token) {
                disksPair.setToken(ByteString.copyFrom(token));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

	// Reads the target backup and reports whether the disk (or folder) is empty in its recovery point.
    protected boolean isZeroDeltaDisk(JobTicket ticket, ExecutionState<?> state, DiskState disk) {
        // Any ActionException during the read is logged as a warning, and the disk then counts as
        // not zero-delta.
        try {
            // Without a target backup there is nothing to read, so the disk is not zero-delta.
            if (ticket.getTargetBackup() == null) {
                return false;
            }
            PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                    ticket,
                    state,
                    ticket.getTargetTransporter(),
                    ticket.getTargetRepository(),
                    ticket.getTargetBackup(),
                    state.getRecoveryPoint());
            BackupSessionHandler handler = new BackupSessionHandler(request.getId());
            new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                    .setConnectRetryInterval(60 * 1000, 300 * 1000).setIdleTimeout(300)
                    .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
            if (ticket.isFolderBased()) {
                // Entries are matched by UUID. A folder or disk missing from the backup yields
                // false; one present with null or empty content yields true.
                BackupSessionHandler.FolderHint folderHint = handler.getFolders().get(disk.getUuid());
                if (folderHint != null) {
                    return folderHint.getFolder() == null || folderHint.getFolder().isEmpty();
                }
            } else {
                BackupSessionHandler.DiskHint diskHint = handler.getDisksMap().get(disk.getUuid());
                if (diskHint == null) {
                    return false;
                }
                return diskHint.getDisk() == null || diskHint.getDisk().isEmpty();
            }
            return false;
        } catch (ActionException ignoreEx) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, ignoreEx);
        }
        return false;
    }

    /**
     * True only for the BACKUP command when an active full is configured or forced for this state.
     */
    protected boolean forceInitialRun(JobTicket ticket, ExecutionState<?> state, int command) {
        return command == PrimaryProtocolExtender.Command.BACKUP.getCode()
                && (ticket.isFullWithActiveBackup()
                || ticket.forceFullActiveBackup(state));
    }

    /**
     * Report creation of request to chain which might need cleanup after it handling
     * @param ticket source job ticket
     * @param cleanupRequestId request identifier which might need additional cleanup
     * @param transporterHostInfo transporter info to create proper dispatcher
     * @param request to parse on some failure
     */
    protected void reportPendingRecoveryPointCreation(JobTicket ticket,
                                                      String cleanupRequestId,
                                                      TransporterHostInfo transporterHostInfo,
                                                      PrimaryProtocol.Request.Builder request) {
        // The identifier ties this report to a later removal or obsolete report for the same id
        // under the PENDING_TRANSPORTER_REQUEST type. The request is stored in encoded form.
        ReportCreationRequest reportCreationRequest = new ReportCreationRequest()
                .setIdentifier(cleanupRequestId)
                .setObjectType(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST)
                .setTransporterHostInfo(transporterHostInfo)
                .setRequest(ProtobufRequestUtils.encodeRequest(request));
        ticket.getWatchdog().reportCreation(reportCreationRequest);
    }

    /**
     * Removes pending request creation. It means that request creation has success for that request
     *
     * @param ticket source job ticket
     * @param cleanupRequestId request identifier which might need additional cleanup
     */
    protected void reportPendingRecoveryPointRemoval(JobTicket ticket, String cleanupRequestId) {
        // Uses the same identifier and object type as the creation report so the watchdog can
        // match the two.
        ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
                .setIdentifier(cleanupRequestId)
                .setObjectType(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST));
    }

    /**
     * This method should be called if recovery operation already uploaded to transporter
     * and need to be cleaned up if by some reason it won't be done
     *
     * @param ticket source job ticket
     * @param cleanupRequestId request identifier to report as obsolete, ignored when null
     */
    protected void reportPendingRecoveryPointObsolete(JobTicket ticket, String cleanupRequestId) {
        if (cleanupRequestId != null) {
            ticket.getWatchdog().reportObsolete(
                    new ReportObsoleteRequest(PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST, cleanupRequestId));
        }
    }
}
