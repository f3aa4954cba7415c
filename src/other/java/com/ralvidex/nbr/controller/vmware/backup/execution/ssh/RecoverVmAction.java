/*
 * Restores a VMware virtual machine from a backup onto an ESX host or resource pool by running
 * shell commands on the target over SSH. doExecute asks the source transporter for the backup's
 * metadata and builds a ticket for each backed-up disk named in the recovery disk mapping. It then
 * creates the VM folder and disks with vmkfstools, writes the .vmx file with chunked printf
 * appends, registers it with vim-cmd, and records the returned managed object id and disk states
 * in RecoveryState. execute wraps doExecute and attaches a notification event chosen by failure
 * reason before rethrowing, while cleanup destroys any VM whose id is still recorded in the state.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.DatastoreHolder;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.ralvidex.nbr.controller.vmware.utils.free.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RecoverVmAction extends ActionBase {

   /**
    * Single quotes become underscores before URL escaping, so for example web'01 is passed to
    * escapeUrlChars as web_01.
    */
   private static String escapeVmName(String vmName) {
      return StringUtils.escapeUrlChars(vmName.replaceAll("'", "_"));
   }

   /**
    * Applies the same quote replacement as escapeVmName, so the folder name and the registered
    * name start from the same text; the API version and the fixed "SSH" value are further inputs
    * to buildVmFsName.
    */
   private static String escapedVmFolderName(String vmName, String apiVersion) {
      return StringUtils.buildVmFsName(vmName.replaceAll("'", "_"), apiVersion, "SSH");
   }

   /**
    * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
    * quote, reopen), so a'b becomes 'a'\''b'. String.valueOf turns null into the text null, which
    * is then quoted like any other value.
    */
   private static String shellQuote(String value) {
      return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
   }

   /**
    * Steps run in a fixed order: read backup metadata, select disks, create the VM folder, create
    * the disks, write the .vmx file, register it, then fill the state. Each later step uses paths
    * or data produced by the earlier ones.
    */
   private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
      BackupRecoveryJob recover = ticket.getBackupRecoveryJob();
      // Only resource pool and ESX targets are accepted; any other type fails with NOT_SUPPORTED
      // before the transporter is contacted.
      if (recover.getTargetHostInfo().getType() != Constants.TYPE.RESOURCE_POOL &&
          recover.getTargetHostInfo().getType() != Constants.TYPE.ESX)
      {
         // Unsupported target type
         throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
      }

      // Create a request
      PrimaryProtocol.Request.Builder request =
         BackupProtocolUtils.readBackupRequest(
            ticket,
            state,
            ticket.getSourceTransporter(),
            recover.getSourceBackupRepository(),
            recover.getSourceBackupObject().getIdentifier(),
            recover.getSourceSavepointIdentifier()
         );

      // Create a session handler
      RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());

      // Send the request
      new RemoteConnection(recover.getUuid(), handler)
         .setConnectRetries(3)
         .setConnectRetryInterval(1 * 60 * 1000L, 5 * 60 * 1000L)
         .setIdleTimeout(5 * 60)
         .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

      // Check backup is present
      if (null == handler.getBackup() || null == handler.getHint()) {
         // Both the backup description and the hint are used later to build the VM config
         // (getBackup() and getHint().getVersion()), so if either is missing the backup object is
         // reported as corrupted.
         throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
      }

      // Prepare target disks
      HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
      // The map is keyed by backed-up disk id. A disk gets a ticket only when its normalized label
      // is a key in the recovery disk mapping; unmapped disks are left out of disk creation and
      // out of the recovered disk state.
      for (final String id : handler.getDisksMap().keySet()) {
         if (!ticket.getRecoveryMapping().getVdiskMapping().containsKey(
            StringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel())))
         {
            continue;
         }
         // Each ticket carries the disk id as its uuid, the backed-up file name as latest file
         // name, and the backed-up capacity.
         disksTickets.put(
            id,
            (new Vm.DiskTicket())
               .setUuid(id)
               .setLatestFileName(handler.getDisksMap().get(id).getDisk())
               .setCapacity(handler.getDisksMap().get(id).getCapacity())
         );
      }

      // Apply recovery settings
      VmwareService service = ticket.getVmwareTarget();
      // The escaped name is used when registering the VM, while fsName names the folder and the
      // .vmx file on the datastore.
      String escapedVmName = escapeVmName(recover.getTargetVmName());
      String fsName = escapedVmFolderName(recover.getTargetVmName(), service.getApiVersion());
      // Full restore is set only for the PRODUCTION recovery type. The disk map here is the
      // recovery mapping, which the disk loop uses to find each disk's datastore.
      Vm.OperationTicket restoreTicket =
         (new Vm.OperationTicket())
            .setName(escapedVmName)
            .setFsVmName(fsName)
            .setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
            .setDisksMap(ticket.getRecoveryMapping().getVdiskMapping())
            .setDisksTickets(disksTickets)
            .setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
            .setDatacenter(recover.getTargetHostInfo().getDatacenterUuid())
            .setGenerateMac(recover.isGenerateMac())
            .setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
            .setForceThinDisks(recover.isConvertToThinDisk())
            .setStopToken(ticket.getStopToken());
      // Prepare a new VM folder
      DatastoreHolder holder = null;
      // This holder points at the VM's main datastore; the disk loop below reuses it while disks
      // map to the same datastore.
      holder = new DatastoreHolder(restoreTicket.getDatastore(), service.getServerConnection());

      String vmFolder = holder.getUrl() + "/" + fsName;
      // When the datastore URL is not under /vmfs/volumes/, the path is rebuilt from the datastore
      // uuid, giving /vmfs/volumes/<datastore>/<fsName>.
      if (false == vmFolder.startsWith("/vmfs/volumes/")) {
         vmFolder = "/vmfs/volumes/" + restoreTicket.getDatastore() + "/" + fsName;
      }
      // The config file sits inside the VM folder and is named after the folder, e.g.
      // <folder>/<fsName>/<fsName>.vmx.
      String vmConfigFile = vmFolder + "/" + fsName + ".vmx";
      // Build VM config
      ArrayList<String> vmConfig =
         Vm.buildConfig(fsName, handler.getHint().getVersion(), handler.getBackup(), restoreTicket, service);
      // Create the configuration folder
      ArrayList<String> script = new ArrayList<>();
      // Stays null when the target host has no proxy info; otherwise its fields are copied one by
      // one into the object passed to every Task below.
      TransporterHostProxyInfo transporterHostProxyInfo = null;
      if (recover.getTargetHostInfo().getProxyHostInfo() != null)
         transporterHostProxyInfo =
            new TransporterHostProxyInfo(
               recover.getTargetHostInfo().getProxyHostInfo().getHost(),
               recover.getTargetHostInfo().getProxyHostInfo().getPort(),
               recover.getTargetHostInfo().getProxyHostInfo().getKey(),
               recover.getTargetHostInfo().getProxyHostInfo().getFingerprint(),
               recover.getTargetHostInfo().getProxyHostInfo().getUuid(),
               recover.getTargetHostInfo().getProxyHostInfo().isActiveDirectConnect(),
               recover.getTargetHostInfo().getProxyHostInfo().getInternalPort(),
               recover.getTargetHostInfo().getProxyHostInfo().isSupportsBottleneckDetection());
      try {
         // The test fails when the folder already exists, so the line exits non-zero and mkdir is
         // not run.
         script.add("[ ! -e " + shellQuote(vmFolder) + " ] && mkdir " + shellQuote(vmFolder));
         new Task("CheckFolder", recover.getTargetHostInfo(), transporterHostProxyInfo)
            .execute(script, ticket.getStopToken());
      } catch (ActionException ex) {
         // A command failure here is reported as ALREADY_EXISTS with the target VM name as hint,
         // which stops the restore before any disk is written. Every other reason is rethrown
         // unchanged.
         if (ex.getReason().equals(ActionException.FailureReason.SSH_COMMAND_FAILURE)) {
            throw (new VmwareActionException(VmwareActionException.VmwareFailureReason.ALREADY_EXISTS)).setHint(
               recover.getTargetVmName());
         }
         throw ex;
      }

      // Create disks
      for (Vm.DiskTicket disk : disksTickets.values()) {
         // Only disks whose label is a key in the restore disk map and that have a disk type are
         // created.
         if (false == restoreTicket.getDisksMap().containsKey(disk.getLabel())) {
            continue;
         }

         if (null == disk.getDiskType()) continue;

         // A new holder is built only when the cached one's managed object value differs from the
         // datastore mapped for this disk, so consecutive disks on one datastore share a single
         // lookup.
         if (null == holder || false == holder.getMor().getValue().equals(
            restoreTicket.getDisksMap().get(disk.getLabel()))) {
            holder = new DatastoreHolder(restoreTicket.getDisksMap().get(disk.getLabel()), service.getServerConnection());
         }
         String diskFolder = holder.getUrl() + "/" + fsName;
         if (false == diskFolder.startsWith("/vmfs/volumes/")) {
            diskFolder = "/vmfs/volumes/" + restoreTicket.getDisksMap().get(disk.getLabel()) + "/" + fsName;
         }
         // Each disk file is named after its disk uuid and placed in a folder named fsName on the
         // disk's own datastore, built with the same /vmfs/volumes/ fallback as the VM folder.
         String diskFile = shellQuote(diskFolder + "/" + disk.getUuid() + ".vmdk");
         String adapterType = "";
         // The adapter flag is added only when the API version string compares below "6.0"; for
         // other versions adapterType stays empty and leaves just an extra space in the command.
         if (restoreTicket.getApiVersion().compareTo("6.0") < 0) {
            adapterType = "-a " + shellQuote(String.valueOf(disk.getAdapterType()));
         }
         script.clear();
         // Unlike the VM folder check, an existing disk folder is accepted here, since disks
         // mapped to the VM's own datastore land in that same folder.
         script.add("if [ -e " + shellQuote(diskFolder) + " ]; then true; else mkdir " + shellQuote(diskFolder) + "; fi");
         if (null != disk.getTargetLatestFileName()) {
            // When the ticket has a target latest file name, that name is passed to vmkfstools -r
            // instead of creating an empty disk.
            script.add(
               "vmkfstools -r " + shellQuote(disk.getTargetLatestFileName()) + " " + adapterType + " " + diskFile);
         } else {
            // Create a new disk of the backed up capacity
            script.add(
               "vmkfstools -c " + disk.getCapacity() / 1024 + "K -d " + shellQuote(String.valueOf(disk.getDiskType())) + " " +
               adapterType + " " + diskFile);
         }
         // Each disk runs as its own task. If one fails, the VM folder is removed before the
         // exception leaves the method.
         try {
            new Task("CreateDisk", recover.getTargetHostInfo(), transporterHostProxyInfo)
               .execute(script, ticket.getStopToken());
         } catch (ActionException ex) {
            // Only the VM folder is removed here. Errors from the cleanup task are ignored so that
            // the original disk creation failure is the exception that leaves the method.
            try {
               ArrayList<String> cleanupScript = new ArrayList<>(1);
               cleanupScript.add("rm -rf " + shellQuote(vmFolder));
               new Task("CleanupVM", recover.getTargetHostInfo(), transporterHostProxyInfo).execute(cleanupScript,
                  null);
            } catch (ActionException ignored) {
            }
            throw ex;
         }
      }

      // Create VM
      String vmMor = null;
      // The .vmx file is written and the VM registered inside one try block, so a failure in
      // either step removes the VM folder.
      try {
         script.clear();
         script.add("touch " + shellQuote(vmConfigFile));
         // Write attributes in chunks smaller than MAX_BLOCK_LEN
         final int MAX_BLOCK_LEN = 512;
         // Space kept back for the printf prefix, the format string and the redirect, leaving 512
         // - 64 = 448 characters for a single argument.
         final int OVERHEAD_LEN = 64;
         final int MAX_ARG_LEN = Math.max(1, MAX_BLOCK_LEN - OVERHEAD_LEN);
         // format holds one %s\n per pending line and block holds the matching quoted arguments;
         // both are flushed together as one printf command.
         StringBuilder format = new StringBuilder();
         StringBuilder block = new StringBuilder();

         for (String line : vmConfig) {
            // Escape attribute
            String escaped = StringUtils.escapeAttributeForFreeEsxi(line);

            // In case attribute is longer than MAX_ARG_LEN, first add the block
            // submitting previously filled data. Then write this line
            // part-by-part
            if (null != escaped && escaped.length() > MAX_ARG_LEN) {
               // Pending short lines are flushed first so that the .vmx lines keep their order in
               // the file.
               if (block.length() > 0) {
                  block.insert(0, "printf '" + format.toString() + "' ");
                  block.append(" >>").append(shellQuote(vmConfigFile));
                  script.add(block.toString());
                  format.setLength(0);
                  block.setLength(0);
               }

               // The raw line is cut into 448-character slices, each escaped separately. Only the
               // last slice uses %s\n, so the slices join into one .vmx line; for example a
               // 1000-character line yields slices 0-448 and 448-896 printed with %s and 896-1000
               // printed with %s\n.
               for (int from = 0; from < line.length();) {
                  int to = Math.min(line.length(), from + MAX_ARG_LEN);

                  String part = StringUtils.escapeAttributeForFreeEsxi(line.substring(from, to));

                  StringBuilder singleBlock = new StringBuilder();
                  singleBlock.append("'").append(part).append("' ");
                  singleBlock.insert(
                     0,
                     "printf '" + (to == line.length() ? "%s\\n" : "%s") + "' "
                  );
                  singleBlock.append(" >>").append(shellQuote(vmConfigFile));
                  script.add(singleBlock.toString());
                  // go to next part
                  from = to;
               }
               continue;
            }

            String pending = "'" + escaped + "' ";
            // A pending block is flushed only when adding this argument would push it past 512
            // characters. An empty block always accepts the next line, so each short line lands in
            // some printf.
            if (block.length() > 0 && block.length() + pending.length() > MAX_BLOCK_LEN) {
               block.insert(0, "printf '" + format.toString() + "' ");
               block.append(" >>").append(shellQuote(vmConfigFile));
               script.add(block.toString());
               format.setLength(0);
               block.setLength(0);
            }
            // One %s\n is added for each quoted argument, so every short line ends with its own
            // newline in the output.
            format.append("%s\\n");
            block.append("'").append(escaped).append("' ");
         }
         // Add any existing pending block
         if (block.length() > 0) {
            // Flushes whatever is still pending after the last line, using the same printf layout
            // as the other flushes.
            block.insert(0, "printf '" + format.toString() + "' ");
            block.append(" >>").append(shellQuote(vmConfigFile));
            script.add(block.toString());
         }

         // The touch command and all printf appends run as one task, in the order they were added
         // to the script.
         new Task("CreateVMX", recover.getTargetHostInfo(), transporterHostProxyInfo).execute(script,
            ticket.getStopToken());

         script.clear();
         // For a resource pool target the target host uuid is passed as a third argument to
         // /solo/register; for an ESX target only the config path and the VM name are given.
         if(recover.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
            script.add("vim-cmd /solo/register " + shellQuote(vmConfigFile) + " " + shellQuote(escapedVmName) + " " +
               shellQuote(String.valueOf(recover.getTargetHostInfo().getUuid())));
         }
         else {
            script.add("vim-cmd /solo/register " + shellQuote(vmConfigFile) + " " + shellQuote(escapedVmName));
         }

         // Output is requested from this task, and the returned text is kept as the new VM's
         // managed object id.
         vmMor = new Task("RegisterVM", recover.getTargetHostInfo(), transporterHostProxyInfo)
            .setExpectOutput(true)
            .execute(script, ticket.getStopToken());
      } catch (ActionException ex) {
         // In case of exception, remove the VM folder
         try {
            // The script list is reused for the cleanup command after clearing, and errors from
            // the cleanup are ignored so the original failure is rethrown.
            script.clear();
            script.add("rm -rf " + shellQuote(vmFolder));
            new Task("CleanupVM", recover.getTargetHostInfo(), transporterHostProxyInfo).execute(script,
               null);
         } catch (ActionException ignored) {
         }

         throw ex;
      }

      // The id is stored before the disks are remapped, so if a later step fails, cleanup still
      // finds the VM and destroys it.
      state.setRecoveredVmMor(vmMor);
      state.setVmCreatedInThisRun();
      Vm.remapTargetDisks(vmMor, restoreTicket, service);

      HashSet<String> datastores = new HashSet<>();
      for (Vm.DiskTicket disk : disksTickets.values()) {
         DiskState remapped = state.newDisk();
         remapped
            .setUuid(disk.getUuid())
            .setTargetCurrent(disk.getTargetLatestFileName())
            .setCapacity(disk.getCapacity());
         // Disks with a backed-up file name get it as source and add their target datastore name,
         // taken from the bracketed prefix of the target file name; for "[ds1] vm/disk.vmdk" that
         // is ds1. Disks without one are marked to be skipped.
         if (null != disk.getLatestFileName() && false == disk.getLatestFileName().isEmpty()) {
            remapped.setSourceCurrent(disk.getLatestFileName());
            datastores.add(disk.getTargetLatestFileName().substring(1, disk.getTargetLatestFileName().indexOf(']')));
         } else {
            remapped.setShouldSkip(true);
         }
         state.addCurrentDisk(remapped);
      }

      // Hot-add is evaluated only on the first run and only when the ticket uses target hot-add,
      // from the transporter VM id, the collected datastores, and whether the transport mode is
      // HOT_ADD.
      if (state.isFirstRun() && ticket.utilizeTargetHotAdd()) {
         state.setAllowHotAdd(Vm.requiresHotAdd(
            ticket.getTargetVmwareTransporter().getVmMorId(),
            datastores,
            JobConstants.TRANSPORT_MODE.HOT_ADD == ticket.getTransporterMode(),
            service));
      }
   }

   /**
    * Casts the ticket and state to their VMware types, runs doExecute, and on failure attaches a
    * notification event by reason; the exception is always rethrown, and reasons not listed get no
    * event here.
    */
   @Override
   public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
      try {
         doExecute((VmwareJobTicket) ticket, (RecoveryState) state);

      } catch (VmwareActionException ex) {
         // VMware-specific reasons are handled in this first catch; the ActionException handler
         // below only sees exceptions this one did not catch.
         switch (ex.getVmwareReason()) {
            case TIMEOUT:
            case CONNECTION:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
               break;
            case INSUFFICIENT_RESOURCES:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error233, ex));
               break;
            case NO_DISK_SPACE:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
               break;
            case ALREADY_EXISTS:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
               break;
            case FILE_NAME_TOO_LONG:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
               break;
            case FILE_TOO_LARGE:
               // For FILE_TOO_LARGE the exception hint is cast to a String, and the datastore name
               // extracted from it is added to the event.
               ex.setEvent(
                  ticket
                     .getEvent()
                     .create(
                        NotificationService.ID.error37,
                        ex,
                        StringHint.of(StringUtils.extractDatastoreName((String) ex.getHint()))
                     )
               );
               break;
            case RESTRICTED_TO_MANAGEMENT:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.target()));
               break;
            default:
               break;
         }
         throw ex;
      } catch (ActionException ex) {
         switch (ex.getReason()) {
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
               // Connection failures choose their event by whether the ticket has a direct-connect
               // transporter; the break inside the if skips the general error13 event.
               if (ticket.hasDirectConnectTransporter()) {
                  ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                  break;
               }
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
               break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
               break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
               break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
               break;
            case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
               ex.setEvent(ticket.getEvent().create(NotificationService.ID.error320, ex, RoleHint.source()));
               break;
            default:
               break;
         }
         throw ex;
      }
   }

   @Override
   public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
      // Acts only when a VM id is recorded in the state. The VM is destroyed with vim-cmd
      // /vmsvc/destroy through the same proxy setup as doExecute.
      BackupRecoveryJob recover = ((VmwareJobTicket) ticket).getBackupRecoveryJob();
      if (null != ((RecoveryState) state).getRecoveredVmMor()) {
         try {
            ArrayList<String> commands = new ArrayList<>(1);
            commands.add("vim-cmd /vmsvc/destroy " + shellQuote(String.valueOf(((RecoveryState) state).getRecoveredVmMor())));
            TransporterHostProxyInfo transporterHostProxyInfo = null;
            if (recover.getTargetHostInfo().getProxyHostInfo() != null)
               transporterHostProxyInfo =
                  new TransporterHostProxyInfo(
                     recover.getTargetHostInfo().getProxyHostInfo().getHost(),
                     recover.getTargetHostInfo().getProxyHostInfo().getPort(),
                     recover.getTargetHostInfo().getProxyHostInfo().getKey(),
                     recover.getTargetHostInfo().getProxyHostInfo().getFingerprint(),
                     recover.getTargetHostInfo().getProxyHostInfo().getUuid(),
                     recover.getTargetHostInfo().getProxyHostInfo().isActiveDirectConnect(),
                     recover.getTargetHostInfo().getProxyHostInfo().getInternalPort(),
                     recover.getTargetHostInfo().getProxyHostInfo().isSupportsBottleneckDetection());
            new Task("CleanupVM", recover.getTargetHostInfo(), transporterHostProxyInfo).execute(
               commands, null);
         } catch (ActionException ex) {
            // Failures to destroy the VM are only logged at debug level, and the recorded id is
            // cleared either way, so calling cleanup again does nothing.
            PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ex);
         }
         ((RecoveryState) state).setRecoveredVmMor(null);
      }
   }
}
