/*
 * Runs the source-side snapshot steps of a Proxmox VM backup or replication job. create can
 * quiesce the guest through the guest agent API or a shell script, sends a dirty-bitmap request
 * when changed-block tracking applies, then an overlay-snapshot request, and thaws in a finally
 * block. The bitmap names and overlay paths it generates are stored on the DiskState entries of
 * the ExecutionState and reported to the ticket's watchdog. deleteDirtyBitmaps and
 * deleteOverlayFiles read those same fields back, send delete requests to the source transporter
 * and return any failure instead of throwing it. Every remote request takes its id from
 * ticket.getNextRequestUuid and is sent through a RemoteConnection with one connect retry.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.model.GetThawStatusResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members and keeps no per-job state; all per-disk data lives in the
 * ExecutionState the caller passes in, so the delete methods see what create stored.
 */
public class Snapshot {

    /**
     * Write timeout given to every RemoteConnection built in this class, for create and delete
     * requests alike.
     */
    private static final int CONNECT_TIMEOUT = 30;
    // Bounds for the create-snapshot reply wait: default in minutes, the transporter's own
    // wait and the upper limit in seconds.
    static final int DEFAULT_SNAPSHOT_REPLY_TIMEOUT_MIN = 60;
    /**
     * 5 * 60 = 300 s; a configured wait at or below this sends no override, so the transporter
     * keeps its own wait.
     */
    static final int TRANSPORTER_SNAPSHOT_REPLY_TIMEOUT_SEC = 5 * 60;
    /**
     * Cap on the value sent; a configured 120 minutes (7200 s) goes out as 3600.
     */
    static final int MAX_SNAPSHOT_REPLY_TIMEOUT_SEC = 3600;

