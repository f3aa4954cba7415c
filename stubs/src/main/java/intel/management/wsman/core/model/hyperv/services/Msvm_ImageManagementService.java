// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.StoppedException;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingDataResponse;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanInventory;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Virtual hard disk files of a host. */
public class Msvm_ImageManagementService {
    private final WsmanConnection connection;

    public Msvm_ImageManagementService(WsmanConnection connection) {
        this.connection = connection;
    }

    private static Msvm_VirtualHardDiskSettingData disk(WsmanInventory.Host host, String path) throws HypervException {
        final Msvm_VirtualHardDiskSettingData disk = null == path ? null : host.getDisks().get(path.toLowerCase());
        if (null == disk) {
            throw new HypervException(32779, "The system cannot find the file " + path);
        }
        return disk;
    }

    public static void deleteVirtualHardDisk(WsmanConnection connection, String path) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        disk(host, path);
        for (Msvm_VirtualHardDiskSettingData other : host.getDisks().values()) {
            if (path.equalsIgnoreCase(other.getParentPath())) {
                throw new HypervException(32774, "The file " + path + " is the parent of " + other.getPath());
            }
        }
        if (host.getHostAttachedDisks().containsKey(path.toLowerCase())) {
            throw new HypervException(32774, "The file " + path + " is in use");
        }
        host.getDisks().remove(path.toLowerCase());
    }

    /** Creates the disk file that settings describe; stop, when given, is asked before the work. */
    public void createVirtualHardDisk(Msvm_VirtualHardDiskSettingData settings, BooleanSupplier stop) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        if (null != stop && stop.getAsBoolean()) {
            throw new HypervException("Stopped", new StoppedException("Disk creation stopped"));
        }
        if (host.getDisks().containsKey(settings.getPath().toLowerCase())) {
            throw new HypervException(32768, "The file " + settings.getPath() + " exists");
        }
        final Msvm_VirtualHardDiskSettingData disk = WsmanInventory.copy(settings);
        if (4 == disk.getType()) {
            final Msvm_VirtualHardDiskSettingData parent = disk(host, disk.getParentPath());
            disk.setMaxInternalSize(parent.getMaxInternalSize());
        }
        if (null == disk.getVirtualDiskId()) {
            disk.setVirtualDiskId(UUID.randomUUID().toString().toUpperCase());
        }
        host.getDisks().put(disk.getPath().toLowerCase(), disk);
    }

    public void setParentVirtualHardDisk(String child, String parent, Boolean ignoreIdMismatch) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final Msvm_VirtualHardDiskSettingData disk = disk(host, child);
        disk(host, parent);
        if (4 != disk.getType()) {
            throw new HypervException(32773, "The file " + child + " is not a differencing disk");
        }
        disk.setParentPath(parent);
    }

    public GetVirtualHardDiskSettingDataResponse getVirtualHardDiskSettingData(String path) throws HypervException {
        return new GetVirtualHardDiskSettingDataResponse(WsmanInventory.copy(disk(connection.open(), path)));
    }

    /** Mounts the disk file on the host; returns the device path that it is mounted at. */
    public String attachVirtualHardDisk(String path, boolean readOnly) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final Msvm_VirtualHardDiskSettingData disk = disk(host, path);
        final String mounted = host.getHostAttachedDisks().get(path.toLowerCase());
        if (null != mounted) {
            return mounted;
        }
        final String device = "\\\\.\\PHYSICALDRIVE" + (100 + host.nextSequence());
        host.getHostAttachedDisks().put(disk.getPath().toLowerCase(), device);
        return device;
    }

    public void detachVirtualHardDisk(String path) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        disk(host, path);
        host.getHostAttachedDisks().remove(path.toLowerCase());
    }
}
