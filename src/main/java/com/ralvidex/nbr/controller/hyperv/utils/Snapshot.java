/*
 * Creates, labels, converts and deletes Hyper-V checkpoints through the HypervService's snapshot,
 * management and reference-point services. Failures of these core operations come back to callers
 * as ActionException, while failures when writing labels are only logged. When quiescing is
 * requested, the ticket-based create first freezes the guest. Non-Windows guests are frozen by
 * running pre-freeze and post-thaw scripts over SSH, and Windows guests through a
 * QuiescingService. A successful freeze is always followed by a thaw attempt in the finally block.
 * convert records disk paths and change tracking identifiers in a map the caller supplies, while
 * it turns a checkpoint into a reference point.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.factory.services.vss.QuiescingServiceException;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.utils.ssh.Task;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.GetSummaryInformationResponse;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.model.hyperv.v2016.Msvm_VirtualSystemReferencePoint;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.Map;

public class Snapshot {

    /**
     * Fluent holder of the inputs for the ticket-based create; every setter returns this so the
     * calls can be chained.
     */
    public static class OperationTicket {
        private Msvm_ComputerSystem source;
        private Credential creds;
        /**
         * Only read for Windows guests, because create always treats non-Windows guests as
         * app-aware.
         */
        private boolean enableAppAwareAgentMode;

        private String label;
        private String description;

        /**
         * The flag and the service are set together by setQuiesced. The service is used only for
         * Windows guests in app-aware mode, and a null service there fails with
         * OS_QUIESCING_NOT_SUPPORTED.
         */
        private boolean quiescing;
        private QuiescingService quiescingService;

        public Msvm_ComputerSystem getSource() {
            return source;
        }

        public OperationTicket setSource(Msvm_ComputerSystem value) {
            source = value;
            return this;
        }

        public Credential getSourceCredential() {
            return creds;
        }

        public OperationTicket setSourceCredential(Credential value) {
            creds = value;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public OperationTicket setLabel(String value) {
            label = value;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public OperationTicket setDescription(String value) {
            description = value;
            return this;
        }

        public boolean isQuiesced() {
            return quiescing;
        }

        public QuiescingService getQuiescingService() {
            return quiescingService;
        }

        public OperationTicket setQuiesced(boolean value, QuiescingService service) {
            quiescing = value;
            quiescingService = service;
            return this;
        }

        public OperationTicket setEnableAppAwareAgentMode(boolean value) {
            enableAppAwareAgentMode = value;
            return this;
        }

        public boolean isEnableAppAwareAgentMode() {
            return enableAppAwareAgentMode;
        }
    }

    /**
     * Takes a checkpoint with no quiescing and no retries, then always applies the label and the
     * description, even when the label is null.
     */
    public static Msvm_VirtualSystemSettingData create(InstanceId vm, String label, String description, HypervService service, IStopToken stopToken) throws ActionException {
        try {
            Msvm_VirtualSystemSettingData snapshot = service.getVirtualSystemSnapshotService().createSnapshot(vm, 2);
            applyLabel(snapshot, label, description, service);
            return snapshot;
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }
    /**
     * Quiesces the guest if asked, takes the checkpoint with retries, labels it and thaws the
     * guest. The unsupported-type and missing-credential checks run before any freeze, so throwing
     * at those points never leaves a guest frozen.
     */
    public static Msvm_VirtualSystemSettingData create(OperationTicket ticket, HypervService service, IStopToken stopToken) throws ActionException {
        // Both flags are read in the finally block. shouldUnfreeze turns true only after a freeze
        // succeeds, and creds is never null at that point, so only a guest that was actually
        // frozen is thawed.
        boolean isWindows = false, shouldUnfreeze = false;

        Credential creds = ticket.getSourceCredential();
        try {
            Msvm_VirtualSystemSnapshotService snapshotService = service.getVirtualSystemSnapshotService();
            intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService snapshotService2016 = null;

            // Only the 2016-or-later service has the quiescing-aware createSnapshot. On that
            // service, a source whose user snapshot type is 2 is rejected before any guest work.
            if (snapshotService instanceof intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService) {
                snapshotService2016 = (intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService) snapshotService;
                if (2 == ticket.getSource().getVirtualSystemSettingData().getUserSnapshotType().intValue()) {
                    throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
                }
            }

            if (ticket.isQuiesced()) {
                try {
                    // Checking for Guest OS Windows vs Linux. Critical path is quiescing from inside of VM
                    // via VSS provider (Windows) or running the pre-freeze/post-thaw scripts from /usr/sbin (Linux)
                    GetSummaryInformationResponse response = ticket.getSource().getSummaryInformation();

                    if (null == response || null == response.getSummaryInformation()) {
                        throw new HypervActionException(HypervActionException.HypervFailureReason.GENERIC);
                    }

                    if (null == response.getSummaryInformation().getGuestOperatingSystem()) {
                        throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
                    } else {
                        // Any guest OS name containing windows, in any case, counts as Windows.
                        // Everything else is handled like Linux, and on the 2016 service it needs
                        // credentials that include hosts.
                        isWindows = response.getSummaryInformation().getGuestOperatingSystem().toLowerCase().contains("windows");
                        if (null != snapshotService2016 && !isWindows && (null == creds || null == creds.getHosts())) {
                            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_CREDENTIALS);
                        }
                    }
                } catch (HypervException ex) {
                    throw HypervActionException.translateHypervException(ex);
                }

                // Older services cannot quiesce on the host side, so they need credentials with
                // hosts whatever the guest OS is.
                if (null == snapshotService2016 && (null == creds || null == creds.getHosts())) {
                    throw new ActionException(ActionException.FailureReason.OS_QUIESCING_CREDENTIALS);
                }

                // For AAC quiesce is always enabled for Linux. For agentless, if enableAppAwareAgentMode is false then 
                // default quiesce will be used for windows.
                Boolean isEnableAppAwareAgentMode;
                // Non-Windows guests always take the script path. For Windows guests the ticket
                // flag picks between the QuiescingService and host-side quiescing.
                if (false == isWindows) {
                    isEnableAppAwareAgentMode = true;
                } else {
                    isEnableAppAwareAgentMode = ticket.isEnableAppAwareAgentMode();
                }

                // creds can only be null here on the 2016 service with a Windows guest, because
                // the earlier checks throw in every other case. Such a guest skips the freeze and
                // is quiesced by the service.
                if (null != creds && isEnableAppAwareAgentMode) {
                    if (false == isWindows) {
                        Task freeze = null;
                        ProxyTransporterHostInfo proxyInfo = service.getConnection().getProxyTransporterInfo();
                        // A private key, when present, is used together with its passphrase.
                        // Otherwise the password logs in, and the connection's proxy is passed
                        // along in either case.
                        if (null != creds.getPrivateKey()) {
                            freeze = new Task("Freeze", creds.getHosts(), null, creds.getUsername(), creds.getPrivateKey(), creds.getKeyPassword(), convertTransporterHostProxyInfo(proxyInfo));
                        } else {
                            freeze = new Task("Freeze", creds.getHosts(), null, creds.getUsername(), creds.getPassword(), convertTransporterHostProxyInfo(proxyInfo));
                        }

                        // GA (guest agent)
                        ArrayList<String> command = new ArrayList<>(1);
                        // The wrapper prints missing and exits with status 1 when
                        // /usr/sbin/pre-freeze-script is not executable. The task then gets a
                        // 300000 ms timeout, which is five minutes.
                        command.add(Task.privilegedCommand("bash -c \"if [ -x /usr/sbin/pre-freeze-script ]; then /usr/sbin/pre-freeze-script; else echo missing; exit 1; fi\"", creds.getUsername()));
                        freeze.setCompletionTimeout(300000).execute(command, null);
                    } else {

                        if (null == ticket.getQuiescingService()) {
                            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
                        }

                        try {
                            ticket.getQuiescingService().freeze(creds);
                        } catch (QuiescingServiceException ex) {
                            // Only INVALID_CREDENTIAL becomes the credentials failure. Every other
                            // reason is reported as OS_QUIESCING_FAILED, and both keep the cause.
                            if (ex.getReason() == QuiescingServiceException.REASON.INVALID_CREDENTIAL) {
                                throw new ActionException(ActionException.FailureReason.OS_QUIESCING_CREDENTIALS, ex);
                            } else {
                                throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED, ex);
                            }
                        }
                    }
                    shouldUnfreeze = true;
                } else if (null == snapshotService2016 && !isEnableAppAwareAgentMode) {
                    throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
                }
            }

            // Counts the tries left while the VM is in a state that refuses checkpoints. A
            // successful create sets it to 0, which ends the loop.
            int invalidVmStateRetryAttempts = 3;
            Msvm_VirtualSystemSettingData snapshot = null;
            do {
                if (null != stopToken && stopToken.getStopFlag()) {
                    throw new StoppedActionException();
                }
                try {
                    if (null != snapshotService2016) {
                        // The boolean is true only when quiescing was requested and no guest-side
                        // freeze happened here, so the 2016 service is left to quiesce.
                        snapshot = snapshotService2016.createSnapshot(ticket.getSource().getInstanceId(), ticket.isQuiesced() && !shouldUnfreeze, ticket.getDescription());
                    } else {
                        snapshot = snapshotService.createSnapshot(ticket.getSource().getInstanceId(), 2);
                    }
                    invalidVmStateRetryAttempts = 0;
                } catch (HypervException ex) {
                    // Trace: the counter starts at 3. A first failure with result 32775 drops it
                    // to 2 and waits, a second drops it to 1 and waits, and a third reaches 0 and
                    // is rethrown. That gives three tries and two waits at most. Any other result
                    // is rethrown at once, and the outer catch translates it.
                    if (--invalidVmStateRetryAttempts <= 0 || ex.getResult() != 32775) {
                        throw ex;
                    }
    
                    // The wait is 300 sleeps of one second, about five minutes. The stop token is
                    // checked every second, so a stop request ends the wait quickly and the
                    // finally block still thaws the guest.
                    int seconds = 300;
                    do {
                        if (null != stopToken && stopToken.getStopFlag()) {
                            throw new StoppedActionException();
                        }
                        
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore) { }
                    } while (--seconds > 0);
                }
            } while(invalidVmStateRetryAttempts > 0);

            // Unlike the plain overload, this one writes the label only when one is set.
            if (null != ticket.getLabel()) {
                applyLabel(snapshot, ticket.getLabel(), ticket.getDescription(), service);
            }

            return snapshot;
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        } finally {
            // Runs after success and after every exception, including StoppedActionException. Thaw
            // errors are only logged, so they never replace the returned checkpoint or the
            // exception already being thrown.
            if (shouldUnfreeze) {
                if (false == isWindows) {
                    // GA (guest agent)
                    Task unfreeze = null;
                    ProxyTransporterHostInfo proxyInfo = service.getConnection().getProxyTransporterInfo();
                    if (null != creds.getPrivateKey()) {
                        unfreeze = new Task("Un-freeze", creds.getHosts(), null, creds.getUsername(), creds.getPrivateKey(), creds.getKeyPassword(), convertTransporterHostProxyInfo(proxyInfo));
                    } else {
                        unfreeze = new Task("Un-freeze", creds.getHosts(), null, creds.getUsername(), creds.getPassword(), convertTransporterHostProxyInfo(proxyInfo));
                    }

                    try {
                        ArrayList<String> command = new ArrayList<>(1);
                        // If the post-thaw script is not executable, the test succeeds and the
                        // command only prints missing and exits 0. Otherwise it runs the script,
                        // with a 600000 ms timeout of ten minutes.
                        command.add(Task.privilegedCommand("bash -c \"( [ ! -x /usr/sbin/post-thaw-script ] && echo missing ) || /usr/sbin/post-thaw-script\"", creds.getUsername()));
                        unfreeze.setCompletionTimeout(600000).execute(command, null);
                    } catch (ActionException ignore) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ignore);
                    }

                } else {
                    try {
                        ticket.getQuiescingService().unFreeze(creds);
                    } catch (QuiescingServiceException ignore) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ignore);
                    }
                }
            }
        }
    }

    /**
     * Deletes idempotently. RESOURCE_NOT_FOUND on lookup counts as already deleted and returns
     * quietly, and a null lookup result also does nothing. Other lookup errors are translated and
     * thrown.
     */
    public static void delete(InstanceId snapshotId, HypervService service) throws ActionException {
        Msvm_VirtualSystemSettingData snapshot;
        try {
            snapshot = service.getVirtualSystemSnapshotService().getSnapshot(snapshotId);
        } catch (HypervException ex) {
            ActionException actionException = HypervActionException.translateHypervException(ex);
            if (actionException instanceof HypervActionException) {
                if (((HypervActionException) actionException).getHypervReason().equals(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND)) {
                    return;
                }
            }

            throw actionException;
        }

        if (snapshot != null) {
            try {
                service.getVirtualSystemSnapshotService().destroySnapshot(snapshotId);
            } catch (HypervException ex) {
                throw HypervActionException.translateHypervException(ex);
            }
        }
    }
    /**
     * Needs the 2016 service, and any other service type fails the cast and surfaces as
     * INTERNAL_ERROR. changesMap is filled in two passes, and the new reference point's instance
     * ID is returned.
     */
    public static String convert(InstanceId snapshotId, Map<String, String> changesMap, HypervService service) throws ActionException {
        try {
            intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService snapshotService 
                    = (intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService)service.getVirtualSystemSnapshotService();
            // First pass: for each disk whose first host resource is not null, maps its internal
            // ID to that host resource, its path. The internal ID is the instance ID after its
            // first backslash.
            for(Msvm_StorageAllocationSettingData device : snapshotService.getSnapshot(snapshotId).getStorageAllocationSettingData()){
                if(null != device.getHostResource()[0]){
                    changesMap.put(StringUtils.internalId(device.getInstanceID()), device.getHostResource()[0]);
                }
            }
            Msvm_VirtualSystemReferencePoint refPoint = snapshotService.convertToReferencePoint(snapshotId, null);
            String[] disks = refPoint.getVirtualDiskIdentifiers();
            String[] changes = refPoint.getResilientChangeTrackingIdentifiers();
            // Second pass: disks and change tracking IDs are paired by index. For a disk seen in
            // the first pass it adds path to change-tracking ID, so disk Y with path P and change
            // ID C leaves both Y→P and P→C in the map.
            for(int i=0;i<disks.length;i++){
                String internalId = StringUtils.internalId(disks[i]);
                if(changesMap.keySet().contains(internalId)){
                    changesMap.put(changesMap.get(internalId),changes[i]);
                }
            }
            return refPoint.getInstanceID();
        } catch (ClassCastException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        } catch (HypervException ex){
            throw HypervActionException.translateHypervException(ex);
        }
    }
    
    public static void delete(InstanceId vm, InstanceId refPoint, HypervService service) throws ActionException {
        try {
            service.getVirtualSystemReferencePointService().destroyReferencePoint(vm, refPoint);
        } catch (HypervException ex){
            throw HypervActionException.translateHypervException(ex);
        }
    }
    /**
     * The element name is set first so that both saves carry it. If the save with the description
     * as the only note fails, the old notes are restored and a second save is tried with just the
     * label. Without a description there is one save, and nothing here throws.
     */
    private static void applyLabel(Msvm_VirtualSystemSettingData snapshot, String label, String description, HypervService service) {
        snapshot.setElementName(label);

        if (null != description) {
            String[] vmNotes = snapshot.getNotes();
            snapshot.setNotes(new String[] { description });
            if (modifySettings(snapshot, service)) {
                return;
            }

            snapshot.setNotes(vmNotes);
        }

        modifySettings(snapshot, service);
    }

    /**
     * Logs a warning and returns false instead of throwing. This lets applyLabel retry and keeps a
     * failed label from failing a checkpoint that already exists.
     */
    private static boolean modifySettings(Msvm_VirtualSystemSettingData snapshot, HypervService service) {
        try {
            service.getVirtualSystemManagementService().modifySystemSettings(snapshot);
            return true;
        } catch (HypervException ignore) {
            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
        }

        return false;
    }

    /**
     * Copies the connection's proxy details into the type the SSH task accepts; null means no
     * proxy and stays null.
     */
    private static TransporterHostProxyInfo convertTransporterHostProxyInfo(ProxyTransporterHostInfo proxyInfo) {
        return proxyInfo == null ? null :
        new TransporterHostProxyInfo(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getKey(),
                proxyInfo.getFingerprint(), proxyInfo.getUuid(), proxyInfo.isActiveDirectConnect(),
                proxyInfo.getInternalPort(), false);
    }
}
