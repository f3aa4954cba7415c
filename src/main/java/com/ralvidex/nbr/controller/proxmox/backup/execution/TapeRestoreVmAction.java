/*
 * Restores a virtual machine from a tape backup onto a Proxmox target as one step of a recovery
 * job. execute casts the ticket and state and runs doExecute. doExecute asks the source
 * transporter to describe the backup, downloads the VM configuration and extra files, and records
 * their hashes in RecoveryState. It then builds disk tickets and a disk-to-storage map, creates
 * the target VM on the first run or reloads its config on later runs, and rebuilds the disk state
 * that later steps read. Backups taken from VMware are converted on the way: guest OS, firmware
 * and disk labels are translated, and an EFI disk is added for non-BIOS firmware. execute attaches
 * a notification event to transporter failures before rethrowing, and cleanup destroys the created
 * VM only when Vm.isConfirmedVm accepts it.
 */
package com.ralvidex.nbr.controller.proxmox.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.proxmox.utils.VmwareToProxmoxConverter;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Recovery action whose doExecute leaves in RecoveryState the recovered VM id, the config file
 * name and hash, file tokens and per-disk states; commit and cleanup read the VM id back from that
 * state.
 */
public class TapeRestoreVmAction extends ActionBase implements IAction {

    /**
     * Steps run in a fixed order: each one reads what the previous one stored in the handler or
     * state, and the disk state is rebuilt only after the target VM and its disks are resolved.
     */
    private void doExecute(ProxmoxJobTicket ticket, RecoveryState state) throws Exception {
        TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();

        // Initiating request to backup transporter

        PrimaryProtocol.Request.Builder request =
            BackupProtocolUtils.readBackupRequest(
                ticket,
                state,
                ticket.getSourceTransporter(),
                recover.getSourceBackupDataStorage(),
                recover.getSourceBackupObject().getIdentifier(),
                ticket.getSourceSavepoint()
            );

        // Processing request response
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // Up to 3 connect retries and an idle timeout of 300; the handler's backup, hint, config
        // name, files and disks are read right after send returns, so it must have handled the
        // reply by then.
        new RemoteConnection(recover.getUuid(), handler)
            .setConnectRetries(3)
            .setConnectRetryInterval(
                60000L,
                300000L
            )
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // A backup migrated from VMware carries a VmwareBackup message instead of a ProxmoxBackup
        // one, so data presence is checked on the matching kind.
        boolean isMigratedFromVmware = handler.isVmwareBackup();
        boolean hasBackupData = isMigratedFromVmware ? null != handler.getVmwareBackup() : null != handler.getBackup();

        // A missing backup message or a missing hint is reported as a corrupted backup object; no
        // download is attempted.
        if (!hasBackupData || null == handler.getHint()) {
        	throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        Vm.OperationTicket restoreTicket;
        ProxmoxBackup.Vm vmBackup = null;
        VmwareBackup.Vm vmwareBackup = null;

        // Processing VM configuration.
        // If modified, overwriting and setting its new name in the state.
        // If not, simply deleting the cached file as it is not needed anymore
        // in any case

        ByteString config = null;
        // The config is fetched as a file by this name; downloadFile deletes the file on failure
        // instead of throwing, so the exists check below is what detects a failed download.
        String configFileName = handler.getConfigName();
        try {
            downloadFile(ticket, state, configFileName);
            if (!FileUtils.exists(configFileName)) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
            }
            // The raw bytes are kept in config because they are hashed and may be stored again
            // further down.
            config = FileUtils.read(configFileName);

            if (isMigratedFromVmware) {
                // The same bytes are parsed as the message type chosen by isVmwareBackup; the
                // other variable stays null for the rest of the method.
                vmwareBackup = VmwareBackup.Vm.parseFrom(config);
            } else {
                vmBackup = ProxmoxBackup.Vm.parseFrom(config);
            }
        } catch (InvalidProtocolBufferException ex) {
            // A config that cannot be parsed gets the same failure reason as one that is missing.
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // Vmware
        String vmwareGuestId;
        // Guest id and firmware only matter for VMware backups: they drive disk label formatting
        // and whether an efidisk0 is added.
        boolean isBiosFirmware;
        if (isMigratedFromVmware) {
            vmwareGuestId = vmwareBackup.getConfig().getGuestId();
            isBiosFirmware = VmwareToProxmoxConverter.isBiosFirmware(vmwareBackup.getConfig().getFirmware());
            VmwareToProxmoxConverter.applyGuestOsToState(vmwareBackup, state);
        } else {
            // Default values for Proxmox
            vmwareGuestId = "";
            // With an empty guest id and BIOS assumed, none of the VMware-only branches below run
            // for a native Proxmox backup.
            isBiosFirmware = true;
        }


        // Processing VM configuration.

        boolean needConfig = false;
        // If no hash can be computed, the config is always treated as changed; otherwise it is
        // treated as changed only when the hash differs from the one saved in state, and the new
        // hash is saved.
        byte [] hash = HashUtils.hash(config);
        if (null != hash) {
            if (!HashUtils.test(hash, state.getConfigHash())) {
                state.setConfigHash(hash);
                needConfig = true;
            }
        } else {
            needConfig = true;
        }

        // A changed config gets a fresh random file name in state, reusing the downloaded file
        // when it is still on disk and writing the bytes otherwise. An unchanged config keeps the
        // earlier stored name, so the new download is deleted.
        if (needConfig) {
            state.setConfig(UUID.randomUUID().toString());
            if (FileUtils.exists(configFileName)) {
                FileUtils.rename(configFileName, state.getConfig());
            } else {
                FileUtils.store(state.getConfig(), config);
            }
        } else {
            FileUtils.delete(configFileName);
        }

        // Processing files

        final Map<String, BackupSessionHandler.FileHint> files = handler.getFiles();

        // Each file hint is matched to an existing FileToken by its key, so a file seen on an
        // earlier run adds a new version to the same token instead of creating a second one.
        for (BackupSessionHandler.FileHint file : files.values()) {
            FileToken token = null;
            if (state.getFileTokens().containsKey(file.getKey())) {
                token = state.getFileToken(file.getKey());
            }

            String fileName = file.getId();
            ByteString fileContent = file.getContent();

            // Content sent inline in the reply is used as is; otherwise the file is downloaded,
            // and a failed download skips this file and leaves its token unchanged.
            if (null == fileContent) {
                downloadFile(ticket, state, fileName);
                if (!FileUtils.exists(fileName)) {
                    continue;
                }
                fileContent = FileUtils.read(fileName);
            }
            hash = HashUtils.hash(fileContent);

            // A new version is stored only when there is no token yet or the content hash differs
            // from the token's last one; identical content is recorded just by updating the
            // current hash.
            if (null == token || !HashUtils.test(hash, token.getHashLast())) {
                String newFileName = UUID.randomUUID().toString();
                if (FileUtils.exists(fileName)) {
                    FileUtils.rename(fileName, newFileName);
                } else {
                    FileUtils.store(newFileName, fileContent);
                }

                // The content is written back to the hint so the handler's file map now holds the
                // bytes even for files that were downloaded.
                file.setContent(fileContent);

                if (null != token) {
                    // An existing token gets the new file pushed and takes the current label; a
                    // new key creates a token through the state.
                    token.pushFile(newFileName).setLabel(file.getLabel());
                } else {
                    token = state.addFileToken(file.getKey(), file.getLabel(), newFileName);
                }
            }

            // token cannot be null here, because a null token always takes the branch above, which
            // assigns one.
            token.setHashCurrent(hash);
        }

        logInfo(
            PluginInfoService.Component.GENERAL,
            "[{0}] {1} TapeBackupConfig={2}",
            ticket.getJob().getUuid(), getClass().getSimpleName(), PluginInfoService.getService().getObjectDump(isMigratedFromVmware ? vmwareBackup : vmBackup));

        logInfo(
            PluginInfoService.Component.GENERAL,
            "[{0}] {1} TapeBackupDisks={2}",
            ticket.getJob().getUuid(), getClass().getSimpleName(), handler.getDisksMap());

        // Preparing disks to be restored or incrementally replicated

        Map<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());

        // Add efidisk0 for VMware VMs with non-BIOS firmware
        if (isMigratedFromVmware && !isBiosFirmware && state.isFirstRun()) {
            // efidisk0 has no source file in the backup, only a random uuid and its label, so in
            // the disk state loop it is either left untouched or marked as skipped.
            disksTickets.put(
                "efidisk0",
                new Vm.DiskTicket()
                    .setUuid(UUID.randomUUID().toString())
                    .setLabel("efidisk0"));
        }

        // Disks are keyed by id; a disk whose source label has no entry in the recovery's vdisk
        // mapping is not restored.
        for (String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint diskHint = handler.getDisksMap().get(id);
            if (!recover.getMappingInfo().getVdiskMapping().containsKey(handler.getDisksMap().get(id).getLabel())) {
                continue;
            }

            String latestFileName = diskHint.getDisk();
            // For VMware backups the label is rewritten by guest OS, and that rewritten label keys
            // both disksTickets and disksMap, so both must use the same formatting.
            String label = (isMigratedFromVmware) ? VmwareToProxmoxConverter.formatDiskLabelByOs(diskHint.getLabel(), vmwareGuestId) : diskHint.getLabel();
            Vm.DiskTicket vmDisk = new Vm.DiskTicket()
                .setLatestFileName(latestFileName)
                .setUuid(id)
                .setCapacity(diskHint.getCapacity())
                .setLabel(label);

            // A disk already restored on an earlier run points both its base and latest target at
            // the previous current target, so later steps can continue on the existing target
            // disk.
            DiskState disk = state.getCurrentDisksState().get(id);
            if (null != disk) {
                vmDisk.setTargetBaseFileName(disk.getTargetCurrent());
                vmDisk.setTargetLatestFileName(disk.getTargetCurrent());
            }
            // Tickets are keyed by label, so a second disk ending up with the same label replaces
            // the first.
            disksTickets.put(vmDisk.getLabel(), vmDisk);
        }

        logInfo(
            PluginInfoService.Component.GENERAL,
            "[{0}] {1} TapeBackupRecoveryMappingDisks={2}",
            ticket.getJob().getUuid(), getClass().getSimpleName(), disksTickets);


        // Preparing a map of all disks on the target to resolve the proper ones

        Map<String, String> disksMap;

        // For VMware backups the mapping keys are rewritten the same way as the disk labels;
        // Collectors.toMap throws if two source labels format to the same key or if a mapped
        // storage is null.
        if (isMigratedFromVmware) {
            // Retrieve new map with Proxmox disk labels and storages (recover.getMappingInfo().getVdiskMapping())
            disksMap = recover.getMappingInfo().getVdiskMapping().entrySet().stream().collect(
                Collectors.toMap(
                    k -> VmwareToProxmoxConverter.formatDiskLabelByOs(k.getKey(), vmwareGuestId),
                    Map.Entry::getValue
                ));
            // efidisk0 needs a storage so its target disk can be resolved
            if (!isBiosFirmware) {
                // The EFI disk should be located at the same storage as the first scsi device or sata device
                String efiStorage = disksMap.get("scsi0") != null ? disksMap.get("scsi0") : disksMap.get("sata0");
                // Example: with no scsi0 or sata0 entry, the first non-empty storage in the map is
                // used; if none exists, efidisk0 is mapped to null.
                if (StringUtils.isEmpty(efiStorage)) {
                    efiStorage = disksMap.values().stream()
                        .filter(v -> !StringUtils.isEmpty(v))
                        .findFirst().orElse(null);
                }
                // Without this entry the EFI disk ticket added above would have no storage to
                // resolve its target disk against.
                disksMap.put("efidisk0", efiStorage);
            }
        } else {
            // Native backups already use Proxmox labels, so the mapping is used unchanged.
            disksMap = recover.getMappingInfo().getVdiskMapping();
        }


        // Format name for Proxmox VM
        String name = (isMigratedFromVmware)
            ? VmwareToProxmoxConverter.formatProxmoxName(recover.getTargetVmName())
            : recover.getTargetVmName();

        // The operation ticket collects everything Vm.createVm and Vm.resolveTargetDisks need:
        // target node, NIC and VLAN mapping, storage map, disk tickets, pool, MAC handling, and
        // the stop token and event listener.
        restoreTicket = new Vm.OperationTicket()
            .setName(name)
            .setHost(recover.getTargetHostInfo().getHost())
            .setNodeId(recover.getTargetHostInfo().getNodeId())
            .setNicsMap(recover.getMappingInfo().getVnicMapping())
            .setVlanSpecs(recover.getMappingInfo().getVnicVlanMapping())
            .setDisksMap(disksMap)
            .setDisksTickets(disksTickets)
            .setPoolId(recover.getMappingInfo().getPoolId())
            .setGenerateMac(recover.isGenerateMac())
            .setStopToken(ticket.getStopToken())
            .setEventListener(ticket.getEvent());

        // Full restore is set only for the PRODUCTION recovery type; every other type leaves it
        // false.
        restoreTicket.setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION);

