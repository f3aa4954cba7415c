// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.service;

import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.ClusterResources;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.GetThawStatusResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineResponse;
import com.company.product.libs.proxmox.model.IscsiInfo;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.StorageContent;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualMachineStatus;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client of the Proxmox VE API. It answers from and works on ProxmoxInventory: VMs, snapshots,
 * storages (volumes are files in the storage folder), iSCSI portals and the guest agent. Tasks
 * finish at once; their exit status is kept under their UPID.
 */
public class ProxmoxService implements AutoCloseable {
    private static final Pattern DISK_KEY = Pattern.compile("^(scsi|sata|ide|virtio|efidisk|tpmstate)\\d+$");
    private static final Pattern SIZE = Pattern.compile("size=(\\d+)([KMGT]?)");

    private final String host;
    private boolean closed;

    public ProxmoxService(String host, Integer port, String apiToken, ProxyTransporterHostInfo proxy) throws Exception {
        this.host = connect(host, null != apiToken && !apiToken.isEmpty());
    }

    public ProxmoxService(String host, Integer port, String username, String password, ProxyTransporterHostInfo proxy) throws Exception {
        this.host = connect(host, null != username && !username.isEmpty());
    }

    private static String connect(String host, boolean hasCredentials) throws IOException {
        if (!hasCredentials) {
            throw new IOException("401 No credentials for " + host);
        }
        if (!ProxmoxInventory.HOSTS.contains(host)) {
            throw new IOException("Cannot connect to Proxmox API at " + host);
        }
        return host;
    }

    @Override
    public void close() {
        closed = true;
    }

    private ProxmoxInventory.VmRecord vm(Object vmId) throws ProxmoxNotFoundException {
        if (closed) {
            throw new IllegalStateException("Connection to " + host + " is closed");
        }
        ProxmoxInventory.VmRecord vm = null == vmId ? null : ProxmoxInventory.VMS.get(Long.valueOf(vmId.toString()));
        if (null == vm) {
            throw new ProxmoxNotFoundException("Configuration file 'nodes/qemu-server/" + vmId + ".conf' does not exist");
        }
        return vm;
    }

    private static VirtualMachineConfig toConfig(ProxmoxInventory.VmRecord vm) {
        return new VirtualMachineConfig(vm.node, vm.vmId, ProxmoxIdentifierUtil.buildIdentifier(vm.vmId, vm.smbiosUuid),
                vm.status, vm.qmpStatus, vm.config);
    }

    private static String task(String node, String type, String vmId, String exitStatus) {
        String upid = "UPID:" + node + ":" + type + ":" + vmId + ":" + UUID.randomUUID();
        ProxmoxInventory.TASKS.put(upid, exitStatus);
        return upid;
    }

    /** The exit status of a finished task ("OK" or the error), or null for an unknown task. */
    public String getTaskExitStatus(String node, String upid) {
        return ProxmoxInventory.TASKS.get(upid);
    }

    public ClusterResources getClusterResourceVms() {
        List<VirtualMachineConfig> vms = new ArrayList<>();
        for (ProxmoxInventory.VmRecord vm : ProxmoxInventory.VMS.values()) {
            vms.add(toConfig(vm));
        }
        return new ClusterResources(vms);
    }

