/*
 * Mounts a flash-boot job's iSCSI targets as storages on a Proxmox node, and removes them again
 * later. doExecute tries each portal in the shared FlashBootState in turn. For each portal it
 * scans the portal, creates one storage per disk under a randomly suffixed id recorded in that
 * disk's targetCurrent, then polls until every storage lists content, stopping at the first portal
 * that succeeds. Storages it requested but does not keep are deleted through removeStorages, both
 * on failure and after success. cleanup gathers storages by targetCurrent and by id prefix, target
 * and portal, deletes them, and then logs the node out of each target over SSH.
 */
package com.ralvidex.nbr.controller.proxmox.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.libs.proxmox.exception.ProxmoxConnectionTimeoutException;
import com.company.product.libs.proxmox.model.IscsiInfo;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.StorageContent;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.utils.HostSsh;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.ssh.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PrepareHostAction extends ActionBase {
    public static final String ISCSI_STORAGE_TYPE = "iscsi";
    /**
     * Prefix for every storage id this action creates; doCleanup uses it to pick out its own
     * storages among all iSCSI storages on the cluster.
     */
    public static final String RALVIDEX_ISCSI_STORAGE_TOKEN = "RALVIDEX_ISCSI_";
    /**
     * iscsiadm command format that takes a target name; doCleanup runs it over SSH to log the
     * node's session out of that target before the node record is deleted.
     */
    public static final String ISCSI_SESSION_LOGOUT = "iscsiadm -m node -T %s -u";
    /**
     * iscsiadm command format that removes the node record for a target; doCleanup runs it only
     * after every target has been logged out.
     */
    public static final String ISCSI_SESSION_DELETE = "iscsiadm -m node -T %s -o delete";
    /**
     * Completion timeout given to each SSH task built in runCommandViaSsh.
     */
    private static final int EXECUTE_TIMEOUT = 300;

    /**
     * Requires a non-empty target host; the node id comes from the same TargetHostInfo. If no
     * portal yields ready storages for every disk, it undoes its changes and throws ISCSI_FAILURE.
     */
    private void doExecute(ProxmoxJobTicket ticket, FlashBootState state) throws ActionException {
        ProxmoxService service = ticket.getProxmoxTarget();
        VmBootJob boot = ticket.getBackupFlashBootJob();
        String host = boot.getTargetHostInfo().getHost();
        String nodeId = boot.getTargetHostInfo().getNodeId();
        if ((host == null) || host.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        boolean isReady = false;
        // Holds every storage id requested on any portal. Each id is added before createStorage is
        // called, so the failure path and the leftover removal also cover storages whose creation
        // failed or timed out.
        List<String> requestStorageIds = new ArrayList<>();
        for (final String portal : state.getIscsiPortals()) {
            List<IscsiInfo> iscsiInfos = new ArrayList<>();
            // A scan error or an empty scan result skips this portal without creating anything.
            try {
                iscsiInfos = service.scanIscsiServer(nodeId, portal);
            } catch (Exception ignore) {
                continue;
            }
            if (iscsiInfos.isEmpty()) {
                continue;
            }
            // Holds the ids created on this portal only; it must end with one id per disk for this
            // portal to be polled.
            List<String> storageIdList = new ArrayList<>();
            for (Map.Entry<String, DiskState> entry : state.getDisksState().entrySet()) {
                boolean targetExists = false;
                for (IscsiInfo iscsiInfo : iscsiInfos) {
                    if (iscsiInfo.getTarget().equals(entry.getValue().getTargetBase())) {
                        targetExists = true;
                        break;
                    }
                }
                // A missing target ends this portal's disk loop early, so the size check below
                // moves on to the next portal.
                if (!targetExists) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Target is not exists: {0}", entry.getValue().getTargetBase());
                    break;
                }
                // The id is the prefix followed by a random UUID, so each disk on each portal gets
                // a distinct storage id.
                String storageId = PrepareHostAction.RALVIDEX_ISCSI_STORAGE_TOKEN + UUID.randomUUID();
                JsonObject storageConfig = new JsonObject();
                storageConfig.addProperty("storage", storageId);
                storageConfig.addProperty("portal", portal);
                storageConfig.addProperty("target", entry.getValue().getTargetBase());
                storageConfig.addProperty("type", PrepareHostAction.ISCSI_STORAGE_TYPE);
                storageConfig.addProperty("nodes", nodeId);
                try {
                    requestStorageIds.add(storageId);
                    // targetCurrent is set before the call, so a later portal overwrites it; after
                    // success it names the storage on the portal that worked.
                    entry.getValue().setTargetCurrent(storageId);
                    service.createStorage(storageConfig.toString());
                    if (!storageIdList.contains(storageId)) {
                        storageIdList.add(storageId);
                    }
                } catch (ProxmoxConnectionTimeoutException timeoutException) {
                    if (!storageIdList.contains(storageId)) {
                        storageIdList.add(storageId);
                    }
                } catch (Exception innerEx) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Failed to create iSCSI storage on {0}", host);
                    break;
                }
            }
            // Example: with 3 disks and a break after 2 creates, the size is 2, which is not 3, so
            // the next portal is tried.
            if (storageIdList.isEmpty() || (storageIdList.size() != state.getDisksState().entrySet().size())) {
                continue;
            }
            // Polls for at most 100 rounds of 3000 ms sleeps, about 300 s plus call time, and
            // checks the stop token before each sleep.
            int counter = 0;
            try {
                while (!isReady && (counter < 100)) {
                    if (ticket.getStopToken().getStopFlag()) {
                        throw new StoppedActionException();
                    }
                    Thread.sleep(3000);
                    // isReady stays true only if every storage in the list has a config and a
                    // first content entry with a volume id. The first storage that fails the check
                    // resets isReady and ends the round.
                    for (String storageId : storageIdList) {
                        try {
                            Storage iscsiStorage = service.getStorageConfig(storageId);
                            if (iscsiStorage != null) {
                                List<StorageContent> storageContents = service.getStorageContents(nodeId, storageId);
                                if ((storageContents != null) && !storageContents.isEmpty() &&
                                        (storageContents.get(0).getVolid() != null)) {
                                    isReady = true;
                                } else {
                                    isReady = false;
                                    break;
                                }
                            } else {
                                isReady = false;
                                break;
                            }
                        } catch (Exception innerEx) {
                            isReady = false;
                            break;
                        }
                    }
                    counter++;
                }
            } catch (InterruptedException ex) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
            }
            // The first portal whose storages all become ready ends the search, and later portals
            // are never tried.
            if (isReady) {
                break;
            }
        }
        // Clears every targetCurrent and deletes each requested storage that exists, so nothing
        // from any portal is left behind before the failure is thrown.
        if (!isReady) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Failed to create iSCSI storages on all portals: {0}",
                    String.join(",", state.getIscsiPortals()));
            resetDiskTargetCurrents(state.getDisksState());
            removeStorages(requestStorageIds, service, ticket);
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.ISCSI_FAILURE);
        }
        //find storages created for other portals
        if (!requestStorageIds.isEmpty() && (requestStorageIds.size() != state.getDisksState().entrySet().size())) {
            // The sizes differ only when earlier portals added ids. Removing each disk's
            // targetCurrent leaves only those earlier ids to delete.
            for (Map.Entry<String, DiskState> entry : state.getDisksState().entrySet()) {
                requestStorageIds.remove(entry.getValue().getTargetCurrent());
            }
            removeStorages(requestStorageIds, service, ticket);
        }
    }

    /**
     * A stop is rethrown unchanged. Every Proxmox failure reason, and any other ActionException,
     * gets the error142 event attached before being rethrown. The casts require a ProxmoxJobTicket
     * and a FlashBootState.
     */
    @Override
    public void execute(final JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((ProxmoxJobTicket) ticket, (FlashBootState) state);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ProxmoxActionException ex) {
            switch (ex.getProxmoxReason()) {
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error142, ex));
                    throw ex;
            }
        } catch (ActionException ex) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error142, ex));
            throw ex;
        }
    }

    /**
     * Returns at once when the portal list is null. Any exception is logged rather than thrown, so
     * cleanup does not fail its caller.
     */
    private void doCleanup(ProxmoxJobTicket ticket, FlashBootState state) {
        if (null == state.getIscsiPortals()) {
            return;
        }
        ProxmoxService service = null;
        try {
            List<String> storageIds = new ArrayList<>();
            service = ticket.getProxmoxTarget();
            // Candidate ids are gathered only when the cluster has iSCSI storages. They are each
            // disk's targetCurrent, plus any prefixed storage whose target matches the disk's
            // targetBase ignoring case and whose portal is in the state's portal list; this also
            // catches storages left by earlier portals.
            List<Storage> iScsiStorages = service.getStoragesByType(ISCSI_STORAGE_TYPE);
            if ((iScsiStorages != null) && !iScsiStorages.isEmpty()) {
                for (Map.Entry<String, DiskState> entry : state.getDisksState().entrySet()) {
                    if ((entry.getValue().getTargetCurrent() != null) && !storageIds.contains(entry.getValue().getTargetCurrent())) {
                        storageIds.add(entry.getValue().getTargetCurrent());
                    }
                    if (entry.getValue().getTargetBase() != null) {
                        for (Storage iscsiStorage : iScsiStorages) {
                            if (!storageIds.contains(iscsiStorage.getStorage()) &&    //it could be not unique
                                    iscsiStorage.getStorage().startsWith(PrepareHostAction.RALVIDEX_ISCSI_STORAGE_TOKEN) &&
                                    entry.getValue().getTargetBase().equalsIgnoreCase(iscsiStorage.getTarget()) &&
                                    state.getIscsiPortals().contains(iscsiStorage.getPortal())) {
                                storageIds.add(iscsiStorage.getStorage());
                            }
                        }
                    }
                }
            }
            // targetCurrent is cleared before deletion, so the state no longer points at storages
            // that are being removed.
            resetDiskTargetCurrents(state.getDisksState());
            if (!storageIds.isEmpty()) {
                removeStorages(storageIds, service, ticket);
            }
            // All logouts run before any node record is deleted. A failed SSH command is logged
            // and returns false, which is ignored here, so every target still gets both commands.
            for (Map.Entry<String, DiskState> entry : state.getDisksState().entrySet()) {
                String logOutCommand = String.format(ISCSI_SESSION_LOGOUT, entry.getValue().getTargetBase());
                runCommandViaSsh(ticket, logOutCommand);
            }
            for (Map.Entry<String, DiskState> entry : state.getDisksState().entrySet()) {
                String deleteCommand = String.format(ISCSI_SESSION_DELETE, entry.getValue().getTargetBase());
                runCommandViaSsh(ticket, deleteCommand);
            }
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex);
        }
    }

    @Override
    public void cleanup(final JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((ProxmoxJobTicket) ticket, (FlashBootState) state);
    }

    /**
     * Deletes only ids whose storage config is found, so ids whose creation never succeeded are
     * skipped. Lookup and delete errors are logged for each id, and the loop continues.
     */
    private void removeStorages(List<String> storageIds, ProxmoxService service, ProxmoxJobTicket ticket) {
        for (String storageId : storageIds) {
            boolean isFound = false;
            try {
                Storage iscsiStorage = service.getStorageConfig(storageId);
                if (iscsiStorage != null) {
                    isFound = true;
                }
            } catch (Exception ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex);
            }
            if (isFound) {
                try {
                    service.deleteStorage(storageId);
                } catch (Exception ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex);
                }
            }
        }
    }

    /**
     * Sets every disk's targetCurrent to null; used by both the failure path and cleanup.
     */
    private void resetDiskTargetCurrents(Map<String, DiskState> diskStates) {
        for (Map.Entry<String, DiskState> entry : diskStates.entrySet()) {
            entry.getValue().setTargetCurrent(null);
        }
    }

    /**
     * Runs one command as a privileged command for the host's resolved SSH user and logs its
     * output. Any Throwable is logged and returns false instead of propagating.
     */
    private boolean runCommandViaSsh(ProxmoxJobTicket ticket, String command) {
        try {
            final TargetHostInfo targetHostInfo = ticket.getBackupFlashBootJob().getTargetHostInfo();
            final Task task = HostSsh.newTask("RunCommandOnTargetHost", targetHostInfo);

            final ArrayList<String> commands = new ArrayList<>(1);
            commands.add(Task.privilegedCommand(command, targetHostInfo.resolveSshUsername()));
            final String result = task
                    .setCompletionTimeout(EXECUTE_TIMEOUT)
                    .setExpectOutput(true)
                    .execute(commands, null);
            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Run command via SSH: \"{0}\", output:\n{1}", command, result);
        } catch (Throwable t) {
            String errorMessage = String.format("Run command via SSH failed: \"%s\", error: %s", command, t.getMessage());
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, errorMessage, t);
            return false;
        }
        return true;
    }
}
