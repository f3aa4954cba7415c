/*
 * Creates and deletes Hyper-V snapshots and reference points through a `HypervService`, turning
 * every `HypervException` into an `ActionException` via
 * `HypervActionException.translateHypervException`. The ticket-based create first checks the
 * source VM and credentials, and can freeze the guest: by SSH scripts for non-Windows guests, or
 * by a `QuiescingService` for Windows guests. It then creates the snapshot with a bounded retry
 * loop that honours a stop token, names it, and in a `finally` block thaws whatever it froze.
 * `convert` turns a snapshot into a reference point and records resilient change tracking
 * identifiers per disk path in a caller-supplied map.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.factory.services.vss.QuiescingServiceException;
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
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.Map;

public class Snapshot {

    /**
     * Fluent parameter holder for the ticket-based `create`; every setter returns `this`. Unset
     * fields stay null or false, and `create` reads them as such.
     */
    public static class OperationTicket {
        private Msvm_ComputerSystem source;
        private Credential creds;
        private boolean enableAppAwareAgentMode;

        private String label;
        private String description;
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

        /**
         * Flag and service are set together. A Windows freeze with a null service fails with
         * `OS_QUIESCING_NOT_SUPPORTED`.
         */
        public OperationTicket setQuiesced(boolean value, QuiescingService quiescingService) {
            quiescing = value;
            this.quiescingService = quiescingService;
            return this;
        }

        /**
         * Only consulted for Windows guests; for any other guest, `create` forces agent mode on.
         */
        public OperationTicket setEnableAppAwareAgentMode(boolean value) {
            this.enableAppAwareAgentMode = value;
            return this;
        }

        public boolean isEnableAppAwareAgentMode() {
            return enableAppAwareAgentMode;
        }
    }

    /**
     * Plain create with no quiescing and no retry; the stop token is not consulted. Renaming is
     * best effort: if `modifySystemSettings` fails, the snapshot is still returned, possibly
     * without the label and description applied.
     */
    public static Msvm_VirtualSystemSettingData create(InstanceId vm, String label, String description, HypervService service, IStopToken token) throws ActionException {
        try{
            Msvm_VirtualSystemSettingData snapshot = service.getVirtualSystemSnapshotService().createSnapshot(vm, 2);
            snapshot.setElementName(label);
            snapshot.setCaption(description);
            try {
                service.getVirtualSystemManagementService().modifySystemSettings(snapshot);
            } catch (HypervException ignore) {
                PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
            }

            return snapshot;
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Runs in this order: detect the 2016 snapshot service, validate, optionally freeze the guest,
     * create with retries, then apply the label. Whatever the outcome, the `finally` block thaws
     * the guest if a freeze succeeded.
     */
    public static Msvm_VirtualSystemSettingData create(OperationTicket operation, HypervService service, IStopToken token) throws ActionException {
        // Declared outside the `try` so the `finally` block can read them. `canUnFreeze` becomes
        // true only after a freeze returned normally, so nothing is thawed that was not frozen.
        boolean isWindows=false;
        boolean canUnFreeze = false;
        Credential cred = operation.getSourceCredential();
        try{
            Msvm_VirtualSystemSnapshotService msvm_vssSnapshot = service.getVirtualSystemSnapshotService();
            intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService msvm_vssSnapshot2016 = null;
            // Cast through `Object` for the type test. A null `msvm_vssSnapshot2016` later selects
            // the generic two-argument `createSnapshot` and stricter credential rules.
            if ((Object) msvm_vssSnapshot instanceof intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService) {
                msvm_vssSnapshot2016 = (intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService) (Object) msvm_vssSnapshot;
                // On the 2016 service only, a source whose user snapshot type is 2 is rejected
                // before any guest action.
                if (2 == operation.getSource().getVirtualSystemSettingData().getUserSnapshotType().intValue())
                    throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
            }
            if (operation.isQuiesced()) {
                try {
                    // Inspect guest to understand:
                    //  - if guest OS is supported (i.e. Linux/Windows)
                    //  - which kind of credentials we would need
                    GetSummaryInformationResponse r = operation.getSource().getSummaryInformation();
                    // A missing summary fails as `GENERIC`, while a missing guest OS string fails
                    // as `OS_QUIESCING_NOT_SUPPORTED`.
                    if (null == r || null == r.getSummaryInformation())
                        throw new HypervActionException(HypervActionException.HypervFailureReason.GENERIC);
                    if (null == r.getSummaryInformation().getGuestOperatingSystem())
                        throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
                    // Case-insensitive substring test: any OS string containing "windows" counts
                    // as Windows, and every other string is treated as a non-Windows guest.
                    isWindows = r.getSummaryInformation().getGuestOperatingSystem().toLowerCase().contains("windows");
                    // With the 2016 service, only non-Windows guests need credentials with hosts.
                    // Windows guests may reach the freeze step with a null credential, which then
                    // skips the freeze.
                    if(null != msvm_vssSnapshot2016 && !isWindows) {
                        if (null==cred || null==cred.getHosts())
                            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_CREDENTIALS);
                    }
                } catch (HypervException ex) {
                    throw HypervActionException.translateHypervException(ex);
                }

                // ensure we are about to quiesce according to user/system decision
                if (null == msvm_vssSnapshot2016) {
                    // Without the 2016 service, credentials with hosts are required for every
                    // quiesced guest, whatever its OS.
                    if (null == cred || null==cred.getHosts())
                        throw new ActionException(ActionException.FailureReason.OS_QUIESCING_CREDENTIALS);
                }
                Boolean enableAppAwareAgentMode;
                // Non-Windows guests always use agent mode; for Windows guests the ticket decides.
                if (false == isWindows) {
                    enableAppAwareAgentMode = true;
                } else {
                    enableAppAwareAgentMode = operation.isEnableAppAwareAgentMode();
                }
                // With no freeze on the 2016 service, the quiesced request is passed to
                // `createSnapshot` instead. On the generic service, skipping the freeze because
                // agent mode is off is refused by the `else if` below.
                if (null != cred && enableAppAwareAgentMode) {
                    // freeze the guest before taking the snapshot
                    if (false == isWindows) {
                        Task lso = null;
                        // A private key selects key-based login with its key password; otherwise
                        // password login is used. The `finally` block makes the same choice for
                        // the thaw.
                        if (null != cred.getPrivateKey()) {
                            lso = new Task("Freeze", cred.getHosts(), null, cred.getUsername(), cred.getPrivateKey(), cred.getKeyPassword());
                        } else {
                            lso = new Task("Freeze", cred.getHosts(), null, cred.getUsername(), cred.getPassword());
                        }
                        ArrayList<String> cmd = new ArrayList<String>(1);
                        // Runs as a privileged command; the shell exits with status 1 after
                        // printing "missing" when `/usr/sbin/pre-freeze-script` is not executable.
                        // The completion timeout is `5 * 60 * 1000` = 300000.
                        cmd.add(Task.privilegedCommand("bash -c \"if [ -x /usr/sbin/pre-freeze-script ]; then /usr/sbin/pre-freeze-script; else echo missing; exit 1; fi\"", cred.getUsername()));
                        lso.setCompletionTimeout(5 * 60 * 1000).execute(cmd, null);
                    } else {
                        if (null == operation.getQuiescingService()) {
                            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
                        }
                        try {
                            operation.getQuiescingService().freeze(cred);
                        } catch (QuiescingServiceException ex) {
                            // `INVALID_CREDENTIAL` maps to `OS_QUIESCING_CREDENTIALS`, and any
                            // other reason maps to `OS_QUIESCING_FAILED`. In both cases
                            // `canUnFreeze` stays false, so no thaw is attempted.
                            if (ex.getReason() == QuiescingServiceException.REASON.INVALID_CREDENTIAL)
                                throw new ActionException(ActionException.FailureReason.OS_QUIESCING_CREDENTIALS, ex);
                            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED, ex);
                        }
                    }
                    // From here on, any exit, including a failed or stopped snapshot, goes through
                    // the thaw in `finally`.
                    canUnFreeze = true;
                } else if(null == msvm_vssSnapshot2016 && !enableAppAwareAgentMode) {
                    throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED);
                }
            }

            // Allows up to three attempts, with `st` one-second sleeps between them. Trace:
            // attempt 1 fails with 32775, `inState` drops to 2, and the inner loop sleeps 300
            // times (`counter` 300 down to 1). Attempt 2 fails the same way, `inState` drops to 1,
            // and it waits again. Attempt 3 fails, `inState` reaches 0, and the exception is
            // rethrown. Any other result code is rethrown at once.
            int inState = 3;
            int st = 300;
            Msvm_VirtualSystemSettingData snapshot = null;
            do {
                // Checked before every attempt and every one-second sleep.
                // `StoppedActionException` is not caught by the `HypervException` handlers, but
                // the `finally` thaw still runs.
                if (null != token && token.getStopFlag())
                    throw new StoppedActionException();
                try {
                    if (null != msvm_vssSnapshot2016) {
                        // The second argument is true only when quiescing was requested and no
                        // guest freeze was done.
                        snapshot = msvm_vssSnapshot2016.createSnapshot(operation.getSource().getInstanceId(), operation.isQuiesced() && !canUnFreeze, operation.getDescription());
                    } else {
                        snapshot = msvm_vssSnapshot.createSnapshot(operation.getSource().getInstanceId(), 2);
                    }
                    break;
                } catch (HypervException ex) {
                    // 32775: the VM is in a state that does not allow the operation
                    if (0 >= --inState || ex.getResult()!=32775) {
                        // The rethrown exception reaches the outer handler and is translated
                        // there.
                        throw ex;
                    }
                    // second, third attempt: wait for some time and retry again
                    int counter = st;
                    do {
                        if (null != token && token.getStopFlag())
                            throw new StoppedActionException();
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException iex) {
                        }
                    } while (0 < --counter);
                }
            } while (0 < inState);

            // The label and description are applied only when a label is set; a description
            // without a label is used only by the 2016 `createSnapshot` call. Rename failures are
            // only logged.
            if (null != operation.getLabel()) {
                snapshot.setElementName(operation.getLabel());
                if (null != operation.getDescription())
                    snapshot.setCaption(operation.getDescription());
                try {
                    service.getVirtualSystemManagementService().modifySystemSettings(snapshot);
                } catch (HypervException ignore) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
                }
            }

            return snapshot;
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        } finally {
            // Runs after the return value or exception is decided.
            if (canUnFreeze) {
                if (false == isWindows) {
                    Task iso = null;
                    if (null != cred.getPrivateKey()) {
                        iso = new Task("Un-freeze", cred.getHosts(), null, cred.getUsername(), cred.getPrivateKey(), cred.getKeyPassword());
                    } else {
                        iso = new Task("Un-freeze", cred.getHosts(), null, cred.getUsername(), cred.getPassword());
                    }
                    try {
                        ArrayList<String> cmd = new ArrayList<String>(1);
                        // If the script is not executable, the test succeeds, "missing" is echoed
                        // and the script is skipped, so the command still succeeds. This differs
                        // from the freeze command, which fails in that case.
                        cmd.add(Task.privilegedCommand("bash -c \"( [ ! -x /usr/sbin/post-thaw-script ] && echo missing ) || /usr/sbin/post-thaw-script\"", cred.getUsername()));
                        iso.setCompletionTimeout(10 * 60 * 1000).execute(cmd, null);
                    } catch (ActionException ignore) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ignore);
                    }
                } else {
                    try {
                        operation.getQuiescingService().unFreeze(cred);
                    } catch (QuiescingServiceException ignore) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ignore);
                    }
                }
            }
        }
    }

    /**
     * Looks the snapshot up first. `RESOURCE_NOT_FOUND` makes the delete a silent no-op, other
     * lookup errors are thrown, and a null lookup result destroys nothing.
     */
    public static void delete(InstanceId id, HypervService service) throws ActionException {
        Msvm_VirtualSystemSettingData snapshot;
        try {
            snapshot = service.getVirtualSystemSnapshotService().getSnapshot(id);
        }catch(HypervException ex){
            ActionException ae = HypervActionException.translateHypervException(ex);
            if (ae instanceof HypervActionException && ((HypervActionException)ae).getHypervReason().equals(HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND))
                return; // quit silently
            throw ae;
        }

        if(snapshot != null) {
            try {
                service.getVirtualSystemSnapshotService().destroySnapshot(id);
            } catch (HypervException ex) {
                throw HypervActionException.translateHypervException(ex);
            }
        }
    }

    /**
     * Requires the 2016 snapshot service; any other type fails the cast and is reported as
     * `INTERNAL_ERROR`. The same `InstanceId` is used both to read the snapshot's disks and to
     * convert it, and the reference point's instance ID is returned.
     */
    public static String convert(InstanceId vm, Map<String, String> map, HypervService service) throws ActionException {
        try {
            intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService snapshotService = (intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService) (Object) service.getVirtualSystemSnapshotService();
            // Fills `map` with each disk's internal id mapped to its first host resource, skipping
            // null first entries. For example, "a" maps to "p.vhdx".
            for(Msvm_StorageAllocationSettingData item : snapshotService.getSnapshot(vm).getStorageAllocationSettingData())
                if (null!=item.getHostResource()[0])
                    map.put(StringUtils.internalId(item.getInstanceID()), item.getHostResource()[0]);
            Msvm_VirtualSystemReferencePoint referencePoint = snapshotService.convertToReferencePoint(vm, null);
            String[] ids = referencePoint.getVirtualDiskIdentifiers();
            String[] rcts = referencePoint.getResilientChangeTrackingIdentifiers();
            // Disk ids and change tracking ids are read as parallel arrays by index. For each disk
            // whose internal id is already a key, an entry from that disk's path to its tracking
            // id is added, such as "p.vhdx" mapped to the id at the same index. The earlier
            // id-to-path entries stay in the map.
            for (int idx=0; idx<ids.length; idx++) {
                String id = StringUtils.internalId(ids[idx]);
                if (map.keySet().contains(id))
                    map.put(map.get(id), rcts[idx]);
            }
            return referencePoint.getInstanceID();
        }
        catch (ClassCastException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
        catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Unlike snapshot deletion, a missing reference point is not ignored: every failure is
     * translated and thrown.
     */
    public static void delete(InstanceId id, InstanceId referencePoint, HypervService service) throws ActionException {
        try {
            service.getVirtualSystemReferencePointService().destroyReferencePoint(id, referencePoint);
        }
        catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }
}
