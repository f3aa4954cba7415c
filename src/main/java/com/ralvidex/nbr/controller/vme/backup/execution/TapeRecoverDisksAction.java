/*
 * Recovers the disks of a virtual machine from a tape backup onto the local KVM host. execute
 * skips the first run of a multi-point recovery and otherwise hands off to doExecute. doExecute
 * resolves the recovered instance name, reads that domain's disk formats into formatsByPath, then
 * alternates buildRequest and transfer until no disks remain. commonDiskPair overrides the base
 * pair builder and reads formatsByPath to tag each disk with a format flag, so the formats are
 * loaded before the transfer loop starts. Any ActionException gets a notification event chosen by
 * its reason before it is rethrown.
 */
package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.service.VmeService;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.vme.execution.Virsh;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.RecoveryState;

import java.util.Collections;
import java.util.Map;

public class TapeRecoverDisksAction
	extends DataActionBase
	implements IAction
{

	/**
	 * Format of each disk of the recovered domain, keyed by the recovered disk path. Read once
	 * per execution when the recovered domain name is known; empty when it could not be read.
	 * A disk absent from the map gets the default recovery format for its path.
	 */
	private Map<String, String> formatsByPath = Collections.emptyMap();


	/**
	 * Builds one RECOVER request. The source is the tape backup's repository endpoint, carrying
	 * the backup id and the single source savepoint. The target is the local libvirt system
	 * connection. The target domain is named only once the recovered name is known; until then the
	 * KVM endpoint has no VM set.
	 */
	private PrimaryProtocol.Request.Builder buildRequest(VmeJobTicket ticket, RecoveryState state) throws ActionException {
		TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();
		PrimaryProtocol.Request.Endpoint.Builder source = BackupProtocolUtils.buildRepositoryEndpoint(recover.getSourceBackupDataStorage()).setBackup(
			PrimaryProtocol.Request.BackupInfo.newBuilder()
				.setId(recover.getSourceBackupObject().getIdentifier())
				.addPoints(ticket.getSourceSavepoint())
		).setBandwidthLimit(ticket.getSourceBandwidthLimit());
		PrimaryProtocol.Request.KvmEndpoint.Builder kvm = PrimaryProtocol.Request.KvmEndpoint.newBuilder()
			.setUri("qemu:///system");
		if (null != state.getRecoveredVmName()) {
			kvm.setVm(state.getRecoveredVmName());
		}
		PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
			.setKvm(kvm)
			.setBandwidthLimit(ticket.getTargetBandwidthLimit());
		// doExecute ends its loop when the request built from this carries no disks.
		PrimaryProtocol.Request.Builder request = this.transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false);

		// hasEncryptedSource is set by doExecute before its loop when the ticket uses backup
		// encryption. The cipher setup then gets the target, the request and the source backup
		// builder.
		if (hasEncryptedSource) {
			this.setupRecoveryCipherParams(ticket, state, target, request, source.getBackup());
		}

		return request.setSource(source).setTarget(target);
	}


	/**
	 * Resolves the recovered instance id to the instance name known by the manager.
	 */
	private static String resolveRecoveredVmName(VmeJobTicket ticket, String recoveredVm) throws ActionException {
		// try-with-resources closes the manager service on every path, including the throws below.
		try (VmeService service = ticket.getVmeService()) {
			// The recovered VM is held as a numeric instance id. A non-numeric value makes
			// parseLong throw NumberFormatException, which the generic catch turns into a
			// manager-call failure.
			InstanceDto instance = service.getInstance(Long.parseLong(recoveredVm));
			if (null == instance || null == instance.getName()) {
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_NOT_FOUND, "Recovered VM " + recoveredVm + " was not found on the manager");
			}
			return instance.getName();
		} catch (ActionException e) {
			// Rethrown unchanged so the not-found reason above is not rewrapped by the generic
			// catch.
			throw e;
		} catch (Exception e) {
			// Every other failure, including a parse error or a failure while closing the service,
			// is converted by VmeActionException.fromManagerCall.
			throw VmeActionException.fromManagerCall(e, true);
		}
	}


	/**
	 * Runs one recovery pass. Order matters: the name must be resolved before the formats can be
	 * read, and both the formats and the encryption flag must be set before the first
	 * buildRequest.
	 */
	private void doExecute(VmeJobTicket ticket, RecoveryState state) throws ActionException {
		// An empty disk set is an error, not a no-op.
		if (state.getCurrentDisksState().isEmpty()) {
			throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET);
		}
		// The manager is asked only when state has an instance id but no name yet, so a name
		// stored in state is reused. With no instance id the name stays null, and the format read
		// below is skipped.
		if (null == state.getRecoveredVmName() && null != state.getRecoveredVm()) {
			state.setRecoveredVmName(resolveRecoveredVmName(ticket, state.getRecoveredVm()));
		}
		// Read the disk formats of the recovered domain. A failure is logged and not fatal;
		// a stop request is still propagated.
		if (null != state.getRecoveredVmName()) {
			try {
				formatsByPath = Virsh.recoveredDiskFormats(ticket, state, state.getRecoveredVmName());
			} catch (StoppedActionException e) {
				throw e;
			} catch (Throwable t) {
				PluginInfoService.getService().warn(
					PluginInfoService.Component.VME,
					"Could not read disk formats of the recovered domain \"" + state.getRecoveredVmName()
						+ "\"; the engine will fall back to its default format handling", t);
				// Reset to empty so every disk falls back to its default format in commonDiskPair,
				// instead of keeping a map from an earlier execution.
				formatsByPath = Collections.emptyMap();
			}
		}
		// Must precede the loop, because buildRequest reads hasEncryptedSource to add cipher
		// parameters. Reverse connect is recorded in the state at the same point.
		if (ticket.useBackupEncryption()) {
			this.hasEncryptedSource = true;
			state.setReverseConnect(true);
		}
		int transferCycles = this.calculateTransferCycles(ticket, state);
		// A single cycle is not recorded: for example, 3 is stored in the state info, while 1
		// leaves it untouched.
		if (transferCycles > 1) {
			state.getStateInfo().setDataTransferCycles(transferCycles);
		}
		// Each pass builds and transfers one request.
		while (state.hasCurrentDisksToProcess()) {
			PrimaryProtocol.Request.Builder request = buildRequest(ticket, state);
			// Guards against looping forever when disks are still marked for processing but the
			// built request carries none of them.
			if (request.getDisksCount() == 0) {
				PluginInfoService.getService().debug(PluginInfoService.Component.VME, "Empty set of disks, no more disks to process on current run");
				break;
			}
			this.transfer(ticket, request, state);
		}
		// After all transfers, each current disk state is stored back into the state's per-disk
		// record under its uuid.
		for (DiskState disk : state.getCurrentDisksState().values()) {
			state.setDiskState(disk.getUuid(), disk);
		}
		// Marked finished only after the disk states above are stored.
		state.getStateInfo().finishedDataTransfer();
	}


	/**
	 * Disk pair of a recovered disk. Besides the base flags, a "raw" or "qcow2" disk format
	 * sets the matching format flag; any other format adds no flag.
	 */
	@Override
	protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(DiskState disk, int port, ExecutionState<?> state) {
		// Starts from the base pair so the format flag is ORed onto its flags instead of replacing
		// them.
		PrimaryProtocol.Request.DisksPair.Builder pair = super.commonDiskPair(disk, port, state);
		// Looked up by the disk's current target path, the key formatsByPath is filled with.
		String format = this.formatsByPath.get(disk.getTargetCurrent());
		if (null == format) {
			// No recorded format: use the default recovery format for the disk path.
			format = Virsh.defaultRecoveryFormat(disk.getTargetCurrent());
		}
		// Matching is exact and case-sensitive. A "qcow2" entry ORs in the qcow2 flag, while
		// "QCOW2" or "vmdk" leave the flags as the base set them.
		if ("raw".equals(format)) {
			pair.setFlagsPort(pair.getFlagsPort() | PrimaryProtocolExtender.kvmDiskFormatRawFlag());
		} else if ("qcow2".equals(format)) {
			pair.setFlagsPort(pair.getFlagsPort() | PrimaryProtocolExtender.kvmDiskFormatQcow2Flag());
		}
		return pair;
	}


	/**
	 * Casts the generic ticket and state to their VME recovery types. An ActionException is tagged
	 * with a notification event by reason and then rethrown as the same exception.
	 */
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			// A single recovery point always runs this action; a chain runs it only from the
			// second run on.
			if (!ticket.isSingleRecoveryPoint() && state.isFirstRun()) {
				// with a chain of recovery points this action is skipped on the first run
				return;
			}
			doExecute((VmeJobTicket)ticket, (RecoveryState) state);
		} catch (ActionException e) {
			// Only the event is attached here. A reason not listed below leaves the exception
			// without a new event, and it is still rethrown.
			switch (e.getReason()) {
				case INVALID_ADDRESS:
				case TRANSPORTER_CONNECTION_REFUSED:
				case TRANSPORTER_CONNECTION_TIMEDOUT:
				case TRANSPORTER_CONNECTION: {
					// For connection failures the role comes from
					// ticket.detectTransporterRoleHint, given the source hint and the exception.
					// Proxy failures below are always attributed to the target.
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error13, e, ticket.detectTransporterRoleHint(RoleHint.source(), e)));
					break;
				}
				case TRANSPORTER_PROXY_HOST_CONNECTION:
				case TRANSPORTER_PROXY_HOST_TIMEOUT:
				case TRANSPORTER_PROXY_PROTOCOL_ERROR: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error13, e, RoleHint.target()));
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
				case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
				case TRANSPORTER_BACKUP_REPOSITORY_METADATA: {
					// Repository failures are attributed to the source, the side the backup is
					// read from.
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error52, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_MISSING: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error99, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error100, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error5, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_PERM:
				case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
				case TRANSPORTER_BACKUP_REPOSITORY_IO: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error6, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error85, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_NETWORK: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error8, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_LOCKED: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error98, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				case TRANSPORTER_BACKUP_DISK_CORRUPTED: {
					// Corrupted backup data is reported without a role hint.
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error72, e));
					break;
				}
				case TRANSPORTER_BACKUP_OBJECT_MISSING: {
					// A missing backup object also names the tape involved, through a tape hint
					// for the source role.
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error4, e, RoleHint.source(), TapeUtils.buildTapeHint(ticket, RoleHint.source())));
					break;
				}
				case TRANSPORTER_BACKUP_OBJECT_RP_MISSING: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error71, e));
					break;
				}
				case TRANSPORTER_INTERNAL_ERROR:
				case TRANSPORTER_RESOURCES_ERROR:
				case TRANSPORTER_PROTOCOL_ERROR: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error16, e, RoleHint.source()));
					break;
				}
				case TRANSPORTER_DATA_TRANSFER_ERROR: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error324, e));
					break;
				}
				case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error17, e));
					break;
				}
				case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
				case TRANSPORTER_TARGET_OBJECT_IS_FULL: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error28, e));
					break;
				}
				case TRANSPORTER_TARGET_OBJECT_OPEN:
				case TRANSPORTER_TARGET_OBJECT_GENERIC: {
					// Target object failures point at the target side, where the recovered disks
					// are written.
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error165, e, RoleHint.target()));
					break;
				}
				case TAPE_MEDIA_DEVICE_BUSY:
				case TAPE_DRIVE_BUSY: {
					// Tape failures take their role from the exception's own hint, and the same
					// role selects the tape for the tape hint. Several reasons share error228 and
					// differ only by the localized reason key.
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error228, e, (RoleHint) e.getHint(),
						TapeUtils.buildTapeHint(ticket, (RoleHint) e.getHint()), LocalizedStringHint.of("services.tape.reason.drive.busy")));
					break;
				}
				case TAPE_BAD_FORMAT:
				case TAPE_BAD_REPO_ID: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error224, e, (RoleHint) e.getHint(),
						TapeUtils.buildTapeHint(ticket, (RoleHint) e.getHint())));
					break;
				}
				case TAPE_DEVICE_HARDWARE_ERROR:
				case TAPE_MEDIUM_ERROR:
				case TAPE_DEVICE_INTERFACE_ERROR:
				case TAPE_DEVICE_IO_ERROR: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error252, e, (RoleHint) e.getHint(),
						TapeUtils.buildTapeHint(ticket, (RoleHint) e.getHint()), LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
					break;
				}
				case TAPE_DRIVE_EMPTY: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error228, e, (RoleHint) e.getHint(),
						TapeUtils.buildTapeHint(ticket, (RoleHint) e.getHint()), LocalizedStringHint.of("services.tape.reason.drive.empty")));
					break;
				}
				case DEVICE_REQUIRES_CLEANING: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error228, e, (RoleHint) e.getHint(),
						TapeUtils.buildTapeHint(ticket, (RoleHint) e.getHint()), LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
					break;
				}
				case TAPE_CARTRIDGE_PROTECTED: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error228, e, (RoleHint) e.getHint(),
						TapeUtils.buildTapeHint(ticket, (RoleHint) e.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
					break;
				}
				case TAPE_DEVICE_NOT_OPENED: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error228, e, (RoleHint) e.getHint(),
						TapeUtils.buildTapeHint(ticket, (RoleHint) e.getHint()), LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
					break;
				}
				case NO_DATA_DETECTED:
				case TAPE_IS_FULL: {
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error228, e, (RoleHint) e.getHint(),
						TapeUtils.buildTapeHint(ticket, (RoleHint) e.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.full")));
					break;
				}
			}
			// Rethrown in every case, after any event is set.
			throw e;
		}
	}
}
