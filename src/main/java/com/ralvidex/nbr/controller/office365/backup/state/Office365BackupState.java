/*
 * Holds the backup-specific part of an Office 365 job's execution state and converts it to and
 * from the stored protobuf form. toStorage extends the parent's builder with a persistent config
 * hash and an active-backup block. fromBytes parses stored bytes, and fromStorage lets the parent
 * restore its own fields first, then copies the same fields back onto the instance. Each optional
 * field is written and read only when present, so absent values stay null after a round trip.
 */
package com.ralvidex.nbr.controller.office365.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.office365.state.ExecutionState;
import com.ralvidex.nbr.controller.office365.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.state.FileToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Office365BackupState extends ExecutionState implements BackupState {

	/**
	 * May be null. getBackupType then reports SAAS, but toStorage writes a type only when this
	 * field itself is set.
	 */
	private BackupProtocol.BackupType backupType;
	private String backupId;

	private String config;
	/**
	 * Hash of the config received from the target. It is saved as the execution's persistent hash,
	 * not inside the active-backup block.
	 */
	private byte[] configHash;
	private BackupProtocol.ConfigHint backupHint;

	private String sourceCartridgeUuid;
	private String targetCartridgeUuid;
	private String statistics;

	@Override
	public BackupProtocol.BackupType getBackupType() {
		if (null != backupType) {
			return backupType;
		}

		return BackupProtocol.BackupType.SAAS;
	}

	public void setBackupType(BackupProtocol.BackupType type) {
		this.backupType = type;
	}

	@Override
	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public byte[] getConfigHash() {
		return configHash;
	}

	public void setConfigHash(byte[] hash) {
		this.configHash = hash;
	}

	public BackupProtocol.ConfigHint getBackupHint() {
		return backupHint;
	}

	public void setBackupHint(BackupProtocol.ConfigHint hint) {
		this.backupHint = hint;
	}

	public List<NicState> getNicsState() {
		return Collections.emptyList();
	}

	public void addNicState(NicState nicState) {

	}

	public Map<String, FileToken> getFileTokens() {
		return Collections.emptyMap();
	}

	public FileToken getFileToken(String key) {
		return null;
	}

	public FileToken addFileToken(String uuid, String label, String pathUuid) {
		return null;
	}

	public void setFileTokens(HashMap<String, FileToken> tokens) {

	}

	public List<FileToken> getSortedbyLabelFileTokens() {
		return Collections.emptyList();
	}

	public void setTargetCartridgeUuid(String targetCartridgeUuid) {
		this.targetCartridgeUuid = targetCartridgeUuid;
	}

	public void setSourceCartridgeUuid(String sourceCartridgeUuid) {
		this.sourceCartridgeUuid = sourceCartridgeUuid;
	}

	public String getTargetCartridgeUuid() {
		return targetCartridgeUuid;
	}

	public String getSourceCartridgeUuid() {
		return sourceCartridgeUuid;
	}

	public String getStatistics() {
		return statistics;
	}

	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
		return super.toStorageNoIntermediate();
	}

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorage() {
		StoredStateProtocol.ExecutionState.Builder state = super.toStorage();

		if (null != configHash) {
			// ByteString.copyFrom copies the array, so later changes to configHash do not alter
			// this builder.
			state.setPersistentHash(ByteString.copyFrom(configHash));
		}

		// The active-backup block is written only when backupId, the inherited recoveryPoint or
		// backupHint is set. Config, type, statistics and cartridge uuids set on their own are not
		// stored.
		if (Objects.nonNull(backupId) || Objects.nonNull(recoveryPoint) || Objects.nonNull(backupHint)) {
			final StoredStateProtocol.ExecutionState.ActiveBackupState.Builder active = StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();

			if (null != backupId) {
				active.setBackupId(backupId);
			}

			if (null != config) {
				active.setConfig(config);
			}

			if (null != backupType) {
				active.setBackupType(backupType.getNumber());
			}

			if (null != statistics) {
				active.setStatistics(statistics);
			}

			// Only the hint's metadata, name and instance type are stored, each one only when the
			// hint has it.
			if (null != backupHint) {
				if (backupHint.hasMetadata()) {
					active.setMetadata(backupHint.getMetadata());
				}

				if (backupHint.hasName()) {
					active.setName(backupHint.getName());
				}

				if (backupHint.hasInstanceType()) {
					active.setInstanceType(backupHint.getInstanceType());
				}
			}

			if (null != sourceCartridgeUuid) {
				active.setSourceCartridgeUuid(sourceCartridgeUuid);
			}

			if (null != targetCartridgeUuid) {
				active.setTargetCartridgeUuid(targetCartridgeUuid);
			}

			state.setBackup(active);
		}

		return state;
	}

	public static Office365BackupState fromBytes( //
			Office365BackupState state, //
			byte[] stateBytes //
	) throws GenericException {

		// Null bytes mean nothing was saved yet, so the given state is marked as a first run and
		// returned without parsing.
		if (Objects.isNull(stateBytes)) {
			state.setFirstRun();
			return state;
		}

		try {
			return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(stateBytes));
		} catch (final Exception e) {
			throw new GenericException(e);
		}
	}

	public static Office365BackupState fromStorage( //
			Office365BackupState state, //
			StoredStateProtocol.ExecutionState execution //
	) {
		// Parent fields are restored first. The fields below are then added to the same instance,
		// which is also the return value.
		com.ralvidex.nbr.controller.office365.state.ExecutionState.fromStorage(state, execution);

		if (execution.hasPersistentHash()) {
			state.setConfigHash(execution.getPersistentHash().toByteArray());
		}

		if (execution.hasBackup()) {
			final StoredStateProtocol.ExecutionState.ActiveBackupState active = execution.getBackup();

			if (active.hasBackupId()) {
				state.setBackupId(active.getBackupId());
			}

			if (active.hasConfig()) {
				state.setConfig(active.getConfig());
			}

			if (active.hasBackupType()) {
				// Protobuf's valueOf(int) gives null for an unknown number, which getBackupType
				// then reports as SAAS.
				state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
			}

			if (active.hasStatistics()) {
				state.setStatistics(active.getStatistics());
			}

			// A hint is rebuilt only when metadata was stored. A stored name or instance type
			// without metadata is not restored.
			if (active.hasMetadata()) {
				final BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();

				hint.setMetadata(active.getMetadata());

				if (active.hasName()) {
					hint.setName(active.getName());
				}

				if (active.hasInstanceType()) {
					hint.setInstanceType(active.getInstanceType());
				}

				state.setBackupHint(hint.build());
			}

			if (active.hasSourceCartridgeUuid()) {
				state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
			}

			if (active.hasTargetCartridgeUuid()) {
				state.setTargetCartridgeUuid(active.getTargetCartridgeUuid());
			}
		}

		return state;

	}
}
