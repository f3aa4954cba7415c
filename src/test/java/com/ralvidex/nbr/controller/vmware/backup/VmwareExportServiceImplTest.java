package com.ralvidex.nbr.controller.vmware.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.vmware.PluginImpl;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;

import org.junit.jupiter.api.Test;

import standin.director.Start;

/** The export service that the VMware plug-in hands out: VMDK flags from the stored VM config. */
class VmwareExportServiceImplTest {

    private static VmwareBackup.Vm.Device.Builder device(int key, String type) {
        return VmwareBackup.Vm.Device.newBuilder().setKey(key).setType(type);
    }

    @Test
    void diskFlagsFollowItsControllerAndTheHardwareVersion() {
        ByteString config = VmwareBackup.Vm.newBuilder()
                .setConfig(VmwareBackup.Vm.Config.newBuilder().setVersion("vmx-13"))
                .addDevices(device(200, "com.vmware.vim25.VirtualIDEController"))
                .addDevices(device(1000, "com.vmware.vim25.VirtualBusLogicController"))
                .addDevices(device(2000, "com.vmware.vim25.VirtualDisk").setControllerKey(200)
                        .setBacking(VmwareBackup.Vm.Backing.newBuilder().setType("flat").setDiskUuid("ide-disk")))
                .addDevices(device(2001, "com.vmware.vim25.VirtualDisk").setControllerKey(1000)
                        .setBacking(VmwareBackup.Vm.Backing.newBuilder().setType("flat").setDiskUuid("bus-disk")))
                .build().toByteString();
        int version = PrimaryProtocolExtender.diskHardwareVersionFlag(13);
        PluginImpl plugin = new PluginImpl();
        plugin.setLogService(Start.logService());
        plugin.setSettingsService(Start.settings(new JsonObject()));
        plugin.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
        VmwareExportServiceImpl service = (VmwareExportServiceImpl) plugin.getExportBackupService();

        assertEquals(PrimaryProtocolExtender.adapterIdeFlag() | version, service.vmdkExportFlags(config, "ide-disk"));
        assertEquals(PrimaryProtocolExtender.adapterBusLogicFlag() | version, service.vmdkExportFlags(config, "bus-disk"));
        assertEquals(PrimaryProtocolExtender.adapterLsiLogicFlag() | version, service.vmdkExportFlags(config, "unknown"),
                "a disk without a known controller gets the default adapter");
        assertEquals(PrimaryProtocolExtender.adapterLsiLogicFlag(), service.vmdkExportFlags(ByteString.copyFromUtf8("not a config"), "ide-disk"));
    }
}
