/*
 * Runs Nutanix VM jobs for the plugin host. execute checks the job's runtime type and hands it to
 * backup, recover, recoverTapeBackup or copy. Each of these rebuilds a state object from the job's
 * saved custom-state bytes, builds an ExecutionStack of actions and runs it against a
 * NutanixJobTicket. It then reports a finished-state record and writes new custom state, or clears
 * it. close rebuilds the same stacks only to run their cleanup; cleanup and remove delete
 * leftovers recorded in saved state or named by a request, and execute, close and cleanup wrap
 * their work in SetupPlugin and CleanupPlugin.
 */
package com.ralvidex.nbr.controller.nutanix;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.plugin.NutanixPlugin;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.TransporterServiceImpl;
import com.ralvidex.nbr.controller.backup.BackupCopyFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.backup.ExportServiceImpl;
import com.ralvidex.nbr.controller.backup.RepositoryServiceImpl;
import com.ralvidex.nbr.controller.backup.execution.CommitBackupAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCartridgesAction;
import com.ralvidex.nbr.controller.backup.execution.ValidateSourceSealCartridgeAction;
import com.ralvidex.nbr.controller.backup.execution.VerifyRepositoryAction;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.backup.BackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.nutanix.backup.TapeBackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.nutanix.backup.VmBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.nutanix.backup.execution.PrepareBackupStateAction;
import com.ralvidex.nbr.controller.nutanix.backup.execution.RecoverDisksAction;
import com.ralvidex.nbr.controller.nutanix.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.nutanix.backup.execution.RestoreVmAction;
import com.ralvidex.nbr.controller.nutanix.backup.execution.SynchronizeDisksAction;
import com.ralvidex.nbr.controller.nutanix.backup.execution.TapeRecoverDisksAction;
import com.ralvidex.nbr.controller.nutanix.backup.execution.TapeRestoreVmAction;
import com.ralvidex.nbr.controller.nutanix.backup.state.BackupState;
import com.ralvidex.nbr.controller.nutanix.execution.AttachDisksAction;
import com.ralvidex.nbr.controller.nutanix.execution.DetachDisksAction;
import com.ralvidex.nbr.controller.nutanix.execution.PowerOnVmAction;
import com.ralvidex.nbr.controller.nutanix.execution.RecoverDiskToTargetVmAction;
import com.ralvidex.nbr.controller.nutanix.execution.RecoverVmConfigAction;
import com.ralvidex.nbr.controller.nutanix.execution.SnapshotSourceAction;
import com.ralvidex.nbr.controller.nutanix.job.NutanixExtendedCallResultImpl;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This one instance serves as NutanixPlugin, UniversalPlugin, JobService and volatile-object
 * handler, which is why getJobService can return this.
 */
public class PluginImpl extends PluginBase implements NutanixPlugin, UniversalPlugin, JobService, SupportsVolatileObjectProcessing {

  @Override
protected String getLogName() {
    return "ControllerNutanix";
  }
  