        // Preparing/retrieving the target VM

        ProxmoxService service = ticket.getProxmoxTarget();
        String recoveryVmProxmoxId = null;
        GetVirtualMachineConfigResponse targetVmConfig = null;
        // Only the first run creates a VM; later runs must find the same VM again through the id
        // saved in state.
        if (state.isFirstRun()) {
            // Build the VM configuration and create the target VM
            ProxmoxBackup.Vm.Config vmConfig;
            if (isMigratedFromVmware) {
                // For VMware backups the converter builds a Proxmox configuration as JSON and may
                // update state; it is wrapped in a Config so createVm takes one input type either
                // way.
                String jsonData = VmwareToProxmoxConverter.proxmoxCfgFromVmware(vmwareBackup, restoreTicket, state);
                vmConfig = ProxmoxBackup.Vm.Config.newBuilder().setJsonData(jsonData).build();
            } else {
                vmConfig = vmBackup.getConfig();
            }

            targetVmConfig = Vm.createVm(
                restoreTicket,
                vmConfig,
                service,
                ticket.getTargetProxmoxTransporter(),
                isMigratedFromVmware
                );

            // The new VM id goes into state right after creation, so cleanup can find and destroy
            // the VM if any later step fails.
            recoveryVmProxmoxId = targetVmConfig.getVmConfig().getUuid();
            state.setRecoveredVm(recoveryVmProxmoxId);
            // Resolving fills in the target file names of the disk tickets against the VM's actual
            // disks, and the rebuilt disk state below reads those names.
            Vm.resolveTargetDisks(restoreTicket, targetVmConfig, service, recover.getTargetHostInfo().getNodeId());

            // Log disk tickets of the created VM
            logInfo(
                PluginInfoService.Component.GENERAL,
                "[{0}] {1} CreatedVmDisks={2}",
                ticket.getJob().getUuid(), getClass().getSimpleName(), disksTickets);
        } else {

            // The id saved by the first run is turned into a numeric VM id to fetch the current
            // config from the target node.
            recoveryVmProxmoxId = state.getRecoveredVm();
            targetVmConfig = service
                .getVirtualMachineConfig(
                    new GetVirtualMachineConfigRequest(
                        recover.getTargetHostInfo().getNodeId(),
                        ProxmoxIdentifierUtil.getVmIdAsLong(recoveryVmProxmoxId)));



            // Disk targets are resolved again on every run, because disksTickets is rebuilt each
            // time and only carries target names taken from the previous state.
            Vm.resolveTargetDisks(restoreTicket, targetVmConfig, service, recover.getTargetHostInfo().getNodeId());
        }
        state.setRecoveredVm(recoveryVmProxmoxId);

