/*
 * Holds the state of one NAS backup job on top of the shared execution state: a config hash, file
 * tokens keyed by string, and per-run fields (backup id, config, type, host hint, network
 * interface states). fromBytes rebuilds the object from stored protobuf bytes, or marks a first
 * run when there are none. toStorage and toStorageNoIntemediate write it back to a builder: the
 * hash always, and an ActiveBackupState block only from toStorage. Restore and store map the same
 * fields, so a value written by toStorage comes back through fromStorage.
 */
package com.ralvidex.nbr.controller.nas.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.nas.state.ExecutionState;
import com.ralvidex.nbr.controller.nas.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Extends the NAS execution state for the stored base fields and implements the generic
 * backup-state interface, whose cartridge accessors are answered below with null or an exception.
 */
public class BackupState extends com.ralvidex.nbr.controller.nas.state.ExecutionState implements com.ralvidex.nbr.controller.backup.state.BackupState{
	/**
	 * Raw hash bytes: toStorage copies them into the protobuf persistent hash, and fromStorage
	 * restores them. While null, no hash is written.
	 */
	private byte[] configHash;

	/**
	 * When two tokens share a key, addFileToken keeps only the newer one. getFileTokens hands out
	 * this map itself, so changes made by callers reach the state.
	 */
	private HashMap<String, FileToken> tokens = new HashMap<>();
	
	/**
	 * The transient fields are skipped by Java serialization. backupId, config, type and hint are
	 * persisted only through the ActiveBackupState sub-message built in toStorage.
	 */
	private transient String backupId;
	private transient ArrayList<NicState> nics = new ArrayList<>();
	private transient BackupProtocol.BackupType backupType;
	private transient BackupProtocol.ConfigHint backupHint;
	private transient String config;

	public BackupProtocol.BackupType getBackupType() {
		// An unset type reads as FOLDER, so callers never get null. toStorage checks the field
		// itself, so this default is not written.
		if(null != backupType) {
			return backupType;
		}
		return BackupProtocol.BackupType.FOLDER;
	}

