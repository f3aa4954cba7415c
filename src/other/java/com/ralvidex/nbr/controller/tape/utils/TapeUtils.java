/*
 * Translates between the tape plugin's model objects and the remote primary protocol, and
 * classifies tape failures. Status replies become cartridge models through parseCartridge, which
 * reads write protection from isWriteProtected. Library and drive identifiers or backup locations
 * become TapeEndpoint builders; a slot or drive target is packed into the endpoint's object
 * reference by slotToInt or driveToInt. The argument checks log through the plugin info service
 * and then throw TapeException. The hint builders feed setExceptionID and setExceptionIDToTarget,
 * which attach notification events to exceptions. storeServiceObject builds a STORE_OBJECT request
 * and sends it over a RemoteConnection. No state is shared between calls.
 */
package com.ralvidex.nbr.controller.tape.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.NotificationService.JOB_ROLE;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.TapeHint;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants.REASON;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_COMPRESSION;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_CONTENT;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_SLOT_TYPE;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AbstractDriveRequest;
import com.company.product.api.plugin.features.tape.library.call.AbstractLibraryRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.state.CartridgeConstants.CartridgeGeneration;

import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.UUID;

/**
 * Stateless helper class whose members are all static, so no instance is needed and calls may come
 * in any order.
 */
public class TapeUtils {

	/**
	 * Chooses the cartridge content from the status error code. With no error, the repository
	 * reference becomes the previous UUID and the repository id becomes the UUID, and content is
	 * SUPPORTED. Each known error code maps to a fixed content value with both identifier UUIDs
	 * null. Any other error code returns null, so callers must handle a null cartridge.
	 */
	public static PluginTapeCartridge parseCartridge(final PrimaryProtocol.Status status) {

		// Built on each call and reused by every error branch below, so every error result carries
		// an identifier whose UUIDs are both null rather than a null identifier.
		final PluginTapeCartridgeIdentifier nullInitializedCartridgeIdent = new PluginTapeCartridgeIdentifier().setPreviousUuid(null).setUuid(null);

		if (false == status.hasError()) {
			return new PluginTapeCartridge()
			.setIdentifier(new PluginTapeCartridgeIdentifier().setPreviousUuid(status.getRepository().getReference()).setUuid(status.getRepository().getId()))
			.setAccessType(isWriteProtected(status))
			.setContent(TAPE_CARTRIDGE_CONTENT.SUPPORTED)
			.setSupportedState(null)
			.setCapacity(status.getRepository().getCapacity())
			.setFreeSpace(status.getRepository().getFree());
		} else {
			// A cartridge with no data detected is reported as EMPTY, but it still carries the
			// capacity and free space read from the repository part of the status.
			if (PrimaryProtocolExtender.ErrorCode.NO_DATA_DETECTED.equals(status.getError())) {

				return new PluginTapeCartridge()
				.setIdentifier(nullInitializedCartridgeIdent)
				.setAccessType(isWriteProtected(status))
				.setContent(null)
				.setContent(TAPE_CARTRIDGE_CONTENT.EMPTY)
				.setCapacity(status.getRepository().getCapacity())
				.setFreeSpace(status.getRepository().getFree());

			} else if (PrimaryProtocolExtender.ErrorCode.DEVICE_IO_ERROR.equals(status.getError())) {

				// Device I/O errors give ALIEN content without capacity or free space, the same
				// result as a bad tape format.
				return new PluginTapeCartridge()
				.setIdentifier(nullInitializedCartridgeIdent)
				.setAccessType(isWriteProtected(status))
				.setContent(null)
				.setContent(TAPE_CARTRIDGE_CONTENT.ALIEN);

			} else if (PrimaryProtocolExtender.ErrorCode.TAPE_BAD_FORMAT.equals(status.getError())) {

				return new PluginTapeCartridge()
				.setIdentifier(nullInitializedCartridgeIdent)
				.setAccessType(isWriteProtected(status))
				.setContent(null)
				.setContent(TAPE_CARTRIDGE_CONTENT.ALIEN);

			} else if (PrimaryProtocolExtender.ErrorCode.TAPE_DRIVE_EMPTY.equals(status.getError())) {

				// With no cartridge in the drive, both access type and content are null, and
				// isWriteProtected is not consulted.
				return new PluginTapeCartridge()
				.setIdentifier(nullInitializedCartridgeIdent)
				.setContent(null)
				.setAccessType(null)
				.setContent(null);

			} else if (PrimaryProtocolExtender.ErrorCode.UNSUPPORTED_BLOCKSIZE.equals(status.getError())) {

				// An unsupported block size gives UNKNOWN content rather than ALIEN.
				return new PluginTapeCartridge()
				.setIdentifier(nullInitializedCartridgeIdent)
				.setAccessType(isWriteProtected(status))
				.setContent(null)
				.setContent(TAPE_CARTRIDGE_CONTENT.UNKNOWN);

			} else {
				// Error codes not listed above give no cartridge at all.
				return null;
			}
		}
	}