    /**
     * Create dirty bitmaps (when CBT is used) and overlay snapshots for the source VM disks,
     * optionally quiescing the guest around it.
     *
     * @param ticket
     * @param state
     * @param useQuiescing
     * @param vmConfig
     * @param allowExtendedReplyWait TRUE lets the snapshot reply wait exceed the transporter's own wait
     *                               and makes the snapshot request honor the ticket's stop token.
     */
    public static void create(ProxmoxJobTicket ticket, ExecutionState state, boolean useQuiescing, VirtualMachineConfig vmConfig, boolean allowExtendedReplyWait) throws Exception {
        // The node id is resolved before quiescing because the thaw-status, kernel-version, freeze
        // and thaw calls, including the one in the finally block, all address the VM by node id
        // plus VM id.
        String nodeId = null;
        if (ticket.getReplicationJob() != null) {
            nodeId = ticket.getReplicationJob().getSourceHostInfo().getNodeId();
        } else {
            nodeId = ticket.getCurrentBackupJobSourceNodeId();
        }

        // Declared outside the quiescing branch so the finally block thaws with the same method,
        // script or API, that was used to freeze.
        boolean quiescingViaScript = false;

        if (useQuiescing) {
            // Checked from the VM config first, so a disabled agent fails before any request
            // reaches the host.
            if (vmConfig.isAgentDisabled()) {
                // Guest agent is disabled in the VM config
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_ENABLED);
            }

            // One status reply serves two purposes: its status string is matched against the agent
            // error codes below and then against the FROZEN and FAILED thaw states.
            GetThawStatusResponse getThawStatusResponse = checkPreFreezeState(ticket, nodeId);

            if (getThawStatusResponse.getStatus().equals(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getKey())) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_INSTALLED, getThawStatusResponse.getStatus());
            }

            if (getThawStatusResponse.getStatus().equals(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getKey())) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_RUNNING, getThawStatusResponse.getStatus());
            }

            // Check the kernel version on the guest agent.  For FreeBSD, need to use script to freeze
            ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();

            // Any Throwable from the kernel lookup is only logged at debug level, which leaves
            // quiescingViaScript false and selects the API freeze and thaw.
            try {
                String kernelVersion = proxmoxServiceSource.getKernelVersion(
                        new VirtualMachineRequest(nodeId, getSourceVmId(ticket))
                );

                PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX,
                    "Kernel version: {0}, VM ID: {1}, host: {2}",
                                                     kernelVersion, getSourceVmId(ticket), nodeId);

                // Check the kernel version.  If null, just assume the default pre-freeze call will work.  If the kernel reporting
                // FreeBSD, use the scripted pre-freeze.  If it is not FreeBSD, or anything else, use the default.
                quiescingViaScript = (kernelVersion != null && kernelVersion.toLowerCase().contains("freebsd"));

                // The match is case-insensitive: a reported version such as "FreeBSD 13.2-RELEASE"
                // lowercases to contain "freebsd" and selects the script path.
                if (quiescingViaScript) {
                    PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "About to use script to quiesce the VM");
                }
            } catch (Throwable t) {
                PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Cannot get kernel version", t);
            }

            // If the thaw state is frozen or failed, issue thaw call first
            if ( getThawStatusResponse.getStatus().equals(GetThawStatusResponse.THAW_STATUS.FROZEN.getValue())
                || getThawStatusResponse.getStatus().equals(GetThawStatusResponse.THAW_STATUS.FAILED.getValue()) ) {
                // This thaw clears a freeze left by an earlier run before a new freeze is issued.
                // An exception from it or from the following freeze leaves create before the try
                // block, so the thaw in the finally block is not reached for those failures.
                postThaw(ticket, nodeId, quiescingViaScript);
            }

            // Issue freeze command
            preFreeze(ticket, nodeId, quiescingViaScript);
        }
        // From here on, the finally block thaws the guest once the bitmap and snapshot requests
        // have finished, whether they succeeded or failed.
        try {
            // Tags number the disks within one request as 0, 1, 2 and so on; the counter is reset
            // before the snapshot request is built.
            int tag = 0;

            // Tracking through the hypervisor applies only for HYPERVISOR and DOUBLE_CHECK; any
            // other mode skips bitmap creation entirely.
            boolean utilizeCbt =
                    JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) ||
                    JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state);

            String sourceVmId = getSourceVmId(ticket);

            if (utilizeCbt) {
                // One request carries every eligible disk as a DisksPair: id is the disk's base
                // id, srcPath its drive label, dstPath the new bitmap name.
                PrimaryProtocol.Request.Builder createDirtyBitmapsRequest =
                        PrimaryProtocol.Request.newBuilder()
                            .setId(ticket.getNextRequestUuid(state))
                            .setCommand(PrimaryProtocolExtender.Command.PROXMOX_CREATE_DIRTY_BITMAP.getCode());

                createDirtyBitmapsRequest.setSource(
                        PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setProxmox(
                                PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder()
                                    .setVm(sourceVmId)
                            )
                );

                for (DiskState disk : state.getCurrentDisksState().values()) {
                    // A disk gets a bitmap only when it is not skipped and supports tracking;
                    // other disks are left out of this request.
                    if (!disk.shouldSkip() && disk.isSupportCbt()) {
                        String dirtyBitmapName = StringUtils.createRandomDirtyBitmapName();

                        // Stored on the disk state before the request is sent, so
                        // deleteDirtyBitmaps can find the name even if the send later fails.
                        disk.setDirtyBitmapName(dirtyBitmapName);

                        createDirtyBitmapsRequest.addDisks(
                                PrimaryProtocol.Request.DisksPair.newBuilder()
                                        .setId(disk.getBaseId())
                                        .setTag(tag++)
                                        .setSrcPath(disk.getDriveLabel())
                                        .setDstPath(dirtyBitmapName)
                        );

                        // Reported to the watchdog before the request goes out, so the bitmap is
                        // already recorded when creation fails part way.
                        ticket.getWatchdog().reportCreation(
                                new ReportCreationRequest(
                                        Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(),
                                        Constants.TYPE.DIRTY_BITMAP,
                                        StringUtils.createDirtyBitmapIdentifier(disk.getDriveLabel(), dirtyBitmapName),
                                        RoleHint.source()
                                )
                        );
                    }
                }

                // No disk-count check is made here, so the request is sent even when no disk
                // qualified for a bitmap.
                ExtendedIoHandler createDirtyBitmapsHandler = new ExtendedIoHandler(createDirtyBitmapsRequest.getId());
                try {
                    // The null stop token means a job stop does not interrupt this request.
                    new RemoteConnection(null, createDirtyBitmapsHandler).setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT).send(ticket.getSourceTransporter(), createDirtyBitmapsRequest, null);
                } catch (ActionException ex) {
                    // Transporter resource and protocol errors keep their own reason; every other
                    // failure is wrapped as DIRTY_BITMAP_CREATION_FAILED with the original as
                    // cause.
                    if (isTransporterFailure(ex)) {
                        throw ex;
                    }
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.DIRTY_BITMAP_CREATION_FAILED, ex);
                }
            }

            PrimaryProtocol.Request.ProxmoxEndpoint.Builder snapshotEndpoint = PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder()
                    .setVm(sourceVmId);
            // A null result leaves the endpoint field unset, so the transporter applies its own
            // wait; only an explicit override is logged.
            Integer snapshotReplyTimeoutSec = getSnapshotReplyTimeoutSec(allowExtendedReplyWait,
                    PluginInfoService.getService().getProxmoxSnapshotReplyTimeOut());
            if (snapshotReplyTimeoutSec != null) {
                snapshotEndpoint.setSnapshotReplyTimeoutSec(snapshotReplyTimeoutSec);
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                        "Snapshot reply wait for VM {0}: {1} s", sourceVmId, snapshotReplyTimeoutSec);
            }

            PrimaryProtocol.Request.Builder createSnapshotsRequest =
                    PrimaryProtocol.Request.newBuilder()
                        .setId(ticket.getNextRequestUuid(state))
                        .setCommand(PrimaryProtocolExtender.Command.PROXMOX_CREATE_SNAPSHOT.getCode())
                        .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                .setProxmox(snapshotEndpoint));

            // Restarts numbering so the overlay request's tags start at 0 independently of the
            // bitmap request.
            tag = 0;

            for (DiskState disk : state.getCurrentDisksState().values()) {
                // Every disk that is not skipped gets an overlay file, so each disk that got a
                // dirty bitmap also gets one.
                if (!disk.shouldSkip()) {
                    // The generated path is kept on the disk state; deleteOverlayFiles later uses
                    // it as the dstPath of the delete request.
                    String overlayFilePath = StringUtils.createRandomOverlayFileName(ticket, disk);

                    disk.setOverlayFilePath(overlayFilePath);

                    createSnapshotsRequest.addDisks(
                            PrimaryProtocol.Request.DisksPair.newBuilder()
                                    .setId(disk.getBaseId())
                                    .setTag(tag++)
                                    .setSrcPath(disk.getDriveLabel())
                                    .setDstPath(overlayFilePath)
                    );

                    // Each overlay is reported to the watchdog before the request is sent, the
                    // same way the bitmaps are.
                    ticket.getWatchdog().reportCreation(
                            new ReportCreationRequest(
                                    Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(),
                                    Constants.TYPE.OVERLAY_FILE,
                                    StringUtils.createOverlayFileIdentifier(disk.getDriveLabel(), overlayFilePath),
                                    RoleHint.source()
                            )
                    );
                }
            }

            ExtendedIoHandler createSnapshotsHandler = new ExtendedIoHandler(createSnapshotsRequest.getId());
            try {
                // The stop token is passed only when an extended wait is allowed, so a reply wait
                // of up to an hour can still be ended by a job stop.
                new RemoteConnection(null, createSnapshotsHandler).setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT).send(ticket.getSourceTransporter(), createSnapshotsRequest,
                        allowExtendedReplyWait ? ticket.getStopToken() : null);
            } catch (ActionException ex) {
                // Stop, zero-init and transporter failures are rethrown unchanged so the caller
                // can act on their reasons; any other failure becomes OVERLAY_CREATION_FAILED.
                if (ActionException.FailureReason.STOPPED == ex.getReason()
                        || ex.getReason().equals(ActionException.FailureReason.VM_HAS_ZEROINIT)
                        || isTransporterFailure(ex)) {
                    throw ex;
                }
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.OVERLAY_CREATION_FAILED, ex);
            }
        } finally {
            // An exception thrown from a finally block replaces the one in flight, so an overlay
            // failure followed by a failed thaw surfaces only as QUIESCING_THAW_FINALLY, with the
            // thaw error as cause.
            if (useQuiescing) {
                try {
                    // Issue thaw command
                    postThaw(ticket, nodeId, quiescingViaScript);
                } catch (Exception ex) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_FINALLY, ex);
                }
            }
        }
    }

    /**
     * True only for the two transporter reasons; create uses it to keep those reasons unwrapped
     * for both the bitmap and the snapshot request.
     */
    static boolean isTransporterFailure(ActionException ex) {
        return ActionException.FailureReason.TRANSPORTER_RESOURCES_ERROR == ex.getReason()
                || ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR == ex.getReason();
    }


    /**
     * Returns the thaw-status reply unchanged; create compares its status string with the agent
     * error codes and thaw states.
     */
    public static GetThawStatusResponse checkPreFreezeState(ProxmoxJobTicket ticket, String nodeVid) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();

        return proxmoxServiceSource.getThawStatus(
                new VirtualMachineRequest(nodeVid, getSourceVmId(ticket))
        );
    }

    /**
     * Chooses the script or API freeze from the flag create computed from the kernel version;
     * postThaw makes the same choice for the thaw.
     */
    private static void preFreeze(ProxmoxJobTicket ticket, String nodeId, boolean quiescingViaScript) throws Exception {
        if (quiescingViaScript) {
            preFreezeScript(ticket, nodeId);
        } else {
            preFreezeApi(ticket, nodeId);
        }
    }

    /**
     * The freeze wait passed to the API is the configured value in milliseconds, from
     * getFsfreezeVerifyTimeoutMs.
     */
    private static void preFreezeApi(ProxmoxJobTicket ticket, String nodeId) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();

        // Sync call of the pre-freeze-freeze API, returns OK only if the VM was successfully quiesced.
        String preFreezeFreezeStatus = proxmoxServiceSource.preFreezeFreezeVirtualMachine(
                new VirtualMachineRequest(nodeId, getSourceVmId(ticket)), getFsfreezeVerifyTimeoutMs());

        // Any reply other than the OK key is logged, and the exception carries only
        // PRE_FREEZE_FAILED, without the returned status.
        if (!preFreezeFreezeStatus.equals(ProxmoxConstants.API_RESPONSE_CODE.OK.getKey())) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Proxmox Pre-freeze-freeze call failed: " + preFreezeFreezeStatus);
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.PRE_FREEZE_FAILED);
        }
    }

    /**
     * Runs the pre-freeze script through the guest agent's shell and waits for it to finish; the
     * exit code alone decides the outcome.
     */
    private static void preFreezeScript(ProxmoxJobTicket ticket, String nodeId) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();

        // Sync call of the pre-freeze-freeze script, returns OK only if the VM was successfully quiesced.
        ExecStatus execStatus = proxmoxServiceSource.vmAgentExecuteCommandWaitForComplete(nodeId, getSourceVmId(ticket),
                proxmoxServiceSource.getExecCommandParamsList(ProxmoxConstants.SH_COMMAND,
                        new String[]{ProxmoxConstants.SH_PARAM, ProxmoxConstants.PRE_FREEZE_SCRIPT_PATH}));

        // Exit code 0 is success; 127 and 126 map to their own reasons below, and any other
        // non-zero code, say 1, ends as PRE_FREEZE_FAILED with "1" as detail.
        if (execStatus.getExitcode() == 0) {
            // Success
            PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX,
                    "Proxmox Pre-freeze-freeze execute command exit code: " + execStatus.getExitcode()
                            + " out-data: " + execStatus.getOutData());
        } else {
            // Failed
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Proxmox Pre-freeze-freeze execute command exit code: " + execStatus.getExitcode()
                            + " error-data: " + execStatus.getErrEata());

            // 127 is file/command not found in FreeBSD shell (sh) so use FailureReason "QUIESCING_SCRIPT_MISSING"
            if (execStatus.getExitcode() == 127 ) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_SCRIPT_MISSING);
            }

            // 126 is permission denied/cannot be executed issue in FreeBSD shell (sh) so use FailureReason "QUIESCING_SCRIPT_PERMISSION_MISSING"
            if (execStatus.getExitcode() == 126) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_SCRIPT_PERMISSION_MISSING);
            }
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.PRE_FREEZE_FAILED, String.valueOf(execStatus.getExitcode()));
        }
    }

    /**
     * Called both before the freeze, to clear a FROZEN or FAILED state, and from the finally block
     * in create, in each case with the script or API choice create made.
     */
    private static void postThaw(ProxmoxJobTicket ticket, String nodeId, boolean quiescingViaScript) throws Exception {
        if (quiescingViaScript) {
            postThawScript(ticket, nodeId);
        } else {
            postThawApi(ticket, nodeId);
        }
    }

    /**
     * Mirrors preFreezeScript with the post-thaw script path and thaw-specific failure reasons.
     */
    private static void postThawScript(ProxmoxJobTicket ticket, String nodeId) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();

        // Sync call for the post-freeze-thaw script, returns OK only if the VM was successfully thawed (or was not in a frozen state).
        ExecStatus execStatus = proxmoxServiceSource.vmAgentExecuteCommandWaitForComplete(nodeId, getSourceVmId(ticket),
                proxmoxServiceSource.getExecCommandParamsList(ProxmoxConstants.SH_COMMAND,
                        new String[]{ProxmoxConstants.SH_PARAM, ProxmoxConstants.POST_THAW_SCRIPT_PATH}));

        // Exit code 0 is success; 127 and 126 map to missing-script and permission reasons, and
        // any other code, say 2, ends as POST_THAW_FAILED with "2" as detail.
        if (execStatus.getExitcode() == 0) {
            // Success
            PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX,
                    "Proxmox Pre-freeze-thaw execute command exit code: " + execStatus.getExitcode()
                            + " out-data: " + execStatus.getOutData());
        } else {
            // Failed
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Proxmox Pre-freeze-thaw execute command exit code: " + execStatus.getExitcode()
                            + " error-data: " + execStatus.getErrEata());

            // 127 is file/command not found in FreeBSD shell (sh) so use FailureReason "QUIESCING_THAW_SCRIPT_MISSING"
            if (execStatus.getExitcode() == 127 ) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_SCRIPT_MISSING);
            }

            // 126 is permission denied/cannot be executed issue in FreeBSD shell (sh) so use FailureReason "QUIESCING_THAW_SCRIPT_PERMISSION_MISSING"
            if (execStatus.getExitcode() == 126 ) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_SCRIPT_PERMISSION_MISSING);
            }
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.POST_THAW_FAILED, String.valueOf(execStatus.getExitcode()));
        }
    }

    /**
     * Uses the same millisecond wait as the freeze call.
     */
    private static void postThawApi(ProxmoxJobTicket ticket, String nodeId) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();

        // Sync call of the pre-freeze-thaw API, returns OK only if the VM was successfully thawed (or not in a frozen state).
        String preFreezeThawStatus = proxmoxServiceSource.preFreezeThawVirtualMachine(
                new VirtualMachineRequest(nodeId, getSourceVmId(ticket)), getFsfreezeVerifyTimeoutMs());
        // Unlike the freeze failure, the returned status string is passed into the exception for
        // the caller.
        if (!preFreezeThawStatus.equals(ProxmoxConstants.API_RESPONSE_CODE.OK.getKey())) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Proxmox Pre-freeze-thaw call failed: " + preFreezeThawStatus);
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.POST_THAW_FAILED, preFreezeThawStatus);
        }
    }

    /**
     * Converts the configured minutes to milliseconds for the freeze and thaw API calls.
     */
    private static long getFsfreezeVerifyTimeoutMs() {
        Integer minutes = PluginInfoService.getService().getProxmoxFsfreezeApiTimeOut();
        // Defaults to 5 minutes when not configured
        int effective = (minutes != null) ? minutes : 5;
        // The long literals make the product long, so large minute values do not overflow int;
        // unset gives 5 * 60000 = 300000 ms, and 10 gives 600000 ms.
        return effective * 60L * 1000L;
    }

    /**
     * Resolves the create-snapshot reply wait to send on the wire, or null to let the transporter
     * keep its own wait: when no extended wait is allowed, or the configured wait does not exceed
     * the transporter's own wait. The result is capped at the maximum.
     */
    static Integer getSnapshotReplyTimeoutSec(boolean allowExtendedReplyWait, Integer retryMin) {
        // Without permission for an extended wait nothing is overridden, whatever the configured
        // value.
        if (!allowExtendedReplyWait) {
            return null;
        }
        // Minutes are widened to long before multiplying; an unset value falls back to 60 minutes,
        // which is 3600 s.
        long effectiveSec = retryMin != null ? (long) retryMin * 60L : (long) DEFAULT_SNAPSHOT_REPLY_TIMEOUT_MIN * 60L;
        // Only a wait longer than the transporter's own is sent: 5 minutes is 300 s, not above
        // 300, and yields null, as does any smaller value.
        if (effectiveSec <= TRANSPORTER_SNAPSHOT_REPLY_TIMEOUT_SEC) {
            return null;
        }
        // Examples: 30 minutes is sent as 1800, the default 60 as 3600, and 120 minutes (7200 s)
        // is capped to 3600.
        return (int) Math.min(effectiveSec, MAX_SNAPSHOT_REPLY_TIMEOUT_SEC);
    }

    /**
     * Delete dirty bitmaps in source disks.
     *
     * @param ticket
     * @param state
     * @param isSuccess
     * @return The failure or null.
     */
    public static ActionException deleteDirtyBitmaps(ProxmoxJobTicket ticket, ExecutionState state, boolean isSuccess) {
        // The same tracking-mode test as in create, so both methods agree on whether bitmaps are
        // kept between runs.
        boolean useCbt =
                JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) ||
                JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state);

        // Any ActionException raised while building or sending the request is caught at the end
        // and returned instead of thrown.
        try {
            PrimaryProtocol.Request.Builder deleteDirtyBitmapsRequest =
                    PrimaryProtocol.Request.newBuilder()
                        .setId(ticket.getNextRequestUuid(state))
                        .setCommand(PrimaryProtocolExtender.Command.PROXMOX_DELETE_DIRTY_BITMAP.getCode())
                        .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                .setProxmox(
                                        PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder()
                                            .setVm(getSourceVmId(ticket))
                                )
                        );
            // Watchdog removals are collected first and reported only after the delete request has
            // succeeded, or when nothing needed deleting.
            List<ReportRemovalRequest> reportRemovalRequests = new ArrayList<>();
            int tag = 0;

            for (DiskState disk : state.getCurrentDisksState().values()) {
                if (disk.shouldSkip()) {
                    continue;
                }

                // The disk state holds two names: the current run's bitmap and the one kept from
                // the last successful run as the tracking base.
                String previousDirtyBitmapName = disk.getPreviousDirtyBitmapName();
                ArrayList<String> dirtyBitmapsToDelete = new ArrayList<>(2);

                // Success with tracking rotates the names: with previous "A" and current "B", "A"
                // is deleted and "B" becomes the previous bitmap for the next run.
                if (isSuccess && useCbt) {
                    if (previousDirtyBitmapName != null) {
                        dirtyBitmapsToDelete.add(previousDirtyBitmapName);
                    }

                    disk.setPreviousDirtyBitmapName(disk.getDirtyBitmapName());
                } else if (useCbt) {
                    if (disk.getDirtyBitmapName() != null) {
                        dirtyBitmapsToDelete.add(disk.getDirtyBitmapName());
                    }
                } else {
                    // Without tracking, the current bitmap is always deleted, and a previous one
                    // is deleted and cleared only after a successful run.
                    if (disk.getDirtyBitmapName() != null) {
                        dirtyBitmapsToDelete.add(disk.getDirtyBitmapName());
                    }

                    if (isSuccess && previousDirtyBitmapName != null) {
                        dirtyBitmapsToDelete.add(previousDirtyBitmapName);
                        disk.setPreviousDirtyBitmapName(null);
                    }
                }

                // Cleared in all three cases, so each create run stores a fresh name.
                disk.setDirtyBitmapName(null);

                // Each name gets its own DisksPair; the tag counter runs across all disks, so two
                // names on the first disk take tags 0 and 1 and the next disk starts at 2.
                for (String dirtyBitmapToDelete : dirtyBitmapsToDelete) {
                    deleteDirtyBitmapsRequest.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder()
                            .setId(disk.getBaseId())
                            .setTag(tag++)
                            .setSrcPath(disk.getDriveLabel())
                            .setDstPath(dirtyBitmapToDelete));

                    reportRemovalRequests.add(
                            new ReportRemovalRequest(
                                    Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(),
                                    Constants.TYPE.DIRTY_BITMAP,
                                    StringUtils.createDirtyBitmapIdentifier(disk.getDriveLabel(), dirtyBitmapToDelete)
                            )
                    );
                }

                // The bitmap now held as previous stays on the disk yet is also reported as
                // removed to the watchdog.
                if (isSuccess && useCbt) {
                    reportRemovalRequests.add(
                            new ReportRemovalRequest(
                                    Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(),
                                    Constants.TYPE.DIRTY_BITMAP,
                                    StringUtils.createDirtyBitmapIdentifier(
                                            disk.getDriveLabel(), disk.getPreviousDirtyBitmapName()
                                    )
                            )
                    );
                }
            }

            // With no names to delete the send is skipped, but the collected removals are still
            // reported below.
            if (deleteDirtyBitmapsRequest.getDisksCount() > 0) {
                ExtendedIoHandler deleteDirtyBitmapsHandler = new ExtendedIoHandler(deleteDirtyBitmapsRequest.getId());
                try {
                    new RemoteConnection(null, deleteDirtyBitmapsHandler).setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT).send(ticket.getSourceTransporter(), deleteDirtyBitmapsRequest, null);
                } catch (ActionException ex) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Cannot delete dirty bitmaps", ex);
                    // Returns before any removal is reported, so the watchdog entries stay
                    // recorded, although the names on the disk states have already been rotated or
                    // cleared.
                    return ex;
                }
            }

            for (ReportRemovalRequest reportRemovalRequest : reportRemovalRequests) {
                ticket.getWatchdog().reportRemoval(reportRemovalRequest);
            }
        } catch (ActionException ex) {
            // Catches failures from building the request, such as resolving the VM id or a request
            // id, and returns them like a send failure.
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Cannot delete dirty bitmaps");
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, ex);
            return ex;
        }

        return null;
    }

    /**
     * Delete the overlay files from the source host.
     *
     * <p>If one overlay delete fails with something other than the overlay file being detached,
     * that disk and the remaining disks are left tracked so a later run can retry the delete.</p>
     *
     * @param ticket
     * @param state
     * @return The failure or null.
     */
    public static ActionException deleteOverlayFiles(ProxmoxJobTicket ticket, ExecutionState state) {
        // Failures that escape the per-disk handling, such as resolving the VM id, land in the
        // outer catch and are returned.
        try {
            String sourceVmId = getSourceVmId(ticket);

            // Unlike the bitmap delete, each disk gets its own request, sent in iteration order,
            // so one failure can stop the loop with later disks untouched.
            for (DiskState disk : state.getCurrentDisksState().values()) {
                if (disk.shouldSkip()) {
                    continue;
                }

                // Disks without a stored overlay path are passed over without a request or a
                // watchdog report.
                if (disk.getOverlayFilePath() != null) {
                    String overlayName = StringUtils.createOverlayFileIdentifier(
                            disk.getDriveLabel(), disk.getOverlayFilePath());
                    ReportRemovalRequest reportRemovalRequest =
                            new ReportRemovalRequest(
                                    Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(),
                                    Constants.TYPE.OVERLAY_FILE,
                                    overlayName
                            );
                    PrimaryProtocol.Request.Builder deleteSnapshotRequest =
                            PrimaryProtocol.Request.newBuilder()
                                    .setId(ticket.getNextRequestUuid(state))
                                    .setCommand(PrimaryProtocolExtender.Command.PROXMOX_DELETE_SNAPSHOT.getCode())
                                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                            .setProxmox(
                                                    PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder()
                                                            .setVm(sourceVmId)
                                            )
                                    );
                    // With one disk per request the tag is always 0.
                    deleteSnapshotRequest.addDisks(
                            PrimaryProtocol.Request.DisksPair.newBuilder()
                                    .setId(disk.getBaseId())
                                    .setTag(0)
                                    .setSrcPath(disk.getDriveLabel())
                                    .setDstPath(disk.getOverlayFilePath())
                    );

                    try {
                        ExtendedIoHandler deleteSnapshotHandler = new ExtendedIoHandler(deleteSnapshotRequest.getId());
                        new RemoteConnection(null, deleteSnapshotHandler).setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT).send(ticket.getSourceTransporter(), deleteSnapshotRequest, null);
                    }catch (ActionException ex) {
                        // The error event is posted for every failed delete, including the
                        // detached case below, and only when the event service returns a holder.
                        PluginEventHolder holder = ticket.getEvent().create(NotificationService.ID.error202, new Hint[]{StringHint.of(overlayName)});
                        if (holder != null) {
                            holder.post();
                        }

                        // Overlay file is already detached, nothing left to delete
                        if (ActionException.FailureReason.OVERLAY_FILE_DETACHED == ex.getReason()) {
                            // A detached overlay counts as removed, so it is reported to the
                            // watchdog and the loop goes on to the next disk.
                            ticket.getWatchdog().reportRemoval(reportRemovalRequest);
                            continue;
                        }

                        // Stop here and leave this and the remaining disks tracked; a later run retries them.
                        PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                                "Cannot delete the overlay file of disk " + disk.getDriveLabel()
                                        + "; it and the disks after it stay tracked for a later retry", ex);
                        return ex;
                    }

                    // Reached only after a successful delete; the watchdog record is removed disk
                    // by disk, as each request succeeds.
                    ticket.getWatchdog().reportRemoval(reportRemovalRequest);
                }
            }
        } catch (ActionException ex) {
            // Logged here with the exception, then handed back to the caller like the per-disk
            // failures.
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Cannot delete overlay files", ex);
            return ex;
        }

        return null;
    }

    /**
     * Derives the VM id from the source VM identifier; an ActionException from the lookup
     * propagates to the caller.
     */
    private static String getSourceVmId(final ProxmoxJobTicket ticket) throws ActionException {
        return ProxmoxIdentifierUtil.getVmId(ticket.getSourceVm().getIdentifier());
    }
}