        // The recovered VM is reported as a target object to the watchdog; commit later reports
        // its removal.
        ticket.getWatchdog().reportCreation(
            new ReportCreationRequest()
                .setObjectType(Constants.TYPE.VM)
                .setIdentifier(state.getRecoveredVm())
                .setRoleHint(RoleHint.target()));

        // Preparing/retrieving the target disks

        HashMap<String, DiskState> previousCurrentDisksState = (HashMap<String, DiskState>) state.getCurrentDisksState().clone();

        // Both disk maps are rebuilt only from this run's tickets. The clone above must be taken
        // before these clears, because it is the only place mount information survives.
        state.getCurrentDisksState().clear();
        state.getDisksState().clear();
        for (Vm.DiskTicket disk : disksTickets.values()) {
            // Each ticket produces one DiskState that takes the ticket's uuid, label, resolved
            // target file and capacity.
            DiskState recovered = state.newDisk();
            recovered
                .setUuid(disk.getUuid())
                .setLabel(disk.getLabel())
                .setTargetCurrent(disk.getTargetLatestFileName())
                .setCapacity(disk.getCapacity());

            // A disk without a source file is not read from backup storage.
            // It is skipped unless this is the first run of a multi-point recovery.

            String latest = disk.getLatestFileName();
            // Example: efidisk0 has no latest file, so on a first run with several recovery points
            // it is left as is, while on a single-point recovery or a later run it is marked to be
            // skipped.
            if (null != latest && !latest.isEmpty()) {
                recovered.setSourceCurrent(latest);
            } else if (state.isFirstRun() && !ticket.getTapeBackupRecoveryJob().isSingleRecoveryPoint()) {
                // Don't touch.
            } else {
                recovered.setShouldSkip(true);
            }

            // Whether to mount the disk over NBD on the target comes from the ticket as filled in
            // by disk resolution.
            recovered.setShouldMountNbdOnTarget(disk.shouldMountNbd());
            recovered.setLabel(disk.getLabel());

            // Mount points are carried over by uuid; efidisk0 gets a new random uuid, so it never
            // matches an earlier entry.
            DiskState previousRecovered = previousCurrentDisksState.get(disk.getUuid());
            if (previousRecovered != null) {
                recovered.setTargetMount(previousRecovered.getTargetMount());
                recovered.setSourceMount(previousRecovered.getSourceMount());
            }

            // Each disk is added both to the current list and to the map of disk states by uuid.
            state.addCurrentDisk(recovered);
            state.setDiskState(disk.getUuid(), recovered);
        }

    }

    /**
     * Runs doExecute and turns failures into ActionExceptions, attaching a notification event when
     * the reason is one of the transporter failures handled below.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
                // The casts assume this action runs only with Proxmox tickets and recovery state;
                // a failed cast ends up in the generic catch at the bottom.
                doExecute((ProxmoxJobTicket) ticket, (RecoveryState) state);
        } catch (ProxmoxActionException ex) {
            // Proxmox-specific and stop exceptions are rethrown as they are, so they never get a
            // transporter event from the switch below.
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Reasons with no case here are rethrown without an event.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection failures choose a different notification depending on whether the
                    // ticket has a direct-connect transporter.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
                    }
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

                // Object corruption, missing recovery points, disk corruption and IO or
                // decompression failures create events without a source role hint; the other cases
                // tag the source.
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
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
            }
            // The same exception is rethrown whether or not an event was attached.
            throw ex;
        } catch (Exception ex) {
            // Any other exception becomes a generic Proxmox failure that carries only the original
            // message.
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex.getMessage());
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Commit keeps the recovered VM and only takes it off the watchdog's list of created
        // objects.
        ticket.getWatchdog().reportRemoval(
            new ReportRemovalRequest()
                .setObjectType(Constants.TYPE.VM)
                .setIdentifier(((RecoveryState) state).getRecoveredVm()));
    }

    /**
     * Destroys the VM this action created and clears its id from state; nothing happens if no VM
     * id was recorded.
     */
    private void doCleanup(ProxmoxJobTicket ticket, RecoveryState state) throws ActionException {

        if (null == state.getRecoveredVm()) {
            return;
        }

        try {
            ProxmoxService service = ticket.getProxmoxTarget();

            String nodeId = ticket.getTapeBackupRecoveryJob().getTargetHostInfo().getNodeId();
            // The VM is destroyed only when the id saved in state is confirmed on the target node;
            // otherwise a warning is logged and the VM is left in place.
            if (Vm.isConfirmedVm(
                    state.getRecoveredVm(),
                    nodeId,
                    service)) {
                // The VM is destroyed by node and numeric VM id taken from the saved identifier.
                service.destroyVm(
                    new VirtualMachineRequest(
                        nodeId,
                        ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm())),
                    false,
                    false);

                // The removal is reported only after destroyVm returns, so a failed destroy leaves
                // the watchdog entry in place.
                ticket.getWatchdog().reportRemoval(
                    new ReportRemovalRequest()
                        .setObjectType(Constants.TYPE.VM)
                        .setIdentifier(state.getRecoveredVm()));
            } else {
                // A VM that is not confirmed is never destroyed by this method.
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Not destroying VM \"{0}\" on node \"{1}\": it is not confirmed to be the VM this recovery created.",
                    state.getRecoveredVm(), nodeId);
            }
        } catch (Exception ex) {
            // Cleanup failures are only logged
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex);
        }

        // The id is cleared even when destroying failed, so a repeated cleanup returns at once.
        state.setRecoveredVm(null);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((ProxmoxJobTicket) ticket, (RecoveryState) state);
    }

    /**
     * Downloads one file of the ticket's source backup and savepoint to the given local name. A
     * stop is rethrown; any other ActionException deletes the file and returns quietly, so callers
     * must check that the file exists.
     */
    protected static void downloadFile(
        JobTicket ticket,
        ExecutionState<?> state,
        String fileName) throws ActionException {
        // CONNECT_TIMEOUT is passed as the write timeout of the connection; IDLE_TIMEOUT matches
        // the idle timeout used by doExecute.
        int CONNECT_TIMEOUT = 60;
        int IDLE_TIMEOUT = 300;
        // try-with-resources closes the channel before either catch block runs, so the partial
        // file is already closed when it is deleted.
        try (WritableByteChannel stream = FileUtils.writeChannel(fileName, false)) {
            PrimaryProtocol.Request.Builder request = BackupProtocolUtils.fileDownloadRequest(
                ticket,
                state,
                ticket.getSourceTransporter(),
                ticket.getSourceBackupDataStorage(),
                ticket.getSourceBackup(),
                ticket.getSourceSavepoint(),
                fileName
            );

            // The handler writes the received file data into the open channel.
            DownloadSessionHandler fileRetrievingHandler = new DownloadSessionHandler(request.getId(), stream, null);
            // Only 1 connect retry is allowed here, fewer than the 3 used for the main backup
            // request.
            new RemoteConnection(ticket.getUuid(), fileRetrievingHandler)
                .setConnectRetries(1)
                .setWriteTimeout(CONNECT_TIMEOUT)
                .setIdleTimeout(IDLE_TIMEOUT)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        } catch (ActionException ex) {
            // A failed download other than a stop is swallowed here and the partial file removed;
            // callers detect the failure by checking that the file no longer exists.
            FileUtils.delete(fileName);
            // Stop exceptions pass through after deletion so the job can stop; all other action
            // failures end here.
            if (ex instanceof StoppedActionException) {
                throw ex;
            }
        } catch (IOException ex) {
            // IO errors from opening or closing the channel become INTERNAL_ERROR, and the file is
            // not deleted in this path.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }
}
