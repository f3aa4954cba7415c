/*
 * Copies folder data from a source backup savepoint into a target backup recovery point by
 * building COPY requests and sending them until no folders remain. execute wraps doExecute, which
 * first sets the fields linkBase, mergeBase and requiresNewEncryptionChain and the inherited
 * encryption flags from the ticket. Those fields then steer commonFolderPair and
 * commonTransferFlags while copyFoldersRequest builds each request, so the fields must be set
 * before requests are built. commit turns each non-skipped folder's current paths into bases for
 * the next run. cleanup sends a single request built with the cleanup flag. Failures in execute
 * are given a notification event chosen by reason and then rethrown.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.FolderDataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * hasEncryptedSource and hasEncryptedTarget are inherited from DataActionBase, along with
 * transferRequest, transfer, rebuildBases and signFoldersPair, which this class calls.
 */
public class CopyFoldersAction extends DataActionBase
{
   /**
    * When true, commonFolderPair gives a pair a destination parent if the folder has a non-empty
    * target base. doExecute sets it to true on every run and nothing here resets it.
    */
   private boolean linkBase = false;
   /**
    * Has an effect only together with linkBase and a non-empty target base, when it adds the
    * disk-merge-parent flag. doExecute assigns it only for stream or tape targets, so for other
    * targets it keeps its initial false.
    */
   private boolean mergeBase = false;
   /**
    * Set when the ticket reports switched or changed encryption. It drops the source parent from
    * every pair and forces full sync mode on the whole transfer.
    */
   private boolean requiresNewEncryptionChain = false;
   
   @Override
   protected int commonTransferFlags(int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup)
      throws ActionException
   {
      int flags = super.commonTransferFlags(command, ticket, state, cleanup);
      // commonFolderPair omits the source parent under a new encryption chain, so the transfer is
      // switched to forced full sync rather than keeping the base class flags alone.
      if(requiresNewEncryptionChain)
      {
         flags |= PrimaryProtocolExtender.forceFullSyncOperationMode();
      }
      return flags;
   }
   
   @Override
   protected PrimaryProtocol.Request.FoldersPair.Builder commonFolderPair(DiskState folder, int tag, ExecutionState<?> state, JobTicket ticket)
   {
      PrimaryProtocol.Request.FoldersPair.Builder pair =
         PrimaryProtocol.Request.FoldersPair.newBuilder();
      // The tag is what doExecute uses to match pairs in a built request back to their DiskState,
      // so it must be unique per folder.
      pair.setId(folder.getBaseId());
      pair.setTag(tag);
      pair.setSrcPath(folder.getSourceCurrent());
      // Without a source base, or when a new encryption chain is needed, the pair carries no
      // source parent.
      if(folder.getSourceBase() != null && !requiresNewEncryptionChain)
      {
         pair.setSrcParent(folder.getSourceBase());
      }
      pair.setDstPath(folder.getTargetCurrent());
      
      // Bits are OR-ed in as each condition holds and written once at the end through
      // setFlagsPort.
      int flags = 0;
      if(linkBase)
      {
         // A null or empty target base leaves the pair without a destination parent, and then the
         // merge flag is not added even when mergeBase is true.
         if ((folder.getTargetBase() != null) && !folder.getTargetBase().isEmpty())
         {
            pair.setDstParent(folder.getTargetBase());
            if(mergeBase)
            {
               flags |= PrimaryProtocolExtender.diskMergeParentFlag();
            }
         }
      }
      // hasEncryptedSource comes from the ticket's backup encryption info and is set only when
      // backup encryption is used.
      if(hasEncryptedSource)
      {
         flags |= PrimaryProtocolExtender.encryptedContentFlag();
      }
      if(ticket.isTargetTapeRepository())
      {
         flags |= PrimaryProtocolExtender.tapeStrategyFlag();
      }
      
      pair.setCapacity(folder.getFullCapacity());
      pair.setCount(folder.getFullCount());
      // The last good point is taken from the folder's next sector.
      pair.setLastGoodPoint(folder.getNextSector());
      
      // The folder's own sector size wins; the state's current value is the fallback. If the
      // folder has 512 the pair gets 512; if the folder has null and the state 4096, it gets 4096;
      // if both are null, no sector size is set.
      Integer sectorSize = folder.getSectorSize();
      if(sectorSize == null)
      {
         sectorSize = state.getCurrentSectorSize();
      }
      if(sectorSize != null)
      {
         pair.setSectorSize(sectorSize);
      }
      // Block sectors are set only when the state knows a block size, and are computed from the
      // resolved sector size, which can still be null here.
      if(state.getCurrentBlockSize() != null)
      {
         pair.setBlockSectors(state.getCurrentMaxBlockSectors(sectorSize));
      }
      
      // The pair is signed with the state's pre-shared key before the flags field is written.
      super.signFoldersPair(pair, pairPreShareKey(state));
      pair.setFlagsPort(flags);
      return pair;
   }

