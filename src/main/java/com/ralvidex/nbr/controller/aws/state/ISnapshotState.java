package com.ralvidex.nbr.controller.aws.state;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;

import java.util.List;

/**
 * What snapshotting the source instance records in a state: the stored instance config with its
 * hash, the config hint and the instance's network interfaces. Backup and replication states keep
 * it.
 */
public interface ISnapshotState {
    String getConfig();

    void setConfig(String config);

    byte[] getConfigHash();

    void setConfigHash(byte[] hash);

    BackupProtocol.ConfigHint getBackupHint();

    void setBackupHint(BackupProtocol.ConfigHint hint);

    List<NicState> getNicsState();

    void addNicState(NicState state);
}
