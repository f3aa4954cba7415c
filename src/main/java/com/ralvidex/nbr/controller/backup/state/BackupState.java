/*
 * Interface for the state of one backup: its protocol type, id, config text with its hash and
 * hint, per-NIC states, file tokens keyed by id, and source and target cartridge ids.
 */
package com.ralvidex.nbr.controller.backup.state;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.state.FileToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface BackupState {
	BackupProtocol.BackupType getBackupType();

	void setBackupType(BackupProtocol.BackupType backupType);

	String getBackupId();

	void setBackupId(String id);

	String getConfig();

	void setConfig(String config);

	byte[] getConfigHash();

	void setConfigHash(byte[] configHash);

	BackupProtocol.ConfigHint getBackupHint();

	void setBackupHint(BackupProtocol.ConfigHint hint);

	List<NicState> getNicsState();

	void addNicState(NicState nicState);

	Map<String, FileToken> getFileTokens();

	FileToken getFileToken(String id);

	FileToken addFileToken(String label, String remote, String fileId);

	void setFileTokens(HashMap<String, FileToken> fileTokens);

	List<FileToken> getSortedbyLabelFileTokens();

	String getSourceCartridgeUuid();

	void setSourceCartridgeUuid(String sourceCartridgeUuid);

	String getTargetCartridgeUuid();

	void setTargetCartridgeUuid(String targetCartridgeUuid);

	/**
	 * The default statistics getter returns null and the default setter discards its argument, so
	 * an implementation keeps statistics only if it overrides both.
	 */
	default String getStatistics() {
		return null;
	}

	default void setStatistics(String statistics) {
	}
}