	/**
	 * Reads the cartridge flags only when the status lists exactly one standalone tape entry. A
	 * flags value of exactly 1 gives READ_ONLY. A null list, two entries, or flags 0, 2 or 3 all
	 * fall through to RW, because the test is equality and not a bit test.
	 */
	public static TAPE_CARTRIDGE_ACCESS_TYPE isWriteProtected(final PrimaryProtocol.Status status) {
		if (null != status.getTape().getStandaloneList() && false == status.getTape().getStandaloneList().isEmpty() && status.getTape().getStandaloneList().size() == 1) {
			final int flags = status.getTape().getStandalone(0).getCartridge().getFlags();
			if (flags == 1) {
				return TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY;
			}
		}
		return TAPE_CARTRIDGE_ACCESS_TYPE.RW;
	}

	/**
	 * Uses the same single-entry rule as isWriteProtected, but true only for flags exactly 2. For
	 * example, flags 3 returns false here and RW there.
	 */
	public static boolean isFull(final PrimaryProtocol.Status status) {
		if (null != status.getTape().getStandaloneList() && false == status.getTape().getStandaloneList().isEmpty() && status.getTape().getStandaloneList().size() == 1) {
			final int flags = status.getTape().getStandalone(0).getCartridge().getFlags();
			if (flags == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs under the GENERAL component before throwing, so a null request is recorded even if the
	 * caller catches the TapeException.
	 */
	public static void argsChecking(final AbstractLibraryRequest request) throws TapeException {
		if (null == request) {
			final TapeException ex = new TapeException("request is null").setReason(REASON.INCORRECT_ARGUMENT);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw ex;
		}
	}

	/**
	 * NORMAL_SLOT goes through the slot reference encoding, and every other slot type goes through
	 * the export port encoding. The extender owns both numeric schemes.
	 */
	private static int slotToInt(final PluginTapeLibrarySlot slot) {

		if (slot.getType() == TAPE_SLOT_TYPE.NORMAL_SLOT) {
			return PrimaryProtocolExtender.tapeSlotReference(slot.getIndex());
		} else {
			return PrimaryProtocolExtender.tapeExportPortReference(slot.getIndex());
		}
	}

	/**
	 * Shift binds tighter than OR, so the drive index lands from bit 14 up and the path index
	 * fills the low bits. Drive index 2 with path index 1 gives 0x10000000 | 0x8000 | 1 =
	 * 0x10008001. A path index of -1 makes the whole result -1, because OR with -1 sets every bit.
	 */
	private static int driveToInt(final PluginTapeDriveIdentifier drive, final int index) {
		return 0x10000000 | drive.getIndex() << 14 | index;
	}

	/**
	 * The obj argument selects what the request targets. Null leaves the object reference at 0, a
	 * slot or drive identifier is encoded, and any other type fails with INVALID_ARGUMENT. The
	 * builder is returned unbuilt so callers can still add fields such as a repository.
	 */
	public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeLibEndpointBuilder(final PluginTapeLibraryIdentifier library, final int blockSize, final boolean hwCompression, final Object obj) throws ActionException {

		int flag = 0;
		if (obj != null) {
			if (obj instanceof PluginTapeLibrarySlot) {
				flag = slotToInt((PluginTapeLibrarySlot)obj);
			} else if (obj instanceof PluginTapeDriveIdentifier) {
				// The drive's position is found by exact path match in the library's drive path
				// list. A path that is not listed gives -1, which driveToInt turns into -1.
				final int drivePathIndex = library.getDrivePaths().indexOf(((PluginTapeDriveIdentifier)obj).getPath());
				flag = driveToInt((PluginTapeDriveIdentifier)obj, drivePathIndex);
			} else {
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			}
		}
		final PrimaryProtocol.Request.TapeEndpoint.Builder endpoint = PrimaryProtocol.Request.TapeEndpoint
				.newBuilder()
				.setId(library.getUuid())
				.setPath(library.getPath())
				.addAllDrives(library.getDrivePaths())
				.setObjectReference(flag)
				.setBlockSize(blockSize)
				.setCompression(hwCompression);

		return endpoint;
	}

	/**
	 * Takes block size and compression from the stored backup location instead of from arguments.
	 * Compression is on only for HARDWARE_BASED.
	 */
	public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeLibEndpointBuilder(final PluginTapeLibraryBackupLocation library) {

		final PluginTapeLibraryIdentifier libIdent = library.getLibrary();

		final PrimaryProtocol.Request.TapeEndpoint.Builder endpoint = PrimaryProtocol.Request.TapeEndpoint
				.newBuilder()
				.setId(libIdent.getUuid())
				.setPath(libIdent.getPath())
				.addAllDrives(libIdent.getDrivePaths())
				.setBlockSize(library.getBlockSize())
				.setCompression(library.getCartridgeCompression() == TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED);

		// The object reference is set only when the location names a drive, so a library location
		// without a drive leaves the field unset.
		if (null != library.getDrive()) {
			final int drivePathIndex = library.getLibrary().getDrivePaths().indexOf(library.getDrive().getPath());
			endpoint.setObjectReference(driveToInt(library.getDrive(), drivePathIndex)); 
		}

		return endpoint;
	}

	/**
	 * A null current UUID gets a fresh random UUID, so the repository always has an id. The
	 * previous UUID becomes the reference only when given, and the flags are set unconditionally.
	 */
	public static PrimaryProtocol.Request.BackupRepository.Builder repoBuilder(final String currentCartridgeUUID, final String previousCartridgeUUID, final int flags) {
		final PrimaryProtocol.Request.BackupRepository.Builder repo = PrimaryProtocol.Request.BackupRepository
				.newBuilder()
				.setId(currentCartridgeUUID == null ? UUID.randomUUID().toString() : currentCartridgeUUID);
		if (previousCartridgeUUID != null) {
			repo.setReference(previousCartridgeUUID);
		}
		repo.setFlags(flags);
		return repo;

	}

	/**
	 * Same log-then-throw pattern as argsChecking, applied to a missing cartridge identifier.
	 */
	public static void cartridgeChecks(final PluginTapeCartridgeIdentifier cartridge) throws TapeException {
		if (null == cartridge) {
			final TapeException ex = new TapeException("cartridge is not initialized").setReason(REASON.INCORRECT_ARGUMENT);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw ex;
		}
	}

	/**
	 * Overload for drive requests; behaves exactly like the library request check.
	 */
	public static void argsChecking(final AbstractDriveRequest request) throws TapeException {
		if (null == request) {
			final TapeException ex = new TapeException("request is null").setReason(REASON.INCORRECT_ARGUMENT);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw ex;
		}
	}

	/**
	 * Trimming means a whitespace-only UUID such as "   " is rejected just like null or an empty
	 * string.
	 */
	public static void cartridgeUUIDCheck(final String uuid) throws TapeException {
		if (null == uuid || uuid.trim().isEmpty()) {
			final TapeException ex = new TapeException("cartridge uuid is not initialized").setReason(REASON.INCORRECT_ARGUMENT);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw ex;
		}
	}

	/**
	 * Only null is rejected; any erase type value passes.
	 */
	public static void cartridgeEraseTypeCheck(final TAPE_CARTRIDGE_ERASE_TYPE eraseType) throws TapeException {
		if (null == eraseType) {
			final TapeException ex = new TapeException("cartridge erase type is not initialized").setReason(REASON.INCORRECT_ARGUMENT);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw ex;
		}
	}

	/**
	 * Only null is rejected; any compression value passes.
	 */
	public static void cartridgeCompressionCheck(final TAPE_CARTRIDGE_COMPRESSION compression) throws TapeException {
		if (null == compression) {
			final TapeException ex = new TapeException("cartridge compression type is not initialized").setReason(REASON.INCORRECT_ARGUMENT);
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			throw ex;
		}
	}

	/**
	 * Unlike the library endpoint, a drive endpoint has no drive list and no object reference,
	 * only id, path, block size and compression.
	 */
	public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeDriveEndpointBuilder(final PluginTapeDriveIdentifier drive, final int blockSize, final boolean hwCompression) {

		final PrimaryProtocol.Request.TapeEndpoint.Builder endpoint = PrimaryProtocol.Request.TapeEndpoint.newBuilder()
				.setId(drive.getUuid())
				.setPath(drive.getPath())
				.setBlockSize(blockSize)
				.setCompression(hwCompression);

		return endpoint;
	}

	/**
	 * Location-based variant; compression is on only for HARDWARE_BASED, matching the library
	 * location builder.
	 */
	public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeDriveEndpointBuilder(final PluginTapeStandaloneDriveBackupLocation drive) {

		final PrimaryProtocol.Request.TapeEndpoint.Builder endpoint = PrimaryProtocol.Request.TapeEndpoint.newBuilder()
				.setId(drive.getDrive().getUuid())
				.setPath(drive.getDrive().getPath())
				.setBlockSize(drive.getBlockSize())
				.setCompression(drive.getCartridgeCompression() == TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED);

		return endpoint;
	}

	/**
	 * A null or blank UUID leaves the endpoint without any repository. Otherwise the repository
	 * gets that id, no previous reference and flags 0.
	 */
	public static void addRepo(final PrimaryProtocol.Request.Endpoint.Builder endPoint, final String uuid) {
		if (uuid != null && false == uuid.trim().isEmpty()) {
			endPoint.setRepository(repoBuilder(uuid, null, 0));
		}
	}

	/**
	 * Any type other than QUICK, including null, selects the full erase flag.
	 */
	public static int setEraseFlag(final TAPE_CARTRIDGE_ERASE_TYPE type) {
		return (type == TAPE_CARTRIDGE_ERASE_TYPE.QUICK) ? PrimaryProtocolExtender.tapeFastEraseFlag() : PrimaryProtocolExtender.tapeFullEraseFlag();
	}

	/**
	 * Compares the generation against each known generation index in turn, and the first match
	 * supplies the size. An unmatched value such as a negative number falls back to the DEFAULT
	 * size, so the result is never the initial 0 unless a matched size is 0.
	 */
	public static long capacity(final long generation) {

		long capacity = 0;

		if (generation == CartridgeGeneration.LTO_2.getIndex()) {
			capacity = CartridgeGeneration.LTO_2.getSize();
		} else if (generation == CartridgeGeneration.LTO_3.getIndex()) {
			capacity = CartridgeGeneration.LTO_3.getSize();
		} else if (generation == CartridgeGeneration.LTO_4.getIndex()) {
			capacity = CartridgeGeneration.LTO_4.getSize();
		} else if (generation == CartridgeGeneration.LTO_5.getIndex()) {
			capacity = CartridgeGeneration.LTO_5.getSize();
		} else if (generation == CartridgeGeneration.LTO_6.getIndex()) {
			capacity = CartridgeGeneration.LTO_6.getSize();
		} else if (generation == CartridgeGeneration.LTO_7.getIndex()) {
			capacity = CartridgeGeneration.LTO_7.getSize();
		} else if (generation == CartridgeGeneration.IBM_3592_J1A.getIndex()) {
			capacity = CartridgeGeneration.IBM_3592_J1A.getSize();
		} else if (generation == CartridgeGeneration.IBM_3592_E05.getIndex()) {
			capacity = CartridgeGeneration.IBM_3592_E05.getSize();
		} else if (generation == CartridgeGeneration.IBM_3592_E06.getIndex()) {
			capacity = CartridgeGeneration.IBM_3592_E06.getSize();
		} else if (generation == CartridgeGeneration.IBM_3592_E07.getIndex()) {
			capacity = CartridgeGeneration.IBM_3592_E07.getSize();
		} else if (generation == CartridgeGeneration.IBM_3592_E08.getIndex()) {
			capacity = CartridgeGeneration.IBM_3592_E08.getSize();
		} else if (generation == CartridgeGeneration.SDLT110_uncompr.getIndex()) {
			capacity = CartridgeGeneration.SDLT110_uncompr.getSize();
		} else if (generation == CartridgeGeneration.SDLT110_compressed.getIndex()) {
			capacity = CartridgeGeneration.SDLT110_compressed.getSize();
		} else if (generation == CartridgeGeneration.SDLT160_uncompressed.getIndex()) {
			capacity = CartridgeGeneration.SDLT160_uncompressed.getSize();
		} else if (generation == CartridgeGeneration.SDLT160_comprssed.getIndex()) {
			capacity = CartridgeGeneration.SDLT160_comprssed.getSize();
		} else if (generation == CartridgeGeneration.DDS_5.getIndex()) {
			capacity = CartridgeGeneration.DDS_5.getSize();
		} else {
			capacity = CartridgeGeneration.DEFAULT.getSize();
		}

		return capacity;
	}

	/**
	 * True only when the status reports exactly one media changer; zero or two give false.
	 */
	public static boolean isLibraryResponse(final PrimaryProtocol.Status status) {
		return status.getTape().getMediaChangerCount() == 1;
	}

	/**
	 * The reason alone is not enough: the same reason returns false until the state reports that
	 * data transfer has started.
	 */
	public static boolean isRecoverableTapeIssue(final ActionException ex, final ExecutionState<?> state) {
		return (ex.getReason() == FailureReason.TAPE_IS_FULL || ex.getReason() == FailureReason.TAPE_CARTRIDGE_PROTECTED  || ex.getReason() == FailureReason.NO_DATA_DETECTED) && state.dataTransferStarted();
	}

	/**
	 * Narrower form of isRecoverableTapeIssue that accepts only TAPE_IS_FULL, with the same
	 * data-transfer condition.
	 */
	public static boolean isTapeIsFullIssue(final ActionException ex, final ExecutionState<?> state) {
		return ex.getReason() == FailureReason.TAPE_IS_FULL && state.dataTransferStarted();
	}

	/**
	 * Depends only on the reason and ignores execution state, unlike the two checks above.
	 */
	public static boolean isCrossTapeCausedIssue(final ActionException ex) {
		return ex.getReason() == FailureReason.NO_DATA_DETECTED || ex.getReason() == FailureReason.TAPE_IS_FULL;
	}

	/**
	 * Both the drive-busy reason and the media-device-busy reason count as busy.
	 */
	public static boolean isDriveBusyException(final ActionException ex) {
		return ex.getReason() == FailureReason.TAPE_DRIVE_BUSY || ex.getReason() == FailureReason.TAPE_MEDIA_DEVICE_BUSY;
	}

	/**
	 * True for any of the listed address, connection, timeout and proxy reasons, and false for
	 * every other reason.
	 */
	public static boolean isTargetTransporterAvailable(final ActionException ex) {
		return ex.getReason() == FailureReason.INVALID_ADDRESS || 
				ex.getReason() == FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT || 
				ex.getReason() == FailureReason.INVALID_ADDRESS || 
				ex.getReason() == FailureReason.TRANSPORTER_CONNECTION ||
				ex.getReason() == FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION ||
				ex.getReason() == FailureReason.TRANSPORTER_PROXY_HOST_TIMEOUT ||
				ex.getReason() == FailureReason.TRANSPORTER_PROXY_PROTOCOL_ERROR;
	}

	/**
	 * Returns null when the source is not a tape repository, or when a ticket accessor throws
	 * ActionException. A library location supplies the library UUID and, if it has a drive
	 * selected, the drive UUID. Any other source is cast to a standalone drive location, which
	 * gives a null library UUID. The cartridge UUID comes from the ticket in both cases.
	 */
	public static TapeHint buildSourceTapeHint(final JobTicket ticket) {
		try {

			if (!ticket.isSourceTapeRepository()) {
				return null;
			}

			final PluginBackupDataStorage storage = ticket.getSourceBackupDataStorage();
			final String libraryUuid = (storage instanceof PluginTapeLibraryBackupLocation) ? 
					((PluginTapeLibraryBackupLocation)ticket.getSourceBackupDataStorage()).getLibrary().getUuid() : null;

					final String driveUuid = (libraryUuid == null) ? 
							((PluginTapeStandaloneDriveBackupLocation)ticket.getSourceBackupDataStorage()).getDrive().getUuid() :
								(((PluginTapeLibraryBackupLocation)ticket.getSourceBackupDataStorage()).getDrive() == null ? null : ((PluginTapeLibraryBackupLocation)ticket.getSourceBackupDataStorage()).getDrive().getUuid());

							final String cartridgeUuid = ticket.getSourceCartridgeUuid();

							return new TapeHint(libraryUuid, driveUuid, cartridgeUuid);
		} catch (final ActionException e) {
			return null;
		}
	}

	/**
	 * Mirror of buildSourceTapeHint that reads the target storage and target cartridge UUID
	 * instead.
	 */
	public static TapeHint buildTargetTapeHint(final JobTicket ticket) {
		try {

			if (!ticket.isTargetTapeRepository()) {
				return null;
			}

			final PluginBackupDataStorage storage = ticket.getTargetBackupDataStorage();
			final String libraryUuid = (storage instanceof PluginTapeLibraryBackupLocation) ? 
					((PluginTapeLibraryBackupLocation)ticket.getTargetBackupDataStorage()).getLibrary().getUuid() : null;

							final String driveUuid = (libraryUuid == null) ? 
									((PluginTapeStandaloneDriveBackupLocation)ticket.getTargetBackupDataStorage()).getDrive().getUuid() :
										(((PluginTapeLibraryBackupLocation)ticket.getTargetBackupDataStorage()).getDrive() == null ? null : ((PluginTapeLibraryBackupLocation)ticket.getTargetBackupDataStorage()).getDrive().getUuid());

									final String cartridgeUuid = ticket.getTargetCartridgeUuid();

									return new TapeHint(libraryUuid, driveUuid, cartridgeUuid);
		} catch (final ActionException e) {
			return null;
		}
	}

	/**
	 * Target is tested first, so it wins whenever the ticket has a target tape repository. For
	 * example, a ticket with both source and target tape repositories and a SOURCE role hint still
	 * gets the target hint. Returns null when neither side applies.
	 */
	public static TapeHint buildTapeHint(final JobTicket ticket, final RoleHint roleHint) {
		if (ticket.isTargetTapeRepository() || roleHint.getRole() == JOB_ROLE.TARGET || roleHint.getRole() == JOB_ROLE.TARGET_TRANSPORTER) {
			return buildTargetTapeHint(ticket);
		} else if(ticket.isSourceTapeRepository() || roleHint.getRole() == JOB_ROLE.SOURCE || roleHint.getRole() == JOB_ROLE.SOURCE_TRANSPORTER) {
			return buildSourceTapeHint(ticket);
		}
		return null;
	}

	/**
	 * Puts the role hint first and the caller's hints after it; two extra hints give an array of
	 * length 3.
	 */
	private static Hint[] createHintArray(final RoleHint hint, final Hint ... hints) {
		final Hint[] localHints = new Hint[1 + hints.length];
		localHints[0] = hint;
		System.arraycopy(hints, 0, localHints, 1, hints.length);
		return localHints;
	}

	/**
	 * The role goes at index 0 and the tape hint at index 1, followed by the caller's hints from
	 * index 2. The tape hint may be null when buildTapeHint finds no tape side.
	 */
	private static Hint[] createTapeHintArray(final JobTicket ticket, final RoleHint role, final Hint ... hints) {
		final Hint[] localHints = new Hint[2 + hints.length];
		localHints[0] = role;
		localHints[1] = buildTapeHint(ticket, role);
		System.arraycopy(hints, 0, localHints, 2, hints.length);
		return localHints;
	}

	/**
	 * Works out the role from the exception hint, then attaches an event. A String or socket
	 * address is compared with the target transporter host: an exact match means target, anything
	 * else means source. A RoleHint is used as is. Any other hint, including null, is wrapped in
	 * INTERNAL_ERROR and thrown.
	 */
	public static void setExceptionID(final JobTicket ticket, final ActionException exception, final ID idOrdinary, final ID idTape, final Hint ... hints) throws ActionException {
		RoleHint hint = null;
		final Object exceptionHint = exception.getHint();
		if (exceptionHint instanceof String || exceptionHint instanceof InetSocketAddress) {
			// InetSocketAddress.getHostName may perform a reverse name lookup. The comparison
			// below is exact string equality, so an IP address will not match a host name.
			final String exceptionIpAddress = (exceptionHint instanceof String) ? (String)exceptionHint : ((InetSocketAddress)exceptionHint).getHostName();
			if (ticket.getTargetTransporter().getHost().equals(exceptionIpAddress)) {
				hint = RoleHint.target();
			} else {
				hint = RoleHint.source();
			}
		} else if (exceptionHint instanceof RoleHint) {
			hint = (RoleHint)exceptionHint;
		} else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, exception);
		}

		// A NONE role always uses the ordinary id, even for tape jobs.
		if (hint.getRole() == JOB_ROLE.NONE) {
			exception.setEvent(ticket.getEvent().create(idOrdinary, exception, createHintArray(hint, hints)));
		} else if (ticket.isSourceTapeRepository()) {
			// Chooses the tape id and tape hints based only on whether the source is a tape
			// repository, whatever role was resolved. A null tape id falls back to the ordinary
			// id.
			exception.setEvent(ticket.getEvent().create(idTape == null ? idOrdinary : idTape, exception, createTapeHintArray(ticket, hint, hints)));
		} else {
			exception.setEvent(ticket.getEvent().create(idOrdinary, exception, createHintArray(hint, hints)));
		}
	}

	/**
	 * Always uses the target role. A target tape repository uses idTape directly with tape hints;
	 * here there is no fallback to the ordinary id.
	 */
	public static void setExceptionIDToTarget(final JobTicket ticket, final ActionException exception, final ID idOrdinary, final ID idTape, final Hint ... hints) throws ActionException {
		if (ticket.isTargetTapeRepository()) {
			exception.setEvent(ticket.getEvent().create(idTape, exception, createTapeHintArray(ticket, RoleHint.target(), hints)));
		} else {
			exception.setEvent(ticket.getEvent().create(idOrdinary, exception, createHintArray(RoleHint.target(), hints)));
		}
	}

	/**
	 * The state must be a BackupState, or the cast throws ClassCastException. The recovery point
	 * always carries the state's recovery point id. Timestamp, type, hint, previous savepoint and
	 * FULL quality are added only for the tape backup continue mark.
	 */
	public static void storeServiceObject(final JobTicket ticket, final ExecutionState<?> state, final int backupStateFlag) throws ActionException {
		final BackupState backupState = (BackupState)state;
		final BackupProtocol.RecoveryPoint.Builder point = BackupProtocol.RecoveryPoint.newBuilder().setId(state.getRecoveryPoint());
		if (BackupProtocolUtils.tapeBackupContinueMark() == backupStateFlag) {
			point.setTimestamp(ticket.getJob().getJobStartDate().toString()).setType(backupState.getBackupType()).setHint(backupState.getBackupHint());
			if (ticket.isTargetTapeRepository() && null != ticket.getTargetPreviousSavepoint()) {
				point.setPreviousId(ticket.getTargetPreviousSavepoint());
			}
			// FULL is set for active-full or merge jobs, or on a first run with no existing target
			// backup. Otherwise the quality is left unset.
			if (ticket.isFullWithActiveBackup() || ticket.isFullWithBackupMerge() || (state.isFirstRun() && null == ticket.getTargetBackup())) {
				point.setState(BackupProtocol.RecoveryPoint.Quality.FULL);
			}
		}

		// The request id joins the ticket UUID and the next remote call index, such as "abc-3", so
		// each call made under one ticket gets a distinct id.
		final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
				.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
				.setCommand(PrimaryProtocolExtender.Command.STORE_OBJECT.getCode())
				.setFlags(backupStateFlag)
				.setSource(BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage())
						.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
								.setId(backupState.getBackupId())
								.setPoint(point)));

		// OR keeps the bits of backupStateFlag already set above and only adds the debug bit.
		if (ticket.getTargetTransporter().getLoggingLevel() == LOGGING_LEVEL.DEBUG) {
			// Enable full debug logging
			request.setFlags(request.getFlags() | PrimaryProtocolExtender.debugLogFlag());
		}

		// Connects with 3 retries, passing retry interval values of 60000 and 300000 milliseconds
		// and an idle timeout of 300. The request is sent to the target transporter.
		new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(request.getId()))
		.setConnectRetries(3).setConnectRetryInterval(60 * 1000L, 300 * 1000L).setIdleTimeout(300).send(ticket.getTargetTransporter(), request, null);
	}

	/**
	 * Avoids repeating the manufacturer in the name. "ACME" with "ACME X1" gives "ACME X1", and
	 * "ACME" with "X1" gives "ACME X1" through the format. An empty manufacturer id always
	 * matches, so the product id is returned unchanged.
	 */
	public static String buildDeviceName(final String manufacturerId, final String productId) {
		return productId.startsWith(manufacturerId) ? productId : MessageFormat.format("{0} {1}", manufacturerId, productId);
	}
}
