/*
 * Supplies the shared base for controller plugins: the host injects its services through the
 * chained setters, SetupPlugin copies them into the calling thread's PluginInfoService, and
 * CleanupPlugin discards that thread's instance again. copyStack assembles the ordered actions of
 * a backup copy run. It chooses whether state is restored or freshly prepared, where cartridge
 * handling goes for tape repositories, and whether a resumed run must step back before data
 * transfer. The static helpers decide the savepoint type, fill in a missing block size and ask the
 * target whether the previous recovery point can still be read.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.ralvidex.nbr.controller.backup.execution.CommitBackupAction;
import com.ralvidex.nbr.controller.backup.execution.CopyDisksAction;
import com.ralvidex.nbr.controller.backup.execution.CopyFoldersAction;
import com.ralvidex.nbr.controller.backup.execution.FinalizeTargetSealCartridgeAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCartridgesAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCopyStateAction;
import com.ralvidex.nbr.controller.backup.execution.RestoreCopyStateAction;
import com.ralvidex.nbr.controller.backup.execution.ValidateSourceSealCartridgeAction;
import com.ralvidex.nbr.controller.backup.execution.VerifyRepositoryAction;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.RepositorySessionHandler;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class PluginBase implements Plugin {
    protected static final String DEFAULT_PLUGIN_LOG = "Controller";

    /**
     * Generated once per plugin instance, so each instance carries its own random identifier.
     */
    protected final String tenantUuid = UUID.randomUUID().toString();
    protected LogService logService;
    protected ProductMetadataService metadataService;
    protected NotificationService notificationService;
    protected LocalizationService localizationService;
    protected JvmArgumentsProvider jvmArgumentsProvider;
    protected SettingsService settingsService;

    protected ExecutionStack copyStack(JobTicket ticket, ExecutionState<?> state, final boolean cleanup) throws ActionException {
        BackupCopyJob job = ticket.getBackupCopyJob();
        boolean isSourceTapeRepository = ticket.isSourceTapeRepository();
        boolean isTargetTapeRepository = ticket.isTargetTapeRepository();

        // Target is verified before source; the second argument is true only when the target is
        // not a tape repository, and is always false for the source.
        ExecutionStack stack = new ExecutionStack().addAction(new VerifyRepositoryAction(job.getTargetBackupDataStorage(), false == isTargetTapeRepository))
                .addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
        // A first run against an existing target backup object restores state from it; for a tape
        // target this also needs the job's custom state, otherwise no stack is built and
        // INVALID_ARGUMENT is thrown.
        if (state.isFirstRun() && null != job.getTargetBackupObject()) {
            if (isTargetTapeRepository && null == job.getCustomState())
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);

            stack.addAction(new RestoreCopyStateAction());
        } else if (ticket.isTargetTapeRepository() || cleanup) {
            // Tape targets and cleanup runs start from freshly prepared state even when a later
            // branch would also have matched.
            stack.addAction(new PrepareCopyStateAction());
        }
        else if (ticket.isStreamTargetRepository() && (!ticket.isFullBackup() || ticket.isFullWithBackupMerge())
                && state.getPreviousRecoveryPoint() != null
                && !state.getPreviousRecoveryPoint().equals(ticket.getTargetPreviousSavepoint())) {
            // A stream target running an incremental or a merged full restores state when the
            // previous recovery point in state differs from the ticket's target previous
            // savepoint, e.g. state naming point A while the target last saved point B.
            stack.addAction(new RestoreCopyStateAction());
        }
        else if (ticket.getTargetBackup() != null && state.getPreviousRecoveryPoint() != null && !isPreviousRecoveryPointExistOnTarget(ticket, state)) {
            // The remote existence check is evaluated only here and only after both null checks
            // pass, because it opens a connection to the target transporter.
            stack.addAction(new RestoreCopyStateAction());
        }
        else {
            stack.addAction(new PrepareCopyStateAction());
        }

        // With a tape target the commit is queued before cartridges are prepared and data is
        // copied; otherwise the commit comes last, after the copy and the source seal validation.
        if (isTargetTapeRepository) {
            stack.addAction(new CommitBackupAction())
                    .addAction(new PrepareCartridgesAction());

            if (ticket.getBackupCopyJob().getSourceType() != AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                if (ticket.isFolderBased())
                    stack.addAction(new CopyFoldersAction());
                else
                    stack.addAction(new CopyDisksAction());
            }
            if (isSourceTapeRepository)
                stack.addAction(new ValidateSourceSealCartridgeAction());
        } else {
            if (isSourceTapeRepository)
                stack.addAction(new PrepareCartridgesAction());

            if (ticket.getBackupCopyJob().getSourceType() != AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                if (ticket.isFolderBased())
                    stack.addAction(new CopyFoldersAction());
                else
                    stack.addAction(new CopyDisksAction());
            }
            if (isSourceTapeRepository)
                stack.addAction(new ValidateSourceSealCartridgeAction());

            stack.addAction(new CommitBackupAction());
        }

        if (isTargetTapeRepository)
            stack.addAction(new FinalizeTargetSealCartridgeAction());

        // Requires a BackupState; any other ExecutionState makes this cast throw
        // ClassCastException.
        BackupState backupState = (BackupState) state;
        // A resumed non-cleanup run that already reached the data transfer step is moved one step
        // before it when a tape side now uses a different cartridge than the one recorded in
        // state, so the copy runs again. With dataTransferStep() at 5 and a saved step of 6, a
        // changed target cartridge sets the step to 4. Since && binds tighter than ||, each side
        // is checked on its own, and a side with no recorded cartridge does not cause the rewind.
        if (false == cleanup && state.getStep() >= stack.dataTransferStep()) {
            if (ticket.isSourceTapeRepository() && null != backupState.getSourceCartridgeUuid() && false == ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())
                    || ticket.isTargetTapeRepository() && null != backupState.getTargetCartridgeUuid() && false == ticket.getTargetCartridgeUuid().equals(backupState.getTargetCartridgeUuid()))
                state.setStep(stack.dataTransferStep() - 1);
        }

        return stack;
    }

    /**
     * Gathers the base id of each disk whose base action is not NONE and whose id is set, and
     * cleans them up in one call; an empty disk map or disks without bases lead to no call.
     * Duplicate ids are passed on unchanged.
     */
    protected void cleanupState(ExecutionState<?> state) {
        List<String> baseIds = state.getDisksState().values()
                .stream()
                .filter(disk -> DiskState.DiffBaseAction.NONE != disk.getBaseAction() && null != disk.getBaseId())
                .map(DiskState::getBaseId)
                .collect(Collectors.toList());
        if (false == baseIds.isEmpty())
            DifferentialBaseHelper.Cleanup(baseIds);
    }

    /**
     * Each setter stores the service and returns this, so the host can chain the calls in any
     * order.
     */
    @Override
    public PluginBase setLogService(LogService logService) {
        this.logService = logService;
        return this;
    }

    @Override
    public PluginBase setProductMetadataService(ProductMetadataService metadataService) {
        this.metadataService = metadataService;
        return this;
    }

    @Override
    public PluginBase setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
        return this;
    }

    @Override
    public PluginBase setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    @Override
    public PluginBase setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }

    protected String getLogName() {
        return DEFAULT_PLUGIN_LOG;
    }

    protected void SetupPlugin() {
        SetupPlugin(getLogName());
    }

    /**
     * Configures only the current thread's PluginInfoService; threads started afterwards inherit
     * that same instance. Until this runs, info and warn messages from this thread are dropped and
     * metadata getters return empty values.
     */
    protected void SetupPlugin(String logName) {
        PluginInfoService.getService()
                .setLogService(logService, logName)
                .setMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setSettingsService(settingsService);
    }

    /**
     * The next getService call on this thread creates a new unconfigured instance, so SetupPlugin
     * must run again before logging works.
     */
    protected void CleanupPlugin() {
        PluginInfoService.removeService();
    }

    private static boolean isPreviousRecoveryPointExistOnTarget(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
                ticket.getTargetTransporter(), ticket.getTargetRepository(),
                ticket.getTargetBackup(), state.getPreviousRecoveryPoint());
        RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(), request.getSource().getRepository().getId());
        try {
             // A completed read of the previous recovery point counts as proof that it exists. The
             // connection allows 3 connect retries, with connect retry interval arguments of
             // 60000L and 300000L and an idle timeout of 300. An ActionException from the send is
             // logged as a warning and answered with false, while one thrown while building the
             // request propagates to the caller.
             new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(3)
                    .setConnectRetryInterval(60000L, 300000L)
                    .setIdleTimeout(300)
                    .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
            return true;
        } catch (ActionException e) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Previous recovery point does not exist on the target backup object.", e);
            return false;
        }
    }

    protected static void checkAndSetCurrentBlockSizeIfNeeded(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Only a missing block size is taken from the ticket, so a resumed state keeps the block
        // size it started with.
        if (state.getCurrentBlockSize() == null) state.setCurrentBlockSize(ticket.getBlockSize());
    }

    /**
     * Starts from INCREMENTAL and switches to FULL when the target is neither a stream nor a tape
     * repository, when an active full is requested or forced, when a full with merge is requested,
     * or on a first run with no target backup. For example, a stream target on its first run
     * without a target backup yields FULL. If any of these checks throws ActionException, the
     * assignment is skipped and the result stays INCREMENTAL.
     */
    protected static RepositoryConstants.SAVEPOINT_TYPE detectSavepointType(JobTicket ticket, ExecutionState<?> state) {
        RepositoryConstants.SAVEPOINT_TYPE type = RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;
        try {
            if (!ticket.isStreamTargetRepository() && !ticket.isTargetTapeRepository()
                    || ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)
                    || ticket.isFullWithBackupMerge() || state.isFirstRun() && null == ticket.getTargetBackup())
                type = RepositoryConstants.SAVEPOINT_TYPE.FULL;
        } catch (ActionException ignore) {}

        return type;
    }


    /**
     * info messages are dropped when the thread's service has no logger, whereas logDebug falls
     * back to the dump logger.
     */
    protected void logInfo(PluginInfoService.Component component, String msg, Object... params) {
        PluginInfoService.getService().info(component, msg, params);
    }

    protected void logDebug(PluginInfoService.Component component, String msg, Object... params) {
        PluginInfoService.getService().debug(component, msg, params);
    }
}
