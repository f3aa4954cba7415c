/*
 * Holds the state of an EC2 backup job and converts it to and from the stored protobuf
 * ExecutionState message. Both toStorage and toStorageNoIntermediate write the persistent parts,
 * the config hash and the file tokens. Only toStorage writes the active backup fields (id, config,
 * type, hint, NICs, cartridge uuids), inside a nested ActiveBackupState. fromBytes and fromStorage
 * fill an existing instance, running the parent restore first and then reading the fields in the
 * same shape toStorage wrote them.
 */
package com.ralvidex.nbr.controller.aws.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.state.ISnapshotState;
import com.ralvidex.nbr.controller.aws.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackupState extends ExecutionState 
	implements com.ralvidex.nbr.controller.backup.state.BackupState , ISnapshotState {

	/**
	 * Kept across runs; both storage forms write it as the persistent hash.
	 */
	protected byte[] configHash;
	/**
	 * File tokens by key; addFileToken replaces an existing entry with the same key.
	 */
	protected HashMap<String , FileToken> tokens = new HashMap<>();

	// Active state
	protected transient String backupId;
	/**
	 * These transient fields are skipped by Java serialization; they are persisted only through
	 * toStorage, which writes each one that is set.
	 */
	protected transient BackupProtocol.BackupType backupType;
	protected transient BackupProtocol.ConfigHint backupHint;
	protected transient String config;
	protected transient ArrayList<NicState > nics = new ArrayList<>();
	protected transient String sourceCartridgeUuid;
	protected transient String targetCartridgeUuid;
	
	public String getBackupId() {
		return backupId;
	}
	
	public void setBackupId(String id) {
		this.backupId = id;
	}
	
	@Override
	public String getConfig() {
		return config;
	}

	@Override
	public void setConfig(String config) {
		this.config = config;
	}

	@Override
	public byte[] getConfigHash() {
		return configHash;
	}
	
	@Override
	public void setConfigHash(byte[] hash) {
		this.configHash = hash;
	}
	
	@Override
	public BackupProtocol.ConfigHint getBackupHint() {
		return backupHint;
	}
	
	@Override
	public void setBackupHint(BackupProtocol.ConfigHint hint) {
		this.backupHint = hint;
	}
	
	@Override
	public List<NicState > getNicsState() {
		return nics;
	}

	@Override
	public void addNicState(NicState state) {
		nics.add(state);
	}
	
	public Map<String , FileToken> getFileTokens() {
		return tokens;	
	}

	/**
	 * Returns null both for an unknown key and for a key mapped to null.
	 */
	public FileToken getFileToken(String key) {
		if (tokens.containsKey(key)) {
			return tokens.get(key);
		}
		return null;
	}

	public FileToken addFileToken(String key , String label , String fileHint) {
		FileToken token = new FileToken(key).setLabel(label).setFile(fileHint);
		tokens.put(key , token);
		return token;
	}
	
	public void setFileTokens(HashMap<String , FileToken> tokens) {
		this.tokens = tokens;
	}

	 /**
	  * An unset type reads as EC2_INSTANCE, but toStorage writes a type only when one was set
	  * explicitly.
	  */
	 public BackupProtocol.BackupType getBackupType() {
		if (null != backupType) {
			return backupType;
		}
		return BackupProtocol.BackupType.EC2_INSTANCE;
	 }

	 public void setBackupType(final BackupProtocol.BackupType type) {
	 	backupType = type;
	 }

	@Override
	public String getSourceCartridgeUuid() { return sourceCartridgeUuid; }
	
	@Override
	public void setSourceCartridgeUuid(String sourceCartridgeUuid) { this.sourceCartridgeUuid = sourceCartridgeUuid; }
	
	@Override
	public String getTargetCartridgeUuid() { return targetCartridgeUuid; }
	
	@Override
	public void setTargetCartridgeUuid(String targetCartridgeUuid) { this.targetCartridgeUuid = targetCartridgeUuid; }
		
	/**
	 * Writes the persistent hash and one FileToken message per non-null token, copying label, file
	 * and last hash when present. With noIntermediate set, the previous file and current hash are
	 * left out; toStorage keeps them as filePrevious and activeHash.
	 */
	private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens
		(StoredStateProtocol.ExecutionState.Builder state , boolean noIntermediate) {
	
		if (null != configHash) {
			state.setPersistentHash(ByteString.copyFrom(configHash));			
		}

		for (FileToken token : this.tokens.values()) {

			if (null == token) {
				continue;
			}

			StoredStateProtocol.ExecutionState.FileToken.Builder file = 
					StoredStateProtocol.ExecutionState.FileToken.newBuilder().setKey(token.getKey());

			if (null != token.getLabel()) {
				file.setLabel(token.getLabel());
			}
			if (null != token.getFile()) {
				file.setFile(token.getFile());
			}
			if (null != token.getHashLast()) {
				file.setHash(ByteString.copyFrom(token.getHashLast()));				
			}
			if (false == noIntermediate) {			
				if (null != token.getFilePrevious()) {
					file.setFilePrevious(token.getFilePrevious());
				}
				if (null != token.getHashCurrent()) {
					file.setActiveHash(ByteString.copyFrom(token.getHashCurrent()));				
				}
			}
			state.addFiles(file);
		}
		
		return state;
	}

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
		return storeHashesAndTokens(super.toStorageNoIntermediate() , true);
	}
	
	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorage() {

		StoredStateProtocol.ExecutionState.Builder state = 
				storeHashesAndTokens(super.toStorage() , false);
				
		// The ActiveBackupState message is added only if at least one of these is set. Cartridge
		// uuids alone do not add it, so they are stored only alongside another active field.
		if (	(null != backupId) ||
				(null != config) ||
				(null != backupHint) ||
				(null != backupType) ||
				false == nics.isEmpty()
			) {

			StoredStateProtocol.ExecutionState.ActiveBackupState.Builder active = StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();
			if (null != backupId) {
				active.setBackupId(backupId);
			}
			if (null != config) {
				active.setInstanceConfig(config);
			}
			if (null != backupType) {
				active.setBackupType(backupType.getNumber());
			}	
			// Only fields the hint actually has are copied, so an absent proto field stays absent
			// on reload.
			if (null != backupHint) {

				if (backupHint.hasName()) {
					active.setInstanceName(backupHint.getName());
				}
				if (backupHint.hasInstanceType()) {
					active.setInstanceType(backupHint.getInstanceType());
				}
				if (backupHint.hasVirtualizationType()) {
					active.setVirtualizationType(backupHint.getVirtualizationType());
				}
				if (backupHint.hasMetadata()) {
					active.setMetadata(backupHint.getMetadata());
				}
			}
			
			for (NicState nic : nics) {
				StoredStateProtocol.ExecutionState.InstanceNic.Builder hint = StoredStateProtocol.ExecutionState.InstanceNic.newBuilder();
				if (null != nic.getName()) {
					hint.setName(nic.getName());
				}
				if (null != nic.getMac()) {
					hint.setMac(nic.getMac());
				}
				if (null != nic.getPrivateIp()) {
					hint.setPrivateIp(nic.getPrivateIp());					
				}
				if (null != nic.getPublicIp()) {
					hint.setPublicIp(nic.getPublicIp());					
				}
				active.addInstanceNics(hint);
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
	
	/**
	 * Restores into the given instance and returns it. Tokens go through addFileToken, so a key
	 * repeated in storage keeps only its last entry.
	 */
	public static BackupState fromStorage(BackupState state , StoredStateProtocol.ExecutionState storage) throws GenericException {

		ExecutionState.fromStorage(state , storage);
	
		if (storage.hasPersistentHash()) {
			state.setConfigHash(storage.getPersistentHash().toByteArray());			
		}

		for (StoredStateProtocol.ExecutionState.FileToken token : storage.getFilesList()) {		
			FileToken file = state.addFileToken(
					token.getKey(), token.getLabel() , ((token.hasFile()) ? (token.getFile()) : (null)) );
			if (token.hasHash()) {
				file.setHashLast(token.getHash().toByteArray());				
			}
			if (token.hasFilePrevious()) {
				// The token is rebuilt by first setting the stored previous file as its file and
				// then passing the stored file to pushFile.
				file.setFile(token.getFilePrevious());
				file.pushFile(token.getFile());
			}
			if (token.hasActiveHash()) {
				file.setHashCurrent(token.getActiveHash().toByteArray());				
			}
		}

		if (storage.hasBackup()) {

			StoredStateProtocol.ExecutionState.ActiveBackupState active = storage.getBackup();

			// A stored config blob is rejected with a GenericException whose message names it old
			// intermediate state; it is never read.
			if (active.hasInstanceConfigBlob()) {								
				throw new GenericException("Old intermediate state");
			}
			if (active.hasBackupId()) {
				state.setBackupId(active.getBackupId());				
			}
			if (active.hasInstanceConfig()) {
				state.setConfig(active.getInstanceConfig());					
			}
			if (active.hasBackupType()) {
				state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
			}
			// A hint is rebuilt only when a name, instance type or virtualization type is present;
			// metadata is copied only inside such a hint.
			if (	active.hasInstanceName() ||
					active.hasInstanceType() ||
					active.hasVirtualizationType()
			) {
				BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
				
				if (active.hasInstanceName()) {
					hint.setName(active.getInstanceName());
				}
				if (active.hasInstanceType()) {
					hint.setInstanceType(active.getInstanceType());					
				}
				if (active.hasVirtualizationType()) {
					hint.setVirtualizationType(active.getVirtualizationType());
				}
				if (active.hasMetadata()) {
					hint.setMetadata(active.getMetadata());
				}
				state.setBackupHint(hint.build());
			}
			
			for (StoredStateProtocol.ExecutionState.InstanceNic nic : active.getInstanceNicsList()) {
				// NIC fields are read without presence checks, so unset fields come back as
				// protobuf default values rather than null.
				state.addNicState(new NicState(nic.getName()).setMac(nic.getMac())
														.setPrivateIp(nic.getPrivateIp()).setPublicIp(nic.getPublicIp()) );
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
	
	/**
	 * Null bytes mean no stored state: the instance is marked as a first run and returned. A
	 * GenericException from fromStorage, such as the old-layout error, passes through unchanged.
	 * Any other failure, including a protobuf parse error, is wrapped in a GenericException.
	 */
	public static BackupState fromBytes(BackupState state , byte[] bytes) throws GenericException {

		if (null == bytes) {
			state.setFirstRun();
			return state;
		}

		try {
			return fromStorage(state , StoredStateProtocol.ExecutionState.parseFrom(bytes));
		} catch (GenericException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new GenericException(ex);
		}
	}
	
	/**
	 * Returns a new list of all tokens ordered by label with the default-locale Collator, so the
	 * order follows locale rules rather than raw character codes; the token map itself is not
	 * reordered.
	 */
	public List<FileToken> getSortedbyLabelFileTokens() {
		LinkedList<FileToken> fileTokens = new LinkedList<>();
		
		for (FileToken disk : this.tokens.values()) {
			fileTokens.add(disk);
		}
		fileTokens.sort(new Comparator<FileToken>() {
			@Override
			public int compare(FileToken d1, FileToken d2) {
				return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
			}
		});

		return fileTokens;
	}
}
