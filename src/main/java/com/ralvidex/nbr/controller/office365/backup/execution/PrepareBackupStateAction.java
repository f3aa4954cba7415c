/*
 * Prepares the backup state for one run. It builds a single current disk entry keyed and labelled
 * by the source item's identifier, then makes a differential base decision by comparing it with
 * the previous run's disk. It then refreshes the stored config and the backup hint. execute runs
 * the disk step before the config step.
 */
package com.ralvidex.nbr.controller.office365.backup.execution;

import com.company.product.api.plugin.features.job.JobConstants;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.office365.backup.state.Office365BackupState;
import com.ralvidex.nbr.controller.office365.job.Office365JobTicket;
import com.ralvidex.nbr.controller.office365.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.UUID;

public class PrepareBackupStateAction extends ActionBase {
    private void doExecute(Office365JobTicket ticket, Office365BackupState state) throws ActionException {
        String label = ticket.getBackupJob().getSourceItem().getIdentifier();
        prepareCurrentDisk(ticket, state, label);
        prepareBackup(ticket, state, label);
    }

    private void prepareCurrentDisk(Office365JobTicket ticket, Office365BackupState state, final String label) {
        state.getCurrentDisksState().clear();

        // Takes the first entry from the previous run's disks, or null when there is none, as on a
        // first run.
        DiskState prev = state.getDisksState().isEmpty() ? null : state.getDisksState().values().iterator().next();
        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        DiskState active = new DiskState();
        active.setUuid(label)
            .setLabel(label)
            .setSourceBase(state.getPreviousRecoveryPoint())
            .setSourceCurrent(state.getRecoveryPoint())
            .setShouldSkip(false)
            .setTargetBase(null != prev ? prev.getTargetBase() : null)
            .setTargetCurrent(state.getRecoveryPoint())
            .setTag(1); /* Only one tag for a drive */
        if (prev != null) {
            // When a previous disk exists, HYPERVISOR tracking is handled as PROPRIETARY for the
            // base decision.
            JobConstants.DIFF_TRACKING_MODE adjustedDtMode = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == dtMode ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY : dtMode;
            DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(ticket, state, active, adjustedDtMode, prev);
        } else if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode) {
            active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
        }
        state.addCurrentDisk(active);
    }

    protected static void prepareBackup(Office365JobTicket ticket, Office365BackupState state, String label) throws ActionException {
        // The label's UTF-8 bytes serve as the config. A new config is written when their hash
        // differs from the stored hash or when the backup is full. If hashing returns null, the
        // config is always rewritten and the stored hash is left as it was.
        ByteString config = ByteString.copyFromUtf8(label);
        boolean needConfig = false;
        byte[] hash = HashUtils.hash(config);
        if (null != hash) {
            if (!HashUtils.test(hash, state.getConfigHash()) || ticket.isFullBackup()) {
                state.setConfigHash(hash);
                needConfig = true;
            }
        } else {
            needConfig = true;
        }

        if (needConfig) {
            // Each rewrite stores the config under a new random UUID name.
            state.setConfig(UUID.randomUUID().toString());
            FileUtils.store(state.getConfig(), config);
        }

        // Metadata is set only when the ticket has source metadata; otherwise an empty hint
        // replaces the previous one.
        BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
        if (null != ticket.getSourceVmMetadata()) {
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
        }
        state.setBackupHint(hint.build());
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doExecute((Office365JobTicket) ticket, (Office365BackupState) state);
    }
}
