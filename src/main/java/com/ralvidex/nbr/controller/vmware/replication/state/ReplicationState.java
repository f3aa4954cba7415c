/*
 * Extends the VMware execution state with a map of file tokens plus target VM and restore point
 * references, and converts it to and from the stored protobuf message. Saving always starts from
 * the parent's builder and then appends one file entry per token; the full form also attaches an
 * ActiveReplicationState block. Loading runs in the reverse order: the parent's fields first, then
 * the tokens, then the replication block. Session id and the three disk path lists are held only
 * in memory and never serialized.
 */
package com.ralvidex.nbr.controller.vmware.replication.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplicationState extends com.ralvidex.nbr.controller.vmware.state.ExecutionState{
	/**
	 * Keyed by token key; adding a token under an existing key replaces the old entry.
	 */
	protected HashMap<String, FileToken> tokens = new HashMap<String, FileToken>();

	//transient data, not saved
	private transient String targetVmMor;
	private transient String restorePointMor;
	private transient String sessionId;
	private transient List<String> baseDiskPath;
	private transient List<String> snapshotDiskPath;
	private transient List<String> journalDisksPath;

	/**
	 * Returns the live map, so callers' changes alter what is saved next.
	 */
	public Map<String, FileToken> getFileTokens() {
		return this.tokens;
	}

	/**
	 * Returns null both for an absent key and for a key mapped to null.
	 */
	public FileToken getFileToken(String key){
		if(tokens.containsKey(key)){
			return tokens.get(key);
		}
		return null;
	}

	/**
	 * Always builds a new token, so re-adding a key drops any hashes stored on the previous token
	 * under that key.
	 */
	public FileToken addFileToken(String key, String label, String file){
		FileToken token = new FileToken(key).setLabel(label).setFile(file);
		tokens.put(key, token);
		return token;
	}

	/**
	 * Stores the given map reference itself; later changes to it by the caller show up here.
	 */
	public void setFileTokens(HashMap<String, FileToken> tokens){
		this.tokens = tokens;
	}

	public String getTargetVmMor(){
		return targetVmMor;
	}
	public void setTargetVmMor(String targetVmMor){
		this.targetVmMor = targetVmMor;
	}
	public String getRestorePointMor(){
		return restorePointMor;
	}
	public void setRestorePointMor(String restorepointMor){
		this.restorePointMor = restorepointMor;
	}
	public String getSessionId(){
		return sessionId;
	}
	public ReplicationState setSessionId(String sessionId){
		this.sessionId = sessionId;
		return this;
	}
	public List<String> getBaseDiskPath(){
		return baseDiskPath;
	}
	public ReplicationState setBaseDiskPath(List<String> baseDiskPath){
		this.baseDiskPath = baseDiskPath;
		return this;
	}
	public List<String> getSnapshotDiskPath(){
		return snapshotDiskPath;
	}
	public ReplicationState setSnapshotDiskPath(List<String> snapshotDiskPath){
		this.snapshotDiskPath = snapshotDiskPath;
		return this;
	}
	public List<String> getJournalDisksPath(){
		return journalDisksPath;
	}
	public ReplicationState setJournalDisksPath(List<String> journalDisksPath){
		this.journalDisksPath = journalDisksPath;
		return this;
	}

	/**
	 * Null entries are skipped. The last hash is always kept, while the file path and current hash
	 * are in-progress values, kept only when noIntermediate is false.
	 */
	private StoredStateProtocol.ExecutionState.Builder storeTokens(StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate){
		for(FileToken token: tokens.values()){
			if(null == token){
				continue;
			}
			StoredStateProtocol.ExecutionState.FileToken.Builder file = StoredStateProtocol.ExecutionState.FileToken.newBuilder()
				.setKey(token.getKey());
			if(null != token.getLabel()){
				file.setLabel(token.getLabel());
			}
			if(null != token.getHashLast()){
				file.setHash(ByteString.copyFrom(token.getHashLast()));
			}
			if(false == noIntermediate){
				if(null != token.getFile()){
					file.setFile(token.getFile());
				}
				if(null != token.getHashCurrent()){
					file.setActiveHash(ByteString.copyFrom(token.getHashCurrent()));
				}
			}
			state.addFiles(file);
		}
		return state;
	}

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate(){
		return storeTokens(super.toStorageNoIntemediate(), true);
	}

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorage(){
		// Only the full form carries the target VM and restore point references.
		StoredStateProtocol.ExecutionState.ActiveReplicationState.Builder replication = StoredStateProtocol.ExecutionState.ActiveReplicationState.newBuilder();
		if(null != targetVmMor){
			replication.setTargetVmMor(targetVmMor);
		}
		if(null != restorePointMor){
			replication.setRestorePointMor(restorePointMor);
		}
		// The parent's full builder already holds its active block; tokens and replication data
		// are added to that same builder.
		return storeTokens(super.toStorage(), false)
			.setReplication(replication);
	}

	/**
	 * Works only on an existing state object and adds to its tokens. Tokens saved without a file
	 * path come back with a null file.
	 */
	public static ReplicationState fromStorage(ReplicationState state, StoredStateProtocol.ExecutionState storage){
		com.ralvidex.nbr.controller.vmware.state.ExecutionState.fromStorage(state, storage);
		for(StoredStateProtocol.ExecutionState.FileToken token: storage.getFilesList()){
			// A label that was not stored comes back as the protobuf default value, not null.
			FileToken file = state.addFileToken(token.getKey(), token.getLabel(), (token.hasFile())? token.getFile(): null);
			if(token.hasHash()){
				file.setHashLast(token.getHash().toByteArray());
			}
			if(token.hasActiveHash()){
				file.setHashCurrent(token.getActiveHash().toByteArray());
			}
		}
		// The reduced form has no replication block, so the state's current target and restore
		// point references stay unchanged.
		if(storage.hasReplication()){
			StoredStateProtocol.ExecutionState.ActiveReplicationState active = storage.getReplication();
			if(active.hasTargetVmMor()){
				state.setTargetVmMor(active.getTargetVmMor());
			}
			if(active.hasRestorePointMor()){
				state.setRestorePointMor(active.getRestorePointMor());
			}
		}
		return state;
	}

	/**
	 * Null bytes mean there is no saved state, so the state is marked as a first run. Parse errors
	 * and any exception from loading are wrapped in GenericException.
	 */
	public static ReplicationState fromBytes(ReplicationState state, byte[] bytes) throws GenericException{
		if(null == bytes){
			state.setFirstRun();
			return state;
		}
		try{
			// This resolves to this class's fromStorage, which loads the parent's fields before
			// the tokens.
			return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
		} catch(Exception ex){
			throw new GenericException(ex);
		}
	}
}
