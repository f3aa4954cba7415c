/*
 * Computes export flags for one virtual disk from a serialized VM description. It parses the
 * protobuf config, finds the controller the disk is attached to, picks an adapter flag from that
 * controller's type and ORs in a flag for the VM hardware version. When the config cannot be
 * parsed, it falls back to the parent's flags.
 */
package com.ralvidex.nbr.controller.vmware.backup;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.backup.ExportServiceImpl;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;

public class VmwareExportServiceImpl extends ExportServiceImpl {

    @Override
    protected int vmdkExportFlags(ByteString config, String disk) {
        try {
            VmwareBackup.Vm backup = VmwareBackup.Vm.parseFrom(config);

            // Matches the disk by its backing disk UUID; when no device matches, -1 is used as the
            // controller key for the lookup below.
            int controllerKey = backup.getDevicesList().stream()
                    .filter(val -> val.hasBacking() && val.getBacking().hasDiskUuid() && disk.equals(val.getBacking().getDiskUuid()))
                    .map(VmwareBackup.Vm.Device::getControllerKey).findFirst().orElse(-1);
            String controllerType = backup.getDevicesList().stream()
                    .filter(val -> val.getKey() == controllerKey).map(VmwareBackup.Vm.Device::getType)
                    .findFirst().orElse(null);

            // LSI Logic is the default; a controller type containing "IDE" or "BusLogic" overrides
            // it, and any other type or a missing controller keeps the default.
            int adapterFlag = PrimaryProtocolExtender.adapterLsiLogicFlag();
            if (null != controllerType) {
                if (controllerType.contains("IDE")) {
                    adapterFlag = PrimaryProtocolExtender.adapterIdeFlag();
                } else if (controllerType.contains("BusLogic")) {
                    adapterFlag = PrimaryProtocolExtender.adapterBusLogicFlag();
                }
            }

            // The config's version string is turned into a number by
            // StringUtils.numericHardwareVersion before the flag is built.
            return  adapterFlag | PrimaryProtocolExtender.diskHardwareVersionFlag(
                    StringUtils.numericHardwareVersion(backup.getConfig().getVersion()));
        } catch (InvalidProtocolBufferException ex) {
            // Only a protobuf parse failure takes this path.
            return super.vmdkExportFlags(config, disk); // fallback
        }
    }

}
