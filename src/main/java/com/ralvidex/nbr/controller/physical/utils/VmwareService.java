package com.ralvidex.nbr.controller.physical.utils;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.state.DiskState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The VMware connection of the physical-to-VMware jobs: the VMware part's service, plus the API
 * version of the target host and iSCSI targets for the physical part's own disk states.
 */
public class VmwareService extends com.ralvidex.nbr.controller.vmware.utils.VmwareService {

    public VmwareService(VmwareHypervisorHostInfo info) {
        super(info);
    }

    /**
     * The API version of the ESX host that the VM is created on: for a cluster or resource pool
     * target, its first host. Without any host the connected server's API version is used.
     */
    public String getHostApiVersion(TargetHostInfo target) throws ActionException {
        ArrayList<TargetHostInfo> hosts = enumerateHosts(target);
        if (hosts.isEmpty()) {
            return getApiVersion();
        }
        return newHostObject(hosts.get(0).getUuid()).getSummary().getConfig().getProduct().getApiVersion();
    }

    /**
     * Adds one static iSCSI target per disk and portal to the host and sets each disk's current
     * target to the device the host attached for it. The VMware part's service does the work on
     * its own disk states, so the target names go in and the resolved devices come back out.
     */
    public boolean addSoftwareInternetScsiTargets(String target, List<String> portals,
            Map<String, ? extends DiskState> disks) throws ActionException {
        HashMap<String, com.ralvidex.nbr.controller.vmware.state.DiskState> targets = new HashMap<>(disks.size());
        for (Map.Entry<String, ? extends DiskState> disk : disks.entrySet()) {
            com.ralvidex.nbr.controller.vmware.state.DiskState state = new com.ralvidex.nbr.controller.vmware.state.DiskState();
            state.setTargetBase(disk.getValue().getTargetBase());
            targets.put(disk.getKey(), state);
        }
        if (false == addSoftwareInternetScsiTargets(target, portals, targets)) {
            return false;
        }
        for (Map.Entry<String, ? extends DiskState> disk : disks.entrySet()) {
            disk.getValue().setTargetCurrent(targets.get(disk.getKey()).getTargetCurrent());
        }
        return true;
    }
}
