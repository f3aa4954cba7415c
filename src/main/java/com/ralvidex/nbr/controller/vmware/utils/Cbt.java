/*
 * Checks and switches VMware change tracking for the disks of one VM, using the ctkEnabled
 * extra-config options and the changeTrackingEnabled flag. The VM is identified by managed-object
 * reference, and only disk files named as keys of a mapping are considered. check requires the
 * VM-wide option and each mapped disk's bus-specific option to be true, then searches each disk's
 * datastore folder for its -ctk file; when asked, it finally decides from host version and
 * DiskTicket capacities whether tracking must be reset. set rebuilds the extra config without any
 * ctkEnabled option, adds VM-wide and per-disk options when enabling, and applies them with a
 * reconfigure task. Both build per-disk keys from getDiskBusPrefixes in the same way.
 */
package com.ralvidex.nbr.controller.vmware.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualNVMEController;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Cbt {

    private static final String CTK_ENABLED_OPTION = "ctkEnabled";

    /**
     * Matches both the VM-wide key and per-disk keys such as scsi0:1.ctkEnabled, since only the
     * suffix is tested; the match is case-sensitive.
     */
    public static boolean testExtraOption(String option) {
        return option.endsWith(CTK_ENABLED_OPTION);
    }

    /**
     * Maps controller device key to bus prefix; for example, a SCSI controller with key 1000 on
     * bus 0 gives 1000 -> scsi0, and disks find their prefix through getControllerKey. Other
     * device types are ignored, so disks attached to them get no entry.
     */
    private static HashMap<Integer, /*busPrefix*/String> getDiskBusPrefixes(VirtualMachine vm) {
        HashMap<Integer, String> prefixes = new HashMap<Integer, String>();
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualSCSIController) {
                prefixes.put(
                        ((VirtualSCSIController) device).getKey(),
                        "scsi" + ((VirtualSCSIController) device).getBusNumber());
            } else if (device instanceof VirtualIDEController) {
                prefixes.put(
                        ((VirtualIDEController) device).getKey(),
                        "ide" + ((VirtualIDEController) device).getBusNumber());
            } else if (device instanceof VirtualSATAController) {
                prefixes.put(
                        ((VirtualSATAController) device).getKey(),
                        "sata" + ((VirtualSATAController) device).getBusNumber());
            } else if (device instanceof VirtualNVMEController) {
                prefixes.put(
                        ((VirtualNVMEController) device).getKey(),
                        "nvme" + ((VirtualNVMEController) device).getBusNumber());
            }
        }
        return prefixes;
    }

    /**
     * Per-disk input and output of check: capacity is the size the caller recorded, with 0 meaning
     * the size test is skipped, and requiresReset is set by check when the disk has grown past
     * that size.
     */
    public static class DiskTicket {
        private long capacity = 0L;
        private boolean requiresReset = false;

        public long getCapacity() {
            return capacity;
        }

        public DiskTicket setCapacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public boolean requiresReset() {
            return requiresReset;
        }

        public DiskTicket setRequiresReset(boolean requiresReset) {
            this.requiresReset = requiresReset;
            return this;
        }
    }

    /**
     * Returns false as soon as a tracking option is missing or not true, or a mapped disk's ctk
     * file is not found. Otherwise it returns true, or it throws when checkCapacity is set, the
     * host is not new enough and some disk requires a reset. The tickets in disksMapping are
     * modified, because requiresReset flags are set on them.
     */
    public static boolean check(boolean checkCapacity, String vmMor, VmwareService service,
                                Map</*file*/String, DiskTicket> disksMapping) throws ActionException {

        VirtualMachine vm = Vm.newObject(vmMor, service);

        // find change tracking related extra options
        HashMap<String, String> extraCtk = new HashMap<String, String>();
        // Collects every option whose key ends in ctkEnabled; the values are cast to String, and
        // the keys keep their original case.
        for (OptionValue option : vm.getConfig().getExtraConfig()) {
            if (option.getKey().endsWith(CTK_ENABLED_OPTION)) {
                extraCtk.put(option.getKey(), (String) option.getValue());
            }
        }

        // The VM-wide key must match exactly, including case, while its value may be true in any
        // case; for example, TRUE passes.
        if (false == extraCtk.containsKey(CTK_ENABLED_OPTION)
                || 0 != (extraCtk.get(CTK_ENABLED_OPTION)).compareToIgnoreCase(Boolean.toString(true))) {
            return false;
        }

        String api = service.getApiVersion();
        HashMap<Integer, /*busPrefix*/String> prefixes = getDiskBusPrefixes(vm);

        HashMap<String/*datastoreMor*/, ArrayList<String>/*fullPath*/>datastores =
                new HashMap<String, ArrayList<String>>();

        // browse all vm disks and build up disks trace data
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk) {
                VirtualDisk disk = (VirtualDisk) device;
                String baseFile = Vm.extractBaseFileName(device.getBacking());
                // Disks whose base file is not a mapping key are not checked at all.
                if (null == baseFile || false == disksMapping.keySet().contains(baseFile)) {
                     /* skip not mapped disk */
                    continue;
                }

                // A mapped disk on a controller with no prefix cannot have its option key built,
                // so the check fails.
                if (false == prefixes.containsKey(disk.getControllerKey())) {
                    return false;
                }

                // Example: unit 1 on scsi0 gives scsi0:1.ctkenabled, which is compared with each
                // collected key after lowercasing it, so case differences in the stored key still
                // match.
                String lowerCaseKey = MessageFormat.format(
                    "{0}:{1}.{2}", prefixes.get(disk.getControllerKey()), disk.getUnitNumber(), CTK_ENABLED_OPTION).toLowerCase();
                String ctkKey = extraCtk.keySet().stream().filter(k -> k.toLowerCase().equals(lowerCaseKey)).findFirst().orElse(null);
                if (ctkKey == null || 0 != extraCtk.get(ctkKey).compareToIgnoreCase(Boolean.toString(true))) {
                    return false;
                }

                String datastore = ((VirtualDeviceFileBackingInfo) disk.getBacking()).getDatastore().getValue();
                if (false == datastores.keySet().contains(datastore)) {
                    datastores.put(datastore, new ArrayList<String>());
                }
                // Turns the disk file into the prefix its ctk file should start with; for example,
                // [ds1] vm/disk.vmdk becomes [ds1] vm/disk-, which a file named disk-ctk.vmdk
                // matches.
                if (baseFile.endsWith(".vmdk")) {
                    datastores.get(datastore).add(baseFile.substring(0, baseFile.length() - 5) + "-");
                } else {
                    datastores.get(datastore).add(baseFile + "-");
                }

                // disk requires to be reset
                if (0L != disksMapping.get(baseFile).getCapacity()) {
                    // Example: with a recorded 10737418240 bytes and a disk now of 20971520 KB,
                    // the current size is 21474836480 bytes, which is larger, so the ticket is
                    // marked for reset. The byte field replaces the KB figure when the API version
                    // string sorts at or after 5.5 and that field is set.
                    long capacity = 1024L * (disk.getCapacityInKB());
                    if (api.compareTo("5.5") >= 0 && null != disk.getCapacityInBytes()) {
                        capacity = disk.getCapacityInBytes();
                    }
                    if (capacity > disksMapping.get(baseFile).getCapacity()) {
                        disksMapping.get(baseFile).setRequiresReset(true);
                    }
                }
            }
        }

        // look for the ctk files of every mapped disk on its datastore
        try {
            HostDatastoreBrowserSearchSpec ctkSearch = new HostDatastoreBrowserSearchSpec();
            // Both the .vmdk-suffixed and the bare ctk file names are searched for.
            ctkSearch.matchPattern = new String[]{"*-ctk.vmdk", "*-ctk"};
            HashSet<String> testFolders = new HashSet<String>();
            for (String datastoreMor : datastores.keySet()) {
                ArrayList<String> testPrefixes = datastores.get(datastoreMor);
                for (String prefix : testPrefixes) {
                    // The folder is the prefix up to its last slash, for example [ds1] vm; a
                    // prefix with no slash uses everything through the closing bracket, for
                    // example [ds1].
                    int split = prefix.lastIndexOf("/");
                    if (-1 != split) {
                        testFolders.add(prefix.substring(0, split));
                    } else {
                        testFolders.add(
                            prefix.substring(0, prefix.indexOf("]") + 1));
                    }
                }
                // open holder
                DatastoreHolder datastore = new DatastoreHolder(datastoreMor,
                    service.getServiceInstance().getServerConnection());
                // Without a datastore or browser, the whole search loop ends here without failing
                // the remaining datastores, and the result then rests on the capacity step.
                if (null == datastore.getDatastore() || null == datastore.getDatastore().getBrowser()) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                            "Failed to check ctk files...");
                    break;
                }
                // launch additional search
                for (String folder : testFolders) {
                    // searchDatastoreSubFolders_Task searches the folder and everything below it;
                    // translateResult unwraps the array of per-folder results, or yields null for
                    // any other result type.
                    Task task = new Task("CheckCtkFiles") {
                        @Override
                        protected com.vmware.vim25.mo.Task action() throws RemoteException {
                            return datastore.getDatastore().getBrowser().searchDatastoreSubFolders_Task(folder, ctkSearch);
                        }
                        @Override
                        protected Object translateResult(Object result) {
                            if (result instanceof ArrayOfHostDatastoreBrowserSearchResults) {
                                return ((ArrayOfHostDatastoreBrowserSearchResults) result).getHostDatastoreBrowserSearchResults();
                            }
                            return null;
                        }
                    };
                    HostDatastoreBrowserSearchResults[] results = (HostDatastoreBrowserSearchResults[]) task.execute(service, null);
                    // A failed task or null result matches nothing, so this datastore's prefixes
                    // stay in the list and the check fails once the folders are done.
                    if (task.isSuccess() && null != results) {
                        for (int i = 0; i < results.length && false == testPrefixes.isEmpty(); i++) {
                            if (null != results[i].file) {
                                for (int j = 0; j < results[i].file.length && false == testPrefixes.isEmpty(); j++) {
                                    if (null != results[i].file[j].path) {
                                        // A found path matches a prefix when it starts with the
                                        // prefix minus the folder and its separator, for example
                                        // disk- taken out of [ds1] vm/disk-. A matched prefix is
                                        // removed, and k advances only when nothing was removed,
                                        // since a removal shifts the next entry into slot k.
                                        for (int k = 0; k < testPrefixes.size(); ) {
                                            if (testPrefixes.get(k).startsWith(folder) && results[i].file[j].path.startsWith(
                                                testPrefixes.get(k).substring(folder.length() + 1))) {
                                                testPrefixes.remove(k);
                                                continue;
                                            }
                                            k++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Any mapped disk on this datastore whose ctk file was not found fails the check.
                if (false == testPrefixes.isEmpty()) {
                    return false;
                }
                // Folders are collected per datastore, so the set is emptied before the next
                // datastore.
                testFolders.clear();
            }
        } catch (ActionException ex) {
            // An ActionException during the search is only logged; the remaining search is skipped
            // and the check goes on to the capacity step.
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                    "Failed to check ctk files...");
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ex);
        }

        // Without checkCapacity, requiresReset flags may still have been set above, and they are
        // left on the tickets for the caller.
        if (checkCapacity) {
            // hosts from these api / build versions on don't require resetting CTK on disk capacity growth
            try {
                // gather and parse information about host compatibility
                AboutInfo about = service.newHostObject(vm.getRuntime().getHost().getValue()).getSummary().getConfig().getProduct();

                // determine all parts of host build version
                api = about.getApiVersion();

                // From here api holds the host's API version, not the service's. In the test
                // below, a host at 6.0 sorts after 5.5 and passes at once; a host at 5.5 needs
                // build 2403361 or later, 5.1 needs 2323236 and 5.0 needs 2312428, with the
                // versions compared as strings.
                Long build = Long.valueOf(about.getBuild());

                // check host api / build compatibility
                if (api.compareTo("5.5") > 0
                    || api.compareTo("5.5") == 0 && build >= 2403361L
                    || api.compareTo("5.1") == 0 && build >= 2323236L
                    || api.compareTo("5.0") == 0 && build >= 2312428L) {
                    // Such a host needs no reset, so the reset flags are not consulted.
                    return true;
                }
            } catch (NullPointerException ex) {
                // Missing host summary data is logged, and the host is then treated like an older
                // one by falling through to the reset scan.
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, ex);
            }
            // search if we have to reset disk backup flow
            for (String disk : disksMapping.keySet()) {
                if (disksMapping.get(disk).requiresReset()) {
                    throw new VmwareActionException(
                        VmwareActionException.VmwareFailureReason.CBT_REQUIRES_RESET).setHint(disk);
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Only the mapping keys are used, so any value type is accepted.
     */
    public static void set(boolean value, String vmMor, VmwareService service,
                           Map</*file*/String, ?> disksMapping) throws ActionException {

        VirtualMachine vm = Vm.newObject(vmMor, service);
        ArrayList<OptionValue> extra = new ArrayList<OptionValue>();

        // purge all tracking related options first
        for (OptionValue option : vm.getConfig().getExtraConfig()) {
            // Every ctkEnabled option, VM-wide and per-disk, is dropped, so disabling leaves none
            // and enabling starts from a clean set.
            if (false == option.getKey().endsWith(CTK_ENABLED_OPTION)) {
                extra.add(option);
            }
        }

        if (value) {
            OptionValue option = new OptionValue();
            option.setKey(CTK_ENABLED_OPTION);
            option.setValue(Boolean.toString(true));
            extra.add(option);

            HashMap<Integer, /*busPrefix*/String> prefixes = getDiskBusPrefixes(vm);

            // browse all vm disks and protect them by setting up extra
            for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
                if (device instanceof VirtualDisk) {
                    VirtualDisk disk = (VirtualDisk) device;
                    String baseFile = Vm.extractBaseFileName(device.getBacking());
                    // Unmapped disks get no per-disk option, even when tracking is being enabled.
                    if (null == baseFile || false == disksMapping.keySet().contains(baseFile)) {
                        /* skip not mapped disk */
                        continue;
                    }

                    // A disk on an unknown controller is logged and left without a per-disk option
                    // instead of failing the call.
                    if (false == prefixes.containsKey(disk.getControllerKey())) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                                "Unknown bus type for disk " + disk.getKey());
                    } else {
                        option = new OptionValue();
                        // Keeps the original case of ctkEnabled, for example scsi0:1.ctkEnabled,
                        // which check later matches case-insensitively.
                        option.setKey(MessageFormat.format(
                            "{0}:{1}.{2}", prefixes.get(disk.getControllerKey()), disk.getUnitNumber(), CTK_ENABLED_OPTION));
                        option.setValue(Boolean.toString(true));
                        extra.add(option);
                    }
                }
            }
        }

        // Sends the rebuilt option list and the changeTrackingEnabled flag together in one
        // reconfigure spec.
        final VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        spec.setExtraConfig(extra.toArray(new OptionValue[0]));
        spec.setChangeTrackingEnabled(value);

        // A local Task subclass that captures vm and spec; the task's result is not examined after
        // execute.
        class ReconfigureVmTask extends Task {
            public ReconfigureVmTask() {
                super("ReconfigureVm");
            }

            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.reconfigVM_Task(spec);
            }
        }

        // set VM params
        new ReconfigureVmTask().execute(service, null);
    }
}
