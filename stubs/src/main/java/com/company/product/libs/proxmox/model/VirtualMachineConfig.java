// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A VM: its node, numeric id, identifier, power and QEMU status and its configuration entries
 * ("name", "cores", "scsi0", "net0", "lock", "template", "agent", ...).
 */
public class VirtualMachineConfig {
    private final String node;
    private final Long vmId;
    private final String uuid;
    private final String status;
    private final String qmpStatus;
    private final Map<String, String> config;

    public VirtualMachineConfig(String node, Long vmId, String uuid, String status, String qmpStatus, Map<String, String> config) {
        this.node = node;
        this.vmId = vmId;
        this.uuid = uuid;
        this.status = status;
        this.qmpStatus = qmpStatus;
        this.config = new LinkedHashMap<>(config);
    }

    public String getNode() {
        return node;
    }

    public Long getVmId() {
        return vmId;
    }

    /** The VM identifier (see ProxmoxIdentifierUtil). */
    public String getUuid() {
        return uuid;
    }

    public String getStatus() {
        return status;
    }

    /** The QEMU status of a running VM: "running", "paused" or "prelaunch". */
    public String getQmpStatus() {
        return qmpStatus;
    }

    public String getName() {
        return config.get("name");
    }

    public String getLock() {
        return config.get("lock");
    }

    public boolean isTemplate() {
        return "1".equals(config.get("template"));
    }

    /** The agent is disabled when the "agent" entry is missing or its enabled flag is 0. */
    public boolean isAgentDisabled() {
        String agent = config.get("agent");
        return null == agent || agent.startsWith("0") || agent.startsWith("enabled=0");
    }

    public int getCores() {
        return Integer.parseInt(config.getOrDefault("cores", "1"));
    }

    public int getSockets() {
        return Integer.parseInt(config.getOrDefault("sockets", "1"));
    }

    /** Memory in MB. */
    public Long getMemory() {
        return Long.valueOf(config.getOrDefault("memory", "512"));
    }

    public String get(String key) {
        return config.get(key);
    }

    public Map<String, String> getConfig() {
        return Collections.unmodifiableMap(config);
    }
}