	@Override
	public ExtendedCallResult execute(ExecuteJobRequest request) {
    // Declared outside the try so the finally block can post the result's event and clean up the
    // ticket; both stay null if setup fails before they are assigned.
    NutanixJobTicket ticket = null;
    ExtendedCallResultImpl result = null;
		try {

      // Runs before any ticket or state is built, and CleanupPlugin in the finally block pairs
      // with it whether the job succeeds or throws.
      SetupPlugin();
      //Prepare the job data.
			ticket = new NutanixJobTicket((StatefulJob)request.getJob(), request.getJobStopListener());
      // Listeners are attached before dispatch so the actions run by the stack can report
      // progress, volatile objects, events and savepoint metadata through the ticket.
      ticket.withProgressListener(request.getJobProgressListener());
      ticket.withVolatileObjectListener(request.getJobVolatileObjectListener());
      ticket.withEventListener(request.getJobEventListener());
      ticket.withJobSavepointMetadataListener(request.getJobSavepointMetadataListener());
      
      //Choose the job approach.
      if (request.getJob() instanceof VmBackupJob) {
        result = backup((VmBackupJob)request.getJob(), ticket, request.getCustomStateListener());
      }
      else if (request.getJob() instanceof BackupRecoveryJob) {
        result = recover((BackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());
      }
      else if (request.getJob() instanceof TapeBackupRecoveryJob) {
        result = recoverTapeBackup((TapeBackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());
      }
      else if (request.getJob() instanceof BackupCopyJob) {
        result = copy((BackupCopyJob)request.getJob(), ticket, request.getCustomStateListener());
      }
      else {
        // An unrecognized job type is only logged; it gets a false result, no progress report and
        // no custom-state change.
        PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
        result = new ExtendedCallResultImpl(false);
      }
      
      //Return the result.
      return result;
		}
    catch (GenericException ex) {
      //Return the result.
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job state", ex);
      // The helpers handle ActionException themselves and declare only GenericException, so a
      // GenericException from state parsing or stack work ends here as a plain failed result.
      result = new ExtendedCallResultImpl(false);
      return result;
    }
		finally {
      //Process the job event.
      if (null != result && null != result.getEvent()) {
        // Runs after the result is chosen, so the event of whichever result was built is posted
        // exactly once; nothing is posted when no result was assigned.
        request.getJobEventListener().post(result.getEvent());
      }
      //Cleanup the state objects.
      if (null != ticket) {
        // Releases the ticket's state objects on success and failure alike.
        ticket.cleanup();
      }
      CleanupPlugin();
    }
	}
  
  
  /**
   * Runs one VM backup pass and records the outcome. Success saves state without intermediate data
   * (toBytesNoIntemediate), as do a stop or critical failure on a resumed run. A stop or critical
   * failure on a first run clears the state, and a non-critical failure saves the full state from
   * toBytes.
   */
  private ExtendedCallResultImpl backup(VmBackupJob job, NutanixJobTicket ticket, JobCustomStateListener custom) throws GenericException {
    
    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup job execution \"{0}\"", job.getUuid());
    
    //Create the job state.
    BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
    // A resumed job keeps the backup id from its saved state; a new job reuses the target backup
    // object's identifier so its savepoint joins that backup, or gets a random UUID when there is
    // no target.
    if (null == state.getBackupId()) {
      if (null != job.getTargetBackupObject()) {
        //Update the existing backup configuration.
        state.setBackupId(job.getTargetBackupObject().getIdentifier());
      }
      else {
        //Create a new backup configuration.
        state.setBackupId(UUID.randomUUID().toString());
      }
    }
    
    try {
      //Prepare the state object.
      checkAndSetCurrentBlockSizeIfNeeded(ticket,state);
      //Choose the execution stack.
      ExecutionStack stack = backupStack(job, state);
      //Execute the actions.
      stack.execute(ticket, state);
      //Update the checkpoint.
      custom.report(state.toBytesNoIntemediate());
      //Update the job status and return the result.
      ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl()
              .setBackupObject(buildBackupObject(ticket, state))
              .addSavepoint(state.getRecoveryPoint())
              .setTotalCopied(state.getStateInfo().getTotalCopied())
              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
      return new ExtendedCallResultImpl(true);
    }
    catch (StoppedActionException ex) {
      //Update the checkpoint.
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
      if (state.isFirstRun()) {
        //Remove the custom state not to resume the job in future.
        custom.report(null);
      }
      else {
        custom.report(state.toBytesNoIntemediate());
      }
      //Update the job status and return the result.
      ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED)
              .setTotalCopied(state.getStateInfo().getTotalCopied())
              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
      // The result is built from the exception rather than a boolean, and execute's finally block
      // posts its event if it has one.
      return new NutanixExtendedCallResultImpl(ex);
		}
    catch (ActionException ex) {
      //Update the checkpoint.
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
      if (ex.isCritical()) {
        if (state.isFirstRun()) {
          //Remove the custom state to prevent resuming of a possibly inconsistent job.
          custom.report(null);
        }
        else {
          custom.report(state.toBytesNoIntemediate());
        }
      }
      else {
        // Only this non-critical path saves the state with toBytes, keeping its intermediate data;
        // every other outcome writes toBytesNoIntemediate or null.
        custom.report(state.toBytes());
      }
      //Update the job status and return the result.
      ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.FAILED)
              .setTotalCopied(state.getStateInfo().getTotalCopied())
              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
      return new NutanixExtendedCallResultImpl(ex);
		}
  }
  
  /**
   * Unlike backup, recovery keeps no custom state after success or a stop; state survives only a
   * non-critical failure, so only that case can be picked up again.
   */
  private NutanixExtendedCallResultImpl recover(BackupRecoveryJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
    
    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup recovery job execution \"{0}\"", job.getUuid());

    //Create the job state.
    RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());

    try {
      //Choose the execution stack.
      ExecutionStack stack = backupRecoveryStack(job, state);
      //Execute the actions.
      stack.execute(ticket, state);
      //Update the checkpoint.
      custom.report(null);
      //Update the job status and return the result.
      ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
              .setRecoveredVm(state.getRecoveredVm())
              .setTotalCopied(state.getStateInfo().getTotalCopied())
              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
      return new NutanixExtendedCallResultImpl(true);
    }
    catch (StoppedActionException ex) {
      //Remove the custom state not to resume the job in future.
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
      custom.report(null);
      ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
      return new NutanixExtendedCallResultImpl(ex);
		}
    catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
      //Remove the custom state to prevent resuming of a possibly inconsistent job.
      if (ex.isCritical()) {
        custom.report(null);
      }
      else {
        custom.report(state.toBytes());
      }
      ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
      return new NutanixExtendedCallResultImpl(ex);
		}
  }

  private NutanixExtendedCallResultImpl recoverTapeBackup(TapeBackupRecoveryJob job, JobTicket ticket, JobCustomStateListener custom)
      throws GenericException {
    // Tape jobs use the tape-specific parser, and they write state back with toTapeBackupBytes,
    // not toBytes.
    RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), job.getCustomState());

    logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution starts. {1}", ticket.getJob().getUuid(), StringUtils.toStringInline(state));

    // A resumed run must know the VM created by an earlier pass. Without it the job returns
    // INVALID_ARGUMENT at once, with no progress report and no change to custom state.
    if (!state.isFirstRun() && (state.getRecoveredVm() == null || state.getRecoveredVm().isEmpty())) {
        logInfo(PluginInfoService.Component.GENERAL, "[{0}] Invalid job. VM ID can not empty. {1}", ticket.getJob().getUuid(), state.toString());
        return new NutanixExtendedCallResultImpl(new ActionException(ActionException.FailureReason.INVALID_ARGUMENT));
    }

    try {
        // Passing cleanup as false means the stack may rewind state's step when the source
        // cartridge has changed, and it adds AttachDisksAction on later passes only for the last
        // recovery point.
        ExecutionStack stack = tapeBackupRecoveryStack(job, state, ticket, false);
        stack.execute(ticket, state);
        // State is cleared after the last recovery point and kept after any earlier one, so a job
        // spanning several points carries its state from one pass to the next.
        if (job.isLastRecoveryPoint()) {
          custom.report(null);
        } else {
          custom.report(state.toTapeBackupBytes(false));
        }

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution finished. {1}", ticket.getJob().getUuid(),
            StringUtils.toStringInline(state));

        ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                .setRecoveredVm(state.getRecoveredVm())
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
        return new NutanixExtendedCallResultImpl(true);
    }
    catch (StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
        //Remove the custom state not to resume the job in future.
        custom.report(null);
        ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
        return new NutanixExtendedCallResultImpl(ex);
    }
    catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);

        if (ex.isCritical()) {
          logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution critical failed. {1}", ticket.getJob().getUuid(),
            StringUtils.toStringInline(state));
          custom.report(null);
        } else {
          custom.report(state.toTapeBackupBytes(true));
          logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution failed. {1}", ticket.getJob().getUuid(),
            StringUtils.toStringInline(state));
          // A non-critical failure that TapeUtils judges recoverable is reported as SUCCEEDED,
          // flagged as an incomplete savepoint when the issue crossed tapes, yet the call result
          // still carries the exception.
          if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
            ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                    .setRecoveredVm(state.getRecoveredVm())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new NutanixExtendedCallResultImpl(ex);
          } 
        }
        // Reached by critical failures and by non-critical ones that TapeUtils does not class as
        // recoverable.
        ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
        return new NutanixExtendedCallResultImpl(ex);
    }
  }
  
  /**
   * Follows the same backup-id setup and checkpoint rules as backup, but builds its actions with
   * copyStack and reports BackupCopyFinishedJobStateInfoImpl records.
   */
  private NutanixExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
    
    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup copy job execution \"{0}\"", job.getUuid());

    //Create the job state.
    BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
    if (null == state.getBackupId()) {
      if (null != job.getTargetBackupObject()) {
        //Update the existing backup configuration.
        state.setBackupId(job.getTargetBackupObject().getIdentifier());
      }
      else {
        //Create a new backup configuration.
        state.setBackupId(UUID.randomUUID().toString());
      }
    }

    try {
      //Choose the execution stack for copy
      ExecutionStack stack = copyStack(ticket,state,false);
      //Execute the actions.
      stack.execute(ticket, state);
      //Update the checkpoint.
      custom.report(state.toBytesNoIntemediate());
      //Update the job status and return the result.
      ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl()
              .setBackupObject(buildBackupObject(ticket, state))
              .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint())) //actual savepoint id
              .setTotalCopied(state.getStateInfo().getTotalCopied())
              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
      return new NutanixExtendedCallResultImpl(true);
    }
    catch (StoppedActionException ex) {
      //Update the checkpoint.
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
      if (state.isFirstRun()) {
        //Remove the custom state not to resume the job in future.
        custom.report(null);
      }
      else {
        custom.report(state.toBytesNoIntemediate());
      }
      //Update the job status and return the result.
      ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
              .setTotalCopied(state.getStateInfo().getTotalCopied())
              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
      return new NutanixExtendedCallResultImpl(ex);
		}
    catch (ActionException ex) {
      //Update the checkpoint.
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);

      if (ex.isCritical()) {
        if (state.isFirstRun()) {
          //Remove the custom state
          custom.report(null);
        }
        else {
          custom.report(state.toBytesNoIntemediate());
        }
      }
      else {
        custom.report(state.toBytes());
        // Only a non-critical failure can count as a recoverable tape issue. That path reports
        // SUCCEEDED with the backup object and savepoint, but still returns the exception result.
        if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
          ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
              .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
              .setBackupObject(buildBackupObject(ticket, state))
              .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
              .setTotalCopied(state.getStateInfo().getTotalCopied())
              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
          return new NutanixExtendedCallResultImpl(ex);
        }
      }

      ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
              .setTotalCopied(state.getStateInfo().getTotalCopied())
              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
      return new NutanixExtendedCallResultImpl(ex);
		}
  }
  
  /**
   * Builds the one-savepoint backup object for a success report from state: the disks not marked
   * to skip, every NIC, and the hardware facts held in the backup hint.
   */
  private NutanixPluginBackupObject buildBackupObject(JobTicket ticket, BackupState state) {
		//Get source data.
    ArrayList<PboDisk> disks = new ArrayList<>(state.getCurrentDisksState().size());
    for (DiskState disk: state.getCurrentDisksState().values()) {
      if (false == disk.shouldSkip()) {
        disks.add(new PboDisk().setIdentifier(disk.getLabel())
                               .setName(disk.getLabel())
                               .setCapacityKb(disk.getCapacity()/1024));
      }
    }
    ArrayList<PboNic> nics = new ArrayList<>();
    for (NicState nic: state.getNicsState()) {
      nics.add(new PboNic().setIdentifier(nic.getMac()).setName(nic.getName()));
    }
    
    //Generate the backup object to report.
    ArrayList<NutanixPluginSavepoint> savepoints = new ArrayList<>(1);
    savepoints.add(new NutanixPluginSavepoint());
    // The 1024L factor makes the memory product long, so a memory value of 4096 becomes 4294967296
    // without int overflow.
    savepoints.get(0).setHwVersion(state.getBackupHint().getVersion())
                     .setHwUuid(state.getBackupHint().getBiosUuid())
                     .setCoreCount(state.getBackupHint().getCpus())
                     .setMemorySize(1024L*1024*state.getBackupHint().getMemory())
                     .setUuid(state.getRecoveryPoint())
                     .setCreated(ticket.getJob().getJobStartDate())
                     .setType(detectSavepointType(ticket, state))
                     .setName(state.getBackupHint().getName())
                     .setVirtualDisks(disks)
                     .setVirtualNics(nics)
                     .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray())
                     .setConsumedSize(state.getStateInfo().getTotalCopied())
                     .setUncompressedSize(state.getStateInfo().getTotalCopiedUncompressed())
                     .setBlockSize(state.getCurrentBlockSize());

    // The recovery point may also carry an internal savepoint identifier.
    if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
      // When a unique id can be extracted, the recovery point holds two ids: the savepoint part
      // replaces the uuid set in the chain above, and the unique part becomes the internal
      // identifier.
      savepoints.get(0).setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint())); // savepoint id
      savepoints.get(0).setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint())); // internal savepoint id
    }
    else {
      // Without a unique id, the whole recovery point string stays the uuid.
      savepoints.get(0).setUuid(state.getRecoveryPoint());
    }
    // Set in both branches, so every reported savepoint points to the ticket's target previous
    // savepoint.
    savepoints.get(0).setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint()); // previous savepoint id
    NutanixPluginBackupObject backup = new NutanixPluginBackupObject();
    // The backup uuid is the backup id chosen in backup or copy; lastUpdated uses the same job
    // start date as the savepoint's created time.
    backup.setSavepoints(savepoints).setUuid(state.getBackupId()).setLastUpdated(ticket.getJob().getJobStartDate());
    
    return backup;
  }
  
  /**
   * Sets the source hot-add flag in state as well as building the action order, so close, which
   * calls this on freshly parsed state, gets the flag recomputed from the current job.
   */
  private ExecutionStack backupStack(VmBackupJob job, BackupState state) {    
    boolean allowSourceHotAdd;
    if (job.getSourceTransporter() instanceof NutanixTransporterHostInfo) {
      // Hot-add is allowed only when the transporter runs on the same host as the source VM.
      allowSourceHotAdd = ((NutanixTransporterHostInfo)job.getSourceTransporter()).getHostInfo().getHost().equals(job.getSourceHostInfo().getHost());
    }
    else {
      allowSourceHotAdd = false;
    }
    state.setSourceTransporterHotadd(allowSourceHotAdd);

    ExecutionStack stack = new ExecutionStack().addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true))
                                               .addAction(new SnapshotSourceAction());
    // A first run against an existing backup object restores that backup's state; a new backup, or
    // any resumed run, uses PrepareBackupStateAction instead.
    if (state.isFirstRun() && null != job.getTargetBackupObject()) {
      stack.addAction(new RestoreBackupStateAction());
    }
    else {
      stack.addAction(new PrepareBackupStateAction());
    }
    // In hot-add mode the source disks are attached ahead of SynchronizeDisksAction; otherwise no
    // attach step is added.
    if (state.isSourceTransporterHotadd()) {
      stack.addAction(new AttachDisksAction(RoleHint.source()));
    }
    stack.addAction(new SynchronizeDisksAction())
         .addAction(new CommitBackupAction());
    return stack;
  }
  
  /**
   * Recovery order is verify repository, restore the VM, then recover disks, with attach before
   * and copy-to-target plus detach after only in hot-add mode, then VM config and an optional
   * power-on.
   */
  private ExecutionStack backupRecoveryStack(BackupRecoveryJob job, RecoveryState state) {    
    boolean allowTargetHotAdd;
    if (job.getTargetTransporter() instanceof NutanixTransporterHostInfo) {
      // Same rule as backupStack: hot-add is allowed only when the Nutanix transporter's host
      // equals the target host.
      allowTargetHotAdd = ((NutanixTransporterHostInfo)job.getTargetTransporter()).getHostInfo().getHost().equals(job.getTargetHostInfo().getHost());
    }
    else {
      allowTargetHotAdd = false;
    }
    state.setTargetTransporterHotadd(allowTargetHotAdd);

    ExecutionStack stack = new ExecutionStack().addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false))
                                               .addAction(new RestoreVmAction());
    if (state.isTargetTransporterHotadd()) {
      stack.addAction(new AttachDisksAction(RoleHint.target()));
    }
    stack.addAction(new RecoverDisksAction());
    // Detach follows RecoverDiskToTargetVmAction and both depend on the same flag as the earlier
    // attach, so disks attached in hot-add mode are released again.
    if (state.isTargetTransporterHotadd()) {
      stack.addAction(new RecoverDiskToTargetVmAction())
           .addAction(new DetachDisksAction(RoleHint.target()));
    }
    stack.addAction(new RecoverVmConfigAction());
    if (job.isPowerVmOn()) {
      stack.addAction(new PowerOnVmAction());
    }
    return stack;
  }

  /**
   * cleanup is true only when close calls this; it forces AttachDisksAction into the stack and
   * skips the cartridge-change rewind.
   */
  private ExecutionStack tapeBackupRecoveryStack(TapeBackupRecoveryJob job, RecoveryState state, JobTicket ticket, boolean cleanup)
      throws ActionException {
    
    boolean allowTargetHotAdd;
    if (job.getTargetTransporter() instanceof NutanixTransporterHostInfo) {
      allowTargetHotAdd = ((NutanixTransporterHostInfo)job.getTargetTransporter()).getHostInfo().getHost().equals(job.getTargetHostInfo().getHost());
    }
    else {
      allowTargetHotAdd = false;
    }
    state.setTargetTransporterHotadd(allowTargetHotAdd);


    ExecutionStack stack = new ExecutionStack();
    stack.addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
    stack.addAction(new TapeRestoreVmAction());

    // Disks are attached on a hot-add first pass, or on the last recovery point or a cleanup
    // whether or not hot-add applies.
    if (state.isTargetTransporterHotadd() && state.isFirstRun()) {
        stack.addAction(new AttachDisksAction(RoleHint.target()));
    } else if (job.isLastRecoveryPoint() || cleanup) {
        stack.addAction(new AttachDisksAction(RoleHint.target()));
    }

    // The condition amounts to isSingleRecoveryPoint() or not first run, so the first pass of a
    // multi-point restore leaves out the cartridge and disk-recovery actions.
    if (job.isSingleRecoveryPoint() || (!job.isSingleRecoveryPoint() && !state.isFirstRun())) {
        stack.addAction(new PrepareCartridgesAction());
        stack.addAction(new TapeRecoverDisksAction());
        stack.addAction(new ValidateSourceSealCartridgeAction());
    }

    if (state.isTargetTransporterHotadd() && job.isLastRecoveryPoint()) {
        stack.addAction(new RecoverDiskToTargetVmAction())
              .addAction(new DetachDisksAction(RoleHint.target()));
    }

    // VM config recovery and power-on are added only for the last recovery point, and power-on
    // here does not depend on a power-on setting, unlike backupRecoveryStack's isPowerVmOn check.
    if (job.isLastRecoveryPoint()) {
        stack.addAction(new RecoverVmConfigAction())
              .addAction(new PowerOnVmAction());
    }

    // Restart the data transfer when the source cartridge has changed.
    com.ralvidex.nbr.controller.backup.state.BackupState backupState = state;
    // If the saved step has reached the data-transfer step and the ticket's cartridge differs from
    // the recorded one, step becomes dataTransferStep() minus 1. With a data-transfer step of 4, a
    // saved step of 6 becomes 3 and a saved step of 2 stays 2; a null recorded cartridge skips the
    // check.
    if (!cleanup && state.getStep() >= stack.dataTransferStep() && null != backupState.getSourceCartridgeUuid()
        && ! ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())) {
      state.setStep(stack.dataTransferStep()-1);
    }

    return stack;
  }

  /**
   * Undoes a job's leftovers by rebuilding the same stack from saved state and calling its
   * cleanup. It then clears custom state for recovery jobs and first-run backups or copies, and
   * otherwise keeps it without intermediate data.
   */
  @Override
	public CallResult close(CloseJobRequest request) throws GenericException {
    
    NutanixJobTicket ticket = null;
		try {
      SetupPlugin();
      PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Close \"{0}\"", request.getJob().getUuid());
      
      //Create the ticket.
      ticket = new NutanixJobTicket((StatefulJob)request.getJob(), request.getStopListener());
      // No progress or savepoint listener is attached here, unlike in execute.
      ticket.withVolatileObjectListener(request.getJobVolatileObjectListener()).withEventListener(request.getJobEventListener());
      
      if (request.getJob() instanceof VmBackupJob) {
        VmBackupJob backup = (VmBackupJob)request.getJob();
        //Create the job state.
        BackupState state = BackupState.fromBytes(new BackupState(), backup.getCustomState());
        //Handle the execution stack.
        ExecutionStack stack = backupStack(backup, state);
        //Cleanup the state objects.
        stack.cleanup(ticket, state);
        if (state.isFirstRun()) {
          //Remove the custom state not to resume the job in future.
          request.getCustomStateListener().report(null);
        }
        else {
          // A resumed backup keeps its earlier state so later runs still know the existing backup.
          request.getCustomStateListener().report(state.toBytesNoIntemediate());
        }
      }
      else if (request.getJob() instanceof BackupRecoveryJob) {
        BackupRecoveryJob recover = (BackupRecoveryJob)request.getJob();
        //Create the job state.
        RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
        //Handle the execution stack.
        ExecutionStack stack = backupRecoveryStack(recover, state);
        //Cleanup the state objects.
        stack.cleanup(ticket, state);
        //Remove the custom state not to resume the job in future.
        request.getCustomStateListener().report(null);
      }
      else if (request.getJob() instanceof TapeBackupRecoveryJob) {
        TapeBackupRecoveryJob recover = (TapeBackupRecoveryJob)request.getJob();
        //Create the job state.
        RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), recover.getCustomState());
        try {
          //Handle the execution stack.
          ExecutionStack stack = tapeBackupRecoveryStack(recover, state, ticket, true);
          //Cleanup the state objects.
          stack.cleanup(ticket, state);
        }
        catch (ActionException ex) {
            // A stack build failure is only logged, and custom state is still cleared, so close
            // still returns success.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
        }
        //Remove the custom state not to resume the job in future.
        request.getCustomStateListener().report(null);
      }
      else if (request.getJob() instanceof BackupCopyJob) {
        BackupCopyJob copy = (BackupCopyJob)request.getJob();
        //Create the job state.
        BackupState state = BackupState.fromBytes(new BackupState(), copy.getCustomState());
        //Handle the execution stack.
        try{
            ExecutionStack stack = copyStack(ticket,state,true);
            //Cleanup the state objects.
            stack.cleanup(ticket, state);
        }
        catch (ActionException ex) {
            // As with tape recovery, a copyStack failure is only logged and the custom-state
            // update below still happens.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
        }
        if(state.isFirstRun()){
            //Remove the custom state not to resume the job in future.
            request.getCustomStateListener().report(null);
        } else {
            //preserve source state
            request.getCustomStateListener().report(state.toBytesNoIntemediate());
        }
      }
      else {
        PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
      }
    }
    finally {
      if (null != ticket) {
        ticket.cleanup();
      }
      CleanupPlugin();
    }

		// Returned even for an unrecognized job type, which is only logged.
		return new CallResultImpl();
	}

	@Override
	public CallResult cleanup(CleanupJobRequest request) throws GenericException {
    
		try {
      SetupPlugin();
      PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "State cleanup");
      ExecutionState<?> state = null;
      // Only BACKUP and BACKUP_COPY states are parsed, both as BackupState; any other job type
      // leaves state null and nothing is removed.
      switch(request.getJobType()) {
        case BACKUP:
          state = BackupState.fromBytes(new BackupState(), request.getCustomState());
          break;
        case BACKUP_COPY:
          state = BackupState.fromBytes(new BackupState(), request.getCustomState());
          break;
        default:
          break;
      }
			if (null != state) {
        cleanupState(request.getEndpointInfo(), state);
			}
		}
    finally {
      CleanupPlugin();
    }
		return new CallResultImpl();
	}

	@Override
	public TransporterService getTransporterService() {
		// Each call builds a new service wired with this plugin's log, metadata, localization,
		// JVM-argument and settings services; no instance is cached.
		TransporterServiceImpl plugin = new TransporterServiceImpl();
    plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService);
    return plugin;
	}
	
	@Override
	public RepositoryService getBackupRepositoryService() {
		RepositoryServiceImpl plugin = new RepositoryServiceImpl();
    plugin.setLogService(logService)
          .setProductMetadataService(metadataService)
          .setLocalizationService(localizationService)
          .setJvmArgumentsProvider(jvmArgumentsProvider)
          .setSettingsService(settingsService);
    return plugin;
	}

  @Override
  public ExportBackupService getExportBackupService() {
    ExportServiceImpl plugin = new ExportServiceImpl();
    plugin.setLogService(logService)
          .setProductMetadataService(metadataService)
          .setLocalizationService(localizationService)
          .setJvmArgumentsProvider(jvmArgumentsProvider)
          .setSettingsService(settingsService);
    return plugin;
  }

  @Override
  public TapeService getTapeService() {
      // Built inline like the other getters, with the setter chain's result cast back to
      // TapeService.
      return (TapeService) new TapeServiceImpl()
              .setLogService(logService)
              .setProductMetadataService(metadataService)
              .setLocalizationService(localizationService)
              .setJvmArgumentsProvider(jvmArgumentsProvider)
              .setSettingsService(settingsService);
  }

	@Override
	public JobService getJobService() {
	  // Returns this plugin itself, since it implements JobService.
	  return this;
	}

	/**
	 * Deletes one volatile object on the request's endpoint, chosen by Constants.TYPE: a snapshot,
	 * a whole VM, or a disk detached from its parent VM. An unknown type throws
	 * IllegalArgumentException unwrapped, while an ActionException is rethrown as
	 * GenericException.
	 */
	@Override
	public void remove(RemoveVolatileObjectRequest request) throws GenericException {
    SetupPlugin();
    try {
      // Both casts expect a Nutanix endpoint and a Constants.TYPE object type.
      NutanixHypervisorHostInfo hostInfo = (NutanixHypervisorHostInfo)request.getEndpointInfo();
      NutanixService service = new NutanixService(hostInfo);
      switch ((Constants.TYPE)request.getObjectType()) {
        case SNAPSHOT:
          service.deleteSnapshotV3(request.getObjectIdentifier());
          break;
        case VM:
          service.deleteVm(request.getObjectIdentifier());
          break;
        case VDISK:
          // detachVmDisk takes a list, so the single disk id is wrapped, and the parent identifier
          // is passed as the VM to detach from.
          List<String> disks = new ArrayList<>();
          disks.add(request.getObjectIdentifier());
          service.detachVmDisk(request.getParentIdentifier(), disks);
          break;
        default: throw new IllegalArgumentException();
      }
    }
    catch (ActionException ex) {
        throw new GenericException("Failed", ex);
    }
    finally {
        CleanupPlugin();
    }
	}

  
  /**
   * Runs the base cleanup first. It then deletes the reference snapshot recorded in the Nutanix
   * execution state when an endpoint is given and the id is non-empty.
   */
  private void cleanupState(EndpointInfo endpointInfo, ExecutionState<?> state) {
    super.cleanupState(state);
    String refSnapshotId = ((com.ralvidex.nbr.controller.nutanix.state.ExecutionState)state).getReferenceSnapshotId();
		if (endpointInfo != null && refSnapshotId != null && !refSnapshotId.isEmpty()) {
      try {
        NutanixService service = new NutanixService((NutanixHypervisorHostInfo)endpointInfo);
        service.deleteSnapshotV3(refSnapshotId);
        PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Removed reference snapshot \"{0}\"", refSnapshotId);
      }
      catch (ActionException ex) {
        // A failed delete is logged and not rethrown, so cleanup still returns its plain
        // CallResultImpl.
        PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to remove reference snapshot \"{0}\"", refSnapshotId);
      }
		}
  }
}
