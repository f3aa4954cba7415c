/*
 * Holds the execution state of a Hyper-V backup and converts it to and from the
 * StoredStateProtocol.ExecutionState protobuf. Both toStorage and toStorageNoIntemediate write the
 * config hash and the file-token map. Only toStorage writes the active-backup fields: id, config,
 * type, hint, NICs and cartridge UUIDs. fromBytes parses stored bytes and hands them to
 * fromStorage. That method restores the inherited ExecutionState first, then refills this object
 * through its own setters and addFileToken, so the caller passes in the instance to fill and gets
 * the same one back.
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

public class BackupState extends ExecutionState implements com.ralvidex.nbr.controller.backup.state.BackupState {

  /**
   * Kept as a raw array that the getter and setter share with callers; storage copies it into a
   * ByteString.
   */
  protected byte[] configHash;
  /**
   * Keyed by the token string; addFileToken and fromStorage use the token's own key, so a repeated
   * key replaces the earlier token.
   */
  protected HashMap<String, FileToken> tokens = new HashMap<>();
  protected transient String backupId;
  protected transient String config;
  protected transient BackupProtocol.BackupType backupType;
  protected transient BackupProtocol.ConfigHint backupHint;
  protected transient ArrayList<NicState> nics = new ArrayList<>();
  protected transient String sourceCartridgeUuid;
  protected transient String targetCartridgeUuid;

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

  public void setConfigHash(byte[] configHash) {
    this.configHash = configHash;
  }

  /**
   * Returns the live map, so a caller's changes show up in the next toStorage.
   */
  public Map<String, FileToken> getFileTokens() {
    return tokens;
  }

  /**
   * Yields null both for an unknown key and for a key mapped to null.
   */
  public FileToken getFileToken(String token) {
    if (tokens.containsKey(token)) {
      return tokens.get(token);
    }
    return null;
  }

  /**
   * Builds a token from the three values and stores it, replacing any token already held under the
   * same key; the token is returned so callers such as fromStorage can set hashes on it.
   */
  public FileToken addFileToken(String token, String note, String snapshot) {
    FileToken fileToken = new FileToken(token).setLabel(note).setFile(snapshot);
    tokens.put(token, fileToken);
    return fileToken;
  }

  /**
   * The caller's map is used directly from here on, not copied.
   */
  public void setFileTokens(HashMap<String, FileToken> tokens) {
    this.tokens = tokens;
  }

  public BackupProtocol.ConfigHint getBackupHint() {
    return backupHint;
  }

  public void setBackupHint(BackupProtocol.ConfigHint backupHint) {
    this.backupHint = backupHint;
  }

  /**
   * Returns the live list that addNicState and fromStorage append to.
   */
  public List<NicState> getNicsState() {
    return nics;
  }

  public void addNicState(NicState nic) {
    nics.add(nic);
  }

  public BackupProtocol.BackupType getBackupType() {
    // defaults to a Hyper-V VM backup when no type is set
    if (null != backupType) {
      return backupType;
    }

    return BackupProtocol.BackupType.HYPERV_VM;
  }

  public void setBackupType(BackupProtocol.BackupType backupType) {
    this.backupType = backupType;
  }

  @Override
  public String getSourceCartridgeUuid() {
    return sourceCartridgeUuid;
  }

  @Override
  public void setSourceCartridgeUuid(String sourceCartridgeUuid) {
    this.sourceCartridgeUuid = sourceCartridgeUuid;
  }

  @Override
  public String getTargetCartridgeUuid() {
    return targetCartridgeUuid;
  }

  @Override
  public void setTargetCartridgeUuid(String targetCartridgeUuid) {
    this.targetCartridgeUuid = targetCartridgeUuid;
  }

  /**
   * Shared by both storage paths. With intermediateStep false it also writes the previous file and
   * the current hash; with true only key, label, file and last hash go out per token, plus the
   * config hash.
   */
  private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens(StoredStateProtocol.ExecutionState.Builder state, boolean intermediateStep) {
    if (null != configHash) {
      state.setPersistentHash(ByteString.copyFrom(configHash));
    }
    for (FileToken token : tokens.values()) {
      // Null values in the map are skipped, so they vanish after a round trip.
      if (null == token) {
        continue;
      }

      StoredStateProtocol.ExecutionState.FileToken.Builder diskTokenBuilder = StoredStateProtocol.ExecutionState.FileToken.newBuilder()
          .setKey(token.getKey());
      if (null != token.getLabel()) {
        diskTokenBuilder.setLabel(token.getLabel());
      }
      if (null != token.getFile()) {
        diskTokenBuilder.setFile(token.getFile());
      }
      // Hashes are copied into ByteStrings, so later changes to the token's arrays do not alter
      // the built message.
      if (null != token.getHashLast()) {
        diskTokenBuilder.setHash(ByteString.copyFrom(token.getHashLast()));
      }
      if (false == intermediateStep) {
        if (null != token.getFilePrevious()) {
          diskTokenBuilder.setFilePrevious(token.getFilePrevious());
        }
        if (null != token.getHashCurrent()) {
          diskTokenBuilder.setActiveHash(ByteString.copyFrom(token.getHashCurrent()));
        }
      }

      state.addFiles(diskTokenBuilder);
    }

    return state;
  }

  @Override
  public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
    StoredStateProtocol.ExecutionState.Builder state = super.toStorageNoIntemediate();
    return storeHashesAndTokens(state, true);
  }

  @Override
  public StoredStateProtocol.ExecutionState.Builder toStorage() {
    StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
    state = storeHashesAndTokens(state, false);
    // Cartridge UUIDs are written only inside this section, so with every other field unset they
    // are not stored.
    if ((null != backupId) || (null != config) || (null != backupHint) || (null != backupType) || (false == nics.isEmpty())) {
      // there is some active backup
      StoredStateProtocol.ExecutionState.ActiveBackupState.Builder activeBackup = StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();
      if (null != backupId) {
        activeBackup.setBackupId(backupId);
      }
      if (null != backupType) {
        activeBackup.setBackupType(backupType.getNumber());
      }
      if (null != config) {
        activeBackup.setVmConfig(config);
      }

      if (null != backupHint) {
        if (backupHint.hasName()) {
          activeBackup.setVmName(backupHint.getName());
        }
        if (backupHint.hasVersion()) {
          activeBackup.setVmVersion(backupHint.getVersion());
        }
        if (backupHint.hasMetadata()) {
          activeBackup.setMetadata(backupHint.getMetadata());
        }
        // Cpus and memory are written without a presence check, so an unset value goes out as its
        // default and fromStorage later sees it as present.
        activeBackup.setVmCpus(backupHint.getCpus());
        activeBackup.setVmMemory(backupHint.getMemory());
      }

      // Each NIC becomes one VmNic entry in list order, with a null MAC or name left unset.
      for (NicState nic : nics) {
        StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.Builder hypervNic = StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.newBuilder();
        if (null != nic.getMac()) {
          hypervNic.setMac(nic.getMac());
        }
        if (null != nic.getName()) {
          hypervNic.setName(nic.getName());
        }
        activeBackup.addVmNics(hypervNic);
      }

      if (null != sourceCartridgeUuid) {
        activeBackup.setSourceCartridgeUuid(sourceCartridgeUuid);
      }

      if (null != targetCartridgeUuid) {
        activeBackup.setTargetCartridgeUuid(targetCartridgeUuid);
      }

      state.setBackup(activeBackup);
    }

    return state;
  }

  /**
   * Fills and returns the given instance; the inherited part is read first by
   * ExecutionState.fromStorage.
   */
  public static BackupState fromStorage(BackupState state, com.ralvidex.nbr.controller.hyperv.state.StoredStateProtocol.ExecutionState storage) {
    ExecutionState.fromStorage(state, storage);

    if (storage.hasPersistentHash()) {
      state.setConfigHash(storage.getPersistentHash().toByteArray());
    }
    for (StoredStateProtocol.ExecutionState.FileToken persistentToken : storage.getFilesList()) {
      // A missing file becomes null, while the label is read even when absent and so takes the
      // protobuf default.
      FileToken disk = state.addFileToken(
          persistentToken.getKey(), persistentToken.getLabel(),
          persistentToken.hasFile() ? persistentToken.getFile() : null);
      if (persistentToken.hasHash()) {
        disk.setHashLast(persistentToken.getHash().toByteArray());
      }
      // When a previous file was stored, the token's file is first set to it and the stored file
      // is then handed to pushFile, matching how toStorage wrote getFilePrevious and getFile into
      // these two fields.
      if (persistentToken.hasFilePrevious()) {
        disk.setFile(persistentToken.getFilePrevious());
        disk.pushFile(persistentToken.getFile());
      }
      if (persistentToken.hasActiveHash()) {
        disk.setHashCurrent(persistentToken.getActiveHash().toByteArray());
      }
    }
    if (storage.hasBackup()) {
      StoredStateProtocol.ExecutionState.ActiveBackupState activeBackup = storage.getBackup();
      if (activeBackup.hasBackupId()) {
        state.setBackupId(activeBackup.getBackupId());
      }
      if (activeBackup.hasBackupType()) {
        // For a number with no matching enum value, valueOf yields null, and getBackupType then
        // falls back to its default.
        state.setBackupType(BackupProtocol.BackupType.valueOf(activeBackup.getBackupType()));
      }
      if (activeBackup.hasVmConfig()) {
        state.setConfig(activeBackup.getVmConfig());
      }

      // A hint is rebuilt only when a name or version was stored; cpus, memory or metadata alone
      // do not produce one.
      if ((activeBackup.hasVmName()) || (activeBackup.hasVmVersion())) {
        BackupProtocol.ConfigHint.Builder configHint = BackupProtocol.ConfigHint.newBuilder();

        if (activeBackup.hasVmName()) {
          configHint.setName(activeBackup.getVmName());
        }
        if (activeBackup.hasVmVersion()) {
          configHint.setVersion(activeBackup.getVmVersion());
        }
        if (activeBackup.hasVmCpus()) {
          configHint.setCpus(activeBackup.getVmCpus());
        }
        if (activeBackup.hasVmMemory()) {
          configHint.setMemory(activeBackup.getVmMemory());
        }
        if (activeBackup.hasMetadata()) {
          configHint.setMetadata(activeBackup.getMetadata());
        }

        state.setBackupHint(configHint.build());
      }

      for (StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic vmNic : activeBackup.getVmNicsList()) {
        // The MAC getter is called without a presence check, so an absent MAC comes back as the
        // protobuf default rather than null.
        state.addNicState(new NicState(vmNic.getName()).setMac(vmNic.getMac()));
      }

      if (activeBackup.hasSourceCartridgeUuid()) {
        state.setSourceCartridgeUuid(activeBackup.getSourceCartridgeUuid());
      }

      if (activeBackup.hasTargetCartridgeUuid()) {
        state.setTargetCartridgeUuid(activeBackup.getTargetCartridgeUuid());
      }
    }

    return state;
  }

  /**
   * Null bytes mean there is no earlier state: the instance is marked as a first run and returned
   * unparsed. Any failure in parsing or restoring is wrapped in GenericException.
   */
  public static BackupState fromBytes(BackupState state, byte[] bytes) throws GenericException {
    if (null == bytes) {
      state.setFirstRun();
      return state;
    }

    try {
      return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
    }
    catch (Exception ex) {
      throw new GenericException(ex);
    }
  }

  /**
   * Copies the token values into a new list and sorts it by label with the default-locale
   * Collator, so the order follows locale rules rather than plain character codes; the map itself
   * is untouched.
   */
  public List<FileToken> getSortedbyLabelFileTokens() {
    LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();

    for (FileToken disk : tokens.values()) {
      fileTokens.add(disk);
    }

    fileTokens.sort(new Comparator<FileToken>() {
        @Override
        public int compare(FileToken disk1, FileToken disk2) {
          return Collator.getInstance().compare(disk1.getLabel(), disk2.getLabel());
        }
    });

    return fileTokens;
  }
}
