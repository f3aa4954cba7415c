/*
 * Holds the state of one Hyper-V VM backup run: backup id, VM config and its hash, a config hint,
 * NIC list, per-file tokens and source and target cartridge UUIDs. It converts that state to and
 * from the StoredStateProtocol execution-state message. toStorage and toStorageNoIntermediate take
 * the builder from the ExecutionState parent and add the config hash and file tokens; toStorage
 * also adds an active-backup section. fromBytes parses serialized bytes and passes the message to
 * fromStorage, which fills a caller-supplied instance through the same setters this class exposes.
 */
package com.ralvidex.nbr.controller.hyperv.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.hyperv.state.ExecutionState;
import com.ralvidex.nbr.controller.hyperv.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackupState extends ExecutionState implements com.ralvidex.nbr.controller.backup.state.BackupState
{

	protected transient String  backupId;
	protected transient String  config;
	protected byte[]  configHash;

	protected transient BackupProtocol.BackupType backupType;
	protected transient BackupProtocol.ConfigHint backupHint;

	protected transient ArrayList<NicState> nics = new ArrayList<NicState>();

	protected HashMap<String, FileToken> tokens = new HashMap<String, FileToken>();

	protected transient String sourceCartridgeUuid;
	protected transient String targetCartridgeUuid;


	public  String  getBackupId ( ) { return backupId; }
	public  void    setBackupId ( String backupId ) { this.backupId = backupId; }

	public  String  getConfig   ( ) { return config;   }
	public  void    setConfig   ( String config ) { this.config = config; }

	public  byte[]  getConfigHash    ( ) { return configHash; }
	public  void    setConfigHash ( byte[] hash ) { this.configHash = hash; }

	// --

	public  Map<String, FileToken> getFileTokens   ( ) { return tokens; };
	/**
	 * Returns null both for an unknown key and for a key mapped to null.
	 */
	public  FileToken     getFileToken  ( String key ) { if (tokens.containsKey(key)) return tokens.get(key); return null; }
	/**
	 * Replaces any token already stored under the same key; the new token is returned so the
	 * caller can set its hashes, as fromStorage does.
	 */
	public  FileToken     addFileToken           ( String key, String label, String file ) { FileToken token = (new FileToken(key)).setLabel(label).setFile(file); tokens.put(key, token); return token; }
	/**
	 * Keeps the given map itself, so later changes through either reference show up in both.
	 */
	public  void          setFileTokens ( HashMap<String, FileToken> tokens ) { this.tokens = tokens; }

	// --

	public  BackupProtocol.ConfigHint  getBackupHint () { return backupHint; }
	public  void    setBackupHint ( BackupProtocol.ConfigHint hint ) { this.backupHint = hint; }

	// --

	public  List<NicState> getNicsState   ( ) { return nics; }
	public  void           addNicState    ( NicState entry ) { this.nics.add(entry); }

	// --

	public BackupProtocol.BackupType getBackupType ( ) { if (null != backupType) return backupType; return BackupProtocol.BackupType.HYPERV_VM; }
	public void                setBackupType ( BackupProtocol.BackupType type ) { this.backupType = type; }

	@Override
	public String getSourceCartridgeUuid()
	{
		return sourceCartridgeUuid;
	}

	@Override
	public void setSourceCartridgeUuid(String sourceCartridgeUuid)
	{
		this.sourceCartridgeUuid = sourceCartridgeUuid;
	}

	@Override
	public String getTargetCartridgeUuid()
	{
		return targetCartridgeUuid;
	}

	@Override
	public void setTargetCartridgeUuid(String targetCartridgeUuid)
	{
		this.targetCartridgeUuid = targetCartridgeUuid;
	}

	// --

	private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens ( StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate )
	{
		// The config hash goes into the persistent-hash field and comes back in fromStorage only
		// when that field is present.
		if (configHash != null) {
			state.setPersistentHash(ByteString.copyFrom(configHash));
		}

		for (FileToken token : tokens.values()) {
			// Null map values are skipped, so they do not survive a save and reload.
			if (token == null) continue;

			StoredStateProtocol.ExecutionState.FileToken.Builder file = StoredStateProtocol.ExecutionState.FileToken.newBuilder().setKey(token.getKey());

			if (null != token.getLabel()  ) file.setLabel(token.getLabel());
			if (null != token.getFile  () ) file.setFile(token.getFile());
			// The key, label, file and last hash are written in both modes; only the previous file
			// and current hash below depend on noIntermediate.
			if (null != token.getHashLast ()) file.setHash(ByteString.copyFrom(token.getHashLast()));

			// When noIntermediate is true, a reload sees no previous file and no active hash, so
			// the token comes back with just its file and last hash.
			if (false == noIntermediate) {
				if (null != token.getFilePrevious ()) file.setFilePrevious(token.getFilePrevious());
				if (null != token.getHashCurrent () ) file.setActiveHash(ByteString.copyFrom(token.getHashCurrent()));
			}

			state.addFiles(file);
		}

		return state;
	}

	// --

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate ( ) { return storeHashesAndTokens(super.toStorageNoIntermediate(), true); }

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorage ( )
	{
		StoredStateProtocol.ExecutionState.Builder state = storeHashesAndTokens(super.toStorage(), false);

		// The active-backup section is written only if one of these five values is set; cartridge
		// UUIDs alone do not trigger it and are lost in that case.
		if (null != backupId || null != config || null != backupHint || null != backupType || nics.isEmpty() == false) {
			StoredStateProtocol.ExecutionState.ActiveBackupState.Builder backup = StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();

			if (null != backupId ) backup.setBackupId(backupId);
			if (null != backupType) backup.setBackupType(backupType.getNumber());
			if (null != config   ) backup.setVmConfig(config);

			if (null != backupHint) {
				if (backupHint.hasName    ()) backup.setVmName(backupHint.getName());
				if (backupHint.hasVersion ()) backup.setVmVersion(backupHint.getVersion());
				if (backupHint.hasMetadata()) backup.setMetadata(backupHint.getMetadata());

				// CPUs and memory are copied unconditionally, so a hint without them stores the
				// protobuf defaults.
				backup.setVmCpus(backupHint.getCpus()).setVmMemory(backupHint.getMemory());
			}

			// NICs are written in list order, and fromStorage appends them back in the same order.
			for (NicState nic : nics) {
				StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.Builder hint = StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.newBuilder();
				if (null != nic.getMac () ) hint.setMac(nic.getMac());
				if (null != nic.getName() ) hint.setName(nic.getName());

				backup.addVmNics(hint);
			}

			if (null != sourceCartridgeUuid) {
				backup.setSourceCartridgeUuid(sourceCartridgeUuid);
			}

			if (null != targetCartridgeUuid) {
				backup.setTargetCartridgeUuid(targetCartridgeUuid);
			}

			state.setBackup(backup);
		}

		return state;
	}

	public static BackupState fromStorage ( final BackupState state, StoredStateProtocol.ExecutionState storage )
	{
		// Restores the ExecutionState base fields first, so the backup-specific fields below are
		// layered on top of them.
		ExecutionState.fromStorage(state, storage);

		if (storage.hasPersistentHash()) {
			state.setConfigHash(storage.getPersistentHash().toByteArray());
		}

		for (StoredStateProtocol.ExecutionState.FileToken token : storage.getFilesList()) {
			// A stored token without a file is restored with a null file rather than the protobuf
			// default.
			FileToken file = state.addFileToken(token.getKey(), token.getLabel(), (token.hasFile()) ? token.getFile() : null);

			if (token.hasHash  ()) file.setHashLast(token.getHash().toByteArray());

			// The previous file is set as the token's file first, and then the stored file is
			// passed to pushFile, mirroring the two fields toStorage wrote from getFilePrevious
			// and getFile.
			if (token.hasFilePrevious ()) {
				file.setFile(token.getFilePrevious()).pushFile(token.getFile());
			}

			if (token.hasActiveHash ()) file.setHashCurrent(token.getActiveHash().toByteArray());
		}

		if (storage.hasBackup()) {
			StoredStateProtocol.ExecutionState.ActiveBackupState active = storage.getBackup();

			if (active.hasBackupId  ()) state.setBackupId(active.getBackupId());
			// Protobuf's numeric valueOf returns null for an unknown number, which leaves
			// getBackupType falling back to HYPERV_VM.
			if (active.hasBackupType()) state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
			if (active.hasVmConfig  ()) state.setConfig(active.getVmConfig());

			// A hint is rebuilt only when a name or version was stored; CPUs, memory or metadata
			// stored without either are not restored.
			if (active.hasVmName () || active.hasVmVersion ()) {
				BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();

				if (active.hasVmName    ()) hint.setName(active.getVmName());
				if (active.hasVmVersion ()) hint.setVersion(active.getVmVersion());

				if (active.hasVmCpus ()) hint.setCpus(active.getVmCpus());
				if (active.hasVmMemory ()) hint.setMemory(active.getVmMemory());

				if (active.hasMetadata()) hint.setMetadata(active.getMetadata());

				state.setBackupHint(hint.build());
			}

			for (StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic nic : active.getVmNicsList()) {
				// Each stored NIC is appended, so calling this on an instance that already holds
				// NICs keeps the old entries as well.
				state.addNicState(new NicState(nic.getName()).setMac(nic.getMac()));
			}

			if (active.hasSourceCartridgeUuid())
			{
				state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
			}

			if (active.hasTargetCartridgeUuid())
			{
				state.setTargetCartridgeUuid(active.getTargetCartridgeUuid());
			}
		}

		return state;
	}

	// --

	public static BackupState fromBytes ( final BackupState state, byte[] bytes ) throws GenericException
	{
		// Null bytes mean there is no earlier state: the instance is marked as a first run and
		// nothing is parsed.
		if (bytes == null) {
			state.setFirstRun();
			return state;
		}

		try {
			return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
		} catch (Exception ex) {
			throw new GenericException(ex);
		}
	}

	/**
	 * Returns the file tokens sorted by label using locale-sensitive collation.
	 *
	 * @return sorted list of file tokens
	 */
	public List<FileToken> getSortedbyLabelFileTokens()
	{
		// Copies the values into a new list, so sorting never reorders or changes the token map.
		LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();

		for (FileToken disk : tokens.values()) {
			fileTokens.add(disk);
		}

		Comparator<FileToken> comparator = new Comparator<FileToken>() {
			@Override
			public int compare(final FileToken d1, final FileToken d2) {
				// Compares labels with a collator for the default locale, fetched on each
				// comparison.
				return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
			}
		};
		fileTokens.sort(comparator);
		return fileTokens;
	}


}
