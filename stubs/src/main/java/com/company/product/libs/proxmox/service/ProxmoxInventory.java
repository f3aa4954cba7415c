// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.service;

import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory cluster that ProxmoxService answers from: nodes with their VMs (configuration,
 * power and QEMU status, lock, snapshots, guest agent), storages (each a local folder that holds
 * its volumes as files), iSCSI portals with their targets, and the finished tasks. The start or a
 * test fills it.
 */
public final class ProxmoxInventory {

    /** One VM of the cluster. */
    public static final class VmRecord {
        public String node;
        public long vmId;
        public String smbiosUuid;
        public final Map<String, String> config = new LinkedHashMap<>();
        public String status = "stopped";
        public String qmpStatus = "stopped";
        public boolean agentRunning;
        public String thawStatus = "thawed";
        public String kernelVersion;
        public final Set<String> guestScripts = new HashSet<>();
        public final Map<String, Map<String, String>> snapshots = new LinkedHashMap<>();
        public String firewallAliases = "[]";
        public String firewallIpset = "[]";
        public String firewallRules = "[]";
        public String firewallOptions = "{}";
    }

    /** One storage: its type, the local folder of its volumes and, for iSCSI, portal and target. */
    public static final class StorageRecord {
        public String id;
        public String type;
        public String path;
        public String portal;
        public String target;
        public String nodes;
    }

    static final Map<Long, VmRecord> VMS = new ConcurrentHashMap<>();
    static final Map<String, StorageRecord> STORAGES = new ConcurrentHashMap<>();
    static final Map<String, List<String>> ISCSI_TARGETS = new ConcurrentHashMap<>();
    static final Map<String, String> TASKS = new ConcurrentHashMap<>();
    static final Set<String> HOSTS = ConcurrentHashMap.newKeySet();

    private ProxmoxInventory() {
    }

    /** A host (API address) whose API answers. */
    public static void addHost(String host) {
        HOSTS.add(host);
    }

    public static VmRecord addVm(String node, long vmId, String smbiosUuid, Map<String, String> config) {
        VmRecord vm = new VmRecord();
        vm.node = node;
        vm.vmId = vmId;
        vm.smbiosUuid = smbiosUuid;
        vm.config.putAll(config);
        VMS.put(vmId, vm);
        return vm;
    }

    public static VmRecord getVm(long vmId) {
        return VMS.get(vmId);
    }

    /** The identifier ("vmId:smbios-uuid") of the VM of that name, or null. */
    public static String identifier(String name) {
        for (VmRecord vm : VMS.values()) {
            if (name.equals(vm.config.get("name"))) {
                return ProxmoxIdentifierUtil.buildIdentifier(vm.vmId, vm.smbiosUuid);
            }
        }
        return null;
    }

    /** The name of the latest snapshot of the VM of that name, or null. */
    public static String lastSnapshot(String name) {
        String last = null;
        for (VmRecord vm : VMS.values()) {
            if (name.equals(vm.config.get("name"))) {
                for (String snapshot : vm.snapshots.keySet()) {
                    last = snapshot;
                }
            }
        }
        return last;
    }

    /** A storage whose volumes are the files of a local folder (a node names it by its absolute path). */
    public static StorageRecord addStorage(String id, String type, String path) {
        StorageRecord storage = new StorageRecord();
        storage.id = id;
        storage.type = type;
        storage.path = new File(path).getAbsolutePath();
        STORAGES.put(id, storage);
        return storage;
    }

    public static StorageRecord getStorage(String id) {
        return STORAGES.get(id);
    }

    public static Collection<StorageRecord> getStorages() {
        return STORAGES.values();
    }

    public static void addIscsiTarget(String portal, String target) {
        ISCSI_TARGETS.computeIfAbsent(portal, key -> new ArrayList<>()).add(target);
    }

    public static void clear() {
        VMS.clear();
        STORAGES.clear();
        ISCSI_TARGETS.clear();
        TASKS.clear();
        HOSTS.clear();
    }
}
