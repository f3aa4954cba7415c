package com.ralvidex.nbr.controller.vcloud.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import java.util.Map;

/**
 * CBT of a vCloud VM: the VMware part's CBT helper, whose failures the vCloud actions see as
 * VcloudActionExceptions.
 */
public class Cbt extends com.ralvidex.nbr.controller.vmware.utils.Cbt {

    public static boolean check(boolean checkCapacity, String vmMor, VcloudService service,
                                Map</*file*/String, DiskTicket> disksMapping) throws ActionException {
        try {
            return com.ralvidex.nbr.controller.vmware.utils.Cbt.check(checkCapacity, vmMor, service, disksMapping);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    public static void set(boolean value, String vmMor, VcloudService service,
                           Map</*file*/String, ?> disksMapping) throws ActionException {
        try {
            com.ralvidex.nbr.controller.vmware.utils.Cbt.set(value, vmMor, service, disksMapping);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }
}
