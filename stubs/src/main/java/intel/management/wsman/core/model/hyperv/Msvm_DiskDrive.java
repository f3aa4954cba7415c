// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

/** A disk drive as the host sees it: its device path and its drive number. */
public class Msvm_DiskDrive {
    private final String deviceID;
    private final Long driveNumber;

    public Msvm_DiskDrive(String deviceID, Long driveNumber) {
        this.deviceID = deviceID;
        this.driveNumber = driveNumber;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public Long getDriveNumber() {
        return driveNumber;
    }
}