	public void setBackupType(BackupProtocol.BackupType type) {
		backupType = type;
	}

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
		return this.backupHint;
	}

	public void setBackupHint(BackupProtocol.ConfigHint hint) {
		this.backupHint = hint;
	}

	/**
	 * Returns the list of network interface states
	 * @return List of NicState objects
	 */
	public List<NicState> getNicsState() {
		// Returns the live list, not a copy, so entries added by callers show in this state.
		return nics;
	}
		
	/**
	 * Adds given network interface to the list of processed interfaces in the current job state
	 * @param state Target state of the network interface
	 */
	public void addNicState(NicState state) {
		this.nics.add(state);
	}

	public Map<String, FileToken> getFileTokens() {
		return tokens;
	}

	public List<FileToken> getSortedbyLabelFileTokens() {
		// Copies the values into a new list so that sorting leaves the map untouched.
		LinkedList<FileToken> fileTokens = new LinkedList<>();

		for(FileToken disk: tokens.values()) {
			fileTokens.add(disk);
		}

		fileTokens.sort(new Comparator<FileToken>(){
			@Override
			public int compare(FileToken d1, FileToken d2) {
			// Compares with the default-locale Collator, so labels order by language rules rather
			// than raw char codes; for example "a" sorts before "B".
			return Collator.getInstance().compare(d1.getLabel(),
												  d2.getLabel());
			}});;

		return fileTokens;
	}

	public FileToken getFileToken(String key) {
		// Returns null both for a missing key and for a key mapped to null.
		if(this.tokens.containsKey(key)) {
			return this.tokens.get(key);
		}else {
			return null;
		}
	}

	public FileToken addFileToken(String key, String label, String file){
		// The token returned by the chained setters is what gets stored and returned.
		FileToken token = new FileToken(key).setLabel(label).setFile(file);
		
		this.tokens.put(key, token);
		
		return token;
	}

	public void setFileTokens(HashMap<String, FileToken> tokens) {
		// Keeps the caller's map itself, so later changes made through that map show in this
		// state.
		this.tokens = tokens;
	}

	/**
	 * No cartridge is ever held: both getters return null and both setters throw.
	 */
	public String getSourceCartridgeUuid() {
		return null;
	}

	public void setSourceCartridgeUuid(String sourceCartridgeUuid) {
		throw new RuntimeException("Tape is not supported");
	}

	public String getTargetCartridgeUuid() {
		return null;
	}

	public void setTargetCartridgeUuid(String targetCartridgeUuid) {
		throw new RuntimeException("Tape is not supported");
	}

	/**
	 * Null bytes mean nothing is stored, so the given state is marked first run and returned.
	 * Otherwise the bytes are parsed as an ExecutionState message and applied to that same object.
	 * A GenericException passes through unchanged; any other failure, such as malformed bytes, is
	 * wrapped in one.
	 */
	public static BackupState fromBytes(BackupState backupState, byte[] customState) throws GenericException {
		if(null == customState) {
			(backupState).setFirstRun();
			return backupState;
		}else {
			try{
				return fromStorage(backupState,
								   StoredStateProtocol.ExecutionState.parseFrom(customState));
			}catch(GenericException ex){
				throw ex;
			} catch (Exception ex) {
				throw new GenericException(ex);
			}
		}
	}

	private static BackupState fromStorage(BackupState state, StoredStateProtocol.ExecutionState storage) throws GenericException{
		// Base fields are restored first, then the backup fields. Each is set only when present,
		// so absent fields keep the values already on state.
		ExecutionState.fromStorage(state, storage);
		
		if(storage.hasPersistentHash()) {
			state.setConfigHash(storage.getPersistentHash().toByteArray());
		}

		if(storage.hasBackup()) {
			StoredStateProtocol.ExecutionState.ActiveBackupState active = storage.getBackup();

			if(active.hasBackupId()) {
				state.setBackupId(active.getBackupId());
			}

			if(active.hasConfig()) {
				state.setConfig(active.getConfig());
			}
			
			if(active.hasBackupType()) {
				// Maps the stored int back with valueOf, the reverse of the getNumber call in
				// toStorage.
				state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
			}
			
			// The hint is rebuilt only when a host name was stored; stored metadata without a host
			// name is not restored.
			if(active.hasHostName()) {
				BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
				hint.setName(active.getHostName());
				
				if(active.hasMetadata()) {
					hint.setMetadata(active.getMetadata());
				}
				
				state.setBackupHint(hint.build());
			}
		}
			
		return state;
	}

	/**
	 * Adds the config hash to the builder when it is set, copied into a ByteString, and returns
	 * that same builder.
	 */
	private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens(StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate){
		if(null != this.configHash) {
			state.setPersistentHash(ByteString.copyFrom(this.configHash));
		}
		
		return state;
	}

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
		// Base state plus the hash, without the ActiveBackupState block that toStorage adds.
		return this.storeHashesAndTokens(super.toStorageNoIntemediate(), true);
	}

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorage() {
		StoredStateProtocol.ExecutionState.Builder state = this.storeHashesAndTokens(super.toStorage(), false);

		// The sub-message is attached only when at least one field is set, so a fresh state stores
		// none and fromStorage skips that block.
		if (null != backupId || null != config || null != backupHint || null != backupType || false == nics.isEmpty()) {
			StoredStateProtocol.ExecutionState.ActiveBackupState.Builder backup = StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();

			if (null != backupId) {
				backup.setBackupId(backupId);
			}

			if(null != config) {
				backup.setConfig(config);
			}
			
			if (null != backupType) {
				// Stored as the enum's number and read back with valueOf in fromStorage.
				backup.setBackupType(backupType.getNumber());
			}

			if (null != backupHint) {
				// The hint's name and metadata go into separate hostName and metadata fields, each
				// only when present.
				if(backupHint.hasName()) {
					backup.setHostName(backupHint.getName());
				}

				if(backupHint.hasMetadata()) {
					backup.setMetadata(backupHint.getMetadata());
				}
			}

			state.setBackup(backup);
		}
		
		return state;
	}
}
