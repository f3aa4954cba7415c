/*
 * Declares the state kept for one backup: its type, id, config text and hash, config hint, NIC
 * states, file tokens looked up by id, and source and target cartridge UUIDs. Setters replace a
 * value, while addNicState and addFileToken add to collections; the file-token setter takes a
 * HashMap even though the getter returns a Map.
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

	void setBackupId(String backupId);

	String getConfig();

	void setConfig(String config);

	byte[] getConfigHash();

	void setConfigHash(byte[] configHash);

	BackupProtocol.ConfigHint getBackupHint();

	void setBackupHint(BackupProtocol.ConfigHint backupHint);

	List<NicState> getNicsState();

	void addNicState(NicState nicState);

	Map<String, FileToken> getFileTokens();

	FileToken getFileToken(String fileTokenId);

	FileToken addFileToken(String fileTokenId, String label, String key);

	void setFileTokens(HashMap<String, FileToken> fileTokens);

	List<FileToken> getSortedbyLabelFileTokens();
	
	String getSourceCartridgeUuid();

	void setSourceCartridgeUuid(String sourceCartridgeUuid);

	String getTargetCartridgeUuid();

	void setTargetCartridgeUuid(String targetCartridgeUuid);
}