    public GetVirtualMachineConfigResponse getVirtualMachineConfig(GetVirtualMachineConfigRequest request) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        if (null != request.getNode() && !request.getNode().equals(vm.node)) {
            throw new ProxmoxNotFoundException("VM " + request.getVmId() + " is not on node " + request.getNode());
        }
        return new GetVirtualMachineConfigResponse(toConfig(vm));
    }

    public GetVirtualMachineResponse getVirtualMachine(GetVirtualMachineRequest request) throws Exception {
        ProxmoxInventory.VmRecord vm = null == request.getVmId() ? null : ProxmoxInventory.VMS.get(Long.valueOf(request.getVmId()));
        return new GetVirtualMachineResponse(null == vm ? null : toConfig(vm));
    }

    public VirtualMachineStatus getVirtualMachineStatusInfo(String node, Long vmId) throws Exception {
        return new VirtualMachineStatus(vm(vmId).status);
    }

    public FirewallConfig getFirewallConfig(VirtualMachineRequest request) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        return new FirewallConfig(vm.firewallAliases, vm.firewallIpset, vm.firewallRules, vm.firewallOptions);
    }

    /** The next free VM id, from 100 up. */
    public synchronized long getNextVmId() {
        long id = 100;
        while (ProxmoxInventory.VMS.containsKey(id)) {
            id++;
        }
        return id;
    }

    /**
     * Creates a VM from a JSON configuration ("vmid", "node" and the entries). A disk entry
     * "storage:size-in-GB" or one with "size=..." gets a new volume of that size on the storage.
     */
    public synchronized String createVm(String jsonConfig) throws Exception {
        JsonObject json = JsonParser.parseString(jsonConfig).getAsJsonObject();
        long vmId = json.has("vmid") ? json.get("vmid").getAsLong() : getNextVmId();
        String node = json.has("node") ? json.get("node").getAsString() : null;
        if (ProxmoxInventory.VMS.containsKey(vmId)) {
            return task(node, "qmcreate", String.valueOf(vmId), "VM " + vmId + " already exists");
        }
        Map<String, String> config = new LinkedHashMap<>();
        int index = 0;
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if ("vmid".equals(entry.getKey()) || "node".equals(entry.getKey())) {
                continue;
            }
            String value = entry.getValue().getAsString();
            if (DISK_KEY.matcher(entry.getKey()).matches() && value.contains(":") && !value.contains("media=cdrom")) {
                value = allocateVolume(vmId, index++, value);
            }
            config.put(entry.getKey(), value);
        }
        String smbios = config.getOrDefault("smbios1", "");
        Matcher uuid = Pattern.compile("uuid=([0-9a-fA-F-]{36})").matcher(smbios);
        ProxmoxInventory.addVm(node, vmId, uuid.find() ? uuid.group(1) : UUID.randomUUID().toString(), config);
        return task(node, "qmcreate", String.valueOf(vmId), "OK");
    }

    private static String allocateVolume(long vmId, int index, String spec) throws IOException {
        String storageId = spec.substring(0, spec.indexOf(':'));
        ProxmoxInventory.StorageRecord storage = ProxmoxInventory.STORAGES.get(storageId);
        if (null == storage) {
            throw new IOException("storage '" + storageId + "' does not exist");
        }
        if ("iscsi".equals(storage.type)) {
            return spec;
        }
        String rest = spec.substring(spec.indexOf(':') + 1);
        String options = rest.contains(",") ? rest.substring(rest.indexOf(',')) : "";
        long size = 0;
        Matcher matcher = SIZE.matcher(spec);
        if (matcher.find()) {
            size = Long.parseLong(matcher.group(1)) * unit(matcher.group(2));
        } else {
            String head = rest.contains(",") ? rest.substring(0, rest.indexOf(',')) : rest;
            size = (long) (Double.parseDouble(head.replaceAll("[^0-9.]", "").isEmpty() ? "0" : head.replaceAll("[^0-9.]", "")) * unit("G"));
        }
        String volume = "vm-" + vmId + "-disk-" + index;
        try (RandomAccessFile file = new RandomAccessFile(new File(storage.path, volume), "rw")) {
            file.setLength(size);
        }
        return storageId + ":" + volume + options.replaceAll(",size=[^,]*", "") + ",size=" + size / 1024 + "K";
    }

    private static long unit(String unit) {
        switch (unit) {
            case "K": return 1024L;
            case "M": return 1024L * 1024;
            case "G": return 1024L * 1024 * 1024;
            case "T": return 1024L * 1024 * 1024 * 1024;
            default: return 1L;
        }
    }

    /** The local path of a volume "storage:volume", or null for an unknown storage. */
    public String getVolumePath(String node, String volid) {
        String storageId = volid.substring(0, volid.indexOf(':'));
        ProxmoxInventory.StorageRecord storage = ProxmoxInventory.STORAGES.get(storageId);
        if (null == storage) {
            return null;
        }
        if ("iscsi".equals(storage.type)) {
            return "iscsi://" + storage.portal + "/" + storage.target + "/0";
        }
        return new File(storage.path, volid.substring(volid.indexOf(':') + 1)).getPath();
    }

    /** Sets configuration entries (JSON object); an empty value deletes the entry. */
    public String updateVmConfig(VirtualMachineRequest request, String jsonConfig) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(jsonConfig).getAsJsonObject().entrySet()) {
            String value = entry.getValue().getAsString();
            if (value.isEmpty()) {
                vm.config.remove(entry.getKey());
            } else {
                vm.config.put(entry.getKey(), value);
            }
        }
        return task(vm.node, "qmconfig", request.getVmId(), "OK");
    }

    /** Starts a VM; with freeze its CPUs stay halted (QEMU status "prelaunch"). */
    public String startVm(VirtualMachineRequest request, boolean freeze) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        if ("running".equals(vm.status)) {
            return task(vm.node, "qmstart", request.getVmId(), "VM " + request.getVmId() + " already running");
        }
        if (vm.config.containsKey("lock") && !"backup".equals(vm.config.get("lock"))) {
            return task(vm.node, "qmstart", request.getVmId(), "VM is locked (" + vm.config.get("lock") + ")");
        }
        vm.status = "running";
        vm.qmpStatus = freeze ? "prelaunch" : "running";
        vm.agentRunning = !freeze && !new VirtualMachineConfig(vm.node, vm.vmId, null, null, null, vm.config).isAgentDisabled();
        return task(vm.node, "qmstart", request.getVmId(), "OK");
    }

    /** Lets the CPUs of a halted VM run. */
    public String resumeVm(VirtualMachineRequest request) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        if (!"running".equals(vm.status)) {
            return task(vm.node, "qmresume", request.getVmId(), "VM " + request.getVmId() + " not running");
        }
        vm.qmpStatus = "running";
        return task(vm.node, "qmresume", request.getVmId(), "OK");
    }

    public String stopVm(VirtualMachineRequest request) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        vm.status = "stopped";
        vm.qmpStatus = "stopped";
        vm.agentRunning = false;
        vm.thawStatus = "thawed";
        return task(vm.node, "qmstop", request.getVmId(), "OK");
    }

    /** Sets the lock of a VM ("backup", ...), or removes it when lock is null. */
    public String setVmLock(VirtualMachineRequest request, String lock) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        if (null == lock) {
            vm.config.remove("lock");
        } else if (vm.config.containsKey("lock")) {
            return task(vm.node, "qmset", request.getVmId(), "VM is locked (" + vm.config.get("lock") + ")");
        } else {
            vm.config.put("lock", lock);
        }
        return task(vm.node, "qmset", request.getVmId(), "OK");
    }

    public void destroyVm(VirtualMachineRequest request, boolean purge, boolean destroyUnreferencedDisks) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        if ("running".equals(vm.status)) {
            throw new IOException("VM " + request.getVmId() + " is running - destroy failed");
        }
        for (Map.Entry<String, String> entry : vm.config.entrySet()) {
            if (DISK_KEY.matcher(entry.getKey()).matches() && entry.getValue().contains(":")) {
                String volid = entry.getValue().split(",")[0];
                String path = getVolumePath(vm.node, volid);
                if (null != path && !path.startsWith("iscsi://")) {
                    new File(path).delete();
                }
            }
        }
        ProxmoxInventory.VMS.remove(vm.vmId);
    }

    /** Takes a snapshot; the JSON gives "vmid", "snapname" and "description". */
    public String createVmSnapshot(String jsonConfig) throws Exception {
        JsonObject json = JsonParser.parseString(jsonConfig).getAsJsonObject();
        ProxmoxInventory.VmRecord vm = vm(json.get("vmid").getAsString());
        String name = json.get("snapname").getAsString();
        if (vm.snapshots.containsKey(name)) {
            return task(vm.node, "qmsnapshot", String.valueOf(vm.vmId), "snapshot name '" + name + "' already used");
        }
        Map<String, String> saved = new LinkedHashMap<>(vm.config);
        if (json.has("description") && !json.get("description").isJsonNull()) {
            saved.put("description", json.get("description").getAsString());
        }
        vm.snapshots.put(name, saved);
        return task(vm.node, "qmsnapshot", String.valueOf(vm.vmId), "OK");
    }

    /** Rolls a VM back to a snapshot; the JSON gives "vmid" and "snapname". */
    public String rollbackVmSnapshot(String jsonConfig) throws Exception {
        JsonObject json = JsonParser.parseString(jsonConfig).getAsJsonObject();
        ProxmoxInventory.VmRecord vm = vm(json.get("vmid").getAsString());
        String name = json.get("snapname").getAsString();
        Map<String, String> saved = vm.snapshots.get(name);
        if (null == saved) {
            throw new ProxmoxNotFoundException("snapshot '" + name + "' does not exist");
        }
        String lock = vm.config.get("lock");
        vm.config.clear();
        vm.config.putAll(saved);
        vm.config.remove("description");
        if (null != lock) {
            vm.config.put("lock", lock);
        }
        vm.status = "stopped";
        vm.qmpStatus = "stopped";
        return task(vm.node, "qmrollback", String.valueOf(vm.vmId), "OK");
    }

    public void deleteVmSnapshot(String node, String vmId, String snapshot, boolean force) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(vmId);
        if (null == vm.snapshots.remove(snapshot) && !force) {
            throw new ProxmoxNotFoundException("snapshot '" + snapshot + "' does not exist");
        }
    }

    public ProxmoxHttpResponse convertToVmTemplate(VirtualMachineRequest request) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        if ("running".equals(vm.status)) {
            return new ProxmoxHttpResponse(500, "you can't convert a running VM to a template");
        }
        vm.config.put("template", "1");
        return new ProxmoxHttpResponse(200, "OK");
    }

    public boolean isErrorCode(int statusCode) {
        return statusCode < 200 || statusCode >= 300;
    }

    public List<IscsiInfo> scanIscsiServer(String node, String portal) throws Exception {
        List<String> targets = ProxmoxInventory.ISCSI_TARGETS.get(portal);
        if (null == targets) {
            throw new IOException("iSCSI portal " + portal + " does not answer");
        }
        List<IscsiInfo> infos = new ArrayList<>();
        for (String target : targets) {
            infos.add(new IscsiInfo(portal, target));
        }
        return infos;
    }

    /** Adds a storage from its JSON configuration ("storage", "type", "path" or "portal" and "target"). */
    public void createStorage(String jsonConfig) throws Exception {
        JsonObject json = JsonParser.parseString(jsonConfig).getAsJsonObject();
        String id = json.get("storage").getAsString();
        if (ProxmoxInventory.STORAGES.containsKey(id)) {
            throw new IOException("storage ID '" + id + "' already defined");
        }
        ProxmoxInventory.StorageRecord storage = new ProxmoxInventory.StorageRecord();
        storage.id = id;
        storage.type = json.get("type").getAsString();
        storage.path = json.has("path") ? json.get("path").getAsString() : null;
        storage.portal = json.has("portal") ? json.get("portal").getAsString() : null;
        storage.target = json.has("target") ? json.get("target").getAsString() : null;
        storage.nodes = json.has("nodes") ? json.get("nodes").getAsString() : null;
        ProxmoxInventory.STORAGES.put(id, storage);
    }

    public Storage getStorageConfig(String storageId) throws Exception {
        ProxmoxInventory.StorageRecord storage = ProxmoxInventory.STORAGES.get(storageId);
        if (null == storage) {
            throw new ProxmoxNotFoundException("storage '" + storageId + "' does not exist");
        }
        return new Storage(storage.id, storage.type, storage.path, storage.portal, storage.target);
    }

    public List<Storage> getStoragesByType(String type) {
        List<Storage> storages = new ArrayList<>();
        for (ProxmoxInventory.StorageRecord storage : ProxmoxInventory.STORAGES.values()) {
            if (storage.type.equals(type)) {
                storages.add(new Storage(storage.id, storage.type, storage.path, storage.portal, storage.target));
            }
        }
        return storages;
    }

    /** The volumes of a storage; an iSCSI storage shows its LUN once its portal offers the target. */
    public List<StorageContent> getStorageContents(String node, String storageId) throws Exception {
        ProxmoxInventory.StorageRecord storage = ProxmoxInventory.STORAGES.get(storageId);
        if (null == storage) {
            throw new ProxmoxNotFoundException("storage '" + storageId + "' does not exist");
        }
        List<StorageContent> contents = new ArrayList<>();
        if ("iscsi".equals(storage.type)) {
            List<String> targets = ProxmoxInventory.ISCSI_TARGETS.get(storage.portal);
            if (null != targets && targets.contains(storage.target)) {
                contents.add(new StorageContent(storageId + ":0.0.0.scsi-" + storage.target, 0));
            }
        } else if (null != storage.path) {
            File[] files = new File(storage.path).listFiles();
            for (File file : null == files ? new File[0] : files) {
                contents.add(new StorageContent(storageId + ":" + file.getName(), file.length()));
            }
        }
        return contents;
    }

    public void deleteStorage(String storageId) throws Exception {
        if (null == ProxmoxInventory.STORAGES.remove(storageId)) {
            throw new ProxmoxNotFoundException("storage '" + storageId + "' does not exist");
        }
    }

    private static String agentProblem(ProxmoxInventory.VmRecord vm) {
        if (new VirtualMachineConfig(vm.node, vm.vmId, null, null, null, vm.config).isAgentDisabled()) {
            return ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getKey();
        }
        if (!vm.agentRunning) {
            return ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getKey();
        }
        return null;
    }

    public GetThawStatusResponse getThawStatus(VirtualMachineRequest request) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        String problem = agentProblem(vm);
        return new GetThawStatusResponse(null != problem ? problem : vm.thawStatus);
    }

    public String getKernelVersion(VirtualMachineRequest request) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        return null == agentProblem(vm) ? vm.kernelVersion : null;
    }

    public String preFreezeFreezeVirtualMachine(VirtualMachineRequest request, long timeoutMs) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        String problem = agentProblem(vm);
        if (null != problem) {
            return problem;
        }
        vm.thawStatus = GetThawStatusResponse.THAW_STATUS.FROZEN.getValue();
        return ProxmoxConstants.API_RESPONSE_CODE.OK.getKey();
    }

    public String preFreezeThawVirtualMachine(VirtualMachineRequest request, long timeoutMs) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(request.getVmId());
        String problem = agentProblem(vm);
        if (null != problem) {
            return problem;
        }
        vm.thawStatus = GetThawStatusResponse.THAW_STATUS.THAWED.getValue();
        return ProxmoxConstants.API_RESPONSE_CODE.OK.getKey();
    }

    /** The guest agent "exec" parameters: the command followed by its arguments. */
    public List<String> getExecCommandParamsList(String command, String[] arguments) {
        List<String> params = new ArrayList<>();
        params.add(command);
        params.addAll(Arrays.asList(arguments));
        return params;
    }

    /**
     * Runs a command in the guest. A script call ("sh -c '/path arg'") runs only when the guest
     * has that script: it then freezes or thaws the guest file systems; a missing script exits 127.
     */
    public ExecStatus vmAgentExecuteCommandWaitForComplete(String node, String vmId, List<String> params) throws Exception {
        ProxmoxInventory.VmRecord vm = vm(vmId);
        String problem = agentProblem(vm);
        if (null != problem) {
            return new ExecStatus(1, "", problem);
        }
        String script = params.get(params.size() - 1).trim().split("\\s+")[0];
        if (!vm.guestScripts.contains(script)) {
            return new ExecStatus(127, "", "sh: " + script + ": not found");
        }
        vm.thawStatus = params.get(params.size() - 1).endsWith("freeze")
                ? GetThawStatusResponse.THAW_STATUS.FROZEN.getValue() : GetThawStatusResponse.THAW_STATUS.THAWED.getValue();
        return new ExecStatus(0, "", "");
    }
}
