package com.ralvidex.nbr.controller.vcloud.backup.execution;

import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.execution.PrepareCopyStateAction;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vcloud.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Backs up a vApp: a vApp has no disks of its own, so its recovery point holds the vApp network
 * settings as the stored config, one "network=settings" line per network, plus a config hint.
 */
public class BackupVappAction extends ActionBase {

    /**
     * The network settings of the vApp, one "network=settings" line per network, sorted by network
     * name so that an unchanged vApp yields the same bytes and the same hash.
     */
    protected static byte[] buildConfig(Map<String, String> networkInfo) {
        StringBuilder config = new StringBuilder();
        if (null != networkInfo) {
            for (Map.Entry<String, String> network : new TreeMap<String, String>(networkInfo).entrySet()) {
                config.append(network.getKey()).append('=').append(null != network.getValue() ? network.getValue() : "").append('\n');
            }
        }
        return config.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void doExecute(VcloudJobTicket ticket, BackupState state) throws ActionException {
        VmSaveJob<VcloudHypervisorHostInfo> save = ticket.getSaveJob();

        // As for a VM snapshot, the recovery point is named from the job's timestamp format; without
        // one the point cannot be named.
        if (null == ticket.getBackupJob().getTimestampFormat()) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        }
        DateTime creationTime = new DateTime();
        state.setCreatedSnapshotTime(creationTime);
        state.setRecoveryPoint(com.ralvidex.nbr.controller.utils.StringUtils.generateRecoveryPointName(creationTime, ticket.getBackupJob().getTimestampFormat()));

        // The config is stored again only when it changed or a full backup is asked for.
        byte[] config = buildConfig(ticket.getVappNetworkInfo());
        byte[] hash = HashUtils.hash(config);
        if (null == hash || !HashUtils.test(hash, state.getConfigHash()) || ticket.isFullBackup()) {
            state.setConfigHash(hash);
            state.setConfig(UUID.randomUUID().toString());
            FileUtils.store(state.getConfig(), ByteString.copyFrom(config));
        }

        BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
        if (null != save.getSourceVm().getName()) {
            hint.setName(StringUtils.unescapeUrlChars(save.getSourceVm().getName()));
        }
        if (null != ticket.getSourceVmMetadata()) {
            hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
        }
        state.setBackupHint(hint.build());
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doExecute((VcloudJobTicket) ticket, (BackupState) state);
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrepareCopyStateAction.flushFiles(ticket, (BackupState) state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrepareCopyStateAction.flushFiles(ticket, (BackupState) state);
    }
}