   /**
    * Requires the state to be a BackupState, since the cast below fails otherwise. The source
    * endpoint points at the ticket's source backup and savepoint; the target endpoint points at
    * the state's backup id and recovery point.
    */
   private PrimaryProtocol.Request.Builder copyFoldersRequest(JobTicket ticket, ExecutionState<?> state, boolean cleanup)
      throws ActionException
   {
      BackupState backupState = (BackupState)state;
      PrimaryProtocol.Request.Endpoint.Builder sourceEndpoint =
         BackupProtocolUtils.buildRepositoryEndpoint(ticket.getSourceBackupDataStorage())
            .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
               .setId(ticket.getSourceBackup())
               .addPoints(ticket.getSourceSavepoint()))
            .setBandwidthLimit(ticket.getSourceBandwidthLimit());
      PrimaryProtocol.Request.Endpoint.Builder targetEndpoint =
         BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage())
            .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
               .setId(backupState.getBackupId())
               .addPoints(state.getRecoveryPoint()))
            .setBandwidthLimit(ticket.getTargetBandwidthLimit());
      
      // The base class transferRequest creates the request for the COPY command code, passing
      // through the cleanup flag that cleanup sets to true and doExecute to false.
      PrimaryProtocol.Request.Builder request = transferRequest(PrimaryProtocolExtender.Command.COPY.getCode(), ticket, 
               state, cleanup)
            .setSource(sourceEndpoint)
            .setTarget(targetEndpoint);
      
      // hasEncryptedTarget becomes true whenever the ticket uses backup encryption.
      if(hasEncryptedTarget)
      {
         setupBackupCopyCipherParams(ticket, state, sourceEndpoint, targetEndpoint, request, backupState.getBackupId());
         // Prefers the cipher that setupBackupCopyCipherParams placed on the target endpoint and
         // falls back to the source endpoint's cipher.
         PrimaryProtocol.Request.Endpoint.CipherParams.Builder cipherBuilder = 
            request.getTarget().hasCipher() ? request.getTarget().getCipher().toBuilder() : request.getSource().getCipher().toBuilder();

         // With reverse connection the encryption is prepared on the source side and removed from both endpoints
         if(state.shouldReverseConnect() && (cipherBuilder != null))   
         {   
            // The cipher builder is copied before the endpoints are cleared, so the source-side
            // preparation still receives the cipher parameters.
            prepareSourceSideEncryption(ticket, state, cipherBuilder);   
            // Generated protobuf messages are immutable, so each endpoint is copied into a
            // builder, cleared and set back on the request.
            PrimaryProtocol.Request.Endpoint.Builder source = request.getSource().toBuilder();
            source.clearCipher();
            request.setSource(source);
            PrimaryProtocol.Request.Endpoint.Builder target = request.getTarget().toBuilder();   
            target.clearCipher();
            request.setTarget(target);
         }
      }
      return request;
   }

   /**
    * Runs the whole copy for one execution. It validates that at least one folder is active,
    * optionally sets up progress cycles and base rebuilds on a first run, then loops over requests
    * until the state has no folders left.
    */
   private void doExecute(JobTicket ticket, ExecutionState<?> state)
         throws ActionException
   {
      // Always link to existing target bases; merge them only for stream or tape targets
      linkBase = true;
      if(ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository())
      {
         // isFullWithBackupMerge decides merging only for these targets.
         mergeBase = ticket.isFullWithBackupMerge();
      }
      // Evaluated on every run, so a ticket without encryption changes turns the flag back off.
      requiresNewEncryptionChain = ticket.isSwitchedEncryption() || ticket.isChangedEncryption();
      if(ticket.useBackupEncryption())
      {
         // When the ticket does not use backup encryption, neither encryption field is changed
         // here.
         hasEncryptedSource = ticket.getBackupEncryptionInfo().hasEncryptedSource();
         hasEncryptedTarget = true;
      }

      boolean isEmpty = true;
      // Every folder that is not skipped is counted as active. A folder with no target path gets a
      // random UUID string as its path.
      for(DiskState folderState : state.getCurrentDisksState().values())
      {
         if(folderState.shouldSkip())
         {
            continue;
         }

         if (folderState.getTargetCurrent() == null) {
             String randomUUID = UUID.randomUUID().toString();
             folderState.setTargetCurrent(randomUUID);
         }

         isEmpty = false;
      }
      // An empty folder map, or one whose folders are all skipped, fails the action with
      // INVALID_ARGUMENT before anything is sent.
      if(isEmpty)
      {
         throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
      }

      int transferCycles = calculateTransferCycles(ticket, state);
      // This branch runs once per job. It needs a first run with mapping not yet done, an existing
      // target backup and no custom job state. Setting mapping completed afterwards sends later
      // runs to the else branch.
      if(
         state.isFirstRun() && 
         !state.isMappingCompleted() && 
         null != ticket.getTargetBackup() && 
         null == ticket.getJob().getCustomState())
      {
         // Approximate the number of data transfer steps, including base rebuilds, 
         // to report proportional progress
         state.getStateInfo().setDataTransferCycles(
            transferCycles + calculateRebuildCycles(ticket, state));
      
         // Rebuild bases for all folders in one request
         if(
            !ticket.isTargetTapeRepository() &&
            !ticket.forceFullActiveBackup(state) &&
            !ticket.isFullWithActiveBackup())
         {
            // All bases are rebuilt in one call against the target backup at the source savepoint.
            // This is skipped for tape targets and for forced or configured full active backups.
            rebuildBases(ticket, state,
                  PrimaryProtocol.Request.Endpoint.newBuilder()
                     .setRepository(BackupProtocolUtils.buildRepository(
                           (PluginBackupRepository)ticket.getTargetBackupDataStorage()))
                     .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                        .setId(ticket.getTargetBackup())
                        .addPoints(ticket.getSourceSavepoint())).build());
         }  
         state.setMappingCompleted();
      }
      else if(transferCycles > 1)
      {
         // Approximate the number of data transfer steps to report proportional progress
         state.getStateInfo().setDataTransferCycles(transferCycles);
      }
      
      // Nest all work in a single big loop, until all folders are processed
      while(state.hasCurrentDisksToProcess())
      {
         // Each pass builds a fresh request from the folders the state still holds as current,
         // with the cleanup flag off.
         PrimaryProtocol.Request.Builder request = copyFoldersRequest(ticket, state, false);
         // An empty request ends the loop even if the state still reports folders to process.
         if(request.getFoldersCount() == 0)
         {
            PluginInfoService.getService().debug(
               PluginInfoService.Component.GENERAL,
               "Empty set of folders, no more folders to process on current run");
            break;
         }

         ArrayList<DiskState> rebuild = new ArrayList<>();
         for(PrimaryProtocol.Request.FoldersPair pair : request.getFoldersList())
         {
            // Matches by tag and takes the first match. A pair with no matching folder is ignored,
            // and so is a folder whose base action is not REBUILD.
            DiskState folder = state.getCurrentDisksState().values().stream()
               .filter(val -> val.getTag() == pair.getTag())
               .findFirst()
               .orElse(null);
            if((null != folder) && (DiskState.DiffBaseAction.REBUILD == folder.getBaseAction()))
            {
               rebuild.add(folder);
            }
         }
         if(false == rebuild.isEmpty())
         {
            // Bases marked REBUILD are rebuilt against this request's target endpoint before its
            // data is transferred.
            rebuildBase(ticket, state, request.getTarget(), rebuild);
         }
         // Folders are synced through the source transporter before the transfer of the same pair
         // list.
         DifferentialBaseHelper.SyncUpFolder(ticket, state, ticket.getSourceTransporter(), request.getFoldersList());
         transfer(ticket, request, state);
      }
      
      // Reached only when the loop ends normally; an exception thrown inside the loop skips
      // marking the data transfer as finished.
      state.getStateInfo().finishedDataTransfer();
   }

   @Override
   public void execute(JobTicket ticket, ExecutionState<?> state)
      throws ActionException
   {
      // Every ActionException from doExecute is rethrown. Only the notification event, and in one
      // case the critical mark, is added on the way out.
      try
      {
         doExecute(ticket, state);
      }
      catch(StoppedActionException ex)
      {
         // Caught ahead of its parent ActionException, so a stop is rethrown unchanged with no
         // event attached.
         throw ex;
      }
      catch(ActionException ex)
      {
         switch(ex.getReason())
         {
         case INVALID_ADDRESS:
         case TRANSPORTER_CONNECTION_REFUSED:
         case TRANSPORTER_CONNECTION_TIMEDOUT:
         case TRANSPORTER_CONNECTION:
            // Address and connection failures leave the choice of event to TapeUtils, which
            // receives two notification ids.
            TapeUtils.setExceptionID(ticket, ex,
               NotificationService.ID.error13, NotificationService.ID.error184);
            break;

         case TRANSPORTER_SOURCE_HOST_CONNECTION:
         case TRANSPORTER_SOURCE_HOST_AUTHENTICATION:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error10, 
                  ex, RoleHint.source(), ConnectionHint.transporterToTransporter()));
            break;

         case TRANSPORTER_SOURCE_HOST_NOT_FOUND:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex,
                  RoleHint.source()));
            break;

         case TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex,
                  RoleHint.source()));
            break;

         case TRANSPORTER_SOURCE_NOT_LICENSED:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex,
               RoleHint.source()));
            break;

         case TRANSPORTER_SOURCE_HOST_TIMEOUT:
         case TRANSPORTER_SOURCE_HOST_LOST:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, 
                  ex, RoleHint.source(), ConnectionHint.transporterToTransporter()));
            break;

         case TRANSPORTER_PROXY_HOST_CONNECTION:
         case TRANSPORTER_PROXY_HOST_TIMEOUT:
         case TRANSPORTER_PROXY_PROTOCOL_ERROR:
            // Proxy failures get one event id when the ticket has a direct-connect transporter and
            // another otherwise. Both use the target role.
            if(ticket.hasDirectConnectTransporter())
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, 
                  ex, RoleHint.target()));
            }
            else
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, 
                  ex, RoleHint.target()));
            }
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
         case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
         case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
            // Repository cases cast the exception's hint to RoleHint, so the role on the event is
            // the one the exception carries.
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, 
                  ex, (RoleHint)ex.getHint()));
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, 
                  ex, (RoleHint)ex.getHint()));
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, 
                  ex, (RoleHint)ex.getHint()));
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
         case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, 
                  ex, (RoleHint)ex.getHint()));
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_PERM:
         case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
         case TRANSPORTER_BACKUP_REPOSITORY_IO:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, 
                  ex, (RoleHint)ex.getHint()));
            break;
            
         case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85,
                  ex, (RoleHint)ex.getHint()));
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, 
                  ex, (RoleHint)ex.getHint()));
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98,
               ex, (RoleHint)ex.getHint()));
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
         case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, 
                  ex, (RoleHint)ex.getHint()));
            break;
         
         case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex141, ex));
            break;

         case TRANSPORTER_BACKUP_DISK_CORRUPTED:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, 
                  ex, (RoleHint)ex.getHint()));
            break;

         case TRANSPORTER_BACKUP_OBJECT_MISSING:
         case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, 
                  ex, (RoleHint)ex.getHint()));           
            break;

         case TRANSPORTER_INTERNAL_ERROR:
         case TRANSPORTER_RESOURCES_ERROR:
         case TRANSPORTER_PROTOCOL_ERROR:
            {
               // Any error endpoint other than TARGET_ENDPOINT, including none, is reported with
               // the source role.
               boolean onTarget = PrimaryProtocolExtender.ErrorEndpoint.TARGET_ENDPOINT == 
                  ex.getErrorEndpoint();
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, 
                  ex, onTarget ? RoleHint.target() : RoleHint.source()));
            }
            break;

         case TRANSPORTER_DATA_TRANSFER_ERROR:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
               // The data transfer error is the only reason here that also marks the exception as
               // critical.
               ex.setCritical(true);
            }
            break;

         case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, 
                  ex, RoleHint.source()));
            break;

         case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error452, ex));
            }
            break;

         case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
         case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
         case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
         case TRANSPORTER_SOURCE_OBJECT_GENERIC:
         case TRANSPORTER_SOURCE_OBJECT_OPEN:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
            }
            break;

         case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
         case TRANSPORTER_BACKUP_REPOSITORY_OBJECT_TOO_LARGE:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error320, 
                     ex, RoleHint.target()));
            }
            break;

         case TAPE_MEDIA_DEVICE_BUSY:
         case TAPE_DRIVE_BUSY:
            {
               // Tape cases add a tape hint built from the ticket and the role, and most add a
               // localized reason key.
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex, 
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.drive.busy")));
            }
            break;

         case TAPE_BAD_FORMAT:
         case TAPE_BAD_REPO_ID:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error224,
                     ex, (RoleHint)ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint())));
            }
            break;

         case TAPE_DEVICE_IO_ERROR:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error252,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
            }
            break;

         case TAPE_DEVICE_HARDWARE_ERROR:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.device.hardware.error")));
            }
            break;

         case TAPE_MEDIUM_ERROR:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.medium.error")));
            }
            break;

         case TAPE_DEVICE_INTERFACE_ERROR:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.device.interface.error")));
            }
            break;

         case TAPE_DRIVE_EMPTY:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.drive.empty")));
            }
            break;

         case DEVICE_REQUIRES_CLEANING:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
            }
            break;

         case TAPE_CARTRIDGE_PROTECTED:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
            }
            break;

         case TAPE_DEVICE_NOT_OPENED:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
            }
            break;

         case NO_DATA_DETECTED:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.cartridge.full")));
            }
            break;

         case TAPE_IS_FULL:
            {
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228,
                     ex,
                     (RoleHint)ex.getHint(),
                     TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                     LocalizedStringHint.of("services.tape.reason.cartridge.full")));
            }
            break;


         // Reasons not listed keep whatever event the exception already had.
         default:
            break;
         }
         throw ex;
      }
   }

   @Override
   public void commit(JobTicket ticket, ExecutionState<?> state)
      throws ActionException
   {
      // The base commit runs first. The saved disk map is then rebuilt from the current folders,
      // so skipped folders are left out of the saved state.
      super.commit(ticket, state);
      state.getDisksState().clear();
      for(DiskState disk : state.getCurrentDisksState().values())
      {
         if(disk.shouldSkip())
         {
            continue;
         }
         // The copied source path becomes the source base that commonFolderPair uses as source
         // parent on the next run.
         disk.setSourceBase(disk.getSourceCurrent());
         checkAndSetTargetBase(ticket, state, disk);
         state.setDiskState(disk.getUuid(), disk);
      }
   }

   @Override
   public void cleanup(JobTicket ticket, ExecutionState<?> state)
      throws ActionException
   {
      // Stays null unless a request with folders is built, so a failure before that point reports
      // null as the request id.
      String cleanupRequestId = null;
      try
      {
         // The cleanup request uses the same builder as execution but with the cleanup flag set.
         PrimaryProtocol.Request.Builder request = copyFoldersRequest(ticket, state, true);
         if(request.getFoldersCount() > 0)
         {
            cleanupRequestId = request.getId();
            Transporter transporter = getTransporter(ticket, state);
            // The pending recovery point is reported before sending, removed after a successful
            // send, and marked obsolete on failure.
            reportPendingRecoveryPointCreation(ticket, cleanupRequestId, transporter, request);
            
            DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);
            // Cleanup gets a single connect retry with write and idle timeouts of 60.
            RemoteConnection remoteConnection = new RemoteConnection(ticket.getUuid(), handler)
               .setConnectRetries(1)
               .setWriteTimeout(60)
               .setIdleTimeout(60);
            remoteConnection.send(transporter, request, null);
            
            reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);
         }
      }
      catch(ActionException ignore)
      {
         // Cleanup failures are only logged and never propagate to the caller.
         PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
         reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
      }
   }
   
   @Override
   protected DataTransferSessionHandler createDataTransferSessionHandler(JobTicket ticket, PrimaryProtocol.Request.Builder request,
      ExecutionState<?> state)
   {
      // The handler is keyed by the request id and reports through the ticket's progress and this
      // state.
      return new FolderDataTransferSessionHandler(request.getId(),
         ticket.getProgress(), state);
   }
}
