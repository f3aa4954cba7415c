package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.FileTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class DifferentialBaseHelper {

	private static final int FILE_TRANSFER_REQUEST_TIMEOUT = 300;
	private static final int BASE_HEADER_BUFFER_SIZE = 16000;
	private static final int BASE_TRANSFER_CHUNK_SIZE = 65536;     //64KB
	// Minimum assumed upload rate of the send path (controller node -> transporter node) for sizing
	// the differential base upload's idle timeout: 200 KB/s
	private static final long BASE_UPLOAD_MIN_RATE = 200000L;
	// Safety margin on top of the size based upload time
	private static final int BASE_UPLOAD_TIMEOUT_MARGIN = 60;
	// Upper bound for the sized upload idle timeout: a dead connection is still detected
	private static final int BASE_UPLOAD_MAX_IDLE_TIMEOUT = 7200;

	// Idle timeout (seconds) for streaming a base of contentSize bytes to the transporter node, derived from
	// BASE_UPLOAD_MIN_RATE and clamped to [FILE_TRANSFER_REQUEST_TIMEOUT, BASE_UPLOAD_MAX_IDLE_TIMEOUT]
	static int baseUploadIdleTimeout(final long contentSize) {
		if (contentSize <= 0L) {
			return DifferentialBaseHelper.FILE_TRANSFER_REQUEST_TIMEOUT;
		}

		final long timeoutSec = 1L + (contentSize - 1L) / DifferentialBaseHelper.BASE_UPLOAD_MIN_RATE
				+ DifferentialBaseHelper.BASE_UPLOAD_TIMEOUT_MARGIN;

		return (timeoutSec <= DifferentialBaseHelper.FILE_TRANSFER_REQUEST_TIMEOUT
				? DifferentialBaseHelper.FILE_TRANSFER_REQUEST_TIMEOUT
				: (int) Math.min(timeoutSec, (long) BASE_UPLOAD_MAX_IDLE_TIMEOUT));
	}

	/**
	 * Upload all disk bases for the mapped folders to transporter node, for active backup job
	 * Upload action determines current disks state objects
	 *
	 * @param ticket      Transporter node and job information
	 * @param state       Current job state
	 * @param transporter Transporter node information
	 */
	public static void SyncUpFolder(final JobTicket ticket,
	                                final ExecutionState<?> state,
	                                final Transporter transporter,
	                                final List<PrimaryProtocol.Request.FoldersPair> foldersMap) throws ActionException
	{
		final JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		if (JobConstants.DIFF_TRACKING_MODE.NONE == dtMode ||
				(state.isFirstRun() && false == state.isMappingCompleted())) {
			return;
		}

		if(ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
			return;
		}

		final ArrayList<String> bases = new ArrayList<>();

		if (!state.getCurrentDisksState().isEmpty()) {	// it is possible no disks were mapped yet
			for (final PrimaryProtocol.Request.FoldersPair mapping : foldersMap) {
				final DiskState.DiffBaseAction action = state
						.getCurrentDisksState()
						.values()
						.stream()
						.filter(diskState -> diskState.getTag() == mapping.getTag())
						.map(DiskState::getBaseAction)
						.findFirst()
						.orElse(DiskState.DiffBaseAction.NONE);
				if (DiskState.DiffBaseAction.USE == action) {
					bases.add(getBaseFile(ticket, mapping.getId()));
				}
			}

			if (!bases.isEmpty()) {
				SyncDisks(ticket, state, transporter, bases);
			}
		}
	}

	/**
	 * Upload the folder bases of the step to the transporter node, skipping the ones whose
	 * recorded parent differs from the current destination parent
	 *
	 * @param ticket      Transporter node and job information
	 * @param state       Current job state
	 * @param transporter Transporter node information
	 * @return the base files the step must not use
	 */
	public static Set<String> SyncUpFolderInStep(final JobTicket ticket,
	                                             final ExecutionState<?> state,
	                                             final Transporter transporter,
	                                             final List<PrimaryProtocol.Request.FoldersPair> foldersMap) throws ActionException
	{
		final JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		if (JobConstants.DIFF_TRACKING_MODE.NONE == dtMode ||
				(state.isFirstRun() && false == state.isMappingCompleted())) {
			return new HashSet<>();
		}

		if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
			return new HashSet<>();
		}

		if (state.getCurrentDisksState().isEmpty()) {	// it is possible no disks were mapped yet
			return new HashSet<>();
		}

		final ArrayList<String> bases = new ArrayList<>();
		final Set<String> parented = new HashSet<>();
		final Set<String> stale = StaleFolderParents(ticket, state, foldersMap);
		for (final PrimaryProtocol.Request.FoldersPair mapping : foldersMap) {
			if (DiskState.DiffBaseAction.USE == actionOf(state, mapping)) {
				final String baseFile = getBaseFile(ticket, mapping.getId());
				if (stale.contains(baseFile)) {
					continue;
				}
				if (mapping.hasDstParent() && !mapping.getDstParent().isEmpty()) {
					parented.add(baseFile);
				}
				bases.add(baseFile);
			}
		}

		if (!bases.isEmpty()) {
			// Folders with a destination parent are strict only when local storage keeps their parent records
			stale.addAll(syncDisks(ticket, state, transporter, bases,
					Objects.nonNull(PluginInfoService.getService().getPluginLocalStorage())
							? parented
							: Collections.<String>emptySet()));
		}
		return stale;
	}

	/**
	 * Records the dstParent a folder base was built for, next to the base in local
	 * storage, best effort.
	 *
	 * @param parent the destination parent, null or empty when the recipient was not resolved
	 */
	public static boolean RecordFolderParent(final JobTicket ticket, final String baseId, final String parent) {
		if (Objects.isNull(baseId) || baseId.isEmpty() || Objects.isNull(PluginInfoService.getService().getPluginLocalStorage())) {
			return false;
		}

		try {
			final Path parentFile = Paths.get(FileUtils.localStorageFilePath(getParentFile(getBaseFile(ticket, baseId))));

			// Write and fsync the file itself, then fsync the directory so that both the data and the new name of a
			// freshly created file survive a crash
			try (final FileChannel writer = FileChannel.open(parentFile,
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
				writer.write(ByteBuffer.wrap((Objects.nonNull(parent) ? parent : "").getBytes(StandardCharsets.UTF_8)));
				writer.force(true);
			}
			return FileUtils.forceDirectory(parentFile.getParent());
		} catch (ActionException | IOException ex) {
			PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
					"Failed to record the parent of differential base " + baseId, ex);
			return false;
		}
	}

	/**
	 * Best effort invalidation, reduced to recording the absent state. See RecordFolderParent.
	 */
	public static boolean InvalidateFolderParent(final JobTicket ticket, final String baseId) {
		return RecordFolderParent(ticket, baseId, null);
	}

	/**
	 * Folder bases whose recorded parent differs from the current dstParent would map
	 * different destinations across runs, so they are not used. An absent record is
	 * not stale, a readable empty or unreadable record is stale. No storage at all
	 * is inconclusive and not stale.
	 */
	public static Set<String> StaleFolderParents(final JobTicket ticket,
	                                             final ExecutionState<?> state,
	                                             final List<PrimaryProtocol.Request.FoldersPair> foldersMap) {
		final Set<String> stale = new HashSet<>();
		for (final PrimaryProtocol.Request.FoldersPair mapping : foldersMap) {
			if (mapping.hasDstParent() && !mapping.getDstParent().isEmpty() && DiskState.DiffBaseAction.USE == actionOf(state, mapping)) {
				final String baseFile = getBaseFile(ticket, mapping.getId());
				final String recorded = recordedFolderParent(baseFile);
				// Inconclusive reads (null) are accepted
				if (Objects.nonNull(recorded) && !recorded.equals(mapping.getDstParent())) {
					stale.add(baseFile);
				}
			}
		}
		return stale;
	}

	/**
	 * Reads the parent recorded for a folder base's file path (already resolved, the
	 * caller maps it through getBaseFile), returning null when storage or the record
	 * does not exist, the empty string when the record can not be read, so the caller
	 * can tell absent from unhealthy.
	 */
	public static String recordedFolderParent(final String baseFile) {
		if (Objects.isNull(PluginInfoService.getService().getPluginLocalStorage())) {
			return null;
		}

		try {
			final Path parentFile = Paths.get(FileUtils.localStorageFilePath(getParentFile(baseFile)));

			return new String(Files.readAllBytes(parentFile), StandardCharsets.UTF_8);
		} catch (NoSuchFileException ex) {
			// A base never recorded is the first run state, not an unhealthy record
			return null;
		} catch (ActionException | IOException ex) {
			return "";
		}
	}

	private static DiskState.DiffBaseAction actionOf(final ExecutionState<?> state,
	                                                 final PrimaryProtocol.Request.FoldersPair mapping) {
		return state.getCurrentDisksState()
				.values()
				.stream()
				.filter(diskState -> diskState.getTag() == mapping.getTag())
				.map(DiskState::getBaseAction)
				.findFirst()
				.orElse(DiskState.DiffBaseAction.NONE);
	}

	private static String getParentFile(final String baseFile) {
		return baseFile + ".parent";
	}

	/**
	 * Upload all disk bases to transporter node, for incremental or change tracking backup job
	 * Upload action determines current disks state objects
	 *
	 * @param ticket      Transporter node and job information
	 * @param state       Current job state
	 * @param transporter Transporter node information
	 */
	public static void SyncUp(final JobTicket ticket,
	                          final ExecutionState<?> state,
	                          final Transporter transporter,
	                          final List<PrimaryProtocol.Request.DisksPair> disksMap) throws ActionException
	{
		final JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		if (JobConstants.DIFF_TRACKING_MODE.NONE == dtMode ||
				(state.isFirstRun() && false == state.isMappingCompleted())) {
			return;
		}

		if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
			return;
		}

		final ArrayList<String> disks = new ArrayList<>();

		if (!state.getCurrentDisksState().isEmpty()) {	// it is possible no disks were mapped yet
			for (final PrimaryProtocol.Request.DisksPair mapping : disksMap) {
				final DiskState.DiffBaseAction action = state
						.getCurrentDisksState()
						.values()
						.stream()
						.filter(diskState -> diskState.getTag() == mapping.getTag())
						.map(DiskState::getBaseAction)
						.findFirst()
						.orElse(DiskState.DiffBaseAction.NONE);

				if (DiskState.DiffBaseAction.USE == action) {		// don't upload empty or rebuild
					disks.add(mapping.getId());
				}
			}

			if (!disks.isEmpty()) {
				SyncDisks(ticket, state, transporter, disks);
			}
		}
	}

	/**
	 * Upload the match base (map) files for the selected disks, if needed,
	 * i.e. do not sync up to the transporter node the matching baseIds that are already there
	 *
	 * @param ticket      Transporter node and job information
	 * @param state       Current job state
	 * @param transporter Transporter node information
	 * @param disks       Disk identifiers to synchronize
	 */
	public static void SyncDisks(final JobTicket ticket,
	                             final ExecutionState<?> state,
	                             final Transporter transporter,
	                             final ArrayList<String> disks) throws ActionException
	{
		syncDisks(ticket, state, transporter, disks, Collections.emptySet());
	}

	/**
	 * Worker behind the sync ups. Strict bases that can not be read or uploaded are
	 * returned instead of degrading the job to full backup; a failed check of the
	 * bases throws when any strict base is listed locally. Failures of the other
	 * bases post the degraded to full event once.
	 *
	 * @return the strict base files that were not synchronized
	 */
	private static Set<String> syncDisks(final JobTicket ticket,
	                                     final ExecutionState<?> state,
	                                     final Transporter transporter,
	                                     final ArrayList<String> disks,
	                                     final Set<String> strictDisks) throws ActionException
	{
		final Set<String> degradedFiles = new HashSet<>();
		final File[] files = FileUtils.enumerate(disks);

		// Selected bases absent from local storage can not be checked: strict ones
		// fail, the others degrade to full
		final Set<String> existing = new HashSet<>();
		for (final File existingFile : null != files ? files : new File[0]) {
			existing.add(existingFile.getName());
		}
		boolean gate = false;
		for (final String missing : disks) {
			if (!existing.contains(missing)) {
				if (strictDisks.contains(missing)) {
					degradedFiles.add(missing);
				}
				else {
					gate = true;
				}
			}
		}

		if (null == files || 0 == files.length) {
			if (ticket.isBackupCopyJob() && Objects.nonNull(ticket.getBackupEncryptionInfo())) {
				return degradedFiles;
			}

			if (gate) {
				ticket.getEvent().create(NotificationService.ID.diff1).post();
			}

			return degradedFiles;
		}

		boolean reported = false;
		if (gate) {
			ticket.getEvent().create(NotificationService.ID.diff1).post();
			reported = true;
		}
		final PrimaryProtocol.Request.Builder newRequest = PrimaryProtocol.Request.newBuilder();
		newRequest.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());
		newRequest.setCommand(PrimaryProtocolExtender.Command.CHECK_BASES.getCode());

		ReadableByteChannel inFile = null;
		final ByteBuffer headerBuffer = ByteBuffer.allocate(DifferentialBaseHelper.BASE_HEADER_BUFFER_SIZE);
		final ByteBuffer chunkBuffer = ByteBuffer.allocate(DifferentialBaseHelper.BASE_TRANSFER_CHUNK_SIZE);
		final PrimaryProtocol.FileHint.Builder  fileHeaderBuilder = PrimaryProtocol.FileHint.newBuilder();
		for (int i = 0; i < files.length; i++) {
			try {
				inFile = FileUtils.readChannel(files[i].getPath(), true);
				inFile.read(headerBuffer);
				headerBuffer.flip();
				fileHeaderBuilder.mergeFrom(CodedInputStream.newInstance(headerBuffer));
				fileHeaderBuilder.setId(files[i].getName());
				newRequest.addFiles(fileHeaderBuilder);
				// Preparing buffers for the next files
				fileHeaderBuilder.clear();
				headerBuffer.clear();
			} catch (ActionException | IOException ex) {
				// We assume that the file does not exist on the disk anymore and continue by ignoring the file
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping differential base: " + files[i].getName(), ex);
			} finally {
				try {
					if (null != inFile) {
						inFile.close();
					}
					inFile = null;
				} catch (IOException ex) {
					PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ex);
					inFile = null;
				}
				headerBuffer.clear();
				fileHeaderBuilder.clear();
			}
		}

		if (0 == newRequest.getFilesCount()) {
			// Every listed file failed to read locally: strict selections fail, the
			// others degrade to full
			for (final File lost : files) {
				if (strictDisks.contains(lost.getName())) {
					degradedFiles.add(lost.getName());
				}
			}
			if (degradedFiles.size() < files.length && !reported) {
				ticket.getEvent().create(NotificationService.ID.diff1).post();
			}
			return degradedFiles;
		}

		// Files the transporter node reported as up to date against its local copy
		final ArrayList<String> verified = new ArrayList<>();
		try {
			// Physical backup jobs pass their direct connect proxy info to the transporter
			if (ticket.getJob() instanceof PhysicalBackupJob) {
				TransporterHostProxyInfo transporterHostProxyInfo =
						((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();

				if (Objects.nonNull(transporterHostProxyInfo)) {
					transporter.getInfo().setTransporterHostProxyInfo(transporterHostProxyInfo);
				}

			}
			new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(newRequest.getId()) {
				@Override
				public void completed(final PrimaryProtocol.Status data) throws ActionException {
					super.completed(data);
					for (int i = 0; i < data.getFilesCount(); ++i) {
						verified.add(data.getFiles(i).getId());
					}
				}
			})
				.setConnectRetries(3)
				.setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
				.setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
				.send(transporter, newRequest, ticket.getStopToken());
		}
		catch (final StoppedActionException ex) {
			throw ex;
		}
		catch (final ActionException ex) {
			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to check differential bases", ex);
			for (final File each : files) {
				if (strictDisks.contains(each.getName())) {
					// not verified: strict bases must not be used
					throw ex;
				}
			}
			if (!reported) {
				ticket.getEvent().create(NotificationService.ID.diff1).post();
			}
			return degradedFiles;
		}

		for (int i = 0; i < files.length; ++i) {
			if (verified.contains(files[i].getName())) {
				continue;
			}

			// Build the write request for the base
			newRequest.clear();
			newRequest.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());
			newRequest.setCommand(PrimaryProtocolExtender.Command.WRITE_BASE.getCode());
			try {
				inFile = FileUtils.readChannel(files[i].getPath(), true);
				inFile.read(headerBuffer);
				try {
					inFile.close();
					inFile = null;
				} catch (IOException ex) {
					PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ex);
					inFile = null;
				}

				headerBuffer.flip();	//because we want to read data
				fileHeaderBuilder.mergeFrom(CodedInputStream.newInstance(headerBuffer));
				fileHeaderBuilder.setId(files[i].getName());
				newRequest.addFiles(fileHeaderBuilder);

				try {
					// Reusing predefined buffers
					headerBuffer.clear();
					chunkBuffer.clear();

					final String binaryFile = StringUtils.generateBaseBinaryName(files[i].getPath());

					// The idle timeout is sized by the length of the base body
					final File binaryFileHandler = new File(binaryFile);

					int idleTimeout = DifferentialBaseHelper.baseUploadIdleTimeout(binaryFileHandler.length());
					inFile = FileUtils.readChannel(binaryFile, true);

					final ReadableByteChannel content = inFile;
					final IOException[] readError = new IOException[1];
					new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(newRequest.getId()) {
						@Override
						public boolean nextRequestChunk(final PrimaryProtocol.Request.Builder requestBuilder) {
							int readBytes = 0;

							try {
								readBytes = content.read(chunkBuffer);
							} catch (IOException ex) {
								// a read failure ends the transfer and is reported after it
								readError[0] = ex;
								return false;
							}

							if (readBytes <= 0) {
								// no data read, stop sending requests
								return false;
							}

							requestBuilder.clearFiles();
							requestBuilder.setBlock(ByteString.copyFrom(chunkBuffer.array(), 0, readBytes));
							chunkBuffer.clear();
							return true;
						}
					})
						.setConnectRetries(1)
						.setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
						.setIdleTimeout(idleTimeout)
						.send(transporter, newRequest, ticket.getStopToken());
					if (null != readError[0]) {
						throw readError[0];
					}
				} catch (final StoppedActionException ex) {
					throw ex;
				} catch (final ActionException ex) {
					FileInputStream fistream = null;
					try {
						// Preparing the input stream
						fistream = new FileInputStream(files[i]);
						fileHeaderBuilder.clear();
						fileHeaderBuilder.mergeFrom(fistream);

						if (!fileHeaderBuilder.hasContent()) {
							PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to send differential base: " + files[i].getName());
							if (strictDisks.contains(files[i].getName())) {
								degradedFiles.add(files[i].getName());
							}
							else if (!reported) {
								reported = true;
								ticket.getEvent().create(NotificationService.ID.diff1).post();
							}
							continue;
						}
					} finally {
						try {
							if (null != fistream) {
								fistream.close();
							}
						} catch (IOException ex2) {
							PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ex2);
						}
						fistream = null;
					}

					final byte[] requestData = fileHeaderBuilder.getContent().toByteArray();
					new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(newRequest.getId()) {
						private int position = 0;

						@Override
						public boolean nextRequestChunk(final PrimaryProtocol.Request.Builder requestBuilder) {
							if (position >= requestData.length) {
								return false;
							}

							int readBytes = headerBuffer.capacity();
							if (position + readBytes > requestData.length) {
								readBytes = requestData.length - position;
							}

							requestBuilder.clearFiles();
							requestBuilder.setBlock(ByteString.copyFrom(requestData, position, readBytes));
							position += readBytes;
							return true;
						}
					})
							.setConnectRetries(3)
							.setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
							.setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
							.send(transporter, newRequest, ticket.getStopToken());
				}
			}
			catch (final StoppedActionException ex) {
				throw ex;
			}
			catch (final ActionException | IOException ex) {
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to send differential base: " + files[i].getName(), ex);
				if (strictDisks.contains(files[i].getName())) {
					degradedFiles.add(files[i].getName());
				}
				else if (!reported) {
					reported = true;
					ticket.getEvent().create(NotificationService.ID.diff1).post();
				}
			}
			finally {
				if (null != inFile) {
					try {
						inFile.close();
					}
					catch (final IOException ex) {
						PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel",ex);
					}
					inFile = null;
				}
				fileHeaderBuilder.clear();
				headerBuffer.clear();
				chunkBuffer.clear();
			}
		}

		return degradedFiles;
	}


	/**
	 * Download all bases of all disks.
	 * Download action determines current disks state objects
	 *
	 * @param ticket      Transporter node and job information
	 * @param state       Current job state
	 * @param transporter Transporter node information
	 * @param rebuiltOnly Whether to download only disks that were fully rebuilt
	 */
	public static void SyncDown(final JobTicket ticket,
	                            final ExecutionState<?> state,
	                            final Transporter transporter,
	                            final boolean rebuiltOnly) throws ActionException {
		SyncDown(ticket, state, transporter, rebuiltOnly, true, new HashSet<>());
	}

	/**
	 * Downloads and installs the bases of the fully rebuilt disks, returning
	 * every base that ended up installed
	 */
	public static Set<String> SyncDownRebuilt(final JobTicket ticket,
	                                          final ExecutionState<?> state,
	                                          final Transporter transporter) throws ActionException {
		final Set<String> installed = new HashSet<>();
		SyncDown(ticket, state, transporter, true, true, installed);
		return installed;
	}

	/**
	 * Downloads the bases like `SyncDown`, but does not commit them: they are
	 * committed or discarded later by `SyncFinalize` depending on the job result.
	 */
	public static void SyncDownNoCommit(final JobTicket ticket,
	                                    final ExecutionState<?> state,
	                                    final Transporter transporter) throws ActionException {
		SyncDown(ticket, state, transporter, false, false, new HashSet<>());
	}

	/**
	 * Downloads the bases the step used from the transporter node into local storage.
	 *
	 * @param pinned collects the bases whose recorded parent could not be invalidated;
	 *               they are not downloaded
	 * @return the base files that could not be installed into local storage
	 */
	public static Set<String> SyncDownInStep(final JobTicket ticket,
	                                         final ExecutionState<?> state,
	                                         final Transporter transporter,
	                                         final Set<String> pinned) {
		final Set<String> uninstalled = new HashSet<>();

		// Nothing to download when bases are off or there is no local storage
		if (JobConstants.DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state)
				|| Objects.isNull(PluginInfoService.getService().getPluginLocalStorage())) {
			return uninstalled;
		}

		final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
		for (final String baseFile : inStepBaseFiles(ticket, state)) {
			request.clear()
					.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
					.setCommand(PrimaryProtocolExtender.Command.READ_BASE.getCode())
					.addFiles(PrimaryProtocol.FileHint.newBuilder().setId(baseFile));

			// The recorded parent must be invalidated before the base is replaced
			if (!DifferentialBaseHelper.InvalidateFolderParent(ticket, baseFile)) {
				pinned.add(baseFile);
				continue;
			}

			final FileTransferSessionHandler fileTransferSessionHandler = new FileTransferSessionHandler(request.getId(), baseFile, true);
			try {
				new RemoteConnection(ticket.getUuid(), fileTransferSessionHandler)
						.setConnectRetries(3)
						.setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
						.setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
						.send(transporter, request, null);
			} catch (final ActionException ex) {
				PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to download differential base : " + baseFile, ex);
			}
			if (!fileTransferSessionHandler.isInstalled()) {
				uninstalled.add(baseFile);
			}
		}
		return uninstalled;
	}

	// Local base files of the processed disks that used their base in this run
	static List<String> inStepBaseFiles(final JobTicket ticket, final ExecutionState<?> state) {
		final List<String> baseFiles = new ArrayList<>();
		for (final DiskState diskState : state.getCurrentDisksState().values()) {
			final String baseId = diskState.getOriginalBaseId();
			if (false == diskState.shouldSkip() && diskState.isProcessed()
					&& DiskState.DiffBaseAction.USE == diskState.getBaseAction()
					&& Objects.nonNull(baseId) && !baseId.isEmpty()) {
				baseFiles.add(getBaseFile(ticket, baseId));
			}
		}
		return baseFiles;
	}

	private static void SyncDown(final JobTicket ticket,
	                             final ExecutionState<?> state,
	                             final Transporter transporter,
	                             final boolean rebuiltOnly,
	                             final boolean commit,
	                             final Set<String> installed) throws ActionException {
		final JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		if (JobConstants.DIFF_TRACKING_MODE.NONE == dtMode || state.getCurrentDisksState().isEmpty()) {
			return;	// bases are turned off or no disks were mapped
		}

		final ArrayList<String> disks = new ArrayList<>();
		for (DiskState diskState: state.getCurrentDisksState().values()) {
			if (diskState.shouldSkip()) {
				continue;
			}

			if (rebuiltOnly) {
				if (DiskState.DiffBaseAction.REBUILD == diskState.getBaseAction()) {
					disks.add(getBaseFile(ticket, diskState.getBaseId()));
				}
			} else if (diskState.hasChanges() && DiskState.DiffBaseAction.USE == diskState.getBaseAction()) {
				disks.add(getBaseFile(ticket, diskState.getBaseId()));
			}
		}

		if (disks.isEmpty()) {
			return;
		}

		// Refuse to start download which are not going to be saved
		if (Objects.isNull(PluginInfoService.getService().getPluginLocalStorage())) {
			return;
		}

		for (int i = 0; i < disks.size(); ++i) {
			final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
					.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex()).setCommand(PrimaryProtocolExtender.Command.READ_BASE.getCode());
			FileTransferSessionHandler fileTransferSessionHandler = new FileTransferSessionHandler(request.getId(), disks.get(i), commit);
			try {
				request.addFiles(PrimaryProtocol.FileHint.newBuilder().setId(disks.get(i)));
				new RemoteConnection(ticket.getUuid(), fileTransferSessionHandler)
					.setConnectRetries(3)
					.setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
					.setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
					.send(transporter, request, null);
			} catch (final ActionException ex) {
				PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to download differential base : " + disks.get(i), ex);
				continue;
			}
			if (fileTransferSessionHandler.isInstalled()) {
				installed.add(disks.get(i));
			}
		}
	}

	/**
	 * Locally commits all synchronized, temporarily downloaded differential bases.
	 * Rollbacks all of them if the job didn't complete successfully.
	 *
	 * @param ticket  Transporter node and job information
	 * @param state   Current job state
	 * @param success Whether the job was successful or not
	 */
	public static void SyncFinalize(final JobTicket ticket,
	                                final ExecutionState<?> state,
	                                final boolean success) throws ActionException {
		final JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		if (JobConstants.DIFF_TRACKING_MODE.NONE == dtMode || state.getCurrentDisksState().isEmpty()) {
			return;	// bases are turned off or no disks were mapped
		}

		for (DiskState diskState: state.getCurrentDisksState().values()) {
			if (diskState.shouldSkip()) {
				continue;
			}

			if (diskState.hasChanges() && DiskState.DiffBaseAction.USE == diskState.getBaseAction()) {
				final String baseFile = getBaseFile(ticket, diskState.getBaseId());
				if (success) {
					FileTransferSessionHandler.commitTempBase(baseFile);
				} else {
					FileTransferSessionHandler.discardTempBase(baseFile);
				}
			}
		}
	}

	/**
	 * Deletes a base from the transporter node and on controller node
	 *
	 * @param baseId      Disk or folder base identifier to remove
	 * @param ticket      Transporter node and job information
	 * @param state       Current job state
	 * @param transporter Transporter node information
	 */
	public static void Cleanup(final String baseId,
	                           final JobTicket ticket,
	                           final ExecutionState<?> state,
	                           final Transporter transporter) throws ActionException
	{
		final String baseFile = getBaseFile(ticket, baseId);
		FileUtils.delete(baseFile);
		FileUtils.delete(StringUtils.generateBaseBinaryName(baseFile));

		if (null != transporter) {
			final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
					.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
					.setCommand(PrimaryProtocolExtender.Command.DELETE_BASES.getCode())
					.addFiles(PrimaryProtocol.FileHint.newBuilder().setId(baseFile));
			try {
				new RemoteConnection(Objects.nonNull(ticket) ? ticket.getUuid() : UUID.randomUUID().toString(), new ExtendedIoHandler(request.getId()))
					.setConnectRetries(3)
					.setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
					.setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
					.send(transporter, request, null);
			} catch (final ActionException ex) {
				if (ex.getReason().isTransporterTrustIssue()) {
					throw ex;
				}
				PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to delete differential base", ex);
			}
		}
	}

	/**
	 * Deletes all bases from the provided list from transporter node and controller node
	 *
	 * @param baseIds     Disks or folders base identifiers to remove
	 * @param ticket      Transporter node and job information
	 * @param state       Current job state
	 * @param transporter Transporter node information
	 */
	public static void Cleanup(final List<String> baseIds,
	                           final JobTicket ticket,
	                           final ExecutionState<?> state,
	                           final Transporter transporter) throws ActionException
	{
		final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
				.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
				.setCommand(PrimaryProtocolExtender.Command.DELETE_BASES.getCode());
		for (final String baseId: baseIds) {
			final String baseFile = getBaseFile(ticket, baseId);
			FileUtils.delete(baseFile);
			FileUtils.delete(StringUtils.generateBaseBinaryName(baseFile));
			request.addFiles(PrimaryProtocol.FileHint.newBuilder().setId(baseFile));
		}

		if (null != transporter) {
			try {
				new RemoteConnection(Objects.nonNull(ticket) ? ticket.getUuid() : UUID.randomUUID().toString(), new ExtendedIoHandler(request.getId()))
					.setConnectRetries(3)
					.setWriteTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
					.setIdleTimeout(FILE_TRANSFER_REQUEST_TIMEOUT)
					.send(transporter, request, null);
			} catch (final ActionException ex) {
				if (ex.getReason().isTransporterTrustIssue()) {
					throw ex;
				}
				PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to delete differential base", ex);
			}
		}
	}

	public static void Cleanup(final List<String> baseFilePaths) {
		for (String baseFilePath: baseFilePaths) {
			FileUtils.delete(baseFilePath);
			FileUtils.delete(StringUtils.generateBaseBinaryName(baseFilePath));
			FileUtils.delete(getParentFile(baseFilePath));
		}
	}

	/**
	 * Disk state change for mapping policy step job
	 *
	 * @param ticket   Transporter node and job information
	 * @param state    Current job state
	 * @param diskState instance of current disk
	 * @param dtMode changed tracking mode of the job
	 */
	public static void handleBaseActionForMappingRunDiskForBackup(
			final JobTicket ticket,
			final ExecutionState<?> state,
			final DiskState diskState,
			final JobConstants.DIFF_TRACKING_MODE dtMode
	)
	{
		if (null == diskState.getTargetBase() || diskState.getTargetBase().isEmpty()) {
			// No target base recorded for this disk
			if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
				diskState.setBaseAction(DiskState.DiffBaseAction.USE);
			}
			return;
		}

		if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
			// Full with active on current run: clear the target base
			diskState.setTargetBase(null);

			if(JobConstants.DIFF_TRACKING_MODE.NONE != dtMode && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
				diskState.setBaseAction(DiskState.DiffBaseAction.USE);
			}

		} else if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode) {
			diskState.setBaseAction(DiskState.DiffBaseAction.REBUILD);
		}
	}

	/**
	 * Disk state change for previous run policy step job
	 *
	 * @param ticket   Transporter node and job information
	 * @param state    Current job state
	 * @param activeDiskState instance of current disk
	 * @param dtMode changed tracking mode of the job
	 * @param prevDiskState instance of previous run disk state
	 */
	public static void handleBaseActionForPreviousRunDiskForBackup(
			final JobTicket ticket,
			final ExecutionState<?> state,
			final DiskState activeDiskState,
			final JobConstants.DIFF_TRACKING_MODE dtMode,
			final DiskState prevDiskState
	)
	{

		// Inherit the base action from the previous run (by default)
		activeDiskState.setBaseAction(prevDiskState.getBaseAction());

		if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
			// Full with active on current run: discard previous TargetBase
			activeDiskState.setTargetBase(null);

			// Plus correct baseAction if needed
			if(JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == dtMode || JobConstants.DIFF_TRACKING_MODE.PROPRIETARY == dtMode) {
				if (activeDiskState.getBaseAction() == DiskState.DiffBaseAction.NONE) {
					activeDiskState.setBaseAction(DiskState.DiffBaseAction.USE);
				}
			} else if(JobConstants.DIFF_TRACKING_MODE.NONE == dtMode || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == dtMode) {
				// No base map used
				if (activeDiskState.getBaseAction() == DiskState.DiffBaseAction.USE) {
					activeDiskState.setBaseAction(DiskState.DiffBaseAction.DISCARD);
				}
			}
		} else {
			// Normal run: keep the previous base
			activeDiskState.setBaseId(prevDiskState.getBaseId());

			// Plus correct baseAction if needed
			if(JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == dtMode || JobConstants.DIFF_TRACKING_MODE.PROPRIETARY == dtMode) {
				// Rebuild when there is no base action or the base file can not be used
				if (activeDiskState.getBaseAction() == DiskState.DiffBaseAction.NONE || !state.canUseBaseFile()) {
					activeDiskState.setBaseAction(DiskState.DiffBaseAction.REBUILD);
				}
			} else if(JobConstants.DIFF_TRACKING_MODE.NONE == dtMode || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == dtMode) {
				// No base map used
				if (activeDiskState.getBaseAction() == DiskState.DiffBaseAction.USE) {
					activeDiskState.setBaseAction(DiskState.DiffBaseAction.DISCARD);
				}
			}
		}

	}


	/**
	 * Disk state change for previous run policy step job for replication
	 *
	 * @param ticket   Transporter node and job information
	 * @param state    Current job state
	 * @param diskState instance of current disk
	 * @param dtMode changed tracking mode of the job
	 * @param prevDiskState instance of previous run disk state
	 */
	public static void handleBaseActionForPreviousRunDiskForReplication(
			final JobTicket ticket,
			final ExecutionState<?> state,
			final DiskState diskState,
			final JobConstants.DIFF_TRACKING_MODE dtMode,
			final DiskState prevDiskState
	)
	{
		// Inherit the base from the previous run (by default)
		diskState.setBaseId(prevDiskState.getBaseId());
		diskState.setBaseAction(prevDiskState.getBaseAction());

		// Correct baseAction if needed
		if(JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == dtMode || JobConstants.DIFF_TRACKING_MODE.PROPRIETARY == dtMode) {
			// Rebuild when there is no base action or the base file can not be used
			if (diskState.getBaseAction() == DiskState.DiffBaseAction.NONE || !state.canUseBaseFile()) {
				diskState.setBaseAction(DiskState.DiffBaseAction.REBUILD);
			}
		} else if(JobConstants.DIFF_TRACKING_MODE.NONE == dtMode || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == dtMode) {
			// No base map used
			if (diskState.getBaseAction() == DiskState.DiffBaseAction.USE) {
				diskState.setBaseAction(DiskState.DiffBaseAction.DISCARD);
			}
		}
	}


	private static String getBaseFile(final JobTicket ticket, String baseId) {
		return baseId;
	}

}
